package tasks;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.service.impl.RestartPlayServicesService;

import app.alerts.ResultCallback;

/**
 * Registers the stored geofences with the system (RestartPlayServicesService). Geofences need
 * background location; without it, nothing is registered and CONFIG/GEOFENCE_PERMISSION_ERROR
 * is set, so the application tries again once the permission is granted. The callback, if any,
 * gets whether the geofences were registered.
 */
public class GeofenceSyncTask {

    public void start(ResultCallback callback) {
        RenvaTroApplication application = RenvaTroApplication.getInstance();
        boolean granted = ContextCompat.checkSelfPermission(application, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(application, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
        application.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).edit()
                .putBoolean("GEOFENCE_PERMISSION_ERROR", !granted).apply();
        if (granted) {
            application.startService(new Intent(application, RestartPlayServicesService.class));
        }
        if (callback != null) {
            callback.onResult(granted);
        }
    }
}
