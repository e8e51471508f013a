/*
 * onCreate loads the landingUrl extra into a WebView and wires the two buttons. Reading a QR code
 * starts QrScannerActivity for a result under request code 1, but only once camera permission is
 * held. onActivityResult parses the returned text and, when it has a server and port, resets the
 * session and API services and passes the connection data to the screen that shows it. Entering
 * details by hand goes straight to the second step.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.connection.qr.QrScannerActivity;

import base.BaseActivity;
import ff.ApiServiceFactory;
import ff.SessionReset;
import qrcode.QrPayload;

/**
 * The landing page the server names for a device it doesn't know yet (a "LANDING" reply), with the
 * ways to connect: reading the QR code of an account, or typing name and phone.
 */
public class ConnectionChooseQRLandingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_qr_landing_activity);

        WebView landingView = findViewById(R.id.wvLanding);
        // Without a client, link taps would open an external browser; a plain WebViewClient keeps
        // them in this view.
        landingView.setWebViewClient(new WebViewClient());
        landingView.loadUrl(getIntent().getStringExtra("landingUrl"));

        findViewById(R.id.buttonReadQR).setOnClickListener(view -> onReadQrClick());
        findViewById(R.id.buttonManual).setOnClickListener(view -> {
            startActivity(new Intent(this, ConnectionSecondStepActivity.class));
            // finish takes the landing page off the back stack.
            finish();
        });
    }

    private void onReadQrClick() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(this, QrScannerActivity.class), 1);
        } else {
            // The scanner is not opened without permission; the missing permissions are requested,
            // and the user taps again once they are granted.
            Toast.makeText(this, R.string.permission_denied_android, Toast.LENGTH_LONG).show();
            requestMissingPermissions(getMissingPermissions());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            QrPayload qrCode = QrPayload.parse(data.getStringExtra("code"));
            // A code without an IP or a port is ignored, and the page stays open.
            if (!qrCode.getIp().isEmpty() && !qrCode.getPort().isEmpty()) {
                Intent intent = new Intent(this, ConnectionFirstStepShowDataActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("protocol", qrCode.getProtocol());
                intent.putExtra("ip", qrCode.getIp());
                intent.putExtra("port", qrCode.getPort());
                intent.putExtra("name", qrCode.getName());
                intent.putExtra("phone", qrCode.getPhone());
                intent.putExtra("accountId", qrCode.getAccountId());
                intent.putExtra("grupoId", qrCode.getGroupId());
                // Cleared before the new server's screen starts, so the next screens begin without
                // the previous session and services.
                SessionReset.clearSession();
                ApiServiceFactory.resetServices();
                startActivity(intent);
                finish();
            }
        }
    }
}
