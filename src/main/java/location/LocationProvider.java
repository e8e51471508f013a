package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * One request for the phone's current position, answered from Android's LocationManager: the
 * first fix of the chosen provider (by default GPS when it is on, else the network) goes to the
 * callback on the main thread. When no fix comes within TIMEOUT_MS the last position the system
 * knows is given instead, and without one the callback hears that none was found.
 */
public class LocationProvider implements LocationListener {

    static final long TIMEOUT_MS = 30 * 1000L;

    private final LocationFixCallback callback;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::onTimeout;
    private boolean done = false;

    private LocationProvider(LocationFixCallback callback) {
        this.callback = callback;
        this.locationManager = (LocationManager) RenvaTroApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Gets a first fix going while the app starts, so the system has a recent position when an
     * alarm needs one.
     */
    public static void start() {
        start(null, null);
    }

    /**
     * Asks for one fix for callback (which may be null). provider names the LocationManager
     * provider to use; null picks one.
     */
    public static void start(LocationFixCallback callback, String provider) {
        new LocationProvider(callback).request(provider);
    }

    public static void requestLocation(LocationFixCallback callback, String provider) {
        start(callback, provider);
    }

    public static void retrieveCurrentLocation(LocationFixCallback callback, String provider) {
        start(callback, provider);
    }

    private void request(String provider) {
        Context context = RenvaTroApplication.getInstance();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            handler.post(this::notFound);
            return;
        }
        if (provider == null) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
        }
        if (provider == null || !locationManager.isProviderEnabled(provider)) {
            handler.post(this::onTimeout);
            return;
        }
        try {
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            handler.postDelayed(timeout, TIMEOUT_MS);
        } catch (SecurityException e) {
            handler.post(this::notFound);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (done) {
            return;
        }
        stop();
        deliver(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void onTimeout() {
        if (done) {
            return;
        }
        stop();
        Location last = null;
        try {
            for (String name : locationManager.getProviders(true)) {
                Location known = locationManager.getLastKnownLocation(name);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            }
        } catch (SecurityException ignored) {
        }
        if (last != null) {
            deliver(last);
        } else {
            notFound();
        }
    }

    private void stop() {
        done = true;
        handler.removeCallbacks(timeout);
        locationManager.removeUpdates(this);
    }

    private void deliver(Location location) {
        if (callback == null) {
            return;
        }
        Double longitude = location.getLongitude();
        Double latitude = location.getLatitude();
        String source = location.getProvider() == null ? "" : location.getProvider();
        callback.onLocationUpdated(this, longitude, latitude, location.getAccuracy(), source, location.getSpeed(), location.getBearing());
        callback.onLocationUpdate(this, longitude, latitude, location.getAccuracy(), source, location.getBearing(), location.getSpeed());
        callback.onPositionChanged(this, longitude, latitude, location.getAccuracy(), source, location.getBearing(), (float) location.getAltitude());
    }

    private void notFound() {
        done = true;
        if (callback == null) {
            return;
        }
        callback.onNoLocationsFound();
        callback.onLocationFailed();
        callback.onLocationLost();
    }
}
