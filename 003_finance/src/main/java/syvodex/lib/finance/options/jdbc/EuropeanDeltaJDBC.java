package syvodex.lib.finance.options.jdbc;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.Vector;

import syvodex.lib.finance.options.EuropeanDelta;

/**
 * JDBC wrapper class for the EuropeanDelta class.
 * @see EuropeanDelta
 */
public class EuropeanDeltaJDBC {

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
	private Method[] sortedMethods = null;
  
        
/**
 * This constructor is useful for when all the JDBC activity is going to occur
 * on the same connection. It instantiates a single Connection and assigns it
 * to an object. Any operations on the input database using the EuropeanDelta
 * will be carried out on this connection.
 * @param driver The name of the driver class.
 * @param url The JDBC url.
 * @param user The user name.
 * @param password The user password.
 * @param info The properties list.
 * @exception SQLException After a database error.
 * @exception EuropeanDeltaJDBCException After an error.
 */
public EuropeanDeltaJDBC(String driver, String url, String user, String password, Properties info)
  throws java.sql.SQLException, EuropeanDeltaJDBCException
{
  try
  {
        separateConnections = false;
        inputDriverName = driver;
        inputURL = url;
        inputUser = user;
        inputPassword = password;
        inputInfo = info;
        establishConnections();
        instance = new EuropeanDelta();
        sortedMethods = getSortedMethods();
  }
  catch(java.lang.ClassNotFoundException cnfe)
  {
        // The empty catch covers inputConnection still being null, when the failure happened
        // before a connection was made.
        try
        {
            inputConnection.close();
        }
        catch(Exception e)
        {
        }
        throw new EuropeanDeltaJDBCException("Could not find driver. Nested exception is: "+cnfe.toString());
  }
  catch(java.lang.InstantiationException ie)
  {
        try
        {
            inputConnection.close();
        }
        catch(Exception e)
        {
        }
        throw new EuropeanDeltaJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+ie.toString());
  }
  catch(Throwable e)
  {
        try
        {
            inputConnection.close();
        }
        catch(Exception ce)
        {
        }
        throw new EuropeanDeltaJDBCException("Error or exception caught while establishing JDBC connections with the EuropeanDelta class. Nested exception is: "+e.toString());
  }
  // Runs only after construction succeeds, so both fields refer to the one connection.
  outputConnection = inputConnection;
}

/**
 * This constructor is useful for when all the JDBC activity is going to occur
 * on two different connections: one for the select operation and one for the
 * insert/update. It instantiates two different Connections and assigns one
 * to an input database Connection and the other to an output database Connection.
 * The EuropeanDelta methods are invoked with parameters from the
 * input database and write to the output database.
 * @param inputDriver The name of the input driver class.
 * @param inputURL The input JDBC url.
 * @param inputUser The input user name.
 * @param inputPassword The input user password.
 * @param inputInfo The input properties list.
 * @param outputDriver The name of the output driver class.
 * @param outputURL The output JDBC url.
 * @param outputUser The output user name.
 * @param outputPassword The output user password.
 * @param outputInfo The output properties list.
 * @exception SQLException After a database error.
 * @exception EuropeanDeltaJDBCException After an error.
 */
public EuropeanDeltaJDBC(String inputDriver, String inputURL, String inputUser, String inputPassword, java.util.Properties inputInfo, String outputDriver, String outputURL, String outputUser, String outputPassword, java.util.Properties outputInfo)
  throws EuropeanDeltaJDBCException, java.sql.SQLException
{
  try
  {
    separateConnections = true;
    inputDriverName = inputDriver;
    this.inputURL = inputURL;
    this.inputUser = inputUser;
    this.inputPassword = inputPassword;
    this.inputInfo = inputInfo;
    outputDriverName = outputDriver;
    this.outputURL = outputURL;
    this.outputUser = outputUser;
    this.outputPassword = outputPassword;
    this.outputInfo = outputInfo;
    establishConnections();
    instance = new EuropeanDelta();
    sortedMethods = getSortedMethods();
  }
  catch(java.lang.ClassNotFoundException cnfe)
  {
    try
    {
      inputConnection.close();
    }
    catch(Exception e)
    {}
    throw new EuropeanDeltaJDBCException("Could not find driver. Nested exception is: "+cnfe.toString());
  }
  catch(java.lang.InstantiationException ie)
  {
    try
    {
      inputConnection.close();
    }
    catch(Exception e)
    {}
    throw new EuropeanDeltaJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+ie.toString());
  }
  catch(Throwable gee)
  {
    // Both connections are closed here. Either may still be null, depending on how far
    // establishConnections got.
    try
    {
      inputConnection.close();
    }
    catch(Exception e)
    {}
    try
    {
      outputConnection.close();
    }
    catch(Exception e)
    {}
    throw new EuropeanDeltaJDBCException("Error or exception caught while establishing JDBC connections with the EuropeanDelta class. Nested exception is: "+gee.toString());
  }
}

/**
 * Gets the EuropeanDelta instance used by this object.
 * @return An object instance of the EuropeanDelta class.
 */
public EuropeanDelta instance()
{
	return (EuropeanDelta)instance;
}


/**
 * Closes the object's connections and makes its instance null.
 */
public void close()
{
  try
  {
    inputConnection.close();
  }
  catch(Exception ce)
  {}
  try
  {
    outputConnection.close();
  }
  catch(Exception ce)
  {}
  // After close, the instance is null, so later invoke calls on instance methods fail and are
  // reported as EuropeanDeltaJDBCException.
  instance = null;
}


/**
 * Uses a query to specify parameters to a specific method call and returns
 * the result of the method as an object. <br>
 * Notes:
 *   <li>This method may call the method used simply to retrieve the first 
 *   method name referenced in the query, or a variant of it with more or
 *   less parameters - used as a fail-safe.
 *   <li>If at any time the EuropeanDelta method which is called throws an
 *   exception, this method will throw a EuropeanDeltaJDBCException and stop.
 * @param methodName The name of the method to be called.
 * @param query The query to be used to retrieve parameters for the method call.
 * @return An object which is the return value of the method call.
 * @exception SQLException After a database error.
 * @exception EuropeanDeltaJDBCException After an error.
 */
