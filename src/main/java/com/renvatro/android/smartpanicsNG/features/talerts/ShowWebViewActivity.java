package com.renvatro.android.smartpanicsNG.features.talerts;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.webview.WebViewBase;

/**
 * Shows the page of EXTRA_URL (for example an alarm's link) in the app.
 */
public class ShowWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_web_view);
        new WebViewBase(findViewById(R.id.wvShowPage)).loadUrl(getIntent().getStringExtra("EXTRA_URL"));
    }
}
