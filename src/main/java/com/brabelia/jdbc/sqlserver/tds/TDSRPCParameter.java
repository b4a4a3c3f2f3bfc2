/*
 * Describes one RPC parameter and writes it to the wire. initializeUserParam maps a user
 * parameter's type code to a TDS type, a maximum length and the type name used in definition
 * strings, while initializeInternalParam sets these directly for parameters the driver adds
 * itself. encode then writes the status byte, TYPE_INFO and value for whichever setup was used.
 * recordState and hasStateChanged let a caller detect when a new value changes the declared type
 * name.
 */
package com.brabelia.jdbc.sqlserver.tds;

import com.brabelia.jdbc.base.BaseData;
import com.brabelia.jdbc.base.BaseExceptions;
import com.brabelia.jdbc.base.BaseParameter;
import com.brabelia.jdbc.base.BaseParameters;
import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.sql.SQLException;

/**
 * One parameter of an RPC call: its TDS type, its value and the type name that parameter
 * definition strings give it. It is sent positionally, with an empty name.
 */
public class TDSRPCParameter {

    /** collation sent with character types: Latin1_General, case-insensitive */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

    /**
     * A value of 1 means no collation bytes are written for character types; any other value
     * writes the five-byte collation.
     */
    private final int tdsVersion;
    /**
     * This is used both as the precision in the decimal type name and as the precision byte
     * written for DECIMALN.
     */
    private final int maxPrecision;

    public BaseData data = new BaseData(0, null);
    public boolean isInput;
    public boolean isOutput;
    public int actualLength;
    public String paramName;
    /**
     * This is the type name for definition strings. An output parameter has " output" appended,
     * and hasStateChanged compares the whole string.
     */
    public String nativeTypeName;
    private int tdsType;
    private int maxLength;
    private int scale;
    private String recordedTypeName;

    public TDSRPCParameter(int tdsVersion, int maxPrecision, BaseExceptions exceptions) {
        this.tdsVersion = tdsVersion;
        this.maxPrecision = maxPrecision;
    }

    /**
     * Takes user parameter i of the set. A null input takes the type of its output
     * registration.
     */
    public void initializeUserParam(int i, BaseParameters parameters, boolean sendStringParametersAsUnicode)
        throws SQLException {
        // Kind 1 is the input value and kind 2 the output registration. Either may be absent,
        // which decides isInput and isOutput.
        BaseParameter input = (BaseParameter) parameters.get(i, 1);
        BaseParameter output = (BaseParameter) parameters.get(i, 2);
        this.paramName = "@P" + i;
        this.isInput = input != null;
        this.isOutput = output != null;
        // The type comes from the output registration when there is no input, or when the input is
        // null and an output is registered. Example: an input set to null and registered as int
        // output takes the output's type.
        BaseData typed = (input == null || (input.isNull && output != null)) ? output : input;
        // The value always comes from the input, so an output-only parameter is sent as null.
        this.data = new BaseData(typed.type, input == null ? null : input.value);
        this.scale = 0;
        switch (typed.type) {
            case 1:
                // Example: a 5000-character string becomes ntext when sent as Unicode (limit 4000)
                // but varchar(8000) otherwise (limit 8000). A null value counts as length 0.
                int length = this.data.isNull ? 0 : ((String) this.data.value).length();
                if (length > (sendStringParametersAsUnicode ? 4000 : 8000)) {
                    this.setType(0x63, "ntext", Integer.MAX_VALUE);
                } else if (sendStringParametersAsUnicode) {
                    this.setType(0xE7, "nvarchar(4000)", 8000);
                } else {
                    this.setType(0xA7, "varchar(8000)", 8000);
                }
                break;
            // int and bigint share INTN and differ only in maximum length, which encode uses to
            // pick a 4-byte or an 8-byte value.
            case 4:
                this.setType(0x26, "int", 4);
                break;
            case 5:
                this.setType(0x26, "bigint", 8);
                break;
            case 6:
                this.setType(0x6D, "float", 8);
                break;
            case 8:
                // Example: 12.50 has scale 2, so with maxPrecision 38 the type is decimal(38,2). A
                // null value has scale 0. The length 17 covers a sign byte plus 16 magnitude
                // bytes.
                this.scale = this.data.isNull ? 0 : ((BigDecimal) this.data.value).scale();
                this.setType(0x6A, "decimal(" + this.maxPrecision + "," + this.scale + ")", 17);
                break;
            default:
                throw new SQLException("Unsupported parameter type " + typed.type + " for parameter " + i);
        }
        // Registering an output changes the name, for example from int to int output.
        if (this.isOutput)
            this.nativeTypeName += " output";
    }

    private void setType(int tdsType, String typeName, int maxLength) {
        this.tdsType = tdsType;
        this.nativeTypeName = typeName;
        this.maxLength = maxLength;
    }

