package services;

import app.executor.JobExecutor;
import app.ui.UiThread;

/**
 * Where a request runs (the background JobExecutor) and where its result is handed over (the main
 * thread).
 */
public class AppServices {

    private static AppServices defaultServices;

    private final JobExecutor jobExecutor;
    private final UiThread uiThread;

    public AppServices(JobExecutor jobExecutor, UiThread uiThread) {
        this.jobExecutor = jobExecutor;
        this.uiThread = uiThread;
    }

    public static synchronized AppServices getDefault() {
        if (defaultServices == null) {
            defaultServices = new AppServices(JobExecutor.getInstance(), UiThread.getInstance());
        }
        return defaultServices;
    }

    public JobExecutor getJobExecutor() {
        return jobExecutor;
    }

    public UiThread getUiThread() {
        return uiThread;
    }
}
