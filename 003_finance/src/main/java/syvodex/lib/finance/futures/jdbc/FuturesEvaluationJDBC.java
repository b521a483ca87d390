/*
 * Runs methods of a FuturesEvaluation object on values taken from SQL query results and,
 * optionally, writes their results out through a parameterized SQL statement. The constructors
 * store connection settings, open one or two JDBC connections through establishConnections, create
 * the target object and cache its declared methods sorted by descending parameter count. Each
 * public entry point looks a method up by name in that sorted array, so it picks the overload with
 * the most parameters that the column count or argument count can fill. Column values become
 * arguments through getByType, and the method is invoked by reflection. Results are either
 * returned, or bound by setOutputQueryParameters as batch entries on a prepared statement that is
 * then executed. close() closes the connections and clears the target object.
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

import syvodex.lib.finance.futures.FuturesEvaluation;

/**
 * Every public method reads the connection fields, instance and sortedMethods, which the
 * constructors fill before they return normally.
 */
public class FuturesEvaluationJDBC {
    /**
     * Select queries run on inputConnection and output statements are prepared on
     * outputConnection; in the single-connection form both fields hold the same Connection object.
     */
    private Connection inputConnection, outputConnection;
    /**
     * Declared as Object, cast back in instance(); it is the target of every Method.invoke call
     * and becomes null after close().
     */
    private Object instance = null;
    /**
     * Chooses which branch establishConnections takes, so each constructor sets it before calling
     * that method.
     */
    private boolean separateConnections = false;

    // Connection settings used by establishConnections().
    private String inputDriverName, inputURL, inputUser, inputPassword;
    /**
     * Used only as the defaults of a fresh Properties object in establishConnections, so the user
     * and password set there never change the caller's object.
     */
    private Properties inputInfo;
    /**
     * Read only when separateConnections is true; the single-connection constructor leaves these
     * fields null.
     */
    private String outputDriverName, outputURL, outputUser, outputPassword;
    private Properties outputInfo;
    /**
     * Declared methods of the target's class ordered from most to fewest parameters, so a forward
     * scan by name meets the widest fitting overload first.
     */
    private Method[] sortedMethods = null;

    /**
     * Class objects cached on first use through classForName and compared by identity in getByType
     * and in the two-dimensional argument setup.
     */
    static private Class arrayListClass, byteClass, shortClass, integerClass, longClass,
                   floatClass, doubleClass, booleanClass, characterClass;

    /**
     * Opens separate input and output connections, each with its own driver class, URL,
     * credentials and Properties, then creates the target object and its method table. Any failure
     * is rethrown as FuturesEvaluationJDBCException after an attempt to close the connections
     * opened so far.
     */
    public FuturesEvaluationJDBC(String inputDriverName, String inputURL,
                                          String inputUser, String inputPassword,
                                          java.util.Properties inputInfo,
                                          String outputDriverName, String outputURL,
                                          String outputUser, String outputPassword,
                                          java.util.Properties outputInfo)
            throws FuturesEvaluationJDBCException, java.sql.SQLException {
        try {
            // Must be set before establishConnections runs, because that method picks the
            // two-driver branch from this flag.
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
            // Connections are opened before the target is created, so driver and connection errors
            // are reported before any FuturesEvaluation exists.
            establishConnections();
            // Created before getSortedMethods, which reads instance.getClass().
            instance = new FuturesEvaluation();
            sortedMethods = getSortedMethods();
        } catch (ClassNotFoundException e) {
            // If the input driver class could not be loaded, inputConnection is still null; the
            // exception from close is absorbed by the empty catch.
            try { inputConnection.close(); } catch (Exception e2) { }
            throw new FuturesEvaluationJDBCException("Could not find driver. Nested exception is: " + e.toString());
        } catch (InstantiationException e2) {
            try { inputConnection.close(); } catch (Exception e3) { }
            // Raised by newInstance in establishConnections when the driver class cannot be
            // instantiated through a no-argument constructor.
            throw new FuturesEvaluationJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: " + e2.toString());
        } catch (Throwable t) {
            // Catch all possible Error and Exception sub-classes from the previous try block.
            try { inputConnection.close(); } catch (Exception e4) { }
            // This branch also tries the output connection, since the failure may come after the
            // input connection is open, for example from the output driver's connect.
            try { outputConnection.close(); } catch (Exception e5) { }
            // Throwable also catches Error subclasses such as ExceptionInInitializerError, which
            // establishConnections declares; only the toString text of the cause is kept in the
            // message.
            throw new FuturesEvaluationJDBCException("Error or exception caught while establishing JDBC connections with the FuturesEvaluation class. Nested exception is: " + t.toString());
        }
    }

    /**
     * Opens one connection and uses it for both select queries and output statements; the error
     * handling matches the two-connection constructor.
     */
    public FuturesEvaluationJDBC(String inputDriverName, String inputURL, String inputUser,
                                          String inputPassword, java.util.Properties inputInfo)
            throws java.sql.SQLException, FuturesEvaluationJDBCException {
        try {
            // False makes establishConnections take the single-connection branch, which ignores
            // the output fields.
            separateConnections = false;
            this.inputDriverName = inputDriverName;
            this.inputURL = inputURL;
            this.inputUser = inputUser;
            this.inputPassword = inputPassword;
            this.inputInfo = inputInfo;
            establishConnections();
            instance = new FuturesEvaluation();
            sortedMethods = getSortedMethods();
        } catch (ClassNotFoundException e) {
            try { inputConnection.close(); } catch (Exception e2) { }
            throw new FuturesEvaluationJDBCException("Could not find driver. Nested exception is: " + e.toString());
        } catch (InstantiationException e2) {
            try { inputConnection.close(); } catch (Exception e3) { }
            throw new FuturesEvaluationJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: " + e2.toString());
        } catch (Throwable t) {
            // Catch all possible Error and Exception sub-classes from the previous try block.
            try { inputConnection.close(); } catch (Exception e4) { }
            throw new FuturesEvaluationJDBCException("Error or exception caught while establishing JDBC connections with the FuturesEvaluation class. Nested exception is: " + t.toString());
        }
        // Reached only when the try block completed, because every catch throws; outputConnection
        // then holds the same connection as inputConnection.
        outputConnection = inputConnection;
    }

    /**
     * Gives callers direct access to the target object; it returns null after close().
     */
    public FuturesEvaluation instance() {
        return (FuturesEvaluation) instance;
    }

    /**
     * Each close is in its own try so a failure on the first does not skip the second; closing the
     * shared connection a second time in single-connection mode is absorbed the same way.
     */
    public void close() {
        try { inputConnection.close(); } catch (Exception e) { }
        try { outputConnection.close(); } catch (Exception e) { }
        // After this, reflective calls in the entry points receive a null target.
        instance = null;
    }

