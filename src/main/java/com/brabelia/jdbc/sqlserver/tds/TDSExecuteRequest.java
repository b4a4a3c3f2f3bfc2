/*
 * Sends one SQL text as a SQL batch message. setSQL must come first; submitRequest then writes the
 * text as UCS-2 between beginMessage and endMessage, which leaves the reply unread for the
 * inherited reader methods.
 */
package com.brabelia.jdbc.sqlserver.tds;

import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;

import java.sql.SQLException;

/** Sends SQL text as a SQL batch. */
public class TDSExecuteRequest extends TDSRequest {

    private String sql;

    public TDSExecuteRequest(TDSConnection conn, SQLServerByteOrderedDataReader in, SQLServerByteOrderedDataWriter out) {
        super(conn, in, out);
    }

    public void setSQL(String sql) {
        this.sql = sql;
    }

    public void submitRequest() throws SQLException {
        this.beginMessage(1);  // SQL batch
        this.out.writeUCS2(this.sql);
        this.endMessage();
    }
}
