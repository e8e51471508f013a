/*
 * Wraps the rows list of a call recordings answer; rows is null until filled.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.List;

public class CallRecordingsResponse {
    private List<CallRecording> rows;

    public List<CallRecording> getRows() {
        return rows;
    }
}
