/*
 * Bridges SQL queries to the methods of a Forwards object through reflection: rows are read,
 * converted to the Java types of a chosen method's parameters, the method is invoked, and the
 * results are either returned or written through a batched prepared statement on an output
 * connection. Construction opens the input and output JDBC connections (one shared connection when
 * only input settings are given), creates the Forwards instance and caches its declared methods
 * sorted by descending parameter count. Every call picks its target method by name from that
 * cached list according to how many values the query or argument array supplies, so overloads of
 * one name are resolved by count, not by type. getByType turns each result-set column into the
 * value a parameter needs, and setOutputQueryParameters binds a result to the output statement and
 * adds one batch entry. close releases the connections and drops the Forwards instance.
 */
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

import syvodex.lib.finance.futures.Forwards;

/**
 * The constructors fill every field that the call methods read; the call methods only read them,
 * while close clears the instance field.
 */
public class ForwardsJDBC {
  /**
   * In shared mode both fields refer to the same Connection object, so closing one closes the
   * other.
   */
  private Connection inputConnection, outputConnection;
  /**
   * Typed as Object but holds the Forwards created by the constructors; it is the receiver of
   * every reflective invocation and becomes null after close.
   */
  private Object instance = null;
  /**
   * Selects the branch of establishConnections: true opens a second connection from the output
   * settings, false reuses the input connection for output.
   */
  private boolean separateConnections = false;
  /**
   * Kept as fields because establishConnections reads them instead of taking parameters, so they
   * must be assigned before it is called.
   */
  private String inputDriverName, inputURL, inputUser, inputPassword;
  /**
   * Used only as defaults for the connection properties; establishConnections wraps it in a new
   * Properties before adding user and password.
   */
  private Properties inputInfo;
  private String outputDriverName, outputURL, outputUser, outputPassword;
  private Properties outputInfo;
  /**
   * Declared methods of the Forwards class ordered by descending parameter count, built once after
   * instance is set; every method lookup scans this array.
   */
  private Method[] sortedMethods = null;

  public ForwardsJDBC(String inputDriverName, String inputURL,
		      String inputUser, String inputPassword,
		      Properties inputInfo,
		      String outputDriverName, String outputURL,
		      String outputUser, String outputPassword,
		      Properties outputInfo)
      throws ForwardsJDBCException, SQLException
    {
      try {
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
	
	instance = new Forwards();
	// getSortedMethods reads the class of instance, so instance has to be assigned first.
	sortedMethods = getSortedMethods();
      }
      catch (ClassNotFoundException e) {
	// A missing driver class is detected before that driver connects, so only the input connection
	// can be open here (when the output driver is the missing one); a null field makes close
	// throw, which is swallowed.
	try {
	  inputConnection.close();
	}
	catch (Exception e2) { }
	throw new ForwardsJDBCException("Could not find driver. Nested " +
					"exception is: " + e.toString());
      }
      catch (InstantiationException e) {
	// The driver class could not be instantiated; as above, at most the input connection is open
	// at this point.
	try {
	  inputConnection.close();
	}
	catch (Exception e2) { }
	throw new ForwardsJDBCException("Instantiation Exception occured " +
					"while initializing the driver. " +
					"Driver doesn't implement " +
					"zero-arg constructor? " +
					"Nested exception is: " +
					e.toString());
      }
      catch (Throwable e) {
	// Every other throwable, including SQLException from connect and IllegalAccessException, is
	// wrapped the same way; both connections are closed because either may be open here.
	try {
	  inputConnection.close();
	}
	catch (Exception e2) { }
	try {
	  outputConnection.close();
	}
	catch (Exception e2) { }
	
	throw new ForwardsJDBCException("Error or exception caught while " +
					"establishing JDBC connections " +
					"with the Forwards class. Nested " +
					"exception is: " + e.toString());
      }
    }

    /**
     * Single-connection variant: output statements later run on the input connection.
     */
    public ForwardsJDBC(String inputDriverName, String inputURL,
			String inputUser, String inputPassword,
			Properties inputInfo)
      throws SQLException, ForwardsJDBCException
    {
      try {
	separateConnections = false;

	this.inputDriverName = inputDriverName;
	this.inputURL = inputURL;
	this.inputUser = inputUser;
	this.inputPassword = inputPassword;
	this.inputInfo = inputInfo;
	
	establishConnections();
	instance = new Forwards();
	sortedMethods = getSortedMethods();
      }
      catch (ClassNotFoundException e) {
	try {
	  inputConnection.close();
	}
	catch (Exception e2) { }
	throw new ForwardsJDBCException("Could not find driver. Nested " +
					"exception is: " + e.toString());
      }
      catch (InstantiationException e) {
	try {
	  inputConnection.close();
	}
	catch (Exception e2) { }
	throw new ForwardsJDBCException("Instantiation Exception occured " +
					"while initializing the driver. " +
					"Driver doesn't implement " +
					"zero-arg constructor? " +
					"Nested exception is: " +
					e.toString());
      }
      catch (Throwable e) {
	try {
	  inputConnection.close();
	}
	catch (Exception e2) { }
	
	throw new ForwardsJDBCException("Error or exception caught while " +
					"establishing JDBC connections " +
					"with the Forwards class. Nested " +
					"exception is: " + e.toString());
      }
      // Repeats the assignment made in establishConnections; reached only when the try block
      // completed, since every catch rethrows.
      outputConnection = inputConnection;
    }

    /**
     * The cast holds because the constructors are the only writers of a non-null instance; after
     * close this returns null.
     */
    public Forwards instance() {
      return (Forwards) instance;
    }
    
