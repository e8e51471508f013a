/*
 * Plays an MP3 whose URL and name arrive as intent extras, caching the file under the app's
 * external files directory and downloading it through DownloadFileUseCase only when no playable
 * copy exists. onCreate calls initViews before prepareFile because both the download path and
 * preparePlayer write to those views. The playState field (0 stopped, 1 playing, 2 paused) is
 * shared by the button handlers, the player's completion and error listeners and pausePlayback.
 * While playing, a fixed-rate Timer polls the MediaPlayer every 250 ms and posts seek bar and
 * clock updates to the UI thread. Stopping or leaving the screen resets the display, and onDestroy
 * cancels the timer and releases the player.
 */
package com.renvatro.android.smartpanicsNG.features.common.audioplayer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.renvatro.android.AlertaDelta2.R;

import app.executor.JobExecutor;
import app.ui.UiThread;
import io.reactivex.observers.DisposableObserver;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okio.BufferedSink;
import okio.Okio;

import usecase.DownloadFileUseCase;

import retrofit2.Response;

public class AudioPlayerActivity extends AppCompatActivity {
    private static final String TAG = "@-" + AudioPlayerActivity.class.getSimpleName();
    /**
     * Both extras are required; prepareFile finishes the activity when either is missing.
     */
    public static final String KEY_AUDIO_URL = AudioPlayerActivity.class.getSimpleName() + ".keyaudiourl";
    /**
     * The name extra gets ".mp3" appended and becomes the cache file name, e.g. "rec" gives
     * "rec.mp3".
     */
    public static final String KEY_AUDIO_NAME = AudioPlayerActivity.class.getSimpleName() + ".keyaudioname";

