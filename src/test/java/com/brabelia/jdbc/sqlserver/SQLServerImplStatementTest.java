/*
 * Runs SQLServerImplStatement over a real TDS socket to an SQLServerStandIn that is started once
 * for the class; a new TDSConnection is opened before each test and closed after it. Each test
 * makes its tables with run and insert, builds statements through statement, and reads results by
 * stepping getNextResultType: 3 comes before getNextRowsAffectedCount, 2 before getNextResultSet,
 * and 1 once nothing is left. Output values and return statuses come back into the BaseParameter
 * objects passed among the values. H2 function aliases that call proc serve as the stored
 * procedures.
 */
package com.brabelia.jdbc.sqlserver;

import com.brabelia.jdbc.base.BaseBatchUpdateException;
import com.brabelia.jdbc.base.BaseColumn;
import com.brabelia.jdbc.base.BaseColumns;
import com.brabelia.jdbc.base.BaseExceptions;
import com.brabelia.jdbc.base.BaseImplResultSet;
import com.brabelia.jdbc.base.BaseParameter;
import com.brabelia.jdbc.base.BaseParameters;
import com.brabelia.jdbc.base.BaseSQL;
import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.jdbc.sqlserver.tds.TDSConnection;
import com.brabelia.stub.SQLServerStandIn;
import com.brabelia.util.UtilVectorUnsynced;
import org.h2.tools.SimpleResultSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The statement against the SQL Server stand-in, wired as the example wires it. */
public class SQLServerImplStatementTest {

    /**
     * One server serves every test, and its H2 database is kept open, so tables and aliases made
     * by one test stay for the next; each test therefore uses names of its own, t1 to t8 and their
     * procedures.
     */
    static SQLServerStandIn server;
    BaseExceptions exceptions = new BaseExceptions();
    /**
     * JUnit makes a new test instance for each test method, so settings changed on this object,
     * such as useServerSideCursor or alwaysReportTriggerResults, last only for the test that
     * changes them.
     */
    SQLServerImplConnection implConnection = new SQLServerImplConnection();
    TDSConnection conn;
    /**
     * Read by statement when a statement is built, so a test changes it before building a
     * scrollable statement.
     */
    int scrollType = ResultSet.TYPE_FORWARD_ONLY;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; connect reads it back with getPort.
        server = SQLServerStandIn.start(0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void connect() throws SQLException {
        this.conn = new TDSConnection("127.0.0.1", server.getPort(), "sa", "", "test", this.exceptions);
        this.implConnection.connection = new SQLServerConnection();
    }

    @AfterEach
    void disconnect() {
        // Closes whatever conn holds at the end, which in the cancel test is the connection to its
        // second server.
        this.conn.close();
    }

    /** The procedure behind the test aliases: return status a + 1, output a * 2; a < 0 fails. */
    public static ResultSet proc(int a) throws SQLException {
        // A negative argument makes the call fail; the batch test uses -1 to get an EXECUTE_FAILED
        // count.
        if (a < 0)
            throw new SQLException("negative");
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("STATUS", Types.INTEGER, 10, 0);
        rs.addColumn("OUT", Types.INTEGER, 10, 0);
        // Column 1 is taken as the return status and column 2 as the output, so proc(4) gives
        // status 5 and output 8, as the procedure test checks.
        rs.addRow(a + 1, a * 2);
        return rs;
    }

    /**
     * Each Object[] becomes one parameter set, kept in the order given, and sets are sent in that
     * order: in the batch test the counts follow sets 0, 1, 2. parameterSets is not assigned when
     * no sets are given.
     */
    SQLServerImplStatement statement(String sql, boolean prepared, Object[]... sets) throws SQLException {
        SQLServerImplStatement s = new SQLServerImplStatement(this.conn, this.scrollType,
            ResultSet.CONCUR_READ_ONLY, this.exceptions);
        s.implConnection = this.implConnection;
        s.warnings = new BaseWarnings(this.exceptions);
        // implConnection is assigned before setSQL; the trigger test shows that filterTriggers
        // follows alwaysReportTriggerResults as it stands when the statement is built.
        s.setSQL(new BaseSQL(sql));
        if (prepared)
            s.prepare();
        if (sets.length > 0)
            s.parameterSets = new UtilVectorUnsynced();
        for (Object[] set : sets)
            s.parameterSets.addElement(parameters(set));
        return s;
    }

    /** Inputs by their Java type; a BaseParameter is taken as an output registration. */
    static BaseParameters parameters(Object... values) {
        BaseParameters p = new BaseParameters();
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            // Positions are 1-based, so value i goes to i + 1. Mode 2 registers the given
            // BaseParameter itself, so its value can be read after execution. Mode 1 wraps an
            // input with type code 1 for a String, 8 for a BigDecimal and 4 for anything else.
            if (v instanceof BaseParameter)
                p.set(i + 1, 2, (BaseParameter) v);
            else
                p.set(i + 1, 1, new BaseParameter(v instanceof String ? 1 : v instanceof BigDecimal ? 8 : 4, v));
        }
        return p;
    }