    /**
     * In shared mode the second close acts on the already closed connection; any exception from
     * either close, including from a null field, is ignored.
     */
    public void close() {
      try {
	inputConnection.close();
      }
      catch (Exception e) {}
      
      try {
	outputConnection.close();
      }
      catch (Exception e) {}
      
      instance = null;
    }
    
    /**
     * Invokes the chosen method once with values taken from the whole result set: scalar
     * parameters come from the first row, each one-dimensional array parameter gets one element
     * per row from its column, and a single two-dimensional array parameter spans all surplus
     * columns. Example: for m(double, double[][], int) and a 5-column query, the 2-dim array takes
     * columns 2 to 4 and the int column 5; with 10 rows the argument is double[3][10], indexed by
     * column then row.
     */
    public Object oneSelect(String methodName, String query)
      throws SQLException, ForwardsJDBCException
    {
      Statement stmt = null;
      ResultSet res = null;
      Object result = null;
      
      try {
	stmt = inputConnection.createStatement();
	res = stmt.executeQuery(query);
	// The column count bounds the usable parameter count and later fixes the width of a
	// two-dimensional array parameter.
	int columns = res.getMetaData().getColumnCount();
	
	int index = -1;
	// Walking from the end of the descending sort visits this name's overloads in non-decreasing
	// parameter count, so the break on an overload needing more columns than exist ends the
	// search: every later one needs at least as many.
	search: for (int i=sortedMethods.length; --i>=0; )
	  if (sortedMethods[i].getName().equals(methodName)) {
	    if (sortedMethods[i].getParameterTypes().length > columns)
	      break;
	    // Prefer the first candidate with exactly one 2-dim array
	    // parameter; otherwise the last candidate seen is used.
	    Class[] methodParamTypes = sortedMethods[i].getParameterTypes();
	    // Counts parameters that are arrays of arrays of non-arrays; finding a second one moves
	    // the search on to the next overload.
	    boolean multi2DimArrayParms = false;
	    for (int j=0; j<methodParamTypes.length; j++)
	      if (methodParamTypes[j].isArray() &&
		  methodParamTypes[j].getComponentType().isArray() &&
		  !methodParamTypes[j].getComponentType().getComponentType()
		   .isArray())
	      {
		if (!multi2DimArrayParms)
		  multi2DimArrayParms = true;
		else
		{
		  multi2DimArrayParms = false;
		  continue search;
		}
	      }
	    index = i;
	    if (multi2DimArrayParms)
	      break;
	  }
	
	// Reached when no overload fit or each fitting one had two or more two-dimensional array
	// parameters; this scan from the start takes the fitting overload with most parameters, and in
	// the second case the layout loop below rejects it.
	if (index<0) {
	  for (int i=0; i<sortedMethods.length; i++)
	    if (sortedMethods[i].getName().equals(methodName)) {
	      if (sortedMethods[i].getParameterTypes().length <= columns) {
		index = i;
		break;
	      }
	    }
	}
	if (index<0)
	  throw new ForwardsJDBCException("Method " + methodName + " of " +
					  columns + " or less than " +
					  columns + " parameters could " +
					  "not be found.");
	
	// We have the method now. Construct the params and invoke.
	Method method = sortedMethods[index];
	Class[] params = method.getParameterTypes();
	int numParams = params.length;
	Object[] methodParams = null;
	// The first row is consumed here and supplies the scalar values; later rows only feed array
	// parameters.
	if (!res.next())
	  throw new ForwardsJDBCException("The select statement didn't "
	  + "return any entries.");
	  
	// The columns counter tracks the column index of each parameter;
	// a 2-dim array parameter spans several consecutive columns.
	int colIndex = 0;
	
	// Position, length and element type of the 2-dim array parameter,
	// if there is one. Otherwise the position stays -1.
	int twoDimArrayParmPos = -1;
	int twoDimArrayLength = -1;
	Class twoDimArrayType = null;
	int[] columnPos = new int[numParams];
	
	ArrayList arrParamsList = new ArrayList();
	// Assigns each parameter its 1-based column; colIndex advances by one per parameter, plus the
	// surplus columns a two-dimensional array absorbs.
	for (int i=0; i<numParams; colIndex++,i++) {
	  columnPos[i] = colIndex+1;
	  if (params[i].isArray()) {
	    if (params[i].getComponentType().isArray())
	    {
	      // Three or more dimensions are rejected because only one nested level of lists is built
	      // below.
	      if (params[i].getComponentType().getComponentType().isArray()
		 )
		throw new ForwardsJDBCException("Parameter no. " + (i+1)
		+ " is an array of three or more dimensions. "
		+ "This method will only work for methods with "
		+ "up to two-dimension array parameters.");
	      // Only one surplus-column region can exist, so a second two-dimensional parameter is an
	      // error.
	      if (twoDimArrayParmPos >= 0)
		throw new ForwardsJDBCException("This method cannot handle "
		+ "methods with more than one two-dimensional array "
		+ "parameters. Parameters no. "
		+ (twoDimArrayParmPos+1) + " and "
		+ (i+1) + " are both two-dimensional arrays.");
	      twoDimArrayParmPos = i;
	      // The columns not claimed one each by the other parameters go to this array; its width
	      // columns - numParams + 1 is at least 1 because the method was chosen with numParams <=
	      // columns.
	      colIndex += columns - numParams;
	      twoDimArrayLength = columns - numParams + 1;
	      twoDimArrayType = params[i].getComponentType().getComponentType()
		;
	    }
	    else
	      arrParamsList.add(new Integer(i));
	  }
	}
	// Positions of one-dimensional array parameters in parameter order; the row loop appends to
	// them in this order.
	int[] arrParams = new int[arrParamsList.size()];
	for (int i=0; i<arrParamsList.size(); i++)
	  arrParams[i] = ((Integer) arrParamsList.get(i)).intValue();
	
	// Prepare the parameters
	methodParams = new Object[numParams];
	// Array parameters collect values in ArrayLists first because the row count is unknown until
	// the result set is exhausted.
	for (int i=0; i<arrParams.length; i++)
	  methodParams[arrParams[i]] = new ArrayList();
	if (twoDimArrayParmPos >= 0)
	{
	  // One list per column of the two-dimensional parameter; the outer index is the column and
	  // each list grows by one value per row.
	  Object values = Array.newInstance(ArrayList.class, twoDimArrayLength
	  );
	  for (int i=twoDimArrayLength; --i>=0; )
	    Array.set(values, i, new ArrayList());
	  methodParams[twoDimArrayParmPos] = values;
	}
	
	// Reads the first row: scalars are final now, and every array list receives its first element.
	for (int i=0; i<numParams; i++) {
	  int curColPos = columnPos[i];
	  if (params[i].isArray()) {
	    if (i == twoDimArrayParmPos)
	    {
	      for (int j=0; j<twoDimArrayLength; j++)
		((ArrayList) Array.get(methodParams[i], j))
		  .add(getByType
			  (res, curColPos+j, twoDimArrayType));
	    }
	    else
	      ((ArrayList) methodParams[i])
		.add(getByType(res, curColPos,
				  params[i].getComponentType()));
	  }
	  else
	    methodParams[i] = getByType(res, curColPos, params[i]);
	}
	
	// Now collect the array-type params...
	while (res.next()) {
	  // True when there is no two-dimensional parameter, so nothing extra is read; otherwise it
	  // records whether this row's two-dimensional values were added yet.
	  boolean arralsDone=(twoDimArrayParmPos<0 ? true : false);
	  
	  for (int i=0; i<arrParams.length; i++) {
	    int curParm = arrParams[i];
	    int curPos = columnPos[curParm];
	    
	    // The two-dimensional values are added exactly once per row, when reaching the first
	    // one-dimensional parameter that follows it or, below, after all of them, so columns are
	    // read in parameter order.
	    if (!arralsDone && twoDimArrayParmPos<curParm) {
	      int twoDimPos = columnPos[twoDimArrayParmPos];
	      for (int j=0; j<twoDimArrayLength; j++) {
		((ArrayList) Array.get(methodParams[twoDimArrayParmPos], j))
		  .add(getByType(res, twoDimPos+j, twoDimArrayType));
	      }
	      arralsDone = true;
	    }
	    
	    ((ArrayList) methodParams[curParm])
	      .add(getByType(res, curPos,
			     params[curParm].getComponentType()));
	  }
	  // Covers a two-dimensional parameter placed after every one-dimensional one, or the case
	  // with no one-dimensional array parameters at all.
	  if (!arralsDone) {
	    int curPos = columnPos[twoDimArrayParmPos];
	    for (int j=0; j<twoDimArrayLength; j++) {
	      ((ArrayList) Array.get(methodParams[twoDimArrayParmPos], j))
		.add(getByType(res, curPos+j, twoDimArrayType));
	    }
	    arralsDone = true;
	  }
	}
	
	// ...and convert. First the regular single-dim arrays...
	for (int i=0; i<arrParams.length; i++) {
	  int curPos = arrParams[i];
	  ArrayList tempList = (ArrayList) methodParams[curPos];
	  // Array.newInstance with the component type yields a primitive array for primitive
	  // components, and Array.set unwraps the boxed values that getByType produced.
	  Object tempArr = Array.newInstance
	    (params[curPos].getComponentType(), tempList.size());
	  for (int j=tempList.size(); --j>=0; )
	    Array.set(tempArr, j, tempList.get(j));
	  methodParams[curPos] = tempArr;
	}
	// and then the 2-dim array.
	if (twoDimArrayParmPos >= 0) {
	  int curPos = twoDimArrayParmPos;
	  // The outer array's element type is the inner array class, e.g. double[] for a double[][]
	  // parameter, so each column's list becomes its own inner array.
	  Object tempArr = Array.newInstance
	     (params[curPos].getComponentType(), twoDimArrayLength);
	  for (int i2=0; i2<twoDimArrayLength; i2++) {
	    ArrayList tempList = (ArrayList) Array.get(methodParams[curPos], i2);
	    Object newArr2 = Array.newInstance
	      (params[curPos].getComponentType().getComponentType(),
	       tempList.size());
	    for (int j2=tempList.size(); --j2>=0; )
	      Array.set(newArr2, j2, tempList.get(j2));
	    Array.set(tempArr, i2, newArr2);
	  }
	  methodParams[curPos] = tempArr;
	}
	
	try {
	  // Exceptions thrown by the method itself arrive wrapped in InvocationTargetException and are
	  // reported through its toString.
	  result = method.invoke(instance, methodParams);
	}
	catch (Exception e) {
	  throw new ForwardsJDBCException("Method " + methodName +
	    " threw the following exception: " + e.toString());
	}
	
	return result;
      }
      finally {
	// A failure before stmt or res was assigned leaves them null; the resulting exceptions are
	// swallowed like any close error.
	try { stmt.close(); } catch (Exception e) { }
	try { res.close();  } catch (Exception e) { }
      }
    }
    
