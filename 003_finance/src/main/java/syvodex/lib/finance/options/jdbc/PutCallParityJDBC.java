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

import syvodex.lib.finance.options.PutCallParity;

/**
 * This class communicates with an SQL database (via JDBC) in order to use 
 * methods from the {@link syvodex.lib.finance.options.PutCallParity} class.  
 * You must supply the driver name and JDBC URL, username and password for your 
 * database so that this class may connect.  There are methods for performing 
 * JDBC select operations in which the returned result is sent to the method 
 * and various ways of delivering the result from the selected method to a JDBC 
 * database.  A convenience method is provided for calls in which only one set 
 * of parameters is required, so no input query is needed.
 *
 * @see syvodex.lib.finance.options.PutCallParity
 * @see syvodex.lib.finance.options.jdbc
 */

public class PutCallParityJDBC {
  private Connection inputConnection, outputConnection;
  private Object instance = null;      //Initialized if connected
  private boolean separateConnections = false;
  private String inputDriverName, inputURL, inputUser, inputPassword;
  private Properties inputInfo;
  private String outputDriverName, outputURL, outputUser, outputPassword;
  private Properties outputInfo;
  private Method sortedMethods[] = null;

  /**
   * Establish two connections, one to a database that has your input data and one 
   * that will receive your output data.  Note that full Driver and Properties info 
   * has to be passed in order to enable this class to do the connecting.
   *
   * @param inputDriverName The full name of the JDBC driver (i.e. oracle.jdbc.driver.OracleDriver)
   * @param inputURL A general URL indicating the location, protocol type and possibly 
   *        the SID of the input database (i.e. jdbc:oracle:thin:@server:port:SID).
   *        See the documentation for your JDBC driver for more details.
   * @param inputUser The name with which you want to log into the input database
   * @param inputPassword The password you give to log into the input database.
   * @param inputInfo A {@link  java.util.Properties Properties()} object containing extra 
   *        arguments to your JDBC driver.  This argument can be null, in which case the 
   *        system properties are used as defaults.
   * @param outputDriverName The full name of the JDBC driver (i.e. oracle.jdbc.driver.OracleDriver)
   * @param outputURL A general URL indicating the location, protocol type and possibly 
   *        the SID of the output database (i.e. jdbc:oracle:thin:@server:port:SID).
   *        See the documentation for your JDBC driver for more details.
   * @param outputUser The name with which you want to log into the output database
   * @param outputPassword The password you give to log into the output database.
   * @param outputInfo A {@link  java.util.Properties Properties()} object containing extra 
   *        arguments to your JDBC driver.  This argument can be null, in which case the 
   *        system properties are used as defaults.
   * @throws PutCallParityJDBCException One of the drivers could not be found, could not be instantiated 
   *         or some other error occurred while connecting.  The message contains the 
   *         nested exception.
   * @see java.util.Properties
   * @see java.sql.Driver
   * @see java.sql.Connection
   */

