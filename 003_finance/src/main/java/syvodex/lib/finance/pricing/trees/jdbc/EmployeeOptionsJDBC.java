/*
 * Runs EmployeeOptions methods on data read through JDBC. Rows from an input query become method
 * arguments, the method is found by name and invoked by reflection on one shared EmployeeOptions
 * object, and the result is either returned or bound to an output prepared statement and executed
 * as a batch. A constructor opens the connections, creates the EmployeeOptions object and only
 * then sorts its declared methods by parameter count; every lookup walks that sorted array.
 * oneSelect folds a whole result set into one call, while the call overloads invoke once per row,
 * or once on given objects.
 */
package syvodex.lib.finance.pricing.trees.jdbc;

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

import syvodex.lib.finance.pricing.trees.EmployeeOptions;

public class EmployeeOptionsJDBC
{

	/**
	 * Opens separate input and output connections, each with its own driver, URL, credentials and
	 * property defaults. Because the last catch takes every Throwable, no failure leaves this body
	 * unwrapped: each is rethrown as EmployeeOptionsJDBCException carrying the original
	 * exception's text, after closing whatever was already opened.
	 */
	public EmployeeOptionsJDBC(String inputDriverName, String inputURL, String inputUser, String inputPassword, Properties inputInfo, String outputDriverName, String outputURL, String outputUser, String outputPassword, Properties outputInfo)
		throws EmployeeOptionsJDBCException, SQLException
	{
		try
		{
			// Must be set before establishConnections, which branches on it.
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
			// The object must exist before getSortedMethods runs, since that method reads its
			// class.
			instance = new EmployeeOptions();
			sortedMethods = getSortedMethods();
			return;
		}
		catch(ClassNotFoundException e)
		{
			try
			{
				// inputConnection is still null if the failure came before the input connect; the
				// resulting NullPointerException is absorbed by the empty catch.
				inputConnection.close();
			}
			catch(Exception exception1) { }
			throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Could not find driver. Nested exception is: ").append(e.toString()).toString());
		}
		catch(InstantiationException e)
		{
			try
			{
				inputConnection.close();
			}
			catch(Exception exception2) { }
			throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: ").append(e.toString()).toString());
		}
		catch(Throwable e)
		{
			// Covers the remaining failures, such as IllegalAccessException from the driver
			// constructor, SQLException from connect or an error from a driver's static
			// initialiser, and closes both connections since either may be open.
			try
			{
				inputConnection.close();
			}
			catch(Exception exception3) { }
			try
			{
				outputConnection.close();
			}
			catch(Exception exception4) { }
			throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Error or exception caught while establishing JDBC connections with the EmployeeOptions class. Nested exception is: ").append(e.toString()).toString());
		}
	}

	/**
	 * Uses one connection for reading and writing; the output driver, URL and credentials stay
	 * null. Failures are handled as in the two-connection constructor, except that only the input
	 * connection is closed.
	 */
	public EmployeeOptionsJDBC(String inputDriverName, String inputURL, String inputUser, String inputPassword, Properties inputInfo)
		throws SQLException, EmployeeOptionsJDBCException
	{
		try
		{
			separateConnections = false;
			this.inputDriverName = inputDriverName;
			this.inputURL = inputURL;
			this.inputUser = inputUser;
			this.inputPassword = inputPassword;
			this.inputInfo = inputInfo;
			establishConnections();
			instance = new EmployeeOptions();
			sortedMethods = getSortedMethods();
		}
		catch(ClassNotFoundException e)
		{
			try
			{
				inputConnection.close();
			}
			catch(Exception exception) { }
			throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Could not find driver. Nested exception is: ").append(e.toString()).toString());
		}
		catch(InstantiationException e)
		{
			try
			{
				inputConnection.close();
			}
			catch(Exception exception1) { }
			throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: ").append(e.toString()).toString());
		}
		catch(Throwable e)
		{
			try
			{
				inputConnection.close();
			}
			catch(Exception exception2) { }
			throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Error or exception caught while establishing JDBC connections with the EmployeeOptions class. Nested exception is: ").append(e.toString()).toString());
		}
		// Reached only on success, since every catch throws; establishConnections has already made
		// the same assignment in this mode.
		outputConnection = inputConnection;
	}

	/**
	 * Returns the object all reflective calls run on, so a caller can read or set its state
	 * between calls; null after close.
	 */
	public EmployeeOptions instance()
	{
		return (EmployeeOptions)instance;
	}

	/**
	 * Closes both connections, ignoring errors. With one shared connection the second close meets
	 * an already closed connection, which JDBC treats as a no-op. Later calls fail when they
	 * create a statement, as JDBC throws SQLException on a closed connection.
	 */
	public void close()
	{
		try
		{
			inputConnection.close();
		}
		catch(Exception exception) { }
		try
		{
			outputConnection.close();
		}
		catch(Exception exception1) { }
		instance = null;
	}

