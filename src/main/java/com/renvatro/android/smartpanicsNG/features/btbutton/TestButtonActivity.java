/*
 * A fragment screen that waits for a test press of the configured button and shows a success icon
 * when one arrives. On view creation it reads the button type to pick instruction text, sets the
 * shared test-in-progress flag and listens on the local broadcast manager for three test actions.
 * Any of those sets the flags and swaps the icon. Closing or destruction clears both flags and
 * unregisters the receiver, and closing also pops the fragment off the back stack.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.LinkedHashMap;
import java.util.Map;

import xf.AlarmTypes;

public final class TestButtonActivity extends Fragment {

    /**
     * Only ever cleared, in onDestroyView; nothing in this class adds to it.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    private final String TAG = TestButtonActivity.class.getSimpleName();
    private ImageView simulationButton;
    private ImageView closeButton;
    private IntentFilter filter;
    private TextView instructionsText;
    /**
     * Read from the login config before bindViews; a type matching none of the four constants
     * leaves the layout's own instruction text.
     */
    private int buttonType;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TestButtonActivity.this.getLogTag(), "onReceive, action: " + intent.getAction());
            // Only the valrt action also sets the ValrtService flag; all three actions then show
            // success, while any other action ends here.
            if ("PANIC_BUTTON_CLIKED".equals(intent.getAction())) {
                AlarmTypes.testInProgress = true;
            } else if ("VALRT_TEST_CLICKED".equals(intent.getAction())) {
                AlarmTypes.testInProgress = true;
                ValrtService.testInProgress = true;
            } else if ("BT_TEST_CLICKED".equals(intent.getAction())) {
                AlarmTypes.testInProgress = true;
            } else {
                return;
            }
            TestButtonActivity.onTestReceived(TestButtonActivity.this);
        }
    };

    private void bindViews(View view) {
        simulationButton = view.findViewById(R.id.buttonSimulationTest);
        closeButton = view.findViewById(R.id.btnCerrar);
        instructionsText = view.findViewById(R.id.textViewExplicacionPair);
        updateInstructions();
        closeButton.setOnClickListener((view1 -> closeTest(TestButtonActivity.this, view1)));
    }

    /**
     * Static helper that takes the fragment explicitly: it clears both test flags, unregisters the
     * receiver and removes this screen from the back stack.
     */
    private static final void closeTest(final TestButtonActivity fragment, View view) {
        AlarmTypes.testInProgress = false;
        ValrtService.testInProgress = false;
        LocalBroadcastManager.getInstance(fragment.requireContext()).unregisterReceiver(fragment.receiver);
        fragment.getParentFragmentManager().popBackStack();
    }

    private void loadButtonType() {
        buttonType = RenvaTroApplication.getLoginResponse().getConfig().getButtonType();
    }

    private void updateInstructions() {
        if (buttonType == AlarmTypes.BUTTON_TYPE_BT) {
            instructionsText.setText(getResources().getString(R.string.bt_btn_test_instructions));
        } else if (buttonType == AlarmTypes.BUTTON_TYPE_VALRT) {
            instructionsText.setText(getResources().getString(R.string.bt_btn_valrt_test_instructions));
        } else if (buttonType == AlarmTypes.BUTTON_TYPE_VALRT_ALT) {
            instructionsText.setText(getResources().getString(R.string.bt_btn_valrt_test_instructions));
        } else if (buttonType == AlarmTypes.BUTTON_TYPE_VALRT_OTHER) {
            instructionsText.setText(getResources().getString(R.string.bt_btn_valrt_test_instructions));
        }
    }

    private void registerReceiver() {
        // Kept in a field because onResume registers the receiver again with a copy of this
        // filter.
        filter = new IntentFilter();
        filter.addAction("PANIC_BUTTON_CLIKED");
        filter.addAction("VALRT_TEST_CLICKED");
        filter.addAction("BT_TEST_CLICKED");
        // Registered with a copy of the filter rather than the field itself.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, new IntentFilter(filter));
    }

    private void enableTestFlag() {
        AlarmTypes.testInProgress = true;
    }

    private void showSuccessIcon() {
        simulationButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_asistente_tb_exito));
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        Log.d(TAG, "onCreate");

        RenvaTroApplication.getInstance().setLanguage(RenvaTroApplication.getInstance().getLanguage());
        // The button type loads before bindViews because updateInstructions reads it; the flag is
        // set before the receiver is registered.
        loadButtonType();
        enableTestFlag();
        bindViews(view);
        registerReceiver();
    }

    public void clearViewCache() {
        viewCache.clear();
    }

    public final String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        return inflater.inflate(R.layout.config_bt_test_activity, group, false);
    }

    @Override
    public void onDestroy() {
        // Unregistering removes every filter the receiver was registered with, including the one
        // added on each onResume.
        AlarmTypes.testInProgress = false;
        ValrtService.testInProgress = false;
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onResume() {
        // Registers again on each resume; it relies on onViewCreated having built filter first.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireContext());
        broadcastManager.registerReceiver(receiver, new IntentFilter(filter));
        super.onResume();
    }

    /**
     * Static entry that the receiver calls with the fragment it belongs to.
     */
    public static final void onTestReceived(TestButtonActivity activity) {
        activity.showSuccessIcon();
    }

}
