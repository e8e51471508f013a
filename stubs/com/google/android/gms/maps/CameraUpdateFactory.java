/*
 * Stand-in for Google Maps' CameraUpdateFactory (play-services-maps). Zoom levels are those of
 * 256-pixel Web Mercator tiles: at zoom z the world is 256 * 2^z pixels wide.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final int TILE_SIZE = 256;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, clampZoom(zoom)));
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit in width x height pixels
     * less padding pixels on each side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double west = (bounds.southwest.longitude + 180.0) / 360.0;
        double east = (bounds.northeast.longitude + 180.0) / 360.0;
        double north = mercatorY(bounds.northeast.latitude);
        double south = mercatorY(bounds.southwest.latitude);
        double zoomX = log2((width - 2.0 * padding) / ((east - west) * TILE_SIZE));
        double zoomY = log2((height - 2.0 * padding) / ((south - north) * TILE_SIZE));
        LatLng center = new LatLng(latitudeOf((north + south) / 2), (west + east) * 180.0 - 180.0);
        return new CameraUpdate(new CameraPosition(center, clampZoom((float) Math.min(zoomX, zoomY))));
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /**
     * 0 at the top of the Mercator world, 1 at the bottom.
     */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }
}
