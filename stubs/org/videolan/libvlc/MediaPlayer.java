/*
 * Stand-in for libVLC's MediaPlayer (org.videolan.android:libvlc-all), whose native player is not
 * there on the JVM. It decodes and draws nothing, but goes through the player's states: play sends
 * Opening then Playing, stop sends Stopped, each event on the main thread as libVLC does.
 */
package org.videolan.libvlc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;

public class MediaPlayer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final VideoOutput videoOutput = new VideoOutput();
    private EventListener eventListener;
    private Media media;
    private boolean playing;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public IVLCVout getVLCVout() {
        return videoOutput;
    }

    /**
     * Nothing is drawn, so the scale changes nothing.
     */
    public void setScale(float scale) {
    }

    /**
     * Nothing is drawn, so the aspect ratio changes nothing.
     */
    public void setAspectRatio(String aspect) {
    }

    /**
     * Nothing is decoded, so there is no video track.
     */
    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    /**
     * Does nothing without a media or while playing.
     */
    public void play() {
        if (media == null || playing) {
            return;
        }
        playing = true;
        sendEvent(Event.Opening);
        sendEvent(Event.Playing);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        if (!playing) {
            return;
        }
        playing = false;
        sendEvent(Event.Stopped);
    }

    /**
     * No events are sent after release.
     */
    public void release() {
        stop();
        eventListener = null;
        videoOutput.detachViews();
    }

    private void sendEvent(int type) {
        mainHandler.post(() -> {
            if (eventListener != null) {
                eventListener.onEvent(new Event(type));
            }
        });
    }

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EncounteredError = 0x10a;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private static final class VideoOutput implements IVLCVout {
        private boolean videoSet;
        private boolean attached;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            videoSet = videoSurfaceView != null;
        }

        @Override
        public void setVideoView(TextureView videoTextureView) {
            videoSet = videoTextureView != null;
        }

        @Override
        public void setVideoSurface(SurfaceTexture videoSurfaceTexture) {
            videoSet = videoSurfaceTexture != null;
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
        }

        @Override
        public void setWindowSize(int width, int height) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            if (attached) {
                throw new IllegalStateException("views already attached");
            }
            if (!videoSet) {
                throw new IllegalStateException("no video view set");
            }
            attached = true;
        }

        @Override
        public void detachViews() {
            attached = false;
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }
    }
}
