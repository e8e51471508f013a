package common;

/**
 * Told when downloaded images are in place, so a screen can show them.
 */
public interface DownloadListener {
    void onImagesDownloaded();
}
