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

import syvodex.lib.finance.futures.FuturesHedging;

public class FuturesHedgingJDBC {
	/**
	 * Identical objects when separateConnections is false.
	 */
	private Connection inputConnection, outputConnection;
	private Object instance = null;
	private boolean separateConnections = false;
	private String inputDriverName, inputURL, inputUser, inputPassword;
	private Properties inputInfo;
	private String outputDriverName, outputURL, outputUser, outputPassword;
	private Properties outputInfo;
	/**
	 * Declared methods of FuturesHedging in descending parameter-count order. All method lookups
	 * depend on this order.
	 */
	private Method[] sortedMethods = null;

	/** 
	 * Constructor (when output connection is different). Creates a new class in JDBC mode
	 * @param driverName Name of database driver to be used
	 * @param URL URL referencing database server
	 * @param user Name of database user account
	 * @param password Password to gain access to database server
	 * @param info Driver-specific properties
	 * @param outputDriverName Name of database driver to be used for the output connection
	 * @param outputURL URL referencing database server, for the output connection
	 * @param outputUser Name of database user account, for the output connection
	 * @param outputPassword Password to gain access to database server, for the output connection
	 * @param outputInfo Driver-specific properties for the output connection
	 */
	public FuturesHedgingJDBC(String driverName, String URL, String user, String password, Properties info,
			String outputDriverName, String outputURL, String outputUser, String outputPassword, Properties outputInfo) throws FuturesHedgingJDBCException, SQLException {
		try {
			separateConnections = true;
			this.inputDriverName = driverName;
			this.inputURL = URL;
			this.inputUser = user;
			this.inputPassword = password;
			this.inputInfo = info;
			this.outputDriverName = outputDriverName;
			this.outputURL = outputURL;
			this.outputUser = outputUser;
			this.outputPassword = outputPassword;
			this.outputInfo = outputInfo;
			establishConnections();
			instance = new FuturesHedging();
			sortedMethods = getSortedMethods();
		} catch (ClassNotFoundException cnfex) {
			// inputConnection may still be null if the driver failed to load. The close is wrapped
			// so the original cause is the one reported.
			try {inputConnection.close();} catch (Exception ex) {}
			throw new FuturesHedgingJDBCException("Could not find driver. Nested exception is: " + cnfex.toString());
		} catch (InstantiationException iex) {
			try {inputConnection.close();} catch (Exception ex) {}
			throw new FuturesHedgingJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: " + iex.toString());
		} catch (Throwable ex) {
			// Either connection may be missing at this point. Each close is attempted on its own
			// so one failure does not skip the other.
			try {inputConnection.close();} catch (Exception e) {}
			try {outputConnection.close();} catch (Exception e) {}
			throw new FuturesHedgingJDBCException("Error or exception caught while establishing JDBC connections with the FuturesHedging class. Nested exception is: " + ex.toString());
		}
	}

	/** 
	 * Constructor. Creates a new class in JDBC mode, with a single JDBC connection
	 * @param driverName Name of database driver to be used
	 * @param URL URL referencing database server
	 * @param user Name of database user account
	 * @param password Password to gain access to database server
	 * @param info Driver-specific properties
	 */
	public FuturesHedgingJDBC(String driverName, String URL, String user, String password, Properties info) throws SQLException, FuturesHedgingJDBCException {
		try {
			separateConnections = false;
			this.inputDriverName = driverName;
			this.inputURL = URL;
			this.inputUser = user;
			this.inputPassword = password;
			this.inputInfo = info;
			establishConnections();
			instance = new FuturesHedging();
			sortedMethods = getSortedMethods();
		} catch (ClassNotFoundException cnfex) {
			try {inputConnection.close();} catch (Exception ex) {}
			throw new FuturesHedgingJDBCException("Could not find driver. Nested exception is: " + cnfex.toString());
		} catch (InstantiationException iex) {
			try {inputConnection.close();} catch (Exception ex) {}
			throw new FuturesHedgingJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: " + iex.toString());
		} catch (Throwable ex) {
			// Any failure, including the FuturesHedging construction, is reported as
			// FuturesHedgingJDBCException after releasing the connection.
			try {inputConnection.close();} catch (Exception e) {}
			throw new FuturesHedgingJDBCException("Error or exception caught while establishing JDBC connections with the FuturesHedging class. Nested exception is: " + ex.toString());
		}
		// Runs only after the try succeeds, and repeats what establishConnections already set.
		this.outputConnection = this.inputConnection;
	}

	/** 
	 * Gives a reference to the FuturesHedging object instance embedded in the JDBC class
	 * @return Instance of FuturesHedging
	 */
	public FuturesHedging instance() {return (FuturesHedging) instance;}

	/**
	 * Closes the JDBC connection(s) and destroys the private FuturesHedging object instance
	 * @see java.sql.Connection
	 */
	public void close() {
		// In single-connection mode both fields hold the same Connection, so the second close acts
		// on an already closed connection and any exception it throws is swallowed.
		try {inputConnection.close();} catch (Exception e) {}
		try {outputConnection.close();} catch (Exception e) {}
		// Later calls that invoke methods on the instance pass null as the target.
		instance = null;
	}

