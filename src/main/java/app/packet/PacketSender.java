/*
 * Base transport that owns one packet at a time. send stores the packet, takes the retry budget
 * from getState, logs through sendAlarm and calls the subclass's startTransmission. The subclass's
 * SendTask reports back through onResult, which sends success to the packet and the queue and
 * failure to retryOrFail. retryOrFail reschedules startTransmission every 5 seconds until the
 * budget is spent. After that the packet either becomes SMS chunks for the queue or is stored as a
 * delayed event and reported as failed. setQueue must be called before the first send.
 */
package app.packet;

import android.os.Handler;
import android.util.Log;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import logging.DebugLogger;
import sending.AlarmRequest;
import sending.PacketTransport;
import sending.QueueListener;
import sending.SendTask;
import utils.AppUtils;

public abstract class PacketSender implements PacketTransport {
    private static final String TAG = "@-" + PacketSender.class.getSimpleName();
    protected SendTask currentTask;
    protected AlarmRequest currentPacket;
    Timer retryTimer;
    Handler retryHandler;
    int retriesLeft;
    private int initialRetries = 1;
    QueueListener queue;

    // Splits the alternate payload into 110-character parts, each wrapped in an <SP id=...> tag for SMS.
    private List<String> buildSmsChunks() {
        String payload = currentPacket.getAlternatePayload();
        List<String> chunks = new ArrayList<>();
        List<String> split = new ArrayList<>();
        String deviceId = AppUtils.getDeviceId(RenvaTroApplication.getInstance());
        // Keeps the last 6 characters of the device id, so the id must have at least 6 characters.
        deviceId = deviceId.substring(deviceId.length() - 6);
        int y = 0;
        // For example, a 250-character payload gives parts of 110, 110 and 30 characters.
        while (y < payload.length()) {
            if (y + 110 > payload.length()) {
                split.add(payload.substring(y));
            } else {
                split.add(payload.substring(y, y + 110));
            }
            y += 110;
        }
        for (int i = 0; i < split.size(); i++) {
            y = i + 1;
            // Each id reads deviceId-key-n/total. For example, the second of three chunks for
            // packet 12-3 carries ...-12-3-2/3.
            String sequence = deviceId + "-" + currentPacket.getKey() + "-" + String.valueOf(y) + "/" + String.valueOf(split.size());
            String newMessage = "<SP id=" + sequence + ">" + split.get(i) + "</SP>";
            chunks.add(newMessage);
            Log.d(TAG, newMessage);
        }
        return chunks;

    }

    @Override
    public void onResult(boolean success, String response) {
        if (success) {
            currentPacket.reportReceived();
            queue.onSuccess(currentPacket.getKey(), response);
        } else {
            retryOrFail(response);
        }
    }

    public abstract void startTransmission();

    @Override
    public void setQueue(QueueListener queue) {
        this.queue = queue;
    }

    @Override
    public void send(AlarmRequest packet) {
        if (retryTimer != null) {
            retryTimer.cancel();
        }
        currentPacket = packet;
        Log.d(TAG, "packet: " + packet.getAlternatePayload());
        // The packet's state becomes the remaining retries. A state of 1 allows one retry, and 0
        // allows none.
        initialRetries = retriesLeft = packet.getState();
        packet.sendAlarm();
        startTransmission();
    }

    @Override
    public void cancel() {
        if (retryTimer != null) {
            retryTimer.cancel();
        }
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
        if (currentTask != null) {
            currentTask.cancel();
        }
    }

    /**
     * With a budget of 1, the first failure uses it up and schedules a retry in 5 seconds. A
     * second failure finds 0 and takes the fallback or failure path.
     */
    void retryOrFail(final String response) {
        if (retriesLeft > 0) {
            retriesLeft--;
            // The no-argument Handler binds to the calling thread's Looper, so this has to run on
            // a thread that has one.
            retryHandler = new Handler();
            retryHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            startTransmission();
                            Log.d("PacketSender", "PacketSender: Reintentos pendientes " + String.valueOf(retriesLeft) + " packet " + currentPacket.getKey() + " - Response: " + response);
                            new DebugLogger().logError("PacketSender: Reintentos pendientes " + String.valueOf(retriesLeft) + " packet " + currentPacket.getKey() + " - Response: " + response);
                        }
                    },
                    5000);
        } else {
            // The SMS path needs the backup setting to equal 1 and the packet's sent flag to be
            // true. It neither logs a send error nor saves the packet. With no message phone
            // configured, the packet fails the same way as on the normal path.
            if (RenvaTroApplication.getInstance().getSmsBackupEnabled() == 1 && currentPacket.isSent()) {
                String targetPhone = RenvaTroApplication.getReaderConfig().getMessagePhone();
                if (targetPhone != null && !targetPhone.isEmpty()) {
                    queue.onSmsSent(buildSmsChunks(), targetPhone);
                    Log.d("PacketSender", "Enviando SMS para packet " + currentPacket.getKey());
                } else {
                    currentPacket.reportSendError();
                    RenvaTroApplication.getInstance().saveDelayedEvent(currentPacket);
                    queue.onFailure(currentPacket.getKey());
                }

            } else {
                Log.d("PacketSender", "Fallo envio packet " + currentPacket.getKey());
                new DebugLogger().logError("PacketSender: Fallo envio packet " + currentPacket.getKey() + " - Retries: " + retriesLeft + " - Response: " + response);
                currentPacket.reportSendError();
                RenvaTroApplication.getInstance().saveDelayedEvent(currentPacket);
                queue.onFailure(currentPacket.getKey());
            }
        }
    }
}
