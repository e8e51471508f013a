package loaders;

/**
 * Told when a loader of the post-login chain has finished its step or failed.
 */
public interface LoaderListener {
    void onLoaded(int step);

    void onError();
}
