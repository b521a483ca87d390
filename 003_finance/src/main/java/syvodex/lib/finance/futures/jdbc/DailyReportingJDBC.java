package syvodex.lib.finance.futures.jdbc;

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

import syvodex.lib.finance.futures.DailyReporting;

/**
 * A JDBC adaptor for DailyReporting.
 * <P>Methods of DailyReporting are looked up by name and invoked with values
 * read from SELECT statements; their results can be returned or written back
 * through update statements (PreparedStatements).
 */
public class DailyReportingJDBC {
	/**
	 * Both fields refer to the same Connection when the single-connection constructor is used.
	 */
	private Connection inputConnection, outputConnection;
	private Object instance = null;
	private boolean separateConnections = false;
	private String inputDriverName, inputURL, inputUser, inputPassword;
	private Properties inputInfo;
	private String outputDriverName, outputURL, outputUser, outputPassword;
	private Properties outputInfo;
	private Method[] sortedMethods = null;

	/**
	 * Filled on first use by classForName and compared by identity in getByType.
	 */
	static Class classArrayList;	     static Class classByte;        static Class classShort;
	static Class classInteger;        static Class classLong;        static Class classFloat;
	static Class classDouble;         static Class classBoolean;     static Class classCharacter;

	/**
	 * Creates a new <CODE>DailyReportingJDBC</CODE> object and establishes two JDBC connections
	 * using the information provided as the arguments of this method. The first set
	 * of connection arguments specifies the connection used for SELECT statements
	 * and the second set is used for update statements (PreparedStatements). Also
	 * creates a {@link syvodex.lib.finance.futures.DailyReporting <CODE>DailyReporting</CODE>} instance whose
	 * methods are invoked by {@link #oneSelect(String,String) oneSelect},
	 * {@link #oneSelect(String,String,String) oneSelect} and the <CODE>call</CODE> methods.
 	 * @exception DailyReportingJDBCException if anything goes wrong while loading the drivers,
	 * establishing the JDBC connections or creating the DailyReporting object.
	 */
	public DailyReportingJDBC(String inputDriverName, String inputURL, String inputUser, String inputPassword, Properties inputInfo, String outputDriverName, String outputURL, String outputUser, String outputPassword, Properties outputInfo) throws DailyReportingJDBCException, SQLException {
		try {
			// Must be set before establishConnections, which reads it to decide whether to open
			// one connection or two.
			this.separateConnections = true;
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
			establishConnections();
			// The DailyReporting instance is created after the connections, and getSortedMethods
			// reads its class, so these two lines must stay in this order.
			instance = new DailyReporting();
			sortedMethods = getSortedMethods();
		}
		catch(ClassNotFoundException e) {
			// inputConnection may still be null here. The resulting exception is swallowed, and
			// only the driver error is reported.
			try{ inputConnection.close(); } catch(Exception ee){}
			throw new DailyReportingJDBCException("Could not find driver. Nested exception is: "+e.toString());
		}
		catch(InstantiationException e) {
			try{ inputConnection.close(); } catch(Exception ee){}
			throw new DailyReportingJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e.toString());
		}
		catch(Throwable e) {
			try{ inputConnection.close(); } catch(Exception ee){}
			try{ outputConnection.close(); } catch(Exception ee){}
			throw new DailyReportingJDBCException("Error or exception caught while establishing JDBC connections with the DailyReporting class. Nested exception is: "+e.toString());
		}
	}

	/**
	 * Creates a new <CODE>DailyReportingJDBC</CODE> object and establishes a new JDBC connection
	 * using the information provided as the arguments of this method. The same connection is
	 * used for SELECT and update statements. Also
	 * creates a {@link syvodex.lib.finance.futures.DailyReporting <CODE>DailyReporting</CODE>} instance whose
	 * methods are invoked by {@link #oneSelect(String,String) oneSelect},
	 * {@link #oneSelect(String,String,String) oneSelect} and the <CODE>call</CODE> methods.
	 * @exception DailyReportingJDBCException if anything goes wrong while loading the driver,
	 * establishing the JDBC connection or creating the DailyReporting object.
	 */
	public DailyReportingJDBC(String inputDriverName, String inputURL, String inputUser, String inputPassword, Properties inputInfo) throws SQLException, DailyReportingJDBCException {
		try {
			this.separateConnections = false;
			this.inputDriverName = inputDriverName;
			this.inputURL = inputURL;
			this.inputUser = inputUser;
			this.inputPassword = inputPassword;
			this.inputInfo = inputInfo;
			establishConnections();
			instance = new DailyReporting();
			sortedMethods = getSortedMethods();
		}
		catch(ClassNotFoundException e) {
			try{ inputConnection.close(); } catch(Exception ee){}
			throw new DailyReportingJDBCException("Could not find driver. Nested exception is: "+e.toString());
		}
		catch(InstantiationException e) {
			try{ inputConnection.close(); } catch(Exception ee){}
			throw new DailyReportingJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e.toString());
		}
		catch(Throwable e) {
			try{ inputConnection.close(); } catch(Exception ee){}
			throw new DailyReportingJDBCException("Error or exception caught while establishing JDBC connections with the DailyReporting class. Nested exception is: "+e.toString());
		}
		// Reached only on success, since every catch above rethrows.
		this.outputConnection = this.inputConnection;
	}

	/**
	 * Returns a reference to this object's DailyReporting instance.
	 */
	public DailyReporting instance() {
		return (DailyReporting) instance;
	}

	/** Closes the connections with the DB and sets the DailyReporting instance of
	 * this object to {@link #instance() null}. Call this method when you're done
	 * with using the object.
	 */
	public void close() {
		try { inputConnection.close(); } catch(Exception e) {}
		try { outputConnection.close(); } catch(Exception e) {}
		// After close, the instance and the call methods no longer work. instance() returns null,
		// and invocations fail on the closed connections or the null target.
		instance = null;
	}

	/**
	 * Calls the named DailyReporting method with parameters read from the rows returned
	 * by <B>query</B> and returns its result. Scalar parameters are taken from the first row,
	 * one-dimensional array parameters collect their column over all rows, and at most one
	 * two-dimensional array parameter receives the columns that are left over (one array per column).
	 * @param methodName the name of the DailyReporting method.
	 * @param query the select statement whose rows supply the method's parameters.
	 * @return the value returned by the method.
	 * @exception SQLException if something goes wrong with the SQL queries in the database.
	 * @exception DailyReportingJDBCException if no suitable method is found, the query returns no rows,
	 * or the method throws an exception.
	 */
	public Object oneSelect(String methodName, String query) throws SQLException, DailyReportingJDBCException {
		Statement selectStatement = null;
		ResultSet resultSet = null;
		try {
			Object returnValue = null;
			selectStatement = inputConnection.createStatement();
			resultSet = selectStatement.executeQuery(query);
			int columns = resultSet.getMetaData().getColumnCount();
			int methodIndex = -1;
			// fewest parameters first; prefer a method with exactly one two-dimensional array parameter
			search: for(int i=sortedMethods.length; --i>=0; ) {
				if(!sortedMethods[i].getName().equals(methodName)) continue;
				if(sortedMethods[i].getParameterTypes().length > columns) break;
				Class[] parameterTypes = sortedMethods[i].getParameterTypes();
				boolean oneTwoDimFound = false;
				for(int j=0; j<parameterTypes.length; j++) {
					if(parameterTypes[j].isArray() && parameterTypes[j].getComponentType().isArray() && !parameterTypes[j].getComponentType().getComponentType().isArray()) {
						if(oneTwoDimFound) {
							oneTwoDimFound = false;
							continue search;
						}
						else {
							oneTwoDimFound = true;
						}
				 	}
				}
				methodIndex = i;
				if(oneTwoDimFound) break;
			}
			// Fallback for when the scan above kept nothing: take the first, i.e. longest, method
			// of that name that fits in the column count.
			if(methodIndex < 0) {
				for(int i=0; i< sortedMethods.length; i++) {
					if(sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length <= columns) {
						methodIndex = i;
						break;
					}
				}
			}
			if(methodIndex>=0) {
				Method method = sortedMethods[methodIndex];
				Class[] parameterTypes = method.getParameterTypes();
				int parameters = parameterTypes.length;
				if(resultSet.next()) {
					int twoDimInputParameterIndex = -1;
					int twoDimEntryComponentsCnt = -1;
					Class twoDimEntryComponentClass = null;
					int[] parameterFirstColumn = new int[parameters];
					ArrayList scalarArrayInputsIndeces = new ArrayList();
					int assignedColumns = 0;
					// Lays parameters out over the columns left to right, one column each, except
					// the single two-dimensional parameter, which takes every column the others
					// don't use. Example: 5 columns and parameters (double, double[][], int) give
					// the double column 1, the two-dimensional array columns 2 to 4 (5-3+1 = 3
					// columns) and the int column 5.
					for(int i=0; i<parameters; i++) {
						parameterFirstColumn[i] = assignedColumns+1;
						if(parameterTypes[i].isArray()) {
							if(parameterTypes[i].getComponentType().isArray()) {
								if(parameterTypes[i].getComponentType().getComponentType().isArray()) throw new DailyReportingJDBCException("Parameter no. "+(i+1)+" is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
								if(twoDimInputParameterIndex>=0) throw new DailyReportingJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+(twoDimInputParameterIndex+1)+" and "+(i+1)+" are both two-dimensional arrays.");
								twoDimInputParameterIndex = i;
								// Adds the extra columns beyond the one added for every parameter
								// below, so the next parameter starts after the two-dimensional
								// block.
								assignedColumns += columns-parameters;
								twoDimEntryComponentsCnt = columns-parameters+1;
								twoDimEntryComponentClass = parameterTypes[i].getComponentType().getComponentType();
							}
							else {
								scalarArrayInputsIndeces.add(new Integer(i));
							}
						}
						assignedColumns++;
					}
					int[] scalarArrayInputs = new int[scalarArrayInputsIndeces.size()];
					for(int k=0; k<scalarArrayInputsIndeces.size(); k++) scalarArrayInputs[k] = ((Integer) scalarArrayInputsIndeces.get(k)).intValue();
					Object[] parametersArray = new Object[parameters];
					for(int k=0; k<scalarArrayInputs.length; k++) parametersArray[scalarArrayInputs[k]] = new ArrayList();
					if(twoDimInputParameterIndex >= 0) {
						// Each column of the two-dimensional block collects its values in its own
						// ArrayList. The lists become the inner arrays later, once the row count
						// is known.
						Object array = Array.newInstance((classArrayList==null?(classArrayList=classForName("java.util.ArrayList")):classArrayList), twoDimEntryComponentsCnt);
						for(int k=twoDimEntryComponentsCnt; --k>=0; ) {
							Array.set(array, k, new ArrayList());
						}
						parametersArray[twoDimInputParameterIndex] = array;
					}
					// take care of the current entry
					for(int i=0; i<parameters; i++) {
						int cc = parameterFirstColumn[i];
						if(parameterTypes[i].isArray()) {
							if(i==twoDimInputParameterIndex) {
								for(int c=0; c<twoDimEntryComponentsCnt; c++) {
									((ArrayList)Array.get(parametersArray[i], c)).add(getByType(resultSet, cc+c, twoDimEntryComponentClass));
								}
							}
							else {
								((ArrayList)parametersArray[i]).add(getByType(resultSet, cc, parameterTypes[i].getComponentType()));
							}
						}
						else {
							parametersArray[i] = getByType(resultSet, cc, parameterTypes[i]);
						}
					}
					// process remaining entries
					while(resultSet.next()) {
						boolean done = (twoDimInputParameterIndex >= 0 ? false : true);
						for(int k=0; k<scalarArrayInputs.length; k++) {
							int parameterIndex = scalarArrayInputs[k];
							int startColumn = parameterFirstColumn[parameterIndex];
							if(!done && twoDimInputParameterIndex < parameterIndex) {
								for(int c=0; c<twoDimEntryComponentsCnt; c++) {
									((ArrayList)Array.get(parametersArray[twoDimInputParameterIndex], c)).add(getByType(resultSet, parameterFirstColumn[twoDimInputParameterIndex] + c, twoDimEntryComponentClass));
								}
								done = true;
							}
							((ArrayList)parametersArray[parameterIndex]).add(getByType(resultSet, startColumn, parameterTypes[parameterIndex].getComponentType()));
						}
						if(!done) {
							int startColumn = parameterFirstColumn[twoDimInputParameterIndex];
							for(int c=0; c<twoDimEntryComponentsCnt; c++) {
								((ArrayList)Array.get(parametersArray[twoDimInputParameterIndex], c)).add(getByType(resultSet, startColumn + c, twoDimEntryComponentClass));
							}
							done = true;
						}
					}
					// Turns each collected list into an array of the declared component type. A
					// query of n rows gives every one-dimensional array parameter n elements.
					for(int k=0; k<scalarArrayInputs.length; k++) {
						int parIndex = scalarArrayInputs[k];
						ArrayList al = (ArrayList) parametersArray[parIndex];
						Object array = Array.newInstance(parameterTypes[parIndex].getComponentType(), al.size());
						for(int i=al.size(); --i>=0; ) Array.set(array, i, al.get(i));
						parametersArray[parIndex] = array;
					}
					// Builds the two-dimensional argument as one inner array per block column,
					// each of row-count length. With 3 block columns and 4 rows the result is a 3
					// by 4 array, indexed column first.
					if(twoDimInputParameterIndex >= 0) {
						Object array = Array.newInstance(parameterTypes[twoDimInputParameterIndex].getComponentType(), twoDimEntryComponentsCnt);
						for(int k=0; k<twoDimEntryComponentsCnt; k++) {
							ArrayList al = (ArrayList) Array.get(parametersArray[twoDimInputParameterIndex], k);
							Object subArray = Array.newInstance(parameterTypes[twoDimInputParameterIndex].getComponentType().getComponentType(), al.size());
							for(int i=al.size(); --i>=0; ) Array.set(subArray, i, al.get(i));
							Array.set(array, k, subArray);
						}
						parametersArray[twoDimInputParameterIndex] = array;
					}
					try {
						return method.invoke(instance, parametersArray);
					}
					catch(Exception e) {
						throw new DailyReportingJDBCException("Method "+methodName+" threw the following exception: "+e.toString());
					}
				}
				else throw new DailyReportingJDBCException("The select statement didn't return any entries.");
			}
			else throw new DailyReportingJDBCException("Method "+methodName+" of "+columns+" or less than "+columns+" parameters could not be found.");
		}
		finally {
			try { selectStatement.close(); } catch(Exception e){}
			try { resultSet.close(); } catch(Exception e){}
		}
	}



	/**
	 * Calls the named DailyReporting method with parameters read from the rows returned
	 * by <B>query</B> (in the same way as {@link #oneSelect(String,String) oneSelect}) and
	 * writes its result through <B>updateQuery</B>.
	 * @param methodName the name of the DailyReporting method.
	 * @param query the select statement whose rows supply the method's parameters.
	 * @param updateQuery the update query (PreparedStatement) whose '?' parameters are set from the method's result:
	 * all are set to NULL if the result is null; if there are several, they are taken in order from the returned array;
	 * a single one is set to the result itself.
	 * @exception SQLException if something goes wrong with the SQL queries in the database.
	 * @exception DailyReportingJDBCException if no suitable method is found, the query returns no rows,
	 * the method throws an exception or its result does not fit the update query.
	 */
	public void oneSelect(String methodName, String query, String updateQuery) throws SQLException, DailyReportingJDBCException {
		Statement selectStatement = null;
		ResultSet resultSet = null;
		PreparedStatement updateStatement = null;
		try{
			Object returnValue = null;
			selectStatement = inputConnection.createStatement();
			resultSet = selectStatement.executeQuery(query);
			int columns = resultSet.getMetaData().getColumnCount();
			int methodIndex = -1;
			// fewest parameters first; prefer a method with exactly one two-dimensional array parameter
			search: for(int i=sortedMethods.length; --i>=0; ) {
				if(!sortedMethods[i].getName().equals(methodName)) continue;
				if(sortedMethods[i].getParameterTypes().length > columns) break;
				Class[] parameterTypes = sortedMethods[i].getParameterTypes();
				boolean oneTwoDimFound = false;
				for(int j=0; j<parameterTypes.length; j++) {
					if(parameterTypes[j].isArray() && parameterTypes[j].getComponentType().isArray() && !parameterTypes[j].getComponentType().getComponentType().isArray()) {
						if(oneTwoDimFound) {
							oneTwoDimFound = false;
							continue search;
						}
						else {
							oneTwoDimFound = true;
						}
				 	}
				}
				methodIndex = i;
				if(oneTwoDimFound) break;
			}
			if(methodIndex < 0) {
				for(int i=0; i< sortedMethods.length; i++) {
					if(sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length <= columns) {
						methodIndex = i;
						break;
					}
				}
			}
			if(methodIndex>=0) {
				// The update statement is prepared before the select has been checked for rows,
				// and it is closed in the finally block when an exception leaves this method.
				updateStatement = outputConnection.prepareStatement(updateQuery);
				int updateStatementParameters=0;
				try {
					// The parameter count comes from the driver metadata when available. Otherwise
					// the '?' marks in the text are counted.
					updateStatementParameters = updateStatement.getParameterMetaData().getParameterCount();
				}
				catch(Exception e) {
					// Padding with spaces makes the text start and end with a non-delimiter token,
					// so n separated '?' marks give 2n+1 tokens. For " a ? b ? c ", the tokens " a
					// ", "?", " b ", "?", " c " give 5/2 = 2. Marks inside string literals are
					// counted as well.
					updateStatementParameters = new StringTokenizer(" "+updateQuery+" ", "?", true).countTokens()/2;
				}
				Method method = sortedMethods[methodIndex];
				Class[] parameterTypes = method.getParameterTypes();
				int parameters = parameterTypes.length;
				if(resultSet.next()) {
					int twoDimInputParameterIndex = -1;
					int twoDimEntryComponentsCnt = -1;
					Class twoDimEntryComponentClass = null;
					int[] parameterFirstColumn = new int[parameters];
					ArrayList scalarArrayInputsIndeces = new ArrayList();
					int assignedColumns = 0;
					for(int i=0; i<parameters; i++) {
						parameterFirstColumn[i] = assignedColumns+1;
						if(parameterTypes[i].isArray()) {
							if(parameterTypes[i].getComponentType().isArray()) {
								if(parameterTypes[i].getComponentType().getComponentType().isArray()) throw new DailyReportingJDBCException("Parameter no. "+(i+1)+" is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
								if(twoDimInputParameterIndex>=0) throw new DailyReportingJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+(twoDimInputParameterIndex+1)+" and "+(i+1)+" are both two-dimensional arrays.");
								twoDimInputParameterIndex = i;
								assignedColumns += columns-parameters;
								twoDimEntryComponentsCnt = columns-parameters+1;
								twoDimEntryComponentClass = parameterTypes[i].getComponentType().getComponentType();
							}
							else {
								scalarArrayInputsIndeces.add(new Integer(i));
							}
						}
						assignedColumns++;
					}
					int[] scalarArrayInputs = new int[scalarArrayInputsIndeces.size()];
					for(int k=0; k<scalarArrayInputsIndeces.size(); k++) scalarArrayInputs[k] = ((Integer) scalarArrayInputsIndeces.get(k)).intValue();
					Object[] parametersArray = new Object[parameters];
					for(int k=0; k<scalarArrayInputs.length; k++) parametersArray[scalarArrayInputs[k]] = new ArrayList();
					if(twoDimInputParameterIndex >= 0) {
						Object array = Array.newInstance((classArrayList==null?(classArrayList=classForName("java.util.ArrayList")):classArrayList), twoDimEntryComponentsCnt);
						for(int k=twoDimEntryComponentsCnt; --k>=0; ) {
							Array.set(array, k, new ArrayList());
						}
						parametersArray[twoDimInputParameterIndex] = array;
					}
					// take care of the current entry
					for(int i=0; i<parameters; i++) {
						int cc = parameterFirstColumn[i];
						if(parameterTypes[i].isArray()) {
							if(i==twoDimInputParameterIndex) {
								for(int c=0; c<twoDimEntryComponentsCnt; c++) {
									((ArrayList)Array.get(parametersArray[i], c)).add(getByType(resultSet, cc+c, twoDimEntryComponentClass));
								}
							}
							else {
								((ArrayList)parametersArray[i]).add(getByType(resultSet, cc, parameterTypes[i].getComponentType()));
							}
						}
						else {
							parametersArray[i] = getByType(resultSet, cc, parameterTypes[i]);
						}
					}
					// process remaining entries
					while(resultSet.next()) {
						boolean done = (twoDimInputParameterIndex >= 0 ? false : true);
						for(int k=0; k<scalarArrayInputs.length; k++) {
							int parameterIndex = scalarArrayInputs[k];
							int startColumn = parameterFirstColumn[parameterIndex];
							if(!done && twoDimInputParameterIndex < parameterIndex) {
								for(int c=0; c<twoDimEntryComponentsCnt; c++) {
									((ArrayList)Array.get(parametersArray[twoDimInputParameterIndex], c)).add(getByType(resultSet, parameterFirstColumn[twoDimInputParameterIndex] + c, twoDimEntryComponentClass));
								}
								done = true;
							}
							((ArrayList)parametersArray[parameterIndex]).add(getByType(resultSet, startColumn, parameterTypes[parameterIndex].getComponentType()));
						}
						if(!done) {
							int startColumn = parameterFirstColumn[twoDimInputParameterIndex];
							for(int c=0; c<twoDimEntryComponentsCnt; c++) {
								((ArrayList)Array.get(parametersArray[twoDimInputParameterIndex], c)).add(getByType(resultSet, startColumn + c, twoDimEntryComponentClass));
							}
							done = true;
						}
					}
					for(int k=0; k<scalarArrayInputs.length; k++) {
						int parIndex = scalarArrayInputs[k];
						ArrayList al = (ArrayList) parametersArray[parIndex];
						Object array = Array.newInstance(parameterTypes[parIndex].getComponentType(), al.size());
						for(int i=al.size(); --i>=0; ) Array.set(array, i, al.get(i));
						parametersArray[parIndex] = array;
					}
					if(twoDimInputParameterIndex >= 0) {
						Object array = Array.newInstance(parameterTypes[twoDimInputParameterIndex].getComponentType(), twoDimEntryComponentsCnt);
						for(int k=0; k<twoDimEntryComponentsCnt; k++) {
							ArrayList al = (ArrayList) Array.get(parametersArray[twoDimInputParameterIndex], k);
							Object subArray = Array.newInstance(parameterTypes[twoDimInputParameterIndex].getComponentType().getComponentType(), al.size());
							for(int i=al.size(); --i>=0; ) Array.set(subArray, i, al.get(i));
							Array.set(array, k, subArray);
						}
						parametersArray[twoDimInputParameterIndex] = array;
					}
					try {
						returnValue = method.invoke(instance, parametersArray);
					}
					catch(Exception e) {
						throw new DailyReportingJDBCException("Method "+methodName+" threw the following exception: "+e.toString());
					}
					// Sets the update parameters from the single result, adds one batch entry and
					// runs the batch, so exactly one update is issued per call.
					setOutputQueryParameters(updateStatement, updateStatementParameters, returnValue);
					updateStatement.executeBatch();
					updateStatement.close();
				}
				else throw new DailyReportingJDBCException("The select statement didn't return any entries.");
			}
			else throw new DailyReportingJDBCException("Method "+methodName+" of "+columns+" or less than "+columns+" parameters could not be found.");
		}
		finally {
			try { selectStatement.close(); } catch(Exception e){}
			try { updateStatement.close(); } catch(Exception e){}
			try { resultSet.close(); } catch(Exception e){}
		}
	}



	/**
	 * Calls the method for every row of the results returned from the
	 * SQL <B>query</B> and adds a batch entry of <B>updateQuery</B> for each return value.
	 * <P>The parameters of the method are taken from the first columns of each row,
	 * in the order these parameters occur.
	 * @param methodName the name of the DailyReporting method.
	 * @param query the select statement of the method's parameters.
	 * @param updateQuery the update query (PreparedStatement) whose '?' parameters are set from the method's result:
	 * all are set to NULL if the result is null; if there are several, they are taken in order from the returned array;
	 * a single one is set to the result itself.
	 * @exception SQLException if something goes wrong with the SQL queries in the database.
	 * @exception DailyReportingJDBCException if no suitable method is found, the method throws an exception
	 * or its result does not fit the update query.
	 */
	public void call(String methodName, String query, String updateQuery) throws SQLException, DailyReportingJDBCException {
		// Each row of the select is one independent invocation. Column i supplies parameter i, and
		// columns beyond the parameter count are ignored.
		Object returnValue = null;
		Statement selectStatement = inputConnection.createStatement();
		PreparedStatement updateStatement = null;
		try {
			ResultSet resultSet = selectStatement.executeQuery(query);
			int columns = resultSet.getMetaData().getColumnCount();
			int methodIndex = -1;
			// First name match with no more parameters than there are columns. Because of the sort
			// order, this is the longest overload that fits.
			for(int i=0; i< sortedMethods.length; i++) {
				if(sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length <= columns) {
					methodIndex = i;
					break;
				}
			}
			if(methodIndex != -1) {
				updateStatement = outputConnection.prepareStatement(updateQuery);
				// Stays 1 only when neither the metadata nor the token count replaces it.
				int updateStatementParameters=1;
				try {
					updateStatementParameters = updateStatement.getParameterMetaData().getParameterCount();
				}
				catch(Exception e) {
					updateStatementParameters = new StringTokenizer(" "+updateQuery+" ", "?", true).countTokens()/2;
				}
				Method method = sortedMethods[methodIndex];
				Class[] parameterTypes = method.getParameterTypes();
				int parameters = parameterTypes.length;
				// Every row adds one batch entry. The batch runs only after all rows have been read,
				// so an exception on any row leaves nothing executed; both statements are closed in the finally block.
				while(resultSet.next()) {
					Object[] parametersArray = new Object[parameters];
					returnValue = null;
					for(int i=0; i<parameters; i++) parametersArray[i] = getByType(resultSet, i+1, parameterTypes[i]);
					try {
						returnValue = method.invoke(instance, parametersArray);
					}
					catch(Exception e) {
						throw new DailyReportingJDBCException("Method "+methodName+" failed while invoking row "+resultSet.getRow()+". Nested exception is "+e.toString());
					}
					setOutputQueryParameters(updateStatement, updateStatementParameters, returnValue);
				}
				selectStatement.close();
				updateStatement.executeBatch();
				updateStatement.close();
			}
			else throw new DailyReportingJDBCException("Method "+methodName+" of "+columns+" or less than "+columns+" parameters could not be found.");
		}
		finally {
			try { selectStatement.close(); } catch(Exception e){}
			try { updateStatement.close(); } catch(Exception e){}
		}
	}

	/**
	 * Calls the method for every row of the results returned from the
	 * SQL <B>query</B> and adds a batch entry of <B>updateQuery</B> for each row.
	 * <P>Select columns named in <B>parameterMapping</B> are copied directly into the
	 * update query; the parameters of the method are taken in order from the remaining
	 * select columns, and the remaining '?' parameters of <B>updateQuery</B> are set from the method's result
	 * (all NULL if the result is null; taken in order from the returned array if there are several;
	 * the result itself otherwise).
	 * @param methodName the name of the DailyReporting method.
	 * @param query the select statement of the method's parameters.
	 * @param updateQuery the update query (PreparedStatement).
	 * @param parameterMapping An array of pairs, each pair assigning a select query column
	 * to a PreparedStatement parameter,
	 * e.g. <UL><LI> { {1,2}, {3,5} } means SELECT.getObject(2)--&gt;PREPSTATEMENT.setObject(1)
	 * 	, SELECT.getObject(5)--&gt;PREPSTATEMENT.setObject(3) </UL>
	 * If it is null, {@link #call(String,String,String) call(methodName, query, updateQuery)} is used.
	 * @exception SQLException if something goes wrong with the SQL queries in the database.
	 * @exception DailyReportingJDBCException if no suitable method is found, the method throws an exception
	 * or its result does not fit the update query.
	 */
	public void call(String methodName, String query, String updateQuery, int[][] parameterMapping) throws SQLException, DailyReportingJDBCException {
		// With no mapping this is the plain per-row call.
		if(parameterMapping==null) {
			call(methodName, query, updateQuery);
			return;
		}
		Object returnValue = null;
		Statement selectStatement = inputConnection.createStatement();
		PreparedStatement updateStatement = null;
		try {
			ResultSet resultSet = selectStatement.executeQuery(query);
			int columns = resultSet.getMetaData().getColumnCount();
			// Zero-based indexes of select columns not copied straight into the update. The method's
			// parameters are read from these columns in order. Example: 4 columns and mapping {{1,2}}
			// leave columns 1, 3 and 4 (indexes 0, 2, 3).
			Vector remainingParameters = new Vector();
			for(int i=0; i<columns; i++) remainingParameters.add(new Integer(i));
			// Removes by value, so a column named twice or out of range leaves the list unchanged
			// after the first removal.
			for(int k=0; k<parameterMapping.length; k++) remainingParameters.remove(new Integer(parameterMapping[k][1]-1));
			int parametersTemp = remainingParameters.size();
			int[] newParametersForSelect = new int[parametersTemp];
			for(int k=0; k<parametersTemp; k++) newParametersForSelect[k] = ((Integer) remainingParameters.get(k)).intValue();
			int methodIndex = -1;
			for(int i=0; i< sortedMethods.length; i++) {
				// Overloads are matched against the unmapped columns only, not against all columns.
				if(sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length <= parametersTemp) {
					methodIndex = i;
					break;
				}
			}
			if(methodIndex != -1) {
				updateStatement = outputConnection.prepareStatement(updateQuery);
				int updateStatementParameters=1;
				try {
					updateStatementParameters = updateStatement.getParameterMetaData().getParameterCount();
				}
				catch(Exception e) {
					updateStatementParameters = new StringTokenizer(" "+updateQuery+" ", "?", true).countTokens()/2;
				}
				// Zero-based indexes of update parameters not fed from the mapping. These are the ones
				// filled from the method's result, in order.
				Vector remainingParameters2 = new Vector();
				for(int i=0; i<updateStatementParameters; i++) remainingParameters2.add(new Integer(i));
				for(int k=0; k<parameterMapping.length; k++) remainingParameters2.remove(new Integer(parameterMapping[k][0]-1));
				parametersTemp = remainingParameters2.size();
				int[] newParametersForUpdate = new int[parametersTemp];
				for(int k=0; k<parametersTemp; k++) newParametersForUpdate[k] = ((Integer) remainingParameters2.get(k)).intValue();
				Method method = sortedMethods[methodIndex];
				Class[] parameterTypes = method.getParameterTypes();
				int parameters = parameterTypes.length;
				while(resultSet.next()) {
					Object[] parametersArray = new Object[parameters];
					returnValue = null;
					for(int i=0; i<parameters; i++) parametersArray[i] = getByType(resultSet, newParametersForSelect[i]+1, parameterTypes[i]);
					try {
						returnValue = method.invoke(instance, parametersArray);
					}
					catch(Exception e) {
						throw new DailyReportingJDBCException("Method "+methodName+" failed while invoking row "+resultSet.getRow()+". Nested exception is "+e.toString());
					}
					// Result handling as in setOutputQueryParameters, but applied only to the unmapped
					// update parameters. parametersTemp now counts those parameters, not select
					// columns.
					if(returnValue==null) {
						for(int k=0; k<parametersTemp; k++) updateStatement.setNull(newParametersForUpdate[k]+1, Types.NULL);
					}
					else if(parametersTemp>1) {
						if(!returnValue.getClass().isArray()) {
							throw new DailyReportingJDBCException("Output query has multiple IN values but method "+methodName+" did not return an array on row "+resultSet.getRow());
						}
						else if(Array.getLength(returnValue)<parametersTemp) {
							throw new DailyReportingJDBCException("Result of method "+methodName+" incompatible with output query on row "+resultSet.getRow()+" (array length and number of parameters do not match: "+Array.getLength(returnValue)+"<"+parametersTemp+")");
						}
						else {
							for(int k=0; k<parametersTemp; k++) {
								updateStatement.setObject(newParametersForUpdate[k]+1, Array.get(returnValue, k));
							}
						}
					}
					else if(parametersTemp==1) {
						// Reached with exactly one unmapped update parameter left. With none left,
						// the result is not written.
						updateStatement.setObject(newParametersForUpdate[0]+1, returnValue);
					}
					// Mapped values are set after the result values, so a mapping pair wins over a
					// result value for the same parameter. Both indexes are used here as given,
					// one-based.
					for(int k=0; k<parameterMapping.length; k++) {
						updateStatement.setObject(parameterMapping[k][0], resultSet.getObject(parameterMapping[k][1]));
					}
					updateStatement.addBatch();
				}
				selectStatement.close();
				updateStatement.executeBatch();
				updateStatement.close();
			}
			else throw new DailyReportingJDBCException("Method "+methodName+" of "+columns+" or less than "+columns+" parameters could not be found.");
		}
		finally {
			try { selectStatement.close(); } catch(Exception e){}
			try { updateStatement.close(); } catch(Exception e){}
		}
	}

	/**
	 * Calls the given method using the given parameters and adds a batch entry of
	 * <B>updateQuery</B> for its return value.
	 * @param methodName the name of the DailyReporting method.
	 * @param parameters the parameters of the method, in the order they should be applied.
	 * @param updateQuery the update query (PreparedStatement) whose '?' parameters are set from the method's result:
	 * all are set to NULL if the result is null; if there are several, they are taken in order from the returned array;
	 * a single one is set to the result itself.
	 * @exception SQLException if something goes wrong with the SQL queries in the database.
	 * @exception DailyReportingJDBCException if no suitable method is found, the method throws an exception
	 * or its result does not fit the update query.
	 */
	public void call(String methodName, Object[] parameters, String updateQuery) throws SQLException, DailyReportingJDBCException {
		Object returnValue = null;
		// A null argument array is treated as a call with no parameters.
		if(parameters==null) parameters = new Object[0];
		int methodIndex = -1;
		for(int i=0; i< sortedMethods.length; i++) {
			if(sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length <= parameters.length) {
				methodIndex = i;
				break;
			}
		}
		if(methodIndex != -1) {
			PreparedStatement updateStatement = outputConnection.prepareStatement(updateQuery);
			try {
				int updateStatementParameters=1;
				try {
					updateStatementParameters = updateStatement.getParameterMetaData().getParameterCount();
				}
				catch(Exception e) {
					updateStatementParameters = new StringTokenizer(" "+updateQuery+" ", "?", true).countTokens()/2;
				}
				Method method = sortedMethods[methodIndex];
				Class[] parameterTypes = method.getParameterTypes();
				returnValue = null;
				Object[] parametersArray = new Object[parameterTypes.length];
				// Only the first parameterTypes.length values are passed. Any extra elements of
				// parameters are ignored, and no type conversion is done before invoke.
				for(int i=0; i<parameterTypes.length; i++) parametersArray[i] = parameters[i];
				try {
					returnValue = method.invoke(instance, parametersArray);
				}
				catch(Exception e) {
					throw new DailyReportingJDBCException("Method "+methodName+" failed. Nested exception is "+e.toString());
				}
				setOutputQueryParameters(updateStatement, updateStatementParameters, returnValue);
				updateStatement.executeBatch();
				updateStatement.close();
			}
			finally {
				try { updateStatement.close(); } catch(Exception e){}
			}
		}
		else throw new DailyReportingJDBCException("Method "+methodName+" of "+parameters.length+" or less than "+parameters.length+" parameters could not be found.");
	}

	/**
	 * Calls the method for every row of the results returned from the
	 * SQL <B>query</B> and returns each one of the return values in an
	 * array of objects.
	 * <P>The parameters of the method are taken from the first columns of each row,
	 * in the order these parameters occur.
	 * @param methodName the name of the DailyReporting method.
	 * @param query the select statement of the method's parameters.
	 * @exception SQLException if something goes wrong with the SQL queries in the database.
	 * @exception DailyReportingJDBCException if no suitable method is found or the method throws an exception.
	 */
	public Object[] call(String methodName, String query) throws SQLException, DailyReportingJDBCException {
		Object returnValue = null;
		Statement selectStatement = inputConnection.createStatement();
		try {
			ResultSet resultSet = selectStatement.executeQuery(query);
			int columns = resultSet.getMetaData().getColumnCount();
			int methodIndex = -1;
			for(int i=0; i< sortedMethods.length; i++) {
				if(sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length <= columns) {
					methodIndex = i;
					break;
				}
			}
			if(methodIndex != -1) {
				Vector returnValues = new Vector();
				Method method = sortedMethods[methodIndex];
				Class[] parameterTypes = method.getParameterTypes();
				int parameters = parameterTypes.length;
				while(resultSet.next()) {
					Object[] parametersArray = new Object[parameters];
					returnValue = null;
					for(int i=0; i<parameters; i++) parametersArray[i] = getByType(resultSet, i+1, parameterTypes[i]);
					try {
						returnValue = method.invoke(instance, parametersArray);
					}
					catch(Exception e) {
						throw new DailyReportingJDBCException("Method "+methodName+" failed while invoking row "+resultSet.getRow()+". Nested exception is "+e.toString());
					}
					returnValues.addElement(returnValue);
				}
				// Reached only when no row failed. After an exception from invoke, the select
				// statement is closed in the finally block.
				selectStatement.close();
				return returnValues.toArray();
			}
			else throw new DailyReportingJDBCException("Method "+methodName+" of "+columns+" or less than "+columns+" parameters could not be found.");
		}
		finally {
			try { selectStatement.close(); } catch(Exception e){}
		}
	}

	/**
	 * Returns the declared methods of the DailyReporting class ordered by parameter count, most
	 * parameters first. The oneSelect methods walk this array from the end to visit the fewest
	 * parameters first, while the call methods walk it from the start, so the first name match
	 * with few enough parameters is the longest overload that fits.
	 */
	private Method[] getSortedMethods() {
		Method[] sortedMethods = instance.getClass().getDeclaredMethods();
		// sort methods, most parameters first
		Arrays.sort(sortedMethods, new Comparator() {
				public int compare(Object a, Object b) {
					// Descending order by parameter count: a method of 4 parameters sorts before
					// one of 2. Methods with equal counts keep no particular order, so overloads
					// of the same length are chosen arbitrarily.
					return - ((Method)a).getParameterTypes().length + ((Method)b).getParameterTypes().length;
				}
		});
		return sortedMethods;
	}

	/**
	 * The driver is instantiated directly and asked to connect, rather than going through
	 * DriverManager. A driver that does not accept the URL returns null from connect, which
	 * surfaces later as a NullPointerException.
	 */
	private void establishConnections() throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException, java.lang.ExceptionInInitializerError, java.lang.SecurityException {
		if(separateConnections) {
			Driver inputDriver = null;
			inputDriver = (Driver) Class.forName(inputDriverName).newInstance();
			Properties inputProp;
			if(inputInfo != null) {
				// The caller's Properties become defaults of a new object, so setting user and
				// password below leaves the caller's object unchanged. Keys not given fall back to
				// it, or to the system properties when it is null.
				inputProp = new Properties(inputInfo);
			}
			else {
				inputProp = new Properties(System.getProperties());
			}
			if (inputUser!=null) inputProp.setProperty("user",inputUser);
			if (inputPassword!=null) inputProp.setProperty("password",inputPassword);
			inputConnection = inputDriver.connect(inputURL, inputProp);

			Driver outputDriver = null;
			outputDriver = (Driver) Class.forName(outputDriverName).newInstance();
			Properties outputProp;
			if(outputInfo != null) {
				outputProp = new Properties(outputInfo);
			}
			else {
				outputProp = new Properties(System.getProperties());
			}
			if (outputUser!=null) outputProp.setProperty("user",outputUser);
			if (outputPassword!=null) outputProp.setProperty("password",outputPassword);
			outputConnection = outputDriver.connect(outputURL, outputProp);
		}
		else {
			Driver driver = null;
			driver = (Driver) Class.forName(inputDriverName).newInstance();
			Properties property;
			if(inputInfo != null) {
				property = new Properties(inputInfo);
			}
			else {
				property = new Properties(System.getProperties());
			}
			if (inputUser!=null) property.setProperty("user",inputUser);
			if (inputPassword!=null) property.setProperty("password",inputPassword);
			inputConnection = driver.connect(inputURL, property);

			// In single-connection mode both fields refer to the same Connection, so closing one
			// closes the other.
			outputConnection = inputConnection;
		}
	}

	/**
	 * Reads column i (one-based) as the Java type the parameter declares. Primitive and wrapper
	 * types share a branch, and the primitive getters give 0 or false for SQL NULL, so a wrapper
	 * parameter never receives null from these branches.
	 */
	private Object getByType(ResultSet resultSet, int i, Class clazz) throws SQLException {
		Object value;
		if(clazz==byte.class || clazz==(classByte==null?(classByte=classForName("java.lang.Byte")):classByte)) {
			value = new Byte(resultSet.getByte(i));
		}
		else if(clazz==short.class || clazz==(classShort==null?(classShort=classForName("java.lang.Short")):classShort)) {
			value = new Short(resultSet.getShort(i));
		}
		else if(clazz==int.class || clazz==(classInteger==null?(classInteger=classForName("java.lang.Integer")):classInteger)) {
			value = new Integer(resultSet.getInt(i));
		}
		else if(clazz==long.class || clazz==(classLong==null?(classLong=classForName("java.lang.Long")):classLong)) {
			value = new Long(resultSet.getLong(i));
		}
		else if(clazz==float.class || clazz==(classFloat==null?(classFloat=classForName("java.lang.Float")):classFloat)) {
			value = new Float(resultSet.getFloat(i));
		}
		else if(clazz==double.class || clazz==(classDouble==null?(classDouble=classForName("java.lang.Double")):classDouble)) {
			value = new Double(resultSet.getDouble(i));
		}
		else if(clazz==boolean.class || clazz==(classBoolean==null?(classBoolean=classForName("java.lang.Boolean")):classBoolean)) {
			value = new Boolean(resultSet.getBoolean(i));
		}
		else if(clazz==char.class || clazz==(classCharacter==null?(classCharacter=classForName("java.lang.Character")):classCharacter)) {
			// Char parameters are read as an int code and passed as a Character.
			value = new Character((char) resultSet.getInt(i));
		}
		else if(clazz.isArray()) {
			// Array-typed parameters take the column as a SQL ARRAY. A NULL column makes getArray
			// return null, which gives a null value.
			java.sql.Array array = resultSet.getArray(i);
			value = array == null ? null : array.getArray();
		}
		else {
			value = resultSet.getObject(i);
		}
		return value;
	}

	/**
	 * Fills the update parameters from one method result and adds one batch entry. A null result
	 * sets every parameter to NULL. With several parameters, the result must be an array at least
	 * that long, and its extra elements are ignored. A single parameter takes the result as it is.
	 * With zero parameters, only the batch entry is added.
	 */
	private void setOutputQueryParameters(PreparedStatement updateStatement, int updateStatementParameters, Object returnValue) throws SQLException {
		if(returnValue==null) {
			for(int i=1; i<=updateStatementParameters; i++) {
				updateStatement.setNull(i, Types.NULL);
			}
		}
		else if(updateStatementParameters > 1) {
			if(!returnValue.getClass().isArray()) {
				// DailyReportingJDBCException is thrown from a method that declares only
				// SQLException, which holds only while it is a subtype of SQLException.
				throw new DailyReportingJDBCException("Output query has multiple parameters but method did not return an array");
			}
			else if(Array.getLength(returnValue) < updateStatementParameters) {
				throw new DailyReportingJDBCException("Array returned by method has fewer elements than the number of parameters in output statement ("+Array.getLength(returnValue)+"<"+updateStatementParameters+")");
			}
			else {
				for(int i=0; i<updateStatementParameters; i++) {
					updateStatement.setObject(i+1, Array.get(returnValue, i));
				}
			}
		}
		else if(updateStatementParameters == 1) {
			updateStatement.setObject(1, returnValue);
		}
		updateStatement.addBatch();
	}

	/**
	 * Used by the lazily filled class caches above. The class names are platform classes, so a
	 * failure here is turned into an Error rather than a checked exception.
	 */
	static Class classForName(String classname) {
		try {
			return Class.forName(classname);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
