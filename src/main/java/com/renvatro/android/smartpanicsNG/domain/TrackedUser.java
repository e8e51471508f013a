/*
 * A group device shown on the map, filled field by field through setters, except groupEnabled,
 * which has no setter and is written only by parseConfig from the row's Config text. Coordinates
 * are kept as doubles, so callers parse them from the row before calling setLatitud and
 * setLongitud.
 */
package com.renvatro.android.smartpanicsNG.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device of the user's group shown on the environment map, read from a row of
 * /rest/search/smartpaniccuenta. The row's "Config" is JSON text holding the device's
 * "groupEnabled" flag (1 = the group's administrator).
 */
public class TrackedUser {
    private String imgName;
    private String imei;
    private String tel;
    private String user;
    private String lastEvent;
    private int groupEnabled;
    private double latitud;
    private double longitud;

    /**
     * Every failure ends at 0: a null or empty text, text without the key, or text that is not a
     * JSON object. For example, "{\"groupEnabled\":1}" gives 1, "{}" gives 0 and "abc" gives 0.
     */
    public void parseConfig(String json) {
        try {
            groupEnabled = json == null || json.isEmpty() ? 0 : new JSONObject(json).optInt("groupEnabled", 0);
        } catch (JSONException e) {
            // A malformed Config must not leave an earlier parse's value behind, so it resets the
            // flag to 0 explicitly.
            groupEnabled = 0;
        }
    }

    public String getImgName() {
        return imgName;
    }

    public void setImgName(String imgName) {
        this.imgName = imgName;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getLastEvent() {
        return lastEvent;
    }

    public void setLastEvent(String lastEvent) {
        this.lastEvent = lastEvent;
    }

    public int getGroupEnabled() {
        return groupEnabled;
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
}
