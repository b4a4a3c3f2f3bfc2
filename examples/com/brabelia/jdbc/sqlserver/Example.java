/*
 * Runs three statements in turn through one SQLServerImplStatement on one logged-in TDSConnection,
 * calling reset and setSQL before each new one. The statement's implConnection is set before any
 * execute because closing a result set hands it back through implConnection.connection. The insert
 * is sent once as a batch, with one BaseParameters per row.
 */
package com.brabelia.jdbc.sqlserver;

import com.brabelia.jdbc.base.BaseExceptions;
import com.brabelia.jdbc.base.BaseImplResultSet;
import com.brabelia.jdbc.base.BaseParameter;
import com.brabelia.jdbc.base.BaseParameters;
import com.brabelia.jdbc.base.BaseSQL;
import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.jdbc.sqlserver.tds.TDSConnection;
import com.brabelia.util.UtilVectorUnsynced;

import java.sql.ResultSet;
import java.util.Arrays;

/**
 * Connects to the server at host and port (the arguments), creates a table, inserts two rows
 * with one prepared batch and prints them back with a select.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        BaseExceptions exceptions = new BaseExceptions();
        // The constructor opens the socket and logs in, with args[0] as host and args[1] as port.
        TDSConnection conn = new TDSConnection(args[0], Integer.parseInt(args[1]), "sa", "", "example", exceptions);
        SQLServerImplConnection implConnection = new SQLServerImplConnection();
        implConnection.connection = new SQLServerConnection();
        SQLServerImplStatement statement = new SQLServerImplStatement(conn, ResultSet.TYPE_FORWARD_ONLY,
            ResultSet.CONCUR_READ_ONLY, exceptions);
        statement.implConnection = implConnection;
        statement.warnings = new BaseWarnings(exceptions);

        statement.setSQL(new BaseSQL("create table fruit (id int primary key, name varchar(20))"));
        statement.execute();
        while (statement.getNextResultType() != 1) {
        }

        statement.reset();
        statement.setSQL(new BaseSQL("insert into fruit (id, name) values (?, ?)"));
        statement.prepare();
        statement.parameterSets = new UtilVectorUnsynced();
        String[] names = {"apple", "pear"};
        for (int i = 0; i < names.length; i++) {
            BaseParameters parameters = new BaseParameters();
            // Kind 1 is the input value; type 4 is Integer, so the ids are 1 and 2.
            parameters.set(1, 1, new BaseParameter(4, Integer.valueOf(i + 1)));
            // Type 1 is String, giving the rows (1, apple) and (2, pear).
            parameters.set(2, 1, new BaseParameter(1, names[i]));
            statement.parameterSets.addElement(parameters);
        }
        statement.executeBatch();
        System.out.println("inserted: " + Arrays.toString(statement.getBatchRowsAffectedCount()));

        statement.reset();
        statement.setSQL(new BaseSQL("select id, name from fruit order by id"));
        statement.execute();
        // Only a result of type 2 is read as a result set.
        while (statement.getNextResultType() == 2) {
            BaseImplResultSet rows = statement.getNextResultSet();
            // fetchAtPosition(1) moves one row forward and returns false after the last; getData
            // with type 1 converts each value to a String.
            while (rows.fetchAtPosition(1))
                System.out.println(rows.getData(1, 1).value + " " + rows.getData(2, 1).value);
            // Skips any unread rows and gives the result set back to SQLServerConnection.
            rows.close();
        }
        statement.close();
        conn.close();
    }
}
