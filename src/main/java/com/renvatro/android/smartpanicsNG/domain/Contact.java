package com.renvatro.android.smartpanicsNG.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person of the account. As an emergency contact (table contacts) it has a name, a number and
 * the alarms that notify it; as a user row of /rest/search/smartpaniccuenta it has the device
 * IMEI, the user ids and the profile image name.
 */
public class Contact {
    private int id;
    private String name;
    private String number;
    private int phoneCall;
    private int sms;
    private int sosAlarm;
    private int fireAlarm;
    private int emergencyAlarm;
    private int onMyWayAlarm;

    private String imei;
    private String usuiId;
    private String usuiIdCuenta;
    private String usuIdKey;
    private String usucImagen;

    public Contact() {
    }

    public Contact(int id, String name, String number, int phoneCall, int sms, int sosAlarm, int fireAlarm,
                   int emergencyAlarm, int onMyWayAlarm) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.phoneCall = phoneCall;
        this.sms = sms;
        this.sosAlarm = sosAlarm;
        this.fireAlarm = fireAlarm;
        this.emergencyAlarm = emergencyAlarm;
        this.onMyWayAlarm = onMyWayAlarm;
    }

    /**
     * Reads a user row; false when the row has no IMEI.
     */
    public boolean parseJson(JSONObject row) {
        imei = row.optString("Imei", null);
        usuiId = row.optString("usu_iid", "");
        usuiIdCuenta = row.optString("usu_iidcuenta", "");
        usuIdKey = row.optString("usu_idkey", "");
        usucImagen = row.optString("usu_cimagen", "");
        return imei != null;
    }

    /**
     * The user fields sent to /Rest/Usuario/<usuIdKey> to link the profile image.
     */
    public String getJsonLinkImageWithUser() {
        JSONObject user = new JSONObject();
        try {
            user.put("usu_iid", usuiId);
            user.put("usu_iidcuenta", usuiIdCuenta);
            user.put("usu_cimagen", usucImagen);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user.toString();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getSosAlarm() {
        return sosAlarm;
    }

    public void setSosAlarm(int sosAlarm) {
        this.sosAlarm = sosAlarm;
    }

    public int getFireAlarm() {
        return fireAlarm;
    }

    public void setFireAlarm(int fireAlarm) {
        this.fireAlarm = fireAlarm;
    }

    public int getEmergencyAlarm() {
        return emergencyAlarm;
    }

    public void setEmergencyAlarm(int emergencyAlarm) {
        this.emergencyAlarm = emergencyAlarm;
    }

    public int getOnMyWayAlarm() {
        return onMyWayAlarm;
    }

    public void setOnMyWayAlarm(int onMyWayAlarm) {
        this.onMyWayAlarm = onMyWayAlarm;
    }

    public String getImei() {
        return imei;
    }

    public String getUsuiId() {
        return usuiId;
    }

    public String getUsuiIdCuenta() {
        return usuiIdCuenta;
    }

    public String getUsuIdKey() {
        return usuIdKey;
    }

    public void setUsucImagen(String usucImagen) {
        this.usucImagen = usucImagen;
    }
}
