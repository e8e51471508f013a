package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Posts work, such as the results of background jobs, to the main thread.
 */
public class UiThread implements Executor {

    private static UiThread instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized UiThread getInstance() {
        if (instance == null) {
            instance = new UiThread();
        }
        return instance;
    }

    @Override
    public void execute(Runnable work) {
        handler.post(work);
    }
}
