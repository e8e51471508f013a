/*
 * Checks the vehicles tab and the detail screen it opens. The tab's list should show two vehicles.
 * Tapping one makes home start the detail activity, which the test then launches itself from that
 * recorded intent. The detail screen should show name and plate in its title and list its data and
 * location texts. Its second pager page should then place a map marker at the vehicle's
 * coordinates.
 */
package vehicles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.tvehicles.detail.VehicleDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import accounts.AccountsScreen;
import app.notification.NotificationCenterScreen;
import support.AppRun;
import ve.VehicleMapFragment;

@RunWith(RobolectricTestRunner.class)
public class VehiclesFragmentTest {

    @Test
    public void theVehiclesTabListsTheVehiclesAndOneOpensItsDetail() {
        HomeActivity home = NotificationCenterScreen.home(NotificationCenterScreen.ANA, false);
        VehiclesFragment vehicles = AccountsScreen.tab(home, "MIS MÓVILES", VehiclesFragment.class);
        RecyclerView list = vehicles.requireView().findViewById(R.id.rvVehicles);
        // The list fills after the vehicles arrive, so the test waits for two row views.
        AppRun.waitUntil("the vehicles", () -> list.getChildCount() == 2);
        assertEquals("Auto particular", AccountsScreen.text(list.getChildAt(0), R.id.tvVehicleName));
        // This row is found by its name, not by its position.
        View van = AccountsScreen.row(list, R.id.tvVehicleName, "Camioneta reparto");
        assertEquals("AB123CD", AccountsScreen.text(van, R.id.tvVehiclePlate));

        van.performClick();
        // Robolectric only records the started intent, so the test checks its target and launches
        // it with AppRun.launch.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(VehicleDetailActivity.class.getName(), open.getComponent().getClassName());
        VehicleDetailActivity detail = AppRun.launch(VehicleDetailActivity.class, open);
        // The title joins name and plate with " - ".
        assertEquals("Camioneta reparto - AB123CD", AccountsScreen.text(detail.getWindow().getDecorView(), R.id.text_title));
        List<String> texts = AppRun.visibleTexts(detail);
        // The list of texts is the failure message, so a miss shows everything on screen; the
        // coordinates show with four decimals, so -34.61 reads "-34.6100".
        assertTrue(texts.toString(), texts.contains("Datos") && texts.contains("Ubicación") && texts.contains("-34.6100, -58.3900"));

        ViewPager pager = detail.findViewById(R.id.pager);
        // Index 1 is the map page; its fragment exists only after the pager builds it, so the test
        // waits for it.
        pager.setCurrentItem(1);
        AppRun.waitUntil("the map page", () -> mapPage(detail) != null);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapPage(detail).getChildFragmentManager().findFragmentById(R.id.flVehicleMap)).getMapAsync(ready -> map[0] = ready);
        AppRun.waitUntil("the vehicle on the map", () -> map[0] != null && !map[0].getMarkers().isEmpty());
        // The marker sits at the same point that the location text shows.
        assertEquals(new LatLng(-34.61, -58.39), map[0].getMarkers().get(0).getPosition());
    }

    /**
     * Returns the first map page that already has a view, or null, so waitUntil can poll it until
     * the page is built.
     */
    private static Fragment mapPage(VehicleDetailActivity detail) {
        for (Fragment page : detail.getSupportFragmentManager().getFragments()) {
            if (page instanceof VehicleMapFragment && page.getView() != null) {
                return page;
            }
        }
        return null;
    }
}
