package com.renvatro.android.smartpanicsNG.domain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.packet.EventPacket;
import app.packet.FilePacket;

/**
 * A row of delayed_events_queue: an event or file that could not be sent yet. data holds the
 * packet as JSON: an event (type AlarmTypes.EVENT) as EventPacket logs it, its @Expose fields; a
 * file (AlarmTypes.FILE) with FilePacket's fields (fileName is the file's path, contentType).
 */
public class DelayedEvent {
    private String dbId;
    private int type;
    private String data;

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The event keeps its stored time (useCurrentTime stays false) and has no listener yet.
     */
    public EventPacket parseEventPacket() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(data, EventPacket.class);
    }

    public FilePacket parseFilePacket() {
        return new Gson().fromJson(data, FilePacket.class);
    }
}
