/*
 * Carries one alarm event as an AlarmRequest. The constructor captures identity, position, media
 * ids and device state. getPayload and getAlternatePayload render those fields into two hand-built
 * object-literal strings, and getKey ties the packet to its queue entry through packetId and
 * packetSeq. Gson serializes only the @Expose fields, which sendAlarm writes to the debug log.
 * sendAlarm, reportReceived and reportSendError each log a line labelled with pendingMessage when
 * it is non-empty and with tag otherwise. state is the retry budget that PacketSender.send reads.
 */
package app.packet;

import android.net.Uri;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logging.DebugLogger;
import sending.AlarmRequest;
import request.PushCallback;

public class EventPacket implements AlarmRequest {
    /**
     * Starts at 1. PacketSender.send copies it into retriesLeft, so the default gives one retry
     * after the first failed attempt, before the packet falls back or fails.
     */
    @Expose
    private int state = 1;
    /**
     * Not exposed, so it never appears in the JSON that sendAlarm logs. PacketQueue sets it to
     * null after it has reported the outcome.
     */
    private PushCallback listener;
    @Expose
    private long timeMillis;
    @Expose
    int attempts;
    /**
     * The constructor sets this to true, and PacketSender only considers the SMS fallback when it
     * is true.
     */
    @Expose
    boolean sent;
    @Expose
    private String tag;
    @Expose
    private int packetId;
    @Expose
    private int packetSeq;
    @Expose
    private String eventCid;
    @Expose
    private String accountId;
    @Expose
    private String latitude;
    @Expose
    private String longitude;
    @Expose
    private String accuracy;
    @Expose
    private String eventZone;
    /**
     * Empty until setPendingMessage is called. When it is non-empty, it replaces tag as the label
     * in the three log methods.
     */
    @Expose
    private String pendingMessage;
    @Expose
    private String audioId;
    @Expose
    private String imageId;
    @Expose
    private String news;
    @Expose
    private String method;
    /**
     * Returned to JsonPostTask as the POST content type. The constructor fixes it for every event
     * packet.
     */
    @Expose
    private String contentType;
    /**
     * When true, both payloads stamp the moment of rendering instead of timeMillis. The
     * constructor sets it to true, so timeMillis only shows up after setUseCurrentTime(false).
     */
    private boolean useCurrentTime;
    @Expose
    private int battery;
    @Expose
    private int course;
    @Expose
    private String videoId;
    @Expose
    private String geo;

    /**
     * attempts starts at 0, pendingMessage is empty and the cid argument is stored as eventCid.
     * news must be non-null, because both payload builders and sendAlarm call methods on it.
     */
    public EventPacket(PushCallback listener, long timeMillis, String tag, int packetId, int packetSeq, String cid, String accountId, String latitude, String longitude,
                       String accuracy, String method, int battery, int course, String eventZone, String audioId, String imageId, String news, String videoId, String geo) {
        this.listener = listener;
        this.timeMillis = timeMillis;
        this.attempts = 0;
        this.sent = true;
        this.tag = tag;
        this.packetId = packetId;
        this.packetSeq = packetSeq;
        this.eventCid = cid;
        this.accountId = accountId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.eventZone = eventZone;
        this.pendingMessage = "";
        this.audioId = audioId;
        this.imageId = imageId;
        this.news = news;
        this.method = method;
        this.contentType = "application/x-www-form-urlencoded; charset=utf-8 ";
        this.useCurrentTime = true;
        this.battery = battery;
        this.course = course;
        this.videoId = videoId;
        this.geo = geo;
    }