    /**
     * Runs selectQuery once and folds every returned row into one invocation: scalar parameters
     * come from the first row, each one-dimensional array parameter gets one element per row, and
     * at most one two-dimensional array parameter absorbs the surplus columns. The method's return
     * value is returned.
     */
    public Object oneSelect(String methodName, String selectQuery)
            throws java.sql.SQLException, FuturesEvaluationJDBCException {
        Object methodResult = null;
        Statement selectStatement = null;
        ResultSet selectResultSet = null;
        try {
            selectStatement = inputConnection.createStatement();
            selectResultSet = selectStatement.executeQuery(selectQuery);
            // The column count drives both the choice of overload and the column layout of the
            // arguments.
            int SELECT_QUERY_PARAMETER_COUNT = selectResultSet.getMetaData().getColumnCount();

            // Find the method to invoke...
            int methodFound = -1;
// Scans from the end of the array, which holds the fewest-parameter overloads. Each fitting
// candidate overwrites methodFound, so without a two-dimensional candidate the result is the
// lowest index, the widest fitting overload. The scan stops at the first candidate with exactly
// one two-dimensional array parameter. Example: with 3 columns and overloads
// f(double,double,double), f(double[]) and f(double[][]), the scan reaches the one-parameter
// overloads first and keeps f(double[][]).
search_for_methods:
            for (int i = sortedMethods.length; --i >= 0; ) {
                if (!sortedMethods[i].getName().equals(methodName)
                    || sortedMethods[i].getParameterTypes().length > SELECT_QUERY_PARAMETER_COUNT)
                    continue;
                Class[] parametersArray = sortedMethods[i].getParameterTypes();
                boolean found_two_dimension_array = false;
                for (int j = 0; j < parametersArray.length; j++) {
                    if (parametersArray[j].isArray()
                        && parametersArray[j].getComponentType().isArray()
                        && !parametersArray[j].getComponentType().getComponentType().isArray()) {
                        if (!found_two_dimension_array)
                            found_two_dimension_array = true;
                        else {
                            // A second two-dimensional array parameter clears the flag, so that
                            // overload is skipped and the scan goes on.
                            found_two_dimension_array = false;
                            continue search_for_methods;
                        }
                    }
                }
                methodFound = i;
                if (found_two_dimension_array)
                    break;
            }
            // Finds a method here only when every fitting overload with this name was skipped for
            // having two two-dimensional array parameters; the layout step below then throws for
            // that method.
            if (methodFound < 0)    // Couldn't find suitable method
                for (int i = 0; i < sortedMethods.length; i++)
                    if (sortedMethods[i].getName().equals(methodName)
                        && sortedMethods[i].getParameterTypes().length <= SELECT_QUERY_PARAMETER_COUNT) {
                        methodFound = i;
                        break;
                    }
            // A negative index means no overload with this name fits the column count, which is
            // reported at the end of the if.
            if (methodFound >= 0) {
                Method stockMarketMethod = sortedMethods[methodFound];
                Class[] stockMarketMethodParameterTypes = stockMarketMethod.getParameterTypes();
                int METHOD_PARAMETER_COUNT = stockMarketMethodParameterTypes.length;
                // The first row is consumed here; an empty result set ends in the "didn't return
                // any entries" exception.
                if (selectResultSet.next()) {
                    // Find all the scalar array parameters (non two-dimensional),
                    // if any, the index of the two-dimensional array, if any, and
                    // the column in the result set that corresponds to the first
                    // parameter of each method's parameter.
                    int twoDimensionArrayIndex = -1;
                    int twoDimensionArrayLengthMax = -1;
                    Class twoDimensionArrayElementClass = null;
                    int[] parameterColumns = new int[METHOD_PARAMETER_COUNT];
                    ArrayList scalarIndexList = new ArrayList();
                    // Each parameter takes one column, except the two-dimensional one, which takes
                    // SELECT_QUERY_PARAMETER_COUNT - METHOD_PARAMETER_COUNT + 1 consecutive
                    // columns. Example: 5 columns and f(double, double[][], double[]) give
                    // parameterColumns {1, 2, 5}, and the two-dimensional block covers columns 2
                    // to 4, so twoDimensionArrayLengthMax is 3.
                    for (int i = 0, column = 0; i < METHOD_PARAMETER_COUNT; i++) {
                        parameterColumns[i] = column + 1;
                        if (stockMarketMethodParameterTypes[i].isArray()) {
                            if (!stockMarketMethodParameterTypes[i].getComponentType().isArray()) {
                                // A one-dimensional array takes a single column and grows by one
                                // element per row.
                                scalarIndexList.add(new Integer(i));
                            } else {
                                if (stockMarketMethodParameterTypes[i].getComponentType().getComponentType().isArray()) {
                                    throw new FuturesEvaluationJDBCException("Parameter no. " + (i+1) + " is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
                                }
                                if (twoDimensionArrayIndex >= 0) {
                                    throw new FuturesEvaluationJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. " + (twoDimensionArrayIndex + 1) + " and " + (i + 1) + " are both two-dimensional arrays.");
                                }
                                twoDimensionArrayIndex = i;
                                // Skips past the extra columns of the block so that later
                                // parameters start after it.
                                column += SELECT_QUERY_PARAMETER_COUNT - METHOD_PARAMETER_COUNT;
                                twoDimensionArrayLengthMax = SELECT_QUERY_PARAMETER_COUNT - METHOD_PARAMETER_COUNT + 1;
                                // The element type decides which ResultSet getter getByType uses
                                // for every cell of the block.
                                twoDimensionArrayElementClass = (stockMarketMethodParameterTypes[i]).getComponentType().getComponentType();
                            }
                        }
                        column++;
                    }

                    // Copies the boxed indexes into an int array for the row loops below.
                    int[] scalarIndexes = new int[scalarIndexList.size()];
                    for (int i = 0; i < scalarIndexList.size(); i++) {
                        scalarIndexes[i] = ((Integer) scalarIndexList.get(i)).intValue();
                    }

                    // Initialize the array that holds the arguments in the correct
                    // type and with any array parameters being previously declared
                    // as ArrayList objects (so that they can later be dynamically
                    // added to, as we examine the results that the query returns).
                    Object[] arguments = new Object[METHOD_PARAMETER_COUNT];
                    // Array parameters start as ArrayLists because the number of rows is not known
                    // until the result set is exhausted.
                    for (int i = 0; i < scalarIndexes.length; i++) {
                        arguments[scalarIndexes[i]] = new ArrayList();
                    }

                    if (twoDimensionArrayIndex >= 0) {
                        // Each slot of twoDimensionColumnLists collects one column of the two-dimensional argument
                        // across rows, so the column count is the outer length of the final array.
                        Object twoDimensionColumnLists = Array.newInstance(arrayListClass==null?(arrayListClass=FuturesEvaluationJDBC.classForName("java.util.ArrayList")):arrayListClass, twoDimensionArrayLengthMax);
                        // Array.newInstance leaves every slot null, so each one gets an empty list
                        // before the first row is added.
                        int i = twoDimensionArrayLengthMax;
                        while (--i >= 0) {
                            Array.set(twoDimensionColumnLists, i, new java.util.ArrayList());
                        }
                        // The ArrayList array sits in the argument slot until the end, when it is
                        // replaced by the typed two-dimensional array.
                        arguments[twoDimensionArrayIndex] = twoDimensionColumnLists;
                    }

                    // Retrieve the values of the select query and assign
                    // them into the arguments[] array.
                    for (int i = 0; i < METHOD_PARAMETER_COUNT; i++) {
                        // The first row sets scalar parameters and adds the first element to every
                        // array parameter.
                        int c = parameterColumns[i];
                        if (stockMarketMethodParameterTypes[i].isArray()) {
                            if (i == twoDimensionArrayIndex) {
                                // Cell j of the block goes to list j, so each list collects one
                                // column of the block.
                                for (int j = 0; j < twoDimensionArrayLengthMax; j++)  {
                                    ((ArrayList) Array.get(arguments[i], j)).add(
                                        getByType(selectResultSet, c+j, twoDimensionArrayElementClass));
                                }
                            } else {
                                ((ArrayList)arguments[i]).add(getByType(selectResultSet, c, stockMarketMethodParameterTypes[i].getComponentType()));
                            }
                        } else {
                            // Non-array parameters are read only from this first row; later rows
                            // never change them.
                            arguments[i] = getByType(selectResultSet, c, stockMarketMethodParameterTypes[i]);
                        }
                    }

                    // Each further row adds one element to every one-dimensional array list and
                    // one cell to every column list of the block; scalar parameters ignore these
                    // rows.
                    while (selectResultSet.next()) {
                        // Starting at true when there is no two-dimensional parameter skips both
                        // block-reading branches below.
                        boolean addedTwoDimensionArray = twoDimensionArrayIndex < 0;
                        for (int h = 0; h < scalarIndexes.length; h++) {
                            int i = scalarIndexes[h];
                            int c = parameterColumns[i];
                            if (!addedTwoDimensionArray && twoDimensionArrayIndex < i) {
                                // An array of scalars comes after the two-dimensional array which is not
                                // the last parameter of the method. Since we need to add this scalar to
                                // an entry before the two-dimensional array entry finishes its cycle
                                // through all the select query parameters (those after this scalar are ignored),
                                // we need to add each element of the array before assigning a new array entry.
                                int twoDimensionColumn = parameterColumns[twoDimensionArrayIndex];
                                for (int j = 0; j < twoDimensionArrayLengthMax; j++) {
                                    ((ArrayList)Array.get(arguments[twoDimensionArrayIndex], j)).add(getByType(selectResultSet, twoDimensionColumn+j, twoDimensionArrayElementClass));
                                }
                                addedTwoDimensionArray = true;
                            }
                            ((java.util.ArrayList)arguments[i]).add(getByType(selectResultSet, c, stockMarketMethodParameterTypes[i].getComponentType()));
                        }
                        // The block is read here when no one-dimensional array parameter comes
                        // after it, so each row adds to the block exactly once.
                        if (!addedTwoDimensionArray) {
                            int c = parameterColumns[twoDimensionArrayIndex];
                            for (int j = 0; j < twoDimensionArrayLengthMax; j++) {
                                ((ArrayList)Array.get(arguments[twoDimensionArrayIndex], j)).add(getByType(selectResultSet, c+j, twoDimensionArrayElementClass));
                            }
                            addedTwoDimensionArray = true;
                        }
                    }

                    // Turns each ArrayList into an array of the parameter's component type;
                    // Array.set unboxes wrapper values, for example a Double list into a double[].
                    for (int i = 0; i < scalarIndexes.length; i++) {
                        int e = scalarIndexes[i];
                        java.util.ArrayList theList = (ArrayList)arguments[e];
                        // The length equals the number of rows read, since each row added one
                        // element.
                        Object newScalarArray = Array.newInstance(stockMarketMethodParameterTypes[e].getComponentType(), theList.size());
                        for (int h = theList.size(); --h >= 0; ) {
                            Array.set(newScalarArray, h, theList.get(h));
                        }
                        arguments[e] = newScalarArray;
                    }

                    if (twoDimensionArrayIndex >= 0) {
                        // The outer length is the number of columns in the block and each inner
                        // array holds one column over all rows. Example: a three-column block over
                        // 4 rows gives double[3][4], and argument[h][r] is column h of row r.
                        Object newTwoDimensionArray = Array.newInstance(stockMarketMethodParameterTypes[twoDimensionArrayIndex].getComponentType(), twoDimensionArrayLengthMax);
                        for (int h = 0; h < twoDimensionArrayLengthMax; h++) {
                            ArrayList theList = (ArrayList) Array.get(arguments[twoDimensionArrayIndex], h);
                            // The inner array is built with the primitive or reference element
                            // type, so Array.set unboxes where needed.
                            Object tempArray = Array.newInstance(stockMarketMethodParameterTypes[twoDimensionArrayIndex].getComponentType().getComponentType(), theList.size());
                            for (int i = theList.size(); --i >= 0; )
                                Array.set(tempArray, i, theList.get(i));
                            Array.set(newTwoDimensionArray, h, tempArray);
                        }
                        arguments[twoDimensionArrayIndex] = newTwoDimensionArray;
                    }
                    try {
                        // Any exception from invoke, including one thrown by the method itself, is
                        // rewrapped below with only its toString text.
                        methodResult = stockMarketMethod.invoke(instance, arguments);
                    } catch (Exception e2) {
                        throw new FuturesEvaluationJDBCException("Method " + methodName + " threw the following exception: " + e2.toString());
                    }
                } else {
                    throw new FuturesEvaluationJDBCException("The select statement didn't return any entries.");
                }
            } else {
                // The message reports the column count that limited the search.
                throw new FuturesEvaluationJDBCException("Method " + methodName + " of " + SELECT_QUERY_PARAMETER_COUNT + " or less than " + SELECT_QUERY_PARAMETER_COUNT + " parameters could not be found.");
            }
        } finally {
            // Both objects are null if createStatement or executeQuery failed; the empty catches
            // absorb that, and a close failure never hides the original exception.
            try { selectStatement.close(); } catch (Exception closeE) { }
            try { selectResultSet.close(); } catch (Exception closeE) { }
        }
        // Null if the method returned null or is void.
        return methodResult;
    }

    /**
     * Builds one set of arguments from all rows, exactly as the two-argument oneSelect does,
     * invokes the method once, and writes its result as a single batch entry through outputQuery
     * on the output connection.
     */
    public void oneSelect(String methodName, String selectQuery, String outputQuery)
            throws java.sql.SQLException, FuturesEvaluationJDBCException {
        Object methodResult = null;
        Statement selectStatement = null;
        ResultSet selectResultSet = null;
        PreparedStatement outputPreparedStatement = null;
        try {
            selectStatement = inputConnection.createStatement();
            selectResultSet = selectStatement.executeQuery(selectQuery);
            int SELECT_QUERY_PARAMETER_COUNT = selectResultSet.getMetaData().getColumnCount();

            // Find the method to invoke...
            int methodFound = -1;
// Same overload choice as in the two-argument form: the narrowest overload with one
// two-dimensional array parameter, otherwise the widest fitting overload.
search_for_methods:
            for (int i = sortedMethods.length; --i >= 0; ) {
                if (!sortedMethods[i].getName().equals(methodName)
                    || sortedMethods[i].getParameterTypes().length > SELECT_QUERY_PARAMETER_COUNT)
                    continue;
                Class[] parametersArray = sortedMethods[i].getParameterTypes();
                boolean found_two_dimension_array = false;
                for (int j = 0; j < parametersArray.length; j++) {
                    if (parametersArray[j].isArray()
                        && parametersArray[j].getComponentType().isArray()
                        && !parametersArray[j].getComponentType().getComponentType().isArray()) {
                        if (!found_two_dimension_array)
                            found_two_dimension_array = true;
                        else {
                            found_two_dimension_array = false;
                            continue search_for_methods;
                        }
                    }
                }
                methodFound = i;
                if (found_two_dimension_array)
                    break;
            }
            // As above, this picks only overloads with two two-dimensional array parameters, which
            // the layout step then rejects.
            if (methodFound < 0)    // Couldn't find suitable method
                for (int i = 0; i < sortedMethods.length; i++)
                    if (sortedMethods[i].getName().equals(methodName)
                        && sortedMethods[i].getParameterTypes().length <= SELECT_QUERY_PARAMETER_COUNT) {
                        methodFound = i;
                        break;
                    }
            if (methodFound >= 0) {
                // The output statement is prepared only after a method was found.
                outputPreparedStatement = outputConnection.prepareStatement(outputQuery);
                boolean outputQueryProcessed = false;
                // The fallback count pads the query with spaces and returns the '?' delimiters as
                // tokens, so text and '?' tokens alternate. Example: "INSERT INTO t VALUES (?, ?)"
                // becomes the tokens " INSERT INTO t VALUES (", "?", ", ", "?", ") ", which is 5
                // tokens, and 5/2 gives 2.
                int OUTPUT_PARAMETER_COUNT;
                try {
                    // Determine the number of output query parameters through its ParameterMetaData
                    OUTPUT_PARAMETER_COUNT = outputPreparedStatement.getParameterMetaData().getParameterCount();
                } catch (Exception e3) {
                    // If the above call failed, use another way to determine the number of parameters,
                    // which is the number of times the '?' character is encountered in the
                    // un-modified (by the JDBC driver) query string.
                    OUTPUT_PARAMETER_COUNT = new StringTokenizer((" " + outputQuery + " "), "?", true).countTokens()/2;
                }
                Method stockMarketMethod = sortedMethods[methodFound];
                Class[] stockMarketMethodParameterTypes = stockMarketMethod.getParameterTypes();
                int METHOD_PARAMETER_COUNT = stockMarketMethodParameterTypes.length;
                // As in the two-argument form, an empty result set ends in an exception before
                // anything is bound to the output statement.
                if (selectResultSet.next()) {
                    // Find all the scalar array parameters (non two-dimensional),
                    // if any, the index of the two-dimensional array, if any, and
                    // the column in the result set that corresponds to the first
                    // parameter of each method's parameter.
                    int twoDimensionArrayIndex = -1;
                    int twoDimensionArrayLengthMax = -1;
                    Class twoDimensionArrayElementClass = null;
                    int[] parameterColumns = new int[METHOD_PARAMETER_COUNT];
                    ArrayList scalarIndexList = new ArrayList();
                    // Same column layout: one column per parameter and a block of surplus columns
                    // for the single two-dimensional parameter.
                    for (int i = 0, column = 0; i < METHOD_PARAMETER_COUNT; i++) {
                        parameterColumns[i] = column + 1;
                        if (stockMarketMethodParameterTypes[i].isArray()) {
                            if (!stockMarketMethodParameterTypes[i].getComponentType().isArray()) {
                                scalarIndexList.add(new Integer(i));
                            } else {
                                if (stockMarketMethodParameterTypes[i].getComponentType().getComponentType().isArray()) {
                                    throw new FuturesEvaluationJDBCException("Parameter no. " + (i+1) + " is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
                                }
                                if (twoDimensionArrayIndex >= 0) {
                                    throw new FuturesEvaluationJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. " + (twoDimensionArrayIndex + 1) + " and " + (i + 1) + " are both two-dimensional arrays.");
                                }
                                twoDimensionArrayIndex = i;
                                column += SELECT_QUERY_PARAMETER_COUNT - METHOD_PARAMETER_COUNT;
                                twoDimensionArrayLengthMax = SELECT_QUERY_PARAMETER_COUNT - METHOD_PARAMETER_COUNT + 1;
                                twoDimensionArrayElementClass = (stockMarketMethodParameterTypes[i]).getComponentType().getComponentType();
                            }
                        }
                        column++;
                    }

                    int[] scalarIndexes = new int[scalarIndexList.size()];
                    for (int i = 0; i < scalarIndexList.size(); i++) {
                        scalarIndexes[i] = ((Integer) scalarIndexList.get(i)).intValue();
                    }

                    // Initialize the array that holds the arguments in the correct
                    // type and with any array parameters being previously declared
                    // as ArrayList objects (so that they can later be dynamically
                    // added to, as we examine the results that the query returns).
                    Object[] arguments = new Object[METHOD_PARAMETER_COUNT];
                    for (int i = 0; i < scalarIndexes.length; i++) {
                        arguments[scalarIndexes[i]] = new ArrayList();
                    }

                    if (twoDimensionArrayIndex >= 0) {
                        // An ArrayList array with one list per column of the block, each filled
                        // with one cell per row below.
                        Object twoDimensionColumnLists = Array.newInstance(arrayListClass==null?(arrayListClass=FuturesEvaluationJDBC.classForName("java.util.ArrayList")):arrayListClass, twoDimensionArrayLengthMax);
                        int i = twoDimensionArrayLengthMax;
                        while (--i >= 0) {
                            Array.set(twoDimensionColumnLists, i, new java.util.ArrayList());
                        }
                        arguments[twoDimensionArrayIndex] = twoDimensionColumnLists;
                    }

                    // Retrieve the values of the select query and assign
                    // them into the arguments[] array.
                    for (int i = 0; i < METHOD_PARAMETER_COUNT; i++) {
                        int c = parameterColumns[i];
                        if (stockMarketMethodParameterTypes[i].isArray()) {
                            if (i == twoDimensionArrayIndex) {
                                for (int j = 0; j < twoDimensionArrayLengthMax; j++)  {
                                    ((ArrayList) Array.get(arguments[i], j)).add(
                                        getByType(selectResultSet, c+j, twoDimensionArrayElementClass));
                                }
                            } else {
                                ((ArrayList)arguments[i]).add(getByType(selectResultSet, c, stockMarketMethodParameterTypes[i].getComponentType()));
                            }
                        } else {
                            arguments[i] = getByType(selectResultSet, c, stockMarketMethodParameterTypes[i]);
                        }
                    }

                    // Rows after the first only extend array parameters; scalar parameters keep
                    // their first-row values.
                    while (selectResultSet.next()) {
                        boolean addedTwoDimensionArray = twoDimensionArrayIndex < 0;
                        for (int h = 0; h < scalarIndexes.length; h++) {
                            int i = scalarIndexes[h];
                            int c = parameterColumns[i];
                            if (!addedTwoDimensionArray && twoDimensionArrayIndex < i) {
                                // An array of scalars comes after the two-dimensional array which is not
                                // the last parameter of the method. Since we need to add this scalar to
                                // an entry before the two-dimensional array entry finishes its cycle
                                // through all the select query parameters (those after this scalar are ignored),
                                // we need to add each element of the array before assigning a new array entry.
                                int twoDimensionColumn = parameterColumns[twoDimensionArrayIndex];
                                for (int j = 0; j < twoDimensionArrayLengthMax; j++) {
                                    ((ArrayList)Array.get(arguments[twoDimensionArrayIndex], j)).add(getByType(selectResultSet, twoDimensionColumn+j, twoDimensionArrayElementClass));
                                }
                                addedTwoDimensionArray = true;
                            }
                            ((java.util.ArrayList)arguments[i]).add(getByType(selectResultSet, c, stockMarketMethodParameterTypes[i].getComponentType()));
                        }
                        if (!addedTwoDimensionArray) {
                            int c = parameterColumns[twoDimensionArrayIndex];
                            for (int j = 0; j < twoDimensionArrayLengthMax; j++) {
                                ((ArrayList)Array.get(arguments[twoDimensionArrayIndex], j)).add(getByType(selectResultSet, c+j, twoDimensionArrayElementClass));
                            }
                            addedTwoDimensionArray = true;
                        }
                    }

                    // Converts the collected lists into typed arrays, unboxing into primitive
                    // arrays where the component type is primitive.
                    for (int i = 0; i < scalarIndexes.length; i++) {
                        int e = scalarIndexes[i];
                        java.util.ArrayList theList = (ArrayList)arguments[e];
                        Object newScalarArray = Array.newInstance(stockMarketMethodParameterTypes[e].getComponentType(), theList.size());
                        for (int h = theList.size(); --h >= 0; ) {
                            Array.set(newScalarArray, h, theList.get(h));
                        }
                        arguments[e] = newScalarArray;
                    }

                    if (twoDimensionArrayIndex >= 0) {
                        // Column-major result, as in the two-argument form: the outer index is the
                        // block column and the inner index is the row.
                        Object newTwoDimensionArray = Array.newInstance(stockMarketMethodParameterTypes[twoDimensionArrayIndex].getComponentType(), twoDimensionArrayLengthMax);
                        for (int h = 0; h < twoDimensionArrayLengthMax; h++) {
                            ArrayList theList = (ArrayList) Array.get(arguments[twoDimensionArrayIndex], h);
                            Object tempArray = Array.newInstance(stockMarketMethodParameterTypes[twoDimensionArrayIndex].getComponentType().getComponentType(), theList.size());
                            for (int i = theList.size(); --i >= 0; )
                                Array.set(tempArray, i, theList.get(i));
                            Array.set(newTwoDimensionArray, h, tempArray);
                        }
                        arguments[twoDimensionArrayIndex] = newTwoDimensionArray;
                    }
                    try {
                        // The method runs once for the whole result set, so the output statement
                        // gets at most one batch entry.
                        methodResult = stockMarketMethod.invoke(instance, arguments);
                    } catch (Exception e2) {
                        throw new FuturesEvaluationJDBCException("Method " + methodName + " threw the following exception: " + e2.toString());
                    }
                } else {
                    throw new FuturesEvaluationJDBCException("The select statement didn't return any entries.");
                }
                // Now do the insert
                setOutputQueryParameters(outputPreparedStatement, OUTPUT_PARAMETER_COUNT, methodResult);
                // Sends the single entry that setOutputQueryParameters added.
                outputPreparedStatement.executeBatch();
                // The finally block closes it again; a failure on that second close is ignored.
                outputPreparedStatement.close();
            } else {
                throw new FuturesEvaluationJDBCException("Method " + methodName + " of " + SELECT_QUERY_PARAMETER_COUNT + " or less than " + SELECT_QUERY_PARAMETER_COUNT + " parameters could not be found.");
            }
        } finally {
            // Runs on both normal and exceptional exit; entries not yet executed are discarded
            // when the statement closes.
            try { selectStatement.close(); } catch (Exception closeE) { }
            try { selectResultSet.close(); } catch (Exception closeE) { }
            try { outputPreparedStatement.close(); } catch (Exception closeE) { }
        }
    }

    /**
     * Invokes the method once per selected row, reading parameter i from column i + 1, and binds
     * each result as a batch entry on outputQuery. All entries run together after the last row.
     * Columns beyond the method's parameter count are ignored, and array parameters are read as
     * SQL ARRAY values by getByType.
     */
    public void call(String methodName, String selectQuery, String outputQuery)
                throws java.sql.SQLException, FuturesEvaluationJDBCException {
        Object methodResult = null;
        // Created outside the try, so a failure here propagates directly, with nothing yet to
        // close.
        Statement selectStatement = inputConnection.createStatement();
        ResultSet selectResultSet = null;
        PreparedStatement outputPreparedStatement = null;
        try {
        selectResultSet = selectStatement.executeQuery(selectQuery);
        int SELECT_QUERY_PARAMETER_COUNT = selectResultSet.getMetaData().getColumnCount();

        // Find the method to invoke...
        int methodFound = -1;
        // A forward scan takes the widest overload that fits. Example: with f(a,b,c) and f(a,b),
        // two columns select f(a,b), and four columns select f(a,b,c), leaving the fourth column
        // unused.
        for (int i = 0; i < sortedMethods.length; i++)
            if (sortedMethods[i].getName().equals(methodName)
                && sortedMethods[i].getParameterTypes().length <= SELECT_QUERY_PARAMETER_COUNT) {
                methodFound = i;
                break;
            }
        if (methodFound != -1) {
            // Prepared only after a method was found, so an unknown method name never touches the
            // output connection.
            outputPreparedStatement = outputConnection.prepareStatement(outputQuery);
            boolean outputQueryProcessed = false;
            int OUTPUT_PARAMETER_COUNT;
            try {
                // Determine the number of output query parameters through its ParameterMetaData
                OUTPUT_PARAMETER_COUNT = outputPreparedStatement.getParameterMetaData().getParameterCount();
            } catch (Exception e) {
                // If the above call failed, use another way to determine the number of parameters,
                // which is the number of times the '?' character is encountered in the
                // un-modified (by the JDBC driver) query string.
                OUTPUT_PARAMETER_COUNT = new StringTokenizer((" " + outputQuery + " "), "?", true).countTokens()/2;
            }
            Method stockMarketMethod = sortedMethods[methodFound];
            Class[] stockMarketMethodParameterTypes = stockMarketMethod.getParameterTypes();
            int METHOD_PARAMETER_COUNT = stockMarketMethodParameterTypes.length;
            // One invocation per row, each adding one batch entry, and all entries are executed
            // together after the loop; an exception on a row executes no batch.
            while (selectResultSet.next()) {
                // A fresh argument array per row keeps values from an earlier row from leaking
                // into a later invocation.
                Object[] arguments = new Object[METHOD_PARAMETER_COUNT];
                Object methodReturnValue = null;
                for (int i = 0; i < METHOD_PARAMETER_COUNT; i++) {
                    // Columns are read strictly in order, parameter i from column i + 1, with no
                    // two-dimensional block handling.
                    arguments[i] = getByType(selectResultSet, i + 1, stockMarketMethodParameterTypes[i]);
                }
                try {
                    methodResult = stockMarketMethod.invoke(instance, arguments);
                } catch (Exception e2) {
                    // getRow gives the 1-based position of the failing row; entries batched for
                    // earlier rows are discarded when finally closes the statement.
                    throw new FuturesEvaluationJDBCException("Method " + methodName + " failed while invoking row " + selectResultSet.getRow() + ". Nested exception is " + e2.toString());
                }
                // Each call adds exactly one batch entry, so the batch holds one entry per row.
                setOutputQueryParameters(outputPreparedStatement, OUTPUT_PARAMETER_COUNT, methodResult);
            }
            // Closing the statement also closes its result set; the finally block repeats both
            // closes harmlessly.
            selectStatement.close();
            // With no rows the batch is empty and the method has never been invoked.
            outputPreparedStatement.executeBatch();
            outputPreparedStatement.close();
        } else {
            throw new FuturesEvaluationJDBCException("Method " + methodName + " of " + SELECT_QUERY_PARAMETER_COUNT + " or less than " + SELECT_QUERY_PARAMETER_COUNT + " parameters could not be found.");
        }
        } finally {
            try { selectResultSet.close(); } catch (Exception closeE) { }
            try { selectStatement.close(); } catch (Exception closeE) { }
            try { outputPreparedStatement.close(); } catch (Exception closeE) { }
        }
    }

    /**
     * Like the three-argument call, but each pair {outputParameter, selectColumn}, both 1-based,
     * copies a select column straight into an output parameter. Both members of the pair are left
     * out of the argument and result mapping. A null pairs array falls back to the plain form.
     */
    public void call(String methodName, String selectQuery,
                     String outputQuery, int[][] irrelevantOutputQueryParameters)
                throws java.sql.SQLException, FuturesEvaluationJDBCException {
        if (irrelevantOutputQueryParameters == null) {
            call(methodName, selectQuery, outputQuery);
            return;
        }
        Object methodResult = null;
        Statement selectStatement = inputConnection.createStatement();
        ResultSet selectResultSet = null;
        PreparedStatement outputPreparedStatement = null;
        try {
        selectResultSet = selectStatement.executeQuery(selectQuery);
        int SELECT_QUERY_PARAMETER_COUNT = selectResultSet.getMetaData().getColumnCount();
        // Index off the irrelevant columns from the result set...
        Vector relevantSelectQueryParameters = new Vector();
        // Builds the 0-based column indexes 0 to SELECT_QUERY_PARAMETER_COUNT - 1 in order.
        for (int i = 0, a = SELECT_QUERY_PARAMETER_COUNT; --a >= 0; ) {
            relevantSelectQueryParameters.add(new Integer(i++));
        }
        for (int i = 0; i < irrelevantOutputQueryParameters.length; i++) {
            // An Integer argument selects Vector.remove(Object), so this removes by value, not by
            // position, and a column that is not in the list is ignored. Example: 4 columns and
            // pairs {{1,2}} leave {0,2,3}, so the method parameters are read from columns 1, 3 and
            // 4.
            relevantSelectQueryParameters.remove(new Integer(irrelevantOutputQueryParameters[i][1]-1));
        }

        int relevantParameterCount = relevantSelectQueryParameters.size();
        int relevantParametersArray[] = new int[relevantParameterCount];
        for (int i = 0; i < relevantParameterCount; i++) {
            relevantParametersArray[i] = ((Integer)relevantSelectQueryParameters.get(i)).intValue();
        }

        // Find the method to invoke...
        int methodFound = -1;
        for (int i = 0; i < sortedMethods.length; i++)
            if (sortedMethods[i].getName().equals(methodName)
                && sortedMethods[i].getParameterTypes().length <= relevantParameterCount) {
                methodFound = i;
                break;
            }

        if (methodFound != -1) {
            outputPreparedStatement = outputConnection.prepareStatement(outputQuery);
            boolean outputQueryProcessed = false;
            int OUTPUT_PARAMETER_COUNT;
            try {
                // Determine the number of output query parameters through its ParameterMetaData
                OUTPUT_PARAMETER_COUNT = outputPreparedStatement.getParameterMetaData().getParameterCount();
            } catch (Exception e) {
                // If the above call failed, use another way to determine the number of parameters,
                // which is the number of times the '?' character is encountered in the
                // un-modified (by the JDBC driver) query string.
                OUTPUT_PARAMETER_COUNT = new StringTokenizer((" " + outputQuery + " "), "?", true).countTokens()/2;
            }

            Vector relevantOutputQueryParameters = new Vector();
            // Builds 0-based output parameter indexes, from which the pass-through targets are
            // removed next.
            for (int i = 0, a = OUTPUT_PARAMETER_COUNT; --a >= 0; ) {
                relevantOutputQueryParameters.add(new Integer(i++));
            }
            for (int i = 0; i < irrelevantOutputQueryParameters.length; i++) {
                // Removes by value, as above. Example: 3 output parameters and pairs {{1,2}} leave
                // {1,2}, so result elements bind to parameters 2 and 3 while parameter 1 receives
                // select column 2.
                relevantOutputQueryParameters.remove(new Integer(irrelevantOutputQueryParameters[i][0]-1));
            }

            int relevantOutputParameterCount = relevantOutputQueryParameters.size();
            int relevantOutputParametersArray[] = new int[relevantOutputParameterCount];
            for (int i = 0; i < relevantOutputParameterCount; i++) {
                relevantOutputParametersArray[i] = ((Integer)relevantOutputQueryParameters.get(i)).intValue();
            }

            Method stockMarketMethod = sortedMethods[methodFound];
            Class[] stockMarketMethodParameterTypes = stockMarketMethod.getParameterTypes();
            int METHOD_PARAMETER_COUNT = stockMarketMethodParameterTypes.length;
            while (selectResultSet.next()) {
                Object[] arguments = new Object[METHOD_PARAMETER_COUNT];
                Object methodReturnValue = null;
                for (int i = 0; i < METHOD_PARAMETER_COUNT; i++) {
                    // Maps parameter i to the i-th remaining column, converting the 0-based index
                    // back to a 1-based JDBC column.
                    arguments[i] = getByType(selectResultSet,
                                                               relevantParametersArray[i] + 1,
                                                               stockMarketMethodParameterTypes[i]);
                }
                try {
                    methodResult = stockMarketMethod.invoke(instance, arguments);
                } catch (Exception e2) {
                    throw new FuturesEvaluationJDBCException("Method " + methodName + " failed while invoking row " + selectResultSet.getRow() + ". Nested exception is " + e2.toString());
                }

                // A null result sets only the remaining parameters to NULL; the pass-through
                // parameters are filled below either way.
                if (methodResult == null) {
                    // In case the method returned a null value, assign null value to all query
                    // parameters.
                    for (int i = 0; i < relevantOutputParameterCount; i++) {
                        outputPreparedStatement.setNull(relevantOutputParametersArray[i] + 1, java.sql.Types.NULL);
                    }
                } else {
                    // More than one remaining parameter requires an array result; elements beyond
                    // the parameter count are ignored.
                    if (relevantOutputParameterCount > 1) {
                        if (!methodResult.getClass().isArray()) {
                            throw new FuturesEvaluationJDBCException("Output query has multiple IN values but method " + methodName + " did not return an array on row " + selectResultSet.getRow());
                        }
                        if (Array.getLength(methodResult) < relevantOutputParameterCount) {
                            throw new FuturesEvaluationJDBCException("Result of method " + methodName + " incompatible with output query on row " + selectResultSet.getRow() + " (array length and number of parameters do not match: " + Array.getLength(methodResult) + "<" + relevantOutputParameterCount + ")");
                        }
                        for (int i = 0; i < relevantOutputParameterCount; i++) {
                            outputPreparedStatement.setObject(relevantOutputParametersArray[i] + 1, Array.get(methodResult, i));
                        }
                    } else if (relevantOutputParameterCount == 1) {
                        // A single remaining parameter takes the whole result, even if it is an
                        // array.
                        outputPreparedStatement.setObject(relevantOutputParametersArray[0] + 1, methodResult);
                    }
                }

                // Pass-through values use getObject, so the driver's own type mapping is kept and
                // getByType is not involved.
                for (int i = 0; i < irrelevantOutputQueryParameters.length; i++) {
                    outputPreparedStatement.setObject(irrelevantOutputQueryParameters[i][0], selectResultSet.getObject(irrelevantOutputQueryParameters[i][1]));
                }
                // One batch entry per row, executed together after the loop.
                outputPreparedStatement.addBatch();
            }
            selectStatement.close();
            // An exception on any row leaves the batch unexecuted, since this line is never
            // reached.
            outputPreparedStatement.executeBatch();
            outputPreparedStatement.close();
        } else {
            throw new FuturesEvaluationJDBCException("Method " + methodName + " of " + SELECT_QUERY_PARAMETER_COUNT + " or less than " + SELECT_QUERY_PARAMETER_COUNT + " parameters could not be found.");
        }
        } finally {
            try { selectResultSet.close(); } catch (Exception closeE) { }
            try { selectStatement.close(); } catch (Exception closeE) { }
            try { outputPreparedStatement.close(); } catch (Exception closeE) { }
        }
    }

    /**
     * Invokes the method once with the given arguments instead of a query, and writes its result
     * as a single batch entry through outputQuery.
     */
    public void call(String methodName, Object[] arguments, String outputQuery)
                throws java.sql.SQLException, FuturesEvaluationJDBCException {
        Object methodResult = null;
        // With a null argument array only zero-parameter overloads can match.
        if (arguments == null) arguments = new Object[0];
        // Find the method to invoke...
        int methodFound = -1;
        int procedureParameterCount = arguments.length;
        // Picks the widest overload whose parameter count does not exceed the number of arguments
        // given.
        for (int i = 0; i < sortedMethods.length; i++)
            if (sortedMethods[i].getName().equals(methodName)
                && sortedMethods[i].getParameterTypes().length <= procedureParameterCount) {
                methodFound = i;
                break;
            }
        if (methodFound != -1) {
            // Prepared before the inner try, so a prepare failure propagates as SQLException with
            // nothing to close.
            PreparedStatement outputPreparedStatement = outputConnection.prepareStatement(outputQuery);
            try {
            boolean outputQueryProcessed = false;
            int OUTPUT_PARAMETER_COUNT;
            try {
                // Determine the number of output query parameters through its ParameterMetaData
                OUTPUT_PARAMETER_COUNT = outputPreparedStatement.getParameterMetaData().getParameterCount();
            } catch (Exception e) {
                // If the above call failed, use another way to determine the number of parameters,
                // which is the number of times the '?' character is encountered in the
                // un-modified (by the JDBC driver) query string.
                OUTPUT_PARAMETER_COUNT = new StringTokenizer((" " + outputQuery + " "), "?", true).countTokens()/2;
            }
            Method stockMarketMethod = sortedMethods[methodFound];
            Class[] stockMarketMethodParameterTypes = stockMarketMethod.getParameterTypes();
            Object methodReturnValue = null;
            Object[] parameters = new Object[stockMarketMethodParameterTypes.length];
            // Copies only the first arguments, one per parameter of the chosen overload; surplus
            // arguments are dropped.
            for (int i = 0; i < stockMarketMethodParameterTypes.length; i++) {
                // No conversion is done; Method.invoke unboxes wrappers for primitive parameters
                // and rejects mismatched types, which is rewrapped below.
                parameters[i] = arguments[i];
            }
            try {
                methodResult = stockMarketMethod.invoke(instance, parameters);
            } catch (Exception e2) {
                throw new FuturesEvaluationJDBCException("Method " + methodName + " failed. Nested exception is " + e2.toString());
            }

            // Adds one batch entry, which the next line executes.
            setOutputQueryParameters(outputPreparedStatement, OUTPUT_PARAMETER_COUNT, methodResult);
            outputPreparedStatement.executeBatch();
            outputPreparedStatement.close();
            } finally {
                try { outputPreparedStatement.close(); } catch (Exception closeE) { }
            }
        } else {
            throw new FuturesEvaluationJDBCException("Method " + methodName + " of " + procedureParameterCount + " or less than " + procedureParameterCount + " parameters could not be found.");
        }
    }

    /** call(String, String) - runs <i>selectQuery</i> on the input
     *  connection, invokes methodName once for each returned row in
     *  order and returns the results of these invocations. */
    public Object[] call(String methodName, String selectQuery)
                throws java.sql.SQLException, FuturesEvaluationJDBCException {
        Object methodResult = null;
        // Created outside the try, so a failure propagates without any cleanup.
        Statement selectStatement = inputConnection.createStatement();
        ResultSet selectResultSet = null;
        try {
        selectResultSet = selectStatement.executeQuery(selectQuery);

        int SELECT_QUERY_PARAMETER_COUNT = selectResultSet.getMetaData().getColumnCount();

        // Find the method to invoke...
        int methodFound = -1;
        // Same forward scan as the other call forms: the widest overload that fits the column
        // count.
        for (int i = 0; i < sortedMethods.length; i++)
            if (sortedMethods[i].getName().equals(methodName)
                && sortedMethods[i].getParameterTypes().length <= SELECT_QUERY_PARAMETER_COUNT) {
                methodFound = i;
                break;
            }

        if (methodFound != -1) {
            // Results are kept in row order, and null results are kept as null entries.
            java.util.Vector resultArray = new java.util.Vector();
            Method stockMarketMethod = sortedMethods[methodFound];
            Class[] stockMarketMethodParameterTypes = stockMarketMethod.getParameterTypes();
            int METHOD_PARAMETER_COUNT = stockMarketMethodParameterTypes.length;
            while (selectResultSet.next()) {
                Object[] arguments = new Object[METHOD_PARAMETER_COUNT];
                Object methodReturnValue = null;
                for (int i = 0; i < METHOD_PARAMETER_COUNT; i++) {
                    // Parameter i is read from column i + 1; extra columns are ignored.
                    arguments[i] = getByType(selectResultSet, i + 1, stockMarketMethodParameterTypes[i]);
                }
                try {
                    methodResult = stockMarketMethod.invoke(instance, arguments);
                } catch (Exception e2) {
                    throw new FuturesEvaluationJDBCException("Method " + methodName + " failed while invoking row " + selectResultSet.getRow() + ". Nested exception is " + e2.toString());
                }
                resultArray.addElement(methodResult);
            }
            selectStatement.close();
            // Returns an empty array when the query yields no rows; the finally block still runs
            // after this return.
            return resultArray.toArray();
        } else {
            throw new FuturesEvaluationJDBCException("Method " + methodName + " of " + SELECT_QUERY_PARAMETER_COUNT + " or less than " + SELECT_QUERY_PARAMETER_COUNT + " parameters could not be found.");
        }
        } finally {
            try { selectResultSet.close(); } catch (Exception closeE) { }
            try { selectStatement.close(); } catch (Exception closeE) { }
        }
    }


    /**
     * Lists only the methods declared directly in the target's class, not inherited ones.
     * Arrays.sort on objects is stable, so overloads with equal parameter counts keep the order
     * that getDeclaredMethods produced.
     */
    private Method[] getSortedMethods() {
        Method[] xsortedMethods = instance.getClass().getDeclaredMethods();
        // Sort by descending parameter count.
        Arrays.sort(xsortedMethods, new Comparator() {
            public int compare(Object o1, Object o2) {
                // Computes o2's count minus o1's, which is negative when o1 has more parameters
                // and so puts it first. Example: 3 parameters against 1 gives -3 + 1 = -2.
                return (-1) * ((Method) o1).getParameterTypes().length + ((Method) o2).getParameterTypes().length;
            }
        });
        return xsortedMethods;
    }

    /**
     * Loads each driver class by name, instantiates it, and calls Driver.connect directly with a
     * Properties object that carries the credentials.
     */
    private void establishConnections() throws ClassNotFoundException, SQLException,
                                                               InstantiationException, IllegalAccessException,
                                                               ExceptionInInitializerError, SecurityException {
        if (separateConnections) {
            Properties realInfo = null;
            // newInstance requires an accessible no-argument constructor and throws
            // InstantiationException or IllegalAccessException otherwise; the constructors
            // translate these.
            Driver inputDriver = (Driver) Class.forName(inputDriverName).newInstance();
            if (inputInfo != null)
                realInfo = new Properties(inputInfo);
            else
                realInfo = new Properties(System.getProperties());
            // A null user or password leaves whatever value the defaults supply under that key.
            if (inputUser!=null) realInfo.setProperty("user", inputUser);
            if (inputPassword!=null) realInfo.setProperty("password", inputPassword);
            inputConnection = inputDriver.connect(inputURL, realInfo);
            // The output driver and its properties are set up the same way, independently of the
            // input side.
            Driver outputDriver = (Driver) Class.forName(outputDriverName).newInstance();
            if (outputInfo != null)
                realInfo = new Properties(outputInfo);
            else
                realInfo = new Properties(System.getProperties());
            if (outputUser!=null) realInfo.setProperty("user", outputUser);
            if (outputPassword!=null) realInfo.setProperty("password", outputPassword);
            outputConnection = outputDriver.connect(outputURL, realInfo);
        } else {
            Properties realInfo = null;
            Driver inputDriver = (Driver) Class.forName(inputDriverName).newInstance();
            if (inputInfo != null)
                realInfo = new Properties(inputInfo);
            else
                realInfo = new Properties(System.getProperties());
            if (inputUser!=null) realInfo.setProperty("user", inputUser);
            if (inputPassword!=null) realInfo.setProperty("password", inputPassword);
            inputConnection = inputDriver.connect(inputURL, realInfo);

            // Both fields refer to one connection, so selects and output statements share it.
            outputConnection = inputConnection;
        }
    }

    /**
     * Maps a Java parameter type to a ResultSet getter and returns the value boxed. A primitive
     * type and its wrapper are handled alike, so under the JDBC getter rules an SQL NULL becomes 0
     * or false, not null. Array types are read as SQL ARRAY values, and any other type goes to
     * getObject.
     */
    private Object getByType(ResultSet selectResultSet, int column, java.lang.Class responseType) throws java.sql.SQLException {
        if (responseType == byte.class
            || responseType == (byteClass==null?(byteClass= classForName("java.lang.Byte")):byteClass))
            return new Byte(selectResultSet.getByte(column));
        else if (responseType == short.class
            || responseType == (shortClass==null?(shortClass= classForName("java.lang.Short")):shortClass))
            return new Short(selectResultSet.getShort(column));
        else if (responseType == int.class
            || responseType == (integerClass==null?(integerClass= classForName("java.lang.Integer")):integerClass))
            return new Integer(selectResultSet.getInt(column));
        else if (responseType == long.class
            || responseType == (longClass==null?(longClass= classForName("java.lang.Long")):longClass))
            return new Long(selectResultSet.getLong(column));
        else if (responseType == float.class
            || responseType == (floatClass==null?(floatClass= classForName("java.lang.Float")):floatClass))
            return new Float(selectResultSet.getFloat(column));
        else if (responseType == double.class
            || responseType == (doubleClass==null?(doubleClass= classForName("java.lang.Double")):doubleClass))
            return new Double(selectResultSet.getDouble(column));
        else if (responseType == boolean.class
            || responseType == (booleanClass==null?(booleanClass= classForName("java.lang.Boolean")):booleanClass))
            return new Boolean(selectResultSet.getBoolean(column));
        else if (responseType == char.class
            || responseType == (characterClass==null?(characterClass= classForName("java.lang.Character")):characterClass))
            return new Character((char) selectResultSet.getInt(column));
        else if (responseType.isArray()) {
            // getArray returns null for SQL NULL, which is passed through as a null argument.
            java.sql.Array array = selectResultSet.getArray(column);
            // java.sql.Array.getArray returns the driver's Java array for the value, whose element
            // type is chosen by the driver.
            return array == null ? null : array.getArray();
        }
        else
            return selectResultSet.getObject(column);
    }

    /**
     * Binds a method result to the output statement and always adds one batch entry. A null result
     * sets every parameter to NULL. With more than one parameter, the result must be an array with
     * at least that many elements. A single parameter takes the whole result. With zero parameters
     * nothing is bound before addBatch.
     */
    private void setOutputQueryParameters(PreparedStatement outputPreparedStatement,
                                             int OUTPUT_PARAMETER_COUNT, Object methodResult)
            throws SQLException {
        if (methodResult == null) {
            // In case the method returned a null value, assign null value to all query
            // parameters.
            for (int i = 1; i <= OUTPUT_PARAMETER_COUNT; i++) {
                outputPreparedStatement.setNull(i, java.sql.Types.NULL);
            }
        } else {
            if (OUTPUT_PARAMETER_COUNT > 1) {
                if (!methodResult.getClass().isArray()) {
                    throw new FuturesEvaluationJDBCException("Output query has multiple parameters but method did not return an array");
                }
                if (Array.getLength(methodResult) < OUTPUT_PARAMETER_COUNT) {
                    throw new FuturesEvaluationJDBCException("Array returned by method has fewer elements than the number of parameters in output statement (" + Array.getLength(methodResult) + "<" + OUTPUT_PARAMETER_COUNT + ")");
                }
                for (int i = 0; i < OUTPUT_PARAMETER_COUNT; i++) {
                    // Array.get boxes primitive elements, for example a double[] element into a
                    // Double, before setObject binds it.
                    outputPreparedStatement.setObject(i + 1, Array.get(methodResult, i));
                }
            } else if (OUTPUT_PARAMETER_COUNT == 1) {
                outputPreparedStatement.setObject(1, methodResult);
            }
        }
        // Runs on every path that does not throw, so each call contributes exactly one entry to
        // the batch.
        outputPreparedStatement.addBatch();
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can sit
     * inside the conditional expressions that fill the cached Class fields.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
