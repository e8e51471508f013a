package tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Contact;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import app.alerts.ResultCallback;
import network.HttpRequest;
import util.QueryBuilder;

/**
 * After a login, brings the user's emergency contacts from the server (table contactos, rows of
 * the user's phone) and adds to the phone those it doesn't know yet, with the alarms each one is
 * told of. What the user changed on the phone stays: a contact stored with the same number keeps
 * its alarm choices, and a contact that an earlier sync brought and the user deleted is not brought
 * back. The numbers synced are kept in the CONFIG prefs, which the full wipe clears. The callback,
 * if any, gets whether the contacts were synced.
 */
public class ContactSyncTask {

    private static final String SYNCED_CONTACTS = "SYNCED_CONTACTS";

    public void start(ResultCallback callback) {
        String server = RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort();
        String filter = "[{\"property\":\"Telefono\",\"value\":" + JSONObject.quote(RenvaTroApplication.getServerConfig().getPhone()) + "}]";
        new HttpRequest(server + "/rest/search/contactos?filter=" + Uri.encode(filter) + QueryBuilder.build(false),
                RenvaTroApplication.getInstance().getAwccToken(), (success, response) -> {
            try {
                if (!success) {
                    finish(callback, false);
                    return;
                }
                JSONArray rows = new JSONObject(response).getJSONArray("rows");
                SharedPreferences prefs = RenvaTroApplication.getInstance().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
                Set<String> synced = new HashSet<>(prefs.getStringSet(SYNCED_CONTACTS, new HashSet<>()));
                Set<String> stored = new HashSet<>();
                for (Contact contact : RenvaTroApplication.getConfig().getContacts()) {
                    stored.add(contact.getNumber());
                }
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    if (synced.add(row.getString("number")) && !stored.contains(row.getString("number"))) {
                        RenvaTroApplication.getInstance().insertContact(new Contact(0, row.getString("name"), row.getString("number"),
                                0, 0, row.optInt("sosAlarm"), row.optInt("fireAlarm"), row.optInt("emergencyAlarm"), row.optInt("onMyWayAlarm")));
                    }
                }
                prefs.edit().putStringSet(SYNCED_CONTACTS, synced).apply();
                finish(callback, true);
            } catch (JSONException e) {
                finish(callback, false);
            }
        }).execute();
    }

    private static void finish(ResultCallback callback, boolean synced) {
        if (callback != null) {
            callback.onResult(synced);
        }
    }
}
