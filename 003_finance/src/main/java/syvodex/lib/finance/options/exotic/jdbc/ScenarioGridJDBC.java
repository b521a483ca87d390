/*
 * Runs methods of a ScenarioGrid instance over database data. It opens JDBC connections by loading
 * driver classes by name, creates the ScenarioGrid, and caches its declared methods sorted by
 * descending parameter count. Each public entry point picks an overload by name and by how many
 * columns or values are available. It converts result set columns to the parameter types through
 * getByType and invokes the overload reflectively. Results go back to the caller or are bound into
 * an insert statement by setOutputQueryParameters and sent as one JDBC batch. The constructors
 * connect and create the instance before sorting, because getSortedMethods reads the instance's
 * class, and every later call uses the shared connections, instance and method list.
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

import syvodex.lib.finance.options.exotic.ScenarioGrid;

/**
 * Input and output may be two connections to different databases or one shared connection. Reads
 * always use inputConnection and writes always use outputConnection.
 */
public class ScenarioGridJDBC {

    private Connection inputConnection;
    private Connection outputConnection;
    /**
     * The wrapped ScenarioGrid, held as Object and cast by instance(). It is the target of every
     * reflective invoke, and close sets it to null.
     */
    private Object instance = null;
    /**
     * Chooses the branch in establishConnections: true opens a second connection from the output
     * settings, false reuses the input connection for output.
     */
    private boolean separateConnections = false;
    /**
     * Connection settings are kept in fields because establishConnections takes no arguments and
     * reads them from here. The output group stays null in single-connection mode.
     */
    private String inputDriverName;
    private String inputURL;
    private String inputUser;
    private String inputPassword;
    /**
     * Used as the defaults of a new Properties object, so the user and password entries set later
     * are not written into the caller's object.
     */
    private Properties inputInfo;
    private String outputDriverName;
    private String outputURL;
    private String outputUser;
    private String outputPassword;
    private Properties outputInfo;
    /**
     * Declared methods of the ScenarioGrid, ordered from most to fewest parameters by
     * getSortedMethods. Every method lookup scans this array.
     */
    private Method[] sortedMethods = null;

    /**
     * Opens separate input and output connections, then creates the ScenarioGrid. Any failure is
     * rethrown as ScenarioGridJDBCException after closing whatever was opened.
     */
    public ScenarioGridJDBC(String inputDriverName,
                            String inputURL,
                            String inputUser,
                            String inputPassword,
                            Properties inputInfo,
                            String outputDriverName,
                            String outputURL,
                            String outputUser,
                            String outputPassword,
                            Properties outputInfo)
        throws ScenarioGridJDBCException, SQLException {

        try {
            // Set before establishConnections runs, because it reads this flag to decide whether
            // to open a second connection.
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

            // Connects before the instance exists, so a connection failure skips creating the
            // ScenarioGrid.
            establishConnections();
            
            // create the wrapped instance & get method list
            instance = new ScenarioGrid();
            // Needs instance to be set already, since the method list is read from the instance's
            // class.
            sortedMethods = getSortedMethods();
        } catch (ClassNotFoundException e) {
            // Reached when a driver class cannot be loaded. The input connection is open only if
            // the output driver was the missing one; closing a null connection throws into the
            // ignored catch.
            try { inputConnection.close(); } catch (Exception inEx) { /* ignore */ }
            throw new ScenarioGridJDBCException("Could not find driver." +
                                                " Nested exception is: " + e.toString());
        } catch (InstantiationException e) {
            // this error probably means there was no zero-arg constructor
            try { inputConnection.close(); } catch (Exception inEx) { /* ignore */ }
            // newInstance throws this for a driver class it cannot instantiate. As in the branch
            // above, only the input connection can be open at this point.
            throw new ScenarioGridJDBCException("Instantiation Exception occured while initializing the driver." +
                                                " Driver doesn't implement zero-arg constructor?" +
                                                " Nested exception is: " + e.toString());
        } catch (Throwable e) {
            // Catches everything else, including SQLException from connect and errors, and wraps
            // it in ScenarioGridJDBCException. Both connections are closed because either may be
            // open.
            try { inputConnection.close(); } catch (Exception inEx) { /* ignore */ }
            try { outputConnection.close(); } catch (Exception outEx) { /* ignore */ }
            throw new ScenarioGridJDBCException("Error or exception caught while " +
                                                "establishing JDBC connections with the" +
                                                " ScenarioGrid class." +
                                                " Nested exception is: " + e.toString());
        }
    }

    /**
     * Single-connection form: one connection built from the input settings serves both reads and
     * writes.
     */
    public ScenarioGridJDBC(String inputDriverName,
                            String inputURL,
                            String inputUser,
                            String inputPassword,
                            Properties inputInfo)
        throws SQLException, ScenarioGridJDBCException {

        try {
            // false makes establishConnections reuse the input connection as the output
            // connection.
            separateConnections = false;
            
            this.inputDriverName = inputDriverName;
            this.inputURL = inputURL;
            this.inputUser = inputUser;
            this.inputPassword = inputPassword;
            this.inputInfo = inputInfo;

            establishConnections();
            
            // create the wrapped instance & get method list
            instance = new ScenarioGrid();
            sortedMethods = getSortedMethods();
        } catch (ClassNotFoundException e) {
            try { inputConnection.close(); } catch (Exception inEx) { /* ignore */ }
            throw new ScenarioGridJDBCException("Could not find driver." +
                                                " Nested exception is: " + e.toString());
        } catch (InstantiationException e) {
            // this error probably means there was no zero-arg constructor
            try { inputConnection.close(); } catch (Exception inEx) { /* ignore */ }
            throw new ScenarioGridJDBCException("Instantiation Exception occured while initializing the driver." +
                                                " Driver doesn't implement zero-arg constructor?" +
                                                " Nested exception is: " + e.toString());
        } catch (Throwable e) {
            // Only one connection exists in this mode, so closing the input connection is enough.
            try { inputConnection.close(); } catch (Exception inEx) { /* ignore */ }
            throw new ScenarioGridJDBCException("Error or exception caught while " +
                                                "establishing JDBC connections with the" +
                                                " ScenarioGrid class." +
                                                " Nested exception is: " + e.toString());
        }

        // Runs only when the try block completed, since every catch rethrows. establishConnections
        // already made the same assignment, so both fields refer to one connection.
        outputConnection = inputConnection;
    }