    /**
     * Drains every result, throwing away counts and rows, until getNextResultType gives 1.
     */
    void run(String sql) throws SQLException {
        SQLServerImplStatement s = this.statement(sql, false);
        s.execute();
        while (s.getNextResultType() != 1) {
        }
    }

    /**
     * Sends one prepared insert with one parameter set per row as a batch;
     * getBatchRowsAffectedCount is called to finish it, and its counts are not checked.
     */
    void insert(String table, Object[]... rows) throws SQLException {
        SQLServerImplStatement s = this.statement("insert into " + table + " values (?, ?)", true, rows);
        s.executeBatch();
        s.getBatchRowsAffectedCount();
    }

    /**
     * fetchAtPosition(1) steps one row forward and gives false past the last row. Each row prints
     * column 1 then column 2 with no separator, and rows are split by spaces, so (1, 'x') and (2,
     * 'y') give "1x 2y".
     */
    static String rows(BaseImplResultSet rs) throws SQLException {
        StringBuilder b = new StringBuilder();
        while (rs.fetchAtPosition(1))
            b.append(rs.getData(1, 1).value).append(rs.getData(2, 1).value).append(' ');
        return b.toString().trim();
    }

    @Test
    void plainSQLGivesCountsAndResultSets() throws SQLException {
        this.run("create table t1 (a int, b varchar(10))");
        this.insert("t1", new Object[] {1, "x"}, new Object[] {2, "y"});
        // b || b doubles each string, so 'x' becomes 'xx'; the update's count of 2 comes before
        // the select's rows.
        SQLServerImplStatement s = this.statement("update t1 set b = b || b; select a, b from t1 order by a", false);
        s.maxFieldSize = 4096;
        s.execute();
        // The statement's maxFieldSize has reached the connection by the time execute returns.
        assertEquals(4096, this.implConnection.maxFieldSize);
        assertEquals(3, s.getNextResultType());
        assertEquals(2, s.getNextRowsAffectedCount());
        assertEquals(2, s.getNextResultType());
        assertEquals("1xx 2yy", rows(s.getNextResultSet()));
        assertEquals(1, s.getNextResultType());
    }