public Object oneSelect(String methodName, String query)
  throws java.sql.SQLException, EuropeanDeltaJDBCException
{
  java.sql.Statement statement = null;
  java.sql.ResultSet results = null;
  try
  {
  Method theOne = null;
  statement = inputConnection.createStatement();
  results = statement.executeQuery(query);
  int columnCount = results.getMetaData().getColumnCount();
  int the_right = -1;

  loop1 :
  for(int i = sortedMethods.length; --i >= 0; )
  {
    if(sortedMethods[i].getName().equals(methodName) == true)
    {
        // Because the walk goes by rising parameter count, every later match is wider still, so
        // nothing after this point can fit.
        if(sortedMethods[i].getParameterTypes().length > columnCount)
      {
        break loop1;
      }
      Class[] pt = sortedMethods[i].getParameterTypes();
      boolean only_one_2D_parm = false;
      for(int j = 0; j < pt.length; j++)
      {
        // Only true two-dimensional arrays count here. A three-dimensional parameter does not set
        // the flag, and it is rejected later when the columns are laid out.
        if(pt[j].isArray() == true && pt[j].getComponentType().isArray() == true && pt[j].getComponentType().getComponentType().isArray() == false)
        {
          if(only_one_2D_parm == false)
          {
            only_one_2D_parm = true;
          }
          else
          {
            // A second two-dimensional parameter makes this overload unusable, so it is skipped and
            // an earlier usable the_right is kept.
            only_one_2D_parm = false;
            continue loop1;
          }
        }
      }
      the_right = i;
      if(only_one_2D_parm == true)
      {
        break loop1;
      }
    }
  }
  // The fallback scans from the widest overload down. It takes the first one whose parameter count
  // is at most columnCount.
  if(the_right < 0)
  {
    for(int i = 0; i < sortedMethods.length; i++)
    {
      if(sortedMethods[i].getName().equals(methodName) == true)
      {
        if(sortedMethods[i].getParameterTypes().length > columnCount)
        {
          continue;
        }
        the_right = i;
        break;
      }
    }
  }
  if(the_right < 0)
  {
    throw new EuropeanDeltaJDBCException("Method "+methodName+" of "+columnCount+" or less than "+columnCount+" parameters could not be found.");
  }
  else
  {
    theOne = sortedMethods[the_right];
    Class[] parameters = theOne.getParameterTypes();
    int pl = parameters.length;
    // Only the first row supplies the scalar parameters. Every row, including this one, adds one
    // element to each array parameter.
    boolean has_rows = results.next();
    if(has_rows == true)
    {
      // Initialization of useful variables.
      int array_param_no = -1; // This is the parameter no. of the two-dimensional array parameter. -1 means there is no such parameter.
      int array_parm_size = -1; // The size of the array parameter is either -1 or correct.
      Class array_base_class = null; // This marks the class of the component elements of the two-dimensional array parameter's component arrays.
      int[] columns_for_parms = new int[pl]; // This array keeps the column number of the first value belonging to a certain parameter of the method.
      ArrayList one_dim_array_parms = new ArrayList();
      int current_col = 0;
      for(int i = 0; i < pl; i++)
      {
        // Column numbers are 1-based, as ResultSet requires.
        columns_for_parms[i] = current_col + 1;
        if(parameters[i].isArray() == true)
        {
          if(parameters[i].getComponentType().isArray() == true)
          {
            if(parameters[i].getComponentType().getComponentType().isArray() == true)
            {
              throw new EuropeanDeltaJDBCException("Parameter no. "+(i + 1)+" is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
            }
            else
            {
              if(array_param_no >= 0)
              {
                throw new EuropeanDeltaJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+(array_param_no + 1)+" and "+(i + 1)+" are both two-dimensional arrays.");
              }
              else
              {
                array_param_no = i;
                // The single two-dimensional parameter takes all the columns left over by the
                // other parameters, one column per inner array. For example, with pl=3,
                // columnCount=6 and the 2D parameter at index 1, the start columns are 1, 2, 6 and
                // the 2D parameter spans columns 2..5, giving array_parm_size 4.
                current_col = current_col + (columnCount - pl);
                array_parm_size = columnCount - pl + 1;
                array_base_class = parameters[i].getComponentType().getComponentType();
              }
            }
          }
          else
          {
            // A one-dimensional array parameter takes a single column. Its elements come from
            // successive rows.
            one_dim_array_parms.add(new Integer(i));
          }
        }
        current_col++;
      }
      int[] one_dim_args_parm_numbers = new int[one_dim_array_parms.size()];
      for(int i = 0; i < one_dim_array_parms.size(); i++)
      {
        one_dim_args_parm_numbers[i] = ((Integer)one_dim_array_parms.get(i)).intValue();
      }
      Object[] args = new Object[pl];
      for(int i = 0; i < one_dim_args_parm_numbers.length; i++)
      {
        args[one_dim_args_parm_numbers[i]] = new ArrayList();
      }
      if(array_param_no >= 0)
      {
        // The two-dimensional parameter is collected as an array of ArrayLists, one list per
        // spanned column. Each list grows by one element per row.
        Object itala_array = Array.newInstance((arrayListClass == null) ? (arrayListClass = loadClass("java.util.ArrayList")) : arrayListClass, array_parm_size);
        for(int i = array_parm_size; --i >= 0; )
        {
          Array.set(itala_array, i, new ArrayList());
        }
        args[array_param_no] = itala_array;
      }
      // Filling the ResultSet values is done according to the Column Number Array.
      for(int i = 0; i < pl; i++)
      {
        int c_i_p = columns_for_parms[i];
        if(parameters[i].isArray() == false)
        {
          args[i] = getByType(results, c_i_p, parameters[i]);
        }
        else
        {
          if(i == array_param_no)
          {
            for(int j = 0; j < array_parm_size; j++)
            {
              ((ArrayList)Array.get(args[i], j)).add(getByType(results, c_i_p + j, array_base_class));
            }
          }
          else
          {
            ((ArrayList)args[i]).add(getByType(results, c_i_p, parameters[i].getComponentType()));
          }
        }
      }
      // Each remaining row adds one more element to every array parameter.
      while(results.next() == true)
      {
        // arp records whether this row's 2D values have already been read. When there is no 2D
        // parameter, it starts as true so the 2D steps are skipped.
        boolean arp = (array_param_no < 0) ? true: false;
        for(int i = 0; i < one_dim_args_parm_numbers.length; i++)
        {
          int ai = one_dim_args_parm_numbers[i];
          int c_i_p = columns_for_parms[ai];
          // The 2D columns are read just before the first one-dimensional parameter that sits
          // after them. This keeps the reads for each row in ascending column order.
          if(arp == false && array_param_no < ai)
          {
            for(int j = 0; j < array_parm_size; j++)
            {
              ((ArrayList)Array.get(args[array_param_no], j)).add(getByType(results, columns_for_parms[array_param_no] + j, array_base_class));
            }
            arp = true;
          }
          ((ArrayList)args[ai]).add(getByType(results, c_i_p, parameters[ai].getComponentType()));
        }
        // Here the 2D parameter comes after every one-dimensional array parameter, or there are
        // none, so its columns are read last.
        if(arp == false)
        {
          int c_i_p = columns_for_parms[array_param_no];
          for(int j = 0; j < array_parm_size; j++)
          {
            ((ArrayList)Array.get(args[array_param_no], j)).add(getByType(results, c_i_p + j, array_base_class));
          }
          arp = true;
        }
      }
      // The row lists are turned into arrays of the declared component type. Array.set unwraps
      // boxed values for primitive component types.
      for(int i = 0; i < one_dim_args_parm_numbers.length; i++)
      {
        int ai = one_dim_args_parm_numbers[i];
        ArrayList al = (ArrayList)args[ai];
        Object itala_array = Array.newInstance(parameters[ai].getComponentType(), al.size());
        for(int j = al.size(); --j >= 0; )
        {
          Array.set(itala_array, j, al.get(j));
        }
        args[ai] = itala_array;
      }
      // Each inner list becomes an array of the base component type, placed into an outer array of
      // the parameter's component type. Inner lengths equal the number of rows.
      if(array_param_no >= 0)
      {
        Object itala_array = Array.newInstance(parameters[array_param_no].getComponentType(), array_parm_size);
        for(int i = 0; i < array_parm_size; i++)
        {
          ArrayList al = (ArrayList)Array.get(args[array_param_no], i);
          Object bento = Array.newInstance(parameters[array_param_no].getComponentType().getComponentType(), al.size());
          for(int j = al.size(); --j >= 0; )
          {
            Array.set(bento, j, al.get(j));
          }
          Array.set(itala_array, i, bento);
        }
        args[array_param_no] = itala_array;
      }
      Object result = null;
      try
      {
        result = theOne.invoke(instance, args);
      }
      catch(Exception stex)
      {
        // A failure inside the invoked method is rethrown with only its text, not as a chained
        // cause.
        throw new EuropeanDeltaJDBCException("Method "+methodName+" threw the following exception: "+stex.toString());
      }
      return result;
    }
    else
    {
      // An empty select is an error here. The method is never called with empty arrays.
      throw new EuropeanDeltaJDBCException("The select statement didn't return any entries.");
    }
  }
	}
	finally
	{
		try
		{
			// The statement and result set are closed even when an exception leaves the method.
			// The empty catches also cover them being null, when creating the statement or running
			// the query failed.
			statement.close();
		}
		catch(Exception ce)
		{}
		try
		{
			results.close();
		}
		catch(Exception ce)
		{}
	}
}


