package com.brabelia.jdbc.base;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/** A BatchUpdateException built from the failure's cause, with update counts that can be set later. */
public class BaseBatchUpdateException extends BatchUpdateException {
    // BatchUpdateException keeps its own copy private, so the counts are held here
    private int[] counts;

    public BaseBatchUpdateException(SQLException cause, int[] updateCounts) {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), updateCounts, cause);
        this.counts = updateCounts;
    }

    public void setUpdateCounts(int[] counts) {
        this.counts = counts;
    }

    @Override
    public int[] getUpdateCounts() {
        return this.counts;
    }
}
