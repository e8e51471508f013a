/*
 * Stand-in for libVLC's IVLCVout (org.videolan.android:libvlc-all): the views a MediaPlayer
 * draws into.
 */
package org.videolan.libvlc;

import android.graphics.SurfaceTexture;
import android.view.SurfaceView;
import android.view.TextureView;

public interface IVLCVout {
    void setVideoView(SurfaceView videoSurfaceView);

    void setVideoView(TextureView videoTextureView);

    void setVideoSurface(SurfaceTexture videoSurfaceTexture);

    void setSubtitlesView(SurfaceView subtitlesSurfaceView);

    void setWindowSize(int width, int height);

    /**
     * Throws IllegalStateException when the views are attached already or no video view is set.
     */
    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    void detachViews();

    boolean areViewsAttached();

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                              int sarNum, int sarDen);
    }
}
