package media

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import geofence.Geofence
import logging.DebugLogger
import utils.AppUtils

/**
 * Watches the account's circular geofences with the phone's own positions: registering asks the
 * LocationManager for a position every minute, and TransitionReceiver tells for each enabled
 * geofence whether the phone is inside (no farther from the centre than the radius). Entering or
 * leaving one is logged and stamped in the geofence's ultimoRecibido.
 */
class GeofenceManager(private val context: Context) {

    companion object {
        private const val INTERVAL_MS = 60 * 1000L

        /**
         * The last inside/outside state of each geofence, by id.
         */
        private const val STATES = "GEOFENCE_STATES"

        fun hasChanged(oldList: List<Geofence>, newList: List<Geofence>): Boolean {
            if (oldList.size != newList.size) {
                return true
            }
            return oldList.indices.any { i ->
                val old = oldList[i]
                val new = newList[i]
                old.id != new.id || old.nombre != new.nombre || old.latitud != new.latitud ||
                        old.longitud != new.longitud || old.radio != new.radio || old.enabled != new.enabled ||
                        old.geoType != new.geoType
            }
        }

        fun isInside(geofence: Geofence, location: Location): Boolean {
            val distance = FloatArray(1)
            Location.distanceBetween(location.latitude, location.longitude, geofence.latitud, geofence.longitud, distance)
            return distance[0] <= geofence.radio
        }
    }

    private fun positionsIntent(): PendingIntent {
        val intent = Intent(context, TransitionReceiver::class.java)
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    /**
     * Replaces what was registered before. Without an enabled geofence or without the location
     * permission nothing is watched.
     */
    fun registerGeofences(geofences: List<Geofence>) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val pendingIntent = positionsIntent()
        locationManager.removeUpdates(pendingIntent)
        context.getSharedPreferences(STATES, Context.MODE_PRIVATE).edit().clear().apply()

        if (geofences.none { it.enabled == 1 }) {
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            DebugLogger().info("Geofences not registered: no location permission")
            return
        }
        val provider = if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0f, pendingIntent)
        DebugLogger().info("Geofences registered: " + geofences.size)
    }

    /**
     * Gets the positions of the registered request. The first position only enters a geofence
     * the phone is already in; after that each change of side is a transition.
     */
    class TransitionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val location = intent.getParcelableExtra<Location>(LocationManager.KEY_LOCATION_CHANGED) ?: return
            val states = context.getSharedPreferences(STATES, Context.MODE_PRIVATE)
            val application = RenvaTroApplication.getInstance()
            for (geofence in application.loadGeofences()) {
                if (geofence.enabled != 1) {
                    continue
                }
                val inside = isInside(geofence, location)
                val known = states.contains(geofence.id)
                if (known && states.getBoolean(geofence.id, false) == inside) {
                    continue
                }
                states.edit().putBoolean(geofence.id, inside).apply()
                if (!known && !inside) {
                    continue
                }
                val now = AppUtils.getTimestamp()
                DebugLogger().logEvent((if (inside) "GEOFENCE ENTER: " else "GEOFENCE EXIT: ") + geofence.nombre,
                        now.substring(0, 8), now.substring(8, 14), "", "", geofence.id)
                geofence.ultimoRecibido = now
                application.updateGeofenceTimestamp(geofence.id, geofence)
            }
        }
    }
}
