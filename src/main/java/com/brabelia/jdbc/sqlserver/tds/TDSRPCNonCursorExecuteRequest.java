package com.brabelia.jdbc.sqlserver.tds;

import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;

import java.sql.SQLException;

public final class TDSRPCNonCursorExecuteRequest extends TDSRPCExecuteRequest {
    private static String footprint = "$Revision:   1.5.1.0  $"; //$NON-NLS-1$
    
    
    
    public TDSRPCNonCursorExecuteRequest(TDSConnection conn, SQLServerByteOrderedDataReader in, SQLServerByteOrderedDataWriter out,
                                             boolean isPrepared)
    {
        super(conn, in, out, isPrepared);
    }
        
    
    
    /**
     *  Submits sp_prepare with the common prepare parameters and reads the reply
     */
    protected void submitPrepare(BaseWarnings warnings) throws SQLException
    {
        reset();
        addRPCToBatch("sp_prepare", 0); 
        addCommonPrepareParameters();
        submitRequest(warnings);
        // The prepare reply is read here rather than during execute.
        processReply(2, warnings);
    }

    
    /** 
     * Load proc name and user parameters for sp_execute
     */
    protected void setupExecute(BaseWarnings warnings) throws SQLException
    {
        // There is no reset here, so the batched path in execute can append this call after
        // earlier ones.
        addRPCToBatch("sp_execute", 2); 
        // The handle was last sent as an output of the prepare, so it must go back as a 4-byte
        // input.
        prepareHandleParam.isOutput = false;
        prepareHandleParam.isInput = true;
        prepareHandleParam.actualLength = 4;
        addRPCParameter(prepareHandleParam);
        addUserParametersToRPC();
    }

    /** 
     * Load proc name and parameters for sp_prepexec and submit the request
     */
    protected void submitPrepExec(BaseWarnings warnings) throws SQLException
    {
        reset();
        addRPCToBatch("sp_prepexec", 0);
        addCommonPrepareParameters();
        // This reply is left unread here.
        this.resultType = 0;
        addUserParametersToRPC();
        submitRequest(warnings);
    }


    
    /**
     * Load the RPC parameters appropriate for unprepared execution.  These include the sp name and
     * the query's parameters : sp_executesql stmt,param-def-string,param-list
     */
    protected void setupUnpreparedExecute(BaseWarnings warnings) throws SQLException
    {
        addRPCToBatch("sp_executesql", 0);
        // setSQL must have been called first, because the statement length is taken from sql.
        stmtParam.initializeInternalParam((byte) 99, true, false, this.sql.length(), this.sql.length(), 0, this.sql); 
        addRPCParameter(stmtParam);
            
        // no parameters when just creating prepare handle, make sure not to add param in this case
        if (this.userParameters.size()!=0) 
        {
            // The definition string is sent only alongside parameter values.
            addRPCParameter(userParamDefinitionsParam);
            addUserParametersToRPC();
        }
    }
    

    /** 
     * execute uses the stored procedure sp_execute to execute the SQL statement.  The 
     * handle used here is the handle created by the sp_prepare, which is sent in the
     * params.
     */
    protected void submitExecute(BaseWarnings warnings) throws SQLException
    {       
        reset(); // clear for reuse
        this.resultType = 0;
        setupExecute(warnings);
        submitRequest(warnings);
    }

    
    /** 
     * executeUnprepared uses the stored proc sp_executesql to execute the SQL statement.
     */
    protected void submitUnpreparedExecute(BaseWarnings warnings) throws SQLException
    {
        this.resultType = 0;
        reset();
        setupUnpreparedExecute(warnings);
        submitRequest(warnings);
    }

     

    /** 
     * unprepare invokes the sp_unprepare stored procedure with the handle of the sp to 
     * close (prepareHandle)
     */
    public void unprepare(BaseWarnings warnings) throws SQLException
    {   
        // only execute unprepare if statement has been prepared
        if (!prepareHandleParam.data.isNull)
        {
            this.reset(); // clear for reuse
            addRPCToBatch("sp_unprepare", 0);
            prepareHandleParam.isInput = true;
            prepareHandleParam.isOutput = false;
            prepareHandleParam.actualLength = 4;
            addRPCParameter(this.prepareHandleParam);     
            submitRequest(warnings);
            processReply(2, warnings);
            // Marking the handle null makes the next execute prepare again and turns a repeated
            // unprepare into a no-op.
            prepareHandleParam.data.setNull(0);  // invalidate prepared handle
        }
    }

    
    // common parameters for prepare call - prepareHandle is used to signify which prepare we're referring to
    private void addCommonPrepareParameters() throws SQLException
    {
        // The handle goes out as an output parameter with no data, and the reply is expected to
        // fill it in.
        prepareHandleParam.initializeInternalParam((byte) 38, false, true, 4, 0, 0, null); 
        addRPCParameter(prepareHandleParam);

        // no parameters when just creating prepare handle, make sure not to add param in this case
        if (this.userParameters.size() == 0)
            userParamDefinitionsParam.initializeInternalParam((byte) 99, true, true, 0, -1, 0, null); 
        // When there are user parameters, this keeps the definition string that execute built
        // before the prepare.
        addRPCParameter(userParamDefinitionsParam);

        // Handle, definitions, then statement is the argument order sp_prepare and sp_prepexec
        // expect.
        stmtParam.initializeInternalParam((byte) 99, true, false, this.sql.length(), this.sql.length(), 0, this.sql); 
        addRPCParameter(stmtParam);
    }

    
}
