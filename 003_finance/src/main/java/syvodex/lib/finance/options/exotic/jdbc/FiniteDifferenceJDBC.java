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

import syvodex.lib.finance.options.exotic.Boundaries;
import syvodex.lib.finance.options.exotic.FiniteDifference;
import syvodex.lib.finance.options.exotic.PayoffFunction;

/**
* The <code>FiniteDifferenceJDBC</code> class is intended as
* an interface between an underlying <code>FiniteDifference</code> object
* and data stored in some database.
*/
public class FiniteDifferenceJDBC {
	private Connection inputConnection , outputConnection ;
	private Object instance = null;
	
	private boolean separateConnections = false;
	private String inputDriverName , inputURL , inputUser , inputPassword , outputDriverName , outputURL , outputUser , outputPassword ;
	private Properties inputInfo , outputInfo;
	
	private Method[] sortedMethods = null;
	
	/**
	* Initialize the class with information for connecting to two separate databases.
	* One database is for retrieving data, and the other for storing the result of calculations.
	* The internal <code>FiniteDifference</code> object is created with its default constructor.
	* @param inputDriverName The JDBC driver to use with the input connection.
	* @param inputURL The URL to the input database.
	* @param inputUser The user name with the input database.
	* @param inputPassword The password of <code>inputUser</code>.
	* @param inputInfo The <code>java.util.Properties</code> object to use with the input connection.
	* @param outputDriverName The JDBC driver to use with the output connection.
	* @param outputURL The URL to the output database.
	* @param outputUser The user name with the output database.
	* @param outputPassword The password of <code>outputUser</code>.
	* @param outputInfo The <code>java.util.Properties</code> object to use with the output connection.
	* @throws java.sql.SQLException If a database error occurs.
	* @throws syvodex.lib.finance.options.exotic.jdbc.FiniteDifferenceJDBCException If an error occurs while attempting to connect with 
	* the <code>FiniteDifference</code> class.
	*/
	public FiniteDifferenceJDBC( String inputDriverName , String inputURL , String inputUser , String inputPassword , Properties inputInfo , 
						  		 String outputDriverName , String outputURL , String outputUser , String outputPassword , Properties outputInfo ) throws FiniteDifferenceJDBCException , SQLException{
		try{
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
			
			instance = new FiniteDifference();
			sortedMethods = getSortedMethods();
		}
		catch( ClassNotFoundException cnfe ){
			// The catch blocks close whatever connection was opened. A null connection throws
			// inside the try and is ignored.
			try{ inputConnection.close();
			} catch (Exception e){ }
			throw new FiniteDifferenceJDBCException( "Could not find driver. Nested exception is: " + cnfe.toString() );
		}
		catch( InstantiationException ie ){
			try{ inputConnection.close();
			} catch (Exception e){ }
			throw new FiniteDifferenceJDBCException( "Instantiation Exception occured while initializing the driver. " + 
							"Driver doesn't implement zero-arg constructor? Nested exception is: " + ie.toString() );
		}
		catch( Throwable e ){
			// Either connection may still be null here, and both closes are guarded.
			try{ inputConnection.close();
			} catch (Exception ex){ }
			try{ outputConnection.close();
			} catch (Exception ex){ }
			throw new FiniteDifferenceJDBCException("Error or exception caught while establishing JDBC connections with the FiniteDifference class. "+
							"Nested exception is: " + e.toString() );
		}
	}
	
	/**
	* Initialize the class with information for connecting to a single database.
	* The internal <code>FiniteDifference</code> object is created with its default constructor.
	* @param inputDriverName The JDBC driver to use with the input connection.
	* @param inputURL The URL to the input database.
	* @param inputUser The user name with the input database.
	* @param inputPassword The password of <code>inputUser</code>.
	* @param inputInfo The <code>java.util.Properties</code> object to use with the input connection.
	* @throws java.sql.SQLException If a database error occurs.
	* @throws syvodex.lib.finance.options.exotic.jdbc.FiniteDifferenceJDBCException If an error occurs while attempting to connect with 
	* the <code>FiniteDifference</code> class.
	*/
	public FiniteDifferenceJDBC( String inputDriverName , String inputURL , String inputUser , String inputPassword , Properties inputInfo ) throws SQLException , FiniteDifferenceJDBCException{
		try{
			separateConnections = false;
			this.inputDriverName = inputDriverName;
			this.inputURL = inputURL;
			this.inputUser = inputUser;
			this.inputPassword = inputPassword;
			this.inputInfo = inputInfo;
			establishConnections();
			
			instance = new FiniteDifference();
			sortedMethods = getSortedMethods();
		}
		catch( ClassNotFoundException cnfe ){
			try{ inputConnection.close();
			} catch (Exception e){ }
			throw new FiniteDifferenceJDBCException( "Could not find driver. Nested exception is: " + cnfe.toString() );
		}
		catch( InstantiationException ie ){
			try{ inputConnection.close();
			} catch (Exception e){ }
			throw new FiniteDifferenceJDBCException( "Instantiation Exception occured while initializing the driver. " + 
							"Driver doesn't implement zero-arg constructor? Nested exception is: " + ie.toString() );
		}
		catch( Throwable e ){
			try{ inputConnection.close();
			} catch (Exception ex){ }
			throw new FiniteDifferenceJDBCException("Error or exception caught while establishing JDBC connections with the FiniteDifference class. "+
							"Nested exception is: " + e.toString() );
		}
		// Only reached on success. establishConnections has already made the two fields equal, so
		// this repeats that invariant.
		outputConnection = inputConnection;
	}
	
	/**
	* Initialize the class with information for connecting to two separate databases.
	* One database is for retrieving data, and the other for storing the result of calculations.
	* @param function The <code>PayoffFunction</code> object to use with this class.
	* @param boundaries The <code>Boundaries</code> object to use with this class.
	* @param inputDriverName The JDBC driver to use with the input connection.
	* @param inputURL The URL to the input database.
	* @param inputUser The user name with the input database.
	* @param inputPassword The password of <code>inputUser</code>.
	* @param inputInfo The <code>java.util.Properties</code> object to use with the input connection.
	* @param outputDriverName The JDBC driver to use with the output connection.
	* @param outputURL The URL to the output database.
	* @param outputUser The user name with the output database.
	* @param outputPassword The password of <code>outputUser</code>.
	* @param outputInfo The <code>java.util.Properties</code> object to use with the output connection.
	* @throws java.sql.SQLException If a database error occurs.
	* @throws syvodex.lib.finance.options.exotic.jdbc.FiniteDifferenceJDBCException If an error occurs while attempting to connect with 
	* the <code>FiniteDifference</code> class.
	*/
	public FiniteDifferenceJDBC( PayoffFunction function , Boundaries boundaries , String inputDriverName , String inputURL , String inputUser , 
						  		 String inputPassword , Properties inputInfo , String outputDriverName , String outputURL , String outputUser , 
						  		 String outputPassword , Properties outputInfo ) throws FiniteDifferenceJDBCException , SQLException{

		try{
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
			
			instance = new FiniteDifference( function , boundaries );
			sortedMethods = getSortedMethods();
		}
		catch( ClassNotFoundException cnfe ){
			try{ inputConnection.close();
			} catch (Exception e){ }
			throw new FiniteDifferenceJDBCException( "Could not find driver. Nested exception is: " + cnfe.toString() );
		}
		catch( InstantiationException ie ){
			try{ inputConnection.close();
			} catch (Exception e){ }
			throw new FiniteDifferenceJDBCException( "Instantiation Exception occured while initializing the driver. " + 
							"Driver doesn't implement zero-arg constructor? Nested exception is: " + ie.toString() );
		}
		catch( Throwable e ){
			try{ inputConnection.close();
			} catch (Exception ex){ }
			try{ outputConnection.close();
			} catch (Exception ex){ }
			throw new FiniteDifferenceJDBCException("Error or exception caught while establishing JDBC connections with the FiniteDifference class. "+
							"Nested exception is: " + e.toString() );
		}
	}
	