    /**
     * Returns the wrapped ScenarioGrid so callers can set it up or read it directly. After close
     * it returns null.
     */
    public ScenarioGrid instance() {
        return ((ScenarioGrid) instance);
    }

    
    /**
     * Each connection is closed in its own try, so a failure on one does not stop the other. In
     * single-connection mode the same connection is closed twice, and JDBC treats closing a closed
     * connection as a no-op.
     */
    public void close() {
        try { inputConnection.close(); } catch (Exception inEx) { /* ignore */ }
        try { outputConnection.close(); } catch (Exception outEx) { /* ignore */ }

        // After this, later reflective calls have no target object. sortedMethods is kept.
        instance = null;
    }

    /**
     * Calls the method once with data from all rows of selectQuery and returns what the method
     * returns. Non-array parameters take the first row's value, one-dimensional array parameters
     * collect one element per row, and a single two-dimensional array parameter absorbs all
     * surplus columns.
     */
    public Object oneSelect(String methodName, String selectQuery)
                throws SQLException, ScenarioGridJDBCException {
        Object res = null;

        Statement inStmt = null;
        ResultSet rs = null;

        try {
            inStmt = inputConnection.createStatement();

            rs = inStmt.executeQuery(selectQuery);
            // The column count limits which overloads can be used and sets how many columns the
            // two-dimensional parameter spans.
            int rsColumns = rs.getMetaData().getColumnCount();

            // find the method to call, preferring one with exactly one 2D array parameter
            int methodCall = -1;
            // Walking from the end of the descending list visits overloads in ascending parameter
            // count. The first overload with exactly one 2D parameter wins; without one,
            // methodCall ends on the largest fitting overload with no 2D parameter. Example: with
            // overloads f(double) and f(double[][], double) and 4 columns, the second is picked.
            search: for(int currMethod = sortedMethods.length; --currMethod >= 0;) {
                if(sortedMethods[currMethod].getName().equals(methodName)) {
                    // methods are visited in ascending parameter count
                    if(sortedMethods[currMethod].getParameterTypes().length > rsColumns)
                        break;

                    // Tracks this overload's 2D parameters: false for none, true for exactly one.
                    boolean single2D = false;
                    Class[] classes = sortedMethods[currMethod].getParameterTypes();
                    for(int i = 0; i < classes.length; i++) {
                        // A parameter counts as two-dimensional when it is an array of arrays
                        // whose elements are not arrays. Deeper arrays are left to the check in
                        // the mapping step.
                        if(classes[i].isArray() &&
                            classes[i].getComponentType().isArray() &&
                            ! classes[i].getComponentType().getComponentType().isArray()) {
                            // A second 2D parameter makes the method unusable, so it is skipped
                            // and an earlier usable match is kept.
                            if(! single2D)
                                single2D = true;
                            else {
                                single2D = false;
                                continue search;
                            }
                        }
                    }

                    // Recorded even with no 2D parameter, so a later, larger overload can still
                    // replace it.
                    methodCall = currMethod;

                    if(single2D) {
                        // break out of the loop
                        break;
                    }
                }
            }

            // look for 'acceptable' match if none found
            if(methodCall < 0) {
                // Reached when no fitting overload passed the 2D check. It takes the fitting
                // overload with the most parameters, and the mapping step below decides whether
                // its parameters can be filled.
                for(int currMethod = 0; currMethod < sortedMethods.length; currMethod++) {
                    if(sortedMethods[currMethod].getName().equals(methodName)) {
                        if(sortedMethods[currMethod].getParameterTypes().length <= rsColumns) {
                            methodCall = currMethod;

                            break;
                        }
                    }
                }
            }
            
            if(methodCall >= 0) {
                Method callMethod = sortedMethods[methodCall];
                Class[] params = callMethod.getParameterTypes();
                int arrayParams = params.length;

                // At least one row is required. The first row fixes the non-array parameters, so
                // later rows only extend the array parameters.
                if(rs.next()) {
                    // array2DIndex is the position of the 2D parameter, array2D the number of
                    // result columns it spans, and array2DClass the element type of its inner
                    // arrays.
                    int array2DIndex = -1;
                    int array2D = -1;
                    Class array2DClass = null;

                    // get parameter locations
                    int[] rsLocation = new int[arrayParams];
                    int currCol = 0;
                    ArrayList scalar = new ArrayList();

                    for(int i = 0; i < arrayParams; i++, currCol++) {
                        // Columns are assigned in parameter order, one each, starting at 1, and
                        // the 2D parameter takes a block of array2D columns. Without a 2D
                        // parameter, columns after the last parameter are ignored.
                        rsLocation[i] = currCol + 1;

                        if(params[i].isArray()) {
                            if(params[i].getComponentType().isArray()) {
                                if(params[i].getComponentType().getComponentType().isArray())
                                    throw new ScenarioGridJDBCException("Parameter no. "
                                                                        + (i + 1) + " is an array of three or more dimensions."
                                                                        + " This method will only work for methods with up to"
                                                                        + " two-dimension array parameters.");
                                else if(array2DIndex >= 0)
                                    throw new ScenarioGridJDBCException("This method cannot handle methods with more than"
                                                                        + " one two-dimensional array parameters."
                                                                        + " Parameters no. " + (array2DIndex + 1) + " and "
                                                                        + (i + 1) + " are both two-dimensional arrays.");

                                array2DIndex = i;

                                // Skips the surplus columns so the next parameters start after the
                                // block. Example: 5 columns and parameters (double, double[][],
                                // double[]) give parameter 0 column 1, parameter 1 columns 2 to 4
                                // (array2D = 5 - 3 + 1 = 3), and parameter 2 column 5.
                                currCol += (rsColumns - arrayParams);
                                array2D = (rsColumns - arrayParams) + 1;
                                array2DClass = params[i].getComponentType().getComponentType();
                            }
                            else
                                // single subscript array parameter
                                scalar.add(new Integer(i));
                        }
                    }

                    // Positions of the one-dimensional array parameters in ascending order, used
                    // when appending each later row.
                    int[] i1DIndex = new int[scalar.size()];
                    for(int i = 0; i < scalar.size(); i++)
                        i1DIndex[i] = ((Integer) scalar.get(i)).intValue();

                    // setup data structures
                    Object[] o = new Object[arrayParams];
                    // Each one-dimensional parameter first collects values in an ArrayList,
                    // because the row count is unknown until the result set is exhausted.
                    for(int i = 0; i < i1DIndex.length; i++)
                        o[i1DIndex[i]] = new ArrayList();
                    if(array2DIndex >= 0) {
                        // The 2D parameter starts as an ArrayList[] with one list per spanned
                        // column. The ArrayList class is cached in a static field on first use.
                        Object temp = Array.newInstance(((arrayListClass == null) ?
                                                            (arrayListClass = classForName("java.util.ArrayList")) : arrayListClass),
                                                        array2D);

                        for(int i = array2D; --i >= 0;)
                            Array.set(temp, i, new ArrayList());

                        o[array2DIndex] = temp;
                    }

                    // populate with first row
                    for(int i = 0; i < arrayParams; i++) {
                        int j = rsLocation[i];

                        if(params[i].isArray()) {
                            // Column j + k goes to list k, so each list holds one column of the
                            // block.
                            if(i == array2DIndex) {
                                for(int k = 0; k < array2D; k++)
                                    ((ArrayList) Array.get(o[i], k)).add(
                                                        getByType(rs, j + k, array2DClass));
                            }
                            else {
                                ((ArrayList) o[i]).add(
                                                        getByType(rs, j, params[i].getComponentType()));
                            }
                        }
                        else {
                            // Non-array parameters are read from the first row only and keep that
                            // value for the call.
                            o[i] = getByType(rs, j, params[i]);
                        }
                    }

                    // populate with rest of the rows
                    while(rs.next()) {
                        // True from the start when there is no 2D parameter, so nothing is added
                        // for it. Otherwise the 2D columns are added once per row.
                        boolean arrayAdded =
                            (array2DIndex >= 0 ? false : true);

                        for(int i = 0; i < i1DIndex.length; i++) {
                            int j = i1DIndex[i];
                            int jRs = rsLocation[j];

                            // Adds the 2D block just before the first one-dimensional parameter
                            // that follows it, so each row's columns are read in ascending order.
                            if((! arrayAdded) && (array2DIndex < j)) {
                                for(int k = 0; k < array2D; k++)
                                    ((ArrayList) Array.get(o[array2DIndex], k)).add(
                                                        getByType(rs, rsLocation[array2DIndex] + k, array2DClass));

                                arrayAdded = true;
                            }

                            ((ArrayList) o[j]).add(getByType(rs, jRs, params[j].getComponentType()));
                        }

                        // Covers a 2D parameter that comes after every one-dimensional parameter,
                        // or a method with no one-dimensional parameters at all.
                        if(! arrayAdded) {
                            int jRs = rsLocation[array2DIndex];
                            for(int k = 0; k < array2D; k++)
                                ((ArrayList) Array.get(o[array2DIndex], k)).add(
                                                    getByType(rs, jRs + k, array2DClass));
                        }
                    }

                    // Copies each list into an array of the parameter's component type. Array.set
                    // unwraps wrappers such as Double when that type is primitive.
                    for(int i = 0; i < i1DIndex.length; i++) {
                        int j = i1DIndex[i];

                        ArrayList arr = (ArrayList) o[j];
                        Object temp = Array.newInstance(params[j].getComponentType(),
                                                        arr.size());
                        for(int k = arr.size(); --k >= 0;)
                            Array.set(temp, k, arr.get(k));

                        o[j] = temp;
                    }
                    // Builds the 2D argument column by column: temp[c][r] is column c of the block
                    // at row r. The outer length is array2D and each inner length is the row
                    // count.
                    if(array2DIndex >= 0) {
                        Object temp = Array.newInstance(params[array2DIndex].getComponentType(),
                                                        array2D);
                        for(int j = 0; j < array2D; j++) {
                            ArrayList arr = (ArrayList) Array.get(o[array2DIndex], j);

                            Object temp2 =  Array.newInstance(params[array2DIndex].getComponentType().getComponentType(),
                                                                arr.size());
                            for(int k = arr.size(); --k >= 0;)
                                Array.set(temp2, k, arr.get(k));

                            Array.set(temp, j, temp2);
                        }

                        o[array2DIndex] = temp;
                    }

                    try {
                        // Passes o as the argument array. Any exception, including the wrapper for
                        // one thrown inside the method, is rethrown with only its toString text.
                        res = callMethod.invoke(instance, o);
                    } catch (Exception e) {
                        throw new ScenarioGridJDBCException("Method " + methodName
                                                            + " threw the following exception: " + e.toString());
                    }
                }
                else
                    throw new ScenarioGridJDBCException("The select statement didn't return any entries.");
            }
            else
                throw new ScenarioGridJDBCException("Method " + methodName
                                                    + " of " + rsColumns + " or less than " + rsColumns
                                                    + " parameters could not be found.");

        } finally {
            // The statement and result set are closed in separate tries. A null left by an early
            // failure, or a close error on one, then neither skips the other nor replaces the
            // exception already propagating.
            try { inStmt.close(); } catch (Exception e) { }
            try { rs.close(); } catch (Exception e) { }
        }
        
        return res;
    }

