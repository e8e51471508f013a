/*
 * Hosts a VideoCuentaFragment in the container with an empty argument bundle. The fragment is
 * added only on a fresh start, so a recreated activity keeps the fragment its fragment manager
 * restored rather than adding a second one. The toolbar is set up in onPostResume, so it runs on
 * every resume, not only at creation.
 */
package com.renvatro.android.smartpanicsNG.features.videorecord;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.renvatro.android.AlertaDelta2.R;

import base.BaseActivity;

import app.videorecord.VideoCuentaFragment;

public class VideosCuentaActivity extends BaseActivity {

    private boolean initialized = false;
    static final String TAG = VideosCuentaActivity.class.getSimpleName();

    protected void initViews()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_cuenta_activity);
        Log.d(TAG, "onCreate");

        initViews();

        if (savedInstanceState == null) {
            Fragment fragment = new VideoCuentaFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        setupToolbar();
    }
}