	/**
	 * Calls a method once, based upon the rows returned by a SQL select query, and returns the result.
	 * Scalar parameters are taken from the first row, array parameters are filled from all rows.
	 * @param methodName Name of the method to be called
	 * @param selectQuery The query that returns the information to supply to the method
	 * @see #call(String methodName, String selectQuery)
	 * @see #call(String methodName, String selectQuery, String insertQuery)
	 * @see #call(String methodName, String selectQuery, String insertQuery, int[][] conversion)
	 * @see #call(String methodName, Object[] args, String updateQuery)
	 */
	public Object oneSelect(java.lang.String methodName, java.lang.String selectQuery) throws SQLException, FuturesHedgingJDBCException {
		Statement s = null;
		ResultSet rs = null;
		try {
			Object retVal = null;
			s = inputConnection.createStatement();
			rs = s.executeQuery(selectQuery);
			int paramNum = rs.getMetaData().getColumnCount(); // Number of parameters = number of columns

			// Search for a method with enough parameters and of the correct name
			int methodIndex = -1;
			methodSearch:
				for (int i=sortedMethods.length;--i>=0;) {
					if (sortedMethods[i].getName().equals(methodName)) {
						if (sortedMethods[i].getParameterTypes().length <= paramNum) {
							// Prefer a method with exactly one two-dimensional array parameter
							Class[] meth = sortedMethods[i].getParameterTypes();
							boolean arrayPresent = false;
							for (int m=0;m<meth.length;m++) {
								if (meth[m].isArray()) {
									if (meth[m].getComponentType().isArray()) {
										if (!meth[m].getComponentType().getComponentType().isArray()) {
											// A method qualifies only with exactly one
											// two-dimensional parameter. A second one clears the
											// flag, because the column mapping below can spread
											// only one parameter over several columns.
											if (!arrayPresent) {
												arrayPresent = true;
												continue;
											} else {
												arrayPresent = false;
												continue methodSearch;
											}
										}
									}
								}
							}
							methodIndex = i;
							// Stop at the smallest overload that has a single 2D parameter.
							// Otherwise keep scanning, so the overload with the most parameters
							// that fit is used.
							if (arrayPresent) {
								break methodSearch;
							}
						}
					}
				}
			// Reached only when no overload with this name fits the column count. This forward
			// scan then finds the same absence, and the error below is thrown.
			if (methodIndex < 0) {
				for (int i=0;i<sortedMethods.length;i++) {
					if (sortedMethods[i].getName().equals(methodName)) {
						if (sortedMethods[i].getParameterTypes().length <= paramNum) {
							methodIndex = i;
							break;
						}
					}
				}
			}
			if (methodIndex>=0) {
				Method m = sortedMethods[methodIndex]; // Use the detected method
				Class[] param = m.getParameterTypes(); // Retrieve argument class types
				int size = param.length; // Number of arguments
				if (rs.next()) { // At least one row returned
					ArrayList scalarArgList;
					int twoDArray = -1;
					int twoDSize = -1;
					int k = 0;
					Class twoDArrayClass = null;
					int[] columnID = new int[size];
					scalarArgList = new ArrayList(); // Keeps track of which parameters are one-dimensional arrays
					// FIRST LOOP. USED TO DETECT PARAMETER TYPES AND THROW EXCEPTIONS
					for (int i=0;i<size;i++) {
						columnID[i]=k+1;
						if (param[i].isArray()) {
							if (param[i].getComponentType().isArray()) {
								if (param[i].getComponentType().getComponentType().isArray()) throw new FuturesHedgingJDBCException("Parameter no. " + (i+1) + " is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
								if (twoDArray>=0) throw new FuturesHedgingJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. " + (twoDArray+1) + " and " + (i+1) + " are both two-dimensional arrays.");
								twoDArray = i;
								// The two-dimensional parameter absorbs every column not claimed
								// by another parameter, so the following parameters shift right by
								// that surplus. With 5 columns and parameters (double, double[][],
								// double[]), size is 3: the double reads column 1, the 2D array
								// columns 2 to 4, and the 1D array column 5.
								k = k + paramNum - size;
								// Width of the 2D block is the surplus columns plus the one column
								// the parameter would have had anyway: 5 - 3 + 1 = 3 in the
								// example above. It is always at least 1 because the method was
								// chosen with no more parameters than columns.
								twoDSize = paramNum - size + 1;
								twoDArrayClass = param[i].getComponentType().getComponentType();
							} else {
								scalarArgList.add(new Integer(i));
							}
						}
						k++;
					}
					int[] scalarArg = new int[scalarArgList.size()];
					for (int i=0;i<scalarArgList.size();i++) {
						scalarArg[i] = ((Integer) scalarArgList.get(i)).intValue();
					}
					// SECOND LOOP: READ QUERY AND SAVE PARAMETERS IN ITEMS TEMPORARILY
					Object[] item = new Object[size];
					for (int i=0;i<scalarArg.length;i++) {
						item[scalarArg[i]] = new ArrayList();
					}
					if (twoDArray>=0) {
						// A temporary array of ArrayLists, one per 2D column, is kept until all
						// rows are read and the inner array lengths are known.
						item[twoDArray] = Array.newInstance(arrayListClass==null?(arrayListClass = FuturesHedgingJDBC.loadClass("java.util.ArrayList")):arrayListClass,twoDSize);
						for (int i=twoDSize; --i>=0; ) {
							Array.set(item[twoDArray],i,new ArrayList());
						}
					}
					for (int i=0;i<size;i++) {
						int column = columnID[i];
						if (param[i].isArray()) {
							if (i == twoDArray) {
								// The 2D argument is built column by column: inner list j collects
								// the values of result set column (column + j) across all rows.
								// The final array is therefore [twoDSize][rowCount], not
								// [rowCount][twoDSize].
								for (int j=0;j<twoDSize;j++) {
									((ArrayList) Array.get(item[i],j)).add(getByType(rs,column + j, twoDArrayClass));
								}
							} else {
								((ArrayList) item[i]).add(getByType(rs,column,param[i].getComponentType()));
							}
						} else {
							item[i] = getByType(rs,column,param[i]);
						}
					}
					// Rows after the first only extend array parameters. Scalar parameters keep
					// the values read from the first row.
					while (rs.next()) {
						// done marks whether the 2D block has been read for this row. It starts
						// true when there is no 2D parameter, so only the 1D arrays are filled.
						boolean done = twoDArray<0?true:false;
						for (int i=0;i<scalarArg.length;i++) {
							int j = scalarArg[i];
							int column = columnID[j];
							// The 2D block is read just before the first 1D array that follows it
							// in parameter order. This keeps the reads in ascending column order
							// within the row.
							if (!done && twoDArray<j) {
								for (int ii=0;ii<twoDSize;ii++) {
									((ArrayList) Array.get(item[twoDArray],ii)).add(getByType(rs,columnID[twoDArray]+ii,twoDArrayClass));
								}
								done = true;
							}
							((ArrayList) item[j]).add(getByType(rs,column,param[j].getComponentType()));
						}
						// The 2D parameter comes after every 1D array, or there are none, so its
						// block is read here, once per row.
						if (!done) {
							int column = columnID[twoDArray];
							for (int ii=0;ii<twoDSize;ii++) {
								((ArrayList) Array.get(item[twoDArray],ii)).add(getByType(rs,column+ii,twoDArrayClass));
							}
							done = true;
						}
					}

					// CREATE A SUITABLE OUTPUT ARRAY
					for (int i=0;i<scalarArg.length;i++) {
						int j = scalarArg[i];
						ArrayList temp = (ArrayList) item[j];
						// Lists are converted into arrays of the declared component type.
						// Array.set unwraps Number and Boolean wrappers into primitive slots, so
						// getByType must return a wrapper that matches the component type.
						Object temp2 = Array.newInstance(param[j].getComponentType(),temp.size());
						for (int q=temp.size();--q>=0; ) Array.set(temp2,q,temp.get(q));
						item[j] = temp2;
					}
					if (twoDArray>=0) {
						// The outer array uses the parameter's component type, for example
						// double[], so it can be passed where double[][] is declared.
						Object temp2 = Array.newInstance(param[twoDArray].getComponentType(),twoDSize);
						for (int ii=0;ii<twoDSize;ii++) {
							ArrayList temp = (ArrayList) Array.get(item[twoDArray],ii);
							Object temp3 = Array.newInstance(param[twoDArray].getComponentType().getComponentType(),temp.size());
							for (int q=temp.size();--q>=0; ) Array.set(temp3,q,temp.get(q));
							Array.set(temp2,ii,temp3);
						}
						item[twoDArray] = temp2;
					}

					// NOW MAKE THE ACTUAL CALL
					try {
						// item holds exactly one entry per declared parameter in declaration
						// order, as Method.invoke requires.
						retVal = m.invoke(instance,item);
					} catch(Exception ex) {
						throw new FuturesHedgingJDBCException("Method " + methodName + " threw the following exception: " + ex.toString());
					}
				} else {
					// An empty result set is an error here, since scalar arguments are taken from
					// the first row.
					throw new FuturesHedgingJDBCException("The select statement didn't return any entries.");
				}
			} else {
				throw new FuturesHedgingJDBCException("Method " + methodName + " of " + paramNum + " or less than " + paramNum + " parameters could not be found.");
			}
			return retVal;
		} finally {
			// Either object may still be null if createStatement or executeQuery failed, so each
			// close sits in its own try.
			try {s.close();} catch (Exception e){}
			try {rs.close();} catch (Exception e){}
		}
	}

	/**
	 * Calls a method once, based upon the rows returned by a SQL select query, and inserts the result into the database.
	 * Scalar parameters are taken from the first row, array parameters are filled from all rows.
	 * @param methodName Name of the method to be called
	 * @param selectQuery The query that returns the information to supply to the method
	 * @param insertQuery The query with the respective insert, update or reference query stored in the database
	 * @see #call(String methodName, String selectQuery)
	 * @see #call(String methodName, String selectQuery, String insertQuery)
	 * @see #call(String methodName, String selectQuery, String insertQuery, int[][] conversion)
	 * @see #call(String methodName, Object[] args, String updateQuery)
	 */
	public void oneSelect(java.lang.String methodName, java.lang.String selectQuery, java.lang.String insertQuery)
	throws SQLException, FuturesHedgingJDBCException {
		Statement s = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			Object retVal = null;
			s = inputConnection.createStatement();
			rs = s.executeQuery(selectQuery);
			int paramNum = rs.getMetaData().getColumnCount(); // Number of parameters = number of columns

			// Search for a method with enough parameters and of the correct name
			int methodIndex = -1;
			methodSearch:
				for (int i=sortedMethods.length;--i>=0;) {
					if (sortedMethods[i].getName().equals(methodName)) {
						if (sortedMethods[i].getParameterTypes().length <= paramNum) {
							// Prefer a method with exactly one two-dimensional array parameter
							Class[] meth = sortedMethods[i].getParameterTypes();
							boolean arrayPresent = false;
							for (int m=0;m<meth.length;m++) {
								if (meth[m].isArray()) {
									if (meth[m].getComponentType().isArray()) {
										if (!meth[m].getComponentType().getComponentType().isArray()) {
											if (!arrayPresent) {
												arrayPresent = true;
												continue;
											} else {
												arrayPresent = false;
												continue methodSearch;
											}
										}
									}
								}
							}
							methodIndex = i;
							if (arrayPresent) {
								break methodSearch;
							}
						}
					}
				}
			if (methodIndex < 0) {
				for (int i=0;i<sortedMethods.length;i++) {
					if (sortedMethods[i].getName().equals(methodName)) {
						if (sortedMethods[i].getParameterTypes().length <= paramNum) {
							methodIndex = i;
							break;
						}
					}
				}
			}
			if (methodIndex>=0) {
				// Prepared on the output connection, which is the input connection itself in
				// single-connection mode.
				ps = outputConnection.prepareStatement(insertQuery);
				int psColumnNumber;
				try {
					psColumnNumber = ps.getParameterMetaData().getParameterCount();
				} catch (Exception ex) {
					// Output driver doesn't return prepared statement metadata; count the '?' placeholders instead
					StringTokenizer stk = new StringTokenizer(" " + insertQuery + " ", "?", true);
					// This counting applies only when the driver cannot describe the statement.
					psColumnNumber = stk.countTokens() / 2;
				}
				Method m = sortedMethods[methodIndex]; // Use the detected method
				Class[] param = m.getParameterTypes(); // Retrieve argument class types
				int size = param.length; // Number of arguments
				if (rs.next()) { // At least one row returned
					ArrayList scalarArgList;
					int twoDArray = -1;
					int twoDSize = -1;
					int k = 0;
					Class twoDArrayClass = null;
					int[] columnID = new int[size];
					scalarArgList = new ArrayList(); // Keeps track of which parameters are one-dimensional arrays
					// FIRST LOOP. USED TO DETECT PARAMETER TYPES AND THROW EXCEPTIONS
					for (int i=0;i<size;i++) {
						columnID[i]=k+1;
						if (param[i].isArray()) {
							if (param[i].getComponentType().isArray()) {
								if (param[i].getComponentType().getComponentType().isArray()) throw new FuturesHedgingJDBCException("Parameter no. " + (i+1) + " is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
								if (twoDArray>=0) throw new FuturesHedgingJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. " + (twoDArray+1) + " and " + (i+1) + " are both two-dimensional arrays.");
								twoDArray = i;
								k = k + paramNum - size;
								twoDSize = paramNum - size + 1;
								twoDArrayClass = param[i].getComponentType().getComponentType();
							} else {
								scalarArgList.add(new Integer(i));
							}
						}
						k++;
					}
					int[] scalarArg = new int[scalarArgList.size()];
					for (int i=0;i<scalarArgList.size();i++) {
						scalarArg[i] = ((Integer) scalarArgList.get(i)).intValue();
					}
					// SECOND LOOP: READ QUERY AND SAVE PARAMETERS IN ITEMS TEMPORARILY
					Object[] item = new Object[size];
					for (int i=0;i<scalarArg.length;i++) {
						item[scalarArg[i]] = new ArrayList();
					}
					if (twoDArray>=0) {
						item[twoDArray] = Array.newInstance(arrayListClass==null?(arrayListClass = FuturesHedgingJDBC.loadClass("java.util.ArrayList")):arrayListClass,twoDSize);
						for (int i=twoDSize; --i>=0; ) {
							Array.set(item[twoDArray],i,new ArrayList());
						}
					}
					for (int i=0;i<size;i++) {
						int column = columnID[i];
						if (param[i].isArray()) {
							if (i == twoDArray) {
								for (int j=0;j<twoDSize;j++) {
									((ArrayList) Array.get(item[i],j)).add(getByType(rs,column + j, twoDArrayClass));
								}
							} else {
								((ArrayList) item[i]).add(getByType(rs,column,param[i].getComponentType()));
							}
						} else {
							item[i] = getByType(rs,column,param[i]);
						}
					}
					while (rs.next()) {
						boolean done = twoDArray<0?true:false;
						for (int i=0;i<scalarArg.length;i++) {
							int j = scalarArg[i];
							int column = columnID[j];
							if (!done && twoDArray<j) {
								for (int ii=0;ii<twoDSize;ii++) {
									((ArrayList) Array.get(item[twoDArray],ii)).add(getByType(rs,columnID[twoDArray]+ii,twoDArrayClass));
								}
								done = true;
							}
							((ArrayList) item[j]).add(getByType(rs,column,param[j].getComponentType()));
						}
						if (!done) {
							int column = columnID[twoDArray];
							for (int ii=0;ii<twoDSize;ii++) {
								((ArrayList) Array.get(item[twoDArray],ii)).add(getByType(rs,column+ii,twoDArrayClass));
							}
							done = true;
						}
					}

					// CREATE A SUITABLE OUTPUT ARRAY
					for (int i=0;i<scalarArg.length;i++) {
						int j = scalarArg[i];
						ArrayList temp = (ArrayList) item[j];
						Object temp2 = Array.newInstance(param[j].getComponentType(),temp.size());
						for (int q=temp.size();--q>=0; ) Array.set(temp2,q,temp.get(q));
						item[j] = temp2;
					}
					if (twoDArray>=0) {
						Object temp2 = Array.newInstance(param[twoDArray].getComponentType(),twoDSize);
						for (int ii=0;ii<twoDSize;ii++) {
							ArrayList temp = (ArrayList) Array.get(item[twoDArray],ii);
							Object temp3 = Array.newInstance(param[twoDArray].getComponentType().getComponentType(),temp.size());
							for (int q=temp.size();--q>=0; ) Array.set(temp3,q,temp.get(q));
							Array.set(temp2,ii,temp3);
						}
						item[twoDArray] = temp2;
					}

					// NOW MAKE THE ACTUAL CALL
					try {
						retVal = m.invoke(instance,item);
					} catch(Exception ex) {
						throw new FuturesHedgingJDBCException("Method " + methodName + " threw the following exception: " + ex.toString());
					}
					// One result gives exactly one batch entry, so the batch below runs a single
					// statement.
					setOutputQueryParameters(ps,psColumnNumber,retVal);
					ps.executeBatch();
					ps.close();
				} else {
					throw new FuturesHedgingJDBCException("The select statement didn't return any entries.");
				}
			} else {
				throw new FuturesHedgingJDBCException("Method " + methodName + " of " + paramNum + " or less than " + paramNum + " parameters could not be found.");
			}
		} finally {
			try {s.close();} catch (Exception e){}
			try {ps.close();} catch (Exception e){}
			try {rs.close();} catch (Exception e){}
		}
	}


	/**
	 * Calls a method for each row returned by a SQL select query, for parameters in corresponding order, and inserts the result into the database
	 * @param methodName Name of the method to be called
	 * @param selectQuery The query that returns the information to supply to the method
	 * @param insertQuery The query with the respective insert, update or reference query stored in the database
	 * @see #call(String methodName, String selectQuery)
	 * @see #oneSelect(String methodName, String selectQuery, String insertQuery)
	 * @see #call(String methodName, String selectQuery, String insertQuery, int[][] conversion)
	 * @see #call(String methodName, Object[] args, String updateQuery)
	 *
	 * @throws SQLException
	 */
	public void call(String methodName, java.lang.String selectQuery, java.lang.String insertQuery)
	throws SQLException, FuturesHedgingJDBCException {
		Statement s = inputConnection.createStatement();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
		rs = s.executeQuery(selectQuery);
		int paramNum = rs.getMetaData().getColumnCount(); // Number of parameters = number of columns

		// Search for a method with enough parameters and of the correct name
		int methodIndex = -1;
		// Forward scan over the descending sort picks the overload with the most parameters that
		// does not exceed the column count. Surplus columns beyond the method's parameters are
		// ignored.
		for (int i=0;i<sortedMethods.length;i++) {
			if (sortedMethods[i].getName().equals(methodName)) {
				if (sortedMethods[i].getParameterTypes().length <= paramNum) {
					methodIndex = i;
					break;
				}
			}
		}
		if (methodIndex!=-1) {
			ps = outputConnection.prepareStatement(insertQuery);
			int psColumnNumber;
			try {
				psColumnNumber = ps.getParameterMetaData().getParameterCount();
			} catch (Exception ex) {
				// Output driver doesn't return prepared statement metadata; count the '?' placeholders instead
				StringTokenizer stk = new StringTokenizer(" " + insertQuery + " ", "?", true);
				psColumnNumber = stk.countTokens() / 2;
			}
			Method m = sortedMethods[methodIndex]; // Use the detected method
			Class[] param = m.getParameterTypes(); // Retrieve argument class types
			int size = param.length; // Number of arguments
			while (rs.next()) { // For each returned row
				Object[] o = new Object[size]; // New array of parameters
				Object output = null; // The object that will hold the result of the methods
				for (int i=0;i<size;i++) {
					// Column i+1 feeds parameter i, so the select list must follow the parameter
					// order.
					o[i] = getByType(rs,i+1,param[i]);
				}
				// NOW MAKE THE ACTUAL CALL
				try {
					output = m.invoke(instance,o);
				} catch(Exception ex) {
					throw new FuturesHedgingJDBCException("Method " + methodName + " failed while invoking row " + rs.getRow() + ". Nested exception is " + ex.toString());
				}
				// Each row adds one batch entry. Nothing is written until executeBatch runs after
				// the last row, so a failing row leaves the whole batch unsent.
				setOutputQueryParameters(ps,psColumnNumber,output);
			}
			s.close();
			ps.executeBatch();
			ps.close();
		} else {
			throw new FuturesHedgingJDBCException("Method " + methodName + " of " + paramNum + " or less than " + paramNum + " parameters could not be found.");
		}
		} finally {
			closeQuietly(rs,s,ps);
		}
	}

