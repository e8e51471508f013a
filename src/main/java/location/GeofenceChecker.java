package location;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.List;

import geofence.DealerGeofence;

/**
 * Tells whether a position lies in the account's service area (the dealer's geofence): "V" when
 * it is inside the polygon or no farther from its border than the area's buffer distance plus the
 * fix's accuracy, "I" when it is outside.
 */
public class GeofenceChecker {

    private static final String INSIDE = "V";
    private static final String OUTSIDE = "I";

    private static final double EARTH_RADIUS_M = 6371000;

    public static String check(Double latitude, Double longitude, Float accuracy) {
        DealerGeofence geofence = RenvaTroApplication.getDealerGeofence();
        List<double[]> polygon = geofence.getGeocercaCoords();
        if (contains(polygon, latitude, longitude)) {
            return INSIDE;
        }
        double margin = geofence.getGeocercaDispersion() + (accuracy == null ? 0 : accuracy);
        return distanceToBorder(polygon, latitude, longitude) <= margin ? INSIDE : OUTSIDE;
    }

    public static String checkStatus(Double latitude, Double longitude, Float accuracy) {
        return check(latitude, longitude, accuracy);
    }

    public static String getStatus(Double latitude, Double longitude, Float accuracy) {
        return check(latitude, longitude, accuracy);
    }

    /**
     * Ray casting on the {latitude, longitude} vertices.
     */
    private static boolean contains(List<double[]> polygon, double latitude, double longitude) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double[] a = polygon.get(i);
            double[] b = polygon.get(j);
            if ((a[0] > latitude) != (b[0] > latitude)
                    && longitude < (b[1] - a[1]) * (latitude - a[0]) / (b[0] - a[0]) + a[1]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Metres from the point to the nearest edge, on a plane tangent at the point (the areas are a
     * few kilometres across).
     */
    private static double distanceToBorder(List<double[]> polygon, double latitude, double longitude) {
        double metresPerDegree = Math.toRadians(1) * EARTH_RADIUS_M;
        double cosLatitude = Math.cos(Math.toRadians(latitude));
        double nearest = Double.MAX_VALUE;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double ax = (polygon.get(j)[1] - longitude) * metresPerDegree * cosLatitude;
            double ay = (polygon.get(j)[0] - latitude) * metresPerDegree;
            double bx = (polygon.get(i)[1] - longitude) * metresPerDegree * cosLatitude;
            double by = (polygon.get(i)[0] - latitude) * metresPerDegree;
            double dx = bx - ax;
            double dy = by - ay;
            double lengthSquared = dx * dx + dy * dy;
            double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / lengthSquared));
            nearest = Math.min(nearest, Math.hypot(ax + t * dx, ay + t * dy));
        }
        return nearest;
    }
}
