package com.brabelia.jdbc.sqlserver.tds;

import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.brabelia.util.UtilVectorUnsynced;

import java.sql.SQLException;

/**
 * Sends one or more stored procedure calls in one RPC message. Each call is encoded into the
 * message by encodeRPCCall, or by submitRequest for the call left.
 */
public class TDSRPCRequest extends TDSRequest {

    /** the parameters added since reset, which return values fill in order */
    private UtilVectorUnsynced parameters = new UtilVectorUnsynced();
    private UtilVectorUnsynced callParameters = new UtilVectorUnsynced();
    private String procedureName;
    private int options;
    private boolean callPending;
    private boolean messageStarted;
    private int outputsFilled;

    public TDSRPCRequest(TDSConnection conn, SQLServerByteOrderedDataReader in, SQLServerByteOrderedDataWriter out) {
        super(conn, in, out);
    }

    public void reset() {
        this.parameters = new UtilVectorUnsynced();
        this.callParameters = new UtilVectorUnsynced();
        this.callPending = false;
        this.messageStarted = false;
    }

    /** Starts a call of the procedure; options are the RPC option flags. */
    public void addRPCToBatch(String name, int options) {
        this.procedureName = name;
        this.options = options;
        this.callParameters = new UtilVectorUnsynced();
        this.callPending = true;
    }

    public void addRPCParameter(TDSRPCParameter param) {
        this.callParameters.addElement(param);
        this.parameters.addElement(param);
    }

    /** Drops the call not yet encoded. */
    public void removeLastRPCFromBatch() {
        this.callPending = false;
    }

    /** Writes the current call into the message; calls after the first are preceded by 0x80. */
    public void encodeRPCCall(boolean first) throws SQLException {
        if (first) {
            this.beginMessage(3);  // RPC
            this.messageStarted = true;
        } else {
            this.out.writeByte(0x80);
        }
        this.out.writeShort(this.procedureName.length());
        this.out.writeUCS2(this.procedureName);
        this.out.writeShort(this.options);
        for (int i = 0; i < this.callParameters.size(); i++)
            ((TDSRPCParameter) this.callParameters.get(i)).encode(this.out);
        this.callPending = false;
    }

    /** Encodes the call left and ends the message; with no call encoded nothing is sent. */
    public void submitRequest(BaseWarnings warnings) throws SQLException {
        if (this.callPending)
            this.encodeRPCCall(!this.messageStarted);
        if (!this.messageStarted) {
            this.resultType = 1;
            return;
        }
        this.endMessage();
        this.messageStarted = false;
        this.outputsFilled = 0;
    }

    public int getReturnStatus() {
        return this.returnStatus;
    }

    /** The n-th output (from 1) among the parameters added since reset. */
    public TDSRPCParameter getOutputParam(int n) {
        return this.outputAmongParameters(n);
    }

    protected TDSRPCParameter nextOutputParam() {
        return this.outputAmongParameters(++this.outputsFilled);
    }

    private TDSRPCParameter outputAmongParameters(int n) {
        for (int i = 0; i < this.parameters.size(); i++) {
            TDSRPCParameter param = (TDSRPCParameter) this.parameters.get(i);
            if (param.isOutput && --n == 0)
                return param;
        }
        return null;
    }
}
