package com.renvatro.android.smartpanicsNG.domain.awcc;

import com.google.gson.annotations.SerializedName;

/**
 * An event near the user (rows of /rest/search/getEventosMiEntorno). Coordinates, ids and the date
 * ("yyyy-MM-dd HH:mm:ss", so it sorts as text) arrive as text. The like state is the app's own:
 * idLike is the id of this user's like record ("0" while there is none), countLike the number of
 * likes, and distance the kilometres from the user.
 */
public class EventRecord {
    @SerializedName("rec_iid")
    private String recIid;
    @SerializedName("rec_alarma")
    private String recAlarma;
    @SerializedName("cod_descripcion")
    private String codDescripcion;
    @SerializedName("gps_rLatitud")
    private String gpsLatitud;
    @SerializedName("gps_rLongitud")
    private String gpsLongitud;
    @SerializedName("rec_fechahora")
    private String recFechaHora;
    @SerializedName("rec_observaciones")
    private String recObservaciones;
    @SerializedName("cue_iid")
    private String cueIId;

    private transient String idLike = "0";
    private transient String countLike = "0";
    private transient boolean statusLike;
    private transient Double distance = 0.0;

    public String getRecIid() {
        return recIid;
    }

    public String getRecAlarma() {
        return recAlarma;
    }

    public String getCodDescripcion() {
        return codDescripcion;
    }

    public String getGpsLatitud() {
        return gpsLatitud;
    }

    public String getGpsLongitud() {
        return gpsLongitud;
    }

    public String getRecFechaHora() {
        return recFechaHora;
    }

    public String getRecObservaciones() {
        return recObservaciones;
    }

    public String getCueIId() {
        return cueIId;
    }

    public String getIdLike() {
        return idLike;
    }

    public void setIdLike(String idLike) {
        this.idLike = idLike;
    }

    public String getCountLike() {
        return countLike;
    }

    public void setCountLike(String countLike) {
        this.countLike = countLike;
    }

    public boolean isStatusLike() {
        return statusLike;
    }

    public void setStatusLike(boolean statusLike) {
        this.statusLike = statusLike;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