/**
 * Uses a query to specify parameters to a specific method call and inserts the
 * result of the method call into the database using the output query. <br>
 * Notes:
 *   <li>This method may call the method used simply to retrieve the first 
 *   method name referenced in the query, or a variant of it with more or
 *   less parameters - used as a fail-safe.
 *   <li>If at any time the EuropeanDelta method which is called throws an
 *   exception, this method will throw a EuropeanDeltaJDBCException and stop.
 * @param methodName The name of the method to be called.
 * @param query The query to be used to retrieve parameters for the method call.
 * @param outputQuery The query to be used for the insert/update of the result.
 * @exception SQLException After a database error.
 * @exception EuropeanDeltaJDBCException After an error.
 */
public void oneSelect(String methodName, String query, String outputQuery)
  throws java.sql.SQLException, EuropeanDeltaJDBCException
{
  java.sql.Statement statement = null;
  java.sql.ResultSet results = null;
  try
  {
  Method theOne = null;
  statement = inputConnection.createStatement();
  results = statement.executeQuery(query);
  int columnCount = results.getMetaData().getColumnCount();
  int the_right = -1;

  loop1 :
  for(int i = sortedMethods.length; --i >= 0; )
  {
    if(sortedMethods[i].getName().equals(methodName) == true)
    {
        if(sortedMethods[i].getParameterTypes().length > columnCount)
      {
        break loop1;
      }
      Class[] pt = sortedMethods[i].getParameterTypes();
      boolean only_one_2D_parm = false;
      for(int j = 0; j < pt.length; j++)
      {
        if(pt[j].isArray() == true && pt[j].getComponentType().isArray() == true && pt[j].getComponentType().getComponentType().isArray() == false)
        {
          if(only_one_2D_parm == false)
          {
            only_one_2D_parm = true;
          }
          else
          {
            only_one_2D_parm = false;
            continue loop1;
          }
        }
      }
      // This selection and column layout match the single-argument oneSelect. Both must change
      // together.
      the_right = i;
      if(only_one_2D_parm == true)
      {
        break loop1;
      }
    }
  }
  if(the_right < 0)
  {
    for(int i = 0; i < sortedMethods.length; i++)
    {
      if(sortedMethods[i].getName().equals(methodName) == true)
      {
        if(sortedMethods[i].getParameterTypes().length > columnCount)
        {
          continue;
        }
        the_right = i;
        break;
      }
    }
  }
  if(the_right < 0)
  {
    throw new EuropeanDeltaJDBCException("Method "+methodName+" of "+columnCount+" or less than "+columnCount+" parameters could not be found.");
  }
  else
  {
    // The output statement runs on outputConnection. In the single-connection constructor that is
    // the same object as inputConnection.
    java.sql.PreparedStatement outst = outputConnection.prepareStatement(outputQuery);
    try
    {
    int outInvert = 0;
    int out_parm_count = 0;
    try
    {
      // The output parameter count is taken from the statement's parameter metadata where the
      // driver reports it. Otherwise it falls back on counting question marks.
      out_parm_count = outst.getParameterMetaData().getParameterCount();
    }
    catch(Exception e)
    {
      // Padding with spaces ensures text tokens surround the delimiters. With delimiters returned
      // as tokens, k question marks then give 2k+1 tokens, and halving gives k. For example, "
      // a?b?c " yields 5 tokens, giving 2.
      out_parm_count = new java.util.StringTokenizer(" "+outputQuery+" ", "?", true).countTokens()/2;
    }
    theOne = sortedMethods[the_right];
    Class[] parameters = theOne.getParameterTypes();
    int pl = parameters.length;
    boolean has_rows = results.next();
    if(has_rows == true)
    {
      // Initialization of useful variables.
      int array_param_no = -1; // This is the parameter no. of the two-dimensional array parameter. -1 means there is no such parameter.
      int array_parm_size = -1; // The size of the array parameter is either -1 or correct.
      Class array_base_class = null; // This marks the class of the component elements of the two-dimensional array parameter's component arrays.
      int[] columns_for_parms = new int[pl]; // This array keeps the column number of the first value belonging to a certain parameter of the method.
      ArrayList one_dim_array_parms = new ArrayList();
      int current_col = 0;
      for(int i = 0; i < pl; i++)
      {
        columns_for_parms[i] = current_col + 1;
        if(parameters[i].isArray() == true)
        {
          if(parameters[i].getComponentType().isArray() == true)
          {
            if(parameters[i].getComponentType().getComponentType().isArray() == true)
            {
              throw new EuropeanDeltaJDBCException("Parameter no. "+(i + 1)+" is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
            }
            else
            {
              if(array_param_no >= 0)
              {
                throw new EuropeanDeltaJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+(array_param_no + 1)+" and "+(i + 1)+" are both two-dimensional arrays.");
              }
              else
              {
                array_param_no = i;
                current_col = current_col + (columnCount - pl);
                array_parm_size = columnCount - pl + 1;
                array_base_class = parameters[i].getComponentType().getComponentType();
              }
            }
          }
          else
          {
            one_dim_array_parms.add(new Integer(i));
          }
        }
        current_col++;
      }
      int[] one_dim_args_parm_numbers = new int[one_dim_array_parms.size()];
      for(int i = 0; i < one_dim_array_parms.size(); i++)
      {
        one_dim_args_parm_numbers[i] = ((Integer)one_dim_array_parms.get(i)).intValue();
      }
      Object[] args = new Object[pl];
      for(int i = 0; i < one_dim_args_parm_numbers.length; i++)
      {
        args[one_dim_args_parm_numbers[i]] = new ArrayList();
      }
      if(array_param_no >= 0)
      {
        Object itala_array = Array.newInstance((arrayListClass == null) ? (arrayListClass = loadClass("java.util.ArrayList")) : arrayListClass, array_parm_size);
        for(int i = array_parm_size; --i >= 0; )
        {
          Array.set(itala_array, i, new ArrayList());
        }
        args[array_param_no] = itala_array;
      }
      // Filling the ResultSet values is done according to the Column Number Array.
      for(int i = 0; i < pl; i++)
      {
        int c_i_p = columns_for_parms[i];
        if(parameters[i].isArray() == false)
        {
          args[i] = getByType(results, c_i_p, parameters[i]);
        }
        else
        {
          if(i == array_param_no)
          {
            for(int j = 0; j < array_parm_size; j++)
            {
              ((ArrayList)Array.get(args[i], j)).add(getByType(results, c_i_p + j, array_base_class));
            }
          }
          else
          {
            ((ArrayList)args[i]).add(getByType(results, c_i_p, parameters[i].getComponentType()));
          }
        }
      }
      // Each remaining row adds one more element to every array parameter.
      while(results.next() == true)
      {
        boolean arp = (array_param_no < 0) ? true: false;
        for(int i = 0; i < one_dim_args_parm_numbers.length; i++)
        {
          int ai = one_dim_args_parm_numbers[i];
          int c_i_p = columns_for_parms[ai];
          if(arp == false && array_param_no < ai)
          {
            for(int j = 0; j < array_parm_size; j++)
            {
              ((ArrayList)Array.get(args[array_param_no], j)).add(getByType(results, columns_for_parms[array_param_no] + j, array_base_class));
            }
            arp = true;
          }
          ((ArrayList)args[ai]).add(getByType(results, c_i_p, parameters[ai].getComponentType()));
        }
        if(arp == false)
        {
          int c_i_p = columns_for_parms[array_param_no];
          for(int j = 0; j < array_parm_size; j++)
          {
            ((ArrayList)Array.get(args[array_param_no], j)).add(getByType(results, c_i_p + j, array_base_class));
          }
          arp = true;
        }
      }
      for(int i = 0; i < one_dim_args_parm_numbers.length; i++)
      {
        int ai = one_dim_args_parm_numbers[i];
        ArrayList al = (ArrayList)args[ai];
        Object itala_array = Array.newInstance(parameters[ai].getComponentType(), al.size());
        for(int j = al.size(); --j >= 0; )
        {
          Array.set(itala_array, j, al.get(j));
        }
        args[ai] = itala_array;
      }
      if(array_param_no >= 0)
      {
        Object itala_array = Array.newInstance(parameters[array_param_no].getComponentType(), array_parm_size);
        for(int i = 0; i < array_parm_size; i++)
        {
          ArrayList al = (ArrayList)Array.get(args[array_param_no], i);
          Object bento = Array.newInstance(parameters[array_param_no].getComponentType().getComponentType(), al.size());
          for(int j = al.size(); --j >= 0; )
          {
            Array.set(bento, j, al.get(j));
          }
          Array.set(itala_array, i, bento);
        }
        args[array_param_no] = itala_array;
      }
      Object result = null;
      try
      {
        result = theOne.invoke(instance, args);
      }
      catch(Exception stex)
      {
        throw new EuropeanDeltaJDBCException("Method "+methodName+" threw the following exception: "+stex.toString());
      }
      // The single result becomes one batch entry, which is sent by executeBatch.
      setOutputQueryParameters(outst, out_parm_count, result);
      outst.executeBatch();
    }
    else
    {
      throw new EuropeanDeltaJDBCException("The select statement didn't return any entries.");
    }  
    }
    finally
    {
    // The output statement is closed on every path. The outer finally block closes the
    // input statement and result set.
    outst.close();
    }
  }
	}
	finally
	{
		try
		{
			statement.close();
		}
		catch(Exception ce)
		{}
		try
		{
			results.close();
		}
		catch(Exception ce)
		{}
	}
}