	/**
	 * Reads the whole input result set into one set of arguments and invokes methodName once,
	 * returning its result, which is null for a void method. Scalar parameters take the first
	 * row's values, each one-dimensional array parameter collects its column from every row, and a
	 * single two-dimensional parameter collects several adjacent columns from every row. Throws
	 * EmployeeOptionsJDBCException when no overload fits, no rows come back, a parameter has three
	 * or more dimensions, two parameters are two-dimensional, or the method throws.
	 */
	public Object oneSelect(String methodName, String inputQuery)
		throws SQLException, EmployeeOptionsJDBCException
	{
		Statement inputStatement = null;
		ResultSet inputResultSet = null;
		try
		{
			Object possibleOutput = null;
			inputStatement = inputConnection.createStatement();
			inputResultSet = inputStatement.executeQuery(inputQuery);
			int numOfInputColumns = inputResultSet.getMetaData().getColumnCount();
			int iMethod = -1;
			// sortedMethods is in descending parameter count, so counting i down from the end
			// visits overloads from fewest parameters to most.
			int i = sortedMethods.length;
			// Walk from the fewest parameters upwards; stop at the first overload with exactly
			// one two-dimensional array parameter, otherwise keep the last one that fits.
			search: do
			{
				if(--i < 0)
					break;
				if(!sortedMethods[i].getName().equals(methodName))
					continue;
				// Every later index has at least as many parameters, so once one overload exceeds
				// the column count none further can fit.
				if(sortedMethods[i].getParameterTypes().length > numOfInputColumns)
					break;
				Class methodParams[] = sortedMethods[i].getParameterTypes();
				boolean foundArray = false;
				int j = 0;
				do
				{
					if(j >= methodParams.length)
						break;
					// Counts only arrays of exactly two dimensions, such as double[][]; a
					// three-dimensional parameter is not counted here and is rejected only after
					// selection.
					if(methodParams[j].isArray() && methodParams[j].getComponentType().isArray() && !methodParams[j].getComponentType().getComponentType().isArray())
					{
						if(!foundArray)
						{
							foundArray = true;
							j++;
						} else
						{
							foundArray = false;
							// An overload with a second two-dimensional parameter is skipped
							// without being recorded in iMethod.
							continue search;
						}
						continue;
					}
					j++;
				} while(true);
				// Example with three columns and overloads f(double), f(double, double) and
				// f(double[][]): f(double[][]) is chosen, as the walk stops on it before reaching
				// two parameters. Without it, f(double) and then f(double, double) are recorded
				// and the latter is kept.
				iMethod = i;
				if(!foundArray)
					continue;
				break;
			} while(true);
			// Reached only when no overload fits the column count or every fitting one has two or
			// more two-dimensional parameters. This scan from index 0 takes the fitting overload
			// with the most parameters, which in the second case is then rejected with an
			// exception while columns are assigned.
			if(iMethod < 0)
			{
				for(int i1 = 0; i1 < sortedMethods.length; i1++)
				{
					if(!sortedMethods[i1].getName().equals(methodName))
						continue;
					if(sortedMethods[i1].getParameterTypes().length <= numOfInputColumns)
					{
						iMethod = i1;
						break;
					}
				}

			}
			if(iMethod >= 0)
			{
				Method invokedMethod = sortedMethods[iMethod];
				Class invokedMethodParams[] = invokedMethod.getParameterTypes();
				int numOfInputParameters = invokedMethodParams.length;
				// Arguments are built only when at least one row exists.
				if(inputResultSet.next())
				{
					int iArray2D = -1;
					int numOfArray2DColumns = -1;
					Class array2DComponentClass = null;
					// Holds each parameter's 1-based starting column; parameters take consecutive
					// columns from left to right.
					int inputColumnOf[] = new int[numOfInputParameters];
					ArrayList arraysParamArray = new ArrayList();
					int i2 = 0;
					int nextColumn = 1;
					// A two-dimensional array parameter takes all the columns not used by the other parameters.
					do
					{
						if(i2 >= numOfInputParameters)
							break;
						inputColumnOf[i2] = nextColumn;
						if(invokedMethodParams[i2].isArray())
						{
							if(invokedMethodParams[i2].getComponentType().isArray())
							{
								if(invokedMethodParams[i2].getComponentType().getComponentType().isArray())
									throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Parameter no. ").append(i2 + 1).append(" is an array of three or more dimensions. This method will ").append("only work for methods with up to two-dimension array parameters.").toString());
								if(iArray2D >= 0)
									throw new EmployeeOptionsJDBCException((new StringBuilder()).append("This method cannot handle methods with more than one two-").append("dimensional array parameters. Parameters no. ").append(iArray2D + 1).append(" and ").append(i2 + 1).append(" are both two-dimensional arrays.").toString());
								iArray2D = i2;
								// A two-dimensional parameter absorbs every column beyond one per
								// parameter. Example: five columns and f(double a, double[][] m,
								// int n): a reads column 1, m reads columns 2 to 4 (5 - 3 + 1 = 3
								// columns), nextColumn jumps by 2 and then 1, so n reads column 5.
								// Without such a parameter, columns past the parameter count are
								// ignored.
								nextColumn += numOfInputColumns - numOfInputParameters;
								numOfArray2DColumns = (numOfInputColumns - numOfInputParameters) + 1;
								array2DComponentClass = invokedMethodParams[i2].getComponentType().getComponentType();
							} else
							{
								arraysParamArray.add(new Integer(i2));
							}
						}
						i2++;
						nextColumn++;
					} while(true);
					int arraysParams[] = new int[arraysParamArray.size()];
					for(int i3 = 0; i3 < arraysParamArray.size(); i3++)
						arraysParams[i3] = ((Integer)arraysParamArray.get(i3)).intValue();

					Object invokeParams[] = new Object[numOfInputParameters];
					for(int i4 = 0; i4 < arraysParams.length; i4++)
						invokeParams[arraysParams[i4]] = new ArrayList();

					if(iArray2D >= 0)
					{
						// Until the final conversion the two-dimensional argument is an
						// ArrayList[] with one list per input column; the ArrayList class is
						// looked up once and cached in a static field.
						invokeParams[iArray2D] = Array.newInstance(arrayListClass == null ? (arrayListClass = loadClass("java.util.ArrayList")) : arrayListClass, numOfArray2DColumns);
						for(int i5 = numOfArray2DColumns; --i5 >= 0;)
							Array.set(invokeParams[iArray2D], i5, new ArrayList());

					}
					// The first row gives each scalar parameter its only value and every array
					// parameter its first element; later rows never touch scalar parameters.
					for(int column = 0; column < numOfInputParameters; column++)
					{
						int firstColumn = inputColumnOf[column];
						if(invokedMethodParams[column].isArray())
						{
							if(column == iArray2D)
							{
								for(int j = 0; j < numOfArray2DColumns; j++)
									((ArrayList)Array.get(invokeParams[column], j)).add(getByType(inputResultSet, firstColumn + j, array2DComponentClass));

							} else
							{
								((ArrayList)invokeParams[column]).add(getByType(inputResultSet, firstColumn, invokedMethodParams[column].getComponentType()));
							}
						} else
						{
							invokeParams[column] = getByType(inputResultSet, firstColumn, invokedMethodParams[column]);
						}
					}

					// Further rows only extend the array parameters.
					while(inputResultSet.next())
					{
						// nextRow records whether this row's two-dimensional columns are already
						// read, and starts true when there are none. The 2D values are read just
						// before the first one-dimensional array parameter that follows the 2D
						// one, or after all of them, so columns within a row are read left to
						// right, the order JDBC recommends for portability.
						boolean nextRow = iArray2D < 0;
						for(int ip = 0; ip < arraysParams.length; ip++)
						{
							int column = arraysParams[ip];
							int arrayColumn = inputColumnOf[column];
							if(!nextRow && iArray2D < column)
							{
								for(int j1 = 0; j1 < numOfArray2DColumns; j1++)
									((ArrayList)Array.get(invokeParams[iArray2D], j1)).add(getByType(inputResultSet, inputColumnOf[iArray2D] + j1, array2DComponentClass));

								nextRow = true;
							}
							((ArrayList)invokeParams[column]).add(getByType(inputResultSet, arrayColumn, invokedMethodParams[column].getComponentType()));
						}

						if(nextRow)
							continue;
						int array2DColumn = inputColumnOf[iArray2D];
						for(int j2 = 0; j2 < numOfArray2DColumns; j2++)
							((ArrayList)Array.get(invokeParams[iArray2D], j2)).add(getByType(inputResultSet, array2DColumn + j2, array2DComponentClass));
					}

					// Turns each collected list into an array of the parameter's component type;
					// Array.set unwraps the boxed values when that type is primitive, so a
					// double[] parameter receives plain doubles.
					for(int ip = 0; ip < arraysParams.length; ip++)
					{
						int column = arraysParams[ip];
						ArrayList inputList = (ArrayList)invokeParams[column];
						Object temp = Array.newInstance(invokedMethodParams[column].getComponentType(), inputList.size());
						for(int k = inputList.size(); --k >= 0;)
							Array.set(temp, k, inputList.get(k));

						invokeParams[column] = temp;
					}

					if(iArray2D >= 0)
					{
						// The result is indexed [column][row]: in the five-column example with
						// four rows, m is double[3][4] and m[j][k] is column 2 + j of row k + 1.
						Object temp = Array.newInstance(invokedMethodParams[iArray2D].getComponentType(), numOfArray2DColumns);
						for(int j3 = 0; j3 < numOfArray2DColumns; j3++)
						{
							ArrayList l = (ArrayList)Array.get(invokeParams[iArray2D], j3);
							Object temp2 = Array.newInstance(invokedMethodParams[iArray2D].getComponentType().getComponentType(), l.size());
							for(int k = l.size(); --k >= 0;)
								Array.set(temp2, k, l.get(k));

							Array.set(temp, j3, temp2);
						}

						invokeParams[iArray2D] = temp;
					}
					possibleOutput = null;
					try
					{
						// Runs on the shared EmployeeOptions object; any reflection failure or
						// exception thrown by the method is wrapped, keeping only its toString
						// text.
						possibleOutput = invokedMethod.invoke(instance, invokeParams);
					}
					catch(Exception iae)
					{
						throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Method ").append(methodName).append(" threw the following exception: ").append(iae.toString()).toString());
					}
					return possibleOutput;
				} else
				{
					throw new EmployeeOptionsJDBCException("The select statement didn't return any entries.");
				}
			} else
			{
				throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Method ").append(methodName).append(" of ").append(numOfInputColumns).append(" or less than ").append(numOfInputColumns).append(" parameters could not be found.").toString());
			}
		}
		finally
		{
			// The statement and result set may still be null if createStatement or executeQuery
			// failed; the empty catches absorb that and any close error. Closing the statement
			// already closes its result set under JDBC, so the second close has nothing left to
			// do.
			try
			{
				inputStatement.close();
			}
			catch(Exception ex) { }
			try
			{
				inputResultSet.close();
			}
			catch(Exception ex) { }
		}
	}

