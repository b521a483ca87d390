/*
 * Runs methods of an EquityDerivatives object against database rows. A select on the input
 * connection supplies argument values, the method is found by name through reflection, and its
 * result is either returned or bound into a prepared statement on the output connection and run as
 * a batch. The constructors open the connections, create the target object and sort its declared
 * methods by descending parameter count, and every overload lookup depends on that order. Column
 * values reach the method through getByType, which converts them to the parameter types, and
 * setOutputQueryParameters spreads a return value over the output statement's parameters for most
 * of the writing variants. close releases both connections and drops the target object.
 */
package syvodex.lib.finance.options.pricing.jdbc;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import syvodex.lib.finance.options.pricing.EquityDerivatives;

public class EquityDerivativesJDBC 
{

	/**
	 * Connection the select statements run on; in single-connection mode it is the same object as
	 * outputConnection.
	 */
	private Connection inputConnection;
	private Connection outputConnection;
	/**
	 * The target of every reflective invoke; it is held as Object, cast back by instance(), and
	 * set to null by close.
	 */
	private Object instance = null;
	/**
	 * Chooses the branch establishConnections takes: true opens a second connection from the
	 * output settings, false reuses the input connection for output.
	 */
	private boolean separateConnections = false;
	private String inputDriverName;
	private String inputURL;
	private String inputUser;
	private String inputPassword;
	/**
	 * Becomes the defaults of the driver properties; when null, system properties serve as the
	 * defaults instead.
	 */
	private Properties inputInfo;
	private String outputDriverName;
	private String outputURL;
	private String outputUser;
	private String outputPassword;
	private Properties outputInfo;
	/**
	 * Declared methods of the target class in descending parameter count; filled once by each
	 * constructor and scanned by every overload lookup.
	 */
	private Method[] sortedMethods = null;	
	
	/**
	 * Opens separate input and output connections, each through its own driver, then builds the
	 * target object and its sorted method table. Any failure is rethrown as
	 * EquityDerivativesJDBCException carrying the nested exception's text.
	 */
	public EquityDerivativesJDBC (
		String inputDriverName,
		String inputURL,
		String inputUser,
		String inputPassword,
		Properties inputInfo,
		String outputDriverName,
		String outputURL,
		String outputUser,
		String outputPassword,
		Properties outputInfo
	) throws EquityDerivativesJDBCException, SQLException
	{			
		try {
			// Set before establishConnections runs, because that method branches on it.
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
			// Connections come first, then the target object, then the sorted methods, because
			// getSortedMethods reads the class of instance.
			establishConnections();
			instance = new EquityDerivatives();
			sortedMethods = getSortedMethods();
		} catch (ClassNotFoundException e) {
			// inputConnection may still be null here; the NullPointerException from the close
			// attempt is swallowed by the inner catch.
			try { inputConnection.close(); } catch (Exception ex) {}
			throw new EquityDerivativesJDBCException("Could not find driver. Nested exception is: " + e.toString());
		} catch (InstantiationException e) {
			try { inputConnection.close(); } catch (Exception ex) {}
			throw new EquityDerivativesJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: " + e.toString());
		} catch (Throwable e) {
			try { inputConnection.close(); } catch (Exception ex) {}
			try { outputConnection.close(); } catch (Exception ex) {}
			throw new EquityDerivativesJDBCException("Error or exception caught while establishing JDBC connections with the EquityDerivatives class. Nested exception is: " + e.toString());		
		}
	}
	
	/**
	 * Single-connection variant: input and output share one connection opened from the input
	 * settings.
	 */
	public EquityDerivativesJDBC (
		String inputDriverName,
		String inputURL,
		String inputUser,
		String inputPassword,
		Properties inputInfo
	) throws SQLException, EquityDerivativesJDBCException
	{			
		try {
			separateConnections = false;
			this.inputDriverName = inputDriverName;
			this.inputURL = inputURL;
			this.inputUser = inputUser;
			this.inputPassword = inputPassword;
			this.inputInfo = inputInfo;
			establishConnections();
			instance = new EquityDerivatives();
			sortedMethods = getSortedMethods();
		} catch (ClassNotFoundException e) {
			try { inputConnection.close(); } catch (Exception ex) {}
			throw new EquityDerivativesJDBCException("Could not find driver. Nested exception is: " + e.toString());
		} catch (InstantiationException e) {
			try { inputConnection.close(); } catch (Exception ex) {}
			throw new EquityDerivativesJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: " + e.toString());
		} catch (Throwable e) {
			// Only one connection exists in this mode, so closing inputConnection covers output as
			// well.
			try { inputConnection.close(); } catch (Exception ex) {}
			throw new EquityDerivativesJDBCException("Error or exception caught while establishing JDBC connections with the EquityDerivatives class. Nested exception is: " + e.toString());		
		}
		// Repeats the assignment already made by establishConnections; it is reached only when the
		// try block completes without throwing.
		outputConnection = inputConnection;
	}

	/**
	 * Exposes the target object so callers can invoke it directly; returns null after close.
	 */
	public EquityDerivatives instance () {
		return (EquityDerivatives)instance;
	}
	
	/**
	 * In single-connection mode both fields hold the same connection, so the second close acts on
	 * an already closed one; failures from either close are ignored.
	 */
	public void close () {	
		try { inputConnection.close(); } catch (Exception ex) {}
		try { outputConnection.close(); } catch (Exception ex) {}
		instance = null;	
	}
	