    /** Sets up a parameter the driver sends for itself; one that is not input is an output. */
    public void initializeInternalParam(byte tdsType, boolean isInput, boolean isNull, int maxLength,
                                        int actualLength, int scale, Object value) {
        // The mask undoes the sign extension of the byte argument, so for example (byte) 0xE7
        // gives 231 and not -25.
        this.tdsType = tdsType & 0xFF;
        this.isInput = isInput;
        this.isOutput = !isInput;
        this.maxLength = maxLength;
        this.actualLength = actualLength;
        this.scale = scale;
        // An INTN parameter gets data type code 4; every other type is stored with code 1, as a
        // string.
        this.data = new BaseData(this.tdsType == 0x26 ? 4 : 1, isNull ? null : value);
    }

    /** Keeps the type name, for hasStateChanged. */
    public void recordState() {
        // If this was never called, the recorded name is null, so hasStateChanged returns true.
        this.recordedTypeName = this.nativeTypeName;
    }

    public boolean hasStateChanged() {
        // Example: a string growing past 4000 Unicode characters changes nvarchar(4000) to ntext,
        // and a decimal whose scale changes alters its name, so either makes this return true.
        return !this.nativeTypeName.equals(this.recordedTypeName);
    }

    /** Writes name, status, TYPE_INFO and value. */
    void encode(SQLServerByteOrderedDataWriter out) throws SQLException {
        out.writeByte(0);                       // empty name
        out.writeByte(this.isOutput ? 1 : 0);   // 0x01: output
        out.writeByte(this.tdsType);
        Object value = this.data.isNull ? null : this.data.value;
        switch (this.tdsType) {
            case 0x26:  // INTN
                // The first byte is the maximum length. The actual length follows: 0 for null,
                // otherwise 8 or 4 according to that maximum.
                out.writeByte(this.maxLength);
                if (value == null) {
                    out.writeByte(0);
                } else if (this.maxLength == 8) {
                    out.writeByte(8);
                    out.writeLong(((Number) value).longValue());
                } else {
                    out.writeByte(4);
                    out.writeInt(((Number) value).intValue());
                }
                break;
            case 0x6D:  // FLTN
                // FLTN always declares and sends 8 bytes, the value's double bits.
                out.writeByte(8);
                out.writeByte(value == null ? 0 : 8);
                if (value != null)
                    out.writeLong(Double.doubleToLongBits(((Number) value).doubleValue()));
                break;
            case 0x6A:  // DECIMALN: sign and 16-byte little-endian magnitude
                out.writeByte(17);
                out.writeByte(this.maxPrecision);
                out.writeByte(this.scale);
                out.writeByte(value == null ? 0 : 17);
                if (value != null) {
                    // The scale matches the one in the type name. Example: 12.50 gives unscaled
                    // 1250, whose big-endian bytes 04 E2 are written reversed as E2 04 and
                    // followed by 14 zero bytes. A leading zero byte from toByteArray ends up as
                    // padding.
                    BigInteger unscaled = ((BigDecimal) value).setScale(this.scale).unscaledValue();
                    // The sign byte is 1 for zero or positive values and 0 for negative ones.
                    out.writeByte(unscaled.signum() < 0 ? 0 : 1);
                    byte[] b = unscaled.abs().toByteArray();
                    for (int i = 0; i < 16; i++)
                        out.writeByte(i < b.length ? b[b.length - 1 - i] : 0);
                }
                break;
            case 0x63:  // NTEXT
                // NTEXT uses 4-byte lengths. The byte length is -1 for null, otherwise two bytes
                // per character; for example "abc" gives 6.
                out.writeInt(this.maxLength);
                this.writeCollation(out);
                if (value == null) {
                    out.writeInt(-1);
                } else {
                    out.writeInt(2 * ((String) value).length());
                    out.writeUCS2((String) value);
                }
                break;
            default:    // NVARCHAR, BIGVARCHAR
                // Both types here use 2-byte lengths, with 0xFFFF for null. nvarchar is encoded as
                // UTF-16LE and varchar as Cp1252, so "abc" takes 6 bytes and 3 bytes respectively.
                out.writeShort(this.maxLength);
                this.writeCollation(out);
                if (value == null) {
                    out.writeShort(0xFFFF);
                } else {
                    byte[] b = this.tdsType == 0xE7
                        ? ((String) value).getBytes(java.nio.charset.StandardCharsets.UTF_16LE)
                        : ((String) value).getBytes(Charset.forName("Cp1252"));
                    out.writeShort(b.length);
                    out.writeBytes(b);
                }
        }
    }

    /**
     * Both character branches call this between the maximum length and the value, which matches
     * the reader skipping five collation bytes when tdsVersion is not 1.
     */
    private void writeCollation(SQLServerByteOrderedDataWriter out) throws SQLException {
        // TDS 7.0 sends no collation
        if (this.tdsVersion != 1)
            out.writeBytes(COLLATION);
    }
}
