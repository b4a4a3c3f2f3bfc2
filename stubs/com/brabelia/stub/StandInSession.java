/*
 * Serves one client socket. It reads TDS packets until the end-of-message bit, handles a login,
 * attention, SQL batch or RPC message, runs the SQL on an H2 connection of its own, and sends the
 * buffered reply tokens back in packets. Unlike SQL Server, it knows only the system procedures
 * named in call, and any other name is called as an H2 function alias. Prepared handles and
 * cursors live in maps that last only as long as the socket.
 */
package com.brabelia.stub;

import java.io.*;
import java.math.*;
import java.net.Socket;
import java.nio.*;
import java.nio.charset.Charset;
import java.sql.*;
import java.util.*;
import java.util.regex.*;

/** One TDS connection of the stand-in, with its own H2 connection. */
final class StandInSession implements Runnable {
    private static final Charset UCS2 = Charset.forName("UTF-16LE");
    private static final byte[] NVARCHAR = {0x40, 0x1F, 0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final Pattern MARKER = Pattern.compile("'[^']*'|@[Pp](\\d+)");
    private static final Pattern EXEC =
            Pattern.compile("(?is)exec(?:ute)?\\s+(?:@P(\\d+)\\s*=\\s*)?([^\\s,]+)\\s*(.*)");
    private static final Pattern ARG = Pattern.compile("(?is)@P(\\d+)(\\s+out(?:put)?)?");

    private final SQLServerStandIn server;
    private final Socket socket;
    private final Map<Integer, String> handles = new HashMap<>();
    private final Map<Integer, Cursor> cursors = new HashMap<>();
    private Connection h2;
    private Out o;
    private boolean fmtOnly;
    private int returnStatus;
    private int handleSeq;
    private int cursorSeq;

    StandInSession(SQLServerStandIn server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public void run() {
        try (Socket s = this.socket; Connection c = DriverManager.getConnection(this.server.url)) {
            this.h2 = c;
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                Out msg = new Out();
                byte[] h = new byte[8];
                do {
                    in.readFully(h);
                    byte[] p = new byte[((h[2] & 0xFF) << 8 | h[3] & 0xFF) - 8];
                    in.readFully(p);
                    msg.writeBytes(p);
                } while ((h[1] & 1) == 0);
                this.o = new Out();
                this.handle(h[0], ByteBuffer.wrap(msg.toByteArray()).order(ByteOrder.LITTLE_ENDIAN));
                this.send(s.getOutputStream());
            }
        } catch (IOException | SQLException e) {
            // connection closed
        } finally {
            this.server.open.remove(this.socket);
        }
    }

    /** Writes the reply in packets of at most 4096 bytes. */
    private void send(OutputStream os) throws IOException {
        // Packets are always at most 4096 bytes, whatever packet size the login asks for; SQL
        // Server uses the size it negotiates at login.
        byte[] d = this.o.toByteArray();
        int p = 0;
        int id = 1;
        do {
            int n = Math.min(4088, d.length - p);
            int last = p + n == d.length ? 1 : 0;
            os.write(new byte[] {4, (byte) last, (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) id++, 0});
            os.write(d, p, n);
            p += n;
        } while (p < d.length);
        os.flush();
    }

    private void handle(int type, ByteBuffer b) {
        // Any login is accepted without reading the message, whereas SQL Server checks the
        // credentials.
        if (type == 0x10) {
            Out t = new Out();
            t.write(1);
            t.w4(0x01000071); // TDS 7.1
            t.bvar("StandIn");
            t.w4(0x01000000);
            this.lengthToken(0xAD, t);
            this.done(0xFD, 0, 0);
        } else if (type == 6) {
            this.done(0xFD, 0x20, 0);
        } else if (type == 1) {
            try {
                this.runAll(split(text(b, b.remaining(), UCS2)), List.of(), false);
            } catch (Exception e) {
                this.error(e);
                this.done(0xFD, 2, 0);
            }
        } else {
            this.rpc(b);
        }
    }

    /** Runs each call of an RPC message and replies per call. */
    private void rpc(ByteBuffer b) {
        while (b.hasRemaining()) {
            String name = text(b, 2 * (b.getShort() & 0xFFFF), UCS2);
            b.getShort();
            List<Field> ps = new ArrayList<>();
            while (b.hasRemaining() && b.get(b.position()) != (byte) 0x80) {
                ps.add(Field.read(b));
            }
            b.position(b.position() + (b.hasRemaining() ? 1 : 0)); // the 0x80 between calls
            int more = b.hasRemaining() ? 1 : 0;
            this.returnStatus = 0;
            try {
                this.call(name, ps);
                this.o.write(0x79);
                this.o.w4(this.returnStatus);
                for (int i = 0; i < ps.size(); i++) {
                    Field p = ps.get(i);
                    if (p.out) {
                        this.o.write(0xAC);
                        this.o.w2(i);
                        this.o.bvar(p.name);
                        this.o.write(1);
                        this.o.w4(0); // user type and flags
                        this.o.typeInfo(p);
                        this.o.value(p, p.val);
                    }
                }
                this.done(0xFE, more, 0);
            } catch (Exception e) {
                this.error(e);
                this.done(0xFE, 2 | more, 0);
            }
        }
    }

    private void call(String name, List<Field> ps) throws SQLException {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "sp_prepare", "sp_cursorprepare" -> {
                ps.get(0).val = ++this.handleSeq;
                // Only the statement text is kept. The second parameter is never read, so values
                // are later bound by position and converted by H2, whereas SQL Server uses the
                // declared parameter types.
                this.handles.put(this.handleSeq, (String) ps.get(2).val);
            }
            case "sp_execute" -> this.runAll(split(this.handles.get(num(ps.get(0)))), from(ps, 1), true);
            case "sp_executesql" -> this.runAll(split((String) ps.get(0).val), from(ps, 2), true);
            case "sp_unprepare", "sp_cursorunprepare" -> this.handles.remove(num(ps.get(0)));
            case "sp_cursoropen" -> this.open(ps.get(0), ps.get(4), (String) ps.get(1).val, from(ps, 6));
            case "sp_cursorexecute" -> this.open(ps.get(1), ps.get(4), this.handles.get(num(ps.get(0))), from(ps, 5));
            case "sp_cursorfetch" ->
                this.fetch(this.cursors.get(num(ps.get(0))), num(ps.get(1)), num(ps.get(2)), num(ps.get(3)));
            case "sp_cursorclose" -> this.cursors.remove(num(ps.get(0))).rs.getStatement().close();
            default -> {
                List<Object> in = new ArrayList<>();
                List<Field> outs = new ArrayList<>();
                for (Field p : ps) {
                    if (p.out) {
                        outs.add(p);
                    } else {
                        in.add(p.val);
                    }
                }
                this.returnStatus = this.proc(name, in, outs);
            }
        }
    }

