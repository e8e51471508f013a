/*
 * A MediaPlayer is prepared asynchronously from the URL extra in onCreate. When preparation ends,
 * the button is enabled and playback starts through the same toggle the button uses. The prepared
 * flag guards that toggle, and the player is released when the activity is destroyed.
 */
package com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.AlertaDelta2.R;

import java.io.IOException;

/**
 * Plays one recording, given by its address in EXTRA_MULTI_URL; the button pauses and resumes.
 */
public class AudioActivity extends AppCompatActivity {

    public static final String EXTRA_MULTI_URL = "EXTRA_MULTI_URL";

    private MediaPlayer mediaPlayer;
    /**
     * Set only by the prepared listener; until then togglePlayback returns at once, so start and
     * pause never reach an unprepared player.
     */
    private boolean prepared;
    private ImageButton playButton;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_multimedia);
        playButton = findViewById(R.id.btnPlayAudio);
        statusText = findViewById(R.id.tvAudioStatus);
        // Stays disabled until the prepared listener enables it, so a tap cannot arrive before the
        // player is ready.
        playButton.setEnabled(false);
        playButton.setOnClickListener(view -> togglePlayback());

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(player -> {
            prepared = true;
            playButton.setEnabled(true);
            // Starts playback automatically: right after preparation isPlaying is false, so the
            // toggle takes the start branch.
            togglePlayback();
        });
        mediaPlayer.setOnCompletionListener(player -> statusText.setText(R.string.audio_finished));
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            statusText.setText(R.string.multimedia_error);
            // Returning true marks the error as handled, so the completion listener is not called
            // for it.
            return true;
        });
        statusText.setText(R.string.audio_loading);
        try {
            mediaPlayer.setDataSource(getIntent().getStringExtra(EXTRA_MULTI_URL));
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            statusText.setText(R.string.multimedia_error);
        }
    }

    private void togglePlayback() {
        if (!prepared) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            statusText.setText(R.string.audio_paused);
        } else {
            mediaPlayer.start();
            statusText.setText(R.string.audio_playing);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayer.release();
    }
}
