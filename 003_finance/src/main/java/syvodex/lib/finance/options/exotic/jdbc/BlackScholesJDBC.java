/*
 * Runs methods of a BlackScholes object by reflection, taking the arguments from the rows of JDBC
 * queries and, if asked, writing the results through a prepared update statement. Construction
 * opens either two connections (input for selects, output for updates) or one connection that
 * serves both. It then creates the BlackScholes object and caches its declared methods, sorted by
 * parameter count. Each invoking method picks an overload by name and by how many values are
 * available. The call variants invoke the method once per row and add one update batch entry per
 * invocation, while the oneSelect variants fold the whole result set into a single invocation,
 * gathering columns across rows into array parameters. getByType converts each column to the
 * parameter's type, setOutputQueryParameters maps a result onto the update's markers, and close
 * releases the connections and the object.
 */
package syvodex.lib.finance.options.exotic.jdbc;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import syvodex.lib.finance.options.exotic.BlackScholes;

/**
 * Each instance owns its connections from construction until close(); the Class lookup fields used
 * by getByType and oneSelect are static and shared by all instances.
 */
public class BlackScholesJDBC {

    /**
     * Connection every select runs on; opened by establishConnections.
     */
    private Connection inputConnection;
    /**
     * Connection every prepared update runs on. With the single-connection constructor it is the
     * same object as inputConnection, so closing one closes both.
     */
    private Connection outputConnection;
    /**
     * The BlackScholes object every reflective invoke targets; kept as Object and cast back by
     * instance(). close() sets it to null.
     */
    private Object instance = null;
    /**
     * Read by establishConnections to decide whether the output settings open a second connection;
     * when false the output fields stay null and output shares the input connection.
     */
    private boolean separateConnections = false;
    //this input will be used for the problem query
    private String  inputDriverName;
    private String  inputURL;
    private String  inputUser;
    private String  inputPassword;
    private Properties  inputInfo;
    //the output will be used for the updating insert statement
    private String  outputDriverName;
    private String  outputURL;
    private String  outputUser;
    private String  outputPassword;
    private Properties  outputInfo;


    /**
     * Declared methods of the BlackScholes class, most parameters first. Set once in each
     * constructor after instance exists, because getSortedMethods reflects on instance's class;
     * every method lookup searches it by name.
     */
    private Method[] sortedMethods = null;

    public BlackScholesJDBC(String  inputDriverName,
                            String  inputURL,
                            String  inputUser,
                            String  inputPassword,
                            Properties  inputInfo,
                            String  outputDriverName,
                            String  outputURL,
                            String  outputUser,
                            String  outputPassword,
                            Properties  outputInfo) throws BlackScholesJDBCException, SQLException{
        try {
            // Must be set before establishConnections runs, since that method reads it to decide
            // whether to open the second connection.
            separateConnections = true;
            this.inputDriverName        = inputDriverName;
            this.inputURL               = inputURL;
            this.inputUser              = inputUser;
            this.inputPassword          = inputPassword;
            this.inputInfo              = inputInfo;
            this.outputDriverName       = outputDriverName;
            this.outputURL              = outputURL;
            this.outputUser             = outputUser;
            this.outputPassword         = outputPassword;
            this.outputInfo             = outputInfo;

            //Opens the two connections
            establishConnections();

            //this should be used to initiate a new instance of BlackScholes
            instance = new BlackScholes();
            // Needs instance from the previous line, as getSortedMethods reads the methods of
            // instance's class.
            sortedMethods = getSortedMethods();
        }
        catch (ClassNotFoundException ClassNote) {
            // The close is wrapped because inputConnection is still null when the first driver
            // class was not found; any exception from it is dropped so the driver error is the one
            // reported.
            try{inputConnection.close();}   catch(Exception e){}
            throw new BlackScholesJDBCException("Could not find driver. Nested exception is: " + ClassNote.toString());
        }
        catch (InstantiationException InstException) {
            // Class.newInstance throws this when the driver class is abstract, an interface or has
            // no nullary constructor.
            try{inputConnection.close();}   catch(Exception e){}
            throw new BlackScholesJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: " + InstException.toString());
        }
        catch(Throwable te){
            // Any other failure ends here, including SQLException from connect,
            // IllegalAccessException and Errors; each close has its own try so a null or failing
            // first close does not skip the second.
            try{inputConnection.close();}   catch(Exception e){}
            try{outputConnection.close();}   catch(Exception e){}
            throw new BlackScholesJDBCException("Error or exception caught while establishing JDBC connections with the BlackScholes class. Nested exception is: " +te.toString());
        }
    }
    /**
     * Use this constructor to initialize BlackScholes with one and only one JDBC connection,
     * used both for the input queries and the output statements.
     * @throws SQLException
     * @throws BlackScholesJDBCException
     */
    public BlackScholesJDBC(String  inputDriverName,
                            String  inputURL,
                            String  inputUser,
                            String  inputPassword,
                            Properties  inputInfo) throws SQLException, BlackScholesJDBCException{
        try {
            // False makes establishConnections open only the input connection and use it as output
            // too; the output fields are left null.
            separateConnections = false;
            this.inputDriverName        = inputDriverName;
            this.inputURL               = inputURL;
            this.inputUser              = inputUser;
            this.inputPassword          = inputPassword;
            this.inputInfo              = inputInfo;

            //Opens the single shared connection
            establishConnections();

            //this should be used to initiate a new instance of BlackScholes
            instance = new BlackScholes();
            // Same order as in the two-connection constructor: instance must exist before
            // getSortedMethods runs.
            sortedMethods = getSortedMethods();
        }
        catch (ClassNotFoundException ClassNote) {
            try{inputConnection.close();}   catch(Exception e){}
            throw new BlackScholesJDBCException("Could not find driver. Nested exception is: " + ClassNote.toString());
        }
        catch (InstantiationException InstException) {
            try{inputConnection.close();}   catch(Exception e){}
            throw new BlackScholesJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: " + InstException.toString());
        }

        catch(Throwable te){
            // Only one connection exists in this mode, so closing the input one is enough.
            try{inputConnection.close();}   catch(Exception e){}
            throw new BlackScholesJDBCException("Error or exception caught while establishing JDBC connections with the BlackScholes class. Nested exception is: " +te.toString());
        }
	    // Reached only when the try block completed, since every catch rethrows.
	    // establishConnections already made this same assignment; updates go through the
	    // connection the selects use.
	    this.outputConnection =this.inputConnection;
	}

