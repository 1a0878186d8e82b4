/*
 * Serializable, immutable pair of counts that GenericIndexingService.indexData returns: rows
 * inserted or updated, and rows deleted.
 */
package com.brarolix.mt.commons.search;

import java.io.Serializable;

public class ImportResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int inserted;
    public final int deleted;
    private final String toString;

    public ImportResult(int inserted, int deleted) {
        this.inserted = inserted;
        this.deleted = deleted;
        // Built once here; equals compares this text, so two results are equal exactly when both
        // counts match.
        toString = String.format("{ins/upd: %s; del: %s}", inserted, deleted);
    }

    public int getInserted() {
        return inserted;
    }

    public int getDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        return toString;
    }

    @Override
    public int hashCode() {
        // Example: 3 inserted and 1 deleted gives 3*17 + 1*31 = 82.
        return inserted * 17 + deleted * 31;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof ImportResult && toString.equals(((ImportResult) obj).toString);
    }
}
