package com.renvatro.android.smartpanicsNG.domain.model;

/**
 * A server parameter row: its code and its value as text.
 */
public class Parameter {
    private String codigo;
    private String iValor;

    public String getCodigo() {
        return codigo;
    }

    public String getIValor() {
        return iValor;
    }
}
