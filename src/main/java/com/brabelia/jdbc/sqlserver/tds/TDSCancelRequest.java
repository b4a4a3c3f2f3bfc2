package com.brabelia.jdbc.sqlserver.tds;

import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;

import java.sql.SQLException;

/** Cancels what the server is doing for this reader with an attention packet. */
public class TDSCancelRequest extends TDSRequest {

    public TDSCancelRequest(TDSConnection conn, SQLServerByteOrderedDataReader in, SQLServerByteOrderedDataWriter out) {
        super(conn, in, out);
    }

    /** Sends the attention, drops what was unread and reads to the DONE that answers it. */
    public void submitRequest() throws SQLException {
        this.out.beginMessage(6);  // attention
        this.endMessage();
        this.in.discardReplies(1);
        this.processReply(2, null);
    }
}
