package common;

/**
 * Counts failed connections to the server and reports each new count to its listener.
 */
public class ConnectionFailureCounter {

    public interface Listener {
        void onCount(int count);
    }

    private Listener listener;
    private int count = 0;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void increment() {
        count++;
        if (listener != null) {
            listener.onCount(count);
        }
    }
}
