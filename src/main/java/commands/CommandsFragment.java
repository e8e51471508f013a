package commands;

import android.content.Context;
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
import com.renvatro.android.smartpanicsNG.domain.awcc.CatalogItem;
import com.renvatro.android.smartpanicsNG.domain.awcc.CatalogResponse;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.alerts.CustomDialog;
import app.packet.EventPacket;
import app.packet.HybridSendTask;
import app.packet.PacketQueueManager;
import location.LocationProvider;
import location.LocationFixCallback;
import network.HttpRequest;
import request.PushCallback;
import util.QueryBuilder;
import utils.AppUtils;

/**
 * The user's commands ("Mis comandos"), opened from Home's side menu or its shortcut in the
 * function container: the commands of the logged-in account (table comandos), by name. A command,
 * once confirmed, is sent as an event with its code to the alarm handler, with the device's
 * position when one is found, and the user is told whether it went out.
 */
public class CommandsFragment extends Fragment {

    private RecyclerView commandsList;
    private CardView noCommandsCard;
    private View loadingView;
    private View retryView;
    private long queueId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_commands, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        commandsList = view.findViewById(R.id.rvCommands);
        noCommandsCard = view.findViewById(R.id.cvNoCommands);
        loadingView = view.findViewById(R.id.layout_loading);
        retryView = view.findViewById(R.id.layout_retry);
        commandsList.setLayoutManager(new LinearLayoutManager(requireContext()));
        view.findViewById(R.id.btn_retry).setOnClickListener(v -> loadCommands());
        loadCommands();
    }

    private void loadCommands() {
        retryView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        String filter = Uri.encode("[{\"property\":\"CuentaId\",\"value\":\"" + RenvaTroApplication.getReaderConfig().getAccountId() + "\"}]");
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort()
                + "/rest/search/comandos?page=1&start=0&limit=100&filter=" + filter + QueryBuilder.build(false);
        new HttpRequest(url, RenvaTroApplication.getInstance().getAwccToken(), (result, response) -> {
            if (getView() == null) {
                return;
            }
            loadingView.setVisibility(View.GONE);
            List<CatalogItem> commands = null;
            try {
                commands = result ? new Gson().fromJson(response, CatalogResponse.class).getRows() : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (commands == null) {
                retryView.setVisibility(View.VISIBLE);
                return;
            }
            noCommandsCard.setVisibility(commands.isEmpty() ? View.VISIBLE : View.GONE);
            commandsList.setAdapter(new CommandsAdapter(commands, command -> confirm(command)));
        }).execute();
    }

    private void confirm(CatalogItem command) {
        new CustomDialog(requireContext(), command.getDescripcion(), getString(R.string.command_confirm), true,
                getString(R.string.yes), confirmed -> {
            if (Boolean.TRUE.equals(confirmed)) {
                send(command);
            }
        }).show();
    }

    private void send(CatalogItem command) {
        LocationProvider.retrieveCurrentLocation(new LocationFixCallback() {
            @Override
            public void onLocationUpdated(LocationProvider provider, Double longitude, Double latitude, float accuracy, String source, float speed, float bearing) {
                send(command, String.format(Locale.US, "%.7f", latitude), String.format(Locale.US, "%.7f", longitude),
                        String.valueOf(accuracy), source);
            }

            @Override
            public void onNoLocationsFound() {
                send(command, "0", "0", "0", "NULL");
            }
        }, null);
    }

    private void send(CatalogItem command, String latitude, String longitude, String accuracy, String method) {
        Context context = RenvaTroApplication.getInstance();
        if (queueId == -1) {
            queueId = PacketQueueManager.getInstance().createQueue(new HybridSendTask("/handler/SmartPanicsAlarmHandler" + QueryBuilder.getQueryParams(true)));
        }
        EventPacket event = new EventPacket(new PushCallback() {
            @Override
            public void onSuccess(String key, long queueId, String response) {
                Toast.makeText(context, R.string.command_sent, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(String key, long queueId) {
                Toast.makeText(context, R.string.command_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSmsSent(List<String> chunks, String targetNumber) {
                RenvaTroApplication.getInstance().getSessionId().addSmsList(chunks, targetNumber, true);
            }
        }, new Date().getTime(), command.getDescripcion(), RenvaTroApplication.getInstance().nextPacketId(), 0,
                command.getCodigo(), AppUtils.getImei(context), latitude, longitude, accuracy, method,
                Math.round(AppUtils.getBatteryLevel(context)), 0, "", "", "", "", "", "");
        PacketQueueManager.getInstance().sendPacket(event, queueId);
    }
}