    private void runAll(List<String> stmts, List<Field> user, boolean inProc) throws SQLException {
        for (int i = 0; i < stmts.size(); i++) {
            // Each piece runs on its own, so an error in a later statement leaves earlier ones
            // done. SQL Server instead rejects a batch with a syntax error before running any of
            // it.
            this.runOne(stmts.get(i), user, inProc ? 0xFF : 0xFD, inProc || i < stmts.size() - 1 ? 1 : 0);
        }
    }

    /** Runs one statement; its results end in a token of type tok. */
    private void runOne(String s, List<Field> user, int tok, int more) throws SQLException {
        String up = s.toUpperCase(Locale.ROOT);
        Matcher m = EXEC.matcher(s);
        if (up.startsWith("SET FMTONLY ")) {
            this.fmtOnly = up.endsWith("ON");
        }
        // SET TEXTSIZE is acknowledged but has no effect here, unlike SQL Server, where it limits
        // the length of text values returned.
        if (up.startsWith("SET FMTONLY ") || up.startsWith("SET TEXTSIZE ")) {
            this.done(tok, more, 0);
        } else if (m.matches()) {
            this.exec(m, user, tok == 0xFD);
            this.done(tok, more, 0);
        } else {
            try (PreparedStatement st = this.prepare(s, user, false)) {
                if (this.fmtOnly) {
                    ResultSetMetaData md = st.getMetaData();
                    if (md != null) {
                        this.meta(md);
                    }
                    this.done(tok, more | (md == null ? 0 : 0x10), 0);
                } else if (st.execute()) {
                    ResultSet rs = st.getResultSet();
                    List<Field> cols = this.meta(rs.getMetaData());
                    int n = 0;
                    for (; rs.next(); n++) {
                        this.row(cols, rs);
                    }
                    this.done(tok, more | 0x10, n);
                } else {
                    this.done(tok, more | 0x10, st.getUpdateCount());
                }
            }
        }
    }