	/**
	 * Select Method
	 * Scalar parameters are read from the first row of the select statement;
	 * array parameters are filled from all of its rows
	 * The return value of the method is returned
	 */
	public Object oneSelect (String method, String input) throws SQLException, EquityDerivativesJDBCException
	{
		Statement inputStatement = null;
		ResultSet inputResultSet = null;
		try {
			Object returnObject = null;
			inputStatement = inputConnection.createStatement();
			inputResultSet = inputStatement.executeQuery(input);
			ResultSetMetaData inputMetaData = inputResultSet.getMetaData();
			// The column count caps how many parameters a usable overload may have.
			int numInputColumns = inputMetaData.getColumnCount();
			// Stays -1 until a usable overload is found.
			int validMethodIndex = -1;
			// Scans from the end of sortedMethods, that is, from the fewest parameters upward. The
			// first name match that needs more parameters than there are columns ends the scan,
			// since every entry still to come has at least as many. Each fitting candidate is
			// recorded and the scan moves on toward larger overloads. It stops early at one with
			// exactly one two-dimensional parameter, and skips overloads with two or more.
			search: for (int i = sortedMethods.length; --i>=0;) {
				if (!sortedMethods[i].getName().equals(method)) continue;
				if (sortedMethods[i].getParameterTypes().length>numInputColumns) {
					break;
				}
				// If two or more parameters are two-dimensional arrays then
				// this select won't work
				Class[] methodParms = sortedMethods[i].getParameterTypes();
				boolean foundTwoDArray = false;
				for (int t=0;t<methodParms.length;t++) {
					if (methodParms[t].isArray()) {
						if (methodParms[t].getComponentType().isArray()) {
							// Arrays of three or more dimensions are neither counted nor skipped
							// here; the layout loop below throws for them.
							if (!methodParms[t].getComponentType().getComponentType().isArray()) {
								if (foundTwoDArray==false) {
									foundTwoDArray = true;
								} else {
									foundTwoDArray = false;
									continue search;
								}
							}
						}
					}
				}
				// Each later candidate overwrites this, so without an early stop the index ends on
				// the largest qualifying overload.
				validMethodIndex = i;
				// Stop at the first method with exactly one 2-dimensional array parameter
				if (foundTwoDArray) {
					break;
				}
			}
			// Fallback that meets the largest overload first. It finds something only when every
			// fitting overload was skipped for having two or more two-dimensional parameters, so
			// the layout loop below then throws.
			if (validMethodIndex<0) {
				for (int i=0;i<sortedMethods.length;i++) {
					if (sortedMethods[i].getName().equals(method) &&
						sortedMethods[i].getParameterTypes().length<=numInputColumns)
					{
						validMethodIndex = i;
						break;
					}
				}
			}
			if (validMethodIndex>=0) {
				Method myMethod = sortedMethods[validMethodIndex];
				Class[] myMethodParms = myMethod.getParameterTypes();
				int numMethodParms = myMethodParms.length;
				// do/while(false) runs the body once; it only groups the empty-result check with
				// its error branch.
				do {
					// The first row supplies every scalar argument, so a select with no rows
					// fails.
					if (inputResultSet.next()) {
						// Column index in the input result set of each parameter
						// (first column in case of the 2-dimensional array parameter)
						int[] colIndices = new int[numMethodParms];
						// Parameter index of the one 2-dimensional array parameter
						// (-1 if the method doesn't have a 2-dimensional array parameter)
						int arrColIndex = -1;
						// Number of columns in the result set that correspond
						// to a 2-dimensional array parameter of the method
						// (if the method does have one)
						int numArrayCols = -1;
						// A list of the method parameter indices that correspond
						// to single-dimension array parameters of the method
						ArrayList singleDArrayParms = new ArrayList();
						// Element type of the 2-dimensional array parameter
						Class arrParmClass = null;
						// Interpret result set
						int colIndex = 0;
						// Gives each parameter its first 1-based column. Each parameter takes one
						// column, except a two-dimensional array, which takes the surplus columns
						// plus one. Example: f(double, double[][], double[]) with 5 columns gives
						// numArrayCols 3 and indices 1, 2 and 5, so columns 2 to 4 feed the
						// two-dimensional array. Without such a parameter, trailing surplus
						// columns are ignored.
						for (int m=0;m<numMethodParms;m++) {
							colIndices[m] = colIndex+1;
							if (myMethodParms[m].isArray()) {
								if (!myMethodParms[m].getComponentType().isArray()) {
									// Parameter is a single-dimension array
									// Its values are read from one column over all rows
									singleDArrayParms.add(new Integer(m));
								} else {
									// Parameter is a two-dimension array
									if (myMethodParms[m].getComponentType().getComponentType().isArray()) {
										throw new EquityDerivativesJDBCException("Parameter no. " + (m+1) + 
											" is an array of three or more dimensions. This method will " + 
											"only work for methods with up to two-dimension array parameters.");										
									}
									// This method only supports one such parameter
									if (arrColIndex>=0) {
										throw new EquityDerivativesJDBCException("This method cannot handle " +
											"methods with more than one two-dimensional array parameters. " +
											"Parameters no. " + (arrColIndex+1) + " and " + (m+1) + " are both " +
											"two-dimensional arrays.");
									} 
									// Set arrColIndex
									arrColIndex = m;
									// Skip the extra columns taken by the 2-D array (valid select methods
									// will only occur if numMethodParms<=numInputColumns)
									colIndex += (numInputColumns-numMethodParms);
									// Number of arrays in 2-D array
									numArrayCols = (numInputColumns-numMethodParms)+1;  
									// Data type of arrays in 2-D array
									arrParmClass = myMethodParms[m].getComponentType().getComponentType();
								}
							}							
							// Increment column number index
							colIndex++;
						}
						// Order single-dimension array parameters differently
						// Now there is a 1-1 mapping between int[] singleDParms index and method parameter index, not
						// double mapping as is the case with int[] colIndices
						int[] singleDParms = new int[singleDArrayParms.size()];
						for (int k=0;k<singleDParms.length;k++) {
							singleDParms[k] = ((Integer)singleDArrayParms.get(k)).intValue();
						}
						// Stores values of the method parameters being populated
						Object[] methodParmRow = new Object[numMethodParms];
						for (int j=0;j<singleDParms.length;j++) {
							methodParmRow[singleDParms[j]] = new ArrayList();
						}
						// Two-dimensional array
						if (arrColIndex>=0) {
							// The two-dimensional parameter is built as an array of ArrayLists,
							// one per column, so each column becomes one inner array of the
							// result: the outer index is the column, the inner index is the row.
							Object tmpObj = Array.newInstance(arrayListClass==null 
								? (arrayListClass = classForName("java.util.ArrayList"))
								: arrayListClass,
								numArrayCols);
							for (int t=numArrayCols;--t>=0;) {
								Array.set(tmpObj,t,new ArrayList());
							}
							methodParmRow[arrColIndex] = tmpObj;
						}
						// First result set row
						for (int r=0;r<numMethodParms;r++)
						{
							// colIndices[r] is the parameter's first column; for the
							// two-dimensional parameter, col+k walks its numArrayCols columns.
							int col = colIndices[r];
							// Array parameter?
							if (myMethodParms[r].isArray()) {								
								// 2-dimensional array parameter?
								if (r==arrColIndex) {
									for (int k=0;k<numArrayCols;k++) {
										((ArrayList)Array.get(methodParmRow[r],k)).add(getByType(inputResultSet,col+k,arrParmClass));
									}
								}
								// Else 1-dimension array parameter
								else {
									((ArrayList)methodParmRow[r]).add(getByType(inputResultSet,col,myMethodParms[r].getComponentType()));
								}
							}
							// Else scalar parameter
							else {
								// Scalars are read only here; later rows add values only to array
								// parameters.
								methodParmRow[r] = getByType(inputResultSet,col,myMethodParms[r]);
							}
						}
						// Subsequent result set rows
						while (inputResultSet.next()) {
							// Has 2-dimensional array parameter been populated?
							boolean done2DArray = (arrColIndex>=0) ? false : true;
							// Reads this row's array parameters in parameter order and inserts the
							// two-dimensional columns just before the first one-dimensional
							// parameter that follows them, so columns are fetched left to right
							// within the row.
							for (int r=0;r<singleDParms.length;r++) {
								// Determine current parameter being read in
								int p = singleDParms[r];
								int col = colIndices[p];
								// See if it's time to populate 2-d parameter
								if (!done2DArray && arrColIndex<p) {
									for (int k=0;k<numArrayCols;k++) {
										((ArrayList)Array.get(methodParmRow[arrColIndex],k)).add(getByType(inputResultSet,colIndices[arrColIndex]+k,arrParmClass));
									}
									done2DArray = true;
								}
								((ArrayList)methodParmRow[p]).add(getByType(inputResultSet,col,myMethodParms[p].getComponentType()));
							}
							// Dealt with all single-d parms, but 2-d parm still not populated?
							if (!done2DArray) {
								int col = colIndices[arrColIndex];
								for (int k=0;k<numArrayCols;k++) {
									((ArrayList)Array.get(methodParmRow[arrColIndex],k)).add(getByType(inputResultSet,col+k,arrParmClass));
								}
								done2DArray = true;
							}
						}
						// Convert singe-d parms back to arrays
						for (int r=0;r<singleDParms.length;r++) {
							// Determine current parameter being read in
							int p = singleDParms[r];
							ArrayList tmpArrayList = (ArrayList)methodParmRow[p];
							// Array.newInstance with the declared component type gives a primitive
							// array where one is needed, and Array.set unwraps each boxed value
							// into it. Filling backward keeps row order, because index s holds the
							// s-th row.
							Object tmpArray = Array.newInstance(myMethodParms[p].getComponentType(),tmpArrayList.size());
							int s = tmpArrayList.size();
							while(--s>=0) Array.set(tmpArray,s,tmpArrayList.get(s));
							methodParmRow[p] = tmpArray;
						}
						// Convert 2-dim parm back to array
						if (arrColIndex>=0) {
							// Outer array of the declared component type (double[] for a
							// double[][] parameter) with numArrayCols entries; each inner array is
							// as long as the row count.
							Object tmpObj = Array.newInstance(myMethodParms[arrColIndex].getComponentType(),numArrayCols);
							for (int k=0;k<numArrayCols;k++) {
								ArrayList tmpArrayList = (ArrayList)Array.get(methodParmRow[arrColIndex],k);
								Object tmpArray = Array.newInstance(myMethodParms[arrColIndex].getComponentType().getComponentType(),tmpArrayList.size());
								int s = tmpArrayList.size();
								while (--s>=0) Array.set(tmpArray,s,tmpArrayList.get(s));
								Array.set(tmpObj,k,tmpArray);
							}
							methodParmRow[arrColIndex] = tmpObj;
						}
						// Invoke method
						try {
							// Any reflective failure, including an exception thrown by the method
							// itself, is rethrown as EquityDerivativesJDBCException.
							returnObject = myMethod.invoke(instance,methodParmRow);
						} catch (Exception e) {
							throw new EquityDerivativesJDBCException("Method " + method + " threw the following exception: " + e.toString());
						}
					} else {
						throw new EquityDerivativesJDBCException("The select statement didn't return any entries.");
					}
				} while (false);
			} else {
				// Reached when no overload of that name fits the column count.
				throw new EquityDerivativesJDBCException("Method " + method + 
					" of " + numInputColumns + " or less than " + numInputColumns + " parameters" +
					" could not be found.");
			}
			return returnObject;
		} finally {
			// The statement is closed before its result set; exceptions from either close,
			// including those from null references, are ignored.
			try { inputStatement.close(); } catch (Exception ex) {}
			try { inputResultSet.close(); } catch (Exception ex) {}
		}
	}
	
