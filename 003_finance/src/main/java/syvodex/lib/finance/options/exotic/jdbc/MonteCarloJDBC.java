package syvodex.lib.finance.options.exotic.jdbc;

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

import syvodex.lib.finance.options.exotic.MonteCarlo;
import syvodex.lib.finance.options.exotic.PayoffFunction;

/**  JDBC gateway for MonteCarlo.
*/

public class MonteCarloJDBC
{

private Connection inputConnection;
private Connection outputConnection;
private Object instance = null;
private boolean separateConnections=false;
private String inputDriverName,inputURL,inputUser,inputPassword,outputDriverName,
               outputURL,outputUser,outputPassword;
private Properties inputInfo=null,outputInfo=null;
private Method[] sortedMethods = null;

static Class arrayListClass, byteClass, shortClass, integerClass, longClass,
             floatClass, doubleClass, booleanClass,characterClass;
 

/** Constructor with both input and output connections
*/

public MonteCarloJDBC(String inDN, String inU, String inUser, String inPass, Properties iProps, String oDN, String oU, String oUser, String oPass, Properties oProps) throws MonteCarloJDBCException,SQLException
{
	try
	{
		separateConnections=true;
		inputDriverName=inDN; inputURL=inU; inputUser=inUser; inputPassword=inPass; inputInfo=iProps;
		outputDriverName=oDN; outputURL=oU; outputUser=oUser; outputPassword=oPass; outputInfo=oProps;
		establishConnections();
		instance = new MonteCarlo();
		sortedMethods = getSortedMethods();
	}
	catch (ClassNotFoundException e)
	{
		// Only the input connection is closed here. An output connection that is already open is
		// not closed on this path.
		try {inputConnection.close();} catch (Exception e2) {};
		throw new MonteCarloJDBCException("Could not find driver. Nested exception is: "+e.toString());
	}
	catch (InstantiationException e)
	{
		try {inputConnection.close();} catch (Exception e2) {};
		throw new MonteCarloJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e.toString());
	}
	catch (Throwable t)
	{
		try {inputConnection.close();} catch (Exception e) {};
		try {outputConnection.close();} catch (Exception e) {};
		throw new MonteCarloJDBCException("Error or exception caught while establishing JDBC connections with the MonteCarlo class. Nested exception is: "+t.toString());
	}
}

/** Constructor with only an input connection, which will also be used as output connection.
*/

public MonteCarloJDBC(String inDN, String inU, String inUser, String inPass, Properties iProps) throws SQLException, MonteCarloJDBCException
{
	try
	{
		separateConnections=false;
		inputDriverName=inDN; inputURL=inU; inputUser=inUser; inputPassword=inPass; inputInfo=iProps;
		establishConnections();
		instance = new MonteCarlo();
		sortedMethods = getSortedMethods();
	}
	catch (ClassNotFoundException e)
	{
		try {inputConnection.close();} catch (Exception e2) {};
		throw new MonteCarloJDBCException("Could not find driver. Nested exception is: "+e.toString());
	}
	catch (InstantiationException e)
	{
		try {inputConnection.close();} catch (Exception e2) {};
		throw new MonteCarloJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e.toString());
	}
	catch (Throwable t)
	{
		try {inputConnection.close();} catch (Exception e) {};
		throw new MonteCarloJDBCException("Error or exception caught while establishing JDBC connections with the MonteCarlo class. Nested exception is: "+t.toString());
	}
	// Placed after the try so the shared reference is set only when construction succeeded.
	// establishConnections has already done the same.
	outputConnection=inputConnection;
}

/** Create a PayoffFunction&mdash;based MonteCarlo and JDBC instance with both input and
output connections.
*/

public MonteCarloJDBC(PayoffFunction pf, String inDN, String inU, String inUser, String inPass, Properties iProps, String oDN, String oU, String oUser, String oPass, Properties oProps) throws MonteCarloJDBCException,SQLException
{
	try
	{
		separateConnections=true;
		inputDriverName=inDN; inputURL=inU; inputUser=inUser; inputPassword=inPass; inputInfo=iProps;
		outputDriverName=oDN; outputURL=oU; outputUser=oUser; outputPassword=oPass; outputInfo=oProps;
		establishConnections();
		instance = new MonteCarlo(pf);
		sortedMethods = getSortedMethods();
	}
	catch (ClassNotFoundException e)
	{
		try {inputConnection.close();} catch (Exception e2) {};
		throw new MonteCarloJDBCException("Could not find driver. Nested exception is: "+e.toString());
	}
	catch (InstantiationException e)
	{
		try {inputConnection.close();} catch (Exception e2) {};
		throw new MonteCarloJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e.toString());
	}
	catch (Throwable t)
	{
		try {inputConnection.close();} catch (Exception e) {};
		try {outputConnection.close();} catch (Exception e) {};
		throw new MonteCarloJDBCException("Error or exception caught while establishing JDBC connections with the MonteCarlo class. Nested exception is: "+t.toString());
	}
}

/** Create a PayoffFunction&mdash;based MonteCarlo and JDBC instance with only an input connection,
which will also be used as output connection.
*/

