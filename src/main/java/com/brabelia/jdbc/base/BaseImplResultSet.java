package com.brabelia.jdbc.base;

import java.sql.SQLException;

/** A result set as produced by a driver implementation. */
public abstract class BaseImplResultSet {

    /** Moves by amount rows; returns false when that leaves the rows. */
    public abstract boolean fetchAtPosition(int amount) throws SQLException;

    /** The value of a column (from 1) of the current row, as the given BaseData type code. */
    public abstract BaseData getData(int column, int type) throws SQLException;

    public abstract void close() throws SQLException;
}