	/**
	 * Select Method That Stores one Value
	 * Scalar parameters are read from the first row of the select statement;
	 * array parameters are filled from all of its rows
	 * The return value of the method is written through the output statement,
	 * whose prepared statement parameters are set from it
	 */
	public void oneSelect (String method, String input, String output) throws SQLException, EquityDerivativesJDBCException
	{
		Statement inputStatement = null;
		ResultSet inputResultSet = null;
		PreparedStatement outputStatement = null;
		try {
			Object returnObject = null;
			inputStatement = inputConnection.createStatement();
			inputResultSet = inputStatement.executeQuery(input);
			ResultSetMetaData inputMetaData = inputResultSet.getMetaData();
			int numInputColumns = inputMetaData.getColumnCount();
			int validMethodIndex = -1;
			// Same overload search as the returning oneSelect: fewest parameters first, stopping
			// at one with exactly one two-dimensional parameter, otherwise ending on the largest
			// that fits.
			search: for (int i = sortedMethods.length; --i>=0;) {
				if (!sortedMethods[i].getName().equals(method)) continue;
				if (sortedMethods[i].getParameterTypes().length>numInputColumns) {
					break;
				}
				// If two or more parameters are two-dimensional arrays then
				// this select won't work
				Class[] methodParms = sortedMethods[i].getParameterTypes();
				boolean foundTwoDArray = false;
				for (int t=0;t<methodParms.length;t++) {
					if (methodParms[t].isArray()) {
						if (methodParms[t].getComponentType().isArray()) {
							if (!methodParms[t].getComponentType().getComponentType().isArray()) {
								if (foundTwoDArray==false) {
									foundTwoDArray = true;
								} else {
									foundTwoDArray = false;
									continue search;
								}
							}
						}
					}
				}
				validMethodIndex = i;
				// Stop at the first method with exactly one 2-dimensional array parameter
				if (foundTwoDArray) {
					break;
				}
			}
			// Same fallback: it finds an overload only when every fitting one was skipped, and the
			// layout loop then throws.
			if (validMethodIndex<0) {
				for (int i=0;i<sortedMethods.length;i++) {
					if (sortedMethods[i].getName().equals(method) &&
						sortedMethods[i].getParameterTypes().length<=numInputColumns)
					{
						validMethodIndex = i;
						break;
					}
				}
			}			
			if (validMethodIndex>=0) {
				// The output statement is prepared only after an overload is found, so a missing
				// method fails before the output connection is used.
				outputStatement = outputConnection.prepareStatement(output);
				int actualOutputColumns = 0;
				try {
					// Parameter metadata is optional for drivers; if it fails, the count falls
					// back to the question marks in the text.
					actualOutputColumns = outputStatement.getParameterMetaData().getParameterCount();
				} catch (Exception e) {
					// Spaces pad the text and each '?' is kept as its own token. When no two marks
					// are adjacent, this makes the token count twice the marks plus one, and
					// integer division by two gives the mark count. Example: 'insert into t values
					// (?,?)' splits into 5 tokens, giving 2.
					actualOutputColumns = new StringTokenizer(" " + output + " ","?",true).countTokens()/2;
				}
				Method myMethod = sortedMethods[validMethodIndex];
				Class[] myMethodParms = myMethod.getParameterTypes();
				int numMethodParms = myMethodParms.length;
				do {
					if (inputResultSet.next()) {
						// Column index in the input result set of each parameter
						// (first column in case of the 2-dimensional array parameter)
						int[] colIndices = new int[numMethodParms];
						// Parameter index of the one 2-dimensional array parameter
						// (-1 if the method doesn't have a 2-dimensional array parameter)
						int arrColIndex = -1;
						// Number of columns in the result set that correspond
						// to a 2-dimensional array parameter of the method
						// (if the method does have one)
						int numArrayCols = -1;
						// A list of the method parameter indices that correspond
						// to single-dimension array parameters of the method
						ArrayList singleDArrayParms = new ArrayList();
						// Element type of the 2-dimensional array parameter
						Class arrParmClass = null;
						// Interpret result set
						int colIndex = 0;
						// Column layout as in the returning variant: one column per parameter,
						// with all surplus columns going to the single two-dimensional parameter.
						for (int m=0;m<numMethodParms;m++) {
							colIndices[m] = colIndex+1;
							if (myMethodParms[m].isArray()) {
								if (!myMethodParms[m].getComponentType().isArray()) {
									// Parameter is a single-dimension array
									// Its values are read from one column over all rows
									singleDArrayParms.add(new Integer(m));
								} else {
									// Parameter is a two-dimension array
									if (myMethodParms[m].getComponentType().getComponentType().isArray()) {
										throw new EquityDerivativesJDBCException("Parameter no. " + (m+1) + 
											" is an array of three or more dimensions. This method will " + 
											"only work for methods with up to two-dimension array parameters.");										
									}
									// This method only supports one such parameter
									if (arrColIndex>=0) {
										throw new EquityDerivativesJDBCException("This method cannot handle " +
											"methods with more than one two-dimensional array parameters. " +
											"Parameters no. " + (arrColIndex+1) + " and " + (m+1) + " are both " +
											"two-dimensional arrays.");
									} 
									// Set arrColIndex
									arrColIndex = m;
									// Skip the extra columns taken by the 2-D array (valid select methods
									// will only occur if numMethodParms<=numInputColumns)
									colIndex += (numInputColumns-numMethodParms);
									// Number of arrays in 2-D array
									numArrayCols = (numInputColumns-numMethodParms)+1;  
									// Data type of arrays in 2-D array
									arrParmClass = myMethodParms[m].getComponentType().getComponentType();
								}
							}							
							// Increment column number index
							colIndex++;
						}
						// Order single-dimension array parameters differently
						// Now there is a 1-1 mapping between int[] singleDParms index and method parameter index, not
						// double mapping as is the case with int[] colIndices
						int[] singleDParms = new int[singleDArrayParms.size()];
						for (int k=0;k<singleDParms.length;k++) {
							singleDParms[k] = ((Integer)singleDArrayParms.get(k)).intValue();
						}
						// Stores values of the method parameters being populated
						Object[] methodParmRow = new Object[numMethodParms];
						for (int j=0;j<singleDParms.length;j++) {
							methodParmRow[singleDParms[j]] = new ArrayList();
						}
						// Two-dimensional array
						if (arrColIndex>=0) {
							Object tmpObj = Array.newInstance(arrayListClass==null 
								? (arrayListClass = classForName("java.util.ArrayList"))
								: arrayListClass,
								numArrayCols);
							for (int t=numArrayCols;--t>=0;) {
								Array.set(tmpObj,t,new ArrayList());
							}
							methodParmRow[arrColIndex] = tmpObj;
						}
						// First result set row
						for (int r=0;r<numMethodParms;r++)
						{
							int col = colIndices[r];
							// Array parameter?
							if (myMethodParms[r].isArray()) {								
								// 2-dimensional array parameter?
								if (r==arrColIndex) {
									for (int k=0;k<numArrayCols;k++) {
										((ArrayList)Array.get(methodParmRow[r],k)).add(getByType(inputResultSet,col+k,arrParmClass));
									}
								}
								// Else 1-dimension array parameter
								else {
									((ArrayList)methodParmRow[r]).add(getByType(inputResultSet,col,myMethodParms[r].getComponentType()));
								}
							}
							// Else scalar parameter
							else {
								methodParmRow[r] = getByType(inputResultSet,col,myMethodParms[r]);
							}
						}
						// Subsequent result set rows
						while (inputResultSet.next()) {
							// Has 2-dimensional array parameter been populated?
							boolean done2DArray = (arrColIndex>=0) ? false : true;
							// Keeps columns in left-to-right order within each row, as in the
							// returning variant.
							for (int r=0;r<singleDParms.length;r++) {
								// Determine current parameter being read in
								int p = singleDParms[r];
								int col = colIndices[p];
								// See if it's time to populate 2-d parameter
								if (!done2DArray && arrColIndex<p) {
									for (int k=0;k<numArrayCols;k++) {
										((ArrayList)Array.get(methodParmRow[arrColIndex],k)).add(getByType(inputResultSet,colIndices[arrColIndex]+k,arrParmClass));
									}
									done2DArray = true;
								}
								((ArrayList)methodParmRow[p]).add(getByType(inputResultSet,col,myMethodParms[p].getComponentType()));
							}
							// Dealt with all single-d parms, but 2-d parm still not populated?
							if (!done2DArray) {
								int col = colIndices[arrColIndex];
								for (int k=0;k<numArrayCols;k++) {
									((ArrayList)Array.get(methodParmRow[arrColIndex],k)).add(getByType(inputResultSet,col+k,arrParmClass));
								}
								done2DArray = true;
							}
						}
						// Convert singe-d parms back to arrays
						for (int r=0;r<singleDParms.length;r++) {
							// Determine current parameter being read in
							int p = singleDParms[r];
							ArrayList tmpArrayList = (ArrayList)methodParmRow[p];
							Object tmpArray = Array.newInstance(myMethodParms[p].getComponentType(),tmpArrayList.size());
							int s = tmpArrayList.size();
							while (--s>=0) Array.set(tmpArray,s,tmpArrayList.get(s));
							methodParmRow[p] = tmpArray;
						}
						// Convert 2-dim parm back to array
						if (arrColIndex>=0) {
							Object tmpObj = Array.newInstance(myMethodParms[arrColIndex].getComponentType(),numArrayCols);
							for (int k=0;k<numArrayCols;k++) {
								ArrayList tmpArrayList = (ArrayList)Array.get(methodParmRow[arrColIndex],k);
								Object tmpArray = Array.newInstance(myMethodParms[arrColIndex].getComponentType().getComponentType(),tmpArrayList.size());
								int s = tmpArrayList.size();
								while (--s>=0) Array.set(tmpArray,s,tmpArrayList.get(s));
								Array.set(tmpObj,k,tmpArray);
							}
							methodParmRow[arrColIndex] = tmpObj;
						}
						// Invoke method
						try {
							// Invokes once with the assembled arguments.
							returnObject = myMethod.invoke(instance,methodParmRow);
						} catch (Exception e) {
							throw new EquityDerivativesJDBCException("Method " + method + " threw the following exception: " + e.toString());
						}
						// Adds exactly one batch entry from the return value, which executeBatch
						// then writes.
						setOutputQueryParameters(outputStatement, actualOutputColumns, returnObject);
						outputStatement.executeBatch();
						// Closed here and again in finally; the second close only repeats the
						// call, and any exception from it is ignored.
						outputStatement.close();
					} else {
						throw new EquityDerivativesJDBCException("The select statement didn't return any entries.");
					}
				} while (false);
			} else {
				throw new EquityDerivativesJDBCException("Method " + method + 
					" of " + numInputColumns + " or less than " + numInputColumns + " parameters" +
					" could not be found.");
			}
		} finally {
			try { inputStatement.close(); } catch (Exception ex) {}
			try { inputResultSet.close(); } catch (Exception ex) {}
			// outputStatement stays null when no overload was found or an earlier step threw; the
			// resulting exception is swallowed.
			try { outputStatement.close(); } catch (Exception ex) {}
		}
	}
	
	
	/**
	 * Invokes the method once per input row, taking parameter r from column r+1, and adds one
	 * output batch entry per row; all entries are executed together after the last row. Extra
	 * columns are ignored, and an empty select executes an empty batch.
	 */
	public void call (String method, String input, String output) throws SQLException, EquityDerivativesJDBCException
	{
		Object returnObject = null;
		// Created outside the try, so a failure here leaves nothing to close.
		Statement inputStatement = inputConnection.createStatement();
		ResultSet inputResultSet = null;
		PreparedStatement outputStatement = null;
		try {
		inputResultSet = inputStatement.executeQuery(input);
		ResultSetMetaData inputMetaData = inputResultSet.getMetaData();
		int numInputColumns = inputMetaData.getColumnCount();
		int validMethodIndex = -1;
		// sortedMethods is in descending parameter count, so the first fit is the largest overload
		// that fits the columns.
		for (int i=0;i<sortedMethods.length;i++) {
			if (sortedMethods[i].getName().equals(method) &&
				sortedMethods[i].getParameterTypes().length<=numInputColumns)
			{
				validMethodIndex = i;
				break;
			}
		}
		if (validMethodIndex!=-1) {
			outputStatement = outputConnection.prepareStatement(output);
			// The initial value is always replaced by one of the two branches below.
			int actualOutputColumns = 1;
			try {
				actualOutputColumns = outputStatement.getParameterMetaData().getParameterCount();
			} catch (Exception e) {
				actualOutputColumns = new StringTokenizer(" " + output + " ","?",true).countTokens()/2;
			}
			Method myMethod = sortedMethods[validMethodIndex];
			Class[] myMethodParms = myMethod.getParameterTypes();
			int numMethodParms = myMethodParms.length;
			while (inputResultSet.next()) {
				Object[] methodParmRow = new Object[numMethodParms];
				for (int r=0;r<numMethodParms;r++)
				{
					// Array parameters go through getByType's SQL ARRAY path; values are not
					// gathered across rows here.
					methodParmRow[r] = getByType(inputResultSet,r+1,myMethodParms[r]);
				}
				try {
					returnObject = myMethod.invoke(instance,methodParmRow);
				} catch (Exception e) {
					// getRow reports the 1-based row that failed; the entries added for earlier
					// rows are never executed.
					throw new EquityDerivativesJDBCException("Method " + method + " failed while invoking row " + inputResultSet.getRow() + ". Nested exception is " + e.toString());
				}
				setOutputQueryParameters(outputStatement, actualOutputColumns, returnObject);
			}
			inputStatement.close();
			// One round trip for all rows: every entry added by setOutputQueryParameters is sent
			// here.
			outputStatement.executeBatch();
			outputStatement.close();
		} else {
			throw new EquityDerivativesJDBCException("Method " + method + 
				" of " + numInputColumns + " or less than " + numInputColumns + " parameters" +
				" could not be found.");
		}		
		} finally {
			try { inputStatement.close(); } catch (Exception ex) {}
			try { inputResultSet.close(); } catch (Exception ex) {}
			try { outputStatement.close(); } catch (Exception ex) {}
		}
	}	
	
