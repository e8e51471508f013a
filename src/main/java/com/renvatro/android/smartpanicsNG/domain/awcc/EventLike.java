package com.renvatro.android.smartpanicsNG.domain.awcc;

import com.google.gson.annotations.SerializedName;

/**
 * A user's record on an event (table eventosinformados): check 1 with check type 0 is a like,
 * check 0 with type -1 a withdrawn like, types 1 to 3 are reports.
 */
public class EventLike {
    @SerializedName("Id")
    private String id;
    @SerializedName("evi_iRecId")
    private int iRecId;
    @SerializedName("evi_iCheck")
    private int iCheck;
    @SerializedName("evi_iCheckType")
    private int iCheckType;
    @SerializedName("evi_iUsuario")
    private int iUsuario;

    public String getId() {
        return id;
    }

    public int getiRecId() {
        return iRecId;
    }

    public int getiCheck() {
        return iCheck;
    }

    public int getiCheckType() {
        return iCheckType;
    }

    public int getiUsuario() {
        return iUsuario;
    }
}
