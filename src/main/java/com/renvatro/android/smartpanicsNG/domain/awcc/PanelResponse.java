/*
 * Wraps the rows list of a panel answer; rows is null until filled.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.List;

public class PanelResponse {
    private List<PanelDetails> rows;

    public List<PanelDetails> getRows() {
        return rows;
    }
}
