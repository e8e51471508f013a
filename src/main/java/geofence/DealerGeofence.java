/*
 * The polygon text is parsed once, in the constructor, into a list of {latitude, longitude} pairs.
 * The name and buffer are kept beside it, unchanged.
 */
package geofence;

import java.util.ArrayList;
import java.util.List;

/**
 * The dealer's area: a polygon with a buffer distance in metres. The login sends the polygon as
 * text, "lat,lng;lat,lng;...", e.g. "-34.60,-58.38;-34.61,-58.38;-34.61,-58.37".
 */
public class DealerGeofence {
    private final String geocercaName;
    private final int geocercaDispersion;
    private final List<double[]> geocercaCoords = new ArrayList<>();

    public DealerGeofence(String geocercaName, int geocercaDispersion, String geocercaCoords) {
        this.geocercaName = geocercaName;
        this.geocercaDispersion = geocercaDispersion;
        // A null text gives an empty vertex list.
        if (geocercaCoords != null) {
            for (String vertex : geocercaCoords.split(";")) {
                String[] latLng = vertex.split(",");
                // Pieces without exactly one comma are skipped, such as "-34.60" or
                // "-34.60,-58.38,5". A pair that does not parse as numbers is printed and skipped.
                // The list therefore holds only well-formed vertices, in their text order.
                if (latLng.length == 2) {
                    try {
                        // trim accepts spaces around the numbers, as in "-34.60, -58.38".
                        this.geocercaCoords.add(new double[]{Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())});
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public String getGeocercaName() {
        return geocercaName;
    }

    public int getGeocercaDispersion() {
        return geocercaDispersion;
    }

    /**
     * The vertices as {latitude, longitude}.
     */
    public List<double[]> getGeocercaCoords() {
        return geocercaCoords;
    }
}
