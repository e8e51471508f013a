package location;

/**
 * Receives the fixes LocationProvider finds. The screens and services were written with three
 * forms of the same two calls; each implements the one it uses and LocationProvider calls them
 * all. Longitude comes before latitude in every form.
 */
public interface LocationFixCallback {

    default void onLocationUpdated(LocationProvider provider, Double longitude, Double latitude, float accuracy, String source, float speed, float bearing) {
    }

    default void onLocationUpdate(LocationProvider provider, Double longitude, Double latitude, float accuracy, String source, float bearing, float speed) {
    }

    default void onPositionChanged(LocationProvider provider, Double longitude, Double latitude, float accuracy, String source, float bearing, float altitude) {
    }

    /**
     * No fix could be had: location is off, not permitted, or nothing came in time.
     */
    default void onNoLocationsFound() {
    }

    default void onLocationFailed() {
    }

    default void onLocationLost() {
    }
}