	/**
	 * Picks the overload and builds the arguments exactly as the two-argument form, then binds the
	 * single result to outputQuery on the output connection and executes it as a one-entry batch.
	 * The output statement is prepared only after an overload is found and before any row is read.
	 */
	public void oneSelect(String methodName, String inputQuery, String outputQuery)
		throws SQLException, EmployeeOptionsJDBCException
	{
		Statement inputStatement = null;
		ResultSet inputResultSet = null;
		PreparedStatement outputPreparedStatement = null;
		try
		{
			Object possibleOutput = null;
			inputStatement = inputConnection.createStatement();
			inputResultSet = inputStatement.executeQuery(inputQuery);
			int numOfInputColumns = inputResultSet.getMetaData().getColumnCount();
			int iMethod = -1;
			int i = sortedMethods.length;
			// Walk from the fewest parameters upwards; stop at the first overload with exactly
			// one two-dimensional array parameter, otherwise keep the last one that fits.
			search: do
			{
				if(--i < 0)
					break;
				if(!sortedMethods[i].getName().equals(methodName))
					continue;
				if(sortedMethods[i].getParameterTypes().length > numOfInputColumns)
					break;
				Class methodParams[] = sortedMethods[i].getParameterTypes();
				boolean foundArray = false;
				int j = 0;
				do
				{
					if(j >= methodParams.length)
						break;
					if(methodParams[j].isArray() && methodParams[j].getComponentType().isArray() && !methodParams[j].getComponentType().getComponentType().isArray())
					{
						if(!foundArray)
						{
							foundArray = true;
							j++;
						} else
						{
							foundArray = false;
							continue search;
						}
						continue;
					}
					j++;
				} while(true);
				iMethod = i;
				if(!foundArray)
					continue;
				break;
			} while(true);
			if(iMethod < 0)
			{
				for(int i1 = 0; i1 < sortedMethods.length; i1++)
				{
					if(!sortedMethods[i1].getName().equals(methodName))
						continue;
					if(sortedMethods[i1].getParameterTypes().length <= numOfInputColumns)
					{
						iMethod = i1;
						break;
					}
				}

			}
			if(iMethod >= 0)
			{
				outputPreparedStatement = outputConnection.prepareStatement(outputQuery);
				boolean useBatches = false;
				int numOfOutputParameters = 0;
				try
				{
					// Uses the parameter metadata count when the driver supplies it. If the driver
					// throws or gives no metadata, the resulting exception leads to counting the
					// "?" markers instead.
					numOfOutputParameters = outputPreparedStatement.getParameterMetaData().getParameterCount();
				}
				catch(Exception e)
				{
					// Padding with spaces makes the tokenizer return text, '?', text and so on,
					// ending with text, so n markers give 2n + 1 tokens and integer division
					// yields n. Example: " INSERT INTO t VALUES (?, ?) " gives five tokens, so 2.
					numOfOutputParameters = (new StringTokenizer((new StringBuilder()).append(" ").append(outputQuery).append(" ").toString(), "?", true)).countTokens() / 2;
				}
				Method invokedMethod = sortedMethods[iMethod];
				Class invokedMethodParams[] = invokedMethod.getParameterTypes();
				int numOfInputParameters = invokedMethodParams.length;
				if(inputResultSet.next())
				{
					int iArray2D = -1;
					int numOfArray2DColumns = -1;
					Class array2DComponentClass = null;
					int inputColumnOf[] = new int[numOfInputParameters];
					ArrayList arraysParamArray = new ArrayList();
					int i2 = 0;
					int nextColumn = 1;
					// A two-dimensional array parameter takes all the columns not used by the other parameters.
					do
					{
						if(i2 >= numOfInputParameters)
							break;
						inputColumnOf[i2] = nextColumn;
						if(invokedMethodParams[i2].isArray())
						{
							if(invokedMethodParams[i2].getComponentType().isArray())
							{
								if(invokedMethodParams[i2].getComponentType().getComponentType().isArray())
									throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Parameter no. ").append(i2 + 1).append(" is an array of three or more dimensions. This method will ").append("only work for methods with up to two-dimension array parameters.").toString());
								if(iArray2D >= 0)
									throw new EmployeeOptionsJDBCException((new StringBuilder()).append("This method cannot handle methods with more than one two-").append("dimensional array parameters. Parameters no. ").append(iArray2D + 1).append(" and ").append(i2 + 1).append(" are both two-dimensional arrays.").toString());
								iArray2D = i2;
								nextColumn += numOfInputColumns - numOfInputParameters;
								numOfArray2DColumns = (numOfInputColumns - numOfInputParameters) + 1;
								array2DComponentClass = invokedMethodParams[i2].getComponentType().getComponentType();
							} else
							{
								arraysParamArray.add(new Integer(i2));
							}
						}
						i2++;
						nextColumn++;
					} while(true);
					int arraysParams[] = new int[arraysParamArray.size()];
					for(int i3 = 0; i3 < arraysParamArray.size(); i3++)
						arraysParams[i3] = ((Integer)arraysParamArray.get(i3)).intValue();

					Object invokeParams[] = new Object[numOfInputParameters];
					for(int i4 = 0; i4 < arraysParams.length; i4++)
						invokeParams[arraysParams[i4]] = new ArrayList();

					if(iArray2D >= 0)
					{
						invokeParams[iArray2D] = Array.newInstance(arrayListClass == null ? (arrayListClass = loadClass("java.util.ArrayList")) : arrayListClass, numOfArray2DColumns);
						for(int i5 = numOfArray2DColumns; --i5 >= 0;)
							Array.set(invokeParams[iArray2D], i5, new ArrayList());

					}
					for(int column = 0; column < numOfInputParameters; column++)
					{
						int firstColumn = inputColumnOf[column];
						if(invokedMethodParams[column].isArray())
						{
							if(column == iArray2D)
							{
								for(int j = 0; j < numOfArray2DColumns; j++)
									((ArrayList)Array.get(invokeParams[column], j)).add(getByType(inputResultSet, firstColumn + j, array2DComponentClass));

							} else
							{
								((ArrayList)invokeParams[column]).add(getByType(inputResultSet, firstColumn, invokedMethodParams[column].getComponentType()));
							}
						} else
						{
							invokeParams[column] = getByType(inputResultSet, firstColumn, invokedMethodParams[column]);
						}
					}

					// Further rows only extend the array parameters.
					while(inputResultSet.next())
					{
						boolean nextRow = iArray2D < 0;
						for(int ip = 0; ip < arraysParams.length; ip++)
						{
							int column = arraysParams[ip];
							int arrayColumn = inputColumnOf[column];
							if(!nextRow && iArray2D < column)
							{
								for(int j1 = 0; j1 < numOfArray2DColumns; j1++)
									((ArrayList)Array.get(invokeParams[iArray2D], j1)).add(getByType(inputResultSet, inputColumnOf[iArray2D] + j1, array2DComponentClass));

								nextRow = true;
							}
							((ArrayList)invokeParams[column]).add(getByType(inputResultSet, arrayColumn, invokedMethodParams[column].getComponentType()));
						}

						if(nextRow)
							continue;
						int array2DColumn = inputColumnOf[iArray2D];
						for(int j2 = 0; j2 < numOfArray2DColumns; j2++)
							((ArrayList)Array.get(invokeParams[iArray2D], j2)).add(getByType(inputResultSet, array2DColumn + j2, array2DComponentClass));
					}

					for(int ip = 0; ip < arraysParams.length; ip++)
					{
						int column = arraysParams[ip];
						ArrayList inputList = (ArrayList)invokeParams[column];
						Object temp = Array.newInstance(invokedMethodParams[column].getComponentType(), inputList.size());
						for(int k = inputList.size(); --k >= 0;)
							Array.set(temp, k, inputList.get(k));

						invokeParams[column] = temp;
					}

					if(iArray2D >= 0)
					{
						Object temp = Array.newInstance(invokedMethodParams[iArray2D].getComponentType(), numOfArray2DColumns);
						for(int j3 = 0; j3 < numOfArray2DColumns; j3++)
						{
							ArrayList l = (ArrayList)Array.get(invokeParams[iArray2D], j3);
							Object temp2 = Array.newInstance(invokedMethodParams[iArray2D].getComponentType().getComponentType(), l.size());
							for(int k = l.size(); --k >= 0;)
								Array.set(temp2, k, l.get(k));

							Array.set(temp, j3, temp2);
						}

						invokeParams[iArray2D] = temp;
					}
					possibleOutput = null;
					try
					{
						possibleOutput = invokedMethod.invoke(instance, invokeParams);
					}
					catch(Exception iae)
					{
						throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Method ").append(methodName).append(" threw the following exception: ").append(iae.toString()).toString());
					}
					// Adds the one batch entry, which executeBatch then writes; the finally block
					// closes the statement again, which JDBC treats as a no-op.
					setOutputQueryParameters(outputPreparedStatement, numOfOutputParameters, possibleOutput);
					outputPreparedStatement.executeBatch();
					outputPreparedStatement.close();
				} else
				{
					throw new EmployeeOptionsJDBCException("The select statement didn't return any entries.");
				}
			} else
			{
				throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Method ").append(methodName).append(" of ").append(numOfInputColumns).append(" or less than ").append(numOfInputColumns).append(" parameters could not be found.").toString());
			}
		}
		finally
		{
			try
			{
				inputStatement.close();
			}
			catch(Exception ex) { }
			try
			{
				inputResultSet.close();
			}
			catch(Exception ex) { }
			try
			{
				outputPreparedStatement.close();
			}
			catch(Exception ex) { }
		}
	}

