/*
 * Shows a vehicle's name, plate and coordinates as text in one page of the detail pager, reading
 * the vehicle from the arguments VehiclePagerAdapter sets under ARG_VEHICLE.
 */
package ve;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.Vehicle;

/**
 * A vehicle's name, plate and last position.
 */
public class VehicleDataFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vehicle_data_fragment, container, false);
        // requireArguments throws if the fragment was built without arguments, so the fragment
        // must be created through the pager adapter.
        Vehicle vehicle = (Vehicle) requireArguments().getSerializable(VehiclePagerAdapter.ARG_VEHICLE);
        ((TextView) view.findViewById(R.id.tvVehicleName)).setText(vehicle.getNombre());
        ((TextView) view.findViewById(R.id.tvVehiclePlate)).setText(vehicle.getPatente());
        ((TextView) view.findViewById(R.id.tvVehiclePosition)).setText(vehicle.getLatitude() + ", " + vehicle.getLongitude());
        // Coordinates are joined as "lat, lon"; a missing one prints as the text null.
        return view;
    }
}
