/*
 * Drives a SQL Server cursor through sp_cursor* RPC calls. Each submit method, and fetch, close
 * and unprepare, resets the inherited batch, adds one call with its parameters, sends it and reads
 * the reply. Int output parameters are filled from the reply's return values in the order they
 * were added, so the prepare and cursor handles can be read only after that reply has been
 * processed. fetch and close send the cursor handle an open call returned, and submitExecute sends
 * the prepare handle that submitPrepare or submitPrepExec obtained.
 */
package com.brabelia.jdbc.sqlserver.tds;

import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs a select through a server cursor (sp_cursor* procedures). Once open, the cursor is the
 * result set and its rows come by fetch; a statement the server cannot put in a cursor runs
 * directly and its reply is read as any other.
 */
public final class TDSRPCCursorExecuteRequest extends TDSRPCExecuteRequest {

    /** scroll options: 0x01 keyset, 0x04 forward only, 0x08 static; 0x1000 parameterized */
    private final int scrollOption;
    /** concurrency options: 0x01 read only, 0x02 scroll locks, 0x04 optimistic */
    private final int concurrencyOption;
    /**
     * This is the output parameter that receives the cursor handle. Each open path sets it, fetch
     * and close send its value, and close sets it back to null.
     */
    private TDSRPCParameter cursorParam;
    /**
     * This is set by readOpenReply. When it is true, no cursor exists, so close sends nothing.
     */
    private boolean executingSQLDirectly;
    public int maxRows;
    public int fetchSize;

    public TDSRPCCursorExecuteRequest(TDSConnection conn, SQLServerByteOrderedDataReader in, SQLServerByteOrderedDataWriter out,
                                      boolean isPrepared, int scrollType, int concurrency, String singleTable,
                                      boolean useUpdatable, int lockingMode, boolean hasForUpdate, boolean hasForReadOnly) {
        super(conn, in, out, isPrepared);
        // A scroll-sensitive type maps to keyset (0x01) and a scroll-insensitive type to static
        // (0x08). Any other type, forward only included, maps to 0x04.
        this.scrollOption = scrollType == ResultSet.TYPE_SCROLL_SENSITIVE ? 0x01
            : scrollType == ResultSet.TYPE_SCROLL_INSENSITIVE ? 0x08 : 0x04;
        // updatable only with one table
        boolean updatable = !hasForReadOnly && singleTable != null
            && (hasForUpdate || (useUpdatable && concurrency == ResultSet.CONCUR_UPDATABLE));
        // Example: singleTable "t", CONCUR_UPDATABLE with useUpdatable and lockingMode 0 gives
        // optimistic 0x04, and lockingMode 1 gives scroll locks 0x02. Any other lockingMode, a FOR
        // READ ONLY clause or a missing single table gives read only 0x01.
        this.concurrencyOption = !updatable ? 0x01 : lockingMode == 1 ? 0x02 : lockingMode == 0 ? 0x04 : 0x01;
    }

    public void setFetchSize(int maxRows, int fetchSize) {
        this.maxRows = maxRows;
        this.fetchSize = fetchSize;
    }

    public boolean getExecutingSQLDirectly() {
        return this.executingSQLDirectly;
    }

    /**
     * This builds a 4-byte INTN parameter (38 is 0x26). An output parameter is sent as null and
     * later takes the value of the return value that matches its position among the outputs.
     */
    private TDSRPCParameter addIntParam(boolean isInput, int value) {
        TDSRPCParameter param = new TDSRPCParameter(this.conn.getTDSVersion(), this.maxPrecision, this.conn.exceptions);
        param.initializeInternalParam((byte) 38, isInput, !isInput, 4, 4, 0, Integer.valueOf(value));
        this.addRPCParameter(param);
        return param;
    }

    private void addStatementParam() {
        // The statement goes as NTEXT (99 is 0x63), with its length in characters as both lengths;
        // encode writes two bytes per character.
        this.stmtParam.initializeInternalParam((byte) 99, true, false, this.sql.length(), this.sql.length(), 0, this.sql);
        this.addRPCParameter(this.stmtParam);
    }

    /** Adds the definitions, null when there are no user parameters. */
    private void addDefinitionsParam() {
        // With no user parameters the definitions go as a null NTEXT. Otherwise the parameter is
        // sent as it already stands.
        if (this.userParameters.size() == 0)
            this.userParamDefinitionsParam.initializeInternalParam((byte) 99, true, true, 0, -1, 0, null);
        this.addRPCParameter(this.userParamDefinitionsParam);
    }

    private int intValue(TDSRPCParameter param) {
        return ((Number) param.data.value).intValue();
    }

    /**
     * The prepare handle is the first output added after reset, so the first return value fills
     * it. Mode 2 reads the whole reply and throws its first error only after the end.
     */
    protected void submitPrepare(BaseWarnings warnings) throws SQLException {
        this.reset();
        this.addRPCToBatch("sp_cursorprepare", 0);
        this.prepareHandleParam.initializeInternalParam((byte) 38, false, true, 4, 0, 0, null);
        this.addRPCParameter(this.prepareHandleParam);
        this.addDefinitionsParam();
        this.addStatementParam();
        this.addIntParam(true, 1);  // options: parameterized statement
        this.addIntParam(true, this.scrollOption);
        this.addIntParam(true, this.concurrencyOption);
        this.submitRequest(warnings);
        this.processReply(2, warnings);
    }

