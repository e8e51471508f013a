/*
 * Sends the stored delayed events one at a time, always taking the first entry that
 * loadDelayedEvents returns. onCreate starts the loop when a server address is configured, and
 * sendNextPendingEvent sends one event and then waits for its callback. On success the event is
 * deleted and the next one is sent. On failure the result is logged, scheduleSendPendingEvents is
 * called with 5 and the service stops. Events that can't be read, sent or found are deleted and
 * skipped. FILE events use an upload queue and EVENT ones an alarm queue; each queue is created on
 * first use and reused while the service lives.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.DelayedEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import logging.DebugLogger;

import app.packet.EventPacket;
import app.packet.FilePacket;
import app.packet.HybridSendTask;
import app.packet.PacketQueueManager;
import app.packet.ServerSendTask;

import sending.AlarmRequest;
import request.PushCallback;

import xf.AlarmTypes;
import utils.AppUtils;
import util.QueryBuilder;

public class SendPendingEventService extends Service {

    private final String tag = "@-" + SendPendingEventService.class.getSimpleName();

    /**
     * -1 means no queue has been created yet; each id is set once and then reused for every later
     * event of that kind.
     */
    private long alarmRequestId = -1L;
    private long uploadRequestId = -1L;

    /**
     * Row id of the event in flight. The callbacks delete by this value, which stays correct
     * because only one event is sent at a time.
     */
    String dbId;

    /**
     * Used only in log messages, and overwritten for each event before it is sent.
     */
    String eventType = "";
    String eventName = "";


    @SuppressLint("NewApi")
    private void sendNextPendingEvent() {
        Log.d(tag, "Chequeando");
        // The list is reloaded on every call, so events deleted in earlier steps are no longer
        // included.
        ArrayList<DelayedEvent> events = RenvaTroApplication.getInstance().loadDelayedEvents();
        Log.d(tag, "Pendientes " + events.size());
        if (events.size() > 0) {
            DelayedEvent pendingEvent = events.get(0);
            dbId = pendingEvent.getDbId();
            // The log entries split the timestamp into characters 0–8 and 8–14, so it must have at
            // least 14 characters.
            String now = AppUtils.getTimestamp();
            PushCallback callback = new PushCallback() {
                @Override
                public void onSmsSent(List<String> chunks, String targetNumber) {
                    RenvaTroApplication.getInstance().getSmsQueue().addSmsList(chunks, targetNumber, true);
                }

                @Override
                public void onSuccess(String fileName, long requestId, String responseText) {
                    String now = AppUtils.getTimestamp();
                    // Single quotes in the name are doubled before it is logged, here and in every
                    // other log entry in this method.
                    new DebugLogger().logEvent(eventType + " FROM BACKGROUND OK. NAME: "
                            + eventName.replace("'", "''"), now.substring(0, 8), now.substring(8, 14),
                            "", "", "");
                    RenvaTroApplication.getInstance().deleteDelayedEvent(dbId);
                    // Sends the next event from inside the success callback, so the loop moves
                    // forward one callback at a time.
                    sendNextPendingEvent();
                }

                @Override
                public void onFailure(String fileName, long requestId) {
                    String now = AppUtils.getTimestamp();
                    new DebugLogger().logEvent(eventType + " FROM BACKGROUND FAILED. NAME: "
                            + eventName.replace("'", "''"), now.substring(0, 8), now.substring(8, 14),
                            "", "", "");
                    // schedule a retry of the pending events
                    RenvaTroApplication.getInstance().scheduleSendPendingEvents(5);
                    try {
                        // stopSelf is wrapped so an exception from it can't escape the callback.
                        stopSelf();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            try {
                AlarmRequest req;
                if (pendingEvent.getType() == AlarmTypes.FILE) {
                    FilePacket filePost;
                    eventType = "FILE";
                    req = pendingEvent.parseFilePacket();
                    filePost = (FilePacket) req;
                    eventName = filePost.getDisplayName();
                    // The display name is used as a file path; if no file exists there, the event
                    // is deleted and the loop moves on to the next one.
                    boolean exists = (new File(filePost.getDisplayName())).exists();
                    if (!exists) {
                        new DebugLogger().logEvent(eventType + " NOT FOUND. NAME: "
                                + eventName.replace("'", "''"), now.substring(0, 8), now.substring(8, 14), "", "", "");
                        RenvaTroApplication.getInstance().deleteDelayedEvent(dbId);
                        sendNextPendingEvent();
                        return;
                    }
                    new DebugLogger().logEvent(eventType + " SEND ATTEMPT. NAME: "
                            + eventName.replace("'", "''"), now.substring(0, 8), now.substring(8, 14), "", "", "");
                    filePost.setSent(false);
                    filePost.setListener(callback);
                    // The upload queue is created on the first FILE event only.
                    if (uploadRequestId == -1) {
                        String authToken = RenvaTroApplication.getInstance().getAwccToken();
                        ServerSendTask task = new ServerSendTask(
                                "/rest/upload/new?search=renvatroMiscFile&path=sharedimages%5Cpostimages", authToken);
                        uploadRequestId = PacketQueueManager.getInstance().createQueue(task);
                    }
                    Log.d(tag, filePost.getAlternatePayload());
                    PacketQueueManager.getInstance().sendPacket(filePost, uploadRequestId);
                } else {
                    // An event of any type other than FILE or EVENT can't be sent: it is deleted
                    // and the next one is tried.
                    if (pendingEvent.getType() == AlarmTypes.EVENT) {
                        eventType = "EVENT";
                        req = pendingEvent.parseEventPacket();

                        EventPacket event = (EventPacket) req;
                        eventName = String.valueOf(event.getTag());
                        new DebugLogger().logEvent(eventType + " SEND ATTEMPT. NAME: "
                                + eventName.replace("'", "''"), now.substring(0, 8), now.substring(8, 14), "", "", "");
                        event.setSent(false);
                        event.setUseCurrentTime(false);
                        event.setListener(callback);
                        // The alarm queue is created on the first EVENT only, with the same
                        // handler path and query parameters used for other alarms.
                        if (alarmRequestId == -1) {
                            HybridSendTask task = new HybridSendTask("/handler/SmartPanicsAlarmHandler" +
                                    QueryBuilder.getQueryParams(true));
                            alarmRequestId = PacketQueueManager.getInstance().createQueue(task);
                        }
                        Log.d(tag, event.getAlternatePayload());
                        PacketQueueManager.getInstance().sendPacket(event, alarmRequestId);
                    } else {
                        RenvaTroApplication.getInstance().deleteDelayedEvent(dbId);
                        sendNextPendingEvent();
                    }
                }
            } catch (Exception ex) {
                // Any exception while an event is read or queued logs up to 50 characters of its
                // message, or "null" when there is none. The event is then deleted and the loop
                // continues, so a bad entry is never retried.
                ex.printStackTrace();
                String message = String.valueOf(ex.getMessage());
                new DebugLogger().logEvent(eventType + " " + message.substring(0, Math.min(50, message.length())).replace("'", "''")
                        + ". NAME: " + eventName.replace("'", "''"), now.substring(0, 8), now.substring(8, 14),
                        "", "", "");
                RenvaTroApplication.getInstance().deleteDelayedEvent(dbId);
                sendNextPendingEvent();
            }
        } else {
            // An empty list ends the service.
            try {
                stopSelf();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(tag, "Creado");
        // With no server address nothing is sent, and onCreate does not stop the service.
        if (RenvaTroApplication.getServerConfig().getIp() != null) {
            sendNextPendingEvent();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "Destruido");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The send loop starts only in onCreate, so a start request for an instance that is
        // already running does not send anything again.
        return START_STICKY;
    }


}
