package com.renvatro.android.smartpanicsNG.domain;

/**
 * A file to fetch from url and store at path.
 */
public class DownloadItem {
    private final String name;
    private final String path;
    private final String url;
    private final int type;

    public DownloadItem(String name, String path, String url, int type) {
        this.name = name;
        this.path = path;
        this.url = url;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }
}
