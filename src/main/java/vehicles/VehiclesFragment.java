/*
 * Shows the vehicles of the user's accounts in a list sorted by name, fetched once when the view
 * is created. loadVehicles builds the search URL from the server configuration and sends it with
 * the stored token. The callback hides the loading view, parses the rows with Gson, and either
 * fills the list or shows the empty card with an error toast. A tap on a row starts
 * VehicleDetailActivity with that vehicle as an extra.
 */
package vehicles;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.Vehicle;
import com.renvatro.android.smartpanicsNG.domain.awcc.VehiclesResponse;
import com.renvatro.android.smartpanicsNG.features.tvehicles.detail.VehicleDetailActivity;

import java.util.List;

import http.RequestCallback;
import network.HttpRequest;
import util.QueryBuilder;

/**
 * The vehicles tab: the vehicles of the user's accounts, by name. A vehicle opens its detail
 * screen.
 */
public class VehiclesFragment extends Fragment {

    private RecyclerView vehiclesList;
    private CardView noVehiclesCard;
    private View loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vehicles, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vehiclesList = view.findViewById(R.id.rvVehicles);
        noVehiclesCard = view.findViewById(R.id.cvNoVehicles);
        loadingView = view.findViewById(R.id.layout_loading);
        vehiclesList.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The list is loaded only here, so it refreshes only when the view is recreated.
        loadVehicles();
    }

    private void loadVehicles() {
        // The loading view stays up until the request answers, whatever the result.
        loadingView.setVisibility(View.VISIBLE);
        // The sort is a JSON array of property and direction objects; Uri.encode escapes its
        // brackets, braces and quotes for the query string.
        String sort = Uri.encode("[{\"property\":\"nombre\",\"direction\":\"ASC\"}]");
        // Only the first 100 vehicles are asked for (page 1, start 0, limit 100); any further ones
        // never appear in the list.
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort()
                + "/rest/search/vehicle?page=1&start=0&limit=100&sort=" + sort + QueryBuilder.build(false);
        new HttpRequest(url, RenvaTroApplication.getInstance().getAwccToken(), new RequestCallback() {
            @Override
            public void onResult(boolean result, String response) {
                // The answer can arrive after the view is destroyed; without this check the code
                // below would touch views no longer shown, and requireContext could throw once the
                // fragment is detached.
                if (getView() == null) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                List<Vehicle> vehicles = null;
                if (result) {
                    try {
                        // A malformed body, an empty one, or a response without rows leaves
                        // vehicles null and falls into the error branch.
                        vehicles = new Gson().fromJson(response, VehiclesResponse.class).getRows();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A failed request and an unreadable answer are reported the same way: a toast
                // plus the empty card.
                if (vehicles == null) {
                    Toast.makeText(requireContext(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                    noVehiclesCard.setVisibility(View.VISIBLE);
                    return;
                }
                // An empty but valid list shows the card with no toast.
                noVehiclesCard.setVisibility(vehicles.isEmpty() ? View.VISIBLE : View.GONE);
                vehiclesList.setAdapter(new VehiclesAdapter(vehicles, vehicle -> openVehicle(vehicle)));
            }
        }).execute();
    }

    private void openVehicle(Vehicle vehicle) {
        Intent intent = new Intent(requireContext(), VehicleDetailActivity.class);
        // The detail screen reads the vehicle under the key MOVIL_DATA, and putExtra serialises
        // it.
        intent.putExtra("MOVIL_DATA", vehicle);
        startActivity(intent);
    }
}