    /**
     * Same parameter assembly and invocation as the two-argument oneSelect, but the result is
     * bound to the prepared statement output2 on the output connection and sent as a one-entry
     * batch instead of being returned.
     */
    public void oneSelect(String methodName, String query, String output2)
      throws SQLException, ForwardsJDBCException
    {
      Statement stmt = null;
      PreparedStatement stmt2 = null;
      ResultSet res = null;
      Object result = null;
      
      try {
	stmt = inputConnection.createStatement();
	res = stmt.executeQuery(query);
	int columns = res.getMetaData().getColumnCount();

	int index = -1;
	search: for (int i=sortedMethods.length; --i>=0; )
	  if (sortedMethods[i].getName().equals(methodName)) {
	    if (sortedMethods[i].getParameterTypes().length > columns)
	      break;
	    // Prefer the first candidate with exactly one 2-dim array
	    // parameter; otherwise the last candidate seen is used.
	    Class[] methodParamTypes = sortedMethods[i].getParameterTypes();
	    boolean multi2DimArrayParms = false;
	    for (int j=0; j<methodParamTypes.length; j++)
	      if (methodParamTypes[j].isArray() &&
		  methodParamTypes[j].getComponentType().isArray() &&
		  !methodParamTypes[j].getComponentType().getComponentType()
		   .isArray())
	      {
		if (!multi2DimArrayParms)
		  multi2DimArrayParms = true;
		else
		{
		  multi2DimArrayParms = false;
		  continue search;
		}
	      }
	    index = i;
	    if (multi2DimArrayParms)
	      break;
	  }
	
	if (index<0) {
	  for (int i=0; i<sortedMethods.length; i++)
	    if (sortedMethods[i].getName().equals(methodName)) {
	      if (sortedMethods[i].getParameterTypes().length <= columns) {
		index = i;
		break;
	      }
	    }
	}
	if (index<0)
	  throw new ForwardsJDBCException("Method " + methodName + " of " +
					  columns + " or less than " +
					  columns + " parameters could " +
					  "not be found.");
	// Prepared after the method is found and before the rows are read, so a malformed output
	// statement fails before any invocation.
	stmt2 = outputConnection.prepareStatement(output2);
	// Parameter count of output2: taken from the driver's parameter metadata or, when that throws,
	// by counting '?' marks, where the space padding puts text around the marks so n marks give
	// 2n+1 tokens and integer division yields n; ' VALUES (?, ?) ' gives 5 tokens and 2.
	int columns2 = -1;
	try
	{
	  columns2 = stmt2.getParameterMetaData().getParameterCount();
	}
	catch (Exception e)
	{
	  // I couldn't get the column count. So I will count the number
	  // of "?"s in the string.
	  columns2 = (new StringTokenizer(" "+output2+" ", "?", true)
	    .countTokens())/2;
	}

	// We have the method now. Construct the params and invoke.
	Method method = sortedMethods[index];
	Class[] params = method.getParameterTypes();
	int numParams = params.length;
	Object[] methodParams = null;
	if (!res.next())
	  throw new ForwardsJDBCException("The select statement didn't "
	  + "return any entries.");
	  
	// The columns counter tracks the column index of each parameter;
	// a 2-dim array parameter spans several consecutive columns.
	int colIndex = 0;
	
	// Position, length and element type of the 2-dim array parameter,
	// if there is one. Otherwise the position stays -1.
	int twoDimArrayParmPos = -1;
	int twoDimArrayLength = -1;
	Class twoDimArrayType = null;
	int[] columnPos = new int[numParams];
	
	ArrayList arrParamsList = new ArrayList();
	for (int i=0; i<numParams; colIndex++,i++) {
	  columnPos[i] = colIndex+1;
	  if (params[i].isArray()) {
	    if (params[i].getComponentType().isArray())
	    {
	      if (params[i].getComponentType().getComponentType().isArray()
		 )
		throw new ForwardsJDBCException("Parameter no. " + (i+1)
		+ " is an array of three or more dimensions. "
		+ "This method will only work for methods with "
		+ "up to two-dimension array parameters.");
	      if (twoDimArrayParmPos >= 0)
		throw new ForwardsJDBCException("This method cannot handle "
		+ "methods with more than one two-dimensional array "
		+ "parameters. Parameters no. "
		+ (twoDimArrayParmPos+1) + " and "
		+ (i+1) + " are both two-dimensional arrays.");
	      twoDimArrayParmPos = i;
	      colIndex += columns - numParams;
	      twoDimArrayLength = columns - numParams + 1;
	      twoDimArrayType = params[i].getComponentType().getComponentType()
		;
	    }
	    else
	      arrParamsList.add(new Integer(i));
	  }
	}
	int[] arrParams = new int[arrParamsList.size()];
	for (int i=0; i<arrParamsList.size(); i++)
	  arrParams[i] = ((Integer) arrParamsList.get(i)).intValue();
	
	// Prepare the parameters
	methodParams = new Object[numParams];
	for (int i=0; i<arrParams.length; i++)
	  methodParams[arrParams[i]] = new ArrayList();
	if (twoDimArrayParmPos >= 0)
	{
	  Object values = Array.newInstance(ArrayList.class, twoDimArrayLength
	  );
	  for (int i=twoDimArrayLength; --i>=0; )
	    Array.set(values, i, new ArrayList());
	  methodParams[twoDimArrayParmPos] = values;
	}
	
	for (int i=0; i<numParams; i++) {
	  int curColPos = columnPos[i];
	  if (params[i].isArray()) {
	    if (i == twoDimArrayParmPos)
	    {
	      for (int j=0; j<twoDimArrayLength; j++)
		((ArrayList) Array.get(methodParams[i], j))
		  .add(getByType
			  (res, curColPos+j, twoDimArrayType));
	    }
	    else
	      ((ArrayList) methodParams[i])
		.add(getByType(res, curColPos,
				  params[i].getComponentType()));
	  }
	  else
	    methodParams[i] = getByType(res, curColPos, params[i]);
	}
	
	// Now collect the array-type params...
	while (res.next()) {
	  boolean arralsDone=(twoDimArrayParmPos<0 ? true : false);
	  
	  for (int i=0; i<arrParams.length; i++) {
	    int curParm = arrParams[i];
	    int curPos = columnPos[curParm];
	    
	    if (!arralsDone && twoDimArrayParmPos<curParm) {
	      int twoDimPos = columnPos[twoDimArrayParmPos];
	      for (int j=0; j<twoDimArrayLength; j++) {
		((ArrayList) Array.get(methodParams[twoDimArrayParmPos], j))
		  .add(getByType(res, twoDimPos+j, twoDimArrayType));
	      }
	      arralsDone = true;
	    }
	    
	    ((ArrayList) methodParams[curParm])
	      .add(getByType(res, curPos,
			     params[curParm].getComponentType()));
	  }
	  if (!arralsDone) {
	    int curPos = columnPos[twoDimArrayParmPos];
	    for (int j=0; j<twoDimArrayLength; j++) {
	      ((ArrayList) Array.get(methodParams[twoDimArrayParmPos], j))
		.add(getByType(res, curPos+j, twoDimArrayType));
	    }
	    arralsDone = true;
	  }
	}
	
	// ...and convert. First the regular single-dim arrays...
	for (int i=0; i<arrParams.length; i++) {
	  int curPos = arrParams[i];
	  ArrayList tempList = (ArrayList) methodParams[curPos];
	  Object tempArr = Array.newInstance
	    (params[curPos].getComponentType(), tempList.size());
	  for (int j=tempList.size(); --j>=0; )
	    Array.set(tempArr, j, tempList.get(j));
	  methodParams[curPos] = tempArr;
	}
	// and then the 2-dim array.
	if (twoDimArrayParmPos >= 0) {
	  int curPos = twoDimArrayParmPos;
	  Object tempArr = Array.newInstance
	     (params[curPos].getComponentType(), twoDimArrayLength);
	  for (int i2=0; i2<twoDimArrayLength; i2++) {
	    ArrayList tempList = (ArrayList) Array.get(methodParams[curPos], i2);
	    Object newArr2 = Array.newInstance
	      (params[curPos].getComponentType().getComponentType(),
	       tempList.size());
	    for (int j2=tempList.size(); --j2>=0; )
	      Array.set(newArr2, j2, tempList.get(j2));
	    Array.set(tempArr, i2, newArr2);
	  }
	  methodParams[curPos] = tempArr;
	}
		
	try {
	  result = method.invoke(instance, methodParams);
	}
	catch (Exception e) {
	  throw new ForwardsJDBCException("Method " + methodName +
	    " threw the following exception: " + e.toString());
	}
	
	// Adds exactly one batch entry built from the result, and the batch is executed once.
	setOutputQueryParameters(stmt2, columns2, result);
	stmt2.executeBatch();
	stmt2.close();
      }
      finally {
	// stmt2 is still null if the method lookup failed; that exception is swallowed like the
	// repeated close.
	try { stmt2.close(); } catch (Exception e) { }
	try { stmt.close(); } catch (Exception e) { }
	try { res.close();  } catch (Exception e) { }
      }
    }

