/*
 * Builds the alarm grid from the reader configuration each time the fragment resumes, and routes
 * long presses to the host activity. onCreateView sets up a two-column grid whose AlarmAdapter
 * reports back to this fragment, and wires the six shortcut buttons by index. onResume asks the
 * host to refresh, builds the items, then posts a step that gives the adapter the list's measured
 * height and then the items. The adapter's press, long-click and click callbacks share the
 * longPressed flag, which decides whether a tap shows the keep-pressed hint.
 */
package alarms;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.ReaderConfig;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.ArrayList;
import java.util.List;

import alarm.AlarmAdapter;
import alarm.AlarmItem;
import app.login.model.ServerConfig;
import utils.AlarmActionListener;
import xf.AlarmTypes;

/**
 * The "my alarms" tab: a grid of the account's alarms (panic, on my way, fire, assistance, as
 * configured visible), the call to the monitoring centre and the account's alerts, plus shortcut
 * buttons to the other functions. An item acts on a long press, so that a touch by mistake sends
 * nothing; a plain tap only says so. Visibility 2 shows an item disabled. The host activity is
 * told what to do (AlarmActionListener, ItemActionListener).
 */
public class AlarmsFragment extends Fragment implements AlarmAdapter.AlarmListener {

    /**
     * Ids 1 to 4 are the alarms and 5 to 7 are the other items. onItemLongClick treats any id up
     * to ALARM_D as an alarm, so the numeric order of these values matters.
     */
    private static final int ALARM_A = 1;
    private static final int ALARM_B = 2;
    private static final int ALARM_C = 3;
    private static final int ALARM_D = 4;
    private static final int CALL = 5;
    private static final int COMPOSE = 6;
    private static final int LINK = 7;
    /**
     * A button's index in this array, 0 to 5, is the value onShortcutSelected receives.
     */
    private static final int[] SHORTCUTS = {R.id.btnShortcut0, R.id.btnShortcut1, R.id.btnShortcut2,
            R.id.btnShortcut3, R.id.btnShortcut4, R.id.btnShortcut5};

    /**
     * What the alarm list's items other than the alarms ask the host to do.
     */
    public interface ItemActionListener {
        void onLinkSelected(AlarmItem item);

        void onComposeSelected(AlarmItem item);

        void onCallSelected(AlarmItem item);

        void onAlarmsUpdated();
    }

    private RecyclerView alarmList;
    private AlarmAdapter adapter;
    /**
     * Cleared on every press and set on a long click; onItemClick reads it.
     */
    private boolean longPressed;