    /**
     * This method does not reset, so its callers must reset first. The outputs are the cursor
     * handle and then the row count, and they are filled in that order.
     */
    protected void setupExecute(BaseWarnings warnings) throws SQLException {
        this.addRPCToBatch("sp_cursorexecute", 0);
        this.addIntParam(true, this.intValue(this.prepareHandleParam));
        this.cursorParam = this.addIntParam(false, 0);
        this.addIntParam(true, this.scrollOption);
        this.addIntParam(true, this.concurrencyOption);
        this.addIntParam(false, 0);  // row count
        this.addUserParametersToRPC();
    }

    protected void setupUnpreparedExecute(BaseWarnings warnings) throws SQLException {
        this.addRPCToBatch("sp_cursoropen", 0);
        this.cursorParam = this.addIntParam(false, 0);
        this.addStatementParam();
        boolean parameterized = this.userParameters.size() != 0;
        // Example: a static cursor with user parameters sends 0x08 | 0x1000 = 0x1008.
        this.addIntParam(true, this.scrollOption | (parameterized ? 0x1000 : 0));
        this.addIntParam(true, this.concurrencyOption);
        this.addIntParam(false, 0);  // row count
        if (parameterized) {
            // Here the definitions are added only when parameters exist, unlike sp_cursorprepare,
            // which always sends them, as null when there are none.
            this.addRPCParameter(this.userParamDefinitionsParam);
            this.addUserParametersToRPC();
        }
    }

    /**
     * A single call both prepares and opens. Its outputs are filled in this order: prepare handle,
     * cursor handle, row count, then any user outputs.
     */
    protected void submitPrepExec(BaseWarnings warnings) throws SQLException {
        this.reset();
        this.addRPCToBatch("sp_cursorprepexec", 0);
        this.prepareHandleParam.initializeInternalParam((byte) 38, false, true, 4, 0, 0, null);
        this.addRPCParameter(this.prepareHandleParam);
        this.cursorParam = this.addIntParam(false, 0);
        this.addDefinitionsParam();
        this.addStatementParam();
        this.addIntParam(true, this.scrollOption);
        this.addIntParam(true, this.concurrencyOption);
        this.addIntParam(false, 0);  // row count
        this.addUserParametersToRPC();
        this.submitRequest(warnings);
        this.readOpenReply(warnings);
    }

    protected void submitExecute(BaseWarnings warnings) throws SQLException {
        this.reset();
        this.setupExecute(warnings);
        this.submitRequest(warnings);
        this.readOpenReply(warnings);
    }

    protected void submitUnpreparedExecute(BaseWarnings warnings) throws SQLException {
        this.reset();
        this.setupUnpreparedExecute(warnings);
        this.submitRequest(warnings);
        this.readOpenReply(warnings);
    }

    /**
     * A reply that starts with INFO 16954 means the statement ran directly, and its reply is
     * left to be read; otherwise it is read to its end and the open cursor is the result set.
     */
    private void readOpenReply(BaseWarnings warnings) throws SQLException {
        this.executingSQLDirectly = false;
        // 0xAB is an INFO token. Only that first token is read here; when it carries 16954, the
        // rest of the reply is left for the caller to read as a direct result.
        if (this.in.peekByte() == 0xAB) {
            this.readToken(warnings);
            this.executingSQLDirectly = this.lastMessageNumber == 16954;
        }
        if (!this.executingSQLDirectly) {
            this.processReply(2, warnings);
            // processReply leaves resultType at 1, so it is set back to 2 to make the open cursor
            // the current result set, although it has no rows yet.
            this.resultType = 2;
        }
    }

    /** Fetches rows of the open cursor; the result set they form is current on return. */
    public void fetch(int fetchType, int rowNumber, int rowCount, BaseWarnings warnings) throws SQLException {
        this.reset();
        this.addRPCToBatch("sp_cursorfetch", 0);
        // This sends the cursor handle that the open reply filled in.
        this.addIntParam(true, this.intValue(this.cursorParam));
        this.addIntParam(true, fetchType);
        this.addIntParam(true, rowNumber);
        this.addIntParam(true, rowCount);
        this.submitRequest(warnings);
        // Mode 0 stops at the first result, the COLMETADATA of the fetched rows, and leaves the
        // rows for getRow.
        this.processReply(0, warnings);
    }

    /** Closes the open cursor; the reply has then ended. */
    public void close(BaseWarnings warnings) throws SQLException {
        // This is skipped when no cursor was opened, when it was already closed, or when the
        // statement ran directly.
        if (this.cursorParam != null && !this.executingSQLDirectly) {
            this.reset();
            this.addRPCToBatch("sp_cursorclose", 0);
            this.addIntParam(true, this.intValue(this.cursorParam));
            // The handle is cleared before sending, so even if the reply throws, a later close
            // sends nothing.
            this.cursorParam = null;
            this.submitRequest(warnings);
            this.processReply(2, warnings);
        }
        this.resultType = 1;
    }

    public void unprepare(BaseWarnings warnings) throws SQLException {
        // The handle is set to null only after the reply has been read without error, so a failed
        // unprepare is sent again the next time this is called.
        if (!this.prepareHandleParam.data.isNull) {
            this.reset();
            this.addRPCToBatch("sp_cursorunprepare", 0);
            this.addIntParam(true, this.intValue(this.prepareHandleParam));
            this.submitRequest(warnings);
            this.processReply(2, warnings);
            this.prepareHandleParam.data.setNull(0);
        }
    }
}
