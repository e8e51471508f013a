/*
 * Shows up to twelve configured alert buttons and, depending on each alert's fields, opens a
 * compose screen, an in-app web page or an external browser. Web URLs go through openUrl, which
 * fills session placeholders. When the URL asks for coordinates, openUrl leaves loading to the
 * location listener or to the GPS dialog callback, both of which read the shared currentUrl. The
 * alert list and the web card are swapped by toggling their visibility. The static view fields let
 * showAlertList do this without an instance, so onCreateView and onViewCreated must have run
 * before it is called.
 */
package app.alerts2;

import app.alerts.CustomDialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.media.LocationTracker;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.talerts.AlertaComposeActivity;
import com.renvatro.android.smartpanicsNG.features.view.IconButton;
import com.renvatro.android.smartpanicsNG.features.webview.WebViewBase;

import logging.DebugLogger;

import app.login.model.ServerConfig;
import app.login.model.LoginResponse;

import java.util.ArrayList;

import session.SessionManager;
import utils.AppUtils;
import util.QueryBuilder;
import xf.AlarmTypes;

public class AlertsFragment extends Fragment {
    private static final String logTag = "c";
    /**
     * Static so the static showAlertList and closeWebView can reach it; it holds the widget of the
     * most recently created view.
     */
    private static ScrollView alertsScrollView;
    /**
     * Read from the reader config in onViewCreated; an alert's position in this list equals its
     * button slot index and its button tag.
     */
    ArrayList<ServerConfig> alerts;
    private static CardView webCardView;
    /**
     * Wraps webView; it is created in onViewCreated, so it is null until then.
     */
    private static WebViewBase webViewer;
    private ImageView closeButton;
    private LocationTracker locationTracker;
    private LocationTracker.LocationListener2 locationListener;
    private Boolean locationRequested = false;
    /**
     * URL with every placeholder except {latitud} and {longitud} already filled; the location
     * listener and onLocationSettingResult read it to build the final page address.
     */
    private String currentUrl;
    private WebView webView;
    private TextView titleView;


    /**
     * Requires the static views set by onCreateView and onViewCreated; loading about:blank drops
     * the previous page so it is not seen when the card is shown again.
     */
    public static void showAlertList() {
        webCardView.setVisibility(View.GONE);
        alertsScrollView.setVisibility(View.VISIBLE);
        webViewer.loadUrl("about:blank");
    }


    /**
     * Must run before openUrl, which passes locationListener to the LocationTracker constructor.
     */
    private void createLocationListener() {
        locationListener = new LocationTracker.LocationListener2() {
            @Override
            public void onLocation(Location location) {
                new DebugLogger().log("TrackingService triggered by time");
                // Coordinates are written with String.valueOf(double), so a latitude of -34.6
                // becomes "-34.6" in place of {latitud}.
                String urlLocated = currentUrl.replace("{latitud}", String.valueOf(location.getLatitude())).replace("{longitud}", String.valueOf(location.getLongitude()));
                // only the host is logged, the URL may carry the session token
                new DebugLogger().log("OPEN URL: " + Uri.parse(urlLocated).getHost());

                Log.i(logTag, "Opern URL: " + Uri.parse(urlLocated).getHost());
                webViewer.loadUrl(urlLocated);

            }
        };
    }

    /**
     * Callback of the GPS dialog; activated is cast to Boolean, so it must be a non-null Boolean.
     * True sends the user to the system location settings and loads nothing; false loads the page
     * with both coordinate placeholders emptied, so "?lat={latitud}&lon={longitud}" becomes
     * "?lat=&lon=".
     */
    private void onLocationSettingResult(Object activated) {
        if ((Boolean) activated) {
            locationRequested = true;
            Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(viewIntent);
        } else {
            String newUrl = currentUrl.replace("{latitud}", "").replace("{longitud}", "");
            webViewer.loadUrl(newUrl);
        }
    }

    /**
     * Same steps as showAlertList; the clicked view is ignored.
     */
    private static void closeWebView(View v) {
        webCardView.setVisibility(View.GONE);
        alertsScrollView.setVisibility(View.VISIBLE);
        webViewer.loadUrl("about:blank");
    }

