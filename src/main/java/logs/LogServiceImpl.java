package logs;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import callback.ServiceCallback;

/**
 * The app's log files, the ones DebugLogger writes to <files dir>/logs/.
 */
public class LogServiceImpl {

    /**
     * Gives the callback the newest count files (all of them when count is negative), oldest
     * first. Without a log folder the callback hears of an error.
     */
    public void getLogs(ServiceCallback callback, int count) {
        File[] files = new File(RenvaTroApplication.getInstance().getFilesDir(), "logs").listFiles(File::isFile);
        if (files == null) {
            callback.onError();
            return;
        }
        Arrays.sort(files);
        List<File> logs = new ArrayList<>(Arrays.asList(files));
        if (count >= 0 && logs.size() > count) {
            logs = logs.subList(logs.size() - count, logs.size());
        }
        callback.onResult(logs);
    }
}