public MonteCarloJDBC(PayoffFunction pf, String inDN, String inU, String inUser, String inPass, Properties iProps) throws SQLException,MonteCarloJDBCException
{
	try
	{
		separateConnections=false;
		inputDriverName=inDN; inputURL=inU; inputUser=inUser; inputPassword=inPass; inputInfo=iProps;
		establishConnections();
		instance = new MonteCarlo(pf);
		sortedMethods = getSortedMethods();
	}
	catch (ClassNotFoundException e)
	{
		try {inputConnection.close();} catch (Exception e2) {};
		throw new MonteCarloJDBCException("Could not find driver. Nested exception is: "+e.toString());
	}
	catch (InstantiationException e)
	{
		try {inputConnection.close();} catch (Exception e2) {};
		throw new MonteCarloJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e.toString());
	}
	catch (Throwable t)
	{
		try {inputConnection.close();} catch (Exception e) {};
		throw new MonteCarloJDBCException("Error or exception caught while establishing JDBC connections with the MonteCarlo class. Nested exception is: "+t.toString());
	}
	// Placed after the try so the shared reference is set only when construction succeeded.
	outputConnection=inputConnection;
}

/** Get the internal MonteCarlo or MonteCarlo-extending class associated with this instance.
*/

public MonteCarlo instance()
{
	return (MonteCarlo)instance;
}

/** Close the JDBC connections and clear the internal MonteCarlo instance variable, if any.
*/

public void close()
{
	// When both fields share one Connection, the second close acts on an already-closed
	// connection. Any exception it raises is ignored.
	try {inputConnection.close();} catch (Exception e) {}
	try {outputConnection.close();} catch (Exception e) {}
	instance=null;
}

/** Calls a method of <code>instance</code> with parameters taken from the columns of query
<code>query</code> and returns the result. The overloaded method is chosen by the number of
columns of the query.

Scalar parameters are taken from the first row. Array parameters are filled from the
successive rows; this is called <i>vertical filling</i>. A two-dimensional array parameter
takes the columns not used by the other parameters.

*/