	/**
	 * Like the three-argument call, but each pair in inputOutput copies an input column straight
	 * into an output parameter: element 0 is the 1-based output parameter and element 1 the
	 * 1-based input column. Input columns not named in any pair feed the method parameters in
	 * ascending order, and output parameters not named receive the return value.
	 */
	public void call (String method, String input, String output, int[][] inputOutput) throws SQLException, EquityDerivativesJDBCException
	{
		Object returnObject = null;
		// A null mapping means there are no pass-through columns, which is exactly the
		// three-argument call.
		if (inputOutput==null) {
			call(method, input, output);
			return;
		}
		Statement inputStatement = inputConnection.createStatement();
		ResultSet inputResultSet = null;
		PreparedStatement outputStatement = null;
		try {
		inputResultSet = inputStatement.executeQuery(input);
		ResultSetMetaData inputMetaData = inputResultSet.getMetaData();
		int numInputColumns = inputMetaData.getColumnCount();

		// Collects the 0-based indices of input columns not claimed by a pair.
		Vector tmpV = new Vector();
		for (int i=0;i<numInputColumns;i++) {
			tmpV.add(new Integer(i));
		}
		for (int i=0;i<inputOutput.length;i++) {
			// Passing an Integer object selects Vector.remove(Object), which removes by value
			// rather than by position; an index that was already removed or lies outside the
			// column range removes nothing.
			tmpV.remove(new Integer(inputOutput[i][1]-1)); 
		}
		int[] inColsNotUsed = new int[tmpV.size()];
		for (int i=0;i<inColsNotUsed.length;i++) {
			inColsNotUsed[i] = ((Integer)tmpV.get(i)).intValue();
		}
		tmpV = null;

		int validMethodIndex = -1;
		for (int i=0;i<sortedMethods.length;i++) {
			// The overload must fit within the unclaimed columns, not the full column count.
			if (sortedMethods[i].getName().equals(method) &&
				sortedMethods[i].getParameterTypes().length<=inColsNotUsed.length)
			{
				validMethodIndex = i;
				break;
			}
		}
		if (validMethodIndex!=-1) {
			outputStatement = outputConnection.prepareStatement(output);

			int actualOutputColumns = 1;
			try {
				actualOutputColumns = outputStatement.getParameterMetaData().getParameterCount();
			} catch (Exception e) {
				actualOutputColumns = new StringTokenizer(" " + output + " ","?",true).countTokens()/2;
			}
			
			// Same approach on the output side: the 0-based indices of statement parameters that
			// no pair fills.
			tmpV = new Vector();
			for (int i=0;i<actualOutputColumns;i++) {
				tmpV.add(new Integer(i));
			}
			for (int i=0;i<inputOutput.length;i++) {
				tmpV.remove(new Integer(inputOutput[i][0]-1)); 
			}						
			int[] outColsNotUsed = new int[tmpV.size()];
			for (int i=0;i<outColsNotUsed.length;i++) {
				outColsNotUsed[i] = ((Integer)tmpV.get(i)).intValue();
			}
			tmpV = null;										
			
			Method myMethod = sortedMethods[validMethodIndex];
			Class[] myMethodParms = myMethod.getParameterTypes();
			int numMethodParms = myMethodParms.length;
			while (inputResultSet.next()) {
				Object[] methodParmRow = new Object[numMethodParms];
				for (int r=0;r<numMethodParms;r++)
				{
					// Example: input columns (id, spot, strike), output 'insert into r values
					// (?,?)' and inputOutput {{1,1}} give inColsNotUsed [1,2] and outColsNotUsed
					// [1]. Spot and strike become the method's two arguments, the result goes to
					// parameter 2, and id is copied into parameter 1.
					methodParmRow[r] = getByType(inputResultSet,inColsNotUsed[r]+1,myMethodParms[r]);
				}
				try {
					returnObject = myMethod.invoke(instance,methodParmRow);
				} catch (Exception e) {
					throw new EquityDerivativesJDBCException("Method " + method + " failed while invoking row " + inputResultSet.getRow() + ". Nested exception is " + e.toString());
				}				
				// A null result sets every free output parameter to SQL NULL.
				if (returnObject==null) {
					for (int k=0;k<outColsNotUsed.length;k++) {
						outputStatement.setNull(outColsNotUsed[k]+1,Types.NULL);
					}					
				}
				else if (outColsNotUsed.length>1) {
					// Several free output parameters need an array result at least that long; its
					// leading elements fill them in ascending parameter order, and extra elements
					// are ignored.
					if (returnObject.getClass().isArray()) {
						if (Array.getLength(returnObject)>=outColsNotUsed.length) {
							for (int k=0;k<outColsNotUsed.length;k++) {
								outputStatement.setObject(outColsNotUsed[k]+1,Array.get(returnObject,k));
							}
						} else {
							throw new EquityDerivativesJDBCException("Result of method " + method + 
							" incompatible with output query on row " + inputResultSet.getRow() + 
							" (array length and number of parameters do not match: " + 
							Array.getLength(returnObject) + "<" + outColsNotUsed.length + ")");
						} 
					} else {
						throw new EquityDerivativesJDBCException("Output query has multiple IN values but " +
							"method " + method + " did not return an array on row " + inputResultSet.getRow());
					}
				} else if (outColsNotUsed.length == 1) {
					// Reached when exactly one output parameter remains free.
					outputStatement.setObject(outColsNotUsed[0]+1,returnObject);
				}
				// Parameters named by pairs were excluded from the free list, so these settings
				// never overlap the result's. With no free parameter, a non-null result is not
				// written at all.
				for (int k=0;k<inputOutput.length;k++) {
					outputStatement.setObject(inputOutput[k][0],inputResultSet.getObject(inputOutput[k][1]));
				}
				// One batch entry per input row, executed together after the loop.
				outputStatement.addBatch();
			}
			inputStatement.close();
			outputStatement.executeBatch();
			outputStatement.close();
		} else {
			throw new EquityDerivativesJDBCException("Method " + method + 
				" of " + numInputColumns + " or less than " + numInputColumns + " parameters" +
				" could not be found.");
		}		
		} finally {
			try { inputStatement.close(); } catch (Exception ex) {}
			try { inputResultSet.close(); } catch (Exception ex) {}
			try { outputStatement.close(); } catch (Exception ex) {}
		}
	}	
	
