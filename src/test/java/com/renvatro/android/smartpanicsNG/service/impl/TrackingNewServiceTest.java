/*
 * Covers live tracking with four tests. The first checks that positions reach the server while
 * tracking runs and that the service stops itself after stopTracking. The second checks that hide
 * mode holds positions back. The third checks that the tracking worker sends the latest position
 * and stays enqueued until TrackingWorkerManager cancels it. The fourth checks that BatteryService
 * reports low battery as SPLB events. moveTo feeds a GPS location and drains the main looper, and
 * positions reads the stub server's position list for an IMEI. startTracking finds and runs the
 * tracking service start, and nextRun reads the tracking work's state.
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
import android.os.BatteryManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import support.AppRun;
import tracking.TrackingPrefs;
import tracking.TrackingWorkerManager;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class TrackingNewServiceTest {

    private final RenvaTroApplication app = RenvaTroApplication.getInstance();

    /**
     * Builds a GPS location with accuracy 8 and the current time, delivers it, then idles the main
     * looper so callbacks posted there run before returning.
     */
    private void moveTo(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(8);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the raw JSON body of the position search for the given IMEI; each call is a fresh
     * GET.
     */
    private static String positions(String device) {
        return AppRun.send("GET", "/rest/search/p_posicionesSP?imei=" + device, null);
    }

    @Test
    public void whileTrackingIsOnThePositionsGoToTheServerUntilItIsStopped() {
        AppRun.login("Ana Lopez", "1155550101");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String device = AppUtils.getImei(app);

        TrackingNewService service = startTracking();
        moveTo(-34.6037, -58.3816);
        AppRun.waitUntil("a position", () -> positions(device).contains("\"total\":1"));
        // The type TRACKER and the simulated latitude must both appear in the listed position.
        assertTrue(positions(device), positions(device).contains("\"type\":\"TRACKER\"") && positions(device).contains("-34.6037"));

        // After stopTracking, the service is expected to stop itself.
        app.stopTracking();
        AppRun.waitUntil("the stop", () -> shadowOf(service).isStoppedBySelf());
    }

    private TrackingNewService startTracking() {
        app.startTrackingService(false);
        Intent start = shadowOf(app).getNextStartedService();
        // Other started services are skipped; if the tracking service is never started, start
        // becomes null and getComponent throws.
        while (!TrackingNewService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        // The service is created and then given one start command with flags 0 and start id 1.
        return Robolectric.buildService(TrackingNewService.class, start).create().startCommand(0, 1).get();
    }

    @Test
    public void inHideModeNoFixIsSentAndOutOfItEachFixGivesOnePosition() {
        AppRun.login("Ana Lopez", "1155550101");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String device = AppUtils.getImei(app);
        // Every fix is taken and sent, however near and soon after the last.
        TrackingPrefs.setTrackingInterval(0);
        TrackingPrefs.setTrackingDistance(0);
        TrackingPrefs.setTrackingSendInterval(0);
        // Hide mode is on before tracking starts, so the first location at -34.6011 arrives while
        // it is active.
        TrackingPrefs.setHideMode(true);
        startTracking();
        moveTo(-34.6011, -58.3811);

        // With hide mode off, each of the next two locations should become one position.
        TrackingPrefs.setHideMode(false);
        moveTo(-34.6022, -58.3822);
        moveTo(-34.6033, -58.3833);
        AppRun.waitUntil("the last fix", () -> positions(device).contains("-34.6033"));
        // Two positions and no -34.6011 show that the hidden location was dropped, not sent late.
        assertTrue(positions(device), positions(device).contains("\"total\":2") && !positions(device).contains("-34.6011"));
    }

    @Test
    public void theTrackingWorkerSendsTheLatestFixAndRunsAgainUntilItIsStopped() {
        AppRun.login("Ana Lopez", "1155550101");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String device = AppUtils.getImei(app);
        // This location is simulated before the worker runs, so it is the latest one the worker
        // can read.
        moveTo(-34.6059, -58.3790);
        // WorkManager is one per process: tracking work that another test left there goes first.
        new TrackingWorkerManager(app).stop();
        // pruneWork removes finished work, including the work just cancelled, so nextRun's first
        // entry is this test's own run.
        WorkManager.getInstance(app).pruneWork();

        // doWork is called directly, and its result is not checked here.
        AppRun.worker(WorkerTrackingLocation.class).doWork();
        AppRun.waitUntil("a position", () -> positions(device).contains("-34.6059"));
        // ENQUEUED means the worker scheduled its next run after sending.
        assertEquals(WorkInfo.State.ENQUEUED, nextRun());

        new TrackingWorkerManager(app).stop();
        // After stop, the queued run turns CANCELLED.
        AppRun.waitUntil("the stop", () -> nextRun() == WorkInfo.State.CANCELLED);
    }

    private WorkInfo.State nextRun() {
        try {
            List<WorkInfo> runs = WorkManager.getInstance(app).getWorkInfosByTag(WorkerTrackingLocation.class.getName()).get();
            // runs.get(0) throws when no work has the tag.
            return runs.get(0).getState();
        } catch (Exception e) {
            // Checked exceptions from the future are wrapped so the method can be called inside
            // waitUntil's lambda.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void lowBatteryIsReportedOncePerFallBelowTheAccountsLimit() {
        AppRun.login("Ana Lopez", "1155550101");
        String device = AppUtils.getImei(app);
        // Only create is run, and the broadcasts below are expected to reach the service.
        Robolectric.buildService(BatteryService.class).create();
        // With scale 100, the levels are percentages. The test expects 14 to be reported as the
        // first drop below the limit and 12 to stay silent while the level is still below it.
        // After 60 rises above the limit, 15 is expected to be reported as a new drop.
        for (int level : new int[]{40, 14, 12, 60, 15}) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        }
        String query = "/rest/search/events?filter=[{\"property\":\"accountId\",\"value\":\"" + device + "\"},{\"property\":\"eventCID\",\"value\":\"SPLB\"}]";
        AppRun.waitUntil("two reports", () -> AppRun.send("GET", query, null).contains("\"total\":2"));
        String reports = AppRun.send("GET", query, null);
        assertTrue(reports, reports.contains("\"battery\":14") && reports.contains("\"battery\":15"));
        // indexOf returns -1, so no report carries the second reading of the same drop.
        assertEquals(-1, reports.indexOf("\"battery\":12"));
    }
}
