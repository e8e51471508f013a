package com.renvatro.android.smartpanicsNG.domain;

/**
 * An alarm in progress: the queue and packet id it is sent with, its codes and its type.
 */
public class AlarmData {
    private final long queueId;
    private final int packetId;
    private final String code;
    private final String cancelCode;
    private final String alarm;

    public AlarmData(long queueId, int packetId, String code, String cancelCode, String alarm) {
        this.queueId = queueId;
        this.packetId = packetId;
        this.code = code;
        this.cancelCode = cancelCode;
        this.alarm = alarm;
    }

    public String getAlarm() {
        return alarm;
    }

    public String getCode() {
        return code;
    }

    public String getCancelCode() {
        return cancelCode;
    }
}
