/*
 * A Parcelable model that Gson fills from the server's column names through @SerializedName. All
 * nine fields are strings, coordinates and accuracy included, so callers must parse them
 * themselves. The Parcel constructor and writeToParcel read and write the same nine strings in the
 * same order, which lets an Evento travel in an Intent or Bundle between screens.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * An "I am here" event of the account (rows of /rest/search/eventosestoyaqui): who sent it, when,
 * its message (HTML) and where the sender was ("" when unknown), with the fix's accuracy in metres
 * as the radius around it.
 */
public class Evento implements Parcelable {
    /**
     * Gson matches JSON keys to these annotated names, not to the Java field names, so renaming a
     * field does not change the mapping.
     */
    @SerializedName("rec_iid")
    private String id;
    @SerializedName("rec_iidcuenta")
    private String recIidcuenta;
    @SerializedName("rec_iusuario")
    private String recIusuario;
    @SerializedName("usu_cnombre")
    private String usuarioCnombre;
    @SerializedName("rec_tfechahora")
    private String fecha;
    @SerializedName("rec_cmensaje")
    private String mensaje;
    /**
     * Latitude and longitude stay as the server sends them, as text.
     */
    @SerializedName("gps_rLatitud")
    private String latitud;
    @SerializedName("gps_rLongitud")
    private String longitud;
    /**
     * The accuracy in metres comes from gps_iprecision.
     */
    @SerializedName("gps_iprecision")
    private String radius;

    /**
     * The read order must mirror writeToParcel exactly, because a Parcel has no field names.
     * Adding a field at a different position in one of the two methods would shift every later
     * value into the wrong field.
     */
    protected Evento(Parcel in) {
        id = in.readString();
        recIidcuenta = in.readString();
        recIusuario = in.readString();
        usuarioCnombre = in.readString();
        fecha = in.readString();
        mensaje = in.readString();
        latitud = in.readString();
        longitud = in.readString();
        radius = in.readString();
    }

    /**
     * writeString also accepts null, so missing server values survive the round trip as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(recIidcuenta);
        dest.writeString(recIusuario);
        dest.writeString(usuarioCnombre);
        dest.writeString(fecha);
        dest.writeString(mensaje);
        dest.writeString(latitud);
        dest.writeString(longitud);
        dest.writeString(radius);
    }

    /**
     * Returns 0 because the object holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR by name to rebuild Evento objects and arrays from a
     * Parcel.
     */
    public static final Creator<Evento> CREATOR = new Creator<Evento>() {
        @Override
        public Evento createFromParcel(Parcel in) {
            return new Evento(in);
        }

        @Override
        public Evento[] newArray(int size) {
            return new Evento[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getRecIidcuenta() {
        return recIidcuenta;
    }

    public String getRecIusuario() {
        return recIusuario;
    }

    public String getUsuarioCnombre() {
        return usuarioCnombre;
    }

    public String getFecha() {
        return fecha;
    }

    public String getMensaje() {
        return mensaje;
    }

    public String getLatitude() {
        return latitud;
    }

    public String getLongitude() {
        return longitud;
    }

    public String getRadius() {
        return radius;
    }
}
