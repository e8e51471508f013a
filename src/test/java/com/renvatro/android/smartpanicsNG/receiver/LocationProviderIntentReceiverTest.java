/*
 * Checks that turning the device's location off and then on while home is open sends an SPSD event
 * and then an SPIC event to the server. events asks the server for one device's events with one
 * code.
 */
package com.renvatro.android.smartpanicsNG.receiver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import support.AppRun;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderIntentReceiverTest {

    private static String events(String device, String code) {
        // A filter on accountId and eventCID, with the device and code inserted into the JSON text
        // as they are.
        return AppRun.send("GET", "/rest/search/events?filter=[{\"property\":\"accountId\",\"value\":\"" + device
                + "\"},{\"property\":\"eventCID\",\"value\":\"" + code + "\"}]", null);
    }

    @Test
    public void turningTheLocationOffAndOnWhileHomeIsOpenTellsTheServer() {
        HomeSession.login();
        HomeSession.grantPermissions();
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        String device = AppUtils.getImei(app);
        HomeSession.open(new Intent());
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

        location.setLocationEnabled(false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Waits until the server counts exactly one SPSD event for the device.
        AppRun.waitUntil("the SPSD event", () -> events(device, "SPSD").contains("\"total\":1"));
        location.setLocationEnabled(true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        AppRun.waitUntil("the SPIC event", () -> events(device, "SPIC").contains("\"total\":1"));
        // Still one SPSD after location comes back, so turning it on sent no second one.
        assertTrue(events(device, "SPSD").contains("\"total\":1"));
    }
}
