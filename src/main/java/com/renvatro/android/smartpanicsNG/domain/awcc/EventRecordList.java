/*
 * Wraps the rows list of nearby events; rows is null until filled.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.List;

public class EventRecordList {
    private List<EventRecord> rows;

    public List<EventRecord> getRows() {
        return rows;
    }
}