    /**
     * Builds arguments and chooses the overload exactly as the two-argument oneSelect does. The
     * single result is then bound into insertQuery and written as a one-row batch over the output
     * connection.
     */
    public void oneSelect(String methodName, String selectQuery, String insertQuery)
                throws SQLException, ScenarioGridJDBCException {
        Object res = null;

        Statement inStmt = null;
        PreparedStatement outStmt = null;
        ResultSet rs = null;

        try {
            inStmt = inputConnection.createStatement();

            rs = inStmt.executeQuery(selectQuery);
            int rsColumns = rs.getMetaData().getColumnCount();

            // find the method to call, preferring one with exactly one 2D array parameter
            int methodCall = -1;
            // Same choice as above: the fewest-parameter overload with exactly one 2D parameter,
            // otherwise the largest fitting overload without one.
            search: for(int currMethod = sortedMethods.length; --currMethod >= 0;) {
                if(sortedMethods[currMethod].getName().equals(methodName)) {
                    // methods are visited in ascending parameter count
                    if(sortedMethods[currMethod].getParameterTypes().length > rsColumns)
                        break;

                    boolean single2D = false;
                    Class[] classes = sortedMethods[currMethod].getParameterTypes();
                    for(int i = 0; i < classes.length; i++) {
                        if(classes[i].isArray() &&
                            classes[i].getComponentType().isArray() &&
                            ! classes[i].getComponentType().getComponentType().isArray()) {
                            if(! single2D)
                                single2D = true;
                            else {
                                single2D = false;
                                continue search;
                            }
                        }
                    }

                    methodCall = currMethod;

                    if(single2D) {
                        // break out of the loop
                        break;
                    }
                }
            }

            // look for 'acceptable' match if none found
            if(methodCall < 0) {
                for(int currMethod = 0; currMethod < sortedMethods.length; currMethod++) {
                    if(sortedMethods[currMethod].getName().equals(methodName)) {
                        if(sortedMethods[currMethod].getParameterTypes().length <= rsColumns) {
                            methodCall = currMethod;

                            break;
                        }
                    }
                }
            }
            
            if(methodCall >= 0) {
                // Prepared only after an overload is found, so a missing method leaves nothing
                // open on the output connection.
                outStmt = outputConnection.prepareStatement(insertQuery);

                int mdColumns = 0;
                try {
                    // The number of ? placeholders tells setOutputQueryParameters how many values
                    // to take from the result.
                    mdColumns = outStmt.getParameterMetaData().getParameterCount();
                } catch (Exception e) {
                    // Fallback when the driver cannot report parameter metadata. Padding with
                    // spaces puts text before the first ? and after the last, so n placeholders
                    // give 2n + 1 tokens and dividing by 2 yields n. Example: "insert into t
                    // values (?, ?)" yields 5 tokens, so 2.
                    mdColumns = (new StringTokenizer(" " + insertQuery + " ", "?", true)).countTokens() / 2;
                }

                Method callMethod = sortedMethods[methodCall];
                Class[] params = callMethod.getParameterTypes();
                int arrayParams = params.length;

                if(rs.next()) {
                    int array2DIndex = -1;
                    int array2D = -1;
                    Class array2DClass = null;

                    // get parameter locations
                    int[] rsLocation = new int[arrayParams];
                    int currCol = 0;
                    ArrayList scalar = new ArrayList();

                    // Same column mapping as in the two-argument form: one column per parameter,
                    // with the 2D parameter absorbing the surplus.
                    for(int i = 0; i < arrayParams; i++, currCol++) {
                        rsLocation[i] = currCol + 1;

                        if(params[i].isArray()) {
                            if(params[i].getComponentType().isArray()) {
                                if(params[i].getComponentType().getComponentType().isArray())
                                    throw new ScenarioGridJDBCException("Parameter no. "
                                                                        + (i + 1) + " is an array of three or more dimensions."
                                                                        + " This method will only work for methods with up to"
                                                                        + " two-dimension array parameters.");
                                else if(array2DIndex >= 0)
                                    throw new ScenarioGridJDBCException("This method cannot handle methods with more than"
                                                                        + " one two-dimensional array parameters."
                                                                        + " Parameters no. " + (array2DIndex + 1) + " and "
                                                                        + (i + 1) + " are both two-dimensional arrays.");

                                array2DIndex = i;

                                currCol += (rsColumns - arrayParams);
                                array2D = (rsColumns - arrayParams) + 1;
                                array2DClass = params[i].getComponentType().getComponentType();
                            }
                            else
                                // single subscript array parameter
                                scalar.add(new Integer(i));
                        }
                    }

                    int[] i1DIndex = new int[scalar.size()];
                    for(int i = 0; i < scalar.size(); i++)
                        i1DIndex[i] = ((Integer) scalar.get(i)).intValue();

                    // setup data structures
                    Object[] o = new Object[arrayParams];
                    for(int i = 0; i < i1DIndex.length; i++)
                        o[i1DIndex[i]] = new ArrayList();
                    if(array2DIndex >= 0) {
                        Object temp = Array.newInstance(((arrayListClass == null) ?
                                                            (arrayListClass = classForName("java.util.ArrayList")) : arrayListClass),
                                                        array2D);

                        for(int i = array2D; --i >= 0;)
                            Array.set(temp, i, new ArrayList());

                        o[array2DIndex] = temp;
                    }

                    // populate with first row
                    for(int i = 0; i < arrayParams; i++) {
                        int j = rsLocation[i];

                        if(params[i].isArray()) {
                            if(i == array2DIndex) {
                                for(int k = 0; k < array2D; k++)
                                    ((ArrayList) Array.get(o[i], k)).add(
                                                        getByType(rs, j + k, array2DClass));
                            }
                            else {
                                ((ArrayList) o[i]).add(
                                                        getByType(rs, j, params[i].getComponentType()));
                            }
                        }
                        else {
                            o[i] = getByType(rs, j, params[i]);
                        }
                    }

                    // populate with rest of the rows
                    while(rs.next()) {
                        boolean arrayAdded =
                            (array2DIndex >= 0 ? false : true);

                        for(int i = 0; i < i1DIndex.length; i++) {
                            int j = i1DIndex[i];
                            int jRs = rsLocation[j];

                            if((! arrayAdded) && (array2DIndex < j)) {
                                for(int k = 0; k < array2D; k++)
                                    ((ArrayList) Array.get(o[array2DIndex], k)).add(
                                                        getByType(rs, rsLocation[array2DIndex] + k, array2DClass));

                                arrayAdded = true;
                            }

                            ((ArrayList) o[j]).add(getByType(rs, jRs, params[j].getComponentType()));
                        }

                        if(! arrayAdded) {
                            int jRs = rsLocation[array2DIndex];
                            for(int k = 0; k < array2D; k++)
                                ((ArrayList) Array.get(o[array2DIndex], k)).add(
                                                    getByType(rs, jRs + k, array2DClass));
                        }
                    }

                    for(int i = 0; i < i1DIndex.length; i++) {
                        int j = i1DIndex[i];

                        ArrayList arr = (ArrayList) o[j];
                        Object temp = Array.newInstance(params[j].getComponentType(),
                                                        arr.size());
                        for(int k = arr.size(); --k >= 0;)
                            Array.set(temp, k, arr.get(k));

                        o[j] = temp;
                    }
                    if(array2DIndex >= 0) {
                        Object temp = Array.newInstance(params[array2DIndex].getComponentType(),
                                                        array2D);
                        for(int j = 0; j < array2D; j++) {
                            ArrayList arr = (ArrayList) Array.get(o[array2DIndex], j);

                            Object temp2 =  Array.newInstance(params[array2DIndex].getComponentType().getComponentType(),
                                                                arr.size());
                            for(int k = arr.size(); --k >= 0;)
                                Array.set(temp2, k, arr.get(k));

                            Array.set(temp, j, temp2);
                        }

                        o[array2DIndex] = temp;
                    }

                    try {
                        res = callMethod.invoke(instance, o);
                    } catch (Exception e) {
                        throw new ScenarioGridJDBCException("Method " + methodName
                                                            + " threw the following exception: " + e.toString());
                    }

                    // Adds exactly one batch row, binding nulls when the method returns null.
                    setOutputQueryParameters(outStmt, mdColumns, res);

                    // Nothing reaches the output database before this point, so an exception
                    // earlier leaves the batch unexecuted.
                    outStmt.executeBatch();
                    // outStmt is closed here, and the finally block closes it again on every path.
                    outStmt.close();
                }
                else
                    throw new ScenarioGridJDBCException("The select statement didn't return any entries.");
            }
            else
                throw new ScenarioGridJDBCException("Method " + methodName
                                                    + " of " + rsColumns + " or less than " + rsColumns
                                                    + " parameters could not be found.");

        } finally {
            // outStmt is still null when no overload was found, and the ignored catch absorbs
            // that.
            try { inStmt.close(); } catch (Exception e) { }
            try { outStmt.close(); } catch (Exception e) { }
            try { rs.close(); } catch (Exception e) { }
        }
    }

