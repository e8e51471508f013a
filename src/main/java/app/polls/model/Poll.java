/*
 * Holds one poll as Gson reads it, with id from the key "Id". The class has no setters.
 */
package app.polls.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A poll sent to this device (table encuestas).
 */
public class Poll {
    @SerializedName("Id")
    private int id;
    private String question;
    private Date date;

    public int getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public Date getDate() {
        return date;
    }
}
