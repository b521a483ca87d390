/*
 * Binds the EuropeanRho valuator to JDBC: rows from a select query become arguments of one of its
 * declared methods, which is picked by name and parameter count and invoked through reflection.
 * Results are either returned or bound to an output prepared statement that runs as a batch. A
 * constructor opens the input and output connections (one shared connection in the five-argument
 * form), creates the valuator and caches its methods sorted by arity, and every later call relies
 * on that cached array and those connections. The row-driven call methods invoke once per row,
 * mapping columns to parameters left to right, while oneSelect invokes once for the whole result
 * set and gathers array parameters across rows. getByType turns a column into the value a
 * parameter type needs, and setOutputQueryParameters spreads a result over the output markers
 * before adding it to the batch; after close, instance() returns null.
 */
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

import syvodex.lib.finance.options.EuropeanRho;

public class EuropeanRhoJDBC
{

	/**
	 * The input connection runs the select queries and the output connection prepares the output
	 * statements. In single-connection mode both fields refer to the same Connection.
	 */
	private Connection	inputConnection, outputConnection;
	/**
	 * Held as Object and cast in instance(). Each constructor sets it to a new EuropeanRho and
	 * close() resets it to null. getSortedMethods reads its runtime class, so it must be assigned
	 * before that call.
	 */
	private Object		instance	= null;
	/**
	 * Chooses which branch of establishConnections runs. Only the ten-argument constructor sets it
	 * to true.
	 */
	private boolean	separateConnections	= false;
	private String	inputDriverName, inputURL, inputUser, inputPassword;
	private Properties	inputInfo;
	/**
	 * Output settings are read only by the two-driver branch of establishConnections and stay null
	 * in single-connection mode.
	 */
	private String	outputDriverName, outputURL, outputUser, outputPassword;
	private Properties	outputInfo;

	/* Methods sorted by number of parameters */
	private Method[]	sortedMethods	= null;

	/**
	 *  Constructor for a class which takes 1 or more data values.
	 *  Values will be retrieved from JDBC resultsets and
	 *  passed as parameters in available valuator methods.
	 *  Retreieved values can
	 *  be of any JDBC type: In/Out parameters can be of
	 *     int/Integer, float/Float, double/Double, long/Long,
	 *      byte/Byte, short/Short, boolean/Boolean,
	 *      char/Character, Object/Object[]
	 *  Separate input, output JDBC connections can be used
	 *     for the input (values) and output (results) respectively.
	 *
	 * @param  inputDriverName  JDBC driver class for input connection
	 * @param  inputURL	JDBC URL for input connection
	 * @param  inputUser	JDBC username for input connection
	 * @param  inputPassword JDBC password for input connection
	 * @param  inputInfo Properties for input connections
	 * @param  outputDriverName JDBC driver class for output connection
	 * @param  outputURL	JDBC URL for output connection
	 * @param  outputUser	JDBC username for output connection
	 * @param  outputPassword JDBC password for output connection
	 * @param  outputInfo Properties for output connections
	 *
	 * @exception  EuropeanRhoJDBCException
	 * @exception  SQLException
	 */

	public EuropeanRhoJDBC(String inputDriverName, String inputURL, String inputUser,
		String inputPassword, Properties inputInfo, String outputDriverName, 
		String outputURL, String outputUser, String outputPassword, Properties outputInfo)
		throws EuropeanRhoJDBCException, SQLException
	{
		// Connections are opened before the valuator is created, and the valuator is created
		// before the methods are sorted, because getSortedMethods reflects on instance.
		try
		{
			// Selects the two-driver branch in establishConnections.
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
			instance = new EuropeanRho();
			sortedMethods = this.getSortedMethods();
		}
		catch (ClassNotFoundException e)
		{
			// inputConnection is still null if the input driver class failed to load; the
			// resulting NullPointerException is swallowed along with any close error.
			try
			{
				inputConnection.close();
			}
			catch (Exception e2)
			{}
			// Each failure is rethrown as EuropeanRhoJDBCException carrying only the nested
			// exception's text, not the exception object.
			throw new EuropeanRhoJDBCException("Could not find driver. Nested exception is: " +
				e.toString());
		}
		catch (InstantiationException e)
		{
			// Raised by newInstance when a driver class cannot be instantiated.
			try
			{
				inputConnection.close();
			}
			catch (Exception e2)
			{}
			throw new EuropeanRhoJDBCException(
				"Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: " +
				e.toString());
		}
		catch (Throwable t)
		{
			// Catches everything else, including SQLException from connect, IllegalAccessException
			// and failures while creating the valuator. It closes both connections because either
			// may already be open.
			try
			{
				inputConnection.close();
			}
			catch (Exception e2)
			{}
			try
			{
				outputConnection.close();
			}
			catch (Exception e2)
			{}
			throw new EuropeanRhoJDBCException(
				"Error or exception caught while establishing JDBC connections with the EuropeanRho class. Nested exception is: " +
				t.toString());
		}
	}

	/* Use the same connection for both input/output : 1 Db, 1 db-user */

	public EuropeanRhoJDBC(String inputDriverName, String inputURL, String inputUser,
		String inputPassword, Properties inputInfo) throws SQLException, 
		EuropeanRhoJDBCException
	{
		try
		{
			// Selects the single-driver branch, which already points outputConnection at the input
			// connection.
			separateConnections = false;
			this.inputDriverName = inputDriverName;
			this.inputURL = inputURL;
			this.inputUser = inputUser;
			this.inputPassword = inputPassword;
			this.inputInfo = inputInfo;
			establishConnections();
			instance = new EuropeanRho();
			sortedMethods = this.getSortedMethods();
		}
		catch (ClassNotFoundException e)
		{
			try
			{
				inputConnection.close();
			}
			catch (Exception e2)
			{}
			throw new EuropeanRhoJDBCException("Could not find driver. Nested exception is: " +
				e.toString());
		}
		catch (InstantiationException e)
		{
			try
			{
				inputConnection.close();
			}
			catch (Exception e2)
			{}
			throw new EuropeanRhoJDBCException(
				"Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: " +
				e.toString());
		}
		catch (Throwable t)
		{
			try
			{
				inputConnection.close();
			}
			catch (Exception e2)
			{}
			throw new EuropeanRhoJDBCException(
				"Error or exception caught while establishing JDBC connections with the EuropeanRho class. Nested exception is: " +
				t.toString());
		}
		// Runs only when the try block completes without an exception, and shares the input
		// connection for output.
		outputConnection = inputConnection;
	}