	/**
	 * Invokes the method once with caller-supplied arguments instead of a select, and writes the
	 * result as a single output batch entry.
	 */
	public void call (String method, Object[] parms, String output) throws SQLException, EquityDerivativesJDBCException
	{
		Object returnObject = null;
		// A null argument array is treated as empty, so only a zero-parameter overload can match.
		if (parms==null) parms = new Object[0];
		int validMethodIndex = -1;
		// The first fit is the largest overload with no more parameters than arguments supplied.
		for (int i=0;i<sortedMethods.length;i++) {
			if (sortedMethods[i].getName().equals(method) &&
				sortedMethods[i].getParameterTypes().length<=parms.length)
			{
				validMethodIndex = i;
				break;
			}
		}
		if (validMethodIndex!=-1) {
			// Prepared only after a method is found; the inner try makes sure it is closed.
			PreparedStatement outputStatement = outputConnection.prepareStatement(output);
			try {
			int actualOutputColumns = 1;
			try {
				actualOutputColumns = outputStatement.getParameterMetaData().getParameterCount();
			} catch (Exception e) {
				actualOutputColumns = new StringTokenizer(" " + output + " ","?",true).countTokens()/2;
			}
			Method myMethod = sortedMethods[validMethodIndex];
			Class[] myMethodParms = myMethod.getParameterTypes();
			Object[] methodParmRow = null;
			methodParmRow = new Object[myMethodParms.length];
			for (int r=0;r<myMethodParms.length;r++)
			{
				// Only the first myMethodParms.length arguments are passed and any beyond are
				// ignored; a type mismatch surfaces from invoke and is rethrown below.
				methodParmRow[r] = parms[r];
			}
			try {
				returnObject = myMethod.invoke(instance,methodParmRow);
			} catch (Exception e) {
				throw new EquityDerivativesJDBCException("Method " + method + " failed. Nested exception is " + e.toString());
			}
			setOutputQueryParameters(outputStatement, actualOutputColumns, returnObject);
			outputStatement.executeBatch();
			outputStatement.close();
			} finally {
				try { outputStatement.close(); } catch (Exception ex) {}
			}
		} else {
			throw new EquityDerivativesJDBCException("Method " + method + 
				" of " + parms.length + " or less than " + parms.length + " parameters" +
				" could not be found.");
		}		
	}
	
