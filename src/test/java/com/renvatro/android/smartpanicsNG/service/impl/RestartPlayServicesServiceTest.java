/*
 * Checks geofence handling in two tests. The first logs in, ties the account to this device's IMEI
 * and runs the heartbeat service until it stops itself. It then takes the
 * RestartPlayServicesService start from the services the heartbeat queued and runs it. After a GPS
 * position is simulated, it waits until the first stored geofence is stamped while the second
 * stays unstamped. The second test calls GeofenceChecker.checkStatus directly with and without a
 * border margin.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import location.GeofenceChecker;
import support.AppRun;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class RestartPlayServicesServiceTest {

    private final RenvaTroApplication app = RenvaTroApplication.getInstance();

    @Test
    public void theGeofencesTheHeartbeatBringsAreWatchedAndEnteringOneIsStamped() {
        AppRun.login("Ana Lopez", "1155550101");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The account is given this device's IMEI before the heartbeat runs.
        AppRun.send("PUT", "/rest/smartpaniccuenta/1", "{\"Imei\":\"" + AppUtils.getImei(app) + "\"}");
        HeartBeatService heartBeat = Robolectric.buildService(HeartBeatService.class).create().startCommand(0, 1).get();
        // The started services are read only after the heartbeat has stopped itself;
        // getNextStartedService hands them out one at a time in start order.
        AppRun.waitUntil("the heartbeat", () -> shadowOf(heartBeat).isStoppedBySelf());
        Intent restart = shadowOf(app).getNextStartedService();
        // Other started services are skipped; if the restart service is never found, restart
        // becomes null and getComponent throws.
        while (!RestartPlayServicesService.class.getName().equals(restart.getComponent().getClassName())) {
            restart = shadowOf(app).getNextStartedService();
        }

        RestartPlayServicesService service = Robolectric.buildService(RestartPlayServicesService.class, restart).create().get();
        // The service is expected to have stopped itself already during create.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // This position is expected to fall inside the first loaded geofence and outside the
        // second.
        Location home = new Location(LocationManager.GPS_PROVIDER);
        home.setLatitude(-34.6036);
        home.setLongitude(-58.3815);
        home.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(home);
        // getUltimoRecibido stays an empty string until entry into that geofence is stamped.
        AppRun.waitUntil("entering Casa", () -> !app.loadGeofences().get(0).getUltimoRecibido().isEmpty());
        assertEquals("", app.loadGeofences().get(1).getUltimoRecibido());
    }

    @Test
    public void theServiceAreaCheckTakesTheBorderMarginIntoAccount() {
        AppRun.login("Ana Lopez", "1155550101");
        // The third argument is a margin: latitude -34.6037 with margin 10 and -34.6110 with
        // margin 0 both give "V", while -34.6200 with margin 0 gives "I", so this account's area
        // border lies between the last two latitudes.
        assertEquals("V", GeofenceChecker.checkStatus(-34.6037, -58.3816, 10f));
        assertEquals("V", GeofenceChecker.checkStatus(-34.6110, -58.3816, 0f));
        assertEquals("I", GeofenceChecker.checkStatus(-34.6200, -58.3816, 0f));
    }
}
