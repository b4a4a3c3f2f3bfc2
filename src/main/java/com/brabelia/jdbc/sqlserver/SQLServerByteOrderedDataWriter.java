package com.brabelia.jdbc.sqlserver;

import com.brabelia.jdbc.base.BaseExceptions;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Writes TDS messages to the socket: little-endian values and UCS-2 strings, cut into packets
 * of the packet size, the last one marked end of message. One writer serves a connection, and
 * it counts the replies the server still owes for the messages sent.
 */
public class SQLServerByteOrderedDataWriter {

    private static final int PACKET_SIZE = 4096;

    private final OutputStream out;
    private final BaseExceptions exceptions;
    private final byte[] packet = new byte[PACKET_SIZE];
    private int pos;
    private int messageType;
    private int packetId;

    /** replies owed by the server, counted per message sent */
    public int repliesOwed;

    public SQLServerByteOrderedDataWriter(OutputStream out, BaseExceptions exceptions) {
        this.out = out;
        this.exceptions = exceptions;
    }

    /** Starts a message of the given packet type (1 batch, 3 RPC, 6 attention, 0x10 login). */
    public void beginMessage(int type) {
        this.messageType = type;
        this.packetId = 1;
        this.pos = 8;
    }

    /** Sends the last packet of the message; the server owes one reply for it. */
    public void endMessage() throws SQLException {
        this.flush(0x01);
        this.repliesOwed++;
    }

    public void writeByte(int b) throws SQLException {
        if (this.pos == PACKET_SIZE)
            this.flush(0x00);
        this.packet[this.pos++] = (byte) b;
    }

    public void writeShort(int v) throws SQLException {
        this.writeByte(v);
        this.writeByte(v >> 8);
    }

    public void writeInt(int v) throws SQLException {
        this.writeShort(v);
        this.writeShort(v >> 16);
    }

    public void writeLong(long v) throws SQLException {
        this.writeInt((int) v);
        this.writeInt((int) (v >> 32));
    }

    public void writeBytes(byte[] b) throws SQLException {
        for (int i = 0; i < b.length; i++)
            this.writeByte(b[i]);
    }

    public void writeUCS2(String s) throws SQLException {
        this.writeBytes(s.getBytes(StandardCharsets.UTF_16LE));
    }

    private void flush(int status) throws SQLException {
        // header: type, status, big-endian length, SPID, packet id, window
        this.packet[0] = (byte) this.messageType;
        this.packet[1] = (byte) status;
        this.packet[2] = (byte) (this.pos >> 8);
        this.packet[3] = (byte) this.pos;
        this.packet[4] = 0;
        this.packet[5] = 0;
        this.packet[6] = (byte) this.packetId++;
        this.packet[7] = 0;
        try {
            this.out.write(this.packet, 0, this.pos);
            this.out.flush();
        } catch (IOException e) {
            throw this.exceptions.getException(6001);
        }
        this.pos = 8;
    }
}
