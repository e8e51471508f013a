/*
 * Holds one latitude and longitude pair, fixed when built.
 */
package geo;

/**
 * A position in degrees.
 */
public class Coordinate {
    private final double latitude;
    private final double longitude;

    /**
     * Passing a null Double throws NullPointerException when it is unboxed.
     */
    public Coordinate(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
