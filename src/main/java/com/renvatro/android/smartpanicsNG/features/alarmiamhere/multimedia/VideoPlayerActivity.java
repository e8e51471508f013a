/*
 * The VideoView gets a MediaController anchored to it for play, pause and seeking. The URI from
 * the extra is set last, after the prepared listener, so playback starts by itself once the video
 * has loaded.
 */
package com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.AlertaDelta2.R;

/**
 * Plays one video, given by its address in EXTRA_MULTI_URL, with the player's own controls.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    public static final String EXTRA_MULTI_URL = "EXTRA_MULTI_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_multimedia);
        VideoView videoView = findViewById(R.id.vvVideo);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // The controls appear on touch; nothing starts the video before it is prepared.
        videoView.setOnPreparedListener(player -> videoView.start());
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(EXTRA_MULTI_URL)));
    }
}
