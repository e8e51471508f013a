package tracking;

import android.content.Context;

import androidx.work.WorkManager;

import com.renvatro.android.smartpanicsNG.service.impl.WorkerTrackingLocation;

/**
 * Controls the tracking worker that stands in for the tracking service when the service can't
 * start.
 */
public class TrackingWorkerManager {

    private final Context context;

    public TrackingWorkerManager(Context context) {
        this.context = context;
    }

    /**
     * Cancels the worker's pending and running work; WorkManager tags each request with the
     * worker's class name.
     */
    public void stop() {
        WorkManager.getInstance(context).cancelAllWorkByTag(WorkerTrackingLocation.class.getName());
    }
}
