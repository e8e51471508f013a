package com.renvatro.android.smartpanicsNG.domain.awcc;

/**
 * A row of a catalog: the panel catalog (table t_paneles) or an account's commands (table
 * comandos, whose code is the event that the command sends).
 */
public class CatalogItem {
    private String codigo;
    private String descripcion;

    public String getCodigo() {
        return codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }
}
