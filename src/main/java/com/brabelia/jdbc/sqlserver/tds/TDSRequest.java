package com.brabelia.jdbc.sqlserver.tds;

import com.brabelia.jdbc.base.BaseColumn;
import com.brabelia.jdbc.base.BaseColumns;
import com.brabelia.jdbc.base.BaseData;
import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Reads the reply to a request token by token. Result types: 0 = the reply is not read yet,
 * 1 = the reply has ended, 2 = a result set is current, 3 = an update count is current.
 */
public class TDSRequest {

    protected TDSConnection conn;
    protected SQLServerByteOrderedDataReader in;
    protected SQLServerByteOrderedDataWriter out;

    protected int resultType = 1;
    private boolean replyEnded = true;
    private BaseColumns columns;
    private boolean inRows;
    private int rowsAffected = -1;
    /** with trigger filtering on, the last update count, reported at the end of the reply */
    private int heldCount = -1;
    private boolean filterTriggers;
    private SQLException pendingError;
    /** the DONE token read last, 0 when another token was */
    private int doneToken;
    /** the number of the INFO or ERROR read last */
    int lastMessageNumber;
    protected int returnStatus;

    public TDSRequest(TDSConnection conn, SQLServerByteOrderedDataReader in, SQLServerByteOrderedDataWriter out) {
        this.conn = conn;
        this.in = in;
        this.out = out;
    }

    /** Starts a message; replies still owed to this reader are dropped first. */
    protected void beginMessage(int type) throws SQLException {
        this.in.discardReplies(0);
        this.out.beginMessage(type);
    }

    /** Ends the message; its reply is now to be read. */
    protected void endMessage() throws SQLException {
        this.out.endMessage();
        this.resultType = 0;
        this.replyEnded = false;
        this.inRows = false;
        this.heldCount = -1;
        this.rowsAffected = -1;
        this.returnStatus = 0;
        this.pendingError = null;
    }

    public int getResultType() {
        return this.resultType;
    }

    public void setFilterTriggerResults(boolean filter) {
        this.filterTriggers = filter;
    }

    /**
     * Mode 0 moves to the next result, skipping unread rows; mode 2 reads the rest of the reply,
     * keeping the last column descriptions, output values and return status, and throws the
     * first error once the reply has ended.
     */
    public void processReply(int mode, BaseWarnings warnings) throws SQLException {
        this.completeRowProcessing(warnings);
        SQLException failure = null;
        while (!this.replyEnded) {
            try {
                if (this.readToken(warnings) && mode == 0)
                    return;
            } catch (SQLException e) {
                // in mode 2 only a server error, thrown at its DONE, waits for the end
                if (mode == 0 || this.doneToken == 0)
                    throw e;
                if (failure == null)
                    failure = e;
            }
        }
        this.resultType = 1;
        if (failure != null)
            throw failure;
    }

    /** Reads the rest of the current result set's rows. */
    public void completeRowProcessing(BaseWarnings warnings) throws SQLException {
        while (this.getRow(warnings)) {
        }
    }

    /** Reads the next row into the columns' data; false at the end of the rows. */
    public boolean getRow(BaseWarnings warnings) throws SQLException {
        if (this.resultType != 2 || this.replyEnded)
            return false;
        if (this.in.peekByte() != 0xD1) {
            // the token that ends the rows is read as the next result's
            this.resultType = 0;
            return false;
        }
        this.in.readByte();
        this.readRow();
        return true;
    }