public Object oneSelect(String methodName, String query) throws SQLException,MonteCarloJDBCException
{
	Statement currentStatement=null;
	ResultSet rs=null;
	
	try
	{
		Object returnedVal=null;

		currentStatement=inputConnection.createStatement();
		rs=currentStatement.executeQuery(query);
		int columns = rs.getMetaData().getColumnCount();

		int foundMethodIndex=-1;
		int i=sortedMethods.length;

		// the first overloading (fewest parameters first) with exactly one 2-dim array parameter
		// is taken, otherwise the one with the most parameters
		search: while(--i>=0) if (sortedMethods[i].getName().equals(methodName))
		{
			if (sortedMethods[i].getParameterTypes().length>columns) break;

			boolean foundTwoDim=false;
			Class[] ptypes = sortedMethods[i].getParameterTypes();
			for (int j=0;j<ptypes.length;j++)
			{
				if (ptypes[j].isArray() && ptypes[j].getComponentType().isArray() &&
						!ptypes[j].getComponentType().getComponentType().isArray())
				{
					// A second 2-dim parameter makes this overloading unusable, so the search goes on
					// without keeping it as the candidate.
					if (foundTwoDim) {foundTwoDim=false; continue search;}
					foundTwoDim=true;
				}
			}

			foundMethodIndex=i;
			if (foundTwoDim) break;
		}

		// Only reached when no overloading of methodName fits in the column count during the scan
		// above.
		if (foundMethodIndex<0) for (i=0;i<sortedMethods.length;i++)
		{
			if (sortedMethods[i].getName().equals(methodName) &&
					sortedMethods[i].getParameterTypes().length<=columns)
			{
				foundMethodIndex=i; break;
			}
		}

		if (foundMethodIndex>=0)
		{
			Method toInvoke = sortedMethods[foundMethodIndex];
			Class[] paramTypes=toInvoke.getParameterTypes();
			int numParam=paramTypes.length;

			if (!rs.next()) throw new MonteCarloJDBCException("The select statement didn't return any entries.");
			else
			{
				int resultRowLength=-1, twoDArrayParam=-1;
				Class baseClass=null;
				int[] paramIndices=new int[numParam];
				ArrayList<Integer> oneDArrayParams = new ArrayList<Integer>();
				// paramIndices holds 1-based result-set columns. A 2-dim array parameter occupies
				// columns-numParam+1 consecutive columns and shifts every later parameter. For
				// example, with 5 columns and 3 parameters, where parameter 1 is 2-dim, the
				// indices are 1, 2 and 5, and the 2-dim array reads columns 2 to 4.
				i=-1; int column=0;
				while (++i<numParam)
				{
					paramIndices[i] = column+1;

					if (paramTypes[i].isArray())
					{
						if (paramTypes[i].getComponentType().isArray())
						{
							if (paramTypes[i].getComponentType().getComponentType().isArray())
								throw new MonteCarloJDBCException("Parameter no. "+(i+1)+" is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
							else
							{
								if (twoDArrayParam>=0) throw new MonteCarloJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+(twoDArrayParam+1)+" and "+(i+1)+" are both two-dimensional arrays.");
								else
								{
									twoDArrayParam=i;
									column+=(columns-numParam); // the 2-dim array takes the columns not used by the other parameters
									resultRowLength=columns-numParam+1;
									baseClass = paramTypes[i].getComponentType().getComponentType();
								}
							}
						}
						else oneDArrayParams.add(new Integer(i));
					}
					column++;
				}

				int[] oneDArrParamsArr = new int[oneDArrayParams.size()];
				for (i=0;i<oneDArrayParams.size();i++) oneDArrParamsArr[i] = oneDArrayParams.get(i).intValue();

				Object[] methodParam = new Object[numParam];

				for (i=0;i<oneDArrParamsArr.length;i++) methodParam[oneDArrParamsArr[i]]=new ArrayList();
				if (twoDArrayParam>=0)
				{
					// Builds an ArrayList[] with one list per 2-dim column. Each list collects the
					// values of one column down the rows, so column k becomes inner array k.
					Object twoDArrayList=Array.newInstance((arrayListClass==null?(arrayListClass=classForName("java.util.ArrayList")):arrayListClass),resultRowLength);
					for (i=resultRowLength;--i>=0;) Array.set(twoDArrayList,i,new ArrayList());
					methodParam[twoDArrayParam]=twoDArrayList;
				}

				// do first row of result set
				for (i=0;i<numParam;i++)
				{
					column=paramIndices[i];
					if (paramTypes[i].isArray())
					{
						if (i==twoDArrayParam) // 2-dim array parameter
						{
							for (int j=0;j<resultRowLength;j++)
								((ArrayList)Array.get(methodParam[i],j)).add(getByType(rs,column+j,baseClass));
						}
						else ((ArrayList)methodParam[i]).add(getByType(rs,column,paramTypes[i].getComponentType()));
					}
					else methodParam[i]=getByType(rs,column,paramTypes[i]);
				}

				while (rs.next())
				{
					// 1 once the 2-dim array columns of this row have been read
					int resRowI2=(twoDArrayParam<0?1:0);
					for (i=0;i<oneDArrParamsArr.length;i++)
					{
						int j = oneDArrParamsArr[i];
						column=paramIndices[j];
						if (resRowI2==0 && twoDArrayParam<j)
						{
							for (int k=0;k<resultRowLength;k++)
										((ArrayList)Array.get(methodParam[twoDArrayParam],k)).add(getByType(rs,paramIndices[twoDArrayParam]+k,baseClass));
							resRowI2=1;
						}
						((ArrayList)methodParam[j]).add(getByType(rs,column,paramTypes[j].getComponentType()));
					}
					if (resRowI2==0)
					{
						column=paramIndices[twoDArrayParam];
									for (i=0;i<resultRowLength;i++)
							((ArrayList)Array.get(methodParam[twoDArrayParam],i)).add(getByType(rs,column+i,baseClass));
					}
				}

				// Converts each collected list into an array of the declared component type.
				// Array.set unwraps boxed values into primitive arrays and fails if the type does
				// not match.
				for (i=0;i<oneDArrParamsArr.length;i++)
				{
					int j = oneDArrParamsArr[i];
					ArrayList al = (ArrayList)methodParam[j];
					Object array=Array.newInstance(paramTypes[j].getComponentType(),al.size());
					int k=al.size();
					while (--k>=0) Array.set(array,k,al.get(k));
					methodParam[j]=array;
				}
				
				// The outer array has one element per 2-dim column (resultRowLength). Each inner
				// array has one element per row of the query.
				if (twoDArrayParam>=0)
				{
					Object toArray=Array.newInstance(paramTypes[twoDArrayParam].getComponentType(),resultRowLength);
					for (i=0;i<resultRowLength;i++)
					{
						ArrayList al = (ArrayList)Array.get(methodParam[twoDArrayParam],i);
						Object array=Array.newInstance(paramTypes[twoDArrayParam].getComponentType().getComponentType(),al.size());
						int k=al.size();
						while (--k>=0) Array.set(array,k,al.get(k));
						Array.set(toArray,i,array);
					}
					methodParam[twoDArrayParam]=toArray;
				}

				Object ret=null;
				// Any failure during invocation, including a wrong argument type or an exception
				// thrown by the method itself, is reported as a MonteCarloJDBCException carrying
				// only its text.
				try { ret = toInvoke.invoke(instance,methodParam);}
				catch (Exception e) { throw new MonteCarloJDBCException("Method "+methodName+" threw the following exception: "+e.toString()); }
				return ret;
			}
		}
		else throw new MonteCarloJDBCException("Method "+methodName+" of "+columns+" or less than "+columns+" parameters could not be found.");
	}
	finally
	{
		// Both closes are guarded because either object may still be null if the query failed.
		try {currentStatement.close();} catch (Exception e) {}
		try {rs.close();} catch (Exception e) {}
	}
}

/** Calls a method with parameters taken from the columns of query <code>query</code>, in the
same way as {@link #oneSelect(String,String)}, and sets the IN values of output query
<code>outputQuery</code> to the return value of the method. The output query is executed as a
batch and closed by this method.

Multiple IN values in <code>outputQuery</code> are allowed, but these values are set <i>only</i>
when the method returns an array; that is, this method does not guess.

*/

