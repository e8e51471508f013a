/*
 * Shows a vehicle's last position as a marker on a map page. The layout holds an empty container
 * into which a new map fragment is placed each time the view is created. Once the map is ready,
 * the vehicle's coordinates, read from the arguments set by VehiclePagerAdapter, place a marker
 * and centre the camera on it.
 */
package ve;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.Vehicle;

/**
 * A vehicle's last position on the map.
 */
public class VehicleMapFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vehicle_map_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Vehicle vehicle = (Vehicle) requireArguments().getSerializable(VehiclePagerAdapter.ARG_VEHICLE);
        SupportMapFragment mapFragment = new SupportMapFragment();
        // commitNow attaches the map fragment synchronously, so it is in place before getMapAsync
        // is called; replace drops any earlier map left in the container.
        getChildFragmentManager().beginTransaction().replace(R.id.flVehicleMap, mapFragment).commitNow();
        // Without both coordinates the map stays empty, with no marker and its default camera.
        if (vehicle.getLatitude() == null || vehicle.getLongitude() == null) {
            return;
        }
        mapFragment.getMapAsync(map -> {
            // The coordinates are strings; a non-numeric one throws NumberFormatException inside
            // the map callback.
            LatLng position = new LatLng(Double.parseDouble(vehicle.getLatitude()), Double.parseDouble(vehicle.getLongitude()));
            map.addMarker(new MarkerOptions().position(position));
            // Moves without animation to the position at zoom 15.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
        });
    }
}
