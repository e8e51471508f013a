package com.renvatro.android.smartpanicsNG.service.impl;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import callback.ServiceCallback;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import logging.DebugLogger;

import logs.LogServiceImpl;

import media.LogFileListener;
import media.LogFileCopier;

import org.json.JSONArray;
import org.json.JSONException;

import app.packet.EventPacket;
import app.packet.FilePacket;
import app.packet.HybridSendTask;
import app.packet.PacketQueueManager;
import app.packet.ServerSendTask;

import sending.AlarmRequest;
import request.PushCallback;

import utils.AppUtils;
import util.QueryBuilder;

/**
 * Uploads log files to the DSS server and, after each upload, sends a PLOG alarm naming the file.
 * doWork returns success as soon as the sending starts. Files go out later on the AsyncTask thread
 * pool, so the result says nothing about delivery.
 */
public class SendLogsService extends Worker implements LogFileListener {

    private final String logTag = "@_SendLogsService";

    private LogFileCopier pendingSender;

    private String packetId;

    long uploadRequestId;
    long alarmRequestId;

    int appId;

    public SendLogsService(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    // Envía una alarma PLOG por el canal WS indicando que el archivo de log fue subido
    private void sendLogPacket(final String jsonPayload, final String fileName){
        try {
            // la respuesta de la subida debe ser un arreglo JSON
            new JSONArray(jsonPayload);

            // A payload that is not a JSON array throws before this point. In that case no PLOG
            // packet is sent and nothing is logged.
            AlarmRequest eventPacket;
            eventPacket = new EventPacket(new PushCallback() {
                @Override
                public void onSmsSent(List<String> responceCodes, String payload) {
                    RenvaTroApplication.getInstance().getSessionId().addSmsList(responceCodes, payload, true);
                }

                @Override
                public void onSuccess(String fileName, long requestId, String responseText) {
                    new DebugLogger().debug("Log enviado via DSS");
                    Log.d(logTag,"Log enviado via DSS");
                }

                @Override
                public void onFailure(String fileName, long requestId) {
                    new DebugLogger().debug("Error al enviar log via DSS");
                    Log.d(logTag,"Error al enviar log via DSS");
                }
            },
                    (new Date()).getTime(),
                    "",
                    0,
                    RenvaTroApplication.getReaderConfig().getSmartPanicId(),
                    "PLOG",
                    RenvaTroApplication.getConfig().getImei(), "0", "0", "0", "NULL",
                    Math.round(AppUtils.getBatteryLevel(RenvaTroApplication.getInstance())),
                    0,"",
                    fileName,
                    "", "", "", ""
            );
            // packetId is cleared in onFileReady and set here once the PLOG packet exists.
            packetId=eventPacket.getKey();
            PacketQueueManager m = PacketQueueManager.getInstance();
            m.sendPacket(eventPacket, alarmRequestId);


        } catch (JSONException ex) {

        }
    }

    @Override
    public void onFileReady(File file) {

        // The name is cut at the first dot, and every "accountId_" occurrence is removed. Example:
        // with account 42, "42_app.log.txt" becomes "app".
        String canonicalName = file.getName();

        if (canonicalName.contains(".")) {
            String[] tokens = canonicalName.split("\\.");
            canonicalName = tokens[0];
        }

        packetId = null;

        final String fileName = canonicalName.replace(RenvaTroApplication.getReaderConfig().getAccountId()+"_","" );
        Log.d(logTag, "Sending file: " + fileName);

        FilePacket filePacket = new FilePacket(
                new PushCallback() {
                    @Override
                    public void onSmsSent(List<String> responceCodes, String payload) {
                        RenvaTroApplication.getInstance().getSessionId().addSmsList(responceCodes, payload, true);
                    }

                    @Override
                    public void onSuccess(String uploadedName, long requestId, String responseText) {
                        // The PLOG alarm is sent only after the upload succeeds. It receives the
                        // upload response, which must be a JSON array.
                        sendLogPacket(responseText,fileName);
                        Log.d(logTag, "File sended ok: " + uploadedName);
                    }

                    @Override
                    public void onFailure(String uploadedName, long requestId) {
                        new DebugLogger().debug("Error al enviar log via DSS: "+uploadedName);
                    }
                },
                file.getAbsolutePath(),
                "text/plain"
        );
        PacketQueueManager instance = PacketQueueManager.getInstance();
        instance.sendPacket(filePacket, uploadRequestId);
    }

    @Override
    public void onError(int error) {
        Log.d(logTag, "onError :" + String.valueOf(error));
    }

    @Override
    public ListenableWorker.Result doWork() {

        try {
            URLEncoder.encode("sharedimages\\postimages", "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        String dssServer = RenvaTroApplication.getInstance().getAwccToken();
        // Both servers are registered before getLogs, so uploadRequestId and alarmRequestId are
        // set by the time onFileReady and sendLogPacket use them.
        ServerSendTask task = new ServerSendTask("/rest/upload/new?search=renvatroMiscFile&path=sharedimages/postimages/", dssServer);
        PacketQueueManager instance = PacketQueueManager.getInstance();
        uploadRequestId = instance.createQueue(task);

        HybridSendTask task2 = new HybridSendTask("/handler/SmartPanicsAlarmHandler" + QueryBuilder.getQueryParams(true));
        alarmRequestId = instance.createQueue(task2);

        appId = RenvaTroApplication.getInstance().nextPacketId();

        new LogServiceImpl().getLogs(new ServiceCallback() {
            @Override
            public void onError() {
                Log.d(logTag, "LogServiceImpl error");
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onResult(Object object) {
                try {
                    pendingSender = new LogFileCopier((List<File>) object);
                    pendingSender.setListener(SendLogsService.this);
                    // Each ready file is reported back to this worker through onFileReady.
                    pendingSender.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception ex) {
                    Log.d(logTag, ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }, -1);

        return ListenableWorker.Result.success();
    }
}
