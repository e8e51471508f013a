package media;

import android.os.AsyncTask;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Copies each log file, under the same name, to <cache dir>/logs/ off the main thread, so the
 * upload reads a copy that DebugLogger no longer appends to. The listener gets each copy on the
 * main thread, or ERROR_COPY for a file that could not be copied.
 */
public class LogFileCopier extends AsyncTask<Void, File, Void> {

    public static final int ERROR_COPY = 1;

    private final List<File> files;
    private LogFileListener listener;

    public LogFileCopier(List<File> files) {
        this.files = files;
    }

    public void setListener(LogFileListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        File folder = new File(RenvaTroApplication.getInstance().getCacheDir(), "logs");
        folder.mkdirs();
        for (File file : files) {
            File copy = new File(folder, file.getName());
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                publishProgress(copy);
            } catch (IOException e) {
                publishProgress((File) null);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(File... values) {
        if (listener == null) {
            return;
        }
        if (values[0] != null) {
            listener.onFileReady(values[0]);
        } else {
            listener.onError(ERROR_COPY);
        }
    }
}
