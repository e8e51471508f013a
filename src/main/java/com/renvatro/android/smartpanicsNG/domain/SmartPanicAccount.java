package com.renvatro.android.smartpanicsNG.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device of the user's group, read from a row of /rest/search/smartpaniccuenta. The row's
 * "Config" is JSON text holding the device's "groupEnabled" flag.
 */
public class SmartPanicAccount {
    private int groupEnabled;
    private String pushToken;
    private String tipo;

    public boolean parseJson(JSONObject row) {
        try {
            pushToken = row.optString("tel_cpushtoken", null);
            tipo = row.optString("tel_ctipo", "");
            String config = row.optString("Config", "");
            groupEnabled = config.isEmpty() ? 0 : new JSONObject(config).optInt("groupEnabled", 0);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public int getGroupEnabled() {
        return groupEnabled;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getTipo() {
        return tipo;
    }
}
