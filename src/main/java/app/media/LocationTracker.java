package app.media;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Positions from Android's LocationManager for a screen or a job: start() follows the position
 * every interval until stop(), requestLocation() takes one fix. With highAccuracy the GPS is
 * preferred, otherwise the network; the other one serves when the preferred one is off. Fixes
 * arrive on the main thread, also for callers running on a worker thread.
 */
public class LocationTracker implements LocationListener {

    /**
     * Receives each position.
     */
    public interface LocationListener2 {
        void onLocation(Location location);
    }

    private final LocationManager locationManager;
    private final LocationListener2 listener;
    private final long interval;
    private final boolean highAccuracy;
    private boolean single;

    public LocationTracker(Context context, LocationListener2 listener, long interval, boolean highAccuracy) {
        this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
        this.interval = interval;
        this.highAccuracy = highAccuracy;
    }

    public boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void start() {
        single = false;
        request();
    }

    public void requestLocation() {
        single = true;
        request();
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    private void request() {
        String preferred = highAccuracy ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        String other = highAccuracy ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        String provider = locationManager.isProviderEnabled(preferred) ? preferred : other;
        try {
            locationManager.requestLocationUpdates(provider, interval, 0, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (single) {
            stop();
        }
        listener.onLocation(location);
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
}