    /**
     * Invokes the method once per row of selectQuery and adds each result as one batch row of
     * insertQuery. All rows reach the output database in a single executeBatch after the last row.
     */
    public void call(String methodName, String selectQuery, String insertQuery)
        throws SQLException, ScenarioGridJDBCException {

        Statement inStmt = null;
        PreparedStatement outStmt = null;

        try {
        inStmt = inputConnection.createStatement();

        ResultSet inRs;

        inRs = inStmt.executeQuery(selectQuery);

        int rsColumns = inRs.getMetaData().getColumnCount();

        // Figure out which method we want to call
        // represented by its index
        int methodCall = -1;

        // The list is sorted by descending parameter count, so the first name match not above
        // rsColumns is the overload with the most parameters that fit. Example: with overloads of
        // 2 and 4 parameters and 3 columns, the 2-parameter one is selected.
        for(int currMethod = 0; currMethod < sortedMethods.length; currMethod++) {
            if(sortedMethods[currMethod].getName().equals(methodName)) {
                if(sortedMethods[currMethod].getParameterTypes().length <= rsColumns) {
                    methodCall = currMethod;

                    break;
                }
            }
        }

        if(methodCall != -1) {
            outStmt = outputConnection.prepareStatement(insertQuery);

            int mdColumns = 0;
            try {
                mdColumns = outStmt.getParameterMetaData().getParameterCount();
            } catch (Exception e) {
                mdColumns = (new StringTokenizer(" " + insertQuery + " ", "?", true)).countTokens() / 2;
            }

            Method callMethod = sortedMethods[methodCall];
            Class[] params = callMethod.getParameterTypes();
            int arrayParams = params.length;

            while(inRs.next()) {
                Object[] o = new Object[arrayParams];
                Object retval = null;

                // Parameter i is read from column i + 1, and columns beyond the parameter count
                // are ignored.
                for(int currCol = 1; currCol <= arrayParams; currCol++) {
                    Class type = params[currCol - 1];

                    o[currCol - 1] = getByType(inRs, currCol, type);
                }

                try {
                    // A failure stops processing and reports the current row number. Rows already
                    // added to the batch are never executed, because executeBatch is not reached.
                    retval = callMethod.invoke(instance, o);
                } catch (Exception e) {
                    throw new ScenarioGridJDBCException("Method " + methodName
                                                        + " failed while invoking row " + inRs.getRow()
                                                        + ". Nested exception is " + e.toString());
                }

                setOutputQueryParameters(outStmt, mdColumns, retval);
            }

            // Closing the statement also closes inRs, which the finally block does not reference.
            inStmt.close();

            outStmt.executeBatch();
            outStmt.close();
        }
        else
            throw new ScenarioGridJDBCException("Method " + methodName
                                                + " of " + rsColumns + " or less than " + rsColumns
                                                + " parameters could not be found.");
        } finally {
            try { inStmt.close(); } catch (Exception e) { }
            try { outStmt.close(); } catch (Exception e) { }
        }
    }