	/**
	 * Invokes the method once per input row, with parameter r taken from column r+1, and returns
	 * the results in row order. An element is null where the method returned null or is void, and
	 * an empty select yields an empty array.
	 */
	public Object[] call (String method, String input) throws SQLException, EquityDerivativesJDBCException
	{
		Object returnObject = null;
		Statement inputStatement = inputConnection.createStatement();
		ResultSet inputResultSet = null;
		try {
		inputResultSet = inputStatement.executeQuery(input);
		ResultSetMetaData inputMetaData = inputResultSet.getMetaData();
		int numInputColumns = inputMetaData.getColumnCount();
		int validMethodIndex = -1;
		for (int i=0;i<sortedMethods.length;i++) {
			if (sortedMethods[i].getName().equals(method) &&
				sortedMethods[i].getParameterTypes().length<=numInputColumns)
			{
				validMethodIndex = i;
				break;
			}
		}
		if (validMethodIndex!=-1) {
			Vector returnVector = new Vector();
			Method myMethod = sortedMethods[validMethodIndex];
			Class[] myMethodParms = myMethod.getParameterTypes();
			int numMethodParms = myMethodParms.length;
			while (inputResultSet.next()) {
				Object[] methodParmRow = new Object[numMethodParms];
				for (int r=0;r<numMethodParms;r++)
				{
					methodParmRow[r] = getByType(inputResultSet,r+1,myMethodParms[r]);
				}
				try {
					returnObject = myMethod.invoke(instance,methodParmRow);
				} catch (Exception e) {
					throw new EquityDerivativesJDBCException("Method " + method + " failed while invoking row " + inputResultSet.getRow() + ". Nested exception is " + e.toString());
				}
				returnVector.addElement(returnObject);
			}
			inputStatement.close();
			// Vector.toArray returns a new Object[] in insertion order, so index i holds the
			// result for the i-th row.
			return returnVector.toArray();
		} else {
			throw new EquityDerivativesJDBCException("Method " + method + 
				" of " + numInputColumns + " or less than " + numInputColumns + " parameters" +
				" could not be found.");
		}		
		} finally {
			try { inputStatement.close(); } catch (Exception ex) {}
			try { inputResultSet.close(); } catch (Exception ex) {}
		}
	}	
	
