package com.brabelia.jdbc.sqlserver;

import com.brabelia.jdbc.base.BaseImplConnection;

/** The connection settings the statement reads, with their defaults. */
public class SQLServerImplConnection extends BaseImplConnection {

    public boolean useServerSideCursor = false;
    public boolean useServerSideUpdatableCursors = false;
    public boolean alwaysReportTriggerResults = false;
    /** 1 = scroll locks, 0 = optimistic */
    public int lockingModeConcurrency = 1;
    public int maxPrecision = 38;
    public boolean sendStringParametersAsUnicode = true;
    /** the max field size of a statement that sets none; 0 leaves TEXTSIZE as it is */
    public int defaultMaxFieldSize = 0;
    /** the TEXTSIZE last sent on this connection */
    public int maxFieldSize = 0;
    public SQLServerConnection connection;
}
