package syvodex.lib.finance.options.jdbc;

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

import syvodex.lib.finance.options.EuropeanVega;

/**
 * Binds result-set columns or object arrays to the parameters of a method of one EuropeanVega
 * instance, invokes it by reflection and optionally writes its result through a prepared output
 * query. Overloads are chosen by name and by parameter count against the number of available
 * inputs.
 */
public class EuropeanVegaJDBC {

	private Connection inputConnection, outputConnection;
	private Object instance = null;
	private boolean separateConnections = false;
	private String inputDriverName,        inputURL, inputUser, inputPassword;
	private Properties inputInfo;
	private String outputDriverName, outputURL, outputUser, outputPassword;
	private Properties outputInfo;

	/**
	 * Declared methods of the instance, ordered by descending parameter count. The overload
	 * searches depend on this order: a forward scan meets the largest fitting overload first, a
	 * backward scan the smallest.
	 */
	private Method[] sortedMethods = null;


	/**
	 * Constructor using separate connections for the input and the output queries.
 	 * @param driverName The class name of the driver for the database where methods are to
	 * be fed by the results of a SQL query for design variables.
 	 * @param url The url where the database is to be queried for the design variables.
 	 * @param user The username to access this database.
 	 * @param password The password to access this database.
 	 * @param info Additional connection properties for this database, or null.
 	 * @param outputDriverName The class name of the driver for the database where input values
	 * are to be output from the design variables through a second SQL query.
 	 * @param outputUrl The url where the database is to be output.
 	 * @param outputUser The username to access the output database.
 	 * @param outputPassword The password to access the output database.
 	 * @param outputInfo Additional connection properties for the output database, or null.
	 */
	public EuropeanVegaJDBC(final String driverName,  final String url, final String user,  final String password,
	                        final Properties info,
	                        final String outputDriverName,  final String outputUrl, final String outputUser, final String outputPassword,
	                        final Properties outputInfo)
	                        
		throws EuropeanVegaJDBCException,  SQLException {
		// Any failure during setup closes what was opened and is rethrown as
		// EuropeanVegaJDBCException, so a half-built object is never returned.
		try {
			//Set to use a separate connection for the outputQuery than the inputQuery
			separateConnections = true;
			// Copy references to instance fields
			this.inputDriverName = driverName;
			this.inputURL        = url;
			this.inputUser       = user;
			this.inputPassword = password;
			this.inputInfo = info;
			
			this.outputDriverName = outputDriverName;
			this.outputURL        = outputUrl;
			this.outputUser       = outputUser;
			this.outputPassword = outputPassword;
			this.outputInfo = outputInfo;
			
			// Establish connection. If this fails it will throw an exception
			establishConnections();

			// instantiate a new EuropeanVega instance
			instance = new EuropeanVega();
			// make up an array of the methods with the most arguments first and so on
			sortedMethods = getSortedMethods();

		}
		catch (ClassNotFoundException ex) {
			// inputConnection may still be null here if the driver failed to load; the resulting
			// exception is swallowed so the wrapped error is the one reported.
			try {
				inputConnection.close();
			}
			catch (Exception ex2) {
			}
			throw new EuropeanVegaJDBCException("Could not find driver. Nested exception is: " + ex.toString());
		}
		catch (InstantiationException ex) {
			try {
				inputConnection.close();
			}
			catch (Exception ex2) {
			}
			throw new EuropeanVegaJDBCException("Instantiation Exception occured while initializing the driver. " +
			                                    "Driver doesn't implement zero-arg constructor? Nested exception is: " + ex.toString());
		}
		catch (Throwable t) {
			// Either connection may be unset, depending on how far setup got, so each close is
			// attempted separately and its failure ignored.
			try {
				inputConnection.close();
			}
			catch (Exception ex2) {
			}
			try {
				outputConnection.close();
			}
			catch (Exception ex2) {
			}
			throw new EuropeanVegaJDBCException("Error or exception caught while establishing JDBC connections with the EuropeanVega class. " +
			                                    "Nested exception is: " + t.toString());
		}
	}

	/**
	 * Constructor using one connection for both the input and the output queries.
 	 * @param driverName The class name of the driver for the database where methods are to
	 * be fed by the results of a SQL query for design variables.
 	 * @param url The url where the database is to be queried for the design variables.
 	 * @param user The username to access this database.
 	 * @param password The password to access this database.
 	 * @param info Additional connection properties for this database, or null.
	 */
	public EuropeanVegaJDBC(final String driverName, final String url, final String user, final String password, final Properties info)
		throws java.sql.SQLException, EuropeanVegaJDBCException {
		// Same setup as the two-connection constructor, but establishConnections shares one
		// connection for input and output.
		try {
			//Set to use the same connection
			separateConnections = false;
			// Copy references to instance fields
			this.inputDriverName = driverName;
			this.inputURL        = url;
			this.inputUser       = user;
			this.inputPassword = password;
			this.inputInfo = info;

			// Establish connection. If this fails it will throw an exception
			establishConnections();

			// instantiate a new EuropeanVega instance
			instance = new EuropeanVega();
			// make up an array of the methods with the most arguments first and so on
			sortedMethods = getSortedMethods();

		}
		catch (ClassNotFoundException ex) {
			try {
				inputConnection.close();
			}
			catch (Exception ex2) {
			}
			throw new EuropeanVegaJDBCException("Could not find driver. Nested exception is: " + ex.toString());
		}
		catch (InstantiationException ex) {
			try {
				inputConnection.close();
			}
			catch (Exception ex2) {
			}
			throw new EuropeanVegaJDBCException("Instantiation Exception occured while initializing the driver. " +
			                                    "Driver doesn't implement zero-arg constructor? Nested exception is: " + ex.toString());
		}
		catch (Throwable t) {
			try {
				inputConnection.close();
			}
			catch (Exception ex2) {
			}
			throw new EuropeanVegaJDBCException("Error or exception caught while establishing JDBC connections with the EuropeanVega class. " +
			                                    "Nested exception is: " + t.toString());
		}
		// Redundant with establishConnections on success, and keeps both fields pointing at the
		// same connection.
		outputConnection = inputConnection;
	}

	/**
	 * Flush any connections and free up the references to the EuropeanVega instance
	 */
	public void close() {
		// With a shared connection both fields hold the same object, so the second close acts on
		// an already closed connection; its exception is ignored. Each close is tried separately
		// so a failure on one still lets the other run.
		try {
			inputConnection.close();
		}
		catch (Exception e) {}
		try {
			outputConnection.close();
		}
		catch (Exception e) {}
		// After close the wrapper no longer holds the instance; instance() then returns null and
		// any further call that invokes a method passes null as the target.
		instance = null;
	}