	/**
	 * Invokes methodName once per input row and adds one output batch entry per row, executing
	 * them all together at the end. Parameters take columns 1 upward in order, columns beyond the
	 * parameter count are ignored, and any array parameter is read with getArray, without the
	 * column spreading of oneSelect.
	 */
	public void call(String methodName, String inputQuery, String outputQuery)
		throws SQLException, EmployeeOptionsJDBCException
	{
		Object possibleOutput = null;
		// Created before the try, so a failure here leaves nothing to close.
		Statement inputStatement = inputConnection.createStatement();
		ResultSet inputResultSet = null;
		PreparedStatement outputPreparedStatement = null;
		try
		{
		inputResultSet = inputStatement.executeQuery(inputQuery);
		int numOfInputColumns = inputResultSet.getMetaData().getColumnCount();
		int iMethod = -1;
		// Takes the first match in descending order, that is, the overload with the most
		// parameters not exceeding the column count. Example: with four columns and overloads of
		// 2, 4 and 5 parameters, the 4-parameter one is used.
		for(int i = 0; i < sortedMethods.length; i++)
		{
			if(!sortedMethods[i].getName().equals(methodName))
				continue;
			if(sortedMethods[i].getParameterTypes().length <= numOfInputColumns)
			{
				iMethod = i;
				break;
			}
		}

		if(iMethod != -1)
		{
			outputPreparedStatement = outputConnection.prepareStatement(outputQuery);
			boolean useBatches = true;
			int numOfOutputParameters = 0;
			try
			{
				numOfOutputParameters = outputPreparedStatement.getParameterMetaData().getParameterCount();
			}
			catch(Exception e)
			{
				numOfOutputParameters = (new StringTokenizer((new StringBuilder()).append(" ").append(outputQuery).append(" ").toString(), "?", true)).countTokens() / 2;
			}
			Method invokedMethod = sortedMethods[iMethod];
			Class invokedMethodParams[] = invokedMethod.getParameterTypes();
			int numOfInputParameters = invokedMethodParams.length;
			// With no rows nothing is added and an empty batch is executed.
			while(inputResultSet.next())
			{
				Object invokeParams[] = new Object[numOfInputParameters];
				possibleOutput = null;
				for(int j = 0; j < numOfInputParameters; j++)
					invokeParams[j] = getByType(inputResultSet, j + 1, invokedMethodParams[j]);

				try
				{
					possibleOutput = invokedMethod.invoke(instance, invokeParams);
				}
				catch(Exception iae)
				{
					// A failure here stops the call before executeBatch, so entries already added
					// for earlier rows are never executed.
					throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Method ").append(methodName).append(" failed while invoking row ").append(inputResultSet.getRow()).append(". Nested exception is ").append(iae.toString()).toString());
				}
				setOutputQueryParameters(outputPreparedStatement, numOfOutputParameters, possibleOutput);
			}

			// Closing the input statement also closes its result set before the output batch runs.
			inputStatement.close();
			outputPreparedStatement.executeBatch();
			outputPreparedStatement.close();
		} else
		{
			throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Method ").append(methodName).append(" of ").append(numOfInputColumns).append(" or less than ").append(numOfInputColumns).append(" parameters could not be found.").toString());
		}
		}
		finally
		{
			try
			{
				inputStatement.close();
			}
			catch(Exception ex) { }
			try
			{
				inputResultSet.close();
			}
			catch(Exception ex) { }
			try
			{
				outputPreparedStatement.close();
			}
			catch(Exception ex) { }
		}
	}

