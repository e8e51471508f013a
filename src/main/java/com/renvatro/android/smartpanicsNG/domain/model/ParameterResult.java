package com.renvatro.android.smartpanicsNG.domain.model;

import java.util.List;

/**
 * Answer of the parameters search: {"rows":[{"codigo":..., "iValor":...}]}.
 */
public class ParameterResult {
    private List<Parameter> rows;

    public List<Parameter> getRows() {
        return rows;
    }
}