	/**
	 * Return the instance.
	 */
	public EuropeanVega instance() {
		// The field is always assigned a EuropeanVega in the constructors, so the cast holds until
		// close.
		return (EuropeanVega)instance;
	}

	/**
	 * Feeds all rows of a single select into one invocation of the method
	 * and returns its result.
	 */
	public Object oneSelect(final String methodName, final String query)
		throws java.sql.SQLException, EuropeanVegaJDBCException {
			
		Statement statement = null;
		ResultSet resultSet = null;
				
		try {
				
			// Temporary variables
			Class[] parameterTypes = null;
			int parameterCount = 0;
			Method method = null;

			// Execute the SQL query
			statement = inputConnection.createStatement();
			resultSet = statement.executeQuery(query);

			int columnCount = resultSet.getMetaData().getColumnCount();
			// Gets is number of parameters per row and checks the existence of the parameters to proceed
			int overloadingIndex = -1;
			// Walks from the end of the descending order, so overloads with fewer parameters are
			// tried first. Once one of the named overloads needs more parameters than there are
			// columns, every later one in this direction needs at least as many, so the search
			// stops.
			search: for (int i = sortedMethods.length; --i >= 0; ){
				// If the names are the same then look for signature
				if (sortedMethods[i].getName().equals(methodName)) {
					// If the number of parameters is too large then stop looking
					if (sortedMethods[i].getParameterTypes().length > columnCount)
						break;
					// Look for exactly one two-dimensional array parameter
					parameterTypes = sortedMethods[i].getParameterTypes();
					// True only when exactly one parameter is a plain two-dimensional array; a
					// second one resets it to false.
					boolean doubleFound = false;
					for (int j = 0; j < parameterTypes.length; j++) {
						if (parameterTypes[j].isArray() &&
						    parameterTypes[j].getComponentType().isArray() &&
						    !parameterTypes[j].getComponentType().getComponentType().isArray()) {
							if (!doubleFound)
								doubleFound = true;
							else {
								doubleFound = false;
								continue search;
							}
						}
					}
					// Remember the candidate; stop looking once it has exactly one 2D array parameter
					overloadingIndex = i;
					// A candidate is kept even without a 2D parameter, so if no overload has
					// exactly one, the last name match seen (the one with the most parameters that
					// still fits) is used.
					if (doubleFound) {
						break;
					}
				}
			}

			// If there are no methods complying with the conditions above, then choose the first available
			// with at most many parameters as columns there are in the result set
			if (overloadingIndex < 0) {
				// Fallback: the forward scan picks the overload with the most parameters that
				// still fits in the column count.
				for (int i = 0; i < sortedMethods.length; i++) {
					if (sortedMethods[i].getName().equals(methodName) &&
					    sortedMethods[i].getParameterTypes().length <= columnCount) {
						overloadingIndex = i;
						break;
					}
				}
			}

			// Check if the overloading method is ok
			// (e.g. in case there's no method)
			if (overloadingIndex < 0)
				throw new EuropeanVegaJDBCException("Method " + methodName + " of " + columnCount +
				                                    " or less than " + columnCount + " parameters could not be found.");
			else {
				method = sortedMethods[overloadingIndex];
				parameterTypes = method.getParameterTypes();
				parameterCount = parameterTypes.length;
			}

			// Go to the first row or check for error
			if (!resultSet.next()) {
				// At least one row is required because scalar parameters are taken from the first
				// row only.
				throw new EuropeanVegaJDBCException("The select statement didn't return any entries.");
			}

			// Make up array list of Integer indexes of one-dimensional array parameters
			int index2DArrayParameter = -1;
			int sizeArray2DParameter  = -1;
			Class componentClass2DArray = null;
			// Initialize the array with the indexes of the parameters where each corresponds
			int[] parameterColumnIndex = new int[parameterCount];
			// Find out the allocation for the 2D array parameter
			// and the component class of its elements.
			// Also get the locations of the one-dimensional array parameters in the query
			ArrayList arrayListParameterIndex = new ArrayList();
			// Maps each parameter to its 1-based result-set column. Scalars and 1D arrays take one
			// column each; the single 2D parameter absorbs all surplus columns.
			int parameterIndex = 0;
			int queryColumnIndex = 0;
			for (int n = parameterCount; parameterIndex < n; parameterIndex++, queryColumnIndex++) {
				// Put in column index
				parameterColumnIndex[parameterIndex] = queryColumnIndex + 1;
				if (parameterTypes[parameterIndex].isArray()) {
					if (parameterTypes[parameterIndex].getComponentType().isArray()) {
						if (parameterTypes[parameterIndex].getComponentType().getComponentType().isArray()) {
							throw new EuropeanVegaJDBCException("Parameter no. " + (parameterIndex + 1) +
							                                    " is an array of three or more dimensions. " +
							                                    "This method will only work for methods with up to two-dimension array parameters.");
						} else if (index2DArrayParameter >= 0) {
							throw new EuropeanVegaJDBCException("This method cannot handle methods with more than one " +
							                                    "two-dimensional array parameters. " +
							                                    "Parameters no. " + (index2DArrayParameter + 1) + " and " + (parameterIndex + 1) +
							                                    " are both two-dimensional arrays.");
						} else {
							index2DArrayParameter = parameterIndex;
							// Example: 5 columns and 3 parameters with the 2D one at index 1.
							// Parameter 0 reads column 1, the 2D parameter reads columns 2 to 4
							// (width 5 - 3 + 1 = 3), and this jump of 2 makes parameter 2 read
							// column 5.
							queryColumnIndex = queryColumnIndex + columnCount - parameterCount; // resultSet column indexes should max at columnCount
							sizeArray2DParameter = columnCount - parameterCount + 1; // resultSet column indexes should max at columnCount
							componentClass2DArray = parameterTypes[parameterIndex].getComponentType().getComponentType();
						}
					} else {
						// Add the index of the one-dimensional array parameter to the list
						arrayListParameterIndex.add(new Integer(parameterIndex));
					}
				}
			}

			// Transform the index list of Integers to an index array of scalars
			int[] nonArrayParameterIndex = new int[arrayListParameterIndex.size()];
			for (int i = 0; i < arrayListParameterIndex.size(); i++) {
				nonArrayParameterIndex[i] = ((Integer)arrayListParameterIndex.get(i)).intValue();
			}

			// Create the ArrayList instances for the ordinary array parameters
			// and convert (cast) correctly the values in them
			Object[] values = new Object[parameterCount];
			// Each 1D array parameter collects one value per row, so it grows with the row count.
			for (int i = 0; i < nonArrayParameterIndex.length; i++)// these parameters have just one dimension
				values[nonArrayParameterIndex[i]] = new ArrayList();

			// if there's a two-dimensional parameter on the side of the parameters
			// create a new ArrayList of parameter-ArrayLists
			Object objectArray = null;
			if (index2DArrayParameter >= 0) {
				// One list per column of the 2D parameter; each list gathers that column down all
				// rows, so the final array is indexed [column][row].
				objectArray = Array.newInstance(ArrayList.class, sizeArray2DParameter);
				for (int i = sizeArray2DParameter; --i >= 0; ) {
					Array.set(objectArray, i, new ArrayList());
				}
				values[index2DArrayParameter] = objectArray;
			}

			// Load the values of the first row
			for (int columnIndex = 0; columnIndex < parameterCount; columnIndex++) {
				int queryRowIndex = parameterColumnIndex[columnIndex];
				if (parameterTypes[columnIndex].isArray()) {
					if (columnIndex == index2DArrayParameter) {
						for (int i = 0; i < sizeArray2DParameter; i++) {
							ArrayList arrayList = (ArrayList)Array.get(values[columnIndex], i);
							arrayList.add(getByType(resultSet, queryRowIndex + i, componentClass2DArray));
						}
					} else {
						((ArrayList)values[columnIndex]).add(getByType(resultSet, queryRowIndex,
						                                               parameterTypes[columnIndex].getComponentType()));
					}
				} else {
					values[columnIndex] = getByType(resultSet, queryRowIndex,
				 	                                parameterTypes[columnIndex]);
				}
			}

			// Loop for every new row
			while (resultSet.next()) {
				// When there is no 2D parameter this starts as true so the 2D branches below never
				// run.
				boolean alreadyDone2DArrayParameter = (index2DArrayParameter < 0) ? true : false;
				// Add the values of the 'Array' resultSet columns within the loop
				for (int j = 0; j < nonArrayParameterIndex.length; j++){
					int columnIndex = nonArrayParameterIndex[j]; // index of parameter
					int rowIndex = parameterColumnIndex[columnIndex]; // index of resultSet column
					// Rows are appended to the 2D lists once per row, at the first 1D parameter
					// that comes after the 2D one. The columns read here are those of the 2D
					// parameter, not of the 1D parameter.
					if (!alreadyDone2DArrayParameter && (index2DArrayParameter < columnIndex)) {
						for (int i = 0; i < sizeArray2DParameter; i++) {
							ArrayList arrayList = (ArrayList)Array.get(values[index2DArrayParameter], i);
							arrayList.add(getByType(resultSet, parameterColumnIndex[index2DArrayParameter] + i, componentClass2DArray));
						}
						alreadyDone2DArrayParameter = true;
					}
					// Add values of the 'Array' columns at every loop
					((ArrayList)values[columnIndex]).add(getByType(resultSet, rowIndex, parameterTypes[columnIndex].getComponentType()));
				}
				// Add the values of the double array if it was not placed before the first one-dimensional array parameter
				if (!alreadyDone2DArrayParameter) {
					// Covers the case where no 1D array parameter follows the 2D one, including
					// when there are no 1D parameters at all.
					int rowIndex = parameterColumnIndex[index2DArrayParameter];
					for (int i = 0; i < sizeArray2DParameter; i++) {
						ArrayList arrayList = (ArrayList)Array.get(values[index2DArrayParameter], i);
						arrayList.add(getByType(resultSet, rowIndex + i, componentClass2DArray));
					}
				}
			}

			// Turn ArrayLists to arrays
			for (int i = 0; i < nonArrayParameterIndex.length; i++) {
				int index = nonArrayParameterIndex[i];
				ArrayList listObj = (ArrayList)values[index];
				// Array.newInstance with the declared component type, so a double[] parameter gets
				// a primitive array; Array.set unwraps the boxed values gathered by getByType.
				Object arrayObj = Array.newInstance(parameterTypes[index].getComponentType(), listObj.size());
				for (int j = listObj.size(); --j >= 0; )
					Array.set(arrayObj, j, listObj.get(j));
				values[index] = arrayObj;
			}

			// Turn ArrayLists of ArrayLists to 2-D arrays
			if (index2DArrayParameter >= 0) {
				// Outer array has one slot per 2D column; each inner array has one element per
				// row.
				Object objects = Array.newInstance(parameterTypes[index2DArrayParameter].getComponentType(), sizeArray2DParameter);
				for (int i = 0; i < sizeArray2DParameter; i++) {
					ArrayList listObj = (ArrayList)Array.get(values[index2DArrayParameter], i);
					Object arrayObj = Array.newInstance(parameterTypes[index2DArrayParameter].getComponentType().getComponentType(), listObj.size());
					for (int j = listObj.size(); --j >= 0; )
						Array.set(arrayObj, j, listObj.get(j));
					Array.set(objects, i, arrayObj);
				}
				values[index2DArrayParameter] = objects;
			}

			// Invoke the method and fetch the result values
			Object result = null;
			try {
				// Reflection failures and exceptions thrown by the target method are all reported
				// the same way; the original exception is kept only as text.
				result = method.invoke(instance, values);
			} catch (Exception ex) {
				throw new EuropeanVegaJDBCException("Method " + methodName + " threw the following exception: " + ex.toString());
			}
			return result;

		} finally {
			// statement or resultSet may still be null if execution failed early; each close is
			// guarded separately.
			try { statement.close();  } catch (Exception ex3) {}
			try { resultSet.close(); } catch (Exception ex3) {}
		}
	}