	/**
	 * Use this method to gain access to a BlackScholes instance.
	 *
	 * @return  the BlackScholes instance the methods are invoked on.
	 */
	public BlackScholes instance() {
	    // Returns null after close().
	    return (BlackScholes)instance;
	}

	/**
	 * Use this method to destroy an instance of BlackScholes. The connections
	 * are closed and the reference to the instance is dropped.
	 */
	public void close() {
		try {
			// Each close has its own try so a failure on the input side does not stop the output
			// close. In shared mode both fields hold the same Connection, and closing an already
			// closed JDBC connection is a no-op.
			inputConnection.close();
		} catch (Exception e) {}

		try {
			outputConnection.close();
		} catch (Exception e) {}

	    // The connections are not reopened, so later calls fail as soon as they create a statement
	    // on a closed connection.
	    instance = null;
	}
    /**
     * Invokes methodName once with the parameters read from the rows of the select
     * statement input. Scalar parameters are read from the first row, one-dimensional
     * array parameters collect one column over all rows and a single two-dimensional
     * array parameter collects several columns over all rows.
     * @return the result of the invoked method
     * @throws SQLException
     * @throws BlackScholesJDBCException
     */
    public Object oneSelect(String methodName, String input) throws SQLException, BlackScholesJDBCException{
          // Both start null so the finally block can close whatever was opened; closing a null
          // reference throws NullPointerException, which the empty catch there swallows.
          Statement selectStatement = null;
          ResultSet inputData = null;
        try {
            //Selects input data and retrieves it
            Object rtObject = null;
            selectStatement = inputConnection.createStatement();
            inputData = selectStatement.executeQuery(input);
            // The column count drives the overload choice: a method qualifies only with at most
            // this many parameters, and a 2D array parameter absorbs the surplus columns.
            int columns = inputData.getMetaData().getColumnCount();
            int methodPos = -1;
            // sortedMethods is in descending parameter count, so walking from the end visits
            // same-named overloads from fewest to most parameters. Overloads without a 2D
            // parameter keep overwriting methodPos, so the largest that fits wins, but the first
            // overload with exactly one 2D parameter wins at once. Example: with 4 columns and
            // overloads f(double,double) and f(double,double[][]), either order of the tie ends on
            // f(double,double[][]).
            search: for (int i=sortedMethods.length;--i >= 0;) {
                //goes thru methods and finds the most restrictive one with matching #s of fields
                if (!sortedMethods[i].getName().equals(methodName)){
                    continue;
                } else {
                    // Counts only grow from here on, so no later same-named overload can fit
                    // either, which is why the loop stops instead of continuing.
                    if (sortedMethods[i].getParameterTypes().length>columns) {//if number of parameters larger than inputs, no way to match
                        break;
                    } else {
                        Class[] params = sortedMethods[i].getParameterTypes();
                        boolean found = false;
                        boolean possibleFound = false;
                        // possibleFound ends true only for exactly one 2D parameter. A second 2D
                        // parameter resets it and skips this overload.
                        for (int j = 0;j<params.length;j++) {//looks for 2D
                            // True for exactly two dimensions, such as double[][], but not for
                            // double[] or double[][][].
                            if (params[j].isArray() &&  params[j].getComponentType().isArray() && !params[j].getComponentType().getComponentType().isArray()) {
                                if (!possibleFound){
                                    possibleFound = true;
                                } else {
                                    possibleFound = false;
                                    continue search;
                                }
                            }
                        }
                        // One 2D parameter makes this overload the choice immediately, without
                        // looking at overloads with more parameters.
                        if (possibleFound && !found) {
                            methodPos = i;
                            break;
                        }
                        // Without a 2D parameter the choice is provisional; a later overload with
                        // more parameters that still fits replaces it.
                        methodPos = i;
                    }
                }
            }
            //good method found??
            if (methodPos < 0) {//if not
                // Fallback: the first name match in sorted order whose count fits, i.e. the one
                // with most parameters. Given the loop above, this only finds an overload the loop
                // skipped for having two 2D parameters, and the parameter scan below then rejects
                // it with an exception.
                for (int i=0;i<sortedMethods.length;i++) {
                    if (sortedMethods[i].getName().equals(methodName)  && sortedMethods[i].getParameterTypes().length<=columns){
                        methodPos = i;
                        break;
                    }
                }
            }
            if (methodPos >=0 ){
                Method method = sortedMethods[methodPos];
                Class[] params = method.getParameterTypes();
                int numParams = params.length;

                // Scalar parameters take their values from this first row only; later rows feed
                // only the array parameters.
                if (inputData.next()){//if query returns stuff
                    Object[] realParams = new Object[numParams];
                    // my2D is the index of the single 2D parameter or -1 if there is none;
                    // my2DLength is how many columns it spans.
                    int my2D = -1;
                    int my2DLength = -1;
                    Class my2DBase = null;

                    //need to make sure that we dont check the parameters each time for incoming stuff
                    int[] toPos = new int[numParams];
                    ArrayList goodPosition = new ArrayList();
                    // pos is the 0-based column a parameter starts at, and toPos stores it 1-based
                    // for the JDBC getters. Only a 2D parameter moves pos by more than one.
                    for (int i = 0, pos = 0; i < numParams; i++, pos++) {
                        toPos[i] = pos+1;
                        if (params[i].isArray()){
                            if (params[i].getComponentType().isArray()){
                                //2D array case, multiple columns
                                if (params[i].getComponentType().getComponentType().isArray()){
                                    //three or more dimensions
                                    throw new BlackScholesJDBCException("Parameter no. "
                                                                    + (i + 1)
                                                                    + " is an array of three or more dimensions. "
                                                                    + "This method will only work for methods with "
                                                                    + "up to two-dimension array parameters.");
                                } else {
                                    //alright, found a possible 2D array
                                    if (my2D >= 0) {
                                        throw new BlackScholesJDBCException("This method cannot handle methods with more than one "
                                                                        + "two-dimensional array parameters. Parameters no. "
                                                                        + (my2D + 1) + " and "
                                                                        + (i + 1) + " are both two-dimensional arrays.");
                                    } else {
                                        my2D = i;
                                        // The 2D parameter spans columns - numParams + 1 columns,
                                        // so every later parameter shifts by the surplus. Example:
                                        // 5 columns and parameters (double, double[][], double[])
                                        // give toPos 1, 2, 5; the 2D array covers columns 2 to 4
                                        // and my2DLength is 3. Without a 2D parameter, columns
                                        // beyond numParams are never read.
                                        pos += columns - numParams;
                                        my2DLength = columns - numParams + 1;
                                        // Element type of the inner arrays, e.g. double for
                                        // double[][], used to convert each cell.
                                        my2DBase = params[i].getComponentType().getComponentType();
                                    }
                                }
                            } else { //1D case
                                // Indices of the one-dimensional array parameters; each collects
                                // one column over all rows.
                                goodPosition.add(new Integer(i));
                            }
                        }
                    }
                    int[] goodPos = new int[goodPosition.size()];
                    for (int i=0; i<goodPosition.size(); i++) {
                        goodPos[i] = ((Integer)goodPosition.get(i)).intValue();
                    }
                    for (int i = 0; i < goodPos.length; i++) {
                        // Growable buffers, because the row count is known only once the result
                        // set is exhausted; they become typed arrays after the last row.
                        realParams[goodPos[i]] = new ArrayList();
                    }
                    if (my2D >= 0) {
                        // An ArrayList[] with one list per column of the 2D span, list j
                        // collecting column toPos[my2D] + j. The ArrayList class is looked up once
                        // and kept in a static field.
                        realParams[my2D] = Array.newInstance(cachedArrayListClass == null ? (cachedArrayListClass = loadClass("java.util.ArrayList")) : cachedArrayListClass, my2DLength);
                        for (int i = my2DLength; --i >=0;) {
                            Array.set(realParams[my2D], i, new ArrayList());
                        }
                    }
                    int pos;
	                // Fills from the first row in ascending column order, since toPos increases
	                // with the parameter index.
	                for (int i=0;i<numParams;i++) {
	                    pos = toPos[i];
	                    if (params[i].isArray()) {
                            if (i == my2D) {//2D case
                                for (int j = 0; j < my2DLength; j++) {
                                    ((ArrayList)Array.get(realParams[my2D], j)).add(getByType(inputData, pos + j, my2DBase));
                                }
                            }
                            else{//1D case
                                ((ArrayList)realParams[i]).add(getByType(inputData, pos, params[i].getComponentType()));
                            }
                        } else{
		                    // For primitive and wrapper types getByType returns 0 or false for an
		                    // SQL NULL, so a null cell never reaches a primitive parameter as
		                    // null.
		                    realParams[i] = getByType(inputData, pos, params[i]);
		                }
                    }
                    boolean doAddCus;
                    // On every later row each array parameter grows by one element, so every list
                    // ends with as many entries as there are rows.
                    while (inputData.next()) {
                        // doAddCus records whether this row's 2D cells were read; it starts true
                        // when there is no 2D parameter, so no such cells are read.
                        doAddCus = false;
                        if (my2D < 0) {
                            doAddCus = true;
                        }
                        for (int i = 0;  i < goodPos.length; i++) {
                            int position = goodPos[i];
                            int cusPos = toPos[position];

                            // Reading the 2D cells just before the first 1D parameter that follows
                            // it keeps each row read in ascending column order, which the JDBC
                            // ResultSet contract advises for portability. Example: for (double[],
                            // double[][]) the 1D column is read first and the 2D cells after the
                            // loop; for (double[][], double[]) the 2D cells come first.
                            if (doAddCus == false && my2D < position){//if had not come to 2D before and we have just past 2D
                                for (int popo = 0; popo < my2DLength; popo++) {
                                    ((ArrayList)Array.get(realParams[my2D],popo)).add(getByType(inputData, toPos[my2D] + popo, my2DBase));
                                }
                                doAddCus = true;
                            }
                            ((ArrayList)realParams[position]).add(getByType(inputData, cusPos, params[position].getComponentType()));
                        }
                        // Covers the case where no 1D parameter follows the 2D one, including when
                        // there is no 1D parameter at all, so the 2D cells are still read once per
                        // row.
                        if (doAddCus == false){
                            int cusPos = toPos[my2D];
                            for (int popo = 0; popo < my2DLength; popo++) {
                                ((ArrayList) Array.get(realParams[my2D], popo)).add(getByType(inputData, cusPos + popo, my2DBase));
                            }
                            doAddCus = true;
                        }
                    }
                    // Converts each buffer to an array of the declared component type; Array.set
                    // unwraps boxed values into primitive arrays, e.g. Double into double[].
                    for (int i = 0; i < goodPos.length; i++) {
                        int goodPo = goodPos[i];
                        ArrayList prePara = (ArrayList)realParams[goodPo];
                        Object finalPara = Array.newInstance(params[goodPo].getComponentType(), prePara.size());
                        for (int po = prePara.size(); --po >= 0;) {
                            Array.set(finalPara,po,prePara.get(po));
                        }
                        realParams[goodPo] = finalPara;
                    }
                    if (my2D >= 0) {
                        //need right conversion for my2D's params[my2D].getComponentType()
                        Object finalPara = Array.newInstance(params[my2D].getComponentType(), my2DLength);
                        for (int popo = 0; popo < my2DLength; popo++) {
                            ArrayList prePara = (ArrayList)Array.get(realParams[my2D],popo);
                            Object finalPre = Array.newInstance(params[my2D].getComponentType().getComponentType(), prePara.size());
                            for (int Prepo = prePara.size(); --Prepo >= 0;) {
                                Array.set(finalPre, Prepo, prePara.get(Prepo));
                            }
                            Array.set(finalPara, popo, finalPre);
                        }
                        realParams[my2D] = finalPara;
                    }
	                try {
	                    // Reflection unboxes wrappers for primitive parameters; a primitive return
	                    // value comes back boxed and a void method yields null.
	                    rtObject = method.invoke(instance, realParams);
	                } catch (Exception ee) {
	                    // Reflective access errors, argument mismatches and the wrapper around any
	                    // exception thrown by the method all end here, kept only as text in the
	                    // new exception.
	                    throw new BlackScholesJDBCException("Method " + methodName + " threw the following exception: "
	                                                    + ee.toString());
	                }
                    realParams = null;
	                return rtObject;
	            } else {//no rows
	                // An empty result set is rejected whatever the parameter types are.
	                throw new BlackScholesJDBCException("The select statement didn't return any entries.");
	            }
            } else {//no matching method
	            // Also reached when every same-named overload needs more parameters than the
	            // select has columns.
	            throw new BlackScholesJDBCException("Method " + methodName + " of "
                                                + columns + " or less than " + columns
                                                + " parameters could not be found.");
	        }
        } finally {
            // Closing the statement also closes its result set under JDBC, and the separate result
            // set close is then a no-op; both are guarded against nulls left by an early failure.
            try{selectStatement .close();}catch(Exception e){}
            try{inputData.close();}catch(Exception e){}
        }
    }