    /** Runs an exec statement as a CALL; in a batch its return status is sent at once. */
    private void exec(Matcher m, List<Field> user, boolean batch) throws SQLException {
        List<Object> in = new ArrayList<>();
        List<Field> outs = new ArrayList<>();
        String args = m.group(3).trim();
        for (String a : args.isEmpty() ? List.<String>of() : cut(args, ',')) {
            String t = a.trim();
            Matcher am = ARG.matcher(t);
            if (t.startsWith("'")) {
                in.add(t.substring(1, t.length() - 1).replace("''", "'"));
            } else if (!am.matches()) {
                in.add(t.equalsIgnoreCase("null") ? null : new BigDecimal(t));
            } else if (am.group(2) != null) {
                outs.add(at(user, am.group(1)));
            } else {
                in.add(at(user, am.group(1)).val);
            }
        }
        int r = this.proc(m.group(2), in, outs);
        if (m.group(1) != null) {
            at(user, m.group(1)).val = r;
        }
        if (batch) {
            this.o.write(0x79);
            this.o.w4(r);
        } else {
            this.returnStatus = r;
        }
    }

    /** Calls an H2 function alias: column 1 is the return status, the rest go to outs. */
    private int proc(String name, List<Object> in, List<Field> outs) throws SQLException {
        // Only the first row of the call is read, and no rows are sent to the client as a result
        // set, while a SQL Server procedure can return result sets and counts of its own.
        String sql = "CALL " + name + "(" + String.join(",", Collections.nCopies(in.size(), "?")) + ")";
        try (PreparedStatement st = this.h2.prepareStatement(sql)) {
            for (int i = 0; i < in.size(); i++) {
                st.setObject(i + 1, in.get(i));
            }
            ResultSet rs = st.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            for (int i = 0; i < outs.size(); i++) {
                outs.get(i).val = rs.getObject(i + 2);
            }
            return rs.getInt(1);
        }
    }

    /** Prepares a statement with each @Pn turned into a bound '?'. */
    private PreparedStatement prepare(String s, List<Field> user, boolean scroll) throws SQLException {
        List<Object> vals = new ArrayList<>();
        StringBuilder q = new StringBuilder();
        Matcher m = MARKER.matcher(s);
        while (m.find()) {
            if (m.group(1) != null) {
                vals.add(at(user, m.group(1)).val);
            }
            m.appendReplacement(q, m.group(1) == null ? "$0" : "?");
        }
        m.appendTail(q);
        PreparedStatement st = scroll
                ? this.h2.prepareStatement(q.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                : this.h2.prepareStatement(q.toString());
        for (int i = 0; i < vals.size(); i++) {
            st.setObject(i + 1, vals.get(i));
        }
        return st;
    }

    /** Opens a cursor, or runs the SQL directly when it is not one query. */
    private void open(Field cursor, Field rowCount, String sql, List<Field> user) throws SQLException {
        List<String> stmts = split(sql);
        PreparedStatement st = null;
        if (stmts.size() == 1 && !stmts.get(0).matches("(?is)(exec|execute|set)\\s.*")) {
            st = this.prepare(stmts.get(0), user, true);
        }
        if (st != null && st.getMetaData() == null) {
            st.close();
            st = null;
        }
        if (st != null) {
            Cursor c = new Cursor();
            c.rs = st.executeQuery();
            this.cursors.put(++this.cursorSeq, c);
            cursor.val = this.cursorSeq;
            rowCount.val = -1;
        } else {
            this.message(0xAB, 16954, 0, "Executing SQL directly; no cursor.");
            this.runAll(stmts, user, true);
            cursor.val = 0;
        }
    }

    private void fetch(Cursor c, int type, int rownum, int n) throws SQLException {
        ResultSet rs = c.rs;
        List<Field> cols = this.meta(rs.getMetaData());
        rs.last();
        int from = switch (type) {
            case 1 -> 1;
            case 2 -> c.last + 1;
            case 4 -> c.first - n;
            case 8 -> rs.getRow() - n + 1;
            case 0x10 -> rownum;
            default -> c.last + rownum;
        };
        int to = from + n - 1;
        from = Math.max(from, 1);
        int k = 0;
        for (int r = from; r <= to && rs.absolute(r); r++, k++) {
            this.row(cols, rs);
        }
        if (k > 0) {
            c.first = from;
            c.last = from + k - 1;
        }
        this.done(0xFF, 0x11, k);
    }

    /** Writes COLMETADATA for H2 columns and returns their TDS descriptions. */
    private List<Field> meta(ResultSetMetaData md) throws SQLException {
        List<Field> cols = new ArrayList<>();
        this.o.write(0x81);
        this.o.w2(md.getColumnCount());
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String l = md.getColumnLabel(i);
            // Types other than the integer, decimal and floating kinds are sent as strings from
            // getString, and every column is flagged nullable. SQL Server sends each column's own
            // type and nullability.
            Field c = switch (md.getColumnType(i)) {
                case Types.INTEGER, Types.SMALLINT, Types.TINYINT -> new Field(l, 0x26, new byte[] {4});
                case Types.BIGINT -> new Field(l, 0x26, new byte[] {8});
                case Types.DECIMAL, Types.NUMERIC ->
                    new Field(l, 0x6A, new byte[] {17, (byte) Math.min(38, md.getPrecision(i)), (byte) md.getScale(i)});
                case Types.DOUBLE, Types.REAL, Types.FLOAT -> new Field(l, 0x6D, new byte[] {8});
                default -> new Field(l, 0xE7, NVARCHAR);
            };
            this.o.w4(0x00010000); // user type 0, flags nullable
            this.o.typeInfo(c);
            this.o.bvar(l);
            cols.add(c);
        }
        return cols;
    }

