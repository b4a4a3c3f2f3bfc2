package com.brabelia.jdbc.sqlserver.tds;

import com.brabelia.jdbc.base.BaseExceptions;
import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

/**
 * A TCP connection to the server, logged in with LOGIN7 of TDS 7.1. Statements share its
 * writer and each creates its own reader.
 */
public class TDSConnection {

    public BaseExceptions exceptions;

    private final Socket socket;
    private final SQLServerByteOrderedDataWriter writer;
    /** 1 = TDS 7.0, 2 = TDS 7.1 or later, from LOGINACK */
    int tdsVersion;

    public TDSConnection(String host, int port, String user, String password, String database,
                         BaseExceptions exceptions) throws SQLException {
        this.exceptions = exceptions;
        try {
            this.socket = new Socket(host, port);
            this.writer = new SQLServerByteOrderedDataWriter(this.socket.getOutputStream(), exceptions);
        } catch (IOException e) {
            throw exceptions.getException(6001);
        }
        TDSRequest login = new TDSRequest(this, this.createReader(), this.writer);
        login.beginMessage(0x10);
        this.writeLogin(user, password, host, database);
        login.endMessage();
        // an ERROR token in the reply fails the login
        login.processReply(2, null);
    }

    private void writeLogin(String user, String password, String server, String database)
        throws SQLException {
        // variable part in order: host, user, password, app, server, unused, library,
        // language, database
        String[] values = {"", user, password, "", server, "", "", "", database};
        int offset = 86;
        int dataLength = 0;
        for (int i = 0; i < values.length; i++)
            dataLength += 2 * values[i].length();
        this.writer.writeInt(offset + dataLength);
        this.writer.writeInt(0x71000001);    // TDS 7.1
        this.writer.writeInt(4096);          // packet size
        this.writer.writeInt(0);             // client program version
        this.writer.writeInt(0);             // client process id
        this.writer.writeInt(0);             // connection id
        this.writer.writeByte(0xE0);         // option flags 1: USE DB, INIT DB fatal, SET LANG
        this.writer.writeByte(0x03);         // option flags 2: ODBC, INIT LANG fatal
        this.writer.writeByte(0);            // type flags
        this.writer.writeByte(0);            // option flags 3
        this.writer.writeInt(0);             // time zone
        this.writer.writeInt(0x0409);        // LCID
        for (int i = 0; i < values.length; i++) {
            this.writer.writeShort(offset);
            this.writer.writeShort(values[i].length());
            offset += 2 * values[i].length();
        }
        this.writer.writeBytes(new byte[6]); // client id
        this.writer.writeInt(offset);        // SSPI: none
        this.writer.writeInt(offset);        // attach db file: none
        for (int i = 0; i < values.length; i++) {
            if (i == 2) {
                // password: each byte with its nibbles swapped, then XOR 0xA5
                byte[] b = password.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
                for (int j = 0; j < b.length; j++)
                    this.writer.writeByte((((b[j] & 0x0F) << 4) | ((b[j] & 0xF0) >> 4)) ^ 0xA5);
            } else {
                this.writer.writeUCS2(values[i]);
            }
        }
    }

    public SQLServerByteOrderedDataWriter getWriter() {
        return this.writer;
    }

    public SQLServerByteOrderedDataReader createReader() {
        try {
            return new SQLServerByteOrderedDataReader(this.socket.getInputStream(), this.writer, this.exceptions);
        } catch (IOException e) {
            return null;
        }
    }

    public int getTDSVersion() {
        return this.tdsVersion;
    }

    public void close() {
        try {
            this.socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