	/**
	 * Like the three-argument call, but each _outputMap entry is a pair {output parameter, input
	 * column}, both 1-based, whose input value is copied straight into that output parameter on
	 * every row. Mapped input columns are withheld from the method's arguments, and the method's
	 * result fills only the unmapped output parameters, in order. A null map falls back to the
	 * plain form.
	 */
	public void call(String methodName, String inputQuery, String outputQuery, int _outputMap[][])
		throws SQLException, EmployeeOptionsJDBCException
	{
		if(_outputMap == null)
		{
			call(methodName, inputQuery, outputQuery);
			return;
		}
		Object possibleOutput = null;
		Statement inputStatement = inputConnection.createStatement();
		ResultSet inputResultSet = null;
		PreparedStatement outputPreparedStatement = null;
		try
		{
		inputResultSet = inputStatement.executeQuery(inputQuery);
		int numOfInputColumns = inputResultSet.getMetaData().getColumnCount();
		// Input columns that are copied straight to the output are not passed to the method.
		Vector ucInputColumns = new Vector();
		int i = 0;
		do
		{
			if(i >= numOfInputColumns)
				break;
			ucInputColumns.add(new Integer(i));
			i++;
		} while(true);
		// Example: four input columns and map {{1, 2}}: 0-based column 1 is removed, leaving [0,
		// 2, 3], so the method reads columns 1, 3 and 4. Vector.remove(Object) matches by equals,
		// and a column that is absent or mapped twice simply finds nothing more to remove.
		for(int k = 0; k < _outputMap.length; k++)
			ucInputColumns.remove(new Integer(_outputMap[k][1] - 1));

		int numOfUcInputColumns = ucInputColumns.size();
		int inputColumns[] = new int[numOfUcInputColumns];
		for(int j = 0; j < numOfUcInputColumns; j++)
			inputColumns[j] = ((Integer)ucInputColumns.get(j)).intValue();

		int iMethod = -1;
		for(int i1 = 0; i1 < sortedMethods.length; i1++)
		{
			if(!sortedMethods[i1].getName().equals(methodName))
				continue;
			// Selection counts only the unmapped columns.
			if(sortedMethods[i1].getParameterTypes().length <= numOfUcInputColumns)
			{
				iMethod = i1;
				break;
			}
		}

		if(iMethod != -1)
		{
			outputPreparedStatement = outputConnection.prepareStatement(outputQuery);
			boolean useBatches = true;
			int numOfOutputParameters = 0;
			try
			{
				numOfOutputParameters = outputPreparedStatement.getParameterMetaData().getParameterCount();
			}
			catch(Exception e)
			{
				numOfOutputParameters = (new StringTokenizer((new StringBuilder()).append(" ").append(outputQuery).append(" ").toString(), "?", true)).countTokens() / 2;
			}
			Vector ucOutputColumns = new Vector();
			int k1 = 0;
			do
			{
				if(k1 >= numOfOutputParameters)
					break;
				ucOutputColumns.add(new Integer(k1));
				k1++;
			} while(true);
			// Same removal for output parameters. Continuing the example with three output
			// markers: parameter 1 is mapped, leaving [1, 2], so result elements 0 and 1 bind to
			// parameters 2 and 3.
			for(int ip = 0; ip < _outputMap.length; ip++)
				ucOutputColumns.remove(new Integer(_outputMap[ip][0] - 1));

			int numOfUcOutputParameters = ucOutputColumns.size();
			int outputColumns[] = new int[numOfUcOutputParameters];
			for(int i1 = 0; i1 < numOfUcOutputParameters; i1++)
				outputColumns[i1] = ((Integer)ucOutputColumns.get(i1)).intValue();

			Method invokedMethod = sortedMethods[iMethod];
			Class invokedMethodParams[] = invokedMethod.getParameterTypes();
			int numOfInputParameters = invokedMethodParams.length;
			// addBatch runs as the loop update, after all of a row's parameters are set, giving
			// one entry per input row.
			for(; inputResultSet.next(); outputPreparedStatement.addBatch())
			{
				Object invokeParams[] = new Object[numOfInputParameters];
				possibleOutput = null;
				for(int j1 = 0; j1 < numOfInputParameters; j1++)
					invokeParams[j1] = getByType(inputResultSet, inputColumns[j1] + 1, invokedMethodParams[j1]);

				try
				{
					possibleOutput = invokedMethod.invoke(instance, invokeParams);
				}
				catch(Exception iae)
				{
					throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Method ").append(methodName).append(" failed while invoking row ").append(inputResultSet.getRow()).append(". Nested exception is ").append(iae.toString()).toString());
				}
				// A null result sets only the unmapped parameters to NULL; the mapped ones are set
				// below regardless.
				if(possibleOutput == null)
				{
					for(int l = 0; l < numOfUcOutputParameters; l++)
						outputPreparedStatement.setNull(outputColumns[l] + 1, java.sql.Types.NULL);

				} else
				if(numOfUcOutputParameters > 1)
				{
					if(possibleOutput.getClass().isArray())
					{
						// Extra array elements are ignored; a shorter array aborts the whole call
						// before executeBatch.
						if(Array.getLength(possibleOutput) >= numOfUcOutputParameters)
						{
							for(int i2 = 0; i2 < numOfUcOutputParameters; i2++)
								outputPreparedStatement.setObject(outputColumns[i2] + 1, Array.get(possibleOutput, i2));

						} else
						{
							throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Result of method ").append(methodName).append(" incompatible with output query on row ").append(inputResultSet.getRow()).append(" (array length and number of parameters do not match: ").append(Array.getLength(possibleOutput)).append("<").append(numOfUcOutputParameters).append(")").toString());
						}
					} else
					{
						throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Output query has multiple IN values but method ").append(methodName).append(" did not return an array on row ").append(inputResultSet.getRow()).toString());
					}
				} else
				if(numOfUcOutputParameters == 1)
				{
					// With exactly one unmapped parameter the whole result, array or not, is bound
					// to it; with none the result is discarded.
					outputPreparedStatement.setObject(outputColumns[0] + 1, possibleOutput);
				}
				// Mapped values are read with getObject after the method's arguments were read
				// from the same row.
				for(int j2 = 0; j2 < _outputMap.length; j2++)
					outputPreparedStatement.setObject(_outputMap[j2][0], inputResultSet.getObject(_outputMap[j2][1]));

			}

			inputStatement.close();
			outputPreparedStatement.executeBatch();
			outputPreparedStatement.close();
		} else
		{
			throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Method ").append(methodName).append(" of ").append(numOfInputColumns).append(" or less than ").append(numOfInputColumns).append(" parameters could not be found.").toString());
		}
		}
		finally
		{
			try
			{
				inputStatement.close();
			}
			catch(Exception ex) { }
			try
			{
				inputResultSet.close();
			}
			catch(Exception ex) { }
			try
			{
				outputPreparedStatement.close();
			}
			catch(Exception ex) { }
		}
	}