    //Same parameter gathering as oneSelect(methodName, input), but the result of the
    //single invocation is written through the update statement of the output connection
    public void oneSelect(String methodName, String selectStatement, String updateStatement) throws SQLException, BlackScholesJDBCException {

          Statement selectStat = null;
          ResultSet inputData = null;
          PreparedStatement updateStat = null;
        try {
            //Selects input data and retrieves it
            Object rtObject = null;
            selectStat = inputConnection.createStatement();
            inputData = selectStat.executeQuery(selectStatement);
            int columns = inputData.getMetaData().getColumnCount();
            int methodPos = -1;
            search: for (int i=sortedMethods.length;--i >= 0;) {
                if (!sortedMethods[i].getName().equals(methodName)){
                    continue;
                } else {
                    if (sortedMethods[i].getParameterTypes().length>columns) {
                        break;
                    } else {
                        Class[] params = sortedMethods[i].getParameterTypes();
                        boolean found = false;
                        boolean possibleFound = false;
                        for (int j = 0;j<params.length;j++) {
                            //is double array and is not triple array
                            if (params[j].isArray() &&  params[j].getComponentType().isArray() && !params[j].getComponentType().getComponentType().isArray()) {
                                if (!possibleFound){
                                    possibleFound = true;
                                } else {
                                    possibleFound = false;
                                    continue search;
                                }
                            }
                        }
                        if (possibleFound && !found) {
                            methodPos = i;
                            break;
                        }
                        methodPos = i;
                    }
                }
            }
            if (methodPos < 0) {
                for (int i=0;i<sortedMethods.length;i++) {
                    if (sortedMethods[i].getName().equals(methodName)  && sortedMethods[i].getParameterTypes().length<=columns){
                        methodPos = i;
                        break;
                    }
                }
            }
            if (methodPos >= 0 ){
                // The update is prepared only after an overload is found, on the output
                // connection, which in shared mode is the connection still holding the open
                // select.
                updateStat = outputConnection.prepareStatement(updateStatement);
                int index = 0;
                int columnsNeeded;
                try{
                    // Number of '?' markers the result must fill; it decides how
                    // setOutputQueryParameters spreads the result.
                    columnsNeeded = updateStat.getParameterMetaData().getParameterCount();
                } catch(Exception e){
                    // Fallback when the parameter metadata call throws.
                    // With the text padded by spaces and delimiters returned as tokens, n '?'
                    // marks give 2n+1 tokens. For example, " a ? b ? c " gives 5 tokens and 5 / 2
                    // = 2 parameters. Every '?' is counted, including any inside quoted text.
                    columnsNeeded = new StringTokenizer(" " + updateStatement + " ", "?", true).countTokens() / 2;
                }
                Method method = sortedMethods[methodPos];
                Class[] params = method.getParameterTypes();
                int numParams = params.length;

                // As in the single-result oneSelect, the first row supplies the scalar parameters
                // and starts every array buffer.
                if (inputData.next()){
                    Object[] realParams = new Object[numParams];
                    int my2D = -1;
                    int my2DLength = -1;
                    Class my2DBase = null;

                    int[] toPos = new int[numParams];
                    ArrayList goodPosition = new ArrayList();
                    for (int i = 0, pos = 0; i < numParams; i++, pos++) {
                        toPos[i] = pos+1;
                        if (params[i].isArray()){
                            if (params[i].getComponentType().isArray()){
                                //begin 2D array case, multiple columns
                                if (params[i].getComponentType().getComponentType().isArray()){
                                    //three or more dimensions
                                    throw new BlackScholesJDBCException("Parameter no. "
                                                                        + (i + 1)
                                                                        + " is an array of three or more dimensions. "
                                                                        + "This method will only work for methods with "
                                                                        + "up to two-dimension array parameters.");
                                } else {
                                    if (my2D >= 0) {
                                        throw new BlackScholesJDBCException("This method cannot handle methods with more than one "
                                                                            + "two-dimensional array parameters. Parameters no. "
                                                                            + (my2D + 1) + " and "
                                                                            + (i + 1) + " are both two-dimensional arrays.");
                                    } else {
                                        my2D = i;
                                        // Same column shift as in the other oneSelect: the 2D
                                        // parameter spans the surplus columns and later parameters
                                        // move right.
                                        pos += columns - numParams;
                                        my2DLength = columns - numParams + 1;
                                        my2DBase = params[i].getComponentType().getComponentType();
                                    }
                                }
                            } else { //1D case
                                goodPosition.add(new Integer(i));
                            }
                        }
                    }
                    int[] goodPos = new int[goodPosition.size()];
                    for (int i=0; i<goodPosition.size(); i++) {
                        goodPos[i] = ((Integer)goodPosition.get(i)).intValue();
                    }
                    for (int i = 0; i < goodPos.length; i++) {
                        realParams[goodPos[i]] = new ArrayList();
                    }
                    if (my2D >= 0) {
                        realParams[my2D] = Array.newInstance(cachedArrayListClass == null ? (cachedArrayListClass = loadClass("java.util.ArrayList")) : cachedArrayListClass, my2DLength);
                        for (int i = my2DLength; --i >=0;) {
                            Array.set(realParams[my2D], i, new ArrayList());
                        }
                    }
                    int pos;
	                for (int i=0;i<numParams;i++) {
	                    pos = toPos[i];
	                    if (params[i].isArray()) {
                            if (i == my2D) {//2D case
                                for (int j = 0; j < my2DLength; j++) {
                                    ((ArrayList)Array.get(realParams[my2D], j)).add(getByType(inputData, pos + j, my2DBase));
                                }
                            }
                            else{//1D case
                                ((ArrayList)realParams[i]).add(getByType(inputData, pos, params[i].getComponentType()));
                            }
                        } else{
		                    realParams[i] = getByType(inputData, pos, params[i]);
		                }
                    }
                    boolean doAddCus;
                    while (inputData.next()) {
                        doAddCus = false;
                        if (my2D < 0) {
                            doAddCus = true;
                        }
                        for (int i = 0;  i < goodPos.length; i++) {
                            int position = goodPos[i];
                            int cusPos = toPos[position];
                            // As in the other oneSelect, the 2D cells are read before the first 1D
                            // column that follows them, keeping each row read left to right.
                            if (doAddCus == false && my2D < position){
                                for (int popo = 0; popo < my2DLength; popo++) {
                                    ((ArrayList)Array.get(realParams[my2D],popo)).add(getByType(inputData, toPos[my2D] + popo, my2DBase));
                                }
                                doAddCus = true;
                            }
                            ((ArrayList)realParams[position]).add(getByType(inputData, cusPos, params[position].getComponentType()));
                        }
                        if (doAddCus == false){
                            int cusPos = toPos[my2D];
                            for (int popo = 0; popo < my2DLength; popo++) {
                                ((ArrayList) Array.get(realParams[my2D], popo)).add(getByType(inputData, cusPos + popo, my2DBase));
                            }
                            doAddCus = true;
                        }
                    }

                    for (int i = 0; i < goodPos.length; i++) {
                        int goodPo = goodPos[i];
                        ArrayList prePara = (ArrayList)realParams[goodPo];
                        Object finalPara = Array.newInstance(params[goodPo].getComponentType(), prePara.size());
                        for (int po = prePara.size(); --po >= 0;) {
                            Array.set(finalPara,po,prePara.get(po));
                        }
                        realParams[goodPo] = finalPara;
                    }
                    // Builds the [column][row] array for the 2D parameter, one inner array per
                    // spanned column.
                    if (my2D >= 0) {
                        //need right conversion for my2D's params[my2D].getComponentType()
                        Object finalPara = Array.newInstance(params[my2D].getComponentType(), my2DLength);
                        for (int popo = 0; popo < my2DLength; popo++) {
                            ArrayList prePara = (ArrayList)Array.get(realParams[my2D],popo);
                            Object finalPre = Array.newInstance(params[my2D].getComponentType().getComponentType(), prePara.size());
                            for (int Prepo = prePara.size(); --Prepo >= 0;) {
                                Array.set(finalPre, Prepo, prePara.get(Prepo));
                            }
                            Array.set(finalPara, popo, finalPre);
                        }
                        realParams[my2D] = finalPara;
                    }
                    try{
                      rtObject = method.invoke(instance, realParams);
                    } catch(Exception ee){
                        throw new BlackScholesJDBCException("Method " + methodName + " threw the following exception: " + ee.toString());
                    }
                    realParams = null;
                // Adds exactly one batch entry for the single invocation. No commit is issued, so
                // whether the write persists follows the output connection's auto-commit setting,
                // which JDBC turns on by default.
                setOutputQueryParameters(updateStat, columnsNeeded, rtObject);
                updateStat.executeBatch();
                // Closed again in finally; the repeated close is a no-op.
                updateStat.close();
            } else {
                // Thrown when the select returned no rows; the prepared update is then closed
                // without being executed.
                throw new BlackScholesJDBCException("The select statement didn't return any entries.");
            }
        } else {
	        // Also reached when every same-named overload needs more parameters than the select
	        // has columns.
	        throw new BlackScholesJDBCException("Method " + methodName + " of "
                                                + columns + " or less than " + columns
                                                + " parameters could not be found.");
	    }
        } finally {
            try{selectStat.close();}catch(Exception e){}
            try{inputData.close();}catch(Exception e){}
            // A null updateStat, when no overload was found, ends in a swallowed
            // NullPointerException.
            try{updateStat.close();}catch(Exception e){}
        }
    }


