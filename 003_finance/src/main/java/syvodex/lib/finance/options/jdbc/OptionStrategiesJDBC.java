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

import syvodex.lib.finance.options.OptionStrategies;

/**
 * This class simplifies the creation of simple tasks using the methods of
 * the OptionStrategies class. The method parameters are read from a JDBC
 * input query and the results can be written through a JDBC output statement.
 *
 * @see         OptionStrategies
 *
 */
public class OptionStrategiesJDBC {

	//a connection or two (two only in cases where we use separate conns)
	private Connection inputConnection, outputConnection;

	//reference to the object containing the methods
	private Object instance = null;

	//two options:
	//	1. we use separate connection (input and output)
	//	2. one connection
	private boolean separateConnections = false;

	//several connection variables (different for each connection)
	private String inputDriverName, inputURL, inputUser, inputPassword;
	private Properties inputInfo;
	private String outputDriverName, outputURL, outputUser, outputPassword;
	private Properties outputInfo;

	//cached reference to the methods of the class; sorted so methods
	//with more parameters come first
	private Method[] sortedMethods = null;

	/**
	 * The constructor when we have two connections.
	 *
	 */
	public OptionStrategiesJDBC(String inputDriverName, String inputURL, String inputUser, 
		String inputPassword, Properties inputInfo, String outputDriverName, String outputURL, 
		String outputUser, String outputPassword, Properties outputInfo) 
		throws OptionStrategiesJDBCException, SQLException {

		try {
			// This must be set before establishConnections, which branches on it.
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

			// Connections are opened before the instance is built. A failure here leaves instance
			// and sortedMethods null.
			establishConnections();
			
			//create an instance of the class holding the methods
			instance = new OptionStrategies();
	
			//establish sorted methods
			sortedMethods = getSortedMethods();
		}
		catch (ClassNotFoundException e) {
			// inputConnection may still be null here. The close failure is swallowed so that the
			// driver error is the one reported.
			try { inputConnection.close(); } catch (Exception e2) {}
			throw new OptionStrategiesJDBCException("Could not find driver. " +
			"Nested exception is: " + e);
		}
		catch (InstantiationException e) {
			try { inputConnection.close(); } catch (Exception e2) {}
			throw new OptionStrategiesJDBCException("Instantiation Exception occured " +
			"while initializing the driver. Driver doesn't implement zero-arg constructor? " + 
			"Nested exception is: " + e);
		}
		catch (Throwable e) {
			try { inputConnection.close(); } catch (Exception e2) {}
			// A generic failure can happen after both connections are open, so both are closed
			// here.
			try { outputConnection.close(); } catch (Exception e2) {}
			throw new OptionStrategiesJDBCException("Error or exception caught while " +
			"establishing JDBC connections with the OptionStrategies class. " +
			"Nested exception is: " + e);
		}

	}

	/**
	 * The constructor with only one connection, used both for input and output.
	 *
	 */
	public OptionStrategiesJDBC(String inputDriverName, String inputURL, String inputUser, 
		String inputPassword, Properties inputInfo) 
		throws OptionStrategiesJDBCException, SQLException {

		try {
			separateConnections = false;
			this.inputDriverName = inputDriverName;
			this.inputURL = inputURL;
			this.inputUser = inputUser;
			this.inputPassword = inputPassword;
			this.inputInfo = inputInfo;

			establishConnections();

			//create an instance of the class holding the methods
			instance = new OptionStrategies();

			//establish sorted methods
			sortedMethods = getSortedMethods();
		}
		catch (ClassNotFoundException e) {
			try { inputConnection.close(); } catch (Exception e2) {}
			throw new OptionStrategiesJDBCException("Could not find driver. " +
			"Nested exception is: " + e);
		}
		catch (InstantiationException e) {
			try { inputConnection.close(); } catch (Exception e2) {}
			throw new OptionStrategiesJDBCException("Instantiation Exception occured " +
			"while initializing the driver. Driver doesn't implement zero-arg constructor? " + 
			"Nested exception is: " + e);
		}
		catch (Throwable e) {
			try { inputConnection.close(); } catch (Exception e2) {}
			throw new OptionStrategiesJDBCException("Error or exception caught while " +
			"establishing JDBC connections with the OptionStrategies class. " +
			"Nested exception is: " + e);
		}

		//reuse the same connection
		outputConnection = inputConnection;

	}

	/**
	 * You can use this to get a reference to the instance for direct
	 * use when you want something not implemented in any of the other
	 * methods that might help you.
	 *
	 */
	public OptionStrategies instance() {
		// The cast always holds, because instance is only ever assigned a new OptionStrategies or
		// null.
		return (OptionStrategies)instance;
	}

	/**
	 * This closes the connections and drops the reference to the instance.
	 *
	 */
	public void close() {
		try { inputConnection.close(); }
		catch (Exception e) { }

		try { outputConnection.close(); }
		catch (Exception e2) { }

		// After close the instance is gone, so instance() returns null.
		instance = null;
	}

