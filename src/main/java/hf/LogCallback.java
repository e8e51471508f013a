package hf;

/**
 * Answer of LogCollector: the logged events (a List of AlarmEntry), or that there are none.
 */
public interface LogCallback {

    void onEmpty();

    void onData(Object data);
}