    /** Reads one token; true when it made a result set or update count current. */
    protected boolean readToken(BaseWarnings warnings) throws SQLException {
        this.doneToken = 0;
        if (this.heldCount >= 0 && this.in.peekByte() == 0x81)
            return this.reportHeldCount();  // the statement's own count comes before its rows
        int token = this.in.readByte();
        switch (token) {
            case 0x81:  // COLMETADATA
                this.readColumnMetadata();
                this.resultType = 2;
                this.inRows = true;
                return true;
            case 0xD1:  // ROW
                this.readRow();
                return false;
            case 0xFD:  // DONE
            case 0xFE:  // DONEPROC
            case 0xFF:  // DONEINPROC
                return this.readDone(token);
            case 0x79:  // RETURNSTATUS
                this.returnStatus = this.in.readInt();
                return false;
            case 0xAC:  // RETURNVALUE
                this.readReturnValue();
                return false;
            case 0xAA:  // ERROR
            case 0xAB:  // INFO
                this.readMessage(token, warnings);
                return false;
            case 0xAD:  // LOGINACK
                int length = this.in.readShort();
                this.in.readByte();
                int version = (this.in.readByte() << 24) | (this.in.readByte() << 16)
                    | (this.in.readByte() << 8) | this.in.readByte();
                this.conn.tdsVersion = (version == 0x07000000 || version == 0x70000000) ? 1 : 2;
                this.in.readBytes(length - 5);
                return false;
            default:    // ENVCHANGE and other tokens with a 2-byte length
                this.in.readBytes(this.in.readShort());
                return false;
        }
    }

    private boolean readDone(int token) throws SQLException {
        int status = this.in.readShort();
        this.in.readShort();
        int count = this.in.readInt();
        boolean last = token != 0xFF && (status & 0x01) == 0;
        boolean afterRows = this.inRows;
        this.doneToken = token;
        this.inRows = false;
        this.replyEnded = last;
        if (this.pendingError != null) {
            SQLException e = this.pendingError;
            this.pendingError = null;
            this.resultType = last ? 1 : 0;
            throw e;
        }
        if ((status & 0x10) != 0 && !afterRows) {
            if (!this.filterTriggers) {
                this.resultType = 3;
                this.rowsAffected = count;
                return true;
            }
            this.heldCount = count;
        }
        if (last && this.heldCount >= 0)
            return this.reportHeldCount();
        this.resultType = last ? 1 : 0;
        return false;
    }

    private boolean reportHeldCount() {
        this.resultType = 3;
        this.rowsAffected = this.heldCount;
        this.heldCount = -1;
        return true;
    }

    private void readMessage(int token, BaseWarnings warnings) throws SQLException {
        this.in.readShort();
        int number = this.in.readInt();
        this.in.readByte();
        this.in.readByte();
        String message = this.in.readUCS2(this.in.readShort());
        this.in.readUCS2(this.in.readByte());
        this.in.readUCS2(this.in.readByte());
        this.in.readShort();
        this.lastMessageNumber = number;
        if (token == 0xAA) {
            SQLException e = new SQLException(message, "HY000", number);
            if (this.pendingError == null)
                this.pendingError = e;
            else
                this.pendingError.setNextException(e);
        } else if (warnings != null) {
            warnings.add(new SQLWarning(message, "01000", number));
        }
    }

    private void readColumnMetadata() throws SQLException {
        int count = this.in.readShort();
        if (count == 0xFFFF)
            return;  // no metadata: the last columns stay
        this.columns = new BaseColumns();
        for (int i = 0; i < count; i++) {
            BaseColumn column = new BaseColumn();
            this.in.readShort();  // user type
            column.hidden = (this.in.readShort() & 0x2000) != 0;
            this.readTypeInfo(column);
            column.name = this.in.readUCS2(this.in.readByte());
            column.label = column.name;
            this.columns.add(column);
        }
    }

    private void readRow() throws SQLException {
        for (int i = 1; i <= this.columns.count(0); i++) {
            BaseColumn column = this.columns.get(i);
            column.data = this.readValue(column);
        }
    }

    private void readReturnValue() throws SQLException {
        BaseColumn column = new BaseColumn();
        this.in.readShort();                      // ordinal
        this.in.readUCS2(this.in.readByte());     // name
        this.in.readByte();                       // status
        this.in.readShort();                      // user type
        this.in.readShort();                      // flags
        this.readTypeInfo(column);
        BaseData value = this.readValue(column);
        TDSRPCParameter param = this.nextOutputParam();
        if (param != null)
            param.data = value;
    }

    /** The output parameter the next RETURNVALUE fills; none for a plain request. */
    protected TDSRPCParameter nextOutputParam() {
        return null;
    }

