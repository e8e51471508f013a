/*
 * Stand-in for libVLC's Media (org.videolan.android:libvlc-all): the address of what a
 * MediaPlayer plays, with its options. Nothing is opened or decoded.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    private final Uri uri;
    private final List<String> options = new ArrayList<>();

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void release() {
    }

    public static class VideoTrack {
        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
        public int orientation;

        public static final class Orientation {
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }
    }
}
