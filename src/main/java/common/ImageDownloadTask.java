/*
 * Fetches each given image over HTTP into its file in the background. It marks the application not
 * ready before starting; once every item has been tried, it reloads the logos, marks the
 * application ready and calls the listener. AlertConfigDownloadTask also calls download directly,
 * one item at a time.
 */
package common;

import android.os.AsyncTask;
import android.util.Log;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.DownloadItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the account's images (logo, background) to their files, then reloads them into the
 * application and tells the listener. An image that can't be fetched keeps its earlier file.
 */
public class ImageDownloadTask extends AsyncTask<DownloadItem, Void, Void> {

    private static final String TAG = "ImageDownloadTask";
    private final DownloadListener listener;

    public ImageDownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before any download starts.
        RenvaTroApplication.getInstance().setReady(false);
    }

    @Override
    protected Void doInBackground(DownloadItem... items) {
        for (DownloadItem item : items) {
            // A failed item is logged and the loop goes on, so one missing image doesn't stop the
            // others.
            try {
                download(item);
            } catch (Exception e) {
                Log.w(TAG, "No image from " + item.getUrl() + ": " + e);
            }
        }
        return null;
    }

    /**
     * Writes the file only when the whole image arrived.
     */
    static void download(DownloadItem item) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(item.getUrl()).openConnection();
        // Connecting and each read give up after 15 seconds.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200 leaves the existing file untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "No image from " + item.getUrl() + ": HTTP " + connection.getResponseCode());
                return;
            }
            File file = new File(item.getPath());
            // Bytes go first to a ".part" file next to the target, e.g. logo_button.png.part, so
            // an earlier image is replaced only by a complete one.
            File partial = new File(item.getPath() + ".part");
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // If the rename fails, the partial file is deleted and the earlier image stays.
            if (!partial.renameTo(file)) {
                partial.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs after every item has been tried, whether or not it succeeded.
        RenvaTroApplication.getInstance().loadLogosFromFile();
        RenvaTroApplication.getInstance().setReady(true);
        if (listener != null) {
            listener.onImagesDownloaded();
        }
    }
}