	/**
	* Initialize the class with information for connecting to a single database.
	* @param function The <code>PayoffFunction</code> object to use with this class.
	* @param boundaries The <code>Boundaries</code> object to use with this class.
	* @param inputDriverName The JDBC driver to use with the input connection.
	* @param inputURL The URL to the input database.
	* @param inputUser The user name with the input database.
	* @param inputPassword The password of <code>inputUser</code>.
	* @param inputInfo The <code>java.util.Properties</code> object to use with the input connection.
	* @throws java.sql.SQLException If a database error occurs.
	* @throws syvodex.lib.finance.options.exotic.jdbc.FiniteDifferenceJDBCException If an error occurs while attempting to connect with 
	* the <code>FiniteDifference</code> class.
	*/
	public FiniteDifferenceJDBC( PayoffFunction function , Boundaries boundaries , String inputDriverName , String inputURL , String inputUser , 
						  		 String inputPassword , Properties inputInfo ) throws SQLException , FiniteDifferenceJDBCException{

		try{
			separateConnections = false;
			this.inputDriverName = inputDriverName;
			this.inputURL = inputURL;
			this.inputUser = inputUser;
			this.inputPassword = inputPassword;
			this.inputInfo = inputInfo;
			establishConnections();
			
			instance = new FiniteDifference( function , boundaries );
			sortedMethods = getSortedMethods();
		}
		catch( ClassNotFoundException cnfe ){
			try{ inputConnection.close();
			} catch (Exception e){ }
			throw new FiniteDifferenceJDBCException( "Could not find driver. Nested exception is: " + cnfe.toString() );
		}
		catch( InstantiationException ie ){
			try{ inputConnection.close();
			} catch (Exception e){ }
			throw new FiniteDifferenceJDBCException( "Instantiation Exception occured while initializing the driver. " + 
							"Driver doesn't implement zero-arg constructor? Nested exception is: " + ie.toString() );
		}
		catch( Throwable e ){
			try{ inputConnection.close();
			} catch (Exception ex){ }
			throw new FiniteDifferenceJDBCException("Error or exception caught while establishing JDBC connections with the FiniteDifference class. "+
							"Nested exception is: " + e.toString() );
		}
		// Only reached on success. establishConnections has already made the two fields equal, so
		// this repeats that invariant.
		outputConnection = inputConnection;
	}
	
	/**
	* Returns the internal <code>FiniteDifference</code> object used by this class.
	* @return The internal <code>FiniteDifference</code> object used by this class.
	*/
	public FiniteDifference instance(){
		return (FiniteDifference)instance;
	}
	
	/**
	* Close the underlying connections.
	*/
	public void close(){
		// Failures on close are ignored so that the second connection is still closed. Clearing
		// instance makes instance() return null afterwards.
		try{ inputConnection.close();
		} catch (Exception ex){ }
		try{ outputConnection.close();
		} catch (Exception ex){ }
		instance = null;
	}
	
