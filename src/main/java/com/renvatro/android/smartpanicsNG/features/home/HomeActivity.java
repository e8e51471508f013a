/*
 * Runs the home screen: a tab pager of feature fragments, plus a side menu whose screens replace
 * the pager inside a separate container, and the entry points that start alarms A to D. Alarms
 * pass through an optional device confirmation, then a confirmation or countdown dialog, and end
 * in the alarm map activity with codes taken from the reader and login configuration. onCreate
 * registers broadcast receivers, creates packet queues and schedules a repeating broadcast.
 * onResume logs in on the first resume or once six hours have passed since the last login, and a
 * successful login runs the loader chain and the license check. Static view fields let static
 * helpers update the views of the instance created most recently. The profile photo is captured or
 * picked, copied into the app's files directory, resized, uploaded and then linked to the user
 * record.
 */
package com.renvatro.android.smartpanicsNG.features.home;

import dialogs.AlarmConfirmationDialog;
import app.alerts.CancelDelayedAlarmDialog;
import app.alerts.CustomDialog;
import app.alerts.ImagePickerDialog;
import app.alerts.LocationPermissionDialog;
import app.alerts.ResultCallback;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.work.WorkManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.AppInitializer;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.ContactPhoto;
import com.renvatro.android.smartpanicsNG.domain.Contact;
import com.renvatro.android.smartpanicsNG.domain.HomeMenuItem;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.EventosEstoyAquiFragment;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.features.environment.EnvironmentFragment;
import com.renvatro.android.smartpanicsNG.features.requestservice.RequestServiceFragment;
import com.renvatro.android.smartpanicsNG.features.settings.SeguridadFragment;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsFragment;
import com.renvatro.android.smartpanicsNG.features.talerts.AlertaComposeActivity;
import com.renvatro.android.smartpanicsNG.features.talerts.ShowWebViewActivity;
import com.renvatro.android.smartpanicsNG.features.view.CustomSwipeViewPager;
import com.renvatro.android.smartpanicsNG.receiver.BTAlarmReceiver;
import com.renvatro.android.smartpanicsNG.receiver.LocationProviderIntentReceiver;
import com.renvatro.android.smartpanicsNG.service.impl.SendMyLocationService;
import com.renvatro.android.smartpanicsNG.service.impl.RenvaTroMessagingService;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import app.chats.ChatListFragment;
import app.login.model.LoginResponse;
import app.login.model.MainFunction;
import app.media.AppIdentity;
import app.notification.NotificationCenterFragment;
import app.packet.EventPacket;
import app.packet.FilePacket;
import app.packet.HybridSendTask;
import app.packet.PacketQueueManager;
import app.packet.ServerSendTask;
import app.polls.PollsFragment;
import cameras.CamerasFragment;
import app.alerts2.AlertsFragment;
import alarm.AlarmItem;
import alarms.AlarmsFragment;

import commands.CommandsFragment;
import groups.GroupsFragment;
import inbox.InboxFragment;
import vehicles.VehiclesFragment;
import accounts.AccountsFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import sending.AlarmRequest;
import request.PushCallback;

import loaders.ErrorListener;
import loaders.GeofenceLoader;
import loaders.MailLoader;
import loaders.ModuleLoader;
import loaders.SettingsRequest;

import session.Session;
import session.SessionManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import base.BaseActivity;
import base.Stoppable;

import homescreen.AlarmState;
import homescreen.ConfigurationChangeEvent;
import homescreen.HomePagerAdapter;

import utils.AlarmActionListener;
import xf.AlarmTypes;
import utils.AppUtils;
import utils.ConfirmHelper;
import utils.FileUtils;
import utils.ImageResizer;
import utils.PermissionUtils;
import util.QueryBuilder;

import text.ResourceText;
import alarmlog.AlarmLog;
import tracking.TrackingPrefs;
import license.LicenseStore;
import gate.AlarmGate;
import config.ConfigLoader;
import countdown.AlarmCountdownDialog;
import notifications.NotificationHelper;
import tasks.BackgroundTask;
import scheduler.SchedulerProvider;
import api.ApiClientFactory;
import request.LoginCredentials;
import logging.DebugLogger;
import server.ServerAddress;
import usecase.LoginRequestExecutor;
import network.HttpRequest;
import http.JsonUploadRequest;
import http.RequestCallback;
import network.RequestMode;
import callback.ResponseCallback;

/**
 * Also serves as the callback target for the dialogs, fragments and loaders it hosts. The alarm
 * overrides (onAlarmA to onAlarmD, onShortcutSelected), the alarm-list item overrides
 * (onLinkSelected, onCallSelected, onComposeSelected) and the loader results (onLoaded, onError)
 * are all implemented further down this class.
 */
