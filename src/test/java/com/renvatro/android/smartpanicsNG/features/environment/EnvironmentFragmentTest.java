/*
 * Robolectric tests of EnvironmentFragment, the environment tab inside HomeActivity. Each test
 * first calls openEnvironment. It signs in, optionally grants location with a simulated GPS fix,
 * opens Home and clicks the environment tab. It then waits for a resumed EnvironmentFragment and,
 * with location, for the GoogleMap and its markers. Tests then drive the fragment's views through
 * view and text, find event markers with eventMarker, and check the rows the app wrote on the
 * server through records. When the server field is set, openEnvironment points the app at that
 * StubServer and expects a different marker count. After every test, the account's Imei is put
 * back.
 */
package com.renvatro.android.smartpanicsNG.features.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.TrackedUser;
import com.renvatro.android.smartpanicsNG.domain.awcc.EventRecord;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.squareup.picasso.Picasso;

import app.notification.NotificationCenterScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import server.StubServer;
import support.AppRun;

/**
 * The environment tab as Ana sees it (this install is her device, at her place): the map with her
 * avatar and the events around her, the user card, the event detail with its media, the list, likes,
 * reports and sharing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EnvironmentFragmentTest {

    /**
     * The Home activity opened by openEnvironment; tests read started intents and strings from it.
     */
    private HomeActivity home;
    /**
     * Assigned inside the wait loop of openEnvironment once a resumed EnvironmentFragment is
     * found; view() and text() read from its view.
     */
    private EnvironmentFragment environment;
    /**
     * Set by the getMapAsync callback, and only when openEnvironment ran with location granted;
     * tests that tap markers must open the tab that way.
     */
    private GoogleMap map;
    /** The server Home talks to after the sign-in; null for the test JVM's. */
    private StubServer server;

    /**
     * Same as the two-argument form with no heartbeat at sign-in.
     */
    private void openEnvironment(boolean locationGranted) {
        openEnvironment(locationGranted, false);
    }

    /**
     * Logs in as Ana, makes this install her device (after a heartbeat, which brings the account's
     * group flags, when asked) and opens the environment tab.
     */
    private void openEnvironment(boolean locationGranted, boolean heartbeat) {
        Application app = RuntimeEnvironment.getApplication();
        NotificationCenterScreen.signIn(NotificationCenterScreen.ANA, heartbeat);
        // Only a test that started its own server gets this: the saved server config is repointed
        // at localhost on that server's port, after signIn has run.
        if (server != null) {
            RenvaTroApplication.getInstance().saveServerConfig("http://127.0.0.1", String.valueOf(server.port()), "Ana Lopez", "1155550101");
        }
        // The fix is simulated only together with the permission; its latitude -34.6037 is the one
        // the avatar and my-position checks compare against.
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(-34.6037);
            here.setLongitude(-58.3816);
            // Stamps the fix with the current time rather than leaving it at zero.
            here.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        }
        home = HomeSession.open(new Intent());
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        androidx.viewpager.widget.ViewPager pager = home.findViewById(R.id.pager);
        // The pager titles are compared against the upper-cased tab string with contentEquals,
        // because getPageTitle returns a CharSequence; every tab whose title matches is clicked.
        String title = home.getString(R.string.my_Environment).toUpperCase();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(pager.getAdapter().getPageTitle(i))) {
                tabs.getTabAt(i).view.performClick();
            }
        }
        // Under legacy graphics a scroll bar's fade (the next tab's camera list) never ends, and the
        // looper would never idle.
        AppRun.hideScrollBars(home.getWindow().getDecorView());
        // Each poll rescans the fragment manager, since the fragment may be created or resumed
        // only after a few looper turns.
        AppRun.waitUntil("environment tab", () -> {
            for (androidx.fragment.app.Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof EnvironmentFragment && fragment.isResumed()) {
                    environment = (EnvironmentFragment) fragment;
                }
            }
            // Without location permission the fragment still resumes here, which is what the
            // no-permission test relies on.
            return environment != null;
        });
        if (locationGranted) {
            ((SupportMapFragment) environment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
            // On the default server this means the own avatar plus five events (6); on a test's
            // own server only the avatar (1), since its one event is not near this device.
            AppRun.waitUntil("markers", () -> map.getMarkers().size() == (server == null ? 6 : 1));
        }
    }

    /**
     * openEnvironment makes this install the account's device; this puts the account's Imei back
     * through AppRun.send, so the next test starts from the same account state.
     */
    @After
    public void giveAnaHerDeviceBack() {
        AppRun.send("PUT", "/rest/smartpaniccuenta/1", "{\"Imei\":\"356938035643809\"}");
    }

    /**
     * Looks ids up in the fragment's own view, not the activity's, so ids in other tabs are not
     * matched.
     */
    private View view(int id) {
        return environment.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The instanceof check skips the user markers, whose tag is a TrackedUser; returns null when
     * no event has this rec id.
     */
    private Marker eventMarker(String recIid) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTag() instanceof EventRecord && ((EventRecord) marker.getTag()).getRecIid().equals(recIid)) {
                return marker;
            }
        }
        return null;
    }

    /** The rows of table eventosinformados about the event, of the given check type. */
    private static JSONArray records(String recIid, String checkType) throws Exception {
        // Matching uses optString on both columns, so a value stored as a number or as text
        // compares the same. A missing column gives the empty string, which never matches. No
        // match returns an empty array. In the tests, check type "0" is a like and "2" a report.
        JSONArray found = new JSONArray();
        JSONArray rows = HomeSession.rows("eventosinformados");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (recIid.equals(row.optString("evi_iRecId")) && checkType.equals(row.optString("evi_iCheckType"))) {
                found.put(row);
            }
        }
        return found;
    }

    @Test
    public void openingTheTabPutsTheOwnAvatarAndTheEventsNearestFirstOnTheMap() {
        // Creating the app's Picasso singleton first puts its dispatcher thread into the baseline,
        // so the difference below counts only instances the tab creates.
        Picasso.with(RuntimeEnvironment.getApplication());
        long picassos = picassos();
        openEnvironment(true);
        // One Picasso of the tab's own loads the six marker images.
        assertEquals(1, picassos() - picassos);
        List<Marker> markers = map.getMarkers();
        // Marker 0 is the own avatar, at the simulated fix.
        assertTrue(markers.get(0).getTag() instanceof TrackedUser);
        assertEquals(-34.6037, markers.get(0).getPosition().latitude, 1e-6);
        // Starts at 2 so that each event marker (1 to 5) is compared with the one before it;
        // marker 0 has no EventRecord tag.
        for (int i = 2; i < markers.size(); i++) {
            assertTrue(((EventRecord) markers.get(i - 1).getTag()).getDistance() <= ((EventRecord) markers.get(i).getTag()).getDistance());
        }
        // The camera takes in the events: its centre lies among them.
        assertEquals(-34.604, map.getCameraPosition().target.latitude, 0.003);
    }

    /** The Picasso instances alive: each has its dispatcher thread. */
    public static long picassos() {
        // Counts the JVM's live threads named "Picasso-Dispatcher". Threads left by earlier tests
        // count too, which is why callers compare a difference rather than an absolute number.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> "Picasso-Dispatcher".equals(thread.getName())).count();
    }

    @Test
    public void withNothingNearTheTabSaysSo() throws Exception {
        // Port 0; the port actually bound is read back through server.port() in openEnvironment.
        // Setting the field also changes openEnvironment's expected marker count to 1.
        server = StubServer.start(0);
        try {
            // This server knows one event, near Bruno's phone, and this phone is Ana's.
            AppRun.send(server, "PUT", "/rest/getEventosMiEntorno/1", "{\"imei\":\"356938035643817\"}");
            // Makes this device the account's on that server, so the sign-in there succeeds.
            AppRun.send(server, "PUT", "/rest/smartpaniccuenta/1", "{\"Imei\":\"" + NotificationCenterScreen.device() + "\"}");
            openEnvironment(true);
            assertTrue(ShadowToast.showedToast(home.getString(R.string.no_info_to_show)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutLocationPermissionTheTabShowsNothing() {
        openEnvironment(false);
        // The fragment resumed without building a view, so there is no map and no marker wait.
        assertNull(environment.getView());
    }

    @Test
    public void aUserMarkerOpensTheUserCardAndAnEventMarkerTheEventWithItsMedia() {
        openEnvironment(true);
        // The own avatar's marker opens the user card with the account's name, phone and date.
        map.tapMarker(map.getMarkers().get(0));
        assertTrue(view(R.id.cvInfo).isShown());
        assertEquals("Ana Lopez", text(R.id.tvNombre));
        assertEquals("1155550101", text(R.id.tvPhone));
        assertEquals("2025-01-10 09:15:00", text(R.id.tvFecha));
        view(R.id.ivCerrar).performClick();
        assertFalse(view(R.id.cvInfo).isShown());
        // An event closed before its media have loaded.
        map.tapMarker(eventMarker("9001"));
        view(R.id.ivCerrarDetailItem).performClick();
        assertFalse(view(R.id.cvDetailEvent).isShown());

        // The same event is opened again to see its details once its media load.
        map.tapMarker(eventMarker("9001"));
        assertTrue(view(R.id.cvDetailEvent).isShown());
        assertEquals("Seguridad", text(R.id.tvAlarm));
        assertEquals("Robo en la esquina", text(R.id.tvObservaciones));
        // The distance text is built as "a" plus metres plus "mts".
        assertEquals("a 105 mts", text(R.id.tvDistanceEvent));
        // Bruno and Carla found it useful.
        assertEquals("2", text(R.id.tvCountLike));
        // A photo and a video in the carousel, the recording in the audio list.
        AppRun.waitUntil("media", () -> view(R.id.cvCarrusel).isShown() && view(R.id.flContainerAudio).isShown());
        // Two carousel pages, the photo and the video; the recording is counted in the audio list,
        // not here.
        assertEquals(2, ((ViewPager2) view(R.id.vpCarrusel)).getAdapter().getItemCount());
        view(R.id.ivCerrarDetailItem).performClick();
        assertFalse(view(R.id.cvDetailEvent).isShown());
        // Closing the detail returns to the map card.
        assertTrue(view(R.id.cvMap).isShown());
    }

    @Test
    public void theListSortsAndGroupsAndARowOpensTheEventToLikeAndUnlike() throws Exception {
        openEnvironment(true);
        view(R.id.cvBtnListEvents).performClick();
        RecyclerView list = (RecyclerView) view(R.id.rvEventList);
        view(R.id.rbNuevo).performClick();
        // Five rows means every event is bound again after the re-sort.
        AppRun.waitUntil("newest first", () -> list.getChildCount() == 5);
        assertEquals("2025-01-10 10:45:00", ((TextView) list.getChildAt(0).findViewById(R.id.tvEventDate)).getText().toString());
        view(R.id.rbAntiguo).performClick();
        AppRun.waitUntil("oldest first", () -> list.getChildCount() == 5);
        assertEquals("2025-01-08 18:20:00", ((TextView) list.getChildAt(0).findViewById(R.id.tvEventDate)).getText().toString());
        // The oldest is another account's: with the own account first it goes to the end.
        view(R.id.cbMyGroup).performClick();
        AppRun.waitUntil("own account first", () -> list.getChildCount() == 5);
        assertEquals("2025-01-08 18:20:00", ((TextView) list.getChildAt(4).findViewById(R.id.tvEventDate)).getText().toString());

        // The own account's second oldest is the fire of 9002, which nobody found useful yet.
        list.getChildAt(1).performClick();
        assertEquals("Incendio", text(R.id.tvAlarm));
        String created = null;
        // created holds the Id of the like row; the finally block moves it to rec id "0", so
        // records for 9002 no longer match it in later runs.
        try {
            view(R.id.cvLike).performClick();
            AppRun.waitUntil("liked", () -> view(R.id.tvCountLike).isShown());
            assertEquals("1", text(R.id.tvCountLike));
            JSONArray likes = records("9002", "0");
            created = likes.getJSONObject(0).getString("Id");
            // evi_iCheck "1" marks the event as liked.
            assertEquals("1", likes.getJSONObject(0).getString("evi_iCheck"));
            view(R.id.cvLike).performClick();
            AppRun.waitUntil("unliked", () -> !view(R.id.tvCountLike).isShown());
            // The unlike is checked on the last row of the table, whose evi_iCheck must be "0".
            assertEquals("0", HomeSession.rows("eventosinformados").getJSONObject(HomeSession.rows("eventosinformados").length() - 1).getString("evi_iCheck"));
            view(R.id.ivCerrarDetailItem).performClick();
            // Closing a detail opened from the list returns to the list, not the map.
            assertTrue(view(R.id.cvListEvents).isShown());
        } finally {
            if (created != null) {
                AppRun.send("PUT", "/rest/eventosinformados/" + created, "{\"evi_iRecId\":\"0\"}");
            }
        }
    }

    @Test
    public void anEventIsReportedWithTheChosenReasonAndSharedAsAPicture() throws Exception {
        openEnvironment(true);
        map.tapMarker(eventMarker("9003"));
        view(R.id.cvReport).performClick();
        assertTrue(view(R.id.cvReportEvent).isShown());
        view(R.id.llInfoContentInappropriate).performClick();
        assertTrue(view(R.id.llReportInfo).isShown());
        // The reason info card is closed before a reason is chosen.
        view(R.id.ivCerrarInfo).performClick();
        view(R.id.rbInfoOfensiva).performClick();
        view(R.id.btnReport).performClick();
        AppRun.waitUntil("confirmation", () -> view(R.id.tvEventCreated).isShown());
        // Exactly one report row, check type "2", exists for 9003 after the send.
        assertEquals(1, records("9003", "2").length());
        AppRun.waitUntil("panel closes", () -> !view(R.id.cvReportEvent).isShown());

        view(R.id.cvShare).performClick();
        // Sharing starts a chooser; the ACTION_SEND intent is wrapped inside its EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot goes out as a content Uri of the app's own FileProvider authority
        // (package name plus ".provider"), and the file behind it must not be empty.
        assertEquals(home.getPackageName() + ".provider", picture.getAuthority());
        assertTrue(new File(home.getExternalFilesDir(null), "SmartPanics/screenshot.jpg").length() > 0);
    }

    @Test
    public void myPositionCentresOnMeAndTheGroupShowsEveryMemberToMoveTo() {
        // With the heartbeat, the account's group flags arrive, which the group button below
        // needs.
        openEnvironment(true, true);
        view(R.id.cvMyPos).performClick();
        assertEquals(-34.6037, map.getCameraPosition().target.latitude, 1e-6);
        // My position centres on the simulated fix at zoom 15.
        assertEquals(15f, map.getCameraPosition().zoom, 0.01f);

        view(R.id.cvShowGroup).performClick();
        AppRun.waitUntil("group", () -> view(R.id.cvGroupList).isShown());
        // Ana, Bruno and Carla, and the five events.
        assertEquals(8, map.getMarkers().size());
        RecyclerView members = (RecyclerView) view(R.id.rvUsersEnvironment);
        assertEquals("Bruno Diaz", ((TextView) members.getChildAt(1).findViewById(R.id.tvUserName)).getText().toString());
        members.getChildAt(1).performClick();
        // Clicking a member row moves the camera to that member's position.
        assertEquals(-34.6059, map.getCameraPosition().target.latitude, 1e-6);
    }
}
