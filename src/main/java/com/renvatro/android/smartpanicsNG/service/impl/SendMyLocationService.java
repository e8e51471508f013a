/*
 * Sends one position fix as a WorkManager worker. doWork creates a HybridSendTask queue for the
 * positions endpoint and then starts a LocationTracker whose callback is sendLocation.
 * sendLocation stops the tracker and queues a PositionPacket with the current time, the next
 * sequence number, the battery level and the IMEI on that queue. The packet's success and failure
 * callbacks do nothing, so the result of the send is not acted on here.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.content.Context;
import android.location.Location;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import logging.DebugLogger;

import app.media.LocationTracker;

import app.packet.HybridSendTask;
import app.packet.PacketQueueManager;
import packet.PositionPacket;

import request.PushCallback;

import utils.AppUtils;
import util.QueryBuilder;

public class SendMyLocationService extends Worker {

    /**
     * Created in doWork and stopped by the first location it delivers.
     */
    private LocationTracker locationTracker;
    /**
     * Set in doWork before the tracker starts, and read by sendLocation for every packet it sends.
     */
    private long queueId;

    public SendMyLocationService(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    private void sendLocation(Location location){

        new DebugLogger().info("SendMyLocationService: onLocationResult");
        // Stops the tracker on the first result, so a normal run sends a single position.
        locationTracker.stop();
        Date dateutc = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
        // Takes the next number from the application's sequence for each packet sent.
        long nextSequence = RenvaTroApplication.getInstance().nextSequence();

        PositionPacket packet = new PositionPacket(
                location,
                dateutc,
                nextSequence,
                AppUtils.getBatteryLevel(getApplicationContext()),
                "Test",
                AppUtils.getImei(getApplicationContext()),
                "TRACKER"
        );
        packet.setListener(new PushCallback() {
            @Override
            public void onSmsSent(List<String> chunks, String targetNumber) {
                // Messages that the packet layer chooses to send as SMS are handed to the
                // application's SMS queue.
                RenvaTroApplication.getInstance().getSmsQueue().addSmsList(chunks, targetNumber, true);
            }
            @Override
            public void onSuccess(String key, long queueId, String responseText) {}

            @Override
            public void onFailure(String key, long queueId) {}
        });

        PacketQueueManager.getInstance().sendPacket(packet, queueId);

    }

    @Override
    public ListenableWorker.Result doWork() {

        locationTracker = new LocationTracker(
                getApplicationContext(),
                location -> sendLocation(location),
                3000L,
                true);
        HybridSendTask task = new HybridSendTask("/Rest/p_posicionesSP/" + QueryBuilder.getQueryParams(true));
        // The server must be registered before the tracker starts, because sendLocation reads
        // queueId.
        queueId = PacketQueueManager.getInstance().createQueue(task);
        locationTracker.start();

        // Success is returned as soon as the tracker has started; the position is sent later from
        // the tracker's callback.
        return ListenableWorker.Result.success();
    }
}