	/**
	 * Needs instance to be set first, because it reads the class of instance; getDeclaredMethods
	 * lists only methods the class itself declares, not inherited ones.
	 */
	private Method[] getSortedMethods ()
	{
		// Sort the declared methods from most to least number of parameters,
		// i.e. from most specific to more general
		Method[] ourSortedMethods = instance.getClass().getDeclaredMethods();
		// Arrays.sort on objects is stable, so overloads with equal parameter counts keep the
		// order getDeclaredMethods returned, which is unspecified.
		Arrays.sort(ourSortedMethods, new Comparator()
		{
			public int compare(Object o1, Object o2) {
				int parmLength1 = ((Method)o1).getParameterTypes().length;
				int parmLength2 = ((Method)o2).getParameterTypes().length;
				// Equals parmLength2 - parmLength1, which is positive when o2 has more parameters
				// and so puts o2 first. Example: counts 2 and 5 give 3, so the five-parameter
				// method sorts before the two-parameter one.
				return -parmLength1+parmLength2;
			}
		});
		return ourSortedMethods;	
	}
	
	/**
	 * Loads each driver class by name and calls Driver.connect on a fresh instance directly,
	 * without going through DriverManager.
	 */
	private void establishConnections ()
		throws ClassNotFoundException, 
			   SQLException, 
			   InstantiationException, 
			   IllegalAccessException,
			   ExceptionInInitializerError,
			   SecurityException
	{
	
		// Initialize JDBC connections
		if (separateConnections)
		{
			Driver driver = null;
			Class driverClass = null;
			Properties driverProps = null;
			driver = null;
			// Class.forName runs the driver's static initialiser, and newInstance needs an
			// accessible no-arg constructor; otherwise InstantiationException or
			// IllegalAccessException propagates to the constructor.
			driverClass = Class.forName(inputDriverName);
			driver = (Driver)driverClass.newInstance();
			if (inputInfo!=null) {
				// The given info becomes the defaults of a new Properties object, so setting user
				// and password never changes the caller's object; those two keys are set only when
				// non-null, otherwise any value in the defaults applies.
				driverProps = new Properties(inputInfo);
			} else {
				driverProps = new Properties(System.getProperties());
			}
			if (inputUser!=null) driverProps.setProperty("user",inputUser);
			if (inputPassword!=null) driverProps.setProperty("password",inputPassword);
			// Driver.connect returns null when the driver does not accept the URL, and that null
			// is stored unchanged.
			inputConnection = driver.connect(inputURL,driverProps);
			driver = null;
			// A failure from here on leaves inputConnection open, for the constructor's catch to
			// close.
			driverClass = Class.forName(outputDriverName);
			driver = (Driver)driverClass.newInstance();
			if (outputInfo!=null) {
				driverProps = new Properties(outputInfo);
			} else {
				driverProps = new Properties(System.getProperties());
			}
			if (outputUser!=null) driverProps.setProperty("user",outputUser);
			if (outputPassword!=null) driverProps.setProperty("password",outputPassword);
			outputConnection = driver.connect(outputURL,driverProps);
		}
		else 
		{
			Driver driver = null;
			Class driverClass = null;
			Properties driverProps = null;
			driver = null;
			driverClass = Class.forName(inputDriverName);
			driver = (Driver)driverClass.newInstance();
			if (inputInfo!=null) {
				driverProps = new Properties(inputInfo);
			} else {
				driverProps = new Properties(System.getProperties());
			}
			if (inputUser!=null) driverProps.setProperty("user",inputUser);
			if (inputPassword!=null) driverProps.setProperty("password",inputPassword);
			inputConnection = driver.connect(inputURL,driverProps);
			// Single-connection mode: reads and writes share one connection and its transaction
			// state.
			outputConnection = inputConnection;
		}
		
	}