public void oneSelect(String methodName, String query, String outputQuery) throws SQLException,MonteCarloJDBCException
{
	Statement currentStatement=null;
	ResultSet rs=null;
	PreparedStatement ps=null;
	
	try
	{
		Object returnedVal=null;

		currentStatement=inputConnection.createStatement();
		rs=currentStatement.executeQuery(query);
		int columns = rs.getMetaData().getColumnCount();

		int foundMethodIndex=-1;
		int i=sortedMethods.length;

		// the first overloading (fewest parameters first) with exactly one 2-dim array parameter
		// is taken, otherwise the one with the most parameters
		search: while(--i>=0) if (sortedMethods[i].getName().equals(methodName))
		{
			if (sortedMethods[i].getParameterTypes().length>columns) break;

			boolean foundTwoDim=false;
			Class[] ptypes = sortedMethods[i].getParameterTypes();
			for (int j=0;j<ptypes.length;j++)
			{
				if (ptypes[j].isArray() && ptypes[j].getComponentType().isArray() &&
						!ptypes[j].getComponentType().getComponentType().isArray())
				{
					if (foundTwoDim) {foundTwoDim=false; continue search;}
					foundTwoDim=true;
				}
			}

			foundMethodIndex=i;
			if (foundTwoDim) break;
		}

		if (foundMethodIndex<0) for (i=0;i<sortedMethods.length;i++)
		{
			if (sortedMethods[i].getName().equals(methodName) &&
					sortedMethods[i].getParameterTypes().length<=columns)
			{
				foundMethodIndex=i; break;
			}
		}

		if (foundMethodIndex>=0)
		{
			// The prepared statement is closed after its batch has run. If an exception occurs
			// before that point, the finally block closes it.
			ps = outputConnection.prepareStatement(outputQuery);
			int outputColumns;

			// The token count is only used if the driver cannot describe the statement. Padding
			// with spaces and returning the "?" delimiters as tokens gives 2n+1 tokens for n
			// markers separated by text. For example, " a ? b ? c " gives 5 tokens, and 5/2 = 2.
			try {outputColumns = ps.getParameterMetaData().getParameterCount();}
			catch (Exception e) {outputColumns=new StringTokenizer(" "+outputQuery+" ","?",true).countTokens()/2;}

			Method toInvoke = sortedMethods[foundMethodIndex];
			Class[] paramTypes=toInvoke.getParameterTypes();
			int numParam=paramTypes.length;

			if (!rs.next()) throw new MonteCarloJDBCException("The select statement didn't return any entries.");
			else
			{
				int resultRowLength=-1, twoDArrayParam=-1;
				Class baseClass=null;
				int[] paramIndices=new int[numParam];
				ArrayList<Integer> oneDArrayParams = new ArrayList<Integer>();
				i=-1; int column=0;
				while (++i<numParam)
				{
					paramIndices[i] = column+1;

					if (paramTypes[i].isArray())
					{
						if (paramTypes[i].getComponentType().isArray())
						{
							if (paramTypes[i].getComponentType().getComponentType().isArray())
								throw new MonteCarloJDBCException("Parameter no. "+(i+1)+" is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
							else
							{
								if (twoDArrayParam>=0) throw new MonteCarloJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+(twoDArrayParam+1)+" and "+(i+1)+" are both two-dimensional arrays.");
								else
								{
									twoDArrayParam=i;
									column+=(columns-numParam); // the 2-dim array takes the columns not used by the other parameters
									resultRowLength=columns-numParam+1;
									baseClass = paramTypes[i].getComponentType().getComponentType();
								}
							}
						}
						else oneDArrayParams.add(new Integer(i));
					}
					column++;
				}

				int[] oneDArrParamsArr = new int[oneDArrayParams.size()];
				for (i=0;i<oneDArrayParams.size();i++) oneDArrParamsArr[i] = oneDArrayParams.get(i).intValue();

				Object[] methodParam = new Object[numParam];

				for (i=0;i<oneDArrParamsArr.length;i++) methodParam[oneDArrParamsArr[i]]=new ArrayList();
				if (twoDArrayParam>=0)
				{
					Object twoDArrayList=Array.newInstance((arrayListClass==null?(arrayListClass=classForName("java.util.ArrayList")):arrayListClass),resultRowLength);
					for (i=resultRowLength;--i>=0;) Array.set(twoDArrayList,i,new ArrayList());
					methodParam[twoDArrayParam]=twoDArrayList;
				}

				// do first row of result set
				for (i=0;i<numParam;i++)
				{
					column=paramIndices[i];
					if (paramTypes[i].isArray())
					{
						if (i==twoDArrayParam) // 2-dim array parameter
						{
							for (int j=0;j<resultRowLength;j++)
								((ArrayList)Array.get(methodParam[i],j)).add(getByType(rs,column+j,baseClass));
						}
						else ((ArrayList)methodParam[i]).add(getByType(rs,column,paramTypes[i].getComponentType()));
					}
					else methodParam[i]=getByType(rs,column,paramTypes[i]);
				}

				while (rs.next())
				{
					// 1 once the 2-dim array columns of this row have been read
					int resRowI2=(twoDArrayParam<0?1:0);
					for (i=0;i<oneDArrParamsArr.length;i++)
					{
						int j = oneDArrParamsArr[i];
						column=paramIndices[j];
						if (resRowI2==0 && twoDArrayParam<j)
						{
							for (int k=0;k<resultRowLength;k++)
										((ArrayList)Array.get(methodParam[twoDArrayParam],k)).add(getByType(rs,paramIndices[twoDArrayParam]+k,baseClass));
							resRowI2=1;
						}
						((ArrayList)methodParam[j]).add(getByType(rs,column,paramTypes[j].getComponentType()));
					}
					if (resRowI2==0)
					{
						column=paramIndices[twoDArrayParam];
									for (i=0;i<resultRowLength;i++)
							((ArrayList)Array.get(methodParam[twoDArrayParam],i)).add(getByType(rs,column+i,baseClass));
					}
				}

				for (i=0;i<oneDArrParamsArr.length;i++)
				{
					int j = oneDArrParamsArr[i];
					ArrayList al = (ArrayList)methodParam[j];
					Object array=Array.newInstance(paramTypes[j].getComponentType(),al.size());
					int k=al.size();
					while (--k>=0) Array.set(array,k,al.get(k));
					methodParam[j]=array;
				}
				
				if (twoDArrayParam>=0)
				{
					Object toArray=Array.newInstance(paramTypes[twoDArrayParam].getComponentType(),resultRowLength);
					for (i=0;i<resultRowLength;i++)
					{
						ArrayList al = (ArrayList)Array.get(methodParam[twoDArrayParam],i);
						Object array=Array.newInstance(paramTypes[twoDArrayParam].getComponentType().getComponentType(),al.size());
						int k=al.size();
						while (--k>=0) Array.set(array,k,al.get(k));
						Array.set(toArray,i,array);
					}
					methodParam[twoDArrayParam]=toArray;
				}

				Object ret=null;
				try { ret = toInvoke.invoke(instance,methodParam);}
				catch (Exception e) { throw new MonteCarloJDBCException("Method "+methodName+" threw the following exception: "+e.toString()); }
				// Adds exactly one batch entry. executeBatch therefore writes a single row for the
				// single invocation.
				setOutputQueryParameters(ps,outputColumns,ret);
				ps.executeBatch();
				ps.close();
			}
		}
		else throw new MonteCarloJDBCException("Method "+methodName+" of "+columns+" or less than "+columns+" parameters could not be found.");
	}
	finally
	{
		try {ps.close();} catch (Exception e) {}
		try {currentStatement.close();} catch (Exception e) {}
		try {rs.close();} catch (Exception e) {}
	}
}

