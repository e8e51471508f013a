/*
 * Binds a list of vehicles to rows of a RecyclerView, each showing name and plate, and reports a
 * tap on a row to the listener with that row's vehicle. The list is held by reference, so later
 * changes to it show only after the adapter is notified.
 */
package vehicles;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.Vehicle;

import java.util.List;

/**
 * Vehicle rows: name and plate.
 */
public class VehiclesAdapter extends RecyclerView.Adapter<VehiclesAdapter.VehicleViewHolder> {

    /**
     * Callback for a tapped row; VehiclesFragment uses it to open the detail screen.
     */
    public interface OnVehicleClickListener {
        void onVehicleClick(Vehicle vehicle);
    }

    private final List<Vehicle> vehicles;
    private final OnVehicleClickListener listener;

    public VehiclesAdapter(List<Vehicle> vehicles, OnVehicleClickListener listener) {
        this.vehicles = vehicles;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }

    @Override
    public VehicleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the row itself.
        return new VehicleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle, parent, false));
    }

    @Override
    public void onBindViewHolder(VehicleViewHolder holder, int position) {
        Vehicle vehicle = vehicles.get(position);
        holder.nameText.setText(vehicle.getNombre());
        holder.plateText.setText(vehicle.getPatente());
        // The click listener is set again on each bind and captures this position's vehicle, so a
        // recycled row never reports the vehicle it showed before.
        holder.itemView.setOnClickListener(view -> listener.onVehicleClick(vehicle));
    }

    /**
     * Caches the two text views so a bind does not search the row's view hierarchy again.
     */
    static class VehicleViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView plateText;

        VehicleViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvVehicleName);
            plateText = itemView.findViewById(R.id.tvVehiclePlate);
        }
    }
}
