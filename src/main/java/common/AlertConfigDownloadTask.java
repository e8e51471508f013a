package common;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.DownloadItem;

import java.io.File;

import app.login.model.ServerConfig;

/**
 * Downloads the icons of the account's alert buttons from the account's images URL:
 * <images url>/alerts/<key>.png to files/alerts/<key>.png, where the key is the alert's code or,
 * without one, its name (the key the alerts screen picks its icon by).
 */
public class AlertConfigDownloadTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "AlertConfigDownload";

    @Override
    protected Void doInBackground(Void... voids) {
        String imagesUrl = RenvaTroApplication.getReaderConfig().getImagesUrl();
        if (imagesUrl == null) {
            return null;
        }
        File folder = new File(RenvaTroApplication.getInstance().getFilesDir(), "alerts");
        for (ServerConfig alert : RenvaTroApplication.getReaderConfig().getAlerts()) {
            String key = alert.getDescription() != null && !alert.getDescription().equals("") ? alert.getDescription() : alert.getName();
            try {
                ImageDownloadTask.download(new DownloadItem(key, new File(folder, key + ".png").getPath(),
                        imagesUrl.trim() + "/alerts/" + Uri.encode(key) + ".png", 0));
            } catch (Exception e) {
                Log.w(TAG, "No icon for " + key + ": " + e);
            }
        }
        return null;
    }
}
