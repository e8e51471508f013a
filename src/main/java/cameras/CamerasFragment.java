/*
 * Switches one view between the list of camera groups and a single group's tiles. onResume reloads
 * the groups from VideoGroupStore, asks the server for the account's cameras and saves them in the
 * store, and reopens the group still selected if it is in range. Each tile gets its own VlcPlayer,
 * kept in players, and every path that leaves a group or pauses the fragment stops and releases
 * them all. Row taps in the group list come back through onItemClick.
 */
package cameras;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.video.VideoGroup;
import com.renvatro.android.smartpanicsNG.domain.video.VideoItem;
import com.renvatro.android.smartpanicsNG.features.videorecord.VideoGroupManagerActivity;
import com.renvatro.android.smartpanicsNG.features.videorecord.VideosCuentaActivity;

import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import app.media.PlayerListener;
import app.media.VlcPlayer;
import app.storage.VideoGroupStore;
import app.videorecord.OnItemClickListener;
import app.videorecord.VideoGroupAdapter;
import app.videorecord.VideoGroupManagerViewModel;
import network.HttpRequest;
import util.QueryBuilder;

/**
 * Home's cameras tab. Lists the camera groups; a tapped group shows its cameras live, one, four or
 * six tiles to the screen after its view type. The account's cameras are read from the server
 * each time the tab shows, for the group screens to choose from.
 */
public class CamerasFragment extends Fragment implements OnItemClickListener {

    private static final String TAG = CamerasFragment.class.getSimpleName();