    @Override
    public String getPayload() {
        String timeString;
        // The pattern gives a 14-digit stamp from year down to seconds, formatted in the device's
        // default time zone.
        if (useCurrentTime) {
            timeString = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()).toString();
        } else {
            timeString = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(timeMillis)).toString();
        }
        return "{source:'Mobile',packetId: " + packetId +
                ",packetSeq: " + packetSeq +
                ",accountId:'" + accountId +
                "',eventCID:'" + eventCid +
                "',eventzone:'" + eventZone +
                "',eventDateTime:@" + timeString +
                ",imageId:'" + imageId +
                "',audioId:'" + audioId +
                "',videoId:'" + videoId +
                "',news:'" + news.replace("'", "%27") +
                "',battery:" + battery +
                ",course:" + course +
                ",positioninfo:{" +
                "latitude:'" + latitude +
                "',longitude:'" + longitude +
                "',accuracy:'" + accuracy +
                "',geo:'" + geo +
                "',method:'" + method + "'}}";
    }

    public String getAccuracy() {
        return accuracy;
    }

    public String getEventCid() {
        return eventCid;
    }

    public String getPendingMessage() {
        return pendingMessage;
    }

    public String getTag() {
        return tag;
    }

    public String getAudioId() {
        return audioId;
    }

    public String getLatitude() {
        return latitude;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getKey() {
        // For example, packetId 12 and packetSeq 3 give "12-3". PacketQueue.cancelPacket matches
        // on this string, and the SMS chunk ids embed it.
        return String.valueOf(packetId) + "-" + String.valueOf(packetSeq);
    }

    @Override
    public void setState(int state) {
        // Sets the retry budget that PacketSender.send reads the next time this packet is sent.
        this.state = state;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public String getAlternatePayload() {
        String timeString;
        if (useCurrentTime) {
            timeString = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()).toString();
        } else {
            timeString = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(timeMillis)).toString();
        }
        return "{src:'SP',a: " + packetId +
                ",b: " + packetSeq +
                ",c:'" + accountId +
                "',d:'" + eventCid +
                "',e:'" + eventZone +
                "',f:@" + timeString +
                ",g:'" + imageId +
                "',h:'" + audioId +
                "',q:'" + videoId +
                "',i:'" + Uri.encode(news).replace("'", "%27") +
                "',o:" + battery +
                ",p:" + course +
                ",j:{" +
                "k:'" + latitude +
                "',l:'" + longitude +
                "',m:'" + accuracy +
                "',n:'" + method +
                "',r:'" + geo + "'}}";
    }

    @Override
    public void reportSendError() {
        String timeString = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()).toString();
        DebugLogger dl = new DebugLogger();
        if (!getPendingMessage().equals(""))
            dl.logEvent(getTag(), timeString.substring(0, 8), timeString.substring(8, 14), "ERROR SENDING ALARM " + getPendingMessage() + " - " + String.valueOf(getPacketId()), getEventCid(), String.valueOf(getPacketId()));
        else
            dl.logEvent(getTag(), timeString.substring(0, 8), timeString.substring(8, 14), "ERROR SENDING ALARM " + getTag() + " - " + String.valueOf(getPacketId()), getEventCid(), String.valueOf(getPacketId()));
    }

    @Override
    public void sendAlarm() {
        String timeString = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()).toString();
        DebugLogger dl = new DebugLogger();
        // Novedad records only whether news is non-empty, not its text.
        String eventData = ". Data (PhotoId: " + getImageId() + ", AudioId: " + getAudioId() + ", VideoId: " + videoId + ", Novedad: " + String.valueOf(!news.equals("")) + ")";
        String eventMap = ". Position (Lat:" + getLatitude() + ", Long:" + getLongitude() + ", Acur:" + getAccuracy() + ", Bearing:" + course + ", Src:" + method + ", Geo:" + geo + ")";

        // Only @Expose fields are serialized, so listener and useCurrentTime are left out of the
        // logged JSON.
        String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
        Log.d("EVENT JSON LOG", json);

        if (!pendingMessage.equals("")) {
            Log.i("LOG", "SEND ALARM " + getPendingMessage() + " " + eventCid + eventData + eventMap);
            dl.logEventJson(tag, timeString.substring(0, 8), timeString.substring(8, 14), "SEND ALARM " + getPendingMessage() + " " + eventCid + eventData + eventMap, eventCid, String.valueOf(packetId), json);
        } else {
            Log.i("LOG", "SEND ALARM " + tag + " " + eventCid + eventData + eventMap);
            dl.logEventJson(tag, timeString.substring(0, 8), timeString.substring(8, 14), "SEND ALARM " + tag + " " + eventCid + eventData + eventMap, eventCid, String.valueOf(packetId), json);
        }
    }

    @Override
    public PushCallback getListener() {
        return listener;
    }

    @Override
    public void setListener(PushCallback cb) {
        this.listener = cb;
    }

    @Override
    public void setSent(boolean sent) {
        this.sent = sent;
    }

    @Override
    public void reportReceived() {
        String timeString = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()).toString();
        DebugLogger dl = new DebugLogger();
        if (!getPendingMessage().equals(""))
            dl.logEvent(getTag(), timeString.substring(0, 8), timeString.substring(8, 14), "ALARM " + getPendingMessage() + " RECEIVED - " + String.valueOf(getPacketId()), getEventCid(), String.valueOf(getPacketId()));
        else
            dl.logEvent(getTag(), timeString.substring(0, 8), timeString.substring(8, 14), "ALARM " + getTag() + " RECEIVED - " + String.valueOf(getPacketId()), getEventCid(), String.valueOf(getPacketId()));
    }

    @Override
    public boolean isSent() {
        return sent;
    }

    public String getLongitude() {
        return longitude;
    }

    public int getPacketId() {
        return packetId;
    }

    public String getImageId() {
        return imageId;
    }

    public String getMethod() {
        return method;
    }

    public void setPendingMessage(String pendingMessage) {
        // A non-empty value becomes the label for this packet's log lines in place of tag.
        this.pendingMessage = pendingMessage;
    }

    public void setUseCurrentTime(boolean useCurrentTime) {
        // Passing false makes both payloads use the timeMillis given to the constructor.
        this.useCurrentTime = useCurrentTime;
    }
}
