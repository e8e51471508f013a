/*
 * Reports whether the active network, if there is one, is connected, from the
 * ConnectivityManager's current network info.
 */
package xf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Whether the device has a network connection now.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, hence false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
