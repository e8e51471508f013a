package commands;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.Date;
import java.util.List;

import app.packet.EventPacket;
import app.packet.HybridSendTask;
import app.packet.PacketQueueManager;
import request.PushCallback;
import util.QueryBuilder;
import utils.AppUtils;

/**
 * The commands the user sends to the monitoring centre by hand: the test event (the account's test
 * alarm code), which checks that the centre receives this phone's events.
 */
public class CommandsFragment extends Fragment {

    private long queueId;
    private View progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        queueId = PacketQueueManager.getInstance().createQueue(new HybridSendTask("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_commands, container, false);
        progressView = view.findViewById(R.id.llProgress);
        ((TextView) view.findViewById(R.id.tvTestCode)).setText(RenvaTroApplication.getReaderConfig().getTestAlarmCode());
        view.findViewById(R.id.btnTest).setOnClickListener(v -> sendTest());
        return view;
    }

    private void sendTest() {
        String code = RenvaTroApplication.getReaderConfig().getTestAlarmCode();
        if (code == null || code.isEmpty()) {
            Toast.makeText(requireContext(), R.string.command_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        EventPacket packet = new EventPacket(new PushCallback() {
            @Override
            public void onSuccess(String key, long queueId, String response) {
                showResult(R.string.command_sent);
            }

            @Override
            public void onFailure(String key, long queueId) {
                showResult(R.string.command_error);
            }

            @Override
            public void onSmsSent(List<String> chunks, String targetNumber) {
                RenvaTroApplication.getInstance().getSessionId().addSmsList(chunks, targetNumber, true);
                showResult(R.string.command_sent);
            }
        }, new Date().getTime(), "TEST", RenvaTroApplication.getInstance().nextPacketId(), 0, code,
                AppUtils.getImei(requireContext()), "0", "0", "0", "NULL",
                Math.round(AppUtils.getBatteryLevel(requireContext())), 0, "", "", "", "", "", ", sV");
        PacketQueueManager.getInstance().sendPacket(packet, queueId);
    }

    private void showResult(int message) {
        if (isAdded()) {
            progressView.setVisibility(View.GONE);
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
