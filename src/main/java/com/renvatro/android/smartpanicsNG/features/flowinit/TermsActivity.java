package com.renvatro.android.smartpanicsNG.features.flowinit;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import base.BaseActivity;
import license.LicenseStore;
import state.AppState;

/**
 * The terms of the monitoring service (the licence text of the login) to accept before the app is
 * used. Accepting records it and starts the app again, which goes on past the terms; rejecting
 * leaves the app.
 */
public class TermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        TextView termsText = findViewById(R.id.tvTerms);
        termsText.setText(getLicenseText());

        findViewById(R.id.btnAccept).setOnClickListener(view -> onAccept());
        findViewById(R.id.btnReject).setOnClickListener(view -> finish());
    }

    private String getLicenseText() {
        if (RenvaTroApplication.getLoginResponse() == null || RenvaTroApplication.getLoginResponse().getConfig() == null) {
            return "";
        }
        return RenvaTroApplication.getLoginResponse().getConfig().getLicenseText();
    }

    private void onAccept() {
        LicenseStore.save(getLicenseText());
        getSharedPreferences("CONFIG", MODE_PRIVATE).edit().putBoolean("TERMS", false).apply();
        AppState.setConfigured(true);

        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