	/**
	 * Runs a SELECT statement and invokes the named method once with values
	 * taken from all the returned rows.
	 * <p>Parameters are mapped to the columns of the result set in order.
	 * Non-array parameters take their value from the first row; one-dimensional
	 * array parameters collect the value of their column over all the rows.
	 * At most one two-dimensional array parameter is supported; it spans the
	 * columns left over beyond the other parameters, one inner array per column.
	 * <p>The object returned is the object returned by the invoked method.
	 *
	 */
	public Object oneSelect( String methodName, String selectQuery )
		throws SQLException, OptionStrategiesJDBCException {

		ResultSet rs = null;
		Statement stmt = null;

		try {
			//create a SELECT statement
			stmt = inputConnection.createStatement();
	
			//execute the query
			rs = stmt.executeQuery( selectQuery );
	
			//get the number of columns of the resultset
			int columnCount = rs.getMetaData().getColumnCount();
	
			//look at the methods from the fewest parameters up, stopping at the
			//first one with more parameters than columns; a method with exactly
			//one two-dimensional array parameter is taken at once, otherwise the
			//last fitting method is kept
			int method_index = -1;		
			// sortedMethods is ordered by descending parameter count, so walking it from the end
			// visits the methods from the fewest parameters up.
			search: for (int i = sortedMethods.length ; --i >=0;) {
				if (!sortedMethods[i].getName().equals(methodName)) continue;
	
				// Every method after this one has at least as many parameters, so none of them can
				// fit the columns either.
				if (sortedMethods[i].getParameterTypes().length > columnCount) break;

				//find whether there is a single two-dimensional array parameter
				Class[] parameterTypes = sortedMethods[i].getParameterTypes();
				boolean twoDimension = false;
				for (int j=0;j<parameterTypes.length;j++) {
					// This matches exactly two dimensions. A three-dimensional parameter is
					// refused later, when the columns are mapped.
					if ( (parameterTypes[j].isArray()) && (parameterTypes[j].getComponentType().isArray()) && !(parameterTypes[j].getComponentType().getComponentType().isArray())) {
						if ( twoDimension == false ) {
							twoDimension = true;
						}
						else {
							// A second two-dimensional parameter makes the method unusable here,
							// so the flag is cleared and the search goes on.
							twoDimension = false;
							continue search;
						}
					}
				}
				method_index = i;
				// A method with one two-dimensional parameter is preferred, because it can absorb
				// the extra columns. Otherwise the loop keeps the method with the most parameters
				// that still fits.
				if (twoDimension) break;
			}
	
			// This fallback scans from the most parameters down and takes the first fitting
			// method.
			if (method_index < 0) {
				//try to find a method matching the method name with no more
				//parameters than columns; whichever is found first will be used
				for (int i=0;i<sortedMethods.length;i++) {
					if (sortedMethods[i].getName().equals(methodName) && (sortedMethods[i].getParameterTypes().length <= columnCount)) {
						method_index = i;
						break;
					}
				}
			}
	
			//ok if at this step we have not found one, then there's an exception
			//to be thrown
			if (method_index < 0) throw new OptionStrategiesJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");
			
			//get a pointer to the method
			Method theMethod = sortedMethods[method_index];
			Class[] parameterTypes = theMethod.getParameterTypes();
			int parameterCount = parameterTypes.length;
	
			//now go over the results and populate the arrays and array-lists
			//that we will be using to construct the parameters for the
			//function call
			if (rs.next() == true) {
				//now check which of the parameters are arrays and which are not
	
				//a two-dimension array must be contiguous in the table and takes
				//all the columns left over beyond the other parameters
				//----> CURRENT LIMITATION: there can only be one two-dimension array
				//of parameters;
				int arrayIndex = -1;
				int arrayWidth = -1;
				Class arrayComponentType = null;
				int column = 0;
				int[] column_parameter = new int[parameterCount];
				ArrayList int_param = new ArrayList();
				for (int i=0;i<parameterCount;i++) {
					// column_parameter holds 1-based ResultSet column numbers, one per parameter.
					column_parameter[i] = column+1;
					if (parameterTypes[i].isArray()) {
						if (parameterTypes[i].getComponentType().isArray()) {
							if (parameterTypes[i].getComponentType().getComponentType().isArray()) throw new OptionStrategiesJDBCException("Parameter no. " + (i+1) + " is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
							if (arrayIndex >= 0) throw new OptionStrategiesJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. " + (arrayIndex+1) + " and " + (i+1) + " are both two-dimensional arrays.");
							arrayIndex = i;
							// The two-dimensional parameter takes every column the other
							// parameters don't use. With 6 columns and parameters (double,
							// double[][], double[]), parameter 0 reads column 1, parameter 1 reads
							// columns 2..5 (width 6-3+1 = 4), and parameter 2 reads column 6.
							column = column + columnCount - parameterCount;
							// If there are exactly as many columns as parameters, the width is 1,
							// so the inner array count is 1.
							arrayWidth = columnCount - parameterCount + 1;
							arrayComponentType = parameterTypes[i].getComponentType().getComponentType();
						}
						else {
							// One-dimensional array parameters collect one value per row from
							// their own column.
							int_param.add(new Integer(i));
						}
					}	
					column++;
				}
				int[] intParamArray = new int[int_param.size()];
				for (int i=0;i<int_param.size();i++) intParamArray[i] = ((Integer)int_param.get(i)).intValue();
	
				//an array of objects where the parameters will be initially
				//stored
				Object[] all_param = new Object[parameterCount];
				for (int i=0;i<intParamArray.length;i++) {
					all_param[intParamArray[i]] = new ArrayList();
				}
				//if we have a two-dimensional array parameter, we keep here
				//one list per column
				if (arrayIndex >= 0) {
					// This is a raw ArrayList[] with one list per column. Each list becomes one
					// inner array later.
					all_param[arrayIndex] = java.lang.reflect.Array.newInstance(java.util.ArrayList.class, arrayWidth);
					for (int i = arrayWidth ; --i >= 0; ) {
						java.lang.reflect.Array.set(all_param[arrayIndex], i, new ArrayList());
					}
				}
	
				//insert all the results of the first row into the respective
				//ArrayList/two-dimensional array
				for (int i=0;i<parameterCount;i++) {
					int index = column_parameter[i];
					if (parameterTypes[i].isArray()) {
						if (i == arrayIndex) {
							for (int j=0;j<arrayWidth;j++) {
								((ArrayList)java.lang.reflect.Array.get(all_param[i],j)).add(getByType(rs, index+j, arrayComponentType));
							}
						}
						else {
							((ArrayList)all_param[i]).add( getByType (rs, index, parameterTypes[i].getComponentType()) );
						}
					}
					else {
						// Scalar parameters are set from the first row only. Later rows never
						// change them.
						all_param[i] = getByType(rs, index, parameterTypes[i]);
					}
				}
	
				while ( rs.next() == true ) {
					// The two-dimensional columns must be appended exactly once per row. That
					// happens either just before the first one-dimensional parameter that follows
					// it, or after the loop.
					boolean arrayFinished = arrayIndex>=0 ? false : true;
					for (int i=0;i<intParamArray.length;i++) {
						int index = intParamArray[i];
						int column_index = column_parameter[index];
						// Each column has its own list, so the moment of appending does not change
						// the result. It only guarantees that every list grows by one per row.
						if (!arrayFinished && (arrayIndex < index)) {
							arrayFinished = true;
							for (int j=0;j<arrayWidth;j++) {
								((ArrayList)java.lang.reflect.Array.get(all_param[arrayIndex],j)).add(getByType(rs, column_parameter[arrayIndex]+j, arrayComponentType));
							}
						}
						((ArrayList)all_param[index]).add( getByType (rs, column_index, parameterTypes[index].getComponentType()) );
					}
					// This covers the case where no one-dimensional parameter comes after the
					// two-dimensional one, or there are none at all.
					if (!arrayFinished) {
						int column_index = column_parameter[arrayIndex];
						for (int j=0;j<arrayWidth;j++) {
							((ArrayList)java.lang.reflect.Array.get(all_param[arrayIndex],j)).add(getByType(rs, column_index+j, arrayComponentType));
						}
						arrayFinished = true;
					}
				}
	
				//now transform the ArrayList values into arrays of the
				//parameter types
				for (int i=0;i<intParamArray.length;i++) {
					ArrayList values = (ArrayList)all_param[intParamArray[i]];
					// Array.set unwraps wrapper objects into primitive component arrays, for
					// example Double into double[]. getByType must therefore return the matching
					// wrapper type.
					Object parameterArray = java.lang.reflect.Array.newInstance(parameterTypes[intParamArray[i]].getComponentType(), values.size());
					for (int j = values.size();--j>=0;) {
						java.lang.reflect.Array.set( parameterArray, j, values.get(j) );
					}
					all_param[intParamArray[i]] = parameterArray;
				}
				if (arrayIndex>=0) {
					// The outer array is created with the parameter's component type, so it
					// matches the declared double[][] or similar.
					Object parameters = java.lang.reflect.Array.newInstance(parameterTypes[arrayIndex].getComponentType(), arrayWidth);
					for (int i=0;i<arrayWidth;i++) {
						ArrayList values = (ArrayList)java.lang.reflect.Array.get(all_param[arrayIndex],i);
						Object parameterObjectArray = java.lang.reflect.Array.newInstance(parameterTypes[arrayIndex].getComponentType().getComponentType(), values.size());
						for (int j = values.size();--j>=0;) {
							java.lang.reflect.Array.set( parameterObjectArray, j, values.get(j) );
						}
						java.lang.reflect.Array.set(parameters,i,parameterObjectArray);
					}
					all_param[arrayIndex] = parameters;
				}
	
				//when this finishes, all_param should be immediately usable as is
				//for the method invocation
				try {
					// Scalar parameters are already wrapped objects. Method.invoke unwraps them
					// for primitive parameters.
					return theMethod.invoke( instance, all_param );
				}
				catch (Exception e2) {
					// Any failure of the invoked method, including its own exceptions wrapped by
					// reflection, surfaces as this exception and carries only its toString text.
					throw new OptionStrategiesJDBCException("Method " + methodName + " threw the following exception: " + e2.toString() );
				}
			}
			else
				throw new OptionStrategiesJDBCException("The select statement didn't return any entries.");
		}
		finally {
			// Close failures are ignored, including when the statement or result set was never
			// created, so the exception from the try block propagates unchanged.
			try { stmt.close(); } catch (Exception e2) { }
			try { rs.close(); } catch (Exception e2) { }
		}

	}

	/**
	 * Works like oneSelect(methodName, selectQuery), but passes the output of
	 * the method to the output statement instead of returning it. If the output
	 * statement has more than one parameter, the method must return an array
	 * with at least as many elements; each element goes to its own "?".
	 *
	 */
	public void oneSelect( String methodName, String selectQuery, String insertQuery )
		throws SQLException, OptionStrategiesJDBCException {

		ResultSet rs = null;
		Statement stmt = null;
		PreparedStatement insertStmt = null;

		try {
			//get an object form a SELECT statement
			stmt = inputConnection.createStatement();
	
			//execute the query
			rs = stmt.executeQuery( selectQuery );
	
			//get the number of columns of the resultset
			int columnCount = rs.getMetaData().getColumnCount();
	
			//look at the methods from the fewest parameters up, stopping at the
			//first one with more parameters than columns; a method with exactly
			//one two-dimensional array parameter is taken at once, otherwise the
			//last fitting method is kept
			int method_index = -1;		
			search: for (int i = sortedMethods.length ; --i >=0;) {
				if (!sortedMethods[i].getName().equals(methodName)) continue;
	
				if (sortedMethods[i].getParameterTypes().length > columnCount) break;

				//find whether there is a single two-dimensional array parameter
				Class[] parameterTypes = sortedMethods[i].getParameterTypes();
				boolean twoDimension = false;
				for (int j=0;j<parameterTypes.length;j++) {
					if ( (parameterTypes[j].isArray()) && (parameterTypes[j].getComponentType().isArray()) && !(parameterTypes[j].getComponentType().getComponentType().isArray())) {
						if ( twoDimension == false ) {
							twoDimension = true;
						}
						else {
							twoDimension = false;
							continue search;
						}
					}
				}
				method_index = i;
				if (twoDimension) break;
			}
	
			if (method_index < 0) {
				//try to find a method matching the method name with no more
				//parameters than columns; whichever is found first will be used
				for (int i=0;i<sortedMethods.length;i++) {
					if (sortedMethods[i].getName().equals(methodName) && (sortedMethods[i].getParameterTypes().length <= columnCount)) {
						method_index = i;
						break;
					}
				}
			}
	
			// The matching rules here are the same as in the returning form of oneSelect, but the
			// output statement is prepared before any row is read.
			if (method_index >= 0) {
				//prepare the insert statement
				insertStmt = outputConnection.prepareStatement( insertQuery );
	
				//now determine the number of input elements for the insert statement
				int insertColumnCount = 0;
				try {
					//try using the metadata
					java.sql.ResultSetMetaData insertMetaData = insertStmt.getMetaData();
					// Some drivers return null metadata, metadata without columns, or throw for an
					// unexecuted statement. All these cases land in the token-counting fallback.
					insertColumnCount = insertMetaData.getColumnCount();
					if (insertColumnCount == 0) throw new SQLException("No columns in metadata");
				}
				catch (Exception e) {		
					//otherwise count the "?" marks
					StringTokenizer st = new StringTokenizer(" " + insertQuery + " ", "?", true);
					// The query is padded with spaces so that text tokens sit at both ends. With n
					// marks and returned delimiters this gives 2n+1 tokens, and 2n+1 divided by 2
					// is n. For example, " a ? b ? " splits into " a ", "?", " b ", "?", " " (5
					// tokens), giving 2. Adjacent "??" still counts 2. Question marks inside
					// string literals are counted too.
					insertColumnCount = st.countTokens()/2;
				}
	
				//get a pointer to the method
				Method theMethod = sortedMethods[method_index];
				Class[] parameterTypes = theMethod.getParameterTypes();
				int parameterCount = parameterTypes.length;
		
				//now go over the results and populate the arrays and array-lists
				//that we will be using to construct the parameters for the
				//function call
				if (rs.next() == true) {
					//now check which of the parameters are arrays and which are not
		
					//a two-dimension array must be contiguous in the table and takes
					//all the columns left over beyond the other parameters
					//----> CURRENT LIMITATION: there can only be one two-dimension array
					//of parameters;
					int arrayIndex = -1;
					int arrayWidth = -1;
					Class arrayComponentType = null;
					int column = 0;
					int[] column_parameter = new int[parameterCount];
					ArrayList int_param = new ArrayList();
					for (int i=0;i<parameterCount;i++) {
						column_parameter[i] = column+1;
						if (parameterTypes[i].isArray()) {
							if (parameterTypes[i].getComponentType().isArray()) {
								if (parameterTypes[i].getComponentType().getComponentType().isArray()) throw new OptionStrategiesJDBCException("Parameter no. " + (i+1) + " is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
								if (arrayIndex >= 0) throw new OptionStrategiesJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. " + (arrayIndex+1) + " and " + (i+1) + " are both two-dimensional arrays.");
								arrayIndex = i;
								column = column + columnCount - parameterCount;
								arrayWidth = columnCount - parameterCount + 1;
								arrayComponentType = parameterTypes[i].getComponentType().getComponentType();
							}
							else {
								int_param.add(new Integer(i));
							}
						}	
						column++;
					}
					int[] intParamArray = new int[int_param.size()];
					for (int i=0;i<int_param.size();i++) intParamArray[i] = ((Integer)int_param.get(i)).intValue();
		
					//an array of objects where the parameters will be initially
					//stored
					Object[] all_param = new Object[parameterCount];
					for (int i=0;i<intParamArray.length;i++) {
						all_param[intParamArray[i]] = new ArrayList();
					}
					//if we have a two-dimensional array parameter, we keep here
					//one list per column
					if (arrayIndex >= 0) {
						all_param[arrayIndex] = java.lang.reflect.Array.newInstance(ArrayList.class, arrayWidth);
						for (int i = arrayWidth ; --i >= 0; ) {
							java.lang.reflect.Array.set(all_param[arrayIndex], i, new ArrayList());
						}
					}
		
					//insert all the results of the first row into the respective
					//ArrayList/two-dimensional array
					for (int i=0;i<parameterCount;i++) {
						int index = column_parameter[i];
						if (parameterTypes[i].isArray()) {
							if (i == arrayIndex) {
								for (int j=0;j<arrayWidth;j++) {
									((ArrayList)java.lang.reflect.Array.get(all_param[i],j)).add(getByType(rs, index+j, arrayComponentType));
								}
							}
							else {
								((ArrayList)all_param[i]).add( getByType (rs, index, parameterTypes[i].getComponentType()) );
							}
						}
						else {
							all_param[i] = getByType(rs, index, parameterTypes[i]);
						}
					}
		
					while ( rs.next() == true ) {
						boolean arrayFinished = arrayIndex>=0 ? false : true;
						for (int i=0;i<intParamArray.length;i++) {
							int index = intParamArray[i];
							int column_index = column_parameter[index];
							if (!arrayFinished && (arrayIndex < index)) {
								arrayFinished = true;
								for (int j=0;j<arrayWidth;j++) {
									((ArrayList)java.lang.reflect.Array.get(all_param[arrayIndex],j)).add(getByType(rs, column_parameter[arrayIndex]+j, arrayComponentType));
								}
							}
							((ArrayList)all_param[index]).add( getByType (rs, column_index, parameterTypes[index].getComponentType()) );
						}
						if (!arrayFinished) {
							int column_index = column_parameter[arrayIndex];
							for (int j=0;j<arrayWidth;j++) {
								((ArrayList)java.lang.reflect.Array.get(all_param[arrayIndex],j)).add(getByType(rs, column_index+j, arrayComponentType));
							}
							arrayFinished = true;
						}
					}
		
					//now transform the ArrayList values into arrays of the
					//parameter types
					for (int i=0;i<intParamArray.length;i++) {
						ArrayList values = (ArrayList)all_param[intParamArray[i]];
						Object parameterArray = java.lang.reflect.Array.newInstance(parameterTypes[intParamArray[i]].getComponentType(), values.size());
						for (int j = values.size();--j>=0;) {
							java.lang.reflect.Array.set( parameterArray, j, values.get(j) );
						}
						all_param[intParamArray[i]] = parameterArray;
					}
					if (arrayIndex>=0) {
						Object parameters = java.lang.reflect.Array.newInstance(parameterTypes[arrayIndex].getComponentType(), arrayWidth);
						for (int i=0;i<arrayWidth;i++) {
							ArrayList values = (ArrayList)java.lang.reflect.Array.get(all_param[arrayIndex],i);
							Object parameterObjectArray = java.lang.reflect.Array.newInstance(parameterTypes[arrayIndex].getComponentType().getComponentType(), values.size());
							for (int j = values.size();--j>=0;) {
								java.lang.reflect.Array.set( parameterObjectArray, j, values.get(j) );
							}
							java.lang.reflect.Array.set(parameters,i,parameterObjectArray);
						}
						all_param[arrayIndex] = parameters;
					}
		
					//when this finishes, all_param should be immediately usable as is
					//for the method invocation
					//now invoke the full function invocation to get the results
					Object result2 = null;
					try {
						result2 = theMethod.invoke( instance, all_param );
					}
					catch (Exception e2) {
						throw new OptionStrategiesJDBCException("Method " + methodName + " threw the following exception: " + e2.toString() );
					}
	
					//now place the outcome inside the PreparedStatement for output, placing
					//into account whether we have an actual array contained in result
					//if so, each element of the array goes to its own "?"
					setOutputQueryParameters( insertStmt, insertColumnCount, result2 );
	
					// setOutputQueryParameters has already called addBatch, so this batch holds
					// exactly one entry.
					insertStmt.executeBatch();
					insertStmt.close();
				}
				else
					throw new OptionStrategiesJDBCException("The select statement didn't return any entries.");
			}
			else
				throw new OptionStrategiesJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");
		}
		finally {
			try { stmt.close(); } catch (Exception e2) { }
			try { rs.close(); } catch (Exception e2) { }
			try { insertStmt.close(); } catch (Exception e2) { }
		}

	}

	/**
	 * This goes down a query-INSERT query chain: the method is invoked
	 * once per row of the query, and each result is passed to the
	 * output statement as one batch entry.
	 *
	 */
	public void call( String methodName, String query, String insertQuery ) throws SQLException, OptionStrategiesJDBCException {
		//get an object form a SELECT statement
		Statement stmt = inputConnection.createStatement();
		ResultSet rs = null;
		PreparedStatement insertStmt = null;
		try {

		//execute the query
		rs = stmt.executeQuery( query );

		//get the number of columns of the resultset
		int columnCount = rs.getMetaData().getColumnCount();

		//try to find a method that matches the parameter count or less
		int method_index = -1;
		// This picks the method with the most parameters not exceeding the column count. Extra
		// columns to the right are ignored.
		for (int i=0;i<sortedMethods.length;i++) {
			if (sortedMethods[i].getName().equals(methodName) && (sortedMethods[i].getParameterTypes().length <= columnCount)) {
				method_index = i;
				break;
			}
		}

		//ok if at this step we have not found one, then there's an exception
		//to be thrown
		if (method_index != -1) {
			//prepare the insert statement
			insertStmt = outputConnection.prepareStatement( insertQuery );

			//now determine the number of input elements for the insert statement
			int insertColumnCount = 0;
			try {
				//try using the metadata
				java.sql.ResultSetMetaData insertMetaData = insertStmt.getMetaData();
				insertColumnCount = insertMetaData.getColumnCount();
				if (insertColumnCount == 0) throw new SQLException("No columns in metadata");
			}
			catch (Exception e) {		
				//otherwise count the "?" marks
				StringTokenizer st = new StringTokenizer(" " + insertQuery + " ", "?", true);
				insertColumnCount = st.countTokens()/2;
			}

			//get a pointer to the method
			Method theMethod = sortedMethods[method_index];
			Class[] parameterTypes = theMethod.getParameterTypes();
			int parameterCount = parameterTypes.length;

			//invoke the method once for each row
			while (rs.next() == true) {
				Object[] all_param = new Object[parameterCount];
				Object result = null;

				// Parameter i reads column i+1, so the query's column order must match the
				// method's parameter order.
				for (int i=0;i<parameterCount;i++) {
					//may throw exception; fine
					all_param[i] = getByType(rs, i+1, parameterTypes[i]);
				}

				try {
					result = theMethod.invoke( instance, all_param );
				}
				catch (Exception e2) {
					// getRow reports the current 1-based row. Some drivers return 0 for it.
					throw new OptionStrategiesJDBCException("Method " + methodName + " failed while invoking row " + rs.getRow() + ". Nested exception is " + e2.toString() );
				}

				//now place the outcome inside the PreparedStatement for output
				setOutputQueryParameters( insertStmt, insertColumnCount, result );
			}

			// Rows already added stay in the batch only until executeBatch. If a row fails,
			// nothing is executed.
			stmt.close();
			insertStmt.executeBatch();
			insertStmt.close();
		}
		else {
			throw new OptionStrategiesJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");
		}
		}
		finally {
			try { rs.close(); } catch (Exception e2) { }
			try { stmt.close(); } catch (Exception e2) { }
			try { insertStmt.close(); } catch (Exception e2) { }
		}

	}

	/**
	 * Like call(methodName, query, insertQuery), but copies some input columns
	 * directly into the output statement. Each element of createLinks is a pair
	 * {output parameter number, input column number} (both 1-based). Linked
	 * input columns are not passed to the method, and linked output parameters
	 * are not filled from the method result. If createLinks is null, then
	 * this method simply invokes the other call method.
	 *
	 */
	public void call( String methodName, String query, String insertQuery, int[][] createLinks )
		throws SQLException, OptionStrategiesJDBCException {

		//if createLinks is null, just call the other method
		if (createLinks == null) {
			call( methodName, query, insertQuery );
			return;
		}
		
		//get an object from a SELECT statement
		Statement stmt = inputConnection.createStatement();
		ResultSet rs = null;
		PreparedStatement insertStmt = null;
		try {

		//execute the query
		rs = stmt.executeQuery( query );

		//get the column count of the input statement and figure out
		//which columns are not linked and so go to the method
		int columnCount = rs.getMetaData().getColumnCount();
		// These are 0-based column positions. Only the columns left after removing links are
		// passed to the method.
		Vector input_intact = new Vector();
		for (int i=0;i<columnCount;i++) input_intact.add(new Integer(i));

		//now, remove from here any columns that are included in the link list
		for (int i=0;i<createLinks.length;i++) input_intact.remove(new Integer(createLinks[i][1]-1));

		int[] nonLinkIntegers = new int[input_intact.size()];
		for (int i=0;i<nonLinkIntegers.length;i++) nonLinkIntegers[i] = ((Integer)input_intact.get(i)).intValue();

		//try to find a method that matches the parameter count or less
		int method_index = -1;
		for (int i=0;i<sortedMethods.length;i++) {
			// Matching uses the count of unlinked columns, not all columns.
			if (sortedMethods[i].getName().equals(methodName) && (sortedMethods[i].getParameterTypes().length <= nonLinkIntegers.length)) {
				method_index = i;
				break;
			}

		}

		//ok if at this step we have not found one, then there's an exception
		//to be thrown
		if (method_index != -1) {
			//prepare the insert statement
			insertStmt = outputConnection.prepareStatement( insertQuery );

			//now determine the number of input elements for the insert statement
			int insertColumnCount = 0;
			try {
				//try using the metadata
				java.sql.ResultSetMetaData insertMetaData = insertStmt.getMetaData();
				insertColumnCount = insertMetaData.getColumnCount();
				if (insertColumnCount == 0) throw new SQLException("No columns in metadata");
			}
			catch (Exception e) {
				//otherwise count the "?" marks
				StringTokenizer st = new StringTokenizer(" " + insertQuery + " ", "?", true);
				insertColumnCount = st.countTokens()/2;
			}

			//now get which output parameters are filled from the method result
			Vector output_intact = new Vector();
			// These are 0-based output parameter positions left for the method result.
			for (int i=0;i<insertColumnCount;i++) output_intact.add(new Integer(i));

			//now, remove from here any parameters that are included in the link list
			for (int i=0;i<createLinks.length;i++) output_intact.remove(new Integer(createLinks[i][0]-1));

			int[] nonOutputInputIntegers = new int[output_intact.size()];
			for (int i=0;i<nonOutputInputIntegers.length;i++) nonOutputInputIntegers[i] = ((Integer)output_intact.get(i)).intValue();

			//get a pointer to the method
			Method theMethod = sortedMethods[method_index];
			Class[] parameterTypes = theMethod.getParameterTypes();
			int parameterCount = parameterTypes.length;

			//invoke the method once for each row
			while ( rs.next() == true ) {
				Object[] all_param = new Object[parameterCount];
				Object result = null;

				for (int i=0;i<parameterCount;i++) {
					//may throw exception; fine
					all_param[i] = getByType( rs, nonLinkIntegers[i]+1, parameterTypes[i] );
				}

				try {
					result = theMethod.invoke( instance, all_param );
				}
				catch (Exception e2) {
					throw new OptionStrategiesJDBCException("Method " + methodName + " failed while invoking row " + rs.getRow() + ". Nested exception is " + e2.toString() );
				}

				//now place the outcome inside the PreparedStatement for output,
				//into the parameters that are not linked
				if (result == null) {
					for (int i=0;i<nonOutputInputIntegers.length;i++) {
						// Type 0 is java.sql.Types.NULL.
						insertStmt.setNull( nonOutputInputIntegers[i]+1, java.sql.Types.NULL );
					}
				}
				else {
					// With one free output parameter, the whole result is stored as one value,
					// even when it is an array.
					if (nonOutputInputIntegers.length>1) {
						if (!result.getClass().isArray()) {
							throw new OptionStrategiesJDBCException("Output query has multiple IN values but method " + methodName + " did not return an array on row " + rs.getRow() );
						}
						else if (java.lang.reflect.Array.getLength(result)<nonOutputInputIntegers.length) {
							throw new OptionStrategiesJDBCException("Result of method " + methodName + " incompatible with output query on row " + rs.getRow() + " (array length and number of parameters do not match: " + java.lang.reflect.Array.getLength(result) + "<" + nonOutputInputIntegers.length + ")" );
						}
						for (int i=0;i<nonOutputInputIntegers.length;i++) {
							insertStmt.setObject( nonOutputInputIntegers[i]+1 , java.lang.reflect.Array.get(result,i) );
						}
					}
					else if (nonOutputInputIntegers.length==1) {
						// If every output parameter is linked, nonOutputInputIntegers is empty and
						// nothing is written from the result.
						insertStmt.setObject( nonOutputInputIntegers[0]+1, result );
					}
				}

				//now copy the linked input columns
				for (int i=0;i<createLinks.length;i++) {
					// The link pairs are already 1-based, so they are used as they are. Linked
					// values are set after the result values and overwrite any overlap.
					insertStmt.setObject( createLinks[i][0], rs.getObject(createLinks[i][1]) );
				}

				// There is one batch entry per input row. This form sets parameters itself instead
				// of using setOutputQueryParameters.
				insertStmt.addBatch();
			}

			stmt.close();
			insertStmt.executeBatch();
			insertStmt.close();
		}
		else {
			throw new OptionStrategiesJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");
		}
		}
		finally {
			try { rs.close(); } catch (Exception e2) { }
			try { stmt.close(); } catch (Exception e2) { }
			try { insertStmt.close(); } catch (Exception e2) { }
		}

	}

	/**
	 * This is used when the input arrays are given explicitly,
	 * without needing to go to a query.
	 *
	 */
	public void call( String methodName, Object[] inputArrays, String insertQuery )
		throws SQLException, OptionStrategiesJDBCException {
		//if our second parameter is null, we assign it a simple Object[0]
		if (inputArrays == null) inputArrays = new Object[0];

		//try to find a method that matches the parameter count or less
		int method_index = -1;
		for (int i=0;i<sortedMethods.length;i++) {
			if (sortedMethods[i].getName().equals(methodName) && (sortedMethods[i].getParameterTypes().length <= inputArrays.length)) {
				method_index = i;
				break;
			}
		}

		//ok if at this step we have not found one, then there's an exception
		//to be thrown
		if (method_index != -1) {
			//prepare the insert statement
			PreparedStatement insertStmt = outputConnection.prepareStatement( insertQuery );
			try {

			//now determine the number of input elements for the insert statement
			int insertColumnCount = 0;
			try {
				//try using the metadata
				java.sql.ResultSetMetaData insertMetaData = insertStmt.getMetaData();
				insertColumnCount = insertMetaData.getColumnCount();
				if (insertColumnCount == 0) throw new SQLException("No columns in metadata");
			}
			catch (Exception e) {
				//otherwise count the "?" marks
				StringTokenizer st = new StringTokenizer(" " + insertQuery + " ", "?", true);
				insertColumnCount = st.countTokens()/2;
			}

			//get a pointer to the method
			Method theMethod = sortedMethods[method_index];
			Class[] parameterTypes = theMethod.getParameterTypes();

			Object result = null;

			Object[] all_param = new Object[parameterTypes.length];
			for (int i=0;i<parameterTypes.length;i++) {
				// Elements of inputArrays beyond the method's parameter count are not passed.
				all_param[i] = inputArrays[i];
			}

			try {
				result= theMethod.invoke( instance, all_param );
			}
			catch (Exception e2) {
				throw new OptionStrategiesJDBCException("Method " + methodName + " failed. Nested exception is " + e2.toString() );
			}

			//now place the outcome inside the PreparedStatement for output
			setOutputQueryParameters( insertStmt, insertColumnCount, result );
			// There is exactly one batch entry, from the single invocation.
			insertStmt.executeBatch();
			insertStmt.close();
			}
			finally {
				try { insertStmt.close(); } catch (Exception e2) { }
			}
		}
		else {
			throw new OptionStrategiesJDBCException("Method " + methodName + " of " + inputArrays.length + " or less than " + inputArrays.length + " parameters could not be found.");
		}

	}

	/**
	 * This is for calling the methods of the class for their values.
	 * It requires a query created from a SELECT statement. The method
	 * is invoked once per row, with the columns of the row as its
	 * parameters, and the results are returned in row order.
	 *
	 */
	public Object[] call( String methodName, String query ) throws SQLException, OptionStrategiesJDBCException {
		//get an object form a SELECT statement
		Statement stmt = inputConnection.createStatement();
		ResultSet rs = null;
		try {

		//execute the query
		rs = stmt.executeQuery( query );

		//get the number of columns of the resultset
		int columnCount = rs.getMetaData().getColumnCount();

		//try to find a method that matches the parameter count or less
		int method_index = -1;
		for (int i=0;i<sortedMethods.length;i++) {
			if (sortedMethods[i].getName().equals(methodName) && (sortedMethods[i].getParameterTypes().length <= columnCount)) {
				method_index = i;
				break;
			}
		}

		//ok if at this step we have not found one, then there's an exception
		//to be thrown
		if (method_index != -1) {
			//one result per row
			Vector resultList = new Vector();

			//now, get a pointer to the method
			Method theMethod = sortedMethods[method_index];
			Class[] parameterTypes = theMethod.getParameterTypes();
			int parameterCount = parameterTypes.length;

			//invoke the method once for each row
			while ( rs.next() == true ) {
				Object[] all_param = new Object[parameterCount];
				Object result = null;

				for (int i=0;i<parameterCount;i++) {
					//may throw exception; fine
					all_param[i] = getByType(rs, i+1, parameterTypes[i]);
				}

				try {
					result = theMethod.invoke( instance, all_param );
				}
				catch (Exception e2) {
					throw new OptionStrategiesJDBCException("Method " + methodName + " failed while invoking row " + rs.getRow() + ". Nested exception is " + e2.toString() );
				}

				resultList.addElement(result);
			}
			stmt.close();

			// An empty result set yields an empty array, not an exception.
			return resultList.toArray();
		}
		else {
			throw new OptionStrategiesJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");
		}
		}
		finally {
			try { rs.close(); } catch (Exception e2) { }
			try { stmt.close(); } catch (Exception e2) { }
		}
	}

	/**
	 * Returns the declared methods of the instance's class, sorted so
	 * that methods with more parameters come first.
	 *
	 */
	private Method[] getSortedMethods() {
		// Only methods declared directly on the class are considered, including non-public ones.
		// Inherited methods are not.
		Method[] methods = instance.getClass().getDeclaredMethods();
		Arrays.sort( methods, new Comparator() {
			public int compare(Object o1, Object o2) {
				// The comparator computes o2's count minus o1's count, so it sorts in descending
				// order of parameter count. Methods with equal counts keep the order from
				// getDeclaredMethods, which is unspecified.
				return -((Method)o1).getParameterTypes().length+((Method)o2).getParameterTypes().length;
			}
		}
		);
		return methods;
	}

	/**
	 * Establish one or more connections.
	 *
	 */
	private void establishConnections() throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException, ExceptionInInitializerError, SecurityException {
		//load drivers and get a connection consistent with the set of
		//properties established of the object
		
		if (separateConnections==true) {

			//---> INPUT CONNECTION
			Driver driver = null;
			// The driver is instantiated directly instead of going through DriverManager, so it
			// does not need to be registered.
			driver = (Driver)Class.forName(inputDriverName).newInstance();

			Properties properties = null;
			// new Properties(defaults) reads through to the given Properties without changing
			// them. The user and password set below take precedence over the defaults.
			if (inputInfo != null)
				properties = new Properties( inputInfo );
			else
				properties = new Properties(System.getProperties());
			if (inputUser!=null) properties.setProperty("user",inputUser);
			if (inputPassword!=null) properties.setProperty("password",inputPassword);
	
			// Driver.connect returns null when the URL is not meant for this driver. That null is
			// only noticed on first use.
			inputConnection = driver.connect( inputURL, properties );

			//---> OUTPUT CONNECTION
			driver = null;
			driver = (Driver)Class.forName(outputDriverName).newInstance();

			properties = null;
			if (outputInfo != null)
				properties = new Properties( outputInfo );
			else
				properties = new Properties(System.getProperties());
			if (outputUser!=null) properties.setProperty("user",outputUser);
			if (outputPassword!=null) properties.setProperty("password",outputPassword);
	
			outputConnection = driver.connect( outputURL, properties );
		}
		else {
			//---> INPUT-OUTPUT CONNECTION
			Driver driver = null;
			driver = (Driver)Class.forName(inputDriverName).newInstance();

			Properties properties = null;
			if (inputInfo != null)
				properties = new Properties( inputInfo );
			else
				properties = new Properties(System.getProperties());
			if (inputUser!=null) properties.setProperty("user",inputUser);
			if (inputPassword!=null) properties.setProperty("password",inputPassword);

			inputConnection = driver.connect( inputURL, properties );

			// Both fields point to one Connection in this mode.
			outputConnection = inputConnection;
		}
	}

	/**
	 * This abstracts the conversion between SQL data types
	 * and Java types.
	 *
	 */
	private Object getByType(ResultSet rs, int index, Class type) throws SQLException {
		//primitive and wrapper types are read with the matching getter;
		//char and Character are read as an int and returned as a Character
		if (type == byte.class || type == Byte.class)
			return new Byte( rs.getByte(index) );
		else if (type == short.class || type == Short.class)
			return new Short( rs.getShort(index) );
		else if (type == int.class || type == Integer.class)
			return new Integer( rs.getInt(index) );
		else if (type == long.class || type == Long.class)
			return new Long( rs.getLong(index) );
		else if (type == float.class || type == Float.class)
			return new Float( rs.getFloat(index) );
		else if (type == double.class || type == Double.class)
			return new Double( rs.getDouble(index) );
		else if (type == boolean.class || type == Boolean.class)
			return new Boolean( rs.getBoolean(index) );
		else if (type == char.class || type == Character.class)
			return new Character( (char)rs.getInt(index) );
		else if (type.isArray()) {
			// This expects a SQL ARRAY column. A null array value makes getArray return null, and
			// null is then returned.
			java.sql.Array array = rs.getArray(index);
			return array == null ? null : array.getArray();
		}
		else
			return rs.getObject(index);
	}

	/**
	 * This sets all the output query parameters, allowing for
	 * the invoked method to return either a single value
	 * to be inserted at once into the output statement,
	 * or an array.
	 * If the array is larger than the number of parameters
	 * of the output query, the extra elements are ignored.
	 *
	 */
	private void setOutputQueryParameters( PreparedStatement pStmt, int columnCount, Object result ) throws SQLException {
		// A null result still produces a batch entry, with every parameter set to SQL NULL.
		if (result == null) {
			for (int i=1;i<=columnCount;i++) {
				// Type 0 is java.sql.Types.NULL.
				pStmt.setNull( i, java.sql.Types.NULL );
			}
		}
		else if (columnCount>1) {
			// Only arrays can be spread over several parameters. A collection or any other object
			// is refused.
			if (!result.getClass().isArray()) {
				throw new OptionStrategiesJDBCException("Output query has multiple parameters but method did not return an array");
			}
			else if (java.lang.reflect.Array.getLength(result)<columnCount) {
				throw new OptionStrategiesJDBCException("Array returned by method has fewer elements than the number of parameters in output statement (" + java.lang.reflect.Array.getLength(result) + "<" + columnCount + ")");
			}
			for (int i=0;i<columnCount;i++) {
				pStmt.setObject( i+1, java.lang.reflect.Array.get(result,i) );
			}
		}
		else if (columnCount==1) {
			pStmt.setObject( 1, result );
		}
		// Each call adds exactly one batch entry. The caller runs executeBatch.
		pStmt.addBatch();
	}
}
