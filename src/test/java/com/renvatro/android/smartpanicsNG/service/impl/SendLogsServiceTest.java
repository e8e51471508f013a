/*
 * Checks the send-log path end to end. A line is written through DebugLogger, and the connection
 * first-step screen is opened. The logo is tapped four times and the send-log button clicked. The
 * test then waits for the stub server to hold a PLOG event for this device whose audioId is
 * today's date. It also fetches the uploaded file, named from the account id and that date, and
 * checks that it contains the logged line.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep.ConnectionFirstStepActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import logging.DebugLogger;
import support.AppRun;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class SendLogsServiceTest {

    @Test
    public void theSendLogButtonUploadsTheLogFileAndReportsItWithAPlogEvent() {
        HomeSession.login();
        new DebugLogger().log("Registro de prueba");
        // Formatted as yyyyMMdd in Locale.US so the digits match both the audioId of the event and
        // the uploaded file name.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        String device = AppUtils.getImei(RenvaTroApplication.getInstance());
        ConnectionFirstStepActivity screen = AppRun.launch(ConnectionFirstStepActivity.class, new Intent());

        ArrayList<View> logo = new ArrayList<>();
        // The logo is found by its content description, and the first match is the one tapped.
        screen.getWindow().getDecorView().findViewsWithText(logo, screen.getString(R.string.start_logo), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The send-log button is clicked only after four taps on the logo.
        for (int i = 0; i < 4; i++) {
            logo.get(0).performClick();
        }
        screen.findViewById(R.id.btnSendLog).performClick();

        // The filter JSON selects events whose accountId is this device's IMEI and whose eventCID
        // is PLOG.
        String query = "/rest/search/events?filter=[{\"property\":\"accountId\",\"value\":\"" + device + "\"},{\"property\":\"eventCID\",\"value\":\"PLOG\"}]";
        AppRun.waitUntil("the PLOG event", () -> AppRun.send("GET", query, null).contains("\"audioId\":\"" + day + "\""));
        // The uploaded file is named accountId + "_" + day + ".txt", with the account id taken
        // from the reader configuration.
        String uploaded = AppRun.send("GET", "/gallery/" + RenvaTroApplication.getReaderConfig().getAccountId() + "_" + day + ".txt", null);
        assertTrue(uploaded, uploaded.contains("Registro de prueba"));
    }
}