	/**
	* Execute a single <code>FiniteDifference</code> method call using all rows returned by a query.
	* The method being called must have no more parameters than there are columns returned by the query.
	* Every non-array parameter is taken from the first row. One-dimensional array parameters collect the
	* values of their column over all the returned rows. At most one two-dimensional array parameter is supported;
	* it takes up all the columns not used by the other parameters, with one inner array per column holding
	* the values of that column over all the returned rows.<p>
	*
	* Values of primitive or wrapper types are fetched with the corresponding <code>ResultSet</code> getter
	* (<code>char</code> values are fetched as <code>int</code>), other types with <code>getObject</code>.
	*
	* @param methodName The name of the <code>FiniteDifference</code> method to invoke.
	* @param query The query that will be executed.
	* @return The value returned by the invoked method.
	* @throws java.sql.SQLException If a database error occurs.
	* @throws syvodex.lib.finance.options.exotic.jdbc.FiniteDifferenceJDBCException If no applicable method can be found to execute,
	* the query returned no rows, a parameter is an array of three or more dimensions or there is more than one two-dimensional 
	* array parameter. Exceptions thrown by the method itself will also be caught and wrapped
	* with a <code>FiniteDifferenceJDBCException</code>.
	*/
	public Object oneSelect( String methodName , String query ) throws SQLException , FiniteDifferenceJDBCException {
		Statement statement = null;
		ResultSet resultSet = null;
		
		try{
			Object retObj = null;
			statement = inputConnection.createStatement();
			resultSet = statement.executeQuery( query );
			int columns = resultSet.getMetaData().getColumnCount();
			
			int methodNo = -1;
			
			// The array is sorted by descending parameter count, so walking it backwards visits
			// overloads from fewest to most parameters. methodNo ends at the fitting overload with
			// the most parameters, unless one with exactly one 2D-array parameter is met first.
			search: for( int i = sortedMethods.length; --i >= 0; )
				if( sortedMethods[i].getName().equals( methodName ) ){
					//methods are sorted by descending parameter count, so the remaining candidates all have too many parameters
					if( sortedMethods[i].getParameterTypes().length > columns )
						break;
					
					//take the method with the most parameters that fit, but stop at the first one with exactly one 2D-array parameter
					Class[] params = sortedMethods[i].getParameterTypes();
					boolean foundSingleTwoDimArray = false;
					for( int j = 0; j < params.length; j++ )
						if( params[j].isArray() && (params[j].getComponentType().isArray()) && (!params[j].getComponentType().getComponentType().isArray()) )
							if( !foundSingleTwoDimArray ){
								foundSingleTwoDimArray = true;
							}
							else{
								// A second 2D-array parameter makes this overload unusable here,
								// so the flag is cleared and the search goes on without keeping
								// it as methodNo.
								foundSingleTwoDimArray = false;
								continue search;
							}
					
					methodNo = i;
					if( foundSingleTwoDimArray )
						break;
				}
					
			//fall back to the first method of that name with no more parameters than columns
			if( methodNo < 0 )
				for( int i = 0; i < sortedMethods.length; i++ )
					if( sortedMethods[i].getName().equals( methodName ) )
						if( sortedMethods[i].getParameterTypes().length <= columns ){
							methodNo = i;
							break;
						}

			if( methodNo >= 0 ){
				Method method = sortedMethods[methodNo];
				Class[] paramTypes = method.getParameterTypes();
				
				int numParams = paramTypes.length;
				Object[] params;
				// The first row fills every parameter. A query with no rows is rejected below.
				boolean success = resultSet.next();
				
				if( success ){
					int twoArrayParamNo = -1;
					int twoArrayParamDims = -1;
					Class twoArrayComponentType = null;
					int[] paramColNos = new int[numParams];
					//keep track of all the one-d array parameters. When parsing values, these are treated differently from non-array params
					ArrayList oneDArrayParamNos = new ArrayList();
					
					//find out if there is a 2-array and count the total number of columns to hold the elements of that array.
					//at the same time, collect the indexes of the one-dimensional array parameters, whose values are augmented
					//with every successive row.
					int colNo = 0;
					for( int i = 0; i < numParams; i++, colNo++ ){
						// paramColNos[i] is the first column read for parameter i. Only the
						// 2D-array parameter reads more than one consecutive column.
						paramColNos[i] = colNo+1; //JDBC column indexes start at 1
						
						if( paramTypes[i].isArray() ){
							if( !paramTypes[i].getComponentType().isArray() )
								oneDArrayParamNos.add( new Integer( i ) );
							else if( !paramTypes[i].getComponentType().getComponentType().isArray() ){
								if( twoArrayParamNo < 0 ){
									twoArrayParamNo = i;
									// The 2D-array parameter takes every column left over after
									// one column per other parameter. With 5 columns and 3
									// parameters, the 2D array at parameter 1 covers columns 2 to
									// 4, three inner arrays, and parameter 2 moves to column 5.
									// The loop's own colNo++ supplies the first of those columns.
									colNo += columns - numParams;
									// The inner array count is the spare columns plus the one the
									// parameter would have had anyway. In the example above this
									// is 5 - 3 + 1 = 3.
									twoArrayParamDims = columns - numParams + 1;
									twoArrayComponentType = paramTypes[i].getComponentType().getComponentType();
								}
								else
									throw new FiniteDifferenceJDBCException( "This method cannot handle methods with more than one two-dimensional array parameters. "+
										"Parameters no. " + (twoArrayParamNo+1) + " and " + (i+1) + " are both two-dimensional arrays." );
							}
							else
								throw new FiniteDifferenceJDBCException( "Parameter no. " + (i+1) + " is an array of three or more dimensions. This "+
									"method will only work for methods with up to two-dimension array parameters." );
						}
					}
					
					//convert the array list into a regular int[] array
					int[] oneDArrayParamNosRay = new int[oneDArrayParamNos.size()];
					for( int i = 0; i < oneDArrayParamNos.size(); i++ )
						oneDArrayParamNosRay[i] = ((Integer)oneDArrayParamNos.get(i)).intValue();
					
					params = new Object[numParams];
					
					for( int i = 0; i < oneDArrayParamNosRay.length; i++ )
						params[oneDArrayParamNosRay[i]] = new ArrayList();
					
					if( twoArrayParamNo >= 0 ){
						// The 2D-array parameter is first built as an array of ArrayLists, one per
						// column, so each column can grow row by row. It is turned into the real
						// 2D array after the last row.
						Object[] twoDimArr = (Object[])Array.newInstance( arrayListClass==null ? ( arrayListClass = classForName( "java.util.ArrayList" ) ) : arrayListClass , twoArrayParamDims );
						for( int i = twoArrayParamDims; --i >= 0; )
							twoDimArr[i] = new ArrayList();
							
						params[twoArrayParamNo] = twoDimArr;
					}

					//now set the values of the first row
					for( int i = 0; i < numParams; i++ ){
						int paramCol = paramColNos[i];
						
						if( paramTypes[i].isArray() ){
							if( twoArrayParamNo == i )
								for( int j = 0; j < twoArrayParamDims; j++ )
									((ArrayList)((Object[])params[twoArrayParamNo])[j]).add( getByType( resultSet , paramCol+j , twoArrayComponentType ) );
							else
								((ArrayList)params[i]).add( getByType( resultSet , paramCol , paramTypes[i].getComponentType() ) );
						}
						else
							params[i] = getByType( resultSet , paramCol , paramTypes[i] );
					}
					
					//go on get the rest(s) of the values
					while( resultSet.next() ){
						// After the first row, non-array parameters keep their first-row value.
						// Only the 1D and 2D array parameters receive values from later rows.
						boolean hasParsedFlag = twoArrayParamNo < 0; //skip check of ifs below if there's no 2-arry parameter
						
						for( int i = 0; i < oneDArrayParamNosRay.length; i++ ){
							int paramNo = oneDArrayParamNosRay[i];
							int paramCol = paramColNos[paramNo];
							
							//insert values for the 2-array parameter in order of parameters, not columns
							if( !hasParsedFlag && (twoArrayParamNo < paramNo) ){
								hasParsedFlag = true;
								
								int twoArrayCol = paramColNos[twoArrayParamNo];
								for( int j = 0; j < twoArrayParamDims; j++ )
									((ArrayList)((Object[])params[twoArrayParamNo])[j]).add( getByType( resultSet , twoArrayCol + j , twoArrayComponentType ) );
							}
							
							((ArrayList)params[paramNo]).add( getByType( resultSet , paramCol , paramTypes[paramNo].getComponentType() ) );
						}
						
						//parameter must be caught up on (in case none of the one-d array parameters's indexes are higher than the index of that parameter)
						if( !hasParsedFlag ){
							int paramCol = paramColNos[twoArrayParamNo];
							for( int j = 0; j < twoArrayParamDims; j++ )
								((ArrayList)((Object[])params[twoArrayParamNo])[j]).add( getByType( resultSet , paramCol + j , twoArrayComponentType ) );
						}
					}
					
					//convert one-d arrays from arraylists into regular java arrays
					for( int i = 0; i < oneDArrayParamNosRay.length; i++ ){
						int paramNo = oneDArrayParamNosRay[i];
						ArrayList result = (ArrayList)params[paramNo];
						
						// Array.newInstance with a primitive component type creates a primitive
						// array. Array.set then unboxes each wrapper that getByType produced.
						Object array = Array.newInstance( paramTypes[paramNo].getComponentType() , result.size() );
						for( int j = result.size(); --j >= 0; )
							Array.set( array , j , result.get(j) );
							
						params[paramNo] = array;
					}
					
					if( twoArrayParamNo >= 0 ){
						// The outer array is created with the parameter's component type, for
						// example double[] for a double[][] parameter. This gives invoke the exact
						// declared type rather than an Object[].
						Object[] my2DimArray = (Object[])Array.newInstance( paramTypes[twoArrayParamNo].getComponentType() , twoArrayParamDims );
						
						for( int j = 0; j < twoArrayParamDims; j++ ){							
							ArrayList result = (ArrayList)((Object[])params[twoArrayParamNo])[j];
							
							Object array = Array.newInstance( paramTypes[twoArrayParamNo].getComponentType().getComponentType() , result.size() );
							for( int k = result.size(); --k >= 0; )
								Array.set( array , k , result.get(k) );

							Array.set( my2DimArray , j , array );
						}
						
						params[twoArrayParamNo] = my2DimArray;
					}

					Object returnValue = null;
					try{
						//the method is invoked through reflection
						returnValue = method.invoke( instance , params  );
					}
					catch( Exception e ){
						// Method.invoke wraps exceptions thrown by the method in
						// InvocationTargetException, and only its toString ends up in the message.
						// Argument mismatches from invoke are reported the same way.
						throw new FiniteDifferenceJDBCException( "Method " + methodName + " threw the following exception: " + e.toString() );
					}
					
					return returnValue;
				}
				else
					throw new FiniteDifferenceJDBCException( "The select statement didn't return any entries." );
			}
			else
				throw new FiniteDifferenceJDBCException( "Method " + methodName + " of " + columns + " or less than " + 
					columns + " parameters could not be found." );
		}
		finally{
			// Closing the statement also closes its result set, so the second close is expected to
			// fail silently or do nothing.
			try{ statement.close();
			} catch (Exception ex){ }
			try{ resultSet.close();
			} catch (Exception ex){ }
		}
	}
	