	/**
	 * Feeds all rows of a single select into one invocation of the method
	 * and writes its result through the output query.
	 */
	public void oneSelect(final String methodName, final String query, final String outputQuery)
		throws java.sql.SQLException, EuropeanVegaJDBCException {
		PreparedStatement outputStatement = null;
			
		Statement statement = null;
		ResultSet resultSet = null;
				
		try {
				
			// Temporary variables
			Class[] parameterTypes = null;
			int parameterCount = 0;
			Method method = null;

			// Execute the SQL query
			statement = inputConnection.createStatement();
			resultSet = statement.executeQuery(query);

			int columnCount = resultSet.getMetaData().getColumnCount();
			// Gets is number of parameters per row and checks the existence of the parameters to proceed
			int overloadingIndex = -1;
			search: for (int i = sortedMethods.length; --i >= 0; ){
				// If the names are the same then look for signature
				if (sortedMethods[i].getName().equals(methodName)) {
					// If the number of parameters is too large then stop looking
					if (sortedMethods[i].getParameterTypes().length > columnCount)
						break;
					// Look for exactly one two-dimensional array parameter
					parameterTypes = sortedMethods[i].getParameterTypes();
					boolean doubleFound = false;
					for (int j = 0; j < parameterTypes.length; j++) {
						if (parameterTypes[j].isArray() &&
						    parameterTypes[j].getComponentType().isArray() &&
						    !parameterTypes[j].getComponentType().getComponentType().isArray()) {
							if (!doubleFound)
								doubleFound = true;
							else {
								doubleFound = false;
								continue search;
							}
						}
					}
					// Remember the candidate; stop looking once it has exactly one 2D array parameter
					overloadingIndex = i;
					if (doubleFound) {
						break;
					}
				}
			}

			// If there are no methods complying with the conditions above, then choose the first available
			// with at most many parameters as columns there are in the result set
			if (overloadingIndex < 0) {
				for (int i = 0; i < sortedMethods.length; i++) {
					if (sortedMethods[i].getName().equals(methodName) &&
					    sortedMethods[i].getParameterTypes().length <= columnCount) {
						overloadingIndex = i;
						break;
					}
				}
			}

			// Check if the overloading method is ok
			// (e.g. in case there's no method)
			if (overloadingIndex < 0)
				throw new EuropeanVegaJDBCException("Method " + methodName + " of " + columnCount +
				                                    " or less than " + columnCount + " parameters could not be found.");

			// Prepare the output statement
			outputStatement = outputConnection.prepareStatement(outputQuery);
			// Get the number of parameters in the setUpdate statement
			int outputParametersCount = 0;
			// The metadata count is tried first; if the driver throws, the placeholders in the
			// text are counted instead.
			try {
				outputParametersCount = outputStatement.getParameterMetaData().getParameterCount();
			} catch (Exception ex) {
				// Tokens alternate between text and "?" once the query is padded with a space at
				// each end, so k placeholders give 2k + 1 tokens and the division yields k. For "
				// a ? b ? c " that is 5 tokens and a count of 2. The padding keeps this true when
				// the query starts or ends with a placeholder.
				outputParametersCount = new StringTokenizer(" " + outputQuery + " ", "?", true).countTokens() / 2;
			}

			method = sortedMethods[overloadingIndex];
			parameterTypes = method.getParameterTypes();
			parameterCount = parameterTypes.length;

			// Go to the first row or check for error
			if (!resultSet.next()) {
				throw new EuropeanVegaJDBCException("The select statement didn't return any entries.");
			}

			// Make up array list of Integer indexes of one-dimensional array parameters
			int index2DArrayParameter = -1;
			int sizeArray2DParameter  = -1;
			Class componentClass2DArray = null;
			// Initialize the array with the indexes of the parameters where each corresponds
			int[] parameterColumnIndex = new int[parameterCount];
			// Find out the allocation for the 2D array parameter
			// and the component class of its elements.
			// Also get the locations of the one-dimensional array parameters in the query
			ArrayList arrayListParameterIndex = new ArrayList();
			int parameterIndex = 0;
			int queryColumnIndex = 0;
			for (int n = parameterCount; parameterIndex < n; parameterIndex++, queryColumnIndex++) {
				// Put in column index
				parameterColumnIndex[parameterIndex] = queryColumnIndex + 1;
				if (parameterTypes[parameterIndex].isArray()) {
					if (parameterTypes[parameterIndex].getComponentType().isArray()) {
						if (parameterTypes[parameterIndex].getComponentType().getComponentType().isArray()) {
							throw new EuropeanVegaJDBCException("Parameter no. " + (parameterIndex + 1) +
							                                    " is an array of three or more dimensions. " +
							                                    "This method will only work for methods with up to two-dimension array parameters.");
						} else if (index2DArrayParameter >= 0) {
							throw new EuropeanVegaJDBCException("This method cannot handle methods with more than one " +
							                                    "two-dimensional array parameters. " +
							                                    "Parameters no. " + (index2DArrayParameter + 1) + " and " + (parameterIndex + 1) +
							                                    " are both two-dimensional arrays.");
						} else {
							index2DArrayParameter = parameterIndex;
							queryColumnIndex = queryColumnIndex + columnCount - parameterCount; // resultSet column indexes should max at columnCount
							sizeArray2DParameter = columnCount - parameterCount + 1; // resultSet column indexes should max at columnCount
							componentClass2DArray = parameterTypes[parameterIndex].getComponentType().getComponentType();
						}
					} else {
						// Add the index of the one-dimensional array parameter to the list
						arrayListParameterIndex.add(new Integer(parameterIndex));
					}
				}
			}

			// Transform the index list of Integers to an index array of scalars
			int[] nonArrayParameterIndex = new int[arrayListParameterIndex.size()];
			for (int i = 0; i < arrayListParameterIndex.size(); i++) {
				nonArrayParameterIndex[i] = ((Integer)arrayListParameterIndex.get(i)).intValue();
			}

			// Create the ArrayList instances for the ordinary array parameters
			// and convert (cast) correctly the values in them
			Object[] values = new Object[parameterCount];
			for (int i = 0; i < nonArrayParameterIndex.length; i++)// these parameters have just one dimension
				values[nonArrayParameterIndex[i]] = new ArrayList();

			// if there's a two-dimensional parameter on the side of the parameters
			// create a new ArrayList of parameter-ArrayLists
			Object objectArray = null;
			if (index2DArrayParameter >= 0) {
				objectArray = Array.newInstance(ArrayList.class, sizeArray2DParameter);
				for (int i = sizeArray2DParameter; --i >= 0; ) {
					Array.set(objectArray, i, new ArrayList());
				}
				values[index2DArrayParameter] = objectArray;
			}

			// Load the values of the first row
			for (int columnIndex = 0; columnIndex < parameterCount; columnIndex++) {
				int queryRowIndex = parameterColumnIndex[columnIndex];
				if (parameterTypes[columnIndex].isArray()) {
					if (columnIndex == index2DArrayParameter) {
						for (int i = 0; i < sizeArray2DParameter; i++) {
							ArrayList arrayList = (ArrayList)Array.get(values[columnIndex], i);
							arrayList.add(getByType(resultSet, queryRowIndex + i, componentClass2DArray));
						}
					} else {
						((ArrayList)values[columnIndex]).add(getByType(resultSet, queryRowIndex,
						                                               parameterTypes[columnIndex].getComponentType()));
					}
				} else {
					values[columnIndex] = getByType(resultSet, queryRowIndex,
				 	                                parameterTypes[columnIndex]);
				}
			}

			// Loop for every new row
			while (resultSet.next()) {
				boolean alreadyDone2DArrayParameter = (index2DArrayParameter < 0) ? true : false;
				// Add the values of the 'Array' resultSet columns within the loop
				for (int j = 0; j < nonArrayParameterIndex.length; j++){
					int columnIndex = nonArrayParameterIndex[j]; // index of parameter
					int rowIndex = parameterColumnIndex[columnIndex]; // index of resultSet column
					if (!alreadyDone2DArrayParameter && (index2DArrayParameter < columnIndex)) {
						for (int i = 0; i < sizeArray2DParameter; i++) {
							ArrayList arrayList = (ArrayList)Array.get(values[index2DArrayParameter], i);
							arrayList.add(getByType(resultSet, parameterColumnIndex[index2DArrayParameter] + i, componentClass2DArray));
						}
						alreadyDone2DArrayParameter = true;
					}
					// Add values of the 'Array' columns at every loop
					((ArrayList)values[columnIndex]).add(getByType(resultSet, rowIndex, parameterTypes[columnIndex].getComponentType()));
				}
				// Add the values of the double array if it was not placed before the first one-dimensional array parameter
				if (!alreadyDone2DArrayParameter) {
					int rowIndex = parameterColumnIndex[index2DArrayParameter];
					for (int i = 0; i < sizeArray2DParameter; i++) {
						ArrayList arrayList = (ArrayList)Array.get(values[index2DArrayParameter], i);
						arrayList.add(getByType(resultSet, rowIndex + i, componentClass2DArray));
					}
				}
			}

			// Turn ArrayLists to arrays
			for (int i = 0; i < nonArrayParameterIndex.length; i++) {
				int index = nonArrayParameterIndex[i];
				ArrayList listObj = (ArrayList)values[index];
				Object arrayObj = Array.newInstance(parameterTypes[index].getComponentType(), listObj.size());
				for (int j = listObj.size(); --j >= 0; )
					Array.set(arrayObj, j, listObj.get(j));
				values[index] = arrayObj;
			}

			// Turn ArrayLists of ArrayLists to 2-D arrays
			if (index2DArrayParameter >= 0) {
				Object objects = Array.newInstance(parameterTypes[index2DArrayParameter].getComponentType(), sizeArray2DParameter);
				for (int i = 0; i < sizeArray2DParameter; i++) {
					ArrayList listObj = (ArrayList)Array.get(values[index2DArrayParameter], i);
					Object arrayObj = Array.newInstance(parameterTypes[index2DArrayParameter].getComponentType().getComponentType(), listObj.size());
					for (int j = listObj.size(); --j >= 0; )
						Array.set(arrayObj, j, listObj.get(j));
					Array.set(objects, i, arrayObj);
				}
				values[index2DArrayParameter] = objects;
			}

			// Invoke the method and fetch the result values
			Object result = null;
			try {
				result = method.invoke(instance, values);
			} catch (Exception ex) {
				throw new EuropeanVegaJDBCException("Method " + methodName + " threw the following exception: " + ex.toString());
			}

			// Update values inputted by the methods result to the output statement
			setOutputQueryParameters(outputStatement, outputParametersCount, result);
			// Execute the output statement
			outputStatement.executeBatch();
			outputStatement.close();

		} finally {
			try { statement.close();  } catch (Exception ex3) {}
			try { resultSet.close(); } catch (Exception ex3) {}
			try { outputStatement.close(); } catch (Exception ex3) {}
		}
	}
	