/** Reads a database table and calls a method with parameters taken from
each entry. The results are used to set the IN values of a PreparedStatement (query
<code>outputQuery</code>), which is then batch-executed.

Multiple IN values in <code>outputQuery</code> are allowed, but these values are set <i>only</i>
when the method returns an array; that is, this method does not guess.

*/

public void call(String methodName, String query, String outputQuery) throws SQLException,MonteCarloJDBCException
{
	Object returnedVal=null;

	Statement currentStatement=inputConnection.createStatement();
	PreparedStatement ps=null;
	try
	{
	ResultSet rs=currentStatement.executeQuery(query);
	int columns = rs.getMetaData().getColumnCount();

	int i=-1, foundMethodIndex=-1;

	// Picks the overloading with the most parameters that does not exceed the column count. The
	// first numParam columns are passed in order, and any extra columns are ignored.
	while(++i<sortedMethods.length)
	{
		if (sortedMethods[i].getName().equals(methodName) &&
				sortedMethods[i].getParameterTypes().length<=columns)
		{
			foundMethodIndex=i; break;
		}
	}
		
	if (foundMethodIndex!=-1)
	{
		ps = outputConnection.prepareStatement(outputQuery);
		int outputColumns;

		try {outputColumns = ps.getParameterMetaData().getParameterCount();}
		catch (Exception e) {outputColumns=new StringTokenizer(" "+outputQuery+" ","?",true).countTokens()/2;}

		Method toInvoke = sortedMethods[foundMethodIndex];
		Class[] paramTypes=toInvoke.getParameterTypes();
		int numParam=paramTypes.length;

		// Adds one batch entry per row. Nothing is written to the output until the whole result
		// set has been read, and an exception on any row means no entries are written at all.
		while (rs.next())
		{
			Object[] methodParam = new Object[numParam];
			Object ret=null;
			
			for (i=0;i<numParam;i++)
				methodParam[i]=getByType(rs,i+1,paramTypes[i]);

			try { ret = toInvoke.invoke(instance,methodParam);}
			catch (Exception e) { throw new MonteCarloJDBCException("Method "+methodName+" failed while invoking row "+rs.getRow()+". Nested exception is "+e.toString()); }
			setOutputQueryParameters(ps,outputColumns,ret);
		}

		// The input statement is closed here, or in the finally block if an exception occurs.
		currentStatement.close();
		ps.executeBatch();
		ps.close();
	}
	else throw new MonteCarloJDBCException("Method "+methodName+" of "+columns+" or less than "+columns+" parameters could not be found.");
	}
	finally
	{
		try {currentStatement.close();} catch (Exception e) {}
		try {ps.close();} catch (Exception e) {}
	}
}

/** Reads a database table and calls a method for each entry, with parameters taken from the
columns not listed in <code>columnMap</code>. The result sets the remaining IN values of
<code>outputQuery</code>, and the columns listed in <code>columnMap</code> are copied from the
select statement into the output query, which is then batch-executed.
Multiple IN values in <code>outputQuery</code> are allowed, but these values are set <i>only</i>
when the method returns an array, whose length must be at least the number of these IN values.
If <code>columnMap</code> is <code>null</code>, <code>call(String, String, String)</code> is used.

     @param methodName the method to call
     @param query the select statement
     @param outputQuery the PreparedStatement--executed-as-batch output query
     @param columnMap an array of two-element integer arrays.
        The first integer of each element is the column index in the output query, and the
	second integer is the column index in the select query.
*/