    /**
     * Invokes the method once per input row with parameters taken from columns 1 to n in order and
     * writes each result as one batch entry of the output statement; columns beyond n are ignored,
     * and the batch runs only after every row succeeded, so a failing row writes nothing.
     */
    public void call(String methodName, String query, String output)
       throws SQLException, ForwardsJDBCException
    {
      Object result = null;
      Statement stmt = inputConnection.createStatement();
      try {
      ResultSet res = stmt.executeQuery(query);
      int columns = res.getMetaData().getColumnCount();

      // Find the method with the most parameters that still fit into
      // the number of columns.
      int func = -1;
      // The first match in the descending sort is the overload with the most parameters not
      // exceeding the column count; overloads with equal counts keep the order getDeclaredMethods
      // gave, which the platform leaves unspecified.
      for (int i=0; i<sortedMethods.length; i++)
	if (sortedMethods[i].getName().equals(methodName)) {
	  if (sortedMethods[i].getParameterTypes().length <= columns) {
	    func = i;
	    break;
	  }
	}
      if (func == -1)
	throw new ForwardsJDBCException("Method " + methodName + " of " +
					columns + " or less than " +
					columns + " parameters could " +
					"not be found.");

      // Now that we've found the method, lets invoke it... but first I'll
      // need the second query to get the number of columns in it so
      // I can set the array values.
      PreparedStatement stmt2 = outputConnection.prepareStatement(output);
      // The initial 1 is replaced in both branches below, by metadata or by counting '?' marks as
      // in oneSelect.
      int columns2 = 1;
      try
      {
	columns2 = stmt2.getParameterMetaData().getParameterCount();
      }
      catch (Exception e)
      {
	// I couldn't get the column count. So I will count the number
	// of "?"s in the string.
	columns2 = (new StringTokenizer(" "+output+" ", "?", true)
	  .countTokens())/2;
      }
      
      Method method = sortedMethods[func];
      Class[] params = method.getParameterTypes();
      int numParams = params.length;
      try {
      // Each parameter i reads column i+1, converted to its declared type.
      while (res.next()) {
	Object[] methodParams = new Object[numParams];
	for (int i=0; i<numParams; i++)
	  methodParams[i] = getByType(res, i+1, params[i]);
	try {
	  result = method.invoke(instance, methodParams);
	}
	catch (Exception e) {
	  throw new ForwardsJDBCException("Method " + methodName +
	    " failed while invoking row " + res.getRow() + ". Nested " +
	    "exception is " + e.toString());
	}

	setOutputQueryParameters(stmt2, columns2, result);
      }
      // The statements are also closed below when an exception is thrown inside the loop.
      stmt.close();
      // Runs after the input statement is closed, which also closes its result set, so all reading
      // is finished before the output batch is sent.
      stmt2.executeBatch();
      stmt2.close();
      }
      finally {
	// After normal completion this repeated close is ignored; on an exception from the loop it is
	// the only close of stmt2.
	try { stmt2.close(); } catch (Exception e) { }
      }
      }
      finally {
	try { stmt.close(); } catch (Exception e) { }
      }
    }

