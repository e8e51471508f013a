/*
 * Runs a three-page wizard that pairs a Bluetooth panic button with this phone and checks it
 * against the server before keeping it. Opening the view starts both button services and builds
 * the pager. Turning to page 1 asks for Bluetooth permissions, then starts a ButtonManager scan
 * and installs a FlicClient scanner listener; turning to page 2 forgets the buttons known to
 * either library. A button reported by either scanner is checked with findButton by the phone's
 * IMEI and, when the server returns no row, with findButtonByUuid by the button's address. An
 * accepted button is written to Session, the matching service is started, SelectActionBtActivity
 * is opened and the wizard pops itself; a rejected one is forgotten in its own library, and a
 * failed or unreadable first lookup only shows a message.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.Flic2ButtonService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.FlicButtonService;

import dg.ButtonCallback;
import flic2.ButtonManager;
import flic2.FlicButton;

import flic.FlicClient;
import eg.FlicScanner;

import logging.DebugLogger;

import hf.ResponseListener;

import java.util.ArrayList;
import java.util.List;

import session.Session;

import org.json.JSONException;
import org.json.JSONObject;

import scan.ScanPagerAdapter;

import app.scanning.ScanIntroFragment;
import app.scanning.ScanProgressFragment;
import app.scanning.ScanResultFragment;

import xf.AlarmTypes;
import utils.AppUtils;

import yb.ButtonApi;
import yb.ButtonApiImpl;

/**
 * Keeps its views in fields so the scan and server callbacks, which arrive later on the anonymous
 * listeners below, can update the page. Those callbacks also call requireContext() and
 * getParentFragmentManager(), which throw IllegalStateException once the fragment is no longer
 * attached.
 */
public class ConfigurationActivity extends Fragment {

    /**
     * Log tag; only the debug line in onViewCreated uses it.
     */
    static final String TAG = ConfigurationActivity.class.getSimpleName();
    /**
     * Set in onViewCreated just before setupViews. Both setupViews and startButtonScan look up
     * views through it, so neither may run before onViewCreated.
     */
    private View rootView;

    /**
     * updateNavigation shows and enables it on pages 0 and 1 and hides and disables it on page 2;
     * each click moves the pager forward one page.
     */
    private CardView nextButton;
    private ImageView closeButton;
    /**
     * Pages are indexed in the order createPagerFragments returns them, and updateNavigation
     * switches on that index.
     */
    private ViewPager configPager;
    /**
     * Handed to configPager in setupViews; it holds the three wizard fragments.
     */
    private PagerAdapter pagerAdapter;

    /**
     * Static, so it is read once when the class is initialised and shared by all instances. Every
     * log call splits it into characters 0 to 7 and 8 to 13, so it must be at least 14 characters
     * long or substring throws StringIndexOutOfBoundsException.
     */
    static String deviceId = AppUtils.getDeviceId();
    /**
     * These three views are assigned only in startButtonScan, right after the ButtonManager scan
     * is started. Every scan and server callback that touches them relies on that assignment
     * having already run.
     */
    private ImageView waitingIcon;
    private TextView statusText;
    private TextView pairingText;

    /**
     * Clears the FlicClient side: it disconnects everything, forgets each button the client
     * reports, then disconnects again. Failures of the disconnect and forget calls are logged and
     * swallowed, so those calls do not throw out of the method. Session pairing fields are reset
     * only when the client reports at least one button. Used by the FlicScanner path and on page
     * 2.
     */
    private void forgetFlicButtons() {
        new DebugLogger()
                .log("FLIC start clean", deviceId.substring(0, 8), deviceId.substring(8, 14), "", "", "");
        try {
            // Runs before the forget loop, so the buttons are disconnected by the time
            // forgetButton is called on them.
            FlicClient.getInstance().disconnectAll();
        } catch (Exception ex) {
            new DebugLogger()
                    .log("FLIC error clean disconnectall " + ex.getMessage(), deviceId.substring(0, 8), deviceId.substring(8, 14), "", "", "");
        }

        // Each button is tried once; one that cannot be forgotten is logged and left, so a
        // failing forget cannot keep this loop running.
        if (FlicClient.getInstance().getButtons().size() > 0) {
            for (flic.FlicButton button : FlicClient.getInstance().getButtons()) {
                try {
                    FlicClient.getInstance().forgetButton(button);
                } catch (Exception ex) {
                    new DebugLogger()
                            .log("FLIC error clean forget " + ex.getMessage(), deviceId.substring(0, 8), deviceId.substring(8, 14), "", "", "");
                }

                // The Session reset sits inside the loop, so it runs once per button, even when
                // forgetting that button failed; with two buttons the same five fields are cleared
                // twice. The button name is not among them.
                Session.setAction("");
                Session.setPaired(false);
                Session.setButtonUuid("");
                Session.setButtonAddress("");
                Session.setButtonId("");
            }
        }

        // A second disconnectAll after the loop; a failure is logged the same way as the first.
        try {
            FlicClient.getInstance().disconnectAll();
        } catch (Exception ex) {
            new DebugLogger()
                    .log("FLIC error clean disconnectall " + ex.getMessage(), deviceId.substring(0, 8), deviceId.substring(8, 14), "", "", "");
        }
    }