	/**
	 * Main method (in case JDBC is updating a database).
	 */
	public void call(final String methodName, final String query,
	 	               final String outputQuery)
		throws java.sql.SQLException, EuropeanVegaJDBCException {

		// Temporary variables
		Class[] parameterTypes = null;
		int parameterCount = 0;
		Method method = null;

		// Execute the SQL query
		Statement statement = inputConnection.createStatement();
		ResultSet resultSet = null;
		PreparedStatement outputStatement = null;
		try {
		resultSet = statement.executeQuery(query);

		int columnCount = resultSet.getMetaData().getColumnCount();
		// Gets is number of parameters per row and checks the existence of the parameters to proceed
		int overloadingIndex = -1;
		// The forward scan over the descending order picks the named overload with the most
		// parameters not exceeding the column count; surplus columns on the right are ignored.
		for (int i = 0; i < sortedMethods.length; i++) {
			// If the names are the same and if number of parameters is not too large then accept it
			if (sortedMethods[i].getName().equals(methodName) &&
			    sortedMethods[i].getParameterTypes().length <= columnCount) {
				overloadingIndex = i;
				break;
			}
		}

		// Check if the overloading method is ok
		// (e.g. in case there's no method)
		if (overloadingIndex == -1)
			throw new EuropeanVegaJDBCException("Method " + methodName + " of " + columnCount +
			                                    " or less than " + columnCount + " parameters could not be found.");
		else {
			method = sortedMethods[overloadingIndex];
			parameterTypes = method.getParameterTypes();
			parameterCount = parameterTypes.length;
		}

		// Prepare the output statement
		outputStatement = outputConnection.prepareStatement(outputQuery);
		// Get the number of parameters in the setUpdate statement
		int outputParametersCount = 0;
		// Placeholder counting with the same padded-tokenizer fallback as in oneSelect.
		try {
			outputParametersCount = outputStatement.getParameterMetaData().getParameterCount();
		} catch (Exception ex) {
			outputParametersCount = new StringTokenizer(" " + outputQuery + " ", "?", true).countTokens() / 2;
		}

		// Loop for every new row
		while (resultSet.next()) {

			// Create the array instance for the values
			// and convert (cast) correctly the values in them
			Object[] values = new Object[parameterCount];
			Object valueObject = null;
			// Parameter i always reads column i + 1, so method arguments must be the leading
			// columns of the select.
			for (int index = 0; index < parameterCount; index++) {
				// Fetch the value at the column one after the parameter index
				values[index] = getByType(resultSet, index + 1, parameterTypes[index]);
			}

			// Invoke the method and fetch the result values
			Object result = null;
			try {
				result = method.invoke(instance, values);
			} catch (Exception ex) {
				// getRow reports the current row, so the message names the row whose invocation
				// failed. Rows already added stay in the unexecuted batch and are not sent.
				throw new EuropeanVegaJDBCException("Method " + methodName + " failed while invoking row " + resultSet.getRow() + ". Nested exception is " + ex.toString());
			}

			// Update values inputted by the methods result to the output statement
			setOutputQueryParameters(outputStatement, outputParametersCount, result);
		}

		// Release the statement
		statement.close();

		// Execute the output statement
		outputStatement.executeBatch();
		outputStatement.close();
		} finally {
			try { statement.close();  } catch (Exception ex3) {}
			try { resultSet.close(); } catch (Exception ex3) {}
			try { outputStatement.close(); } catch (Exception ex3) {}
		}
	}