    /**
     * Like the three-argument call, but inputValues2output holds pairs {output parameter, input
     * column}, both 1-based: each listed input column is copied unchanged into its output
     * parameter and withheld from the method, whose result fills the remaining output parameters
     * in order. A null mapping falls back to the plain call.
     */
    public void call(String methodName, String query, String output,
		     int inputValues2output[][])
       throws SQLException, ForwardsJDBCException
    {
      if (inputValues2output == null)
      {
	call(methodName, query, output);
	return;
      }
      
      Object result = null;
      Statement stmt = inputConnection.createStatement();
      try {
      ResultSet res = stmt.executeQuery(query);
      int columns = res.getMetaData().getColumnCount();

      // Find the method with the most parameters that still fit into
      // the remaining input columns.
      int func = -1;
      // List all query columns, then drop those that are copied straight
      // into the output query. The rest are the method's input values.
      Vector colList = new Vector();
      for (int i=0; i<columns; i++)
	colList.add(new Integer(i));
      // Now, remove the columns that are copied to the output.
      for (int i=0; i<inputValues2output.length; i++)
	colList.remove(new Integer(inputValues2output[i][1]-1));
      // Finally, create the referenced columns array and fill it.
      int[] inputMethodCols = new int[colList.size()];
      // With a 4-column query and mapping {{1,1}} this holds 1, 2, 3, i.e. columns 2 to 4, feeding
      // the method's parameters in order; Vector.remove(Object) drops only the first equal entry
      // and ignores absent values, so repeated or out-of-range columns change nothing more.
      for (int i=0; i<inputMethodCols.length; i++)
	inputMethodCols[i] = ((Integer) colList.get(i)).intValue();
      
      // Same most-parameters rule as the plain call, but bounded by the columns left for the
      // method.
      for (int i=0; i<sortedMethods.length; i++)
	if (sortedMethods[i].getName().equals(methodName) &&
	    sortedMethods[i].getParameterTypes().length <= inputMethodCols.length) {
	  func = i;
	  break;
	}
      if (func == -1)
	throw new ForwardsJDBCException("Method " + methodName + " of " +
					columns + " or less than " +
					columns + " parameters could " +
					"not be found.");

      // Now that we've found the method, lets invoke it... but first I'll
      // need the second query to get the number of columns in it so
      // I can set the array values.
      PreparedStatement stmt2 = outputConnection.prepareStatement(output);
      int columns2 = 1;
      try
      {
	columns2 = stmt2.getParameterMetaData().getParameterCount();
      }
      catch (Exception e)
      {
	// I couldn't get the column count. So I will count the number
	// of "?"s in the string.
	columns2 = (new StringTokenizer(" "+output+" ", "?", true)
	  .countTokens())/2;
      }

      try {
      // colPos holds the output positions that receive the result of the
      // method call on a given row: every output parameter that is not
      // filled from an input column.
      colList = new Vector();
      for (int i=0; i<columns2; i++)
	colList.add(new Integer(i));
      // Now, remove the columns that are filled from the input columns.
      for (int i=0; i<inputValues2output.length; i++)
	colList.remove(new Integer(inputValues2output[i][0]-1));
      // Finally, create the referenced columns array and fill it.
      int[] colPos = new int[colList.size()];
      // Example: with three output parameters and mapping {{1,1}}, colPos becomes 1, 2, so result
      // elements 0 and 1 go to parameters 2 and 3.
      for (int i=0; i<colPos.length; i++)
	colPos[i] = ((Integer) colList.get(i)).intValue();
            
      Method method = sortedMethods[func];
      Class[] params = method.getParameterTypes();
      int numParams = params.length;
      
      while (res.next()) {
	Object[] methodParams = new Object[numParams];
	for (int i=0; i<numParams; i++)
	  methodParams[i] = getByType(res, inputMethodCols[i]+1, params[i]);
	try {
	  result = method.invoke(instance, methodParams);
	}
	catch (Exception e) {
	  throw new ForwardsJDBCException("Method " + methodName +
	    " failed while invoking row " + res.getRow() + ". Nested " +
	    "exception is " + e.toString());
	}

	// A null result sets only the result positions to NULL, and copied columns are still bound
	// below; when every output parameter comes from input columns, colPos is empty and the result
	// is not bound at all.
	if (result == null)
	{
	  for (int i=0; i<colPos.length; i++)
	    stmt2.setNull(colPos[i]+1, Types.NULL);
	}
	else if (colPos.length > 1)
	{
	  if (result.getClass().isArray())
	  {
	    // Array elements beyond colPos.length are ignored; fewer elements are an error.
	    if (Array.getLength(result) < colPos.length)
	      throw new ForwardsJDBCException("Result of method " +
		methodName + " incompatible with output query on row "
		+ res.getRow() + " (array length and number of "
		+ "parameters do not match: " + Array.getLength(result)
		+ "<" + colPos.length + ")");
	    for (int i=0; i<colPos.length; i++)
	      stmt2.setObject(colPos[i]+1, Array.get(result, i));
	  }
	  else
	    throw new ForwardsJDBCException("Output query has multiple " +
	      "IN values but method " + methodName + " did not return an " +
	      "array on row " + res.getRow());
	}
	else if (colPos.length == 1)
	  stmt2.setObject(colPos[0]+1, result);

	// Finally set the input columns to their positions in the second
	// query.
	for (int i=0; i<inputValues2output.length; i++)
	  stmt2.setObject(inputValues2output[i][0], res.getObject(inputValues2output[i][1]));

	// One batch entry per input row, executed after the loop as in the plain call.
	stmt2.addBatch();
      }
      stmt.close();
      stmt2.executeBatch();
      stmt2.close();
      }
      finally {
	try { stmt2.close(); } catch (Exception e) { }
      }
      }
      finally {
	try { stmt.close(); } catch (Exception e) { }
      }
    }

