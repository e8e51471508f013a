/*
 * Wraps a LibVLC player that plays a video-only stream, with RTSP over TCP, into either a
 * SurfaceView inflated from a stub (plus an optional subtitles surface) or a TextureView, and
 * forwards player state to a PlayerListener. Callers construct it, call setViews, then
 * startPlayback, which attaches the output, loads the media and starts watching the frame's
 * layout; stop and release end playback. When LibVLC reports a video layout, its sizes are stored
 * and updateLayout resizes the video view and its frame, then applyAspect sets the player's scale
 * or aspect ratio. Later layout changes of the frame rerun updateLayout through the handler.
 */
package app.media;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VlcPlayer implements IVLCVout.OnNewVideoLayoutListener,
        TextureView.SurfaceTextureListener {
    private static final String TAG = "@-" + VlcPlayer.class.getSimpleName();
    private LibVLC libVlc = null;
    private MediaPlayer mediaPlayer = null;
    private PlayerListener listener;
    private FrameLayout videoFrame = null;
    private SurfaceView videoSurface = null;
    private SurfaceView subtitlesSurface = null;
    private TextureView textureView = null;
    private SurfaceTexture surfaceTexture;
    private View videoView = null;
    private int videoWidth;
    private int videoHeight;
    private int visibleWidth;
    private int visibleHeight;
    private int sarNum;
    private int sarDen;
    /**
     * Starting value, reported by the constructor's listener for events that arrive before any
     * state event.
     */
    private int lastEvent = 4095;
    private View.OnLayoutChangeListener onLayoutChangeListener;
    private Context context;
    /**
     * Bound to the looper of the thread that builds the player; layout updates are posted here.
     */
    final private Handler handler = new Handler();
    /**
     * Chooses the scaling in applyAspect and updateLayout; values 0 to 5 are handled, any other
     * leaves the player's settings as they are.
     */
    private int aspectMode;
    private final Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            updateLayout();
        }
    };

    public VlcPlayer(Context context, PlayerListener listener) {

        this.listener = listener;
        this.context = context;
        // Audio is disabled, RTSP runs over TCP, and late frames are neither skipped nor dropped.
        ArrayList<String> options = new ArrayList<String>();
        options.add("-vvv"); // verbosity
        options.add("--vout=android-display"); // force display surface
        options.add("--no-audio");
        options.add("--rtsp-tcp");
        options.add("--no-skip-frames");
        options.add("--no-drop-late-frames");
        this.libVlc = new LibVLC(context, options);
        this.mediaPlayer = new MediaPlayer(this.libVlc);
        this.mediaPlayer.setEventListener(new MediaPlayer.EventListener() {

            @Override
            public void onEvent(MediaPlayer.Event event) {

                if (null != listener) {
                    switch (event.type) {
                        case MediaPlayer.Event.Opening:
                        case MediaPlayer.Event.Playing:
                        case MediaPlayer.Event.Paused:
                        case MediaPlayer.Event.Buffering:
                        case MediaPlayer.Event.Stopped:
                            lastEvent = event.type;
                            listener.onMediaEvent(lastEvent);
                            break;
                        case MediaPlayer.Event.EncounteredError:
                            lastEvent = MediaPlayer.Event.EncounteredError;
                            listener.onMediaError();
                            break;
                        default:
                            // other events report the last known state
                            listener.onMediaEvent(lastEvent);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Binds the SurfaceView, and the subtitles surface when present, to the output; passing this
     * to attachViews makes onNewVideoLayout fire for it.
     */
    private void attachVideoViews() {

        IVLCVout vout = this.mediaPlayer.getVLCVout();

        if (vout.areViewsAttached())
            return;

        if (null != this.videoSurface) {
            vout.setVideoView(this.videoSurface);
            if (null != this.subtitlesSurface)
                vout.setSubtitlesView(this.subtitlesSurface);
        } else
            vout.setVideoView(this.textureView);

        vout.attachViews(this);
    }

    /**
     * Binds the TextureView and its texture to the output, sized to the view's current dimensions;
     * if views are already attached, nothing changes.
     */
    private void attachTexture(SurfaceTexture surfaceTexture) {

        IVLCVout vout = this.mediaPlayer.getVLCVout();
        if (vout.areViewsAttached())
            return;

        // Scale 0 lets LibVLC fit the video to the window.
        this.mediaPlayer.setScale(0);
        vout.detachViews();
        vout.setVideoView(this.textureView);
        vout.setVideoSurface(surfaceTexture);
        vout.setWindowSize(textureView.getWidth(), textureView.getHeight());
        vout.attachViews(this);
        this.textureView.setKeepScreenOn(true);
    }

    /**
     * Sets the player's scale and aspect ratio for the given view size; mode 0 is the player
     * default, 3 and 4 force 16:9 and 4:3, 5 shows native size at scale 1.
     */
    private void applyAspect(int width, int height) {

        switch (aspectMode) {
            case 0:
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 1:
            case 2:
                // Zoom and fill need the track's size; with no current video track neither is
                // applied.
                Media.VideoTrack vtrack = mediaPlayer.getCurrentVideoTrack();
                if (vtrack == null)
                    return;

                // These two orientations are quarter turns, so width and height swap.
                boolean rotated = ((vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom) ||
                        (vtrack.orientation == Media.VideoTrack.Orientation.RightTop));

                if (aspectMode == 1) { // zoom mode
                    int videoW = vtrack.width;
                    int videoH = vtrack.height;

                    if (rotated) {
                        int i = videoW;
                        videoW = videoH;
                        videoH = i;
                    }

                    float ar = (float) videoW;
                    // The sample-aspect product is computed in integers, so it is truncated before
                    // becoming a float.
                    if (vtrack.sarNum != vtrack.sarDen)
                        ar = videoW * vtrack.sarNum / vtrack.sarDen;

                    float vh = videoH;
                    float vw = width;
                    float vh2 = height;

                    float vw1 = vw / vh2;
                    float ar1 = ar / vh;
                    // Example: a 640x480 track in a 1080x810 view gives equal ratios 1.333, so f =
                    // 1080/640 = 1.6875; a 1920x1080 track in 1080x1080 is height-limited, f =
                    // 1080/1080 = 1.
                    float f = vw1 >= ar1 ? vw / ar : vh2 / vh;

                    mediaPlayer.setScale(f);
                    mediaPlayer.setAspectRatio(null);
                } else {       // fill mode
                    mediaPlayer.setScale(0);
                    // Fill stretches the picture to the view's own width:height.
                    mediaPlayer.setAspectRatio(rotated ? height + ":" + width : width + ":" + height);
                }
                break;
            case 3:
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4:
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case 5:
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(1);
                break;
        }
    }

    /**
     * Sizes the video view from the visible video ratio and crops it with the frame, then applies
     * the aspect mode for the new view size; setViews must run first, since videoView is read
     * here.
     */
    private void updateLayout() {

        // Read before the frame's layout params change below, so this pass uses the frame's
        // current size.
        int displayW = videoFrame.getWidth();
        int displayH = videoFrame.getHeight();

        // Change the video layout to be always square
        ViewGroup.LayoutParams lp = videoFrame.getLayoutParams();
        // This square height stands when a return below is taken; otherwise the frame height is
        // set again further down.
        lp.height = lp.width;
        videoFrame.setLayoutParams(lp);

        // Nothing is sized until the frame has been laid out and LibVLC has reported a video size.
        if (displayW * displayH == 0)
            return;

        if (videoWidth * videoHeight == 0)
            return;

        // fill screen
        double t = (double) visibleWidth / visibleHeight;

        double vw;
        double z;
        double frameH;
        if (aspectMode == 4) {
            // 4:3 mode keeps the frame at 4:3 and widens the view for wider videos
            frameH = displayW / (double) 1.333333333f;
            // Example: displayW 1080 with visible 1920x1080 gives t 1.777 and frameH 810, so the
            // view is 1440x810 in a 1080x810 frame and its sides are cropped.
            if (t > 1.333333333f) {
                vw = frameH * t;
                z = frameH;
            } else {
                vw = displayW;
                z = displayW / t;
            }
        } else {
            vw = displayW;
            // Example: displayW 1080 and t 1.777 give a view 1080 by ceil(607.5) = 608 and a frame
            // 607 high.
            z = displayW / t;
            frameH = z;
        }

        // set display size
        lp = videoView.getLayoutParams();
        lp.width = (int) Math.ceil(vw);
        lp.height = (int) Math.ceil(z);
        videoView.setLayoutParams(lp);

        // set frame size (crop if necessary)
        lp = videoFrame.getLayoutParams();
        lp.width = displayW;
        lp.height = (int) Math.floor(frameH);
        videoFrame.setLayoutParams(lp);

        applyAspect((int) Math.ceil(vw), (int) Math.ceil(z));

        videoView.invalidate();
    }

    /**
     * Chooses the output target; this must run before startPlayback, which attaches whichever view
     * is set here.
     */
    public void setViews(FrameLayout videoFrame,
                         TextureView textureView,
                         ViewStub stub,
                         boolean useSurface,
                         boolean useSubtitles,
                         int aspectMode) {

        this.videoFrame = videoFrame;
        this.aspectMode = aspectMode;

        if (useSurface) {

            // The stub must inflate to a SurfaceView, or this cast throws.
            this.videoSurface = (SurfaceView) stub.inflate();

            if (useSubtitles) {
                // The stub is gone once inflated, so the subtitles get a surface of their own
                // beside the video, with the same size.
                this.subtitlesSurface = new SurfaceView(context);
                ((ViewGroup) videoSurface.getParent()).addView(this.subtitlesSurface, videoSurface.getLayoutParams());
                // Puts the subtitles above the video surface, with a translucent format so the
                // video shows through.
                this.subtitlesSurface.setZOrderMediaOverlay(true);
                this.subtitlesSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            }
            videoView = videoSurface;

        } else {
            this.textureView = textureView;
            // In texture mode the texture arrives later through onSurfaceTextureAvailable.
            this.textureView.setSurfaceTextureListener(this);
            videoView = this.textureView;
        }
    }

    public void release() {

        // The player is released before the LibVLC instance it was made from.
        this.mediaPlayer.release();
        this.libVlc.release();
        // Drops the layout listener and a pending layout update so neither can run after release.
        if (onLayoutChangeListener != null)
            videoFrame.removeOnLayoutChangeListener(onLayoutChangeListener);
        handler.removeCallbacks(layoutRunnable);
    }

    /**
     * With a TextureView, output is attached only once its texture exists; the listener receives
     * code 10 when it does.
     */
    public void startPlayback(String mediaPath) {

        if (null != videoSurface)
            attachVideoViews();

        if (null != surfaceTexture)
            attachTexture(surfaceTexture);

        loadMedia(mediaPath);

        // The listener is made once, so repeated starts do not stack listeners on the frame.
        if (onLayoutChangeListener == null) {
            onLayoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v,
                                           int left,
                                           int top,
                                           int right,
                                           int bottom,
                                           int oldLeft,
                                           int oldTop,
                                           int oldRight,
                                           int oldBottom) {

                    // Only real bound changes count; updateLayout sets the frame's size, and
                    // unchanged bounds stop that from looping.
                    if ((left != oldLeft) || (top != oldTop) ||
                            (right != oldRight) || (bottom != oldBottom)) {

                        Log.d(TAG, "layout has changed");

                        // Dropping a pending run first leaves at most one update queued, run after
                        // the current layout pass.
                        handler.removeCallbacks(layoutRunnable);
                        handler.post(layoutRunnable);
                    }
                }
            };
            videoFrame.addOnLayoutChangeListener(onLayoutChangeListener);
        }
    }

    public void loadMedia(String mediaPath) {

        Media media = new Media(this.libVlc, Uri.parse(mediaPath));
        // Network caching is in milliseconds.
        media.addOption(":network-caching=" + 2000);
        media.addOption(":clock-jitter=" + 0);
        media.addOption(":clock-synchro=" + 0);

        mediaPlayer.setMedia(media);
        // Replaces the constructor's listener; from here Buffering and other unlisted events are
        // no longer forwarded and lastEvent keeps its last state.
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {

            @Override
            public void onEvent(MediaPlayer.Event event) {
                if (null != listener) {
                    switch (event.type) {
                        case MediaPlayer.Event.Opening:
                        case MediaPlayer.Event.Paused:
                        case MediaPlayer.Event.Stopped:
                        case MediaPlayer.Event.Playing:
                            listener.onMediaEvent(event.type);
                            lastEvent = event.type;
                            break;
                        case MediaPlayer.Event.EncounteredError:
                            lastEvent = MediaPlayer.Event.EncounteredError;
                            listener.onMediaError();
                            break;
                    }
                }
            }
        });
        mediaPlayer.play();
        // The player holds its own reference after setMedia, so this local one is dropped.
        media.release();
    }

    /**
     * Stops only if playing, but always detaches the output so the next startPlayback attaches it
     * again.
     */
    public void stop() {

        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();

        mediaPlayer.getVLCVout().detachViews();
    }

    /**
     * Called by LibVLC once views are attached with this listener; the listener hears
     * onVideoLoaded before the layout is recomputed.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vout,
                                 int width,
                                 int height,
                                 int visibleWidth,
                                 int visibleHeight,
                                 int sarNum,
                                 int sarDen)
    {
        this.videoWidth = width;
        this.videoHeight = height;
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
        this.sarNum = sarNum;
        this.sarDen = sarDen;

        if (listener != null)
            listener.onVideoLoaded();

        updateLayout();
    }

    /**
     * Only stores the texture; playback attaches it on the next startPlayback, and the given size
     * is not used.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        this.surfaceTexture = st;
        if (null != listener)
            listener.onMediaEvent(10);
    }

    /**
     * The output window keeps the size set in attachTexture.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the texture, per the TextureView contract;
        // the next startPlayback waits for a new one.
        this.surfaceTexture = null;
        return true;
    }

    /**
     * Nothing is done per frame.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