	/**
	 * Main method (in case JDBC is updating a database).
	 * Each entry of injectionPoints is a pair of the output query parameter index
	 * and the select column index whose value is copied into it unchanged.
	 */
	public void call(final String methodName, final String query,
	 	               final String outputQuery, final int[][] injectionPoints)
		throws java.sql.SQLException, EuropeanVegaJDBCException {
			
		// If injectionPoints is null then simply use the plain call
		if (injectionPoints == null) {
			call(methodName, query, outputQuery);
			return;
		}

		// Temporary variables
		Class[] parameterTypes = null;
		int parameterCount = 0;
		Method method = null;

		// Execute the SQL query
		Statement statement = inputConnection.createStatement();
		ResultSet resultSet = null;
		PreparedStatement outputStatement = null;
		try {
		resultSet = statement.executeQuery(query);


		int columnCount = resultSet.getMetaData().getColumnCount();

		// Make an array of integer object columns
		Vector intColumns = new Vector();
		// Builds the 0-based select columns that remain for method arguments once injected columns
		// are taken out. Example: 4 columns with injection {{1, 2}} leave columns 0, 2, 3, read as
		// 1, 3, 4.
		for (int i = 0; i < columnCount; i++) {
			intColumns.add(new Integer(i));
		}
		// Remove those indexes existing in the injectionPoints
		for (int i = 0; i < injectionPoints.length; i++) {
			// Removes by value, not position, because an Integer object is passed; an index not
			// present is ignored, and a column named twice is removed once.
			intColumns.remove(new Integer(injectionPoints[i][1] - 1));
		}

		int headSize = intColumns.size();
		int[] integerizedColumns = new int[headSize];

		for (int i = 0; i < headSize; i++)
			integerizedColumns[i] = ((Integer)intColumns.get(i)).intValue();

		// Get the number of parameters in the select statement
		int selectParametersCount = columnCount;
		// Gets is number of parameters per row and checks the existence of the parameters to proceed
		int overloadingIndex = -1;
		for (int i = 0; i < sortedMethods.length; i++) {
			// If the names are the same and if number of parameters is not too large then accept it
			if (sortedMethods[i].getName().equals(methodName) &&
			    sortedMethods[i].getParameterTypes().length <= headSize) {
				overloadingIndex = i;
				break;
			}
		}

		// Check if the overloading method is ok
		// (e.g. in case there's no method)
		if (overloadingIndex == -1)
			throw new EuropeanVegaJDBCException("Method " + methodName + " of " + selectParametersCount +
			                                    " or less than " + selectParametersCount + " parameters could not be found.");
		else {
			method = sortedMethods[overloadingIndex];
			parameterTypes = method.getParameterTypes();
			parameterCount = parameterTypes.length;
		}

		// Prepare the output statement
		outputStatement = outputConnection.prepareStatement(outputQuery);
		// Get the number of parameters in the setUpdate statement
		int outputParametersCount = 0;
		try {
			outputParametersCount = outputStatement.getParameterMetaData().getParameterCount();
		} catch (Exception ex) {
			outputParametersCount = new StringTokenizer(" " + outputQuery + " ", "?", true).countTokens() / 2;
		}

		// Make an array of integer object columns
		intColumns = new Vector();
		// Output parameters not fed by injection receive the method result, in ascending order of
		// their index.
		for (int i = 0; i < outputParametersCount; i++) {
			intColumns.add(new Integer(i));
		}
		// Remove those indexes existing in the injectionPoints
		for (int i = 0; i < injectionPoints.length; i++) {
			intColumns.remove(new Integer(injectionPoints[i][0] - 1));
		}

		int tailSize = intColumns.size();
		int[] tailColumns = new int[tailSize];
		for (int i = 0; i < tailSize; i++)
			tailColumns[i] = ((Integer)intColumns.get(i)).intValue();
		// Loop for every new row
		while (resultSet.next()) {

			// Create the array instance for the values
			// and convert (cast) correctly the values in them
			Object[] values = new Object[parameterCount];
			Object valueObject = null;
			for (int i = 0; i < parameterCount; i++) {
				// Arguments come from the remaining columns in order, so argument i reads the i-th
				// non-injected column.
				values[i] = getByType(resultSet, integerizedColumns[i] + 1, parameterTypes[i]);
			}

			// Invoke the method and fetch the result values
			Object result = null;
			try {
				result = method.invoke(instance, values);
			} catch (Exception ex) {
				throw new EuropeanVegaJDBCException("Method " + methodName + " failed while invoking row " + resultSet.getRow() + ". Nested exception is " + ex.toString());
			}

			// Update values inputted by the methods result to the output statement
			if (result == null) {
				for (int i = 0; i < tailSize; i++)
					outputStatement.setNull(tailColumns[i] + 1, java.sql.Types.NULL);
			} else if (tailSize > 1) {
				if (!result.getClass().isArray())
					throw new EuropeanVegaJDBCException("Output query has multiple IN values but method "
					                                    + methodName + " did not return an array on row " + resultSet.getRow());
				if (Array.getLength(result) < tailSize)
					throw new EuropeanVegaJDBCException("Result of method " + methodName + " incompatible with output query on row " + resultSet.getRow() +
					                                    " (array length and number of parameters do not match: " + Array.getLength(result) + "<" + tailSize + ")");
				for (int i = 0; i < tailSize; i++)
					outputStatement.setObject(tailColumns[i] + 1, Array.get(result, i));
			} else if (tailSize == 1) {
				// A single remaining parameter takes the whole result, array or not.
				outputStatement.setObject(tailColumns[0] + 1, result);
			}

			// Fill in the rest indexes within the outputQuery
			for (int i = 0; i < injectionPoints.length; i++) {
				// Injected values are copied with getObject, skipping the type conversion done for
				// method arguments.
				outputStatement.setObject(injectionPoints[i][0], resultSet.getObject(injectionPoints[i][1]));
			}

			// Add batch
			outputStatement.addBatch();
		}

		// Release the statement
		statement.close();

		// Execute the output statement
		outputStatement.executeBatch();
		outputStatement.close();
		} finally {
			try { statement.close();  } catch (Exception ex3) {}
			try { resultSet.close(); } catch (Exception ex3) {}
			try { outputStatement.close(); } catch (Exception ex3) {}
		}
	}

