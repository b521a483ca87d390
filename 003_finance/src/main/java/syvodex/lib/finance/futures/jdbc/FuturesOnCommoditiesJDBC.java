/*
 * Runs methods of a FuturesOnCommodities object by reflection on data read through JDBC, and can
 * write their results back with a prepared statement. A constructor opens either one connection
 * shared by input and output or two separate ones. It then creates the instance and caches its
 * declared methods, sorted by descending parameter count; every later call searches that array by
 * method name and by how many input values are available. oneSelect feeds a whole result set into
 * a single invocation, gathering columns into array parameters, while the call variants invoke
 * once per row or once with given arguments and then return the results or add them as batch
 * entries to the output statement. getByType converts a column into the Java type a parameter
 * expects, and close releases the connections, after which the object cannot be used again.
 */
package syvodex.lib.finance.futures.jdbc;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import syvodex.lib.finance.futures.FuturesOnCommodities;

/** Generates instances that can be used in conjunction with Java JDBC to retrieve data from a database, feed it into the FuturesOnCommodities
 *  object and send the results thereof back to the database, in a separate table or not, as the design of the given database makes natural
 */
public class FuturesOnCommoditiesJDBC {

    /** Connection used for getting the required data from the database */
    private Connection inputConnection;
    
    /** Connection used for updating a database (possibly a different one) with the results of the computations */
    private Connection outputConnection;

    /** The FuturesOnCommodities object whose methods are invoked through reflection */
    private Object instance = null;
    
    /** Flag designating whether separate JDBC connections are used for the input and the output ends */
    private boolean separateConnections = false;

    // ************************************************************************ 
    // ************************ INPUT DATABASE ATTRIBUTES *********************
    // ************************************************************************
    /** Name of the driver class for the input Connection */
    private String inputDriverName;
    
    /** URL of the database for the input Connection, e.g. <code>jdbc:odbc:SampleDatabase</code>
     */
    private String inputURL;

    /** Username for the input Connection */
    private String inputUser;

    /** Password for the input Connection */
    private String inputPassword;
    /** Additional properties to pass to the driver for the Connection */
    private Properties inputInfo;

    // ************************************************************************
    // ************************* OUTPUT DATABASE ATTRIBUTES *******************
    // **********************************************************************
    /** Name of the driver class for the output Connection */
    private String outputDriverName;

    /** URL of the database for the output Connection, e.g. <code>jdbc:odbc:SampleDatabase</code>
     */
    private String outputURL;
    /** Username for the output Connection */
    private String outputUser;

    /** Password for the output Connection */
    private String outputPassword;

    /** Additional properties to pass to the driver for the Connection */
    private Properties outputInfo;
    
    /** Declared methods of the instance, sorted by descending number of parameters */
    private Method[] sortedMethods = null;
    
    
    /** Opens separate input and output connections with the given drivers and creates the
     *  FuturesOnCommodities instance
    */
    public FuturesOnCommoditiesJDBC( String inputDriverName, String inputURL, String inputUser
        , String inputPassword,  Properties inputInfo, String outputDriverName, String outputURL
       , String outputUser, String outputPassword,  Properties outputInfo ) 
        throws FuturesOnCommoditiesJDBCException, SQLException 
    {        
        // Every failure here ends as a FuturesOnCommoditiesJDBCException, including a SQLException
        // from connecting, which lands in the Throwable branch. Connections are opened before the
        // instance is created and the methods are sorted, so a failed connection leaves instance
        // and sortedMethods null.
        try {
            // Must be set before establishConnections, which branches on this flag to decide
            // whether a second connection is opened for the output side.
            separateConnections = true;
            this.inputDriverName = inputDriverName;
            this.inputURL = inputURL;
            this.inputUser = inputUser;
            this.inputPassword = inputPassword;
            this.inputInfo = inputInfo;
            
            this.outputDriverName = outputDriverName;
            this.outputURL = outputURL;
            this.outputUser = outputUser;
            this.outputPassword = outputPassword;
            this.outputInfo = outputInfo;
            // Opens the input connection first and then the output one, so a failure on the output
            // side leaves an open input connection, which the catch branches try to close.
            establishConnections();

            // Created only after both connections exist; getSortedMethods reads this object's
            // class, so the instance must be assigned before the methods are sorted.
            instance = new FuturesOnCommodities();

            
            // Sorted once here and shared by every lookup; each method relies on the descending
            // parameter-count order.
            sortedMethods = getSortedMethods();
        }
        catch( ClassNotFoundException e ) 
        {
            // If the failure came before the input connection existed, close() is called on null
            // and the NullPointerException is swallowed by the empty catch, so this cleanup works
            // in either case.
            try { inputConnection.close(); } catch( Exception e1 ) {}
            throw new FuturesOnCommoditiesJDBCException
              ( "Could not find driver. Nested exception is: " + e.toString() );
        }
        catch( InstantiationException e )
        {
            // Newer Class.newInstance behaviour aside, this branch is reached when the driver
            // class cannot be instantiated, for example when it is abstract or has no
            // zero-argument constructor.
            try { inputConnection.close(); } catch( Exception e1 ) {}
            throw new FuturesOnCommoditiesJDBCException
            (   "Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg "
              + "constructor? Nested exception is: " + e.toString() );
        }
        catch( Throwable e ) 
        {
            // Both connections are closed separately so that a failure or a null in one does not
            // skip the other.
            try { inputConnection.close(); } catch( Exception e1 ) {}
            // Reached for SQLException from connecting as well as for errors and runtime
            // exceptions, so the caller always receives the wrapper exception type.
            try { outputConnection.close(); } catch( Exception e1 ) {}
            throw new FuturesOnCommoditiesJDBCException( "Error or exception caught while establishing "
              + "JDBC connections with the FuturesOnCommodities class. Nested exception is: " 
              + e.toString() );
        }
    }
    
    /** Opens a single connection used for both input and output and creates the
     *  FuturesOnCommodities instance
     */
    public FuturesOnCommoditiesJDBC( String inputDriverName, String inputURL, String inputUser
        , String inputPassword,  Properties inputInfo ) 
        throws SQLException, FuturesOnCommoditiesJDBCException 
    {        
        try {
            // False makes establishConnections open a single connection and assign it to both the
            // input and the output field.
            separateConnections = false;
            this.inputDriverName = inputDriverName;
            this.inputURL = inputURL;
            this.inputUser = inputUser;
            this.inputPassword = inputPassword;
            this.inputInfo = inputInfo;
            // With one connection only the input fields are needed; the output fields stay null.
            establishConnections();
            instance = new FuturesOnCommodities();
            sortedMethods = getSortedMethods();
        }
        catch( ClassNotFoundException e ) 
        {
            try { inputConnection.close(); } catch( Exception e1 ) {}
            throw new FuturesOnCommoditiesJDBCException
              ( "Could not find driver. Nested exception is: " + e.toString() );
        }
        catch( InstantiationException e )
        {
            try { inputConnection.close(); } catch( Exception e1 ) {}
            throw new FuturesOnCommoditiesJDBCException
            (   "Instantiation Exception occured while initializing the driver. Driver doesn't implement "
              + "zero-arg constructor? Nested exception is: " + e.toString() );

        }
        catch( Throwable e ) 
        {
            // Only the input connection is closed, since the output field refers to the same
            // object or is still null.
            try { inputConnection.close(); } catch( Exception e1 ) {}
            throw new FuturesOnCommoditiesJDBCException( "Error or exception caught while establishing JDBC "
              + "connections with the FuturesOnCommodities class. Nested exception is: " 
              + e.toString() );
        }
        
        // Runs only on success, because every catch branch throws; establishConnections has
        // already made the same assignment, so both fields refer to one Connection.
        outputConnection = inputConnection;
    }

    /**
     * Casts the reflectively used target back to its type so callers can work on the same object
     * the bridge invokes; returns null after close().
     */
    public FuturesOnCommodities instance() {
        return (FuturesOnCommodities) instance;
    }
    
    /**
     * After this call the object cannot be reused: the connections are closed and instance()
     * returns null.
     */
    public void close() {
        
        // Each close is attempted on its own with failures swallowed, so a failing input close
        // does not prevent the output close.
        try { inputConnection.close(); } catch( Exception e ) {}
        // With a single shared connection this second close targets an already closed Connection,
        // which JDBC treats as having no effect.
        try { outputConnection.close(); } catch( Exception e ) {}
        instance = null;
    }
    
