package com.brabelia.jdbc.sqlserver;

import com.brabelia.jdbc.base.BaseExceptions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Reads TDS reply packets from the socket: little-endian values and UCS-2 strings. It takes
 * the count of owed replies from the connection's writer, so it never waits for a reply that
 * was not asked for.
 */
public class SQLServerByteOrderedDataReader {

    private final InputStream in;
    private final SQLServerByteOrderedDataWriter writer;
    private final BaseExceptions exceptions;
    private final byte[] packet = new byte[32768];
    private int pos;
    private int length;
    /** the packet read last ended its reply */
    private boolean lastPacket = true;

    public SQLServerByteOrderedDataReader(InputStream in, SQLServerByteOrderedDataWriter writer, BaseExceptions exceptions) {
        this.in = in;
        this.writer = writer;
        this.exceptions = exceptions;
    }

    private void readPacket() throws SQLException {
        if (this.lastPacket) {
            if (this.writer.repliesOwed == 0)
                throw new SQLException("No reply is owed by the server.");
            this.writer.repliesOwed--;
        }
        try {
            this.readFully(0, 8);
            this.length = ((this.packet[2] & 0xFF) << 8) | (this.packet[3] & 0xFF);
            this.readFully(8, this.length - 8);
        } catch (IOException e) {
            throw this.exceptions.getException(6001);
        }
        this.lastPacket = (this.packet[1] & 0x01) != 0;
        this.pos = 8;
    }

    private void readFully(int off, int len) throws IOException {
        while (len > 0) {
            int n = this.in.read(this.packet, off, len);
            if (n < 0)
                throw new IOException("end of stream");
            off += n;
            len -= n;
        }
    }

    /** The next byte, unsigned, without consuming it. */
    public int peekByte() throws SQLException {
        while (this.pos == this.length)
            this.readPacket();
        return this.packet[this.pos] & 0xFF;
    }

    public int readByte() throws SQLException {
        int b = this.peekByte();
        this.pos++;
        return b;
    }

    public int readShort() throws SQLException {
        return this.readByte() | (this.readByte() << 8);
    }

    public int readInt() throws SQLException {
        return this.readShort() | (this.readShort() << 16);
    }

    public long readLong() throws SQLException {
        return (this.readInt() & 0xFFFFFFFFL) | ((long) this.readInt() << 32);
    }

    public byte[] readBytes(int n) throws SQLException {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) this.readByte();
        return b;
    }

    /** Reads n UCS-2 characters. */
    public String readUCS2(int n) throws SQLException {
        return new String(this.readBytes(2 * n), StandardCharsets.UTF_16LE);
    }

    /**
     * Skips the rest of the reply being read, then whole replies while more than keep are owed.
     * Never waits for a reply that is not owed.
     */
    public void discardReplies(int keep) throws SQLException {
        this.pos = this.length;
        while (!this.lastPacket || this.writer.repliesOwed > keep) {
            this.readPacket();
            this.pos = this.length;
        }
    }
}