	/**
	 * Invokes methodName once with the given objects as arguments and writes its result as a
	 * single batch entry; a null array counts as no arguments.
	 */
	public void call(String methodName, Object _inputObjects[], String outputQuery)
		throws SQLException, EmployeeOptionsJDBCException
	{
		Object possibleOutput = null;
		Object inputObjects[] = _inputObjects;
		if(inputObjects == null)
			inputObjects = new Object[0];
		int iMethod = -1;
		for(int i = 0; i < sortedMethods.length; i++)
		{
			if(!sortedMethods[i].getName().equals(methodName))
				continue;
			// Picks the overload with the most parameters not above the number of objects; surplus
			// objects are not passed. Objects go in as given, so a runtime type that does not suit
			// its parameter makes invoke fail, and that failure is wrapped.
			if(sortedMethods[i].getParameterTypes().length <= inputObjects.length)
			{
				iMethod = i;
				break;
			}
		}

		if(iMethod != -1)
		{
			// Prepared outside the inner try, so a failing prepareStatement leaves nothing to
			// close.
			PreparedStatement outputPreparedStatement = outputConnection.prepareStatement(outputQuery);
			try
			{
			boolean useBatches = true;
			int numOfOutputParameters = 0;
			try
			{
				numOfOutputParameters = outputPreparedStatement.getParameterMetaData().getParameterCount();
			}
			catch(Exception e)
			{
				numOfOutputParameters = (new StringTokenizer((new StringBuilder()).append(" ").append(outputQuery).append(" ").toString(), "?", true)).countTokens() / 2;
			}
			Method invokedMethod = sortedMethods[iMethod];
			Class invokedMethodParams[] = invokedMethod.getParameterTypes();
			int numOfInputParameters = invokedMethodParams.length;
			Object invokeParams[] = new Object[numOfInputParameters];
			possibleOutput = null;
			for(int j = 0; j < numOfInputParameters; j++)
				invokeParams[j] = inputObjects[j];

			try
			{
				possibleOutput = invokedMethod.invoke(instance, invokeParams);
			}
			catch(Exception iae)
			{
				throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Method ").append(methodName).append(" failed. Nested exception is ").append(iae.toString()).toString());
			}
			setOutputQueryParameters(outputPreparedStatement, numOfOutputParameters, possibleOutput);
			outputPreparedStatement.executeBatch();
			outputPreparedStatement.close();
			}
			finally
			{
				try
				{
					outputPreparedStatement.close();
				}
				catch(Exception ex) { }
			}
		} else
		{
			throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Method ").append(methodName).append(" of ").append(inputObjects.length).append(" or less than ").append(inputObjects.length).append(" parameters could not be found.").toString());
		}
	}

