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

import syvodex.lib.finance.options.EuropeanGamma;

/**
 * A wrapper to call EuropeanGamma  methods from within a JDBC connection.
<P>

This class provides a wrapper to the <code>EuropeanGamma</code> class, 
so that JDBC queries can be used to call a matching method of the class.
The matching is done on the basis of the method name and of the number of parameters.
Note that overloading is NOT fully supported (if there are more than one overloaded methods
that match the query, you won't know which one will actually be used).<br>
The wrapper communicates with any JDBC-enabled database, and the results (if any are returned)
can be inserted into the same or a different database using an output query with parameter(s).
All Java primitive types are supported, values returned from the database are stored into 
JDK objects (Integer, Double etc.) as appropriate.
Array arguments (single- or two-dimensional) are also supported by the <code>oneSelect</code> methods;
the values of all the rows returned by the query are collected into them.
Only ONE two-dimensional array argument is supported; it takes all the columns
that are not used by the other parameters.
<P>
The values returned by the method, if any, are matched to the output query parameters. If the method returns
an array, its elements are matched to the output parameters in order.
 
@see syvodex.lib.finance.options.EuropeanGamma
*/
public class EuropeanGammaJDBC {
	/**
	This is the JDBC connection for the queries in the input query (the one with the column names)
	*/
	private Connection inputConnection;
	
	/**
	This is the JDBC connection for the queries in the output query (the one with the parameter names)
	It can be the same as inputConnection if there is no data transaction among databases
	*/
	private Connection outputConnection;
	
