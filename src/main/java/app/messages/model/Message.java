/*
 * Holds one message as Gson reads it, with id taken from the key "Id". read is the only field with
 * a setter, so marking a message read changes just this object.
 */
package app.messages.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A message the monitoring station sent to this device (table mensajes).
 */
public class Message {
    @SerializedName("Id")
    private int id;
    private String title;
    private String text;
    private Date date;
    private boolean read;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
