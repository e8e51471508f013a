package com.renvatro.android.smartpanicsNG.domain.video;

import com.google.gson.annotations.SerializedName;

/**
 * A camera of the account (a row of m_cuentas_video_links), or a header row that only carries
 * the account name for the camera lists.
 */
public class VideoItem {

    private String name;
    private String description;
    private int videoUid;
    private String url;
    @SerializedName("cue_cnombre")
    private String accountName;
    private boolean header;

    public VideoItem(String name, boolean header) {
        this.name = name;
        this.header = header;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getVideoUid() {
        return videoUid;
    }

    public String getUrl() {
        return url;
    }

    public String getAccountName() {
        return accountName;
    }

    public boolean isHeader() {
        return header;
    }
}