	/**
	 * Calls a method for each row returned by a SQL select query and inserts the result into the database.
	 * Each entry of the conversion matrix copies the result set column conversion[i][1] directly into
	 * the output statement parameter conversion[i][0]; the remaining columns and parameters are used
	 * for the method's arguments and result.
	 * @param methodName Name of the method to be called
	 * @param selectQuery The query that returns the information to supply to the method
	 * @param insertQuery The query with the respective insert, update or reference query stored in the database
	 * @param conversion Pairs of (output parameter index, result set column index), both 1-based
	 * @see #call(String methodName, String selectQuery, String insertQuery)
	 */
	public void call(String methodName, java.lang.String selectQuery, java.lang.String insertQuery, int[][] conversion)
	throws SQLException, FuturesHedgingJDBCException {
		// A null matrix means no columns are copied straight through. This is the plain per-row
		// call.
		if (conversion==null) {
			call(methodName,selectQuery,insertQuery);
			return;
		}
		Statement s = inputConnection.createStatement();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
		rs = s.executeQuery(selectQuery);
		int paramNum = rs.getMetaData().getColumnCount(); // Number of parameters = number of columns

		// Calculate constant parameters from the result set, using the conversion matrix

		Vector v2 = new Vector(); // Hold columns for INs
		// v2 starts with every 0-based column index. Columns named in conversion are then removed,
		// and the rest become method inputs in ascending order.
		for(int i=0;i<paramNum;i++) v2.add(new Integer(i));
		for (int i=0;i<conversion.length;i++) {
			// remove(Object) drops the matching Integer value, not the element at that position. A
			// column listed twice is removed only once, and out-of-range indexes remove nothing.
			v2.remove(new Integer(conversion[i][1]-1));
		}
		int inputParamNum = v2.size();
		int[] inputColumnID = new int[inputParamNum]; // ResultSet column number where each input parameter is located
		// Copy vector data to inputColumnID
		for(int m=0;m<inputParamNum;m++) inputColumnID[m] = ((Integer) v2.get(m)).intValue();

		// Search for a method with enough parameters and of the correct name
		int methodIndex = -1;
		for (int i=0;i<sortedMethods.length;i++) {
			if (sortedMethods[i].getName().equals(methodName)) {
				// Only the columns left after conversion count toward choosing the overload.
				if (sortedMethods[i].getParameterTypes().length <= inputParamNum) {
					methodIndex = i;
					break;
				}
			}
		}
		if (methodIndex!=-1) {
			ps = outputConnection.prepareStatement(insertQuery);
			int psColumnNumber;
			try {
				psColumnNumber = ps.getParameterMetaData().getParameterCount();
			} catch (Exception ex) {
				// Output driver doesn't return prepared statement metadata; count the '?' placeholders instead
				StringTokenizer stk = new StringTokenizer(" " + insertQuery + " ", "?", true);
				psColumnNumber = stk.countTokens() / 2;
			}
			v2 = new Vector(); // Hold columns for OUTs
			// Output parameters that conversion fills directly are excluded in the same way. The
			// rest receive the method result in ascending order.
			for(int i=0;i<psColumnNumber;i++) v2.add(new Integer(i));
			for (int i=0;i<conversion.length;i++) {
				v2.remove(new Integer(conversion[i][0]-1));
			}
			psColumnNumber = v2.size();
			int[] psColumnID = new int[psColumnNumber]; // PreparedStatement column where each parameter is located
			// Copy vector data to psColumnID
			for(int m=0;m<psColumnNumber;m++) psColumnID[m] = ((Integer) v2.get(m)).intValue();

			Method m = sortedMethods[methodIndex]; // Use the detected method
			Class[] param = m.getParameterTypes(); // Retrieve argument class types
			int size = param.length; // Number of arguments
			int outputSize = psColumnNumber;
			while (rs.next()) { // For each returned row
				Object[] o = new Object[size]; // New array of parameters
				Object output = null; // The object that will hold the result of the methods
				for (int i=0;i<size;i++) {
					// inputColumnID is 0-based, so 1 is added for JDBC's 1-based column numbers.
					o[i] = getByType(rs,inputColumnID[i]+1,param[i]);
				}
				// NOW MAKE THE ACTUAL CALL
				try {
					output = m.invoke(instance,o);
				} catch(Exception ex) {
					throw new FuturesHedgingJDBCException("Method " + methodName + " failed while invoking row " + rs.getRow() + ". Nested exception is " + ex.toString());
				}
				// This mirrors setOutputQueryParameters but writes only the parameters not
				// reserved by conversion.
				if (output==null) {
					for (int i=0;i<outputSize;i++) ps.setNull(psColumnID[i]+1,Types.NULL);
				} else if (outputSize>1) {
					Class c = output.getClass();
					if (c.isArray()) {
						// Extra array elements beyond the free parameters are ignored. A shorter
						// array aborts the whole call before any batch runs.
						if (Array.getLength(output)>=outputSize) {
							for (int i=0;i<outputSize;i++) ps.setObject(psColumnID[i]+1,Array.get(output,i));
						} else {
							throw new FuturesHedgingJDBCException("Result of method " + methodName + " incompatible with output query" + " on row " + rs.getRow() + " (array length and number of parameters do not match: " + Array.getLength(output) + "<" + outputSize + ")");
						}
					} else {
						throw new FuturesHedgingJDBCException("Output query has multiple IN values but method " + methodName + " did not return an array" + " on row " + rs.getRow() + "");
					}
				} else if (outputSize==1) {
					ps.setObject(psColumnID[0]+1,output);
				}
				// Copy other values from the ResultSet to input
				for (int i=0;i<conversion.length;i++) {
					// Conversion values are used as given, because both indexes are already
					// 1-based.
					ps.setObject(conversion[i][0],rs.getObject(conversion[i][1]));
				}
				// Both the result values and the copied columns must be set before addBatch, or
				// the entry would go in incomplete.
				ps.addBatch();
			}
			s.close();
			ps.executeBatch();
			ps.close();
		} else {
			throw new FuturesHedgingJDBCException("Method " + methodName + " of " + paramNum + " or less than " + paramNum + " parameters could not be found.");
		}
		} finally {
			closeQuietly(rs,s,ps);
		}
	}

	/**
	 * Calls a method once with the given arguments and writes the result into the database
	 * @param methodName Name of the method to be called
	 * @param args The arguments to supply to the method
	 * @param updateQuery The query with the respective insert, update or reference query stored in the database
	 * @see #call(String methodName, String selectQuery)
	 * @see #call(String methodName, String selectQuery, String insertQuery, int[][] conversion)
	 * @see #oneSelect(String methodName, String selectQuery, String insertQuery)
	 * @see #oneSelect(String methodName, String selectQuery)
	 * @see #call(String methodName, String selectQuery, String insertQuery)
	 *
	 * @throws SQLException
	 */
	public void call(String methodName, Object[] args, String updateQuery)
	throws SQLException, FuturesHedgingJDBCException {
		Object retVal = null;
		// A null argument list is treated as no arguments, so only zero-parameter overloads can
		// match.
		if (args == null) args = new Object[0];
		// Search for a method with enough parameters and of the correct name
		int methodIndex = -1;
		for (int i=0;i<sortedMethods.length;i++) {
			if (sortedMethods[i].getName().equals(methodName)) {
				// Overloads needing more arguments than supplied are skipped. The forward scan
				// then takes the largest one that fits.
				if (sortedMethods[i].getParameterTypes().length <= args.length) {
					methodIndex = i;
					break;
				}
			}
		}
		if (methodIndex != -1) {
			PreparedStatement ps = outputConnection.prepareStatement(updateQuery);
			try {
			int psColumnNumber;
			try {
				psColumnNumber = ps.getParameterMetaData().getParameterCount();
			} catch (Exception ex) {
				// Output driver doesn't return prepared statement metadata; count the '?' placeholders instead
				StringTokenizer stk = new StringTokenizer(" " + updateQuery + " ", "?", true);
				psColumnNumber = stk.countTokens() / 2;
			}
			Method m = sortedMethods[methodIndex]; // Use the detected method
			Class[] param = m.getParameterTypes(); // Retrieve argument class types
			retVal = null;
			Object[] tempArgs = new Object[param.length]; // tempArgs is the arguments that will actually be passed
			for (int i=0;i<param.length;i++) {
				// Only the first param.length arguments are passed. The types must already match,
				// because no conversion happens here.
				tempArgs[i] = args[i]; // args might have more parameters, if so ignore them
			}
			// NOW MAKE THE ACTUAL CALL
			try {
				retVal = m.invoke(instance,tempArgs);
			} catch(Exception ex) {
				throw new FuturesHedgingJDBCException("Method " + methodName + " failed. Nested exception is " + ex.toString());
			}
			setOutputQueryParameters(ps,psColumnNumber,retVal);
			ps.executeBatch();
			ps.close();
			} finally {
				closeQuietly(null,null,ps);
			}
		} else {
			throw new FuturesHedgingJDBCException("Method " + methodName + " of " + args.length + " or less than " + args.length + " parameters could not be found.");
		}
	}

	/**
	 * Calls a method for each row returned by a SQL select query, for parameters in corresponding order, and returns the results in an array
	 * @param methodName Name of the method to be called
	 * @param selectQuery The query that returns the information to supply to the method
	 * @see #call(String methodName, String selectQuery, String insertQuery)
	 * @see #call(String methodName, String selectQuery, String insertQuery, int[][] conversion)
	 * @see #oneSelect(String methodName, String selectQuery, String insertQuery)
	 * @see #oneSelect(String methodName, String selectQuery)
	 * @see #call(String methodName, Object[] args, String updateQuery)
	 *
	 * @throws SQLException
	 */
	public Object[] call(String methodName, java.lang.String selectQuery) throws SQLException, FuturesHedgingJDBCException  {
		Statement s = inputConnection.createStatement();
		ResultSet rs = null;
		try {
		rs = s.executeQuery(selectQuery);
		int paramNum = rs.getMetaData().getColumnCount(); // Number of parameters = number of columns
		// Search for a method with enough parameters and of the correct name
		int methodIndex = -1;
		for (int i=0;i<sortedMethods.length;i++) {
			if (sortedMethods[i].getName().equals(methodName)) {
				if (sortedMethods[i].getParameterTypes().length <= paramNum) {
					methodIndex = i;
					break;
				}
			}
		}
		if (methodIndex != -1) {
			Vector output = new Vector();
			Method m = sortedMethods[methodIndex]; // Use the detected method
			Class[] param = m.getParameterTypes(); // Retrieve argument class types
			int size = param.length; // Number of arguments
			while (rs.next()) { // For each returned row
				Object[] o = new Object[size]; // New array of parameters
				Object retVal = null; // The object that will hold the result of the methods
				for (int i=0;i<size;i++) {
					o[i] = getByType(rs,i+1,param[i]);
				}
				// NOW MAKE THE ACTUAL CALL
				try {
					retVal = m.invoke(instance,o);
				} catch(Exception ex) {
					throw new FuturesHedgingJDBCException("Method " + methodName + " failed while invoking row " + rs.getRow() + ". Nested exception is " + ex.toString());
				}
				// A null result is kept, so the returned array has exactly one entry per row, in
				// row order.
				output.addElement(retVal);
			}
			s.close();
			// Vector.toArray returns an Object[], so no per-element type information is kept.
			return output.toArray();
		} else {
			throw new FuturesHedgingJDBCException("Method " + methodName + " of " + paramNum + " or less than " + paramNum + " parameters could not be found.");
		}
		} finally {
			closeQuietly(rs,s,null);
		}
	}

	/**
	 * Returns only methods declared directly on the FuturesHedging class, sorted by descending
	 * parameter count. Every name lookup in this class depends on this order.
	 */
	private Method[] getSortedMethods() {
		// Retrieve the methods of the class type, ordered by descending number of parameters
		Method[] methodArray = instance.getClass().getDeclaredMethods();
		Arrays.sort(methodArray,new Comparator() {
			public int compare(Object m1, Object m2) {
				// Negated difference gives descending order. Equal counts keep no defined relative
				// order.
				return -((Method) m1).getParameterTypes().length+((Method) m2).getParameterTypes().length;
			}
		} );
		return methodArray;
	}

	private void establishConnections() throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException, ExceptionInInitializerError, SecurityException {
		if (this.separateConnections) {
			Driver dr=null;
			dr = (Driver) Class.forName(inputDriverName).newInstance();
			// Connect to input database
			Properties tempProp;
			// The caller's Properties become defaults rather than being modified. user and
			// password are set on top and override any entries there.
			if (inputInfo!=null) tempProp = new Properties(inputInfo);
			else tempProp = new Properties(System.getProperties());
			if (inputUser!=null) tempProp.setProperty("user",inputUser);
			if (inputPassword!=null) tempProp.setProperty("password",inputPassword);
			this.inputConnection = dr.connect(inputURL,tempProp);
			// Connect to output database
			dr = (Driver) Class.forName(outputDriverName).newInstance();
			if (outputInfo!=null) tempProp = new Properties(outputInfo);
			else tempProp = new Properties(System.getProperties());
			if (outputUser!=null) tempProp.setProperty("user",outputUser);
			if (outputPassword!=null) tempProp.setProperty("password",outputPassword);
			this.outputConnection = dr.connect(outputURL,tempProp);
		} else {
			Driver dr=null;
			dr = (Driver) Class.forName(inputDriverName).newInstance();
			// Connect to input database
			Properties tempProp;
			if (inputInfo!=null) tempProp = new Properties(inputInfo);
			else tempProp = new Properties(System.getProperties());
			if (inputUser!=null) tempProp.setProperty("user",inputUser);
			if (inputPassword!=null) tempProp.setProperty("password",inputPassword);
			inputConnection = dr.connect(inputURL,tempProp);
			// In single mode both fields point at one Connection, so every output statement shares
			// its transaction state with the input reads.
			this.outputConnection = this.inputConnection;
		}
	}

	private Object getByType(java.sql.ResultSet rs,int column,Class type) throws SQLException {
		Object retVal = null;
		// The primitive type and its wrapper are matched alike, because reflected parameter types
		// are primitives while array component lookups may see either. Wrapper classes are loaded
		// once and then cached in the static fields.
		if ((type==byte.class) || (type==(byteClass==null?(byteClass=FuturesHedgingJDBC.loadClass("java.lang.Byte")):byteClass)))
			retVal = new Byte(rs.getByte(column));
		else if ((type==short.class) || (type==(shortClass==null?(shortClass=FuturesHedgingJDBC.loadClass("java.lang.Short")):shortClass)))
			retVal = new Short(rs.getShort(column));
		else if ((type==int.class) || (type==(integerClass==null?(integerClass=FuturesHedgingJDBC.loadClass("java.lang.Integer")):integerClass)))
			retVal = new Integer(rs.getInt(column));
		else if ((type==long.class) || (type==(longClass==null?(longClass=FuturesHedgingJDBC.loadClass("java.lang.Long")):longClass)))
			retVal = new Long(rs.getLong(column));
		else if ((type==float.class) || (type==(floatClass==null?(floatClass=FuturesHedgingJDBC.loadClass("java.lang.Float")):floatClass)))
			retVal = new Float(rs.getFloat(column));
		else if ((type==double.class) || (type==(doubleClass==null?(doubleClass=FuturesHedgingJDBC.loadClass("java.lang.Double")):doubleClass)))
			retVal = new Double(rs.getDouble(column));
		else if ((type==boolean.class) || (type==(booleanClass==null?(booleanClass=FuturesHedgingJDBC.loadClass("java.lang.Boolean")):booleanClass)))
			retVal = new Boolean(rs.getBoolean(column));
		else if ((type==char.class) || (type==(characterClass==null?(characterClass=FuturesHedgingJDBC.loadClass("java.lang.Character")):characterClass))) {
			// Characters are read as integer values
			retVal = new Character((char) rs.getInt(column));
		} else {
			// SQL ARRAY columns are returned as the driver's Java array. Any other type falls back
			// to getObject without conversion.
			if (type.isArray()) {
				java.sql.Array array = rs.getArray(column);
				retVal = array == null ? null : array.getArray();
			} else {
				retVal = rs.getObject(column);
			}
		}
		return retVal;
	}

	/**
	 * Fills the output statement from a method result and always adds exactly one batch entry. A
	 * null result sets every parameter to NULL. With several parameters the result must be an
	 * array at least that long, and extra elements are ignored. A single parameter takes the
	 * object as it is.
	 */
	private void setOutputQueryParameters(PreparedStatement ps,int psColumnNumber, Object output) throws SQLException {
		if (output==null) {
			for (int i=1;i<=psColumnNumber;i++) ps.setNull(i,Types.NULL);
		} else if (psColumnNumber>1) {
			Class c = output.getClass();
			if (c.isArray()) {
				if (Array.getLength(output)>=psColumnNumber) {
					for (int i=0;i<psColumnNumber;i++) ps.setObject(i+1,Array.get(output,i));
				} else {
					throw new FuturesHedgingJDBCException("Array returned by method has fewer elements than the number of parameters in output statement (" + Array.getLength(output) + "<" + psColumnNumber + ")");
				}
			} else {
				throw new FuturesHedgingJDBCException("Output query has multiple parameters but method did not return an array");
			}
		} else if (psColumnNumber==1){
			ps.setObject(1,output);
		}
		ps.addBatch();
	}
	
	private static void closeQuietly(ResultSet rs, Statement s, PreparedStatement ps) {
		try {rs.close();} catch (Exception e) {}
		try {s.close();} catch (Exception e) {}
		try {ps.close();} catch (Exception e) {}
	}

	// Cached class references, loaded on first use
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
	 * Converts the checked lookup failure into an Error, so callers of the class caches need not
	 * declare it.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException _ex) {
			throw new NoClassDefFoundError(_ex.getMessage());
		}
	}
}