public void call(String methodName, String query, String outputQuery, int[][] columnMap) throws SQLException,MonteCarloJDBCException
{
	// A null map means no columns are copied, so the plain three-argument form is used.
	if (columnMap==null)
	{
		call(methodName,query,outputQuery);
		return;
	}

	Object returnedVal=null;

	Statement stmt=inputConnection.createStatement();
	PreparedStatement ps=null;
	try
	{
	ResultSet rs=stmt.executeQuery(query);
	int columns = rs.getMetaData().getColumnCount();

	// The Vector starts with the 0-based indexes of all select columns. The ones listed in
	// columnMap (given 1-based) are then removed, and the rest feed the method in ascending order.
	Vector<Integer> colIndexes = new Vector();
	for (int i=0;i<columns;i++) colIndexes.add(new Integer(i));
	// remove is called with an Integer object, so it removes by value rather than by position. An
	// index that is not present, or that is listed twice, leaves the vector unchanged.
	for (int i=0;i<columnMap.length;i++) colIndexes.remove(new Integer(columnMap[i][1]-1));
	int[] usedInColumns = new int[colIndexes.size()];
	for (int i=0;i<usedInColumns.length;i++) usedInColumns[i]=colIndexes.get(i).intValue();
	
	int i=-1, foundMethodIndex=-1;

	while(++i<sortedMethods.length)
	{
		// Parameter count is checked against the columns left over after the mapped ones are
		// removed, not against the full column count.
		if (sortedMethods[i].getName().equals(methodName) &&
				sortedMethods[i].getParameterTypes().length<=usedInColumns.length)
		{
			foundMethodIndex=i; break;
		}
	}
		
	if (foundMethodIndex!=-1)
	{
		ps = outputConnection.prepareStatement(outputQuery);
		int outputColumns;

		try {outputColumns = ps.getParameterMetaData().getParameterCount();}
		catch (Exception e) {outputColumns=new StringTokenizer(" "+outputQuery+" ","?",true).countTokens()/2;}
		colIndexes = new Vector();
		for (int j=0;j<outputColumns;j++) colIndexes.add(new Integer(j));
		// The output markers left after the mapped ones are removed receive the method result, in
		// ascending order.
		for (int j=0;j<columnMap.length;j++) colIndexes.remove(new Integer(columnMap[j][0]-1));
		int[] usedOutColumns = new int[colIndexes.size()];
		for (int j=0;j<usedOutColumns.length;j++) usedOutColumns[j]=colIndexes.get(j).intValue();
		

		Method toInvoke = sortedMethods[foundMethodIndex];
		Class[] paramTypes=toInvoke.getParameterTypes();
		int numParam=paramTypes.length;

		while (rs.next())
		{
			Object[] methodParam = new Object[numParam];
			Object ret=null;
			
			for (i=0;i<numParam;i++)
				methodParam[i]=getByType(rs,usedInColumns[i]+1,paramTypes[i]);

			try { ret = toInvoke.invoke(instance,methodParam);}
			catch (Exception e) { throw new MonteCarloJDBCException("Method "+methodName+" failed while invoking row "+rs.getRow()+". Nested exception is "+e.toString()); }

			// With a null result, every unmapped marker is set to SQL NULL.
			if (ret==null) for (i=0;i<usedOutColumns.length;i++) ps.setNull(usedOutColumns[i]+1,java.sql.Types.NULL);
			else if (usedOutColumns.length>1)
			{
				if (ret.getClass().isArray())
				{
					// A returned array may be longer than the number of unmapped markers. Its
					// extra elements are ignored.
					if (java.lang.reflect.Array.getLength(ret)<usedOutColumns.length) throw new MonteCarloJDBCException("Result of method "+methodName+" incompatible with output query on row "+rs.getRow()+" (array length and number of parameters do not match: "+java.lang.reflect.Array.getLength(ret)+"<"+usedOutColumns.length+")");
					else for (i=0;i<usedOutColumns.length;i++) ps.setObject(usedOutColumns[i]+1,java.lang.reflect.Array.get(ret,i));
				}
				else throw new MonteCarloJDBCException("Output query has multiple IN values but method "+methodName+" did not return an array on row "+rs.getRow());
			}
			else if (usedOutColumns.length==1) ps.setObject(usedOutColumns[0]+1,ret);

			// columnMap entries are 1-based on both sides, so they are passed to setObject and
			// getObject unchanged.
			for (i=0;i<columnMap.length;i++) ps.setObject(columnMap[i][0],rs.getObject(columnMap[i][1]));
			ps.addBatch();
		}

		stmt.close();
		ps.executeBatch();
		ps.close();
	}
	else throw new MonteCarloJDBCException("Method "+methodName+" of "+columns+" or less than "+columns+" parameters could not be found.");
	}
	finally
	{
		try {stmt.close();} catch (Exception e) {}
		try {ps.close();} catch (Exception e) {}
	}
}