    //invokes the method once for every row of the input query, the columns in order
    //being the parameters; all results are written through updateStatement as one batch
    public void call(String methodName, String selectStatement, String updateStatement) throws SQLException, BlackScholesJDBCException{
        Object rtObject = null;
        // Created outside the try, so a failure here propagates directly with nothing to close.
        Statement selectStat = inputConnection.createStatement();
        ResultSet inputData = null;
        PreparedStatement updateStat = null;
        try {
        inputData = selectStat.executeQuery(selectStatement);
        int columns = inputData.getMetaData().getColumnCount();
        int methodPos = -1;
        // Takes the first same-named method in descending count, i.e. the overload with the most
        // parameters not above the column count. There is no 2D folding here; an array parameter
        // must come from an SQL ARRAY column.
        for (int i=0;i<sortedMethods.length;i++) {
            if (sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length<=columns){
                methodPos = i;
                break;
            }
        }
        if (methodPos != -1){
            updateStat = outputConnection.prepareStatement(updateStatement);
            int index = 1;
            int columnsNeeded;
            try{
                columnsNeeded = updateStat.getParameterMetaData().getParameterCount();
            } catch(Exception e){
                // Same '?' counting fallback as in oneSelect.
                columnsNeeded = new StringTokenizer(" " + updateStatement + " ", "?", true).countTokens() / 2;
            }
            Method method = sortedMethods[methodPos];
            Class[] params = method.getParameterTypes();
            int numParams = params.length;
            Object[] realParams;
            // One invocation and one batch entry per row; the batch runs only after the loop, so a
            // failure on any row leaves the whole batch unexecuted.
            while (inputData.next()){
                realParams = new Object[numParams];
                rtObject = null;
                for (int i =0; i < numParams; i++) {//uses a simple in order to assign parameter types
                    // Parameter i reads column i + 1; columns beyond numParams are ignored.
                    realParams[i] = getByType(inputData, i + 1, params[i]);
                }
                try{
                    rtObject = method.invoke(instance, realParams);
                } catch(Exception ee){
                    // getRow gives the 1-based number of the row whose invocation failed.
                    throw new BlackScholesJDBCException("Method "
                                                        + methodName
                                                        + " failed while invoking row "
                                                        + inputData.getRow()
                                                        + ". Nested exception is "
                                                        + ee.toString());
                }
                setOutputQueryParameters(updateStat, columnsNeeded, rtObject);
            }
            // Closing the select before running the batch also closes inputData; the repeat closes
            // in finally are then no-ops.
            selectStat.close();
            updateStat.executeBatch();
            updateStat.close();
        } else {
            throw new BlackScholesJDBCException("Method " + methodName + " of "
                                                + columns + " or less than " + columns
                                                + " parameters could not be found.");
        }
        } finally {
            try{selectStat.close();}catch(Exception e){}
            try{inputData.close();}catch(Exception e){}
            try{updateStat.close();}catch(Exception e){}
        }
    }

