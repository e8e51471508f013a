/*
 * Holds one circular geofence: its centre, radius, enabled flag, type and last received value.
 * These are filled field by field through the setters, or in one step by parseJson from a JSON
 * row. parseJson assigns fields in order, so a row that fails partway leaves the fields read
 * before the failure already overwritten.
 */
package geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular geofence of the account (table geocerca).
 */
public class Geofence {
    private String id;
    private String nombre;
    private double latitud;
    private double longitud;
    private int radio;
    private int enabled;
    private String geoType;
    private String ultimoRecibido;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public int getRadio() {
        return radio;
    }

    public void setRadio(int radio) {
        this.radio = radio;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public String getGeoType() {
        return geoType;
    }

    public void setGeoType(String geoType) {
        this.geoType = geoType;
    }

    public String getUltimoRecibido() {
        return ultimoRecibido;
    }

    public void setUltimoRecibido(String ultimoRecibido) {
        this.ultimoRecibido = ultimoRecibido;
    }

    /**
     * Reads one of the rows the heartbeat answers under Geocercas; false when a field is missing
     * or not of its type.
     */
    public boolean parseJson(JSONObject row) {
        try {
            // getString also turns a numeric id into text, so 42 becomes "42".
            id = row.getString("id");
            nombre = row.getString("nombre");
            latitud = row.getDouble("latitud");
            longitud = row.getDouble("longitud");
            // getInt takes the integer part of a number, so a radius of 150.7 is stored as 150.
            radio = row.getInt("radio");
            enabled = row.getInt("enabled");
            // Type and last-received are optional: a missing key gives "" and never fails the
            // parse.
            geoType = row.optString("tipo");
            ultimoRecibido = row.optString("ultimoRecibido");
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
