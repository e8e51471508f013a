/*
 * Tests Home's cameras tab, the group wizard in VideoGroupManagerActivity, the account cameras
 * screen and VlcPlayer. Helpers open the tab by its upper-cased title, launch the activity a click
 * asked for from the recorded intent, hide the activity left underneath so the looper can idle,
 * and read camera rows and tiles back from the views. Groups pass through VideoGroupStore, which
 * the tests read to confirm what the wizard saved and write to start the editing test from a
 * stored group. The configured qualifiers fix the screen size and density for the layouts.
 */
package cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.video.VideoGroup;
import com.renvatro.android.smartpanicsNG.domain.video.VideoItem;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.features.videorecord.VideoGroupManagerActivity;
import com.renvatro.android.smartpanicsNG.features.videorecord.VideosCuentaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.media.VlcPlayer;
import app.storage.VideoGroupStore;
import app.videorecord.VideoGroupManagerViewModel;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CamerasFragmentTest {

    /** Logs in as Ana and opens Home's cameras tab; returns once the account's cameras are read. */
    private static HomeActivity openCamerasTab() {
        // Login and permissions must come before Home opens.
        HomeSession.login();
        HomeSession.grantPermissions();
        HomeActivity home = HomeSession.open(new Intent());
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        ViewPager pager = home.findViewById(R.id.pager);
        // Page titles are compared in upper case, so the resource string is upper-cased to match.
        String title = home.getString(R.string.videos_android).toUpperCase();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(pager.getAdapter().getPageTitle(i))) {
                // The tab's view is clicked, as a user taps it, rather than the page being
                // selected directly.
                tabs.getTabAt(i).view.performClick();
            }
        }
        // layoutGroups is null until the tab has inflated.
        AppRun.waitUntil("cameras tab", () -> home.findViewById(R.id.layoutGroups) != null && home.findViewById(R.id.layoutGroups).isShown());
        // Scroll bars are hidden so their fading does not keep the looper busy.
        AppRun.hideScrollBars(home.getWindow().getDecorView());
        // The camera list stays null until the account's cameras have been read.
        AppRun.waitUntil("the account's cameras", () -> VideoGroupStore.getCameras() != null);
        return home;
    }

    private static VideoGroupManagerActivity openWizard(Activity from) {
        // The intent Home asked to start is taken from the shadow and launched by hand, since
        // Robolectric records it without starting the activity.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(VideoGroupManagerActivity.class.getName(), started.getComponent().getClassName());
        // The launching activity is covered before the wizard starts, so its lists stop being
        // drawn.
        cover(from);
        return AppRun.launch(VideoGroupManagerActivity.class, started);
    }

    /**
     * The screen under another one no longer shows, as on a phone; otherwise Robolectric keeps
     * drawing its lists' fading scroll bars frame after frame and the looper never idles.
     */
    private static void cover(Activity activity) {
        activity.getWindow().getDecorView().setVisibility(View.GONE);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The condition is always true, so this returns at its first check; whatever
        // AppRun.waitUntil runs before that check is all the time the click gets.
        AppRun.waitUntil("click", () -> true);
    }

    /** The check box of the camera row whose title is name. */
    private static void tapCamera(Activity activity, String name) {
        // Only rows currently bound as children are searched, so a camera scrolled off screen
        // would not be found.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tvTitle)).getText().toString())) {
                row.findViewById(R.id.checkBox).performClick();
                return;
            }
        }
        // A missing camera fails the test instead of silently tapping nothing.
        throw new AssertionError("no camera " + name);
    }

    private static void bindAgain(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // notifyDataSetChanged rebinds every row, as scrolling out and back does; the wait ends
        // once no layout is pending, so the rows show the rebound state.
        list.getAdapter().notifyDataSetChanged();
        AppRun.waitUntil("rows bound again", () -> !list.isLayoutRequested());
    }

    private static boolean checked(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tvTitle)).getText().toString())) {
                return ((CheckBox) row.findViewById(R.id.checkBox)).isChecked();
            }
        }
        throw new AssertionError("no camera " + name);
    }

    /** The tiles of the shown group, row by row: each tile's camera name and state. */
    private static List<String> tiles(Activity activity) {
        // Each tile is "name|state"; an empty tile gives "|", as in the four-tile check.
        List<String> tiles = new ArrayList<>();
        LinearLayout rows = activity.findViewById(R.id.layoutTiles);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View tile = row.getChildAt(c);
                tiles.add(((TextView) tile.findViewById(R.id.tvCameraName)).getText() + "|"
                        + ((TextView) tile.findViewById(R.id.tvCameraState)).getText());
            }
        }
        return tiles;
    }

    @Test
    public void theCamerasTabReadsTheAccountsCamerasAndOpensTheWizardForANewGroup() {
        HomeActivity home = openCamerasTab();
        // No groups exist yet, so the tab shows its empty message.
        assertTrue(home.findViewById(R.id.tvNoGroups).isShown());
        List<VideoItem> cameras = VideoGroupStore.getCameras();
        // The stub server gives the account two cameras, in this order.
        assertEquals(2, cameras.size());
        assertEquals("Entrada", cameras.get(0).getName());
        assertEquals("rtsp://127.0.0.1:8554/patio", cameras.get(1).getUrl());

        click(home, R.id.btnNewGroup);
        VideoGroupManagerActivity wizard = openWizard(home);
        // A new group is opened with NEW_GROUP set to true.
        assertTrue(wizard.getIntent().getBooleanExtra(VideoGroupManagerViewModel.NEW_GROUP, false));
        assertEquals(home.getString(R.string.video_group_new), ((TextView) wizard.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void aNewGroupGetsItsNameLayoutAndCamerasThenPlaysItsCamerasOnHome() {
        HomeActivity home = openCamerasTab();
        click(home, R.id.btnNewGroup);
        VideoGroupManagerActivity wizard = openWizard(home);

        ((EditText) wizard.findViewById(R.id.etGroupName)).setText("Casa");
        // Next after the name moves to the layout step.
        click(wizard, R.id.btnNext);
        AppRun.waitUntil("layout screen", () -> wizard.findViewById(R.id.btnFourColumns) != null);
        // Four columns is saved as view type 2, as asserted below.
        click(wizard, R.id.btnFourColumns);
        click(wizard, R.id.btnNext);
        AppRun.waitUntil("camera screen", () -> wizard.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) wizard.findViewById(R.id.recyclerView)).getChildCount() == 2);
        tapCamera(wizard, "Entrada");
        tapCamera(wizard, "Patio");
        click(wizard, R.id.btnDone);
        // A second tap on Done saves the same group once.
        click(wizard, R.id.btnDone);

        // Despite the second tap on Done, exactly one group is stored.
        AppRun.waitUntil("group saved", () -> VideoGroupStore.getVideoGroups().size() == 1);
        VideoGroup group = VideoGroupStore.getVideoGroups().get(0);
        assertEquals("Casa", group.getGroupName());
        assertEquals(2, group.getViewType());
        assertEquals(2, group.getGroup().size());
        assertTrue(wizard.isFinishing());
        // Finishing the wizard starts Home again.
        Intent back = shadowOf(wizard).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());

        // Home again: the group is listed; tapped, it shows four tiles, its two cameras live.
        home.finish();
        // A fresh Home reads the stored group from VideoGroupStore.
        HomeActivity again = openCamerasTab();
        ListView groups = again.findViewById(R.id.lvGroups);
        // One list child is the saved group.
        AppRun.waitUntil("group listed", () -> groups.getChildCount() == 1);
        assertEquals("Casa", ((TextView) groups.getChildAt(0).findViewById(R.id.labelName)).getText().toString());
        groups.getChildAt(0).performClick();
        // Waiting on the second tile being live also means the first has played; the four-column
        // layout gives four tiles, two of them empty.
        AppRun.waitUntil("cameras playing", () -> tiles(again).get(1).endsWith(again.getString(R.string.camera_live)));
        assertEquals("Casa", ((TextView) again.findViewById(R.id.tvGroupName)).getText().toString());
        assertEquals(List.of("Entrada|En vivo", "Patio|En vivo", "|", "|"), tiles(again));

        click(again, R.id.btnEditGroup);
        VideoGroupManagerActivity edit = openWizard(again);
        // Editing opens the wizard with NEW_GROUP false and the group's position in the store.
        assertFalse(edit.getIntent().getBooleanExtra(VideoGroupManagerViewModel.NEW_GROUP, true));
        assertEquals(0, edit.getIntent().getIntExtra(VideoGroupManagerViewModel.VIDEO_GROUP_POSITION, -1));
    }

    @Test
    public void aGroupIsRenamedGivenAnotherLayoutAndCamerasAndDeleted() {
        HomeActivity home = openCamerasTab();
        // The group is written straight to the store with both cameras and view type 2, so the
        // wizard opens on existing data.
        VideoGroup saved = new VideoGroup();
        saved.setGroupName("Casa");
        saved.setViewType(2);
        saved.setGroup(new ArrayList<>(VideoGroupStore.getCameras()));
        VideoGroupStore.saveVideoGroups(new ArrayList<>(List.of(saved)));
        // Home is covered before the wizard starts, as openWizard does.
        cover(home);
        VideoGroupManagerActivity wizard = AppRun.launch(VideoGroupManagerActivity.class, new Intent()
                .putExtra(VideoGroupManagerViewModel.NEW_GROUP, false).putExtra(VideoGroupManagerViewModel.VIDEO_GROUP_POSITION, 0));
        assertEquals("Casa", ((TextView) wizard.findViewById(R.id.tvGroupName)).getText().toString());

        click(wizard, R.id.btnName);
        EditText name = wizard.findViewById(R.id.etGroupName);
        assertEquals("Casa", name.getText().toString());
        name.setText("Casa de campo");
        click(wizard, R.id.btnNext);
        // The new name is saved to the store as soon as Next is pressed.
        AppRun.waitUntil("renamed", () -> "Casa de campo".equals(VideoGroupStore.getVideoGroups().get(0).getGroupName()));
        AppRun.waitUntil("group screen", () -> wizard.findViewById(R.id.btnLayout) != null);
        assertEquals("Casa de campo", ((TextView) wizard.findViewById(R.id.tvGroupName)).getText().toString());

        click(wizard, R.id.btnLayout);
        AppRun.waitUntil("layout screen", () -> wizard.findViewById(R.id.btnSixColumns) != null);
        // Four columns comes preselected from the stored view type 2.
        assertTrue(((android.widget.CompoundButton) wizard.findViewById(R.id.btnFourColumns)).isChecked());
        click(wizard, R.id.btnSixColumns);
        click(wizard, R.id.btnAccept);
        // Six columns is saved as view type 3 on Accept.
        AppRun.waitUntil("six tiles", () -> VideoGroupStore.getVideoGroups().get(0).getViewType() == 3);

        AppRun.waitUntil("group screen", () -> wizard.findViewById(R.id.btnCameras) != null);
        click(wizard, R.id.btnCameras);
        AppRun.waitUntil("camera screen", () -> wizard.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) wizard.findViewById(R.id.recyclerView)).getChildCount() == 2);
        // Both cameras start checked because the stored group holds both.
        assertTrue(checked(wizard, "Entrada"));
        assertTrue(checked(wizard, "Patio"));
        // Rows bound again, as when scrolled out and back, keep the selection as the user left it.
        bindAgain(wizard);
        // The tap unchecks the camera between two rebinds.
        tapCamera(wizard, "Entrada");
        bindAgain(wizard);
        // After rebinding, the unchecked state persists, so the selection is held apart from the
        // row views.
        assertFalse(checked(wizard, "Entrada"));
        click(wizard, R.id.btnDone);
        // Done saves the group with only the remaining camera.
        AppRun.waitUntil("one camera", () -> VideoGroupStore.getVideoGroups().get(0).getGroup().size() == 1);
        assertEquals("Patio", VideoGroupStore.getVideoGroups().get(0).getGroup().get(0).getName());

        AppRun.waitUntil("group screen", () -> wizard.findViewById(R.id.btnDelete) != null);
        // Delete removes the group from the store at once and finishes the wizard.
        click(wizard, R.id.btnDelete);
        assertTrue(VideoGroupStore.getVideoGroups().isEmpty());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void theAccountsCamerasAreListedUnderTheAccountAndATappedOnePlays() {
        HomeActivity home = openCamerasTab();
        // This button opens the account cameras screen, launched below from the recorded intent.
        click(home, R.id.btnAccountCameras);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(VideosCuentaActivity.class.getName(), started.getComponent().getClassName());
        cover(home);
        VideosCuentaActivity videos = AppRun.launch(VideosCuentaActivity.class, started);

        ListView list = videos.findViewById(R.id.lvCameras);
        // The list's scroll bars are hidden so the looper can idle.
        AppRun.hideScrollBars(list);
        // Three children are the account header row and the two cameras.
        AppRun.waitUntil("cameras listed", () -> list.getChildCount() == 3);
        List<String> texts = AppRun.visibleTexts(videos);
        // Texts are located from the account name, so other texts on the screen do not affect the
        // check; after it come each camera's name and description.
        int account = texts.indexOf("Casa Lopez");
        assertEquals(List.of("Casa Lopez", "Entrada", "Cámara de la puerta", "Patio", "Cámara del patio"), texts.subList(account, account + 5));
        // The header row at position 0 is disabled and cannot be tapped.
        assertFalse(list.getAdapter().isEnabled(0));
        // Position 2 is the second camera, whose name the player then shows.
        list.performItemClick(list.getChildAt(2), 2, 0);
        TextView state = videos.findViewById(R.id.tvCameraState);
        AppRun.waitUntil("playing", () -> videos.getString(R.string.camera_live).contentEquals(state.getText()));
        assertEquals("Patio", ((TextView) videos.findViewById(R.id.tvCameraName)).getText().toString());
    }

    @Test
    public void aPlayerWithSubtitlesFitsAWideVideoIn43AndLetsGoOfItsViews() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout frame = new FrameLayout(context);
        // A 400 by 300 frame gives the player known dimensions to fit the video into.
        frame.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        ViewStub stub = new ViewStub(context, R.layout.item_camera_surface);
        frame.addView(stub);
        VlcPlayer player = new VlcPlayer(context, null);
        player.setViews(frame, null, stub, true, true, 4);
        // After setViews the frame holds two children; the video view is the one at index 0.
        assertEquals(2, frame.getChildCount());
        player.startPlayback("rtsp://127.0.0.1:8554/patio");
        // 4:3 in a 400 px wide frame is 300 high; a 16:9 video fills that height.
        frame.layout(0, 0, 400, 300);
        // A 1920 by 1080 video fitted to the 300 px height needs 300 × 1920 / 1080 ≈ 533.3 px of
        // width, which the player sets as 534.
        player.onNewVideoLayout(null, 1920, 1080, 1920, 1080, 1, 1);
        View video = frame.getChildAt(0);
        assertEquals(534, video.getLayoutParams().width);
        assertEquals(300, video.getLayoutParams().height);
        // Released, it no longer follows the frame's layout.
        player.release();
        // The frame is laid out smaller after release, and the video keeps its earlier width of
        // 534.
        frame.layout(0, 0, 200, 150);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(534, video.getLayoutParams().width);

        // A destroyed texture is given back and not attached again.
        TextureView textureView = new TextureView(context);
        VlcPlayer onTexture = new VlcPlayer(context, null);
        // This player uses a TextureView and no stub.
        onTexture.setViews(new FrameLayout(context), textureView, null, false, false, 0);
        SurfaceTexture texture = new SurfaceTexture(0);
        onTexture.onSurfaceTextureAvailable(texture, 400, 300);
        // Returning true tells the TextureView it may release the texture itself.
        assertTrue(onTexture.onSurfaceTextureDestroyed(texture));
        onTexture.startPlayback("rtsp://127.0.0.1:8554/patio");
        // Starting playback after the texture was destroyed leaves the texture view's
        // keep-screen-on off.
        assertFalse(textureView.getKeepScreenOn());
    }
}
