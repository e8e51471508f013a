package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.HomeConfig;
import com.renvatro.android.smartpanicsNG.domain.TrackingConfig;

import geo.Coordinate;

import geofence.Geofence;

import group.GroupPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import location.GeofenceChecker;
import location.LocationProvider;
import location.LocationFixCallback;

import media.GeofenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import app.packet.EventPacket;
import app.packet.HybridSendTask;
import app.packet.PacketQueueManager;

import sending.AlarmRequest;
import request.PushCallback;

import session.SessionManager;

import tracking.TrackingPreferences;

import xf.AlarmTypes;
import utils.AppUtils;
import util.QueryBuilder;

/**
 * Sends one HEART_BEAT event with position, battery and geofence state, applies the configuration
 * the server returns, and then stops itself. A forced start requests a fresh location first, and
 * sends 0,0 when none is found; an unforced start sends 0,0 right away.
 */
public class HeartBeatService extends Service implements LocationFixCallback {

    final String tag = "HeartBeatService";

    private boolean forced = false;

    private Handler handler;

    private String locationProvider = "OFF";

    private String geofenceStatus = "I";

    private Coordinate location;

    /**
     * Holds the service only weakly, so a queued message does not keep a destroyed service in
     * memory. If the service is gone when the message arrives, no location is requested.
     */
    static class HeartBeatHandler extends Handler {
        WeakReference<HeartBeatService> serviceRef;

        public HeartBeatHandler(HeartBeatService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            HeartBeatService service = this.serviceRef.get();
            if (service != null) {
                // The fix comes back through onLocationUpdate, and that callback sends the
                // heartbeat.
                LocationProvider.requestLocation(service, null);
            }
        }
    }

    /**
     * The checker is used only while the status is still "I" and the configured fence has at least
     * three coordinates. Every other case, including an earlier result other than "I", yields "V".
     * This writes geofenceStatus, which the packet reads.
     */
    private void updateGeofenceStatus(Coordinate location) {

        geofenceStatus = geofenceStatus.equals("I") &&
                RenvaTroApplication.getCurrentSettings().getGeocercaCoords().size() > 2 ?
                GeofenceChecker.checkStatus(
                        location.getLatitude(),
                        location.getLongitude(),
                        0f
                )
                : "V";

    }

    @Override
    public void onLocationUpdate(LocationProvider location, Double longitude, Double latitude, float precision, String provider, float direction,
            float speed) {

        Log.d(tag, "LOCATION UPDATE " + provider + "|" + precision);

        // Kept in the field because sendHeartBeat reads the position from here. Latitude is the
        // first argument.
        this.location = new Coordinate(
                latitude, longitude
        );

        locationProvider = provider;

        sendHeartBeat();
    }