    @Test
    void preparedStatementReusesItsHandleAndReadsOutputs() throws SQLException {
        this.run("create table t2 (a varchar(10), b int)");
        this.run("create alias t2_proc for '" + getClass().getName() + ".proc'");
        SQLServerImplStatement s = this.statement("insert into t2 values (?, ?)", true, new Object[] {"1", 1});
        s.execute();
        assertEquals(3, s.getNextResultType());
        s.reset();
        s.parameterSets.set(0, parameters("2", 2));
        s.execute();
        assertEquals(3, s.getNextResultType());
        // a changed parameter type goes by sp_executesql
        s.reset();
        // 3.5 lands in the int column b as 4, which the final listing shows as "34".
        s.parameterSets.set(0, parameters("3", new BigDecimal("3.5")));
        s.execute();
        assertEquals(3, s.getNextResultType());
        // a set short of a parameter fails; the full set after it keeps its order
        s = this.statement("insert into t2 values (?, ?)", true, new Object[] {"9"});
        s.execute();
        // The failure shows up when the results are read, not from execute.
        assertThrows(SQLException.class, s::getNextResultType);
        s.reset();
        s.parameterSets.set(0, parameters("4", 4));
        s.execute();
        assertEquals(3, s.getNextResultType());
        s = this.statement("select a, b from t2 order by a", false);
        s.execute();
        s.getNextResultType();
        // The short set inserted nothing, so no row with a = '9' appears.
        assertEquals("11 22 34 44", rows(s.getNextResultSet()));

        BaseParameter out = new BaseParameter(4, null);
        // One input and one output registration: proc(5) gives output 10, which is read only after
        // the results are drained.
        s = this.statement("exec t2_proc ?, ?;", true, new Object[] {5, out});
        s.execute();
        while (s.getNextResultType() != 1) {
        }
        assertEquals(10, out.value);
    }

    @Test
    void procedureCallReturnsStatusAndOutputs() throws SQLException {
        this.run("create alias t3_proc for '" + getClass().getName() + ".proc'");
        BaseParameter status = new BaseParameter(4, null);
        BaseParameter out = new BaseParameter(4, null);
        SQLServerImplStatement s = this.statement("exec ? = t3_proc ?, ?", true, new Object[] {status, 4, out});
        s.execute();
        // A call with a return status marker gives no count or result set, so the first result
        // type is already 1, and both the status and the output are filled by then.
        assertEquals(1, s.getNextResultType());
        assertEquals(5, status.value);
        assertEquals(8, out.value);
    }

    @Test
    void batchesReportCountsAndFailures() throws SQLException {
        this.run("create table t4 (a int primary key, b varchar(10))");
        SQLServerImplStatement s = this.statement("insert into t4 values (?, ?)", true,
            new Object[] {1, "a"}, new Object[] {1, "b"}, new Object[] {2, "c"});
        // The second set repeats key 1 and fails, but the third still runs, so the counts 1,
        // EXECUTE_FAILED, 1 arrive inside a BaseBatchUpdateException.
        s.executeBatch();
        BaseBatchUpdateException e = assertThrows(BaseBatchUpdateException.class, s::getBatchRowsAffectedCount);
        assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());

        // a set that cannot be sent stops the batch: the counts are cut to the sets sent
        s.reset();
        // Type code 7 is one that parameters never produces. The sets are filled out of order but
        // sent by index: set 0 (5, 'e') gives count 1, set 1 cannot be sent, and set 2 is not
        // sent.
        s.parameterSets.set(1, parameters(3, new BaseParameter(7, "bad")));
        s.parameterSets.set(2, parameters(4, "d"));
        s.parameterSets.set(0, parameters(5, "e"));
        s.executeBatch();
        e = assertThrows(BaseBatchUpdateException.class, s::getBatchRowsAffectedCount);
        assertArrayEquals(new int[] {1}, e.getUpdateCounts());

        this.run("create alias t4_proc for '" + getClass().getName() + ".proc'");
        // An exec reports no row count, so a successful call gives SUCCESS_NO_INFO; the argument
        // -1 makes proc throw, giving EXECUTE_FAILED.
        s = this.statement("exec t4_proc ?", true, new Object[] {1}, new Object[] {-1});
        s.executeBatch();
        e = assertThrows(BaseBatchUpdateException.class, s::getBatchRowsAffectedCount);
        assertArrayEquals(new int[] {Statement.SUCCESS_NO_INFO, Statement.EXECUTE_FAILED}, e.getUpdateCounts());
        s.reset();
        s.parameterSets.set(1, parameters(2));
        s.executeBatch();
        // With both arguments non-negative, no exception is raised and the counts are returned
        // directly.
        assertArrayEquals(new int[] {Statement.SUCCESS_NO_INFO, Statement.SUCCESS_NO_INFO}, s.getBatchRowsAffectedCount());