    /**
     * Substitutions run in order, each only when its placeholder is present. {iduenta}, {username}
     * and {token} also need a login, and {tel_idKey} needs a non-empty key; otherwise the
     * placeholder stays in the URL as plain text. The web card is shown at the end even while the
     * page waits for a location.
     */
    private void openUrl(String url) {
        boolean notifyGetLocationLater = true;
        LoginResponse login = SessionManager.getLoginResponse();
        if (url.contains("{imei}")) {
            String imei = AppUtils.getImei(requireContext());
            url = url.replace("{imei}", imei);
        }
        if (url.contains("{iduenta}") && login != null) {
            url = url.replace("{iduenta}", String.valueOf(login.getSmartPanic().getAccountId()));
        }
        if (url.contains("{username}") && login != null) {
            url = url.replace("{username}", login.getSmartPanic().getName());
        }
        if (url.contains("{token}") && login != null) {
            url = url.replace("{token}", login.getSmartPanic().getUserToken());
        }
        if (url.contains("{tel_idKey}") && !SessionManager.getTelIdKey().isEmpty()) {
            url = url.replace("{tel_idKey}", SessionManager.getTelIdKey());
        }
        // the page is loaded by the location listener once a position is known
        if (url.contains("{latitud}") && url.contains("{longitud}")) {
            // Reached only when both coordinate placeholders appear, and a new tracker is built on
            // each such call. With location off nothing is loaded here, and the dialog's answer
            // decides what happens next.
            locationTracker = new LocationTracker(requireContext(), locationListener, AlarmTypes.LOCATION, false);
            if (locationTracker.isLocationEnabled()) {
                Toast.makeText(requireContext(), R.string.getting_location_android, Toast.LENGTH_LONG).show();
                locationTracker.start();
            } else {
                new CustomDialog(requireContext(), null, getString(R.string.message_gps), true,
                        getString(R.string.configuration_gps_android), (Object activated) -> onLocationSettingResult(activated)).show();
            }
            // Skips the immediate load below, because the listener or the dialog callback loads
            // the page instead.
            notifyGetLocationLater = false;
        }

        // Assigned after substitution so the later location callback works from the filled URL,
        // not the raw one.
        currentUrl = url;

        if (notifyGetLocationLater) {
            new DebugLogger().log("OPEN URL: " + Uri.parse(currentUrl).getHost());
            webViewer.loadUrl(currentUrl);
        }

        alertsScrollView.setVisibility(View.GONE);
        webCardView.setVisibility(View.VISIBLE);
    }

    private void openInBrowser(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(intent);
    }

    /**
     * Buttons carry their slot index as tag. An alert with a non-empty description goes to the
     * compose screen, with its name passed as both name and title. Otherwise port 0 means an
     * in-app page and any other port means the external browser. For a URL without '?',
     * buildParams gets true, and its result is appended to the URL before openUrl.
     */
    private View.OnClickListener alertClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IconButton sb = (IconButton) v;

            int index;
            String icon, title, alertCode;