    //each row of trick holds an output parameter index (trick[i][0]) and an input
    //column index (trick[i][1]) whose value is copied directly into the output statement;
    //the remaining columns are the method parameters and the remaining output parameters
    //receive the method result
    public void call(String methodName, String selectStatement, String updateStatement, int[][] trick) throws SQLException, BlackScholesJDBCException {
        // A null trick means no copied columns, which is the plain per-row call.
        if (trick == null) {//pure model case
            this.call(methodName, selectStatement, updateStatement);
            return;
        }
        Object rtObject = null;
        Statement selectStat = inputConnection.createStatement();
        ResultSet inputData = null;
        PreparedStatement updateStat = null;
        try {
        inputData = selectStat.executeQuery(selectStatement);
        int columns = inputData.getMetaData().getColumnCount();
        // Starts from every 0-based column index and removes the ones trick copies through,
        // leaving the columns that feed the method in ascending order.
        Vector splitRows = new Vector();
        for (int i = 0; i < columns; i++) {
            splitRows.add(new Integer(i));
        }
        for (int i = 0; i < trick.length; i++) {
            // trick holds 1-based columns, hence the -1. Passing an Integer selects
            // Vector.remove(Object), which removes the matching value rather than the element at
            // that position; a column listed twice is removed once.
            splitRows.remove(new Integer(trick[i][1] - 1));
        }
        int inputColumns = splitRows.size();
        // inParam maps method parameter i to 0-based column inParam[i]. Example: 4 columns and
        // trick {{1, 2}} leave inParam {0, 2, 3}, so the parameters read columns 1, 3 and 4.
        int[] inParam = new int[inputColumns];
        for (int i = 0; i < inputColumns; i++) {
            inParam[i] = ((Integer)splitRows.get(i)).intValue();
        }

        int methodPos = -1;
        for (int i=0;i<sortedMethods.length;i++) {
            // The overload choice counts only the columns not used by trick.
            if (sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length<=inputColumns){
                methodPos = i;
                break;
            }
        }
        if (methodPos != -1){
            updateStat = outputConnection.prepareStatement(updateStatement);
            int index = 1;
            int columnsNeeded;
            try{
                columnsNeeded = updateStat.getParameterMetaData().getParameterCount();
            } catch(Exception e){
                columnsNeeded = new StringTokenizer(" " + updateStatement + " ", "?", true).countTokens() / 2;
            }

            // Repeats the removal for the update's markers, so outParam lists the 0-based markers
            // left for the result. Continuing the example, 3 markers minus marker 1 give outParam
            // {1, 2}: the result goes to markers 2 and 3 while marker 1 receives column 2.
            splitRows = new Vector();
            for (int i = 0; i < columnsNeeded; i++) {
                splitRows.add(new Integer(i));
            }
            for (int i = 0; i < trick.length; i++) {
                splitRows.remove(new Integer(trick[i][0] - 1));
            }
            // From here columnsNeeded counts only the result markers, so 0 means every marker is
            // filled from trick and the result is not written.
            columnsNeeded = splitRows.size();
            int[] outParam = new int[columnsNeeded];
            for (int i = 0; i < columnsNeeded; i++) {
                outParam[i] = ((Integer)splitRows.get(i)).intValue();
            }

            Method method = sortedMethods[methodPos];
            Class[] params = method.getParameterTypes();
            int numParams = params.length;
            Object[] realParams;
            while (inputData.next()){
                realParams = new Object[numParams];
                rtObject = null;
                for (int i =0; i < numParams; i++) {//uses a simple in order to assign parameter types
                    realParams[i] = getByType(inputData, inParam[i] + 1, params[i]);
                }
                try{
                    rtObject = method.invoke(instance, realParams);
                } catch(Exception ee){
                    throw new BlackScholesJDBCException("Method "
                                                        + methodName
                                                        + " failed while invoking row "
                                                        + inputData.getRow()
                                                        + ". Nested exception is "
                                                        + ee.toString());
                }
                // Same binding rules as setOutputQueryParameters, but through outParam instead of
                // the consecutive markers 1 to n.
                if (rtObject ==null){
                    for (int i = 0; i < columnsNeeded; i++) {
                        updateStat.setNull(outParam[i] + 1, Types.NULL);
                    }
                } else if (columnsNeeded > 1) {
                    if (rtObject.getClass().isArray()){
                        // A longer array is accepted; its extra elements are ignored.
                        if (Array.getLength(rtObject) < columnsNeeded){
                            throw new BlackScholesJDBCException("Result of method " + methodName
                                                            + " incompatible with output query on row "
                                                            + inputData.getRow()
                                                            + " (array length and number of parameters do not match: "
                                                            + Array.getLength(rtObject) + "<" + columnsNeeded + ")");
                        }
                        for (int i = 0; i < columnsNeeded; i++) {
                            updateStat.setObject(outParam[i] + 1, Array.get(rtObject, i));
                        }
                    } else {
                        throw new BlackScholesJDBCException("Output query has multiple IN values but method "
                                                        + methodName + " did not return an array on row "
                                                        + inputData.getRow());
                    }
                } else if (columnsNeeded == 1) {//normal case
                    // With one result marker the whole result, array or not, is bound to it.
                    updateStat.setObject(outParam[0] + 1, rtObject);
                }
                //stuff the tricky connections
                for (int i = 0; i < trick.length; i++) {
                    // Both indices are 1-based and used as given; the value goes through getObject
                    // and setObject, so its type is whatever the driver returns for that column.
                    updateStat.setObject(trick[i][0], inputData.getObject(trick[i][1]));
                }
                // One batch entry per input row, executed together after the loop.
                updateStat.addBatch();
            }
            selectStat.close();
            updateStat.executeBatch();
            updateStat.close();
        } else {
            throw new BlackScholesJDBCException("Method " + methodName + " of "
                                                + columns + " or less than " + columns
                                                + " parameters could not be found.");
        }
        } finally {
            try{selectStat.close();}catch(Exception e){}
            try{inputData.close();}catch(Exception e){}
            try{updateStat.close();}catch(Exception e){}
        }
    }