    private void row(List<Field> cols, ResultSet rs) throws SQLException {
        this.o.write(0xD1);
        for (int i = 0; i < cols.size(); i++) {
            Field c = cols.get(i);
            this.o.value(c, c.type == 0xE7 ? rs.getString(i + 1) : rs.getObject(i + 1));
        }
    }

    private void done(int tok, int status, int count) {
        this.o.write(tok);
        this.o.w4(status); // status, then current command 0
        this.o.w4(count);
    }

    private void error(Exception e) {
        // Error numbers are H2's error codes, or 0 for other exceptions, and the class is always
        // 16; SQL Server sends its own numbers and severities.
        int code = e instanceof SQLException x ? x.getErrorCode() : 0;
        this.message(0xAA, code, 16, String.valueOf(e.getMessage()));
    }

    /** Writes an ERROR or INFO token. */
    private void message(int tok, int number, int cls, String text) {
        Out t = new Out();
        t.w4(number);
        t.write(1);
        t.write(cls);
        t.w2(text.length());
        t.writeBytes(text.getBytes(UCS2));
        t.w2(0); // empty server and procedure names
        t.w2(1);
        this.lengthToken(tok, t);
    }

    private void lengthToken(int tok, Out body) {
        this.o.write(tok);
        this.o.w2(body.size());
        this.o.writeBytes(body.toByteArray());
    }

    /** Splits a batch at ';' outside literals and around the statements the driver adds. */
    static List<String> split(String sql) {
        List<String> r = new ArrayList<>();
        String t = sql.trim();
        String end = null;
        if (t.regionMatches(true, 0, "SET FMTONLY ON ", 0, 15)) {
            r.add("SET FMTONLY ON");
            t = t.substring(15);
        }
        for (String e : new String[] {" SET FMTONLY OFF", " select SCOPE_IDENTITY()"}) {
            if (end == null && t.regionMatches(true, t.length() - e.length(), e, 0, e.length())) {
                end = e.trim();
                t = t.substring(0, t.length() - e.length());
            }
        }
        for (String s : cut(t, ';')) {
            if (!s.isBlank()) {
                r.add(s.trim());
            }
        }
        if (end != null) {
            r.add(end);
        }
        return r;
    }

