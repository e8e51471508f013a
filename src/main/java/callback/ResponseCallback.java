package callback;

/**
 * The result of a request: onSuccess then onComplete, or onError alone.
 */
public interface ResponseCallback<T> {
    void onComplete();

    void onSuccess(T response);

    void onError(Throwable error);
}