	/**
	* Execute a single <code>FiniteDifference</code> method call using all rows returned by a query and insert the result 
	* with an output query. The parameters are built from the input query as in 
	* <code>oneSelect( String methodName , String query )</code>.<p>
	*
	* If the method returned <code>null</code>, all parameters of the output query are set to null. If the output query has
	* more than one parameter, the returned object must be an array with at least as many elements as there are parameters;
	* element <code>i</code> is used for parameter <code>i+1</code>. If the output query has exactly one parameter, the
	* returned object is used as its value.
	*
	* @param methodName The name of the <code>FiniteDifference</code> method to invoke.
	* @param query The query that will be executed to retrieve the input values from.
	* @param outputQuery The query that will be executed to insert the result of the method.
	* @throws java.sql.SQLException If a database error occurs.
	* @throws syvodex.lib.finance.options.exotic.jdbc.FiniteDifferenceJDBCException If no applicable method can be found to execute,
	* the query returned no rows, a parameter is an array of three or more dimensions, there is more than one two-dimensional 
	* array parameter or the returned value does not fit the output query.
	* An exception thrown by the underlying method will also be caught and wrapped
	* with a <code>FiniteDifferenceJDBCException</code>.
	*/
	public void oneSelect( String methodName , String query , String outputQuery ) throws SQLException , FiniteDifferenceJDBCException {
		Statement statement = null;
		ResultSet resultSet = null;
		
		try{
			Object retObj = null;
			statement = inputConnection.createStatement();
			resultSet = statement.executeQuery( query );
			int columns = resultSet.getMetaData().getColumnCount();
			
			int methodNo = -1;
			
			// The array is sorted by descending parameter count, so walking it backwards visits
			// overloads from fewest to most parameters. methodNo ends at the fitting overload with
			// the most parameters, unless one with exactly one 2D-array parameter is met first.
			search: for( int i = sortedMethods.length; --i >= 0; )
				if( sortedMethods[i].getName().equals( methodName ) ){
					//methods are sorted by descending parameter count, so the remaining candidates all have too many parameters
					if( sortedMethods[i].getParameterTypes().length > columns )
						break;
					
					//take the method with the most parameters that fit, but stop at the first one with exactly one 2D-array parameter
					Class[] params = sortedMethods[i].getParameterTypes();
					boolean foundSingleTwoDimArray = false;
					for( int j = 0; j < params.length; j++ )
						if( params[j].isArray() && (params[j].getComponentType().isArray()) && (!params[j].getComponentType().getComponentType().isArray()) )
							if( !foundSingleTwoDimArray ){
								foundSingleTwoDimArray = true;
							}
							else{
								// A second 2D-array parameter makes this overload unusable here,
								// so the flag is cleared and the search goes on without keeping
								// it as methodNo.
								foundSingleTwoDimArray = false;
								continue search;
							}
					
					methodNo = i;
					if( foundSingleTwoDimArray )
						break;
				}
					
			//fall back to the first method of that name with no more parameters than columns
			if( methodNo < 0 )
				for( int i = 0; i < sortedMethods.length; i++ )
					if( sortedMethods[i].getName().equals( methodName ) )
						if( sortedMethods[i].getParameterTypes().length <= columns ){
							methodNo = i;
							break;
						}

			if( methodNo >= 0 ){
				// The output statement is prepared before the input rows are read, so an invalid
				// output query fails before the method runs.
				PreparedStatement outStatement = outputConnection.prepareStatement( outputQuery );
				try{
				
				int outputCols = -1;
				int index = 0;
				
				try{
					outputCols = outStatement.getParameterMetaData().getParameterCount();
				}
				catch( Exception e ){
					//no meta data available from the prepared statement: count how many ?'s are in the query
					StringTokenizer token = new StringTokenizer( " "+outputQuery+" " , "?" , true );
					outputCols = token.countTokens()/2;
				}

				Method method = sortedMethods[methodNo];
				Class[] paramTypes = method.getParameterTypes();
				
				int numParams = paramTypes.length;
				Object[] params;
				boolean success = resultSet.next();
				
				if( success ){
					int twoArrayParamNo = -1;
					int twoArrayParamDims = -1;
					Class twoArrayComponentType = null;
					int[] paramColNos = new int[numParams];
					//keep track of all the one-d array parameters. When parsing values, these are treated differently from non-array params
					ArrayList oneDArrayParamNos = new ArrayList();
					
					//find out if there is a 2-array and count the total number of columns to hold the elements of that array.
					//at the same time, collect the indexes of the one-dimensional array parameters, whose values are augmented
					//with every successive row.
					int colNo = 0;
					for( int i = 0; i < numParams; i++, colNo++ ){
						// paramColNos[i] is the first column read for parameter i. Only the
						// 2D-array parameter reads more than one consecutive column.
						paramColNos[i] = colNo+1; //JDBC column indexes start at 1
						
						if( paramTypes[i].isArray() ){
							if( !paramTypes[i].getComponentType().isArray() )
								oneDArrayParamNos.add( new Integer( i ) );
							else if( !paramTypes[i].getComponentType().getComponentType().isArray() ){
								if( twoArrayParamNo < 0 ){
									twoArrayParamNo = i;
									// The 2D-array parameter takes every column left over after
									// one column per other parameter. With 5 columns and 3
									// parameters, the 2D array at parameter 1 covers columns 2 to
									// 4, and parameter 2 moves to column 5.
									colNo += columns - numParams;
									// The inner array count is the spare columns plus the one the
									// parameter would have had anyway. In the example above this
									// is 5 - 3 + 1 = 3.
									twoArrayParamDims = columns - numParams + 1;
									twoArrayComponentType = paramTypes[i].getComponentType().getComponentType();
								}
								else
									throw new FiniteDifferenceJDBCException( "This method cannot handle methods with more than one two-dimensional array parameters. "+
										"Parameters no. " + (twoArrayParamNo+1) + " and " + (i+1) + " are both two-dimensional arrays." );
							}
							else
								throw new FiniteDifferenceJDBCException( "Parameter no. " + (i+1) + " is an array of three or more dimensions. This "+
									"method will only work for methods with up to two-dimension array parameters." );
						}
					}
					
					//convert the array list into a regular int[] array
					int[] oneDArrayParamNosRay = new int[oneDArrayParamNos.size()];
					for( int i = 0; i < oneDArrayParamNos.size(); i++ )
						oneDArrayParamNosRay[i] = ((Integer)oneDArrayParamNos.get(i)).intValue();
					
					params = new Object[numParams];
					
					for( int i = 0; i < oneDArrayParamNosRay.length; i++ )
						params[oneDArrayParamNosRay[i]] = new ArrayList();
					
					if( twoArrayParamNo >= 0 ){
						// The 2D-array parameter is first built as an array of ArrayLists, one per
						// column, so each column can grow row by row. It is turned into the real
						// 2D array after the last row.
						Object[] twoDimArr = (Object[])Array.newInstance( arrayListClass==null ? ( arrayListClass = classForName( "java.util.ArrayList" ) ) : arrayListClass , twoArrayParamDims );
						for( int i = twoArrayParamDims; --i >= 0; )
							twoDimArr[i] = new ArrayList();
							
						params[twoArrayParamNo] = twoDimArr;
					}

					//now set the values of the first row
					for( int i = 0; i < numParams; i++ ){
						int paramCol = paramColNos[i];
						
						if( paramTypes[i].isArray() ){
							if( twoArrayParamNo == i )
								for( int j = 0; j < twoArrayParamDims; j++ )
									((ArrayList)((Object[])params[twoArrayParamNo])[j]).add( getByType( resultSet , paramCol+j , twoArrayComponentType ) );
							else
								((ArrayList)params[i]).add( getByType( resultSet , paramCol , paramTypes[i].getComponentType() ) );
						}
						else
							params[i] = getByType( resultSet , paramCol , paramTypes[i] );
					}
					
					//go on get the rest(s) of the values
					while( resultSet.next() ){
						// After the first row, non-array parameters keep their first-row value.
						// Only the 1D and 2D array parameters receive values from later rows.
						boolean hasParsedFlag = twoArrayParamNo < 0; //skip check of ifs below if there's no 2-arry parameter
						
						for( int i = 0; i < oneDArrayParamNosRay.length; i++ ){
							int paramNo = oneDArrayParamNosRay[i];
							int paramCol = paramColNos[paramNo];
							
							//insert values for the 2-array parameter in order of parameters, not columns
							if( !hasParsedFlag && (twoArrayParamNo < paramNo) ){
								hasParsedFlag = true;
								
								int twoArrayCol = paramColNos[twoArrayParamNo];
								for( int j = 0; j < twoArrayParamDims; j++ )
									((ArrayList)((Object[])params[twoArrayParamNo])[j]).add( getByType( resultSet , twoArrayCol + j , twoArrayComponentType ) );
							}
							
							((ArrayList)params[paramNo]).add( getByType( resultSet , paramCol , paramTypes[paramNo].getComponentType() ) );
						}
						
						//parameter must be caught up on (in case none of the one-d array parameters's indexes are higher than the index of that parameter)
						if( !hasParsedFlag ){
							int paramCol = paramColNos[twoArrayParamNo];
							for( int j = 0; j < twoArrayParamDims; j++ )
								((ArrayList)((Object[])params[twoArrayParamNo])[j]).add( getByType( resultSet , paramCol + j , twoArrayComponentType ) );
						}
					}
					
					//convert one-d arrays from arraylists into regular java arrays
					for( int i = 0; i < oneDArrayParamNosRay.length; i++ ){
						int paramNo = oneDArrayParamNosRay[i];
						ArrayList result = (ArrayList)params[paramNo];
						
						// Array.newInstance with a primitive component type creates a primitive
						// array. Array.set then unboxes each wrapper that getByType produced.
						Object array = Array.newInstance( paramTypes[paramNo].getComponentType() , result.size() );
						for( int j = result.size(); --j >= 0; )
							Array.set( array , j , result.get(j) );
							
						params[paramNo] = array;
					}
					
					if( twoArrayParamNo >= 0 ){
						// The outer array is created with the parameter's component type, for
						// example double[] for a double[][] parameter. This gives invoke the exact
						// declared type rather than an Object[].
						Object[] my2DimArray = (Object[])Array.newInstance( paramTypes[twoArrayParamNo].getComponentType() , twoArrayParamDims );
						
						for( int j = 0; j < twoArrayParamDims; j++ ){							
							ArrayList result = (ArrayList)((Object[])params[twoArrayParamNo])[j];
							
							Object array = Array.newInstance( paramTypes[twoArrayParamNo].getComponentType().getComponentType() , result.size() );
							for( int k = result.size(); --k >= 0; )
								Array.set( array , k , result.get(k) );

							Array.set( my2DimArray , j , array );
						}
						
						params[twoArrayParamNo] = my2DimArray;
					}

					Object returnValue = null;
					try{
						//the method is invoked through reflection
						returnValue = method.invoke( instance , params  );
					}
					catch( Exception e ){
						throw new FiniteDifferenceJDBCException( "Method " + methodName + " threw the following exception: " + e.toString() );
					}
					
					setOutputQueryParameters( outStatement , outputCols , returnValue );
					
					// setOutputQueryParameters has added exactly one parameter set to the batch,
					// so this inserts a single row.
					outStatement.executeBatch();
					outStatement.close();
				}
				else
					throw new FiniteDifferenceJDBCException( "The select statement didn't return any entries." );
				}
				finally{
					try{ outStatement.close();
					} catch (Exception ex){ }
				}
			}
			else
				throw new FiniteDifferenceJDBCException( "Method " + methodName + " of " + columns + " or less than " + 
					columns + " parameters could not be found." );
		}
		finally{
			// Closing the statement also closes its result set, so the second close is expected to
			// fail silently or do nothing.
			try{ statement.close();
			} catch (Exception ex){ }
			try{ resultSet.close();
			} catch (Exception ex){ }
		}
	}
	