/** Calls a method with parameters taken from array <code>methodParamVals</code>
and sets the IN values of output query <code>outputQuery</code> to the
return value. The output query is executed as a batch and closed by this method.

Multiple IN values in <code>outputQuery</code> are allowed, but these values
are set <i>only</i> when the method returns an array; that is, this method does not guess.

The overloading of <code>methodName</code> with the most parameters not exceeding the length
of <code>methodParamVals</code> is called; the elements of <code>methodParamVals</code> beyond
the number of parameters of the called method are ignored.

*/

public void call(String methodName, Object[] methodParamVals, String outputQuery) throws SQLException,MonteCarloJDBCException
{
	Object returnedVal=null;

	// A null argument array behaves like an empty one, so only a zero-parameter overloading can
	// match.
	if (methodParamVals==null) methodParamVals = new Object[0];

	int foundMethodIndex=-1;
	for (int i=0;i<sortedMethods.length;i++)
	{
		if (sortedMethods[i].getName().equals(methodName) &&
				sortedMethods[i].getParameterTypes().length<=methodParamVals.length)
		{
			foundMethodIndex=i; break;
		}
	}
		
	if (foundMethodIndex!=-1)
	{
		PreparedStatement ps = outputConnection.prepareStatement(outputQuery);
		int outputColumns;

		try {outputColumns = ps.getParameterMetaData().getParameterCount();}
		catch (Exception e) {outputColumns=new StringTokenizer(" "+outputQuery+" ","?",true).countTokens()/2;}
		try
		{
		Method toInvoke = sortedMethods[foundMethodIndex];
		Class[] paramTypes=toInvoke.getParameterTypes();

		Object ret=null;

		Object[] methodParam = new Object[paramTypes.length];
		// Only the first paramTypes.length values are passed. Any later values are ignored.
		for (int i=0;i<paramTypes.length;i++) methodParam[i]=methodParamVals[i];

		try { ret = toInvoke.invoke(instance,methodParam);}
		catch (Exception e) { throw new MonteCarloJDBCException("Method "+methodName+" failed. Nested exception is "+e.toString()); }
		
		// Runs the output query once with a single batch entry.
		setOutputQueryParameters(ps,outputColumns,ret);
		ps.executeBatch();
		ps.close();
		}
		finally
		{
			try {ps.close();} catch (Exception e) {}
		}
	}
	else throw new MonteCarloJDBCException("Method "+methodName+" of "+methodParamVals.length+" or less than "+methodParamVals.length+" parameters could not be found.");
}

/** Reads a database table and calls a method with parameters taken from
each entry. The results are returned as an array, with each row corresponding to a
return value.

*/

public Object[] call(String methodName, String query) throws SQLException,MonteCarloJDBCException
{
	Object returnedVal=null;

	Statement currentStatement=inputConnection.createStatement();
	try
	{
	ResultSet rs=currentStatement.executeQuery(query);
	int columns = rs.getMetaData().getColumnCount();

	int i=-1, foundMethodIndex=-1;

	while(++i<sortedMethods.length)
	{
		if (sortedMethods[i].getName().equals(methodName) &&
				sortedMethods[i].getParameterTypes().length<=columns)
		{
			foundMethodIndex=i; break;
		}
	}
		
	if (foundMethodIndex!=-1)
	{
		Vector returnedVals = new Vector();
		Method toInvoke = sortedMethods[foundMethodIndex];
		Class[] paramTypes=toInvoke.getParameterTypes();
		int numParam=paramTypes.length;

		// Results are collected in row order, one entry per row, and null results are kept. An
		// empty result set gives an empty array.
		while (rs.next())
		{
			Object[] methodParam = new Object[numParam];
			Object ret=null;
			
			for (i=0;i<numParam;i++)
				methodParam[i]=getByType(rs,i+1,paramTypes[i]);

			try { ret = toInvoke.invoke(instance,methodParam);}
			catch (Exception e) { throw new MonteCarloJDBCException("Method "+methodName+" failed while invoking row "+rs.getRow()+". Nested exception is "+e.toString()); }
			returnedVals.addElement(ret);
		}

		// On an invocation failure the finally block closes the statement instead.
		currentStatement.close();
		return returnedVals.toArray();
	}
	else throw new MonteCarloJDBCException("Method "+methodName+" of "+columns+" or less than "+columns+" parameters could not be found.");
	}
	finally
	{
		try {currentStatement.close();} catch (Exception e) {}
	}
}

private Method[] getSortedMethods()
{
	// getDeclaredMethods only lists methods declared by the instance's own class, not inherited
	// ones, so only those can be called by name.
	Method[] mAr = instance.getClass().getDeclaredMethods();
	// Sorts by parameter count in descending order, so index 0 holds the overloading with the most
	// parameters. The order among methods with equal counts is not defined. Every lookup that
	// scans from index 0 and stops at the first match therefore gets the overloading with the most
	// parameters that still fits.
	java.util.Arrays.sort(mAr,
		new java.util.Comparator()
		{
			public int compare(Object arg0, Object arg1)
			{
				// Negative when arg0 has more parameters, which puts it first. For example,
				// lengths 2 and 5 give -2+5=3, so the 5-parameter method sorts ahead.
				return -((Method)arg0).getParameterTypes().length+((Method)arg1).getParameterTypes().length;
			}
		});
	return mAr;
}

