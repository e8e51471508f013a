/*
 * Wraps one device position as an AlarmRequest that a packet queue can send. getPayload builds the
 * JSON body from the Location and the constructor values, and getKey names the packet by type and
 * sequence. The queue keeps its own bookkeeping on the packet through the state, listener and sent
 * setters. The alternate payload is empty, and sendAlarm and reportReceived do nothing.
 */
package packet;

import android.location.Location;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import logging.DebugLogger;
import request.PushCallback;
import sending.AlarmRequest;
import utils.AppUtils;

/**
 * One position of the device, posted as JSON to the positions table (p_posicionesSP). Positions
 * are not sent by SMS: once the retries run out the listener hears of the failure.
 */
public class PositionPacket implements AlarmRequest {
    private PushCallback listener;
    private boolean sent = false;
    /**
     * Starts at 1 and changes only when the queue calls setState.
     */
    private int state = 1;
    private final Location location;
    private final Date date;
    private final long sequence;
    private final float battery;
    private final String description;
    private final String imei;
    private final String type;

    public PositionPacket(Location location, Date date, long sequence, float battery, String description, String imei, String type) {
        this.location = location;
        this.date = date;
        this.sequence = sequence;
        this.battery = battery;
        this.description = description;
        this.imei = imei;
        this.type = type;
    }

    /**
     * The date goes out in UTC, as "yyyy-MM-dd HH:mm:ss".
     */
    @Override
    public String getPayload() {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Without the UTC zone the text would follow the device's zone, and the same instant would
        // give different strings on different phones.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject json = new JsonObject();
        json.addProperty("imei", imei);
        json.addProperty("type", type);
        json.addProperty("sequence", sequence);
        json.addProperty("date", format.format(date));
        json.addProperty("latitude", location.getLatitude());
        json.addProperty("longitude", location.getLongitude());
        json.addProperty("accuracy", location.getAccuracy());
        json.addProperty("speed", location.getSpeed());
        json.addProperty("course", location.getBearing());
        json.addProperty("altitude", location.getAltitude());
        json.addProperty("provider", location.getProvider());
        // Math.round on a float gives an int, so a battery of 87.6 is sent as 88 and 87.4 as 87.
        json.addProperty("battery", Math.round(battery));
        json.addProperty("description", description);
        return json.toString();
    }

    @Override
    public String getContentType() {
        return "application/json; charset=utf-8";
    }

    /**
     * For example, type TRACKER and sequence 12 give "TRACKER-12".
     */
    @Override
    public String getKey() {
        return type + "-" + sequence;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public String getAlternatePayload() {
        // Positions have no alternate body, so this is always the empty string.
        return "";
    }

    @Override
    public void reportSendError() {
        String timeString = AppUtils.getTimestamp();
        // Passes the first eight characters of the timestamp and the next six as two separate
        // arguments. The timestamp must be at least 14 characters long, or substring throws.
        new DebugLogger().logEvent("POSITION SEND Failed: " + getKey(), timeString.substring(0, 8), timeString.substring(8, 14), "", "", "");
    }

    @Override
    public void sendAlarm() {
    }

    @Override
    public PushCallback getListener() {
        return listener;
    }

    @Override
    public void setListener(PushCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setSent(boolean sent) {
        this.sent = sent;
    }

    @Override
    public void reportReceived() {
    }

    @Override
    public boolean isSent() {
        return sent;
    }
}