    private View groupsLayout;
    private View groupLayout;
    private TextView noGroupsText;
    private TextView groupNameText;
    private LinearLayout tilesLayout;
    private VideoGroupAdapter adapter;
    /**
     * Replaced by the store's list on each resume; the adapter is handed the new list too.
     */
    private ArrayList<VideoGroup> videoGroups = new ArrayList<>();
    private final ArrayList<VlcPlayer> players = new ArrayList<>();
    /**
     * Index of the group whose tiles are shown, or -1 while the group list is shown; it outlives a
     * pause.
     */
    private int selectedPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cameras, container, false);

        groupsLayout = view.findViewById(R.id.layoutGroups);
        groupLayout = view.findViewById(R.id.layoutGroup);
        noGroupsText = view.findViewById(R.id.tvNoGroups);
        groupNameText = view.findViewById(R.id.tvGroupName);
        tilesLayout = view.findViewById(R.id.layoutTiles);

        ListView groupList = view.findViewById(R.id.lvGroups);
        adapter = new VideoGroupAdapter(getContext(), videoGroups);
        adapter.setListener(this);
        groupList.setAdapter(adapter);

        // A new group has no position yet, so -1 goes to the group manager.
        view.findViewById(R.id.btnNewGroup).setOnClickListener(v -> openGroupManager(true, -1));
        view.findViewById(R.id.btnAccountCameras).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), VideosCuentaActivity.class)));
        view.findViewById(R.id.btnEditGroup).setOnClickListener(v -> openGroupManager(false, selectedPosition));
        view.findViewById(R.id.btnGroups).setOnClickListener(v -> showGroups());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only refreshes the cameras in the store for the group screens; nothing on this screen is
        // redrawn from the result.
        loadCameras();
        videoGroups = VideoGroupStore.getVideoGroups();
        adapter.setItems(videoGroups);
        adapter.notifyDataSetChanged();
        noGroupsText.setVisibility(videoGroups.isEmpty() ? View.VISIBLE : View.GONE);
        // The saved index is checked against the freshly loaded groups: if the group was removed
        // meanwhile, the fragment falls back to the list.
        if (selectedPosition >= 0 && selectedPosition < videoGroups.size()) {
            showGroup(selectedPosition);
        } else {
            showGroups();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPlayers();
    }

    @Override
    public void onItemClick(int position) {
        showGroup(position);
    }

    private void openGroupManager(boolean newGroup, int position) {
        Intent intent = new Intent(getActivity(), VideoGroupManagerActivity.class);
        intent.putExtra(VideoGroupManagerViewModel.NEW_GROUP, newGroup);
        intent.putExtra(VideoGroupManagerViewModel.VIDEO_GROUP_POSITION, position);
        startActivity(intent);
    }

    /**
     * Asks for up to 1000 of the account's camera links in one page, with the server's address and
     * port in front and the query suffix from QueryBuilder.
     */
    private void loadCameras() {
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort()
                + "/rest/search/m_cuentas_video_links?page=1&start=0&limit=1000" + QueryBuilder.buildSuffix(false);
        new HttpRequest(url, RenvaTroApplication.getInstance().getAwccToken(), (result, response) -> {
            // A failed request is only logged, and the cameras saved before stay in the store.
            if (!result) {
                Log.d(TAG, "cameras not loaded: " + response);
                return;
            }
            try {
                // The response must be a JSON object; its rows array is read into VideoItem
                // objects, with the TypeToken carrying the generic list type for Gson.
                List<VideoItem> cameras = new Gson().fromJson(JsonParser.parseString(response).getAsJsonObject().get("rows"),
                        new TypeToken<ArrayList<VideoItem>>() {}.getType());
                VideoGroupStore.saveCameras(cameras);
            } catch (RuntimeException e) {
                Log.d(TAG, "cameras not read: " + response);
            }
        }).execute();
    }

    /**
     * Also reached from the groups button and from onResume when no valid group is selected.
     */
    private void showGroups() {
        stopPlayers();
        selectedPosition = -1;
        groupLayout.setVisibility(View.GONE);
        groupsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * View type 1 shows one tile, 2 four (2 x 2) and 3 six (3 rows of 2); the group's first cameras
     * fill them in order.
     */
    private void showGroup(int position) {
        // Players of the group shown before are stopped and released before the tiles holding
        // their views are removed.
        stopPlayers();
        selectedPosition = position;
        VideoGroup group = videoGroups.get(position);
        groupsLayout.setVisibility(View.GONE);
        groupLayout.setVisibility(View.VISIBLE);
        groupNameText.setText(group.getGroupName());

        // Columns are 2 except for type 1, and rows equal the view type except for type 1, which
        // gives 1 by 1; so type 3 gives 3 rows of 2 columns.
        int columns = group.getViewType() == 1 ? 1 : 2;
        int rows = group.getViewType() == 1 ? 1 : group.getViewType();
        List<VideoItem> cameras = group.getGroup();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        tilesLayout.removeAllViews();
        for (int row = 0; row < rows; row++) {
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Height 0 with weight 1 makes the rows share the tile area's height equally; the
            // tiles below share each row's width the same way.
            tilesLayout.addView(rowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            for (int column = 0; column < columns; column++) {
                View tile = inflater.inflate(R.layout.item_camera_tile, rowLayout, false);
                rowLayout.addView(tile, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                // Tiles are filled row by row: with two columns, the tile at row 1, column 0 gets
                // index 2, the group's third camera. Tiles beyond the group's cameras stay empty,
                // with no player.
                int index = row * columns + column;
                if (index < cameras.size()) {
                    startTile(tile, cameras.get(index));
                }
            }
        }
    }

    private void startTile(View tile, VideoItem camera) {
        TextView nameText = tile.findViewById(R.id.tvCameraName);
        TextView stateText = tile.findViewById(R.id.tvCameraState);
        nameText.setText(camera.getName());
        stateText.setText(R.string.camera_connecting);

        VlcPlayer player = new VlcPlayer(getContext(), new PlayerListener() {
            @Override
            public void onMediaEvent(int eventType) {
                if (eventType == MediaPlayer.Event.Playing) {
                    stateText.setText(R.string.camera_live);
                } else if (eventType == MediaPlayer.Event.Stopped) {
                    stateText.setText(R.string.camera_stopped);
                }
            }

            @Override
            public void onMediaError() {
                stateText.setText(R.string.camera_error);
            }

            @Override
            public void onVideoLoaded() {
            }
        });
        FrameLayout videoFrame = tile.findViewById(R.id.videoFrame);
        ViewStub surfaceStub = tile.findViewById(R.id.surfaceStub);
        player.setViews(videoFrame, null, surfaceStub, true, false, 0);
        player.startPlayback(camera.getUrl());
        // Registered so that stopPlayers can stop and release this player later.
        players.add(player);
    }

    private void stopPlayers() {
        for (VlcPlayer player : players) {
            player.stop();
            player.release();
        }
        // Cleared so that the next call does not stop or release players that were already
        // released.
        players.clear();
    }
}