    /**
     * Clears the flic2 ButtonManager side: it removes each registered button and resets the same
     * Session fields as forgetFlicButtons. Unlike that method, it makes no disconnect calls and
     * writes no start log. Used by the ButtonManager scan path and on page 2.
     */
    private void forgetAllButtons() {
        // With an empty list, the Session fields are left as they are.
        if (ButtonManager.getInstance().getButtons().size() > 0) {
            for (FlicButton button : ButtonManager.getInstance().getButtons()) {
                try {
                    ButtonManager.getInstance().removeButton(button);
                } catch (Exception ex) {
                    new DebugLogger()
                            .log("FLIC error clean forget " + ex.getMessage(), deviceId.substring(0, 8), deviceId.substring(8, 14), "", "", "");
                }
                Session.setAction("");
                Session.setPaired(false);
                Session.setButtonUuid("");
                Session.setButtonAddress("");
                Session.setButtonId("");
            }
        }
    }

    /**
     * Builds the wizard pages in a fixed order: index 0 intro, 1 progress, 2 result for the button
     * alarm type. updateNavigation keys its cases on these indexes, so reordering or inserting a
     * page changes which page starts the scan and which one forgets the buttons.
     */
    private List<Fragment> createPagerFragments() {
        List<Fragment> pagerItems = new ArrayList<>();
        pagerItems.add(ScanIntroFragment.FACTORY.create());
        pagerItems.add(ScanProgressFragment.FACTORY.create());
        pagerItems.add(ScanResultFragment.FACTORY.create(AlarmTypes.TYPE_BUTTON));
        return pagerItems;
    }

    /**
     * Close handler, wired to the close button. On page 0 it leaves the wizard; on any later page
     * it steps back one page, which fires onPageSelected and reruns updateNavigation for that
     * page. Example: on page 2, a click goes to page 1, which requests permissions again and may
     * start another scan.
     */
    private void onPreviousClicked(final View v) {
        if (configPager.getCurrentItem() == 0) {
            // When Session holds no paired button, both services are sent ACTION_START through
            // plain startService before the wizard is popped.
            if(!Session.isPaired()) {
                Intent intent = new Intent(requireContext(), FlicButtonService.class);
                intent.setAction(AlarmTypes.ACTION_START);
                getActivity().startService(intent);
                Intent flic2Intent = new Intent(requireContext(), Flic2ButtonService.class);
                flic2Intent.setAction(AlarmTypes.ACTION_START);
                getActivity().startService(flic2Intent);
            }
            // Removes this wizard from the parent fragment manager's back stack.
            getParentFragmentManager().popBackStack();
        } else {
            configPager.setCurrentItem(configPager.getCurrentItem() - 1);
        }
    }

    /**
     * Moves one page forward. Page 2 hides and disables the next button, so no click can ask for a
     * page after it.
     */
    private void onNextClicked(final View v) {
        configPager.setCurrentItem(configPager.getCurrentItem() + 1);
    }