	/**
	* Execute a <code>FiniteDifference</code> method once for every row returned by a query and insert each result
	* with an output query. The first method of that name with no more parameters than there are columns returned
	* by the query is used. Parameter <code>i</code> is taken from column <code>i+1</code> of the current row.<p>
	*
	* If the method returned <code>null</code>, all parameters of the output query are set to null. If the output query has
	* more than one parameter, the returned object must be an array with at least as many elements as there are parameters;
	* element <code>i</code> is used for parameter <code>i+1</code>. If the output query has exactly one parameter, the
	* returned object is used as its value. The output statement is executed as one batch after all rows were processed.<p>
	*
	* In order to explicitly determine how fields are mapped, the method 
	* <code>public void call( String methodName , String query , String outputQuery , int[][] columnMappings )</code>
	* should be used.
	*
	* @param methodName The name of the <code>FiniteDifference</code> method to invoke.
	* @param query The query that will be executed to retrieve the input values from.
	* @param outputQuery The query that will be executed to insert the result of the method.
	* @throws java.sql.SQLException If a database error occurs.
	* @throws syvodex.lib.finance.options.exotic.jdbc.FiniteDifferenceJDBCException If no applicable method can be found to execute
	* or the returned value does not fit the output query.
	* An exception thrown by the underlying method will also be caught and wrapped
	* with a <code>FiniteDifferenceJDBCException</code> whose message contains the row number of the input query.
	*/
	public void call( String methodName , String query , String outputQuery ) throws SQLException , FiniteDifferenceJDBCException {
		Object retObj = null;
		Statement statement = inputConnection.createStatement();
		PreparedStatement outStatement = null;
		try{
		ResultSet resultSet = statement.executeQuery( query );
		int columns = resultSet.getMetaData().getColumnCount();
		int methodNo = -1;
		
		// Sorted by descending parameter count, so the first match is the overload with the most
		// parameters that still fits in the columns. Parameter k is then read from column k+1, and
		// any extra columns are ignored.
		for( int i = 0; i < sortedMethods.length; i++ )
			if( sortedMethods[i].getName().equals( methodName ) )
				if( sortedMethods[i].getParameterTypes().length <= columns ){
					methodNo = i;
					break;
				}
		
		if( methodNo != -1 ){
			outStatement = outputConnection.prepareStatement( outputQuery );
			
			int outputCols = -1;
			int index = 1;
			
			try{
				outputCols = outStatement.getParameterMetaData().getParameterCount();
			}
			catch( Exception e ){
				//no meta data available from the prepared statement: count how many ?'s are in the query
				StringTokenizer token = new StringTokenizer( " "+outputQuery+" " , "?" , true );
				outputCols = token.countTokens()/2;
			}
			
			Method method = sortedMethods[methodNo];
			Class[] paramTypes = method.getParameterTypes();
			int numParams = paramTypes.length;
			
			/* loop is used to parse input and call the FiniteDifference object the same number of times as there were rows in the input query */
			while( resultSet.next() ){
				Object[] params = new Object[numParams];
				
				Object returnValue = null;
				for( int k = 0; k < numParams; k++ )
					params[k] = getByType( resultSet , k+1 , paramTypes[k] );
				
				try{
					//the method is invoked through reflection
					returnValue = method.invoke( instance , params  );
				}
				catch( Exception e ){
					throw new FiniteDifferenceJDBCException( "Method " + methodName + " failed while invoking row " + 
						resultSet.getRow() + ". Nested exception is " + e.toString() );
				}
				
				// Each row adds one parameter set to the batch. Nothing is written until
				// executeBatch runs after the loop, so an exception on a later row leaves earlier
				// rows unwritten.
				setOutputQueryParameters( outStatement , outputCols , returnValue );
			}
			
			statement.close();
			
			// An input query with no rows leaves the batch empty.
			outStatement.executeBatch();
			outStatement.close();
		}
		else
			throw new FiniteDifferenceJDBCException( "Method " + methodName + " of " + columns + " or less than " + 
				columns + " parameters could not be found." );
		}
		finally{
			try{ statement.close();
			} catch (Exception ex){ }
			try{ outStatement.close();
			} catch (Exception ex){ }
		}
	}
	