    public AlarmsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarms, container, false);
        alarmList = view.findViewById(R.id.rvAlarms);
        alarmList.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        adapter = new AlarmAdapter(requireContext(), this);
        alarmList.setAdapter(adapter);
        for (int i = 0; i < SHORTCUTS.length; i++) {
            // The loop index is copied into a final local so the click lambda can capture it.
            final int buttonId = i;
            view.findViewById(SHORTCUTS[i]).setOnClickListener(v -> {
                // If the host does not implement the interface, or the fragment is detached and
                // the activity is null, the tap does nothing.
                if (getActivity() instanceof AlarmActionListener) {
                    ((AlarmActionListener) getActivity()).onShortcutSelected(buttonId);
                }
            });
        }
        return view;
    }

    /**
     * The host reloads the configuration first, so the grid shows the current one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof ItemActionListener) {
            ((ItemActionListener) getActivity()).onAlarmsUpdated();
        }
        final List<AlarmItem> items = buildItems();
        // post runs after layout, so the list's height is measured by then.
        alarmList.post(() -> {
            int height = alarmList.getHeight();
            // Before the first layout the height can still be 0. The fallback is half the screen
            // height; for example, 1920 pixels gives 960.
            if (height <= 0) {
                height = alarmList.getResources().getDisplayMetrics().heightPixels / 2;
            }
            // The item height is handed over before the items are.
            adapter.setItemHeight(height);
            adapter.setItems(items);
        });
    }

    private List<AlarmItem> buildItems() {
        ReaderConfig config = RenvaTroApplication.getReaderConfig();
        List<AlarmItem> items = new ArrayList<>();
        // The order of these calls is the grid order. Each item's position is items.size() at the
        // moment it is added, so positions run from 0 without gaps; with panic hidden, "on my way"
        // gets position 0.
        addAlarm(items, ALARM_A, AlarmTypes.ALARM_A, config.getSosButtonVisible(), R.drawable.alarm_panico_edited, R.color.alarm_panico);
        addAlarm(items, ALARM_B, AlarmTypes.ALARM_B, config.getOnMyWayButtonVisible(), R.drawable.ic_alarma_en_camino, R.color.alarm_en_camino);
        addAlarm(items, ALARM_C, AlarmTypes.ALARM_C, config.getFireButtonVisible(), R.drawable.alarm_fuego_edited, R.color.alarm_fuego);
        addAlarm(items, ALARM_D, AlarmTypes.ALARM_D, config.getEmergencyButtonVisible(), R.drawable.alarm_asistencia_edited, R.color.alarm_asistencia);
        // The call item is added only when a phone number is configured, and it carries that
        // number.
        if (config.getCallPhone() != null && !config.getCallPhone().isEmpty()) {
            items.add(new AlarmItem(CALL, getString(R.string.call_monitoring_center), R.drawable.ic_llamada,
                    ContextCompat.getColor(requireContext(), R.color.alarm_llamada), 1, null, items.size(),
                    config.getCallPhone(), null, null, null));
        }
        // Alerts are added only when the flag is exactly 1 and the list is not null.
        if (config.getAlertsEnabled() == 1 && config.getAlerts() != null) {
            for (ServerConfig alert : config.getAlerts()) {
                // An alert with a description becomes a COMPOSE item with the alert icon;
                // otherwise it becomes a LINK item with the link icon. Its URL is passed either
                // way.
                boolean compose = alert.getDescription() != null && !alert.getDescription().isEmpty();
                items.add(new AlarmItem(compose ? COMPOSE : LINK, alert.getName(), compose ? R.drawable.ic_alerta : R.drawable.ic_enlace,
                        ContextCompat.getColor(requireContext(), R.color.alarm_alerta), 1, null, items.size(),
                        alert.getDescription(), alert.getUrl(), alert.getDescription(), null));
            }
        }
        return items;
    }

    private void addAlarm(List<AlarmItem> items, int id, String alarm, int visible, int image, int color) {
        // Visibility 0 hides the alarm and 2 shows it disabled. Any other non-zero value is passed
        // on as 1.
        if (visible != 0) {
            items.add(new AlarmItem(id, getAlarmTitle(requireContext(), alarm), image,
                    ContextCompat.getColor(requireContext(), color), visible == 2 ? 2 : 1, null, items.size(),
                    null, null, alarm, null));
        }
    }

    /**
     * The account's name for an alarm, or the app's when the account has none.
     */
    public static String getAlarmTitle(Context context, String alarm) {
        ReaderConfig config = RenvaTroApplication.getReaderConfig();
        String title = null;
        // The assistance default, together with the final else, covers ALARM_D and any
        // unrecognised alarm string, both of which read the emergency button text.
        int text = R.string.assistance;
        if (AlarmTypes.ALARM_A.equals(alarm)) {
            title = config.getSosButtonText();
            text = R.string.panic;
        } else if (AlarmTypes.ALARM_B.equals(alarm)) {
            title = config.getOnMyWayButtonText();
            text = R.string.on_the_go;
        } else if (AlarmTypes.ALARM_C.equals(alarm)) {
            title = config.getFireButtonText();
            text = R.string.fire;
        } else {
            title = config.getEmergencyButtonText();
        }
        // A null or empty configured text falls back to the app's string for that alarm.
        return title != null && !title.isEmpty() ? title : context.getString(text);
    }

    @Override
    public void onItemPress(AlarmItem item) {
        longPressed = false;
    }

    @Override
    public void onItemLongClick(AlarmItem item) {
        longPressed = true;
        // When vibration is enabled the phone vibrates for 500 ms before acting.
        if (RenvaTroApplication.getReaderConfig().getVibrationEnabled()) {
            ((Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
        }
        // Ids up to 4 are alarms. Any alarm that is not A, B or C ends up at onAlarmD.
        if (item.getAlarmId() <= ALARM_D) {
            if (!(getActivity() instanceof AlarmActionListener)) {
                return;
            }
            AlarmActionListener alarms = (AlarmActionListener) getActivity();
            if (item.getAlarmId() == ALARM_A) {
                alarms.onAlarmA();
            } else if (item.getAlarmId() == ALARM_B) {
                alarms.onAlarmB();
            } else if (item.getAlarmId() == ALARM_C) {
                alarms.onAlarmC();
            } else {
                alarms.onAlarmD();
            }
        } else if (getActivity() instanceof ItemActionListener) {
            ItemActionListener actions = (ItemActionListener) getActivity();
            if (item.getAlarmId() == CALL) {
                actions.onCallSelected(item);
            } else if (item.getAlarmId() == COMPOSE) {
                actions.onComposeSelected(item);
            } else {
                actions.onLinkSelected(item);
            }
        }
    }

    /**
     * The adapter reports a click after a long press too; only a plain tap gets the hint.
     */
    @Override
    public void onItemClick(AlarmItem item) {
        if (!longPressed) {
            Toast.makeText(requireContext(), R.string.alarm_keep_pressed, Toast.LENGTH_SHORT).show();
        }
    }
}
