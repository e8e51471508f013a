/*
 * Records a short video from the device camera into the file path given in the arguments, showing
 * the live preview and a running seconds counter. onAttach stores the host context, onCreate reads
 * the path and creates the timer Handler, and onCreateView opens the camera and adds a
 * CameraSurfaceView whose surface size event starts recording. The shared camera is unlocked for
 * the MediaRecorder in prepareRecorder and relocked in releaseRecorder. Every outcome reaches the
 * host through VideoFragmentListener, and onPause releases everything and removes the fragment.
 */
package app.videorecord;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.IOException;

public class VideoRecordFragment extends Fragment implements MediaRecorder.OnInfoListener{

    private static final String LOG_TAG = "h";
    private Context context;
    private String outputPath;
    private Camera camera;
    private CameraSurfaceView preview;
    private FrameLayout previewContainer;
    private TextView recordingText;
    private VideoFragmentListener listener;
    private MediaRecorder recorder;
    boolean recording = false;
    private Handler handler;
    private int elapsedSeconds = 0;
    /**
     * Ticks once per second on the handler, increments elapsedSeconds, shows it as "00:SS" and
     * reposts itself until stopTimer clears the queue; after 7 ticks the text is "00:07", after 12
     * it is "00:12".
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds++;
            long seconds = elapsedSeconds % 60;
            recordingText.setText("00:" + (seconds > 9 ? seconds : "0" + seconds));
            handler.postDelayed(timerTask, 1000);
        }
    };

    /**
     * Returns the index of the first camera facing the requested way, or -1 when none does. With
     * exactly one camera, index 0 is returned whatever it faces; with a back camera at 0 and a
     * front one at 1, asking for the front gives 1.
     */
    private int findCameraId(boolean usingFrontCamera) {
        int cameras = Camera.getNumberOfCameras();
        for (int i = 0; i < cameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !usingFrontCamera) ||
                    cameras == 1 ||
                    (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && usingFrontCamera)) {
                return i;
            }
        }
        return -1;
    }

    public static VideoRecordFragment newInstance( String videoPath, boolean useFrontCamera ) {
        final VideoRecordFragment fragment = new VideoRecordFragment();
        final Bundle args = new Bundle();
        // Stored under VIDEOPATH, the key onCreate reads back into outputPath.
        args.putString("VIDEOPATH", videoPath);
        args.putBoolean("CAMERA_FRONT", useFrontCamera);
        fragment.setArguments( args );
        return fragment;
    }
    
    /**
     * Sets up a 320x240 H.264 video with AAC audio in an MPEG-4 file, capped at 10000 ms. The
     * camera must be unlocked before setCamera, and MediaRecorder needs this order: sources,
     * output format, encoders and file, then prepare. Returns false without a camera or when
     * prepare throws, the recorder then already released.
     */
    private boolean prepareRecorder() {
        if (camera != null) {
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoSize(320, 240);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // On reaching this limit the recorder stops itself and sends
            // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED to onInfo.
            recorder.setMaxDuration(10000);
            recorder.setOutputFile(this.outputPath);

            recorder.setPreviewDisplay(preview.getHolder().getSurface());
            recorder.setOnInfoListener(this);

            try {
                recorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                releaseRecorder();
                return false;
            }
            return true;
        }
        return false;
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Resets and frees the recorder, then relocks the camera for this process; does nothing when
     * no recorder exists.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
            camera.lock();
        }
    }

    /**
     * Takes the listener from the stored context and throws a RuntimeException when the context
     * does not implement VideoFragmentListener, so it returns only true. The repeated "listener
     * null, attach, notify" blocks use it to recover the listener after onDetach cleared it.
     */
    private boolean attachListener() {
        if (context instanceof VideoFragmentListener)
            listener = (VideoFragmentListener) context;
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnVideoFragmentListener");
        }
        return true;
    }

    /**
     * Needs context and previewContainer, set by onAttach and onCreateView. Without a camera the
     * host receives onCameraError and no preview is added.
     */
    private void setupPreview() {
        camera = openCamera();
        if (camera != null) {
            camera.setDisplayOrientation(90);
            preview = new CameraSurfaceView(context, camera);
            previewContainer.addView(preview);
            preview.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // Recording starts only once the surface has a size, not when it is first
                    // created, and a later size change leaves the running recording alone.
                    if (!recording) startRecording();
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });
        } else {
            if (listener == null) {
                if (attachListener()) {
                    listener.onCameraError();
                }
            } else {
                listener.onCameraError();
            }
        }
    }

    /**
     * The front camera is requested when the reader config's getEnvioVideoAuto() returns 2, the
     * back one otherwise. Returns null when no camera matches or Camera.open throws, the throwing
     * case also reporting onCameraError here.
     */
    public Camera openCamera() {
        Camera camera = null;

        try {
            int cameraId = findCameraId( RenvaTroApplication.getReaderConfig().getEnvioVideoAuto() == 2 );

            if (cameraId >= 0) {
                camera = Camera.open(cameraId);
            }
            return camera;
        } catch (Exception e) {
            if (listener == null) {
                if (attachListener()) {
                    listener.onCameraError();
                }
            } else {
                listener.onCameraError();
            }
        }
        return camera;
    }

    /**
     * Starts the prepared recorder and the one-second timer; a failure to prepare or start
     * releases the recorder and reports onCameraError.
     */
    public void startRecording() {
        if (prepareRecorder()) {
            try {
                recorder.start();
                recording = true;
                handler.postDelayed(timerTask, 1000);
            } catch (Exception e) {
                e.printStackTrace();
                releaseRecorder();
                // As when prepare fails: the host hears of it; attachListener throws without one.
                if (listener != null || attachListener()) listener.onCameraError();
            }
        } else {
            releaseRecorder();
            if (listener == null) {
                if (attachListener()) {
                    listener.onCameraError();
                }
            } else {
                listener.onCameraError();
            }
        }
    }

    /**
     * A stop before the first tick (elapsedSeconds 0) is reported as a failure even when
     * recorder.stop succeeded, and a stop that throws only as a failure. Calling this while not
     * recording also reports a failure.
     */
    public void stopRecording() {
        if (recording) {
            stopTimer();
            boolean stopFailed = false;
            try {
                recorder.stop();
            } catch (Exception e) {
                stopFailed = true;
                if (listener == null) {
                    if (attachListener()) {
                        listener.onRecordingFailed();
                    }
                } else {
                    listener.onRecordingFailed();
                }
            }
            releaseRecorder();
            camera.lock();
            recording = false;
            // A failed stop was reported above, once.
            if (elapsedSeconds >= 1 && !stopFailed) {
                if (listener == null) {
                    if (attachListener()) {
                        listener.onRecordingSaved();
                    }
                } else {
                    listener.onRecordingSaved();
                }
            } else if (!stopFailed) {
                if (listener == null) {
                    if (attachListener()) {
                        listener.onRecordingFailed();
                    }
                } else {
                    listener.onRecordingFailed();
                }
            }
            this.elapsedSeconds = 0;
        } else {
            if (listener == null) {
                if (attachListener()) {
                    listener.onRecordingFailed();
                }
            } else {
                listener.onRecordingFailed();
            }
        }
    }

    /**
     * Clears every pending message on the handler, which drops the queued timerTask tick and ends
     * the counter.
     */
    public void stopTimer() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_record, container, false);

        this.previewContainer = (FrameLayout) view.findViewById(R.id.fra_videorecord_camera_preview);
        this.previewContainer.setVisibility(View.VISIBLE);
        setupPreview();
        // The counter view is looked up in the activity's layout, not this fragment's, so the host
        // layout must contain textRecordingVideo.
        recordingText = (TextView) getActivity().findViewById(R.id.textRecordingVideo);
        return view;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ){
            if (listener == null) {
                if (attachListener()) {
                    listener.onMaxDurationReached();
                }
            } else {
                listener.onMaxDurationReached();
            }
        }
    }

    /**
     * A host that does not implement the interface leaves listener null here and fails later, at
     * its first notification through attachListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof  VideoFragmentListener)
            this.listener = (VideoFragmentListener) context;
        else
            this.listener = null;
    }

    /**
     * The Handler must exist before the surface callback starts recording and posts timerTask.
     * Without VIDEOPATH in the arguments outputPath stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        if (getArguments() != null)
            outputPath = getArguments().getString("VIDEOPATH");
        releaseCamera();
        this.handler = new Handler();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onDestroyView(){
        stopTimer();
        super.onDestroyView();
    }

    @Override
    public void onResume(){
        super.onResume();
    }



    /**
     * context is kept, so a later notification can rebuild the listener through attachListener.
     */
    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * The recorder is released before the camera because releaseRecorder relocks it; the fragment
     * then removes itself, so recording again needs a new instance.
     */
    @Override
    public void onPause(){
        super.onPause();
        releaseRecorder();
        releaseCamera();
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * The host activity implements these; all results of this fragment reach it through one of
     * these four calls.
     */
    public interface VideoFragmentListener {
        void onMaxDurationReached();
        void onRecordingFailed();
        void onCameraError();
        void onRecordingSaved();
    }
}
