/*
 * Wraps a local file path as an AlarmRequest for the upload transport. getPayload and getKey both
 * return the file name, which FileUploadTask opens as a File, and there is no alternate payload.
 * sent starts false, so PacketSender never takes the SMS fallback for it. sendAlarm does nothing,
 * and the two report methods log success or failure together with the file name.
 */
package app.packet;

import logging.DebugLogger;
import sending.AlarmRequest;
import request.PushCallback;
import utils.AppUtils;

public class FilePacket implements AlarmRequest {
    private PushCallback listener;
    int attempts;
    boolean sent;
    private String fileName;
    private String contentType;

    /**
     * Starts at 1, which PacketSender turns into one retry after a failed upload.
     */
    private int state = 1;


    public FilePacket(PushCallback listener,String fileName,String contentType) {
        this.listener = listener;
        this.attempts = 0;
        this.sent = false;
        this.fileName = fileName;
        this.contentType = contentType;

    }

    @Override
    public String getPayload() {
        return fileName;
    }

    public String getDisplayName() {
        return fileName;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getKey() {
        // Two packets for the same file share a key, so PacketQueue.cancelPacket removes both of
        // them.
        return fileName;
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
        // No SMS text exists for a file. PacketSender skips the SMS path anyway, because sent
        // stays false.
        return "";
    }

    @Override
    public void reportSendError() {
        // The stamp is split at 8 and 14 characters, so getTimestamp must return at least 14
        // characters or substring throws.
        String timeString = AppUtils.getTimestamp();
        DebugLogger dl = new DebugLogger();
        dl.logEvent("FILE SEND Failed: "+ fileName, timeString.substring(0, 8),timeString.substring(8, 14), "", "", "");
    }

    @Override
    public void sendAlarm() {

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
        String timeString = AppUtils.getTimestamp();
        DebugLogger dl = new DebugLogger();
        dl.logEvent("FILE RECEIVED: "+ fileName, timeString.substring(0, 8),timeString.substring(8, 14), "", "", "");
    }

    @Override
    public boolean isSent() {
        return sent;
    }
}