/**
 * Uses a query to specify parameters to a specific method call. The method is
 * called for each row returned, and the result of each method invocation is
 * added to the second query as a row in a batch for later update/insertion into
 * the database. Notes:
 *   <li>This method may call the method used simply to retrieve the first 
 *   method name referenced in the query, or a variant of it with more or
 *   less parameters - used as a fail-safe.
 *   <li>If at any time the EuropeanDelta method which is called throws an
 *   exception, this method will throw a EuropeanDeltaJDBCException and stop.
 * @param methodName The name of the method to be called.
 * @param query The query which will be used to retrieve parameters.
 * @param outputQuery The query which will be used to store the results.
 * @exception SQLException After a database error.
 * @exception EuropeanDeltaJDBCException After an error.
 */
public void call(String methodName, String query, String outputQuery)
  throws java.sql.SQLException, EuropeanDeltaJDBCException
{
  java.sql.ResultSet results = null;
  java.sql.Statement statement = inputConnection.createStatement();
  java.sql.PreparedStatement outst = null;
  try
  {
  results = statement.executeQuery(query);
  int columnCount = results.getMetaData().getColumnCount();
  int the_right = -1;
  // Scanning from index 0 picks the widest overload whose parameter count is at most columnCount.
  // Its parameters take the first pl columns, and any extra columns are ignored.
  for(int i = 0; i < sortedMethods.length; i++)
  {
    if(sortedMethods[i].getName().equals(methodName) == true)
    {
			if(sortedMethods[i].getParameterTypes().length > columnCount)
			{
				continue;
			}
      the_right = i;
      break;
    }
  }
  if(the_right == -1)
  {
    throw new EuropeanDeltaJDBCException("Method "+methodName+" of "+columnCount+" or less than "+columnCount+" parameters could not be found.");
  }
  else
  {
    outst = outputConnection.prepareStatement(outputQuery);
    int outInvert = 1;
    int out_parm_count = 0;
    try
    {
      out_parm_count = outst.getParameterMetaData().getParameterCount();
    }
    catch(Exception e)
    {
      out_parm_count = new java.util.StringTokenizer(" "+outputQuery+" ", "?", true).countTokens()/2;
    }
    Method theOne = sortedMethods[the_right];
    Class[] parameters = theOne.getParameterTypes();
    int pl = parameters.length;
    Object[] args;
    // The method is invoked once per row. Each result adds one batch entry, and all entries are
    // sent together after the last row.
    while(results.next() == true)
    {
      args = new Object[pl];
      for(int j=0;j<pl;j++)
      {
        args[j] = getByType(results, j+1, parameters[j]);
      }
      Object result = null;      
      try
      {
        result = theOne.invoke(instance,args);
      }
      catch(Exception ie)
      {
        // The first failing row aborts the call. Nothing in the batch has been executed at that
        // point.
        throw new EuropeanDeltaJDBCException("Method "+methodName+" failed while invoking row "+results.getRow()+". Nested exception is "+ie.toString());
      }
      setOutputQueryParameters(outst, out_parm_count, result);
    }
    statement.close();
		outst.executeBatch();
		outst.close();
  }
  }
  finally
  {
    try
    {
      statement.close();
    }
    catch(Exception ce)
    {}
    try
    {
      outst.close();
    }
    catch(Exception ce)
    {}
  }
}


