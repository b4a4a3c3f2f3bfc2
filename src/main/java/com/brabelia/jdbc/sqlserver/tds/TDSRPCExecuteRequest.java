package com.brabelia.jdbc.sqlserver.tds;

import com.brabelia.jdbc.base.BaseParameters;
import com.brabelia.jdbc.base.BaseWarnings;
import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.brabelia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.brabelia.util.UtilDebug;
import com.brabelia.util.UtilVectorUnsynced;

import java.sql.SQLException;

/**
 * Runs one statement prepared or unprepared. This class picks the call and keeps the prepare
 * handle and user parameters across executions; subclasses supply the calls themselves.
 */
public abstract class TDSRPCExecuteRequest extends TDSRPCRequest
{    
    private static String footprint = "$Revision:   3.14.1.0  $"; //$NON-NLS-1$
    
    /**
     * One BaseParameters per parameter set. More than one entry sends execute down the batched
     * path.
     */
    protected UtilVectorUnsynced baseParamSets;
    protected UtilVectorUnsynced userParameters;
    
    protected boolean isPreparedStatement;
    
    protected String sql;
    
    /**
     * True while a prepare's reply, which carries the handle, has not yet been read.
     */
    private boolean prepareSubmitted; // indicates whether TDS prepare() has been submitted
    
    protected TDSRPCParameter userParamDefinitionsParam;
    protected TDSRPCParameter prepareHandleParam;
    protected TDSRPCParameter stmtParam;
    
    /** 
     *  The following are fields initialized as part of the setParamInfo() method.
     */
    protected int  maxPrecision; 
    protected boolean   sendStringParametersAsUnicode; 
    
    
    private static final int FOR_PREPARED_EXECUTE=0;
    private static final int FOR_UNPREPARED_EXECUTE=1;
    
    
    public TDSRPCExecuteRequest(TDSConnection conn, SQLServerByteOrderedDataReader in, SQLServerByteOrderedDataWriter out, boolean isPreparedStatement)
    {
        super(conn, in, out);
        this.isPreparedStatement = isPreparedStatement;
        this.prepareSubmitted = false;
        this.sql = null;
        this.userParameters = new UtilVectorUnsynced();    
        createRPCParameters();
    }

    
    /**
     * The list is held by reference and must be set before execute.
     */
    public void setParamInfo(UtilVectorUnsynced parameters, int maxPrecision, boolean sendStringParamsAsUnicode) {
    	this.baseParamSets = parameters;
    	this.maxPrecision = maxPrecision;
    	this.sendStringParametersAsUnicode = sendStringParamsAsUnicode;
    }
    
    
    /**
     * Adds the user's parameters to the list of RPC parameters
     */
    public void addUserParametersToRPC() {
        int count = this.userParameters.size();
        for (int i=0; i<count; i++) {
            super.addRPCParameter((TDSRPCParameter)this.userParameters.get(i));
        }
    }
    

    public final void setSQL(String s) {
        this.sql = s;
    }

    
    /**
	 * Allocate the specific SP parameters that will be used by the various method we 
	 * support.  Note that some parameters will be used by multiple stored procedures.
	 */
	protected void createRPCParameters() {
		    this.stmtParam = new TDSRPCParameter(conn.getTDSVersion(),this.maxPrecision, conn.exceptions);
		    this.prepareHandleParam = new TDSRPCParameter(conn.getTDSVersion(),this.maxPrecision, conn.exceptions);
		    this.userParamDefinitionsParam = new TDSRPCParameter(conn.getTDSVersion(),this.maxPrecision, conn.exceptions);
	}

	public void reset()
    {
        super.reset();
        // Clearing the flag stops a later execute from reading a prepare reply for this request.
        this.prepareSubmitted = false;
    }
    
