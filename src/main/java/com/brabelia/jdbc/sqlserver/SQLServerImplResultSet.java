package com.brabelia.jdbc.sqlserver;

import com.brabelia.jdbc.base.BaseData;
import com.brabelia.jdbc.base.BaseImplResultSet;
import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.jdbc.sqlserver.tds.TDSRequest;

import java.sql.SQLException;

/** A forward-only result set read from the reply as it comes. */
public class SQLServerImplResultSet extends BaseImplResultSet {

    protected SQLServerImplStatement implStatement;
    protected TDSRequest request;

    public void setImplStatement(SQLServerImplStatement implStatement) {
        this.implStatement = implStatement;
    }

    public void initialize(TDSRequest request) {
        this.request = request;
    }

    protected BaseWarnings getWarnings() {
        return this.implStatement == null ? null : this.implStatement.warnings;
    }

    /** Moves amount rows forward; false when the rows end first. */
    public boolean fetchAtPosition(int amount) throws SQLException {
        for (int i = 0; i < amount; i++) {
            if (!this.request.getRow(this.getWarnings()))
                return false;
        }
        return amount > 0;
    }

    public BaseData getData(int column, int type) throws SQLException {
        return this.request.getColumnDataForRow(column, type);
    }

    /** Skips the unread rows and gives this result set back to the connection. */
    public void close() throws SQLException {
        this.request.completeRowProcessing(this.getWarnings());
        if (this.implStatement != null)
            ((SQLServerImplConnection) this.implStatement.implConnection).connection.giveBack(this);
    }
}
