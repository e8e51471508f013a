package tasks;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import app.alerts.ResultCallback;

/**
 * After a login, sends at once the events and files stored while the server could not be
 * reached.
 */
public class LoginFollowUpTask {

    public void start(ResultCallback callback) {
        RenvaTroApplication.getInstance().scheduleSendPendingEvents(0);
        if (callback != null) {
            callback.onResult(true);
        }
    }
}
