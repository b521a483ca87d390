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

import syvodex.lib.finance.options.Volatility;

/** Wrapper to aid usage of Volatility through JDBC.

    This class wraps the declared methods of the Volatility
    class, to simplify moving data to and from databases.
    The method invoked is chosen by its name and by the
    number of columns a select statement returns.
*/
public class VolatilityJDBC {

	/**	The connection from which the select statements
		supplying the method arguments are read. */
	private Connection inputConnection;
	/**	The connection into which the values returned by
		a method are written.
	 <p>It is possible for the input and output connections
	 	to refer to the same physical connection. */
	private Connection outputConnection;
	/**	The object we are wrapping. */
	private Object instance = null;
	/**	Indicates whether or not different connections are
		being used to get input values from and output/write
		these values into the database.
	 <p>This is false if the input and output connections
		are the same physical connection.
	 */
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
	
	/** List of methods: the ones with more parameters come first. */
	private Method[] sortedMethods = null;
	
	/** Creates an object of the VolatilityJDBC type.
		This connects to two, possibly different, datasources.
	 @param inputDriverName the driver to connect to get input
	 	data
     @param inputURL the URL of the input connection
	 @param inputUser the user name with which to connect to
	 	the input URL
	 @param inputPassword the password with which to connect to
	 	the input URL
	 @param inputInfo the default connection Properties for the
	 	input connection; the system properties are used if null
	 @param outputDriverName the driver to connect to write output
	 	data
     @param outputURL the URL of the output connection
	 @param outputUser the user name with which to connect to
	 	the output URL
	 @param outputPassword the password with which to connect to
	 	the output URL
	 @param outputInfo the default connection Properties for the
	 	output connection; the system properties are used if null
	 @throws VolatilityJDBCException if something went wrong
	 	while establishing connections to the given data sources
	 @throws SQLException if something went wrong
	 	while establishing connections to the given data sources
	*/
	public VolatilityJDBC(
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
	) throws VolatilityJDBCException, SQLException
	{
		try
		{
			// The flag must be set before establishConnections runs, because that method uses it
			// to decide whether to open one or two connections.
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
			
			// The connections are opened before the wrapped instance exists. A driver failure
			// therefore leaves instance and sortedMethods null.
			establishConnections();
			
			instance = new Volatility();
			sortedMethods = getSortedMethods();
		}
		catch (java.lang.ClassNotFoundException ex1)
		{
            // Any failure to close is ignored, including the connection never having been opened,
            // so the driver error is the one reported.
            try { inputConnection.close(); } catch(Exception ex2) {}
			throw new VolatilityJDBCException(
				"Could not find driver. Nested exception is: "
				+ ex1.toString()
			);
		}
		catch (java.lang.InstantiationException ex2)
		{
            try { inputConnection.close(); } catch(Exception ex3) {}
			throw new VolatilityJDBCException(
				"Instantiation Exception occured while"
				+ " initializing the driver. "
				+ "Driver doesn't implement zero-arg constructor? "
				+ "Nested exception is: "
				+ ex2.toString()
			);
		}
		catch (Throwable t)
		{
            // Either connection may still be unopened at this point. Each close is guarded
            // separately so that one failure does not skip the other.
            try { inputConnection.close(); } catch(Exception ex4) {}
            try { outputConnection.close(); } catch(Exception ex5) {}
			throw new VolatilityJDBCException(
				"Error or exception caught while"
				+ " establishing JDBC connections"
				+ " with the Volatility class. "
				+ "Nested exception is: "
				+ t.toString()
			);
		}
	}
	
	/** Creates an object of the VolatilityJDBC type.
		This connects to a single data source.
	 @param driverName the JDBC driver to use
	 @param URL the URL of the database
	 @param user the user name with which to connect to the URL
	 @param password the password with which to connect to
	 	the URL
	 @param info the default connection Properties; the system
	 	properties are used if null
	 @throws VolatilityJDBCException if something went wrong
	 	establishing a connection or initializing the
	 	Volatility class
	 @throws SQLException if something went wrong
	 	while establishing a connection to the given data source
	*/
	public VolatilityJDBC(
			String driverName,
			String URL,
			String user,
			String password,
			Properties info
	) throws SQLException, VolatilityJDBCException
	{
		try
		{
			// False makes establishConnections open a single connection and use it for both input
			// and output.
			separateConnections = false;
			this.inputDriverName = driverName;
			this.inputURL = URL;
			this.inputUser = user;
			this.inputPassword = password;
			this.inputInfo = info;
			
			establishConnections();
			
			instance = new Volatility();
			sortedMethods = getSortedMethods();
		}
		catch (java.lang.ClassNotFoundException ex1)
		{
            try { inputConnection.close(); } catch(Exception ex2) {}
			throw new VolatilityJDBCException(
				"Could not find driver. Nested exception is: "
				+ ex1.toString()
			);
		}
		catch (java.lang.InstantiationException ex2)
		{
            try { inputConnection.close(); } catch(Exception ex3) {}
			throw new VolatilityJDBCException(
				"Instantiation Exception occured while"
				+ " initializing the driver. "
				+ "Driver doesn't implement zero-arg constructor? "
				+ "Nested exception is: "
				+ ex2.toString()
			);
		}
		catch (Throwable t)
		{
            try { inputConnection.close(); } catch(Exception ex4) {}
			throw new VolatilityJDBCException(
				"Error or exception caught while"
				+ " establishing JDBC connections"
				+ " with the Volatility class. "
				+ "Nested exception is: "
				+ t.toString()
			);
		}
        // establishConnections already points both fields at the one connection. After this line,
        // input and output always share it in single-source mode.
        outputConnection = inputConnection;
	}
	
	/** Returns the Volatility instance being wrapped.
	 @return the Volatility instance being wrapped */
	public Volatility instance()
	{ return (Volatility)instance; }
	
    /** Closes the connection(s) and releases the wrapped
     instance.
     */
    public void close()
    {
        // In single-source mode both fields refer to the same connection, so the second close acts
        // on an already closed connection. Its exception, like any other here, is ignored.
        try { inputConnection.close(); } catch (Exception ex) {}
        try { outputConnection.close(); } catch (Exception ex) {}
        // Once instance is cleared, any method invoked through this wrapper runs against null and
        // fails.
        instance = null;
    }
	
