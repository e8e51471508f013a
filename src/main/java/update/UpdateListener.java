/*
 * Callback through which UpdateChecker.check reports LATEST or UPDATED.
 */
package update;

public interface UpdateListener {
    void onUpdateStatus(UpdateChecker.UpdateStatus status);
}
