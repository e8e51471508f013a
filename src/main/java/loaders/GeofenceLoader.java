package loaders;

import android.net.Uri;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import geofence.Geofence;
import http.RequestCallback;
import network.HttpRequest;
import network.RequestMode;
import util.QueryBuilder;

/**
 * Step 3 after a login: the account's geofences (table geocerca), stored for the app.
 */
public class GeofenceLoader {

    private static final int STEP = 3;

    public void load(final LoaderListener listener) {
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort()
                + "/rest/search/geocerca?limit=1000&filter="
                + Uri.encode("[{\"property\":\"CuentaId\",\"value\":" + RenvaTroApplication.getReaderConfig().getAccountId() + "}]")
                + QueryBuilder.build(false);
        new HttpRequest(url, new RequestCallback() {
            @Override
            public void onResult(boolean success, String response) {
                try {
                    if (!success) {
                        throw new IllegalStateException(response);
                    }
                    JSONArray rows = new JSONObject(response).getJSONArray("rows");
                    ArrayList<Geofence> geofences = new ArrayList<>();
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        Geofence geofence = new Geofence();
                        geofence.setId(row.optString("id", row.optString("Id")));
                        geofence.setNombre(row.optString("nombre"));
                        geofence.setLatitud(row.optDouble("latitud", 0));
                        geofence.setLongitud(row.optDouble("longitud", 0));
                        geofence.setRadio(row.optInt("radio"));
                        geofence.setEnabled(row.optInt("enabled"));
                        geofence.setGeoType(row.optString("tipo"));
                        geofence.setUltimoRecibido(row.optString("ultimoRecibido"));
                        geofences.add(geofence);
                    }
                    RenvaTroApplication.getInstance().saveGeofences(geofences);
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError();
                    }
                    return;
                }
                if (listener != null) {
                    listener.onLoaded(STEP);
                }
            }
        }, RequestMode.HYBRID).execute();
    }
}