    /**
     * Works like the three-argument call, but some insert parameters are copied straight from
     * select columns instead of coming from the method. Each outSkipIndex entry is {insert
     * parameter, select column}, both 1-based. Those select columns are withheld from the method
     * and those insert parameters from its result. A null outSkipIndex falls back to the plain
     * form.
     */
    public void call(String methodName, String selectQuery, String insertQuery, int[][] outSkipIndex)
        throws SQLException, ScenarioGridJDBCException {
        if (outSkipIndex == null) {
            call(methodName, selectQuery, insertQuery);

            return;
        }

        Statement inStmt = null;
        PreparedStatement outStmt = null;

        try {
        inStmt = inputConnection.createStatement();

        ResultSet inRs;

        inRs = inStmt.executeQuery(selectQuery);

        int rsColumns = inRs.getMetaData().getColumnCount();
        // Builds the 0-based list of select columns left for the method once the skipped ones are
        // removed.
        Vector allColumns = new Vector();
        for(int i = 0; i < rsColumns; i++)
            allColumns.add(new Integer(i));
        for(int i = 0; i < outSkipIndex.length; i++)
            allColumns.remove(new Integer(outSkipIndex[i][1] - 1));
        int vectorSize = allColumns.size();
        int[] allIntCols = new int[vectorSize];
        for(int i = 0; i < vectorSize; i++)
            allIntCols[i] = ((Integer) allColumns.get(i)).intValue();

        // Figure out which method we want to call
        // represented by its index
        int methodCall = -1;

        for(int currMethod = 0; currMethod < sortedMethods.length; currMethod++) {
            if(sortedMethods[currMethod].getName().equals(methodName)) {
                // Overloads are matched against the columns left after skipping, not against the
                // full column count.
                if(sortedMethods[currMethod].getParameterTypes().length <= vectorSize) {
                    methodCall = currMethod;

                    break;
                }
            }
        }

        if(methodCall != -1) {
            outStmt = outputConnection.prepareStatement(insertQuery);

            int mdColumns = 0;
            try {
                mdColumns = outStmt.getParameterMetaData().getParameterCount();
            } catch (Exception e) {
                mdColumns = (new StringTokenizer(" " + insertQuery + " ", "?", true)).countTokens() / 2;
            }

            // The same filtering applied to insert parameters: allIntColsMD lists, 0-based, the
            // placeholders that receive the method's result. Example: select (id, spot, vol), an
            // insert with 2 placeholders and outSkipIndex {{1, 1}} give the method spot and vol,
            // send its result to placeholder 2 and copy id into placeholder 1.
            allColumns = new Vector();
            for(int i = 0; i < mdColumns; i++)
                allColumns.add(new Integer(i));
            for(int i = 0; i < outSkipIndex.length; i++)
                allColumns.remove(new Integer(outSkipIndex[i][0] - 1));
            // vectorSize now counts result placeholders, replacing its earlier meaning of usable
            // select columns.
            vectorSize = allColumns.size();
            int[] allIntColsMD = new int[vectorSize];
            for(int i = 0; i < vectorSize; i++)
                allIntColsMD[i] = ((Integer) allColumns.get(i)).intValue();

            Method callMethod = sortedMethods[methodCall];
            Class[] params = callMethod.getParameterTypes();
            int arrayParams = params.length;

            while(inRs.next()) {
                Object[] o = new Object[arrayParams];
                Object retval = null;

                for(int currCol = 0; currCol < arrayParams; currCol++) {
                    Class type = params[currCol];

                    // Method parameter n takes the n-th remaining column. allIntCols holds 0-based
                    // indexes, hence the + 1.
                    o[currCol] = getByType(inRs, allIntCols[currCol] + 1, type);
                }

                try {
                    retval = callMethod.invoke(instance, o);
                } catch (Exception e) {
                    throw new ScenarioGridJDBCException("Method " + methodName
                                                        + " failed while invoking row " + inRs.getRow()
                                                        + ". Nested exception is " + e.toString());
                }

                // Mirrors setOutputQueryParameters but binds only the placeholders in allIntColsMD
                // and reports the row number on failure. When no such placeholders exist, the
                // result is not bound.
                if(retval == null) {
                    for(int currCol = 0; currCol < vectorSize; currCol++)
                        outStmt.setNull(allIntColsMD[currCol] + 1, Types.NULL);
                }
                else if(vectorSize > 1) {
                    if(! retval.getClass().isArray())
                        throw new ScenarioGridJDBCException("Output query has multiple IN values"
                                                            + " but method " + methodName
                                                            + " did not return an array on row " + inRs.getRow());
                    else {
                        int k = Array.getLength(retval);

                        // A longer array is accepted, and elements past vectorSize are ignored.
                        if(k < vectorSize)
                            throw new ScenarioGridJDBCException("Result of method " + methodName
                                                                + " incompatible with output query on row " + inRs.getRow()
                                                                + " (array length and number of parameters do not match: "
                                                                + k + "<" + vectorSize + ")");
                        else {
                            for(int currCol = 0; currCol < vectorSize; currCol++)
                                outStmt.setObject(allIntColsMD[currCol] + 1, Array.get(retval, currCol));
                        }
                    }
                }
                else if(vectorSize == 1)
                    outStmt.setObject(allIntColsMD[0] + 1, retval);

                // Skipped placeholders are set after the result ones and take the select column's
                // value through getObject, with no type conversion.
                for(int currCol = 0; currCol < outSkipIndex.length; currCol++)
                    outStmt.setObject(outSkipIndex[currCol][0], inRs.getObject(outSkipIndex[currCol][1]));

                // Added here directly, because this path does not go through
                // setOutputQueryParameters, which adds the batch row itself.
                outStmt.addBatch();
            }

            inStmt.close();

            outStmt.executeBatch();
            outStmt.close();
        }
        else
            throw new ScenarioGridJDBCException("Method " + methodName
                                                + " of " + rsColumns + " or less than " + rsColumns
                                                + " parameters could not be found.");
        } finally {
            try { inStmt.close(); } catch (Exception e) { }
            try { outStmt.close(); } catch (Exception e) { }
        }
    }