  /**
	This is the object upon which methods are invoked. Should be the same
	object for all runs of the EuropeanGamma.
	*/
  private Object instance = null;

/**
	If this is set to <code>true</code>, the class will try to connect to different
	databases for different queries (i.e., to run <code>select</code>s against one DBMS and create <code>insert</code>
	ones to another.)<br>
	This variable is false when only one connection is used.
*/
  private boolean separateConnections = false;
        
/**
	These are initialized by the constructor
	*/
  private String inputDriverName;
  private String inputURL;
  private String inputUser;
  private String inputPassword;
  private Properties inputInfo;
        
/**
	These are the connection information details for the output statements
	*/
  private String outputDriverName;
  private String outputURL;
  private String outputUser;
  private String outputPassword;
  private Properties outputInfo;
        
/**
	All the methods of the class sorted by parameter list length
	*/
  private Method[] sortedMethods = null;

/**
	The constructor. Basically, all it does is to:
	<ol>
	 <li> Connect to the input and the output databases
	<li> Initialize the object and its sorted methods
	</ol>
	
	<P>
	@param driver The name of the driver that will support the input query
	@param url The JDBC-featured URL of the input (select) DBMS
	@param userID The user ID for logging on the input DBMS
	@param password The password for logging on the input DBMS
	@param properties All the other properties for accessing the input DBMS
	@param outdriver The name of the driver that will support the output query
	@param outurl The JDBC-featured URL of the output (insert) DBMS
	@param outuserID The user ID for logging on the output DBMS
	@param outpassword The password for logging on the output DBMS
	@param outproperties All the other properties for accessing the output DBMS
	@exception EuropeanGammaJDBCException An exception caused by a JDBC operation

	*/
   public EuropeanGammaJDBC(String driver,
                            String url,
                            String userID,
                            String password,
                            Properties properties,
                            String outdriver,
                            String outurl,
                            String outuserID,
                            String outpassword,
                            Properties outproperties) throws EuropeanGammaJDBCException,
                                                             SQLException
    {
    try {                    
// Connect to the databases
      separateConnections = true;
      inputDriverName = driver;
      inputURL = url;
      inputUser = userID;
      inputPassword = password;
      inputInfo = properties;
      outputDriverName = outdriver;
      outputURL = outurl;
      outputUser = outuserID;
      outputPassword = outpassword;
      outputInfo = outproperties;
      establishConnections();
    
/* initialize the object */
      instance = new EuropeanGamma();
      sortedMethods = getSortedMethods();
    }
    catch (ClassNotFoundException e2) {
      // inputConnection may still be null if the driver failed to load; the empty catch absorbs
      // that.
      try { inputConnection.close(); } catch ( Exception e ) {};
      throw new EuropeanGammaJDBCException("Could not find driver. Nested exception is: "+e2.toString());
      }
    catch (InstantiationException e3) {
      try { inputConnection.close(); } catch ( Exception e ) {};
      throw new EuropeanGammaJDBCException( "Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e3.toString());
      }
    catch (Throwable e5){
      // Either connection may be unset at this point, so each close is tried on its own.
      try { inputConnection.close(); } catch ( Exception e ) {};
      try { outputConnection.close(); } catch ( Exception e ) {};
      throw new EuropeanGammaJDBCException("Error or exception caught while establishing JDBC connections with the EuropeanGamma class. Nested exception is: "+e5.toString());
    }
   }
/**
	The constructor (for the same database). Basically, all it does is to:
	<ol>
	 <li> Connect to the database
	<li> Initialize the object and its sorted methods
	</ol>
	
	<P>
	@param driver The name of the driver that will support the input query
	@param url The JDBC-featured URL of the input (select) DBMS
	@param userID The user ID for logging on the input DBMS
	@param password The password for logging on the input DBMS
	@param properties All the other properties for accessing the input DBMS
	@exception EuropeanGammaJDBCException An exception caused by a JDBC operation
	*/
   public EuropeanGammaJDBC(String driver,
                            String url,
                            String userID,
                            String password,
                            Properties properties) throws SQLException,
                                                          EuropeanGammaJDBCException
   {
    try {                    
      separateConnections = false;
      inputDriverName = driver;
      inputURL = url;
      inputUser = userID;
      inputPassword = password;
      inputInfo = properties;
    // the outputs go to the same database
      establishConnections();
/* initialize the object */
      instance = new EuropeanGamma();
			sortedMethods = getSortedMethods();
    }
    catch (ClassNotFoundException e2) {
      try { inputConnection.close(); } catch ( Exception e ) {};
      throw new EuropeanGammaJDBCException( "Could not find driver. Nested exception is: "+e2.toString());
      }
    catch (InstantiationException e3) {
      try { inputConnection.close(); } catch ( Exception e ) {};
      throw new EuropeanGammaJDBCException( "Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e3.toString());
      }
    catch (Throwable e5){
      try { inputConnection.close(); } catch ( Exception e ) {};
      throw new EuropeanGammaJDBCException( "Error or exception caught while establishing JDBC connections with the EuropeanGamma class. Nested exception is: "+e5.toString());
    }
      // Reached only when the try block finishes normally; every catch rethrows.
      outputConnection = inputConnection;
   }
		
/**
	Allows access to the <code>Object</code>. Currently this
	is an instance of class <code>EuropeanGamma</code>.
*/
	public EuropeanGamma instance()
	{ return (EuropeanGamma) instance; }
		
/**
	Tries to close all connections. Nothing bad can come of it even
	if it fails. At the end, set the instance to null.
*/
	public void close()
	{
		// Each close is tried separately, so a failure on one connection does not stop the other
		// from closing. When both fields hold the same connection, the second close goes to an
		// already closed connection, and the empty catch absorbs any error from it.
		try { inputConnection.close(); }
		catch (Exception e)
		{ }
		try { outputConnection.close(); }
		catch (Exception e1)
		{ }
		instance = null;
	}


/**
	The method where the actual EuropeanGamma method call is performed.<br>
	All the rows returned by the query are used for a single call; array parameters
	collect the values of all the rows, the other parameters take the values of the first row.

	@param method The method to be executed.
	@param query The query that returns the values to be used as parameters to the method.
	@return The value returned by the method
	@exception SQLException An exception with the <code>query</code>
	@exception EuropeanGammaJDBCException An exception with the Java Method failure
	*/
   public Object oneSelect(String method,
                           String query) throws SQLException, 
                                                EuropeanGammaJDBCException
   {
    Statement inSt = null;
    ResultSet inRes = null;
    
    try {

/* prepare the input query */
	    inSt = inputConnection.createStatement();
    	inRes = inSt.executeQuery(query);
      int inColumns = inRes.getMetaData().getColumnCount();
/* search for the method by name */
      Method m = null;
			// find the method that best-fits the description
      int h = -1;
			search: for (int k=sortedMethods.length;--k>=0;)
			{
				if (!sortedMethods[k].getName().equals(method)) continue;
				// The sorted array runs from the longest to the shortest parameter list, so
				// walking it backwards visits the shortest first; once a candidate needs more
				// columns than the query returns, every later one does too.
				if (sortedMethods[k].getParameterTypes().length > inColumns) break; // sorted methods: the remaining ones are longer
				// prefer methods with exactly one 2-dim array
				Class[] params = sortedMethods[k].getParameterTypes();
				boolean hasTwoDimArray = false;
				for (int he=0;he<params.length;he++)
					if (params[he].isArray() &&
					params[he].getComponentType().isArray() &&
					!params[he].getComponentType().getComponentType().isArray())
					{
						// A second two-dimensional parameter clears the flag and skips the method, so
						// only methods with exactly one such array end the search early.
						if (!hasTwoDimArray) hasTwoDimArray = true;
						else { hasTwoDimArray = false; continue search; }
					}
				// Each fitting candidate overwrites h, so without a single two-dimensional array
				// the longest fitting overload is used.
				h = k;
				if (hasTwoDimArray) break; // exactly one two-dim array: take it
			}
			if (h < 0)
				for (int k=0;k<sortedMethods.length;k++)
					if (sortedMethods[k].getName().equals(method) &&
						sortedMethods[k].getParameterTypes().length <= inColumns )
					{ h = k; break; } // found a match!
      if (h >= 0)
        m = sortedMethods[h]; // there you are
      else
        throw new EuropeanGammaJDBCException("Method "+method+" of "+inColumns+
			" or less than "+inColumns+" parameters could not be found.");

// we have found the method, find its parameters NOW
            Class[] cl = m.getParameterTypes();
            int paramLength = cl.length;
						// The cursor must sit on the first row before any value is read; an empty
						// result set is an error, not a call with empty arrays.
						if (!inRes.next()) 
							throw new EuropeanGammaJDBCException("The select statement didn't return any entries.");

			// map every parameter to its first column; the two-dim array takes all the spare columns
			int twoDimIndex = -1;
			int twoDimWidth = -1;
			Class twoDimType = null;
			int[] firstColumn = new int[paramLength];
			ArrayList arrayParams = new ArrayList();
			int col = 0;
			for (int g=0;g<paramLength;g++,col++)
			{
				// Column numbers are 1-based, as JDBC expects.
				firstColumn[g] = col+1;
				if (cl[g].isArray())
				{
					if (cl[g].getComponentType().isArray())
					{
						if (cl[g].getComponentType().getComponentType().isArray())
							throw new EuropeanGammaJDBCException("Parameter no. "+(g+1)+
								" is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
						if (twoDimIndex >= 0)
							throw new EuropeanGammaJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+
								(twoDimIndex+1)+" and "+(g+1)+" are both two-dimensional arrays.");
						twoDimIndex = g;
						// The two-dimensional parameter takes every column not claimed by the
						// other parameters, so the column cursor jumps past those spare columns.
						// Example: 6 columns and 3 parameters with the second one two-dimensional
						// give columns 1, 2 to 5 and 6, a width of 4.
						col += inColumns - paramLength;
						// One column of its own plus the spare ones, so the width is at least 1
						// whenever the method fits the query.
						twoDimWidth = inColumns - paramLength + 1;
						twoDimType = cl[g].getComponentType().getComponentType();
					}
					else
						arrayParams.add(new Integer(g));
				}
			}
			int[] oneDim = new int[arrayParams.size()];
			for (int k=0;k<arrayParams.size();k++)
				oneDim[k] = ((Integer) arrayParams.get(k)).intValue();

			Object[] param = new Object[paramLength];
			for (int k=0;k<oneDim.length;k++)
				param[oneDim[k]] = new ArrayList();
			if (twoDimIndex >= 0)
			{
				// One list per column of the two-dimensional block; each list collects that
				// column's values from every row.
				Object columns = Array.newInstance(arrayListClass == null ? (arrayListClass = classForName("java.util.ArrayList")) : arrayListClass, twoDimWidth);
				for (int k=twoDimWidth;--k>=0;)
					Array.set(columns, k, new ArrayList());
				param[twoDimIndex] = columns;
			}

			// the first row fills the scalar parameters too
			for (int g=0;g<paramLength;g++)
			{
				int e = firstColumn[g];
				if (cl[g].isArray())
				{
					if (g == twoDimIndex)
					{
						for (int k=0;k<twoDimWidth;k++)
							((ArrayList) Array.get(param[g], k)).add(getByType(inRes, e+k, twoDimType));
						continue;
					}
					((ArrayList) param[g]).add(getByType(inRes, e, cl[g].getComponentType()));
				}
				else
					param[g] = getByType(inRes, e, cl[g]);
			}

			// the other rows only fill the arrays, reading the columns in ascending order
			while (inRes.next())
			{
				// Rows after the first feed only the array parameters. The two-dimensional block
				// is read just before the first one-dimensional array that follows it, so the
				// columns are always read in ascending order.
				boolean twoDimDone = twoDimIndex < 0;
				for (int k=0;k<oneDim.length;k++)
				{
					int p = oneDim[k];
					int e = firstColumn[p];
					if (!twoDimDone && twoDimIndex < p)
					{
						int t = firstColumn[twoDimIndex];
						for (int n=0;n<twoDimWidth;n++)
							((ArrayList) Array.get(param[twoDimIndex], n)).add(getByType(inRes, t+n, twoDimType));
						twoDimDone = true;
					}
					((ArrayList) param[p]).add(getByType(inRes, e, cl[p].getComponentType()));
				}
				// Covers a two-dimensional parameter that comes after every one-dimensional array,
				// or a method with no one-dimensional arrays.
				if (!twoDimDone)
				{
					int t = firstColumn[twoDimIndex];
					for (int n=0;n<twoDimWidth;n++)
						((ArrayList) Array.get(param[twoDimIndex], n)).add(getByType(inRes, t+n, twoDimType));
				}
			}

			// turn the collected lists into arrays of the parameter types
			for (int k=0;k<oneDim.length;k++)
			{
				int p = oneDim[k];
				ArrayList values = (ArrayList) param[p];
				// The list is copied into an array of the declared component type; Array.set
				// unwraps wrapper objects for primitive component types.
				Object arr = Array.newInstance(cl[p].getComponentType(), values.size());
				for (int n=values.size();--n>=0;)
					Array.set(arr, n, values.get(n));
				param[p] = arr;
			}
			if (twoDimIndex >= 0)
			{
				// The matrix is indexed by column first and row second: matrix[k][n] is the value
				// of the k-th block column on the n-th row.
				Object matrix = Array.newInstance(cl[twoDimIndex].getComponentType(), twoDimWidth);
				for (int k=0;k<twoDimWidth;k++)
				{
					ArrayList values = (ArrayList) Array.get(param[twoDimIndex], k);
					Object row = Array.newInstance(twoDimType, values.size());
					for (int n=values.size();--n>=0;)
						Array.set(row, n, values.get(n));
					Array.set(matrix, k, row);
				}
				param[twoDimIndex] = matrix;
			}

              // The statement and result set are closed in the finally block, whether or not the
              // call succeeds.
              try { return m.invoke(instance, param); }
              catch (Exception e3)
              {
                throw new EuropeanGammaJDBCException("Method "+method+" threw the following exception: "+e3.toString());
              }
		}
              finally {
            // Either of them may still be null if creating the statement or running the query
            // failed; the empty catch also absorbs that.
            try { inSt.close(); } catch ( Exception e ) {};
            try { inRes.close(); } catch ( Exception e ) {};
            }
	}

	
/**
	Call a method of <code>EuropeanGamma</code> from a JDBC statement and place its result
	into the output query.
	All the rows returned by the query are used for a single call; array parameters
	collect the values of all the rows, the other parameters take the values of the first row.

	@param method The method to be executed.
	@param query The query that returns the values to be used as parameters to the method.
	@param outputQuery The query that will receive the values (or array elements)
	returned from the method.
	@exception SQLException An exception with the <code>query</code>
	@exception EuropeanGammaJDBCException An exception with the Java Method failure
	*/
   public void oneSelect(String method,
                         String query,
			   String outputQuery) throws SQLException,
                                                    EuropeanGammaJDBCException
   {
    Statement inSt = null;
    PreparedStatement outputSt = null;
    ResultSet inRes = null;
    
    try {

/* prepare the input query */
	    inSt = inputConnection.createStatement();
    	inRes = inSt.executeQuery(query);
      int inColumns = inRes.getMetaData().getColumnCount();
      
/* search for the method by name */
      Method m = null;
			// find the method that best-fits the description
      int h = -1;
			search: for (int k=sortedMethods.length;--k>=0;)
			{
				if (!sortedMethods[k].getName().equals(method)) continue;
				if (sortedMethods[k].getParameterTypes().length > inColumns) break; // sorted methods: the remaining ones are longer
				// prefer methods with exactly one 2-dim array
				Class[] params = sortedMethods[k].getParameterTypes();
				boolean hasTwoDimArray = false;
				for (int he=0;he<params.length;he++)
					if (params[he].isArray() &&
					params[he].getComponentType().isArray() &&
					!params[he].getComponentType().getComponentType().isArray())
					{
						if (!hasTwoDimArray) hasTwoDimArray = true;
						else { hasTwoDimArray = false; continue search; }
					}
				h = k;
				if (hasTwoDimArray) break; // exactly one two-dim array: take it
			}
			if (h < 0)
				for (int k=0;k<sortedMethods.length;k++)
					if (sortedMethods[k].getName().equals(method) &&
						sortedMethods[k].getParameterTypes().length <= inColumns )
					{ h = k; break; } // found a match!
      if (h >= 0)
        m = sortedMethods[h]; // there you are
      else
        throw new EuropeanGammaJDBCException("Method "+method+" of "+inColumns+
			" or less than "+inColumns+" parameters could not be found.");
			
    	outputSt = outputConnection.prepareStatement(outputQuery);
		
			int outColumns;
			try {
				outColumns = outputSt.getParameterMetaData().getParameterCount();
			}
			catch (Exception e4)
			{ // fall back to counting the '?' placeholders
				// Counts '?' placeholders when the driver gives no metadata for the output query.
				// The padding puts a text token on both sides, so n placeholders give 2n+1 tokens,
				// and dividing by 2 gives n. Example: " a ? b ? " splits into " a ", "?", " b ",
				// "?", " ", which is 5 tokens, and 5 / 2 = 2.
				outColumns = new StringTokenizer(" "+outputQuery+" ", "?", true).countTokens() / 2;
			}
// we have found the method, find its parameters NOW
            Class[] cl = m.getParameterTypes();
            int paramLength = cl.length;
						if (!inRes.next())
							throw new EuropeanGammaJDBCException("The select statement didn't return any entries.");

			// map every parameter to its first column; the two-dim array takes all the spare columns
			int twoDimIndex = -1;
			int twoDimWidth = -1;
			Class twoDimType = null;
			int[] firstColumn = new int[paramLength];
			ArrayList arrayParams = new ArrayList();
			int col = 0;
			for (int g=0;g<paramLength;g++,col++)
			{
				firstColumn[g] = col+1;
				if (cl[g].isArray())
				{
					if (cl[g].getComponentType().isArray())
					{
						if (cl[g].getComponentType().getComponentType().isArray())
							throw new EuropeanGammaJDBCException("Parameter no. "+(g+1)+
								" is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
						if (twoDimIndex >= 0)
							throw new EuropeanGammaJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+
								(twoDimIndex+1)+" and "+(g+1)+" are both two-dimensional arrays.");
						twoDimIndex = g;
						col += inColumns - paramLength;
						twoDimWidth = inColumns - paramLength + 1;
						twoDimType = cl[g].getComponentType().getComponentType();
					}
					else
						arrayParams.add(new Integer(g));
				}
			}
			int[] oneDim = new int[arrayParams.size()];
			for (int k=0;k<arrayParams.size();k++)
				oneDim[k] = ((Integer) arrayParams.get(k)).intValue();

			Object[] param = new Object[paramLength];
			for (int k=0;k<oneDim.length;k++)
				param[oneDim[k]] = new ArrayList();
			if (twoDimIndex >= 0)
			{
				Object columns = Array.newInstance(arrayListClass == null ? (arrayListClass = classForName("java.util.ArrayList")) : arrayListClass, twoDimWidth);
				for (int k=twoDimWidth;--k>=0;)
					Array.set(columns, k, new ArrayList());
				param[twoDimIndex] = columns;
			}

			// the first row fills the scalar parameters too
			for (int g=0;g<paramLength;g++)
			{
				int e = firstColumn[g];
				if (cl[g].isArray())
				{
					if (g == twoDimIndex)
					{
						for (int k=0;k<twoDimWidth;k++)
							((ArrayList) Array.get(param[g], k)).add(getByType(inRes, e+k, twoDimType));
						continue;
					}
					((ArrayList) param[g]).add(getByType(inRes, e, cl[g].getComponentType()));
				}
				else
					param[g] = getByType(inRes, e, cl[g]);
			}

			// the other rows only fill the arrays, reading the columns in ascending order
			while (inRes.next())
			{
				boolean twoDimDone = twoDimIndex < 0;
				for (int k=0;k<oneDim.length;k++)
				{
					int p = oneDim[k];
					int e = firstColumn[p];
					if (!twoDimDone && twoDimIndex < p)
					{
						int t = firstColumn[twoDimIndex];
						for (int n=0;n<twoDimWidth;n++)
							((ArrayList) Array.get(param[twoDimIndex], n)).add(getByType(inRes, t+n, twoDimType));
						twoDimDone = true;
					}
					((ArrayList) param[p]).add(getByType(inRes, e, cl[p].getComponentType()));
				}
				if (!twoDimDone)
				{
					int t = firstColumn[twoDimIndex];
					for (int n=0;n<twoDimWidth;n++)
						((ArrayList) Array.get(param[twoDimIndex], n)).add(getByType(inRes, t+n, twoDimType));
				}
			}

			// turn the collected lists into arrays of the parameter types
			for (int k=0;k<oneDim.length;k++)
			{
				int p = oneDim[k];
				ArrayList values = (ArrayList) param[p];
				Object arr = Array.newInstance(cl[p].getComponentType(), values.size());
				for (int n=values.size();--n>=0;)
					Array.set(arr, n, values.get(n));
				param[p] = arr;
			}
			if (twoDimIndex >= 0)
			{
				Object matrix = Array.newInstance(cl[twoDimIndex].getComponentType(), twoDimWidth);
				for (int k=0;k<twoDimWidth;k++)
				{
					ArrayList values = (ArrayList) Array.get(param[twoDimIndex], k);
					Object row = Array.newInstance(twoDimType, values.size());
					for (int n=values.size();--n>=0;)
						Array.set(row, n, values.get(n));
					Array.set(matrix, k, row);
				}
				param[twoDimIndex] = matrix;
			}

              Object q;
              try { q = m.invoke(instance, param); }
              catch (Exception e3)
              {
                throw new EuropeanGammaJDBCException("Method "+method+" threw the following exception: "+e3.toString());
              }
		// The result becomes a single batched row, and executeBatch below sends it.
		setOutputQueryParameters(outputSt, outColumns, q);
    outputSt.executeBatch();
		// The output statement is closed here on success; the finally block also closes it
		// together with the input side.
		outputSt.close();
            }
             finally {
            try { inSt.close(); } catch ( Exception e ) {};
            try { inRes.close(); } catch ( Exception e ) {};
            try { outputSt.close(); } catch ( Exception e ) {};
            } 
   }



/**
	Call a <code>EuropeanGamma</code> method from within a JDBC statement, once for every row.
	The resulting objects from the statement are matched to the
	parameters (asc by col#). The exceptions that are going to be caught
	are either JDBC-related or Java-related.
	@param method The method to be executed.
	@param statement The SQL statement that generates the parameter list.
       e.g. <code>select p1, p2, p3 from financial_data where p1 like 'something'</code>
	@param output The query that will receive the values (or array elements)
	returned from the method.
	@exception SQLException An exception with the <code>statement</code>
	@exception EuropeanGammaJDBCException An exception with the Java Method failure
*/
  public void call(String method,
                   String statement,
		   String output) throws SQLException,
					 EuropeanGammaJDBCException
	{
    Statement preSt = inputConnection.createStatement();
    PreparedStatement outputStatement = null;
    try {
    ResultSet res = preSt.executeQuery(statement);
      int inColumns = res.getMetaData().getColumnCount();
      
/* search for the method by name */
      Method m = null;
      int h;
      // The first fitting match in the sorted order is the longest overload whose parameter count
      // does not exceed the column count. Any extra columns are left unread.
      for (h=0;h<sortedMethods.length;h++)
        if (sortedMethods[h].getName().equals(method) &&
	   sortedMethods[h].getParameterTypes().length <= inColumns )
        { break; } // found a match!
      if (h != (sortedMethods.length))
        m = sortedMethods[h]; // there you are
      else
	throw new EuropeanGammaJDBCException("Method "+method+" of "+inColumns+
			" or less than "+inColumns+" parameters could not be found.");
/* parse the query to the output statement */
		outputStatement = outputConnection.prepareStatement(output);
			int outColumns;
			try {
				outColumns = outputStatement.getParameterMetaData().getParameterCount();
			}
			catch (Exception e4)
			{ // fall back to counting the '?' placeholders
				outColumns = new StringTokenizer(" "+output+" ", "?", true).countTokens() / 2;
			}
// we have found the method, find its parameters NOW
            Class[] cl = m.getParameterTypes();
            int paramLength = cl.length;
            while (res.next())
            {
              Object[] param = new Object[paramLength];
							for (int g=0;g<paramLength;g++)
								param[g] = getByType(res, g+1, cl[g]);
              Object q;
              try { q = m.invoke(instance, param); }
              catch (Exception e3)
              {
                // A failure on one row aborts the whole call. Rows batched before it are never
                // executed, because executeBatch is reached only after the loop.
                throw new EuropeanGammaJDBCException( "Method "+method+" failed while invoking row "+
				res.getRow()+". Nested exception is "+e3.toString());
              }
		// Each row adds one batch entry, so the output query runs once per input row.
		setOutputQueryParameters(outputStatement, outColumns, q);
            }
            preSt.close();
    outputStatement.executeBatch(); // run all the batched rows
		outputStatement.close();
    } finally {
      try { preSt.close(); } catch ( Exception e ) {};
      try { outputStatement.close(); } catch ( Exception e ) {};
    }
		
  }



/**
	Call a <code>EuropeanGamma</code> method from within a JDBC statement, once for every row.
	The resulting objects from the statement are matched to the
	parameters (asc by col#). The exceptions that are going to be caught
	are either JDBC-related or Java-related. This version of the method
	allows the setting up of where the in- and out-parameters will match.
	@param method The method to be executed.
	@param statement The SQL statement that generates the parameter list.
       e.g. <code>select p1, p2, p3 from financial_data where p1 like 'something'</code>
	@param output The query that will receive the values (or array elements)
	returned from the method.
	@param setters Pairs of <code>{output parameter, input column}</code> (both 1-based); the value
	of the input column is copied to the output parameter and neither of them is used for the method call.
	For no such pairs, pass <code>null</code>.
	@exception SQLException An exception with the JDBC SQL <code>statement</code>
	@exception EuropeanGammaJDBCException An exception with the Java Method failure
*/
  public void call(String method,
		   String statement,
		   String output,
		   int[][] setters) throws SQLException,
					   EuropeanGammaJDBCException
	{
		if (setters == null) // delegate the work to the simple version
			{ call(method, statement, output); return; }
		
    Statement preSt = inputConnection.createStatement();
    PreparedStatement outputStatement = null;
    try {
    ResultSet res = preSt.executeQuery(statement);
      int inColumns = res.getMetaData().getColumnCount();
    		
		Vector inCols = new Vector();
		// Holds the 0-based indexes of the columns still free for method parameters.
		for (int k=0;k<inColumns;k++) inCols.add(new Integer(k));
		// remove all the setFields
		for (int k=0;k<setters.length;k++)
			inCols.remove(new Integer(setters[k][1]-1));
		
/* turn the inCols to primitive array */
		int inArraySize = inCols.size();
		int[] inArray = new int[inArraySize];
		for (int k=0;k<inArraySize;k++)
			inArray[k] = ((Integer) inCols.get(k)).intValue();

/* search for the method by name, taking up to inArray.length parameters */
      Method m = null;
      int h;
      for (h=0;h<sortedMethods.length;h++)
        if (sortedMethods[h].getName().equals(method) &&
	   sortedMethods[h].getParameterTypes().length <= inArray.length )
        { break; } // found a match!
      if (h != (sortedMethods.length))
        m = sortedMethods[h]; // there you are
      else
	throw new EuropeanGammaJDBCException("Method "+method+" of "+inColumns+
			   							" or less than "+inColumns+" parameters could not be found.");
		
/* parse the query to the output statement */
		outputStatement = outputConnection.prepareStatement(output);
			int outColumns;
			try {
				outColumns = outputStatement.getParameterMetaData().getParameterCount();
			}
			catch (Exception e4)
			{ // fall back to counting the '?' placeholders
				outColumns = new StringTokenizer(" "+output+" ", "?", true).countTokens() / 2;
			}
		// remove all the getFields that have a setField predetermined value
		Vector getFieldsI = new Vector(); // contains only those fields that we need to set-up
		// The same treatment for output parameters: after this, outArray lists the 0-based
		// positions that receive the method's result.
		for (int k=0;k<outColumns;k++) getFieldsI.add(new Integer(k));
		for (int k=0;k<setters.length;k++)
			getFieldsI.remove(new Integer(setters[k][0]-1));
		// turn the getFields to primitive array too
		int outArraySize = getFieldsI.size();
		int[] outArray = new int[outArraySize];
		for (int k=0;k<outArraySize;k++)
			outArray[k] = ((Integer) getFieldsI.get(k)).intValue();
			
/* get the object and columns of the method */
       Class[] cl = m.getParameterTypes();
            int paramLength = cl.length;
            while (res.next())
            {
              Object[] param = new Object[paramLength];
			for (int g=0;g<paramLength;g++)
			{
				// Parameters take the remaining input columns in ascending order, skipping the
				// setter columns.
				int e = inArray[g];
				param[g] = getByType(res, e+1, cl[g]);
			}
			
              Object q;
              try { q = m.invoke(instance, param); }
              catch (Exception e3)
              {
                throw new EuropeanGammaJDBCException( "Method "+method+" failed while invoking row "+
				res.getRow()+". Nested exception is "+e3.toString());
              }
			// place the result into the remaining output parameters
			if (q == null)
			{
				// A null result sets every result position to SQL NULL; the setter positions are
				// still filled below.
				for (int k=0;k<outArraySize;k++)
					outputStatement.setNull(outArray[k]+1, Types.NULL);
			}
			else if (outArraySize > 1)
			{
				if (!q.getClass().isArray())
					throw new EuropeanGammaJDBCException("Output query has multiple IN values but method "+method+
						" did not return an array on row "+res.getRow());
				if (Array.getLength(q) < outArraySize)
					throw new EuropeanGammaJDBCException("Result of method "+method+" incompatible with output query on row "+
						res.getRow()+" (array length and number of parameters do not match: "+
						Array.getLength(q)+"<"+outArraySize+")");
				// Extra array elements beyond the free output positions are ignored.
				for (int k=0;k<outArraySize;k++)
					outputStatement.setObject(outArray[k]+1, Array.get(q, k));
			}
			else if (outArraySize == 1)
				outputStatement.setObject(outArray[0]+1, q);
			// then the predetermined values
			  int setFieldMaxI = setters.length;
			  for (int k=0;k<setFieldMaxI;k++)
			  	outputStatement.setObject(setters[k][0], res.getObject(setters[k][1]));
			outputStatement.addBatch();
            }
            preSt.close();
		outputStatement.executeBatch(); // run all the batched rows
			outputStatement.close();
    } finally {
      try { preSt.close(); } catch ( Exception e ) {};
      try { outputStatement.close(); } catch ( Exception e ) {};
    }
		
  }


/**
	Call a <code>EuropeanGamma</code> method with the given parameters and place its result
	into the output query.
	@param method The method to be executed.
	@param parameters The parameters of the method; <code>null</code> means no parameters.
	@param output The query that will receive the values (or array elements)
	returned from the method.
	@exception SQLException An exception with the <code>output</code> query
	@exception EuropeanGammaJDBCException An exception with the Java Method failure
*/
  public void call(String method,
		   Object[] parameters,
		   String output) throws SQLException,
					 EuropeanGammaJDBCException
	{
		// A null argument is treated as a call with no parameters.
		if (parameters == null)
			parameters = new Object[0];

/* search for the method by name */
      Method m = null;
      int h;
      for (h=0;h<sortedMethods.length;h++)
        if (sortedMethods[h].getName().equals(method) &&
	   sortedMethods[h].getParameterTypes().length <= parameters.length )
        { break; } // found a match!
      if (h != (sortedMethods.length))
        m = sortedMethods[h]; // there you are
      else
	throw new EuropeanGammaJDBCException("Method "+method+" of "+parameters.length+
			" or less than "+parameters.length+" parameters could not be found.");

		PreparedStatement outputStatement = outputConnection.prepareStatement(output);
    try {
			int outColumns;
			try {
				outColumns = outputStatement.getParameterMetaData().getParameterCount();
			}
			catch (Exception e4)
			{ // fall back to counting the '?' placeholders
				outColumns = new StringTokenizer(" "+output+" ", "?", true).countTokens() / 2;
			}
            Class[] cl = m.getParameterTypes();
            Object[] param = new Object[cl.length];
            // Only the first cl.length parameters are passed; the rest are ignored.
            for (int g=0;g<cl.length;g++)
              param[g] = parameters[g];
            Object q;
            try { q = m.invoke(instance, param); }
            catch (Exception e3)
            {
              throw new EuropeanGammaJDBCException("Method "+method+" failed. Nested exception is "+e3.toString());
            }
		setOutputQueryParameters(outputStatement, outColumns, q);
    outputStatement.executeBatch();
		outputStatement.close();
    } finally {
      try { outputStatement.close(); } catch ( Exception e ) {};
    }
  }


/**
	Invoke a <code>EuropeanGamma</code> method (but not a void one) from within a JDBC statement,
	once for every row.
	The resulting objects from the statement are matched to the
	parameters (asc by col#). The exceptions that are going to be caught
	are either JDBC-related or Java-related.
	@param method The method to be executed.
	@param statement The SQL statement that generates the parameter list.
	e.g. <code>select p1, p2, p3 from financial_data where p1 like 'something'</code>
	@return The return values of the EuropeanGamma method, one for every row
	@exception SQLException An exception with the <code>statement</code>
	@exception EuropeanGammaJDBCException An exception with the Java Method failure
	*/
   public Object[] call(String method,
                   String statement) throws SQLException, 
                                            EuropeanGammaJDBCException
   {
    Statement preSt = inputConnection.createStatement();
    try {
    ResultSet res = preSt.executeQuery(statement);
    int inColumns = res.getMetaData().getColumnCount();

/* search for the method by name */
		Method m = null;
    	int h;
			for (h=0;h<sortedMethods.length;h++)
        if (sortedMethods[h].getName().equals(method) &&
	   sortedMethods[h].getParameterTypes().length <= inColumns )
        { break; } // found a match!
      if (h != (sortedMethods.length))
        m = sortedMethods[h]; // there you are
      else
	throw new EuropeanGammaJDBCException( "Method "+method+" of "+inColumns+" or less than "+inColumns+
				       								" parameters could not be found.");

		Vector returnValues = new Vector(); // collect the return values
		
			// ok we found the method, find its parameters NOW
    	Class[] cls = m.getParameterTypes();
    	int paramLength = cls.length;
			while (res.next())
			{
				Object[] param = new Object[paramLength];
					
			for (int g=0;g<paramLength;g++)
				param[g] = getByType(res, g+1, cls[g]);
				
      		Object q;
      		try { q = m.invoke(instance, param); }
      		catch (Exception e3)
      	{
        	throw new EuropeanGammaJDBCException("Method "+method+" failed while invoking row "+
				res.getRow()+". Nested exception is "+e3.toString());
      		}
					// A void method yields null here, one per row.
					returnValues.addElement(q);
       	
			}			
            preSt.close();
				// The values come back in row order.
				return returnValues.toArray();
    } finally {
      try { preSt.close(); } catch ( Exception e ) {};
    }
  }
  
/**
	This method receives the methods of the EuropeanGamma class and sorts them
	by parameter list length, from the longest to the shortest.
	
	Note that overload can still occur and produce unexpected results as to
	which method will be invoked.
	@return The <code>Method</code> objects of the EuropeanGamma Class instance
*/
	private Method[] getSortedMethods()
	{
		// Only methods declared in EuropeanGamma itself are taken; inherited ones are not.
		Method[] methods = instance.getClass().getDeclaredMethods();
		Arrays.sort( 
							methods,
							new Comparator() {
								public int compare( Object o1, Object o2 ) {
									// Negating the first length and adding the second gives a
									// descending order, so longer parameter lists come first.
									// Example: lengths 2 and 5 give -2 + 5 = 3, which puts the
									// 5-parameter method first.
									return - ( (Method) o1).getParameterTypes().length
										   					+ 
										   					((Method) o2).getParameterTypes().length;
								}
							} );
		return methods;
	}

  /**
	Establishes all necessary connections.
	<P>
	The user and password are added to a copy of the given info properties
	(or of the system properties when none are given).
	
	@exception SQLException A normal JDBC error that can signify anything
	@exception ClassNotFoundException The class of the driver wasn't in your classpath
	@exception InstantiationException An exception instantiating the input Driver
	@exception ExceptionInInitializerError An exception initializing the input driver
	@exception SecurityException An exception with the security manager
	*/
  private void establishConnections() throws ClassNotFoundException,
                                             SQLException,
                                             InstantiationException,
                                             IllegalAccessException,
                                             ExceptionInInitializerError,
                                             SecurityException
   {	  
		if (separateConnections)
		{
			Properties info = null;
    	Properties infoExtra = null;
    
    	Driver d = (Driver) Class.forName(inputDriverName).newInstance();
      if (inputInfo != null)
        info = new Properties(inputInfo);
      else
        info = new Properties(System.getProperties());
      // Explicit user and password entries take precedence over same-named defaults.
      if (inputUser!=null) info.setProperty("user", inputUser);
      if (inputPassword!=null) info.setProperty("password", inputPassword);
    
// Connect first to the input URL
      inputConnection = d.connect(inputURL, info);
// then to the output one
    	Driver dE = (Driver) Class.forName(outputDriverName).newInstance();
      if (outputInfo != null)
        infoExtra = new Properties(outputInfo);
      else
        infoExtra = new Properties(System.getProperties());
    	if (outputUser!=null) infoExtra.setProperty("user", outputUser);
    	if (outputPassword!=null) infoExtra.setProperty("password", outputPassword);
      outputConnection = dE.connect(outputURL, infoExtra);
		} else {
			// This local shadows the inputInfo field; the field is read through this.inputInfo.
			Properties inputInfo = null;
      Driver d = (Driver) Class.forName(inputDriverName).newInstance();
      if (this.inputInfo != null)
        inputInfo = new Properties(this.inputInfo);
      else
        inputInfo = new Properties(System.getProperties());
      if (inputUser!=null) inputInfo.setProperty("user", inputUser);
      if (inputPassword!=null) inputInfo.setProperty("password", inputPassword);
    
      inputConnection = d.connect(inputURL, inputInfo);
// the output uses the same connection
      outputConnection = inputConnection;
		}
   }

/**
	Obtains an object of this class from a row of a ResultSet.
*/
  private Object getByType(ResultSet res, int i, Class clazz) throws SQLException
	{
    // Primitive and wrapper parameter types are read in the same way; the wrapper classes are
    // cached in static fields on first use.
    if (clazz == byte.class || clazz == (byteClass == null ? (byteClass = classForName("java.lang.Byte")) : byteClass))
      return new Byte(res.getByte(i));
    if (clazz == short.class || clazz == (shortClass == null ? (shortClass = classForName("java.lang.Short")) : shortClass))
      return new Short(res.getShort(i));
    if (clazz == int.class || clazz == (integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass))
      return new Integer(res.getInt(i));
    if (clazz == long.class || clazz == (longClass == null ? (longClass = classForName("java.lang.Long")) : longClass))
      return new Long(res.getLong(i));
    if (clazz == float.class || clazz == (floatClass == null ? (floatClass = classForName("java.lang.Float")) : floatClass))
      return new Float(res.getFloat(i));
    if (clazz == double.class || clazz == (doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass))
      return new Double(res.getDouble(i));
    if (clazz == boolean.class || clazz == (booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass))
      return new Boolean(res.getBoolean(i));
    // A char column is read through getInt and returned as a Character.
    if (clazz == char.class || clazz == (characterClass == null ? (characterClass = classForName("java.lang.Character")) : characterClass))
      return new Character((char) res.getInt(i));
	if (clazz.isArray()) // SQL array column
	{
		// An array parameter in the row-by-row calls expects an SQL ARRAY column and receives the
		// driver's Java array for it.
		java.sql.Array arResult = res.getArray(i);
		return arResult == null ? null : arResult.getArray();
	}
    // Any other type is left to the driver's default mapping.
    return res.getObject(i);
	}
  
  /* result is a single value or an array whose elements go to the output parameters in order */
  private void setOutputQueryParameters(PreparedStatement out, int outLength, Object result) throws SQLException
	{
		 // A null result sets every output parameter to SQL NULL and still adds a batch row.
		 if (result == null) // allow for values to be passed null
		 {
			for (int k=1;k<=outLength;k++)
				out.setNull(k, Types.NULL);
		 }
     else if (outLength > 1) { // more than 1 top-level parameter
    if (!result.getClass().isArray())
      throw new EuropeanGammaJDBCException("Output query has multiple parameters but method did not return an array");
    else {
      // A shorter array is an error; extra elements are ignored.
      if (Array.getLength(result) < outLength)
        throw new EuropeanGammaJDBCException(
			  "Array returned by method has fewer elements than the"+
			  " number of parameters in output statement ("+Array.getLength(result)+
			  "<"+outLength+")");
      for (int u=0;u<outLength;u++)
	out.setObject(u+1, Array.get(result, u)); // primitive elements are wrapped by Array.get
    }
      }
    else if (outLength == 1) // one top-level parameter
      out.setObject(1, result);
    out.addBatch();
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
   * The checked exception is turned into NoClassDefFoundError, so callers need no throws clause
   * for core classes.
   */
  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
      }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