    /**
     * From Android 12 (VERSION_CODES.S), BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime
     * permissions; on older versions the scan starts at once. If either one is denied, both are
     * requested together, and the scan then starts from onRequestPermissionsResult.
     */
    private void requestBluetoothPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                // Request code 2 must match the case in onRequestPermissionsResult; any other code
                // that reaches that method pops the wizard instead of scanning.
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 2);
            } else {
                startButtonScan();
            }
        } else {
            startButtonScan();
        }
    }

    /**
     * Applies the per-page state after a page turn: the next button's visibility and the side
     * effect tied to that page. It reads the pager's current item, not the position passed to
     * onPageSelected.
     */
    private void updateNavigation() {

        // Called from onPageSelected, so it runs once per page turn.
        switch (configPager.getCurrentItem()) {
            // Page 1 starts the scan, either directly or once both permissions are granted.
            case 1:
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setEnabled(true);
                requestBluetoothPermissions();
                break;
            // Reaching the result page hides the next button and forgets the buttons in both
            // libraries, flic2 first and FlicClient second. Both calls also reset the pairing
            // fields in Session.
            case 2:
                nextButton.setVisibility(View.GONE);
                nextButton.setEnabled(false);
                forgetAllButtons();
                forgetFlicButtons();
                break;
            case 3:
                // the last page leaves the next button as it is
                break;
            // Page 0 and any index not listed restore the next button.
            case 0:
            default:
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setEnabled(true);
                break;
        }
    }


    /**
     * Starts both button services, stores the view and wires the wizard. On Android 8
     * (VERSION_CODES.O) and later, the services are started with startForegroundService, so each
     * must call startForeground shortly after it starts, as the platform requires.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "onCreate");
        // Re-applies the language the application already stores by passing getLanguage() back
        // into setLanguage.
        RenvaTroApplication.getInstance().setLanguage(RenvaTroApplication.getInstance().getLanguage());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            getActivity().startForegroundService(new Intent(requireContext(), FlicButtonService.class));
            getActivity().startForegroundService(new Intent(requireContext(), Flic2ButtonService.class));
        } else {
            getActivity().startService(new Intent(requireContext(), FlicButtonService.class));
            getActivity().startService(new Intent(requireContext(), Flic2ButtonService.class));
        }
        // rootView must be set before setupViews, which reads its views through it.
        this.rootView = view;
        setupViews();
    }

    /**
     * Wires the close and next buttons, builds the pager from createPagerFragments and registers
     * the page listener. Only onPageSelected acts; the other two callbacks are empty.
     */
    protected void setupViews() {
        closeButton = rootView.findViewById(R.id.btnCerrar);
        closeButton.setOnClickListener((View v) -> {
            onPreviousClicked(v);
        });
        nextButton = rootView.findViewById(R.id.buttonSettingsNext);
        nextButton.setOnClickListener((View v) -> {
            onNextClicked(v);
        });
        List<Fragment> pagerFragments = createPagerFragments();

        configPager = rootView.findViewById(R.id.configPager);

        // The adapter is given the parent fragment manager, the same one used to pop this wizard.
        pagerAdapter = new ScanPagerAdapter(getParentFragmentManager(), pagerFragments);
        configPager.setAdapter(pagerAdapter);

        // The listener is added after setAdapter, so it sees no selection for the initial page 0.
        // updateNavigation first runs on the first page turn, and until then the next button keeps
        // its layout state.
        configPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateNavigation();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Starts the flic2 ButtonManager scan, logs it, fetches the three status views and installs
     * the FlicScanner listener for the FlicClient path. Both callback sets end in the same server
     * check: findButton by IMEI, then findButtonByUuid by address when the server has no row. It
     * is reached from requestBluetoothPermissions and from onRequestPermissionsResult, so it can
     * run more than once; each call calls startScan again and sets the scanner listener again.
     */
    public void startButtonScan() {
        ButtonManager.getInstance().startScan(new ButtonCallback() {
            @Override
            public void onScanStarted() {

            }

            @Override
            public void onScanFinished() {
                // Only delegates to the interface's default onScanFinished; a finished scan
                // changes nothing on screen.
                ButtonCallback.super.onScanFinished();
            }

            @Override
            public void onButtonFound(int event, int message, FlicButton button) {
                // Event 0 is the only value that leads to the server check; any other value shows
                // the error icon and the sync_fail text.
                if (event == 0) {

                    // The server is first asked for the button registered to this phone's IMEI. If
                    // a row comes back, the found button must have the same address. If none
                    // comes back, the found button is looked up by its address through findButtonByUuid.
                    ButtonApi btApi = new ButtonApiImpl();
                    // Handles the IMEI lookup. The response is cast to String and parsed as JSON.
                    // Any exception in this block, including a ClassCastException or a missing
                    // key, is caught at the end, shows no_device_android and forgets the flic2
                    // buttons without closing the wizard.
                    ResponseListener lookupListener = new ResponseListener() {
                        @Override
                        public void onSuccess(Object response) {
                            try {
                                JSONObject lookupJson = new JSONObject((String) response);
                                if (lookupJson.getInt("total") > 0) {
                                    // Only the first row is read; further rows are ignored.
                                    JSONObject btResource = (JSONObject) lookupJson.getJSONArray("rows").get(0);
                                    // Button exists in server
                                    String buttonUuid = btResource.getString("srb_button_uuid");
                                    // The server's srb_button_uuid is compared with the found
                                    // button's address, not its uuid. Example: the server row
                                    // holds address A and the scan found B, so all flic2 buttons
                                    // are removed and the wizard closes with bt_exist_device.
                                    if (!buttonUuid.equals(button.getAddress())) {
                                        forgetAllButtons();
                                        Toast.makeText(requireContext(), ConfigurationActivity.this.getString(R.string.bt_exist_device), Toast.LENGTH_SHORT).show();
                                        getParentFragmentManager().popBackStack();
                                    } else {
                                        // Both srb_action and Id are read before any Session
                                        // write, so a response missing either key throws into the
                                        // outer catch and leaves Session untouched.
                                        String selectedAction = btResource.getString("srb_action");
                                        String buttonIdInServer = String.valueOf(btResource.getInt("Id"));
                                        // This IMEI-match branch stores the server's action and
                                        // row Id as well as the button's uuid, address and name.
                                        Session.setPaired(true);
                                        Session.setButtonUuid(button.getUuid());
                                        Session.setButtonAddress(button.getAddress());
                                        Session.setButtonName(button.getName());
                                        Session.setAction(selectedAction);
                                        Session.setButtonId(buttonIdInServer);
                                        waitingIcon.setImageResource(R.drawable.ic_asistente_tb_2);
                                        statusText.setText(getResources().getString(R.string.sync_ok));
                                        statusText.setVisibility(View.VISIBLE);
                                        // The flic2 path starts Flic2ButtonService with plain
                                        // startService after pairing; the FlicScanner path starts
                                        // FlicButtonService at the same point.
                                        ConfigurationActivity.this.getActivity().startService(new Intent(ConfigurationActivity.this.requireContext(), Flic2ButtonService.class));
                                        // SelectActionBtActivity is launched before the wizard is
                                        // popped.
                                        Intent selectActionIntent = new Intent(requireContext(), SelectActionBtActivity.class);
                                        startActivity(selectActionIntent);
                                        getParentFragmentManager().popBackStack();
                                    }
                                } else {
                                    // There's not a button
                                    ResponseListener uuidLookupListener = new ResponseListener() {
                                        @Override
                                        public void onSuccess(Object registerResponse) {
                                            // Handles the address lookup. jsonObject stays null
                                            // when parsing fails; the catch then shows
                                            // bt_not_button and pops the wizard. Because ok stays
                                            // false, the rejection branch below also runs: it
                                            // forgets the buttons, shows bt_already_exist and pops
                                            // again.
                                            JSONObject jsonObject = null;
                                            try {
                                                jsonObject = new JSONObject((String) registerResponse);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Toast.makeText(requireContext(), ConfigurationActivity.this.getString(R.string.bt_not_button), Toast.LENGTH_SHORT).show();
                                                getParentFragmentManager().popBackStack();
                                            }
                                            // ok starts false; only the acceptance rule below sets
                                            // it to true, and the branch after this block reads
                                            // nothing else.
                                            boolean ok = false;
                                            if (jsonObject != null) {
                                                try {
                                                    int totalResults = jsonObject.getInt("total");
                                                    // Acceptance rule: total 0 accepts. Otherwise the
                                                    // button is accepted when the first row's
                                                    // srb_spimei is empty (a free button) or equals
                                                    // this phone's IMEI. A different IMEI or a
                                                    // negative total rejects it.
                                                    if (totalResults == 0) {
                                                        ok = true;
                                                    } else if (totalResults > 0) {
                                                        JSONObject btResource = (JSONObject) jsonObject.getJSONArray("rows").get(0);
                                                        String buttonImei = btResource.getString("srb_spimei");
                                                        // Example: total 1 with srb_spimei "" is accepted;
                                                        // srb_spimei equal to getImei(requireContext()) is
                                                        // accepted; any other value is rejected.
                                                        if (buttonImei == null || buttonImei.equals("")) {
                                                            ok = true;
                                                        } else {
                                                            String imei = AppUtils.getImei(requireContext());
                                                            if (buttonImei.equals(imei)) {
                                                                ok = true;
                                                            } else {
                                                                ok = false;
                                                            }
                                                        }
                                                    } else {
                                                        ok = false;
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(requireContext(), ConfigurationActivity.this.getString(R.string.bt_not_button), Toast.LENGTH_SHORT).show();
                                                    getParentFragmentManager().popBackStack();
                                                    // As with a parse failure, a missing total or row
                                                    // key shows bt_not_button and pops here, then falls
                                                    // through to the rejection branch with ok false.
                                                    ok = false;
                                                }
                                            }

                                            if (ok) {
                                                // Acceptance by address stores only the uuid,
                                                // address and name. The action and server Id in
                                                // Session are left as they were, unlike the
                                                // IMEI-match branch above.
                                                Session.setPaired(true);
                                                Session.setButtonUuid(button.getUuid());
                                                Session.setButtonAddress(button.getAddress());
                                                Session.setButtonName(button.getName());
                                                waitingIcon.setImageResource(R.drawable.ic_asistente_tb_2);
                                                statusText.setText(getResources().getString(R.string.sync_ok));
                                                statusText.setVisibility(View.VISIBLE);
                                                ConfigurationActivity.this.getActivity().startService(new Intent(ConfigurationActivity.this.requireContext(), Flic2ButtonService.class));
                                                Intent selectActionIntent = new Intent(requireContext(), SelectActionBtActivity.class);
                                                startActivity(selectActionIntent);
                                                getParentFragmentManager().popBackStack();
                                            } else {
                                                // A rejected button is removed from ButtonManager,
                                                // the Session pairing fields are reset, and the
                                                // wizard closes with bt_already_exist.
                                                forgetAllButtons();
                                                Toast.makeText(requireContext(), ConfigurationActivity.this.getString(R.string.bt_already_exist), Toast.LENGTH_SHORT).show();
                                                getParentFragmentManager().popBackStack();
                                            }
                                        }

                                        @Override
                                        public void onError() {
                                            // A failed address lookup forgets the flic2 buttons
                                            // and closes the wizard with bt_not_button.
                                            forgetAllButtons();
                                            Toast.makeText(requireContext(), ConfigurationActivity.this.getString(R.string.bt_not_button), Toast.LENGTH_SHORT).show();
                                            getParentFragmentManager().popBackStack();
                                        }
                                    };
                                    // Looks up the found button by its address. The response
                                    // decides whether this phone may keep it.
                                    btApi.findButtonByUuid(uuidLookupListener,
                                            RenvaTroApplication.getServerConfig().getIp(),
                                            Integer.parseInt(RenvaTroApplication.getServerConfig().getPort()),
                                            button.getAddress(),
                                            "");
                                }
                            } catch (Exception e) {
                                // This catch also covers the synchronous part of the nested
                                // findButtonByUuid call, such as Integer.parseInt on a port that
                                // is not a number, so that case also ends with no_device_android.
                                Toast.makeText(requireContext(), ConfigurationActivity.this.getString(R.string.no_device_android), Toast.LENGTH_SHORT).show();
                                forgetAllButtons();
                            }
                        }

                        @Override
                        public void onError() {
                            // A failed lookup tells the user and forgets the button.
                            Toast.makeText(requireContext(), ConfigurationActivity.this.getString(R.string.no_device_android), Toast.LENGTH_SHORT).show();
                            forgetAllButtons();
                        }
                    };

                    // The first lookup keys on this phone's IMEI. Integer.parseInt runs here,
                    // outside any try, so a port string that is not a decimal integer throws
                    // NumberFormatException out of onButtonFound before any request is sent.
                    btApi.findButton(lookupListener,
                            RenvaTroApplication.getServerConfig().getIp(),
                            Integer.parseInt(RenvaTroApplication.getServerConfig().getPort()),
                            AppUtils.getImei(requireContext()),
                            "");

                } else {
                    // A non-zero event shows the error icon and sync_fail, and no server call is
                    // made.
                    waitingIcon.setImageResource(R.drawable.ic_asistente_tb_error);
                    statusText.setText(getResources().getString(R.string.sync_fail));
                }
            }

            @Override
            public void onButtonAlreadyConnected(FlicButton button) {
                // An already connected button only shows a message and cancels the FlicClient
                // scan; the flic2 scan is not stopped here.
                Toast.makeText(requireContext(), getResources().getString(R.string.bt_btn_already_connected),
                        Toast.LENGTH_SHORT).show();
                FlicClient.getInstance().cancelScan();
            }

            @Override
            public void onSyncing(String mac) {
                // Syncing cancels the FlicClient scan, clears the paired flag while the flic2
                // pairing runs, and shows bt_btn_syncing in statusText.
                FlicClient.getInstance().cancelScan();
                final String text = getString(R.string.bt_btn_syncing);
                Session.setPaired(false);
                statusText.setText(text);
            }
        });
        new DebugLogger()
                .log("FLIC scanNewButton", deviceId.substring(0, 8), deviceId.substring(8, 14), "", "", "");

        // Looked up on every call. The ButtonManager callbacks above and the FlicScanner callbacks
        // below share these three views.
        pairingText = rootView.findViewById(R.id.textPairing);
        statusText = rootView.findViewById(R.id.textViewPresioneUnaVez);
        waitingIcon = rootView.findViewById(R.id.ivWaiting);

        // Listener for the FlicClient scanner. It mirrors the ButtonManager callbacks, but its
        // rejections call forgetFlicButtons and its success starts FlicButtonService.
        FlicClient.getInstance().getScanner().setListener(new FlicScanner.Listener() {
            @Override
            public void onDiscovered(FlicScanner scanner, String bdaddr, int rssi, boolean isPrivate, int pairStatus) {
                new DebugLogger()
                        .log("FLIC on Discovered", deviceId.substring(0, 8), deviceId.substring(8, 14), "", "", "");
                // Discovery on the FlicClient scanner stops the flic2 ButtonManager scan, so the
                // two scans do not run side by side after this point.
                ButtonManager.getInstance().stopScan();
                String text = "";
                // A private-mode button gets the bt_btn_press_seven_seconds prompt and any other
                // button gets bt_btn_found. The text goes to pairingText, while statusText is
                // hidden.
                if (isPrivate) {
                    new DebugLogger()
                            .log("FLIC priv mode", deviceId.substring(0, 8), deviceId.substring(8, 14), "", "", "");
                    text = getResources().getString(R.string.bt_btn_press_seven_seconds);
                } else {
                    new DebugLogger()
                            .log("FLIC not priv mde", deviceId.substring(0, 8), deviceId.substring(8, 14), "", "", "");
                    text = getResources().getString(R.string.bt_btn_found);
                }
                if (statusText.getVisibility() == View.VISIBLE) {
                    statusText.setVisibility(View.GONE);
                }
                // Session is marked unpaired until the server check in onCompleted accepts the
                // button.
                Session.setPaired(false);
                pairingText.setText(text);
            }

            // Scanner errors are ignored; the screen keeps its last message.
            @Override
            public void onError(FlicScanner scanner, int errorCode) {

            }

            // Called with the FlicClient button. It runs the same two-step server check as
            // onButtonFound, with forgetFlicButtons on rejection and FlicButtonService on success.
            @Override
            public void onCompleted(FlicScanner scanner, flic.FlicButton button) {
                new DebugLogger()
                        .log("FLIC oncompleted", deviceId.substring(0, 8), deviceId.substring(8, 14), "", "", "");
                if (statusText.getVisibility() == View.VISIBLE) {
                    statusText.setVisibility(View.GONE);
                }
                ButtonApi btApi = new ButtonApiImpl();
                ResponseListener lookupListener = new ResponseListener() {
                    @Override
                    public void onSuccess(Object response) {
                        try {
                            JSONObject lookupJson = new JSONObject((String) response);
                            // Same first-row rule as the flic2 path. A missing or non-numeric
                            // total, or a response that is not a String, lands in the outer catch.
                            if (lookupJson.getInt("total") > 0) {
                                JSONObject btResource = (JSONObject) lookupJson.getJSONArray("rows").get(0);
                                // Button exists in server
                                String buttonUuid = btResource.getString("srb_button_uuid");
                                // Same rule as in onButtonFound: a different address on the server
                                // means the phone already has another button.
                                if (!buttonUuid.equals(button.getAddress())) {
                                    forgetFlicButtons();
                                    Toast.makeText(requireContext(), ConfigurationActivity.this.getString(R.string.bt_exist_device), Toast.LENGTH_SHORT).show();
                                    getParentFragmentManager().popBackStack();
                                } else {
                                    String selectedAction = btResource.getString("srb_action");
                                    String buttonIdInServer = String.valueOf(btResource.getInt("Id"));
                                    // Stores the server's action and Id with the button's uuid,
                                    // address and name, then starts FlicButtonService with plain
                                    // startService.
                                    Session.setPaired(true);
                                    Session.setButtonUuid(button.getUuid());
                                    Session.setButtonAddress(button.getAddress());
                                    Session.setButtonName(button.getName());
                                    Session.setAction(selectedAction);
                                    Session.setButtonId(buttonIdInServer);
                                    waitingIcon.setImageResource(R.drawable.ic_asistente_tb_2);
                                    statusText.setText(getResources().getString(R.string.sync_ok));
                                    statusText.setVisibility(View.VISIBLE);
                                    ConfigurationActivity.this.getActivity().startService(new Intent(ConfigurationActivity.this.requireContext(), FlicButtonService.class));
                                    Intent selectActionIntent = new Intent(requireContext(), SelectActionBtActivity.class);
                                    startActivity(selectActionIntent);
                                    getParentFragmentManager().popBackStack();
                                }
                            } else {
                                // There's not a button
                                ResponseListener uuidLookupListener = new ResponseListener() {
                                    @Override
                                    public void onSuccess(Object registerResponse) {
                                        // Same parse handling as the flic2 path: a failure shows
                                        // bt_not_button and pops, then the rejection branch below
                                        // runs too because ok stays false.
                                        JSONObject jsonObject = null;
                                        try {
                                            jsonObject = new JSONObject((String) registerResponse);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(requireContext(), ConfigurationActivity.this.getString(R.string.bt_not_button), Toast.LENGTH_SHORT).show();
                                            getParentFragmentManager().popBackStack();
                                        }
                                        boolean ok = false;
                                        if (jsonObject != null) {
                                            try {
                                                int totalResults = jsonObject.getInt("total");
                                                // Same acceptance rule as in onButtonFound. Example:
                                                // total 2 with a first-row srb_spimei holding
                                                // another phone's IMEI leaves ok false, so
                                                // forgetFlicButtons runs and bt_already_exist is
                                                // shown.
                                                if (totalResults == 0) {
                                                    ok = true;
                                                } else if (totalResults > 0) {
                                                    JSONObject btResource = (JSONObject) jsonObject.getJSONArray("rows").get(0);
                                                    String buttonImei = btResource.getString("srb_spimei");
                                                    if (buttonImei == null || buttonImei.equals("")) {
                                                        ok = true;
                                                    } else {
                                                        String imei = AppUtils.getImei(requireContext());
                                                        if (buttonImei.equals(imei)) {
                                                            ok = true;
                                                        } else {
                                                            ok = false;
                                                        }
                                                    }
                                                } else {
                                                    ok = false;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Toast.makeText(requireContext(), ConfigurationActivity.this.getString(R.string.bt_not_button), Toast.LENGTH_SHORT).show();
                                                getParentFragmentManager().popBackStack();
                                                ok = false;
                                            }
                                        }

                                        // As in the flic2 path, acceptance by address stores only
                                        // the uuid, address and name.
                                        if (ok) {
                                            Session.setPaired(true);
                                            Session.setButtonUuid(button.getUuid());
                                            Session.setButtonAddress(button.getAddress());
                                            Session.setButtonName(button.getName());
                                            waitingIcon.setImageResource(R.drawable.ic_asistente_tb_2);
                                            statusText.setText(getResources().getString(R.string.sync_ok));
                                            statusText.setVisibility(View.VISIBLE);
                                            ConfigurationActivity.this.getActivity().startService(new Intent(ConfigurationActivity.this.requireContext(), FlicButtonService.class));
                                            Intent selectActionIntent = new Intent(requireContext(), SelectActionBtActivity.class);
                                            startActivity(selectActionIntent);
                                            getParentFragmentManager().popBackStack();
                                        } else {
                                            // Rejection forgets the FlicClient buttons, with a
                                            // disconnectAll before and after, then closes the
                                            // wizard with bt_already_exist.
                                            forgetFlicButtons();
                                            Toast.makeText(requireContext(), ConfigurationActivity.this.getString(R.string.bt_already_exist), Toast.LENGTH_SHORT).show();
                                            getParentFragmentManager().popBackStack();
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        forgetFlicButtons();
                                        Toast.makeText(requireContext(), ConfigurationActivity.this.getString(R.string.bt_not_button), Toast.LENGTH_SHORT).show();
                                        getParentFragmentManager().popBackStack();
                                    }
                                };
                                // The lookup uses the button's address. The port is parsed inside
                                // the outer try here, so a bad port ends in the catch below.
                                btApi.findButtonByUuid(uuidLookupListener,
                                        RenvaTroApplication.getServerConfig().getIp(),
                                        Integer.parseInt(RenvaTroApplication.getServerConfig().getPort()),
                                        button.getAddress(),
                                        "");
                            }
                        } catch (Exception e) {
                            // Unlike the branches that handle a server answer, this catch does not
                            // pop the wizard; the user stays on the page after the message.
                            Toast.makeText(requireContext(), ConfigurationActivity.this.getString(R.string.no_device_android), Toast.LENGTH_SHORT).show();
                            forgetFlicButtons();
                        }
                    }

                    @Override
                    public void onError() {
                        // As in the ButtonManager path, a failed lookup tells the user and forgets
                        // the button.
                        Toast.makeText(requireContext(), ConfigurationActivity.this.getString(R.string.no_device_android), Toast.LENGTH_SHORT).show();
                        forgetFlicButtons();
                    }
                };

                // Same IMEI lookup as the flic2 path; a port that Integer.parseInt rejects throws
                // out of onCompleted.
                btApi.findButton(lookupListener,
                        RenvaTroApplication.getServerConfig().getIp(),
                        Integer.parseInt(RenvaTroApplication.getServerConfig().getPort()),
                        AppUtils.getImei(requireContext()),
                        "");
            }


            // A BLE connection marks Session unpaired and shows bt_btn_connected in statusText;
            // the pairing is not settled until onCompleted.
            @Override
            public void onBleConnected(FlicScanner scanner, String bdaddr) {
                new DebugLogger()
                        .log("FLIC on ble connected", deviceId.substring(0, 8), deviceId.substring(8, 14), "", "", "");
                Session.setPaired(false);
                statusText.setText(getResources().getString(R.string.bt_btn_connected));
            }
        });
    }

    /**
     * Inflates config_bt_activity without attaching it, because the fragment manager adds the
     * returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.config_bt_activity, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both scans are held by singletons, whose callbacks would otherwise reach this fragment
        // after the wizard is left.
        FlicClient.getInstance().getScanner().setListener(null);
        ButtonManager.getInstance().stopScan();
    }

    /**
     * Handles only code 2 from requestBluetoothPermissions. An interrupted request delivers empty
     * arrays, so the length check also keeps the scan from starting in that case; a denial leaves
     * page 1 showing with no scan.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                // The scan starts only when both Bluetooth permissions were granted. Any other
                // request code closes this screen.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startButtonScan();
                }
                break;
            default:
                getParentFragmentManager().popBackStack();
                break;
        }
    }
}
