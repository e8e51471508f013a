package com.renvatro.android.smartpanicsNG.domain;

/**
 * An image of the device's gallery: its title, file path and the time it was taken (ms).
 */
public class GalleryItem {
    private final String title;
    private final String path;
    private final long dateTaken;

    public GalleryItem(String title, String path, long dateTaken) {
        this.title = title;
        this.path = path;
        this.dateTaken = dateTaken;
    }

    public String getPath() {
        return path;
    }
}