public class HomeActivity extends BaseActivity
        implements LocationListener, AlarmActionListener, AlarmsFragment.ItemActionListener, ErrorListener {

    public static final String TAG = "@-" + HomeActivity.class.getSimpleName();
    /**
     * Set to true in onCreate and cleared at the end of each onResume, so that the first resume
     * after creation always triggers login(false), whatever the time since the last login.
     */
    public static boolean isFirstResume = false;
    /**
     * Static, so it can be read without an instance: true from onCreate until onDestroy.
     */
    public static boolean isRunning;
    /**
     * The static view fields below are reassigned on every onCreate/initViews, so static helpers
     * such as hideBluetoothIcon and updateNotificationBadge act on the views of the latest
     * instance.
     */
    static ImageView menuButton;
    static HomePagerAdapter pagerAdapter;
    static CustomSwipeViewPager viewPager;
    static ImageView bluetoothIcon;
    private static ImageView notificationCenterIcon;
    /**
     * Evaluated once, when the class is first loaded, not per activity instance.
     */
    static String startTimestamp = AppUtils.getTimestamp();
    /**
     * Read and reset in onResume: when true, the pager jumps to the tab whose icon is the
     * environment icon, and the flag goes back to FALSE so that the jump happens once per request.
     */
    public static Boolean forceEnvironmentTab = Boolean.FALSE;

    /**
     * Taken from a string resource in initViews: "0" makes the menu button open the side menu, and
     * "1" hides the tab strip, shows the custom footer and makes the menu button open settings
     * directly.
     */
    private String customLayoutId;
    private LocationManager locationManager;
    private BackgroundTask backgroundTask;
    /**
     * Written to and read back from the saved instance state under the same key, so it survives
     * recreation.
     */
    private int selectedDrawerPosition = 0;
    private int selectedTabIndex = 0;
    private boolean restoredState;
    private boolean drawerLearned;
    /**
     * Bounds passed to ImageResizer in showProfilePhoto before the photo is shown and uploaded.
     */
    private final static int WIDTH_IMG_SCALED = 300;
    private final static int HEIGHT_IMG_SCALED = 300;
    /**
     * Request code for the alarm photo camera intent; onActivityResult matches it and calls
     * sendAlarmPhoto.
     */
    private final static int REQUEST_CODE_TAKE_PICTURES = 1888;
    boolean technicalServiceVisible = false;
    // When false, alarms are sent without the confirmation dialog
    boolean confirmAlarms = true;
    boolean eventsVisible = false;
    boolean eventsTabVisible = false;
    /**
     * Step ids fed one at a time to loadStep. login starts at index 0, and each onLoaded or
     * onError call moves loaderIndex on by one. Trace: 1 (modules), then 2 (mails), then 3
     * (geofences), then 5. Step 5 falls into loadStep's empty default, so no listener call follows
     * and the chain ends there.
     */
    private final int[] loaderSteps = {1, 2, 3, 5};
    private int loaderIndex = 0;
    /**
     * Set whenever a delayed (B) alarm countdown is shown. The on-my-way receiver dismisses it and
     * sets it back to null.
     */
    Dialog countdownDialog = null;
    private BroadcastReceiver widgetAlarmReceiver;
    private BroadcastReceiver onMyWayReceiver;
    private BroadcastReceiver locationProviderReceiver;
    private boolean hideMode;
    private int trackingDistance;
    /**
     * Holds the states that control the side menu: a commands or technical service state of 0
     * hides the entry, 1 shows it in white, and any other value shows it grey. Its shouldRestart
     * answer drives restartIfNeeded.
     */
    private AlarmState alarmState;
    /**
     * Loaded from TrackingPrefs in updateTrackingViews; only the value 2 shows the tracking and
     * distance icons.
     */
    int trackingState;
    /**
     * Queue created in onCreate on the alarm handler path; sendLicenseRejected posts its packet
     * here.
     */
    private long alarmQueueId;
    /**
     * onDestroy cancels alarmIntent through this manager only when alarmManager is non-null.
     */
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private NotificationHelper notificationHelper;
    /**
     * Non-null while the delayed-alarm dialog is on screen. The on-my-way receiver creates it on
     * the first time update and clears it when an empty time arrives.
     */
    private CancelDelayedAlarmDialog cancelDelayedAlarmDialog = null;
    TabLayout tabLayout;
    TextView titleText;

    ImageView trackingIcon;
    ImageView trackingDistanceIcon;
    private LinearLayout notifCenterItem;
    private LinearLayout additionalMenuLayout;
    private LinearLayout technicalServiceLayout;
    private LinearLayout commandsLayout;
    private LinearLayout configLayout;
    private TextView additionalFunctionText;
    private ImageView additionalFunctionIcon;
    private TextView technicalServiceText;
    private TextView commandsText;
    private LinearLayout sideMenu;
    private ImageView closeMenuButton;
    private ImageView profileImage;
    private TextView nameText;
    private TextView phoneText;

    /**
     * Holds whichever permission dialog was shown last, so checkPermissions can dismiss it once
     * nothing is left to ask.
     */
    private Dialog permissionDialog;
    /**
     * Title saved before a function screen or push fragment replaces the pager; onBackPressed puts
     * it back when the container is closed.
     */
    private String previousTitle;
    /**
     * Once set by a cancel or a negative answer, shouldAskBatteryOptimization returns false for
     * the rest of this instance's life.
     */
    private boolean batteryDialogDismissed = false;

    /**
     * alarmPhotoPath and alarmPhotoTimestamp are written together in createAlarmPhotoFile and read
     * by sendAlarmPhoto and the debug log entries.
     */
    private String alarmPhotoPath;
    private String alarmPhotoTimestamp;
    private String profilePhotoPath;

    /**
     * Set as a side effect of createProfilePhotoFile; linkProfilePhoto writes it into the contact
     * as the image name.
     */
    private String profilePhotoName;

    private File alarmPhotoFile;
    /**
     * Filled asynchronously by loadContactPhoto; until then photo naming and linking have no
     * contact to read.
     */
    private Contact contact;

    /**
     * Kept so onDestroy can cancel a link request that is still in flight.
     */
    private JsonUploadRequest photoLinkRequest;
    long uploadQueueId;
    /**
     * Static container that shows side-menu and push fragments. Code here keeps the pager and this
     * container mutually exclusive: when one is made visible, the other is hidden.
     */
    private static FrameLayout functionsContainer;

    /**
     * First entry of the application's menu items, set in setupAdditionalMenuItem; its title
     * selects both the fragment and the label.
     */
    private HomeMenuItem additionalMenuItem;

    /**
     * The order of steps matters here. Queues and receivers are created before the layout,
     * handleAlarmIntent runs only on a fresh start, and the views are looked up after
     * setContentView because updateTrackingViews and setupMenu dereference them. The button-alarm
     * override then follows initViews, and push_action routing comes last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFirstResume = true;
        isRunning = true;
        Log.d(TAG, "onCreate");
        // Registers this instance with the application so other components can reach the running
        // home screen.
        RenvaTroApplication.getInstance().setHomeActivity(this);
        // Stopped in onDestroy through the Stoppable interface.
        backgroundTask = new BackgroundTask(ApiClientFactory.getInstance(), SchedulerProvider.getInstance());

        String queryString = QueryBuilder.build(true);

        // Builds the handler path with the query string from QueryBuilder.build(true), and keeps
        // the queue id for the license-rejection event.
        alarmQueueId = PacketQueueManager.getInstance().createQueue(new HybridSendTask("/handler/SmartPanicsAlarmHandler" + queryString));
        alarmState = new AlarmState();

        // Hands the support fragment manager to the messaging service, which can then show
        // fragments on this activity.
        RenvaTroMessagingService.registerFragmentManager(getSupportFragmentManager());

        // Kept for onLocationChanged, which uses it to remove this listener after the first fix.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        setupBase();

        Log.d("GPS_STATUS", String.valueOf(isGpsEnabled()));

        // Checked once per creation. A positive answer opens the system location settings through
        // onGpsDialogResult.
        if (!isGpsEnabled())
            new CustomDialog(this, null, getString(R.string.message_gps), true, getString(R.string.configuration_gps_android), value -> onGpsDialogResult(value)).show();

        // Widget alarms arrive as broadcasts and take the same route as a launch intent:
        // handleAlarmIntent reads alarm_to_send and no_countdown.
        widgetAlarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleAlarmIntent(intent);
            }
        };
        IntentFilter alarmFilter = new IntentFilter();
        alarmFilter.addAction("com.renvatro.android.AlertaDelta2.WIDGET_ALARM_BROADCAST");
        // Not exported, so other apps can't deliver this action; broadcasts from this app still
        // arrive.
        ContextCompat.registerReceiver(this, widgetAlarmReceiver, alarmFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Drives the delayed-alarm dialog from the service's broadcasts. A time update first
        // closes any running countdown, then opens the cancel dialog if none is open. An empty
        // time closes the dialog; any other time is shown, and the tracking flag is passed to
        // setCancelled. Image broadcasts only reach a dialog that is already open.
        onMyWayReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent.getAction().equals("com.renvatro.android.AlertaDelta2.ON_MY_WAY_ALARM_BROADCAST")) {
                        if (countdownDialog != null) {
                            try {
                                countdownDialog.dismiss();
                                countdownDialog = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Creates the dialog lazily, so the two calls below always have a dialog
                        // to work on.
                        if (cancelDelayedAlarmDialog == null) {
                            showCancelDelayedAlarmDialog();
                        }
                        String mensaje = intent.getStringExtra("ON_MY_WAY_ALARM_TIME");
                        boolean tracking = intent.getBooleanExtra("ON_MY_WAY_TRACKING_DESTINATION", false);
                        // A missing time extra makes equals throw; the outer catch logs it, and
                        // the dialog stays as it was.
                        if (mensaje.equals("")) {
                            cancelDelayedAlarmDialog.dismiss();
                            cancelDelayedAlarmDialog = null;
                        } else {
                            cancelDelayedAlarmDialog.setTimerText(mensaje);
                            cancelDelayedAlarmDialog.setCancelled(tracking);
                        }
                    } else if (intent.getAction().equals("ON_MY_WAY_IMAGE_BROADCAST")) {
                        if (cancelDelayedAlarmDialog != null)
                            cancelDelayedAlarmDialog.handleImageUpdate(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        IntentFilter onMyWayFilter = new IntentFilter();
        onMyWayFilter.addAction("com.renvatro.android.AlertaDelta2.ON_MY_WAY_ALARM_BROADCAST");
        onMyWayFilter.addAction("ON_MY_WAY_IMAGE_BROADCAST");
        ContextCompat.registerReceiver(this, onMyWayReceiver, onMyWayFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Only on a fresh start: after a recreation with saved state, the launch intent's alarm is
        // not processed a second time.
        if (savedInstanceState == null) {
            handleAlarmIntent(this.getIntent());
        }
        setContentView(R.layout.activity_home);

        // Must follow setContentView, because it looks up every view field that the calls after it
        // rely on.
        initViews();
        setupLicenseButtons();
        updateTrackingViews();
        AppInitializer.initialize();
        // Asynchronous: the profile image and the contact field are filled in when the server
        // replies.
        loadContactPhoto();

        SharedPreferences drawerPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read from default shared preferences; false when the key was never written.
        drawerLearned = drawerPrefs.getBoolean("navigation_drawer_learned", false);

        // Restores only the drawer position; the selected tab is chosen again by setupTabs.
        if (savedInstanceState != null) {
            selectedDrawerPosition = savedInstanceState.getInt("selected_navigation_drawer_group_position");
            restoredState = true;
        }

        // Assigned before setupTabs, which attaches the adapter and the tab layout to it.
        viewPager = findViewById(R.id.pager);

        setupTabs();
        setupMenu();
        try {
            // initViews, called above, resets confirmAlarms to true, so this override has to stay
            // after it or button-triggered alarms would show the confirmation dialog again.
            // As for the launch intent, a recreation with saved state doesn't send the alarm again.
            if (savedInstanceState == null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("EXTRA_FROM_BUTTON", false)) {
                confirmAlarms = false;
                // Only BUTTON_A, BUTTON_C and BUTTON_D start an alarm; any other action does
                // nothing. Each onAlarm method can still require device confirmation when PIN
                // protection applies.
                if (Session.getAction().equals(AlarmTypes.BUTTON_A)) {
                    onAlarmA();
                } else if (Session.getAction().equals(AlarmTypes.BUTTON_C)) {
                    onAlarmC();
                } else if (Session.getAction().equals(AlarmTypes.BUTTON_D)) {
                    onAlarmD();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Schedules a broadcast to BTAlarmReceiver that first fires one second from now and then
        // repeats every 900 s (15 minutes). RTC_WAKEUP wakes the device for it. FLAG_IMMUTABLE
        // gives the PendingIntent the mutability flag that recent Android versions require.
        AlarmManager alarmMgr2 = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent alarmIntent2 = PendingIntent.getBroadcast(this, 0,
                new Intent(this, BTAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);

        alarmMgr2.setRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 1000,
                TimeUnit.SECONDS.toMillis(900),
                alarmIntent2);

        // A separate queue on the same alarm handler path, owned by the receiver created below for
        // location provider changes.
        long id = PacketQueueManager.getInstance().createQueue(new HybridSendTask("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true)));
        locationProviderReceiver = LocationProviderIntentReceiver.create(id);
        registerReceiver(locationProviderReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // Shared helper instance, started once per creation.
        notificationHelper = NotificationHelper.getInstance(this);
        notificationHelper.start();

        // Same push_action routing as onNewIntent. SURVEY, INBOX_MESSAGE, START_CHAT and
        // EVENT_IM_HERE each open their fragment in the function container; any other value is
        // ignored.
        try {
            if (getIntent().getExtras() != null &&
                    getIntent().hasExtra("push_action")) {
                String pushAction = getIntent().getStringExtra("push_action");
                Fragment fragment = null;

                switch (pushAction) {
                    case "SURVEY":
                        fragment = new PollsFragment();
                        break;
                    case "INBOX_MESSAGE":
                        fragment = new InboxFragment();
                        break;
                    case "START_CHAT":
                        fragment = new ChatListFragment();
                        break;
                    case "EVENT_IM_HERE":
                        fragment = new EventosEstoyAquiFragment();
                        break;
                    default:
                        break;
                }

                if (fragment != null) {
                    showPushFragment(fragment);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void refreshTrackingState() {
        TrackingPrefs.getTrackingState();
    }

    /**
     * Reloads distance, state and hide mode from TrackingPrefs and redraws the icons. With state
     * 2, the distance picks the icon: 400 gives the short one, 1000 the medium one, 2000 the long
     * one. Called from onCreate, onResume and the notification receiver, so the listeners below
     * are replaced on every call.
     */
    public void updateTrackingViews() {
        trackingDistance = TrackingPrefs.getTrackingDistance();
        trackingState = TrackingPrefs.getTrackingState();
        hideMode = TrackingPrefs.isHideModeEnabled();
        updateHideModeIcon();
        if (trackingState == 2) {
            if (trackingDistance <= 500)
                trackingDistanceIcon.setImageResource(R.drawable.ic_distancia_corta);
            else if (trackingDistance <= 1500)
                trackingDistanceIcon.setImageResource(R.drawable.ic_distancia_media);
            else
                trackingDistanceIcon.setImageResource(R.drawable.ic_distancia_larga);
            trackingIcon.setVisibility(View.VISIBLE);
            trackingDistanceIcon.setVisibility(View.VISIBLE);
            // A long press records activity time. Tracking mode 0 hides the hide-mode option,
            // turns hide mode off and asks for one immediate location update; any other mode shows
            // the options panel with the hide option.
            trackingIcon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RenvaTroApplication.getInstance().setLastEventTime(System.currentTimeMillis());
                    if (RenvaTroApplication.getReaderConfig().getTrackingMode() == 0) {
                        findViewById(R.id.llTrackOptHide).setVisibility(View.GONE);
                        TrackingPrefs.setHideMode(false);
                        requestLocationUpdate();
                    } else {
                        findViewById(R.id.llTrackOptHide).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutTrackingOptions).setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            });

        } else {
            trackingIcon.setVisibility(View.GONE);
            trackingDistanceIcon.setVisibility(View.GONE);
        }

        // Tapping the options backdrop closes the panel without changing anything.
        findViewById(R.id.layoutTrackingOptions).setOnClickListener(view -> onTrackingOptionsClick(view));

        // A tap on the side menu's own background closes it.
        sideMenu.setOnClickListener(view -> onSideMenuClick(view));

        findViewById(R.id.btnHideMode).setOnClickListener(view -> onHideModeClick(view));

        findViewById(R.id.btnUpdatePos).setOnClickListener(view -> onUpdatePositionClick(view));
    }

    /**
     * Queues a one-off location send and closes the options panel.
     */
    private void onUpdatePositionClick(View view) {
        requestLocationUpdate();
        findViewById(R.id.layoutTrackingOptions).setVisibility(View.GONE);
    }

    private void onTrackingOptionsClick(View view) {
        findViewById(R.id.layoutTrackingOptions).setVisibility(View.GONE);
    }

    private void onSideMenuClick(View view) {
        sideMenu.setVisibility(View.GONE);
    }

    /**
     * Flips hide mode, persists it, closes the panel, then syncs the switch and the icon, so the
     * stored value and the visible state match.
     */
    private void onHideModeClick(View view) {
        hideMode = !hideMode;
        TrackingPrefs.setHideMode(hideMode);
        findViewById(R.id.layoutTrackingOptions).setVisibility(View.GONE);
        updateHideModeIcon();
    }

    /**
     * Keeps the switch's checked state and the tracking icon in step with hideMode.
     */
    private void updateHideModeIcon() {
        int iconState;
        if (hideMode) {
            ((SwitchCompat) findViewById(R.id.btnHideMode)).setChecked(true);
            iconState = R.drawable.tracking_hide_on;
        } else {
            ((SwitchCompat) findViewById(R.id.btnHideMode)).setChecked(false);
            iconState = R.drawable.tracking_hide_off;
        }
        trackingIcon.setImageResource(iconState);
    }

    /**
     * These buttons belong to the license terms panel that checkLicense shows.
     */
    private void setupLicenseButtons() {
        findViewById(R.id.btnOk).setOnClickListener(view -> onLicenseAccepted(view));
        findViewById(R.id.btn_cancel).setOnClickListener(view -> onLicenseCancelClick(view));
    }

    /**
     * Asks the application's LocationManager whether the GPS provider in particular is enabled;
     * network location alone reads as disabled.
     */
    private boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) RenvaTroApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Only intents carrying alarm_to_send start anything. The in-progress flag is set before
     * sending, so a second intent that arrives while the flag is true is ignored. A missing
     * no_countdown extra counts as false.
     */
    void handleAlarmIntent(Intent intent) {
        if (intent.getExtras() != null && intent.getExtras().getString("alarm_to_send") != null) {
            if (!RenvaTroApplication.getInstance().isAlarmInProgress()) {
                RenvaTroApplication.getInstance().setAlarmInProgress(true);
                sendAlarm(intent.getExtras().getString("alarm_to_send"), intent.getExtras().containsKey("no_countdown") ? intent.getExtras().getBoolean("no_countdown") : false);
            }
        }
    }

    /**
     * Routes by type. A skips confirmation and goes straight to the map when noCountDown is set,
     * otherwise it takes onAlarmA's route. B goes straight to map B, or else shows a countdown. C
     * and D always take their onAlarm routes and ignore noCountDown. An unknown type does nothing.
     */
    void sendAlarm(String type, boolean noCountDown) {
        if (type.equals(AlarmTypes.ALARM_A)) {
            if (noCountDown)
                openAlarmMap(type);
            else
                onAlarmA();
        } else if (type.equals(AlarmTypes.ALARM_B)) {
            if (noCountDown)
                openAlarmMapB("");
            else {
                countdownDialog = new AlarmCountdownDialog(HomeActivity.this, null);
                countdownDialog.show();
            }
        } else if (type.equals(AlarmTypes.ALARM_C)) {
            onAlarmC();
        } else if (type.equals(AlarmTypes.ALARM_D)) {
            onAlarmD();
        }
    }

    /**
     * Called from onResume. While a panic alarm is running, it brings the map activity forward
     * with the A alarm and cancel codes, so returning to home leads back to the live alarm.
     */
    private void openPendingAlarm() {
        if (AlarmGate.isPanicAlarmRunning()) {
            Intent mapIntent = new Intent(RenvaTroApplication.getInstance(), MapAlarmsActivity.class);
            mapIntent.putExtra("code", RenvaTroApplication.getReaderConfig().getSosAlarmCode());
            mapIntent.putExtra("cancelCode", RenvaTroApplication.getReaderConfig().getSosCancelAlarmCode());
            mapIntent.putExtra("alarm", AlarmTypes.ALARM_A);
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(mapIntent);
        }
    }

    /**
     * Only a true answer sends the rejection; false leaves the terms panel shown.
     */
    private void onLicenseRejectConfirmed(Object object) {
        if ((Boolean) object) {
            sendLicenseRejected();
        }

    }

    /**
     * Fetches up to 1000 account rows, filtered by group id and account id; the JSON filter goes
     * through Uri.encode because it holds quotes and brackets. The reply is scanned for the row
     * whose IMEI matches this device. That row becomes the contact, supplies the user id, and its
     * photo is loaded into the side menu.
     */
    private void loadContactPhoto() {
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + port;

        String query = "/rest/search/smartpaniccuenta?limit=1000&filter=" + Uri.encode("[{\"property\":\"GrupoId\",\"value\":" + RenvaTroApplication.getReaderConfig().getGrupoId() + "},{\"property\":\"CuentaId\",\"value\":" + RenvaTroApplication.getReaderConfig().getAccountId() + "}]");

        url += query + QueryBuilder.build(false);

        HttpRequest request = new HttpRequest(url, new RequestCallback() {
            @Override
            public void onResult(boolean success, String response) {
                ContactPhoto photo = null;

                // The do/while(false) lets each failure break straight out to the final step,
                // where a null photo leaves the placeholder in place.
                do {
                    if (success) {
                        try {

                            JSONArray array = new JSONObject(response).getJSONArray("rows");
                            for (int i = 0; i < array.length(); i++) {
                                // contact is set only to the row whose device id matches; it stays
                                // null until then, and buildPhotoFileName and linkProfilePhoto both
                                // read it.
                                Contact row = new Contact();
                                if (row.parseJson(array.getJSONObject(i)) && row.getImei().equals(RenvaTroApplication.getConfig().getImei())) {
                                    contact = row;
                                    photo = new ContactPhoto(contact);
                                    break;
                                }
                            }
                            // The user id is only stored when this device's contact was found
                            if (photo == null) {
                                break;
                            }

                        } catch (Exception e) {
                            break;
                        }

                        // A failure reading the user id is swallowed, so the photo still loads.
                        try {
                            RenvaTroApplication.currentUserId = String.valueOf(contact.getUsuiId());
                        } catch (Exception e) {
                        }

                    }
                } while (false);

                // Caching is off in both memory and network, so a photo that was just replaced is
                // fetched fresh and not taken from Picasso's cache.
                if (photo != null) {
                    Picasso.with(HomeActivity.this)
                            .load(AppIdentity.getPhotoUrl(photo))
                            .placeholder(R.drawable.icon_perfil)
                            .error(R.drawable.icon_perfil)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .into(profileImage);
                }
            }
        }, RequestMode.HYBRID);

        request.execute();

    }

    /**
     * Sends the license-rejection event ("CLNA") on the alarm queue created in onCreate. The
     * success and failure callbacks hide the progress view and log out; onSmsSent passes the
     * SMS chunks to the session's SMS queue instead. The battery level is rounded to a whole
     * number.
     */
    private void sendLicenseRejected() {
        // A fresh packet id from the application for each send.
        final int packetId = RenvaTroApplication.getInstance().nextPacketId();
        findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
        final EventPacket packet = new EventPacket(
                new PushCallback() {
                    @Override
                    public void onSmsSent(List<String> pictures, String message) {
                        RenvaTroApplication.getInstance().getSmsQueue().addSmsList(pictures, message, true);
                    }

                    @Override
                    public void onSuccess(String pictures, long messageId, String message) {
                        findViewById(R.id.llProgress).setVisibility(View.GONE);
                        endSession();
                    }

                    @Override
                    public void onFailure(String pictures, long messageId) {
                        findViewById(R.id.llProgress).setVisibility(View.GONE);
                        endSession();
                    }
                }, new Date().getTime(), AlarmTypes.EVENT_LICENSE, packetId, 0, "CLNA", AppUtils.getImei(this), "0", "0", "0", "NULL", Math.round(AppUtils.getBatteryLevel(this)), 0, "", "", "", "", "", ", sV");

        PacketQueueManager.getInstance().sendPacket(packet, alarmQueueId);
    }

    /**
     * Clears the session and the stored license, then broadcasts NAK. With the stored license
     * cleared, the next checkLicense call shows the terms again. Home's own: the screens it hosts
     * reach BaseActivity's logout, which sends no NAK.
     */
    private void endSession() {
        RenvaTroApplication.getInstance().clearAllConnectionData();

        LicenseStore.clear();

        Intent broadcastIntent = new Intent("com.renvatro.android.AlertaDelta2.NAK_BROADCAST");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Looks up every view used later and wires the menu button by layout variant. It also resets
     * confirmAlarms to true, which is why onCreate's button override has to come after it.
     */
    protected void initViews() {
        customLayoutId = getString(R.string.id_custom);
        notificationCenterIcon = findViewById(R.id.imgNotifCenter);
        tabLayout = findViewById(R.id.sliding_tabs);
        confirmAlarms = true;
        menuButton = findViewById(R.id.button_nav_view);
        titleText = findViewById(R.id.tvTitle);
        trackingIcon = findViewById(R.id.ivTracking);
        trackingDistanceIcon = findViewById(R.id.ivTrackingDistance);
        bluetoothIcon = findViewById(R.id.ivBluetooth);
        notifCenterItem = findViewById(R.id.llNotifCenter);
        additionalMenuLayout = findViewById(R.id.llAditionalMenuItems);
        technicalServiceLayout = findViewById(R.id.llServicioTecnico);
        commandsLayout = findViewById(R.id.llComandos);
        configLayout = findViewById(R.id.llConfig);
        additionalFunctionText = findViewById(R.id.tvAditionalMainFunction);
        additionalFunctionIcon = findViewById(R.id.ivAdditionalMainFunction);
        technicalServiceText = findViewById(R.id.tvServicioTecnico);
        commandsText = findViewById(R.id.tvComandos);
        sideMenu = findViewById(R.id.llMenuH);
        functionsContainer = findViewById(R.id.flFunciones);
        closeMenuButton = findViewById(R.id.btnCerrar);
        profileImage = findViewById(R.id.ivImage);
        nameText = findViewById(R.id.tvName);
        phoneText = findViewById(R.id.tvTel);

        // Name and phone come from the server config as it stands at creation; nothing here
        // refreshes them later.
        nameText.setText(RenvaTroApplication.getServerConfig().getName());
        phoneText.setText(RenvaTroApplication.getServerConfig().getPhone());

        // Any customLayoutId other than "0" or "1" leaves the menu button without a click
        // listener.
        if (customLayoutId.equals("0")) {
            menuButton.setOnClickListener(view -> onMenuButtonClick(view));
        } else if (customLayoutId.equals("1")) {
            tabLayout.setVisibility(View.GONE);
            ImageView footer = findViewById(R.id.footer_custom);
            footer.setVisibility(View.VISIBLE);
            footer.setBackgroundColor(Color.WHITE);
            menuButton.setPadding(25, 25, 25, 25);
            menuButton.setOnClickListener(view -> onCustomMenuClick(view));
        }

        profileImage.setOnClickListener(view -> onProfileImageClick(view));

    }

    /**
     * The title is saved only while the pager is showing, so closing a function screen restores a
     * tab title and not the title of another function screen.
     */
    private void onMenuButtonClick(View view) {
        sideMenu.setVisibility(View.VISIBLE);
        if (!functionsContainer.isShown()) {
            previousTitle = titleText.getText().toString();
        }
    }

    private void onCustomMenuClick(View view) {
        openSettings();
    }

    private void onProfileImageClick(View view) {
        showImagePicker();
    }

    /**
     * The dialog reports a choice as an int: 0 picks from the gallery, 1 takes a camera photo, and
     * any other value is ignored.
     */
    public void showImagePicker() {
        ImagePickerDialog imagePickerDialog = new ImagePickerDialog(this,
                value -> onImagePickerResult(value)
        );
        imagePickerDialog.show();

    }

    private void onImagePickerResult(Object object) {
        final int type = (int) object;
        switch (type) {
            case 0:
                pickProfilePhoto();
                break;

            case 1:
                takeProfilePhoto();
                break;
        }
    }

    /**
     * Once dismissed, the battery prompt is not offered again for this instance.
     */
    private boolean shouldAskBatteryOptimization() {
        return PermissionUtils.isBatteryOptimizationRequired(this) && !batteryDialogDismissed;
    }

    /**
     * Nearby-devices permission exists only from API 31, so older devices never get this prompt.
     */
    private boolean shouldAskNearbyPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !PermissionUtils.isNearbyPermissionGranted(this);
    }

    /**
     * Runs on every resume and asks for at most one thing at a time, in this order: notifications,
     * then nearby devices, then battery optimization. Cancelling one dialog moves on to the next,
     * so a user who cancels each one sees each in turn. With nothing left to ask, the last
     * permission dialog is dismissed.
     */
    private void checkPermissions() {
        // Any non-zero state from PermissionUtils counts as still needing the notification prompt.
        if (PermissionUtils.getNotificationPermissionState(this) != 0) {
            showNotificationPermissionDialog();

        } else if (shouldAskNearbyPermission()) {
            showNearbyDialog();

        } else if (shouldAskBatteryOptimization()) {
            showBatteryDialog();

        } else if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
    }

    private void showNotificationPermissionDialog() {
        permissionDialog = CustomDialog.showDialog(this,
                null,
                getResources().getString(R.string.permissions_notifications),
                false,
                getResources().getString(R.string.accept),
                value -> onNotificationDialogResult(value)
        );
        permissionDialog.setOnCancelListener(di -> onNotificationDialogCancel(di));
        permissionDialog.show();
    }

    private void showNearbyDialog() {
        // The Kotlin dialog's callback is a Kotlin function type, which is why the handler below
        // returns kotlin.Unit.
        permissionDialog = LocationPermissionDialog.Companion.show(this,
                granted -> onNearbyDialogResult(granted));
        permissionDialog.setOnCancelListener(di -> onNearbyDialogCancel(di));
        permissionDialog.show();
    }

    /**
     * Granting requests the permission. Declining moves straight on to the battery prompt when
     * that is still due.
     */
    private kotlin.Unit onNearbyDialogResult(Boolean granted) {
        if (granted) {
            PermissionUtils.requestNearbyPermission(this);
        } else if (shouldAskBatteryOptimization()) {
            showBatteryDialog();
        }
        return null;

    }

    /**
     * Unlike the notification prompt, this dialog passes true as its fourth argument, and its
     * answer sets batteryDialogDismissed when it is not an acceptance.
     */
    private void showBatteryDialog() {
        permissionDialog = CustomDialog.showDialog(this,
                null,
                getResources().getString(R.string.permissions_battery),
                true,
                getResources().getString(R.string.accept),
                value -> onBatteryDialogResult(value)
        );
        permissionDialog.setOnCancelListener(di -> onBatteryDialogCancel(di));
        permissionDialog.show();

    }

    /**
     * Shown after the storage permission is denied; its action opens this app's system settings
     * page.
     */
    private void showPermissionDeniedSnackbar() {
        View.OnClickListener listener = view -> openAppSettings(view);
        showSnackbar(R.string.permission_denied_explanation, R.string.settings, listener);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK opens the settings page as a separate task.
     */
    private void openAppSettings(View view) {
        // Build intent that displays the App settings screen.
        Intent intent = new Intent();
        intent.setAction(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package",
                "com.renvatro.android.AlertaDelta2", null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showSnackbar(int mainTextStringId, int actionStringId, View.OnClickListener listener) {
        Snackbar.make(
                        findViewById(android.R.id.content),
                        getResources().getString(mainTextStringId),
                        Snackbar.LENGTH_LONG)
                .setAction(getString(actionStringId), listener).show();
    }

    /**
     * Acts only when some app can handle image capture; otherwise the tap does nothing. The photo
     * is written to a file shared through the FileProvider authority, and the result comes back
     * under request code 1235.
     */
    private void takeProfilePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;

            try {
                // A null contact (account not loaded yet) or no external files directory throws
                // here; photoFile stays null and the error toast is shown.
                photoFile = createProfilePhotoFile();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }

            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.renvatro.android.AlertaDelta2.provider",
                        photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, 1235);
            } else {
                Toast.makeText(this, getString(R.string.error_uploading_picture), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Ensures the SmartPanics folder exists and returns a new file in it. As side effects it sets
     * profilePhotoName and profilePhotoPath, which showProfilePhoto, uploadProfilePhoto and
     * linkProfilePhoto then read.
     */
    private File createProfilePhotoFile() {
        String imagePath = Environment.getExternalStorageDirectory().toString() + "/SmartPanics/";

        // The app-specific external files directory needs no storage permission. mkdir creates
        // only the last folder level, which is enough because this directory already exists.
        imagePath = RenvaTroApplication.getInstance().getExternalFilesDir(null).toString() + "/SmartPanics/";
        File file = new File(imagePath);

        if (!file.exists()) {
            file.mkdir();
        }

        profilePhotoName = buildPhotoFileName();
        File image = new File(file, profilePhotoName);
        profilePhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Before API 33 the gallery picker needs READ_EXTERNAL_STORAGE. When it is missing, the
     * permission is requested under code 1987, and onRequestPermissionsResult calls this method
     * again once it is granted.
     */
    public void pickProfilePhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 1889);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1987);
        }
    }

    /**
     * Resolves a picked content URI to a file path through the MediaStore DATA column and reads
     * the first row. A null cursor or an empty result throws, and the caller in onActivityResult
     * catches that and shows the upload error toast.
     */
    public String getRealPath(Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            res = cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Copies the whole source file into a new profile photo file with a single channel transfer.
     * Because createProfilePhotoFile runs here, profilePhotoPath points at the copy afterwards.
     */
    public void copyFile(String pathToOurFile) throws IOException {
        FileInputStream in = new FileInputStream(new File(pathToOurFile));
        FileOutputStream out = new FileOutputStream(createProfilePhotoFile());

        FileChannel inChannel = in.getChannel();
        FileChannel outChannel = out.getChannel();

        inChannel.transferTo(0, inChannel.size(), outChannel);
        in.close();
        out.close();
    }

    /**
     * Builds the adapter, binds the tab strip to the pager and installs the title logic. It then
     * gives each tab its icon, disables tabs the adapter marks as disabled, selects the first
     * enabled tab and hides tabs with an empty title.
     */
    private void setupTabs() {
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), this);
        viewPager.setListTabsEnabled(pagerAdapter.isListTabsEnabled());
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab always brings the pager back and closes any side menu or
                // function screen.
                if (sideMenu.isShown() || functionsContainer.isShown()) {
                    sideMenu.setVisibility(View.GONE);
                    functionsContainer.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                }
                // Clears the whole back stack, so a function screen opened with addToBackStack
                // does not come back on the next back press.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                // Adapter titles are matched against upper-cased string resources. A configured
                // main-function name replaces the default title when it is non-empty. When the
                // function is missing, indexOf gives -1, get(-1) throws, and the catch falls back
                // to the translated resource.
                CharSequence pageTitle = pagerAdapter.getPageTitle(tab.getPosition());
                String alertTrack;
                if (getString(R.string.my_alarms).toUpperCase().equals(pageTitle)) {
                    try {
                        MainFunction mainFunction = new MainFunction("FuncMisAlarmas");
                        alertTrack = RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().get(RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().indexOf(mainFunction)).getName();
                        if (alertTrack.length() > 0)
                            titleText.setText(alertTrack);
                        else
                            titleText.setText(ResourceText.translate(getString(R.string.my_alarms)));
                    } catch (Exception e) {
                        Log.w("AlarmasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleText.setText(ResourceText.translate(getString(R.string.my_alarms)));
                    }
                } else if (getString(R.string.utilities).toUpperCase().equals(pageTitle)) {
                    // When btnExtras is 1, the configured utilities title is used as it is, even
                    // when empty; any other value uses the translated resource.
                    if (SessionManager.getBtnExtras() == 1) {
                        alertTrack = RenvaTroApplication.getLoginResponse().getConfig().getUtilitiesTitle();
                        titleText.setText(alertTrack);
                    } else {
                        titleText.setText(ResourceText.translate(getString(R.string.utilities)));
                    }
                } else if (getString(R.string.my_vehicles).toUpperCase().equals(pageTitle)) {
                    try {
                        MainFunction mainFunction = new MainFunction("FuncMisMoviles");
                        alertTrack = RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().get(RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().indexOf(mainFunction)).getName();
                        if (alertTrack.length() > 0)
                            titleText.setText(alertTrack);
                        else
                            titleText.setText(ResourceText.translate(getString(R.string.my_vehicles)));
                    } catch (Exception e) {
                        Log.w("MovilesFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleText.setText(ResourceText.translate(getString(R.string.my_vehicles)));
                    }
                } else if (getString(R.string.groups).toUpperCase().equals(pageTitle)) {
                    try {
                        MainFunction mainFunction = new MainFunction("FuncMiGrupo");
                        alertTrack = RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().get(RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().indexOf(mainFunction)).getName();
                        if (alertTrack.length() > 0)
                            titleText.setText(alertTrack);
                        else
                            titleText.setText(ResourceText.translate(getString(R.string.my_group)));
                    } catch (Exception e) {
                        Log.w("GrupoFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleText.setText(ResourceText.translate(getString(R.string.my_group)));
                    }
                } else if (getString(R.string.accounts).toUpperCase().equals(pageTitle)) {
                    try {
                        MainFunction mainFunction = new MainFunction("FuncMisCuentas");
                        alertTrack = RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().get(RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().indexOf(mainFunction)).getName();
                        if (alertTrack.length() > 0)
                            titleText.setText(alertTrack);
                        else
                            titleText.setText(ResourceText.translate(getString(R.string.accounts)));
                    } catch (Exception e) {
                        Log.w("CuentasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleText.setText(ResourceText.translate(getString(R.string.accounts)));
                    }
                } else if (getString(R.string.videos_android).toUpperCase().equals(pageTitle)) {
                    try {
                        MainFunction mainFunction = new MainFunction("FuncMisCamaras");
                        alertTrack = RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().get(RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().indexOf(mainFunction)).getName();
                        if (alertTrack.length() > 0)
                            titleText.setText(alertTrack);
                        else
                            titleText.setText(ResourceText.translate(getString(R.string.videos_android)));
                    } catch (Exception e) {
                        Log.w("CamarasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleText.setText(ResourceText.translate(getString(R.string.videos_android)));
                    }
                } else if (getString(R.string.my_Environment).toUpperCase().equals(pageTitle)) {
                    try {
                        MainFunction mainFunction = new MainFunction("FuncMiEntorno");
                        alertTrack = RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().get(RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().indexOf(mainFunction)).getName();
                        if (alertTrack.length() > 0)
                            titleText.setText(alertTrack);
                        else
                            titleText.setText(ResourceText.translate(getString(R.string.my_Environment)));
                    } catch (Exception e) {
                        Log.w("MiEntornoFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleText.setText(ResourceText.translate(getString(R.string.my_Environment)));
                    }
                }
            }

            // Leaving the utilities tab calls AlertsFragment.showAlertList, so that tab shows its
            // list view when it is selected again.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                CharSequence pageTitle = pagerAdapter.getPageTitle(tab.getPosition());
                if (getString(R.string.utilities).toUpperCase().equals(pageTitle)) {
                    AlertsFragment.showAlertList();
                }
            }

            // Reselecting tab 0 shows the "app not available" message (when configured), then does
            // the same reset as onTabSelected and sets the title through getTabTitle.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    // Skipped while finishing; a BadTokenException from a window that is already
                    // gone is logged and ignored.
                    if (!isFinishing()) {
                        try {
                            showAppNotAvailableDialog();
                        } catch (WindowManager.BadTokenException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (sideMenu.isShown() || functionsContainer.isShown()) {
                    sideMenu.setVisibility(View.GONE);
                    functionsContainer.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                }
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                CharSequence pageTitle = pagerAdapter.getPageTitle(tab.getPosition());
                titleText.setText(getTabTitle(pageTitle.toString()));
            }
        });

        // Trace with tabs whose enabled flags are [false, true, true]: tab 0 cannot be clicked,
        // tab 1 is selected and sets the flag, and tab 2 only gets its icon and state.
        boolean selectedTabnabled = false;
        // The first child of TabLayout is the strip that holds one view per tab, so its child i is
        // tab i's view.
        final ViewGroup tabs = (LinearLayout) tabLayout.getChildAt(0);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setIcon(pagerAdapter.getTabIcon(i));
            tabs.getChildAt(i).setClickable(pagerAdapter.isTabEnabled(i));
            tabs.getChildAt(i).setEnabled(pagerAdapter.isTabEnabled(i));
            if (pagerAdapter.isTabEnabled(i) && !selectedTabnabled) {
                tab.select();
                selectedTabnabled = true;
            }

            if (pagerAdapter.getPageTitle(i).equals("")) {
                tabs.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same title rules as onTabSelected, but the title is returned instead of set, for reselection
     * and for the side menu's additional item. An unmatched title returns "".
     */
    private String getTabTitle(String pageTitle) {
        String alertTrack;
        if (getString(R.string.my_alarms).toUpperCase().equals(pageTitle)) {
            try {
                MainFunction mainFunction = new MainFunction("FuncMisAlarmas");
                alertTrack = RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().get(RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().indexOf(mainFunction)).getName();
                if (alertTrack.length() > 0)
                    return alertTrack;
                else
                    return ResourceText.translate(getString(R.string.my_alarms));
            } catch (Exception e) {
                Log.w("AlarmasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                return ResourceText.translate(getString(R.string.my_alarms));
            }
        } else if (getString(R.string.utilities).toUpperCase().equals(pageTitle)) {
            if (SessionManager.getBtnExtras() == 1) {
                alertTrack = RenvaTroApplication.getLoginResponse().getConfig().getUtilitiesTitle();
                return alertTrack;
            } else {
                return ResourceText.translate(getString(R.string.utilities));

            }
        } else if (getString(R.string.my_vehicles).toUpperCase().equals(pageTitle)) {
            try {
                MainFunction mainFunction = new MainFunction("FuncMisMoviles");
                alertTrack = RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().get(RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().indexOf(mainFunction)).getName();
                if (alertTrack.length() > 0)
                    return alertTrack;
                else
                    return ResourceText.translate(getString(R.string.my_vehicles));
            } catch (Exception e) {
                Log.w("MovilesFragment", "No tiene funciones principales, no puedo setear el nombre.");
                return ResourceText.translate(getString(R.string.my_vehicles));
            }
        } else if (getString(R.string.groups).toUpperCase().equals(pageTitle)) {
            try {
                MainFunction mainFunction = new MainFunction("FuncMiGrupo");
                alertTrack = RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().get(RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().indexOf(mainFunction)).getName();
                if (alertTrack.length() > 0)
                    return alertTrack;
                else
                    return ResourceText.translate(getString(R.string.my_group));
            } catch (Exception e) {
                Log.w("GrupoFragment", "No tiene funciones principales, no puedo setear el nombre.");
                return ResourceText.translate(getString(R.string.my_group));
            }

        } else if (getString(R.string.accounts).toUpperCase().equals(pageTitle)) {
            try {
                MainFunction mainFunction = new MainFunction("FuncMisCuentas");
                alertTrack = RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().get(RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().indexOf(mainFunction)).getName();
                if (alertTrack.length() > 0)
                    return alertTrack;
                else
                    return ResourceText.translate(getString(R.string.accounts));
            } catch (Exception e) {
                Log.w("CuentasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                return ResourceText.translate(getString(R.string.accounts));
            }
        } else if (getString(R.string.videos_android).toUpperCase().equals(pageTitle)) {
            try {
                MainFunction mainFunction = new MainFunction("FuncMisCamaras");
                alertTrack = RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().get(RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().indexOf(mainFunction)).getName();
                if (alertTrack.length() > 0)
                    return alertTrack;
                else
                    return ResourceText.translate(getString(R.string.videos_android));
            } catch (Exception e) {
                Log.w("CamarasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                return ResourceText.translate(getString(R.string.videos_android));
            }
        } else if (getString(R.string.my_Environment).toUpperCase().equals(pageTitle)) {
            try {
                MainFunction mainFunction = new MainFunction("FuncMiEntorno");
                alertTrack = RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().get(RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().indexOf(mainFunction)).getName();
                if (alertTrack.length() > 0)
                    return alertTrack;
                else
                    return ResourceText.translate(getString(R.string.my_Environment));
            } catch (Exception e) {
                Log.w("MiEntornoFragment", "No tiene funciones principales, no puedo setear el nombre.");
                return ResourceText.translate(getString(R.string.my_Environment));
            }
        }
        return "";
    }

    /**
     * Uses the account user id and the user id joined with an underscore; for example, ids "12"
     * and "34" give 12_34.jpg. If either id is empty, a random UUID name is used. A null contact
     * makes this throw.
     */
    private String buildPhotoFileName() {
        String fileName = "";
        if (contact.getUsuiIdCuenta().isEmpty() || contact.getUsuiId().isEmpty())
            fileName = UUID.randomUUID().toString() + ".jpg";
        else
            fileName = contact.getUsuiIdCuenta() + "_" + contact.getUsuiId() + ".jpg";
        return fileName;
    }

    /**
     * Logs each key release, then leaves handling to the default.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i("KEY", keyCode + " - " + event);
        return super.onKeyUp(keyCode, event);

    }

    /**
     * Dispatches by request code: 1888 is the alarm photo, 1235 the profile camera photo, and 1889
     * the gallery pick. A camera result other than OK shows the upload error; a cancelled pick or
     * alarm photo is silent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_TAKE_PICTURES && resultCode == RESULT_OK) {
            // Needs at least 14 characters: the first 8 go to the log as the date part and the
            // next 6 as the time part.
            String timestamp = AppUtils.getTimestamp();
            String date = timestamp.substring(0, 8);
            String time = timestamp.substring(8, 14);
            new DebugLogger().logEvent(AlarmTypes.ALARM_B, date, time, "PICTURE TAKEN: " + alarmPhotoPath, RenvaTroApplication.getServerConfig().getName(), "");
            sendAlarmPhoto();

        } else if (requestCode == 1235 && resultCode == RESULT_OK) {

            // The camera wrote into the file made by createProfilePhotoFile, so profilePhotoPath
            // already points at the new photo.
            showProfilePhoto();

            uploadProfilePhoto(profilePhotoPath);

        } else if (requestCode == 1889 && resultCode == RESULT_OK) {
            // A pick that returns no data is dropped without any message.
            if (data == null) {
                return;
            }
            // Copies the picked image into the app's picture directory
            try {
                String path = getRealPath(data.getData());
                copyFile(path);
                showProfilePhoto();
                uploadProfilePhoto(profilePhotoPath);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.error_uploading_picture), Toast.LENGTH_SHORT).show();
            }

        } else {

            if (requestCode == 1235) {
                Toast.makeText(this, getString(R.string.error_uploading_picture), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each upload creates a new queue; uploadQueueId holds only the latest, which is the one
     * onDestroy cancels. The server link step runs from onSuccess, while onSmsSent passes the SMS
     * chunks to the session's SMS queue. A failure clears the shown image.
     */
    private void uploadProfilePhoto(String photoPath) {
        String token = RenvaTroApplication.getInstance().getAwccToken();
        String uploadLink = "/rest/upload/new?search=renvatroMiscFile";
        uploadQueueId = PacketQueueManager.getInstance().createQueue(new ServerSendTask(uploadLink, token));

        // The packet uploads the file at photoPath as image/jpeg on the queue just created.
        AlarmRequest packet = new FilePacket(new PushCallback() {
            @Override
            public void onSmsSent(List<String> pictures, String message) {
                RenvaTroApplication.getInstance().getSmsQueue().addSmsList(pictures, message, true);
            }

            @Override
            public void onSuccess(String data, long result, String message) {
                linkProfilePhoto();
            }

            @Override
            public void onFailure(String data, long result) {
                profileImage.setImageBitmap(null);
                Toast.makeText(HomeActivity.this, R.string.error_uploading_picture, Toast.LENGTH_SHORT).show();
            }
        }, photoPath, "image/jpeg");
        Log.d("Photo", photoPath);
        packet.getKey();

        PacketQueueManager.getInstance().sendPacket(packet, uploadQueueId);
    }

    /**
     * Points the user record at the new image name. It builds the user URL from the contact's key,
     * sets the image name on the contact and sends the contact's link JSON. Success shows a toast;
     * failure clears the shown image.
     */
    public void linkProfilePhoto() {
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + port + "/Rest/Usuario/" + contact.getUsuIdKey();

        String query = QueryBuilder.build(true);

        url += query;

        RenvaTroApplication.getInstance().getAwccToken();
        String body = "";
        contact.setUsucImagen(profilePhotoName);

        body = contact.getJsonLinkImageWithUser();

        photoLinkRequest = new JsonUploadRequest(url, "application/json", body, new RequestCallback() {
            @Override
            public void onResult(boolean success, String data) {
                if (success) {
                    Toast.makeText(HomeActivity.this, R.string.ok_uploading_picture, Toast.LENGTH_SHORT).show();
                } else {
                    profileImage.setImageBitmap(null);
                    Toast.makeText(HomeActivity.this, R.string.error_uploading_picture, Toast.LENGTH_SHORT).show();
                }
            }
        }, RequestMode.HYBRID);

        photoLinkRequest.execute();
    }

    /**
     * Clears the back stack first, then shows settings in the function container. When PIN
     * protection is on, the configuration count is 1 and the device is secured, the device
     * confirmation has to pass first; cancelling it leaves the current screen unchanged.
     */
    private void openSettings() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (RenvaTroApplication.getConfig().getPin() != null &&
                RenvaTroApplication.getConfig().getPin().equals("true") &&
                RenvaTroApplication.getInstance().getConfigurationCount() == 1 &&
                SeguridadFragment.DeviceSecurityChecker.isDeviceSecured(this)
        ) {
            ConfirmHelper.requestConfirmation(this, new ConfirmHelper.ConfirmListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    replaceFragment(HomeActivity.this.getSupportFragmentManager(), new SettingsFragment());
                    viewPager.setVisibility(View.GONE);
                    functionsContainer.setVisibility(View.VISIBLE);
                    titleText.setText(ResourceText.translate(getString(R.string.settings)));
                    tabLayout.getTabAt(0);
                }
            });
        } else {
            replaceFragment(this.getSupportFragmentManager(), new SettingsFragment());
            viewPager.setVisibility(View.GONE);
            functionsContainer.setVisibility(View.VISIBLE);
            titleText.setText(ResourceText.translate(getString(R.string.settings)));
            tabLayout.getTabAt(0);
        }
    }

    /**
     * Not added to the back stack: after this, onBackPressed finds an empty stack and closes the
     * container, restoring previousTitle.
     */
    public static void replaceFragment(FragmentManager fm, Fragment fragment) {
        fm.beginTransaction().replace(R.id.flFunciones, fragment).commit();
    }

    /**
     * Added to the back stack, so back pops to the previous function screen instead of closing the
     * container.
     */
    public static void addFragment(FragmentManager fm, Fragment fragment) {
        fm.beginTransaction().replace(R.id.flFunciones, fragment).addToBackStack(null).commit();
    }

    /**
     * Every push type gets the notification center title, whichever fragment it opens.
     */
    private void showPushFragment(Fragment fragment) {
        previousTitle = titleText.getText().toString();
        replaceFragment(getSupportFragmentManager(), fragment);
        viewPager.setVisibility(View.GONE);
        functionsContainer.setVisibility(View.VISIBLE);
        titleText.setText(ResourceText.translate(getString(R.string.notification_center)));
        tabLayout.getTabAt(0);
    }

    /**
     * Formats the current time as yyyyMMddHHmmss in the US locale, so digits stay ASCII, and
     * splits it into an 8-character date part and a 6-character time part for the stop log entry
     * before finishing.
     */
    public void stopApplication() {
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        String date = timestamp.substring(0, 8);
        String time = timestamp.substring(8, 14);
        new DebugLogger().logEvent("Application stop", date, time, "", "", "");
        finish();
    }

    /**
     * Not cancelable by back or by an outside tap. Whatever the dialog reports, openAlarmMapB
     * ignores the value and opens the delayed-alarm map.
     */
    public void showCancelDelayedAlarmDialog() {
        cancelDelayedAlarmDialog = new CancelDelayedAlarmDialog(this, new ResultCallback() {
            @Override
            public void onResult(Object object) {
                openAlarmMapB(object);
            }
        });
        cancelDelayedAlarmDialog.setCanceledOnTouchOutside(false);
        cancelDelayedAlarmDialog.setCancelable(false);
        cancelDelayedAlarmDialog.show();
    }

    /**
     * Logs the tap, then launches the camera only when at least one activity can take a picture.
     * The file is created before the URI is built, because the FileProvider URI is derived from
     * alarmPhotoFile.
     */
    public void takeAlarmPhoto() {
        String timestamp = AppUtils.getTimestamp();
        String date = timestamp.substring(0, 8);
        String time = timestamp.substring(8, 14);
        new DebugLogger().logEvent(AlarmTypes.ALARM_B, date, time, "CLICK TAKE PICTURE", RenvaTroApplication.getServerConfig().getName(), "");
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(cameraIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        if (resInfoList != null && resInfoList.size() > 0) {
            createAlarmPhotoFile();

            Uri uri = FileProvider.getUriForFile(this,
                    "com.renvatro.android.AlertaDelta2.provider",
                    alarmPhotoFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PICTURES);
        }
    }

    /**
     * Names the file from the IMEI, an underscore and a yyyyMMdd_HHmmss timestamp; the timestamp
     * is kept separately for sendAlarmPhoto.
     */
    private void createAlarmPhotoFile() {
        String imagePath = Environment.getExternalStorageDirectory().toString() + "/SmartPanics/";

        imagePath = getApplicationContext().getExternalFilesDir(null).toString() + "/SmartPanics/";

        File file = new File(imagePath);

        if (!file.exists()) {
            file.mkdir();
        }

        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss", new Locale("en_US"));
        String timestamp = s.format(new Date());
        String imei = AppUtils.getImei(this);
        imei += "_";

        alarmPhotoFile = new File(file, imei + timestamp + ".jpg");
        alarmPhotoPath = alarmPhotoFile.getAbsolutePath();
        alarmPhotoTimestamp = timestamp;
    }

    /**
     * A resource value of "not_set" turns this dialog off.
     */
    private void showAppNotAvailableDialog() {
        String message = getString(R.string.text_app_not_available);
        if (!message.contentEquals("not_set")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }

    }

    /**
     * Compares the reader config's address with the server config's address and asks for new
     * server settings when they differ. An address shorter than six characters makes substring
     * throw.
     */
    private void handleLoginResponse(LoginResponse result) {
        // login() has already stored the response and run its steps, or told the user that there
        // is no account and cleared the stored server; only a server change is followed here.
        if (result.getSmartPanic() == null) {
            return;
        }
        String address = RenvaTroApplication.getReaderConfig().getIp().trim();
        String end = address != null ? address.substring(address.length() - 6) : null;
        String port = RenvaTroApplication.getReaderConfig().getPort();

        // A colon within the last six characters, or the text "null" anywhere in the address,
        // shows a login error instead of comparing the servers.
        if (!end.contains(":") && !address.contains("null")) {
            checkServerChange(new ServerAddress(address, port),
                    new ServerAddress(RenvaTroApplication.getServerConfig().getIp(), String.valueOf(RenvaTroApplication.getServerConfig().getPort())));
        } else {
            Toast.makeText(this, getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves to the next step id. Past the end of loaderSteps, nothing more is loaded.
     */
    private void loadNextStep() {
        loaderIndex++;
        if (loaderIndex < loaderSteps.length)
            loadStep(loaderSteps[loaderIndex]);
    }

    /**
     * Two addresses count as the same when their toString forms match; settings are requested from
     * the first one only when they differ.
     */
    private void checkServerChange(ServerAddress current, ServerAddress newServer) {
        if (!current.toString().equals(newServer.toString())) {
            requestServerSettings(current);
        }
    }

    /**
     * On a reply with a non-empty host and port, resets the server config, records the move from
     * the queried server to the new host and port, and reloads configuration. Errors and
     * incomplete replies change nothing.
     */
    private void requestServerSettings(final ServerAddress server) {
        final ResponseCallback<LoginResponse> jsonRequestCallback = new ResponseCallback<LoginResponse>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onSuccess(LoginResponse response) {
                if (response.getSmartPanic() != null && response.getConfig() != null) {
                    String host = response.getSmartPanic().getHost();
                    String port = response.getSmartPanic().getPort();

                    if (host != null && !host.isEmpty() &&
                            port != null && !port.isEmpty()) {
                        RenvaTroApplication.getInstance().resetServerConfig();
                        RenvaTroApplication.getInstance().updateServer(server.getHost(), server.getPort(), host, port);

                        ConfigLoader.reload();
                    }
                }
            }

            @Override
            public void onError(Throwable t) {

            }
        };

        SettingsRequest sRequest = new SettingsRequest(ApiClientFactory.getInstance(), SchedulerProvider.getInstance(), server.getHost(), server.getPort());
        sRequest.setCredentials(new LoginCredentials(RenvaTroApplication.getServerConfig().getUsername(), RenvaTroApplication.getServerConfig().getPassword()));
        sRequest.request(jsonRequestCallback);
    }

    /**
     * Compares the license text stored locally with the one in the login response. When they
     * differ, the terms panel is shown with the given text; when they match, only the time of the
     * check is recorded. The panel is changed on the UI thread.
     */
    private void checkLicense(final String license) {
        Log.d(TAG, "Controlando licencia");
        String prevLicense = LicenseStore.load();
        String newLicense = RenvaTroApplication.getLoginResponse().getConfig().getLicenseText();
        if (!prevLicense.equals(newLicense)) {
            Log.d(TAG, "Licencia cambió, aceptar nueva");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView tvLicense = findViewById(R.id.tvLicense);
                    tvLicense.setText(license);
                    findViewById(R.id.rlTerms).setVisibility(View.VISIBLE);
                }
            });
        } else {
            RenvaTroApplication.getInstance().setLastLicenseCheck(System.currentTimeMillis());
        }

    }

    /**
     * Asks for confirmation first; only a "yes" sends the rejection event.
     */
    private void onLicenseCancelClick(View view) {
        runOnUiThread(() -> showLicenseRejectDialog());
    }

    private void showLicenseRejectDialog() {
        new CustomDialog(this, null, getString(R.string.alert_body_no_accept_license), true, getString(R.string.yes), value -> onLicenseRejectConfirmed(value)).show();
    }

    /**
     * Any true answer opens the system location settings; false dismisses the dialog with no
     * change.
     */
    private void onGpsDialogResult(Object object) {
        if ((Boolean) object) {
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(i);
        }
    }

    /**
     * Storing the current text makes the next checkLicense find a match and skip the terms panel.
     */
    private void onLicenseAccepted(View view) {
        LicenseStore.save(RenvaTroApplication.getLoginResponse().getConfig().getLicenseText());
        RenvaTroApplication.getInstance().setLastLicenseCheck(System.currentTimeMillis());
        findViewById(R.id.rlTerms).setVisibility(View.GONE);
    }

    /**
     * The answer value is ignored: any result goes straight to the system notification permission
     * request.
     */
    private void onNotificationDialogResult(Object object) {
        PermissionUtils.requestNotificationPermission(this, null);

    }

    private void onNotificationDialogCancel(DialogInterface dialog) {
        if (shouldAskNearbyPermission()) {
            showNearbyDialog();
        }
    }

    /**
     * Cancelling counts as dismissal, so the battery prompt is not asked again for this instance.
     */
    private void onBatteryDialogCancel(DialogInterface dialog) {
        batteryDialogDismissed = true;
    }

    /**
     * Only an explicit true requests the exemption; null or false marks the prompt as dismissed.
     */
    private void onBatteryDialogResult(Object object) {
        if (object != null && (boolean) object) {
            PermissionUtils.requestBatteryExemption(this);
        } else {
            batteryDialogDismissed = true;
        }
    }

    /**
     * Cancelling the nearby prompt moves on to the battery prompt when that is still due.
     */
    private void onNearbyDialogCancel(DialogInterface dialog) {
        if (shouldAskBatteryOptimization()) {
            showBatteryDialog();
        }
    }

    private void onCloseMenuClick(View view) {
        sideMenu.setVisibility(View.GONE);
    }

    /**
     * Settings may first wait for device confirmation; the menu closes right away either way.
     */
    private void onConfigClick(View view) {
        openSettings();
        sideMenu.setVisibility(View.GONE);
    }

    /**
     * A commands state of 2 ignores the tap, which matches the grey label setupSideMenu gives it.
     * Otherwise the back stack is cleared and the commands screen is shown with the menu's label
     * as the title.
     */
    private void onCommandsClick(View view) {
        if (alarmState.getCommandsState() != 2) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            replaceFragment(getSupportFragmentManager(), new CommandsFragment());
            viewPager.setVisibility(View.GONE);
            functionsContainer.setVisibility(View.VISIBLE);
            titleText.setText(commandsText.getText().toString());
            tabLayout.getTabAt(0);
            sideMenu.setVisibility(View.GONE);
        }
    }

    /**
     * The same rule as commands: state 2 ignores the tap, and any other visible state opens the
     * service request screen.
     */
    private void onTechnicalServiceClick(View view) {
        if (alarmState.getTechnicalServiceState() != 2) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            replaceFragment(getSupportFragmentManager(), new RequestServiceFragment());
            viewPager.setVisibility(View.GONE);
            functionsContainer.setVisibility(View.VISIBLE);
            titleText.setText(ResourceText.translate(getString(R.string.awcc_technical_service)));
            tabLayout.getTabAt(0);
            sideMenu.setVisibility(View.GONE);
        }
    }

    /**
     * A disabled item ignores taps. An enabled one opens the fragment matching its title, with the
     * same title rules as the tabs.
     */
    private void onAdditionalMenuClick(View view) {
        if (additionalMenuItem.isEnabled()) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            replaceFragment(getSupportFragmentManager(), createFragmentForTitle(additionalMenuItem.getTitle()));
            viewPager.setVisibility(View.GONE);
            functionsContainer.setVisibility(View.VISIBLE);
            titleText.setText(getTabTitle(additionalMenuItem.getTitle()));
            tabLayout.getTabAt(0);
            sideMenu.setVisibility(View.GONE);
        }
    }

    private void onNotificationCenterClick(View view) {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        replaceFragment(getSupportFragmentManager(), new NotificationCenterFragment());
        viewPager.setVisibility(View.GONE);
        functionsContainer.setVisibility(View.VISIBLE);
        titleText.setText(ResourceText.translate(getString(R.string.notification_center)));
        tabLayout.getTabAt(0);
        sideMenu.setVisibility(View.GONE);
    }

    /**
     * Acts on the latest instance's icon.
     */
    public static void hideBluetoothIcon() {
        bluetoothIcon.setVisibility(View.GONE);
    }

    /**
     * Switches the pager to the environment tab, located by its icon, and closes any function
     * screen.
     */
    public static void selectEventsTab() {
        viewPager.setCurrentItem(pagerAdapter.getTabPosition(R.drawable.icon_entorno));
        functionsContainer.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Routes push_action exactly as onCreate does, for the case where the activity is already
     * running. setIntent is not called here, so getIntent() keeps returning the earlier intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("PUSH_SERVICE", "onNewIntent");
        try {
            if (intent.getExtras() != null &&
                    intent.hasExtra("push_action")) {
                String pushAction = intent.getStringExtra("push_action");
                Fragment fragment = null;

                switch (pushAction) {
                    case "SURVEY":
                        fragment = new PollsFragment();
                        break;
                    case "INBOX_MESSAGE":
                        fragment = new InboxFragment();
                        break;
                    case "START_CHAT":
                        fragment = new ChatListFragment();
                        break;
                    case "EVENT_IM_HERE":
                        fragment = new EventosEstoyAquiFragment();
                        break;
                    default:
                        break;
                }

                if (fragment != null) {
                    showPushFragment(fragment);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back closes the side menu first. With the pager showing, it exits unless the current tab is
     * GroupsFragment and its child back stack has entries to pop. With a function screen showing
     * and an empty back stack, it returns to the pager and restores previousTitle; with entries,
     * it pops one.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = pagerAdapter.getFragment(viewPager, viewPager.getCurrentItem());
        if (sideMenu.isShown()) {
            sideMenu.setVisibility(View.GONE);
        } else {
            FragmentManager fm;
            if (!functionsContainer.isShown()) {
                if (!(fragment instanceof GroupsFragment)) {
                    stopApplication();
                    return;
                }
                fm = ((GroupsFragment) fragment).getChildFragmentManager();
                if (fm.getBackStackEntryCount() <= 0) {
                    stopApplication();
                    return;
                }
            } else {
                if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                    functionsContainer.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    titleText.setText(previousTitle);
                    return;
                }
                fm = getSupportFragmentManager();
            }
            fm.popBackStack();
        }
    }

    /**
     * Cancels pending profile uploads and the link request, unregisters the receivers, stops the
     * background task, and cancels the stored alarm intent when one was set.
     */
    @Override
    protected void onDestroy() {
        PacketQueueManager.getInstance().cancelAllPackets(uploadQueueId);
        if (photoLinkRequest != null) {
            photoLinkRequest.cancel();
        }
        isRunning = false;
        unregisterReceiver(widgetAlarmReceiver);
        unregisterReceiver(onMyWayReceiver);
        // notificationReceiver is registered in onResume; the other two are registered in
        // onCreate.
        unregisterReceiver(notificationReceiver);

        Stoppable task = backgroundTask;
        if (task != null) {
            task.stop();
        }
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }

        super.onDestroy();
    }

    /**
     * Runs on every resume in this order: status, tracking views, a possible restart, a pending
     * alarm, permission prompts, then badge broadcasts. Login runs on the first resume or once
     * 21600000 ms (6 × 3600 × 1000, six hours) have passed since the last login. The bluetooth
     * icon, badge and forced tab are refreshed last.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateStatus();
        refreshTrackingState();
        updateTrackingViews();
        restartIfNeeded();
        openPendingAlarm();
        checkPermissions();
        long timeFromLastLogin = System.currentTimeMillis() - SessionManager.getLoginTime();
        ContextCompat.registerReceiver(this, notificationReceiver, new IntentFilter("NOTIFICATION_FILTER"), ContextCompat.RECEIVER_NOT_EXPORTED);
        if (isFirstResume || timeFromLastLogin > 21600000) {
            login(false);
        }
        isFirstResume = false;
        // The icon is shown only when a button type is configured (non-zero) and the session
        // reports the button as active.
        if ((RenvaTroApplication.getLoginResponse().getConfig().getButtonType() != 0 && Session.isButtonActive())) {
            bluetoothIcon.setVisibility(View.VISIBLE);
        } else {
            bluetoothIcon.setVisibility(View.GONE);
        }

        // Checks notification pending badge
        refreshNotificationBadge();

        if (forceEnvironmentTab) {
            forceEnvironmentTab = Boolean.FALSE;
            viewPager.setCurrentItem(pagerAdapter.getTabPosition(R.drawable.icon_entorno));
        }
    }

    /**
     * A broadcast asking for a badge lights both the notification icon and the menu icon and
     * rebuilds the menu; any other broadcast only refreshes the tracking views. The bluetooth icon
     * is only ever shown here, never hidden.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("showBadge", false)) {
                notificationCenterIcon.setImageDrawable(notificationCenterIcon.getContext().getDrawable(R.drawable.ic_centro_not_on));
                menuButton.setImageDrawable(menuButton.getContext().getDrawable(R.drawable.menu_notif));
                setupMenu();
            } else {
                updateTrackingViews();
            }

            if (RenvaTroApplication.getLoginResponse().getConfig().getButtonType() != 0 && Session.isButtonActive()) {
                bluetoothIcon.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Asks NotificationCenterFragment for the pending state; the callback switches the icons of
     * the latest instance.
     */
    public static void refreshNotificationBadge() {
        NotificationCenterFragment.updateBadges(value -> updateNotificationBadge(value));

    }

    /**
     * The same icon pair is set in both branches, on or off, so the menu icon always agrees with
     * the notification center icon.
     */
    private static void updateNotificationBadge(boolean hasNotification) {
        if (hasNotification) {
            notificationCenterIcon.setImageDrawable(notificationCenterIcon.getContext().getDrawable(R.drawable.ic_centro_not_on));
            menuButton.setImageDrawable(menuButton.getContext().getDrawable(R.drawable.menu_notif));

        } else {
            notificationCenterIcon.setImageDrawable(notificationCenterIcon.getContext().getDrawable(R.drawable.ic_centro_not));
            menuButton.setImageDrawable(menuButton.getContext().getDrawable(R.drawable.menu));

        }

    }

    /**
     * Called from onCreate and again on badge broadcasts; each call rebuilds the labels and
     * replaces the click listeners.
     */
    private void setupMenu() {
        setupSideMenu();
        setupAdditionalMenuItem();
        notifCenterItem.setOnClickListener(view -> onNotificationCenterClick(view));
        additionalMenuLayout.setOnClickListener(view -> onAdditionalMenuClick(view));
        technicalServiceLayout.setOnClickListener(view -> onTechnicalServiceClick(view));
        commandsLayout.setOnClickListener(view -> onCommandsClick(view));
        configLayout.setOnClickListener(view -> onConfigClick(view));
        closeMenuButton.setOnClickListener(view -> onCloseMenuClick(view));
    }

    /**
     * Uses the configured FuncMisComandos name when it is non-blank, and otherwise the default
     * string. A missing function throws inside the try and keeps the default. Visibility and text
     * colour follow alarmState: 0 hides an entry, 1 shows it in white, and other values show it
     * grey.
     */
    private void setupSideMenu() {
        String commands = getString(R.string.my_command);
        if (RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions() != null) {
            try {
                MainFunction mainFunction = new MainFunction("FuncMisComandos");
                if (RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().get(RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().indexOf(mainFunction)).getName().trim().length() > 0)
                    commands = RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().get(RenvaTroApplication.getLoginResponse().getConfig().getMainFunctions().indexOf(mainFunction)).getName();
            } catch (Exception e) {
            }
        }
        commandsText.setText(ResourceText.translate(commands));
        technicalServiceLayout.setVisibility(alarmState.getTechnicalServiceState() != 0 ? View.VISIBLE : View.GONE);
        commandsLayout.setVisibility(alarmState.getCommandsState() != 0 ? View.VISIBLE : View.GONE);
        technicalServiceText.setTextColor(alarmState.getTechnicalServiceState() != 1 ? getColor(R.color.darkGrayRenvaTro) : Color.WHITE);
        commandsText.setTextColor(alarmState.getCommandsState() != 1 ? getColor(R.color.darkGrayRenvaTro) : Color.WHITE);
    }

    /**
     * Only the first menu item is shown. A disabled item gets a grey label and an icon with
     * saturation 0, drawn at alpha 128, about half of the opaque 255.
     */
    private void setupAdditionalMenuItem() {
        ArrayList<HomeMenuItem> menuItems = RenvaTroApplication.getInstance().getMenuItems();
        if (menuItems != null && menuItems.size() > 0) {
            additionalMenuItem = RenvaTroApplication.getInstance().getMenuItems().get(0);
            if (additionalMenuItem != null) {
                additionalMenuLayout.setVisibility(View.VISIBLE);
                additionalFunctionText.setText(getTabTitle(additionalMenuItem.getTitle()));
                additionalFunctionIcon.setImageResource(additionalMenuItem.getMenuIcon());
                additionalFunctionText.setTextColor(!additionalMenuItem.isEnabled() ? getColor(R.color.darkGrayRenvaTro) : Color.WHITE);
                if (!additionalMenuItem.isEnabled()) {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    additionalFunctionIcon.setColorFilter(filter);
                    additionalFunctionIcon.setImageAlpha(128);
                }
            }
        } else {
            additionalMenuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same upper-cased resource matching as the tab titles. A title that matches none of
     * them returns null.
     */
    private Fragment createFragmentForTitle(String title) {
        if (getString(R.string.my_alarms).toUpperCase().equals(title))
            return new AlarmsFragment();
        else if (getString(R.string.utilities).toUpperCase().equals(title))
            return new AlertsFragment();
        else if (getString(R.string.my_vehicles).toUpperCase().equals(title))
            return new VehiclesFragment();
        else if (getString(R.string.groups).toUpperCase().equals(title))
            return new GroupsFragment();
        else if (getString(R.string.accounts).toUpperCase().equals(title))
            return new AccountsFragment();
        else if (getString(R.string.videos_android).toUpperCase().equals(title))
            return new CamerasFragment();
        else if (getString(R.string.my_Environment).toUpperCase().equals(title))
            return new EnvironmentFragment();

        return null;
    }

    /**
     * Only request code 1987, the storage permission for the gallery, is handled. A grant reopens
     * the picker, a denial shows the settings snackbar, and an interrupted request only logs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1987) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                Log.i(TAG, "Permission granted, updates requested, starting location updates");
                pickProfilePhoto();
            } else {
                showPermissionDeniedSnackbar();
            }
        }


    }

    /**
     * Opens the item's tag as a URL in the web view screen.
     */
    @Override
    public void onLinkSelected(AlarmItem itemModel) {
        Intent i = new Intent(this, ShowWebViewActivity.class);
        i.putExtra("from_activity", "act_my_alarms");
        i.putExtra("EXTRA_URL", itemModel.getTag());
        startActivity(i);
    }

    /**
     * Needs a fire alarm code from the reader config; without one, the login error toast is shown.
     * When PIN protection is on, alarmStarts is 1 and the device is secured, device confirmation
     * comes first; cancelling it sends nothing.
     */
    @Override
    public void onAlarmC() {
        if (RenvaTroApplication.getReaderConfig().getFireAlarmCode() != null) {
            if (RenvaTroApplication.getConfig().getPin() != null &&
                    RenvaTroApplication.getConfig().getPin().equals("true") &&
                    RenvaTroApplication.getInstance().getAlarmStarts() == 1 &&
                    SeguridadFragment.DeviceSecurityChecker.isDeviceSecured(this)
            ) {
                ConfirmHelper.requestConfirmation(this, new ConfirmHelper.ConfirmListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        confirmAlarm(AlarmTypes.ALARM_C);
                    }
                });

            } else {
                confirmAlarm(AlarmTypes.ALARM_C);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same gate as onAlarmC, checked against the SOS alarm code.
     */
    @Override
    public void onAlarmA() {
        if (RenvaTroApplication.getReaderConfig().getSosAlarmCode() != null) {
            if (RenvaTroApplication.getConfig().getPin() != null &&
                    RenvaTroApplication.getConfig().getPin().equals("true") &&
                    RenvaTroApplication.getInstance().getAlarmStarts() == 1 &&
                    SeguridadFragment.DeviceSecurityChecker.isDeviceSecured(this)
            ) {
                ConfirmHelper.requestConfirmation(this, new ConfirmHelper.ConfirmListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        confirmAlarm(AlarmTypes.ALARM_A);
                    }
                });

            } else {
                confirmAlarm(AlarmTypes.ALARM_A);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the SOS code gate like onAlarmA, but shows a countdown instead of a confirmation;
     * keeping it in countdownDialog lets the on-my-way broadcast close it.
     */
    @Override
    public void onAlarmB() {
        if (RenvaTroApplication.getReaderConfig().getSosAlarmCode() != null) {

            if (RenvaTroApplication.getConfig().getPin() != null &&
                    RenvaTroApplication.getConfig().getPin().equals("true") &&
                    RenvaTroApplication.getInstance().getAlarmStarts() == 1 &&
                    SeguridadFragment.DeviceSecurityChecker.isDeviceSecured(this)
            ) {
                ConfirmHelper.requestConfirmation(this, new ConfirmHelper.ConfirmListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        countdownDialog = new AlarmCountdownDialog(HomeActivity.this, null);
                        countdownDialog.show();
                    }
                });

            } else {
                countdownDialog = new AlarmCountdownDialog(HomeActivity.this, null);
                countdownDialog.show();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same gate as onAlarmC, checked against the assistance alarm code.
     */
    @Override
    public void onAlarmD() {
        if (RenvaTroApplication.getReaderConfig().getAssistanceAlarmCode() != null) {
            if (RenvaTroApplication.getConfig().getPin() != null &&
                    RenvaTroApplication.getConfig().getPin().equals("true") &&
                    RenvaTroApplication.getInstance().getAlarmStarts() == 1 &&
                    SeguridadFragment.DeviceSecurityChecker.isDeviceSecured(this)
            ) {
                ConfirmHelper.requestConfirmation(this, new ConfirmHelper.ConfirmListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        confirmAlarm(AlarmTypes.ALARM_D);
                    }
                });

            } else {
                confirmAlarm(AlarmTypes.ALARM_D);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes the status whenever the alarms fragment reports changes.
     */
    @Override
    public void onAlarmsUpdated() {
        updateStatus();
    }

    /**
     * Passes the item's display data to the compose screen, with the alarm list's title as the
     * heading.
     */
    @Override
    public void onComposeSelected(AlarmItem itemModel) {
        Intent i = new Intent(this, AlertaComposeActivity.class);
        i.putExtra("EXTRA_NAME", itemModel.getTitle());
        i.putExtra("EXTRA_ICON", itemModel.getImageUrl());
        i.putExtra("EXTRA_TYPE_ICON", 200);
        i.putExtra("EXTRA_ALERT_CODE", itemModel.getImageKey());
        i.putExtra("EXTRA_COLOR", itemModel.getBackgroundColor());
        i.putExtra("EXTRA_TITLE", getString(R.string.my_alarms));
        i.putExtra("EXTRA_ICON_RESOURCE", itemModel.getImageResId());
        startActivity(i);
    }

    /**
     * With confirmAlarms on, shows a dialog that can't be cancelled, carrying the type's cancel
     * code; the dialog's result is passed to openAlarmMap. With it off, as for button-started
     * alarms, the map opens at once. Any type other than A or C takes the assistance cancel code.
     */
    public void confirmAlarm(String alarm) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(Object o) {
                openAlarmMap(o);
            }
        };
        if (alarm.equals(AlarmTypes.ALARM_A)) {
            if (confirmAlarms) {
                AlarmConfirmationDialog a = new AlarmConfirmationDialog(this, alarm, RenvaTroApplication.getReaderConfig().getSosCancelAlarmCode(), callback);
                a.setCanceledOnTouchOutside(false);
                a.setCancelable(false);
                a.show();
            } else {
                openAlarmMap(alarm);
            }
        } else if (alarm.equals(AlarmTypes.ALARM_C)) {
            if (confirmAlarms) {
                AlarmConfirmationDialog a = new AlarmConfirmationDialog(this, alarm, RenvaTroApplication.getReaderConfig().getFireCancelAlarmCode(), callback);
                a.setCanceledOnTouchOutside(false);
                a.setCancelable(false);
                a.show();
            } else {
                openAlarmMap(alarm);
            }
        } else {
            if (confirmAlarms) {
                AlarmConfirmationDialog a = new AlarmConfirmationDialog(this, alarm, RenvaTroApplication.getReaderConfig().getAssistanceCancelAlarmCode(), callback);
                a.setCanceledOnTouchOutside(false);
                a.setCancelable(false);
                a.show();
            } else {
                openAlarmMap(alarm);
            }
        }

    }

    /**
     * Ignores its argument; it always opens the map for the B alarm with the B codes, and writes
     * no AlarmLog entry.
     */
    public void openAlarmMapB(Object object) {
        Intent mapIntent = new Intent(this, MapAlarmsActivity.class);
        mapIntent.putExtra("code", getAlarmCode(AlarmTypes.ALARM_B));
        mapIntent.putExtra("cancelCode", getCancelCode(AlarmTypes.ALARM_B));
        mapIntent.putExtra("alarm", AlarmTypes.ALARM_B);
        startActivity(mapIntent);
    }

    /**
     * The argument must be an alarm type String, or the cast throws. Each call records the type in
     * AlarmLog before opening the map.
     */
    public void openAlarmMap(Object object) {
        String alarm = (String) object;
        AlarmLog.record(alarm);
        Intent mapIntent = new Intent(this, MapAlarmsActivity.class);
        mapIntent.putExtra("code", getAlarmCode(alarm));
        mapIntent.putExtra("cancelCode", getCancelCode(alarm));
        mapIntent.putExtra("alarm", alarm);
        startActivity(mapIntent);
    }

    /**
     * Logs every key event dispatched to the activity, then dispatches it as usual.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i("KEY", "Disparo");
        return super.dispatchKeyEvent(event);
    }

    /**
     * A, B and C have their own cancel codes; every other type gets the assistance cancel code.
     */
    public static String getCancelCode(String alarm) {
        if (alarm.equals(AlarmTypes.ALARM_A))
            return RenvaTroApplication.getReaderConfig().getSosCancelAlarmCode();
        else if (alarm.equals(AlarmTypes.ALARM_B))
            return RenvaTroApplication.getReaderConfig().getSosDelayedRestorationCode();
        else if (alarm.equals(AlarmTypes.ALARM_C))
            return RenvaTroApplication.getReaderConfig().getFireCancelAlarmCode();
        else return RenvaTroApplication.getReaderConfig().getAssistanceCancelAlarmCode();
    }

    /**
     * For A, C and D, a non-empty custom code from the login config wins over the reader code. For
     * example, an empty custom A code returns the SOS code. B always uses the delayed code, and
     * types other than A, B and C follow the D rules.
     */
    public static String getAlarmCode(String alarm) {
        if (alarm.equals(AlarmTypes.ALARM_A)) {
            if (RenvaTroApplication.getLoginResponse().getConfig().getCustomAlarmCode().isEmpty()) {
                return RenvaTroApplication.getReaderConfig().getSosAlarmCode();
            } else {
                return RenvaTroApplication.getLoginResponse().getConfig().getCustomAlarmCode();
            }
        } else if (alarm.equals(AlarmTypes.ALARM_B)) {
            return RenvaTroApplication.getReaderConfig().getSosDelayedCode();
        } else if (alarm.equals(AlarmTypes.ALARM_C)) {
            if (RenvaTroApplication.getLoginResponse().getConfig().getCustomAlarmCodeC().isEmpty()) {
                return RenvaTroApplication.getReaderConfig().getFireAlarmCode();
            } else {
                return RenvaTroApplication.getLoginResponse().getConfig().getCustomAlarmCodeC();
            }
        } else {
            if (RenvaTroApplication.getLoginResponse().getConfig().getCustomAlarmCodeD().isEmpty()) {
                return RenvaTroApplication.getReaderConfig().getAssistanceAlarmCode();
            } else {
                return RenvaTroApplication.getLoginResponse().getConfig().getCustomAlarmCodeD();
            }
        }
    }

    /**
     * A valid file goes to the service as a broadcast carrying the full path and the timestamp
     * from the file name. Any other file is logged and reported with a toast.
     */
    private void sendAlarmPhoto() {
        if (FileUtils.isValidFile(alarmPhotoFile)) {

            Intent serviceIntent = new Intent("com.renvatro.android.AlertaDelta2.service.impl.OnMyWayService");
            serviceIntent.putExtra("EVENT", "SEND_IMAGE");
            serviceIntent.putExtra("PHOTO_PATH", alarmPhotoPath);
            serviceIntent.putExtra("SIMPLE_PHOTO_PATH", alarmPhotoTimestamp);
            sendBroadcast(serviceIntent);
        } else {
            String timestamp = AppUtils.getTimestamp();
            String date = timestamp.substring(0, 8);
            String time = timestamp.substring(8, 14);
            new DebugLogger().logEvent(AlarmTypes.ALARM_B, date, time, "ERROR PROCESSING PICTURE: " + alarmPhotoPath, RenvaTroApplication.getServerConfig().getName(), "");
            Toast.makeText(HomeActivity.this, getResources().getString(R.string.sending_image_error), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Relaunches with the same intent less its button extra, so a button alarm already sent is not
     * sent again; push_action and alarm_to_send reach the new instance's onCreate again (the
     * in-progress flag keeps the latter from being sent twice). Callers keep running after
     * finish(): onResume carries on with the remaining steps on this instance.
     */
    public void restartIfNeeded() {
        if (alarmState.shouldRestart()) {
            Intent intent = getIntent();
            intent.removeExtra("EXTRA_FROM_BUTTON");
            finish();
            startActivity(intent);
        }
    }

    /**
     * Does nothing while no server IP is configured. A reply without an account stops the
     * services, clears the connection data and shows a dialog whose button broadcasts NAK. A reply
     * with an account is stored, applied and starts the services and loaders, then restartIfNeeded
     * and checkLicense run. handleLoginResponse runs after both branches.
     */
    protected void login(boolean login) {
        if (RenvaTroApplication.getServerConfig().getIp() != null) {
            final ResponseCallback<LoginResponse> jsonRequestCallback = new ResponseCallback<LoginResponse>() {
                @Override
                public void onComplete() {
                }

                @Override
                public void onSuccess(LoginResponse response) {
                    if (progressDialog != null) progressDialog.hide();

                    if (response.getSmartPanic() == null) {
                        new DebugLogger().logError(getResources().getString(R.string.no_account));
                        Toast.makeText(HomeActivity.this, getResources().getString(R.string.no_account), Toast.LENGTH_LONG).show();
                        stopServices();
                        RenvaTroApplication.getInstance().clearAllConnectionData();
                        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                        builder.setMessage(R.string.nak_message);
                        builder.setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent broadcastIntent = new Intent("com.renvatro.android.AlertaDelta2.NAK_BROADCAST");
                                        sendBroadcast(broadcastIntent);
                                    }
                                });
                        try {
                            Dialog d = builder.create();
                            d.setCanceledOnTouchOutside(false);
                            d.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        RenvaTroApplication.getInstance().setLoginResponse(response, false);
                        RenvaTroApplication.getInstance().applyConfiguration(HomeActivity.this);
                        RenvaTroApplication.getInstance().startServices();
                        String license = response.getConfig().getLicenseText();
                        new DebugLogger().setUserId(String.valueOf(RenvaTroApplication.getInstance().getAwccUserId()));

                        // Starts the chained loader with this activity as listener; onLoaded and
                        // onError then step through loaderSteps.
                        loadStep(loaderSteps[0]);
                        // These three loads get a null listener, so they report to no callback and
                        // do not advance the chain.
                        new MailLoader().load(null);
                        new ModuleLoader().load(null);
                        new GeofenceLoader().load(null);
                        RenvaTroApplication.getInstance().loadConfigFromDatabase();

                        restartIfNeeded();
                        checkLicense(license);
                    }

                    handleLoginResponse(response);
                }

                @Override
                public void onError(Throwable t) {
                    // Also hides the progress dialog, then logs the failure message (or "null")
                    // and shows the login error toast.
                    if (progressDialog != null) progressDialog.hide();

                    String errorMessage;
                    try {
                        errorMessage = t.getMessage();
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMessage = "null";
                    }
                    new DebugLogger().logError("Unable to connect to the server, contact your provider. " + errorMessage);
                    Toast.makeText(HomeActivity.this, getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
                }
            };

            LoginRequestExecutor sRequest = new LoginRequestExecutor(ApiClientFactory.getInstance(), SchedulerProvider.getInstance());
            sRequest.setCredentials(new LoginCredentials(RenvaTroApplication.getServerConfig().getUsername(), RenvaTroApplication.getServerConfig().getPassword()));
            sRequest.execute(jsonRequestCallback);
        }
    }

    /**
     * Steps 1 to 3 start the module, mail and geofence loaders with this activity as listener. Any
     * other id, such as the final 5, starts nothing.
     */
    public void loadStep(int step) {

        switch (step) {
            case 1:
                new ModuleLoader().load(this);
                Log.d(TAG, "Loading Modules");
                break;
            case 2:
                new MailLoader().load(this);
                Log.d(TAG, "Loading Mails");
                break;
            case 3:
                new GeofenceLoader().load(this);
                Log.d(TAG, "Loading Geofences");
                break;
            default:
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the drawer position is saved; onCreate reads it back under the same key.
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_group_position", selectedDrawerPosition);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events reach this activity only while it
        // is visible. EventBus requires at least one @Subscribe method to register, which
        // onCheckConfigurationChangeEvent provides.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Stops location updates after the first fix that arrives while a location permission is held;
     * with neither permission granted, it returns without removing them.
     */
    @Override
    public void onLocationChanged(Location location) {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        locationManager.removeUpdates(this);
    }

    /**
     * The LocationListener status and provider callbacks need no handling here.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckConfigurationChangeEvent(ConfigurationChangeEvent event) {
    }

    /**
     * Maps shortcut ids to tab icons: 0 vehicles, 1 videos, 2 services, 3 environment, 4 group. Id
     * 5 shares the vehicles icon but opens the commands screen instead of switching tabs, and ids
     * outside 0 to 5 do nothing. For example, 3 selects the environment tab.
     */
    @Override
    public void onShortcutSelected(int buttonId) {
        int tabId;

        // Tab icon resource for each shortcut
        if (buttonId == 0 || buttonId == 5) {
            tabId = R.drawable.icon_moviles;
        } else if (buttonId == 1) {
            tabId = R.drawable.icon_videos;
        } else if (buttonId == 2) {
            tabId = R.drawable.icon_servicios;
        } else if (buttonId == 3) {
            tabId = R.drawable.icon_entorno;
        } else if (buttonId == 4) {
            tabId = R.drawable.icon_grupo;
        } else {
            tabId = -1;
        }

        if (tabId != -1 && buttonId != 5) {
            viewPager.setCurrentItem(pagerAdapter.getTabPosition(tabId));
        }

        if (buttonId == 5) {
            replaceFragment(this.getSupportFragmentManager(), new CommandsFragment());
            viewPager.setVisibility(View.GONE);
            functionsContainer.setVisibility(View.VISIBLE);
            titleText.setText(ResourceText.translate(getString(R.string.my_command)));
        }
    }

    /**
     * Marks the finished step as loaded in the config, then starts the next step in the chain.
     */
    @Override
    public void onLoaded(int step) {
        if (step == 1) {
            RenvaTroApplication.getConfig().setModulesLoaded(true);
        } else if (step == 2) {
            RenvaTroApplication.getConfig().setMailsLoaded(true);
        } else if (step == 3) {
            RenvaTroApplication.getConfig().setGeofencesLoaded(true);
        }
        loadNextStep();
    }

    /**
     * ACTION_CALL needs CALL_PHONE; without it, the tap returns silently. The number comes from
     * the item's description, and a missing dialer is logged.
     */
    @Override
    public void onCallSelected(AlarmItem itemModel) {
        try {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + itemModel.getDescription()));
            startActivity(callIntent);
        } catch (ActivityNotFoundException activityException) {
            Log.e("Calling a Phone Number", "Call failed", activityException);
        }

    }

    /**
     * A failed loader still advances the chain, so the steps after it run.
     */
    @Override
    public void onError() {
        loadNextStep();
    }

    /**
     * Enqueues one location send that waits for a connected network.
     */
    private void requestLocationUpdate() {
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder().setRequiredNetworkType(androidx.work.NetworkType.CONNECTED).build();
        androidx.work.WorkRequest.Builder request = new androidx.work.OneTimeWorkRequest.Builder(SendMyLocationService.class).setConstraints(constraints);
        WorkManager.getInstance(this).enqueue(request.build());
    }

    /**
     * Clears the current image, resizes the file at profilePhotoPath to the 300 by 300 bounds,
     * then loads it without caches, so the new file replaces any earlier image.
     */
    private void showProfilePhoto() {
        profileImage.setImageBitmap(null);
        ImageResizer r = new ImageResizer(profilePhotoPath);
        r.resize(WIDTH_IMG_SCALED, HEIGHT_IMG_SCALED);

        File f = new File(profilePhotoPath);
        Picasso.with(this)
                .load(f)
                .placeholder(R.drawable.icon_perfil)
                .error(R.drawable.icon_perfil)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(profileImage);
    }

    /**
     * Single-method callback that reports whether notifications are pending.
     */
    public interface NotificationBadgeListener {
        void onBadgeChanged(boolean hasNotification);
    }
}