/**
 * Uses a query to specify parameters to a specific method call. Besides that,
 * some columns of the output are simply added "as is" to the output. The
 * method is called for each row returned, and the result of each method
 * invocation is added to the second query as a row in a batch for later
 * update/insertion into the database. Notes:
 *   <li>This method may call the method used simply to retrieve the first 
 *   method name referenced in the query, or a variant of it with more or
 *   less parameters - used as a fail-safe.
 *   <li>If at any time the EuropeanDelta method which is called throws an
 *   exception, this method will throw a EuropeanDeltaJDBCException and stop.
 * @param methodName The name of the method to be called.
 * @param query The query which will be used to retrieve parameters.
 * @param outputQuery The query which will be used to store the results.
 * @param skipColumns A 2D integer array containing pairs of integers. In
 *   each pair the first value is the column of the ouput query that will take
 *   its value from, while the second is the column number of the input query
 *   from which the former will take this value.
 * @exception SQLException After a database error.
 * @exception EuropeanDeltaJDBCException After an error.
 */
public void call(String methodName, String query, String outputQuery, int[][] skipColumns)
  throws java.sql.SQLException, EuropeanDeltaJDBCException
{
  // A null skipColumns means every column feeds the method, the same as the three-argument call.
  if(skipColumns == null)
  {
    call(methodName, query, outputQuery);
    return;
  }
  java.sql.ResultSet results = null;
  java.sql.Statement statement = inputConnection.createStatement();
  java.sql.PreparedStatement outst = null;
  try
  {
  results = statement.executeQuery(query);
  int columnCount = results.getMetaData().getColumnCount();
  Vector the_ones = new Vector();
  for(int z = 0; z < columnCount; z++)
  {
    the_ones.add(new Integer(z));
  }
  for(int y = 0; y < skipColumns.length; y++)
  {
    // Input columns named as copy sources are removed by value, using Integer, not by position.
    // The remaining columns feed the method in ascending order. For example, with 4 columns and
    // skipColumns {{1,2}}, the method reads columns 1, 3 and 4.
    the_ones.remove(new Integer(skipColumns[y][1]-1));
  }
  int cnt = the_ones.size();
  int[] index_of_ones = new int[cnt];
  for(int z = 0; z < cnt; z++)
  {
    index_of_ones[z] = ((Integer)the_ones.get(z)).intValue();
  }
  int the_right = -1;
  for(int i = 0; i < sortedMethods.length; i++)
  {
    if(sortedMethods[i].getName().equals(methodName) == true)
    {
			// The overload must fit in the columns that remain after the copy sources are removed,
			// not in the full columnCount.
			if(sortedMethods[i].getParameterTypes().length > index_of_ones.length)
			{
				continue;
			}
      the_right = i;
      break;
    }
  }
  if(the_right == -1)
  {
    throw new EuropeanDeltaJDBCException("Method "+methodName+" of "+columnCount+" or less than "+columnCount+" parameters could not be found.");
  }
  else
  {
    outst = outputConnection.prepareStatement(outputQuery);
    int outInvert = 1;
    int out_parm_count = 0;
    try
    {
      out_parm_count = outst.getParameterMetaData().getParameterCount();
    }
    catch(Exception e)
    {
      out_parm_count = new java.util.StringTokenizer(" "+outputQuery+" ", "?", true).countTokens()/2;
    }
    Vector outs_to_use = new Vector();
    for(int z = 0; z < out_parm_count; z++)
    {
      outs_to_use.add(new Integer(z));
    }
    for(int y = 0; y < skipColumns.length; y++)
    {
      // Output parameters that receive copied values are removed in the same way. Method results
      // fill the remaining output parameters in ascending order.
      outs_to_use.remove(new Integer(skipColumns[y][0]-1));
    }
    int outs_cnt = outs_to_use.size();
    int[] outs_index_of_ones = new int[outs_cnt];
    for(int z = 0; z < outs_cnt; z++)
    {
      outs_index_of_ones[z] = ((Integer)outs_to_use.get(z)).intValue();
    }
    Method theOne = sortedMethods[the_right];
    Class[] parameters = theOne.getParameterTypes();
    int pl = parameters.length;
    Object[] args;
    while(results.next() == true)
    {
      args = new Object[pl];
      for(int j=0;j<pl;j++)
      {
        args[j] = getByType(results, index_of_ones[j]+1, parameters[j]);
      }
      Object result = null;      
      try
      {
        result = theOne.invoke(instance, args);
      }
      catch(Exception ie)
      {
        throw new EuropeanDeltaJDBCException("Method "+methodName+" failed while invoking row "+results.getRow()+". Nested exception is "+ie.toString());
      }
			if(result == null)
			{
				// A null result sets every non-copied output parameter to SQL NULL, passing type
				// code 0.
				for(int i=0;i<outs_cnt;i++)
				{
					outst.setNull(outs_index_of_ones[i]+1, java.sql.Types.NULL);
				}
			}
      else
      {
        // outs_index_of_ones.length != out_parm_count.
        if(outs_cnt > 1)
        {
          if(result.getClass().isArray() == false)
          {
            throw new EuropeanDeltaJDBCException("Output query has multiple IN values but method "+methodName+" did not return an array on row "+results.getRow());
          }
          if(java.lang.reflect.Array.getLength(result) < outs_cnt)
          {
            throw new EuropeanDeltaJDBCException("Result of method "+methodName+" incompatible with output query on row "+results.getRow()+" (array length and number of parameters do not match: "+java.lang.reflect.Array.getLength(result)+"<"+outs_cnt+")");
          }
          for(int i=0;i<outs_cnt;i++)
          {
            outst.setObject(outs_index_of_ones[i]+1, java.lang.reflect.Array.get(result, i));
          }
        }
        else if(outs_cnt == 1)
        {
          // With one free output parameter, the whole result is bound to it, even if it is an
          // array.
          outst.setObject(outs_index_of_ones[0]+1, result);
        }
      }
			for(int i=0;i<skipColumns.length;i++)
			{
				// Copied values are bound after the results. skipColumns holds 1-based indexes:
				// [0] names the output parameter and [1] names the input column.
				outst.setObject(skipColumns[i][0], results.getObject(skipColumns[i][1]));
			}
			outst.addBatch();
    }
    statement.close();
    outst.executeBatch();
		outst.close();
  }
  }
  finally
  {
    try
    {
      statement.close();
    }
    catch(Exception ce)
    {}
    try
    {
      outst.close();
    }
    catch(Exception ce)
    {}
  }
}



