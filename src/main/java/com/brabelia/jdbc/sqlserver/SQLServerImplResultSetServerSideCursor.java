package com.brabelia.jdbc.sqlserver;

import com.brabelia.jdbc.sqlserver.tds.TDSRPCCursorExecuteRequest;

import java.sql.SQLException;

/**
 * A result set read through a server cursor: rows come in blocks of the fetch size, and a
 * move other than to the next row fetches that one row.
 */
public class SQLServerImplResultSetServerSideCursor extends SQLServerImplResultSet {

    /** sp_cursorfetch fetch types */
    private static final int FETCH_NEXT = 0x02;
    private static final int FETCH_RELATIVE = 0x20;

    private TDSRPCCursorExecuteRequest cursor;
    /** the row the cursor is on, from 1 */
    private int position;

    public void initialize(TDSRPCCursorExecuteRequest request) {
        super.initialize(request);
        this.cursor = request;
        this.position = 0;
    }

    public boolean fetchAtPosition(int amount) throws SQLException {
        if (this.cursor.getExecutingSQLDirectly())
            return super.fetchAtPosition(amount);
        if (amount == 1) {
            if (this.cursor.maxRows > 0 && this.position >= this.cursor.maxRows)
                return false;
            if (!this.request.getRow(this.getWarnings())) {
                this.cursor.fetch(FETCH_NEXT, 0, this.cursor.fetchSize > 0 ? this.cursor.fetchSize : 32, this.getWarnings());
                if (!this.request.getRow(this.getWarnings()))
                    return false;
            }
            this.position++;
            return true;
        }
        // the server moves from the last row it returned, which is past the unread rows
        int unread = 0;
        while (this.request.getRow(this.getWarnings()))
            unread++;
        this.position += amount;
        this.cursor.fetch(FETCH_RELATIVE, amount - unread, 1, this.getWarnings());
        return this.request.getRow(this.getWarnings());
    }

    /** Closes the server cursor, then gives this result set back. */
    public void close() throws SQLException {
        if (!this.cursor.getExecutingSQLDirectly())
            this.cursor.close(this.getWarnings());
        super.close();
    }
}
