package syvodex.lib.finance.options.jdbc;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import syvodex.lib.finance.options.ImpliedVolatility;

/**
 * Runs methods of an ImpliedVolatility instance by reflection, taking their arguments from the
 * rows of an input query and, for most entry points, writing each result to the parameters of an
 * output prepared statement that is run as one batch.
 */
public class ImpliedVolatilityJDBC {
  private Connection inputConnection;        // Connection to the input database
  private Connection outputConnection;       // Connection to the output database
  private Object instance = null;            // Instance of exported class
  /**
   * True only when the ten-argument constructor is used; establishConnections reads it to decide
   * whether to open a second connection.
   */
  private boolean separateConnections = false; // Signals to use separate connections
                                             // for input and output queries
  // Connection information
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

  // Methods are sorted by number of parameters (least parameters last),
  // in order to be able to find quickly
  // the right one when the number of columns of the input
  // query indicates that only a subset of the method's parameters
  // need be used if there's a polymorphic method
  private Method sortedMethods[] = null;

  /**
   * Create a new ImpliedVolatilityJDBC object. Creates two new
   * connections - one for the input query and one for the output query.
   * @param inputDriverName name of the class of the JDBC driver used
   *        to access the input database
   * @param inputURL URL of the database used in the JDBC connection
   *        to the input database
   * @param inputUser user used for the connection to the
   *        input database
   * @param inputPassword password used for the connection to the
   *        input database
   * @param inputInfo Properties setting for the connection to the
   *        input database
   * @param outputDriverName name of the class of the JDBC driver used
   *        to access the output database
   * @param outputURL URL of the database used in the JDBC connection
   *        to the output database
   * @param outputUser user used for the connection to the
   *        output database
   * @param outputPassword password used for the connection to the
   *        output database
   * @param outputInfo Properties setting for the connection to the
   *        output database
   * @exception ImpliedVolatilityJDBCException Thrown when there is a problem creating
   *            the JDBC connections
   * @exception SQLException Thrown when there is a problem executing
   *            a query in a connection
   */
  public ImpliedVolatilityJDBC(String inputDriverName, String inputURL, String inputUser, String inputPassword, Properties inputInfo, String outputDriverName, String outputURL, String outputUser, String outputPassword, Properties outputInfo) throws ImpliedVolatilityJDBCException, SQLException {
    try {
      // Set before establishConnections is called, because that method reads it to choose between
      // one and two connections.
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

      // Connections are opened before the instance is created, so a driver failure leaves instance
      // and sortedMethods null.
      establishConnections();

      // Create a new instance of the class
      instance = new ImpliedVolatility();

      // Default sorting of methods
      this.sortedMethods = getSortedMethods();

    } catch (ClassNotFoundException e) {
      // inputConnection may still be null here; the resulting NullPointerException is swallowed so
      // the wrapped driver error is what the caller sees.
      try {inputConnection.close();} catch (Exception doNothing){}
      throw (new ImpliedVolatilityJDBCException("Could not find driver. Nested exception is: "+e.toString()));
    } catch (InstantiationException e) {
      try {inputConnection.close();} catch (Exception doNothing){}
      throw (new ImpliedVolatilityJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e.toString()));
    } catch (Throwable e) {
      // Either connection may be unopened at this point; each close is guarded on its own so that
      // a failure on the first does not skip the second.
      try {inputConnection.close();} catch (Exception doNothing){}
      try {outputConnection.close();} catch (Exception doNothing){}
      throw (new ImpliedVolatilityJDBCException("Error or exception caught while establishing JDBC connections with the ImpliedVolatility class. Nested exception is: "+e.toString()));
    }
  }

  /**
   * Create a new ImpliedVolatilityJDBC object. Creates one new
   * connection with the database.
   * @param driverName name of the class of the JDBC driver used
   * @param URL URL of the database used in the JDBC connection
   * @param user user used for the connection to the database
   * @param password password used for the connection to the database
   * @param info Properties setting for the connection to the database
   * @exception ImpliedVolatilityJDBCException Thrown when there is a problem creating
   *            the JDBC connections
   */
  public ImpliedVolatilityJDBC(String driverName, String URL, String user, String password, Properties info) throws SQLException, ImpliedVolatilityJDBCException {
    try {
      // Makes establishConnections open a single connection and reuse it for output.
      separateConnections = false;

      this.inputDriverName = driverName;
      this.inputURL = URL;
      this.inputUser = user;
      this.inputPassword = password;
      this.inputInfo = info;

      establishConnections();

      // Create a new instance of the class
      instance = new ImpliedVolatility();
      // Default sorting of methods
      this.sortedMethods = getSortedMethods();
    } catch (ClassNotFoundException e) {
      try {inputConnection.close();} catch (Exception doNothing){}
      throw (new ImpliedVolatilityJDBCException("Could not find driver. Nested exception is: "+e.toString()));
    } catch (InstantiationException e) {
      try {inputConnection.close();} catch (Exception doNothing){}
      throw (new ImpliedVolatilityJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e.toString()));
    } catch (Throwable e) {
      // No separate output close is needed because this constructor opens only one connection.
      try {inputConnection.close();} catch (Exception doNothing){}
      throw (new ImpliedVolatilityJDBCException("Error or exception caught while establishing JDBC connections with the ImpliedVolatility class. Nested exception is: "+e.toString()));
    }
    // Runs only when the try block completed; establishConnections has already made the same
    // assignment.
    outputConnection = inputConnection;
  }

  /**
   * Directly gets a reference to the instance of the class
   * imported to the database.
   */
  public ImpliedVolatility instance() {
    // Returns null after close().
    return (ImpliedVolatility)instance;
  }


  /**
   * Closes the Connection objects before exiting
   */
  public void close() {

    try {
      // With a single connection both fields refer to the same object, so the second close acts on
      // an already closed connection; any exception it throws is swallowed.
      inputConnection.close();
    } catch (Exception doNothing) {}

    try {
      outputConnection.close();
    } catch (Exception doNothing) {}

    // Later calls that invoke a non-static method will fail once the instance is cleared.
    instance = null;
  }

  /**
   * Calls a method which should accept as parameters (some or all of)
   * the columns selected by the input query. Returns the resulting
   * Object and throws an exception if something goes wrong or
   * the query returns no entries.<P>
   * One-dimensional array parameters and at most one two-dimensional
   * array parameter are filled from all the rows of the query result.
   * For details on how the arrays are constructed, refer to
   * {@link #oneSelect(String, String, String) oneSelect(String,String,String)}.
   * The method doesn't need to have the same number of parameters as the
   * number of columns of the query result, but it may not have more.<P>
   * If the method has multiple matches, the one with the fewest parameters
   * that has exactly one two-dimensional array parameter is chosen;
   * otherwise the one with the largest number of parameters.
   *
   * @param methodName Name of the method to call
   * @param inputQuery Columns to be used as parameters
   * @return the value returned by the method
   * @exception ImpliedVolatilityJDBCException
   * @exception SQLException
   */
  public Object oneSelect(String methodName, String inputQuery) throws SQLException, ImpliedVolatilityJDBCException {
    Statement inputStatement = null;
    ResultSet inputResultSet = null;
    Object returnValue = null;
    try{
      inputStatement = inputConnection.createStatement();
      inputResultSet = inputStatement.executeQuery(inputQuery);
      // The column count bounds the parameter count of any method that can be chosen.
      int columns = inputResultSet.getMetaData().getColumnCount();

      // Find the right method and parameter types
      Method method = null;
      // Holds an index into sortedMethods; -1 means no candidate yet.
      int methodChoice = -1;
      // Start search for method from back of array (methods sorted by
      // number of parameters, descending)
      Search_Method: for (int i=sortedMethods.length; --i >= 0; ) {
        if (!(sortedMethods[i].getName().equals(methodName))) {
          continue;
        }
        // Every method further back toward the front of the array has at least as many parameters,
        // so none of them can fit the column count either.
        if (sortedMethods[i].getParameterTypes().length > columns) {
          // No need to look any further
          break;
        }
        Class parameterTypes[] = sortedMethods[i].getParameterTypes();

        boolean twoDimensionalArrayFound = false;
        for (int j=0; j<parameterTypes.length; j++) {
          // Matches exactly two dimensions, for example double[][], and not double[][][].
          if (parameterTypes[j].isArray() == true &&
              parameterTypes[j].getComponentType().isArray() == true &&
              parameterTypes[j].getComponentType().getComponentType().isArray() == false) {
            if (twoDimensionalArrayFound == false) {
              twoDimensionalArrayFound = true;
              continue; //j
            } else {
              // Second two-dim array parameter, skip this method
              twoDimensionalArrayFound = false;
              continue Search_Method;
            }
          }
        }
        // Overwritten on each fitting method, so without a single-2D match this ends at the
        // fitting method with the most parameters.
        methodChoice = i;
        // A method with exactly one two-dim array parameter ends the search
        if (twoDimensionalArrayFound == true) {
          break;
        }
      }

      // Second pass from the front, which reaches the fitting method with the most parameters
      // first.
      if (methodChoice < 0) {
        // No suitable method was found.
        // Try again, now allowing true arrays
        Find_Suitable_Method:
        for (int i=0; i<sortedMethods.length; i++) {
          if (!(sortedMethods[i].getName().equals(methodName))) {
            continue;
          }

          if (sortedMethods[i].getParameterTypes().length <= columns) {
            // Yes, this method is a match
            methodChoice = i;
            break Find_Suitable_Method;
          }
        }
      }

      if (methodChoice >= 0) {
        method = sortedMethods[methodChoice];
        Class parameterTypes[] = method.getParameterTypes();
        int parameters = parameterTypes.length;
        // OK, we have the method. Now the arguments...
        // First move to the first row
        if (inputResultSet.next()==true) {
          // First get meta data
          int twoDArrayParameterIndex = -1;  // index of two-dim array parameter
          // Number of columns taken by the two-dimensional parameter: every column not used by
          // another parameter, plus its own.
          int twoDArraySize = -1;            // length of two-dim array parameters
          Class twoDArrayType = null;        // type of those arrays
          // Holds 1-based result set column numbers, ready for the JDBC getters.
          int firstColumn[] = new int[parameters]; // first DB resultSet column for each parameter
          ArrayList numericalParameterIndices = new ArrayList();
          // column advances once per parameter and also skips the extra columns taken by the
          // two-dimensional parameter, so later parameters shift right.
          for (int i=0, column = 0; i<parameters; i++, column++) {
            firstColumn[i] = column+1;
            if (parameterTypes[i].isArray() == true) {
              if (parameterTypes[i].getComponentType().isArray() == true) {
                if (parameterTypes[i].getComponentType().getComponentType().isArray() == false) {
                  // Only ONE 2D array is allowed
                  if (twoDArrayParameterIndex >= 0) {
                    throw new ImpliedVolatilityJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+(twoDArrayParameterIndex+1)+" and "+(i+1)+" are both two-dimensional arrays.");
                  }
                  twoDArrayParameterIndex = i;
                  // The 2D array uses all the columns not taken by the other parameters
                  column = column + (columns - parameters);
                  twoDArraySize = columns-parameters+1;
                  twoDArrayType = parameterTypes[i].getComponentType().getComponentType();
                } else {
                  throw new ImpliedVolatilityJDBCException("Parameter no. "+(i+1)+" is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
                }
              } else {
                // Holds one-dimensional array parameters only; scalar parameters are not listed
                // here.
                numericalParameterIndices.add(new Integer(i));
              }
            }
          } // i for each of the methods's parameters

          int indices[] = new int[numericalParameterIndices.size()];  // indices of one-dim array parameters
          for (int i=0; i<numericalParameterIndices.size(); i++) {
            indices[i] = ((Integer)numericalParameterIndices.get(i)).intValue();
          }

          // OK, now let's retrieve the data...
          Object arguments[] = new Object[parameters];  // arguments for the method
          // ArrayList for the one-dim array parameters (if any)
          for (int i=0; i<indices.length; i++) {
            arguments[indices[i]] = new ArrayList();
          }
          // And the 2D array parameter (if any) is assigned
          // row by row as we read the data.
          if (twoDArrayParameterIndex >= 0) {
            // Each of the twoDArraySize lists collects one column down all the rows, so a column
            // of the query becomes one row of the final matrix.
            Object mat = java.lang.reflect.Array.newInstance(ArrayList.class, twoDArraySize);
            for (int i=twoDArraySize; --i>=0; ) {
              java.lang.reflect.Array.set(mat, i, new ArrayList());
            }
            arguments[twoDArrayParameterIndex] = mat;
          }

          // Now let's read the data for the first row
          for (int i=0; i<parameters; i++) {
            // A scalar parameter takes its value from this first row only; later rows feed array
            // parameters alone.
            int column = firstColumn[i];

            if (parameterTypes[i].isArray() == true) {
              if (i == twoDArrayParameterIndex) {
                // Assign by column
                for (int h=0; h<twoDArraySize; h++ ) {
                  ((ArrayList)java.lang.reflect.Array.get(arguments[i],h)).add(getByType(inputResultSet, column+h, twoDArrayType));
                }
              } else {
                ((ArrayList)arguments[i]).add(getByType(inputResultSet, column, parameterTypes[i].getComponentType()));
              }
            } else {
              // Scalar value
              arguments[i] = getByType(inputResultSet, column, parameterTypes[i]);
            }
          }

          // Iterate through the remaining rows and populate the arrays with
          // the data
          while (inputResultSet.next()==true) {
            // retrieve the one-dim array parameters (if any)
            boolean twoDArrayRowAssigned = ((twoDArrayParameterIndex < 0)?true:false);
            for (int i=0; i<indices.length; i++)  {
              int parameterIndex = indices[i];
              int column = firstColumn[parameterIndex];
              // The 2D array's columns are read before those of the first 1D array to its right,
              // so each row's columns are read in ascending order.
              if (twoDArrayRowAssigned == false &&
                  twoDArrayParameterIndex < parameterIndex) {
                // (assign the 2D array's row first)
                for (int h=0; h<twoDArraySize; h++ ) {
                  ((ArrayList)java.lang.reflect.Array.get(arguments[twoDArrayParameterIndex],h)).add(getByType(inputResultSet, firstColumn[twoDArrayParameterIndex]+h, twoDArrayType));

                }
                twoDArrayRowAssigned = true;
              }
              ((ArrayList)arguments[parameterIndex]).add(getByType(inputResultSet, column, parameterTypes[parameterIndex].getComponentType()));
            }

            // Covers the case where the 2D parameter comes after every 1D parameter, or there are
            // no 1D parameters at all.
            if (twoDArrayRowAssigned == false) {
              // Assign row now
              int column = firstColumn[twoDArrayParameterIndex];
              // assign by column
              for (int h=0; h<twoDArraySize; h++ ) {
                ((ArrayList)java.lang.reflect.Array.get(arguments[twoDArrayParameterIndex],h)).add(getByType(inputResultSet, column+h, twoDArrayType));
              }
              twoDArrayRowAssigned = true;
            }
          }

          // Construct true arrays from the ArrayList
          // for the one-dim array parameters...
          for (int i=0; i<indices.length; i++) {
            int parameterIndex = indices[i];
            // Array.set unwraps each wrapper value when the component type is primitive, for
            // example Double into a double[].
            Object oneDArray = java.lang.reflect.Array.newInstance(parameterTypes[parameterIndex].getComponentType(), ((ArrayList)arguments[parameterIndex]).size());
            for (int h=((ArrayList)arguments[parameterIndex]).size(); --h>=0;) {
              java.lang.reflect.Array.set(oneDArray, h,((ArrayList)arguments[parameterIndex]).get(h));
            }
            arguments[parameterIndex] = oneDArray;
          }

          // And for the 2D array (if any)
          if (twoDArrayParameterIndex >= 0) {
            // The outer array has one entry per spanned column; the length of each inner array is
            // the number of rows read.
            Object twoDArray = java.lang.reflect.Array.newInstance(parameterTypes[twoDArrayParameterIndex].getComponentType(), twoDArraySize);
            for (int i=0; i<twoDArraySize; i++)  {
              ArrayList list = ((ArrayList)java.lang.reflect.Array.get(arguments[twoDArrayParameterIndex],i));
              Object rowArray = java.lang.reflect.Array.newInstance(parameterTypes[twoDArrayParameterIndex].getComponentType().getComponentType(), list.size());
              for (int j=list.size(); --j>=0; ) {
                java.lang.reflect.Array.set(rowArray, j,list.get(j));
              }
              java.lang.reflect.Array.set(twoDArray, i, rowArray);
            }
            arguments[twoDArrayParameterIndex] = twoDArray;
          }

          // Finally, invoke the method
          returnValue = null;
          try {
            // Any failure in the invoked method, including an argument type mismatch, is wrapped
            // with its message in the exception below.
            returnValue = method.invoke(instance,arguments); // Method invocation
          } catch (Exception e) {
            throw (new ImpliedVolatilityJDBCException("Method "+methodName+" threw the following exception: "+e.toString()));
          }
        } else {
          // Resultset has no entry.
          throw new ImpliedVolatilityJDBCException("The select statement didn't return any entries.");
        }
      } else {
        // Also reached when the name exists but every overload has more parameters than the query
        // has columns.
        throw (new ImpliedVolatilityJDBCException("Method "+methodName+" of "+columns+" or less than "+columns+" parameters could not be found."));
      }
    } finally {
      try {
        // Either resource may still be null if createStatement or executeQuery failed; the
        // exception this causes is swallowed.
        inputStatement.close();
      } catch (Exception e) {}
      try {
        inputResultSet.close();
      } catch (Exception e) {}
    }
    return returnValue;
  } // oneSelect()


  /**
   * Calls a method which should accept as parameters (some or all of)
   * the columns selected by the input query and updates the output
   * database with the result of the computation.<P>
   * The method is chosen as in {@link #oneSelect(String, String)}.
   * Scalar parameters take their values from the first row of the
   * query result, one column per parameter in order. A one-dimensional
   * array parameter receives the value of its column on every row.
   * A two-dimensional array parameter spans the columns not taken by
   * the other parameters; each of its rows holds the values of one of
   * those columns across all the rows of the query result.<P>
   * The result is written to the parameters of the output query: with
   * more than one parameter the result must be an array that fills them
   * in order, and a null result sets them all to NULL.
   * @param methodName Name of the method to call
   * @param inputQuery Columns to be used as parameters
   * @param outputQuery Insert query
   * @exception ImpliedVolatilityJDBCException
   * @exception SQLException
   */
  public void oneSelect(String methodName, String inputQuery,
                        String outputQuery) throws SQLException,
                                                   ImpliedVolatilityJDBCException {
    Statement inputStatement = null;
    PreparedStatement outputStatement = null;
    ResultSet inputResultSet = null;
    try{
      inputStatement = inputConnection.createStatement();
      inputResultSet = inputStatement.executeQuery(inputQuery);
      int columns = inputResultSet.getMetaData().getColumnCount();

      // Find the right method and parameter types
      Method method = null;
      int methodChoice = -1;
      // Start search for method from back of array (methods sorted by
      // number of parameters, descending)
      Search_Method: for (int i=sortedMethods.length; --i>=0; ) {
        if (!(sortedMethods[i].getName().equals(methodName))) {
          continue;
        }
        if (sortedMethods[i].getParameterTypes().length > columns) {
          // No need to look any further
          break;
        }
        Class parameterTypes[] = sortedMethods[i].getParameterTypes();

        boolean twoDimensionalArrayFound = false;
        for (int j=0; j<parameterTypes.length; j++) {
          if (parameterTypes[j].isArray() == true &&
              parameterTypes[j].getComponentType().isArray() == true &&
              parameterTypes[j].getComponentType().getComponentType().isArray() == false) {
            if (twoDimensionalArrayFound == false) {
              twoDimensionalArrayFound = true;
              continue; //j
            } else {
              // Second two-dim array parameter, skip this method
              twoDimensionalArrayFound = false;
              continue Search_Method;
            }
          }
        }
        methodChoice = i;
        // A method with exactly one two-dim array parameter ends the search
        if (twoDimensionalArrayFound == true) {
          break;
        }
      }

      if (methodChoice < 0) {
        // No suitable method was found.
        // Try again, now allowing true arrays
Find_Suitable_Method:
        for (int i=0; i<sortedMethods.length; i++) {
          if (!(sortedMethods[i].getName().equals(methodName))) {
            continue;
          }

          if (sortedMethods[i].getParameterTypes().length <= columns) {
            // Yes, this method is a match
            methodChoice = i;
            break Find_Suitable_Method;
          }
        }
      }

      if (methodChoice >= 0) {
        // Prepared only once a method is found; no output statement is created when the lookup
        // fails.
        outputStatement = outputConnection.prepareStatement(outputQuery);
        // First retrieve the number of output parameters
        int updateColumns = 0;
        try {
          // for quick, if the DB supports it
          updateColumns = outputStatement.getParameterMetaData().getParameterCount();
        } catch (Exception e) {
          // Otherwise, parse the output query
          updateColumns = (new StringTokenizer(" "+outputQuery+" ", "?", true)).countTokens()/2;
        }

        method = sortedMethods[methodChoice];
        Class parameterTypes[] = method.getParameterTypes();
        int parameters = parameterTypes.length;

        // OK, we have the method. Now the arguments...
        // First move to the first row
        if (inputResultSet.next()==true) {
          // First get meta data
          int twoDArrayParameterIndex = -1;  // index of two-dim array parameter
          int twoDArraySize = -1;            // length of two-dim array parameters
          Class twoDArrayType = null;        // type of those arrays
          int firstColumn[] = new int[parameters]; // first DB resultSet column for each parameter
          ArrayList numericalParameterIndices = new ArrayList();
          for (int i=0, column = 0; i<parameters; i++, column++) {
            firstColumn[i] = column+1;
            if (parameterTypes[i].isArray() == true) {
              if (parameterTypes[i].getComponentType().isArray() == true) {
                if (parameterTypes[i].getComponentType().getComponentType().isArray() == false) {
                  // Only ONE 2D array is allowed
                  if (twoDArrayParameterIndex >= 0) {
                    throw new ImpliedVolatilityJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+(twoDArrayParameterIndex+1)+" and "+(i+1)+" are both two-dimensional arrays.");
                  }
                  twoDArrayParameterIndex = i;

                  // Same column layout as the two-argument oneSelect: the 2D parameter spans
                  // columns-parameters+1 columns.
                  column = column + (columns - parameters);
                  twoDArraySize = columns-parameters+1;
                  twoDArrayType = parameterTypes[i].getComponentType().getComponentType();
                } else {
                  throw new ImpliedVolatilityJDBCException("Parameter no. "+(i+1)+" is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
                }
              } else {
                numericalParameterIndices.add(new Integer(i));
              }
            }
          } // i for each of the methods's parameters

          int indices[] = new int[numericalParameterIndices.size()];  // indices of one-dim array parameters
          for (int i=0; i<numericalParameterIndices.size(); i++) {
            indices[i] = ((Integer)numericalParameterIndices.get(i)).intValue();
          }

          // OK, now let's retrieve the data...
          Object arguments[] = new Object[parameters];  // arguments for the method
          // ArrayList for the one-dim array parameters (if any)
          for (int i=0; i<indices.length; i++) {
            arguments[indices[i]] = new ArrayList();
          }
          // And the 2D array parameter (if any) is assigned
          // row by row as we read the data.
          if (twoDArrayParameterIndex >= 0) {
            Object mat = java.lang.reflect.Array.newInstance(ArrayList.class, twoDArraySize);
            for (int i=twoDArraySize; --i >= 0; ) {
              java.lang.reflect.Array.set(mat, i, new ArrayList());
            }
            arguments[twoDArrayParameterIndex] = mat;
          }

          // Now let's read the data for the first row
          for (int i=0; i<parameters; i++) {
            int column = firstColumn[i];

            if (parameterTypes[i].isArray() == true) {
              if (i == twoDArrayParameterIndex) {
                // Assign by column
                for (int h=0; h<twoDArraySize; h++ ) {
                  ((ArrayList)java.lang.reflect.Array.get(arguments[i],h)).add(getByType(inputResultSet, column+h, twoDArrayType));
                }
              } else {
                ((ArrayList)arguments[i]).add(getByType(inputResultSet, column, parameterTypes[i].getComponentType()));
              }
            } else {
              // Scalar value
              arguments[i] = getByType(inputResultSet, column, parameterTypes[i]);
            }
          }

          // Iterate through the remaining rows and populate the arrays with
          // the data
          while (inputResultSet.next()==true) {
            // retrieve the one-dim array parameters (if any)
            boolean twoDArrayRowAssigned = ((twoDArrayParameterIndex < 0)?true:false);
            for (int i=0; i<indices.length; i++)  {
              int parameterIndex = indices[i];
              int column = firstColumn[parameterIndex];
              if (twoDArrayRowAssigned == false &&
                  twoDArrayParameterIndex < parameterIndex) {
                // (assign the 2D array's row first)
                for (int h=0; h<twoDArraySize; h++ ) {
                  ((ArrayList)java.lang.reflect.Array.get(arguments[twoDArrayParameterIndex],h)).add(getByType(inputResultSet, firstColumn[twoDArrayParameterIndex]+h, twoDArrayType));

                }
                twoDArrayRowAssigned = true;
              }
              ((ArrayList)arguments[parameterIndex]).add(getByType(inputResultSet, column, parameterTypes[parameterIndex].getComponentType()));
            }

            if (twoDArrayRowAssigned == false) {
              // Assign row now
              int column = firstColumn[twoDArrayParameterIndex];
              // assign by column
              for (int h=0; h<twoDArraySize; h++ ) {
                ((ArrayList)java.lang.reflect.Array.get(arguments[twoDArrayParameterIndex],h)).add(getByType(inputResultSet, column+h, twoDArrayType));
              }
              twoDArrayRowAssigned = true;
            }
          }

          // Construct true arrays from the ArrayList
          // for the one-dim array parameters...
          for (int i=0; i<indices.length; i++) {
            int parameterIndex = indices[i];
            Object oneDArray = java.lang.reflect.Array.newInstance(parameterTypes[parameterIndex].getComponentType(), ((ArrayList)arguments[parameterIndex]).size());
            for (int h=((ArrayList)arguments[parameterIndex]).size(); --h>=0;) {
              java.lang.reflect.Array.set(oneDArray, h,((ArrayList)arguments[parameterIndex]).get(h));
            }
            arguments[parameterIndex] = oneDArray;
          }

          // And for the 2D array (if any)
          if (twoDArrayParameterIndex >= 0) {
            Object twoDArray = java.lang.reflect.Array.newInstance(parameterTypes[twoDArrayParameterIndex].getComponentType(), twoDArraySize);
            for (int i=0; i<twoDArraySize; i++)  {
              ArrayList list = ((ArrayList)java.lang.reflect.Array.get(arguments[twoDArrayParameterIndex],i));
              Object rowArray = java.lang.reflect.Array.newInstance(parameterTypes[twoDArrayParameterIndex].getComponentType().getComponentType(), list.size());
              for (int j=list.size(); --j>=0; ) {
                java.lang.reflect.Array.set(rowArray, j,list.get(j));
              }
              java.lang.reflect.Array.set(twoDArray, i, rowArray);
            }
            arguments[twoDArrayParameterIndex] = twoDArray;
          }
          // Finally, invoke the method
          Object returnValue = null;
          try {
            // Method invocation
            returnValue = method.invoke(instance,arguments);
          } catch (Exception e) {
            throw (new ImpliedVolatilityJDBCException("Method "+methodName+" threw the following exception: "+e.toString()));
          }

          // Now insert the returnValue in the output database
          setOutputQueryParameters(outputStatement, updateColumns, returnValue);
          outputStatement.executeBatch();
          // Not reached when the invocation or parameter setting throws; the finally block closes
          // it then.
          outputStatement.close();
        } else {
          // Resultset has no entry.
          throw new ImpliedVolatilityJDBCException("The select statement didn't return any entries.");
        }
      } else {
        throw (new ImpliedVolatilityJDBCException("Method "+methodName+" of "+columns+" or less than "+columns+" parameters could not be found."));
      }
    } finally {
      try {
        inputStatement.close();
      } catch (Exception e) {}
      try {
        inputResultSet.close();
      } catch (Exception e) {}
      try {
        outputStatement.close();
      } catch (Exception e) {}
    }
  } // oneSelect()

  /**
   * Calls a method in the loaded class with the input query
   * as arguments, updating the output database with the result
   * of the computation.<P>
   * This method iterates through the query result and invokes
   * the method once per row.
   */
  public void call(String methodName, String inputQuery, String outputQuery) throws SQLException, ImpliedVolatilityJDBCException {
    Object returnValue = null;
    Statement inputStatement = inputConnection.createStatement();
    PreparedStatement outputStatement = null;
    try {
    ResultSet inputResultSet = inputStatement.executeQuery(inputQuery);
    int columns = inputResultSet.getMetaData().getColumnCount();

    // Find the right method
    Method method = null;
    int methodChoice = -1;
    // Takes the first match in descending order, so the overload with the most parameters that
    // still fits the column count is chosen.
    for (int i=0; i<sortedMethods.length; i++) {
      if (sortedMethods[i].getName().equals(methodName)) {
        // Found method
        if (sortedMethods[i].getParameterTypes().length <= columns) {
          methodChoice = i;
          break;
        }
      }
    }

    if (methodChoice != -1) {
      // Found the method. Now invoke
      outputStatement = outputConnection.prepareStatement(outputQuery);
      // First retrieve the number of output parameters
      int updateColumns = 1;
      try {
        // for quick, if the DB supports it
        updateColumns = outputStatement.getParameterMetaData().getParameterCount();
      } catch (Exception e) {
        // Otherwise, parse the output query
        updateColumns = (new StringTokenizer(" "+outputQuery+" ", "?", true)).countTokens()/2;
      }

      method = sortedMethods[methodChoice];
      Class parameterTypes[] = method.getParameterTypes();
      int parameters = parameterTypes.length;
      // Iterate through the rows
      while (inputResultSet.next()==true) {
        Object[] arguments = new Object[parameters];
        returnValue = null;
        for (int i=0; i<parameters; i++) {
          // Parameters take columns 1..n in order; any columns beyond the method's parameter count
          // are ignored.
          arguments[i] = getByType(inputResultSet, i+1, parameterTypes[i]);
        }
        // Invoke method
        try {
          returnValue = method.invoke(instance,arguments); // Method invocation
        } catch (Exception e) {
          // getRow gives the 1-based number of the row that failed, where the driver supports it.
          throw (new ImpliedVolatilityJDBCException("Method "+methodName+" failed while invoking row "+inputResultSet.getRow()+". Nested exception is "+e.toString()));
        }
        // Now insert the returnValue into the output db
        setOutputQueryParameters(outputStatement, updateColumns, returnValue);
      }
      // Close input resources
      inputStatement.close();
      // Execute update queries
      outputStatement.executeBatch();
      outputStatement.close();

    } else {
      throw (new ImpliedVolatilityJDBCException("Method "+methodName+" of "+columns+" or less than "+columns+" parameters could not be found."));
    }
    } finally {
      try {
        inputStatement.close();
      } catch (Exception e) {}
      try {
        outputStatement.close();
      } catch (Exception e) {}
    }
  } // call()

  /**
   * Calls a method in the loaded class once per row of the input
   * query, updating the output database with the result of each
   * computation.
   * <P>
   * Each row of the column map holds a pair of 1-based indices: the
   * first is a parameter of the output query, the second a column of
   * the input query whose value is copied to it unchanged. Mapped
   * input columns are not passed to the method; the remaining input
   * columns are its arguments, in order. The remaining parameters of
   * the output query receive the method's result.
   * <P>
   * If the column map is null, {@link #call(String, String, String)}
   * is used instead.
   *
   * @param methodName Name of method to invoke
   * @param inputQuery The input query
   * @param outputQuery The update query
   * @param columnMap An array where each row contains an output query
   *        parameter index and an input query column index
   */
  public void call(String methodName, String inputQuery, String outputQuery, int[][] columnMap) throws SQLException, ImpliedVolatilityJDBCException {
    // A null map means no columns are copied directly, which is the plain per-row call.
    if (columnMap == null) {
      call(methodName, inputQuery, outputQuery);
      return;
    }
    Object returnValue = null;
    Statement inputStatement = inputConnection.createStatement();
    PreparedStatement outputStatement = null;
    try {
    ResultSet inputResultSet = inputStatement.executeQuery(inputQuery);
    int columns = inputResultSet.getMetaData().getColumnCount();

    // Assign the values of the arguments
    Vector inputIndices = new Vector();
    // 0-based indices of all input columns; the mapped ones are removed below.
    for (int i=0; i<columns; i++) {
      inputIndices.add(new Integer(i));
    }
    for (int i=0; i<columnMap.length; i++) {
      // Removes by value, since the argument is an Integer object rather than an int index. A map
      // entry naming a column that is not present, or named twice, removes nothing.
      inputIndices.remove(new Integer(columnMap[i][1]-1));
    }

    // Example: 4 columns with map {{1,1}} leave indices [1,2,3], so the method receives columns 2,
    // 3 and 4.
    int[] indices = new int[inputIndices.size()];
    for (int i=0; i<indices.length; i++) {
      indices[i] = ((Integer)inputIndices.get(i)).intValue();
    }

    // Find the right method
    Method method = null;
    int methodChoice = -1;
    // WARNING: Doesn't support arrays.
    for (int i=0; i<sortedMethods.length; i++) {
      if (sortedMethods[i].getName().equals(methodName)) {
        // Found method
        if (sortedMethods[i].getParameterTypes().length <= indices.length) {
          methodChoice = i;
          break;
        }
      }
    }

    if (methodChoice != -1) {
      // Found the method. Now invoke
      outputStatement = outputConnection.prepareStatement(outputQuery);
      // First retrieve the number of output parameters
      int updateColumns = 1;
      try {
        // for quick, if the DB supports it
        updateColumns = outputStatement.getParameterMetaData().getParameterCount();
      } catch (Exception e) {
        // Otherwise, parse the output query
        updateColumns = (new StringTokenizer(" "+outputQuery+" ", "?", true)).countTokens()/2;
      }

      Vector outputIndices = new Vector();
      for (int i=0; i<updateColumns; i++) {
        outputIndices.add(new Integer(i));
      }
      for (int i=0; i<columnMap.length; i++) {
        // Same removal by value as for the input side, applied to output parameter positions.
        outputIndices.remove(new Integer(columnMap[i][0]-1));
      }

      int[] updateIndices = new int[outputIndices.size()];
      for (int i=0; i<updateIndices.length; i++) {
        updateIndices[i] = ((Integer)outputIndices.get(i)).intValue();
      }

      method = sortedMethods[methodChoice];
      Class parameterTypes[] = method.getParameterTypes();
      int parameters = parameterTypes.length;

      // Iterate through the rows
      while (inputResultSet.next()==true) {
        Object[] arguments = new Object[parameters];
        returnValue = null;
        for (int i=0; i<parameters; i++) {
          // indices holds 0-based column positions, hence the +1 for JDBC.
          arguments[i] = getByType(inputResultSet, indices[i]+1, parameterTypes[i]);
        }
        // Invoke method
        try {
          returnValue = method.invoke(instance,arguments); // Method invocation
        } catch (Exception e) {
          throw (new ImpliedVolatilityJDBCException("Method "+methodName+" failed while invoking row "+inputResultSet.getRow()+". Nested exception is "+e.toString()));
        }
        // Now insert the returnValue into the output database
        if (returnValue == null) {
          // handle null
          for (int i=0; i<updateIndices.length; i++) {
            // Only output parameters not covered by the map are set to NULL; mapped parameters are
            // set below.
            outputStatement.setNull(updateIndices[i]+1, java.sql.Types.NULL);
          }
        } else {
          if (updateIndices.length > 1) {  // Return should be an array
            if (returnValue.getClass().isArray()) {
              // Extra array elements beyond the number of unmapped parameters are ignored.
              if (java.lang.reflect.Array.getLength(returnValue) >= updateIndices.length) {
                for (int i=0; i<updateIndices.length; i++) {
                  outputStatement.setObject(updateIndices[i]+1, java.lang.reflect.Array.get(returnValue, i));
                }
              } else {
                throw new ImpliedVolatilityJDBCException("Result of method "+methodName+" incompatible with output query on row "+inputResultSet.getRow()+" (array length and number of parameters do not match: "+java.lang.reflect.Array.getLength(returnValue)+"<"+updateIndices.length+")");
              }
            } else {
              throw new ImpliedVolatilityJDBCException("Output query has multiple IN values but method "+methodName+" did not return an array on row "+inputResultSet.getRow());
            }
          } else if (updateIndices.length == 1) {
            // Reached with one unmapped parameter; with none, the result is not written.
            outputStatement.setObject(updateIndices[0]+1, returnValue);
          }
        }

        // Copy the mapped input columns to the output query
        for (int i=0; i<columnMap.length; i++) {
          // Both map entries are already 1-based, so they are passed to JDBC unchanged.
          outputStatement.setObject(columnMap[i][0], inputResultSet.getObject(columnMap[i][1]));
        }
        // Add the update to the batch
        outputStatement.addBatch();
      }
      // Close input resources
      inputStatement.close();
      // Execute update queries
      outputStatement.executeBatch();
      outputStatement.close();

    } else {
      throw (new ImpliedVolatilityJDBCException("Method "+methodName+" of "+columns+" or less than "+columns+" parameters could not be found."));
    }
    } finally {
      try {
        inputStatement.close();
      } catch (Exception e) {}
      try {
        outputStatement.close();
      } catch (Exception e) {}
    }

  } // call()


  /**
   * Calls a method in the exported class with the provided
   * list of arguments, updating the output database
   * with the result of the computation.
   */
  public void call(String methodName, Object[] arguments, String outputQuery) throws SQLException, ImpliedVolatilityJDBCException {
    Object returnValue = null;
    // A null argument list is treated as empty, which matches only methods without parameters.
    if (arguments == null) {
      arguments = new Object[0];
    }

    // Find the right method
    Method method = null;
    int methodChoice = -1;
    for (int i=0; i<sortedMethods.length; i++) {
      if (sortedMethods[i].getName().equals(methodName)) {
        // Found method
        if (sortedMethods[i].getParameterTypes().length <= arguments.length) {
          methodChoice = i;
          break;
        }
      }
    }

    if (methodChoice != -1) {
      // Found the method. Now invoke
      PreparedStatement outputStatement = outputConnection.prepareStatement(outputQuery);
      try {
      // First retrieve the number of output parameters
      int updateColumns = 1;
      try {
        // for quick, if the DB supports it
        updateColumns = outputStatement.getParameterMetaData().getParameterCount();
      } catch (Exception e) {
        // Otherwise, parse the output query
        updateColumns = (new StringTokenizer(" "+outputQuery+" ", "?", true)).countTokens()/2;
      }

      method = sortedMethods[methodChoice];
      Class parameterTypes[] = method.getParameterTypes();

      returnValue = null;
      Object newArguments[] = new Object[parameterTypes.length];
      for (int i=0; i < parameterTypes.length; i++) {
        // Copies the leading arguments in order; their types must already match the parameters, as
        // no conversion is done here.
        newArguments[i] = arguments[i];
      }
      // Invoke method
      try {
        returnValue = method.invoke(instance, newArguments); // Method invocation
      } catch (Exception e) {
        throw (new ImpliedVolatilityJDBCException("Method "+methodName+" failed. Nested exception is "+e.toString()));
      }

      // Now insert the returnValue into the output database
      setOutputQueryParameters(outputStatement,updateColumns,returnValue);
      // A single batch entry holding the one result.
      outputStatement.executeBatch();
      outputStatement.close();
      } finally {
        try {
          outputStatement.close();
        } catch (Exception e) {}
      }
    } else {
      throw (new ImpliedVolatilityJDBCException("Method "+methodName+" of "+arguments.length+" or less than "+arguments.length+" parameters could not be found."));
    }
  } // call()


  /**
   * Calls a method in the exported class with the input query
   * as arguments and returns an array with the results Objects.
   */
  public Object[] call(String methodName, String inputQuery) throws SQLException, ImpliedVolatilityJDBCException {
    Object returnValue = null;
    Statement inputStatement = inputConnection.createStatement();
    try {
    ResultSet inputResultSet = inputStatement.executeQuery(inputQuery);
    int columns = inputResultSet.getMetaData().getColumnCount();

    // Find the right method
    Method method = null;
    int methodChoice = -1;

    // Same lookup rule as the three-argument call: the fitting overload with the most parameters.
    for (int i=0; i<sortedMethods.length; i++) {
      if (sortedMethods[i].getName().equals(methodName)) {
        // Found method
        if (sortedMethods[i].getParameterTypes().length <= columns) {
          methodChoice = i;
          break;
        }
      }
    }

    if (methodChoice != -1) {
      // Found the method.
      Vector vector = new Vector();
      method = sortedMethods[methodChoice];
      Class parameterTypes[] = method.getParameterTypes();
      int parameters = parameterTypes.length;
      // Iterate through the rows
      while (inputResultSet.next()==true) {
        Object[] arguments = new Object[parameters];
        returnValue = null;
        for (int i=0; i<parameters; i++) {
          arguments[i] = getByType(inputResultSet, i+1, parameterTypes[i]);
        }
        // Invoke method
        try {
          returnValue = method.invoke(instance,arguments); // Method invocation
        } catch (Exception e) {
          throw (new ImpliedVolatilityJDBCException("Method "+methodName+" failed while invoking row "+inputResultSet.getRow()+". Nested exception is "+e.toString()));
        }
        // Adds the returnValue to the vector
        vector.addElement(returnValue);
      }
      // Close input resources
      inputStatement.close();

      // An input query with no rows gives an empty array, not an exception.
      return vector.toArray();
    } else {
      throw (new ImpliedVolatilityJDBCException("Method "+methodName+" of "+columns+" or less than "+columns+" parameters could not be found."));
    }
    } finally {
      try {
        inputStatement.close();
      } catch (Exception e) {}
    }
  } // call()


  /**
   * @return An array of the declared methods of the exported class, sorted
   *         by the number of their parameters in descending order.
   */
  private Method[] getSortedMethods() {
    // Only methods declared by the class itself are included, whatever their access; inherited
    // methods are not.
    Method methods[] = instance.getClass().getDeclaredMethods();
    java.util.Arrays.sort(
      methods,
      new java.util.Comparator() {
        public int compare(Object arg0, Object arg1) {
          // Returns a positive value when arg1 has more parameters, which puts methods with more
          // parameters first, so the order is descending. Methods with equal counts keep their
          // relative order, since this sort is stable for objects.
          return -((Method)arg0).getParameterTypes().length+((Method)arg1).getParameterTypes().length;
        }
      });

    return methods;
  }

  /**
   * Establishes all Connections
   */
  private void establishConnections() throws ClassNotFoundException,
                                             SQLException,
                                             InstantiationException,
                                             IllegalAccessException,
                                             ExceptionInInitializerError,
                                             SecurityException {
    if (separateConnections == true) {
      Driver d = null;
      java.util.Properties info;

      // Builds the driver directly instead of going through DriverManager, so the driver does not
      // have to be registered.
      d = (Driver)Class.forName(inputDriverName).newInstance();
      if (inputInfo != null) {
        // The given Properties become defaults of a new object, so the user and password set below
        // do not change the caller's object.
        info = new Properties(inputInfo);
      } else {
        // Without caller settings, system properties act as the defaults.
        info = new Properties(System.getProperties());
      }

      if (inputUser!=null) info.setProperty("user", inputUser);
      if (inputPassword!=null) info.setProperty("password", inputPassword);
      // Obtain a connection to the input
      inputConnection = d.connect(inputURL, info);

      d = (Driver)Class.forName(outputDriverName).newInstance();
      if (outputInfo != null) {
        info = new Properties(outputInfo);
      } else {
        info = new Properties(System.getProperties());
      }
      // Obtain a connection to the output
      if (outputUser!=null) info.setProperty("user", outputUser);
      if (outputPassword!=null) info.setProperty("password", outputPassword);
      // connect returns null if the driver does not accept the URL; that is not checked here.
      outputConnection = d.connect(outputURL, info);

    } else {
      Driver d = null;
      java.util.Properties info;

      d = (Driver)Class.forName(inputDriverName).newInstance();

      if (inputInfo != null) {
        info = new Properties(inputInfo);
      } else {
        info = new Properties(System.getProperties());
      }

      if (inputUser!=null) info.setProperty("user", inputUser);
      if (inputPassword!=null) info.setProperty("password", inputPassword);
      inputConnection = d.connect(inputURL, info);
      // With one connection, input and output statements share it.
      outputConnection = inputConnection;

    }
  }

  /**
   * Gets the value in the ResultSet specified by the index, given
   * the class to be used. Primitive types and their wrappers are
   * returned wrapped (<CODE>char</CODE> is read from an integer
   * column value), arrays are read through
   * {@link java.sql.ResultSet#getArray(int) getArray()} and anything
   * else through {@link java.sql.ResultSet#getObject(int) getObject()}.
   */
  private Object getByType(ResultSet rs, int colIndex, Class c) throws java.sql.SQLException {

    // Wrap primitive types and return
    if (c.equals(byte.class) || c.equals(byteClass == null ? (byteClass = classForName("java.lang.Byte")) : byteClass)) {
      // Each wrapper class is looked up once by name and cached in a static field on first use.
      return new Byte(rs.getByte(colIndex));
    } else if (c.equals(short.class) || c.equals(shortClass == null ? (shortClass = classForName("java.lang.Short")) : shortClass)) {
      return new Short(rs.getShort(colIndex));
    } else if (c.equals(int.class) || c.equals(integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass)) {
      return new Integer(rs.getInt(colIndex));
    } else if (c.equals(long.class) || c.equals(longClass == null ? (longClass = classForName("java.lang.Long")) : longClass)) {
      return new Long(rs.getLong(colIndex));
    } else if (c.equals(float.class) || c.equals(floatClass == null ? (floatClass = classForName("java.lang.Float")) : floatClass)) {
      return new Float(rs.getFloat(colIndex));
    } else if (c.equals(double.class) || c.equals(doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass)) {
      return new Double(rs.getDouble(colIndex));
    } else if (c.equals(boolean.class) || c.equals(booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass)) {
      return new Boolean(rs.getBoolean(colIndex));
    } else if (c.equals(char.class) || c.equals(characterClass == null ? (characterClass = classForName("java.lang.Character")) : characterClass)) {
      // A char parameter gets a Character built from the column's integer value.
      return new Character((char) rs.getInt(colIndex));
    } else if (c.isArray()) {
      // Reads an SQL ARRAY column; getArray on the column returns null for SQL NULL.
      java.sql.Array array = rs.getArray(colIndex);
      return array == null ? null : array.getArray();
    } else {
      // Otherwise, simply get the object
      return rs.getObject(colIndex);
    }
  }

  /**
   * Gets the value returned by the method to be inserted at each
   * parameter located by a ? in the preparedStatement. Manages
   * multiple parameters, thus allowing methods that return multiple
   * IN parameters.
   */
  private void setOutputQueryParameters(PreparedStatement outputStatement, int updateColumns, Object returnValue) throws SQLException {
    // Now insert the returnValue into the output database
    if (returnValue == null) {
      // handle null
      for (int i=1; i<=updateColumns; i++) {
        // Every parameter is set to NULL for a null result, so the batch entry can still be added.
        outputStatement.setNull(i, java.sql.Types.NULL);
      }
    } else {
      if (updateColumns > 1) {  // Return should be an array
        if (returnValue.getClass().isArray()) {
          // Array elements beyond updateColumns are ignored.
          if (java.lang.reflect.Array.getLength(returnValue) >= updateColumns) {
            for (int i=0; i<updateColumns; i++) {
              outputStatement.setObject(i+1, java.lang.reflect.Array.get(returnValue, i));
            }
          } else {
            throw new ImpliedVolatilityJDBCException("Array returned by method has fewer elements than the number of parameters in output statement ("+java.lang.reflect.Array.getLength(returnValue)+"<"+updateColumns+")");
          }
        } else {
          throw new ImpliedVolatilityJDBCException("Output query has multiple parameters but method did not return an array");
        }
      } else if (updateColumns == 1) {
        // With updateColumns 0 nothing is set, but a batch entry is still added below.
        outputStatement.setObject(1, returnValue);
      }
    }
    // Each call adds exactly one batch entry; callers run the batch themselves.
    outputStatement.addBatch();
  }

static Class classForName(String className) {
    try {
	return Class.forName(className);
    } catch (ClassNotFoundException e) {
	// A missing core wrapper class is reported as an Error instead of a checked exception.
	throw new NoClassDefFoundError(e.getMessage());
    }
}
/**
 * Lazily filled caches for getByType; the fields start null and are set on first use.
 */
static Class byteClass;
static Class shortClass;
static Class integerClass;
static Class longClass;
static Class floatClass;
static Class doubleClass;
static Class booleanClass;
static Class characterClass;
} // ImpliedVolatilityJDBC