    /**
     * Invokes the method once with values supplied directly and binds the result as a single batch
     * entry; the overload chosen has the most parameters not exceeding params.length, and only
     * that many leading values are passed.
     */
    public void call(String methodName, Object[] params, String output)
      throws SQLException, ForwardsJDBCException
    {
      Object result = null;
      
      if (params==null)
	params = new Object[0];

      // Find the method with the most parameters that still fit into
      // the given values.
      int func = -1;
      for (int i=0; i<sortedMethods.length; i++)
        if (sortedMethods[i].getName().equals(methodName)) {
          if (sortedMethods[i].getParameterTypes().length <= params.length) {
            func = i;
            break;
          }
        }
      if (func == -1)
        throw new ForwardsJDBCException("Method " + methodName + " of " +
          params.length + " or less than " + params.length + " parameters could " +
          "not be found.");
      
      PreparedStatement stmt2 = outputConnection.prepareStatement(output);
      int columns2 = 1;
      try
      {
	columns2 = stmt2.getParameterMetaData().getParameterCount();
      }
      catch (Exception e)
      {
	// I couldn't get the column count. So I will count the number
	// of "?"s in the string.
	columns2 = (new StringTokenizer(" "+output+" ", "?", true)
	  .countTokens())/2;
      }
      
      Method method = sortedMethods[func];
      Class[] methodParams = method.getParameterTypes();
      
      try {
      // The block only scopes its locals.
      if (true) { // For local var scoping
	Object[] methodParamValues = new Object[methodParams.length];

	// Values are passed as given, without conversion; reflection unboxes wrappers for primitive
	// parameters and rejects mismatched types with an exception that the catch below wraps.
	for (int i=0; i<methodParams.length; i++)
	  methodParamValues[i] = params[i];
	
	try {
	  result = method.invoke(instance, methodParamValues);
	}
	catch (Exception e) {
	  throw new ForwardsJDBCException("Method " + methodName +
					  " failed. Nested exception is " + e.toString());
	}
	
	setOutputQueryParameters(stmt2, columns2, result);
	
	stmt2.executeBatch();
	stmt2.close();
      }
      }
      finally {
	try { stmt2.close(); } catch (Exception e) { }
      }
    }
    
