package com.renvatro.android.smartpanicsNG.features.alarmiamhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.renvatro.android.smartpanicsNG.features.environment.EnvironmentFragmentTest.picassos;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.iamheredetail.IamHereDetailFragment;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia.AudioActivity;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia.MultimediaListActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import support.AppRun;

/**
 * "I am here" events: the list opened from the notification centre, and the detail of one event
 * with its media loaded through MediaListPresenter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class IamHereTest {

    /**
     * Set by openList(), and read by detail(), map() and the tests, so openList() must run first.
     */
    private HomeActivity home;

    /** Logs in as Ana, opens the notification centre from the side menu and its "I am here" entry; returns the list. */
    private RecyclerView openList() {
        HomeSession.login();
        HomeSession.grantPermissions();
        home = HomeSession.open(new Intent());
        // Opens the side menu, then the notification centre entry in it.
        home.findViewById(R.id.button_nav_view).performClick();
        home.findViewById(R.id.llNotifCenter).performClick();
        AppRun.waitUntil("notification centre", () -> home.findViewById(R.id.llEstoyAqui) != null);
        // Clicks llEstoyAquiD when it is shown and llEstoyAqui otherwise.
        View entry = home.findViewById(R.id.llEstoyAquiD).isShown() ? home.findViewById(R.id.llEstoyAquiD) : home.findViewById(R.id.llEstoyAqui);
        entry.performClick();
        // Waits until both events from the stub server are laid out as rows.
        AppRun.waitUntil("list of events", () -> {
            RecyclerView list = home.findViewById(R.id.rvEventosEstoyAqui);
            return list != null && list.getChildCount() == 2;
        });
        return home.findViewById(R.id.rvEventosEstoyAqui);
    }

    private IamHereDetailFragment detail() {
        // Casts whatever fragment fills flFunciones, so this is only valid while the detail is the
        // shown fragment.
        return (IamHereDetailFragment) home.getSupportFragmentManager().findFragmentById(R.id.flFunciones);
    }

    private GoogleMap map() {
        // getMapAsync hands the map to a callback, and a one-element array lets the lambda store
        // it for the wait below.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) detail().getChildFragmentManager().findFragmentById(R.id.mapImHereDetail)).getMapAsync(m -> map[0] = m);
        AppRun.waitUntil("map", () -> map[0] != null);
        return map[0];
    }

    @Test
    public void anEventOpensWithMessageMapAndItsMediaButtons() {
        RecyclerView list = openList();
        assertEquals("Bruno Diaz", ((TextView) list.getChildAt(0).findViewById(R.id.tvNombreEstoyAqui)).getText().toString());
        list.getChildAt(0).performClick();
        // The media buttons become visible only after the event's media has loaded.
        AppRun.waitUntil("media buttons", () -> home.findViewById(R.id.lay_multi) != null && home.findViewById(R.id.lay_multi).isShown());

        assertEquals("Bruno Diaz", ((TextView) home.findViewById(R.id.labelTitle)).getText().toString());
        assertEquals("2025-01-10 09:40:00", ((TextView) home.findViewById(R.id.labelDate)).getText().toString());
        assertTrue(home.findViewById(R.id.act_event_estaqui_web_msg).isShown());
        GoogleMap map = map();
        // Marker at the event's latitude, a 30-metre circle around it and the camera at zoom 15.
        assertEquals(-34.6059, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(30.0, map.getCircles().get(0).getRadius(), 1e-6);
        assertEquals(15f, map.getCameraPosition().zoom, 0.01f);

        // One recording plays at once, two images open the list, no video: its button is off.
        assertFalse(home.findViewById(R.id.btn_video).isEnabled());
        home.findViewById(R.id.btn_audio).performClick();
        // Each media button starts an activity, taken from the home screen's shadow in start
        // order.
        Intent audio = shadowOf(home).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), audio.getComponent().getClassName());
        // A single recording is passed as a plain string URL under EXTRA_MULTI_URL.
        assertTrue(audio.getStringExtra("EXTRA_MULTI_URL").endsWith("/gallery/grabacion_81.mp3"));
        home.findViewById(R.id.btn_img).performClick();
        Intent images = shadowOf(home).getNextStartedActivity();
        assertEquals(MultimediaListActivity.class.getName(), images.getComponent().getClassName());
        // Several images go under the same key but as a list: here 2 URLs, tagged with the
        // multi_img text as their type.
        assertEquals(2, images.getStringArrayListExtra("EXTRA_MULTI_URL").size());
        assertEquals(home.getString(R.string.multi_img), images.getStringExtra("EXTRA_MULTI_TYPE"));

        // Close must bring back the list fragment.
        home.findViewById(R.id.btnCerrar).performClick();
        AppRun.waitUntil("back to the list", () -> home.findViewById(R.id.rvEventosEstoyAqui) != null);
    }

    @Test
    public void mediaThatFailsToLoadOffersRetryAndAnEventWithoutPositionHidesTheMap() {
        RecyclerView list = openList();
        // The server becomes unreachable only after the list has loaded, so only the detail's
        // media request fails.
        AppRun.useUnreachableServer();
        // The second row is Carla's event, which has no position and no media.
        list.getChildAt(1).performClick();
        AppRun.waitUntil("retry", () -> home.findViewById(R.id.view_retry) != null && home.findViewById(R.id.view_retry).isShown());
        // While the retry view is shown, the main content is hidden.
        assertFalse(home.findViewById(R.id.lay_main).isShown());
        // With no position, the map fragment's view stays hidden.
        assertFalse(detail().getChildFragmentManager().findFragmentById(R.id.mapImHereDetail).getView().isShown());

        AppRun.useStubServer();
        // With the stub server back, retry reloads the media and swaps the retry view for the
        // content.
        home.findViewById(R.id.btn_retry).performClick();
        AppRun.waitUntil("content", () -> home.findViewById(R.id.lay_main).isShown());
        assertFalse(home.findViewById(R.id.view_retry).isShown());
        // Carla's event has no media: the media buttons stay hidden.
        assertFalse(home.findViewById(R.id.lay_multi).isShown());
    }

    @Test
    public void anEventLeftBeforeItsMarkerPhotoArrivesLeavesTheListOpen() throws Exception {
        // Bruno's photo at the central.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 200×200 bitmap compressed as a JPEG at quality 90 serves as the photo.
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        RequestBody photo = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "1_12.jpg", RequestBody.create(MediaType.parse("image/jpeg"), jpeg.toByteArray())).build();
        // A synchronous upload, so the photo is on the server before the list opens. The response
        // is closed to free the connection.
        new OkHttpClient().newCall(new Request.Builder().url(AppRun.serverUrl() + "/rest/upload/new").post(photo).build()).execute().close();

        RecyclerView list = openList();
        // Counts Picasso instances before the detail opens, to compare after it is gone.
        long picassos = picassos();
        list.getChildAt(0).performClick();
        AppRun.waitUntil("event", () -> home.getSupportFragmentManager().findFragmentById(R.id.flFunciones) instanceof IamHereDetailFragment);
        GoogleMap map = map();
        // The marker exists before its photo arrives; closing right after this leaves the photo
        // load in flight.
        AppRun.waitUntil("marker", () -> !map.getMarkers().isEmpty());
        home.findViewById(R.id.btnCerrar).performClick();
        // Lets four seconds of wall-clock time pass, so a late photo load has had time to land
        // after the detail is closed.
        long loaded = System.currentTimeMillis() + 4000;
        AppRun.waitUntil("the photo", () -> System.currentTimeMillis() > loaded);
        // A late photo must not replace or hide the list.
        assertTrue(home.findViewById(R.id.rvEventosEstoyAqui).isShown());
        // The detail's Picasso went with it.
        assertEquals(picassos, picassos());
    }
}