  public PutCallParityJDBC(String inputDriverName, String inputURL, String inputUser, String inputPassword, Properties inputInfo, String outputDriverName, String outputURL, String outputUser, String outputPassword, Properties outputInfo) throws PutCallParityJDBCException, SQLException {
    try {
      // Must be set before establishConnections, which picks one or two connections from this
      // flag.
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
      // The method table is built from this instance's class, so it must exist before
      // getSortedMethods runs.
      instance = new PutCallParity();
      sortedMethods = getSortedMethods();
    } catch (ClassNotFoundException cnfe) {
      // Any connection opened before the failure is closed. Close errors are ignored so the driver
      // error is the one reported.
      try {inputConnection.close();} catch (Exception ex) {}
      throw new PutCallParityJDBCException("Could not find driver. Nested exception is: "+cnfe.toString());
    } catch (InstantiationException ie) {
      try {inputConnection.close();} catch (Exception ex) {}
      throw new PutCallParityJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+ie.toString());
    } catch (Throwable t) {
      // Any other failure, including errors from creating the instance, closes both connections
      // and is rewrapped with the cause's text.
      try {inputConnection.close();} catch (Exception ex) {}
      try {outputConnection.close();} catch (Exception ex) {}
      throw new PutCallParityJDBCException("Error or exception caught while establishing JDBC connections with the PutCallParity class. Nested exception is: "+t.toString());
    }
  }

  /**
   * Establish only one connection, used both for reading input data and 
   * writing output data.  Full Driver and Properties info has to be passed in 
   * order to enable this class to do the connecting.
   *
   * @param inputDriverName The full name of the JDBC driver (i.e. oracle.jdbc.driver.OracleDriver)
   * @param inputURL A general URL indicating the location, protocol type and possibly 
   *        the SID of the input database (i.e. jdbc:oracle:thin:@server:port:SID).
   *        See the documentation for your JDBC driver for more details.
   * @param inputUser The name with which you want to log into the input database
   * @param inputPassword The password you give to log into the input database.
   * @param inputInfo A {@link  java.util.Properties Properties()} object containing extra 
   *        arguments to your JDBC driver.  This argument can be null, in which case the 
   *        system properties are used as defaults.
   * @throws PutCallParityJDBCException The driver could not be found, could not be instantiated 
   *         or some other error occurred while connecting.  The message contains the 
   *         nested exception.
   * @see java.util.Properties
   * @see java.sql.Driver
   * @see java.sql.Connection
   */

  public PutCallParityJDBC(String inputDriverName, String inputURL, String inputUser, String inputPassword, Properties inputInfo) throws SQLException, PutCallParityJDBCException { 
    try {
      separateConnections = false;
      this.inputDriverName = inputDriverName;
      this.inputURL = inputURL;
      this.inputUser = inputUser;
      this.inputPassword = inputPassword;
      this.inputInfo = inputInfo;
      establishConnections();
      instance = new PutCallParity();
      sortedMethods = getSortedMethods();
      // Repeats the aliasing already done in establishConnections, so close() and the output
      // methods use the same connection.
      outputConnection = inputConnection;
    } catch (ClassNotFoundException cnfe) {
      try {inputConnection.close();} catch (Exception ex) {}
      throw new PutCallParityJDBCException("Could not find driver. Nested exception is: "+cnfe.toString());
    } catch (InstantiationException ie) {
      try {inputConnection.close();} catch (Exception ex) {}
      throw new PutCallParityJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+ie.toString());
    } catch (Throwable t) {
      try {inputConnection.close();} catch (Exception ex) {}
      throw new PutCallParityJDBCException("Error or exception caught while establishing JDBC connections with the PutCallParity class. Nested exception is: "+t.toString());
    }
  }


  /**
   * This method returns an actual instance of {@link  syvodex.lib.finance.options.PutCallParity PutCallParity}.  
   * This enables access to accessor methods in the {@link  syvodex.lib.finance.options.PutCallParity PutCallParity} 
   * instance.
   *
   */

  public PutCallParity instance() {
    return (PutCallParity)instance;
  }

  /**
   * This method closes the input and output database connections and sets the underlying instance to null.
   *
   */

  public void close() {
    // Each close is attempted independently, so a failure on the first still lets the second run.
    // In single-connection mode, the second close acts on an already closed connection, and any
    // error from it is ignored.
    try {inputConnection.close();} catch (Exception ex) {}
    try {outputConnection.close();} catch (Exception ex) {}
    // Clearing the instance makes instance() return null after close.
    instance = null;
  }

  /**
   * This method runs the input query and passes its rows to the named method, 
   * returning the method's result.  Non-array parameters are read from the first 
   * row; one-dimensional array parameters collect one value per row.  At most one 
   * two-dimensional array parameter is supported; it takes all columns not used by 
   * the other parameters.
   * 
   * @param methodName The name of the method that you wish to use.
   * @param query The SQL select statement run on the input connection.
   * @return The value returned by the named method.
   * @throws PutCallParityJDBCException This will occur if a method of the given name 
   *         and length does not exist, if the method has more than one two-dimensional array 
   *         or an array of three or more dimensions, if the query returns no rows, or if the 
   *         method throws an exception.
   * @throws SQLException Thrown by methods in the {@link java.sql Java SQL Package} 
   *         if problems arose in execution of the query and/or processing the 
   *         metadata or the results.
   *
   */

  public Object oneSelect(String methodName, String query) throws SQLException, PutCallParityJDBCException {
    Statement inputStatement= null;
    ResultSet rs = null;
    try {
    Object returned = null;
    inputStatement = inputConnection.createStatement();
    rs = inputStatement.executeQuery(query);
    int numberParameters = rs.getMetaData().getColumnCount();
    int methodToUse = -1;
    // Scans from the end of the sorted array, so overloads are tried from fewest parameters
    // upward. The first method of this name that has exactly one two-dimensional array parameter
    // is chosen. Once a same-named method needs more parameters than the query has columns, every
    // method further toward the front needs at least as many, so the loop stops there.
    for (int i = sortedMethods.length; --i>=0;) {
      if (sortedMethods[i].getName().equals(methodName)) {
        if (sortedMethods[i].getParameterTypes().length<=numberParameters) {
          Class parameterTypes[] = sortedMethods[i].getParameterTypes();
          boolean hasTwoDim = false;
          for (int k = 0; k < parameterTypes.length; k++)
            if (parameterTypes[k].isArray())
              if (parameterTypes[k].getComponentType().isArray())
                if (!parameterTypes[k].getComponentType().getComponentType().isArray())
                  if (hasTwoDim == false) hasTwoDim = true;
                  else {hasTwoDim = false; break;}
          if (hasTwoDim) {
            methodToUse = i; break;
          }
        } else break;
      }
    }
    // If no overload has a single matrix parameter, fall back to the usual rule: the method with
    // the most parameters that does not exceed the column count.
    if (methodToUse < 0) {
      for (int i = 0; i < sortedMethods.length; i++) {
        if (sortedMethods[i].getName().equals(methodName)) {
          if (sortedMethods[i].getParameterTypes().length<=numberParameters) {
            methodToUse = i; break;
          }
        }
      }
    }
    if (methodToUse>=0) {
      Method iuMethod = sortedMethods[methodToUse];
      Class parameterTypes[] = iuMethod.getParameterTypes();
      int numberArguments = parameterTypes.length;
      if (rs.next()) {
        /* Each parameter is assigned a column of the result set, from left to right.
         * The single two-dimensional array parameter, if any, takes all the columns that
         * the other parameters leave over.  One-dimensional arrays may occur both before
         * and after it.
         */
        int doubleArray = -1, secondDimSize = -1;
        Class secondDimType = null;
        int columnsToUse[] = new int[numberArguments];
        ArrayList oneArrays = new ArrayList();
        // columnsToUse holds the 1-based first result-set column of each parameter. When there is
        // no matrix parameter, parameter i simply reads column i+1, and any extra columns are
        // ignored.
        for (int i = 0, c = 0; i < numberArguments; i++, c++) {
          columnsToUse[i] = c+1;
          if (parameterTypes[i].isArray()) {
            if (!parameterTypes[i].getComponentType().isArray()) {
              oneArrays.add(new Integer(i));
            } else if (parameterTypes[i].getComponentType().getComponentType().isArray()) {
              throw new PutCallParityJDBCException("Parameter no. "+(i+1)+" is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
            } else if (doubleArray>=0) {
              throw new PutCallParityJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+(doubleArray+1)+" and "+(i+1)+" are both two-dimensional arrays.");
            } else {
              doubleArray = i;
              // The matrix absorbs every surplus column, so the parameters after it shift right.
              // For example, 6 columns and a method (double, double[][], double[]) give 3
              // arguments. Parameter 1 takes column 1, the matrix takes columns 2 to 5
              // (secondDimSize = 6 - 3 + 1 = 4), and the one-dimensional array takes column 6.
              c += numberParameters - numberArguments;
              secondDimSize = numberParameters - numberArguments + 1;
              secondDimType = parameterTypes[i].getComponentType().getComponentType();
            }
          }
        }
        int oneArrayNumbers[] = new int[oneArrays.size()];
        for (int i = 0; i < oneArrays.size(); i++) oneArrayNumbers[i] = ((Integer)oneArrays.get(i)).intValue();
        Object arguments[] = new Object[numberArguments];
        for (int i = 0; i < oneArrayNumbers.length; i++) {
          arguments[oneArrayNumbers[i]] = new ArrayList();
        }
        if (doubleArray>=0) {
          // The matrix is first built as an ArrayList[] with one list per column, so values can be
          // appended row by row before the final sizes are known.
          Object paramMatrix = Array.newInstance((arrayListClass==null)?arrayListClass=loadClass("java.util.ArrayList"):arrayListClass, secondDimSize);
          for (int i = secondDimSize; --i>=0;) {
            Array.set(paramMatrix, i, new ArrayList());
          }
          arguments[doubleArray] = paramMatrix;
        }
        // The first row supplies every scalar parameter. Scalar parameters are never read from
        // later rows.
        for (int i = 0; i < numberArguments; i++) {
          int rsColumnNumber = columnsToUse[i];
          Class type = parameterTypes[i];
          if (type.isArray()) {
            if (i==doubleArray) {
              for (int k = 0; k < secondDimSize; k++) {
                ((ArrayList)Array.get(arguments[i], k)).add(getByType(rs, rsColumnNumber+k,secondDimType));
              }
            } else
              ((ArrayList)arguments[i]).add(getByType(rs, rsColumnNumber, type.getComponentType()));
          } else {
            arguments[i] = getByType(rs, rsColumnNumber, type);
          }
        }

        // Later rows only extend array parameters. putMatrix ensures each row adds to the matrix
        // exactly once, whether a one-dimensional array follows the matrix or not. When there is
        // no matrix parameter, the flag starts true so the matrix code is skipped.
        while (rs.next()) {
          boolean putMatrix = (doubleArray<0)?true:false;
          for (int k = 0; k < oneArrayNumbers.length; k++) {
            int argNumber = oneArrayNumbers[k];
            int rsColumnNumber = columnsToUse[argNumber];
            if (!putMatrix && doubleArray < argNumber) { // A two-dimension array appears
              // before the array being put
              for (int i = 0; i < secondDimSize; i++) {
                ((ArrayList)Array.get(arguments[doubleArray], i)).add(getByType(rs, columnsToUse[doubleArray]+i, secondDimType));
              }
              putMatrix = true;
            }
            ((ArrayList)arguments[argNumber]).add(getByType(rs, rsColumnNumber, parameterTypes[argNumber].getComponentType()));
          }
          if (!putMatrix) {
            // No one-dimensional array follows the two-dimensional one, so add its row here
            int rsColumnNumber = columnsToUse[doubleArray];
            for (int i = 0; i < secondDimSize; i++) {
              ((ArrayList)Array.get(arguments[doubleArray], i)).add(getByType(rs, rsColumnNumber+i, secondDimType));
            }
            putMatrix = true;
          }
        }
        // Copies each collected list into an array of the declared component type. Array.set
        // unwraps boxed values for primitive component types.
        for (int i = 0; i < oneArrayNumbers.length; i++) {
          int argNumber = oneArrayNumbers[i];
          ArrayList thisThang = (ArrayList) arguments[argNumber];
          Object newArray = Array.newInstance(parameterTypes[argNumber].getComponentType(), thisThang.size());
          for (int k = thisThang.size(); --k>=0;) {
            Array.set(newArray, k, thisThang.get(k));
          }
          arguments[argNumber] = newArray;
        }
        // The matrix is indexed as [column][row]. Entry i holds every value read from the i-th
        // matrix column, one per result-set row. For example, 3 rows over 4 matrix columns give a
        // double[4][3].
        if (doubleArray>=0) {
          Object newMatrix = Array.newInstance(parameterTypes[doubleArray].getComponentType(), secondDimSize);
          for (int i = 0; i < secondDimSize; i++) {
            ArrayList thisThang = (ArrayList) Array.get(arguments[doubleArray], i);
            Object newVector = Array.newInstance(parameterTypes[doubleArray].getComponentType().getComponentType(), thisThang.size());
            for (int k = thisThang.size(); --k>=0;) {
              Array.set(newVector, k, thisThang.get(k));
            }
            Array.set(newMatrix, i, newVector);
          }
          arguments[doubleArray] = newMatrix;
        }
        Object result = null;
        // Any failure of the invoked method, including the exception it throws wrapped by
        // reflection, is reported as PutCallParityJDBCException with the cause's text.
        try {
          return iuMethod.invoke(instance, arguments);
        } catch (Exception e) {
          throw new PutCallParityJDBCException("Method "+methodName+" threw the following exception: "+e.toString());
        }
      } else {
        throw new PutCallParityJDBCException("The select statement didn't return any entries.");
      }
    } else {
      throw new PutCallParityJDBCException("Method "+methodName+" of "+numberParameters+" or less than "+numberParameters+" parameters could not be found.");
    }
 } finally {
      // The statement and result set are closed on every exit path, including thrown exceptions.
      // Close failures are ignored so they cannot hide the original error.
      try {inputStatement.close();} catch (Exception e) {}
      try {rs.close();} catch (Exception e) {}
    }
  }

  /**
   * This method runs the input query and passes its rows to the named method in the 
   * same way as {@link #oneSelect(java.lang.String, java.lang.String) oneSelect(String, String)}, 
   * then binds the method's result to the parameters of the output query and executes it 
   * on the output connection.
   * 
   * @param methodName The name of the method that you wish to use.
   * @param query The SQL select statement run on the input connection.
   * @param outputQuery The SQL statement that receives the result on the output connection.
   * @throws PutCallParityJDBCException This will occur if a method of the given name 
   *         and length does not exist, if the method has more than one two-dimensional array 
   *         or an array of three or more dimensions, if the query returns no rows, if the 
   *         method throws an exception, or if its result does not fit the output query.
   * @throws SQLException Thrown by methods in the {@link java.sql Java SQL Package} 
   *         if problems arose in execution of the queries and processing the 
   *         metadata or the results.
   *
   */

  public void oneSelect(String methodName, String query, String outputQuery) throws SQLException, PutCallParityJDBCException {
    Statement inputStatement= null;
    ResultSet rs = null;
    PreparedStatement outputST = null;
    try {
    Object returned = null;
    inputStatement = inputConnection.createStatement();
    rs = inputStatement.executeQuery(query);
    int numberParameters = rs.getMetaData().getColumnCount();
    int methodToUse = -1;
    // Same overload choice as the two-argument oneSelect: prefer the fewest-parameter method with
    // exactly one matrix parameter, otherwise take the largest one that fits the columns.
    for (int i = sortedMethods.length; --i>=0;) {
      if (sortedMethods[i].getName().equals(methodName)) {
        if (sortedMethods[i].getParameterTypes().length<=numberParameters) {
          Class parameterTypes[] = sortedMethods[i].getParameterTypes();
          boolean hasTwoDim = false;
          for (int k = 0; k < parameterTypes.length; k++)
            if (parameterTypes[k].isArray())
              if (parameterTypes[k].getComponentType().isArray())
                if (!parameterTypes[k].getComponentType().getComponentType().isArray())
                  if (hasTwoDim == false) hasTwoDim = true;
                  else {hasTwoDim = false; break;}
          if (hasTwoDim) {
            methodToUse = i; break;
          }
        } else break;
      }
    }
    if (methodToUse < 0) {
      for (int i = 0; i < sortedMethods.length; i++) {
        if (sortedMethods[i].getName().equals(methodName)) {
          if (sortedMethods[i].getParameterTypes().length<=numberParameters) {
            methodToUse = i; break;
          }
        }
      }
    }
    if (methodToUse>=0) {
      outputST = outputConnection.prepareStatement(outputQuery);
      int outputParameterCount = 0;
      // The parameter count comes from the parameter metadata when the driver provides it. If that
      // call fails, the fallback counts '?' characters instead.
      try{outputParameterCount = outputST.getParameterMetaData().getParameterCount();}
      catch (Exception e) {outputParameterCount = new StringTokenizer(" "+outputQuery+" ", "?", true).countTokens()/2;}
      Method iuMethod = sortedMethods[methodToUse];
      Class parameterTypes[] = iuMethod.getParameterTypes();
      int numberArguments = parameterTypes.length;
      // Row handling below matches the two-argument oneSelect: scalars come from the first row,
      // arrays collect one value per row, and the matrix takes the surplus columns in
      // [column][row] order.
      if (rs.next()) {
        /* Each parameter is assigned a column of the result set, from left to right.
         * The single two-dimensional array parameter, if any, takes all the columns that
         * the other parameters leave over.  One-dimensional arrays may occur both before
         * and after it.
         */
        int doubleArray = -1, secondDimSize = -1;
        Class secondDimType = null;
        int columnsToUse[] = new int[numberArguments];
        ArrayList oneArrays = new ArrayList();
        for (int i = 0, c = 0; i < numberArguments; i++, c++) {
          columnsToUse[i] = c+1;
          if (parameterTypes[i].isArray()) {
            if (!parameterTypes[i].getComponentType().isArray()) {
              oneArrays.add(new Integer(i));
            } else if (parameterTypes[i].getComponentType().getComponentType().isArray()) {
              throw new PutCallParityJDBCException("Parameter no. "+(i+1)+" is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
            } else if (doubleArray>=0) {
              throw new PutCallParityJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+(doubleArray+1)+" and "+(i+1)+" are both two-dimensional arrays.");
            } else {
              doubleArray = i;
              c += numberParameters - numberArguments;
              secondDimSize = numberParameters - numberArguments + 1;
              secondDimType = parameterTypes[i].getComponentType().getComponentType();
            }
          }
        }
        int oneArrayNumbers[] = new int[oneArrays.size()];
        for (int i = 0; i < oneArrays.size(); i++) oneArrayNumbers[i] = ((Integer)oneArrays.get(i)).intValue();
        Object arguments[] = new Object[numberArguments];
        for (int i = 0; i < oneArrayNumbers.length; i++) {
          arguments[oneArrayNumbers[i]] = new ArrayList();
        }
        if (doubleArray>=0) {
          Object paramMatrix = Array.newInstance((arrayListClass==null)?arrayListClass=loadClass("java.util.ArrayList"):arrayListClass, secondDimSize);
          for (int i = secondDimSize; --i>=0;) {
            Array.set(paramMatrix, i, new ArrayList());
          }
          arguments[doubleArray] = paramMatrix;
        }
        for (int i = 0; i < numberArguments; i++) {
          int rsColumnNumber = columnsToUse[i];
          Class type = parameterTypes[i];
          if (type.isArray()) {
            if (i==doubleArray) {
              for (int k = 0; k < secondDimSize; k++) {
                ((ArrayList)Array.get(arguments[i], k)).add(getByType(rs, rsColumnNumber+k,secondDimType));
              }
            } else
              ((ArrayList)arguments[i]).add(getByType(rs, rsColumnNumber, type.getComponentType()));
          } else {
            arguments[i] = getByType(rs, rsColumnNumber, type);
          }
        }

        while (rs.next()) {
          boolean putMatrix = (doubleArray<0)?true:false;
          for (int k = 0; k < oneArrayNumbers.length; k++) {
            int argNumber = oneArrayNumbers[k];
            int rsColumnNumber = columnsToUse[argNumber];
            if (!putMatrix && doubleArray < argNumber) { // A two-dimension array appears
              // before the array being put
              for (int i = 0; i < secondDimSize; i++) {
                ((ArrayList)Array.get(arguments[doubleArray], i)).add(getByType(rs, columnsToUse[doubleArray]+i, secondDimType));
              }
              putMatrix = true;
            }
            ((ArrayList)arguments[argNumber]).add(getByType(rs, rsColumnNumber, parameterTypes[argNumber].getComponentType()));
          }
          if (!putMatrix) {
            // No one-dimensional array follows the two-dimensional one, so add its row here
            int rsColumnNumber = columnsToUse[doubleArray];
            for (int i = 0; i < secondDimSize; i++) {
              ((ArrayList)Array.get(arguments[doubleArray], i)).add(getByType(rs, rsColumnNumber+i, secondDimType));
            }
            putMatrix = true;
          }
        }
        for (int i = 0; i < oneArrayNumbers.length; i++) {
          int argNumber = oneArrayNumbers[i];
          ArrayList thisThang = (ArrayList) arguments[argNumber];
          Object newArray = Array.newInstance(parameterTypes[argNumber].getComponentType(), thisThang.size());
          for (int k = thisThang.size(); --k>=0;) {
            Array.set(newArray, k, thisThang.get(k));
          }
          arguments[argNumber] = newArray;
        }
        if (doubleArray>=0) {
          Object newMatrix = Array.newInstance(parameterTypes[doubleArray].getComponentType(), secondDimSize);
          for (int i = 0; i < secondDimSize; i++) {
            ArrayList thisThang = (ArrayList) Array.get(arguments[doubleArray], i);
            Object newVector = Array.newInstance(parameterTypes[doubleArray].getComponentType().getComponentType(), thisThang.size());
            for (int k = thisThang.size(); --k>=0;) {
              Array.set(newVector, k, thisThang.get(k));
            }
            Array.set(newMatrix, i, newVector);
          }
          arguments[doubleArray] = newMatrix;
        }
        Object result = null;
        try {
          result = iuMethod.invoke(instance, arguments);
        } catch (Exception e) {
          throw new PutCallParityJDBCException("Method "+methodName+" threw the following exception: "+e.toString());
        }
        // The single result becomes one batch entry, so executeBatch runs the output statement
        // once.
        setOutputQueryParameters(outputST, outputParameterCount, result);
        outputST.executeBatch();
        // The output statement is closed here on success, and by the finally block otherwise.
        outputST.close();
      } else {
        throw new PutCallParityJDBCException("The select statement didn't return any entries.");
      }
    } else {
      throw new PutCallParityJDBCException("Method "+methodName+" of "+numberParameters+" or less than "+numberParameters+" parameters could not be found.");
    }
 } finally {
      try {inputStatement.close();} catch (Exception e) {}
      try {rs.close();} catch (Exception e) {}
      try {outputST.close();} catch (Exception e) {}
    }
  }

  /**
   * This method executes the input query and invokes the named method once for each 
   * row of the {@link  java.sql.ResultSet ResultSet}, taking its parameters from the 
   * leading columns.  Each result is bound to the parameters of the output query and 
   * added to a batch, which is executed once all rows have been processed.  The method 
   * used is the first one of the given name whose number of parameters does not exceed 
   * the number of columns, preferring those with more parameters.
   *
   * @param methodName The name of the method that you wish to use.
   * @param query The SQL select statement run on the input connection.
   * @param outputQuery The SQL statement that you wish to use to store results 
   *        in the output database.
   * @throws PutCallParityJDBCException This will occur if a method of the given name 
   *         and length does not exist, if the method throws an exception, or if its 
   *         result does not fit the output query.
   * @throws SQLException Thrown by methods in the {@link java.sql Java SQL Package} 
   *         if problems arose in execution of the queries and processing the 
   *         metadata or the results.
   *
   */

  public void call(String methodName, String query, String outputQuery) throws SQLException, PutCallParityJDBCException {
    Object returned = null;
    Statement inputST = inputConnection.createStatement();
    PreparedStatement outputST = null;
    try {
    ResultSet rs = inputST.executeQuery(query);
    int numberParameters = rs.getMetaData().getColumnCount();
    int methodToUse = -1;
    // Picks the method of this name with the most parameters that does not exceed the column
    // count. Any columns beyond that are not passed to the method.
    for (int i = 0; i < sortedMethods.length; i++) {
      if (sortedMethods[i].getName().equals(methodName)) {
        if (sortedMethods[i].getParameterTypes().length<=numberParameters) {
          methodToUse = i; break;
        }
      }
    }
    if (methodToUse != -1) {
      outputST = outputConnection.prepareStatement(outputQuery);
      int outputParameterCount = 0;
      try{outputParameterCount = outputST.getParameterMetaData().getParameterCount();}
      catch (Exception e) {outputParameterCount = new StringTokenizer(" "+outputQuery+" ", "?", true).countTokens()/2;}
      Method iuMethod = sortedMethods[methodToUse];
      Class parameterTypes[] = iuMethod.getParameterTypes();
      int numberArguments = parameterTypes.length;
      // Each row invokes the method once and adds one batch entry. Nothing is written until every
      // row has succeeded. If any row fails, the exception is thrown before executeBatch, so no
      // row of this batch is executed.
      while (rs.next()) {
        Object methodParms[] = new Object[numberArguments];
        Object result = null;
        for (int i = 0; i < numberArguments; i++) {
          // Parameter i is read from column i+1 and converted according to its declared type.
          methodParms[i] = getByType(rs, i+1, parameterTypes[i]);
        }
        try {
          result = iuMethod.invoke(instance, methodParms);
        } catch (Exception e) {
          throw new PutCallParityJDBCException("Method "+methodName+" failed while invoking row "+rs.getRow()+". Nested exception is "+e.toString());
        }
        setOutputQueryParameters(outputST, outputParameterCount, result);
      }
      inputST.close();
      // With an empty result set, the batch is empty and executeBatch writes nothing.
      outputST.executeBatch();
      outputST.close();
   } else {
      throw new PutCallParityJDBCException("Method "+methodName+" of "+numberParameters+" or less than "+numberParameters+" parameters could not be found.");
    }
    } finally {
      try {inputST.close();} catch (Exception e) {}
      try {outputST.close();} catch (Exception e) {}
    }
  }

  /**
   * This method works like {@link #call(java.lang.String, java.lang.String, java.lang.String) 
   * call(String, String, String)}, but additionally copies columns of the input query 
   * directly into parameters of the output query.  Input columns that are mapped are not 
   * passed to the method, and output parameters that are mapped do not receive the result.
   *
   * @param methodName The name of the method that you wish to use.
   * @param query The SQL select statement run on the input connection.
   * @param outputQuery The SQL statement that you wish to use to store results 
   *        in the output database.
   * @param columnMap Each entry maps an input column to an output parameter: the first 
   *        element is the (1-based) output parameter index and the second the (1-based) 
   *        input column index.  If null, this behaves like 
   *        {@link #call(java.lang.String, java.lang.String, java.lang.String) call(String, String, String)}.
   * @throws PutCallParityJDBCException This will occur if a method of the given name 
   *         and length does not exist, if the method throws an exception, or if its 
   *         result does not fit the output query.
   * @throws SQLException Thrown by methods in the {@link java.sql Java SQL Package} 
   *         if problems arose in execution of the queries and processing the 
   *         metadata or the results.
   *
   */

  public void call(String methodName, String query, String outputQuery, int columnMap[][]) throws SQLException, PutCallParityJDBCException {
    // A null map means there are no direct copies, so this delegates to the three-argument call.
    if (columnMap==null) {
      call(methodName, query, outputQuery);
      return;
    }
    Object returned = null;
    Statement inputST = inputConnection.createStatement();
    PreparedStatement outputST = null;
    try {
    ResultSet rs = inputST.executeQuery(query);
    int numberColumns = rs.getMetaData().getColumnCount();
    Vector columnsToUse = new Vector();
    // 0-based indexes of the input columns still available as method parameters.
    for (int i = 0; i < numberColumns; i++) {
      columnsToUse.add(new Integer(i));
    }
    for (int i = 0; i < columnMap.length; i++) {
      // Vector.remove(Object) removes by equality, so the Integer wrapper makes this drop the
      // column value rather than the element at that position. Map entries that name a nonexistent
      // or already-removed column change nothing.
      columnsToUse.remove(new Integer(columnMap[i][1]-1));
    }
    int finalColumnsToUse[] = new int[columnsToUse.size()];
    for (int i = 0; i < finalColumnsToUse.length; i++) {
      finalColumnsToUse[i] = ((Integer)columnsToUse.get(i)).intValue();
    }
    // Only unmapped columns count when choosing the method, and they are passed to it in their
    // original left-to-right order.
    int numberParameters = finalColumnsToUse.length;
    int methodToUse = -1;
    for (int i = 0; i < sortedMethods.length; i++) {
      if (sortedMethods[i].getName().equals(methodName)) {
        if (sortedMethods[i].getParameterTypes().length<=numberParameters) {
          methodToUse = i; break;
        }
      }
    }
    if (methodToUse != -1) {
      outputST = outputConnection.prepareStatement(outputQuery);
      int numberInsertColumns = 0;
      try{numberInsertColumns = outputST.getParameterMetaData().getParameterCount();}
      catch (Exception e) {numberInsertColumns = new StringTokenizer(" "+outputQuery+" ", "?", true).countTokens()/2;}
      // The same removal for output parameters: the remaining 0-based indexes receive the method
      // result, and mapped ones receive copied input values.
      columnsToUse = new Vector();
      for (int i = 0; i < numberInsertColumns; i++) {
        columnsToUse.add(new Integer(i));
      }
      for (int i = 0; i < columnMap.length; i++) {
        columnsToUse.remove(new Integer(columnMap[i][0]-1));
      }
      int finalInsertColumnsToUse[] = new int[columnsToUse.size()];
      for (int i = 0; i < finalInsertColumnsToUse.length; i++) {
        finalInsertColumnsToUse[i] = ((Integer)columnsToUse.get(i)).intValue();
      }
      Method iuMethod = sortedMethods[methodToUse];
      Class parameterTypes[] = iuMethod.getParameterTypes();
      int numberArguments = parameterTypes.length;
      while (rs.next()) {
        Object methodParms[] = new Object[numberArguments];
        Object result = null;
        for (int i = 0; i < numberArguments; i++) {
          // finalColumnsToUse is 0-based, so 1 is added for JDBC. For example, with 4 columns and
          // column 2 mapped, the method's parameters read columns 1, 3 and 4.
          methodParms[i] = getByType(rs, finalColumnsToUse[i]+1, parameterTypes[i]);
        }
        try {
          result = iuMethod.invoke(instance, methodParms);
        } catch (Exception e) {
          throw new PutCallParityJDBCException("Method "+methodName+" failed while invoking row "+rs.getRow()+". Nested exception is "+e.toString());
        }
        // A null result sets every unmapped output parameter to SQL NULL, using type code 0.
        if (result==null) {
          for (int i = 0; i < finalInsertColumnsToUse.length; i++) {
            outputST.setNull(finalInsertColumnsToUse[i]+1, java.sql.Types.NULL);
          }
        } else if (finalInsertColumnsToUse.length>1) {
          if (result.getClass().isArray()) {
            // Extra array elements beyond the unmapped parameter count are ignored. A shorter
            // array is rejected.
            if (Array.getLength(result)>=finalInsertColumnsToUse.length) {
              for (int i = 0; i < finalInsertColumnsToUse.length; i++) {
                outputST.setObject(finalInsertColumnsToUse[i]+1, Array.get(result, i));
              }
            } else {
              throw new PutCallParityJDBCException("Result of method "+methodName+" incompatible with output query on row "+rs.getRow()+" (array length and number of parameters do not match: "+Array.getLength(result)+"<"+finalInsertColumnsToUse.length+")");
            }
          } else {
            throw new PutCallParityJDBCException("Output query has multiple IN values but method "+methodName+" did not return an array on row "+rs.getRow());
          }
        } else if (finalInsertColumnsToUse.length == 1) { // RETURN or Single IN value
          outputST.setObject(finalInsertColumnsToUse[0]+1, result);
        }
        // Mapped values are bound after the result. The first map element is already a 1-based
        // output index, and the second a 1-based input column.
        for (int i = 0; i < columnMap.length; i++) {
          outputST.setObject(columnMap[i][0], rs.getObject(columnMap[i][1]));
        }
        outputST.addBatch();
      }
      inputST.close();
      outputST.executeBatch();
      outputST.close();
   } else {
      throw new PutCallParityJDBCException("Method "+methodName+" of "+numberColumns+" or less than "+numberColumns+" parameters could not be found.");
    }
    } finally {
      try {inputST.close();} catch (Exception e) {}
      try {outputST.close();} catch (Exception e) {}
    }
  }

  /**
   * This method passes one set of parameters to the named method and binds the 
   * result to the parameters of the output query, which is then executed.  The 
   * method used is the first one of the given name whose number of parameters does 
   * not exceed the number of values given; surplus values are ignored.
   *
   * @param methodName The name of the method that you wish to use.
   * @param parameters An array of {@link java.lang.Object Objects} containing the 
   *        parameters you want to pass to the named method.  May be null if the 
   *        method takes no parameters.
   * @param outputQuery The SQL statement that you wish to use to store results 
   *        in the output database.
   * @throws PutCallParityJDBCException This will occur if a method of the given name 
   *         and length does not exist, if the method throws an exception, or if its 
   *         result does not fit the output query.
   * @throws SQLException Thrown by methods in the {@link java.sql Java SQL Package} 
   *         if problems arose in execution of the query and processing the 
   *         metadata.
   *
   */

  public void call(String methodName, Object parameters[], String outputQuery) throws SQLException, PutCallParityJDBCException {
    Object returned = null;
    // A null parameter array is treated as empty, so only methods with no parameters can match.
    if (parameters == null) parameters = new Object[0];
    int numberParameters = parameters.length;
    int methodToUse = -1;
    for (int i = 0; i < sortedMethods.length; i++) {
      if (sortedMethods[i].getName().equals(methodName)) {
        if (sortedMethods[i].getParameterTypes().length<=numberParameters) {
          methodToUse = i; break;
        }
      }
    }
    if (methodToUse != -1) {
      PreparedStatement outputST = outputConnection.prepareStatement(outputQuery);
      int outputParameterCount = 0;
      try{outputParameterCount = outputST.getParameterMetaData().getParameterCount();}
      catch (Exception e) {outputParameterCount = new StringTokenizer(" "+outputQuery+" ", "?", true).countTokens()/2;}
      Method iuMethod = sortedMethods[methodToUse];
      try {
      Class parameterTypes[] = iuMethod.getParameterTypes();
      Object result = null;
      Object methodParms[] = new Object[parameterTypes.length];
      // Only the first parameterTypes.length values are passed. Surplus values are ignored, and no
      // type conversion is done before invoke.
      for (int i = 0; i < parameterTypes.length; i++) {
        methodParms[i] = parameters[i];
      }
      try {
        result = iuMethod.invoke(instance, methodParms);
      } catch (Exception e) {
        throw new PutCallParityJDBCException("Method "+methodName+" failed. Nested exception is "+e.toString());
      }
      // One result gives one batch entry, so the output statement executes exactly once.
      setOutputQueryParameters(outputST, outputParameterCount, result);
      outputST.executeBatch();
      outputST.close();
      } finally {
        try {outputST.close();} catch (Exception e) {}
      }
  } else {
      throw new PutCallParityJDBCException("Method "+methodName+" of "+numberParameters+" or less than "+numberParameters+" parameters could not be found.");
    }
  }

  /**
   * This method executes the input query and invokes the named method once for each 
   * row of the {@link  java.sql.ResultSet ResultSet}, taking its parameters from the 
   * leading columns.  The results are returned to the caller, one per row.  The method 
   * used is the first one of the given name whose number of parameters does not exceed 
   * the number of columns, preferring those with more parameters.
   *
   * @param methodName The name of the method that you wish to use.
   * @param query The SQL select statement run on the input connection.
   * @return The results of the method, one element per row.
   * @throws PutCallParityJDBCException This will occur if a method of the given name 
   *         and length does not exist or if the method throws an exception.
   * @throws SQLException Thrown by methods in the {@link java.sql Java SQL Package} 
   *         if problems arose in execution of the query and processing the 
   *         metadata or the results.
   *
   */

  public Object[] call(String methodName, String query) throws SQLException, PutCallParityJDBCException {
    Object returned = null;
    Statement inputST = inputConnection.createStatement();
    try {
    ResultSet rs = inputST.executeQuery(query);
    int numberParameters = rs.getMetaData().getColumnCount();
    int methodToUse = -1;
    for (int i = 0; i < sortedMethods.length; i++) {
      if (sortedMethods[i].getName().equals(methodName)) {
        if (sortedMethods[i].getParameterTypes().length<=numberParameters) {
          methodToUse = i; break;
        }
      }
    }
    if (methodToUse != -1) {
      Vector results = new Vector();
      Method iuMethod = sortedMethods[methodToUse];
      Class parameterTypes[] = iuMethod.getParameterTypes();
      int numberArguments = parameterTypes.length;
      // Results are kept in row order. A method returning void or null contributes a null element.
      // With no rows, an empty array is returned.
      while (rs.next()) {
        Object methodParms[] = new Object[numberArguments];
        Object result = null;
        for (int i = 0; i < numberArguments; i++) {
          methodParms[i] = getByType(rs, i+1, parameterTypes[i]);
        }
        try {
          result = iuMethod.invoke(instance, methodParms);
        } catch (Exception e) {
          throw new PutCallParityJDBCException("Method "+methodName+" failed while invoking row "+rs.getRow()+". Nested exception is "+e.toString());
        }
        results.addElement(result);
      }
      // The input statement is closed here after every row succeeds, and by the finally block
      // otherwise.
      inputST.close();
      return results.toArray();
    } else {
      throw new PutCallParityJDBCException("Method "+methodName+" of "+numberParameters+" or less than "+numberParameters+" parameters could not be found.");
    }
    } finally {
      try {inputST.close();} catch (Exception e) {}
    }
  }

  /**
   * Returns the declared methods of the wrapped instance ordered by parameter count, longest
   * first. Every "first match" search below relies on this order: scanning forward picks the
   * overload with the most parameters that still fits the available columns. Overloads with equal
   * counts keep the relative order getDeclaredMethods gives them, because the sort is stable.
   */
  private Method[] getSortedMethods() {
    Method methods[] = instance.getClass().getDeclaredMethods();
    Arrays.sort(methods, new Comparator() {
        public int compare(Object a, Object b) {
          // This sorts in reverse order -- longer parameter lists will appear first
          return -((Method)a).getParameterTypes().length+((Method)b).getParameterTypes().length;
        }
    });
    return methods;
  }

  /**
   * This method creates the input and output connections from the stored driver names, 
   * URLs, users, passwords and properties, and assigns them to inputConnection and 
   * outputConnection.  With a single connection, outputConnection is the input connection.
   *
   */


  private void establishConnections() throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException, ExceptionInInitializerError, SecurityException {
    // With two connections, each driver is instantiated directly and connected without going
    // through DriverManager, so no driver registration is needed.
    if (separateConnections) {
      Driver ird = null;
      ird = (Driver)Class.forName(inputDriverName).newInstance();
      Properties iip;
      // The caller's Properties, or the system properties when null, become defaults of a new
      // object. Setting user and password here therefore leaves the caller's object unchanged.
      if (inputInfo!=null) iip = new Properties(inputInfo);
      else iip = new Properties(System.getProperties());
      if (inputUser!=null) iip.setProperty("user", inputUser);
      if (inputPassword!=null) iip.setProperty("password", inputPassword);
      inputConnection = ird.connect(inputURL, iip);
      Driver ord = null;
      ord = (Driver)Class.forName(outputDriverName).newInstance();
      Properties oip;
      if (outputInfo!=null) oip = new Properties(outputInfo);
      else oip = new Properties(System.getProperties());
      if (outputUser!=null) oip.setProperty("user", outputUser);
      if (outputPassword!=null) oip.setProperty("password", outputPassword);
      outputConnection = ord.connect(outputURL, oip);
    } else { // Only one connection
      Driver ird = null;
      ird = (Driver)Class.forName(inputDriverName).newInstance();
      Properties iip;
      if (inputInfo!=null) iip = new Properties(inputInfo);
      else iip = new Properties(System.getProperties());
      if (inputUser!=null) iip.setProperty("user", inputUser);
      if (inputPassword!=null) iip.setProperty("password", inputPassword);
      inputConnection = ird.connect(inputURL, iip);
      // In single-connection mode both fields refer to the same Connection. Closing one closes the
      // other.
      outputConnection = inputConnection;
    }
  }

  /**
   * Maps a declared parameter type to the matching ResultSet getter. Primitive and wrapper types
   * are handled alike. For primitive getters, SQL NULL arrives as zero or false per JDBC, not as
   * null.
   */
  private Object getByType(ResultSet rs, int number, Class type) throws SQLException {
    if (type == byte.class || type == ((byteClass==null)?byteClass=loadClass("java.lang.Byte"):byteClass)){
      return new Byte(rs.getByte(number));
    } else if (type == short.class || type == ((shortClass==null)?shortClass=loadClass("java.lang.Short"):shortClass)){
      return new Short(rs.getShort(number));
    } else if (type == int.class || type == ((integerClass==null)?integerClass=loadClass("java.lang.Integer"):integerClass)){
      return new Integer(rs.getInt(number));
    } else if (type == long.class || type == ((longClass==null)?longClass=loadClass("java.lang.Long"):longClass)){
      return new Long(rs.getLong(number));
    } else if (type == float.class || type == ((floatClass==null)?floatClass=loadClass("java.lang.Float"):floatClass)){
      return new Float(rs.getFloat(number));
    } else if (type == double.class || type == ((doubleClass==null)?doubleClass=loadClass("java.lang.Double"):doubleClass)){
      return new Double(rs.getDouble(number));
    } else if (type == boolean.class || type == ((booleanClass==null)?booleanClass=loadClass("java.lang.Boolean"):booleanClass)){
      return new Boolean(rs.getBoolean(number));
    } else if (type == char.class || type == ((characterClass==null)?characterClass=loadClass("java.lang.Character"):characterClass)){
      // Character parameters are read with getInt and boxed as Character.
      return new Character((char)rs.getInt(number));
    } else if (type.isArray()) { // A JDBC Array
      // Array-typed parameters read a SQL ARRAY column and pass on the Java array that
      // java.sql.Array.getArray produces.
      java.sql.Array array = rs.getArray(number);
      return array == null ? null : array.getArray();
    } else { // Some other Object
      return rs.getObject(number);
    }
  }

  /**
   * Binds a method result to the output statement and always adds exactly one batch entry. Callers
   * rely on this so that executeBatch writes one row per result.
   */
  private void setOutputQueryParameters(PreparedStatement st, int outputParameterCount, Object result) throws SQLException {
    // A null result, such as from a void method, sets every output parameter to SQL NULL, using
    // type code 0.
    if (result==null) {
      for (int k = 1; k <= outputParameterCount; k++) {
        st.setNull(k, java.sql.Types.NULL);
      }
    } else if (outputParameterCount>1) {
      if (result.getClass().isArray()) {
        // Array elements are bound in order to parameters 1..n, and extra elements are ignored.
        // For example, a result {a, b, c} with 2 parameters binds a and b.
        if (Array.getLength(result)>=outputParameterCount) {
          for (int k = 0; k < outputParameterCount; k++) {
            st.setObject(k+1, Array.get(result, k));
          }
        } else {
          throw new PutCallParityJDBCException("Array returned by method has fewer elements than the number " +
              "of parameters in output statement ("+Array.getLength(result)+"<"+outputParameterCount+")");
        }
      } else {
        throw new PutCallParityJDBCException("Output query has multiple parameters but method did not return an array");
      }
    } else if (outputParameterCount==1) { // RETURN or Single IN value
      st.setObject(1, result);
    }
    st.addBatch();
  }

  /**
   * Wrapper classes are looked up lazily by name on first use and cached in these fields.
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

  /**
   * Resolves a class that must be present. A lookup failure becomes NoClassDefFoundError, so
   * callers need no checked exception handling.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

}
