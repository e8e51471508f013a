/*
 * Checks the SMS path end to end: with the SMS backup on, a screen open and the server
 * unreachable, a battery broadcast at 9 of 100 handled by BatteryService produces a report that,
 * failing on the server, is sent as one multipart SMS. The shadow SMS manager of the default
 * subscription records what was sent, and the app's SMS queue must be empty afterwards.
 */
package app.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.SmsManager;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.settings.ConfigLanguageActivity;
import com.renvatro.android.smartpanicsNG.service.impl.BatteryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class SmsQueueTest {

    @Test
    public void aReportThatCantReachTheServerGoesOutBySmsWhileAScreenIsOpen() {
        // A phone whose SIM sends SMS.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        AppRun.login("Ana Lopez", "1155550101");
        RenvaTroApplication.getInstance().setSmsBackupEnabled(1);
        // A screen stays open while the report is sent by SMS.
        AppRun.launch(ConfigLanguageActivity.class, new Intent());
        // The server becomes unreachable only after login and launch, so those still use the stub
        // server.
        AppRun.useUnreachableServer();

        Robolectric.buildService(BatteryService.class).create();
        RenvaTroApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 9).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Subscription 1 matches the default SMS subscription set at the top.
        ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
        AppRun.waitUntil("the SMS", () -> sms.getLastSentMultipartTextMessageParams() != null);

        // The SMS goes to the configured message number.
        assertEquals("1140000001", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        String text = String.join("", sms.getLastSentMultipartTextMessageParams().getParts());
        // \1 makes the leading header read n/n, e.g. "1/1", so the whole report fits one message
        // whose parts the SMS manager split; the text must also end with the closing tag.
        assertTrue(text, text.matches("<SP id=\\w{6}-\\d+-0-(\\d)/\\1>.*'}}</SP>"));
        // Nothing is left queued once the SMS is sent.
        assertEquals(0, RenvaTroApplication.getInstance().getSmsQueue().size());
    }
}