    /**
     * Invokes the method once with values supplied by the caller and writes the result as a
     * one-row batch. The values are passed as given, with no conversion through getByType.
     */
    public void call(String methodName, Object[] inParams, String insertQuery)
        throws SQLException, ScenarioGridJDBCException {

        PreparedStatement outStmt = null;

        // A null array is treated as no values, so only a zero-parameter overload can match.
        if(inParams == null) {
            inParams = new Object[] { };
        }

        // Figure out which method we want to call
        // represented by its index
        int methodCall = -1;

        for(int currMethod = 0; currMethod < sortedMethods.length; currMethod++) {
            if(sortedMethods[currMethod].getName().equals(methodName)) {
                // Picks the overload with the most parameters not above inParams.length. Surplus
                // values are ignored.
                if(sortedMethods[currMethod].getParameterTypes().length <= inParams.length) {
                    methodCall = currMethod;

                    break;
                }
            }
        }

        if(methodCall != -1) {
            // Prepared outside the try, so nothing needs closing if prepareStatement itself fails.
            outStmt = outputConnection.prepareStatement(insertQuery);
            try {

            int mdColumns = 0;
            try {
                mdColumns = outStmt.getParameterMetaData().getParameterCount();
            } catch (Exception e) {
                mdColumns = (new StringTokenizer(" " + insertQuery + " ", "?", true)).countTokens() / 2;
            }

            Method callMethod = sortedMethods[methodCall];
            Class[] params = callMethod.getParameterTypes();
            int arrayParams = params.length;

            Object[] o = new Object[arrayParams];
            Object retval = null;

            // Copies the first arrayParams values. Their runtime types must already suit the
            // parameters, or invoke fails.
            for(int currCol = 0; currCol < arrayParams; currCol++)
                o[currCol] = inParams[currCol];

            try {
                retval = callMethod.invoke(instance, o);
            } catch (Exception e) {
                throw new ScenarioGridJDBCException("Method " + methodName
                                                    + " failed. Nested exception is " + e.toString());
            }

            setOutputQueryParameters(outStmt, mdColumns, retval);

            outStmt.executeBatch();
            outStmt.close();
            } finally {
                try { outStmt.close(); } catch (Exception e) { }
            }
        }
        else
            throw new ScenarioGridJDBCException("Method " + methodName
                                                + " of " + inParams.length
                                                + " or less than " + inParams.length
                                                + " parameters could not be found.");
    }

