package syvodex.lib.finance.options.jdbc;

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

import syvodex.lib.finance.options.BinaryOptions;

/**
 * A helper class that allows the use of the binary options model with databases
 * 
 * @see syvodex.lib.finance.options.BinaryOptions
 * 
 */
public class BinaryOptionsJDBC {
	private Connection inputConnection;
	private Connection outputConnection;
	private Object instance = null;
	private boolean separateConnections = false;
	private String inputDriverName;
	private String inputURL;
	private String inputUser;
	private String inputPassword;
	private Properties inputInfo;
	private String outputDriverName;
	private String outputURL;
	private String outputUser;
	private String outputPassword;
	private Properties outputInfo;
	private Method[] sortedMethods = null; //The methods sorted by decreasing
											// number of parameters
	/**
	 * The constructor for the BinaryOptionsJDBC class. It uses the given
	 * connection information to externally access input data. It only reads
	 * Connection data when this method is called, therefore it uses the same
	 * connection for later calls to methods of the internal instance of class
	 * BinaryOptions.
	 * 
	 * @param inputDriverName
	 *                    the final name of the class of the JDBC driver for the
	 *                    input source
	 * @param inputURL
	 *                    the URL of the database from where input data will be
	 *                    read
	 * @param inputUser
	 *                    the user name for database access
	 * @param inputPassword
	 *                    the user password for database access
	 * @exception BinaryOptionsJDBCException
	 *                                if any exception was thrown while trying
	 *                                to establish connections or an internal
	 *                                calculation error with the BinaryOptions
	 *                                class occurred
	 * @exception SQLException
	 *                                if a SQL error occurred while trying to
	 *                                establish a connection
	 */
	public BinaryOptionsJDBC(String inputDriverName, String inputURL,
			String inputUser, String inputPassword, Properties inputInfo)
			throws SQLException, BinaryOptionsJDBCException {
		// Any failure inside this try closes the input connection before rethrowing. If the
		// connection was never opened, closing it throws a NullPointerException, which is
		// swallowed.
		try {
			this.inputDriverName = inputDriverName;
			this.inputURL = inputURL;
			this.inputUser = inputUser;
			this.inputPassword = inputPassword;
			this.inputInfo = inputInfo;
			establishConnections();
			instance = new BinaryOptions();
			sortedMethods = getSortedMethods();
		} catch (ClassNotFoundException cnfe) {
			try {
				inputConnection.close();
				inputConnection = null;
			} catch (Exception e) {
			}
			throw new BinaryOptionsJDBCException(
					"Could not find driver. Nested exception is: "
							+ cnfe.toString());
		} catch (InstantiationException ie) {
			try {
				inputConnection.close();
				inputConnection = null;
			} catch (Exception e) {
			}
			throw new BinaryOptionsJDBCException(
					"Instantiation Exception occured while initializing the "
							+ "driver. Driver doesn't implement zero-arg "
							+ "constructor? Nested exception is: "
							+ ie.toString());
		} catch (Throwable t) {
			try {
				inputConnection.close();
				inputConnection = null;
			} catch (Exception e) {
			}
			throw new BinaryOptionsJDBCException(
					"Error or exception caught while establishing JDBC "
							+ "connections with the BinaryOptions class. "
							+ "Nested exception is: " + t.toString());
		}
		// Input and output share one connection here, as establishConnections also arranges.
		// Because of this, close() closes the same object twice, and the second failure is
		// ignored.
		outputConnection = inputConnection;
	}

	/**
	 * The constructor for the BinaryOptionsJDBC class. It uses the given
	 * connection information to externally access and save input or output data
	 * respectively. It only reads Connection data when this method is called,
	 * therefore it uses the same connection for later calls to methods of the
	 * internal instance of class BinaryOptions.
	 * 
	 * @param inputDriverName
	 *                    the final name of the class of the JDBC driver for the
	 *                    input source
	 * @param inputURL
	 *                    the URL of the database from where input data will be
	 *                    read
	 * @param inputUser
	 *                    the user name for database access
	 * @param inputPassword
	 *                    the user password for database access
	 * @param outputDriverName
	 *                    the final name of the class of the JDBC driver for the
	 *                    output source
	 * @param outputURL
	 *                    the URL of the database to where output data will be
	 *                    written
	 * @param outputUser
	 *                    the user name for database access
	 * @param outputPassword
	 *                    the user password for database access
	 * @exception BinaryOptionsJDBCException
	 *                                if any exception was thrown while trying
	 *                                to establish connections or an internal
	 *                                calculation error with the BinaryOptions
	 *                                class occurred
	 * @exception SQLException
	 *                                if a SQL error occurred while trying to
	 *                                establish a connection
	 */
	public BinaryOptionsJDBC(String inputDriverName, String inputURL,
			String inputUser, String inputPassword, Properties inputInfo,
			String outputDriverName, String outputURL, String outputUser,
			String outputPassword, Properties outputInfo)
			throws BinaryOptionsJDBCException, SQLException {
		try {
			// Must be set before establishConnections, which opens a second connection only when
			// this flag is true.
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
			establishConnections();
			instance = new BinaryOptions();
			sortedMethods = getSortedMethods();
		} catch (ClassNotFoundException cnfe) {
			try {
				inputConnection.close();
				inputConnection = null;
			} catch (Exception e) {
			}
			throw new BinaryOptionsJDBCException(
					"Could not find driver. Nested exception is: "
							+ cnfe.toString());
		} catch (InstantiationException ie) {
			try {
				inputConnection.close();
				inputConnection = null;
			} catch (Exception e) {
			}
			throw new BinaryOptionsJDBCException(
					"Instantiation Exception occured while initializing the "
							+ "driver. Driver doesn't implement zero-arg "
							+ "constructor? Nested exception is: "
							+ ie.toString());
		} catch (Throwable t) {
			try {
				inputConnection.close();
				inputConnection = null;
			} catch (Exception e) {
			}
			// The output connection exists only when both connections were opened, so an earlier
			// failure leaves it null and this close is skipped silently.
			try {
				outputConnection.close();
				outputConnection = null;
			} catch (Exception e) {
			}
			throw new BinaryOptionsJDBCException(
					"Error or exception caught while establishing JDBC "
							+ "connections with the BinaryOptions class. "
							+ "Nested exception is: " + t.toString());
		}
	}

	/**
	 * Method to get the instance of the BinaryOptions class that this
	 * BinaryOptionsJDBC instance is using. You can use this instance directly
	 * to call methods that are not declared to throw any exception. If you use
	 * it to call methods that throw exceptions, you must handle them directly
	 * as well.
	 * 
	 * @return the internal BinaryOptions instance
	 */
	public BinaryOptions instance() {
		// Returns the same object that every call on this helper invokes. After close() it returns
		// null.
		return (BinaryOptions) instance;
	}

