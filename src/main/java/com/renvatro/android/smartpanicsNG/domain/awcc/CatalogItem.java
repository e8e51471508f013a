package com.renvatro.android.smartpanicsNG.domain.awcc;

/**
 * A row of the panel catalog (table t_paneles).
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