    /**
       Invokes the named method once for every row of the query and
       returns the results in row order.
    */
    public Object[] call(String methodName, String query)
      throws SQLException, ForwardsJDBCException
    {
      // Parameters are read from columns 1 to n of each row as in the void call; a null result
      // contributes a null element, and an empty result set yields an empty array.
      Object result = null;
      Statement stmt = inputConnection.createStatement();
      try {
      ResultSet res = stmt.executeQuery(query);
      int columns = res.getMetaData().getColumnCount();
      
      // Find the method with the most parameters that still fit into
      // the number of columns.
      int func = -1;
      for (int i=0; i<sortedMethods.length; i++)
	if (sortedMethods[i].getName().equals(methodName)) {
	  if (sortedMethods[i].getParameterTypes().length <= columns) {
	    func = i;
	    break;
	  }
	}
      if (func == -1)
	throw new ForwardsJDBCException("Method " + methodName + " of " +
					columns + " or less than " +
					columns + " parameters could " +
					"not be found.");

      // Now that we've found the method, invoke it for every row.
      Vector returnValues = new Vector();
      
      Method method = sortedMethods[func];
      Class[] params = method.getParameterTypes();
      int numParams = params.length;
      while (res.next())
      {
	Object[] methodParams = new Object[numParams];
	for (int i=0; i<numParams; i++)
	  methodParams[i] = getByType(res, i+1, params[i]);
	try {
	  result = method.invoke(instance, methodParams);
	}
	catch (Exception e) {
	  throw new ForwardsJDBCException("Method " + methodName +
	    " failed while invoking row " + res.getRow() + ". Nested " +
	    "exception is " + e.toString());
	}

	returnValues.addElement(result);
      }
      // Closing stmt also closes its result set; the finally repeats the close without effect.
      stmt.close();
      return returnValues.toArray();
      }
      finally {
	try { stmt.close(); } catch (Exception e) { }
      }
    }

    /**
       Returns a sorted list of methods of the wrapped Forwards instance.
       The lengthier method signatures are placed at the beginning of the list.
     */
    private Method[] getSortedMethods() {
      // getDeclaredMethods covers the methods declared by the Forwards class itself, including
      // non-public ones, and no inherited ones.
      Method[] list = instance.getClass().getDeclaredMethods();
      
      // The comparator returns b's count minus a's, so longer signatures come first; Arrays.sort
      // on objects is stable and keeps the reflection order among equal counts.
      Arrays.sort(list, new Comparator() {
                         public int compare(Object a, Object b) {
			  return (-((Method ) a).getParameterTypes().length) +
			     ((Method ) b).getParameterTypes().length;
                         }
                       });

      return list;
    }
    