	/**
	 *  Returns an instance of the class providing the valuator
	 *  methods.
	 *
	 * @return    the valuator instance
	 */

	public EuropeanRho instance()
	{
		// Returns null after close().
		return (EuropeanRho) instance;
	}

	/**
	 *  Closes the JDBC connections and dereferences the 
	 *     valuator
	 */

	public void close()
	{
		// Each close is guarded separately, so a failure on the input connection still lets the
		// output one close. With a shared connection the second close acts on an already closed
		// Connection, which JDBC treats as a no-op.
		try
		{
			inputConnection.close();
		}
		catch (Exception e)
		{}
		try
		{
			outputConnection.close();
		}
		catch (Exception e)
		{}
		// Drops the valuator. A later reflective invoke on a null target throws, and the callers
		// wrap that in EuropeanRhoJDBCException.
		instance = null;
	}

	/**
	 *  Call a valuator method without storing any output
	 *  back to the database and return the method's value.
	 *  Scalar parameters are taken from the first resultset row,
	 *  array parameters collect the values of all rows.
	 *
	 * @param  methodName  signature/name of the method to call.
	 * @param  query		a valid select SQL statement
	 *					that will be executed and its
	 *					rows used for the method params
	 */

	public Object oneSelect(String methodName, String query) throws SQLException, 
		EuropeanRhoJDBCException
	{
		// Declared outside the try so the finally block can close them. A null left by an early
		// failure only raises a swallowed NullPointerException there.
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			Object out = null;
			statement = inputConnection.createStatement();
			resultSet = statement.executeQuery(query);
			// The column count is the upper bound on the arity of any usable overload.
			int resultsetColumnCount = resultSet.getMetaData().getColumnCount();
			int methodIndex, j;
			boolean hasTwoDim;
			Class[] temp;
			Class currentType;
			methodIndex = -1;
			// Starting past the end and decrementing visits the smallest overloads first, because
			// getSortedMethods orders by descending arity.
			j = sortedMethods.length;
			/* Scan from fewest to most parameters; stop at a method with exactly one two-dimensional array parameter */
			search: while (--j >= 0)
			{
				if (sortedMethods[j].getName().equals(methodName))
				{
					// Once an overload needs more parameters than there are columns, every
					// remaining one needs at least as many, so the scan ends.
					if (sortedMethods[j].getParameterTypes().length > resultsetColumnCount)
					{
						break;
					}
					hasTwoDim = false;
					temp = sortedMethods[j].getParameterTypes();
					for (int k = 0; k < temp.length; k++)
					{
						currentType = temp[k];
						// Counts only true two-dimensional parameters; three or more dimensions
						// are not counted here. If a second 2D parameter is found, hasTwoDim is
						// reset and that overload is skipped.
						if (currentType.isArray() && currentType.getComponentType().isArray()
							&& !currentType.getComponentType().getComponentType().isArray())
						{
							if (hasTwoDim == false)
							{
								hasTwoDim = true;
							}
							else
							{
								hasTwoDim = false;
								continue search;
							}
						}
					}
					// Keeps the latest fitting overload, so without a two-dimensional match
					// methodIndex ends at the largest fitting arity. Example: with 3 columns and
					// overloads f(double) and f(double, double, double), f(double) is recorded
					// first and then replaced by the three-parameter one.
					methodIndex = j;
					if (hasTwoDim)
					{
						break;
					}
				}
			}
			// Reached when no overload has the name, or when every fitting one was skipped for
			// having two 2D parameters. In the second case this takes the largest fitting
			// overload, which then fails the two-2D check once a row is read.
			if (methodIndex < 0)
			{
				for (j = 0; j < sortedMethods.length; j++)
				{
					if (sortedMethods[j].getName().equals(methodName))
					{
						if (sortedMethods[j].getParameterTypes().length <= resultsetColumnCount)
						{
							methodIndex = j;
							break;
						}
					}
				}
			}
			if (methodIndex >= 0)
			{
				Method method = sortedMethods[methodIndex];
				Class[] parameterTypes = method.getParameterTypes();
				int imax = parameterTypes.length;
				int[] basicRowIndices;
				Object[] in;
				Object currentArg;
				ArrayList col;
				// Scalar parameters are read only from this first row; later rows add values only
				// to array parameters.
				if (resultSet.next())
				{
					basicRowIndices = new int[imax];
					// doubleIndex is the 2D parameter's position or -1, and rowCount is the number
					// of columns it spans. rowCounter tracks the 0-based column while parameters
					// are assigned.
					int doubleIndex = -1, rowCount = -1, rowCounter = 0, kmax = 0;
					Class currentClass = null, twoDArrayType = null;
					ArrayList basicTypeParams = new ArrayList();
					// Assigns one column per parameter, left to right, except that a single 2D
					// parameter absorbs all surplus columns. Without a 2D parameter, columns
					// beyond the parameter count are ignored.
					for (int k = 0; k < imax; k++, rowCounter++)
					{
						basicRowIndices[k] = rowCounter + 1;
						currentClass = parameterTypes[k];
						if (currentClass.isArray())
						{
							if (currentClass.getComponentType().isArray())
							{
								if (currentClass.getComponentType().getComponentType().isArray())
								{
									throw new EuropeanRhoJDBCException("Parameter no. " +
										(k + 1) +
										" is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
								}
								else if (doubleIndex >= 0)
								{
									throw new EuropeanRhoJDBCException(
										"This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. " +
										(doubleIndex + 1) + " and " + (k + 1) + " are both two-dimensional arrays.");
								}
								else
								{
									doubleIndex = k;
									// The 2D parameter takes columnCount - paramCount + 1
									// consecutive columns, and each column becomes one inner
									// array. Example: 5 columns and (double a, double[][] m,
									// double[] v) give a column 1, m columns 2 to 4 (rowCount 3)
									// and v column 5.
									rowCounter += resultsetColumnCount - imax;
									rowCount = resultsetColumnCount - imax + 1;
									// Element type of the inner arrays, which getByType uses for
									// every 2D cell.
									twoDArrayType = currentClass.getComponentType().getComponentType();
								}
							}
							else
							{
								// One-dimensional array parameters are recorded by position so
								// later rows can append to them. Scalar parameters are not
								// recorded.
								basicTypeParams.add(new Integer(k));
							}
						}
					}
					kmax = basicTypeParams.size();
					int[] basicValuesIndices = new int[kmax];
					for (int k = 0; k < kmax; k++)
					{
						basicValuesIndices[k] = ((Integer) basicTypeParams.get(k)).
							intValue();
					}
					// Until the conversion below, tempCols holds for each parameter a scalar
					// value, an ArrayList that collects a 1D array, or an ArrayList[] with one
					// list per 2D column.
					Object[] tempCols = new Object[imax];
					for (int k = 0; k < kmax; k++)
					{
						tempCols[basicValuesIndices[k]] = new ArrayList();
					}
					if (doubleIndex >= 0)
					{
						// An array of ArrayList with one list per spanned column. The ArrayList
						// class is looked up once and cached in arrayListClass.
						currentArg = Array.
							newInstance(arrayListClass == null
							? (arrayListClass = classForName("java.util.ArrayList"))
							: arrayListClass, rowCount);
						int k = rowCount;
						while (--k >= 0)
						{
							Array.set(currentArg, k, new ArrayList());
						}
						tempCols[doubleIndex] = currentArg;
					}
					// Reads the first row: scalars directly, 1D elements as their component type,
					// and each 2D column into its own list.
					for (int k = 0; k < imax; k++)
					{
						currentClass = parameterTypes[k];
						rowCounter = basicRowIndices[k];
						if (currentClass.isArray())
						{
							if (k == doubleIndex)
							{
								for (int m = 0; m < rowCount; m++)
								{
									((ArrayList) Array.get(tempCols[k], m)).
										add(getByType(resultSet, rowCounter + m, twoDArrayType));
								}
							}
							else
							{
								((ArrayList) tempCols[k]).
									add(getByType(resultSet,
									rowCounter,
									currentClass.getComponentType()));
							}
						}
						else
						{
							// Scalar values are stored boxed; Method.invoke unboxes them for
							// primitive parameters.
							tempCols[k] = getByType(resultSet, rowCounter, currentClass);
						}
					}
					int m;
					boolean b;
					// Each further row appends to every array parameter. The 2D columns are read
					// just before the first 1D parameter that lies to their right, or after all 1D
					// ones if none does, so each row's columns are read left to right.
					while (resultSet.next())
					{
						// b starts true when there is no 2D parameter, so neither 2D branch runs
						// for that method.
						b = doubleIndex < 0;
						for (int k = 0; k < kmax; k++)
						{
							m = basicValuesIndices[k];
							rowCounter = basicRowIndices[m];
							// doubleIndex < m means the 2D block lies left of this 1D column and
							// has not yet been read for this row.
							if (b == false && doubleIndex < m)
							{
								for (int n = 0; n < rowCount; n++)
								{
									((ArrayList) Array.get(tempCols[doubleIndex], n)).
										add(getByType(resultSet,
										basicRowIndices[doubleIndex] + n,
										twoDArrayType));
								}
								b = true;
							}
							m = basicValuesIndices[k];
							((ArrayList) tempCols[m]).
								add(getByType(resultSet,
								rowCounter,
								parameterTypes[m].getComponentType()));
						}
						// No 1D parameter lies right of the 2D block, so its columns are read
						// last.
						if (b == false)
						{
							m = basicRowIndices[doubleIndex];
							for (int n = 0; n < rowCount; n++)
							{
								((ArrayList) Array.get(tempCols[doubleIndex], n)).
									add(getByType(resultSet, m + n, twoDArrayType));
							}
							b = true;
						}
					}
					// Turns each collected list into an array of the parameter's component type,
					// with one element per row. Array.set unwraps the boxed values when the target
					// is a primitive array such as double[].
					for (int k = 0; k < kmax; k++)
					{
						imax = basicValuesIndices[k];
						col = (ArrayList) tempCols[imax];
						currentArg = Array.
							newInstance(parameterTypes[imax].
							getComponentType(), col.size());
						for (int o = col.size(); --o >= 0; )
						{
							Array.set(currentArg, o, col.get(o));
						}
						tempCols[imax] = currentArg;
					}
					// Builds the 2D argument so that the first index is the column and the second
					// is the row. Example: 4 rows over columns 2 to 4 give m.length 3 and
					// m[0].length 4, with m[0] holding column 2 down the rows.
					if (doubleIndex >= 0)
					{
						currentArg = Array.
							newInstance(parameterTypes[doubleIndex].
							getComponentType(), rowCount);
						for (int k = 0; k < rowCount; k++)
						{
							col = (ArrayList) Array.get(tempCols[doubleIndex], k);
							Object temp2 = Array.newInstance(parameterTypes[doubleIndex].
								getComponentType().getComponentType(),
								col.size());
							for (int o = col.size(); --o >= 0; )
							{
								Array.set(temp2, o, col.get(o));
							}
							Array.set(currentArg, k, temp2);
						}
						tempCols[doubleIndex] = currentArg;
					}
					in = tempCols;
					try
					{
						// Only the caught exception's toString text is kept; for an exception
						// thrown by the valuator itself, that is the text of the
						// InvocationTargetException wrapper.
						out = method.invoke(instance, in);
					}
					catch (Exception e)
					{
						throw new EuropeanRhoJDBCException("Method " + methodName +
							" threw the following exception: " + e.toString());
					}
				}
				else
				{
					throw new EuropeanRhoJDBCException(
						"The select statement didn't return any entries.");
				}
			}
			else
			{
				throw new EuropeanRhoJDBCException("Method " + methodName + " of " +
					resultsetColumnCount + " or less than " + resultsetColumnCount +
					" parameters could not be found.");
			}
			// The valuator's return value, boxed if primitive, or null for a void method.
			return out;
		}
		finally
		{
			// Under JDBC, closing a statement also closes its result set, so the second close
			// normally has no effect.
			try
			{
				statement.close();
			}
			catch (Exception e)
			{}
			try
			{
				resultSet.close();
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * Chooses the overload and builds its arguments exactly as the two-argument oneSelect does.
	 * The single result is bound to outputQuery on the output connection and executed as a
	 * one-entry batch instead of being returned.
	 */
	public void oneSelect(String methodName, String query, String outputQuery)
		throws SQLException, EuropeanRhoJDBCException
	{
		Statement statement = null;
		ResultSet resultSet = null;
		PreparedStatement pstmt = null;
		try
		{
			Object out = null;
			statement = inputConnection.createStatement();
			resultSet = statement.executeQuery(query);
			int resultsetColumnCount = resultSet.getMetaData().getColumnCount();
			int methodIndex, j;
			boolean hasTwoDim;
			Class[] temp;
			Class currentType;
			methodIndex = -1;
			j = sortedMethods.length;
			/* Scan from fewest to most parameters; stop at a method with exactly one two-dimensional array parameter */
			search: while (--j >= 0)
			{
				if (sortedMethods[j].getName().equals(methodName))
				{
					if (sortedMethods[j].getParameterTypes().length > resultsetColumnCount)
					{
						break;
					}
					hasTwoDim = false;
					temp = sortedMethods[j].getParameterTypes();
					for (int k = 0; k < temp.length; k++)
					{
						currentType = temp[k];
						if (currentType.isArray() && currentType.getComponentType().isArray()
							&& !currentType.getComponentType().getComponentType().isArray())
						{
							if (hasTwoDim == false)
							{
								hasTwoDim = true;
							}
							else
							{
								hasTwoDim = false;
								continue search;
							}
						}
					}
					methodIndex = j;
					if (hasTwoDim)
					{
						break;
					}
				}
			}
			if (methodIndex < 0)
			{
				for (j = 0; j < sortedMethods.length; j++)
				{
					if (sortedMethods[j].getName().equals(methodName))
					{
						if (sortedMethods[j].getParameterTypes().length <= resultsetColumnCount)
						{
							methodIndex = j;
							break;
						}
					}
				}
			}
			if (methodIndex >= 0)
			{
				// Prepared only after an overload is found, so when no method matches, no output
				// statement is opened.
				pstmt = outputConnection.
					prepareStatement(outputQuery);
				int outputStatementParamCount = 0;
				try
				{
					// Uses the parameter metadata count as the number of output parameters. If the
					// driver cannot supply it, the count falls back to counting '?' markers in the
					// statement text.
					outputStatementParamCount = pstmt.getParameterMetaData().
						getParameterCount();
				}
				catch (Exception e)
				{
					outputStatementParamCount = new StringTokenizer(
						" " + outputQuery + " ", "?", true).countTokens() / 2;
				}
				Method method = sortedMethods[methodIndex];
				Class[] parameterTypes = method.getParameterTypes();
				int imax = parameterTypes.length;
				int[] basicRowIndices;
				Object[] in;
				Object currentArg;
				ArrayList col;
				// When the select returns no rows, the exception below is thrown before anything
				// is bound, so nothing is written.
				if (resultSet.next())
				{
					basicRowIndices = new int[imax];
					int doubleIndex = -1, rowCount = -1, rowCounter = 0, kmax = 0;
					Class currentClass = null, twoDArrayType = null;
					ArrayList basicTypeParams = new ArrayList();
					for (int k = 0; k < imax; k++, rowCounter++)
					{
						basicRowIndices[k] = rowCounter + 1;
						currentClass = parameterTypes[k];
						if (currentClass.isArray())
						{
							if (currentClass.getComponentType().isArray())
							{
								if (currentClass.getComponentType().getComponentType().isArray())
								{
									throw new EuropeanRhoJDBCException("Parameter no. " +
										(k + 1) +
										" is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
								}
								else if (doubleIndex >= 0)
								{
									throw new EuropeanRhoJDBCException(
										"This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. " +
										(doubleIndex + 1) + " and " + (k + 1) + " are both two-dimensional arrays.");
								}
								else
								{
									doubleIndex = k;
									rowCounter += resultsetColumnCount - imax;
									rowCount = resultsetColumnCount - imax + 1;
									twoDArrayType = currentClass.getComponentType().getComponentType();
								}
							}
							else
							{
								basicTypeParams.add(new Integer(k));
							}
						}
					}
					kmax = basicTypeParams.size();
					int[] basicValuesIndices = new int[kmax];
					for (int k = 0; k < kmax; k++)
					{
						basicValuesIndices[k] = ((Integer) basicTypeParams.get(k)).
							intValue();
					}
					Object[] tempCols = new Object[imax];
					for (int k = 0; k < kmax; k++)
					{
						tempCols[basicValuesIndices[k]] = new ArrayList();
					}
					if (doubleIndex >= 0)
					{
						currentArg = Array.
							newInstance(arrayListClass == null
							? (arrayListClass = classForName("java.util.ArrayList"))
							: arrayListClass, rowCount);
						int k = rowCount;
						while (--k >= 0)
						{
							Array.set(currentArg, k, new ArrayList());
						}
						tempCols[doubleIndex] = currentArg;
					}
					for (int k = 0; k < imax; k++)
					{
						currentClass = parameterTypes[k];
						rowCounter = basicRowIndices[k];
						if (currentClass.isArray())
						{
							if (k == doubleIndex)
							{
								for (int m = 0; m < rowCount; m++)
								{
									((ArrayList) Array.get(tempCols[k], m)).
										add(getByType(resultSet, rowCounter + m, twoDArrayType));
								}
							}
							else
							{
								((ArrayList) tempCols[k]).
									add(getByType(resultSet,
									rowCounter,
									currentClass.getComponentType()));
							}
						}
						else
						{
							tempCols[k] = getByType(resultSet, rowCounter, currentClass);
						}
					}
					int m;
					boolean b;
					while (resultSet.next())
					{
						b = doubleIndex < 0;
						for (int k = 0; k < kmax; k++)
						{
							m = basicValuesIndices[k];
							rowCounter = basicRowIndices[m];
							if (b == false && doubleIndex < m)
							{
								for (int n = 0; n < rowCount; n++)
								{
									((ArrayList) Array.get(tempCols[doubleIndex], n)).
										add(getByType(resultSet,
										basicRowIndices[doubleIndex] + n,
										twoDArrayType));
								}
								b = true;
							}
							m = basicValuesIndices[k];
							((ArrayList) tempCols[m]).
								add(getByType(resultSet,
								rowCounter,
								parameterTypes[m].getComponentType()));
						}
						if (b == false)
						{
							m = basicRowIndices[doubleIndex];
							for (int n = 0; n < rowCount; n++)
							{
								((ArrayList) Array.get(tempCols[doubleIndex], n)).
									add(getByType(resultSet, m + n, twoDArrayType));
							}
							b = true;
						}
					}
					for (int k = 0; k < kmax; k++)
					{
						imax = basicValuesIndices[k];
						col = (ArrayList) tempCols[imax];
						currentArg = Array.
							newInstance(parameterTypes[imax].
							getComponentType(), col.size());
						for (int o = col.size(); --o >= 0; )
						{
							Array.set(currentArg, o, col.get(o));
						}
						tempCols[imax] = currentArg;
					}
					if (doubleIndex >= 0)
					{
						currentArg = Array.
							newInstance(parameterTypes[doubleIndex].
							getComponentType(), rowCount);
						for (int k = 0; k < rowCount; k++)
						{
							col = (ArrayList) Array.get(tempCols[doubleIndex], k);
							Object temp2 = Array.newInstance(parameterTypes[doubleIndex].
								getComponentType().getComponentType(),
								col.size());
							for (int o = col.size(); --o >= 0; )
							{
								Array.set(temp2, o, col.get(o));
							}
							Array.set(currentArg, k, temp2);
						}
						tempCols[doubleIndex] = currentArg;
					}
					in = tempCols;
					try
					{
						out = method.invoke(instance, in);
					}
					catch (Exception e)
					{
						throw new EuropeanRhoJDBCException("Method " + methodName +
							" threw the following exception: " + e.toString());
					}
					// Binds out to the markers and adds one batch entry; executeBatch then runs
					// that single entry.
					setOutputQueryParameters(pstmt, outputStatementParamCount, out);
					pstmt.executeBatch();
					// Closed here and again in finally; closing a statement that is already closed
					// has no effect in JDBC.
					pstmt.close();
				}
				else
				{
					throw new EuropeanRhoJDBCException(
						"The select statement didn't return any entries.");
				}
			}
			else
			{
				throw new EuropeanRhoJDBCException("Method " + methodName + " of " +
					resultsetColumnCount + " or less than " + resultsetColumnCount +
					" parameters could not be found.");
			}
		}
		finally
		{
			try
			{
				pstmt.close();
			}
			catch (Exception e)
			{}
			try
			{
				statement.close();
			}
			catch (Exception e)
			{}
			try
			{
				resultSet.close();
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 *  Call a valuator method and iterate through results, storing
	 *  output back to target DB/Table.
	 *
	 * @param  methodName  Signature/Name of the method to call.
	 * @param  selectQuery  a valid select SQL statement that
	 *					defines the method variables.
	 * @param  outputQuery  JDBC statement for output of the results.
	 *					    User must make sure values are in the
	 *					    order expected and number consistent
	 *					    with the valuator method used.
	 *
	 * @exception  EuropeanRhoJDBCException Thrown if user error.
	 * @exception  SQLException Thrown if JDBC error.
	 */

	public void call(String methodName, String selectQuery, String outputQuery)
		throws SQLException, EuropeanRhoJDBCException
	{
		Object out = null;
		// Created before the try, so a failure in createStatement leaves nothing for the finally
		// block to close.
		Statement statement = inputConnection.createStatement();
		PreparedStatement pstmt = null;
		try
		{
		ResultSet resultSet = statement.executeQuery(selectQuery);
		int j, resultsetColumnCount = resultSet.getMetaData().getColumnCount();
		int methodIndex = -1;
		// Scanning up from index 0 takes the overload with the most parameters that still fits the
		// column count. Example: 4 columns and overloads of 5 and 3 parameters select the
		// 3-parameter one, and column 4 is ignored.
		for (j = 0; j < sortedMethods.length; j++)
		{
			if (sortedMethods[j].getName().equals(methodName))
			{
				if (sortedMethods[j].getParameterTypes().length <= resultsetColumnCount)
				{
					methodIndex = j;
					break;
				}
			}
		}
		if (methodIndex != -1)
		{
			pstmt = outputConnection.prepareStatement(outputQuery);
			// The initial 1 is always replaced, either by the metadata count or by the marker
			// count.
			int outputStatementParamCount = 1;
			try
			{
				outputStatementParamCount = pstmt.getParameterMetaData().getParameterCount();
			}
			catch (Exception e)
			{
				// Padding with spaces makes n separated markers yield 2n + 1 tokens, so halving
				// gives n. Example: " insert into t values (?, ?) " splits into 5 tokens, giving
				// 2.
				outputStatementParamCount = new StringTokenizer(
					" " + outputQuery + " ", "?", true).countTokens() / 2;
			}
			Method method = sortedMethods[methodIndex];
			Class[] parameterTypes = method.getParameterTypes();
			int imax = parameterTypes.length;
			// One invocation and one batch entry per row. Nothing executes until every row is
			// processed, so an exception on any row leaves the whole batch unexecuted.
			while (resultSet.next())
			{
				Object[] in = new Object[imax];
				Object tempCol = null;
				for (int k = 0; k < imax; k++)
				{
					// Column k+1 feeds parameter k, so the select list must follow the method's
					// parameter order. An array parameter reads one SQL array column through
					// getByType.
					tempCol = getByType(resultSet, k + 1, parameterTypes[k]);
					in[k] = tempCol;
				}
				try
				{
					out = method.invoke(instance, in);
				}
				catch (Exception e)
				{
					throw new EuropeanRhoJDBCException("Method " + methodName +
						" failed while invoking row " + resultSet.getRow() +
						". Nested exception is " + e.toString());
				}
				setOutputQueryParameters(pstmt, outputStatementParamCount, out);
			}
			// Closes the select statement and its result set before the batch runs; the finally
			// block closes it again without effect.
			statement.close();
			pstmt.executeBatch();
			pstmt.close();
		}
		else
		{
			throw new EuropeanRhoJDBCException("Method " + methodName + " of " +
				resultsetColumnCount + " or less than " + resultsetColumnCount +
				" parameters could not be found.");
		}
		}
		finally
		{
			try
			{
				pstmt.close();
			}
			catch (Exception e)
			{}
			try
			{
				statement.close();
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 *  Call a valuator method and iterate through results, storing
	 *  output back to target DB/Table ( no method return value).
	 *  Allows rows to be mapped from resultset to output query.
	 *
	 *  @param methodName: valuator method to call
	 *  @param selectQuery: a valid SQL select query statement
	 *  that returns the method variables.
	 * @param  outputQuery  JDBC statement for output of the results.
	 *					    User must make sure values are in the
	 *					    order expected and number consistent
	 *					    with the valuator method used.
	 *
	 * @param  map  maps resultset output columns to output query values. 
	 *					columnMap columns are of the form:
	 *					int[0] = columnIndex in output query.
	 *					int[1] = columnIndex in resultset.
	 *                     Each columnIndex is 1-based.
	 * @exception  EuropeanRhoJDBCException Thrown if user error.
	 * @exception  SQLException Thrown if JDBC error.
	 */

	public void call(String methodName, String selectQuery, String outputQuery,
		int[][] map) throws SQLException, EuropeanRhoJDBCException
	{
		// A null map falls back to the plain column-order form.
		if (map == null)
		{
			call(methodName, selectQuery, outputQuery);
			return;
		}
		Object out = null;
		Statement statement = inputConnection.createStatement();
		PreparedStatement pstmt = null;
		try
		{
		ResultSet resultSet = statement.executeQuery(selectQuery);
		int j, resultsetColumnCount = resultSet.getMetaData().getColumnCount();
		// Starts from every 0-based column index and removes those named in map[i][1], leaving the
		// columns that feed the method in ascending order. Vector.remove(Object) deletes the equal
		// Integer, and an index not present removes nothing.
		Vector temp = new Vector();
		for (int i = 0; i < resultsetColumnCount; i++)
		{
			temp.add(new Integer(i));
		}
		for (int i = 0; i < map.length; i++)
		{
			temp.remove(new Integer(map[i][1] - 1));
		}
		// Example: 4 columns and map {{1,1}} leave indices [1, 2, 3], so columns 2 to 4 become the
		// method's arguments.
		int imax = temp.size();
		int[] indices = new int[imax];
		Object tempCol;
		for (int i = 0; i < imax; i++)
		{
			indices[i] = ((Integer) temp.get(i)).intValue();
		}

		int methodIndex = -1;
		for (j = 0; j < sortedMethods.length; j++)
		{
			if (sortedMethods[j].getName().equals(methodName))
			{
				// Arity is bounded by the number of unmapped columns, not by the full column
				// count.
				if (sortedMethods[j].getParameterTypes().length <= imax)
				{
					methodIndex = j;
					break;
				}
			}
		}
		if (methodIndex != -1)
		{
			pstmt = outputConnection.prepareStatement(outputQuery);
			int outputStatementParamCount = 1;
			try
			{
				outputStatementParamCount = pstmt.getParameterMetaData().getParameterCount();
			}
			catch (Exception e)
			{
				outputStatementParamCount = new StringTokenizer(
					" " + outputQuery + " ", "?", true).countTokens() / 2;
			}
			// Applies the same subtraction on the output side: markers named in map[i][0] receive
			// copied columns, and the rest, kept in indices2, receive the result in ascending
			// order.
			temp = new Vector();
			for (int i = 0; i < outputStatementParamCount; i++)
			{
				temp.add(new Integer(i));
			}
			for (int i = 0; i < map.length; i++)
			{
				temp.remove(new Integer(map[i][0] - 1));
			}
			imax = temp.size();
			int[] indices2 = new int[imax];
			for (int i = 0; i < imax; i++)
			{
				indices2[i] = ((Integer) temp.get(i)).intValue();
			}
			Method method = sortedMethods[methodIndex];
			Class[] parameterTypes = method.getParameterTypes();
			imax = parameterTypes.length;
			Object[] in;
			while (resultSet.next())
			{
				in = new Object[imax];
				for (int k = 0; k < imax; k++)
				{
					// indices[k] + 1 converts back to a 1-based column.
					tempCol = getByType(resultSet,
						indices[k] + 1, parameterTypes[k]);
					in[k] = tempCol;
				}
				try
				{
					out = method.invoke(instance, in);
				}
				catch (Exception e)
				{
					throw new EuropeanRhoJDBCException("Method " + methodName +
						" failed while invoking row " + resultSet.getRow() +
						". Nested exception is " + e.toString());
				}
				// Mirrors setOutputQueryParameters but targets only the unmapped markers. With no
				// unmapped markers, a non-null result is not bound anywhere.
				if (out == null)
				{
					for (int k = 0; k < indices2.length; k++)
					{
						// Only the unmapped markers are set to NULL; mapped markers still receive
						// their columns below.
						pstmt.setNull(indices2[k] + 1, java.sql.Types.NULL);
					}
				}
				else if (indices2.length > 1)
				{
					if (out.getClass().isArray() == true)
					{
						// Array elements beyond the number of unmapped markers are ignored.
						if (Array.getLength(out) < indices2.length)
						{
							throw new EuropeanRhoJDBCException("Result of method " +
								methodName + " incompatible with output query on row " +
								resultSet.getRow() + " (array length and number of " +
								"parameters do not match: " + Array.getLength(out) + "<" +
								indices2.length + ")");
						}
						for (int k = 0; k < indices2.length; k++)
						{
							Object obj = Array.get(out, k);
							pstmt.setObject(indices2[k] + 1, obj);
						}
					}
					else
					{
						throw new EuropeanRhoJDBCException(
							"Output query has multiple IN values but method " +
							methodName + " did not return an array on row " +
							resultSet.getRow());
					}
				}
				else if (indices2.length == 1)
				{
					// With one unmapped marker, even an array result is bound whole.
					pstmt.setObject(indices2[0] + 1, out);
				}
				// Mapped columns are copied as read by getObject, without passing through the
				// method. Example: output "insert into t values (?, ?)" with map {{1,1}} gets
				// column 1 in marker 1 and the result in marker 2.
				for (int k = 0; k < map.length; k++)
				{
					pstmt.setObject(map[k][0], resultSet.getObject(map[k][1]));
				}
				// Added directly because this form binds its own markers instead of calling
				// setOutputQueryParameters.
				pstmt.addBatch();
			}
			statement.close();
			pstmt.executeBatch();
			pstmt.close();
		}
		else
		{
			throw new EuropeanRhoJDBCException("Method " + methodName + " of " +
				resultsetColumnCount + " or less than " + resultsetColumnCount +
				" parameters could not be found.");
		}
		}
		finally
		{
			try
			{
				pstmt.close();
			}
			catch (Exception e)
			{}
			try
			{
				statement.close();
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 *  Call a valuator method with the given arguments and store
	 *  its output through the output query.
	 *
	 * @param  methodName  name of the method to call
	 * @param  in  an array of input arguments to pass to the
	 *				valuator method
	 * @param  outputQuery  SQL statement to store the results to.
	 *
	 * @exception  EuropeanRhoJDBCException thrown upon arguments/DB error.
	 * @exception  SQLException Thrown upon DB error.
	 */
	public void call(String methodName, Object[] in, String outputQuery)
		throws SQLException, EuropeanRhoJDBCException
	{
		Object out = null;
		int j;
		// A null argument list is treated as empty, so only a zero-parameter overload can match.
		if (in == null)
		{
			in = new Object[0];
		}
		int methodIndex = -1;
		for (j = 0; j < sortedMethods.length; j++)
		{
			if (sortedMethods[j].getName().equals(methodName))
			{
				// Picks the overload with the most parameters not exceeding in.length.
				if (sortedMethods[j].getParameterTypes().length <= in.length)
				{
					methodIndex = j;
					break;
				}
			}
		}
		if (methodIndex != -1)
		{
			// Prepared before the inner try, whose finally block closes it even when invoking or
			// binding throws.
			PreparedStatement pstmt = outputConnection.prepareStatement(outputQuery);
			try
			{
			int outputStatementParamCount = 1;
			try
			{
				outputStatementParamCount = pstmt.getParameterMetaData().getParameterCount();
			}
			catch (Exception e)
			{
				outputStatementParamCount = new StringTokenizer(
					" " + outputQuery + " ", "?", true).countTokens() / 2;
			}
			Method method = sortedMethods[methodIndex];
			Class[] parameterTypes = method.getParameterTypes();
			Object[] inParams = new Object[parameterTypes.length];
			// Only the first parameterTypes.length arguments are passed and the extra ones are
			// dropped. They go to Method.invoke as given, with no JDBC type conversion.
			for (int k = 0; k < parameterTypes.length; k++)
			{
				inParams[k] = in[k];
			}
			try
			{
				out = method.invoke(instance, inParams);
			}
			catch (Exception e)
			{
				throw new EuropeanRhoJDBCException("Method " + methodName +
					" failed. Nested exception is " + e.toString());
			}
			// A single result gives a batch of one entry.
			setOutputQueryParameters(pstmt, outputStatementParamCount, out);
			pstmt.executeBatch();
			pstmt.close();
			}
			finally
			{
				try
				{
					pstmt.close();
				}
				catch (Exception e)
				{}
			}
		}
		else
		{
			throw new EuropeanRhoJDBCException("Method " + methodName + " of " +
				in.length + " or less than " + in.length +
				" parameters could not be found.");
		}
	}

	/**
	 *  Call a valuator method for each row of the select query
	 *  without storing output back to the database.
	 *
	 * @param  methodName  name of the method to call
	 * @param  selectQuery  a valid select SQL statement that
	 *					defines the method variables.
	 *
	 * @return     the method results, one per row
	 * @exception  EuropeanRhoJDBCException thrown upon arguments/DB error.
	 * @exception  SQLException Thrown upon DB error.
	 */

	public Object[] call(String methodName, String selectQuery)
		throws SQLException, EuropeanRhoJDBCException
	{
		Object out = null;
		Statement statement = inputConnection.createStatement();
		try
		{
		ResultSet resultSet = statement.executeQuery(selectQuery);
		int j, resultsetColumnCount = resultSet.getMetaData().getColumnCount();
		int methodIndex = -1;
		for (j = 0; j < sortedMethods.length; j++)
		{
			if (sortedMethods[j].getName().equals(methodName))
			{
				if (sortedMethods[j].getParameterTypes().length <= resultsetColumnCount)
				{
					methodIndex = j;
					break;
				}
			}
		}
		if (methodIndex != -1)
		{
			// Results are collected in row order; an empty result set yields an empty array.
			Vector results = new Vector();
			Method method = sortedMethods[methodIndex];
			Class[] parameterTypes = method.getParameterTypes();
			int imax = parameterTypes.length;
			while (resultSet.next())
			{
				Object[] in = new Object[imax];
				Object tempCol = null;
				for (int k = 0; k < imax; k++)
				{
					// Column k+1 feeds parameter k, as in the three-argument call.
					tempCol = getByType(resultSet, k + 1, parameterTypes[k]);
					in[k] = tempCol;
				}
				try
				{
					out = method.invoke(instance, in);
				}
				catch (Exception e)
				{
					throw new EuropeanRhoJDBCException("Method " + methodName +
						" failed while invoking row " + resultSet.getRow() +
						". Nested exception is " + e.toString());
				}
				// A void method or null result adds a null element, so there is still one entry
				// per row.
				results.addElement(out);
			}
			// Closed before returning; the finally block closes it again without effect.
			statement.close();
			return results.toArray();
		}
		else
		{
			throw new EuropeanRhoJDBCException("Method " + methodName + " of " +
				resultsetColumnCount + " or less than " + resultsetColumnCount +
				" parameters could not be found.");
		}
		}
		finally
		{
			try
			{
				statement.close();
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * Returns the valuator's declared methods ordered by descending parameter count, which every
	 * lookup depends on: scanning up from index 0 finds the largest fitting overload, and scanning
	 * down from the end finds the smallest. getDeclaredMethods excludes inherited methods. Ties
	 * keep the order reflection returned, because the sort is stable, and that order is
	 * unspecified.
	 */
	private Method[] getSortedMethods()
	{
		Method[] methods = instance.getClass().getDeclaredMethods();
		Arrays.sort(methods, new Comparator()
		{
			public int compare(Object obj1, Object obj2)
			{
				// Yields len2 - len1, which is negative when obj1 has more parameters and so puts
				// obj1 first. Example: lengths 5 and 3 give -2.
				return -((Method) obj1).
					getParameterTypes().length +
					((Method) obj2).getParameterTypes().
					length;
			}
		});
		return methods;
	}

	/**
	 * Loads each driver class by name, instantiates it and calls connect on it directly rather
	 * than through DriverManager. Driver.connect returns null for a URL that driver does not
	 * accept, which leaves that connection field null.
	 */
	private void establishConnections() throws ClassNotFoundException, 
		SQLException, InstantiationException, IllegalAccessException, 
		ExceptionInInitializerError, SecurityException
	{
		if (separateConnections == true)
		{
			Driver driver = (Driver) Class.
				forName(inputDriverName).
				newInstance();
			Properties myProperties;
			if (inputInfo != null)
			{
				// The caller's Properties become defaults of a new object, so the user and
				// password set below go into the new object and take precedence while the caller's
				// copy is unchanged. Without info, system properties serve as the defaults.
				myProperties = new Properties(inputInfo);
			}
			else
			{
				myProperties = new Properties(System.getProperties());
			}
			// A null user or password is not set, so any value from the defaults still applies.
			if (inputUser!=null) myProperties.setProperty("user", inputUser);
			if (inputPassword!=null) myProperties.setProperty("password", inputPassword);
			inputConnection = driver.connect(inputURL, myProperties);

			// The output driver is loaded and instantiated separately, so input and output may use
			// different driver classes.
			driver = (Driver) Class.
				forName(outputDriverName).
				newInstance();

			if (outputInfo != null)
			{
				myProperties = new Properties(outputInfo);
			}
			else
			{
				myProperties = new Properties(System.getProperties());
			}
			if (outputUser!=null) myProperties.setProperty("user", outputUser);
			if (outputPassword!=null) myProperties.setProperty("password", outputPassword);

			outputConnection = driver.connect(outputURL, myProperties);
		}

		else
		{
			Driver driver = (Driver) Class.
				forName(inputDriverName).
				newInstance();
			Properties myProperties;
			if (inputInfo != null)
			{
				myProperties = new Properties(inputInfo);
			}
			else
			{
				myProperties = new Properties(System.getProperties());
			}
			if (inputUser!=null) myProperties.setProperty("user", inputUser);
			if (inputPassword!=null) myProperties.setProperty("password", inputPassword);
			inputConnection = driver.connect(inputURL, myProperties);
			// Single-connection mode: both fields refer to one Connection.
			outputConnection = inputConnection;
		}
	}

	/**
	 * Reads the column at the given 1-based index from the current row as the Java value the type
	 * calls for. Each primitive or wrapper type uses its matching typed getter, any array type
	 * uses ResultSet.getArray, and everything else uses getObject. Typed getters return 0 or false
	 * for SQL NULL, so null columns reach both primitive and wrapper parameters as zero or false.
	 */
	private Object getByType(ResultSet resultSet, int index, Class type) 
		throws SQLException
	{
		// Each test covers the primitive type and its wrapper. The wrapper Class objects are
		// looked up on first use and cached in the static fields.
		if ((type == byte.class) || (type == (byteClass == null
			? (byteClass = classForName("java.lang.Byte")) : byteClass)))
		{
			return new Byte(resultSet.getByte(index));
		}
		else if ((type == short.class) || (type == (shortClass == null
			? (shortClass = classForName("java.lang.Short")) : shortClass)))
		{
			return new Short(resultSet.getShort(index));
		}
		else if ((type == int.class) || (type == (integerClass == null
			? (integerClass = classForName("java.lang.Integer"))
			: integerClass)))
		{
			return new Integer(resultSet.getInt(index));
		}
		else if ((type == long.class) || (type == (longClass == null
			? (longClass = classForName("java.lang.Long")) : longClass)))
		{
			return new Long(resultSet.getLong(index));
		}
		else if ((type == float.class) || (type == (floatClass == null
			? (floatClass = classForName("java.lang.Float")) : floatClass)))
		{
			return new Float(resultSet.getFloat(index));
		}
		else if ((type == double.class) || (type == (doubleClass == null
			? (doubleClass = classForName("java.lang.Double")) : doubleClass)))
		{
			return new Double(resultSet.getDouble(index));
		}
		else if ((type == boolean.class) || (type == (booleanClass == null
			? (booleanClass = classForName("java.lang.Boolean")) : booleanClass)))
		{
			return new Boolean(resultSet.getBoolean(index));
		}
		else if ((type == char.class) || (type == (characterClass == null
			? (characterClass = classForName("java.lang.Character"))
			: characterClass)))
		{
			// char parameters are read with getInt and returned as a Character.
			return new Character((char) resultSet.getInt(index));
		}
		else if (type.isArray())
		{
			// Fully qualified because java.lang.reflect.Array is imported. A SQL NULL array
			// becomes a null argument.
			java.sql.Array array = resultSet.getArray(index);
			return array == null ? null : array.getArray();
		}
		else
		{
			// Any other type, such as String or Object, is returned as the driver maps it.
			return resultSet.getObject(index);
		}
	}

	/**
	 * Binds one result to markers 1..count and adds exactly one batch entry. Null sets every
	 * marker to NULL, a single marker takes the result as is, and several markers take the first
	 * count elements of an array result. Example: count 2 and a result double[]{0.5, 1.2, 3.0}
	 * bind 0.5 and 1.2 and ignore 3.0. With count 0 nothing is bound, but the entry is still
	 * added.
	 */
	private void setOutputQueryParameters(PreparedStatement statement, int count, 
		Object out) throws SQLException
	{
		if (out == null)
		{
			for (int o = 1; o <= count; o++)
			{
				statement.setNull(o, java.sql.Types.NULL);
			}
		}
		else if (count > 1)
		{
			if (out.getClass().isArray() == true)
			{
				// A shorter array is rejected before any marker is bound, so no partial entry is
				// added.
				if (Array.getLength(out) < count)
				{
					throw new EuropeanRhoJDBCException(
						"Array returned by method has fewer " +
						"elements than the number of parameters " +
						"in output statement (" + Array.getLength(out) +
						"<" + count + ")");
				}
				else
				{
					for (int o = 0; o < count; o++)
					{
						Object obj = Array.get(out, o);
						// Array.get boxes primitive elements, so setObject receives wrappers such
						// as Double.
						statement.setObject(o + 1, obj);
					}
				}
			}
			else
			{
				throw new EuropeanRhoJDBCException(
					"Output query has multiple parameters but method did not return an array");
			}
		}
		else if (count == 1)
		{
			// With one marker, even an array result is bound whole through setObject.
			statement.setObject(1, out);
		}
		// Reached on every path that does not throw, so each call adds exactly one entry.
		statement.addBatch();
	}

	/**
	 * Caches shared by all instances and filled on first use by getByType and oneSelect; a null
	 * field means that class has not been looked up yet.
	 */
	static Class arrayListClass, byteClass, shortClass, integerClass,
		longClass, floatClass, doubleClass, booleanClass, characterClass;

	/**
	 * Loads a class by name and turns the checked ClassNotFoundException into
	 * NoClassDefFoundError, so the lookup can sit inside the conditional expressions above. Only
	 * java.lang and java.util class names are passed here.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (java.lang.ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
