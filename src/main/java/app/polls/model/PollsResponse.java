package app.polls.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The polls a search found: count is the server's total.
 */
public class PollsResponse {
    @SerializedName("total")
    private int count;
    @SerializedName("rows")
    private ArrayList<Poll> polls;

    public int getCount() {
        return count;
    }

    public ArrayList<Poll> getPolls() {
        return polls;
    }
}