    @Override
    public void onLocationFailed() {
        location = new Coordinate(0d, 0d);
        sendHeartBeat();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(tag, "Created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, "Started");
        if (intent != null) {
            // A sticky restart delivers a null intent, so forced then keeps its current value,
            // which is false on a fresh instance.
            forced = intent.getBooleanExtra("EXTRA_FORCED", false);
        }
        // Forced runs wait for a real fix before sending. Unforced runs report 0,0 as the
        // position.
        if (forced) {
            handler = new HeartBeatHandler(this);
            handler.sendEmptyMessage(0);
        } else {
            location = new Coordinate(0d, 0d);
            sendHeartBeat();
        }
        return START_STICKY;
    }

    /**
     * Must only run once location is set, and both start paths ensure that. The service stops
     * instead of sending when no server is configured, or when tracking is off and the run was not
     * forced.
     */
    public void sendHeartBeat() {

        Log.i(tag, "Execute");

        String serverNode = RenvaTroApplication.getServerConfig().getIp();

        if (serverNode == null) {
            stopSelf();
            return;
        }

        if (!TrackingPreferences.isTrackingActive() && !forced) {
            stopSelf();
            return;
        }

        HybridSendTask task = new HybridSendTask(
                "/handler/SmartPanicsAlarmHandler?data=true&imei=" + AppUtils.getImei(this) + QueryBuilder.getQueryParams(false)
        );

        // A new server entry is registered on every heartbeat, and the returned id routes the
        // packet below.
        long serverId = PacketQueueManager.getInstance().createQueue(task);

        String lat = String.valueOf(location.getLatitude());
        String lng = String.valueOf(location.getLongitude());

        // Runs before the packet is built, so the status sent matches this position.
        updateGeofenceStatus(location);

        AlarmRequest eventPacket;
        eventPacket = new EventPacket(
                new PushCallback() {
                    @Override
                    public void onSmsSent(List<String> responceCodes, String payload) {
                        RenvaTroApplication.getInstance()
                                .getSessionId()
                                .addSmsList(responceCodes, payload, true);
                    }

                    @Override
                    public void onSuccess(String fileName, long requestId, String responseText) {
                        // Any failure below is caught, so the rescheduling and stopSelf at the end
                        // always run. Settings written before the failure stay in effect.
                        try {
                            Log.i(tag, responseText);
                            JSONObject jResponce = new JSONObject(responseText);

                            if (jResponce.has("Config")) {
                                JSONObject jObject = jResponce.getJSONObject("Config");

                                TrackingConfig c = new TrackingConfig();
                                c.setTrackingEnabled(jObject.optInt("trackingEnabled", 0));
                                // Missing keys fall back to defaults: distance 500, time 300, and
                                // 0 for the rest.
                                c.setTrackingDistance(jObject.optInt("trackingDistance", 500));
                                c.setTrackingTime(jObject.optInt("trackingTime", 300));
                                c.setTrackingSpeed(jObject.optInt("speedmax", 0));
                                c.setConfigureGroupEnabled(jObject.optInt("groupEnabled", 0));
                                c.setConfigureGroupLimit(jObject.optInt("groupMax", 0));
                                c.setModoVecinal(jObject.optInt("modoVecinal", 0));
                                c.setBtnExtras(jObject.optInt("btnExtras", 0));
                                c.setBtnEncuestas(jObject.optInt("btnEncuestas", 0));
                                c.setAlerts(jObject.optInt("alertsEnabled", 0));
                                c.setTrackingBattery(jObject.optBoolean("trackingBattery", false));

                                HomeConfig home = new HomeConfig();
                                // The stored button settings are the baseline. A button is
                                // overridden only when its key is present, so an absent key keeps
                                // the local value.
                                home.setSosButtonVisible(RenvaTroApplication.getReaderConfig().getSosButtonVisible());
                                home.setFireButtonVisible(RenvaTroApplication.getReaderConfig().getFireButtonVisible());
                                home.setEmergencyButtonVisible(RenvaTroApplication.getReaderConfig().getEmergencyButtonVisible());
                                home.setOnMyWayButtonVisible(RenvaTroApplication.getReaderConfig().getOnMyWayButtonVisible());
                                home.setiAmHereButtonVisible(RenvaTroApplication.getReaderConfig().getIAmHereButtonVisible());

                                if (jObject.has("btnHomePanico")) {
                                    home.setSosButtonVisible(jObject.optInt("btnHomePanico", 1));
                                }
                                if (jObject.has("btnHomeFuego")) {
                                    home.setFireButtonVisible(jObject.optInt("btnHomeFuego", 1));
                                }
                                if (jObject.has("btnHomeAsistencia")) {
                                    home.setEmergencyButtonVisible(jObject.optInt("btnHomeAsistencia", 1));
                                }
                                if (jObject.has("btnHomeEnCamino")) {
                                    home.setOnMyWayButtonVisible(jObject.optInt("btnHomeEnCamino", 1));
                                }
                                if (jObject.has("iAmHereButtonVisible")) {
                                    home.setiAmHereButtonVisible(jObject.optInt("iAmHereButtonVisible", 1));
                                }

                                SessionManager.setModoVecinal(c.getModoVecinal());
                                SessionManager.setBtnExtras(c.getBtnExtras());
                                SessionManager.setBtnEncuestas(c.getBtnEncuestas());
                                RenvaTroApplication.getReaderConfig().setAlertsEnabled(c.getAlerts());

                                if (c.getBtnExtras() == 1) {
                                    RenvaTroApplication.getInstance().downloadAlertConfig();
                                }
                                RenvaTroApplication.getInstance().saveHomeConfiguration(
                                        home.getSosButtonVisible(),
                                        home.getFireButtonVisible(),
                                        home.getEmergencyButtonVisible(),
                                        home.getOnMyWayButtonVisible(),
                                        home.getiAmHereButtonVisible()
                                );
                                // Set preferences for background tracking
                                TrackingPreferences.setTrackingEnabled(c.getTrackingEnabled());
                                TrackingPreferences.setTrackingDistance(c.getTrackingDistance());
                                TrackingPreferences.setTrackingTime(c.getTrackingTime());
                                TrackingPreferences.setTrackingSpeed(c.getTrackingSpeed());
                                TrackingPreferences.setTrackingBattery(c.isTrackingBattery());

                                // Only the value 2 starts tracking; any other value stops it.
                                if (c.getTrackingEnabled() == 2) {
                                    RenvaTroApplication.getInstance().startTrackingService(false);
                                } else {
                                    RenvaTroApplication.getInstance().stopTracking();
                                }

                                // actualizamos la información del grupo
                                GroupPreferences.setGroupEnabled(c.getConfigureGroupEnabled());
                                GroupPreferences.setGroupLimit(c.getConfigureGroupLimit());
                            }

                            if (jResponce.has("Geocercas")) {
                                ArrayList<Geofence> currentList = new ArrayList<>();
                                JSONObject jsObj = jResponce.getJSONObject("Geocercas");
                                // A "Geocercas" object without "rows" throws here and ends the
                                // parsing. The Config changes above are already saved by then.
                                JSONArray rows = jsObj.getJSONArray("rows");
                                AppUtils.getTimestamp();
                                for (int i = 0; i < rows.length(); i++) {
                                    Geofence item = new Geofence();
                                    // A row that fails to parse is skipped, and the rest of the
                                    // list is kept.
                                    if (item.parseJson(rows.getJSONObject(i))) {
                                        currentList.add(item);
                                    }
                                }
                                SharedPreferences pref = getSharedPreferences("CONFIG", MODE_PRIVATE);
                                // Saves and re-registers only when the list differs from the
                                // stored one or the CONFIGURE_GEOFENCE flag is set. The save must
                                // come before starting RestartPlayServicesService, because that
                                // service registers the stored list.
                                if (GeofenceManager.Companion.hasChanged(RenvaTroApplication.getInstance().loadGeofences(), currentList) || pref.getBoolean("CONFIGURE_GEOFENCE", false)) {
                                    RenvaTroApplication.getInstance().saveGeofences(currentList);
                                    Intent restart = new Intent(RenvaTroApplication.getInstance(), RestartPlayServicesService.class);
                                    RenvaTroApplication.getInstance().startService(restart);
                                }
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Checked after the config above is applied, so a response that disables
                        // tracking also ends the heartbeat cycle.
                        if (TrackingPreferences.isTrackingActive()) {
                            RenvaTroApplication.getInstance().scheduleHeartBeat(AlarmTypes.HEART_BEAT);
                        }
                        stopSelf();
                    }

                    @Override
                    public void onFailure(String fileName, long requestId) {
                        Log.i(tag, "Response ERROR");
                        // After a failed send, the next heartbeat is scheduled whatever the
                        // tracking setting is.
                        RenvaTroApplication.getInstance().scheduleHeartBeat(AlarmTypes.HEART_BEAT);
                        stopSelf();
                    }
                },
                (new Date()).getTime(),
                "HEART_BEAT",
                RenvaTroApplication.getInstance().nextPacketId(),
                0,
                RenvaTroApplication.getInstance().getHeartBeatCode(),
                AppUtils.getImei(this), lat, lng,
                "0", locationProvider, Math.round(AppUtils.getBatteryLevel(this)),
                0, "4", "", "",
                "", "", geofenceStatus
        );

        eventPacket.setSent(false);
        eventPacket.setState(0);
        PacketQueueManager.getInstance().sendPacket(eventPacket, serverId);

        Log.i(tag, "Packet Added");
    }

}
