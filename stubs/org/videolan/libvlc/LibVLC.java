/*
 * Stand-in for libVLC's LibVLC (org.videolan.android:libvlc-all), whose native library is not
 * there on the JVM. Nothing is decoded here, so nothing is loaded and nothing is freed.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {

    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