	/**
	* Execute a <code>FiniteDifference</code> method once for every row returned by a query and insert each result
	* with an output query, copying some input columns directly into the output query.<p>
	*
	* Every entry of <code>columnMappings</code> is a pair <code>{outputParameter, inputColumn}</code> of 1-based
	* indexes: the value of <code>inputColumn</code> of the current row is set as <code>outputParameter</code> of the
	* output query. The input columns not named in any mapping are passed, in order, as the parameters of the method;
	* the first method of that name with no more parameters than there are such columns is used. The output
	* parameters not named in any mapping receive the result of the method: all of them are set to null if the method
	* returned <code>null</code>, the elements of the returned array if there is more than one, and the returned object
	* itself otherwise.<p>
	*
	* If <code>columnMappings</code> is null, this is the same as 
	* <code>call( String methodName , String query , String outputQuery )</code>.
	*
	* @param methodName The name of the <code>FiniteDifference</code> method to invoke.
	* @param query The query that will be executed to retrieve the input values from.
	* @param outputQuery The query that will be executed to insert the result of the method.
	* @param columnMappings The mapping of input columns to output parameters.
	* @throws java.sql.SQLException If a database error occurs.
	* @throws syvodex.lib.finance.options.exotic.jdbc.FiniteDifferenceJDBCException If no applicable method can be found to execute
	* or the returned value does not fit the output query.
	* Exceptions thrown by the method itself will also be caught and wrapped
	* with a <code>FiniteDifferenceJDBCException</code>.
	*/
	public void call( String methodName , String query , String outputQuery , int[][] columnMappings ) throws SQLException , FiniteDifferenceJDBCException {
		if( columnMappings == null ){
			call( methodName , query , outputQuery );
			return;
		}
		
		Object retObj = null;
		Statement statement = inputConnection.createStatement();
		try{
		ResultSet resultSet = statement.executeQuery( query );
		int columns = resultSet.getMetaData().getColumnCount();
		
		//assume that all incoming columns will be mappable to the FiniteDifference object.
		//remove from this vector the ones that were specified in the mapping tables.
		Vector todoList = new Vector();
		// Indexes in the to-do lists are 0-based. Mapping entries are 1-based, hence the -1 when
		// removing and the +1 when setting.
		for( int i = 0; i < columns; i++ )
			todoList.add( new Integer( i ) );
			
		//remove the input columns named in the mappings (second element of each mapping)
		for( int i = 0; i < columnMappings.length; i++ )
			todoList.remove( new Integer( columnMappings[i][1]-1 ) );
		
		int searchColumns = todoList.size();
		int[] searchColumn = new int[searchColumns];
		for( int i = 0; i < searchColumns; i++ )
			searchColumn[i] = ((Integer)todoList.get( i )).intValue();
			
		int methodNo = -1;
		
		for( int i = 0; i < sortedMethods.length; i++ )
			if( sortedMethods[i].getName().equals( methodName ) )
				if( sortedMethods[i].getParameterTypes().length <= searchColumns ){
					methodNo = i;
					break;
				}
		
		if( methodNo != -1 ){
			PreparedStatement outStatement = outputConnection.prepareStatement( outputQuery );
			
			int outputCols = -1;
			int index = 1;
			
			try{
				outputCols = outStatement.getParameterMetaData().getParameterCount();
			}
			catch( Exception e ){
				//no meta data available from the prepared statement: count how many ?'s are in the query
				StringTokenizer token = new StringTokenizer( " "+outputQuery+" " , "?" , true );
				outputCols = token.countTokens()/2;
			}
			
			try{
			//assume that all output parameters will receive the result of the FiniteDifference object.
			//remove from this vector the ones that were specified in the mapping tables.
			Vector outTodoList = new Vector();
			for( int i = 0; i < outputCols; i++ )
				outTodoList.add( new Integer( i ) );
				
			//remove the output parameters named in the mappings (first element of each mapping)
			for( int i = 0; i < columnMappings.length; i++ )
				outTodoList.remove( new Integer( columnMappings[i][0]-1 ) );
			
			int outSearchColumns = outTodoList.size();
			int[] outSearchColumn = new int[outSearchColumns];
			for( int i = 0; i < outSearchColumns; i++ )
				outSearchColumn[i] = ((Integer)outTodoList.get( i )).intValue();

			Method method = sortedMethods[methodNo];
			Class[] paramTypes = method.getParameterTypes();
			int numParams = paramTypes.length;
			
			/* loop is used to parse input and call the FiniteDifference object the same number of times as there were rows in the input query */
			while( resultSet.next() ){
				Object[] params = new Object[numParams];
				
				Object returnValue = null;
				for( int k = 0; k < numParams; k++ )
					params[k] = getByType( resultSet , searchColumn[k]+1 , paramTypes[k] );
				
				try{
					//the method is invoked through reflection
					returnValue = method.invoke( instance , params  );
				}
				catch( Exception e ){
					throw new FiniteDifferenceJDBCException( "Method " + methodName + " failed while invoking row " + 
						resultSet.getRow() + ". Nested exception is " + e.toString() );
				}

				//put null values for all the non-mapped output parameters if the method returned null
				if( returnValue == null )
					for( int i = 0; i < outSearchColumns; i++ ){
						// Type code 0 is java.sql.Types.NULL.
						outStatement.setNull( outSearchColumn[i]+1 , java.sql.Types.NULL );
					}
				else if( outSearchColumns > 1 ){	//more than 1 returned column. Make sure that returnValue is an array and contains
																							//all the elements
					if( returnValue.getClass().isArray() ){
						if( Array.getLength( returnValue ) >= outSearchColumns ){
							for( int i = 0; i < outSearchColumns; i++ )
								outStatement.setObject( outSearchColumn[i]+1 , Array.get( returnValue , i ) );
						}
						else
							throw new FiniteDifferenceJDBCException( "Result of method " + 
								methodName + " incompatible with output query on row " + resultSet.getRow() + 
								" (array length and number of parameters do not match: "+ Array.getLength( returnValue ) + 
								"<" + outSearchColumns + ")" );
					}
					else
						throw new FiniteDifferenceJDBCException( "Output query has multiple IN values but method " + 
							methodName + " did not return an array on row " + resultSet.getRow() );
				}
				else if( outSearchColumns == 1 )	//one return value
					outStatement.setObject( outSearchColumn[0]+1 , returnValue );

				//copy the mapped input columns into their output parameters
				for( int i = 0; i < columnMappings.length; i++ )
					outStatement.setObject( columnMappings[i][0] , resultSet.getObject( columnMappings[i][1] ) );
				
				// One parameter set per input row. All rows are written together by executeBatch
				// after the loop.
				outStatement.addBatch();
			}
			
			statement.close();
			
			outStatement.executeBatch();
			outStatement.close();
			}
			finally{
				try{ outStatement.close();
				} catch (Exception ex){ }
			}
		}
		else
			throw new FiniteDifferenceJDBCException( "Method " + methodName + " of " + columns + " or less than " + 
				columns + " parameters could not be found." );
		}
		finally{
			try{ statement.close();
			} catch (Exception ex){ }
		}
	}
	
	
	/**
	* Execute a single <code>FiniteDifference</code> method call with an array of input parameter objects and insert the 
	* result with an output query. The first method of that name with no more parameters than there are elements in 
	* <code>params</code> is used; its parameters are taken from the first elements of <code>params</code>.
	* A null <code>params</code> is treated as an empty array.<p>
	*
	* If the method returned <code>null</code>, all parameters of the output query are set to null. If the output query has
	* more than one parameter, the returned object must be an array with at least as many elements as there are parameters;
	* element <code>i</code> is used for parameter <code>i+1</code>. If the output query has exactly one parameter, the
	* returned object is used as its value.
	*
	* @param methodName The name of the <code>FiniteDifference</code> method to invoke.
	* @param params The array of objects that will be passed as input to the method <code>methodName</code>.
	* @param outputQuery The query that will be executed to insert the result of the method.
	* @throws java.sql.SQLException If a database error occurs.
	* @throws syvodex.lib.finance.options.exotic.jdbc.FiniteDifferenceJDBCException If no applicable method can be found to execute
	* or the returned value does not fit the output query.
	* An exception thrown by the underlying method will also be caught and wrapped
	* with a <code>FiniteDifferenceJDBCException</code>.
	* @see java.lang.reflect.Method
	*/
	public void call( String methodName , Object[] params , String outputQuery ) throws SQLException , FiniteDifferenceJDBCException {
		Object retObj = null;
		if( params == null )
			params = new Object[0];
		
		int methodNo = -1;
		
		// Sorted by descending parameter count, so the first match is the overload with the most
		// parameters not exceeding params.length. Only the leading elements of params are passed
		// on.
		for( int i = 0; i < sortedMethods.length; i++ )
			if( sortedMethods[i].getName().equals( methodName ) )
				if( sortedMethods[i].getParameterTypes().length <= params.length ){
					methodNo = i;
					break;
				}
		
		if( methodNo != -1 ){
			PreparedStatement outStatement = outputConnection.prepareStatement( outputQuery );
			
			int outputCols = -1;
			int index = 1;
			
			try{
				outputCols = outStatement.getParameterMetaData().getParameterCount();
			}
			catch( Exception e ){
				//no meta data available from the prepared statement: count how many ?'s are in the query
				StringTokenizer token = new StringTokenizer( " "+outputQuery+" " , "?" , true );
				outputCols = token.countTokens()/2;
			}

			Method method = sortedMethods[methodNo];
			Class[] paramTypes = method.getParameterTypes();
			
			int numParams = paramTypes.length;
			
			try{
			Object returnValue = null;
			Object[] realParams = new Object[numParams];
			// Extra elements beyond the method's parameter count are dropped.
			for( int k = 0; k < numParams; k++ )
				realParams[k] = params[k];
			
			try{
				//the method is invoked through reflection
				returnValue = method.invoke( instance , realParams  );
			}
			catch( Exception e ){
				throw new FiniteDifferenceJDBCException( "Method " + methodName + " failed. Nested exception is " + e.toString() );
			}
			
			setOutputQueryParameters( outStatement , outputCols , returnValue );
			outStatement.executeBatch();
			outStatement.close();
			}
			finally{
				try{ outStatement.close();
				} catch (Exception ex){ }
			}
		}
		else
			throw new FiniteDifferenceJDBCException( "Method " + methodName + " of " + params.length + " or less than " + 
				params.length + " parameters could not be found." );
	}
	
