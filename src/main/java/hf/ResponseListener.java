package hf;

/**
 * Answer of a button lookup: the server's JSON text, or an error.
 */
public interface ResponseListener {

    void onSuccess(Object response);

    void onError();
}
