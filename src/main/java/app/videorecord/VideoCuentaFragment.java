/*
 * Turns the stored cameras into one flat list for VideoListAdapter, with a header item, built as
 * VideoItem(name, true), put before each run of cameras that share an account name. The tapped
 * item plays in a single VlcPlayer above the list, and that player's media events set the state
 * line under the camera name. The player is stopped on pause and released when the view is
 * destroyed.
 */
package app.videorecord;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.video.VideoItem;

import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import app.media.PlayerListener;
import app.media.VlcPlayer;
import app.storage.VideoGroupStore;

/**
 * The account's cameras, under a header with the name of the account they belong to. A tapped
 * camera plays above the list.
 */
public class VideoCuentaFragment extends Fragment {

    /**
     * Header items and cameras in display order; the adapter and the click handler both index into
     * this same list.
     */
    private final List<VideoItem> videos = new ArrayList<>();
    private VlcPlayer player;
    private TextView cameraNameText;
    private TextView cameraStateText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_cuenta, container, false);
        cameraNameText = view.findViewById(R.id.tvCameraName);
        cameraStateText = view.findViewById(R.id.tvCameraState);

        List<VideoItem> cameras = VideoGroupStore.getCameras();
        if (cameras != null) {
            String accountName = null;
            for (VideoItem camera : cameras) {
                // Only a change from the previous camera's account adds a header, so the cameras
                // need to arrive grouped: accounts A, A, B, A give headers A, B and then A again.
                if (accountName == null || !accountName.equals(camera.getAccountName())) {
                    accountName = camera.getAccountName();
                    videos.add(new VideoItem(accountName, true));
                }
                videos.add(camera);
            }
        }
        // A header is only ever added together with a camera, so the list is empty only when there
        // are no cameras.
        view.findViewById(R.id.tvNoCameras).setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);

        player = new VlcPlayer(getContext(), new PlayerListener() {
            @Override
            public void onMediaEvent(int eventType) {
                if (eventType == MediaPlayer.Event.Playing) {
                    cameraStateText.setText(R.string.camera_live);
                } else if (eventType == MediaPlayer.Event.Stopped) {
                    cameraStateText.setText(R.string.camera_stopped);
                }
            }

            @Override
            public void onMediaError() {
                cameraStateText.setText(R.string.camera_error);
            }

            @Override
            public void onVideoLoaded() {
            }
        });
        FrameLayout videoFrame = view.findViewById(R.id.videoFrame);
        ViewStub surfaceStub = view.findViewById(R.id.surfaceStub);
        player.setViews(videoFrame, null, surfaceStub, true, false, 0);

        ListView list = view.findViewById(R.id.lvCameras);
        list.setAdapter(new VideoListAdapter(getContext(), videos));
        list.setOnItemClickListener((parent, row, position, id) -> play(videos.get(position)));
        return view;
    }

    private void play(VideoItem camera) {
        // Stops the stream already shown before the new URL starts in the same player.
        player.stop();
        cameraNameText.setText(camera.getName());
        cameraStateText.setText(R.string.camera_connecting);
        player.startPlayback(camera.getUrl());
    }

    @Override
    public void onPause() {
        super.onPause();
        player.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing here matches onCreateView, which builds a new player with each view.
        player.release();
    }
}