	/**
	* Executes a <code>FiniteDifference</code> method once for every row returned by an input query. This method is analogous to 
	* the method <code>call( String methodName , String query , String outputQuery )</code>, except for the fact that
	* the methods's return values are returned in an array: if the input query returned <i>N</i> rows, the array will have 
	* <i>N</i> elements, each of which is the return value of the execution on the corresponding row (null if the method 
	* returned void).
	*
	* @param methodName The name of the <code>FiniteDifference</code> method to invoke.
	* @param query The query that will be executed to retrieve the input values from.
	* @throws java.sql.SQLException If a database error occurs.
	* @throws syvodex.lib.finance.options.exotic.jdbc.FiniteDifferenceJDBCException If no applicable method can be found to execute
	* or the method threw an exception.
	* @return An array of objects, each of whose elements corresponds to the return value on execution <i>i</i>.
	* @see java.lang.reflect.Method
	*/
	public Object[] call( String methodName , String query ) throws SQLException , FiniteDifferenceJDBCException {
		Object retObj = null;
		Statement statement = inputConnection.createStatement();
		try{
		ResultSet resultSet = statement.executeQuery( query );
		int columns = resultSet.getMetaData().getColumnCount();
		int methodNo = -1;
		
		// Sorted by descending parameter count, so the first match is the overload with the most
		// parameters that still fits in the columns. Extra columns are ignored.
		for( int i = 0; i < sortedMethods.length; i++ )
			if( sortedMethods[i].getName().equals( methodName ) )
				if( sortedMethods[i].getParameterTypes().length <= columns ){
					methodNo = i;
					break;
				}
		
		if( methodNo != -1 ){
			Vector returnValues = new Vector();
			
			Method method = sortedMethods[methodNo];
			Class[] paramTypes = method.getParameterTypes();
			int numParams = paramTypes.length;
			
			/* loop is used to parse input and call the FiniteDifference object the same number of times as there were rows in the input query */
			while( resultSet.next() ){
				Object[] params = new Object[numParams];
				Object returnValue = null;
				for( int k = 0; k < numParams; k++ )
					params[k] = getByType( resultSet , k+1 , paramTypes[k] );
				
				try{
					//the method is invoked through reflection
					returnValue = method.invoke( instance , params  );
				}
				catch( Exception e ){
					throw new FiniteDifferenceJDBCException( "Method " + methodName + " failed while invoking row " + 
						resultSet.getRow() + ". Nested exception is " + e.toString() );
				}
				returnValues.addElement( returnValue );
			}
			
			statement.close();
			
			// Each element matches one input row, in row order. It is null when the method is void
			// or returned null.
			return returnValues.toArray();
		}
		else
			throw new FiniteDifferenceJDBCException( "Method " + methodName + " of " + columns + " or less than " + 
				columns + " parameters could not be found." );
		}
		finally{
			try{ statement.close();
			} catch (Exception ex){ }
		}
	}
	
