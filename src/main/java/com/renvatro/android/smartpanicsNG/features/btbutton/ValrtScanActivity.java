/*
 * Guides the user through pairing with a two-page pager (intro, then scanning), which moves only
 * through the next button. Reaching the scanning page first requires overlay permission, then
 * starts a 30-second Bluetooth LE scan that lists devices whose name contains "ALRT". Tapping a
 * listed device stops the scan and starts ValrtService with that device's name and address. The
 * service's VALRT_CONNECTED/VALRT_DISCONNECTED broadcasts reach ConnectionStateReceiver, whose
 * callbacks read stateText and selectedDevice and usually finish this activity.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import base.BaseActivity;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import fragments.IntroValrtFragment;
import app.scanning.ScanningValrtFragment;

import logging.DebugLogger;

import scan.DeviceListAdapter;
import scan.ScanPagerAdapter;
import scan.ScannedDevice;

import session.Session;

import utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ValrtScanActivity extends BaseActivity {
    static final String TAG = ValrtScanActivity.class.getSimpleName();
    /**
     * Static, so it is computed once per class load and shared by every instance. The log calls
     * slice it at positions 0–8 and 8–14, so it must have at least 14 characters.
     */
    static String scanToken = AppUtils.getTimestamp();
    private CardView nextButton;
    private TextView nextButtonLabel;
    private ImageView closeButton;
    private ViewPager configPager;
    private PagerAdapter pagerAdapter;
    TextView stateText;
    /**
     * Null until a list item is tapped. The server callbacks compare this device's address against
     * server data.
     */
    BluetoothDevice selectedDevice;
    private BroadcastReceiver stateReceiver;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True from startLeScan until the timeout runs or the scan is stopped on pause or on a tap.
     */
    private boolean scanning;
    private Handler handler;
    private DeviceListAdapter deviceAdapter;
    private TextView explanationText;
    private ListView deviceListView;
    /**
     * Lets onActivityResult recognise the return from the overlay permission settings screen.
     */
    public static int overlayRequestCode = 5469;

    /**
     * Only logs the address, and it dereferences selectedDevice, so a device must have been tapped
     * before this is called.
     */
    final void resetSelectedDevice() {
        new DebugLogger().log("VSCAN clean " + selectedDevice.getAddress(), scanToken.substring(0, 8), scanToken.substring(8, 14), "", "", "");
    }

    private List<Fragment> createFragments() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(IntroValrtFragment.Companion.newInstance());
        fragments.add(ScanningValrtFragment.Companion.newInstance());
        return fragments;
    }


    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // The scan callback is not guaranteed to run on the main thread, so adapter and dialog
            // updates are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (device != null) {
                        if (device.getName() != null) {
                            // Devices without a name are skipped. How repeat reports of the same
                            // device are merged is left to DeviceListAdapter.addDevice.
                            if (device.getName().contains("ALRT")) {
                                new DebugLogger().log("VSCAN encontro alrt " + device.getAddress(), scanToken.substring(0, 8), scanToken.substring(8, 14), "", "", "");
                                deviceAdapter.addDevice(device, rssi, scanRecord);
                                deviceAdapter.notifyDataSetChanged();
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    private void scanLeDevice(final boolean enable) {
        new DebugLogger().log("VSCAN scanLeDevice", scanToken.substring(0, 8), scanToken.substring(8, 14), "", "", "");
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    invalidateOptionsMenu();

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }, 10000 * 3);

            // handler must already exist. It is created in startScanningProcess, which sets
            // bluetoothAdapter, and onResume only calls this once bluetoothAdapter is non-null.
            scanning = true;
            if (progressDialog != null) progressDialog.show();
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            new DebugLogger().log("VSCAN stopping scan", scanToken.substring(0, 8), scanToken.substring(8, 14), "", "", "");
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }

    private void updateNextButton() {

        // Page 0 is the intro and page 1 is scanning. createFragments supplies only two pages, so
        // case 2 is not reached through the pager.
        switch (configPager.getCurrentItem()) {
            case 1:
                nextButton.setVisibility(View.GONE);
                nextButton.setEnabled(false);
                // When permission is missing, the settings screen opens and scanning starts later
                // from onActivityResult.
                if (checkOverlayPermission()) {
                    startScanningProcess();
                }
                break;
            case 2:
                nextButton.setVisibility(View.GONE);
                nextButton.setEnabled(false);
                break;
            case 0:
            default:
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setEnabled(true);
                nextButtonLabel.setText("Siguiente");
                break;
        }
    }

    private void startScanningProcess() {

        new DebugLogger().log("VSCAN startscanningprocess", scanToken.substring(0, 8), scanToken.substring(8, 14), "", "", "");

        explanationText = findViewById(R.id.textViewExplicacionPair);
        explanationText.setText(R.string.bt_btn_press_ten_seconds);

        stateText = findViewById(R.id.stateValrt);
        stateText.setText("-");
        handler = new Handler();
        deviceListView = findViewById(R.id.managedevices_scanning_device_listview);

        // Ensures Bluetooth LE is available on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A fresh, empty adapter is created on each call, replacing any earlier list.
        deviceAdapter = new DeviceListAdapter(this, R.layout.listitem_device, new ArrayList<>());
        deviceListView.setAdapter(deviceAdapter);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScannedDevice device = deviceAdapter.getItem(position);
                if (device != null) {
                    new DebugLogger().log("VSCAN onclick " + device.getName(), scanToken.substring(0, 8), scanToken.substring(8, 14), "", "", "");
                    stateText.setText(R.string.bt_btn_establishing_connection);
                    // Stored before the service starts so the connect broadcast and the lookup
                    // callbacks see this device.
                    selectedDevice = device.getDevice();

                    Intent intent = new Intent(ValrtScanActivity.this, ValrtService.class);
                    intent.putExtra("DEVICE_NAME", selectedDevice.getName());
                    intent.putExtra("DEVICE_ADDRESS", selectedDevice.getAddress());

                    // Stopping here does not cancel the pending 30-second timeout, which still
                    // runs later.
                    if (scanning) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                        new DebugLogger().log("VSCAN onitemclick stop scan", scanToken.substring(0, 8), scanToken.substring(8, 14), "", "", "");
                        scanning = false;
                    }

                    // From Android 8.0 onward, a service that must keep running is started as a
                    // foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        new DebugLogger().log("VSCAN onclick start foreground", scanToken.substring(0, 8), scanToken.substring(8, 14), "", "", "");
                        startForegroundService(intent);
                    } else {
                        new DebugLogger().log("VSCAN onclick startservice", scanToken.substring(0, 8), scanToken.substring(8, 14), "", "", "");
                        startService(intent);

                    }
                }
            }
        });
        scanLeDevice(true);
    }

    /**
     * Returns true only when overlay permission is already granted. Otherwise it opens the system
     * settings page for this package and returns false, and the result arrives in
     * onActivityResult.
     */
    public boolean checkOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, overlayRequestCode);
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(stateReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // deviceAdapter is set only by startScanningProcess, so a pause before scanning was set up
        // does nothing here.
        if (deviceAdapter != null) {
            scanLeDevice(false);
            deviceAdapter.clear();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // bluetoothAdapter is null until startScanningProcess runs, so early resumes skip
        // scanning. If Bluetooth is off, the enable prompt uses request code 1 and the scan still
        // starts at once.
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {

                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                }
            }
            scanLeDevice(true);
        }
    }

    protected void initViews() {
        nextButton = findViewById(R.id.buttonSettingsNext);
        nextButtonLabel = findViewById(R.id.tvTitleButton);
        configPager = findViewById(R.id.configPager);
        closeButton = findViewById(R.id.btnCerrar);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves one page forward. onPageSelected then runs updateNextButton for the new
                // page.
                configPager.setCurrentItem(configPager.getCurrentItem() + 1);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Once a button is paired the service is left running; otherwise closing also
                // stops it.
                if (!Session.isButtonPaired()) {
                    Intent intent = new Intent(ValrtScanActivity.this, ValrtService.class);
                    stopService(intent);
                }

                finish();

            }
        });

        List<Fragment> fragments = createFragments();
        pagerAdapter = new ScanPagerAdapter(getSupportFragmentManager(), fragments);
        configPager.setAdapter(pagerAdapter);
        configPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateNextButton();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        configPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch disables swiping, so pages change only through the next
                // button.
                return true; // Block touch events
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {

        // Code 1 is the Bluetooth enable request. If the user refuses, the screen closes.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }

        if (requestCode == overlayRequestCode) {

            // While overlay permission is still missing, the settings page is opened again. Once
            // it is granted, the scan starts.
            if (!Settings.canDrawOverlays(this)) {
                // Returning without the permission reopens the settings page; once it is granted,
                // the scan starts.
                checkOverlayPermission();
            } else {
                startScanningProcess();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    public void onCreate(Bundle states) {
        new DebugLogger().log("VSCAN onCreate", scanToken.substring(0, 8), scanToken.substring(8, 14), "", "", "");
        super.onCreate(states);
        setContentView(R.layout.config_bt_activity);

        Log.d(TAG, "onCreate");

        // Reapplies the language stored in the application so the strings on this screen use it.
        RenvaTroApplication.getInstance().setLanguage(RenvaTroApplication.getInstance().getLanguage());

        initViews();

        // These action strings must match the ones ConnectionStateReceiver compares against.
        IntentFilter filter = new IntentFilter();
        filter.addAction("VALRT_CONNECTED");
        filter.addAction("VALRT_DISCONNECTED");
        stateReceiver = new ConnectionStateReceiver(this);
        // RECEIVER_NOT_EXPORTED means only broadcasts sent from inside this app are delivered.
        ContextCompat.registerReceiver(this, stateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        onSetupComplete();
    }
}