	/** Executes a SELECT statement whose rows are all passed
	 	to a single invocation of the given method.
	 <p>Scalar parameters take their value from the first row.
	 	One-dimensional array parameters collect their column
	 	over all the rows. At most one two-dimensional array
	 	parameter is allowed: it takes the columns left over by
	 	the other parameters, each of these columns becoming
	 	one inner array.
	 * @param methodName the method that will process the rows returned
	 * @param inputQuery the query to process
	 * @return the value returned by the method
	 * @throws VolatilityJDBCException if the method was not found,
	 	the query returned no rows or there was an error invoking
	 	the method
	 * @throws SQLException if something went dastardly with the db
	 */
	public Object oneSelect(
			String methodName,
			String inputQuery
	) throws SQLException, VolatilityJDBCException
	{
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			statement = inputConnection.createStatement();
			resultSet = statement.executeQuery(inputQuery);
			int inputQueryColumnCount = resultSet.getMetaData().getColumnCount();
			
			int getMatchingMethod = -1;
			
			// Walk up from the methods with fewest parameters: take the first
			//  one with exactly one two-dimensional array parameter, otherwise
			//  the last one whose parameters still fit into the columns
			int m = sortedMethods.length;
			// The array is walked from its end, so m moves from fewer parameters to more. Once one
			// method of this name has more parameters than there are columns, every later one has
			// at least as many, so the walk stops there.
			methodSearch:
			while (--m >= 0)
			{
				if (!sortedMethods[m].getName().equals(methodName)) {continue;}
				if (sortedMethods[m].getParameterTypes().length > inputQueryColumnCount) {break;}
				
				Class[] candidateTypes = sortedMethods[m].getParameterTypes();
				boolean singleMatrix = false;
				int p = 0;
				while (true)
				{
					if (p < candidateTypes.length)
					{
						// Parameters that are not exactly two-dimensional arrays are skipped.
						// Scalars, one-dimensional arrays and arrays of three or more dimensions
						// all leave singleMatrix unchanged.
						if (!candidateTypes[p].isArray() || !candidateTypes[p].getComponentType().isArray()
							|| candidateTypes[p].getComponentType().getComponentType().isArray())
						{ p++; continue; }
						// The first two-dimensional parameter sets the flag. A second one makes
						// the candidate unusable, so it is skipped.
						if (!singleMatrix) { singleMatrix = true; p++; continue; }
						singleMatrix = false; continue methodSearch;
					}
					// Every candidate that fits becomes the current choice. Only a candidate with
					// exactly one matrix ends the search at once. All others let the walk continue
					// to a candidate with more parameters, which then replaces this one.
					getMatchingMethod = m;
					if (singleMatrix) {break;}
					continue methodSearch;
				}
				break;
			}
			
			// This is reached when no method of this name fits the column count. Scanning from
			// index 0 takes the method with the most parameters that still fit.
			if (getMatchingMethod < 0)
			{
				for (int i=0; i<sortedMethods.length; i++) {
					if (sortedMethods[i].getName().equals(methodName)
						&& sortedMethods[i].getParameterTypes().length <= inputQueryColumnCount) {
						getMatchingMethod = i;
						break;
					}
				}
			}
			
			if (getMatchingMethod >= 0)
			{
				Method method = sortedMethods[getMatchingMethod];
				Class[] methodParameterTypes = method.getParameterTypes();
				
				int methodParameterCount = methodParameterTypes.length;
				
				// At least one row is required, because the scalar parameters are read from the
				// first row.
				if (!resultSet.next())
				{ throw new VolatilityJDBCException("The select statement didn't return any entries."); }
				
				int matrixParameter = -1;
				int matrixWidth = -1;
				Class matrixElementType = null;
				int[] firstColumns = new int[methodParameterCount];
				ArrayList arrayParameterList = new ArrayList();
				
				// Give each parameter its first column: the two-dimensional
				//  array parameter takes all the spare columns
				for (int p=0, column=0; p<methodParameterCount; p++, column++)
				{
					firstColumns[p] = column + 1;
					if (methodParameterTypes[p].isArray())
					{
						if (methodParameterTypes[p].getComponentType().isArray())
						{
							if (methodParameterTypes[p].getComponentType().getComponentType().isArray())
							{
								throw new VolatilityJDBCException(
									"Parameter no. " + (p + 1)
									+ " is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters."
								);
							}
							if (matrixParameter >= 0)
							{
								throw new VolatilityJDBCException(
									"This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "
									+ (matrixParameter + 1) + " and " + (p + 1)
									+ " are both two-dimensional arrays."
								);
							}
							matrixParameter = p;
							// The matrix consumes every column not claimed by another parameter,
							// so the next parameter's first column moves past all of them. With 5
							// columns and parameters (scalar, matrix, array), the scalar reads
							// column 1, the matrix reads columns 2 to 4, and the array reads
							// column 5.
							column += inputQueryColumnCount - methodParameterCount;
							// The width is the number of spare columns plus the matrix's own
							// column. In the example above this is 5 - 3 + 1 = 3. When the columns
							// exactly match the parameters, the width is 1.
							matrixWidth = inputQueryColumnCount - methodParameterCount + 1;
							matrixElementType = methodParameterTypes[p].getComponentType().getComponentType();
						}
						else
						{ arrayParameterList.add(new Integer(p)); }
					}
				}
				
				int[] arrayParameters = new int[arrayParameterList.size()];
				for (int i=0; i<arrayParameters.length; i++)
				{ arrayParameters[i] = ((Integer)arrayParameterList.get(i)).intValue(); }
				
				Object[] methodInvocationArgumentList = new Object[methodParameterCount];
				for (int i=0; i<arrayParameters.length; i++)
				{ methodInvocationArgumentList[arrayParameters[i]] = new ArrayList(); }
				
				if (matrixParameter >= 0)
				{
					// Each column of the matrix collects its values in its own list. The finished
					// matrix therefore has one inner array per column, and its length is the row
					// count, not one inner array per row.
					Object matrixColumns = Array.newInstance(ArrayList.class, matrixWidth);
					for (int i=matrixWidth-1; i>=0; i--)
					{ Array.set(matrixColumns, i, new ArrayList()); }
					methodInvocationArgumentList[matrixParameter] = matrixColumns;
				}
				
				// The first row also supplies the scalar parameters
				for (int p=0; p<methodParameterCount; p++)
				{
					int column = firstColumns[p];
					if (methodParameterTypes[p].isArray())
					{
						if (p == matrixParameter)
						{
							for (int k=0; k<matrixWidth; k++)
							{ ((ArrayList)Array.get(methodInvocationArgumentList[p], k)).add(getByType(resultSet, column + k, matrixElementType)); }
							continue;
						}
						((ArrayList)methodInvocationArgumentList[p]).add(getByType(resultSet, column, methodParameterTypes[p].getComponentType()));
					}
					else
					{ methodInvocationArgumentList[p] = getByType(resultSet, column, methodParameterTypes[p]); }
				}
				
				// The remaining rows only extend the array parameters, read in column order
				while (resultSet.next())
				{
					// Within each row, the values are read in the same left-to-right column order
					// as the parameters. The matrix columns are read just before the first
					// one-dimensional array parameter that follows the matrix.
					boolean matrixRead = matrixParameter < 0;
					for (int i=0; i<arrayParameters.length; i++)
					{
						int p = arrayParameters[i];
						int column = firstColumns[p];
						// matrixRead guarantees the matrix columns are read only once per row,
						// even when several array parameters follow it.
						if (!matrixRead && matrixParameter < p)
						{
							int matrixColumn = firstColumns[matrixParameter];
							for (int k=0; k<matrixWidth; k++)
							{ ((ArrayList)Array.get(methodInvocationArgumentList[matrixParameter], k)).add(getByType(resultSet, matrixColumn + k, matrixElementType)); }
							matrixRead = true;
						}
						((ArrayList)methodInvocationArgumentList[p]).add(getByType(resultSet, column, methodParameterTypes[p].getComponentType()));
					}
					// When no one-dimensional array parameter follows the matrix, its columns are
					// read after all the others in this row.
					if (!matrixRead)
					{
						int matrixColumn = firstColumns[matrixParameter];
						for (int k=0; k<matrixWidth; k++)
						{ ((ArrayList)Array.get(methodInvocationArgumentList[matrixParameter], k)).add(getByType(resultSet, matrixColumn + k, matrixElementType)); }
					}
				}
				
				// Turn the collected lists into arrays of the parameter types
				for (int i=0; i<arrayParameters.length; i++)
				{
					int p = arrayParameters[i];
					ArrayList values = (ArrayList)methodInvocationArgumentList[p];
					Object array = Array.newInstance(methodParameterTypes[p].getComponentType(), values.size());
					// The copy order does not matter here. Each element goes to the index it had
					// in its list, so element k is the value from row k + 1.
					for (int k=values.size()-1; k>=0; k--)
					{ Array.set(array, k, values.get(k)); }
					methodInvocationArgumentList[p] = array;
				}
				
				if (matrixParameter >= 0)
				{
					// The outer array has matrixWidth entries, one per spare column. Every inner
					// array has one element per row.
					Object matrix = Array.newInstance(methodParameterTypes[matrixParameter].getComponentType(), matrixWidth);
					for (int i=0; i<matrixWidth; i++)
					{
						ArrayList values = (ArrayList)Array.get(methodInvocationArgumentList[matrixParameter], i);
						Object row = Array.newInstance(matrixElementType, values.size());
						for (int k=values.size()-1; k>=0; k--)
						{ Array.set(row, k, values.get(k)); }
						Array.set(matrix, i, row);
					}
					methodInvocationArgumentList[matrixParameter] = matrix;
				}
				
				// The scalar parameters hold only first-row values. Later rows feed only the array
				// parameters.
				try { return method.invoke(instance, methodInvocationArgumentList); }
				catch (Exception ex1)
				{
					throw new VolatilityJDBCException(
						"Method " + methodName
						+ " threw the following exception: " + ex1.toString()
					);
				}
			}
			// No method found
			else
			{
				throw new VolatilityJDBCException(
					"Method " + methodName + " of " + inputQueryColumnCount
					+ " or less than " + inputQueryColumnCount + " parameters could not be found."
				);
			}
		}
		finally
		{
			// In this finally block, close failures are ignored, as is a statement that was never
			// created. This keeps them from hiding the exception being thrown.
			try { statement.close(); } catch (Exception ex) {}
			try { resultSet.close(); } catch (Exception ex) {}
		}
	}
	
	/** Executes a SELECT statement whose rows are all passed
	 	to a single invocation of the given method, and writes
	 	the returned value through the output query.
	 <p>The arguments are built as in
	 	{@link #oneSelect(String, String)}.
	 * @param methodName the method that will process the rows returned
	 * @param inputQuery the query to process
	 * @param outputQuery the query to whose parameters the value
	 	returned by the method is bound
	 * @throws VolatilityJDBCException if the method was not found,
	 	the query returned no rows or there was an error invoking
	 	the method
	 * @throws SQLException if something went dastardly with the db
	 */
	public void oneSelect(
			String methodName,
			String inputQuery,
			String outputQuery
	) throws SQLException, VolatilityJDBCException
	{
		Statement statement = null;
		ResultSet resultSet = null;
		PreparedStatement statementOut = null;
		try
		{
			statement = inputConnection.createStatement();
			resultSet = statement.executeQuery(inputQuery);
			int inputQueryColumnCount = resultSet.getMetaData().getColumnCount();
			
			int getMatchingMethod = -1;
			
			// Walk up from the methods with fewest parameters: take the first
			//  one with exactly one two-dimensional array parameter, otherwise
			//  the last one whose parameters still fit into the columns
			int m = sortedMethods.length;
			methodSearch:
			while (--m >= 0)
			{
				if (!sortedMethods[m].getName().equals(methodName)) {continue;}
				if (sortedMethods[m].getParameterTypes().length > inputQueryColumnCount) {break;}
				
				Class[] candidateTypes = sortedMethods[m].getParameterTypes();
				boolean singleMatrix = false;
				int p = 0;
				while (true)
				{
					if (p < candidateTypes.length)
					{
						if (!candidateTypes[p].isArray() || !candidateTypes[p].getComponentType().isArray()
							|| candidateTypes[p].getComponentType().getComponentType().isArray())
						{ p++; continue; }
						if (!singleMatrix) { singleMatrix = true; p++; continue; }
						singleMatrix = false; continue methodSearch;
					}
					getMatchingMethod = m;
					if (singleMatrix) {break;}
					continue methodSearch;
				}
				break;
			}
			
			if (getMatchingMethod < 0)
			{
				for (int i=0; i<sortedMethods.length; i++) {
					if (sortedMethods[i].getName().equals(methodName)
						&& sortedMethods[i].getParameterTypes().length <= inputQueryColumnCount) {
						getMatchingMethod = i;
						break;
					}
				}
			}
			
			if (getMatchingMethod >= 0)
			{
				// The output statement is prepared before any input row is read. An output query
				// that cannot be prepared therefore fails before the method is invoked.
				statementOut = outputConnection.prepareStatement(outputQuery);
				// Detect the number of columns - not recommended, but....
				int outputQueryColumnCount;
				try
				{
					// Not every driver can describe the parameters of a prepared statement, which
					// is what the fallback below covers.
					outputQueryColumnCount = statementOut.getParameterMetaData().getParameterCount();
				}
				// outputQuery's an insert, or bad metadata
				catch (Exception ex)
				{ outputQueryColumnCount = new StringTokenizer(" " + outputQuery + " ", "?", true).countTokens() / 2; }
				
				Method method = sortedMethods[getMatchingMethod];
				Class[] methodParameterTypes = method.getParameterTypes();
				
				int methodParameterCount = methodParameterTypes.length;
				
				if (!resultSet.next())
				{ throw new VolatilityJDBCException("The select statement didn't return any entries."); }
				
				int matrixParameter = -1;
				int matrixWidth = -1;
				Class matrixElementType = null;
				int[] firstColumns = new int[methodParameterCount];
				ArrayList arrayParameterList = new ArrayList();
				
				// Give each parameter its first column: the two-dimensional
				//  array parameter takes all the spare columns
				for (int p=0, column=0; p<methodParameterCount; p++, column++)
				{
					firstColumns[p] = column + 1;
					if (methodParameterTypes[p].isArray())
					{
						if (methodParameterTypes[p].getComponentType().isArray())
						{
							if (methodParameterTypes[p].getComponentType().getComponentType().isArray())
							{
								throw new VolatilityJDBCException(
									"Parameter no. " + (p + 1)
									+ " is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters."
								);
							}
							if (matrixParameter >= 0)
							{
								throw new VolatilityJDBCException(
									"This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "
									+ (matrixParameter + 1) + " and " + (p + 1)
									+ " are both two-dimensional arrays."
								);
							}
							matrixParameter = p;
							column += inputQueryColumnCount - methodParameterCount;
							matrixWidth = inputQueryColumnCount - methodParameterCount + 1;
							matrixElementType = methodParameterTypes[p].getComponentType().getComponentType();
						}
						else
						{ arrayParameterList.add(new Integer(p)); }
					}
				}
				
				int[] arrayParameters = new int[arrayParameterList.size()];
				for (int i=0; i<arrayParameters.length; i++)
				{ arrayParameters[i] = ((Integer)arrayParameterList.get(i)).intValue(); }
				
				Object[] methodInvocationArgumentList = new Object[methodParameterCount];
				for (int i=0; i<arrayParameters.length; i++)
				{ methodInvocationArgumentList[arrayParameters[i]] = new ArrayList(); }
				
				if (matrixParameter >= 0)
				{
					Object matrixColumns = Array.newInstance(ArrayList.class, matrixWidth);
					for (int i=matrixWidth-1; i>=0; i--)
					{ Array.set(matrixColumns, i, new ArrayList()); }
					methodInvocationArgumentList[matrixParameter] = matrixColumns;
				}
				
				// The first row also supplies the scalar parameters
				for (int p=0; p<methodParameterCount; p++)
				{
					int column = firstColumns[p];
					if (methodParameterTypes[p].isArray())
					{
						if (p == matrixParameter)
						{
							for (int k=0; k<matrixWidth; k++)
							{ ((ArrayList)Array.get(methodInvocationArgumentList[p], k)).add(getByType(resultSet, column + k, matrixElementType)); }
							continue;
						}
						((ArrayList)methodInvocationArgumentList[p]).add(getByType(resultSet, column, methodParameterTypes[p].getComponentType()));
					}
					else
					{ methodInvocationArgumentList[p] = getByType(resultSet, column, methodParameterTypes[p]); }
				}
				
				// The remaining rows only extend the array parameters, read in column order
				while (resultSet.next())
				{
					boolean matrixRead = matrixParameter < 0;
					for (int i=0; i<arrayParameters.length; i++)
					{
						int p = arrayParameters[i];
						int column = firstColumns[p];
						if (!matrixRead && matrixParameter < p)
						{
							int matrixColumn = firstColumns[matrixParameter];
							for (int k=0; k<matrixWidth; k++)
							{ ((ArrayList)Array.get(methodInvocationArgumentList[matrixParameter], k)).add(getByType(resultSet, matrixColumn + k, matrixElementType)); }
							matrixRead = true;
						}
						((ArrayList)methodInvocationArgumentList[p]).add(getByType(resultSet, column, methodParameterTypes[p].getComponentType()));
					}
					if (!matrixRead)
					{
						int matrixColumn = firstColumns[matrixParameter];
						for (int k=0; k<matrixWidth; k++)
						{ ((ArrayList)Array.get(methodInvocationArgumentList[matrixParameter], k)).add(getByType(resultSet, matrixColumn + k, matrixElementType)); }
					}
				}
				
				// Turn the collected lists into arrays of the parameter types
				for (int i=0; i<arrayParameters.length; i++)
				{
					int p = arrayParameters[i];
					ArrayList values = (ArrayList)methodInvocationArgumentList[p];
					Object array = Array.newInstance(methodParameterTypes[p].getComponentType(), values.size());
					for (int k=values.size()-1; k>=0; k--)
					{ Array.set(array, k, values.get(k)); }
					methodInvocationArgumentList[p] = array;
				}
				
				if (matrixParameter >= 0)
				{
					Object matrix = Array.newInstance(methodParameterTypes[matrixParameter].getComponentType(), matrixWidth);
					for (int i=0; i<matrixWidth; i++)
					{
						ArrayList values = (ArrayList)Array.get(methodInvocationArgumentList[matrixParameter], i);
						Object row = Array.newInstance(matrixElementType, values.size());
						for (int k=values.size()-1; k>=0; k--)
						{ Array.set(row, k, values.get(k)); }
						Array.set(matrix, i, row);
					}
					methodInvocationArgumentList[matrixParameter] = matrix;
				}
				
				Object returnValue;
				try { returnValue = method.invoke(instance, methodInvocationArgumentList); }
				catch (Exception ex1)
				{
					throw new VolatilityJDBCException(
						"Method " + methodName
						+ " threw the following exception: " + ex1.toString()
					);
				}
				
				// setOutputQueryParameters adds exactly one parameter set to the batch. The batch
				// is then executed, even though it holds a single row.
				setOutputQueryParameters(statementOut, outputQueryColumnCount, returnValue);
				statementOut.executeBatch();
				statementOut.close();
			}
			// No method found
			else
			{
				throw new VolatilityJDBCException(
					"Method " + methodName + " of " + inputQueryColumnCount
					+ " or less than " + inputQueryColumnCount + " parameters could not be found."
				);
			}
		}
		finally
		{
			try { statement.close(); } catch (Exception ex) {}
			try { resultSet.close(); } catch (Exception ex) {}
			try { statementOut.close(); } catch (Exception ex) {}
		}
	}
        
	/** Executes a SELECT statement that is processed by
	 	the given method.
	 <p>Each row is processed by a separate invocation of
	 	the same method.
	 <p>The first method in the buffer that requires as many
	 	or less parameters as columns returned is invoked:
	 	any unused columns are ignored.
	 <p>The result set should indicate the IN parameters from
	 	left to right as columns 1 to N.
	 * @param inputQuery the query to process
	 * @param methodName the method that will process the rows returned
	 * @param outputQuery the query with which to output values
	 	returned by the methodName. The parameters bound for
	 	each row are added to a batch, which is executed at the
	 	end of this method.
	 * @throws VolatilityJDBCException if the method was not found
	 	or there was an error invoking the method
	 * @throws SQLException if something went dastardly with the db
	 */
	public void call(
			String inputQuery,
			String methodName,
			String outputQuery
	) throws SQLException, VolatilityJDBCException
	{
		Object returnValue = null;
		
		Statement statement = inputConnection.createStatement();
		ResultSet resultSet = null;
		PreparedStatement statementOut = null;
		try
		{
		resultSet = statement.executeQuery(inputQuery);
		int inputQueryColumnCount = resultSet.getMetaData().getColumnCount();
		
		int getMatchingMethod = -1;
		
		// The sorted order puts more parameters first, so this takes the method of this name with
		// the most parameters that still fit the columns. Any columns to the right of its
		// parameters are ignored.
		for (int i=0; i<sortedMethods.length; i++) {
			if (!sortedMethods[i].getName().equals(methodName)) {continue;}
			if (sortedMethods[i].getParameterTypes().length <= inputQueryColumnCount) {
				getMatchingMethod = i;
				break;
			}
		}
		
		if (getMatchingMethod != -1)
		{
			statementOut = outputConnection.prepareStatement(outputQuery);
			// Detect the number of columns - not recommended, but....
			int outputQueryColumnCount = 1;
			try
			{
				outputQueryColumnCount = statementOut.getParameterMetaData().getParameterCount();
			}
			// outputQuery's an insert, or bad metadata
			catch (Exception ex)
			{ outputQueryColumnCount = new StringTokenizer(" " + outputQuery + " ", "?", true).countTokens() / 2; }
			
			Method method = sortedMethods[getMatchingMethod];
			Class[] methodParameterTypes = method.getParameterTypes();
			
			int methodParameterCount = methodParameterTypes.length;
			
			while (resultSet.next())
			{
				Object[] methodInvocationArgumentList = new Object[methodParameterCount];
				
				returnValue = null;
				
				// Parameter i always reads column i + 1. The query must list the arguments left to
				// right in parameter order.
				for (int i=0; i<methodParameterCount; i++)
				{ methodInvocationArgumentList[i] = getByType(resultSet, i + 1, methodParameterTypes[i]); }
				
				// A very helpful (or semi-necessary) catch-all
				try { returnValue = method.invoke(instance, methodInvocationArgumentList); }
				catch (Exception ex1)
				{
					// An exception from any row aborts the whole call before executeBatch. None of
					// the rows already added to the batch are written.
					throw new VolatilityJDBCException(
						"Method " + methodName
						+ " failed while invoking row "
						+ resultSet.getRow()
						+ ". Nested exception is " + ex1.toString()
					);
				}
                
                // Each row adds one parameter set to the batch. Nothing reaches the output
                // connection until the loop has finished.
                setOutputQueryParameters(statementOut, outputQueryColumnCount, returnValue);
			}
			statement.close();
			
			statementOut.executeBatch();
			statementOut.close();
		}
		// No method found
		else
		{
			throw new VolatilityJDBCException(
				"Method " + methodName + " of " + inputQueryColumnCount
				+ " or less than " + inputQueryColumnCount + " parameters could not be found."
			);
		}
		}
		finally
		{
			try { statement.close(); } catch (Exception ex) {}
			try { resultSet.close(); } catch (Exception ex) {}
			try { statementOut.close(); } catch (Exception ex) {}
		}
	}
	
	/** Executes a SELECT statement that is processed by
		the given method, copying some of the input columns
		straight into the output query.
	 <p>The input columns named in <i>outputColumnMap</i> are
	 	not passed to the method; the remaining input columns
	 	are, in order. The output parameters named in
	 	<i>outputColumnMap</i> receive the copied input columns;
	 	the remaining output parameters receive the value
	 	returned by the method.
	 * @param inputQuery the query to process
	 * @param methodName the method name to be invoked
	 * @param outputQuery the query that accepts the returned
	 	values and the copied columns
	 * @param outputColumnMap pairs of {output parameter index,
	 	input column index}, both 1-based. If null, all input
	 	columns are passed to the method.
	 * @throws VolatilityJDBCException if the method was not found
	 	or there was an error invoking the method
	 * @throws SQLException if something went dastardly with the db
	 */
	public void call(
			String inputQuery,
			String methodName,
			String outputQuery,
			int[][] outputColumnMap
	) throws SQLException, VolatilityJDBCException
	{
		// A safe call-down to the other method.
		if (outputColumnMap == null)
		{
			call(inputQuery, methodName, outputQuery);
			return;
		}
		
		Object returnValue = null;
		
		Statement statement = inputConnection.createStatement();
		ResultSet resultSet = null;
		PreparedStatement statementOut = null;
		try
		{
		resultSet = statement.executeQuery(inputQuery);
		int inputQueryColumnCount = resultSet.getMetaData().getColumnCount();
		
		// Create a list of the columns to be selected
		Vector inputQueryColumns = new Vector();
		
		// The column list holds 0-based indices, while the map holds 1-based ones, hence the - 1
		// below.
		for (int i=0; i<inputQueryColumnCount; i++)
		{ inputQueryColumns.add(new Integer(i)); }
		
		// Remove the columns copied straight into the output query
		for (int i=0; i<outputColumnMap.length; i++)
		{ inputQueryColumns.remove(new Integer(outputColumnMap[i][1] - 1)); }
		
		// Extract this list into an integer array
		int[] outputColumnIntegers = new int[inputQueryColumns.size()];
		int selectedColumnCount = outputColumnIntegers.length;
		
		for (int i=0; i<selectedColumnCount; i++)
		{ outputColumnIntegers[i] = ((Integer)inputQueryColumns.get(i)).intValue(); }
		
		int getMatchingMethod = -1;
		
		for (int i=0; i<sortedMethods.length; i++) {
			if (!sortedMethods[i].getName().equals(methodName)) {continue;}
			// Only the columns left after removing the mapped ones count toward matching the
			// method's parameter count.
			if (sortedMethods[i].getParameterTypes().length <= selectedColumnCount) {
				getMatchingMethod = i;
				break;
			}
		}
		
		if (getMatchingMethod != -1)
		{
			statementOut = outputConnection.prepareStatement(outputQuery);
			// Detect the number of columns - not recommended, but....
			int outputQueryColumnCount = 1;
			try
			{
				outputQueryColumnCount = statementOut.getParameterMetaData().getParameterCount();
			}
			// outputQuery's an insert, or bad metadata
			catch (Exception ex)
			{ outputQueryColumnCount = new StringTokenizer(" " + outputQuery + " ", "?", true).countTokens() / 2; }
			
			// Create a list of the output parameters receiving the returned values
			Vector outputQueryColumns = new Vector();
			
			for (int i=0; i<outputQueryColumnCount; i++)
			{ outputQueryColumns.add(new Integer(i)); }
			
			// Remove the parameters receiving copied input columns
			for (int i=0; i<outputColumnMap.length; i++)
			{ outputQueryColumns.remove(new Integer(outputColumnMap[i][0] - 1)); }
			
			// Extract this list into an integer array
			int[] inputQueryColumnIntegers = new int[outputQueryColumns.size()];
			// From here on the count means only the output parameters that receive returned
			// values, not every parameter of the output query.
			outputQueryColumnCount = inputQueryColumnIntegers.length;
			
			for (int i=0; i<outputQueryColumnCount; i++)
			{ inputQueryColumnIntegers[i] = ((Integer)outputQueryColumns.get(i)).intValue(); }
			
			Method method = sortedMethods[getMatchingMethod];
			Class[] methodParameterTypes = method.getParameterTypes();
			
			int methodParameterCount = methodParameterTypes.length;
			
			while (resultSet.next())
			{
				Object[] methodInvocationArgumentList = new Object[methodParameterCount];
				
				returnValue = null;
				
				for (int i=0; i<methodParameterCount; i++)
				{ methodInvocationArgumentList[i] = getByType(resultSet, outputColumnIntegers[i] + 1, methodParameterTypes[i]); }
				
				// A very helpful (or semi-necessary) catch-all
				try { returnValue = method.invoke(instance, methodInvocationArgumentList); }
				catch (Exception ex1)
				{
					throw new VolatilityJDBCException(
						"Method " + methodName
						+ " failed while invoking row "
						+ resultSet.getRow()
						+ ". Nested exception is " + ex1.toString()
					);
				}
				
                // A null result sets only the unmapped output parameters to NULL. The mapped ones
                // are set below.
                if (returnValue == null)
                { for (int i=0; i<outputQueryColumnCount; i++) { statementOut.setNull(inputQueryColumnIntegers[i]+1, Types.NULL); } }
                else if (outputQueryColumnCount > 1)
                {
                    if (!returnValue.getClass().isArray())
                    { throw new VolatilityJDBCException("Output query has multiple IN values but method " + methodName + " did not return an array on row " + resultSet.getRow());}
                    
                    // A longer array is accepted; its surplus elements are ignored.
                    if (Array.getLength(returnValue) < outputQueryColumnCount)
                    {
                        throw new VolatilityJDBCException(
                            "Result of method "
                            + methodName
                            + " incompatible with output query on row "
                            + resultSet.getRow()
                            + " (array length and number of parameters do not match: "
                            + Array.getLength(returnValue)
                            + "<" + outputQueryColumnCount + ")"
                        );
                    }
                    
                    // Write the values of an array into
                    //  the output query
                    for (int i=0; i<outputQueryColumnCount; i++)
                    { statementOut.setObject(inputQueryColumnIntegers[i]+1, Array.get(returnValue, i)); }
                }
				else if (outputQueryColumnCount == 1)
				{ statementOut.setObject(inputQueryColumnIntegers[0]+1, returnValue); }
				
				// Copy the mapped input columns straight into the output query
				for (int i=0; i<outputColumnMap.length; i++)
				{
					// Both map indices are used as given here, so they must be 1-based.
					statementOut.setObject(
						outputColumnMap[i][0],
						resultSet.getObject(outputColumnMap[i][1])
					);
				}
				
				// One parameter set is added per input row, and the whole batch is executed after
				// the loop.
				statementOut.addBatch();
			}
			statement.close();
			
			statementOut.executeBatch();
			statementOut.close();
		}
		// No method found
		else
		{
			throw new VolatilityJDBCException(
				"Method " + methodName + " of " + inputQueryColumnCount
				+ " or less than " + inputQueryColumnCount + " parameters could not be found."
			);
		}
		}
		finally
		{
			try { statement.close(); } catch (Exception ex) {}
			try { resultSet.close(); } catch (Exception ex) {}
			try { statementOut.close(); } catch (Exception ex) {}
		}
	}
	
	/** Invokes the given method once with the given arguments
		and writes the returned value through the output query.
	 <p>The first method in the buffer that requires as many
	 	or less parameters as arguments given is invoked:
	 	any unused arguments are ignored.
	 * @param methodName the name of the method that
	 	accepts the inputArguments as arguments
	 * @param inputArguments the arguments passed to method
	 	<b>methodName</b>; null is treated as no arguments
	 * @param outputQuery the query to whose parameters the
	 	returned value is bound
	 * @throws VolatilityJDBCException if the method was not found
		or there was an error invoking the method
	 * @throws SQLException if something went dastardly with the db
	 */
	public void call(
			String methodName,
			Object[] inputArguments,
			String outputQuery
	) throws SQLException, VolatilityJDBCException
	{
        Object returnValue = null;
		
		// Null is treated as an empty argument list, which matches only methods without
		// parameters.
		if (inputArguments == null) {inputArguments = new Object[0];}
		
		int inputQueryColumnCount = inputArguments.length;
		
		int getMatchingMethod = -1;
		
		for (int i=0; i<sortedMethods.length; i++) {
			if (!sortedMethods[i].getName().equals(methodName)) {continue;}
			// This picks the method with the most parameters not exceeding the argument count.
			// Trailing arguments beyond its parameters are dropped.
			if (sortedMethods[i].getParameterTypes().length <= inputQueryColumnCount) {
				getMatchingMethod = i;
				break;
			}
		}
		
		if (getMatchingMethod != -1)
		{
			PreparedStatement statement = outputConnection.prepareStatement(outputQuery);
			try
			{
			// Detect the number of columns - not recommended, but....
			int outputQueryColumnCount = 1;
			try
			{
				outputQueryColumnCount = statement.getParameterMetaData().getParameterCount();
			}
			// outputQuery's an insert, or bad metadata
			catch (Exception ex)
			{ outputQueryColumnCount = new StringTokenizer(" " + outputQuery + " ", "?", true).countTokens() / 2; }
			
			Method method = sortedMethods[getMatchingMethod];
			Class[] methodParameterTypes = method.getParameterTypes();
			
			returnValue = null;
			
			int methodParameterCount = methodParameterTypes.length;
			Object[] methodInvocationArgumentList = new Object[methodParameterCount];
			
			for (int i=0; i<methodParameterCount; i++)
			{ methodInvocationArgumentList[i] = inputArguments[i]; }
				
			// A very helpful (or semi-necessary) catch-all
			try { returnValue = method.invoke(instance, methodInvocationArgumentList); }
			catch (Exception ex1)
			{
				throw new VolatilityJDBCException(
					"Method " + methodName + " failed. Nested exception is " + ex1.toString()
				);
			}
			
            setOutputQueryParameters(statement, outputQueryColumnCount, returnValue);
				
			// The batch holds exactly the one parameter set added by setOutputQueryParameters.
			statement.executeBatch();
			statement.close();
			}
			finally
			{
				try { statement.close(); } catch (Exception ex) {}
			}
		}
		// No method found
		else
		{
			throw new VolatilityJDBCException(
				"Method " + methodName + " of " + inputArguments.length
				+ " or less than " + inputArguments.length + " parameters could not be found."
			);
		}
	}
	
	/** Executes a SELECT statement that is processed by
	 	the given method.
	 <p>Each row is processed by a separate invocation of
	 	the same method, and the returned values are
	 	collected in row order.
	 * @param inputQuery the query to process
	 * @param methodName the method that will process the rows returned
	 * @return the values returned by the method, one per row
	 * @throws VolatilityJDBCException if the method was not found
	 	or there was an error invoking the method
	 * @throws SQLException if something went dastardly with the db
	 */
	public Object[] call(
			String inputQuery,
			String methodName
	) throws SQLException, VolatilityJDBCException
	{
		Object returnValue = null;
		
		Statement statement = inputConnection.createStatement();
		ResultSet resultSet = null;
		try
		{
		resultSet = statement.executeQuery(inputQuery);
		int inputQueryColumnCount = resultSet.getMetaData().getColumnCount();
		
		int getMatchingMethod = -1;
		
		for (int i=0; i<sortedMethods.length; i++) {
			if (!sortedMethods[i].getName().equals(methodName)) {continue;}
			// This uses the same matching rule as the other per-row calls: the most parameters
			// that still fit the columns.
			if (sortedMethods[i].getParameterTypes().length <= inputQueryColumnCount) {
				getMatchingMethod = i;
				break;
			}
		}
		
		if (getMatchingMethod != -1)
		{
			Vector outputVector = new Vector();
			
			Method method = sortedMethods[getMatchingMethod];
			Class[] methodParameterTypes = method.getParameterTypes();
			
			int methodParameterCount = methodParameterTypes.length;

			while (resultSet.next())
			{
				Object[] methodInvocationArgumentList = new Object[methodParameterCount];
				
				returnValue = null;
				
				for (int i=0; i<methodParameterCount; i++)
				{ methodInvocationArgumentList[i] = getByType(resultSet, i + 1, methodParameterTypes[i]); }
				
				// A very helpful (or semi-necessary) catch-all
				try { returnValue = method.invoke(instance, methodInvocationArgumentList); }
				catch (Exception ex1)
				{
					throw new VolatilityJDBCException(
						"Method " + methodName
						+ " failed while invoking row "
						+ resultSet.getRow()
						+ ". Nested exception is " + ex1.toString()
					);
				}
				
				// A null return is kept, so the returned array has exactly one entry per input
				// row, in row order.
				outputVector.addElement(returnValue);
			}
			statement.close();
			// The array is built from a Vector, so its element type is Object whatever the method
			// returns.
			return outputVector.toArray();
		}
		// No method found
		else
		{
			throw new VolatilityJDBCException(
				"Method " + methodName + " of " + inputQueryColumnCount
				+ " or less than " + inputQueryColumnCount + " parameters could not be found."
			);
		}
		}
		finally
		{
			try { statement.close(); } catch (Exception ex) {}
			try { resultSet.close(); } catch (Exception ex) {}
		}
	}

	/** Buffers the methods. The methods buffered will have
	 	the larger ones on top.
	 @return a method array sorted based on method parameter length
	*/
	private Method[] getSortedMethods()
	{
		// Only methods declared directly on the wrapped class are taken; inherited ones are not.
		Method[] methods = instance.getClass().getDeclaredMethods();
		
		Arrays.sort(
			methods,
			new Comparator()
			{
				public int compare(Object arg1, Object arg2)
				{
					// Sorts by descending parameter count, so methods with more parameters come
					// first. Parameter counts 3, 1, 2 end up in the order 3, 2, 1. Every search
					// that walks the array from the end therefore meets the methods with the
					// fewest parameters first.
					return
						- ((Method)arg1).getParameterTypes().length
						+ ((Method)arg2).getParameterTypes().length;
				}
			}
		);
		return methods;
	}
	
	/** Sets up the input and output connections.
	*/
	private void establishConnections() throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException, ExceptionInInitializerError, SecurityException
	{
		// Initialize the drivers to the datasources
		if (separateConnections)
		{
			Driver driver = null;
			driver = (Driver)Class.forName(inputDriverName).newInstance();
			
			Properties props;
			// The given or system properties become defaults of a new Properties object. Setting
			// the user and password below therefore leaves the caller's object and the system
			// properties unchanged.
			if (inputInfo != null) props = new Properties(inputInfo);
			else props = new Properties(System.getProperties());
			
			if (inputUser!=null) props.setProperty("user", inputUser);
			if (inputPassword!=null) props.setProperty("password", inputPassword);
			this.inputConnection = driver.connect(inputURL, props);
			
			// The output driver is created on its own, even when it names the same class as the
			// input driver.
			driver = (Driver)Class.forName(outputDriverName).newInstance();
			
			if (outputInfo != null) props = new Properties(outputInfo);
			else props = new Properties(System.getProperties());
			
			if (outputUser!=null) props.setProperty("user", outputUser);
			if (outputPassword!=null) props.setProperty("password", outputPassword);
			
			this.outputConnection = driver.connect(outputURL, props);
		}
		else
		{
			Driver driver = null;
			driver = (Driver)Class.forName(inputDriverName).newInstance();
			
			Properties props;
			if (inputInfo != null) props = new Properties(inputInfo);
			else props = new Properties(System.getProperties());
			
			if (inputUser!=null) props.setProperty("user", inputUser);
			if (inputPassword!=null) props.setProperty("password", inputPassword);
			// Both fields receive the one connection opened here.
			this.outputConnection = this.inputConnection = driver.connect(inputURL, props);
		}
	}
	
    /** Returns the value of the column <i>column</i> of the
        <i>rs</i> Object.
     @param rs the ResultSet containing the value that
        is being read
     @param column the index of the column being
        read in the result set
     @param cls the type of the value to be fetched
        from the result set. Primitive types and their
        wrappers are read with the matching getter (char
        is read as an int), arrays with getArray(), and
        anything else with getObject().
     @throws SQLException if something went wrong
     @return the value contained within the result
        set
    */
    private Object getByType(ResultSet rs, int column, Class cls) throws SQLException
    {
        // Primitive and wrapper types are both returned boxed, as Method.invoke requires for
        // primitive parameters.
        if (cls == byte.class || cls == Byte.class) {return new Byte(rs.getByte(column));}
        else if (cls == short.class || cls == Short.class) {return new Short(rs.getShort(column));}
        else if (cls == int.class || cls == Integer.class) {return new Integer(rs.getInt(column));}
        else if (cls == long.class || cls == Long.class) {return new Long(rs.getLong(column));}
        else if (cls == float.class || cls == Float.class) {return new Float(rs.getFloat(column));}
        else if (cls == double.class || cls == Double.class) {return new Double(rs.getDouble(column));}
        else if (cls == boolean.class || cls == Boolean.class) {return new Boolean(rs.getBoolean(column));}
        else if (cls == char.class || cls == Character.class) {return new Character((char) rs.getInt(column));}
        if (cls.isArray())
        { java.sql.Array array = rs.getArray(column); return array == null ? null : array.getArray(); }
        // Any other type gets whatever object the driver returns for the column, without
        // conversion.
        return rs.getObject(column);
    }
    
    /** Sets the parameter values of some output query with
        an Object returned from some method, and adds them
        to the statement's batch.
     @param statementOut the PreparedStatement whose parameters
        are to be set
     @param outputQueryColumnCount the number of parameters
        of the statementOut object
     @param returnedParameters the Object returned from invoking
        a method: null sets all parameters to NULL, an array
        supplies one element per parameter, and any other
        value is used for a single parameter.
     @throws SQLException if setting a parameter value type
        that is incompatible with the relevant location and
        datatype on the outputQuery statement is indicated
    */
    private void setOutputQueryParameters(PreparedStatement statementOut, int outputQueryColumnCount, Object returnedParameters) throws SQLException
    {
        // A null return sets every parameter to NULL, so the row is still added to the batch.
        if (returnedParameters == null)
        { for (int i=1; i<=outputQueryColumnCount; i++) { statementOut.setNull(i, Types.NULL); } }
        else if (outputQueryColumnCount > 1)
        {
            if (!returnedParameters.getClass().isArray())
            { throw new VolatilityJDBCException("Output query has multiple parameters but method did not return an array");}

            // The array may be longer than the parameter list; only its leading elements are
            // written.
            if (Array.getLength(returnedParameters) < outputQueryColumnCount)
            {
                throw new VolatilityJDBCException("Array returned by method has fewer elements than the number of parameters in output statement ("
                    + Array.getLength(returnedParameters)
                    + "<" + outputQueryColumnCount + ")");
            }

            // Write the values of an array into
            //  the output query
            for (int i=0; i<outputQueryColumnCount; i++)
            { statementOut.setObject(i+1, Array.get(returnedParameters, i)); }
        }
        else if (outputQueryColumnCount == 1)
        { statementOut.setObject(1, returnedParameters); }
        // Every call adds exactly one row to the batch. The caller must execute the batch for
        // anything to be written.
        statementOut.addBatch();
    }
}