/**
 * This method calls the EuropeanDelta method $methodName once, using the
 * Java Object array specified by $args as the argument list.
 * The result is inserted into the database using the query specified by
 * $query.
 * @param methodName The name of the method to be called.
 * @param args The arguments of the method call.
 * @param query The query to be used for the insertion to the database.
 * @exception SQLException After a database error.
 * @exception EuropeanDeltaJDBCException After an error.
 */
public void call(String methodName, Object[] args, String query)
  throws java.sql.SQLException, EuropeanDeltaJDBCException
{
  // A null argument list is treated as empty, so only parameterless overloads can match.
  if(args == null)
  {
    args = new Object[0];
  }
  int the_right = -1;
  for(int i = 0; i < sortedMethods.length; i++)
  {
    if(sortedMethods[i].getName().equals(methodName) == true)
    {
			// The widest overload with at most args.length parameters is chosen. Arguments beyond
			// its parameter count are dropped.
			if(sortedMethods[i].getParameterTypes().length > args.length)
			{
				continue;
			}
      the_right = i;
      break;
    }
  }
  if(the_right == -1)
  {
    throw new EuropeanDeltaJDBCException("Method "+methodName+" of "+args.length+" or less than "+args.length+" parameters could not be found.");
  }
  else
  {
    java.sql.PreparedStatement outst = outputConnection.prepareStatement(query);
    try
    {
    int outInvert = 1;
    int out_parm_count = 0;
    try
    {
      out_parm_count = outst.getParameterMetaData().getParameterCount();
    }
    catch(Exception e)
    {
      out_parm_count = new java.util.StringTokenizer(" "+query+" ", "?", true).countTokens()/2;
    }
    Method theOne = sortedMethods[the_right];
    Class[]  parameters = theOne.getParameterTypes();
    Object[] pa_args = null;
		pa_args = new Object[parameters.length];
		for(int j=0;j<parameters.length;j++)
		{
                  pa_args[j] = args[j];
		} 
    Object result = null;
    try
    {
      result = theOne.invoke(instance, pa_args);
    }
    catch(Exception ie)
    {
      throw new EuropeanDeltaJDBCException("Method "+methodName+" failed. Nested exception is "+ie.toString());
    }
    setOutputQueryParameters(outst, out_parm_count, result);
    outst.executeBatch(); 
    }
    finally
    {
    outst.close();
    }
  }
}