    /** Cuts text at a separator that is outside single-quoted literals. */
    static List<String> cut(String s, char sep) {
        List<String> r = new ArrayList<>();
        boolean quoted = false;
        int from = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == sep && !quoted) {
                r.add(s.substring(from, i));
                from = i + 1;
            }
        }
        r.add(s.substring(from));
        return r;
    }

    /** The user parameter of marker @Pn. */
    static Field at(List<Field> user, String n) {
        return user.get(Integer.parseInt(n) - 1);
    }

    static List<Field> from(List<Field> ps, int k) {
        return ps.subList(Math.min(k, ps.size()), ps.size());
    }

    static int num(Field p) {
        return ((Number) p.val).intValue();
    }

    static String text(ByteBuffer b, int bytes, Charset cs) {
        byte[] x = new byte[bytes];
        b.get(x);
        return new String(x, cs);
    }

    /** A call parameter or a result column: its TDS type, raw TYPE_INFO and value. */
    static final class Field {
        final String name;
        final int type;
        final byte[] info; // max length, then precision and scale or collation
        boolean out;
        Object val;

        Field(String name, int type, byte[] info) {
            this.name = name;
            this.type = type;
            this.info = info;
        }

        /** Reads a parameter: name, status, TYPE_INFO and value. */
        static Field read(ByteBuffer b) {
            String name = text(b, 2 * (b.get() & 0xFF), UCS2);
            boolean out = (b.get() & 1) != 0;
            int type = b.get() & 0xFF;
            byte[] info = new byte[switch (type) {
                case 0x26, 0x6D -> 1;
                case 0x6A, 0x6C -> 3;
                case 0x63 -> 9;
                default -> 7;
            }];
            b.get(info);
            Field p = new Field(name, type, info);
            p.out = out;
            p.val = p.value(b);
            return p;
        }

        Charset charset() {
            return this.type == 0xA7 ? Charset.forName("Cp1252") : UCS2;
        }

        /** Reads a value of this type; null when its length says so. */
        Object value(ByteBuffer b) {
            int n = this.type == 0x63 ? b.getInt() : this.info.length == 7 ? b.getShort() & 0xFFFF : b.get() & 0xFF;
            if (n == -1 || n == 0xFFFF && this.info.length == 7 || n == 0 && this.info.length < 7) {
                return null;
            }
            switch (this.type) {
                case 0x26:
                    return n == 1 ? b.get() & 0xFF : n == 2 ? b.getShort() : n == 4 ? b.getInt() : b.getLong();
                case 0x6D:
                    return b.getDouble();
                case 0x6A, 0x6C:
                    boolean positive = b.get() == 1;
                    byte[] m = new byte[n - 1];
                    for (int i = m.length - 1; i >= 0; i--) {
                        m[i] = b.get();
                    }
                    BigDecimal d = new BigDecimal(new BigInteger(1, m), this.info[2]);
                    return positive ? d : d.negate();
                default:
                    return text(b, n, this.charset());
            }
        }
    }

    /** Byte buffer with little-endian writers for the reply. */
    static final class Out extends ByteArrayOutputStream {
        void w2(int v) {
            this.write(v);
            this.write(v >> 8);
        }

        void w4(int v) {
            this.w2(v);
            this.w2(v >> 16);
        }

        void bvar(String s) {
            this.write(s.length());
            this.writeBytes(s.getBytes(UCS2));
        }

        void typeInfo(Field c) {
            this.write(c.type);
            this.writeBytes(c.info);
        }

        /** Writes a value in the type, max length and scale of c. */
        void value(Field c, Object v) {
            if (v == null && c.type == 0x63) {
                this.w4(-1);
            } else if (v == null && c.info.length == 7) {
                this.w2(0xFFFF);
            } else if (v == null) {
                this.write(0);
            } else if (c.type == 0x26 || c.type == 0x6D) {
                Number x = v instanceof Number n ? n : new BigDecimal(v.toString());
                long bits = c.type == 0x26 ? x.longValue() : Double.doubleToLongBits(x.doubleValue());
                this.write(c.info[0]);
                for (int i = 0; i < c.info[0]; i++) {
                    this.write((int) (bits >> 8 * i));
                }
            } else if (c.type == 0x6A || c.type == 0x6C) {
                BigInteger u = new BigDecimal(v.toString()).setScale(c.info[2], RoundingMode.HALF_UP).unscaledValue();
                byte[] m = u.abs().toByteArray();
                this.write(17);
                this.write(u.signum() < 0 ? 0 : 1);
                for (int i = 0; i < 16; i++) {
                    this.write(i < m.length ? m[m.length - 1 - i] : 0);
                }
            } else {
                byte[] x = v.toString().getBytes(c.charset());
                if (c.type == 0x63) {
                    this.w4(x.length);
                } else {
                    this.w2(x.length);
                }
                this.writeBytes(x);
            }
        }
    }

    /** Open server cursor: its result set and the first and last rows last returned. */
    static final class Cursor {
        ResultSet rs;
        int first;
        int last;
    }
}
