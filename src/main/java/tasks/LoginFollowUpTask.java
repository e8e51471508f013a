package tasks;

import android.net.Uri;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Contact;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.alerts.ResultCallback;
import network.HttpRequest;
import util.QueryBuilder;

/**
 * After a login, brings the user's emergency contacts from the server (table contactos, rows of
 * the user's phone) and stores them in place of the ones kept on the phone, with the alarms each
 * one is told of. The callback, if any, gets whether the contacts were synced.
 */
public class LoginFollowUpTask {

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
                RenvaTroApplication.getInstance().clearContacts();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    RenvaTroApplication.getInstance().insertContact(new Contact(0, row.getString("name"), row.getString("number"),
                            0, 0, row.optInt("sosAlarm"), row.optInt("fireAlarm"), row.optInt("emergencyAlarm"), row.optInt("onMyWayAlarm")));
                }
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
