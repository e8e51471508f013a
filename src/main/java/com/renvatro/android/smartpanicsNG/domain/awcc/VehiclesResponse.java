/*
 * Wraps the rows list of a vehicles answer; rows is null until filled.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.List;

public class VehiclesResponse {
    private List<Vehicle> rows;

    public List<Vehicle> getRows() {
        return rows;
    }
}
