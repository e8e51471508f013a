package loaders;

import android.net.Uri;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.HomeMenuItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import homescreen.HomePagerAdapter;
import http.RequestCallback;
import network.RequestMode;
import network.HttpRequest;
import util.QueryBuilder;

/**
 * Step 1 after a login: the account's extra modules (table modulos, rows with the home function
 * in Function and an enabled flag), which the side menu offers besides the tabs.
 */
public class ModuleLoader {

    private static final int STEP = 1;

    public void load(final LoaderListener listener) {
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort()
                + "/rest/search/modulos?limit=1000&filter="
                + Uri.encode("[{\"property\":\"CuentaId\",\"value\":" + RenvaTroApplication.getReaderConfig().getAccountId() + "}]")
                + QueryBuilder.build(false);
        new HttpRequest(url, new RequestCallback() {
            @Override
            public void onResult(boolean success, String response) {
                ArrayList<HomeMenuItem> modules = new ArrayList<>();
                try {
                    if (!success) {
                        throw new IllegalStateException(response);
                    }
                    JSONArray rows = new JSONObject(response).getJSONArray("rows");
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        String function = row.optString("Function");
                        String title = HomePagerAdapter.getFunctionTitle(RenvaTroApplication.getInstance(), function);
                        if (title != null) {
                            modules.add(new HomeMenuItem(title, HomePagerAdapter.getFunctionIcon(function),
                                    row.optInt("enabled", 1) == 1 && HomePagerAdapter.isFunctionEnabled(function)));
                        }
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError();
                    }
                    return;
                }
                RenvaTroApplication.getInstance().getMenuItems().clear();
                RenvaTroApplication.getInstance().getMenuItems().addAll(modules);
                if (listener != null) {
                    listener.onLoaded(STEP);
                }
            }
        }, RequestMode.HYBRID).execute();
    }
}