	/**
	 * Invokes methodName once per input row, with parameters taken from columns 1 upward as in the
	 * three-argument call, and returns the results in row order. A method that returns null or is
	 * void contributes a null element, and no rows give an empty array.
	 */
	public Object[] call(String methodName, String inputQuery)
		throws SQLException, EmployeeOptionsJDBCException
	{
		Object possibleOutput = null;
		Statement inputStatement = inputConnection.createStatement();
		ResultSet inputResultSet = null;
		try
		{
		inputResultSet = inputStatement.executeQuery(inputQuery);
		int numOfInputColumns = inputResultSet.getMetaData().getColumnCount();
		int iMethod = -1;
		for(int i = 0; i < sortedMethods.length; i++)
		{
			if(!sortedMethods[i].getName().equals(methodName))
				continue;
			if(sortedMethods[i].getParameterTypes().length <= numOfInputColumns)
			{
				iMethod = i;
				break;
			}
		}

		if(iMethod != -1)
		{
			java.util.Vector outputVector = new java.util.Vector();
			Method invokedMethod = sortedMethods[iMethod];
			Class invokedMethodParams[] = invokedMethod.getParameterTypes();
			int numOfInputParameters = invokedMethodParams.length;
			// addElement runs as the loop update, after each invocation, so the returned array has
			// one element per row.
			for(; inputResultSet.next(); outputVector.addElement(possibleOutput))
			{
				Object invokeParams[] = new Object[numOfInputParameters];
				possibleOutput = null;
				for(int j = 0; j < numOfInputParameters; j++)
					invokeParams[j] = getByType(inputResultSet, j + 1, invokedMethodParams[j]);

				try
				{
					possibleOutput = invokedMethod.invoke(instance, invokeParams);
				}
				catch(Exception iae)
				{
					throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Method ").append(methodName).append(" failed while invoking row ").append(inputResultSet.getRow()).append(". Nested exception is ").append(iae.toString()).toString());
				}
			}

			inputStatement.close();
			return outputVector.toArray();
		} else
		{
			throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Method ").append(methodName).append(" of ").append(numOfInputColumns).append(" or less than ").append(numOfInputColumns).append(" parameters could not be found.").toString());
		}
		}
		finally
		{
			try
			{
				inputStatement.close();
			}
			catch(Exception ex) { }
			try
			{
				inputResultSet.close();
			}
			catch(Exception ex) { }
		}
	}

	// Declared methods ordered by descending parameter count.
	private Method[] getSortedMethods()
	{
		// getDeclaredMethods lists every method EmployeeOptions declares itself, private ones
		// included, and none it inherits. It promises no order, so among overloads with equal
		// parameter counts the choice depends on that order, which the stable object sort keeps.
		Method methods[] = instance.getClass().getDeclaredMethods();
		Arrays.sort(methods, new Comparator() {

			public int compare(Object o1, Object o2)
			{
				// Negative when o1 has more parameters: comparing 3 against 1 gives -3 + 1 = -2,
				// so the 3-parameter method sorts first.
				return -((Method)o1).getParameterTypes().length + ((Method)o2).getParameterTypes().length;
			}

		});
		return methods;
	}