/**
 * This method executes the specified EuropeanDelta method on all the parameters
 * returned by the query and returns an object array which is the result of the
 * method invocations.
 * @param methodName The name of the method to be called.
 * @param query The query to be used for choosing the call parameters.
 * @exception SQLException After a database error.
 * @exception EuropeanDeltaJDBCException After an error.
 */
public Object[] call(String methodName, String query)
  throws java.sql.SQLException, EuropeanDeltaJDBCException
{
  java.sql.ResultSet results = null;
  java.sql.Statement statement = inputConnection.createStatement();
  try
  {
  results = statement.executeQuery(query);
  int columnCount = results.getMetaData().getColumnCount();
  int the_right = -1;
  for(int i = 0; i < sortedMethods.length; i++)
  {
    if(sortedMethods[i].getName().equals(methodName) == true)
    {
			if(sortedMethods[i].getParameterTypes().length > columnCount)
			{
				continue;
			}
      the_right = i;
      break;
    }
  }
  if(the_right == -1)
  {
    throw new EuropeanDeltaJDBCException("Method "+methodName+" of "+columnCount+" or less than "+columnCount+" parameters could not be found.");
  }
  else
  {
    // Results keep the row order of the query. A null result stays as a null element.
    java.util.Vector results_vector = new java.util.Vector();
    Method theOne = sortedMethods[the_right];
    Class[] parameters = theOne.getParameterTypes();
    int pl = parameters.length;
    Object[] args;
    while(results.next() == true)
    {
      args = new Object[pl];
      for(int j=0;j<pl;j++)
      {
        args[j] = getByType(results, j+1, parameters[j]);
      }
      Object result = null;      
      try
      {
        result = theOne.invoke(instance,args);
      }
      catch(Exception ie)
      {
        throw new EuropeanDeltaJDBCException("Method "+methodName+" failed while invoking row "+results.getRow()+". Nested exception is "+ie.toString());
      }
			results_vector.addElement(result);
    }
    statement.close();
		// An empty query result gives an empty array, and the method is never invoked.
		return results_vector.toArray();
  }
  }
  finally
  {
    try
    {
      statement.close();
    }
    catch(Exception ce)
    {}
    try
    {
      results.close();
    }
    catch(Exception ce)
    {}
  }
}

////////////////////////////////////
// Private Methods of the Object. //
////////////////////////////////////


private Method[] getSortedMethods()
{
  Method[] methods = instance.getClass().getDeclaredMethods();
  Arrays.sort(methods, new Comparator(){
    public int compare(Object obj1, Object obj2)
    {
      // The sort is descending by parameter count. For example, methods with 1, 3 and 2 parameters
      // end up ordered 3, 2, 1, so index 0 holds the widest overload. Every selection loop depends
      // on this order.
      return -((Method)obj1).getParameterTypes().length + ((Method)obj2).getParameterTypes().length;
    }
  });
  return methods;
}