        // A select is refused for batching by executeBatch itself, with error code 6053, rather
        // than when the counts are read.
        SQLException refused = assertThrows(SQLException.class, () -> this.statement("select a from t4", true).executeBatch());
        assertEquals(6053, refused.getErrorCode());
    }

    @Test
    void autoGeneratedKeyIsRead() throws SQLException {
        this.run("create table t5 (id int identity primary key, v int)");
        SQLServerImplStatement s = this.statement("insert into t5 (v) values (?)", true, new Object[] {7});
        s.autoGeneratedKeysRequested = true;
        s.execute();
        assertEquals(3, s.getNextResultType());
        assertEquals("IDENTITYCOL", s.describeAutoGeneratedKeyColumns().get(1).name);
        BaseImplResultSet keys = s.getAutoGeneratedKeyResultSet();
        assertTrue(keys.fetchAtPosition(1));
        // compareTo ignores scale, so a first key of 1 matches whatever scale the BigDecimal
        // arrives with; type code 8 is the one parameters uses for BigDecimal.
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) keys.getData(1, 8).value));
    }

    @Test
    void columnsAreDescribedBeforeAndAfterExecute() throws SQLException {
        this.run("create table t6 (a int, b varchar(10))");
        SQLServerImplStatement s = this.statement("select a, b from t6 where a = ?", true, new Object[] {1});
        // Described before execute from the prepared select: count(0) is 2 for a and b, names come
        // back upper-case, and the int column a has display size 11.
        BaseColumns before = s.describeColumns(null);
        assertEquals(2, before.count(0));
        assertEquals("B", before.get(2).name);
        assertEquals(11, before.get(1).displaySize);
        s.execute();
        assertEquals(2, s.getNextResultType());
        assertEquals("A", s.describeColumns(null).get(1).name);
        // no description before execute for other statements: the caller's columns stay
        BaseColumns given = new BaseColumns();
        given.add(new BaseColumn());
        // An unprepared update gives no description before execute, so the very object passed in
        // comes back.
        assertSame(given, this.statement("update t6 set a = 1", false).describeColumns(given));
    }

    @Test
    void serverCursorsReadForwardsAndBack() throws SQLException {
        this.run("create table t7 (a int, b varchar(10))");
        this.insert("t7", new Object[] {1, "x"}, new Object[] {2, "y"}, new Object[] {3, "z"});
        this.scrollType = ResultSet.TYPE_SCROLL_INSENSITIVE;
        SQLServerImplStatement s = this.statement("select a, b from t7 where a > ? order by a", true, new Object[] {0});
        s.fetchSize = 2;
        s.execute();
        assertEquals(2, s.getNextResultType());
        BaseImplResultSet rs = s.getNextResultSet();
        // {move, row}: blocks of two forwards, back, next after a move, back past an unread row
        int[][] moves = {{1, 1}, {1, 2}, {1, 3}, {-2, 1}, {1, 2}, {-1, 1}};
        // Each move is relative to the row last read: 1, 2, 3, then 3 - 2 = 1, 1 + 1 = 2 and 2 - 1
        // = 1.
        for (int[] move : moves) {
            assertTrue(rs.fetchAtPosition(move[0]));
            assertEquals(move[1], rs.getData(1, 4).value);
        }
        rs.close();
        // Once the cursor's result set is closed, no further results remain.
        assertEquals(1, s.getNextResultType());
        s.close();

        // FOR UPDATE without updatable cursors is lowered with a warning; maxRows caps the rows
        this.scrollType = ResultSet.TYPE_FORWARD_ONLY;
        s = this.statement("select a, b from t7 for update", false);
        // maxRows 2 keeps rows 1 and 2 of the three.
        s.maxRows = 2;
        s.execute();
        // warnings.get() gives the warning added by execute, numbered 7020.
        assertEquals(7020, s.warnings.get().getErrorCode());
        rs = s.getNextResultSet();
        assertEquals("1x 2y", rows(rs));
        rs.close();

        // a statement the server cannot put in a cursor runs directly
        this.implConnection.useServerSideCursor = true;
        // Two statements cannot form one cursor, so they come back as a plain execute would: the
        // three rows, then the update's count of 3, then 1.
        s = this.statement("select a, b from t7 order by a; update t7 set b = a", false);
        s.execute();
        assertEquals(2, s.getNextResultType());
        assertEquals("1x 2y 3z", rows(s.getNextResultSet()));
        assertEquals(3, s.getNextResultType());
        assertEquals(3, s.getNextRowsAffectedCount());
        assertEquals(1, s.getNextResultType());
    }

    @Test
    void cancelCloseFilteringAndLostConnection() throws Exception {
        this.run("create table t8 (a int, b varchar(10))");
        this.insert("t8", new Object[] {1, "x"}, new Object[] {2, "y"});
        SQLServerImplStatement s = this.statement("select a, b from t8", false);
        s.execute();
        // One row is read, then cancel and reset are called with a row still unread; the test only
        // requires that neither throws.
        s.getNextResultType();
        assertTrue(s.getNextResultSet().fetchAtPosition(1));
        s.cancel();
        s.reset();

        // close unprepares: the next execute prepares again
        s = this.statement("update t8 set b = ? where a = ?", true, new Object[] {"z", 1});
        s.execute();
        // The first execute's results are never read before close; the second execute still
        // updates the one row with a = 1.
        s.close();
        s.execute();
        assertEquals(3, s.getNextResultType());
        assertEquals(1, s.getNextRowsAffectedCount());

        // only the last count of a filtered reply is reported
        s = this.statement("update t8 set b = a; commit", false);
        // filterTriggers is already true before execute, since the SQL is a plain update.
        assertTrue(s.filterTriggers);
        s.execute();
        assertEquals(3, s.getNextResultType());
        // The update changes two rows, but with filtering only the last count, the commit's 0, is
        // reported.
        assertEquals(0, s.getNextRowsAffectedCount());
        assertEquals(1, s.getNextResultType());

        // The old connection is closed and replaced by one to a second server, and that server is
        // stopped before execute, so execute finds its connection gone and fails with a message
        // containing DDTEK1.
        SQLServerStandIn other = SQLServerStandIn.start(0);
        this.conn.close();
        this.conn = new TDSConnection("127.0.0.1", other.getPort(), "sa", "", "test", this.exceptions);
        s = this.statement("select 1", true);
        other.stop();
        SQLException lost = assertThrows(SQLException.class, s::execute);
        assertTrue(lost.getMessage().contains("DDTEK1"));
    }

    @Test
    void procedureCallShapes() throws SQLException {
        SQLServerImplStatement s = this.statement("exec ? = dbo.p ?, ?", true);
        // checkForProcedureParameters works from the SQL text alone, without executing.
        s.checkForProcedureParameters();
        assertEquals("dbo.p", s.procedureName);
        assertTrue(s.procedureHasReturnParam);
        // A name with ';1' keeps that suffix; a literal argument, a trailing comma or a non-exec
        // statement each give an empty name.
        String[][] shapes = {{"execute p;1 ?", "p;1"}, {"exec p 5", ""}, {"exec p ?,", ""}, {"select p", ""}};
        for (String[] shape : shapes) {
            s.setSQL(new BaseSQL(shape[0]));
            s.checkForProcedureParameters();
            assertEquals(shape[1], s.procedureName, shape[0]);
            // The return flag set true by the first shape must read false for every later one, so
            // each check clears it.
            assertFalse(s.procedureHasReturnParam);
        }
    }

    @Test
    void triggerResultsAreFilteredOnlyForPlainUpdates() throws SQLException {
        // Only the plain UPDATE is filtered; an INSERT with a SELECT and a plain select are not.
        assertTrue(this.statement("UPDATE t SET a = 1", false).filterTriggers);
        assertFalse(this.statement("INSERT INTO t SELECT a FROM s", false).filterTriggers);
        assertFalse(this.statement("select a from t", false).filterTriggers);
        // alwaysReportTriggerResults turns filtering off even for the plain UPDATE.
        this.implConnection.alwaysReportTriggerResults = true;
        assertFalse(this.statement("UPDATE t SET a = 1", false).filterTriggers);
    }
}