            Integer tagIndex = (Integer) sb.getTag();
            if (tagIndex != 200) {
                icon = sb.getIconPath();
                index = tagIndex;
                ServerConfig selectedAlert = alerts.get(index);
                title = selectedAlert.getName();
                alertCode = selectedAlert.getDescription();
                if (alertCode != null && !alertCode.equals("")) {
                    Intent alertComposeIntent = new Intent(getActivity(), AlertaComposeActivity.class);
                    alertComposeIntent.putExtra("EXTRA_NAME", title);
                    alertComposeIntent.putExtra("EXTRA_ICON", icon);
                    alertComposeIntent.putExtra("EXTRA_ALERT_CODE", alertCode);
                    alertComposeIntent.putExtra("EXTRA_TITLE", title);
                    startActivity(alertComposeIntent);
                } else {
                    if (selectedAlert.getPort() == 0) {
                        titleView.setText(title);
                        currentUrl = selectedAlert.getUrl();
                        openUrl(currentUrl + QueryBuilder.buildParams(!currentUrl.contains("?")));
                    } else {
                        openInBrowser(selectedAlert.getUrl());
                    }
                }
            }
        }
    };
    /**
     * Same routing as the click listener, preceded by a 500 ms vibration. Returning true consumes
     * the long press so no click follows; returning false for a slot tagged 200 leaves the press
     * unhandled.
     */
    private View.OnLongClickListener alertLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            IconButton sb = (IconButton) v;

            Integer tagIndex = (Integer) sb.getTag();
            if (tagIndex != 200) {
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(500);

                String icon;
                int index;
                ServerConfig selectedAlert;
                String title;
                String alertCode;
                icon = sb.getIconPath();
                index = tagIndex;

                selectedAlert = alerts.get(index);
                title = selectedAlert.getName();
                alertCode = selectedAlert.getDescription();
                if (alertCode != null && !alertCode.equals("")) {
                    Intent alertComposeIntent = new Intent(getActivity(), AlertaComposeActivity.class);
                    alertComposeIntent.putExtra("EXTRA_NAME", title);
                    alertComposeIntent.putExtra("EXTRA_ICON", icon);
                    alertComposeIntent.putExtra("EXTRA_ALERT_CODE", alertCode);
                    alertComposeIntent.putExtra("EXTRA_TITLE", title);
                    startActivity(alertComposeIntent);
                } else {
                    if (selectedAlert.getPort() == 0) {
                        titleView.setText(title);

                        currentUrl = selectedAlert.getUrl();

                        openUrl(currentUrl + QueryBuilder.buildParams(!currentUrl.contains("?")));
                    } else {
                        openInBrowser(selectedAlert.getUrl());
                    }
                }

                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Casts getContext() to Activity, so the fragment must be hosted by an Activity; 55 is the
     * request code reported back with the result.
     */
    private void requestPermissions() {
        ActivityCompat.requestPermissions((Activity) getContext(),
                new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                }, 55);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        Log.d(logTag, "onCreate");
        // A null list or one shorter than twelve entries is allowed; the loop below hides the
        // surplus slots.
        this.alerts = RenvaTroApplication.getReaderConfig().getAlerts();
        int[] alertTemplates = new int[]{
                R.id.option1,
                R.id.option2,
                R.id.option3,
                R.id.option4,
                R.id.option5,
                R.id.option6,
                R.id.option7,
                R.id.option8,
                R.id.option9,
                R.id.option10,
                R.id.option11,
                R.id.option12
        };

        IconButton sb;
        LinearLayout ll;
        TextView tv;

        // Fills slot l-1 from the alert at the same index. Each slot layout must hold the
        // IconButton as child 0 and its label as child 1. With five alerts, option1 to option5 are
        // filled and option6 to option12 are hidden.
        for (int l = 1; l <= 12; l++) {
            ll = (LinearLayout) v.findViewById(alertTemplates[l - 1]);
            int index = l - 1;

            if (alerts != null && index < alerts.size()) {
                ServerConfig selectedAlert = alerts.get(index);
                sb = (IconButton) ll.getChildAt(0);
                tv = (TextView) ll.getChildAt(1);
                tv.setText(selectedAlert.getName());
                String selectedAlertIcon = selectedAlert.getDescription();
                // The description doubles as the icon format here and as the alert code in the
                // click listeners; when it is empty, the name is used for the icon.
                sb.setIconFormat(selectedAlertIcon != null && !selectedAlertIcon.equals("") ? selectedAlertIcon : selectedAlert.getName());
                sb.setOnLongClickListener(alertLongClickListener);
                sb.setOnClickListener(alertClickListener);
                sb.setTag(index);
            } else {
                // 200 marks an unused slot
                ll.setVisibility(View.GONE);
                ll.setTag(200);
                ll.setAlpha(0);
            }
        }

        // Relies on onCreateView having already found webView.
        webViewer = new WebViewBase(webView);
        closeButton.setOnClickListener((View view) -> closeWebView(view));
    }

    /**
     * Asks for camera and microphone together if either one is missing.
     */
    public void checkPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        int microphonePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);

        if (cameraPermission != PackageManager.PERMISSION_GRANTED ||
                microphonePermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alerts, container, false);

        alertsScrollView = (ScrollView) view.findViewById(R.id.fra_alerts_view_alerts);
        webCardView = (CardView) view.findViewById(R.id.cvWv);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        closeButton = (ImageView) view.findViewById(R.id.btnCerrar);
        webView = (WebView) view.findViewById(R.id.wvPage);

        checkPermissions();
        createLocationListener();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops updates so the listener no longer loads pages into the web viewer after the
        // fragment is gone.
        if (locationTracker != null) {
            locationTracker.stop();
            locationListener = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any return to this screen while the web card is visible switches back to the list, for
        // example after the compose screen, the browser or the location settings. Unlike
        // showAlertList, this leaves the loaded page in place.
        if (webCardView.isShown()) {
            webCardView.setVisibility(View.GONE);
            alertsScrollView.setVisibility(View.VISIBLE);
        }
    }
}