	/**
	 * This one uses an array of objects as input with PreparedStatement for the outputQuery.
	 */
	public void call(final String methodName, Object[] input, final String outputQuery)
		throws java.sql.SQLException, EuropeanVegaJDBCException {
			
		// Set up input arguments.
		if (input == null)
			input = new Object[] {};

		// Temporary variables
		Class[] parameterTypes = null;
		int parameterCount = 0;
		Method method = null;
		
		// Gets is number of parameters per row and checks the existence of the parameters to proceed
		int overloadingIndex = -1;
		// Picks the named overload with the most parameters not exceeding input.length; extra
		// input entries are ignored.
		for (int i = 0; i < sortedMethods.length; i++) {
			// If the names are the same and if number of parameters is not too large then accept it
			if (sortedMethods[i].getName().equals(methodName) &&
			    sortedMethods[i].getParameterTypes().length <= input.length) {
				overloadingIndex = i;
				break;
			}
		}

		// Check if the overloading method is ok
		// (e.g. in case there's no method)
		if (overloadingIndex == -1)
			throw new EuropeanVegaJDBCException("Method " + methodName + " of " + input.length +
			                                    " or less than " + input.length + " parameters could not be found.");
		else {
			method = sortedMethods[overloadingIndex];
			parameterTypes = method.getParameterTypes();
			parameterCount = parameterTypes.length;
		}

		// Prepare the output statement
		PreparedStatement outputStatement = outputConnection.prepareStatement(outputQuery);
		// Get the number of parameters in the setUpdate statement
		int outputParametersCount = 0;
		try {
			outputParametersCount = outputStatement.getParameterMetaData().getParameterCount();
		} catch (Exception ex) {
			outputParametersCount = new StringTokenizer(" " + outputQuery + " ", "?", true).countTokens() / 2;
		}

		try {
		// Create the array instance for the values
		Object[] values = null;
			
		// Up to now the data are made up to form an array of java.lang.Objects given by the array input
		values = new Object[parameterCount];

		// Match every object of input to every parameter as indicated in the {parameterTypes} array.
		for (int index = 0; index < parameterCount; index++) {
			// Fetch the  object for each parameter
			values[index] = input[index];
		}

		// Invoke the method and fetch the result values
		Object result = null;
		try {
			result = method.invoke(instance, values);
		} catch (Exception ex) {
			throw new EuropeanVegaJDBCException("Method " + methodName + " failed. Nested exception is " + ex.toString());
		}

		// Update values inputted by the methods result to the output statement
		setOutputQueryParameters(outputStatement, outputParametersCount, result);

		// Execute the output statement
		outputStatement.executeBatch();
		outputStatement.close();
		} finally {
			try { outputStatement.close(); } catch (Exception ex3) {}
		}
	}