    /**
     * Invokes the method once per row of selectQuery, reading parameters from the leading columns
     * as the three-argument call does. Results are returned in row order, and no output connection
     * is used.
     */
    public Object[] call(String methodName, String selectQuery)
        throws SQLException, ScenarioGridJDBCException {
        Statement inStmt = null;

        try {
        inStmt = inputConnection.createStatement();

        ResultSet inRs;

        inRs = inStmt.executeQuery(selectQuery);

        int rsColumns = inRs.getMetaData().getColumnCount();

        // Figure out which method we want to call
        // represented by its index
        int methodCall = -1;

        for(int currMethod = 0; currMethod < sortedMethods.length; currMethod++) {
            if(sortedMethods[currMethod].getName().equals(methodName)) {
                if(sortedMethods[currMethod].getParameterTypes().length <= rsColumns) {
                    methodCall = currMethod;

                    break;
                }
            }
        }

        if(methodCall != -1) {
            // Collects each row's result, nulls included, so the returned array has one entry per
            // row. An empty result set gives an empty array.
            Vector retVals = new Vector();

            Method callMethod = sortedMethods[methodCall];
            Class[] params = callMethod.getParameterTypes();
            int arrayParams = params.length;

            while(inRs.next()) {
                Object[] o = new Object[arrayParams];
                Object retval = null;

                for(int currCol = 1; currCol <= arrayParams; currCol++) {
                    Class type = params[currCol - 1];

                    o[currCol - 1] = getByType(inRs, currCol, type);
                }

                try {
                    retval = callMethod.invoke(instance, o);
                } catch (Exception e) {
                    throw new ScenarioGridJDBCException("Method " + methodName
                                                        + " failed while invoking row " + inRs.getRow()
                                                        + ". Nested exception is " + e.toString());
                }

                retVals.addElement(retval);
            }

            inStmt.close();

            // The statement was closed just above, which also closed inRs. Closing it again in the
            // finally block has no effect.
            return retVals.toArray();
        }
        else
            throw new ScenarioGridJDBCException("Method " + methodName
                                                + " of " + rsColumns + " or less than " + rsColumns
                                                + " parameters could not be found.");
        } finally {
            try { inStmt.close(); } catch (Exception e) { }
        }
    }

