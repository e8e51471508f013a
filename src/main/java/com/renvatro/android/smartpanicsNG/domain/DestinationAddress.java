package com.renvatro.android.smartpanicsNG.domain;

/**
 * A saved destination. The constructor takes the longitude before the latitude, the order in
 * which the destination_address rows are read.
 */
public class DestinationAddress {
    private final int id;
    private final String name;
    private final double longitude;
    private final double latitude;
    private final String description;

    public DestinationAddress(int id, String name, double longitude, double latitude, String description) {
        this.id = id;
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getDescription() {
        return description;
    }
}
