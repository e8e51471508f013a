/*
 * Reports a request's outcome: a bare failure, or a result of any type.
 */
package callback;

public interface ServiceCallback {
    void onError();

    void onResult(Object result);
}
