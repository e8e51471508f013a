/*
 * Records a short portrait video from the first back-facing camera into the path given by the
 * "PATH" extra. onResume opens the camera and hands it to the CameraPreview, and the capture
 * button toggles between two actions. Starting prepares a MediaRecorder on the unlocked camera,
 * starts it, and shows a pulsing icon and a seconds label driven by a Timer. Stopping, whether
 * from the button, the recorder's max-duration event or a pause, goes through stopRecording, which
 * cancels the timer, stops and releases the recorder and finishes. The camera, recorder, timer and
 * recording flag are fields shared by all these paths.
 */
package com.renvatro.android.smartpanicsNG.features.videorecord;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.renvatro.android.AlertaDelta2.R;

import java.util.Timer;
import java.util.TimerTask;

import app.videorecord.CameraPreview;

public class RecordVideoActivity extends Activity implements MediaRecorder.OnInfoListener {

    static final String TAG = RecordVideoActivity.class.getSimpleName();

    private MediaRecorder mediaRecorder;
    private CameraPreview cameraPreview;
    private LinearLayout previewLayout;
    private AppCompatButton captureButton;
    private ImageView recordIcon;
    private TextView timeLabel;
    private Context context;
    private Camera camera;
    /**
     * Only ever assigned false, by findBackCamera.
     */
    private boolean frontCamera = false;

    /**
     * Elapsed whole seconds of the current recording. It is reset to 0 on start and changed only
     * on the UI thread.
     */
    int seconds = 0;
    private Timer timer;
    String outputPath;
    /**
     * Chooses what the capture button does next: true makes the next click stop the recording,
     * false makes it start one.
     */
    boolean recording = false;

    View.OnClickListener captureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                if (recording) {
                    stopRecording();
                } else {
                    if (!prepareRecorder()) {
                        Toast.makeText(RecordVideoActivity.this, R.string.video_recording_error_android, Toast.LENGTH_LONG).show();
                        RecordVideoActivity.this.finish();
                    }
                    // The click handler already runs on the UI thread, so runOnUiThread runs this
                    // block at once, before recording is set to true below.
                    RecordVideoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mediaRecorder.start();
                                timeLabel.setVisibility(View.VISIBLE);
                                captureButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(RecordVideoActivity.this, R.drawable.icon_button_stop),null,null);
                                Animation beatAnimation = AnimationUtils.loadAnimation(RecordVideoActivity.this, R.anim.beat);
                                recordIcon.setVisibility(View.VISIBLE);
                                recordIcon.startAnimation(beatAnimation);
                                seconds = 0;
                                updateTimeLabel();
                                // Tick the elapsed time label once per second
                                timer = new Timer();
                                // The first tick comes after 1000 ms and then every 1000 ms on the
                                // Timer's own thread. Each tick is posted back to the UI thread so
                                // seconds and the label change only there.
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        RecordVideoActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                seconds++;
                                                updateTimeLabel();
                                            }
                                        });
                                    }
                                }, 1000, 1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    recording = true;
                }
        }
    };

    /**
     * Returns the index of the first camera that faces back, or -1 if there is none. For example,
     * with camera 0 facing front and camera 1 facing back, the result is 1.
     */
    private int findBackCamera() {
        int cameraId = -1;
        //Search for the back facing camera
        //get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        //for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                frontCamera = false;
                break;
            }
        }
        return cameraId;
    }

    private boolean hasCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs openCamera to have set camera first. The camera is unlocked so the recorder can take
     * it, and the setters keep MediaRecorder's required order: sources, then output format, then
     * size and encoders, then output file, then prepare. On any exception, resetRecorder releases
     * the recorder and locks the camera again, and the method returns false.
     */
    private boolean prepareRecorder() {
        try {
            mediaRecorder = new MediaRecorder();

            camera.unlock();
            mediaRecorder.setCamera(camera);

            //for rotation
            mediaRecorder.setOrientationHint(90);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoSize(320,240);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); // Desired Audio Encoder
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264); // Desired Video Encoder

            // 10000 ms is 10 seconds. When it is reached, the recorder reports
            // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED to onInfo, which stops the recording, so
            // the label runs from 00:00 to about 00:10.
            mediaRecorder.setMaxDuration(10000);

            mediaRecorder.setOutputFile(outputPath);

            mediaRecorder.setOnInfoListener(this);
            mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            resetRecorder();
            return false;
        }
        return true;
    }

    private void updateTimeLabel() {
        // The minutes are fixed at 00, and seconds below 10 get a leading zero: 7 gives "00:07",
        // 10 gives "00:10".
        this.timeLabel.setText("00:" + (this.seconds > 9 ? this.seconds : "0" + this.seconds));
    }

    private void releaseCamera() {
        // Setting the field to null lets onResume tell that the camera must be opened again.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Reset comes before release. The camera is then locked back so the app regains it from the
     * recorder. Nothing happens when there is no recorder.
     */
    private void resetRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            if (camera != null)
                camera.lock();
        }
    }

    /**
     * The timer is cancelled first so no tick lands after stopping; the recorder is released and
     * finish runs even if stop throws, and in that case RESULT_OK is not set.
     */
    private void stopRecording() {
        if (this.timer != null)
            this.timer.cancel();
        try {
            recordIcon.clearAnimation();
            mediaRecorder.stop();
            recording = false;
            setResult(RESULT_OK);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            resetRecorder();
            finish();
        }
    }

    /**
     * Does nothing when findBackCamera returns -1. Otherwise it turns the preview and the picture
     * rotation to 90 degrees for portrait, applies the parameters, and restarts the existing
     * preview with the new camera.
     */
    public void openCamera() {
        int cameraId = findBackCamera();
        if ( cameraId >= 0 ) {
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(90);
            Camera.Parameters p = camera.getParameters();

            p.set("orientation", "portrait");

            p.setRotation(90);

            p.set("rotation", 90);

            camera.setParameters(p);

            cameraPreview.restartPreview(camera);
        }
    }

    /**
     * The CameraPreview is built from the camera field, which is still null when onCreate calls
     * this. The preview gets a real camera later, from openCamera's restartPreview. The time label
     * stays hidden until recording starts.
     */
    public void initViews()
    {
        previewLayout = findViewById(R.id.camera_preview);
        cameraPreview = new CameraPreview(context,camera);
        previewLayout.addView(cameraPreview);
        captureButton = findViewById(R.id.button_capture);
        captureButton.setOnClickListener(captureClickListener);
        captureButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(RecordVideoActivity.this, R.drawable.icon_button_video),null,null);
        timeLabel = findViewById(R.id.label_time);
        timeLabel.setVisibility(View.GONE);
        recordIcon = findViewById(R.id.record_icon);
    }

    @Override
    public void onBackPressed() {
        // Back press tries to stop the recorder, ignoring any stop error, then releases the
        // recorder and after it the camera the recorder uses.
        if (this.timer != null)
            this.timer.cancel();
        try {
            if (mediaRecorder != null)
                mediaRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetRecorder();
        releaseCamera();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_video);
        Log.d(TAG, "onCreate");
        // Keeps the display on for as long as this window is shown, including during recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Kept for hasCamera and the CameraPreview constructor.
        context = this;

        outputPath = getIntent().getStringExtra("PATH");

        initViews();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecording();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording in progress is stopped and kept first, which releases the recorder and
        // finishes. The camera is released on every pause; it becomes null, so onResume reopens it.
        if (recording)
            stopRecording();
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hasCamera(context)) {
            finish();
        }
        //Open the default i.e. the first rear facing camera.
        if (camera==null) {
            releaseCamera();
            openCamera();
        }
    }
}
