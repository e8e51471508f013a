/*
 * Supplies the two pages of a vehicle's detail pager: page 0 is the data fragment, page 1 the map
 * fragment. Each page gets the same vehicle, serialised into its arguments under ARG_VEHICLE, and
 * each tab title comes from the context's string resources.
 */
package ve;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.Vehicle;

/**
 * The tabs of a vehicle's detail: its data and its last position on the map.
 */
public class VehiclePagerAdapter extends FragmentPagerAdapter {

    /**
     * Key both page fragments read their vehicle from; it must match on both sides.
     */
    public static final String ARG_VEHICLE = "vehicle";

    private final Vehicle vehicle;
    private final Context context;

    public VehiclePagerAdapter(Vehicle vehicle, FragmentManager fragmentManager, Context context) {
        // Only the page on screen is moved to the resumed state; the others stay started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.vehicle = vehicle;
        this.context = context;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 yields the map page, so getCount must stay at 2.
        Fragment page = position == 0 ? new VehicleDataFragment() : new VehicleMapFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_VEHICLE, vehicle);
        page.setArguments(args);
        return page;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles follow the same split as getItem: position 0 is the data tab, anything else the
        // location tab.
        return context.getString(position == 0 ? R.string.vehicle_data : R.string.vehicle_location);
    }
}