	/**
	 * Returns an array of all the methods declared by the internal <code>FiniteDifference</code> instance sorted
	 * by the number of parameters in each method.
	 *
	 * @return All of the class's methods sorted by descending number of parameters.
	 */
	private Method[] getSortedMethods(){
		Method[] unsorteds = instance.getClass().getDeclaredMethods();
		Arrays.sort( unsorteds , new Comparator() {
				public int compare( Object m1 , Object m2 ){
					// Computes m2 count minus m1 count, so methods with more parameters sort
					// first. Parameter counts are small, so the subtraction cannot overflow.
					// getDeclaredMethods lists only methods declared by the class itself,
					// including non-public ones, and excludes inherited ones.
					return -((Method)m1).getParameterTypes().length + ((Method)m2).getParameterTypes().length;
				}
			});
			
		return unsorteds;		
	}
	
	/**
	 * Establish the input and output connections.
	 */
	private void establishConnections() throws ClassNotFoundException , SQLException , InstantiationException , IllegalAccessException , ExceptionInInitializerError , SecurityException{
		if( separateConnections ){
			Driver driver = null;
			Properties properties = null;
			
			driver = (Driver)Class.forName( inputDriverName ).newInstance();
			// new Properties(defaults) keeps the caller's object as a read-only fallback, so
			// setting user and password here does not alter inputInfo. Without inputInfo, the
			// system properties are the fallback.
			if( inputInfo != null )
				properties = new Properties( inputInfo );
			else
				properties = new Properties( System.getProperties() );
				
			if (inputUser!=null) properties.setProperty( "user" , inputUser );
			if (inputPassword!=null) properties.setProperty( "password" , inputPassword );
			
			// Driver.connect returns null when the driver does not accept the URL, which leaves
			// the connection null.
			inputConnection = driver.connect( inputURL , properties );
			
			driver = (Driver)Class.forName( outputDriverName ).newInstance();
			// The output side is built the same way, with its own driver and properties.
			if( outputInfo != null )
				properties = new Properties( outputInfo );
			else
				properties = new Properties( System.getProperties() );
				
			if (outputUser!=null) properties.setProperty( "user" , outputUser );
			if (outputPassword!=null) properties.setProperty( "password" , outputPassword );
			
			outputConnection = driver.connect( outputURL , properties );
		}
		else{
			Driver driver = null;
			Properties properties = null;
			
			driver = (Driver)Class.forName( inputDriverName ).newInstance();
			if( inputInfo != null )
				properties = new Properties( inputInfo );
			else
				properties = new Properties( System.getProperties() );
				
			if (inputUser!=null) properties.setProperty( "user" , inputUser );
			if (inputPassword!=null) properties.setProperty( "password" , inputPassword );
			
			inputConnection = driver.connect( inputURL , properties );
			
			// In single-database mode both fields refer to one Connection. close() then closes it
			// twice, and the second close is swallowed.
			outputConnection = inputConnection;
		}
	}
	
	/**
	 * Gets a value from <code>resultSet</code> based on its parameter class type and returns
	 * it as an object in the matching wrapper class (<code>char</code> values are fetched as <code>int</code>).
	 * @param resultSet The results from which the value will be fetched.
	 * @param index The column number to get the value from.
	 * @param clazz The parameter class to retrieve. If this is the class of an array, the column is
	 * fetched as an SQL array.
	 * @return The object from field no. <code>index</code> and type <code>clazz</code>, for the current row.
	 * @throws java.sql.SQLException If a database error occurs.
	 */		
	private Object getByType( ResultSet resultSet , int index , Class clazz ) throws SQLException {
		// Each branch accepts both the primitive class and its wrapper, because the reflected
		// parameter types may be either. The wrapper classes are looked up once and cached in the
		// static fields. Values come back boxed, which is what Method.invoke and Array.set expect.
		if( clazz==byte.class || clazz==(byteClass==null ? ( byteClass = classForName( "java.lang.Byte" ) ) : byteClass) )
    		return new Byte( resultSet.getByte( index ) );
    	else if( clazz==short.class || clazz==(shortClass==null ? ( shortClass = classForName( "java.lang.Short" ) ) : shortClass) )
			return new Short( resultSet.getShort(index) );
		else if( clazz == int.class || clazz==(integerClass==null ? ( integerClass = classForName( "java.lang.Integer" ) ) : integerClass))
			return new Integer( resultSet.getInt( index ) );
		else if( clazz==long.class || clazz==(longClass==null ? ( longClass = classForName( "java.lang.Long" ) ) : longClass) )
			return new Long( resultSet.getLong( index ) );
		else if( clazz==float.class || clazz==(floatClass==null ? ( floatClass = classForName( "java.lang.Float" ) ) : floatClass) )
			return new Float( resultSet.getFloat( index ) );
		else if( clazz==double.class || clazz==(doubleClass==null ? ( doubleClass = classForName( "java.lang.Double" ) ) : doubleClass) )
			return new Double( resultSet.getDouble( index ) );
		else if( clazz==boolean.class || clazz==(booleanClass==null ? ( booleanClass = classForName( "java.lang.Boolean" ) ) : booleanClass) )
			return new Boolean( resultSet.getBoolean( index ) );
		else if( clazz==char.class || clazz==(characterClass==null ? ( characterClass = classForName( "java.lang.Character" ) ) : characterClass) )
			return new Character( (char)resultSet.getInt( index ) );
		else if( clazz.isArray() ){
			java.sql.Array array = resultSet.getArray( index );
			return array == null ? null : array.getArray();
		}
		else
			return resultSet.getObject( index );
	}
	
	/**
	* Set the output parameters of a query from a returned value and add them to the batch.
	* @param outStatement The prepared statement whose parameters will be set.
	* @param outputCols The number of output columns.
	* @param returnValue The value returned from which the parameters will be inserted with.
	*/
	private void setOutputQueryParameters( PreparedStatement outStatement , int outputCols , Object returnValue ) throws SQLException{
		if( returnValue == null )
			for( int i = 1; i <= outputCols; i++ ){
				// Type code 0 is java.sql.Types.NULL. Every output parameter is nulled when the
				// method returns null or void.
				outStatement.setNull( i , java.sql.Types.NULL );
			}
		else if( outputCols>1 ){	//more than 1 returned column. Make sure that returnValue is an array and contains
																//all the elements
			if( returnValue.getClass().isArray() ){
				// Longer arrays are allowed. Only the first outputCols elements are used, element
				// i going to parameter i+1.
				if( Array.getLength( returnValue ) >= outputCols ){
					for( int i = 0; i < outputCols; i++ )
						outStatement.setObject( i+1 , Array.get( returnValue , i ) );
				}
				else	
					throw new FiniteDifferenceJDBCException( "Array returned by method has fewer elements than the number of parameters in output statement ("+ Array.getLength( returnValue ) + 
						"<" + outputCols + ")" );
			}
			else
				throw new FiniteDifferenceJDBCException( "Output query has multiple parameters but method did not return an array" );
		}
		else if( outputCols==1 )	//one return value. 
			outStatement.setObject( 1 , returnValue );
			
		// Always adds to the batch. Callers must call executeBatch for anything to reach the
		// database.
		outStatement.addBatch();
	}
	
	/* Loads a class by name, rethrowing a missing class as a NoClassDefFoundError. */
    static Class classForName( String name ){
    	try{
    		return Class.forName( name );
    	}
    	catch( ClassNotFoundException cnfe ){
    		// Converts the checked exception to an Error so the ternary caching expressions need
    		// no try block.
    		throw new NoClassDefFoundError( cnfe.getMessage() );
    	}
    }
    
    /**
     * Lazily filled caches for the wrapper and ArrayList class objects used in the comparisons
     * above.
     */
    static Class arrayListClass , byteClass , shortClass , integerClass , longClass , floatClass , doubleClass , booleanClass ,
    			characterClass;
}
