/*
 * Wraps the rows list of event like records; rows is null until filled.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.List;

public class EventLikeList {
    private List<EventLike> rows;

    public List<EventLike> getRows() {
        return rows;
    }
}
