package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.Date;

/**
 * A recorded call of an account (table p_grabacion_audio). backgroundColor is an RGB value
 * (0 to 0xFFFFFF); archivoURL is the full address of the audio and archivo its name.
 */
public class CallRecording {
    private String duracion;
    private Date fecha;
    private String alarma;
    private String descripcion;
    private int backgroundColor;
    private String archivoURL;
    private String archivo;

    public String getDuracion() {
        return duracion;
    }

    public Date getFecha() {
        return fecha;
    }

    public String getAlarma() {
        return alarma;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getArchivoURL() {
        return archivoURL;
    }

    public String getArchivo() {
        return archivo;
    }
}