    protected void doPrepExec(BaseWarnings warnings) throws SQLException
    {
        submitPrepare(warnings);
        submitExecute(warnings);
    }

    
    protected abstract void setupExecute(BaseWarnings warnings) throws SQLException;
    protected abstract void setupUnpreparedExecute(BaseWarnings warnings) throws SQLException;
    protected abstract void submitPrepare(BaseWarnings warnings) throws SQLException;
    protected abstract void submitPrepExec(BaseWarnings warnings) throws SQLException;
    protected abstract void submitExecute(BaseWarnings warnings) throws SQLException;
    protected abstract void submitUnpreparedExecute(BaseWarnings warnings) throws SQLException;
        
    
    /** add user defined parameter to list of params */
    private void addUserParameter(TDSRPCParameter p)
    {
        this.userParameters.addElement(p);
    }
    
    /**
     * Obtain the output parameter at the given 1-based position among the
     * user parameters that are marked as output.
     */
    public TDSRPCParameter getOutputParam(int outParamIndex)
    {
        // Only parameters marked as output are counted. With parameters in, out, in, out, index 2
        // returns the fourth one.
        int outParamCount = 0;
        int numParams = this.userParameters.size();
        for (int i=0; i<numParams; i++)
        {
            TDSRPCParameter outputParam = (TDSRPCParameter)this.userParameters.elementAt(i);
            if (outputParam.isOutput)
            {
                outParamCount++;
                if (outParamCount==outParamIndex)
                    return outputParam;
            }
        }
        // Reached when outParamIndex is below 1 or above the number of output parameters. In that
        // case null is returned once the assertion call returns.
        UtilDebug.assert_("Requested output parameter doesn't exist", false); // should never get here
        return null;
    }

    
    /**
	 * Each base SQLCommand method needs to be dispatched to the appropriate TDS stored procedure
	 * call.  There are different flavors of execute, depending on how the statement is optimized.  
	 * The subclasses need to implement the appropriate execute methods.
	 */
	public void execute(BaseWarnings warnings) throws SQLException {

            // A prepare sent on the previous execute left its reply unread, so the handle is read
            // first; otherwise the branches below would see a null handle and prepare again.
            if(prepareSubmitted && this.prepareHandleParam.data.isNull) // need to read result of prepare
                readPrepareHandle(warnings);

            // When there is more than one parameter set, every set is encoded into one request,
            // and the request is sent once after the loop.
            if((this.baseParamSets != null) && (this.baseParamSets.size() > 1)) {

                SQLException excep = null;
                // Ensure that all Prepare and Execute statements are performed as a unit.
                synchronized(this.conn) {

                    int bSize = this.baseParamSets.size();
                    int i;
                    for(i=0; i<bSize; ++i) {
                        
                        BaseParameters baseParameters = (BaseParameters) this.baseParamSets.get(i);
                        try {
                            this.processUserParameters(baseParameters);
                        } catch (SQLException ex) {
                            // Processing stops at the first bad set, but sets already encoded are
                            // still sent below, and the error is thrown only after the lock is
                            // released.
                            excep = ex;
			    break;
                        }


                        // With no handle yet, this set prepares first, using a definition string
                        // that records parameter state, and then its execute is queued.
                        if (this.prepareHandleParam.data.isNull) {
                            String parmDefString = this.createParameterFormatString(FOR_PREPARED_EXECUTE);
                            this.userParamDefinitionsParam.initializeInternalParam((byte) 99, true, false, parmDefString.length(), parmDefString.length(), 0, parmDefString);
                            submitPrepare(warnings);
                            // Clears prepareSubmitted so that no later execute tries to read this
                            // prepare's reply again.
                            reset();
                            setupExecute(warnings);
                        } else if(this.hasParameterFormatStringChangedSincePrepare()) {
                                String parmDefString = this.createParameterFormatString(FOR_UNPREPARED_EXECUTE);
                                this.userParamDefinitionsParam.initializeInternalParam((byte) 99, true, false, parmDefString.length(), parmDefString.length(), 0, parmDefString);
                                this.setupUnpreparedExecute(warnings);
                        } else {
                            setupExecute(warnings);
                        }

                        // The flag is true only for the first set encoded into the request.
                        this.encodeRPCCall((i==0));
                    }

                    // i is 0 only when the first set failed, and in that case nothing is sent.
                    if(i>0)
                        this.submitRequest(warnings);

                }

                if(excep !=null ) {
                    throw excep;
                }
            } else {
                // One parameter set or none. A null list leaves the user parameters as they were.
                if (this.isPreparedStatement) {
                    BaseParameters p = null;
                    if(this.baseParamSets != null)
                        p = (BaseParameters) this.baseParamSets.get(0);
                    processUserParameters(p);

                    if (this.prepareHandleParam.data.isNull) {
                        String parmDefString = this.createParameterFormatString(FOR_PREPARED_EXECUTE);
                        this.userParamDefinitionsParam.initializeInternalParam((byte) 99, true, false, parmDefString.length(), parmDefString.length(), 0, parmDefString);
                        // The flag is set after prepare and execute are sent, so the next execute
                        // reads the handle before using it.
                        doPrepExec(warnings);  
                        this.prepareSubmitted = true;
                    } else if(this.hasParameterFormatStringChangedSincePrepare()) {
                            String parmDefString = this.createParameterFormatString(FOR_UNPREPARED_EXECUTE);
                            this.userParamDefinitionsParam.initializeInternalParam((byte) 99, true, false, parmDefString.length(), parmDefString.length(), 0, parmDefString);
                            submitUnpreparedExecute(warnings);
                    } else {
                        submitExecute(warnings);
                    }

                } else {
                    submitUnpreparedExecute(warnings);
                }
            }
        }
    
    