    private void establishConnections()
      throws ClassNotFoundException, SQLException,
	     InstantiationException, IllegalAccessException,
	     ExceptionInInitializerError, SecurityException
    {
      // Both branches load the driver class by name, instantiate it reflectively and call
      // Driver.connect directly instead of going through DriverManager.
      if (separateConnections) {
	Driver inputDriver = null;
	inputDriver = (Driver) Class.forName(inputDriverName).newInstance();
	Properties info = null;
	// The given properties, or else the system properties, become defaults of a fresh Properties
	// object, so setting user and password never changes the caller's object or the system
	// properties, while still overriding defaults with those keys.
	if (inputInfo != null)
	  info = new Properties(inputInfo);
	else
          info = new Properties(System.getProperties());
	if (inputUser!=null) info.setProperty("user", inputUser);
	if (inputPassword!=null) info.setProperty("password", inputPassword);
	inputConnection = inputDriver.connect(inputURL, info);

      
	Driver outputDriver = null;
	outputDriver = (Driver) Class.forName(outputDriverName).newInstance();
	info = null;
	if (outputInfo != null)
	  info = new Properties(outputInfo);
	else
          info = new Properties(System.getProperties());
	if (outputUser!=null) info.setProperty("user", outputUser);
	if (outputPassword!=null) info.setProperty("password", outputPassword);
	outputConnection = outputDriver.connect(outputURL, info);
      }
      else {
	Driver inputDriver = null;
	inputDriver = (Driver) Class.forName(inputDriverName).newInstance();
	Properties info = null;
	if (inputInfo != null)
	  info = new Properties(inputInfo);
	else
          info = new Properties(System.getProperties());
	
	if (inputUser!=null) info.setProperty("user", inputUser);
	if (inputPassword!=null) info.setProperty("password", inputPassword);
	inputConnection = inputDriver.connect(inputURL, info);
	
	// Shared mode: output statements use the same connection as input.
	outputConnection = inputConnection;
      }
    }

    /**
     * Maps one column to the value for a parameter type; the numeric and boolean getters return 0
     * or false for SQL NULL, so primitive parameters never receive null.
     */
    private Object getByType(ResultSet rs, int columnPos, Class type)
      throws SQLException
    {
      Object outParam = null;
      // Each test accepts the primitive and its wrapper, because getParameterTypes reports classes
      // such as int.class while invoke needs boxed values; a char is read as an integer code and
      // narrowed, so 65 becomes 'A'.
      if ( (type==byte.class) || (type==Byte.class) )
	outParam = new Byte(rs.getByte(columnPos));
      
      else if ( (type==short.class) || (type==Short.class) )
	outParam = new Short(rs.getShort(columnPos));
      
      else if ( (type==int.class) || (type==Integer.class) )
	outParam = new Integer(rs.getInt(columnPos));
      
      else if ( (type==long.class) || (type==Long.class) )
	outParam = new Long(rs.getLong(columnPos));
      
      else if ( (type==float.class) || (type==Float.class) )
	outParam = new Float(rs.getFloat(columnPos));
      
      else if ( (type==double.class) || (type==Double.class) )
	outParam = new Double(rs.getDouble(columnPos));
      
      else if ( (type==boolean.class) || (type==Boolean.class) )
	outParam = new Boolean(rs.getBoolean(columnPos));
      
      else if ( (type==char.class) || (type==Character.class) )
	outParam = new Character((char) rs.getInt(columnPos));
      else {
	// Array-typed parameters read an SQL ARRAY whose getArray returns the Java array the driver
	// builds, and a NULL column yields null; all other types come from getObject as the driver
	// maps them.
	if (type.isArray()) {
	  java.sql.Array array = rs.getArray(columnPos);
	  outParam = array == null ? null : array.getArray();
	}
	else
	  outParam = rs.getObject(columnPos);
      }
      return outParam;
    }

  /**
   * Binds a method result to parameters 1 to resCols and adds one batch entry: null sets every
   * parameter to NULL, a multi-parameter statement takes the first resCols elements of an array
   * result, and a one-parameter statement takes the result itself. Example: resCols 2 and a result
   * double[]{1.5, 2.0, 3.0} binds 1.5 and 2.0 and drops 3.0.
   */
  private void setOutputQueryParameters(PreparedStatement outputStatement,
    int resCols, Object result) throws SQLException
  {
    if (result == null)
      for (int c=1; c<=resCols; c++)
	outputStatement.setNull(c, Types.NULL);
    else if (resCols > 1)
    {
      if (result.getClass().isArray())
      {
	if (Array.getLength(result) < resCols)
	  throw new ForwardsJDBCException("Array returned by method has fewer " +
	    "elements than the number of parameters in output statement (" +
	    Array.getLength(result) + "<" + resCols + ")");
	for (int c=0; c<resCols; c++)
	  outputStatement.setObject(c+1, Array.get(result, c));
      }
      else
	throw new ForwardsJDBCException("Output query has multiple " +
	  "parameters but method did not return an array");
    }
    else if (resCols == 1)
      outputStatement.setObject(1, result);

    // Reached in every case that does not throw, including resCols 0 where nothing is bound; an
    // exception above leaves the batch without a new entry.
    outputStatement.addBatch();
  }
  
}