	/**
	 * Closes the connections to the database
	 */
	public void close() {
		// Exceptions are ignored so that a failure closing the input connection does not stop the
		// output connection from being closed.
		try {
			inputConnection.close();
		} catch (Exception e) {
		}
		try {
			outputConnection.close();
		} catch (Exception e) {
		}
		// After this, reflective calls receive a null target, and Method.invoke rejects a null
		// target for instance methods.
		instance = null;
	}

	/**
	 * Executes a single select statement and invokes, once, the method of the
	 * BinaryOptions class with the given name, using all the rows of the
	 * ResultSet as arguments. The method is chosen among those whose number of
	 * parameters is equal to or less than the number of columns on the
	 * ResultSet, preferring one with a single two-dimensional array parameter.
	 * The result of the calling to the method will be returned by the method.
	 * <p>
	 * This method allows the use of arrays of one dimension and two dimensions
	 * as arguments on the BinaryOptions class methods. Each row adds one
	 * element to every one-dimensional array argument; a two-dimensional array
	 * argument takes as many consecutive columns as the ResultSet has in excess
	 * of the method's parameters, plus one, and each of those columns becomes
	 * one of its inner arrays. Single-valued arguments are taken from the first
	 * row. Values are read with the ResultSet getter matching the parameter
	 * type (getByte(), getShort(), getInt(), getLong(), getFloat(),
	 * getDouble(), getBoolean(), getInt() for char, getArray() for other
	 * arrays and getObject() for anything else).
	 * <p>
	 * Only one two-dimensional array is allowed on each method. This example
	 * shows how the columns are grouped following the rules above:
	 * <p>
	 * <code>expMul(int[] i, double[][] d, int j, float k)</code>
	 * <p>
	 * The ResultSet this method will take to be valid for this method looks
	 * like this:
	 * 
	 * <table border="1">
	 * <tr>
	 * <th>i1</th>
	 * <th>d11</th>
	 * <th>d12</th>
	 * <th>j</th>
	 * <th>k</th>
	 * </tr>
	 * <tr>
	 * <th>i2</th>
	 * <th>d21</th>
	 * <th>d22</th>
	 * <th>j</th>
	 * <th>k</th>
	 * </tr>
	 * <tr>
	 * <th>i3</th>
	 * <th>d31</th>
	 * <th>d32</th>
	 * <th>j</th>
	 * <th>k</th>
	 * </tr>
	 * <tr>
	 * <th>i4</th>
	 * <th>d41</th>
	 * <th>d42</th>
	 * <th>j</th>
	 * <th>k</th>
	 * </tr>
	 * <tr>
	 * <th>...</th>
	 * <th>...</th>
	 * <th>...</th>
	 * <th>...</th>
	 * <th>...</th>
	 * </tr>
	 * <tr>
	 * <th>i<i>n</i></th>
	 * <th>d<i>n</i>1</th>
	 * <th>d<i>n</i>2</th>
	 * <th>j</th>
	 * <th>k</th>
	 * </tr>
	 * </table>
	 * 
	 * @param methodName
	 *                    the name of the method to invoke
	 * @param query
	 *                    the select statement to extract data
	 * @exception SQLException
	 *                                if an SQL exception occurs
	 * @exception BinaryOptionsJDBCException
	 *                                if any other exception occurs or if no
	 *                                adequate method could be found for the
	 *                                provided data
	 * @return the result of the method specified
	 */
	public Object oneSelect(String methodName, String query)
			throws SQLException, BinaryOptionsJDBCException {
		Statement statement = null;
		ResultSet rs = null;
		try {
			ArrayList columnValues = null;
			statement = inputConnection.createStatement();
			rs = statement.executeQuery(query);
			int columnCount = rs.getMetaData().getColumnCount();
			int i;
			int methodIndex = -1;
			Class[] params;
			// This loop looks, starting from the methods with the fewest
			// parameters, for a method of the BinaryOptions class that matches
			// the specified method name and whose parameter count is equal to
			// or less than the number of columns returned by the query. A
			// method with exactly one two-dimensional array parameter is taken
			// at once; otherwise the last candidate examined is kept.
			search: for (i = sortedMethods.length; --i >= 0;) {
				if (!sortedMethods[i].getName().equals(methodName))
					continue;
				// Every method after this one in the backward walk has at least as many
				// parameters, so once one has too many for the columns, none of the remaining ones
				// can fit.
				if (sortedMethods[i].getParameterTypes().length > columnCount)
					break;
				params = sortedMethods[i].getParameterTypes();
				boolean single2dArray = false;
				int j;
				// Counts the two-dimensional array parameters. A second one makes the method unusable,
				// so it is skipped and an earlier usable candidate is kept.
				for (j = 0; j < params.length; j++)
					if (params[j].isArray()
							&& params[j].getComponentType().isArray()
							&& !params[j].getComponentType().getComponentType()
									.isArray()) {
						if (single2dArray) {
							single2dArray = false;
							continue search;
						}
						single2dArray = true;
					}
				// Candidates are visited in order of increasing parameter count, so when no
				// single-2D-array method is found, the one kept is the last usable candidate reached.
				methodIndex = i;
				if (single2dArray)
					break;
			}
			// The first loop already visits every method whose name matches and whose count fits,
			// so this search only repeats that check from the other end of the array.
			if (methodIndex < 0) {
				// Last hope, take the first method with a matching name and a
				// suitable number of parameters
				for (i = 0; i < sortedMethods.length; i++)
					if (sortedMethods[i].getName().equals(methodName))
						if (sortedMethods[i].getParameterTypes().length <= columnCount) {
							methodIndex = i;
							break;
						}
			}
			if (methodIndex >= 0) {
				Method m = sortedMethods[methodIndex];
				Class[] p = m.getParameterTypes();
				int numberOfParameters = p.length;
				// Moves to the first row. Single-valued arguments are read from this row only;
				// values in the same columns of later rows are never read.
				if (rs.next()) { // Only if it has at least one row
					// The index of the two-dimensional array parameter. -1
					// means there's none.
					int indexOf2dArray = -1;
					// The length of the doubly dimensioned array
					int indexOf2dArrayLength = -1;
					// The element type of the doubly dimensioned array
					Class endArrayType = null;
					int[] startingColumnOfParameter = new int[numberOfParameters];
					// Holds the parameter indices of all one-dimensional arrays, in increasing
					// order.
					ArrayList oneDimensionFields = new ArrayList(); // Used to
					// keep track
					// of the
					// indices of
					// all the
					// 1-dimensional
					// array
					// fields.
					int column;
					for (i = 0, column = 0; i < numberOfParameters; i++, column++) {
						// ResultSet columns are numbered from one, while parameter indices start
						// at zero.
						startingColumnOfParameter[i] = column + 1;
						if (p[i].isArray())
							if (p[i].getComponentType().isArray()) {
								if (p[i].getComponentType().getComponentType()
										.isArray())
									throw new BinaryOptionsJDBCException(
											"Parameter no. "
													+ (i + 1)
													+ " is an array of three or more "
													+ "dimensions. This method will only work for "
													+ "methods with up to two-dimension array "
													+ "parameters.");
								else if (indexOf2dArray < 0) {
									indexOf2dArray = i;
									// The number of parameters must be less or
									// equal
									// to
									// the number of fields so we can always
									// calculate
									// how many we'll skip.
									column += columnCount - numberOfParameters;
									// Columns left over after one column per parameter, plus the
									// 2D parameter's own column. With 5 columns and 4 parameters
									// this gives 2 inner arrays, read from columns 2 and 3.
									indexOf2dArrayLength = columnCount
											- numberOfParameters + 1;
									endArrayType = p[i].getComponentType()
											.getComponentType();
								} else
									throw new BinaryOptionsJDBCException(
											"This method cannot handle methods with more "
													+ "than one two-dimensional array parameters. "
													+ "Parameters no. "
													+ (indexOf2dArray + 1)
													+ " and "
													+ (i + 1)
													+ " are both two-dimensional arrays.");
							} else
								oneDimensionFields.add(new Integer(i));
					}
					// Now create the Object[] that is going to be used as
					// argument for the method and an ArrayList for each OBJECT
					// parameter that will be part of a 1-dimensional array. First we
					// transform the ArrayList that is holding the field numbers
					// to an int array.
					int[] oneDimensionFieldsInt = new int[oneDimensionFields
							.size()];
					for (i = 0; i < oneDimensionFields.size(); i++)
						oneDimensionFieldsInt[i] = ((Integer) oneDimensionFields
								.get(i)).intValue();
					Object[] parameters = new Object[numberOfParameters];
					for (i = 0; i < oneDimensionFieldsInt.length; i++)
						parameters[oneDimensionFieldsInt[i]] = new ArrayList();
					// Now create the ArrayList for the two-dimensional array in
					// case there is one.
					if (indexOf2dArray >= 0) {
						// A temporary ArrayList[] holds one growing list per inner array. The row
						// count is unknown until the ResultSet is exhausted.
						Object al = Array.newInstance(arrayListClass == null ? (arrayListClass = classForName("java.util.ArrayList"))
								: arrayListClass, indexOf2dArrayLength);
						for (i = indexOf2dArrayLength; --i >= 0;)
							Array.set(al, i, new ArrayList());
						parameters[indexOf2dArray] = al;
					}
					// Fill in the ArrayLists with the first row's contents.
					for (i = 0; i < numberOfParameters; i++) {
						int startPosition = startingColumnOfParameter[i];
						if (p[i].isArray())
							if (i == indexOf2dArray) {
								for (int k = 0; k < indexOf2dArrayLength; k++) {
									columnValues = (ArrayList) Array.get(
											parameters[i], k);
									columnValues.add(getByType(rs, startPosition
											+ k, endArrayType));
								}
							} else {
								columnValues = (ArrayList) parameters[i];
								columnValues.add(getByType(rs, startPosition,
										p[i].getComponentType()));
							}
						else
							parameters[i] = getByType(rs, startPosition, p[i]);
					}
					// Fill the ArrayLists with the remaining rows' contents.
					while (rs.next()) {
						// If there's no two-dimensional array among the
						// arguments to the method, it's treated as already
						// done.
						boolean done2dArray = indexOf2dArray < 0;
						for (i = 0; i < oneDimensionFieldsInt.length; i++) {
							int currentField = oneDimensionFieldsInt[i];
							int startPosition = startingColumnOfParameter[currentField];
							if (!done2dArray) {
								// Insert the values of the 2dim array first
								// if the current 1dim is after the 2dim array
								if (indexOf2dArray < currentField) {
									for (int j = 0; j < indexOf2dArrayLength; j++) {
										columnValues = (ArrayList) Array.get(
												parameters[indexOf2dArray], j);
										columnValues
												.add(getByType(rs,
														startingColumnOfParameter[indexOf2dArray] + j,
														endArrayType));
									}
									done2dArray = true;
								}
							}
							columnValues = (ArrayList) parameters[currentField];
							columnValues
									.add(getByType(rs, startPosition, p[currentField]
											.getComponentType()));
						}
						// If it hasn't done this yet because all the 1dim
						// arrays were before the 2dim array, do it now.
						if (!done2dArray) {
							int startPosition = startingColumnOfParameter[indexOf2dArray];
							for (int j = 0; j < indexOf2dArrayLength; j++) {
								columnValues = (ArrayList) Array.get(
										parameters[indexOf2dArray], j);
								columnValues.add(getByType(rs, startPosition
										+ j, endArrayType));
							}
							done2dArray = true;
						}
					}
					// INVOKE THE METHOD
					// Translate the ArrayLists to Arrays
					for (i = 0; i < oneDimensionFieldsInt.length; i++) {
						int currentField = oneDimensionFieldsInt[i];
						columnValues = (ArrayList) parameters[currentField];
						// Array.newInstance with a primitive component type builds a primitive
						// array. Array.set then unwraps each boxed value that getByType produced.
						Object a = Array.newInstance(p[currentField]
								.getComponentType(), columnValues.size());
						for (int j = columnValues.size(); --j >= 0;)
							Array.set(a, j, columnValues.get(j));
						parameters[currentField] = a;
					}
					if (indexOf2dArray >= 0) {
						// The outer array has the parameter's own component type, for example
						// double[] for double[][]. Each inner array gets the row count.
						Object a = Array.newInstance(p[indexOf2dArray]
								.getComponentType(), indexOf2dArrayLength);
						for (i = 0; i < indexOf2dArrayLength; i++) {
							columnValues = (ArrayList) Array.get(
									parameters[indexOf2dArray], i);
							Object a2 = Array.newInstance(p[indexOf2dArray]
									.getComponentType().getComponentType(),
									columnValues.size());
							for (int j = columnValues.size(); --j >= 0;)
								Array.set(a2, j, columnValues.get(j));
							Array.set(a, i, a2);
						}
						parameters[indexOf2dArray] = a;
					}
					columnValues = null;
					Object result = null;
					try {
						// Method.invoke unwraps boxed values for primitive parameters. Any
						// failure, including an exception thrown by the method itself, is rethrown
						// as BinaryOptionsJDBCException carrying only its text.
						result = m.invoke(instance, parameters);
					} catch (Exception e) {
						throw new BinaryOptionsJDBCException("Method "
								+ methodName + " threw the following exception: "
								+ e.toString());
					}
					return result;
				} else
					throw new BinaryOptionsJDBCException(
							"The select statement didn't return any entries.");
			} else
				throw new BinaryOptionsJDBCException("Method " + methodName
						+ " of " + columnCount + " or less than " + columnCount
						+ " parameters could not be found.");
		} finally {
			// If statement or rs is still null because an earlier step failed, the resulting
			// exception is swallowed here, so the original exception propagates.
			try {
				statement.close();
				statement = null;
			} catch (Exception e) {
			}
			try {
				rs.close();
				rs = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Executes a single select statement calling a method according to the
	 * method name and number of parameters and saving the result to the output
	 * statement. The only difference between this method and the other version
	 * of oneSelect is that the result is saved through the output query
	 * instead of being returned.
	 * 
	 * @param methodName
	 *                    the name of the method to invoke
	 * @param query
	 *                    the select statement to extract data
	 * @param outputQuery
	 *                    the query that will be executed once with the result
	 *                    of the method
	 * @exception SQLException
	 *                                if an SQL exception occurs
	 * @exception BinaryOptionsJDBCException
	 *                                if any other exception occurs or if an
	 *                                adequate method could not be found for the
	 *                                data provided by ResultSet
	 * @see syvodex.lib.finance.options.jdbc.BinaryOptionsJDBC#oneSelect(
	 *      java.lang.String, java.lang.String)
	 */
	public void oneSelect(String methodName, String query, String outputQuery)
			throws SQLException, BinaryOptionsJDBCException {
		Statement statement = null;
		ResultSet rs = null;
		PreparedStatement outputStatement = null;
		try {
			ArrayList columnValues = null;
			statement = inputConnection.createStatement();
			rs = statement.executeQuery(query);
			int columnCount = rs.getMetaData().getColumnCount();
			int i;
			int methodIndex = -1;
			Class[] params;
			// This loop looks, starting from the methods with the fewest
			// parameters, for a method of the BinaryOptions class that matches
			// the specified method name and whose parameter count is equal to
			// or less than the number of columns returned by the query. A
			// method with exactly one two-dimensional array parameter is taken
			// at once; otherwise the last candidate examined is kept.
			search: for (i = sortedMethods.length; --i >= 0;) {
				if (!sortedMethods[i].getName().equals(methodName))
					continue;
				// Later methods in the backward walk have at least as many parameters, so the
				// search can end here.
				if (sortedMethods[i].getParameterTypes().length > columnCount)
					break;
				params = sortedMethods[i].getParameterTypes();
				boolean single2dArray = false;
				int j;
				for (j = 0; j < params.length; j++)
					if (params[j].isArray()
							&& params[j].getComponentType().isArray()
							&& !params[j].getComponentType().getComponentType()
									.isArray()) {
						if (single2dArray) {
							single2dArray = false;
							continue search;
						}
						single2dArray = true;
					}
				methodIndex = i;
				if (single2dArray)
					break;
			}
			if (methodIndex < 0) {
				// Last hope, take the first method with a matching name and a
				// suitable number of parameters
				for (i = 0; i < sortedMethods.length; i++)
					if (sortedMethods[i].getName().equals(methodName))
						if (sortedMethods[i].getParameterTypes().length <= columnCount) {
							methodIndex = i;
							break;
						}
			}
			if (methodIndex >= 0) {
				outputStatement = outputConnection
						.prepareStatement(outputQuery);
				int outputColumnCount = 0;
				// Some drivers cannot report parameter metadata before execution; this falls back
				// to counting placeholders in the text.
				try {
					// This reads the parameter count of the statement's parameter metadata. A driver
					// that cannot report it throws, which leads to the fallback below.
					outputColumnCount = outputStatement.getParameterMetaData()
							.getParameterCount();
				} catch (Exception e) {
					// The query is padded with spaces so every '?' lies between two text tokens.
					// With n placeholders separated by other characters there are 2n + 1 tokens,
					// and halving gives n. For example, " a ? b ? c " gives 5 tokens, and 5 / 2 =
					// 2.
					outputColumnCount = new StringTokenizer(" " + outputQuery
							+ " ", "?", true).countTokens() / 2;
				}
				Method m = sortedMethods[methodIndex];
				Class[] p = m.getParameterTypes();
				int numberOfParameters = p.length;
				if (rs.next()) { // Only if it has at least one row
					// The index of the two-dimensional array parameter. -1
					// means there's none.
					int indexOf2dArray = -1;
					// The length of the doubly dimensioned array
					int indexOf2dArrayLength = -1;
					// The element type of the doubly dimensioned array
					Class endArrayType = null;
					int[] startingColumnOfParameter = new int[numberOfParameters];
					ArrayList oneDimensionFields = new ArrayList(); // Used to
					// keep track
					// of the
					// indices of
					// all the
					// 1-dimensional
					// array
					// fields.
					int column;
					// Same column layout as in the returning oneSelect: one column per parameter,
					// except the single 2D array, which takes columnCount - numberOfParameters + 1
					// consecutive columns.
					for (i = 0, column = 0; i < numberOfParameters; i++, column++) {
						startingColumnOfParameter[i] = column + 1;
						if (p[i].isArray())
							if (p[i].getComponentType().isArray()) {
								if (p[i].getComponentType().getComponentType()
										.isArray())
									throw new BinaryOptionsJDBCException(
											"Parameter no. "
													+ (i + 1)
													+ " is an array of three or more "
													+ "dimensions. This method will only work for "
													+ "methods with up to two-dimension array "
													+ "parameters.");
								else if (indexOf2dArray < 0) {
									indexOf2dArray = i;
									// The number of parameters must be less or
									// equal
									// to
									// the number of fields so we can always
									// calculate
									// how many we'll skip.
									column += columnCount - numberOfParameters;
									indexOf2dArrayLength = columnCount
											- numberOfParameters + 1;
									endArrayType = p[i].getComponentType()
											.getComponentType();
								} else
									throw new BinaryOptionsJDBCException(
											"This method cannot handle methods with more "
													+ "than one two-dimensional array parameters. "
													+ "Parameters no. "
													+ (indexOf2dArray + 1)
													+ " and "
													+ (i + 1)
													+ " are both two-dimensional arrays.");
							} else
								oneDimensionFields.add(new Integer(i));
					}
					// Now create the Object[] that is going to be used as
					// argument for the method and an ArrayList for each OBJECT
					// parameter that will be part of a 1-dimensional array. First we
					// transform the ArrayList that is holding the field numbers
					// to an int array.
					int[] oneDimensionFieldsInt = new int[oneDimensionFields
							.size()];
					for (i = 0; i < oneDimensionFields.size(); i++)
						oneDimensionFieldsInt[i] = ((Integer) oneDimensionFields
								.get(i)).intValue();
					Object[] parameters = new Object[numberOfParameters];
					for (i = 0; i < oneDimensionFieldsInt.length; i++)
						parameters[oneDimensionFieldsInt[i]] = new ArrayList();
					// Now create the ArrayList for the two-dimensional array in
					// case there is one.
					if (indexOf2dArray >= 0) {
						Object al = Array.newInstance(arrayListClass == null ? (arrayListClass = classForName("java.util.ArrayList"))
								: arrayListClass, indexOf2dArrayLength);
						for (i = indexOf2dArrayLength; --i >= 0;)
							Array.set(al, i, new ArrayList());
						parameters[indexOf2dArray] = al;
					}
					// Fill in the ArrayLists with the first row's contents.
					for (i = 0; i < numberOfParameters; i++) {
						int startPosition = startingColumnOfParameter[i];
						if (p[i].isArray())
							if (i == indexOf2dArray) {
								for (int k = 0; k < indexOf2dArrayLength; k++) {
									columnValues = (ArrayList) Array.get(
											parameters[i], k);
									columnValues.add(getByType(rs, startPosition
											+ k, endArrayType));
								}
							} else {
								columnValues = (ArrayList) parameters[i];
								columnValues.add(getByType(rs, startPosition,
										p[i].getComponentType()));
							}
						else
							parameters[i] = getByType(rs, startPosition, p[i]);
					}
					// Fill the ArrayLists with the remaining rows' contents.
					while (rs.next()) {
						// If there's no two-dimensional array among the
						// arguments to the method, it's treated as already
						// done.
						boolean done2dArray = indexOf2dArray < 0;
						for (i = 0; i < oneDimensionFieldsInt.length; i++) {
							int currentField = oneDimensionFieldsInt[i];
							int startPosition = startingColumnOfParameter[currentField];
							if (!done2dArray) {
								// Insert the values of the 2dim array first
								// if the current 1dim is after the 2dim array
								if (indexOf2dArray < currentField) {
									for (int j = 0; j < indexOf2dArrayLength; j++) {
										columnValues = (ArrayList) Array.get(
												parameters[indexOf2dArray], j);
										columnValues
												.add(getByType(rs,
														startingColumnOfParameter[indexOf2dArray] + j,
														endArrayType));
									}
									done2dArray = true;
								}
							}
							columnValues = (ArrayList) parameters[currentField];
							columnValues
									.add(getByType(rs, startPosition, p[currentField]
											.getComponentType()));
						}
						// If it hasn't done this yet because all the 1dim
						// arrays were before the 2dim array, do it now.
						if (!done2dArray) {
							int startPosition = startingColumnOfParameter[indexOf2dArray];
							for (int j = 0; j < indexOf2dArrayLength; j++) {
								columnValues = (ArrayList) Array.get(
										parameters[indexOf2dArray], j);
								columnValues.add(getByType(rs, startPosition
										+ j, endArrayType));
							}
							done2dArray = true;
						}
					}
					// INVOKE THE METHOD
					// Translate the ArrayLists to Arrays
					for (i = 0; i < oneDimensionFieldsInt.length; i++) {
						int currentField = oneDimensionFieldsInt[i];
						columnValues = (ArrayList) parameters[currentField];
						Object a = Array.newInstance(p[currentField]
								.getComponentType(), columnValues.size());
						for (int j = columnValues.size(); --j >= 0;)
							Array.set(a, j, columnValues.get(j));
						parameters[currentField] = a;
					}
					if (indexOf2dArray >= 0) {
						Object a = Array.newInstance(p[indexOf2dArray]
								.getComponentType(), indexOf2dArrayLength);
						for (i = 0; i < indexOf2dArrayLength; i++) {
							columnValues = (ArrayList) Array.get(
									parameters[indexOf2dArray], i);
							Object a2 = Array.newInstance(p[indexOf2dArray]
									.getComponentType().getComponentType(),
									columnValues.size());
							for (int j = columnValues.size(); --j >= 0;)
								Array.set(a2, j, columnValues.get(j));
							Array.set(a, i, a2);
						}
						parameters[indexOf2dArray] = a;
					}
					columnValues = null;
					Object result = null;
					try {
						result = m.invoke(instance, parameters);
					} catch (Exception e) {
						throw new BinaryOptionsJDBCException("Method "
								+ methodName + " threw the following exception: "
								+ e.toString());
					}
					// The single result becomes one batch entry, so the output query runs exactly
					// once.
					setOutputQueryParameters(outputStatement, outputColumnCount,
							result);
					outputStatement.executeBatch();
					outputStatement.close();
					outputStatement = null;
				} else
					throw new BinaryOptionsJDBCException(
							"The select statement didn't return any entries.");
			} else
				throw new BinaryOptionsJDBCException("Method " + methodName
						+ " of " + columnCount + " or less than " + columnCount
						+ " parameters could not be found.");
		} finally {
			try {
				outputStatement.close();
			} catch (Exception e) {
			}
			try {
				statement.close();
				statement = null;
			} catch (Exception e) {
			}
			try {
				rs.close();
				rs = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * <i>Call</i> is the version of <i>oneSelect</i> that is used when you
	 * want the method to be called for every row contained by the ResultSet
	 * instead of using all its rows for one method invocation. It will perform
	 * one method invocation for each returned row on the ResultSet. It invokes
	 * two statements: one is the statement specified by the <i>query</i>
	 * argument, the other by the <i>outputQuery</i> argument. The parameters
	 * are read from the ResultSet which is the result of the query <i>query</i>
	 * executed on this instance's input connection. For every row of the
	 * ResultSet, the first method whose name matches and whose number of
	 * parameters is equal to or less than the number of columns on the
	 * ResultSet will be invoked. The result will then be used as parameters
	 * for the query <i>outputQuery</i>, which is added to a batch once for
	 * every row returned by ResultSet and executed at the end.
	 * <p>
	 * Unlike oneSelect(), this method doesn't group the rows into arrays; each
	 * argument is taken from a single column of the current row.
	 * 
	 * 
	 * @param methodName
	 *                    the name of the method to invoke
	 * @param query
	 *                    the select statement to extract data
	 * @param outputQuery
	 *                    the query that will be called once for every row
	 * @exception SQLException
	 *                                 if any SQL exception occurs
	 * @exception BinaryOptionsJDBCException
	 *                                 if the method name and number of
	 *                                 parameters specified doesn't match any
	 *                                 method in BinaryOptions or the method
	 *                                 fails
	 */
	public void call(String methodName, String query, String outputQuery)
			throws SQLException, BinaryOptionsJDBCException {
		Statement statement = null;
		ResultSet rs = null;
		PreparedStatement outputStatement = null;
		// As in oneSelect, the statements are closed in the finally block, also when an exception
		// is thrown.
		try {
		statement = inputConnection.createStatement();
		rs = statement.executeQuery(query);
		int columnCount = rs.getMetaData().getColumnCount();
		int i;
		int methodIndex = -1;
		// sortedMethods is ordered by decreasing parameter count, so the first match is the
		// matching method with the most parameters that still fits the column count.
		for (i = 0; i < sortedMethods.length; i++)
			if (sortedMethods[i].getName().equals(methodName))
				if (sortedMethods[i].getParameterTypes().length <= columnCount) {
					methodIndex = i;
					break;
				}
		if (methodIndex != -1) {
			outputStatement = outputConnection
					.prepareStatement(outputQuery);
			int outputColumnCount = 0;
			try {
				outputColumnCount = outputStatement.getParameterMetaData()
						.getParameterCount();
			} catch (Exception e) {
				// Same placeholder count as in oneSelect. For example, " x ? y " gives 3 tokens,
				// and 3 / 2 = 1.
				outputColumnCount = new StringTokenizer(" " + outputQuery
						+ " ", "?", true).countTokens() / 2;
			}
			Method m = sortedMethods[methodIndex];
			Class[] p = m.getParameterTypes();
			int numberOfParameters = p.length;
			while (rs.next()) {
				Object[] parameters = new Object[numberOfParameters];
				Object result = null;
				for (i = 0; i < numberOfParameters; i++)
					parameters[i] = getByType(rs, i + 1, p[i]);
				try {
					result = m.invoke(instance, parameters);
				} catch (Exception e) {
					// rs.getRow() reports the 1-based position of the row whose arguments failed.
					// Rows handled before it have already been added to the batch, but the batch
					// has not been executed.
					throw new BinaryOptionsJDBCException("Method "
							+ methodName
							+ " failed while invoking row "
							+ rs.getRow()
							+ ". Nested exception is "
							+ e.toString());
				}
				// Each row adds one batch entry. Nothing is written until executeBatch runs after
				// the last row.
				setOutputQueryParameters(outputStatement, outputColumnCount,
						result);
			}
			// The ResultSet is not closed explicitly; it is released with the statement that
			// produced it.
			statement.close();
			statement = null;
			rs = null;
			outputStatement.executeBatch();
			outputStatement.close();
			outputStatement = null;
		} else
			throw new BinaryOptionsJDBCException("Method " + methodName + " of "
					+ columnCount + " or less than " + columnCount
					+ " parameters could not be found.");
		} finally {
			try {
				outputStatement.close();
			} catch (Exception e) {
			}
			try {
				statement.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * This is a version of call() that also copies correlated values from the
	 * ResultSet to the output query for every row.
	 * <p>
	 * The way this method works is: each row of <i>columnPairs</i> indicates
	 * which field of ResultSet correlates with which parameter on the output
	 * query. The first field of the column pair is the index of the parameter
	 * on the output query, the second is the index of the column on ResultSet.
	 * The indices are taken from one.
	 * </p>
	 * <p>
	 * The ResultSet columns named in the column pairs are removed from the
	 * method's call; the remaining columns, in order, supply its arguments, and
	 * the first method whose number of parameters is equal to or less than the
	 * number of remaining columns is chosen. Likewise the result of the method
	 * fills, in order, the output query parameters not named in the column
	 * pairs.
	 * </p>
	 * <p>
	 * <b>IMPORTANT: this method assumes that the indices of column pairs are
	 * the actual column indices, not the indices of the columns in the arrays
	 * that will be send to the methods. If you specify two pairs, {1,1} and
	 * {2,4}, and you have 5 columns on ResultSet, the call will be made with the
	 * parameters taken from the ResultSet at column indices 2, 3 and 5.</b>
	 * </p>
	 * <p>
	 * If <i>columnPairs</i> is null, this is the same as
	 * call(methodName, query, outputQuery).
	 * 
	 * @param methodName
	 *                    the name of the method to invoke
	 * @param query
	 *                    the select statement to extract data
	 * @param outputQuery
	 *                    the query that will be called once for every row
	 * @param columnPairs
	 *                    a matrix with indices of correlations between the
	 *                    output query parameters and the query result
	 * @exception SQLException
	 *                                 if any SQL exception occurs
	 * @throws BinaryOptionsJDBCException
	 *                                 if no adequate method could be found, the
	 *                                 method fails or its result doesn't fit
	 *                                 the output query
	 */
	public void call(String methodName, String query, String outputQuery,
			int[][] columnPairs) throws SQLException,
			BinaryOptionsJDBCException {
		// Without column pairs, every input column is available as an argument and every output
		// parameter receives the result.
		if (columnPairs == null) {
			call(methodName, query, outputQuery);
			return;
		}
		Statement statement = null;
		ResultSet rs = null;
		PreparedStatement outputStatement = null;
		try {
		statement = inputConnection.createStatement();
		rs = statement.executeQuery(query);
		int inputColumnCount = rs.getMetaData().getColumnCount();
		// Now create an array with inputColumnCount members minus the number
		// of rows of columnPairs (used to determine the values that will be send
		// to the methods).
		Vector v1 = new Vector();
		int j;
		// Zero-based indices of all input columns. Correlated columns are removed below, leaving
		// the argument columns in order.
		for (j = 0; j < inputColumnCount; j++)
			v1.add(new Integer(j));
		// Vector.remove(Object) removes by value, not by position. A pair naming a column outside
		// the result, or a column already removed, therefore leaves the list unchanged. For
		// example, with 5 columns and pairs {1,1} and {2,4}, removing 0 and 3 leaves {1, 2, 4}.
		for (j = 0; j < columnPairs.length; j++)
			v1.remove(new Integer(columnPairs[j][1] - 1));
		int[] methodArguments = new int[v1.size()];
		for (j = 0; j < methodArguments.length; j++)
			methodArguments[j] = ((Integer) v1.get(j)).intValue();
		v1 = null;
		int numberOfParameters = methodArguments.length;
		int i;
		int methodIndex = -1;
		// The first match in descending order is the largest method that fits the remaining,
		// uncorrelated columns.
		for (i = 0; i < sortedMethods.length; i++)
			if (sortedMethods[i].getName().equals(methodName))
				if (sortedMethods[i].getParameterTypes().length <= numberOfParameters) {
					methodIndex = i;
					break;
				}
		if (methodIndex != -1) {
			outputStatement = outputConnection
					.prepareStatement(outputQuery);
			int outputColumnCount = 0;
			try {
				outputColumnCount = outputStatement.getParameterMetaData()
						.getParameterCount();
			} catch (Exception e) {
				outputColumnCount = new StringTokenizer(" " + outputQuery
						+ " ", "?", true).countTokens() / 2;
			}
			// Zero-based output parameter indices not fed by correlated columns. These receive the
			// method's result, in order.
			Vector v2 = new Vector();
			for (j = 0; j < outputColumnCount; j++)
				v2.add(new Integer(j));
			for (j = 0; j < columnPairs.length; j++)
				v2.remove(new Integer(columnPairs[j][0] - 1));
			int[] outputFields = new int[v2.size()];
			for (j = 0; j < outputFields.length; j++)
				outputFields[j] = ((Integer) v2.get(j)).intValue();
			Method m = sortedMethods[methodIndex];
			Class[] p = m.getParameterTypes();
			int parameterArraySize = p.length;
			while (rs.next()) {
				Object[] parameters = new Object[parameterArraySize];
				Object result = null;
				for (i = 0; i < parameterArraySize; i++)
					parameters[i] = getByType(rs, methodArguments[i] + 1, p[i]);
				try {
					result = m.invoke(instance, parameters);
				} catch (Exception e) {
					throw new BinaryOptionsJDBCException("Method "
							+ methodName
							+ " failed while invoking row "
							+ rs.getRow()
							+ ". Nested exception is "
							+ e.toString());
				}
				// This repeats setOutputQueryParameters but writes only the uncorrelated output
				// parameters, then adds the correlated values before addBatch.
				if (result == null) {
					for (i = 0; i < outputFields.length; i++)
						outputStatement.setNull(outputFields[i] + 1,
								Types.NULL);
				} else if (outputFields.length > 1) { //There are multiple
														// inserts
														// on
														// outputStatement
					if (result.getClass().isArray()) {
						// Extra array elements beyond the uncorrelated parameters are ignored.
						if (Array.getLength(result) >= outputFields.length)
							for (i = 0; i < outputFields.length; i++)
								outputStatement.setObject(outputFields[i] + 1,
										Array.get(result, i));
						else
							throw new BinaryOptionsJDBCException(
									"Result of method " + methodName
											+ " incompatible with output query "
											+ "on row " + rs.getRow()
											+ " (array length and number of "
											+ "parameters do not match: "
											+ Array.getLength(result) + "<"
											+ outputFields.length + ")");
					} else
						throw new BinaryOptionsJDBCException(
								"Output query has multiple IN values but "
										+ "method "
										+ methodName
										+ " did not return an array on row "
										+ rs.getRow());
				} else if (outputFields.length == 1)
					outputStatement.setObject(outputFields[0] + 1, result);
				// Insert the other values, those that are "Correlated"
				for (i = 0; i < columnPairs.length; i++)
					outputStatement.setObject(columnPairs[i][0], rs
							.getObject(columnPairs[i][1]));
				outputStatement.addBatch();
			}
			statement.close();
			statement = null;
			rs = null;
			outputStatement.executeBatch();
			outputStatement.close();
			outputStatement = null;
		} else
			throw new BinaryOptionsJDBCException("Method " + methodName + " of "
					+ inputColumnCount + " or less than " + inputColumnCount
					+ " parameters could not be found.");
		} finally {
			try {
				outputStatement.close();
			} catch (Exception e) {
			}
			try {
				statement.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * This method is used when you are not calling a method with data residing
	 * in an external source. The method is called once with the supplied
	 * arguments and its result is passed to the outputQuery, executed on the
	 * outputConnection. In most cases, that is the instance's own connection,
	 * but the outputConnection can be a different one. The first method whose
	 * number of parameters is equal to or less than the number of arguments is
	 * chosen, and only that many arguments are passed to it. If the
	 * outputQuery has more than one parameter, the method must return an array
	 * with at least as many elements, otherwise an Exception is raised.
	 * 
	 * @param methodName
	 *                    the name of the method to call
	 * @param args
	 *                    the arguments that will be passed to the method
	 * @param outputQuery
	 *                    the query that will be executed once and will be
	 *                    passed the result of the method call
	 * @exception java.sql.SQLException
	 *                                   if any SQL Exceptions occur.
	 * @exception BinaryOptionsJDBCException
	 *                                   if any other Exceptions occur
	 */
	public void call(String methodName, Object[] args, String outputQuery)
			throws SQLException, BinaryOptionsJDBCException {
		Object result = null;
		// A null argument list is treated as no arguments, so only a parameterless method can
		// match.
		if (args == null)
			args = new Object[0];
		int j;
		int methodIndex = -1;
		// In descending order, the first match is the method with the most parameters not
		// exceeding args.length.
		for (j = 0; j < sortedMethods.length; j++)
			if (sortedMethods[j].getName().equals(methodName))
				if (sortedMethods[j].getParameterTypes().length <= args.length) {
					methodIndex = j;
					break;
				}
		if (methodIndex != -1) {
			PreparedStatement outputStatement = outputConnection
					.prepareStatement(outputQuery);
			try {
			int outputColumnCount = 0;
			try {
				outputColumnCount = outputStatement.getParameterMetaData()
						.getParameterCount();
			} catch (Exception e) {
				outputColumnCount = new StringTokenizer(" " + outputQuery
						+ " ", "?", true).countTokens() / 2;
			}
			Method m = sortedMethods[methodIndex];
			Class[] p = m.getParameterTypes();
			Object[] passArgs = new Object[p.length];
			// Only the leading p.length arguments are passed; the rest are ignored. Their runtime
			// types must already suit the parameters, because no conversion is done here.
			for (j = 0; j < p.length; j++)
				passArgs[j] = args[j];
			try {
				result = m.invoke(instance, passArgs);
			} catch (Exception e) {
				throw new BinaryOptionsJDBCException("Method "
						+ methodName
						+ " failed."
						+ " Nested exception is "
						+ e.toString());
			}
			setOutputQueryParameters(outputStatement, outputColumnCount, result);
			// The single batch entry is executed, so the output query runs exactly once.
			outputStatement.executeBatch();
			outputStatement.close();
			outputStatement = null;
			return;
			} finally {
				try {
					outputStatement.close();
				} catch (Exception e) {
				}
			}
		}
		throw new BinaryOptionsJDBCException("Method " + methodName + " of "
				+ args.length + " or less than " + args.length
				+ " parameters could not be found.");
	}

	/**
	 * The same as the <code>call</code> method but returns an
	 * <code>Object</code> Array with the results of the method call for every
	 * record on the ResultSet.
	 * 
	 * @param methodName
	 *                    the name of the method to call
	 * @param query
	 *                    the query
	 * @return the results of the method on the ResultSet specified
	 * @throws SQLException
	 *                     if any SQL exception occurs
	 * @throws BinaryOptionsJDBCException
	 *                     if no adequate method could be found or the method
	 *                     fails
	 */
	public Object[] call(String methodName, String query) throws SQLException,
			BinaryOptionsJDBCException {
		Statement statement = null;
		ResultSet rs = null;
		try {
		statement = inputConnection.createStatement();
		rs = statement.executeQuery(query);
		int columnCount = rs.getMetaData().getColumnCount();
		int i;
		int methodIndex = -1;
		for (i = 0; i < sortedMethods.length; i++)
			if (sortedMethods[i].getName().equals(methodName))
				if (sortedMethods[i].getParameterTypes().length <= columnCount) {
					methodIndex = i;
					break;
				}
		if (methodIndex != -1) {
			Vector results = new Vector();
			Method m = sortedMethods[methodIndex];
			Class[] p = m.getParameterTypes();
			int numberOfParameters = p.length;
			// One invocation per row, with arguments from the leading columns as in
			// call(methodName, query, outputQuery).
			while (rs.next()) {// Loop through each record
				Object[] parameters = new Object[numberOfParameters];
				Object result = null;
				for (i = 0; i < numberOfParameters; i++)
					//Extract the parameters from the record
					parameters[i] = getByType(rs, i + 1, p[i]);
				try {
					result = m.invoke(instance, parameters);
				} catch (Exception e) {
					throw new BinaryOptionsJDBCException("Method "
							+ methodName
							+ " failed while invoking row "
							+ rs.getRow()
							+ ". Nested exception is "
							+ e.toString());
				}
				// Results are kept in row order, and null results are kept as null elements, so
				// element k belongs to row k + 1.
				results.addElement(result);
			}
			statement.close();
			statement = null;
			rs = null;
			// An empty ResultSet gives an empty array, not an exception.
			return results.toArray();
		} else
			throw new BinaryOptionsJDBCException("Method " + methodName + " of "
					+ columnCount + " or less than " + columnCount
					+ " parameters could not be found.");
		} finally {
			try {
				statement.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sorts all declared methods of the BinaryOptions class decreasing in
	 * number of parameters.
	 */
	private Method[] getSortedMethods() {
		Method[] methods = instance.getClass().getDeclaredMethods();
		Arrays.sort(methods, new Comparator() {
			public int compare(Object a, Object b) {
				// Returns (b's count minus a's count), so methods with more parameters sort first.
				// For example, counts 1, 3 and 2 sort to 3, 2, 1. Arrays.sort on objects is
				// stable, so methods with equal counts keep the order that getDeclaredMethods
				// returned.
				return -((Method) a).getParameterTypes().length
						+ ((Method) b).getParameterTypes().length;
			}
		});
		return methods;
	}
	private void establishConnections() throws ClassNotFoundException,
			SQLException, InstantiationException, IllegalAccessException,
			ExceptionInInitializerError, SecurityException {
		Driver driver;
		// The constructor sets separateConnections before calling this method, because this branch
		// depends on it.
		if (separateConnections) {
			driver = null;
			// The driver is instantiated directly rather than looked up through DriverManager, so
			// it needs a public no-argument constructor. Otherwise newInstance throws an exception
			// that the constructor reports.
			driver = (Driver) Class.forName(inputDriverName).newInstance();
			Properties connectionProperties = null;
			if (inputInfo != null)
				connectionProperties = new Properties(inputInfo);
			else
				// Use the system properties as defaults
				connectionProperties = new Properties(System.getProperties());
			if (inputUser!=null) connectionProperties.setProperty("user", inputUser);
			if (inputPassword!=null) connectionProperties.setProperty("password", inputPassword);
			// Driver.connect returns null when the driver does not accept the URL. No error is
			// raised here in that case.
			inputConnection = driver
					.connect(inputURL, connectionProperties);
			driver = null;
			driver = (Driver) Class.forName(outputDriverName)
					.newInstance();
			connectionProperties = null;
			if (outputInfo != null)
				connectionProperties = new Properties(outputInfo);
			else
				// Use the system properties as defaults
				connectionProperties = new Properties(System.getProperties());
			if (outputUser!=null) connectionProperties.setProperty("user", outputUser);
			if (outputPassword!=null) connectionProperties.setProperty("password", outputPassword);
			outputConnection = driver
					.connect(outputURL, connectionProperties);
		} else {
			driver = null;
			driver = (Driver) Class.forName(inputDriverName).newInstance();
			Properties connectionProperties = null;
			if (inputInfo != null)
				connectionProperties = new Properties(inputInfo);
			else
				// Use the system properties as defaults
				connectionProperties = new Properties(System.getProperties());
			if (inputUser!=null) connectionProperties.setProperty("user", inputUser);
			if (inputPassword!=null) connectionProperties.setProperty("password", inputPassword);
			inputConnection = driver
					.connect(inputURL, connectionProperties);
			// With a single connection, output statements run on the same connection that supplies
			// the input.
			outputConnection = inputConnection; //When only one connection is
												// used
		}
	}

	/**
	 * Reads a column of the current row of the ResultSet using the method that
	 * will retrieve the correct Object type, according to the class passed as
	 * argument.
	 */
	private Object getByType(ResultSet rs, int col, Class type)
			throws SQLException {
		// Both the primitive type and its wrapper are read with the same getter. The wrapper Class
		// objects are looked up lazily and cached in static fields.
		if ((type == byte.class) || (type == (byteClass == null ? (byteClass = classForName("java.lang.Byte"))
				: byteClass)))
			return new Byte(rs.getByte(col));
		else if ((type == short.class) || (type == (shortClass == null ? (shortClass = classForName("java.lang.Short"))
				: shortClass)))
			return new Short(rs.getShort(col));
		else if ((type == int.class) || (type == (integerClass == null ? (integerClass = classForName("java.lang.Integer"))
				: integerClass)))
			return new Integer(rs.getInt(col));
		else if ((type == long.class) || (type == (longClass == null ? (longClass = classForName("java.lang.Long"))
				: longClass)))
			return new Long(rs.getLong(col));
		else if ((type == float.class) || (type == (floatClass == null ? (floatClass = classForName("java.lang.Float"))
				: floatClass)))
			return new Float(rs.getFloat(col));
		else if ((type == double.class) || (type == (doubleClass == null ? (doubleClass = classForName("java.lang.Double"))
				: doubleClass)))
			return new Double(rs.getDouble(col));
		else if ((type == boolean.class) || (type == (booleanClass == null ? (booleanClass = classForName("java.lang.Boolean"))
				: booleanClass)))
			return new Boolean(rs.getBoolean(col));
		else if ((type == char.class) || (type == (characterClass == null ? (characterClass = classForName("java.lang.Character"))
				: characterClass)))
			return new Character((char) rs.getInt(col));
		else if (type.isArray()) {
			// Array parameters are read from a SQL ARRAY column. A SQL NULL there gives null.
			java.sql.Array a = rs.getArray(col);
			return a == null ? null : a.getArray();
		}
		// Any other type is returned as whatever the driver maps the column to. Method.invoke then
		// rejects values that do not match the parameter type.
		return rs.getObject(col);
	}

	/**
	 * Sets the parameters of the output statement from the result of a method
	 * call and adds them to its batch. A null result sets every parameter to
	 * null. With more than one parameter the result must be an array; the
	 * larger array is truncated to size "columnCount".
	 */
	private void setOutputQueryParameters(PreparedStatement outputStatement,
			int columnCount, Object result) throws SQLException {
		// Types.NULL is passed as the SQL type for every parameter of a null result.
		if (result == null)
			for (int i = 1; i <= columnCount; i++)
				outputStatement.setNull(i, Types.NULL);
		else if (columnCount > 1) { // There are multiple inserts on
									// outputStatement
			if (result.getClass().isArray()) {
				// Only the first columnCount elements are used. For example, a 3-element result
				// with 2 parameters drops the third element.
				if (Array.getLength(result) >= columnCount)
					for (int i = 0; i < columnCount; i++)
						outputStatement.setObject(i + 1, Array.get(result, i));
				else
					throw new BinaryOptionsJDBCException("Array returned by "
							+ "method has fewer elements than the number "
							+ "of parameters in output statement ("
							+ Array.getLength(result) + "<" + columnCount + ")");
			} else
				throw new BinaryOptionsJDBCException("Output query has "
						+ "multiple parameters but method " + "did not return an array");
		} else if (columnCount == 1)
			outputStatement.setObject(1, result);
		// Every call adds exactly one batch entry. The caller is responsible for executeBatch.
		outputStatement.addBatch();
	}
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
	 * A missing JDK class is reported as NoClassDefFoundError, which is unchecked, so getByType
	 * and the array building need no extra throws clauses.
	 */
	static Class classForName(String a) {
		try {
			return Class.forName(a);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
