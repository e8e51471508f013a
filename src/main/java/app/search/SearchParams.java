package app.search;

/**
 * The position and radius a media search was made for, as text ("" when the search had none).
 */
public class SearchParams {
    private final String latitude;
    private final String longitude;
    private final String radius;

    public SearchParams(String latitude, String longitude, String radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getRadius() {
        return radius;
    }
}