    /**
     * Initializes the user RPC parameters from the given parameter set,
     * allocating new ones when fewer exist than the set contains.
     */
     private void processUserParameters(BaseParameters baseParameters) throws SQLException { 
                if(baseParameters == null ) return;
                int pLen = baseParameters.count();
                TDSRPCParameter userParam = null;
                for (int i=1; i<=pLen; ++i) {
                    // Parameter i is kept at index i-1; a pass appends only where none is held
                    // yet, so later calls reuse those objects.
                    if(this.userParameters.size() < i) {
                        userParam = new TDSRPCParameter(conn.getTDSVersion(),this.maxPrecision, conn.exceptions);
                        addUserParameter(userParam);
                    } else {
                        userParam = (TDSRPCParameter)this.userParameters.get(i-1);
                    }
                    
                    userParam.initializeUserParam(i, baseParameters, sendStringParametersAsUnicode );
                }
    }
     
    
    private boolean hasParameterFormatStringChangedSincePrepare() {
       // With no handle there is nothing to compare against, so this counts as changed.
       if (this.prepareHandleParam.data.isNull)
           return true;

       int endParameters = this.userParameters.size();

       for (int i=1; i<= endParameters; ++i) {
           TDSRPCParameter param = (TDSRPCParameter)this.userParameters.get(i-1);
           // Compares against the state saved by recordState when the definitions were last built
           // for a prepare.
           if(param.hasStateChanged()) 
               return true;
       } 
       return false;
    }

    /**
     * Create the parameter format string.  If forWhat is FOR_PREPARED_EXECUTE, record
     * the state of the parameters.  This is used in detecting changes in
     * the parms (which may dictate a re-prepare).
     */
    private String createParameterFormatString(int forWhat) {      
        TDSRPCParameter param = null;
        int endParameters = this.userParameters.size();
        StringBuffer parmDef = new StringBuffer();
        for (int i=1; i<=endParameters; ++i) {
            param = (TDSRPCParameter)this.userParameters.get(i-1);
            // Only the prepare path saves parameter state, so later change checks compare against
            // what the handle was prepared with.
            if (forWhat == FOR_PREPARED_EXECUTE)
                param.recordState();

            // Two parameters give "name1 type1,name2 type2", separated by a comma with no space.
            if (i!=1) 
                parmDef.append(","); //$NON-NLS-1$
            parmDef.append(param.paramName);
            parmDef.append(" ");
            parmDef.append(param.nativeTypeName);
        }
        
        return parmDef.toString();
    }

    
    // retrieve prepared handle from response message
    private void readPrepareHandle(BaseWarnings warnings) throws SQLException {
        // Keeps consuming replies until resultType becomes 1.
        while (resultType!=1) {
            completeRowProcessing(warnings);
            processReply(0, warnings);
        }
    }
    
}