	/**
	 * Main method (in case JDBC is only reading from a database).
	 */
	public Object[] call(final String methodName, final String query)
		throws java.sql.SQLException, EuropeanVegaJDBCException {
			
		// Temporary variables
		Class[] parameterTypes = null;
		int parameterCount = 0;
		Method method = null;

		// Execute the SQL query
		Statement statement = inputConnection.createStatement();
		ResultSet resultSet = null;
		try {
		resultSet = statement.executeQuery(query);
	
		int columnCount = resultSet.getMetaData().getColumnCount();
		
		// Gets is number of parameters per row and checks the existence of the parameters to proceed
		int overloadingIndex = -1;
		// Same forward scan as the other call overloads: most parameters that still fit the column
		// count.
		for (int i = 0; i < sortedMethods.length; i++) {
			// If the names are the same and if number of parameters is not too large then accept it
			if (sortedMethods[i].getName().equals(methodName) &&
			    sortedMethods[i].getParameterTypes().length <= columnCount) {
				overloadingIndex = i;
				break;
			}
		}

		// Check if the overloading method is ok
		// (e.g. in case there's no method)
		if (overloadingIndex == -1)
			throw new EuropeanVegaJDBCException("Method " + methodName + " of " + columnCount +
			                                    " or less than " + columnCount + " parameters could not be found.");
		else {
			method = sortedMethods[overloadingIndex];
			parameterTypes = method.getParameterTypes();
			parameterCount = parameterTypes.length;
		}

		// Collect the return value of each row's invocation
		Vector returnValues = new Vector();
		Object result = null;

		// Loop for every new row
		while (resultSet.next()) {

			// Create the array instance for the values
			// and convert (cast) correctly the values in them
			Object[] values = new Object[parameterCount];
			for (int index = 0; index < parameterCount; index++) {
				// Fetch the value at the column one after the parameter index
				values[index] = getByType(resultSet, index + 1, parameterTypes[index]);
			}

			// Invoke the method and fetch the result values
			try {
				result = method.invoke(instance, values);
			} catch (Exception ex) {
				throw new EuropeanVegaJDBCException("Method " + methodName + " failed while invoking row " + resultSet.getRow() + ". Nested exception is " + ex.toString());
			}

			// One entry per row, in row order; a method returning null still adds a null entry.
			returnValues.addElement(result);
		}

		// Release the statement
		statement.close();

		// Empty when the select returns no rows; unlike oneSelect this is not an error.
		return returnValues.toArray();
		} finally {
			try { statement.close();  } catch (Exception ex3) {}
			try { resultSet.close(); } catch (Exception ex3) {}
		}
	}