    //invokes the method once with the given arguments and writes the result
    //through updateStatement
    public void call(String methodName, Object[] inputArgs, String updateStatement) throws SQLException, BlackScholesJDBCException{
        Object rtObject = null;
        // Null counts as no arguments, so only a zero-parameter overload can match.
        if (inputArgs == null) {
            inputArgs = new Object[0];
        }
        int methodPos = -1;
        for (int i=0;i<sortedMethods.length;i++) {
            // Picks the overload with the most parameters not above the argument count; surplus
            // arguments are ignored.
            if (sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length<=inputArgs.length){
                methodPos = i;
                break;
            }
        }
        if (methodPos != -1){
            // Prepared outside the inner try, so a failure here propagates with nothing to close.
            PreparedStatement updateStat = outputConnection.prepareStatement(updateStatement);
            try {
            int index = 1;
            int columnsNeeded;
            try{
                columnsNeeded = updateStat.getParameterMetaData().getParameterCount();
            } catch(Exception e){
                columnsNeeded = new StringTokenizer(" "
                                                   + updateStatement
                                                   + " ", "?", true).countTokens() / 2;
            }
            Method method = sortedMethods[methodPos];
            Class[] params = method.getParameterTypes();
            Object[] realParams = null;
            rtObject = null;
            realParams = new Object[params.length];
            for (int i = 0; i < realParams.length; i++) {//simplest assignment process
                // Arguments are passed without conversion; reflection unboxes wrappers for
                // primitive parameters and rejects a type mismatch or a null for a primitive,
                // which surfaces through the catch below.
                realParams[i] = inputArgs[i];
            }
            try{
                rtObject = method.invoke(instance, realParams);
            } catch(Exception ee){
                throw new BlackScholesJDBCException("Method "
                                                    + methodName
                                                    + " failed. Nested exception is "
                                                    + ee.toString());
            }
            // Binds the single result and adds one batch entry, which the next line executes.
            setOutputQueryParameters(updateStat, columnsNeeded, rtObject);
            updateStat.executeBatch();
            updateStat.close();
            } finally {
                try{updateStat.close();}catch(Exception e){}
            }
        } else {
            // Unlike the select-based variants, the count in this message is the number of
            // arguments supplied.
            throw new BlackScholesJDBCException("Method " + methodName + " of "
                                                + inputArgs.length + " or less than " + inputArgs.length
                                                + " parameters could not be found.");
        }
    }

