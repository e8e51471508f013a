package com.renvatro.android.smartpanicsNG.features.settings;

import android.content.Intent;
import android.os.Bundle;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Language;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import java.util.Locale;

import base.BaseActivity;

/**
 * Choice of the app's language. The choice is stored and becomes the default locale. Called from
 * the start-up flow (CALLED_FROM_FLOW_CONFIG), it returns to SplashActivity with the link it was
 * given; from the settings it just closes.
 */
public class ConfigLanguageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_language);

        findViewById(R.id.btnSpanish).setOnClickListener(view -> selectLanguage(new Language("Español", "es")));
        findViewById(R.id.btnPortuguese).setOnClickListener(view -> selectLanguage(new Language("Português", "pt")));
        findViewById(R.id.btnEnglish).setOnClickListener(view -> selectLanguage(new Language("English", "en")));
    }

    private void selectLanguage(Language language) {
        RenvaTroApplication.getInstance().setLanguageAndSave(language, true);
        Locale.setDefault(new Locale(language.getCode()));

        if (getIntent().getBooleanExtra("CALLED_FROM_FLOW_CONFIG", false)) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("from", "com.renvatro.android.smartpanicsNG.FROM_IDIOMA_ACTIVITY");
            if (getIntent().getData() != null) {
                intent.setData(getIntent().getData());
            }
            startActivity(intent);
        }
        finish();
    }
}