private void establishConnections()
  throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException, ExceptionInInitializerError, SecurityException
{
  // When separateConnections is true, two drivers are instantiated and connected independently.
  // Otherwise the input connection is reused for output.
  if(separateConnections == true)
  {
    java.sql.Driver inputDriver = null;
		Class inputDriverClass = Class.forName(inputDriverName);
    // The driver is instantiated and asked to connect directly, without going through
    // DriverManager. A missing zero-argument constructor raises InstantiationException.
    inputDriver = (java.sql.Driver)(inputDriverClass.newInstance());
		java.util.Properties toUseProperties = null;
    if(inputInfo != null)
    {
      // The caller's properties become defaults of a new Properties object, so setting user and
      // password below does not modify the caller's object. Without info, system properties serve
      // as defaults.
      toUseProperties = new java.util.Properties(inputInfo);
    }
    else
    {
      toUseProperties = new java.util.Properties(System.getProperties());
    }
    if (inputUser!=null) toUseProperties.setProperty("user", inputUser);
    if (inputPassword!=null) toUseProperties.setProperty("password", inputPassword);
		inputConnection = inputDriver.connect(inputURL, toUseProperties);
		java.sql.Driver outputDriver = null;
    Class outputDriverClass = Class.forName(outputDriverName);
    outputDriver = (java.sql.Driver)outputDriverClass.newInstance();
    if(outputInfo != null)
    {
      toUseProperties = new java.util.Properties(outputInfo);
    }
    else
    {
      toUseProperties = new java.util.Properties(System.getProperties());
    }
    if (outputUser!=null) toUseProperties.setProperty("user", outputUser);
    if (outputPassword!=null) toUseProperties.setProperty("password", outputPassword);
		outputConnection = outputDriver.connect(outputURL, toUseProperties);
  }
  else
  {
    java.sql.Driver inputDriver = null;
		Class inputDriverClass = Class.forName(inputDriverName);
    inputDriver = (java.sql.Driver)(inputDriverClass.newInstance());
    java.util.Properties toUseProperties = null;
    if(inputInfo != null)
    {
      toUseProperties = new java.util.Properties(inputInfo);
    }
    else
    {
      toUseProperties = new java.util.Properties(System.getProperties());
    }
    if (inputUser!=null) toUseProperties.setProperty("user", inputUser);
    if (inputPassword!=null) toUseProperties.setProperty("password", inputPassword);
    inputConnection = inputDriver.connect(inputURL, toUseProperties);
    outputConnection = inputConnection;    
  }
}

private Object getByType(java.sql.ResultSet resultSet, int columnIndex, Class argClass)
  throws SQLException
{
  // Primitive and boxed types map to the matching ResultSet getter. Each value is returned boxed,
  // and Method.invoke unwraps it for primitive parameters.
  if(argClass == byte.class
    || argClass == ((byteClass == null) ? (byteClass = loadClass("java.lang.Byte")) : byteClass))
  {
    return new Byte(resultSet.getByte(columnIndex));
  }
  else
  if(argClass == short.class
    || argClass == ((shortClass == null) ? (shortClass = loadClass("java.lang.Short")) : shortClass))
  {
    return new Short(resultSet.getShort(columnIndex));
  }
  else
  if(argClass == java.lang.Integer.TYPE
    || argClass == ((integerClass == null) ? (integerClass = loadClass("java.lang.Integer")) : integerClass))
  {
    return new Integer(resultSet.getInt(columnIndex));
  }
  else
  if(argClass == java.lang.Long.TYPE
    || argClass == ((longClass == null) ? (longClass = loadClass("java.lang.Long")) : longClass))
  {
    return new Long(resultSet.getLong(columnIndex));
  }
  else
  if(argClass == java.lang.Float.TYPE
    || argClass == ((floatClass == null) ? (floatClass = loadClass("java.lang.Float")) : floatClass))
  {
    return new Float(resultSet.getFloat(columnIndex));
  }
  else
  if(argClass == java.lang.Double.TYPE
    || argClass == ((doubleClass == null) ? (doubleClass = loadClass("java.lang.Double")) : doubleClass))
  {
    return new Double(resultSet.getDouble(columnIndex));
  }
  else
  if(argClass == java.lang.Boolean.TYPE
    || argClass == ((booleanClass == null) ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass))
  {
    return new Boolean(resultSet.getBoolean(columnIndex));
  }
  else
  if(argClass == java.lang.Character.TYPE
    || argClass == ((characterClass == null) ? (characterClass = loadClass("java.lang.Character")) : characterClass))
  {
    // A char parameter is read as an int and boxed as Character.
    return new Character((char)(resultSet.getInt(columnIndex)));
  }
  else
  if(argClass.isArray() == true)
  {
    // An array parameter must come from an SQL ARRAY column. Its contents are whatever the
    // driver's java.sql.Array.getArray returns.
    java.sql.Array a = resultSet.getArray(columnIndex);
    return a == null ? null : a.getArray();
  }
  else
  {
    // Any other type is passed through as returned by getObject.
    return resultSet.getObject(columnIndex);
  }
}


private void setOutputQueryParameters(java.sql.PreparedStatement outst, int out_parm_count, Object result)
  throws SQLException
{
  // For a null result, every output parameter is bound to SQL NULL, passing type code 0.
  if(result == null)
  {
    for(int i = 1; i <= out_parm_count; i++)
    {
      outst.setNull(i, java.sql.Types.NULL);
    }
  }
  else
  {
    // With several output parameters, the result must be an array with at least that many
    // elements. They are bound in order starting at index 1, and extra elements are ignored.
    if(out_parm_count > 1)
    {
      if(result.getClass().isArray() == false)
      {
        throw new EuropeanDeltaJDBCException("Output query has multiple parameters but method did not return an array");
      }
      else
      {
        if(java.lang.reflect.Array.getLength(result) < out_parm_count)
        {
          throw new EuropeanDeltaJDBCException("Array returned by method has fewer elements than the number of parameters in output statement ("+java.lang.reflect.Array.getLength(result)+"<"+out_parm_count+")");
        }
        else
        {
          for(int i = 0; i < out_parm_count; i++)
          {
            outst.setObject(i + 1, java.lang.reflect.Array.get(result, i));
          }
        }
      }
    }
    else
    {
      // With zero output parameters, nothing is bound, but an entry is still added to the batch.
      if(out_parm_count == 1)
      {
        outst.setObject(1, result);
      }
    }
  }
  // Every call adds exactly one batch entry. The callers send it with executeBatch.
  outst.addBatch();
}

/**
 * Class objects are looked up lazily and cached on first use by getByType and oneSelect.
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

static Class loadClass(String className) {
    try {
        return Class.forName(className);
    } catch(ClassNotFoundException e) {
        // A ClassNotFoundException is turned into an unchecked NoClassDefFoundError, so callers
        // need no throws clause.
        throw new NoClassDefFoundError(e.getMessage());
    }
}

}