private void establishConnections() throws ClassNotFoundException,SQLException,InstantiationException,IllegalAccessException,ExceptionInInitializerError,SecurityException
{
		// Each side loads its driver class and connects through the driver directly, without
		// DriverManager.
		if (separateConnections)
		{
			Driver drv = null;

			drv=(Driver)Class.forName(inputDriverName).newInstance();
			Properties myProps;
			// The supplied Properties, or the system properties, act only as defaults of a new
			// object. Setting user and password therefore never changes the caller's object.
			if (inputInfo!=null) myProps = new Properties(inputInfo);
			else myProps = new Properties(System.getProperties());
			if (inputUser!=null) myProps.setProperty("user",inputUser);
			if (inputPassword!=null) myProps.setProperty("password",inputPassword);
			inputConnection=drv.connect(inputURL,myProps);

			drv=(Driver)Class.forName(outputDriverName).newInstance();
			if (outputInfo!=null) myProps = new Properties(outputInfo);
			else myProps = new Properties(System.getProperties());
			if (outputUser!=null) myProps.setProperty("user",outputUser);
			if (outputPassword!=null) myProps.setProperty("password",outputPassword);
			outputConnection=drv.connect(outputURL,myProps);
		}
		else
		{
			Driver drv = null;

			drv=(Driver)Class.forName(inputDriverName).newInstance();
			Properties myProps;
			if (inputInfo!=null) myProps = new Properties(inputInfo);
			else myProps = new Properties(System.getProperties());
			if (inputUser!=null) myProps.setProperty("user",inputUser);
			if (inputPassword!=null) myProps.setProperty("password",inputPassword);
			inputConnection=drv.connect(inputURL,myProps);

			// In single-connection mode both fields refer to one Connection, so closing either
			// closes both.
			outputConnection=inputConnection;
		}
}

/**
 * Primitive types and their wrapper classes are read with the matching getter and returned boxed.
 * SQL NULL therefore comes back as 0 or false, not null.
 */
private Object getByType(ResultSet rs, int ind, Class p) throws SQLException
{
	if (p==byte.class || p==(byteClass==null?(byteClass=MonteCarloJDBC.classForName("java.lang.Byte")):byteClass))
		return new Byte(rs.getByte(ind));
	if (p==short.class || p==(shortClass==null?(shortClass=MonteCarloJDBC.classForName("java.lang.Short")):shortClass))
		return new Short(rs.getShort(ind));
	if (p==int.class || p==(integerClass==null?(integerClass=MonteCarloJDBC.classForName("java.lang.Integer")):integerClass))
		return new Integer(rs.getInt(ind));
	if (p==long.class || p==(longClass==null?(longClass=MonteCarloJDBC.classForName("java.lang.Long")):longClass))
		return new Long(rs.getLong(ind));
	if (p==float.class || p==(floatClass==null?(floatClass=MonteCarloJDBC.classForName("java.lang.Float")):floatClass))
		return new Float(rs.getFloat(ind));
	if (p==double.class || p==(doubleClass==null?(doubleClass=MonteCarloJDBC.classForName("java.lang.Double")):doubleClass))
		return new Double(rs.getDouble(ind));
	if (p==boolean.class || p==(booleanClass==null?(booleanClass=MonteCarloJDBC.classForName("java.lang.Boolean")):booleanClass))
		return new Boolean(rs.getBoolean(ind));
	// A char or Character parameter is read as an int and returned as a Character.
	if (p==char.class || p==(characterClass==null?(characterClass=MonteCarloJDBC.classForName("java.lang.Character")):characterClass))
		return new Character((char)rs.getInt(ind));
	// Array parameters read from a single column need a SQL ARRAY value. SQL NULL gives null.
	if (p.isArray()) {java.sql.Array a = rs.getArray(ind); return a==null ? null : a.getArray();}
	return rs.getObject(ind);
}

private void setOutputQueryParameters(PreparedStatement ps, int outputColumns, Object result) throws SQLException
{
	// A null result sets every output marker to SQL NULL.
	if (result==null) for (int i=1;i<=outputColumns;i++) ps.setNull(i,java.sql.Types.NULL);
	else
	{
		// With more than one marker, the result must be an array that is at least as long as the
		// marker count, and only its leading elements are used. With zero markers nothing is set,
		// but an entry is still added.
		if (outputColumns>1)
			if (result.getClass().isArray())
			{
				if (java.lang.reflect.Array.getLength(result)<outputColumns) throw new MonteCarloJDBCException("Array returned by method has fewer elements than the number of parameters in output statement ("+java.lang.reflect.Array.getLength(result)+"<"+outputColumns+")");
				else for (int i=0;i<outputColumns;i++) ps.setObject(i+1,java.lang.reflect.Array.get(result,i));
			}
			else throw new MonteCarloJDBCException("Output query has multiple parameters but method did not return an array");
		else if (outputColumns==1) ps.setObject(1,result);
	}
	// Every call adds exactly one batch entry, even when nothing was set.
	ps.addBatch();
}

/**
 * Turns the checked ClassNotFoundException into an Error, so the lazy class lookups in getByType
 * and oneSelect need no throws clause.
 */
static Class classForName(String className)
{
	try { return Class.forName(className); }
        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
}

}
