package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.Date;

/**
 * A call the monitoring station made for an account (table p_recepcion).
 */
public class OutboundCall {
    private String destino;
    private Date fecha;
    private String telefono;
    private String operador;

    public String getDestino() {
        return destino;
    }

    public Date getFecha() {
        return fecha;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getOperador() {
        return operador;
    }
}
