/*
 * Callbacks through which a player reports state changes, errors and a loaded video.
 */
package app.media;

public interface PlayerListener {
    void onMediaEvent(int eventType);
    void onMediaError();
    void onVideoLoaded();
}
