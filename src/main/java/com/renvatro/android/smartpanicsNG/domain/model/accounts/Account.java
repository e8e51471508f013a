package com.renvatro.android.smartpanicsNG.domain.model.accounts;

import com.google.gson.annotations.SerializedName;

/**
 * An account of the dealer (a fixed installation, a vehicle or a camera link): its id and name.
 */
public class Account {

    @SerializedName("cue_iid")
    private long id;

    @SerializedName("cue_cnombre")
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
