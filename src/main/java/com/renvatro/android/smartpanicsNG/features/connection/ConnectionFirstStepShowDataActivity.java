package com.renvatro.android.smartpanicsNG.features.connection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep.ConnectionFirstStepActivity;

import base.BaseActivity;
import xf.AlarmTypes;

/**
 * Shows the connection data read from a QR code or a link (server, port, name, phone and, for a
 * group invitation, account and group). Continuing saves the server and opens the second step
 * with name and phone filled in; back returns to the step that read the code.
 */
public class ConnectionFirstStepShowDataActivity extends BaseActivity {

    private String address;
    private String port;
    private String name;
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_show_data_activity);

        String protocol = getExtra("protocol");
        String ip = getExtra("ip");
        port = getExtra("port");
        name = getExtra("name");
        phone = getExtra("phone");
        String accountId = getExtra("accountId");
        String groupId = getExtra("grupoId");

        // The protocol comes as "https:" from a QR code, or as "https" from the splash screen.
        if (protocol.isEmpty()) {
            protocol = AlarmTypes.scheme;
        }
        address = protocol + (protocol.endsWith(":") ? "//" : "://") + ip;

        ((TextView) findViewById(R.id.tvServer)).setText(address);
        ((TextView) findViewById(R.id.tvPort)).setText(port);
        ((TextView) findViewById(R.id.tvName)).setText(name);
        ((TextView) findViewById(R.id.tvPhone)).setText(phone);
        if (!accountId.isEmpty() && !groupId.isEmpty()) {
            ((TextView) findViewById(R.id.tvAccount)).setText(accountId + " / " + groupId);
            findViewById(R.id.llAccount).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.buttonContinue).setOnClickListener(view -> onContinueClick());
    }

    private String getExtra(String key) {
        String value = getIntent().getStringExtra(key);
        return value != null ? value : "";
    }

    private void onContinueClick() {
        // Stored, since the second step reads the server back from the database.
        RenvaTroApplication.getInstance().saveServerConfig(address, port, name, phone);

        Intent intent = new Intent(this, ConnectionSecondStepActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("permisisionRequested", true);
        intent.putExtra("name", name);
        intent.putExtra("phone", phone);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        String from = getExtra("from_activity");
        if (from.equals("act_first_step")) {
            startActivity(new Intent(this, ConnectionFirstStepActivity.class));
        } else if (from.equals("act_second_step")) {
            startActivity(new Intent(this, ConnectionSecondStepActivity.class));
        }
        finish();
    }
}