    //invokes the method once for every row of the input query, the columns in order
    //being the parameters, and returns the results
    public  Object[] call(String methodName, String selectStatement) throws SQLException, BlackScholesJDBCException{
        Object rtObject = null;
        Statement selectStat = inputConnection.createStatement();
        ResultSet inputData = null;
        try {
        inputData = selectStat.executeQuery(selectStatement);
        int columns = inputData.getMetaData().getColumnCount();
        int methodPos = -1;
        // Same choice as the per-row call: the same-named overload with the most parameters not
        // above the column count.
        for (int i=0;i<sortedMethods.length;i++) {
            if (sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length<=columns){
                methodPos = i;
                break;
            }
        }
        if (methodPos != -1){
            Vector returnValues = new Vector();
            Method method = sortedMethods[methodPos];
            Class[] params = method.getParameterTypes();
            int numParams = params.length;
            Object[] realParams;
            // Results are collected in row order, one element per row, null results included; an
            // empty select yields an empty array rather than an error.
            while (inputData.next()){
                realParams = new Object[numParams];
                rtObject = null;
                for (int i =0; i < numParams; i++) {//uses a simple in order to assign parameter types
                    realParams[i] = getByType(inputData, i + 1, params[i]);
                }
                try{
                    rtObject = method.invoke(instance, realParams);
                } catch(Exception ee){
                    throw new BlackScholesJDBCException("Method "
                                                        + methodName
                                                        + " failed while invoking row "
                                                        + inputData.getRow()
                                                        + ". Nested exception is "
                                                        + ee.toString());
                }
                returnValues.addElement(rtObject);
            }
            selectStat.close();
            // Primitive results appear boxed in the returned array.
            return returnValues.toArray();
        } else {
            throw new BlackScholesJDBCException("Method " + methodName + " of "
                                                + columns + " or less than " + columns
                                                + " parameters could not be found.");
        }
        } finally {
            try{selectStat.close();}catch(Exception e){}
            try{inputData.close();}catch(Exception e){}
        }
    }

    /**
     * Returns the declared methods of the BlackScholes instance, sorted by
     * descending number of parameters.
     * @return  array of java.lang.reflect.Method objects
     */
	private Method[] getSortedMethods(){
		// getDeclaredMethods returns the methods of every access level declared in BlackScholes
		// itself but none inherited, in no specified order.
		Method[] method = instance.getClass().getDeclaredMethods();

		//Sort by number of arguments, most arguments first
		Arrays.sort(method, new Comparator() {
			public int compare(Object o1, Object o2) {
				// Negating the difference sorts descending: counts 1, 3, 2 become 3, 2, 1.
				// Parameter counts are small, so the subtraction cannot overflow.
				return -(((Method) o1).getParameterTypes().length - ((Method) o2).getParameterTypes().length );
			}
		});
		return method;
	}