	/**
	 * Creates an array of the methods in the EuropeanVega class,
	 * ordered by descending parameter count.
	 */
	private Method[] getSortedMethods() {
		Method[] methods = instance.getClass().getDeclaredMethods();
		// Descending by parameter count, e.g. a 3-parameter overload before a 2-parameter one.
		// Ties keep no defined order among themselves, since getDeclaredMethods gives none.
		Arrays.sort(methods, new Comparator() {public int compare(Object method1, Object method2) {
			return   - ((Method)method1).getParameterTypes().length + ((Method)method2).getParameterTypes().length;
		}});
		return methods;
	}

	/**
	 * Initiates the JDBC connection to the database.
	 */
	private void establishConnections()
		throws ClassNotFoundException, SQLException, InstantiationException,
		IllegalAccessException, ExceptionInInitializerError, SecurityException {
		Driver driver = null;
			
		// Each connection gets its own driver instance, created by reflection, and is opened
		// directly through that driver rather than through DriverManager.
		if (separateConnections) {
			// Initializes the driverName
			driver = (Driver)Class.forName(inputDriverName).newInstance();
			// Establish the connection with the given URL, username and password
			Properties info = null;
			if (inputInfo != null) {
				// The caller's properties become defaults of a new object, so setting user and
				// password here never changes the object passed in.
				info = new Properties(inputInfo);
			} else {
				// Without explicit properties the system properties serve as defaults.
				info = new Properties(java.lang.System.getProperties());
			}
			if (inputUser!=null) info.setProperty("user", inputUser);
			if (inputPassword!=null) info.setProperty("password", inputPassword);
			// A driver returns null for a URL it does not accept, in which case the connection
			// field is left null.
			inputConnection = driver.connect(inputURL, info);
			
			driver = (Driver)Class.forName(outputDriverName).newInstance();
			info = null;
			if (outputInfo != null) {
				info = new Properties(outputInfo);
			} else {
				info = new Properties(java.lang.System.getProperties());
			}
			if (outputUser!=null) info.setProperty("user", outputUser);
			if (outputPassword!=null) info.setProperty("password", outputPassword);
			outputConnection = driver.connect(outputURL, info);
		} else {
			// Initializes the driverName
			driver = (Driver)Class.forName(inputDriverName).newInstance();
			// Establish the connection with the given URL, username and password
			Properties info = null;
			if (inputInfo != null) {
				info = new Properties(inputInfo);
			} else {
				info = new Properties(java.lang.System.getProperties());
			}
			if (inputUser!=null) info.setProperty("user", inputUser);
			if (inputPassword!=null) info.setProperty("password", inputPassword);
			inputConnection = driver.connect(inputURL, info);
			
			outputConnection = inputConnection;
		}
	}

	// Wrapper classes, resolved lazily.
	static Class byteClass          = null;
	static Class shortClass         = null;
	static Class integerClass       = null;
	static Class longClass          = null;
	static Class floatClass         = null;
	static Class doubleClass        = null;
	static Class booleanClass       = null;
	static Class characterClass     = null;

	/**
	 * Fetches the correct java type from the JDBC's {@link ResultSet} instance.
	 */
	private Object getByType(final ResultSet resultSet, final int colIndex,
		final Class type) throws java.sql.SQLException {
		// Both the primitive and the wrapper class map to the same ResultSet getter, so int and
		// Integer parameters read alike. Getters return 0 or false for SQL NULL, so a null column
		// becomes zero here rather than null.
		if (type == byte.class || type == ((byteClass == null)? byteClass = classForName("java.lang.Byte") : byteClass) )
			return new Byte(resultSet.getByte(colIndex));
		else if (type == short.class || type == ((shortClass == null)? shortClass = classForName("java.lang.Short") : shortClass) )
			return new Short(resultSet.getShort(colIndex));
		else if (type == int.class || type == ((integerClass == null)? integerClass = classForName("java.lang.Integer") : integerClass) )
			return new Integer(resultSet.getInt(colIndex));
		else if (type == long.class || type == ((longClass == null)? longClass = classForName("java.lang.Long") : longClass) )
			return new Long(resultSet.getLong(colIndex));
		else if (type == float.class || type == ((floatClass == null)? floatClass = classForName("java.lang.Float") : floatClass) )
			return new Float(resultSet.getFloat(colIndex));
		else if (type == double.class || type == ((doubleClass == null)? doubleClass = classForName("java.lang.Double") : doubleClass) )
			return new Double(resultSet.getDouble(colIndex));
		else if (type == boolean.class || type == ((booleanClass == null)? booleanClass = classForName("java.lang.Boolean") : booleanClass) )
			return new Boolean(resultSet.getBoolean(colIndex));
		else if (type == char.class || type == ((characterClass == null)? characterClass = classForName("java.lang.Character") : characterClass) )
			return new Character((char)resultSet.getInt(colIndex));
		else if (type.isArray()) { // This one may not work with older JDBCs
			java.sql.Array array = resultSet.getArray(colIndex);
			return array == null ? null : array.getArray();
		}
		else return resultSet.getObject(colIndex);
	}

	/**
	 * Sets up the outputStatement parameters, given the method's results.
	 */
	private void setOutputQueryParameters(final PreparedStatement outputStatement,
		final int outputParametersCount, final Object result) throws java.sql.SQLException {
			
		// A null result fills every output parameter with SQL NULL.
		if (result == null) {
			for (int i = 1; i <= outputParametersCount; i++)
				outputStatement.setNull(i, java.sql.Types.NULL);
		} else if (outputParametersCount > 1) {
			if (!result.getClass().isArray())
				throw new EuropeanVegaJDBCException("Output query has multiple parameters but method did not return an array");
			// The array must cover every parameter; extra elements are ignored.
			if (Array.getLength(result) < outputParametersCount)
				throw new EuropeanVegaJDBCException("Array returned by method has fewer elements than the number of parameters in output statement (" +
				 	                                  Array.getLength(result) + "<" + outputParametersCount + ")");
			for (int i = 0; i < outputParametersCount; i++) {
				outputStatement.setObject(i + 1, Array.get(result, i));
			}
		} else if (outputParametersCount == 1) {
			outputStatement.setObject(1, result);
		}
		// The caller runs executeBatch; this only queues the entry.
		outputStatement.addBatch();
	}

	/**
	 * Loads a class by name, turning a missing class into a NoClassDefFoundError.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex) {
			// Lets a missing core class surface as an Error from the lazy lookups in getByType
			// without adding a checked exception.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	
}
