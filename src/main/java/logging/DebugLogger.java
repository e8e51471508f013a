package logging;

import android.content.Context;
import android.util.Log;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each line also goes to logcat and is appended to the day's log file, which the
 * log upload sends to the server later. The files are <files dir>/logs/<account id>_<yyyyMMdd>.txt
 * (without an account yet, "0" stands for it), one line per entry:
 * "yyyyMMdd HHmmss | KIND | user | fields...".
 */
public class DebugLogger {

    private static final String TAG = "DebugLogger";
    private static final Object lock = new Object();

    private static String userId = "";

    public void setUserId(String id) {
        userId = id == null ? "" : id;
    }

    public void log(String message) {
        write("LOG", message);
    }

    public void debug(String message) {
        write("DEBUG", message);
    }

    public void logDebug(String message) {
        write("DEBUG", message);
    }

    public void info(String message) {
        write("INFO", message);
    }

    public void logError(String message) {
        write("ERROR", message);
    }

    /**
     * A line stamped with the given date (yyyyMMdd) and time (HHmmss) instead of now.
     */
    public void log(String message, String date, String time, String detail, String code, String id) {
        writeAt(date, time, "LOG", message, detail, code, id);
    }

    public void logEvent(String event, String date, String time, String detail, String code, String id) {
        writeAt(date, time, "EVENT", event, detail, code, id);
    }

    public void logEvent(String kind, String name, String id) {
        write("EVENT", kind, name, id);
    }

    /**
     * An event line followed by the JSON of the packet it sends.
     */
    public void logEventJson(String event, String date, String time, String detail, String code, String id, String json) {
        writeAt(date, time, "EVENT", event, detail, code, id, json);
    }

    private void write(String kind, String... fields) {
        String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        writeAt(now.substring(0, 8), now.substring(8, 14), kind, fields);
    }

    private void writeAt(String date, String time, String kind, String... fields) {
        StringBuilder line = new StringBuilder();
        line.append(date).append(' ').append(time).append(" | ").append(kind).append(" | ").append(userId);
        for (String field : fields) {
            if (field != null && !field.isEmpty()) {
                line.append(" | ").append(field);
            }
        }
        Log.d(TAG, line.toString());

        Context context = RenvaTroApplication.getInstance();
        if (context == null) {
            return;
        }
        String account = RenvaTroApplication.getReaderConfig() == null ? null : RenvaTroApplication.getReaderConfig().getAccountId();
        if (account == null || account.isEmpty()) {
            account = "0";
        }
        File directory = new File(context.getFilesDir(), "logs");
        synchronized (lock) {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return;
            }
            try (Writer writer = new FileWriter(new File(directory, account + "_" + date + ".txt"), true)) {
                writer.write(line.append('\n').toString());
            } catch (IOException e) {
                Log.e(TAG, "Cannot write the log file", e);
            }
        }
    }
}
