/*
 * Untyped result callback; these dialogs pass a Boolean, an Integer or null.
 */
package app.alerts;

public interface ResultCallback {
    public void onResult(Object result);
}