	/**
	 * Reads column col of the current row as Java type c. Primitive and wrapper types share the
	 * typed getters, which return 0 or false for SQL NULL, so even a wrapper parameter receives a
	 * zero value rather than null.
	 */
	private Object getByType (ResultSet rs,int col,Class c) throws SQLException
	{		
		Object ret = null;
		if ((c==Byte.TYPE) ||
			(c==(byteClass==null ? (byteClass = classForName("java.lang.Byte")) : byteClass))
		   ) {
			ret = new Byte(rs.getByte(col));
		} else if ((c==Short.TYPE) ||
				   (c==(shortClass==null ? (shortClass = classForName("java.lang.Short")) : shortClass))
				  ) {
			ret = new Short(rs.getShort(col));
		} else if ((c==Integer.TYPE) ||
				   (c==(integerClass==null ? (integerClass = classForName("java.lang.Integer")) : integerClass))
				  ) {
			ret = new Integer(rs.getInt(col));
		} else if ((c==Long.TYPE) ||
				   (c==(longClass==null ? (longClass = classForName("java.lang.Long")) : longClass))
				  ) {
			ret = new Long(rs.getLong(col));
		} else if ((c==Float.TYPE) ||
				   (c==(floatClass==null ? (floatClass = classForName("java.lang.Float")) : floatClass))
				  ) {
			ret = new Float(rs.getFloat(col));
		} else if ((c==Double.TYPE) ||
				   (c==(doubleClass==null ? (doubleClass = classForName("java.lang.Double")) : doubleClass))
				  ) {
			ret = new Double(rs.getDouble(col));
		} else if ((c==Boolean.TYPE) ||
				   (c==(booleanClass==null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass))
				  ) {
			ret = new Boolean(rs.getBoolean(col));
		} else if ((c==Character.TYPE) ||
				   (c==(characterClass==null ? (characterClass = classForName("java.lang.Character")) : characterClass))
				  ) {
			// char parameters get a Character built from the column's integer value.
			ret = new Character((char) rs.getInt(col));
		} else if (c.isArray()) {
			// A SQL NULL array column gives null.
			java.sql.Array array = rs.getArray(col);
			ret = array == null ? null : array.getArray();
		} else {
			// Any other type, such as String, gets whatever object the driver maps the column to;
			// invoke rejects an argument of the wrong class.
			ret = rs.getObject(col);
		}
		return ret;
	}
	
	/**
	 * Binds one result to the output statement and adds it as a batch entry. A null result sets
	 * every parameter to SQL NULL. With several parameters the result must be an array at least
	 * that long, whose leading elements fill parameters 1 to n; with one parameter the whole
	 * result, array or not, is bound to it. Example: a double[3] result with two parameters binds
	 * elements 0 and 1 and drops element 2.
	 */
	private void setOutputQueryParameters (PreparedStatement outputStatement, int actualOutputColumns, Object returnObject) throws SQLException {
		if (returnObject==null) {
			for (int t=1;t<=actualOutputColumns;t++) {
				outputStatement.setNull(t,Types.NULL);
			}					
		}
		else if (actualOutputColumns>1) {
			if (returnObject.getClass().isArray()) {
				if (Array.getLength(returnObject)>=actualOutputColumns) {
					for (int t=0;t<actualOutputColumns;t++) {
						// Array.get boxes primitive elements before setObject receives them.
						outputStatement.setObject(t+1,Array.get(returnObject,t));
					}
				} else {
					throw new EquityDerivativesJDBCException("Array returned by method has " +
						"fewer elements than the number of parameters in output statement (" + 
						Array.getLength(returnObject) + "<" + actualOutputColumns + ")");
				} 
			} else {
				throw new EquityDerivativesJDBCException("Output query has multiple parameters but method did not return an array");
			}
		} else if (actualOutputColumns==1) {
			outputStatement.setObject(1,returnObject);
		}
		// Also reached with zero parameters, adding an entry with nothing bound.
		outputStatement.addBatch();
	}

	/**
	 * Class objects filled on first use by classForName and shared by all instances; filling one
	 * again assigns the same class.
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
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the call
	 * can sit inside the conditional expressions that fill the caches.
	 */
	static Class classForName(String s) {
		try {
		    return Class.forName(s);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
