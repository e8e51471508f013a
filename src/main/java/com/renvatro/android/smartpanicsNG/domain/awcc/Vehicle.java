/*
 * A read-only vehicle record filled from JSON. Being Serializable lets it travel in an Intent
 * extra or a Bundle.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A tracked vehicle (table vehicle) with its last reported position.
 */
public class Vehicle implements Serializable {
    private String nombre;
    private String patente;
    /**
     * The position arrives as text under gps_rLatitud and gps_rLongitud, so callers must parse it
     * before drawing it on a map.
     */
    @SerializedName("gps_rLatitud")
    private String latitude;
    @SerializedName("gps_rLongitud")
    private String longitude;

    public String getNombre() {
        return nombre;
    }

    public String getPatente() {
        return patente;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