	/**
	 * Loads each driver class by name, instantiates it directly and connects through that Driver
	 * object rather than DriverManager. In single-connection mode the output settings are never
	 * read and the output connection is the input one.
	 */
	private void establishConnections()
		throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException, ExceptionInInitializerError, SecurityException
	{
		if(separateConnections)
		{
			Driver inputDriverInstance = null;
			inputDriverInstance = (Driver)Class.forName(inputDriverName).newInstance();
			Properties inputDriverProperties;
			// The supplied or system properties become defaults of a new Properties object, so
			// setting user and password never modifies the caller's object or the system
			// properties.
			if(inputInfo != null)
				inputDriverProperties = new Properties(inputInfo);
			else
				inputDriverProperties = new Properties(System.getProperties());
			// A null user or password leaves any value from the defaults in effect.
			if (inputUser!=null) inputDriverProperties.setProperty("user", inputUser);
			if (inputPassword!=null) inputDriverProperties.setProperty("password", inputPassword);
			// Driver.connect returns null instead of throwing when the driver does not accept the
			// URL, so the field can be null after this line.
			inputConnection = inputDriverInstance.connect(inputURL, inputDriverProperties);
			Driver outputDriverInstance = (Driver)Class.forName(outputDriverName).newInstance();
			Properties outputDriverProperties;
			if(outputInfo != null)
				outputDriverProperties = new Properties(outputInfo);
			else
				outputDriverProperties = new Properties(System.getProperties());
			if (outputUser!=null) outputDriverProperties.setProperty("user", outputUser);
			if (outputPassword!=null) outputDriverProperties.setProperty("password", outputPassword);
			outputConnection = outputDriverInstance.connect(outputURL, outputDriverProperties);
		} else
		{
			Driver inputDriverInstance = null;
			inputDriverInstance = (Driver)Class.forName(inputDriverName).newInstance();
			Properties inputDriverProperties;
			if(inputInfo != null)
				inputDriverProperties = new Properties(inputInfo);
			else
				inputDriverProperties = new Properties(System.getProperties());
			if (inputUser!=null) inputDriverProperties.setProperty("user", inputUser);
			if (inputPassword!=null) inputDriverProperties.setProperty("password", inputPassword);
			inputConnection = inputDriverInstance.connect(inputURL, inputDriverProperties);
			outputConnection = inputConnection;
		}
	}

	/**
	 * Reads one column as the Java type a parameter expects, boxed so it can go into an argument
	 * array or an ArrayList. Primitive and wrapper types are both matched, with the wrapper
	 * classes looked up once through loadClass and cached in static fields. Because the typed
	 * getters return 0 or false for SQL NULL, a NULL reaches even a Double or Integer parameter as
	 * zero, not null.
	 */
	private Object getByType(ResultSet rs, int column, Class dataType)
		throws SQLException
	{
		if(dataType == Byte.TYPE || dataType == (byteClass == null ? (byteClass = loadClass("java.lang.Byte")) : byteClass))
			return new Byte(rs.getByte(column));
		if(dataType == Short.TYPE || dataType == (shortClass == null ? (shortClass = loadClass("java.lang.Short")) : shortClass))
			return new Short(rs.getShort(column));
		if(dataType == Integer.TYPE || dataType == (integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass))
			return new Integer(rs.getInt(column));
		if(dataType == Long.TYPE || dataType == (longClass == null ? (longClass = loadClass("java.lang.Long")) : longClass))
			return new Long(rs.getLong(column));
		if(dataType == Float.TYPE || dataType == (floatClass == null ? (floatClass = loadClass("java.lang.Float")) : floatClass))
			return new Float(rs.getFloat(column));
		if(dataType == Double.TYPE || dataType == (doubleClass == null ? (doubleClass = loadClass("java.lang.Double")) : doubleClass))
			return new Double(rs.getDouble(column));
		if(dataType == Boolean.TYPE || dataType == (booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass))
			return new Boolean(rs.getBoolean(column));
		// Read as an int and narrowed, so the column must hold a numeric code: 65 gives 'A', and
		// values outside 0 to 65535 keep only their low 16 bits.
		if(dataType == Character.TYPE || dataType == (characterClass == null ? (characterClass = loadClass("java.lang.Character")) : characterClass))
			return new Character((char) rs.getInt(column));
		// An array type of any dimension is read as an SQL ARRAY and unwrapped with getArray; an
		// SQL NULL array gives null.
		if(dataType.isArray())
		{
			java.sql.Array ar = rs.getArray(column);
			return ar == null ? null : ar.getArray();
		} else
		{
			// Every other type, such as String, gets the driver's default object mapping.
			return rs.getObject(column);
		}
	}

	/**
	 * Binds one method result to the output statement and adds one batch entry. Example: a
	 * double[] {a, b, c} with two markers binds a and b and ignores c, while a scalar with two
	 * markers or a two-element array with three markers throws. With zero markers nothing is bound
	 * but the entry is still added.
	 */
	private void setOutputQueryParameters(PreparedStatement outputPreparedStatement, int numOfOutputParameters, Object possibleOutput)
		throws SQLException
	{
		// A null result, including a void method's, sets every marker to SQL NULL.
		if(possibleOutput == null)
		{
			for(int l = 1; l <= numOfOutputParameters; l++)
				outputPreparedStatement.setNull(l, java.sql.Types.NULL);

		} else
		if(numOfOutputParameters > 1)
		{
			if(possibleOutput.getClass().isArray())
			{
				if(Array.getLength(possibleOutput) >= numOfOutputParameters)
				{
					for(int i2 = 0; i2 < numOfOutputParameters; i2++)
						outputPreparedStatement.setObject(i2 + 1, Array.get(possibleOutput, i2));

				} else
				{
					throw new EmployeeOptionsJDBCException((new StringBuilder()).append("Array returned by method has fewer elements than the number of parameters in output statement (").append(Array.getLength(possibleOutput)).append("<").append(numOfOutputParameters).append(")").toString());
				}
			} else
			{
				throw new EmployeeOptionsJDBCException("Output query has multiple parameters but method did not return an array");
			}
		} else
		if(numOfOutputParameters == 1)
			outputPreparedStatement.setObject(1, possibleOutput);
		// Reached only when nothing above threw, so a failed binding adds no entry.
		outputPreparedStatement.addBatch();
	}

	/**
	 * Wraps Class.forName, turning a missing class into NoClassDefFoundError so callers need not
	 * handle a checked exception.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Used for every input query, and also for output in single-connection mode.
	 */
	private Connection inputConnection;
	/**
	 * Prepares the output statements; the same object as inputConnection when only one connection
	 * was opened.
	 */
	private Connection outputConnection;
	/**
	 * Held as Object and cast back by instance(); set to null by close.
	 */
	private Object instance;
	private boolean separateConnections;
	/**
	 * Connection settings kept from the constructor and read only by establishConnections; the
	 * output ones stay null in single-connection mode.
	 */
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
	/**
	 * All declared methods of EmployeeOptions, most parameters first; fixed after construction and
	 * used by every lookup.
	 */
	private Method sortedMethods[];
	/**
	 * Class caches filled on first use and shared by all instances of this class.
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
}
