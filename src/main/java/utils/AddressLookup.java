/*
 * Each call to lookup starts a new plain thread. That thread parses the coordinate strings, asks
 * the platform Geocoder for one result and posts the outcome through a Handler bound to the main
 * looper. Any failure is caught and leaves "N/A", including a coordinate that is not a number or
 * an I/O error from the geocoder.
 */
package utils;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding off the main thread. The callback runs on the main thread with the first
 * address line, or "N/A" when no address is found.
 */
public class AddressLookup {

    public interface Callback {
        void onAddress(String address);
    }

    public static void lookup(final String latitude, final String longitude, final Callback callback) {
        // Created on the calling thread but bound to the main looper, so the post below reaches
        // the main thread whichever thread called lookup.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address = "N/A";
                try {
                    Geocoder geocoder = new Geocoder(RenvaTroApplication.getInstance(), Locale.getDefault());
                    // A maximum of 1 result is asked for, since only the first address is used.
                    List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(latitude), Double.parseDouble(longitude), 1);
                    if (addresses != null && addresses.size() > 0 && addresses.get(0).getAddressLine(0) != null) {
                        address = addresses.get(0).getAddressLine(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A final copy so the inner Runnable can capture it.
                final String result = address;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAddress(result);
                    }
                });
            }
        }).start();
    }
}
