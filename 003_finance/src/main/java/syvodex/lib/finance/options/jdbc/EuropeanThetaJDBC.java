package syvodex.lib.finance.options.jdbc;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import syvodex.lib.finance.options.EuropeanTheta;

/**
 * This is a wrapper around EuropeanTheta that allows for facilitating computations over JDBC query results.
 */

public class EuropeanThetaJDBC {

	private Connection inputConnection; 	/* this is where the SELECT is performed */
	private Connection outputConnection; 	/* this is where the UPDATE or INSERT is performed */
	private Object instance=null; 		/* actual instance of wrapped class */
	private boolean separateConnections=false;
	private String inputDriverName, inputURL, inputUser, inputPassword, outputDriverName, outputURL, outputUser, outputPassword; 
	private Properties inputInfo, outputInfo;
	private Method[] sortedMethods=null;

	/**
	 * Constructs an EuropeanThetaJDBC object on which the methods with may be called.
     <br>The user can then make several method calls over the same connections with the different methods returning their results 
     through the return value of JDBC methods and a SELECT statement or by using a provided PreparedStatement. This allows the user to use a 
     different database for the SELECT and the update or insertion of the final results. Array parameters may be read through the 
     java.sql.Array JDBC class. 
	 * @param inputDriverName the JDBC driver name used on the local machine for the SELECT statement
	 * @param inputURL the JDBC URL to connect to to perform the original database SELECT
	 * @param inputUser the username that the driver will use for the database connection to perform the original database SELECT
	 * @param inputPassword the password that the driver will use for the database connection to perform the original database SELECT
	 * @param inputInfo <code>Properties</code> to be passed to the driver for input database connection
	 * @param outputDriverName the JDBC driver name used on the local machine to update or insert the final results
	 * @param outputURL the JDBC URL to connect to to update or insert the final results
	 * @param outputUser the username that the driver will use for the database connection to update or insert the final results
	 * @param outputPassword the password that the driver will use for the database connection to update or insert the final results
	 * @param outputInfo <code>Properties</code> to be passed to the driver for output database connection
	 * @exception EuropeanThetaJDBCException if a reflection, JDBC or any other exception occurred during the connection opening.
	 * @exception SQLException
	 */
	public EuropeanThetaJDBC(String inputDriverName, String inputURL, String inputUser, String inputPassword, Properties inputInfo, String outputDriverName, String outputURL, String outputUser, String outputPassword, Properties outputInfo) throws EuropeanThetaJDBCException, SQLException {
		super();
		try {
			separateConnections=true;
			this.inputDriverName=inputDriverName;
			this.inputURL=inputURL;
			this.inputUser=inputUser;
			this.inputPassword=inputPassword;
			this.inputInfo=inputInfo;
			this.outputDriverName=outputDriverName;
			this.outputURL=outputURL;
			this.outputUser=outputUser;
			this.outputPassword=outputPassword;
			this.outputInfo=outputInfo;
			establishConnections();
			instance=new EuropeanTheta();
			sortedMethods=getSortedMethods();
		} catch (ClassNotFoundException e) {
			// This catch closes only the input connection.
			try {inputConnection.close();} catch (Exception f) {/* do nothing*/}
			throw new EuropeanThetaJDBCException("Could not find driver. Nested exception is: "+e.toString());
		} catch (InstantiationException e) {
			try {inputConnection.close();} catch (Exception f) {/* do nothing*/}
			throw new EuropeanThetaJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e.toString());
		} catch (Throwable e) {
			// Either connection may still be null here. The surrounding catches absorb the
			// resulting exceptions.
			try {inputConnection.close();} catch (Exception f) {/* do nothing*/}
			try {outputConnection.close();} catch (Exception f) {/* do nothing*/}
			throw new EuropeanThetaJDBCException("Error or exception caught while establishing JDBC connections with the EuropeanTheta class. Nested exception is: "+e.toString());
		}
	}
	
	/**
	 * Constructs an EuropeanThetaJDBC object that uses a single connection both for the SELECT and for the update or insertion of the results.
	 */
	public EuropeanThetaJDBC(String inputDriverName, String inputURL, String inputUser, String inputPassword, Properties inputInfo) throws SQLException, EuropeanThetaJDBCException {
		super();
		try {
			separateConnections=false;
			this.inputDriverName=inputDriverName;
			this.inputURL=inputURL;
			this.inputUser=inputUser;
			this.inputPassword=inputPassword;
			this.inputInfo=inputInfo;
			establishConnections();
			instance=new EuropeanTheta();
			sortedMethods=getSortedMethods();
		} catch (ClassNotFoundException e) {
			try {inputConnection.close();} catch (Exception f) {/* do nothing*/}
			throw new EuropeanThetaJDBCException("Could not find driver. Nested exception is: "+e.toString());
		} catch (InstantiationException e) {
			try {inputConnection.close();} catch (Exception f) {/* do nothing*/}
			throw new EuropeanThetaJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e.toString());
		} catch (Throwable e) {
			try {inputConnection.close();} catch (Exception f) {/* do nothing*/}
			throw new EuropeanThetaJDBCException("Error or exception caught while establishing JDBC connections with the EuropeanTheta class. Nested exception is: "+e.toString());
		}
		// This assignment runs only after a successful try. establishConnections has already set
		// the same value.
		outputConnection=inputConnection;
	}
	
	/**
	 * Returns the instance of the EuropeanTheta class this wrapper was instantiated with. 
	 * <br>This allows for calling EuropeanTheta methods directly rather than through the wrapper.
	 */
	public EuropeanTheta instance () {
		return (EuropeanTheta) instance;
	}
	
	/**
	 * Closes the database connections used by the wrapper and releases the wrapped instance. 
	 */
	public void close () {
		// In single-connection mode both fields are the same object, so the second close acts on
		// an already closed connection and its exception is swallowed.
		try {inputConnection.close();} catch (Exception f) {/* do nothing*/}
		try {outputConnection.close();} catch (Exception f) {/* do nothing*/}
		// After close, instance() returns null and any call through reflection is made on a null
		// instance.
		instance=null;
	}
	
	/**
	 * Similar to oneSelect (String methodName, String query, String outputQuery), only it will not update the database with the results
	 * of the method but simply return them.
	 */
	public Object oneSelect(String methodName, String query) throws SQLException, EuropeanThetaJDBCException {
		/* get the ResultSet
		 * find a method of that name with no more parameters than columns, preferring one with a single two-dimensional array parameter
		 * gather the parameters from all the rows
		 * handle call via reflection
		 * return result
		 */
		Statement statement=null;
		ResultSet resultSet=null;
		try {
			Method method=null;
			
			statement=inputConnection.createStatement();
			resultSet=statement.executeQuery(query);
			
			int columnNumber=0;
			ResultSetMetaData metaData=null;
	
			/* get the resultSet's meta-data */
			metaData=resultSet.getMetaData();
			columnNumber=metaData.getColumnCount();
	
			/* get the matching method
			 * ideally we'd be going for the method that has the same number of params as the number of columns, but 
			 * if there is a multi-dimensional array in the method's args that doesn't have a matching multi-dimensional column in the SQL
			 * query, then it is OK to have a method with fewer args */ 
			int methodIndex=-1;
			Method[] methods=sortedMethods;
			int i=methods.length;
			// The scan runs backwards, from fewest to most parameters. Leaving at the first name
			// match with too many parameters stops the search once later, larger overloads can no
			// longer fit.
			search: while (--i>=0) {
				/* find a matching method name */
				if (methods[i].getName().equals(methodName)) {
					if (methods[i].getParameterTypes().length>columnNumber){
						break;
					}
					Class[] methodArgTypes=methods[i].getParameterTypes();
					boolean found2DArray=false;
					for (int j=0;j<methodArgTypes.length;j++) {
						/* check if arg type is two-dimensional */
						if (methodArgTypes[j].isArray() && methodArgTypes[j].getComponentType().isArray() && !methodArgTypes[j].getComponentType().getComponentType().isArray()) {
							if (found2DArray) {
								/* more than one two-dimensional array argument */
								found2DArray=false;
								continue search;
							} else {
								found2DArray=true;
							}
						}
					}
					// Without a single 2-D parameter, methodIndex keeps the last name match
					// reached, which is the one with the most parameters that still fits.
					methodIndex=i;
					// A fitting overload with exactly one 2-D parameter ends the search, since it
					// can absorb any extra columns.
					if (found2DArray) {
						break;
					}
				}
			}
			if (methodIndex<0) {
				/* maybe one or more SQL columns do not match to any of the method's arguments, so we make a 2-D array out of them */				
				for (int j=0;j<methods.length;j++) {
					if (methods[j].getName().equals(methodName) && methods[j].getParameterTypes().length<=columnNumber) {
						methodIndex=j;
						break;
					}
				} 			
			}
	
			if (methodIndex<0) {
				throw new EuropeanThetaJDBCException("Method " + methodName + " of " + columnNumber + " or less than " +columnNumber + " parameters could not be found.");
			} else {
				method=methods[methodIndex];
			}
			
			/* handle call via reflection */
			Class[] args= method.getParameterTypes();
			int argLength=args.length;
			
			/* traverse result of call to build data structures for method invocation */
			if (resultSet.next()) {
				
				int multiDimParam=-1;
				int multiDimOffset=-1;
				Class multiDimType=null;

				int[] columns=new int[argLength];
				ArrayList singleDimParams=new ArrayList();
				
				int j;
				// i walks parameters and j walks columns. columns[i] is the 1-based first column
				// of parameter i.
				for (i=j=0; i<argLength; i++, j++) {
					columns[i]=j+1;
					if (args[i].isArray()) {
						/* we'll be passing an array*/
						if (args[i].getComponentType().isArray()) {
							/* type is an array of arrays - this is done to support "short[][]" notation */
							if (args[i].getComponentType().getComponentType().isArray()) {
								throw new EuropeanThetaJDBCException("Parameter no. " + (i+1) + " is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
							}
							
							if (multiDimParam>=0) {
								throw new EuropeanThetaJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. " + (multiDimParam+1) + " and " + (i+1) + " are both two-dimensional arrays."); 
							}
							
							multiDimParam=i;
							multiDimType=args[i].getComponentType().getComponentType();
							// The 2-D parameter absorbs every column not taken by another
							// parameter. For example, 6 columns and 3 parameters give it 4
							// columns, one inner array per column.
							multiDimOffset=(columnNumber-argLength+1);
							
							// Shifts the start column of every later parameter past the absorbed
							// columns. In the 6/3 example, a parameter after the 2-D one starts at
							// column 6 instead of 3.
							j+=(columnNumber-argLength);
						} else {
							/* one-dimension array parameter. Add to the structure to pass the values through the ResultSet */
							singleDimParams.add(new Integer(i));
						}
					}
				}

				/* indices of the one-dimension array params */
				int temp[]=new int[singleDimParams.size()];
				for (i=0;i<singleDimParams.size();i++) {
					temp[i]=((Integer) singleDimParams.get(i)).intValue();
				}
				
				/* main parameterList to hold multi-D and 1-D arrays */
				Object parameterList[]=new Object[argLength];

				/* one list per single-dimension array parameter */
				for (i=0; i<temp.length; i++) {
					parameterList[temp[i]]=new ArrayList();
				}

				/* create our dummy two-dimensional structure to handle multi-dimensional arrays - if needed */
				if (multiDimParam>=0) {
					// An array of ArrayLists, one per absorbed column. Each list collects that
					// column's values over all rows.
					Object multiDimValues=Array.newInstance(arrayListClass==null?(arrayListClass=loadClass("java.util.ArrayList")):arrayListClass, (columnNumber-argLength + 1));
					for (i=(columnNumber-argLength + 1); --i >= 0; ) {
						Array.set(multiDimValues, i, new ArrayList());
					}
					parameterList[multiDimParam]=multiDimValues;
				}

				/* put resultSet contents in the structure */												
				int rowIndex, singleIndex, multiIndex, k;
				for (j=0; j<argLength; j++) {
					rowIndex=columns[j];
					if (args[j].isArray()) {
						if (j==multiDimParam) {
							/* this is the multidimensional array */
							for (multiIndex=0;multiIndex<multiDimOffset;multiIndex++) {
								((ArrayList)Array.get(parameterList[j], multiIndex)).add(getByType(resultSet,rowIndex+multiIndex,multiDimType));
							}
						} else {
							/* array of simple type */
							((ArrayList) parameterList[j]).add(getByType(resultSet, rowIndex, args[j].getComponentType()));
						}
					} else {
						// Scalar parameters are read only from the first row. Later rows feed only
						// array parameters.
						parameterList[j]=getByType(resultSet, rowIndex, args[j]);
					}
				}
				
				/* handle the following of the ResultSet */
				while (resultSet.next()) {
					// Tracks whether the 2-D columns of the current row have been appended yet,
					// starting true when there is no 2-D parameter.
					boolean handlingMultiDim=(multiDimParam<0);
					for (singleIndex=0; singleIndex<temp.length; singleIndex++) {
						j=temp[singleIndex];
						rowIndex=columns[j];		

						/* load the multidimensional array if it's time to it*/
						if ((!handlingMultiDim) && multiDimParam < j) {
							for (multiIndex=0;multiIndex<multiDimOffset;multiIndex++) {
								((ArrayList)Array.get(parameterList[multiDimParam],multiIndex)).add(getByType(resultSet, columns[multiDimParam]+multiIndex, multiDimType));
							}
							handlingMultiDim=true;
						}
						((ArrayList) parameterList[j]).add(getByType(resultSet, rowIndex, args[j].getComponentType()));
					}
					
					// Reached when no 1-D parameter follows the 2-D one, including when there are
					// no 1-D parameters at all.
					if (!handlingMultiDim) {
						/* the multidimensional array must be the last param */
						rowIndex=columns[multiDimParam];
						for (multiIndex=0;multiIndex<multiDimOffset;multiIndex++) {
							((ArrayList)Array.get(parameterList[multiDimParam],multiIndex)).add(getByType(resultSet, rowIndex+multiIndex, multiDimType));
						}
					}
				}
				
				/* We now have our ArrayLists in parameterList. Turn them into typed arrays and fill-in the parameterList */
				for (i=0; i<temp.length; i++) {
					j=temp[i];
					ArrayList list=((ArrayList) parameterList[j]);
					// Array.newInstance with a primitive component type builds a primitive array.
					// Array.set unwraps each boxed value into it.
					Object values=Array.newInstance(args[j].getComponentType(), list.size());
					for (k=list.size(),--k; k>=0; k--) {
						Array.set(values, k, list.get(k));
					}
					parameterList[j]=values;
				}
				if (multiDimParam>=0) {
					// Outer length equals the number of absorbed columns. Each inner array length
					// equals the row count.
					Object multiDimValues=Array.newInstance(args[multiDimParam].getComponentType(),multiDimOffset);
					for (i=0;i<multiDimOffset;i++) {
						ArrayList list=(ArrayList) Array.get(parameterList[multiDimParam],i);
						Object values=Array.newInstance(args[multiDimParam].getComponentType().getComponentType(), list.size());
						for (k=list.size(), --k;k>=0;k--) {
							Array.set(values,k,list.get(k));
						}
						Array.set(multiDimValues, i, values);
					}
					parameterList[multiDimParam]=multiDimValues;
				}

				/* we now have everything to pass to the method call through reflection */
				Object returned=null;
				
				try {
					// Reflection exceptions, including the wrapped exception thrown by the method
					// itself, are reported as EuropeanThetaJDBCException with only their text.
					returned=method.invoke(instance,parameterList);
					return returned;
				} catch (Exception e) {
					throw new EuropeanThetaJDBCException("Method "+ methodName + " threw the following exception: "+e.toString());
				}
			} else {
				// An empty SELECT is an error rather than an empty result.
				throw new EuropeanThetaJDBCException("The select statement didn't return any entries.");
			}
			
		} finally {
			// Close failures, including on a null statement or result set, are ignored so that
			// they cannot hide the exception that left the try block.
			try {statement.close();} catch (Exception f) {/* do nothing*/}	
			try {resultSet.close();} catch (Exception f) {/* do nothing*/}	
		}
	} 

	
	/**
	 * This method will perform the SELECT statement <code>query</code>, call the method <code>methodName</code> once with parameters gathered from all the rows, and instantiate <code>outputQuery</code>, which must be an UPDATE or INSERT statement with the results of the method. 
	 * <br><code>outputQuery</code> must be a valid UPDATE or INSERT statement accepted by the underlying database. 
	 * <br>Scalar parameters of the method take their values from the first row, while one-dimensional array parameters collect their column over all the rows.
	 * If the method has one two-dimensional array parameter, the columns left over by the other parameters are passed to it, one array per column.
	 */
	public void oneSelect(String methodName, String query, String outputQuery) throws SQLException, EuropeanThetaJDBCException {
		/* get the ResultSet
		 * find a method of that name with no more parameters than columns, preferring one with a single two-dimensional array parameter
		 * gather the parameters from all the rows
		 * handle call via reflection
		 * apply results to prepared statement
		 * close prepared statement
		 */
		Statement statement=null;
		PreparedStatement preparedStatement=null;
		ResultSet resultSet=null;
		try {
			Method method=null;
			
			statement=inputConnection.createStatement();
			resultSet=statement.executeQuery(query);
			
			int columnNumber=0;
			ResultSetMetaData metaData=null;
	
			/* get the resultSet's meta-data */
			metaData=resultSet.getMetaData();
			columnNumber=metaData.getColumnCount();
	
			/* get the matching method
			 * ideally we'd be going for the method that has the same number of params as the number of columns, but 
			 * if there is a multi-dimensional array in the method's args that doesn't have a matching multi-dimensional column in the SQL
			 * query, then it is OK to have a method with fewer args */ 
			int methodIndex=-1;
			Method[] methods=sortedMethods;
			int i=methods.length;
			search: while (--i>=0) {
				/* find a matching method name */
				if (methods[i].getName().equals(methodName)) {
					// Same backward scan as in the returning oneSelect. Fewest parameters come
					// first.
					if (methods[i].getParameterTypes().length>columnNumber){
						break;
					}
					Class[] methodArgTypes=methods[i].getParameterTypes();
					boolean found2DArray=false;
					for (int j=0;j<methodArgTypes.length;j++) {
						/* check if arg type is two-dimensional */
						if (methodArgTypes[j].isArray() && methodArgTypes[j].getComponentType().isArray() && !methodArgTypes[j].getComponentType().getComponentType().isArray()) {
							if (found2DArray) {
								/* more than one two-dimensional array argument */
								found2DArray=false;
								continue search;
							} else {
								found2DArray=true;
							}
						}
					}
					methodIndex=i;
					if (found2DArray) {
						break;
					}
				}
			}
			if (methodIndex<0) {
				/* maybe one or more SQL columns do not match to any of the method's arguments, so we make a 2-D array out of them */				
				for (int j=0;j<methods.length;j++) {
					if (methods[j].getName().equals(methodName) && methods[j].getParameterTypes().length<=columnNumber) {
						methodIndex=j;
						break;
					}
				} 			
			}
	
			if (methodIndex<0) {
				throw new EuropeanThetaJDBCException("Method " + methodName + " of " + columnNumber + " or less than " +columnNumber + " parameters could not be found.");
			} else {
				method=methods[methodIndex];
			}

			preparedStatement=outputConnection.prepareStatement(outputQuery);
			int updateListNumber=0;
	
			try {
				// Parameter count is taken from the statement's metadata when the driver supports
				// it.
				updateListNumber=preparedStatement.getParameterMetaData().getParameterCount();
			} catch (Exception e) {
				/* fall back to counting the '?' placeholders of the statement */
				int l=(new StringTokenizer(" "+outputQuery+" ","?",true)).countTokens()/2;
				updateListNumber=l;
			}
			
			/* handle call via reflection */
			Class[] args= method.getParameterTypes();
			int argLength=args.length;
			
			/* traverse result of call to build data structures for method invocation */
			if (resultSet.next()) {
				
				int multiDimParam=-1;
				int multiDimOffset=-1;
				Class multiDimType=null;

				int[] columns=new int[argLength];
				ArrayList singleDimParams=new ArrayList();
				
				int j;
				for (i=j=0; i<argLength; i++, j++) {
					columns[i]=j+1;
					if (args[i].isArray()) {
						/* we'll be passing an array*/
						if (args[i].getComponentType().isArray()) {
							/* type is an array of arrays - this is done to support "short[][]" notation */
							if (args[i].getComponentType().getComponentType().isArray()) {
								throw new EuropeanThetaJDBCException("Parameter no. " + (i+1) + " is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
							}
							
							if (multiDimParam>=0) {
								throw new EuropeanThetaJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. " + (multiDimParam+1) + " and " + (i+1) + " are both two-dimensional arrays."); 
							}
							
							multiDimParam=i;
							multiDimType=args[i].getComponentType().getComponentType();
							// Same column split as the returning oneSelect. The method is called
							// once for all rows, so the batch holds a single entry.
							multiDimOffset=(columnNumber-argLength+1);
							
							j+=(columnNumber-argLength);
						} else {
							/* one-dimension array parameter. Add to the structure to pass the values through the ResultSet */
							singleDimParams.add(new Integer(i));
						}
					}
				}

				/* indices of the one-dimension array params */
				int temp[]=new int[singleDimParams.size()];
				for (i=0;i<singleDimParams.size();i++) {
					temp[i]=((Integer) singleDimParams.get(i)).intValue();
				}
				
				/* main parameterList to hold multi-D and 1-D arrays */
				Object parameterList[]=new Object[argLength];

				/* one list per single-dimension array parameter */
				for (i=0; i<temp.length; i++) {
					parameterList[temp[i]]=new ArrayList();
				}

				/* create our dummy two-dimensional structure to handle multi-dimensional arrays - if needed */
				if (multiDimParam>=0) {
					Object multiDimValues=Array.newInstance(arrayListClass==null?(arrayListClass=loadClass("java.util.ArrayList")):arrayListClass, (columnNumber-argLength + 1));
					for (i=(columnNumber-argLength + 1); --i >= 0; ) {
						Array.set(multiDimValues, i, new ArrayList());
					}
					parameterList[multiDimParam]=multiDimValues;
				}

				/* put resultSet contents in the structure */												
				int rowIndex, singleIndex, multiIndex, k;
				for (j=0; j<argLength; j++) {
					rowIndex=columns[j];
					if (args[j].isArray()) {
						if (j==multiDimParam) {
							/* this is the multidimensional array */
							for (multiIndex=0;multiIndex<multiDimOffset;multiIndex++) {
								((ArrayList)Array.get(parameterList[j], multiIndex)).add(getByType(resultSet,rowIndex+multiIndex,multiDimType));
							}
						} else {
							/* array of simple type */
							((ArrayList) parameterList[j]).add(getByType(resultSet, rowIndex, args[j].getComponentType()));
						}
					} else {
						// Scalars come only from the first row. Later rows feed only array
						// parameters.
						parameterList[j]=getByType(resultSet, rowIndex, args[j]);
					}
				}
				
				/* handle the following of the ResultSet */
				while (resultSet.next()) {
					boolean handlingMultiDim=(multiDimParam<0);
					for (singleIndex=0; singleIndex<temp.length; singleIndex++) {
						j=temp[singleIndex];
						rowIndex=columns[j];		

						/* load the multidimensional array if it's time to it*/
						if ((!handlingMultiDim) && multiDimParam < j) {
							for (multiIndex=0;multiIndex<multiDimOffset;multiIndex++) {
								((ArrayList)Array.get(parameterList[multiDimParam],multiIndex)).add(getByType(resultSet, columns[multiDimParam]+multiIndex, multiDimType));
							}
							handlingMultiDim=true;
						}
						((ArrayList) parameterList[j]).add(getByType(resultSet, rowIndex, args[j].getComponentType()));
					}
					
					if (!handlingMultiDim) {
						/* the multidimensional array must be the last param */
						rowIndex=columns[multiDimParam];
						for (multiIndex=0;multiIndex<multiDimOffset;multiIndex++) {
							((ArrayList)Array.get(parameterList[multiDimParam],multiIndex)).add(getByType(resultSet, rowIndex+multiIndex, multiDimType));
						}
					}
				}
				
				/* We now have our ArrayLists in parameterList. Turn them into typed arrays and fill-in the parameterList */
				for (i=0; i<temp.length; i++) {
					j=temp[i];
					ArrayList list=((ArrayList) parameterList[j]);
					Object values=Array.newInstance(args[j].getComponentType(), list.size());
					for (k=list.size(),--k; k>=0; k--) {
						Array.set(values, k, list.get(k));
					}
					parameterList[j]=values;
				}
				if (multiDimParam>=0) {
					Object multiDimValues=Array.newInstance(args[multiDimParam].getComponentType(),multiDimOffset);
					for (i=0;i<multiDimOffset;i++) {
						ArrayList list=(ArrayList) Array.get(parameterList[multiDimParam],i);
						Object values=Array.newInstance(args[multiDimParam].getComponentType().getComponentType(), list.size());
						for (k=list.size(), --k;k>=0;k--) {
							Array.set(values,k,list.get(k));
						}
						Array.set(multiDimValues, i, values);
					}
					parameterList[multiDimParam]=multiDimValues;
				}

				/* we now have everything to pass to the method call through reflection */
				Object returned=null;
				
				try {
					returned=method.invoke(instance,parameterList);
				} catch (Exception e) {
					throw new EuropeanThetaJDBCException("Method "+ methodName + " threw the following exception: "+e.toString());
				}
				
				setOutputQueryParameters(preparedStatement, updateListNumber, returned);
			} else {
				throw new EuropeanThetaJDBCException("The select statement didn't return any entries.");
			}
			
			// One executeBatch for the whole call. The finally block also closes the statement if an
			// exception was thrown earlier.
			preparedStatement.executeBatch();
			preparedStatement.close();
		} finally {
			try {preparedStatement.close();} catch (Exception f) {/* do nothing*/}
			try {statement.close();} catch (Exception f) {/* do nothing*/}	
			try {resultSet.close();} catch (Exception f) {/* do nothing*/}	
		}
	}	
	
	/**
	 * This method will perform the SELECT statement <code>query</code>, call the method <code>methodName</code> using the resulting parameters for each row that the query returns, and instantiate <code>outputQuery</code>, which must be an UPDATE or INSERT statement with the results of the method. 
	 * <br><code>outputQuery</code> must be a valid UPDATE or INSERT statement accepted by the underlying database. 
	 * <br>The parameters of the method are related to the columns of the result of the SELECT statement in a
	 * "one to one" relation. If the output statement has two or more parameters, the method must return an array with at least that many elements. 
	 * <p>Multi-dimensional arrays cannot and will not be handled with this method.
	 */
	public void call(String methodName, String query, String outputQuery) throws SQLException, EuropeanThetaJDBCException {
		Method method=null;
		
		Statement statement=inputConnection.createStatement();
		PreparedStatement preparedStatement=null;
		try {
		ResultSet resultSet=statement.executeQuery(query);
		
		int columnNumber=0;
		ResultSetMetaData metaData=null;

		/* get the resultSet's meta-data */
		metaData=resultSet.getMetaData();
		columnNumber=metaData.getColumnCount();

		/* get the first method of that name with no more parameters than columns */ 
		int methodIndex=-1;
		Method[] methods=sortedMethods;
		for (int j=0;j<methods.length;j++) {
			// sortedMethods is in descending parameter order, so this picks the overload with the
			// most parameters not over the column count. Columns beyond its parameters are
			// ignored.
			if (methods[j].getName().equals(methodName) && methods[j].getParameterTypes().length<=columnNumber) {
				methodIndex=j;
				break;
			}
		} 			

		if (methodIndex>=0) {
			method=methods[methodIndex];
		} else {
			throw new EuropeanThetaJDBCException("Method " + methodName + " of " + columnNumber + " or less than " +columnNumber + " parameters could not be found.");
		}

		preparedStatement=outputConnection.prepareStatement(outputQuery);
		int updateListNumber=0;

		try {
			updateListNumber=preparedStatement.getParameterMetaData().getParameterCount();
		} catch (Exception e) {
			/* fall back to counting the '?' placeholders of the statement */
			int l=(new StringTokenizer(" "+outputQuery+" ","?",true)).countTokens()/2;
			updateListNumber=l;
		}
		
		/* handle call via reflection */
		Class[] args = method.getParameterTypes();
		int argLength=args.length;
		
		/* traverse result of call to build data structures for method invocation */
		while (resultSet.next()) {
			Object parameterList[]=new Object[argLength];
		
			/* traverse result row to build parameterList */												
			for (int j=0; j<argLength; j++) {
				// One-to-one mapping: parameter j takes column j+1 of the same row.
				parameterList[j]=getByType(resultSet,j+1,args[j]);
			}
			
			/* we now have everything to pass to the method call through reflection */
			Object returned=null;
			
			try {
				returned=method.invoke(instance,parameterList);
			} catch (Exception e) {
				// getRow gives the 1-based current row number, or 0 where the driver does not
				// support it.
				throw new EuropeanThetaJDBCException("Method "+ methodName + " failed while invoking row "+ resultSet.getRow() +". Nested exception is " + e.toString());
			}
			
			setOutputQueryParameters(preparedStatement, updateListNumber, returned);
		}
			
		// Every row's output is batched and sent in one executeBatch after the SELECT is fully
		// read.
		statement.close();
		preparedStatement.executeBatch();
		preparedStatement.close();
		} finally {
			try {statement.close();} catch (Exception f) {/* do nothing*/}
			try {preparedStatement.close();} catch (Exception f) {/* do nothing*/}
		}
	}

	/**
	 * This method will perform the SELECT statement <code>query</code>, call the method <code>methodName</code> using the resulting parameters for each row that the query returns, and instantiate <code>outputQuery</code>, which must be an UPDATE or INSERT statement with the results of the method. 
	 * <br><code>outputQuery</code> must be a valid UPDATE or INSERT statement accepted by the underlying database. 
	 * <br>The parameters of the method are related to the columns of the result of the SELECT statement in a
	 * "one to one" relation. <code>mapping</code> provides a mapping between 
	 * columns of the <code>query</code> ResultSet and parameters of <code>outputQuery</code> (each entry is {output parameter, query column}, both starting at 1) that should NOT be treated as one-to-one. Instead the values of these columns will be applied
	 * directly to <code>outputQuery</code> and will NOT be used to call the <code>methodName</code> method. 
	 * <p>Multi-dimensional arrays cannot and will not be handled with this method.
	 */
	public void call(String methodName, String query, String outputQuery, int mapping[][]) throws SQLException, EuropeanThetaJDBCException {
		// A null mapping behaves exactly as the three-argument call.
		if (mapping==null) {
			call(methodName, query, outputQuery);
			return;
		}

		Method method=null;
		
		Statement statement=inputConnection.createStatement();
		PreparedStatement preparedStatement=null;
		try {
		ResultSet resultSet=statement.executeQuery(query);
		
		int columnNumber=0;
		ResultSetMetaData metaData=null;

		/* get the resultSet's meta-data */
		metaData=resultSet.getMetaData();
		columnNumber=metaData.getColumnCount();
		
		/* collect the query columns that are not mapped */
		Vector dummyVector = new Vector();
		for (int j=0; j<columnNumber; j++) {
			dummyVector.add(new Integer(j));
		}
		for (int j=0; j<mapping.length; j++) {
			// Removes by value, as the argument is an Integer object, not an index. Entries are
			// 1-based, so mapping {2,3} removes column index 2, which is the third column.
			// Repeated or out-of-range columns remove nothing.
			dummyVector.remove(new Integer(mapping[j][1]-1));
		}
		
		// The method's parameters are filled, in order, from the columns left after mapping. For
		// example, 5 columns with column 2 mapped give columns 1, 3, 4, 5.
		int columnNumberMinusMapped = dummyVector.size();
		int columnMinusMapped[] = new int[columnNumberMinusMapped];
		for (int j=0; j<columnNumberMinusMapped; j++) {
			columnMinusMapped[j] = ((Integer) dummyVector.get(j)).intValue();
		}
		
		/* get the first method of that name with no more parameters than unmapped columns */ 
		int methodIndex=-1;
		Method[] methods=sortedMethods;
		for (int j=0;j<methods.length;j++) {
			// Overload choice counts only unmapped columns.
			if (methods[j].getName().equals(methodName) && methods[j].getParameterTypes().length<=columnNumberMinusMapped) {
				methodIndex=j;
				break;
			}
		} 			

		if (methodIndex>=0) {
			method=methods[methodIndex];
		} else {
			throw new EuropeanThetaJDBCException("Method " + methodName + " of " + columnNumber + " or less than " +columnNumber + " parameters could not be found.");
		}

		preparedStatement=outputConnection.prepareStatement(outputQuery);
		int updateListNumber=0;

		try {
			updateListNumber=preparedStatement.getParameterMetaData().getParameterCount();
		} catch (Exception e) {
			/* fall back to counting the '?' placeholders of the statement */
			int l=(new StringTokenizer(" "+outputQuery+" ","?",true)).countTokens()/2;
			updateListNumber=l;
		}
		
		/* prepare a vector with the columns in the outputQuery minus those that are mapped */
		Vector outputColumnNumber = new Vector();
		for (int j=0; j<updateListNumber; j++) {
			outputColumnNumber.add(new Integer(j));
		}
		for (int j=0; j<mapping.length; j++) {
			// Removes mapped output parameters by value (1-based in mapping). The remaining ones
			// receive the method result in their original order.
			outputColumnNumber.remove(new Integer(mapping[j][0]-1));
		}

		int updateListNumberMinusMapped = outputColumnNumber.size();
		int outputColumnMinusMapped[]=new int[updateListNumberMinusMapped];
		for (int j=0; j<updateListNumberMinusMapped; j++) {
			outputColumnMinusMapped[j]=((Integer) outputColumnNumber.get(j)).intValue();
		}	
		
		/* handle call via reflection */
		Class[] args = method.getParameterTypes();
		int argLength=args.length;
		
		/* traverse result of call to build data structures for method invocation */
		while (resultSet.next()) {
			Object parameterList[]=new Object[argLength];
		
			/* traverse result row to build parameterList */												
			for (int j=0; j<argLength; j++) {
				// columnMinusMapped holds 0-based column indexes, hence the +1 for JDBC.
				parameterList[j]=getByType(resultSet,columnMinusMapped[j]+1,args[j]);
			}
			
			/* we now have everything to pass to the method call through reflection */
			Object returned=null;
			
			try {
				returned=method.invoke(instance,parameterList);
			} catch (Exception e) {
				throw new EuropeanThetaJDBCException("Method "+ methodName + " failed while invoking row "+ resultSet.getRow() +". Nested exception is " + e.toString());
			}
			
			/* handle result of call via reflection */
			/* with a single unmapped output parameter, the returned object is set as it is */
			if (returned == null) {
				for (int j=0; j<updateListNumberMinusMapped; j++) {
					preparedStatement.setNull(outputColumnMinusMapped[j]+1, Types.NULL);
				}
			} else {
				if (updateListNumberMinusMapped>1) {
					if (returned.getClass().isArray()) {
						if (Array.getLength(returned)<updateListNumberMinusMapped) {
							throw new EuropeanThetaJDBCException("Result of method " + methodName + " incompatible with output query on row "+ resultSet.getRow() + " (array length and number of parameters do not match: " + Array.getLength(returned) + "<" + updateListNumberMinusMapped + ")");
						}
						for (int j=0; j<updateListNumberMinusMapped; j++) {
							preparedStatement.setObject(outputColumnMinusMapped[j]+1, Array.get(returned, j));
						}
					} else {
						throw new EuropeanThetaJDBCException("Output query has multiple IN values but method " + methodName + " did not return an array on row "+ resultSet.getRow());
					}
				} else if (updateListNumberMinusMapped==1) {
					// Only a single unmapped output parameter receives the returned object.
					preparedStatement.setObject(outputColumnMinusMapped[0]+1, returned);
				}
			}
			
			/* set the mapped out IN parameters */
			/* NOTE! here we use the mapping, not the outParameterList !!! */
			for (int j=0; j<mapping.length; j++) {
				// Mapped values are copied as driver objects straight from the SELECT row into the
				// output statement, without passing through the method.
				preparedStatement.setObject(mapping[j][0], resultSet.getObject(mapping[j][1]));
			}			
			
			preparedStatement.addBatch();
		}
			
		statement.close();
		preparedStatement.executeBatch();
		preparedStatement.close();
		} finally {
			try {statement.close();} catch (Exception f) {/* do nothing*/}
			try {preparedStatement.close();} catch (Exception f) {/* do nothing*/}
		}
	}

	/**
	 * This method will call the method <code>methodName</code> and instantiate <code>outputQuery</code>, which must be an UPDATE or INSERT statement with the results of the method. 
	 * <br><code>outputQuery</code> must be a valid UPDATE or INSERT statement accepted by the underlying database. 
	 * <br>The first method of that name with no more parameters than the length of <code>parameterList</code> is called with the leading elements of the array.
	 * If the output statement has a single parameter, the returned object is set with <code>setObject</code>. If it has more, the method must return an array
	 * and <code>setObject</code> is called for each of its elements.
	 */
	public void call(String methodName, Object parameterList[], String outputQuery) throws SQLException, EuropeanThetaJDBCException {
		Method method=null;
		
		// A null argument list is treated as empty, which only matches methods with no parameters.
		if (parameterList == null) { 
			parameterList = new Object[0];
		}
		
		int methodIndex=-1;
		Method[] methods=sortedMethods;
		for (int j=0;j<methods.length;j++) {
			// The first fit in descending order is the overload with the most parameters not over
			// the list length.
			if (methods[j].getName().equals(methodName) && methods[j].getParameterTypes().length<=parameterList.length) {
				methodIndex=j;
				break;
			}
		} 			

		if (methodIndex>=0) {
			method=methods[methodIndex];
		} else {
			throw new EuropeanThetaJDBCException("Method " + methodName + " of " + parameterList.length + " or less than " +parameterList.length + " parameters could not be found.");
		}

		PreparedStatement preparedStatement=outputConnection.prepareStatement(outputQuery);
		int updateListNumber=0;

		try {
			updateListNumber=preparedStatement.getParameterMetaData().getParameterCount();
		} catch (Exception e) {
			/* fall back to counting the '?' placeholders of the statement */
			int l=(new StringTokenizer(" "+outputQuery+" ","?",true)).countTokens()/2;
			updateListNumber=l;
		}
		
		try {
		/* build the argument list for method invocation */
		Class[] args = method.getParameterTypes();

		Object returned=null;
		Object argList[] = new Object[args.length];
		// Only the leading elements are passed. Extra elements are ignored, and they must already
		// have the method's parameter types.
		for (int j=0; j<argList.length; j++) {
			argList[j]=parameterList[j];
		}
		try {
			returned=method.invoke(instance,argList);
		} catch (Exception e) {
			throw new EuropeanThetaJDBCException("Method "+ methodName + " failed. Nested exception is " + e.toString());
		}
		
		// A single invocation, so the batch holds exactly one entry.
		setOutputQueryParameters(preparedStatement, updateListNumber, returned);
			
		preparedStatement.executeBatch();
		preparedStatement.close();
		} finally {
			try {preparedStatement.close();} catch (Exception f) {/* do nothing*/}
		}
	}

	/**
	 * This method will perform the SELECT statement <code>query</code>, call the method <code>methodName</code> using the resulting parameters for each row that the query returns, and return the results.
	 * <br>Multi-dimensional arrays cannot and will not be handled with this method.
	 */
	public Object[] call(String methodName, String query) throws SQLException, EuropeanThetaJDBCException {
		Method method=null;
		
		Statement statement=inputConnection.createStatement();
		try {
		ResultSet resultSet=statement.executeQuery(query);
		
		int columnNumber=0;
		ResultSetMetaData metaData=null;

		/* get the resultSet's meta-data */
		metaData=resultSet.getMetaData();
		columnNumber=metaData.getColumnCount();

		/* get the first method of that name with no more parameters than columns */ 
		int methodIndex=-1;
		Method[] methods=sortedMethods;
		for (int j=0;j<methods.length;j++) {
			if (methods[j].getName().equals(methodName) && methods[j].getParameterTypes().length<=columnNumber) {
				methodIndex=j;
				break;
			}
		} 			

		if (methodIndex>=0) {
			method=methods[methodIndex];
		} else {
			throw new EuropeanThetaJDBCException("Method " + methodName + " of " + columnNumber + " or less than " +columnNumber + " parameters could not be found.");
		}
		
		/* handle call via reflection */
		Class[] args = method.getParameterTypes();
		int argLength=args.length;
		
		Vector results = new Vector();
		
		/* traverse result of call to build data structures for method invocation */
		while (resultSet.next()) {
			Object parameterList[]=new Object[argLength];
		
			/* traverse result row to build parameterList */												
			for (int j=0; j<argLength; j++) {
				// Results are collected per row in SELECT order. A method returning void yields
				// null entries.
				parameterList[j]=getByType(resultSet,j+1,args[j]);
			}
			
			/* we now have everything to pass to the method call through reflection */
			Object returned=null;
			
			try {
				returned=method.invoke(instance,parameterList);
			} catch (Exception e) {
				throw new EuropeanThetaJDBCException("Method "+ methodName + " failed while invoking row "+ resultSet.getRow() +". Nested exception is " + e.toString());
			}
			
			results.addElement(returned);
		}
			
		// Only the statement is closed. Per JDBC, closing it also closes its result set.
		statement.close();
		return results.toArray();
		} finally {
			try {statement.close();} catch (Exception f) {/* do nothing*/}
		}
	}

	/* declared methods of the wrapped class, most parameters first */
	private Method[] getSortedMethods() {
		// Sorted so that methods with the most parameters come first. A forward scan for the first
		// name match with no more parameters than columns therefore picks the overload that uses
		// the most columns. For example, with 4 columns and overloads of 5, 3 and 2 parameters,
		// the 3-parameter one wins.
		Method[] methods = instance.getClass().getDeclaredMethods();
		Arrays.sort(methods, new Comparator() {
			public int compare(Object o1, Object o2) {
				// Negating the difference gives a descending order of parameter count. Overloads
				// with equal counts keep no defined order between them beyond what the sort is
				// given.
				return -(((Method) o1).getParameterTypes().length - ((Method) o2).getParameterTypes().length);
			}
		});
		return methods;
	}

	private void establishConnections() throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException, ExceptionInInitializerError, SecurityException{
		if (separateConnections) {
			Driver driver=(Driver) Class.forName(inputDriverName).newInstance();
	
			Properties info;
			if (inputInfo!=null) {
				// Passing the caller's Properties as defaults means the user and password set
				// below go into a new object. They override any same-named keys without writing
				// into inputInfo.
				info=new Properties(inputInfo);
			} else {
				// Without explicit info, system properties act as defaults for the driver's
				// settings.
				info=new Properties(System.getProperties());
			}
			if (inputUser!=null) info.setProperty("user",inputUser);
			if (inputPassword!=null) info.setProperty("password",inputPassword);
			
			// Driver.connect is called directly, bypassing DriverManager, so the driver class
			// needs no registration. Per the JDBC contract, connect returns null when the driver
			// does not accept the URL.
			inputConnection=driver.connect(inputURL,info);

			driver=(Driver) Class.forName(outputDriverName).newInstance();
	
			if (outputInfo!=null) {
				info=new Properties(outputInfo);
			} else {
				info=new Properties(System.getProperties());
			}
			if (outputUser!=null) info.setProperty("user",outputUser);
			if (outputPassword!=null) info.setProperty("password",outputPassword);
			
			outputConnection=driver.connect(outputURL,info);
		} else {
			/* use the same connection */
			Driver driver=(Driver) Class.forName(inputDriverName).newInstance();
	
			Properties info;
			if (inputInfo!=null) {
				info=new Properties(inputInfo);
			} else {
				info=new Properties(System.getProperties());
			}
			if (inputUser!=null) info.setProperty("user",inputUser);
			if (inputPassword!=null) info.setProperty("password",inputPassword);
			
			inputConnection=driver.connect(inputURL,info);
			
			// In single-connection mode both fields refer to one connection, so SELECT and output
			// statements share its transaction state.
			outputConnection=inputConnection;
		}
		
	}
	
	/*
	 * Reads the column at the given index of the current row as the given Java type.
	 * Array types are read through java.sql.Array, unknown types through getObject.
	 */
	private Object getByType(ResultSet resultSet, int index, Class javaType) throws SQLException {
		Object result=null;

		// Both the primitive and its wrapper type are read the same way, so a method taking double
		// or Double receives a Double built from the column. The column-reading getters return 0
		// or false for SQL NULL, so a NULL column arrives as zero rather than null here.
		if (javaType==byte.class || javaType==(byteClass == null ? (byteClass = loadClass("java.lang.Byte")) : byteClass)) {
			/* for java.sql.Types.TINYINT */
			result=new Byte(resultSet.getByte(index));
		} else if (javaType==short.class || javaType==(shortClass == null ? (shortClass = loadClass("java.lang.Short")) : shortClass)) {
			/* for java.sql.Types.SMALLINT */
			result=new Short(resultSet.getShort(index));
		} else if (javaType==int.class || javaType==(integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass)) {
			/* for java.sql.Types.INTEGER */
			result=new Integer(resultSet.getInt(index));
		} else if (javaType==long.class || javaType==(longClass == null ? (longClass = loadClass("java.lang.Long")) : longClass)) {
			/* for java.sql.Types.BIGINT */
			result=new Long(resultSet.getLong(index));
		} else if (javaType==float.class || javaType==(floatClass == null ? (floatClass = loadClass("java.lang.Float")) : floatClass)) {
			/* for java.sql.Types.REAL */
			result=new Float(resultSet.getFloat(index));
		} else if (javaType==double.class || javaType==(doubleClass == null ? (doubleClass = loadClass("java.lang.Double")) : doubleClass)) {
			/* for java.sql.Types.DOUBLE */
			result=new Double(resultSet.getDouble(index));
		} else if (javaType==boolean.class || javaType==(booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass)) {
			/* for java.sql.Types.BIT */
			result=new Boolean(resultSet.getBoolean(index));
		} else if (javaType==char.class || javaType==(characterClass == null ? (characterClass = loadClass("java.lang.Character")) : characterClass)) {
			/* for java.sql.Types.CHAR, read as an int */
			result=new Character((char) resultSet.getInt(index));
		} else if (javaType.isArray()) {
			// Array parameters are read through java.sql.Array. The column must therefore be an
			// SQL array type for one-to-one calls. In oneSelect, 1-D parameters instead take their
			// component type here, one element per row.
			java.sql.Array array=resultSet.getArray(index);
			result=array==null ? null : array.getArray();
		} else {
			// Any other parameter type gets whatever the driver maps the column to, so the
			// method's declared type must accept that object.
			result=resultSet.getObject(index);
		}
		
		return result;
	}
	
	/**
	 * Sets the parameters of the output statement from the value returned by the method and adds it to the batch.
	 * A null value sets all parameters to NULL; with several parameters the value must be an array with at least that many elements.
	 */
	private void setOutputQueryParameters(PreparedStatement preparedStatement, int updateListNumber, Object returned) throws SQLException {
		// A null result, including the return of a void method, binds every output parameter to
		// NULL. The row is still added to the batch.
		if (returned == null) {
			for (int j=1; j<=updateListNumber; j++) {
				preparedStatement.setNull(j, Types.NULL);
			}
		} else {
			// With two or more parameters, elements 0..n-1 of the array fill parameters 1..n.
			// Extra elements are ignored. For example, a returned double[3] with 2 placeholders
			// binds the first two values.
			if (updateListNumber>1) {
				if (returned.getClass().isArray()) {
					if (Array.getLength(returned)<updateListNumber) {
						throw new EuropeanThetaJDBCException("Array returned by method has fewer elements than the number of parameters in output statement (" + Array.getLength(returned) + "<" + updateListNumber + ")");
					}
					for (int j=0; j<updateListNumber; j++) {
						preparedStatement.setObject(j+1, Array.get(returned, j));
					}
				} else {
					throw new EuropeanThetaJDBCException("Output query has multiple parameters but method did not return an array");
				}
			} else if (updateListNumber==1) {
				preparedStatement.setObject(1, returned);
			}
		}
		// Only adds to the batch. Callers must call executeBatch once all rows are added.
		preparedStatement.addBatch();
	}
	
	/**
	 * Lazily filled caches of wrapper and ArrayList classes, shared by all instances and used by
	 * getByType and oneSelect.
	 */
	static Class arrayListClass, byteClass, shortClass, integerClass, longClass, floatClass, doubleClass, booleanClass, characterClass;
	
	/**
	 * Resolves a class by name and turns a missing class into an Error, so callers in expressions
	 * need not handle a checked exception.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException classnotfound) {
			throw new NoClassDefFoundError(classnotfound.getMessage());
		}
	}

}