    /**
     * Returns the wrapped class's declared methods, excluding inherited ones, with more parameters
     * first. The comparator returns len(o2) - len(o1): lengths 1 and 3 give 2, which places the
     * 3-parameter method ahead. Overloads with equal counts keep the order getDeclaredMethods
     * gave, which is not specified.
     */
    private Method[] getSortedMethods() {
        Method[] methods = null;
        methods = instance.getClass().getDeclaredMethods();
        Arrays.sort(methods, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                return -((Method) o1).getParameterTypes().length +
                                        (((Method) o2).getParameterTypes().length);
                            }
                        });

        return methods;
    }
    
    /**
     * Loads each driver class by name, instantiates it and connects through Driver.connect
     * directly rather than through DriverManager.
     */
    private void establishConnections()
        throws ClassNotFoundException, SQLException, InstantiationException,
               IllegalAccessException, ExceptionInInitializerError, SecurityException {
        if (separateConnections) {
            Driver inDriver = null;
            inDriver = (Driver) Class.forName(inputDriverName).newInstance();
            Properties inProps;
            // The caller's Properties become the defaults of a fresh object. When none is given,
            // system properties serve as the defaults.
            if (inputInfo != null) {
                inProps = new Properties(inputInfo);
            }
            else {
                inProps = new Properties(System.getProperties());
            }
            // User and password are set only when given, and they override any values in the
            // defaults.
            if (inputUser!=null) inProps.setProperty("user", inputUser);
            if (inputPassword!=null) inProps.setProperty("password", inputPassword);
            inputConnection = inDriver.connect(inputURL, inProps);
            
            Driver outDriver = null;
            outDriver = (Driver) Class.forName(outputDriverName).newInstance();
            Properties outProps;
            if (outputInfo != null) {
                outProps = new Properties(outputInfo);
            }
            else {
                outProps = new Properties(System.getProperties());
            }
            if (outputUser!=null) outProps.setProperty("user", outputUser);
            if (outputPassword!=null) outProps.setProperty("password", outputPassword);
            outputConnection = outDriver.connect(outputURL, outProps);
        }
        else {
            Driver inDriver = null;
            inDriver = (Driver) Class.forName(inputDriverName).newInstance();
            Properties inProps;
            if (inputInfo != null) {
                inProps = new Properties(inputInfo);
            }
            else {
                inProps = new Properties(System.getProperties());
            }
            if (inputUser!=null) inProps.setProperty("user", inputUser);
            if (inputPassword!=null) inProps.setProperty("password", inputPassword);
            inputConnection = inDriver.connect(inputURL, inProps);
            
            // Single-connection mode: writes go through the same connection as reads.
            outputConnection = inputConnection;
        }
    }

    /**
     * Reads column col of the current row as the Java type a method parameter needs. Primitives
     * and their wrappers use the matching typed getter and are boxed, array types go through
     * java.sql.Array, and anything else uses getObject.
     */
    private Object getByType(ResultSet rs, int col, Class type) throws SQLException {
        Object res = null;

        // Wrapper classes are looked up once and cached in the static fields, and each primitive
        // and its wrapper use the same getter. For these primitive getters an SQL NULL comes back
        // as 0 or false, not null.
        if (type == byte.class || type == (byteClass == null ?
                    (byteClass = classForName("java.lang.Byte")) : byteClass)) {
            res = new Byte(rs.getByte(col));
        }
        else if (type == short.class || type == (shortClass == null ?
                    (shortClass = classForName("java.lang.Short")) : shortClass)) {
            res = new Short(rs.getShort(col));
        }
        else if (type == int.class || type == (integerClass == null ?
                    (integerClass = classForName("java.lang.Integer")) : integerClass)) {
            res = new Integer(rs.getInt(col));
        }
        else if (type == long.class || type == (longClass == null ?
                    (longClass = classForName("java.lang.Long")) : longClass)) {
            res = new Long(rs.getLong(col));
        }
        else if (type == float.class || type == (floatClass == null ?
                    (floatClass = classForName("java.lang.Float")) : floatClass)) {
            res = new Float(rs.getFloat(col));
        }
        else if (type == double.class || type == (doubleClass == null ?
                    (doubleClass = classForName("java.lang.Double")) : doubleClass)) {
            res = new Double(rs.getDouble(col));
        }
        else if (type == boolean.class || type == (booleanClass == null ?
                    (booleanClass = classForName("java.lang.Boolean")) : booleanClass)) {
            res = new Boolean(rs.getBoolean(col));
        }
        else if (type == char.class || type == (characterClass == null ?
                    (characterClass = classForName("java.lang.Character")) : characterClass)) {
            // A char parameter is read as an int and converted to a Character.
            res = new Character((char) rs.getInt(col));
        }
        else if (type.isArray()) {
            // SQL NULL gives null. Otherwise the driver's array object is returned as is, so its
            // element type depends on the driver.
            java.sql.Array a = rs.getArray(col);
            res = a == null ? null : a.getArray();
        }
        else
            res = rs.getObject(col);

        return res;
    }

    /**
     * Binds one method result to the first outCols placeholders and adds it as a batch row. A null
     * result sets every placeholder to SQL NULL, several placeholders take leading array elements
     * in order, and a single placeholder takes the whole result. Example: outCols 2 and a double[]
     * of length 3 bind elements 0 and 1, while length 1 throws.
     */
    private void setOutputQueryParameters(PreparedStatement outStmt,
                                          int outCols, Object res) throws SQLException {
        if(res == null) {
            for(int currCol = 1; currCol <= outCols; currCol++)
                outStmt.setNull(currCol, Types.NULL);
        }
        else if(outCols > 1) {
            // This method declares only SQLException, so ScenarioGridJDBCException is necessarily
            // an SQLException subtype or unchecked.
            if(! res.getClass().isArray())
                throw new ScenarioGridJDBCException("Output query has multiple parameters but"
                                                    + " method did not return an array");
            else {
                int k = Array.getLength(res);

                if(k < outCols)
                    throw new ScenarioGridJDBCException("Array returned by method has fewer elements than the number of"
                                                        + " parameters in output statement (" + k + "<" + outCols + ")");
                else {
                    for(int currCol = 0; currCol < outCols; currCol++)
                        outStmt.setObject(currCol + 1, Array.get(res, currCol));
                }
            }
        }
        else if(outCols == 1)
            outStmt.setObject(1, res);

        // With outCols 0 nothing is bound, but a batch row is still added.
        outStmt.addBatch();
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, which is unchecked, so the lookup
     * can sit inside the inline caching expressions.
     */
    static Class classForName(String name)
    { try { return (Class.forName(name)); }
      catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }

    /**
     * Lazily filled caches of the wrapper classes and ArrayList, set on first use by getByType and
     * oneSelect. They are static, so all instances share them.
     */
    static Class  booleanClass, characterClass, arrayListClass,
                  byteClass, shortClass, integerClass, longClass,
                  floatClass, doubleClass;

}//end of class ScenarioGridJDBC