    private void readTypeInfo(BaseColumn column) throws SQLException {
        column.nativeType = this.in.readByte();
        switch (column.nativeType) {
            case 0x26:  // INTN
            case 0x6D:  // FLTN
                column.length = this.in.readByte();
                column.displaySize = column.nativeType == 0x6D ? 24 : column.length == 8 ? 20 : 11;
                break;
            case 0x6A:  // DECIMALN
            case 0x6C:  // NUMERICN
                column.length = this.in.readByte();
                column.precision = this.in.readByte();
                column.scale = this.in.readByte();
                column.displaySize = column.precision + 2;
                break;
            case 0xE7:  // NVARCHAR
            case 0xA7:  // BIGVARCHAR
                column.length = this.in.readShort();
                if (this.conn.tdsVersion != 1)
                    this.in.readBytes(5);  // collation, from TDS 7.1
                column.displaySize = column.nativeType == 0xE7 ? column.length / 2 : column.length;
                break;
            default:
                throw new SQLException("Unsupported TDS type " + column.nativeType);
        }
    }

    /** Decodes one value of the column's type. */
    private BaseData readValue(BaseColumn column) throws SQLException {
        int n;
        switch (column.nativeType) {
            case 0x26:
                n = this.in.readByte();
                if (n == 0)
                    return new BaseData(4, null);
                if (n == 8)
                    return new BaseData(5, Long.valueOf(this.in.readLong()));
                long v = n == 4 ? this.in.readInt() : n == 2 ? (short) this.in.readShort() : this.in.readByte();
                return new BaseData(4, Integer.valueOf((int) v));
            case 0x6D:
                n = this.in.readByte();
                if (n == 0)
                    return new BaseData(6, null);
                double d = n == 8 ? Double.longBitsToDouble(this.in.readLong()) : Float.intBitsToFloat(this.in.readInt());
                return new BaseData(6, Double.valueOf(d));
            case 0x6A:
            case 0x6C:
                n = this.in.readByte();
                if (n == 0)
                    return new BaseData(8, null);
                int sign = this.in.readByte();
                byte[] magnitude = this.in.readBytes(n - 1);
                for (int i = 0; i < magnitude.length / 2; i++) {
                    byte b = magnitude[i];
                    magnitude[i] = magnitude[magnitude.length - 1 - i];
                    magnitude[magnitude.length - 1 - i] = b;
                }
                BigInteger unscaled = new BigInteger(1, magnitude);
                return new BaseData(8, new BigDecimal(sign == 1 ? unscaled : unscaled.negate(), column.scale));
            default:
                n = this.in.readShort();
                if (n == 0xFFFF)
                    return new BaseData(1, null);
                if (column.nativeType == 0xE7)
                    return new BaseData(1, this.in.readUCS2(n / 2));
                return new BaseData(1, new String(this.in.readBytes(n), Charset.forName("Cp1252")));
        }
    }

    /** The data of a column of the current row, converted to the type code asked for. */
    public BaseData getColumnDataForRow(int column, int type) throws SQLException {
        BaseColumn c = this.columns.get(column);
        c.data = c.data.convert(type);
        return c.data;
    }

    public BaseColumn getColumn(int column) {
        return this.columns.get(column);
    }

    public BaseColumns getColumnDescriptions() {
        return this.columns;
    }

    public int getNumRowsAffected() {
        return this.resultType == 3 ? this.rowsAffected : -1;
    }

    /**
     * Reads the next batch element, up to the DONE or DONEPROC that closes it. Its update count
     * goes to count[0], SUCCESS_NO_INFO when it gave none; its error is thrown. True once the
     * reply has ended.
     */
    public boolean getResultOfSingleExecuteInBatch(int[] count, BaseWarnings warnings) throws SQLException {
        this.completeRowProcessing(warnings);
        if (this.replyEnded) {
            this.resultType = 1;
            return true;
        }
        count[0] = Statement.SUCCESS_NO_INFO;
        do {
            if (this.readToken(warnings) && this.resultType == 3)
                count[0] = this.rowsAffected;
        } while (this.doneToken == 0 || this.doneToken == 0xFF);
        return false;
    }

    /** Drops the rest of the reply and any other reply still owed. */
    public void discardReplyBytes() throws SQLException {
        this.in.discardReplies(0);
        this.replyEnded = true;
        this.resultType = 1;
    }

    /** Releases what the server prepared for this request; a plain request has nothing. */
    public void unprepare(BaseWarnings warnings) throws SQLException {
    }
}
