package com.renvatro.android.smartpanicsNG.features.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Language;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.BooleanSupplier;

import app.login.model.LoginResponse;
import support.AppRun;

/**
 * Brings the app to its home screen as the connection screens and the splash leave it (language
 * chosen, logged in as the seed's first user against the stand-in server), drives touches and
 * positions, and reads what the stand-in server holds.
 */
public final class HomeSession {

    public static final String NAME = "Ana Lopez";
    public static final String PHONE = "1155550101";

    private HomeSession() {
    }

    public static LoginResponse login() {
        RenvaTroApplication.getInstance().setLanguageAndSave(new Language("Español", "es"), false);
        return AppRun.login(NAME, PHONE);
    }

    /** The permissions Home asks for, as a user who granted them before. */
    public static void grantPermissions() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    public static HomeActivity open(Intent intent) {
        return AppRun.launch(HomeActivity.class, intent.setClass(RenvaTroApplication.getInstance(), HomeActivity.class));
    }

    /** The next start of the given service the app asked for, passing over starts of other services. */
    public static Intent startedService(Class<?> service) {
        Intent start;
        do {
            start = shadowOf(RenvaTroApplication.getInstance()).getNextStartedService();
        } while (start != null && !service.getName().equals(start.getComponent().getClassName()));
        return start;
    }

    /** A camera app on the phone, for the photo intents. */
    public static void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RenvaTroApplication.getInstance().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** A finger put down and lifted at once. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppRun.waitUntil("tap", () -> true);
    }

    /** A finger held down until the view takes it as a long press, then lifted. */
    public static void longPress(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.performLongClick();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        AppRun.waitUntil("long press", () -> true);
    }

    /**
     * The phone reports its position at the given place until condition holds, as a GPS receiver
     * keeps reporting while a request listens.
     */
    public static void reportPositionUntil(double latitude, double longitude, String what, BooleanSupplier condition) {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(12);
        AppRun.waitUntil(what, () -> {
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            return condition.getAsBoolean();
        });
    }

    /** The rows the stand-in server holds in a table. */
    public static JSONArray rows(String table) {
        try {
            return new JSONObject(AppRun.send("GET", "/rest/search/" + table + "?limit=1000", null)).getJSONArray("rows");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The event of this device with the given code that the stand-in server received, or null. */
    public static JSONObject event(String code) {
        String device = RenvaTroApplication.getConfig().getImei();
        JSONArray events = rows("events");
        for (int i = events.length() - 1; i >= 0; i--) {
            JSONObject event = events.optJSONObject(i);
            if (code.equals(event.optString("eventCID")) && device.equals(event.optString("accountId"))) {
                return event;
            }
        }
        return null;
    }
}
