/*
 * Wraps the rows list of outbound calls; rows is null until filled.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.List;

public class OutboundCallsResponse {
    private List<OutboundCall> rows;

    public List<OutboundCall> getRows() {
        return rows;
    }
}
