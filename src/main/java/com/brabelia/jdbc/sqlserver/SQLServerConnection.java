package com.brabelia.jdbc.sqlserver;

/** Keeps a result set that was closed, to hand it out again. */
public class SQLServerConnection {

    private SQLServerImplResultSet freeResultSet;
    private SQLServerImplResultSetServerSideCursor freeCursorResultSet;

    /** A closed result set given back, else null. */
    public SQLServerImplResultSet getImplResultSet() {
        SQLServerImplResultSet resultSet = this.freeResultSet;
        this.freeResultSet = null;
        return resultSet;
    }

    /** A closed cursor result set given back, else null. */
    public SQLServerImplResultSetServerSideCursor getImplResultSetServerSideCursor() {
        SQLServerImplResultSetServerSideCursor resultSet = this.freeCursorResultSet;
        this.freeCursorResultSet = null;
        return resultSet;
    }

    void giveBack(SQLServerImplResultSet resultSet) {
        if (resultSet instanceof SQLServerImplResultSetServerSideCursor)
            this.freeCursorResultSet = (SQLServerImplResultSetServerSideCursor) resultSet;
        else
            this.freeResultSet = resultSet;
    }
}
