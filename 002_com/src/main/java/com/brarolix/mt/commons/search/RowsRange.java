package com.brarolix.mt.commons.search;

import java.io.Serializable;

import org.springframework.util.Assert;

/**
 * Represents a range (or "a page") of rows to retrieve.
 * 
 *
 */
public class RowsRange implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int from;
    public final int to;

    public RowsRange(int from, int to) {
        // Rows are 1-based and inclusive: from must be at least 1 and to no less than from, so
        // 0-19 is refused.
        Assert.isTrue(from > 0 && to >= from, String.format("Invalid from/to combination: %s - %s", from, to));
        this.from = from;
        this.to = to;
    }

    /**
     * 1-based start
     * 
     * @return
     */
    public int getFrom() {
        return from;
    }

    /**
     * The end
     * 
     * @return
     */
    public int getTo() {
        return to;
    }

    /**
     * 
     * @return the number of rows retrieved with this range
     */
    public int getSize() {
        // Inclusive count, e.g. rows 1-20 give 20 and rows 5-5 give 1.
        return to - from + 1;
    }

    /**
     * A maximum size validator.
     */
    public void assertSize(int maxSize) {
        // Throws IllegalArgumentException when the range is larger than maxSize; setRows checks it
        // against getMaxPageSize.
        Assert.isTrue(getSize() <= maxSize, String.format("the range %s is larger than %s max", this, maxSize));
    }

    @Override
    public int hashCode() {
        return from * 17 + to * 31;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RowsRange)) {
            return false;
        }

        RowsRange that = (RowsRange) obj;
        return from == that.from && to == that.to;
    }

    @Override
    public String toString() {
        return String.format("rows[%s-%s]", from, to);
    }

    /**
     * Default row range for searches: 1 to 20
     */
    public static final RowsRange DEFAULT = new RowsRange(1, 20);
}