    /**
     * Written by handleDownloadResult and opened by preparePlayer; it lives in SmartPanics/Calls
     * under getExternalFilesDir(null).
     */
    private File audioFile;
    /**
     * Track length in milliseconds; also the seek bar maximum, so seek bar progress is a position
     * in milliseconds.
     */
    private int duration;
    private MediaPlayer mediaPlayer;
    private String audioUrl;
    private String audioFileName;
    // 0 = stopped, 1 = playing, 2 = paused
    private int playState;
    /**
     * Created on a play press from the stopped state; cancelled by resetPlayer and onDestroy.
     */
    private Timer progressTimer;
    private ImageButton playButton;
    private ImageButton forwardButton;
    private ImageButton rewindButton;
    private TextView timeText;
    private TextView etaText;
    private SeekBar seekBar;
    private RelativeLayout loadingView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Finishing also leads to onStop, which calls this method again, but playState is then 0
        // so the second call does nothing.
        pausePlayback();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        playState = 0;
        // Views must exist before prepareFile, because loading and preparing the player set the
        // spinner, clock and seek bar.
        initViews();
        prepareFile();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player keeps its position here, so the next play press resumes from it even though
        // the display is reset to 00:00.
        pausePlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressTimer != null) {
            // Stops the timer thread from posting updates after the activity is gone.
            progressTimer.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulling the field makes every button handler and a late updateProgress run do
            // nothing.
            mediaPlayer = null;
        }
    }

    /**
     * Runs on the Timer's background thread, so view changes are posted with runOnUiThread; the
     * null checks cover a post that arrives after onDestroy cleared the player.
     */
    private void updateProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {

                    if (seekBar != null) {
                        seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    }

                    if (timeText != null) {
                        TimeFormatter time = new TimeFormatter();
                        // E.g. a position of 75,300 ms is shown as "01:15".
                        time.setMillis(mediaPlayer.getCurrentPosition());
                        timeText.setText(time.format());
                    }
                }
            }
        });
    }

    private void loadAudio() {
        // onNext saves the body and builds the player; onComplete and onError only hide the
        // spinner.
        DisposableObserver<Response<ResponseBody>> callback = new DisposableObserver<Response<ResponseBody>>() {
            @Override
            public void onError(Throwable e) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {
                Log.d(TAG, "onCompleted");
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onNext(Response<ResponseBody> response) {
                handleDownloadResult(response);
            }
        };

        DownloadFileUseCase request = new DownloadFileUseCase(JobExecutor.getInstance(), UiThread.getInstance());
        request.setUrl(audioUrl);
        request.execute(callback);

        // The spinner stays up until onComplete, onError or a response with no body hides it.
        loadingView.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        loadingView = findViewById(R.id.view_loading);
        loadingView.setVisibility(View.GONE);
        playButton = findViewById(R.id.ibPlay);
        forwardButton = findViewById(R.id.ibNxtFive);
        rewindButton = findViewById(R.id.ibPrvFive);
        timeText = findViewById(R.id.tvTime);
        etaText = findViewById(R.id.tvEta);
        seekBar = findViewById(R.id.sbAudio);

        seekBar.setProgress(0);
        timeText.setText("00:00");
        etaText.setText("00:00");

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no player yet (download pending or failed) the button is ignored.
                if (mediaPlayer != null) {
                    if (playState != 1) {
                        mediaPlayer.start();

                        // Only a start from stopped needs a new timer: pausing through this button
                        // leaves the old timer running, while every stop path cancels it.
                        if (playState == 0) {
                            startProgressTimer();
                        }

                        playState = 1;
                        playButton.setImageDrawable(ContextCompat.getDrawable(AudioPlayerActivity.this, R.drawable.ic_btn_pause));
                    } else {
                        mediaPlayer.pause();
                        playState = 2;
                        playButton.setImageDrawable(ContextCompat.getDrawable(AudioPlayerActivity.this, R.drawable.ic_btn_play));
                    }
                }
            }
        });

        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer != null) {
                    int position = mediaPlayer.getCurrentPosition();

                    // Rewinds 5 s, clamped at the start: at 12,000 ms it seeks to 7,000, at 3,200
                    // ms to 0.
                    if (position > 5000) {
                        mediaPlayer.seekTo(position - 5000);
                    } else {
                        mediaPlayer.seekTo(0);
                    }
                }
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer != null) {
                    int position = mediaPlayer.getCurrentPosition();
                    // Skips 5 s ahead unless that would pass the end: with duration 60,000 and
                    // position 57,000 it seeks to 59,500, 500 ms before the end.
                    if (position < duration - 5000) {
                        mediaPlayer.seekTo(position + 5000);
                    } else {
                        mediaPlayer.seekTo(duration - 500);
                    }
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A drag while stopped does not move the player; when playing or paused the
                // progress maps directly to milliseconds because the max is the duration.
                if (playState != 0 && mediaPlayer != null) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            }
        });
    }

    private void prepareFile() {
        // Without both extras there is nothing to play, so the activity closes before any file or
        // network work.
        if (getIntent().hasExtra(KEY_AUDIO_URL) && getIntent().hasExtra(KEY_AUDIO_NAME)) {
            audioUrl = getIntent().getStringExtra(KEY_AUDIO_URL);
            audioFileName = getIntent().getStringExtra(KEY_AUDIO_NAME) + ".mp3";
        } else {
            finish();
            return;
        }
        String externalStoragePath = getApplicationContext().getExternalFilesDir(null).toString() + "/SmartPanics/Calls/";
        File dir = new File(externalStoragePath);

        if (!dir.exists()) {
            // mkdirs also creates the missing parent directories of the nested path.
            dir.mkdirs();
        }

        audioFile = new File(dir, audioFileName);

        // An existing file with this name is played as is; it is downloaded again only when the
        // player cannot open it, e.g. when an earlier download was cut short.
        if (audioFile.exists())
            preparePlayer();
        if (mediaPlayer == null)
            loadAudio();
    }

    /**
     * Builds the player only once, so a second call after a download reuses the existing instance.
     * A file the player cannot open leaves mediaPlayer null.
     */
    private void preparePlayer() {
        Log.d(TAG, "Already Downloaded Audio");
        if (mediaPlayer == null) {
            // create returns an already prepared player, which is why start() can be called on it
            // directly, or null when the file cannot be opened.
            mediaPlayer = MediaPlayer.create(this, Uri.fromFile(audioFile));
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d("AUDIO", "ON ERROR");
                    return false;
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end the player goes back to the start and the state to stopped; the
                    // next play press therefore builds a new timer.
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(0);
                        playState = 0;
                        resetPlayer();
                    }
                }
            });

            // Returning false means MediaPlayer also calls the completion listener after an error.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    playState = 0;
                    resetPlayer();

                    return false;
                }
            });

            duration = mediaPlayer.getDuration();

            TimeFormatter time = new TimeFormatter();
            time.setMillis(duration);

            etaText.setText(time.format());
            mediaPlayer.setLooping(false);
            mediaPlayer.setVolume(10, 10);

            // Matches the seek bar range to the track so updateProgress can pass
            // getCurrentPosition straight in.
            seekBar.setMax(duration);
        }
    }

    private void handleDownloadResult(Response<ResponseBody> response) {
        // A response without a body hides the spinner here and leaves the player unbuilt.
        if (response.body() != null) {
            try {
                BufferedSink sink = Okio.buffer(Okio.sink(audioFile));
                // Writes the whole body over any partial copy before preparePlayer opens the file.
                sink.writeAll(response.body().source());
                sink.close();

                preparePlayer();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }

        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    private void startProgressTimer() {
        progressTimer = new Timer();
        // The first update runs immediately, then every 250 ms on the Timer's own thread.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateProgress();
            }
        }, 0, 250);
    }

    /**
     * Acts only while playing. The progress timer is cancelled, so playState goes to 0 and the
     * next play press starts a new one.
     */
    private void pausePlayback() {
        if (playState == 1 && mediaPlayer != null) {
            mediaPlayer.pause();
            playState = 0;
            resetPlayer();
        }
    }

    /**
     * There is no progress timer yet when play was never pressed. A cancelled Timer cannot be
     * rescheduled, which is why each start creates a new one.
     */
    private void resetPlayer() {
        // Only the display and the timer are reset; callers set playState and move the player
        // themselves.
        seekBar.setProgress(0);
        timeText.setText("00:00");
        playButton.setImageDrawable(ContextCompat.getDrawable(AudioPlayerActivity.this, R.drawable.ic_btn_play));
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    /**
     * Turns milliseconds into "mm:ss"; minutes are not capped at 59, e.g. 3,725,000 ms gives 62
     * minutes and 5 seconds, shown as "62:05".
     */
    class TimeFormatter {
        int minutes = 0;
        int seconds = 0;

        public void setMillis(long value) {
            minutes = (int) (value / 60000.0f);
            // The seconds are what is left after removing whole minutes, truncated toward zero.
            seconds = (int) ((value - minutes * 60000) / 1000.0f);
        }

        public String format() {
            String minutesStr;
            if (minutes < 10) {
                minutesStr = "0" + minutes;
            } else {
                minutesStr = String.valueOf(minutes);
            }

            // Pads seconds below 10, e.g. 3 minutes 7 seconds gives "03:07".
            return seconds < 10 ? minutesStr + ":0" + seconds : minutesStr + ":" + seconds;
        }
    }
}