    //opens separate input and output connections, or a single connection shared by both
    private void establishConnections()throws
                                      ClassNotFoundException,
                                      SQLException,
                                      InstantiationException,
                                      IllegalAccessException,
                                      ExceptionInInitializerError,
                                      SecurityException{
        // The driver class is loaded and instantiated directly rather than through DriverManager,
        // so each URL must be one that driver accepts; Driver.connect returns null for a URL it
        // does not accept.
        if (separateConnections){
            Driver driver = null;
            // Class.newInstance needs an accessible nullary constructor; otherwise
            // InstantiationException or IllegalAccessException reaches the constructors' handlers.
            driver = (Driver)Class.forName(inputDriverName).newInstance();
            Properties info;
            if(inputInfo!=null){
              // The caller's Properties become the defaults of a new object, so the setProperty
              // calls below never change the caller's object; without one, the system properties
              // serve as defaults.
              info = new Properties(inputInfo);
            }else{
              info = new Properties(System.getProperties());
            }
            // user and password are set only when given; otherwise any value already present in
            // the defaults is what the driver sees.
            if (inputUser!=null) info.setProperty("user", inputUser);
            if (inputPassword!=null) info.setProperty("password", inputPassword);
            inputConnection = driver.connect(inputURL,info);
            // The output side repeats the same steps with its own driver and settings; the same
            // driver class may be named for both.
            driver = (Driver)Class.forName(outputDriverName).newInstance();
            if(outputInfo!=null){
              info = new Properties(outputInfo);
            }else{
                info = new Properties(System.getProperties());
            }
            if (outputUser!=null) info.setProperty("user", outputUser);
            if (outputPassword!=null) info.setProperty("password", outputPassword);
            outputConnection = driver.connect(outputURL, info);
        } else {
            Driver driver = null;
            driver = (Driver)Class.forName(inputDriverName).newInstance();
            Properties info;
            if(inputInfo!=null){
              info = new Properties(inputInfo);
            }else{
              info = new Properties(System.getProperties());
            }
            if (inputUser!=null) info.setProperty("user", inputUser);
            if (inputPassword!=null) info.setProperty("password", inputPassword);
            inputConnection = driver.connect(inputURL,info);
            // Shared mode: one connection serves both the selects and the updates.
            outputConnection = inputConnection;
        }
    }

    //taking into account array cases
    private Object getByType(ResultSet result, int parameter, Class type) throws SQLException {
        // Each branch accepts both the primitive and its wrapper class, whose Class object is
        // loaded by name on first use and kept in a static field. The JDBC getters return 0 or
        // false for SQL NULL, so these branches never return null, even for wrapper-typed
        // parameters.
        if (type == byte.class || type == (cachedByteClass == null ? (cachedByteClass = loadClass("java.lang.Byte")) : cachedByteClass)){
            return new Byte(result.getByte(parameter));
        } else if (type == short.class || type == (cachedShortClass == null ? (cachedShortClass = loadClass("java.lang.Short")) : cachedShortClass)) {
            return new Short(result.getShort(parameter));
        } else if (type == int.class || type == (cachedIntegerClass == null ? (cachedIntegerClass = loadClass("java.lang.Integer")) : cachedIntegerClass)) {
            return new Integer(result.getInt(parameter));
        } else if (type == long.class || type == (cachedLongClass == null ? (cachedLongClass = loadClass("java.lang.Long")) : cachedLongClass)) {
            return new Long(result.getLong(parameter));
        } else if (type == float.class || type == (cachedFloatClass == null ? (cachedFloatClass = loadClass("java.lang.Float")) : cachedFloatClass)) {
            return new Float(result.getFloat(parameter));
        } else if (type == double.class || type == (cachedDoubleClass == null ? (cachedDoubleClass = loadClass("java.lang.Double")) : cachedDoubleClass)) {
            return new Double(result.getDouble(parameter));
        } else if (type == boolean.class || type == (cachedBooleanClass == null ? (cachedBooleanClass = loadClass("java.lang.Boolean")) : cachedBooleanClass)) {
            return new Boolean(result.getBoolean(parameter));
        } else if (type == char.class || type == (cachedCharacterClass == null ? (cachedCharacterClass = loadClass("java.lang.Character")) : cachedCharacterClass)) {
            // char is read as an integer code and narrowed, so the column must hold the numeric
            // code, e.g. 65 becomes 'A'.
            return new Character((char) result.getInt(parameter));
        } else if (type.isArray()) {
            // An array type is read as an SQL ARRAY; getArray returns the driver's Java array, and
            // a NULL column gives null.
            java.sql.Array array = result.getArray(parameter);
            return array == null ? null : array.getArray();
        } else {
            // Any other type gets whatever object the driver maps the column to, with no
            // conversion, so a type mismatch shows up only when the method is invoked.
            return result.getObject(parameter);
        }
    }

    /**
     * Binds one result onto markers 1 to exactParams and adds exactly one batch entry; the caller
     * decides when the batch runs.
     */
    private void setOutputQueryParameters (PreparedStatement updateStat, int exactParams, Object rtObject) throws SQLException {
        // A null result, as from a void method, sets every marker to NULL.
        if (rtObject ==null) {
            for (int i = 1; i <= exactParams; i++) {
                updateStat.setNull(i, Types.NULL);
            }
        } else if (exactParams > 1) {
            if (rtObject.getClass().isArray()) {
                // Example: a result of length 3 with 2 markers binds elements 0 and 1 to markers 1
                // and 2 and ignores the third; a result of length 1 with 2 markers throws.
                if (Array.getLength(rtObject) < exactParams) {
                    throw new BlackScholesJDBCException("Array returned by method has fewer elements than the number of parameters" +
                                                    " in output statement ("
                                                    + Array.getLength(rtObject) + "<" + exactParams + ")");
                }
                for (int i = 0; i < exactParams; i++) {
                    updateStat.setObject(i + 1, Array.get(rtObject, i));
                }
            } else {
                throw new BlackScholesJDBCException("Output query has multiple parameters but method did not return an array");
            }
        } else if (exactParams==1){//default assignment
           // A single marker takes the whole result, even an array. With zero markers nothing is
           // bound, yet the batch entry is still added.
           updateStat.setObject(1, rtObject);
        }
        updateStat.addBatch();
    }

	/**
	 * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so it can be called
	 * inside the conditional expressions that fill the cache fields.
	 */
	static Class loadClass(String className) {
        try {
            return (Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Static Class caches, filled on first use through loadClass and shared by all instances; they
     * spare repeated Class.forName lookups in getByType and oneSelect.
     */
    static Class cachedArrayListClass;
    static Class cachedByteClass;
	static Class cachedShortClass;
	static Class cachedIntegerClass;
	static Class cachedLongClass;
	static Class cachedFloatClass;
	static Class cachedDoubleClass;
	static Class cachedBooleanClass;
	static Class cachedCharacterClass;

}