    /** Executes the given <code>SELECT</code> statement and invokes the named FuturesOnCommodities
     *  method once, using all rows of the result set as its input. Non-array parameters are read
     *  from the first row, one-dimensional array parameters collect their column over all rows and
     *  a single two-dimensional array parameter takes the columns left over by the other
     *  parameters, one inner array per column.
     *  @param methodName name of the FuturesOnCommodities method to invoke
     *  @param sql the <code>SELECT</code> statement supplying the method's input
     *  @return    the value returned by the method
     *  @throws    FuturesOnCommoditiesJDBCException 
     *             - if no corresponding method is found, if the select statement
     *             returns no rows or if the invoked method throws an exception.
     *  @throws    SQLException
     *             - if an error occurs communicating with the database.
     */
    public Object oneSelect( String methodName, String sql ) 
        throws SQLException, FuturesOnCommoditiesJDBCException
    {
        // Both start as null so the finally block can attempt to close them even when
        // createStatement or executeQuery failed; closing null throws a NullPointerException that
        // the empty catch absorbs.
        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = inputConnection.createStatement();
            rs = stmt.executeQuery( sql );
            // The column count bounds the overload search, since every parameter consumes at least
            // one column; it also sets how wide the two-dimensional block becomes.
            int columnCount = rs.getMetaData().getColumnCount();
        
            // Stays -1 when no overload of the given name fits the column count.
            int mainMethodIndex = -1;

            // ***** scan from the fewest parameters up; stop at the first overload with exactly
            // *****    one two-dimensional array parameter
            search: for( int i = sortedMethods.length  ; --i >= 0  ; ) {
                if( sortedMethods[i].getName().equals( methodName ) ) {
                    
                    // Overloads needing more parameters than the select has columns are skipped.
                    if( sortedMethods[i].getParameterTypes().length <= columnCount ) {
                        Class[] params = sortedMethods[i].getParameterTypes();
                        int twoDimCounter = 0;
                        for( int j = 0  ; j < params.length  ; j++ ) {
                            // Only arrays of exactly two dimensions are counted; a parameter of
                            // three or more dimensions is not counted here, so such an overload
                            // can still be chosen and is then rejected when its columns are
                            // mapped.
                            if( params[j].isArray() ) {
                                if( params[j].getComponentType().isArray() ) {
                                    if( !params[j].getComponentType().getComponentType().isArray() ) {
                                        
                                        if( twoDimCounter == 0 ) {
                                            twoDimCounter = 1;
                                        }
                                        else {
                                            
                                            // An overload with two such parameters cannot be
                                            // used, so the search goes on with the next overload
                                            // and keeps the one chosen so far.
                                            twoDimCounter = -10000;
                                            continue search;
                                        }
                                    }
                                }
                            }
                        }
                        
                        // Also reached for overloads without any two-dimensional parameter, which
                        // are kept only until a later, larger overload replaces them.
                        mainMethodIndex = i;
                        if( twoDimCounter == 1 ) {
                            // Setting i to -1 makes the next --i >= 0 test fail, ending the search
                            // on this overload.
                            i = -1;
                        }
                        
                    }
                }
            }
        
            // The search above assigns every qualifying overload except those with two or more
            // two-dimensional parameters, so this fallback runs only when all qualifying overloads
            // have several; it takes the one with the most parameters, and the column mapping
            // below then throws for it.
            if( mainMethodIndex < 0 ) {
                for( int i = 0  ; i < sortedMethods.length  ; i++ ) {
                    if( sortedMethods[i].getName().equals( methodName ) ) {
                        if( sortedMethods[i].getParameterTypes().length <= columnCount ) {
                            mainMethodIndex = i;
                            // Pushing i past the end stops at the first hit, which in descending
                            // order is the largest qualifying parameter count.
                            i = sortedMethods.length;
                        }
                    }
                }
            }
        
            // From here on a single overload is used for the whole result set.
            if( mainMethodIndex >= 0 ) {

                Method method = sortedMethods[mainMethodIndex];
                Class[] paramTypes = method.getParameterTypes();
                int paramTypesLen = paramTypes.length;
            
                // Only the first row supplies scalar parameters; later rows only extend array
                // parameters. An empty result means the method is never invoked and the exception
                // below is thrown.
                if( rs.next() ) {
                    // The single two-dimensional parameter is described by its position, its
                    // column width and the element type of its inner arrays; -1 and null mean
                    // there is none.
                    int twoDimIndex = -1;
                    int twoDimLength = -1;
                    Class twoDimBaseType = null;

                    // rsIndex[i] holds the 1-based result-set column where parameter i starts
                    // reading.
                    int[] rsIndex = new int[paramTypesLen];
                    int columnIndx = 0;
                    ArrayList onedimensionalParameters = new ArrayList();

                    // Each parameter normally takes one column, and the two-dimensional parameter
                    // absorbs all surplus columns. Example: 6 columns with parameters (double,
                    // double[][], double[]) give column 1 to parameter 0, columns 2 to 5 to
                    // parameter 1 and column 6 to parameter 2. Without such a parameter, columns
                    // to the right of the last parameter are ignored.
                    for( int i = 0  ; i < paramTypesLen  ; i++, columnIndx++ ) {
                        rsIndex[i] = columnIndx + 1;
                        if( paramTypes[i].isArray() ) {
                            if( paramTypes[i].getComponentType().isArray() ) {
                                if( paramTypes[i].getComponentType().getComponentType().isArray() ) {
                                    throw new FuturesOnCommoditiesJDBCException
                                      (   "Parameter no. " + ( i + 1 ) + " is an array of three or more dimensions. This method "
                                        + "will only work for methods with up to two-dimension array parameters." );
                                }
                                else {
                                    if( twoDimIndex >= 0 ) {
                                        throw new FuturesOnCommoditiesJDBCException
                                          (   "This method cannot handle methods with more than one two-dimensional array parameters. "
                                            + "Parameters no. " + ( twoDimIndex + 1 ) + " and " + ( i + 1 ) + " are both two-dimensional "
                                            + "arrays." );
                                    }
                                    
                                    twoDimIndex = i;
                                    // The offset is the number of columns beyond one per
                                    // parameter; advancing columnIndx by it moves every later
                                    // parameter past the block.
                                    int offset = ( columnCount - paramTypesLen );
                                    columnIndx += offset;
                                    // The block is one column wide plus the surplus, so it is
                                    // exactly one column when the column count equals the
                                    // parameter count.
                                    twoDimLength = ( columnCount - paramTypesLen + 1 );
                                    // The inner element type, such as double for double[][],
                                    // decides how getByType reads each cell.
                                    twoDimBaseType = paramTypes[i].getComponentType().getComponentType();

                                }
                            }
                            else {
                                // One-dimensional array parameters are recorded so that every
                                // later row can append to them.
                                onedimensionalParameters.add( new Integer( i ) );
                            }
                        }
                    }
                    
                    // The indices stay in ascending parameter order, which the later-row loop
                    // relies on to place the two-dimensional reads between earlier and later array
                    // columns.
                    int[] onedimensionalMethodParams = new int[onedimensionalParameters.size()];
                    for( int i = 0  ; i < onedimensionalParameters.size()  ; i++ ) {
                        onedimensionalMethodParams[i] = ( ( Integer ) onedimensionalParameters.get(i) ).intValue();
                    }
                    
                    Object[] parameters = new Object[paramTypes.length];

                    for( int i = 0  ; i < onedimensionalMethodParams.length  ; i++ ) {
                        // Values gather in ArrayLists because the row count is unknown until the
                        // result set is exhausted; they become typed arrays after the last row.
                        parameters[ onedimensionalMethodParams[i] ] = new ArrayList();
                    }
                    
                    if( twoDimIndex >= 0 ) {
                        // The two-dimensional parameter is held temporarily as an array of
                        // ArrayLists, one list per block column, each gathering that column's
                        // values down the rows; the ArrayList class is resolved once and kept in
                        // the static cache.
                        Object twoDimensionalArray = Array.newInstance
                          (  arrayListClass == null 
                                ? ( arrayListClass = classForName( "java.util.ArrayList" ) )
                                : arrayListClass
                           , twoDimLength 
                          );
                        
                        // Every slot gets its own list; a shared list would mix the columns
                        // together.
                        for( int i = twoDimLength ; --i >= 0  ; ) {
                            Array.set( twoDimensionalArray, i, new ArrayList() );
                        }
                        
                        parameters[twoDimIndex] = twoDimensionalArray;
                    }
                    
                    // First row: scalar parameters are read once and keep that value for the call,
                    // while each array parameter receives its first element; columns are read in
                    // ascending order.
                    for( int i = 0  ; i < paramTypesLen  ; i++ ) {
                        int colIndex = rsIndex[i];
                        if( paramTypes[i].isArray() ) {
                            if( i == twoDimIndex ) {
                                // Reads columns rsIndex[i] through rsIndex[i] + twoDimLength - 1,
                                // each into its own column list.
                                for( int j = 0  ; j < twoDimLength  ; j++, colIndex++ ) {
                                    ( (ArrayList) Array.get( parameters[i], j ) ).add
                                      (   getByType( rs, colIndex, twoDimBaseType )
                                         );
                                }
                            }
                            else {
                                ( (ArrayList) parameters[i] ).add
                                  (   getByType( rs, colIndex, paramTypes[i].getComponentType() )
                                    );
                            }
                        }
                        else {
                            // For primitive and wrapper types getByType uses the typed getters,
                            // which return 0 or false for SQL NULL, so a NULL scalar arrives as
                            // zero rather than null.
                            parameters[i] = getByType( rs, colIndex, paramTypes[i] );
                        }
                    }
                
                    // Scalar columns are not read again here; only array parameters grow, so every
                    // collected array ends with one element per row.
                    while( rs.next() ) {
                        // With no two-dimensional parameter the flag starts true, which skips both
                        // block-reading branches.
                        boolean twoDimAdded = twoDimIndex < 0;
                        for( int indx = 0  ; indx < onedimensionalMethodParams.length  ; indx++ ) {
                            int varIndx = onedimensionalMethodParams[indx];
                            int colIndex = rsIndex[varIndx];

                            // ***** the two-dimensional columns are read before the first later array parameter
                            if( !twoDimAdded && twoDimIndex < varIndx ) {
                                // The block's columns lie between those of earlier and later array
                                // parameters, so reading it at this point keeps each row's reads
                                // in ascending column order, as in the first-row pass.
                                int twoDimColIndex = rsIndex[twoDimIndex];
                                for( int j = 0  ; j < twoDimLength  ; j++ ) {
                                    ( (ArrayList) Array.get( parameters[twoDimIndex], j ) ).add
                                      (   getByType( rs, twoDimColIndex + j, twoDimBaseType )
                                         );
                                }
                                twoDimAdded = true;
                            }

                            ( (ArrayList) parameters[varIndx] ).add
                              (   getByType
                                    (  rs
                                     , colIndex
                                     , paramTypes[varIndx].getComponentType()
                                     )
                              );
                        }
                        
                        // Reached when no one-dimensional array parameter follows the
                        // two-dimensional one, so the block is read last in the row.
                        if( !twoDimAdded ) {
                            int colIndex = rsIndex[twoDimIndex];

                            for( int j = 0  ; j < twoDimLength  ; j++ ) {
                                ( (ArrayList) Array.get( parameters[twoDimIndex], j ) ).add
                                  (   getByType( rs, colIndex + j, twoDimBaseType )
                                     );
                                }
                        }
                    }
                    
                    // Array.newInstance with a primitive component creates a primitive array, and
                    // Array.set unwraps each collected wrapper into it; a double[] parameter
                    // receives the Double values gathered for its column.
                    for( int i = 0  ; i < onedimensionalMethodParams.length  ; i++ ) {
                        int index = onedimensionalMethodParams[i];
                        ArrayList columnValues = (ArrayList) parameters[index];
                        Object array = Array.newInstance
                          (  paramTypes[index].getComponentType()
                            , columnValues.size()
                           );
                        // Filling from the end is only the traversal direction; every index from 0
                        // to size - 1 is set.
                        for( int j = columnValues.size() ; --j >= 0  ; ) {
                            Array.set( array, j, columnValues.get(j) );
                        }
                        parameters[index] = array;
                    }
                    
                    if( twoDimIndex >= 0 ) {
                        // The outer array takes the parameter's component type, such as double[]
                        // for double[][], with one slot per block column, and each inner array
                        // holds that column's values over all rows. Example: a 4-column block over
                        // 10 rows yields an array of shape [4][10], indexed as [column][row].
                        Object twoDimArray = Array.newInstance( paramTypes[twoDimIndex].getComponentType(), twoDimLength );
                        for( int j = 0  ; j < twoDimLength  ; j++ ) {
                            ArrayList rsColumn = (ArrayList) Array.get( parameters[twoDimIndex], j );
                            Object dimArray = Array.newInstance
                              (  paramTypes[twoDimIndex].getComponentType().getComponentType()
                                , rsColumn.size()
                               );
                            // Values keep their row order, so index k of every inner array and of
                            // every one-dimensional array comes from the same row.
                            for( int k = rsColumn.size() ; --k >= 0  ; ) {
                                Array.set( dimArray, k, rsColumn.get(k) );
                            }
                            Array.set( twoDimArray, j, dimArray );
                        }
                        parameters[twoDimIndex] = twoDimArray;
                    }
                    
                    Object retVal = null;
                    try {
                        // Method.invoke boxes a primitive return value and returns null for a void
                        // method; exceptions from the reflective call or from the method itself
                        // are wrapped below.
                        return method.invoke( instance, parameters );
                    }
                    catch( Exception e ) {
                        throw new FuturesOnCommoditiesJDBCException
                          (   "Method " + methodName + " threw the following exception: " 
                            + e.toString() );
                    }
                }
                else {
                    // The select produced no rows, so no arguments exist and the method was not
                    // invoked.
                    throw new FuturesOnCommoditiesJDBCException( "The select statement didn't return any entries.");
                }

            }
            else {
                // Covers both a missing method name and overloads that all need more parameters
                // than the select has columns.
                throw new FuturesOnCommoditiesJDBCException( "Method " + methodName + " of " + columnCount + " or " +
                    "less than " + columnCount + " parameters could not be found." );
            }
        }
        finally {
            // ***** Close statement and result set *************************** 
            try {
                // Each close is guarded separately, so a failure in one does not skip the other
                // and cannot replace an exception already leaving the try block; closing the
                // statement also closes its result set under JDBC.
                stmt.close();
            }
            catch( Exception e ) {}
            try {
                rs.close();
            }
            catch( Exception e ) {}
        }
    }
    
    /** Executes the given <code>SELECT</code> statement, invokes the named FuturesOnCommodities
     *  method once with all rows of the result set as its input (as in 
     *  <code>oneSelect( String, String )</code>) and writes the result with the given
     *  <code>INSERT</code> or <code>UPDATE</code> prepared statement.
     *  @param methodName name of the FuturesOnCommodities method to invoke
     *  @param selectSql - the <code>SELECT</code> statement supplying the method's input
     *  @param outputSql - the output prepared statement, typically a <code>UPDATE</code> or
                <code>INSERT</code> statement. An array result fills its parameters in order,
                any other result fills its single parameter and a <code>null</code> result
                sets all parameters to SQL null.
     */
    public void oneSelect( String methodName, String selectSql, String outputSql ) 
        throws SQLException, FuturesOnCommoditiesJDBCException
    {
        // Same input handling as oneSelect(String, String); the difference is that the single
        // result is written through outputSql instead of being returned.
        Statement stmt = null;
        ResultSet rs = null;
        // Prepared only after an overload is found, so it may still be null when finally runs.
        PreparedStatement stmtPrep = null;

        try {
            stmt = inputConnection.createStatement();
            rs = stmt.executeQuery( selectSql );
            int columnCount = rs.getMetaData().getColumnCount();
        
            int mainMethodIndex = -1;

            // ***** scan from the fewest parameters up; stop at the first overload with exactly
            // *****    one two-dimensional array parameter
            search: for( int i = sortedMethods.length  ; --i >= 0  ; ) {
                if( sortedMethods[i].getName().equals( methodName ) ) {
                    
                    if( sortedMethods[i].getParameterTypes().length <= columnCount ) {
                        Class[] params = sortedMethods[i].getParameterTypes();
                        int twoDimCounter = 0;
                        for( int j = 0  ; j < params.length  ; j++ ) {
                            if( params[j].isArray() ) {
                                if( params[j].getComponentType().isArray() ) {
                                    if( !params[j].getComponentType().getComponentType().isArray() ) {
                                        
                                        if( twoDimCounter == 0 ) {
                                            twoDimCounter = 1;
                                        }
                                        else {
                                            
                                            twoDimCounter = -10000;
                                            continue search;
                                        }
                                    }
                                }
                            }
                        }
                        
                        mainMethodIndex = i;
                        if( twoDimCounter == 1 ) {
                            i = -1;
                        }
                        
                    }
                }
            }
        
            // Fallback for the case where every qualifying overload has two or more
            // two-dimensional parameters.
            if( mainMethodIndex < 0 ) {
                for( int i = 0  ; i < sortedMethods.length  ; i++ ) {
                    if( sortedMethods[i].getName().equals( methodName ) ) {
                        if( sortedMethods[i].getParameterTypes().length <= columnCount ) {
                            mainMethodIndex = i;
                            i = sortedMethods.length;
                        }
                    }
                }
            }
        
            if( mainMethodIndex >= 0 ) {
                // Prepared on outputConnection, which in single-connection mode is the same
                // connection that is still serving the select; this happens before any row is read
                // and before the method runs.
                stmtPrep = outputConnection.prepareStatement( outputSql );
                int columnsRequired = 0;
                // When parameter metadata is not available, the count comes from the question
                // marks in the SQL text, as described below.
                try {
                    // The parameter metadata may be unsupported. The exception then leads to the
                    // fallback below.
                    columnsRequired = stmtPrep.getParameterMetaData().getParameterCount();
                }
                catch( Exception e ) {
                    // ***** fall back to counting the question marks in the query
                    columnsRequired = new StringTokenizer( ( " " + outputSql + " " ), "?", true ).countTokens() / 2;
                }
                
                // The chosen overload's parameter types drive both the column layout and the
                // conversion of each value.
                Method method = sortedMethods[mainMethodIndex];
                Class[] paramTypes = method.getParameterTypes();
                int paramTypesLen = paramTypes.length;
            
                // Arguments are built exactly as in oneSelect(String, String): scalars from the
                // first row and array parameters from every row.
                if( rs.next() ) {
                    int twoDimIndex = -1;
                    int twoDimLength = -1;
                    Class twoDimBaseType = null;

                    int[] rsIndex = new int[paramTypesLen];
                    int columnIndx = 0;
                    ArrayList onedimensionalParameters = new ArrayList();

                    // Same column layout: the single two-dimensional parameter takes columnCount -
                    // paramTypesLen + 1 columns and moves later parameters to the right.
                    for( int i = 0  ; i < paramTypesLen  ; i++, columnIndx++ ) {
                        rsIndex[i] = columnIndx + 1;
                        if( paramTypes[i].isArray() ) {
                            if( paramTypes[i].getComponentType().isArray() ) {
                                if( paramTypes[i].getComponentType().getComponentType().isArray() ) {
                                    throw new FuturesOnCommoditiesJDBCException
                                      (   "Parameter no. " + ( i + 1 ) + " is an array of three or more dimensions. This method "
                                        + "will only work for methods with up to two-dimension array parameters." );
                                }
                                else {
                                    if( twoDimIndex >= 0 ) {
                                        throw new FuturesOnCommoditiesJDBCException
                                          (   "This method cannot handle methods with more than one two-dimensional array parameters. "
                                            + "Parameters no. " + ( twoDimIndex + 1 ) + " and " + ( i + 1 ) + " are both two-dimensional "
                                            + "arrays." );
                                    }
                                    
                                    twoDimIndex = i;
                                    int offset = ( columnCount - paramTypesLen );
                                    columnIndx += offset;
                                    twoDimLength = ( columnCount - paramTypesLen + 1 );
                                    twoDimBaseType = paramTypes[i].getComponentType().getComponentType();

                                }
                            }
                            else {
                                onedimensionalParameters.add( new Integer( i ) );
                            }
                        }
                    }
                    
                    int[] onedimensionalMethodParams = new int[onedimensionalParameters.size()];
                    for( int i = 0  ; i < onedimensionalParameters.size()  ; i++ ) {
                        onedimensionalMethodParams[i] = ( ( Integer ) onedimensionalParameters.get(i) ).intValue();
                    }
                    
                    // Holds ArrayLists while rows are read and the final typed arrays after the
                    // conversion loops.
                    Object[] parameters = new Object[paramTypes.length];

                    for( int i = 0  ; i < onedimensionalMethodParams.length  ; i++ ) {
                        parameters[ onedimensionalMethodParams[i] ] = new ArrayList();
                    }
                    
                    if( twoDimIndex >= 0 ) {
                        Object twoDimensionalArray = Array.newInstance
                          (  arrayListClass == null 
                                ? ( arrayListClass = classForName( "java.util.ArrayList" ) )
                                : arrayListClass
                           , twoDimLength 
                          );
                        
                        for( int i = twoDimLength ; --i >= 0  ; ) {
                            Array.set( twoDimensionalArray, i, new ArrayList() );
                        }
                        
                        parameters[twoDimIndex] = twoDimensionalArray;
                    }
                    
                    for( int i = 0  ; i < paramTypesLen  ; i++ ) {
                        int colIndex = rsIndex[i];
                        if( paramTypes[i].isArray() ) {
                            if( i == twoDimIndex ) {
                                for( int j = 0  ; j < twoDimLength  ; j++, colIndex++ ) {
                                    ( (ArrayList) Array.get( parameters[i], j ) ).add
                                      (   getByType( rs, colIndex, twoDimBaseType )
                                         );
                                }
                            }
                            else {
                                ( (ArrayList) parameters[i] ).add
                                  (   getByType( rs, colIndex, paramTypes[i].getComponentType() )
                                    );
                            }
                        }
                        else {
                            parameters[i] = getByType( rs, colIndex, paramTypes[i] );
                        }
                    }
                
                    // Later rows extend only the array parameters; scalar values remain those of
                    // the first row.
                    while( rs.next() ) {
                        boolean twoDimAdded = twoDimIndex < 0;
                        for( int indx = 0  ; indx < onedimensionalMethodParams.length  ; indx++ ) {
                            int varIndx = onedimensionalMethodParams[indx];
                            int colIndex = rsIndex[varIndx];

                            // ***** the two-dimensional columns are read before the first later array parameter
                            if( !twoDimAdded && twoDimIndex < varIndx ) {
                                // The block is read before the first array parameter that follows
                                // it, keeping reads within the row in ascending column order.
                                int twoDimColIndex = rsIndex[twoDimIndex];
                                for( int j = 0  ; j < twoDimLength  ; j++ ) {
                                    ( (ArrayList) Array.get( parameters[twoDimIndex], j ) ).add
                                      (   getByType( rs, twoDimColIndex + j, twoDimBaseType )
                                         );
                                }
                                twoDimAdded = true;
                            }

                            ( (ArrayList) parameters[varIndx] ).add
                              (   getByType
                                    (  rs
                                     , colIndex
                                     , paramTypes[varIndx].getComponentType()
                                     )
                              );
                        }
                        
                        // The block was not yet read because no array parameter follows it.
                        if( !twoDimAdded ) {
                            int colIndex = rsIndex[twoDimIndex];

                            for( int j = 0  ; j < twoDimLength  ; j++ ) {
                                ( (ArrayList) Array.get( parameters[twoDimIndex], j ) ).add
                                  (   getByType( rs, colIndex + j, twoDimBaseType )
                                     );
                                }
                        }
                    }
                    
                    // Converts collected lists into arrays of the parameter's component type,
                    // unwrapping into primitive arrays where needed.
                    for( int i = 0  ; i < onedimensionalMethodParams.length  ; i++ ) {
                        int index = onedimensionalMethodParams[i];
                        ArrayList columnValues = (ArrayList) parameters[index];
                        Object array = Array.newInstance
                          (  paramTypes[index].getComponentType()
                            , columnValues.size()
                           );
                        for( int j = columnValues.size() ; --j >= 0  ; ) {
                            Array.set( array, j, columnValues.get(j) );
                        }
                        parameters[index] = array;
                    }
                    
                    // Builds the [column][row] array from the per-column lists.
                    if( twoDimIndex >= 0 ) {
                        Object twoDimArray = Array.newInstance( paramTypes[twoDimIndex].getComponentType(), twoDimLength );
                        for( int j = 0  ; j < twoDimLength  ; j++ ) {
                            ArrayList rsColumn = (ArrayList) Array.get( parameters[twoDimIndex], j );
                            Object dimArray = Array.newInstance
                              (  paramTypes[twoDimIndex].getComponentType().getComponentType()
                                , rsColumn.size()
                               );
                            for( int k = rsColumn.size() ; --k >= 0  ; ) {
                                Array.set( dimArray, k, rsColumn.get(k) );
                            }
                            Array.set( twoDimArray, j, dimArray );
                        }
                        parameters[twoDimIndex] = twoDimArray;
                    }
                
                
                // ***** All inputs extracted and stored in parameters, now invoke the method

                    Object output = null;
                    try {
                        // A single invocation covers the whole result set, so at most one output
                        // row is written.
                        output = method.invoke( instance, parameters );
                    }
                    catch( Exception e ) {
                        throw new FuturesOnCommoditiesJDBCException
                          (   "Method " + methodName + " threw the following exception: " 
                            + e.toString() );
                    }

                    
                    // ***** Set the parameters for the output query
                
                    if( output == null ) {
                        // A null result, including one from a void method, writes SQL NULL into
                        // every output parameter.
                        for( int i = 1  ; i <= columnsRequired  ; i++ ) {
                            stmtPrep.setNull( i, java.sql.Types.NULL );
                        }
                    }
                    else if( columnsRequired > 1 ) {

                        // With several output parameters the result must be an array holding at
                        // least that many elements. Surplus elements are ignored and elements fill
                        // parameters in order; a double[3] result with 2 parameters sends elements
                        // 0 and 1 to parameters 1 and 2, boxed by Array.get.
                        if( !output.getClass().isArray() ) {
                            throw new FuturesOnCommoditiesJDBCException
                            ( "Output query has multiple parameters but method did not return an array" );
                        }
                        
                        int size = Array.getLength( output );
                        if( size < columnsRequired ) {
                            throw new FuturesOnCommoditiesJDBCException
                            (   "Array returned by method has fewer elements than the number of " 
                              + "parameters in output statement (" + size + "<" + columnsRequired + ")" );
                        }
                        
                        for( int i = 0  ; i < columnsRequired  ; i++ ) {
                            Object value = Array.get( output, i );
                            stmtPrep.setObject( i + 1, value );
                            
                        }
                    }
                    else if( columnsRequired == 1 ) {
                        // A single parameter receives the result as it is, even when the result is
                        // an array; with zero parameters nothing is set.
                        stmtPrep.setObject( 1, output );
                    }
 
                    // Exactly one entry is batched and sent; the returned update counts are not
                    // examined, and whether the change is committed depends on the connection's
                    // auto-commit setting.
                    stmtPrep.addBatch();
                    stmtPrep.executeBatch();
                    // The finally block closes the statement again; closing an already closed
                    // statement has no effect under JDBC.
                    stmtPrep.close();
                
                }
                else {
                    // Reached before anything is written, so an empty select leaves the output
                    // table untouched.
                    throw new FuturesOnCommoditiesJDBCException( "The select statement didn't return any entries.");
                }

            }
            else {
                // The prepared statement was never created on this path.
                throw new FuturesOnCommoditiesJDBCException( "Method " + methodName + " of " + columnCount + " or " +
                    "less than " + columnCount + " parameters could not be found." );
            }
        }
        finally {
            // ***** Close statement and result set *************************** 
            try { stmtPrep.close(); } catch( Exception e ) {}
            // Statement, result set and prepared statement are each closed in their own guarded
            // block.
            try {
                stmt.close();
            }
            catch( Exception e ) {}
            try {
                rs.close();
            }
            catch( Exception e ) {}
        }
    }

    /** Executes the given <code>SELECT</code> statement and invokes the named FuturesOnCommodities
     *  method once per row, reading its parameters from the leading columns of the row. Each
     *  result is added as a batch to the given <code>INSERT</code> or <code>UPDATE</code> prepared
     *  statement, which is executed after the last row.
     *  @param methodName name of the FuturesOnCommodities method to invoke
     *  @param selectSql - the <code>SELECT</code> statement supplying the method's input
     *  @param outputSql - the output prepared statement, typically a <code>UPDATE</code> or
                <code>INSERT</code> statement. An array result fills its parameters in order,
                any other result fills its single parameter and a <code>null</code> result
                sets all parameters to SQL null.
     */
    public void call( String methodName, String selectSql, String outputSql ) 
        throws SQLException, FuturesOnCommoditiesJDBCException
    {
        Statement stmt = null;
        PreparedStatement stmtPrep = null;
        // Created outside the try, so if createStatement fails the exception propagates directly
        // and the finally block does not run.
        stmt = inputConnection.createStatement();
        try {
        ResultSet rs = stmt.executeQuery( selectSql );
        int columnCount = rs.getMetaData().getColumnCount();

        int mainMethodIndex = -1;
        // Takes the first match in sortedMethods, which is the overload with the most parameters
        // not exceeding the column count; unlike oneSelect there is no preference for
        // two-dimensional parameters. Example: overloads with 3 and 5 parameters and a 4-column
        // select pick the 3-parameter one.
        for( int i = 0  ; i < sortedMethods.length  ; i++ ) {
            if( sortedMethods[i].getName().equals( methodName ) ) {
                if( sortedMethods[i].getParameterTypes().length <= columnCount ) {
                    mainMethodIndex = i;
                    i = sortedMethods.length;
                }
            }
        }

        if( mainMethodIndex != -1 ) {
            // Prepared once and reused for every row through addBatch.
            stmtPrep = outputConnection.prepareStatement( outputSql );
            int outputQueryColumns = 0;
            try {
                // The number of output parameters decides how each result is spread over them.
                outputQueryColumns = stmtPrep.getParameterMetaData().getParameterCount();
            }
            catch( Exception e ) {
                // ***** fall back to counting the question marks in the query
                outputQueryColumns = new StringTokenizer( ( " " + outputSql + " " ), "?", true ).countTokens() / 2;
            }

            Method method = sortedMethods[mainMethodIndex];
            Class[] paramTypes = method.getParameterTypes();
            int paramTypesLen = paramTypes.length;

            // Each row is an independent invocation: parameter i reads column i + 1, and columns
            // beyond the parameter count are ignored.
            while( rs.next() ) {
                Object[] params = new Object[paramTypesLen];
                Object output = null;
                for( int i = 0  ; i < paramTypesLen  ; i++ ) {
                    // An array parameter is read from a single SQL ARRAY column through getArray
                    // here, not collected down the rows as oneSelect does.
                    params[i] = getByType( rs, i + 1, paramTypes[i] );
                }

                try {
                    output = method.invoke( instance, params );
                }
                catch( Exception e ) {
                    // Throwing here skips executeBatch, so none of the entries batched for earlier
                    // rows are written by this call.
                    throw new FuturesOnCommoditiesJDBCException
                      (   "Method " + methodName + " failed while invoking row " 
                        + rs.getRow() + ". Nested exception is " + e.toString() );
                }

                // The result is spread over the output parameters by the same rules as in
                // oneSelect(String, String, String).
                if( output == null ) {
                    for( int i = 0  ; i < outputQueryColumns  ; i++ ) {
                        stmtPrep.setNull( i + 1, java.sql.Types.NULL );
                    }
                }
                else if( outputQueryColumns > 1 ) {

                    if( !output.getClass().isArray() ) {
                        throw new FuturesOnCommoditiesJDBCException
                        ( "Output query has multiple parameters but method did not return an array" );
                    }
                    
                    int size = Array.getLength( output );
                    if( size < outputQueryColumns ) {
                        throw new FuturesOnCommoditiesJDBCException
                        (   "Array returned by method has fewer elements than the number of " 
                          + "parameters in output statement (" + size + "<" + outputQueryColumns + ")" );
                    }
                    
                    for( int i = 0  ; i < outputQueryColumns  ; i++ ) {
                        Object value = Array.get( output, i );
                        stmtPrep.setObject( i + 1, value );
                        
                    }
                }
                else if( outputQueryColumns == 1 ) {
                    stmtPrep.setObject( 1, output );
                }

                // One batch entry per row; all entries are sent together after the last row.
                stmtPrep.addBatch();

            }

            // The statement, and with it its result set, is closed before the batch is sent, so
            // reading has finished before any write; an empty select sends an empty batch.
            stmt.close();
            stmtPrep.executeBatch();
            stmtPrep.close();

        }
        else {
            throw new FuturesOnCommoditiesJDBCException( "Method " + methodName + " of " + columnCount + " or " +
                "less than " + columnCount + " parameters could not be found." );
        }

        }
        finally {
            // Both closes tolerate null and repeated closing, with failures swallowed.
            try { stmtPrep.close(); } catch( Exception e ) {}
            try { stmt.close(); } catch( Exception e ) {}
        }
    }

    /** Like <code>call( String, String, String )</code>, but some columns of the select
     *  statement are copied straight into parameters of the output statement instead of
     *  being passed to the method. The method takes the remaining select columns in order
     *  and its result fills the remaining output parameters in order.
     *  @param methodName name of the FuturesOnCommodities method to invoke
     *  @param selectSql - the <code>SELECT</code> statement supplying the method's input
     *  @param outputSql - the output prepared statement, typically a <code>UPDATE</code> or
                <code>INSERT</code> statement.
     *  @param outputMappings  a two dimensional array with these dimensions: <br>&nbsp;
            <br><code>
            [i][0]=  Insert into Update column index<br>
            [i][1]=  Included (independent) column index in Select statement<br>
                </code>
         <p>&nbsp;
            Thus to insert the FuturesOnCommodities method outcomes into a database 
            containing the security symbol, the <code>SELECT</code> statement may be defined as <br>&nbsp;
     *                <br><code>SELECT TableId, Open, High, Low, Close, Volume
     *                <br>FROM Table
     *                <br>WHERE TableId = 123
     *                </code>
     *      <br>     with the method invoked taking the remaining five columns as its
     *               parameters. The <code>outputSql</code> parameter may be 
     *                <br><code>UPDATE Table Set OptionPriceField = ?
     *                <br>WHERE TableId = ?
     *                </code>
     *      <br>      and the parameter <code>outputMappings</code> would be 
     *                defined as <br>&nbsp;
     *                <br><code> { {2,1} }</code>
     *                <br> to ensure the TableId, which is mapped to the second 
     *                    input of the outputSql, is filled out with the first column
     *                    of the select statement.       
     */
    public void call( String methodName, String selectSql, String outputSql, int[][] outputMappings ) 
        throws SQLException, FuturesOnCommoditiesJDBCException
    {
        // Without mappings every column feeds the method, which is exactly the three-argument
        // call.
        if( outputMappings == null ) {
            call( methodName, selectSql, outputSql );
            return;
        }

        Statement stmt = null;
        PreparedStatement stmtPrep = null;
        stmt = inputConnection.createStatement();
        try {
        ResultSet rs = stmt.executeQuery( selectSql );
        int columnCount = rs.getMetaData().getColumnCount();

        // Starts from all 0-based select column indices and removes those copied straight to the
        // output; the remaining columns, in ascending order, become the method's inputs.
        Vector selectColumnVector = new Vector();
        for( int i = 0  ; i < columnCount  ; i++ ) {
            selectColumnVector.add( new Integer( i ) );
        }

        for( int i = 0  ; i < outputMappings.length  ; i++ )        {
            // Mappings are 1-based, hence the -1; Vector.remove(Object) removes by equality, so a
            // repeated or out-of-range select column removes nothing.
            selectColumnVector.remove( new Integer( outputMappings[i][1] - 1 ) );
        }

        // ***** methodParams[i] holds the (0-based) select column passed as the i'th method parameter
        int methodParamsLen = selectColumnVector.size();
        // For the documented example (TableId, Open, High, Low, Close, Volume with {{2,1}}), index
        // 0 is removed and methodParams becomes [1, 2, 3, 4, 5], that is, columns 2 to 6.
        int[] methodParams = new int[methodParamsLen];
        for( int i = 0  ; i < methodParamsLen  ; i++ ) {
            methodParams[i] = ( (Integer) selectColumnVector.get(i) ).intValue();
        }
        
        int mainMethodIndex = -1;

        for( int i = 0  ; i < sortedMethods.length  ; i++ ) {
            if( sortedMethods[i].getName().equals( methodName ) ) {
                // The overload is matched against the count of unmapped columns, not against all
                // select columns.
                if( sortedMethods[i].getParameterTypes().length <= methodParamsLen ) {
                    mainMethodIndex = i;
                    i = sortedMethods.length;
                }
            }
        }

        if( mainMethodIndex != -1 ) {
            // Prepared only once a suitable overload exists.
            stmtPrep = outputConnection.prepareStatement( outputSql );
            int columnsRequired = 0;
            try {
                columnsRequired = stmtPrep.getParameterMetaData().getParameterCount();
            }
            catch( Exception e ) {
                // ***** fall back to counting the question marks in the query
                columnsRequired = new StringTokenizer( ( " " + outputSql + " " ), "?", true ).countTokens() / 2;
            }

            // The vector is reused for the output side: 0-based output parameter indices minus the
            // mapped ones, leaving the parameters that receive the method's result in order.
            selectColumnVector = new Vector();
            for( int i = 0  ; i < columnsRequired  ; i++ ) {
                selectColumnVector.add( new Integer( i ) );
            }

            for( int i = 0  ; i < outputMappings.length  ; i++ )        {
                selectColumnVector.remove( new Integer( outputMappings[i][0] - 1 ) );
            }

            // In the documented example there are 2 output parameters and mapping {2,1} removes
            // index 1, leaving [0], so the result goes to parameter 1.
            int updateMethodReturnValuesLen = selectColumnVector.size();
            int[] updateMethodReturnValues = new int[updateMethodReturnValuesLen];
            for( int i = 0  ; i < updateMethodReturnValuesLen  ; i++ ) {
                updateMethodReturnValues[i] = ( (Integer) selectColumnVector.get(i) ).intValue();
            }

            Method method = sortedMethods[mainMethodIndex];
            Class[] paramTypes = method.getParameterTypes();
            int paramTypesLen = paramTypes.length;

            while( rs.next() ) {
                Object[] params = new Object[paramTypesLen];
                Object output = null;
                for( int i = 0  ; i < paramTypesLen  ; i++ ) {
                    // Adding 1 turns the stored 0-based index back into a JDBC column number; the
                    // i-th method parameter reads the i-th unmapped column.
                    params[i] = getByType( rs, methodParams[i] + 1, paramTypes[i] );
                }

                try {
                    output = method.invoke( instance, params );
                }
                catch( Exception e ) {
                    throw new FuturesOnCommoditiesJDBCException
                      (   "Method " + methodName + " failed while invoking row " 
                        + rs.getRow() + ". Nested exception is " + e.toString() );
                }

                // A null result sets only the result parameters to NULL; the mapped parameters are
                // still copied below.
                if( output == null ) {
                    for( int i = 0  ; i < updateMethodReturnValuesLen  ; i++ ) {
                        stmtPrep.setNull( updateMethodReturnValues[i] + 1, java.sql.Types.NULL );
                    }
                }
                else if( updateMethodReturnValuesLen > 1 ) {

                    if( !output.getClass().isArray() ) {
                        throw new FuturesOnCommoditiesJDBCException
                        (   "Output query has multiple IN values but method " + methodName
                          + " did not return an array on row " + rs.getRow() );
                    }
                    
                    int size = Array.getLength( output );
                    if( size < updateMethodReturnValuesLen ) {
                        throw new FuturesOnCommoditiesJDBCException
                        (   "Result of method " + methodName + " incompatible with output query on row " 
                          + rs.getRow() + " (array length and number of parameters do not match: " 
                          + size + "<" + updateMethodReturnValuesLen + ")" );
                    }
                    
                    for( int i = 0  ; i < updateMethodReturnValuesLen  ; i++ ) {
                        Object value = Array.get( output, i );
                        stmtPrep.setObject( updateMethodReturnValues[i] + 1, value );
                        
                    }
                }
                else if( updateMethodReturnValuesLen == 1 ) {
                    // A single result parameter receives the result unchanged, whichever position
                    // it has in the statement.
                    stmtPrep.setObject( updateMethodReturnValues[0] + 1, output );
                }

                // Mapped values are copied unconverted with getObject and setObject, both using
                // the 1-based numbers as given, so every batch entry has all its parameters set.
                for( int i = 0  ; i < outputMappings.length  ; i++ ) {
                    stmtPrep.setObject( outputMappings[i][0], rs.getObject( outputMappings[i][1] ) );
                }

                // Rows accumulate until the select is exhausted; an exception on any row leaves
                // the batch unsent.
                stmtPrep.addBatch();

            }

            // Closing the statement before sending the batch finishes the read before any write.
            stmt.close();
            stmtPrep.executeBatch();
            stmtPrep.close();

        }
        else {
            throw new FuturesOnCommoditiesJDBCException( "Method " + methodName + " of " + columnCount + " or " +
                "less than " + columnCount + " parameters could not be found." );
        }

        }
        finally {
            // Guarded closes, as in the other per-row call.
            try { stmtPrep.close(); } catch( Exception e ) {}
            try { stmt.close(); } catch( Exception e ) {}
        }
    }
    
    /** Calls the given FuturesOnCommodities object's method with the given arguments, and places
     *  the return value in the given <code>INSERT</code> or <code>UPDATE</code> prepared statement.
     *  @param methodName name of the FuturesOnCommodities method to invoke
     *  @param methodIn the arguments of the method; <code>null</code> for none
     *  @param outputSql - the output prepared statement, typically a <code>UPDATE</code> or
                <code>INSERT</code> statement. An array result fills its parameters in order,
                any other result fills its single parameter and a <code>null</code> result
                sets all parameters to SQL null.
     */
    public void call( String methodName, Object[] methodIn, String outputSql ) 
        throws SQLException, FuturesOnCommoditiesJDBCException
    {
        // A null argument array is treated as empty, so only a no-argument overload can match.
        if( methodIn == null ) {
            methodIn = new Object[0];
        }
        
        int columnCount = methodIn.length;
        int mainMethodIndex = -1;
        // Picks the overload with the most parameters not exceeding the number of supplied values;
        // extra values are ignored. Example: 3 values with overloads of 2 and 4 parameters call
        // the 2-parameter one with the first two values.
        for( int i = 0  ; i < sortedMethods.length  ; i++ ) {
            if( sortedMethods[i].getName().equals( methodName ) ) {
                if( sortedMethods[i].getParameterTypes().length <= columnCount ) {
                    mainMethodIndex = i;
                    i = sortedMethods.length;
                }
            }
        }

        if( mainMethodIndex != -1 ) {
            // Prepared outside the inner try; the finally block further down closes it once
            // arguments are being set up.
            PreparedStatement stmtPrep = outputConnection.prepareStatement( outputSql );
            int outputQueryColumns = 0;
            try {
                outputQueryColumns = stmtPrep.getParameterMetaData().getParameterCount();
            }
            catch( Exception e ) {
                // ***** fall back to counting the question marks in the query
                outputQueryColumns = new StringTokenizer( ( " " + outputSql + " " ), "?", true ).countTokens() / 2;
            }

            Method method = sortedMethods[mainMethodIndex];
            Class[] paramTypes = method.getParameterTypes();
            int paramTypesLen = paramTypes.length;

            try {
            Object[] params = new Object[paramTypesLen];
            Object output = null;
            for( int i = 0  ; i < paramTypesLen  ; i++ ) {
                // Values are passed as given; Method.invoke unwraps wrappers for primitive
                // parameters and applies widening, such as an Integer for a double parameter,
                // while an incompatible value raises IllegalArgumentException, which is wrapped
                // below.
                params[i] = methodIn[i];
            }

            try {
                output = method.invoke( instance, params );
            }
            catch( Exception e ) {
                throw new FuturesOnCommoditiesJDBCException
                  (   "Method " + methodName + " failed. Nested exception is " + e.toString() );
            }

            // The result is spread over the output parameters by the same rules as in the other
            // output methods.
            if( output == null ) {
                for( int i = 0  ; i < outputQueryColumns  ; i++ ) {
                    stmtPrep.setNull( i + 1, java.sql.Types.NULL );
                }
            }
            else if( outputQueryColumns > 1 ) {

                if( !output.getClass().isArray() ) {
                    throw new FuturesOnCommoditiesJDBCException
                    ( "Output query has multiple parameters but method did not return an array" );
                }
                
                int size = Array.getLength( output );
                if( size < outputQueryColumns ) {
                    throw new FuturesOnCommoditiesJDBCException
                    (   "Array returned by method has fewer elements than the number of " 
                      + "parameters in output statement (" + size + "<" + outputQueryColumns + ")" );
                }
                
                for( int i = 0  ; i < outputQueryColumns  ; i++ ) {
                    Object value = Array.get( output, i );
                    stmtPrep.setObject( i + 1, value );
                    
                }
            }
            else if( outputQueryColumns == 1 ) {
                stmtPrep.setObject( 1, output );
            }

            // One entry is batched and sent immediately.
            stmtPrep.addBatch();
            stmtPrep.executeBatch();
            }
            finally {
                // Closed whether the invocation or the write succeeded or failed.
                try { stmtPrep.close(); } catch( Exception e ) {}
            }

        }
        else {
            // The message uses the number of supplied arguments as the bound.
            throw new FuturesOnCommoditiesJDBCException( "Method " + methodName + " of " + methodIn.length + " or " +
                "less than " + methodIn.length + " parameters could not be found." );
        }

    }

    /** Calls the given FuturesOnCommodities object's method once per row of the select
     *  statement, reading its parameters from the leading columns of the row, and returns
     *  the results in an <code>Object[]</code> array.
     *  @param methodName name of the FuturesOnCommodities method to invoke
     *  @param selectSql - the <code>SELECT</code> statement supplying the method's input
     *  @return An Object[] array containing the FuturesOnCommodities object function
     *          call return value at each row of the select statement.
     */
    public Object[] call( String methodName, String selectSql ) 
        throws SQLException, FuturesOnCommoditiesJDBCException
    {
        // Created outside the try, so a failure here propagates without running the finally block.
        Statement stmt = null;
        stmt = inputConnection.createStatement();
        try {

        ResultSet rs = stmt.executeQuery( selectSql );
        int columnCount = rs.getMetaData().getColumnCount();

        int mainMethodIndex = -1;
        // Same overload choice as the per-row call: the most parameters not exceeding the column
        // count.
        for( int i = 0  ; i < sortedMethods.length  ; i++ ) {
            if( sortedMethods[i].getName().equals( methodName ) ) {
                if( sortedMethods[i].getParameterTypes().length <= columnCount ) {
                    mainMethodIndex = i;
                    i = sortedMethods.length;
                }
            }
        }

        if( mainMethodIndex != -1 ) {

            Vector output = new Vector();
            Method method = sortedMethods[mainMethodIndex];
            Class[] paramTypes = method.getParameterTypes();
            int paramTypesLen = paramTypes.length;

            // Results are kept in row order; a void method or a null result gives a null element.
            while( rs.next() ) {
                Object[] params = new Object[paramTypesLen];
                Object result = null;
                for( int i = 0  ; i < paramTypesLen  ; i++ ) {
                    params[i] = getByType( rs, i + 1, paramTypes[i] );
                }

                try {
                    // Each row's arguments come from its leading columns, read by getByType.
                    result = method.invoke( instance, params );
                }
                catch( Exception e ) {
                    throw new FuturesOnCommoditiesJDBCException
                      (   "Method " + methodName + " failed while invoking row " 
                        + rs.getRow() + ". Nested exception is " + e.toString() );
                }

                output.addElement( result );

            }

            // Closing the statement also closes the result set before the results are returned.
            stmt.close();
            
            // Returns an Object[] with one element per row, so an empty select yields an empty
            // array.
            return output.toArray();

        }
        else {
            throw new FuturesOnCommoditiesJDBCException( "Method " + methodName + " of " + columnCount + " or " +
                "less than " + columnCount + " parameters could not be found." );
        }

        }
        finally {
            try { stmt.close(); } catch( Exception e ) {}
        }
    }

    /**
     * getDeclaredMethods returns the methods declared by the class itself, including private and
     * static ones but not inherited ones, in no specified order. Arrays.sort on objects is stable,
     * so methods with equal parameter counts keep that order. Example: counts 1, 3, 2 become 3, 2,
     * 1.
     */
    private Method[] getSortedMethods() 
    {
        Method[] methodsArray = instance.getClass().getDeclaredMethods();
        
        Arrays.sort( methodsArray, 
            new Comparator() {
                public int compare( Object o1, Object o2 ) {
                    // Equivalent to len2 - len1, giving descending order; parameter counts are
                    // small and non-negative, so the subtraction cannot overflow.
                    return -( ( (Method) o1 ).getParameterTypes().length )
                    + ( (Method) o2 ).getParameterTypes().length;
                }
            }
        );
        
        return methodsArray;
        
    }
    
    /**
     * Loads each driver class by name and instantiates it directly, so connections are made
     * through Driver.connect rather than through DriverManager. A URL the driver does not accept
     * makes Driver.connect return null, and that null is stored as the connection.
     */
    private void establishConnections() 
        throws ClassNotFoundException, SQLException, InstantiationException
        , IllegalAccessException, ExceptionInInitializerError, SecurityException 
        
    {
        if( separateConnections ) {
            Driver driver = null;
            Properties properties;
            driver = (Driver) java.lang.Class.forName( inputDriverName ).newInstance();

            if( inputInfo != null ) {
                // new Properties(defaults) leaves the caller's object unchanged: its entries act
                // as defaults, and user and password are set on the new object, overriding any
                // values among those defaults.
                properties = new java.util.Properties( inputInfo );
            }
            else {
                // Without info, system properties serve as defaults, so a driver reading settings
                // through getProperty also sees JVM system properties.
                properties = new java.util.Properties( System.getProperties() );
            }
            // A null user or password leaves whatever value the defaults supply.
            if (inputUser!=null) properties.setProperty("user",inputUser);
            if (inputPassword!=null) properties.setProperty("password",inputPassword);
            inputConnection = driver.connect( inputURL, properties );

            // The output side repeats the same steps with its own driver, URL, info and
            // credentials.
            driver = (Driver) java.lang.Class.forName( outputDriverName ).newInstance();
            if( outputInfo != null ) {
                properties = new java.util.Properties( outputInfo );
            }
            else {
                properties = new java.util.Properties( System.getProperties() );
            }
            if (outputUser!=null) properties.setProperty( "user", outputUser );
            if (outputPassword!=null) properties.setProperty( "password", outputPassword );
            // When this connect fails, the input connection is already open and the constructor's
            // catch branch closes it.
            outputConnection = driver.connect( outputURL, properties );
        }
        else {
            Driver driver = null;
            Properties properties;
            driver = (Driver) java.lang.Class.forName( inputDriverName ).newInstance();
            if( inputInfo != null ) {
                properties = new java.util.Properties( inputInfo );
            }
            else {
                properties = new java.util.Properties( System.getProperties() );
            }
            if (inputUser!=null) properties.setProperty("user",inputUser);
            if (inputPassword!=null) properties.setProperty("password",inputPassword);

            inputConnection = driver.connect( inputURL, properties );
            // In single-connection mode every read and write goes through this one Connection.
            outputConnection = inputConnection;
        }
    }
    
    /** Reads column <code>colIndex</code> of the current row as the given type; 
     *  <code>char</code> parameters are read as an int and returned as a <code>Character</code>
     */
    private Object getByType( ResultSet rs, int colIndex, Class type ) 
        throws SQLException
    {
        // Each branch accepts both the primitive and its wrapper class, resolving and caching the
        // wrapper Class on first use. getByte and the other typed getters return 0 or false for
        // SQL NULL, so these branches never return null.
        if( type == byte.class || type == ( byteClass == null ? ( byteClass = classForName( "java.lang.Byte" ) ) : byteClass ) ) {
            return new Byte( rs.getByte( colIndex ) );
        }
        else if( type == short.class || type == ( shortClass == null ? ( shortClass = classForName( "java.lang.Short" ) ) : shortClass ) ) {
            return new Short( rs.getShort( colIndex ) );
        }
        else if( type == int.class || type == ( integerClass == null ? ( integerClass = classForName( "java.lang.Integer" ) ) : integerClass ) ) {
            return new Integer( rs.getInt( colIndex ) );
        }
        else if( type == long.class || type == ( longClass == null ? ( longClass = classForName( "java.lang.Long" ) ) : longClass ) ) {
            return new Long( rs.getLong( colIndex ) );
        }
        else if( type == float.class || type == ( floatClass == null ? ( floatClass = classForName( "java.lang.Float" ) ) : floatClass ) ) {
            return new Float( rs.getFloat( colIndex ) );
        }
        else if( type == double.class || type == ( doubleClass == null ? ( doubleClass = classForName( "java.lang.Double" ) ) : doubleClass ) ) {
            return new Double( rs.getDouble( colIndex ) );
        }
        else if( type == boolean.class || type == ( booleanClass == null ? ( booleanClass = classForName( "java.lang.Boolean" ) ) : booleanClass ) ) {
            return new Boolean( rs.getBoolean( colIndex ) );
        }
        else if( type == char.class || type == ( characterClass == null ? ( characterClass = classForName( "java.lang.Character" ) ) : characterClass ) ) {
            // A char parameter reads the column as an int code and narrows it to char; a column
            // value of 65 gives the character with code 65.
            return new Character( (char) rs.getInt( colIndex ) );
        }
        else {
            // An array-typed target is read as a SQL ARRAY, and its getArray supplies the driver's
            // Java array; a NULL column gives null.
            if( type.isArray() ) {
                java.sql.Array array = rs.getArray( colIndex );
                return array == null ? null : array.getArray();
            }
            else 
            {
                // Any other type uses the driver's default mapping, such as a String for a VARCHAR
                // column, with null for SQL NULL.
                return rs.getObject( colIndex );
                
            }
        }
    } 
    
    /**
     * Applies the same result-spreading rules as the inline blocks in the output methods and ends
     * with addBatch, so the caller still has to run executeBatch.
     */
    private void setOutputQueryParameters
      (   PreparedStatement stmtPrep
        , int outputQueryColumns
        , Object output
       ) 
        throws SQLException
    {
                // ***** Set the parameters for the output query
                
                if( output == null ) {
                    for( int i = 1  ; i <= outputQueryColumns  ; i++ ) {
                        stmtPrep.setNull( i, java.sql.Types.NULL );
                    }
                }
                else if( outputQueryColumns > 1 ) {

                    if( !output.getClass().isArray() ) {
                        throw new FuturesOnCommoditiesJDBCException
                        ( "Output query has multiple parameters but method did not return an array" );
                    }
                    
                    int size = Array.getLength( output );
                    if( size < outputQueryColumns ) {
                        throw new FuturesOnCommoditiesJDBCException
                        (   "Array returned by method has fewer elements than the number of " 
                          + "parameters in output statement (" + size + "<" + outputQueryColumns + ")" );
                    }
                    
                    for( int i = 0  ; i < outputQueryColumns  ; i++ ) {
                        Object value = Array.get( output, i );
                        stmtPrep.setObject( i + 1, value );
                        
                    }
                }
                else if( outputQueryColumns == 1 ) {
                    stmtPrep.setObject( 1, output );
                }
 
                stmtPrep.addBatch();
 
    }

    /**
     * Static caches filled by classForName on first use and shared by all instances; two threads
     * racing here can only store the same Class object twice.
     */
    static Class arrayListClass;
    static Class byteClass;
    static Class shortClass;
    static Class integerClass;
    static Class longClass;
    static Class floatClass;
    static Class doubleClass;
    static Class booleanClass;
    static Class characterClass;
    
    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError, letting callers such
     * as getByType resolve classes inside expressions without handling a checked exception; only
     * core library classes are requested here.
     */
    static Class classForName( String name ) {
        try {
            return Class.forName( name );
        }
        catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
