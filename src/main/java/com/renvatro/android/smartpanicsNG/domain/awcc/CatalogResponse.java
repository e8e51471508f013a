/*
 * Wraps the rows list of a catalog answer; rows is null until filled.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.List;

public class CatalogResponse {
    private List<CatalogItem> rows;

    public List<CatalogItem> getRows() {
        return rows;
    }
}
