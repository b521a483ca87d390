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

import syvodex.lib.finance.futures.Interest;

/**
 * This class provides a way to use the Interest class from a relational database.
 * It selects data from the database, converts the columns of the result set to the
 * parameter types of a method of the Interest class and invokes that method through
 * reflection. The results can either be returned or inserted into the database
 * through a prepared output statement.
 * <p>
 * To locate a method, the declared methods of the Interest class are sorted by
 * their number of parameters; a method is chosen by name among those whose number
 * of parameters does not exceed the number of available columns.
 * <p>
 * The JDBC driver class must be available on the classpath. Input and output
 * statements can use the same connection or two separate connections.
 * <p>
 * Arguments that cannot be obtained from an input query can be passed directly
 * with {@link #call(String,Object[],String) call()}, and the underlying Interest
 * instance is available through {@link #instance()}.
 */

public class InterestJDBC {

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
	 * Establishes one connection for the input queries and another one for the output
	 * statements, and instantiates the Interest instance that the methods are invoked on.
	 *
	 * @param inputDriverName The name of the Java driver for the input connection.
	 * @param inputURL The URL for obtaining a JDBC connection to the database for the input queries.
	 * @param inputUser The user name to use for the input connection.
	 * @param inputPassword The password to use for the input connection.
	 * @param inputInfo Default connection properties for the input connection; if null, the system properties are used.
	 * @param outputDriverName The name of the Java driver for the output connection.
	 * @param outputURL The URL for obtaining a JDBC connection to the database for the output statements.
	 * @param outputUser The user name to use for the output connection.
	 * @param outputPassword The password to use for the output connection.
	 * @param outputInfo Default connection properties for the output connection; if null, the system properties are used.
	 */
	public InterestJDBC(String inputDriverName, String inputURL, String inputUser, String inputPassword, Properties inputInfo,
						String outputDriverName, String outputURL, String outputUser, String outputPassword, Properties outputInfo)
	throws InterestJDBCException, SQLException {
		try {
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
			instance = new Interest();
			sortedMethods = getSortedMethods();
		}
		catch (ClassNotFoundException e) {
			// Only the input connection is closed on this path. Exceptions from close, including a
			// NullPointerException when the connection was never set, are ignored.
			try { inputConnection.close(); } catch(Exception sqle) {}
			throw new InterestJDBCException("Could not find driver. Nested exception is: "+e.toString()); // Bailing out with nested excpetion

		}
		catch(InstantiationException e) {
			try { inputConnection.close(); } catch(Exception sqle) {}
			throw new InterestJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e.toString()); // Bailing out with nested excpetion
		}
		catch(Throwable e) {
			// This catch-all also handles IllegalAccessException and SQLException from
			// establishConnections, and closes both connections.
			try { inputConnection.close(); } catch(Exception sqle) {}
			try { outputConnection.close(); } catch(Exception sqle) {}
			throw new InterestJDBCException("Error or exception caught while establishing JDBC connections with the Interest class. Nested exception is: "+e.toString());
		}
		
	}

	/**
	 * This constructor establishes a connection to a database, used for both input and output,
	 * and instantiates the Interest instance that the methods are invoked on.
	 *
	 * @param driverName The name of the Java driver for obtaining a JDBC connection to the database.
	 * @param url The URL for obtaining a JDBC connection to the database.
	 * @param user The user name to connect as.
	 * @param password The password to use for connecting to the database.
	 * @param info Default connection properties; if null, the system properties are used.
	 */
	public InterestJDBC(String driverName, String url, String user, String password, Properties info) throws java.sql.SQLException, InterestJDBCException {
		try {
			separateConnections = false;
			this.inputDriverName = driverName;
			this.inputURL = url;
			this.inputUser = user;
			this.inputPassword = password;
			this.inputInfo = info;
			establishConnections();
			instance = new Interest();
			sortedMethods = getSortedMethods();
		}
		catch (ClassNotFoundException e) {
			try { inputConnection.close(); } catch(Exception sqle) {}
			throw new InterestJDBCException("Could not find driver. Nested exception is: "+e.toString()); // Bailing out with nested excpetion

		}
		catch(InstantiationException e) {
			try { inputConnection.close(); } catch(Exception sqle) {}
			throw new InterestJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: "+e.toString()); // Bailing out with nested excpetion
		}
		catch(Throwable e) {
			try { inputConnection.close(); } catch(Exception sqle) {}
			throw new InterestJDBCException("Error or exception caught while establishing JDBC connections with the Interest class. Nested exception is: "+e.toString());
		}
		// Reached only when the constructor succeeds. establishConnections has already made both
		// fields refer to the same connection.
		outputConnection = inputConnection;
	}

	/**
	 * Returns the Interest instance created with this instance.
	 */
	public Interest instance() {
		return (Interest)instance;
	}

	/**
	 * Closes the connections. This instance is invalidated.
	 */
	public void close() {
		try { inputConnection.close(); } catch (Exception e) {}
		try { outputConnection.close(); } catch (Exception e) {}
		// Clearing instance makes later invocations run against null. Static Interest methods
		// would still run, but instance methods fail.
		instance = null;
	}

	/**
	 * This method invokes the given {@link syvodex.lib.finance.futures.Interest Interest} method once, using
	 * the whole result set of the query. Scalar parameters are taken from the first row; one-dimensional
	 * array parameters collect their column over all rows. A single two-dimensional array parameter takes
	 * all the columns left over by the other parameters, each of them collected over all rows.
	 * 
	 * @param methodName The name of the Interest method to use.
	 * @param query The query to be processed.
	 * @return The result of the method.
	 */
	public Object oneSelect(String methodName, String query) throws java.sql.SQLException, InterestJDBCException {

		Object rv=null;

		Statement stmt=null;
		ResultSet rset=null;
		try {
			stmt = inputConnection.createStatement();
			rset = stmt.executeQuery(query);
			int argsNum=rset.getMetaData().getColumnCount();
			int methodIndex=-1;
			// Walks the candidates from the fewest parameters up and stops at the first one with exactly one
			// two-dimensional array parameter; otherwise the last fitting candidate is kept.
			nextMethod:
			for (int i=sortedMethods.length; --i>=0;) {
				if (sortedMethods[i].getName().equals(methodName)) {
					if (sortedMethods[i].getParameterTypes().length>argsNum)
						break;
					Class[] argTypes = sortedMethods[i].getParameterTypes();
					boolean isUseAll=false;
					boolean isForced=false;
					nextArg:
					for (int t=0; t<argTypes.length; t++) {
						// Matches exactly a two-dimensional array of a non-array component, such
						// as double[][]. The first such parameter sets isUseAll, and a second one
						// makes the candidate unusable, so the search goes on with the next one.
						if (argTypes[t].isArray() && argTypes[t].getComponentType().isArray() && !argTypes[t].getComponentType().getComponentType().isArray()) {
							if (!isForced) {
								isUseAll = true;
								isForced = true;
								continue nextArg;
							} else {
								isUseAll = false;
								continue nextMethod;
							}
						}
					}
					if (isUseAll) {
						methodIndex=i;
						break;
					} else {
						methodIndex=i;
					}
				}
			}
			// Fallback when no candidate was kept. Scanning from index 0, this picks the overload
			// with the most parameters that still fit into argsNum columns.
			if (methodIndex<0)
				for (int i=0; i<sortedMethods.length; i++)
					if (sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length<=argsNum) {
						methodIndex = i;
						break;
					}
			if (methodIndex<0)
				throw new InterestJDBCException("Method "+methodName+" of "+argsNum+" or less than "+argsNum+" parameters could not be found.");
			Method theMethod = sortedMethods[methodIndex];
			Class[] argTypes = theMethod.getParameterTypes();

			if (rset.next()) {
				int argsCount=argTypes.length;
				int usedColumn=-1;
				int arrayLength=-1;
				int otherColumnIdsNo=0;
				Class usedType=null;
				int[] usedIndex = new int[argsCount];
				ArrayList a = new ArrayList();
				// Maps each parameter j to its 1-based column usedIndex[j]. ji advances by one per
				// parameter, and the two-dimensional parameter also reserves the spare
				// argsNum-argsCount columns.
				for (int j=0, ji=0; j<argsCount; j++, ji++) {
					usedIndex[j]=ji+1;
					if (argTypes[j].isArray()) {
						if (argTypes[j].getComponentType().isArray()) {
							if (!argTypes[j].getComponentType().getComponentType().isArray()) {
								if (usedColumn<0) {
									usedColumn=j;
									// ji stays unchanged here because otherColumnIdsNo is still 0.
									// Only the spare-column count argsNum-argsCount is added,
									// which shifts every later parameter to the right.
									ji-=otherColumnIdsNo;
									otherColumnIdsNo+=argsNum-argsCount;
									ji+=otherColumnIdsNo;
									// The two-dimensional parameter gets one inner array per
									// column it owns. For example, with 5 columns and parameters
									// (double[], double[][], double), argsCount is 3 and
									// arrayLength is 3. The parameters then read column 1, columns
									// 2 to 4, and column 5.
									arrayLength=argsNum-argsCount+1;
									usedType=argTypes[j].getComponentType().getComponentType();
								} else {
									// Only one two-dimensional parameter can be filled, because
									// the spare columns can be handed to only one parameter.
									throw new InterestJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+(usedColumn+1)+" and "+(j+1)+" are both two-dimensional arrays.");
								}
							}
							else 
								throw new InterestJDBCException("Parameter no. "+(j+1)+" is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
						}
						else
							a.add(new Integer(j));
					}
				}
				int[] arrayColumnIndexes = new int[a.size()];
				for (int t=0; t<a.size(); t++)
					arrayColumnIndexes[t] = ((Integer)a.get(t)).intValue();
				Object[] arglist = new Object[argsCount];

				for (int t=0; t<arrayColumnIndexes.length; t++)
					arglist[arrayColumnIndexes[t]] = new ArrayList();
				if (usedColumn>=0) {
					Class aListClass;
					if (arrayListClass == null)
						{ aListClass = classForName("java.util.ArrayList"); arrayListClass = aListClass; }
					else aListClass = arrayListClass;

					// An ArrayList[] with one list per owned column. Each list gathers that column
					// over all rows.
					arglist[usedColumn] = Array.newInstance(aListClass, arrayLength); //  Array of arrays
					for (int t=arrayLength; --t>=0; )
						Array.set(arglist[usedColumn], t, new ArrayList());
				}
				// The first row also fills scalar parameters. Later rows only extend the array
				// parameters, so scalars always come from the first row.
				for (int j=0; j<argsCount; j++) {
					if (argTypes[j].isArray()) {
						if (j==usedColumn) {
							for (int k=0; k<arrayLength; k++)
								((ArrayList)Array.get(arglist[j], k)).add(getByType(rset, usedIndex[j]+k, usedType));
						} else
							((ArrayList)arglist[j]).add(getByType(rset, usedIndex[j], argTypes[j].getComponentType()));
					} else {
						arglist[j]=getByType(rset, usedIndex[j], argTypes[j]);
					}
				}
				boolean usedColumnFound;
				while (rset.next()) {

					// usedColumnFound starts true when there is no two-dimensional parameter, so
					// the blocks below are skipped.
					usedColumnFound = usedColumn<0;

					for (int k=0; k<arrayColumnIndexes.length; k++) {
						int j = arrayColumnIndexes[k];
						int ji = usedIndex[j];
						// Appends this row's two-dimensional columns once, just before the first
						// one-dimensional array parameter that follows it. If none follows, the
						// block after the loop appends them.
						if (!usedColumnFound && usedColumn<j) {
							usedColumnFound=true;
							for (int n=0; n<arrayLength; n++)
								((ArrayList)Array.get(arglist[usedColumn], n)).add(getByType(rset, usedIndex[usedColumn]+n, usedType));
						}
						((ArrayList)arglist[j]).add(getByType(rset, ji, argTypes[j].getComponentType()));
					}
					if (!usedColumnFound) {
						usedColumnFound = true;
						int ji = usedIndex[usedColumn];
						for (int n=0; n<arrayLength; n++)
							((ArrayList)Array.get(arglist[usedColumn], n)).add(getByType(rset, ji+n, usedType));
					}
				}
				
				for (int k=0; k<arrayColumnIndexes.length; k++) {
					int j = arrayColumnIndexes[k];
					ArrayList l = (ArrayList)arglist[j];
					// Array.set unwraps boxed values into primitive component arrays, so the Byte,
					// Double and other values from getByType must match the component type.
					Object a1 = Array.newInstance(argTypes[j].getComponentType(), l.size());
					for (int i=l.size(); --i>=0; )
						Array.set(a1, i, l.get(i));
					arglist[j] = a1;
				}
				if (usedColumn>=0) {
					// Builds the outer array from the parameter's own component type, for example
					// double[] for double[][]. It holds arrayLength inner arrays, each as long as
					// the number of rows.
					Object a1 = Array.newInstance(argTypes[usedColumn].getComponentType(), arrayLength);
					for (int k=0; k<arrayLength; k++) {
						ArrayList l = (ArrayList)Array.get(arglist[usedColumn], k);
						Object a2 = Array.newInstance(argTypes[usedColumn].getComponentType().getComponentType(), l.size());
						for (int i=l.size(); --i>=0; )
							Array.set(a2, i, l.get(i));
						Array.set(a1, k, a2);
					}
					arglist[usedColumn] = a1;

				}
				Object result=null;

				try {
					// Any failure inside the invoked method is rethrown as InterestJDBCException
					// with only the text of the caught exception.
					result = theMethod.invoke(instance, arglist);
				} catch (Exception e) {
					throw new InterestJDBCException("Method "+methodName+" threw the following exception: "+e.toString());
				}
				return result;
			} else {
				// An empty result set is an error here, and the method is not invoked.
				throw new InterestJDBCException("The select statement didn't return any entries.");
			}
		} finally {
			// Both closes ignore every exception, including the null stmt or rset left when
			// createStatement or executeQuery fails.
			try { stmt.close(); } catch (Exception e) {}
			try { rset.close(); } catch (Exception e) {}
		}
	}



	/**
	 * This method invokes the given {@link syvodex.lib.finance.futures.Interest Interest} method once, using
	 * the whole result set of the query in the same way as {@link #oneSelect(String,String) oneSelect(String,String)}.
	 * It then inserts the result into the database using outputQueryText as a
	 * {@link java.sql.PreparedStatement PreparedStatement}.
	 * 
	 * <p>If the PreparedStatement has more than one parameter, the method must return an array with at least
	 * as many elements, which are bound to the parameters in order. A null result binds NULL to every parameter.
	 * 
	 * @param methodName The name of the Interest method to use.
	 * @param query The query to be processed.
	 * @param outputQueryText The statement that is prepared on the output connection to store the result.
	 */
	public void oneSelect(String methodName, String query, String outputQueryText)  throws java.sql.SQLException, InterestJDBCException{
		PreparedStatement outputStatement = null;

		Statement stmt=null;
		ResultSet rset=null;
		try {
			stmt = inputConnection.createStatement();
			rset = stmt.executeQuery(query);
			int argsNum=rset.getMetaData().getColumnCount();
			int methodIndex=-1;
			// Walks the candidates from the fewest parameters up and stops at the first one with exactly one
			// two-dimensional array parameter; otherwise the last fitting candidate is kept.
			nextMethod:
			for (int i=sortedMethods.length; --i>=0;) {
				if (sortedMethods[i].getName().equals(methodName)) {
					if (sortedMethods[i].getParameterTypes().length>argsNum)
						break;
					Class[] argTypes = sortedMethods[i].getParameterTypes();
					boolean isUseAll=false;
					boolean isForced=false;
					nextArg:
					for (int t=0; t<argTypes.length; t++) {
						if (argTypes[t].isArray() && argTypes[t].getComponentType().isArray() && !argTypes[t].getComponentType().getComponentType().isArray()) {
							if (!isForced) {
								isUseAll = true;
								isForced = true;
								continue nextArg;
							} else {
								isUseAll = false;
								continue nextMethod;
							}
						}
					}
					if (isUseAll) {
						methodIndex=i;
						break;
					} else {
						methodIndex=i;
					}
				}
			}
			if (methodIndex<0)
				for (int i=0; i<sortedMethods.length; i++)
					if (sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length<=argsNum) {
						methodIndex = i;
						break;
					}
			if (methodIndex<0)
				throw new InterestJDBCException("Method "+methodName+" of "+argsNum+" or less than "+argsNum+" parameters could not be found.");
			
			outputStatement = outputConnection.prepareStatement(outputQueryText);
			// The number of output parameters is taken from the statement metadata when the driver
			// supplies it. Otherwise it is counted from the text below.
			boolean columnCountAvaialbe=false;
			int outputPointsNum=0;
			try {
				outputPointsNum = outputStatement.getParameterMetaData().getParameterCount();
				columnCountAvaialbe=true;
			} catch (Exception e) {
				columnCountAvaialbe=false;
			}
			if (!columnCountAvaialbe) { 
				// The padding makes the text start and end with a non-'?' token, so each '?' pairs
				// with the token after it. For example, " insert ? , ? " yields 5 tokens, and 5/2
				// gives 2.
				String queryText = " "+outputQueryText+" ";
				StringTokenizer sp = new StringTokenizer(queryText, "?", true);
				outputPointsNum = sp.countTokens()/2; // Each outputColumn is preceded by a question mark delimeter so the columns are half tokens
			}

			Method theMethod = sortedMethods[methodIndex];
			Class[] argTypes = theMethod.getParameterTypes();
			if (rset.next()) {
				int argsCount=argTypes.length;
				int usedColumn=-1;
				int arrayLength=-1;
				Class usedType=null;
				int[] usedIndex = new int[argsCount];
				ArrayList a = new ArrayList();
				int otherColumnIdsNo=0;
				for (int j=0, ji=0; j<argsCount; j++, ji++) {
					usedIndex[j]=ji+1;
					if (argTypes[j].isArray()) {
						if (argTypes[j].getComponentType().isArray()) {
							if (!argTypes[j].getComponentType().getComponentType().isArray()) {
								if (usedColumn<0) {
									usedColumn=j;
									ji-=otherColumnIdsNo;
									otherColumnIdsNo+=argsNum-argsCount;
									ji+=otherColumnIdsNo;
									arrayLength=argsNum-argsCount+1;
									usedType=argTypes[j].getComponentType().getComponentType();
								} else {
									throw new InterestJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. "+(usedColumn+1)+" and "+(j+1)+" are both two-dimensional arrays.");
								}
							} else { 
								throw new InterestJDBCException("Parameter no. "+(j+1)+" is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");
							}
						} else {
							a.add(new Integer(j));
						}
					}
				}
				int[] arrayColumnIndexes = new int[a.size()];
				for (int t=0; t<a.size(); t++)
					arrayColumnIndexes[t] = ((Integer)a.get(t)).intValue();
				Object[] arglist = new Object[argsCount];

				for (int t=0; t<arrayColumnIndexes.length; t++)
					arglist[arrayColumnIndexes[t]] = new ArrayList();
				if (usedColumn>=0) {
					Class aListClass;
					if (arrayListClass == null)
						{ aListClass = classForName("java.util.ArrayList"); arrayListClass = aListClass; }
					else aListClass = arrayListClass;

					arglist[usedColumn] = Array.newInstance(aListClass, arrayLength); // Array of arrays
					for (int t=arrayLength; --t>=0; )
						Array.set(arglist[usedColumn], t, new ArrayList());
				}
				for (int j=0; j<argsCount; j++) {
					if (argTypes[j].isArray()) {
						if (j==usedColumn) {
							for (int k=0; k<arrayLength; k++)
								((ArrayList)Array.get(arglist[j], k)).add(getByType(rset, usedIndex[j]+k, usedType));
						} else
							((ArrayList)arglist[j]).add(getByType(rset, usedIndex[j], argTypes[j].getComponentType()));
					} else
						arglist[j]=getByType(rset, usedIndex[j], argTypes[j]);
				}
				boolean usedColumnFound;
				while (rset.next()) {
		
					usedColumnFound = usedColumn<0;
		
					for (int k=0; k<arrayColumnIndexes.length; k++) {
						int j = arrayColumnIndexes[k];
						int ji = usedIndex[j];
						if (!usedColumnFound && usedColumn<j) {
							usedColumnFound=true;
							for (int n=0; n<arrayLength; n++)
								((ArrayList)Array.get(arglist[usedColumn], n)).add(getByType(rset, usedIndex[usedColumn]+n, usedType));
						}
						((ArrayList)arglist[j]).add(getByType(rset, ji, argTypes[j].getComponentType()));
					}
					if (!usedColumnFound) {
						usedColumnFound = true;
						int ji = usedIndex[usedColumn];
						for (int n=0; n<arrayLength; n++)
							((ArrayList)Array.get(arglist[usedColumn], n)).add(getByType(rset, ji+n, usedType));
					}
				}
				
				for (int k=0; k<arrayColumnIndexes.length; k++) {
					int j = arrayColumnIndexes[k];
					ArrayList l = (ArrayList)arglist[j];
					Object a1 = Array.newInstance(argTypes[j].getComponentType(), l.size());
					for (int i=l.size(); --i>=0; )
						Array.set(a1, i, l.get(i));
					arglist[j] = a1;
				}
				if (usedColumn>=0) {
					Object a1 = Array.newInstance(argTypes[usedColumn].getComponentType(), arrayLength);
					for (int k=0; k<arrayLength; k++) {
						ArrayList l = (ArrayList)Array.get(arglist[usedColumn], k);
						Object a2 = Array.newInstance(argTypes[usedColumn].getComponentType().getComponentType(), l.size());
						for (int i=l.size(); --i>=0; )
							Array.set(a2, i, l.get(i));
						Array.set(a1, k, a2);
					}
					arglist[usedColumn] = a1;
				}
				
				Object output=null;

				try {
					output = theMethod.invoke(instance, arglist);
				} catch (Exception e) {
					throw new InterestJDBCException("Method "+methodName+" threw the following exception: "+e.toString());
				}
				// Binds the single result and queues it as one batch entry. executeBatch then runs
				// it.
				setOutputQueryParameters(outputStatement, outputPointsNum, output);
				outputStatement.executeBatch();
				outputStatement.close();
			} else {
				throw new InterestJDBCException("The select statement didn't return any entries.");
			}
		} finally {
			try { stmt.close(); } catch (Exception e) {}
			try { rset.close(); } catch (Exception e) {}
			try { outputStatement.close(); } catch (Exception e) {}
		}
	}



	/**
	 * This method runs the query and invokes the given {@link syvodex.lib.finance.futures.Interest Interest}
	 * method for every row of the result set, taking the parameters from the leading columns. Each result is
	 * inserted into the database using outputQueryText as a {@link java.sql.PreparedStatement PreparedStatement}.
	 * 
	 * <p>If the PreparedStatement has more than one parameter, the method must return an array with at least
	 * as many elements, which are bound to the parameters in order. A null result binds NULL to every parameter.
	 * 
	 * @param methodName The name of the Interest method to use.
	 * @param query The query to be processed.
	 * @param outputQueryText The statement that is prepared on the output connection to store the results.
	 */
	public void call(String methodName, String query, String outputQueryText) throws java.sql.SQLException, InterestJDBCException {

		Object output=null;
		// Unlike oneSelect, each row is one invocation. Parameter j reads column j+1, and trailing
		// columns beyond the parameter count are ignored.
		Statement stmt = inputConnection.createStatement();
		PreparedStatement outputStatement = null;
		try {
		ResultSet rset = stmt.executeQuery(query);
		int argsNum=rset.getMetaData().getColumnCount();
		int methodIndex=-1;
		// Scanning from index 0 picks the overload with the most parameters that fit the column
		// count, not the fewest.
		for (int i=0; i<sortedMethods.length; i++)
			if (sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length<=argsNum) {
				methodIndex = i;
				break;
			}
		if (methodIndex<0)
			throw new InterestJDBCException("Method "+methodName+" of "+argsNum+" or less than "+argsNum+" parameters could not be found.");

		outputStatement = outputConnection.prepareStatement(outputQueryText);
		boolean columnCountAvaialbe=false;
		int outputPointsNum=0;
		try {
			outputPointsNum =outputStatement.getParameterMetaData().getParameterCount();
			columnCountAvaialbe=true;
		} catch (Exception e) {
			columnCountAvaialbe=false;
		}
		if (!columnCountAvaialbe) { 
			String queryText = " "+outputQueryText+" ";
			StringTokenizer sp = new StringTokenizer(queryText, "?", true);
			outputPointsNum = sp.countTokens()/2; //Each outputColumn is preceded by a question mark delimeter so the columns are half tokens
		}

		Method theMethod = sortedMethods[methodIndex];
		Class[] argTypes = theMethod.getParameterTypes();
		while (rset.next()) {
			Object[] arglist = new Object[argTypes.length];

			for (int j=0; j<arglist.length; j++) {
				// Every row is converted against the chosen method's parameter types, and array
				// parameters are read through the JDBC Array of that column.
				arglist[j]=getByType(rset, j+1, argTypes[j]);
			}

			try {
				output = theMethod.invoke(instance, arglist);
			} catch (Exception e) {
				throw new InterestJDBCException("Method "+methodName+" failed while invoking row "+rset.getRow()+". Nested exception is "+e.toString());
			}
			// Each row adds one batch entry. Nothing is written before the loop finishes and
			// executeBatch runs.
			setOutputQueryParameters(outputStatement, outputPointsNum, output);
		}
		// The input statement is closed here on normal completion, and in the finally block when an
		// exception leaves the method.
		stmt.close();
		outputStatement.executeBatch();
		outputStatement.close();
		} finally {
			try { stmt.close(); } catch (Exception e) {}
			try { outputStatement.close(); } catch (Exception e) {}
		}
	}



	/**
	 * This method runs the query and invokes the given {@link syvodex.lib.finance.futures.Interest Interest}
	 * method for every row of the result set. Each result is inserted into the database using outputQueryText
	 * as a {@link java.sql.PreparedStatement PreparedStatement}, together with values copied unchanged from
	 * the input row.
	 * <p>
	 * Each entry of outputPoints is a pair {output parameter, input column}, both 1-based: the value of the
	 * input column is bound to the given parameter of the output statement. Input columns named there are not
	 * passed to the method, and output parameters named there are not bound to the result; the remaining
	 * columns are the method's parameters and the remaining output parameters receive the result.
	 * 
	 * <p>If more than one output parameter remains for the result, the method must return an array with at
	 * least as many elements, which are bound to those parameters in order. A null result binds NULL to them.
	 * 
	 * @param methodName The name of the Interest method to use.
	 * @param query The query to be processed.
	 * @param outputQueryText The statement that is prepared on the output connection to store the results.
	 * @param outputPoints Pairs of output parameter and input column; if null, this behaves like
	 *        {@link #call(String,String,String) call(String,String,String)}.
	 */
	public void call(String methodName, String query, String outputQueryText, int[][] outputPoints) throws java.sql.SQLException, InterestJDBCException {
		if (outputPoints==null) {
			call(methodName, query, outputQueryText);
			return;
		}
		Object output=null;
		int[] columnMask;
		Statement stmt = inputConnection.createStatement();
		PreparedStatement outputStatement = null;
		try {
		ResultSet rset = stmt.executeQuery(query);
		int allArgsNum=rset.getMetaData().getColumnCount();
		int argsNum=0;
		{
			// Builds the 0-based indexes of the input columns that are passed to the method. For
			// example, with 4 columns and outputPoints {{1,2}}, columnMask is {0,2,3}.
			Vector metaMask = new Vector();
			for (int j=0; j<allArgsNum; j++)
				metaMask.add(new Integer(j));
			for (int j=0; j<outputPoints.length; j++) {
				// Vector.remove(Object) removes by value, not by position, so a duplicate or
				// out-of-range column number has no effect.
				metaMask.remove(new Integer(outputPoints[j][1]-1));
			}
			argsNum=metaMask.size();
			columnMask = new int[argsNum];
			for (int j=0; j<metaMask.size(); j++)
				columnMask[j]=((Integer)metaMask.get(j)).intValue();
		}
		int methodIndex=-1;
		for (int i=0; i<sortedMethods.length; i++) {
			if (sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length<=argsNum) {
				methodIndex = i;
				break;
			}
		}
		if (methodIndex<0) {
			// The message reports the total column count, although the match uses argsNum, the
			// count after the copied columns are removed.
			throw new InterestJDBCException("Method "+methodName+" of "+allArgsNum+" or less than "+allArgsNum+" parameters could not be found.");
		}
		
		outputStatement = outputConnection.prepareStatement(outputQueryText);
		boolean columnCountAvaialbe=false;
		int outputPointsNum=0;
		try {
			outputPointsNum =outputStatement.getParameterMetaData().getParameterCount();
			columnCountAvaialbe=true;
		} catch (Exception e) {
			columnCountAvaialbe=false;
		}
		if (!columnCountAvaialbe) { 
			String queryText = " "+outputQueryText+" ";
			StringTokenizer sp = new StringTokenizer(queryText, "?", true);
			outputPointsNum = sp.countTokens()/2; // Each outputColumn is preceded by a question mark delimeter so the columns are half tokens
		}
		int[] outputMask;
		int outputArgsNum;
		{
			Vector outputMetaMask = new Vector();
			for (int j=0; j<outputPointsNum; j++)
				outputMetaMask.add(new Integer(j));
			for (int j=0; j<outputPoints.length; j++) {
				// Output parameters named in outputPoints are left out here, so the result binds
				// only the remaining ones. Matching is by value, as with the input columns.
				outputMetaMask.remove(new Integer(outputPoints[j][0]-1));
			}
			outputArgsNum=outputMetaMask.size();
			outputMask = new int[outputArgsNum];
			for (int j=0; j<outputArgsNum; j++)
				outputMask[j]=((Integer)outputMetaMask.get(j)).intValue();
		}

		Method theMethod = sortedMethods[methodIndex];
		Class[] argTypes = theMethod.getParameterTypes();
		while (rset.next()) {
			Object[] arglist = new Object[argTypes.length];

			for (int j=0; j<arglist.length; j++) {
				// columnMask[j]+1 turns the 0-based mask back into a 1-based JDBC column index.
				arglist[j]=getByType(rset, columnMask[j]+1, argTypes[j]);
			}

			try {
				output = theMethod.invoke(instance, arglist);
			} catch (Exception e) {
				throw new InterestJDBCException("Method "+methodName+" failed while invoking row "+rset.getRow()+". Nested exception is "+e.toString());
			}
	
			// A null result binds NULL only to the parameters reserved for the result. The copied
			// columns are still bound below.
			if (output==null) {
				for (int j=0; j<outputArgsNum; j++)
					outputStatement.setNull(outputMask[j]+1, Types.NULL);
			} else {
				if (outputArgsNum>1) {
					if (!output.getClass().isArray()) {
						throw new InterestJDBCException("Output query has multiple IN values but method "+methodName+" did not return an array on row "+rset.getRow());
					}
					if (Array.getLength(output)<outputArgsNum) {
						throw new InterestJDBCException("Result of method "+methodName+" incompatible with output query on row "+rset.getRow()+
													" (array length and number of parameters do not match: "+Array.getLength(output)+"<"+outputArgsNum+")");
					}
					for (int j=0; j<outputArgsNum; j++) {
						outputStatement.setObject(outputMask[j]+1, Array.get(output,j));
					}
				} else if (outputArgsNum==1) {
					// With a single remaining output parameter, the whole result is bound there,
					// even if it is an array. If no parameter remains, the result is not bound.
					outputStatement.setObject(outputMask[0]+1, output);
				}
			}
			for (int j=0; j<outputPoints.length; j++)
				outputStatement.setObject(outputPoints[j][0], rset.getObject(outputPoints[j][1]));
			outputStatement.addBatch();
		}
		stmt.close();
		outputStatement.executeBatch();
		outputStatement.close();
		} finally {
			try { stmt.close(); } catch (Exception e) {}
			try { outputStatement.close(); } catch (Exception e) {}
		}


	}



	/**
	 * This method runs the given {@link syvodex.lib.finance.futures.Interest Interest} method once with the
	 * given arguments. It then inserts the result into the database using outputQueryText as a
	 * {@link java.sql.PreparedStatement PreparedStatement}.
	 * 
	 * <p>If the PreparedStatement has more than one parameter, the method must return an array with at least
	 * as many elements, which are bound to the parameters in order. A null result binds NULL to every parameter.
	 * 
	 * @param methodName The name of the Interest method to use.
	 * @param argsIn The actual arguments of the method; null is treated as no arguments.
	 * @param outputQueryText The statement that is prepared on the output connection to store the result.
	 */
	public void call(String methodName, Object[] argsIn, String outputQueryText)  throws java.sql.SQLException, InterestJDBCException{

		Object output=null;

			// Extra arguments beyond the chosen method's parameter count are ignored, because only
			// the first argTypes.length entries are copied.
			if (argsIn==null) argsIn=new Object[]{};
			int methodIndex=-1;
			// Picks the overload with the most parameters that does not exceed argsIn.length. The
			// arguments must already have the exact types the reflective call accepts.
			for (int i=0; i<sortedMethods.length; i++)
				if (sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length<=argsIn.length) {
					methodIndex = i;
					break;
				}
			if (methodIndex<0)
				throw new InterestJDBCException("Method "+methodName+" of "+argsIn.length+" or less than "+argsIn.length+" parameters could not be found.");
			
			PreparedStatement outputStatement = null;
			outputStatement = outputConnection.prepareStatement(outputQueryText);
			boolean columnCountAvaialbe=false;
			int outputPointsNum=0;
			try {
				outputPointsNum = outputStatement.getParameterMetaData().getParameterCount();
				columnCountAvaialbe=true;
			} catch (Exception e) {
				columnCountAvaialbe=false;
			}
			if (!columnCountAvaialbe) { 
				String queryText = " "+outputQueryText+" ";
				StringTokenizer sp = new StringTokenizer(queryText, "?", true);
				outputPointsNum = sp.countTokens()/2; // Each outputColumn is preceded by a question mark delimeter so the columns are half tokens
			}

			Method theMethod = sortedMethods[methodIndex];
			Class[] argTypes = theMethod.getParameterTypes();
		
			try {
			Object[] arglist = new Object[argTypes.length];
			for (int j=0; j<arglist.length; j++)
				arglist[j] = argsIn[j];

			try {
				output = theMethod.invoke(instance, arglist);
			} catch (Exception e) {
				throw new InterestJDBCException("Method "+methodName+" failed. Nested exception is "+e.toString());
			}
			setOutputQueryParameters(outputStatement, outputPointsNum, output);
			outputStatement.executeBatch();
			outputStatement.close();
			} finally {
				try { outputStatement.close(); } catch (Exception e) {}
			}

	}



	/**
	 * This method runs the query and invokes the given {@link syvodex.lib.finance.futures.Interest Interest}
	 * method for every row of the result set. It returns the results in the order of the rows.
	 * 
	 * @param methodName The name of the Interest method to use.
	 * @param query The query to be processed.
	 */
	public Object[] call(String methodName, String query) throws java.sql.SQLException, InterestJDBCException {

		Object output=null;
		Statement stmt = inputConnection.createStatement();
		try {
		ResultSet rset = stmt.executeQuery(query);
		int argsNum=rset.getMetaData().getColumnCount();
		int methodIndex=-1;
		for (int i=0; i<sortedMethods.length; i++)
			if (sortedMethods[i].getName().equals(methodName) && sortedMethods[i].getParameterTypes().length<=argsNum) {
				methodIndex = i;
				break;
			}
		if (methodIndex<0)
			throw new InterestJDBCException("Method "+methodName+" of "+argsNum+" or less than "+argsNum+" parameters could not be found.");

		// Collects one result per row in row order. A method returning null adds a null entry.
		Vector v = new Vector();
		Method theMethod = sortedMethods[methodIndex];
		Class[] argTypes = theMethod.getParameterTypes();
		while (rset.next()) {
			Object[] arglist = new Object[argTypes.length];
			Object result=null;
			for (int j=0; j<arglist.length; j++) {
				arglist[j]=getByType(rset, j+1, argTypes[j]);
			}

			try {
				output = theMethod.invoke(instance, arglist);
			} catch (Exception e) {
				throw new InterestJDBCException("Method "+methodName+" failed while invoking row "+rset.getRow()+". Nested exception is "+e.toString());
			}
			v.addElement(output);
		}
		stmt.close();
		// The input statement is also closed in the finally block when an exception leaves the method.
		return v.toArray();
		} finally {
			try { stmt.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Returns the declared methods of the Interest instance sorted by number of parameters, most
	 * first. Index 0 holds the method with the most parameters, so a scan from the end meets the
	 * fewest first.
	 */
	private Method[] getSortedMethods() {
		Method[] sortedMethods = instance.getClass().getDeclaredMethods();
		Arrays.sort(sortedMethods, new Comparator() {
                          public int compare(Object first, Object second) {
                              int firstArgs = ((Method)first).getParameterTypes().length;
                              int secondArgs = ((Method)second).getParameterTypes().length;
                              // Equal to secondArgs - firstArgs, which gives descending order.
                              // Parameter counts are small, so the subtraction cannot overflow.
                              return -firstArgs+secondArgs;
                          }
                      });
		return sortedMethods;
	}


	private void establishConnections() 
	throws java.lang.ClassNotFoundException, java.sql.SQLException, java.lang.InstantiationException, java.lang.IllegalAccessException, 
		java.lang.ExceptionInInitializerError, java.lang.SecurityException
	{
		if (separateConnections) {
			Driver d=null;
			d = (Driver) Class.forName(inputDriverName).newInstance();
			Properties p;
			// new Properties(defaults) only links the given properties as defaults. The user and
			// password set next take precedence over them, and the caller's object is left
			// unchanged.
			if (inputInfo!=null)
				p = new Properties(inputInfo);
			else
				p = new Properties(System.getProperties());
			if (inputUser!=null) p.setProperty("user", inputUser);
			if (inputPassword!=null) p.setProperty("password", inputPassword);
			inputConnection = d.connect(inputURL, p);

			d = (Driver) Class.forName(outputDriverName).newInstance();
			if (outputInfo!=null)
				p = new Properties(outputInfo);
			else
				p = new Properties(System.getProperties());
			if (outputUser!=null) p.setProperty("user", outputUser);
			if (outputPassword!=null) p.setProperty("password", outputPassword);
			outputConnection = d.connect(outputURL, p);
		} else {
			Driver d=null;
			d = (Driver) Class.forName(inputDriverName).newInstance();
			Properties p;
			if (inputInfo!=null)
				p = new Properties(inputInfo);
			else
				p = new Properties(System.getProperties());
			if (inputUser!=null) p.setProperty("user", inputUser);
			if (inputPassword!=null) p.setProperty("password", inputPassword);
			inputConnection = d.connect(inputURL, p);
			// In single-connection mode both fields refer to the same Connection, so closing one
			// closes the other.
			outputConnection = inputConnection;
		}
	}

	private Object getByType(ResultSet rset, int index, Class argType) throws SQLException {

		Object rv;
		// Each wrapper Class is looked up once and cached in a static field on first use.
		// Primitive and boxed parameter types are read the same way.
		if (argType==byte.class || argType==(byteClass==null ? (byteClass=classForName("java.lang.Byte")) : byteClass)) rv = new Byte(rset.getByte(index));
		else if (argType==short.class || argType==(shortClass==null ? (shortClass=classForName("java.lang.Short")) : shortClass)) rv = new Short(rset.getShort(index));
		else if (argType==int.class || argType==(integerClass==null ? (integerClass=classForName("java.lang.Integer")) : integerClass)) rv = new Integer(rset.getInt(index));
		else if (argType==long.class || argType==(longClass==null ? (longClass=classForName("java.lang.Long")) : longClass)) rv = new Long(rset.getLong(index));
		else if (argType==float.class || argType==(floatClass==null ? (floatClass=classForName("java.lang.Float")) : floatClass)) rv = new Float(rset.getFloat(index));
		else if (argType==double.class || argType==(doubleClass==null ? (doubleClass=classForName("java.lang.Double")) : doubleClass)) rv = new Double(rset.getDouble(index));
		else if (argType==boolean.class || argType==(booleanClass==null ? (booleanClass=classForName("java.lang.Boolean")) : booleanClass)) rv = new Boolean(rset.getBoolean(index));
		else if (argType==char.class || argType==(characterClass==null ? (characterClass=classForName("java.lang.Character")) : characterClass)) rv = new Character((char)rset.getInt(index));
		else if (argType.isArray()) {
			java.sql.Array a = rset.getArray(index);
			rv = a==null ? null : a.getArray();
		}
		else rv = rset.getObject(index);
		return rv;
	}

	/**
	 * Binds the result to parameters 1 to outputNumCols and always adds exactly one batch entry,
	 * even when outputNumCols is 0.
	 */
	private void setOutputQueryParameters(PreparedStatement outputStatement, int outputNumCols, Object output) throws SQLException {
		if (output==null) {
			for (int i=1; i<=outputNumCols; i++)
				outputStatement.setNull(i, Types.NULL);
		} else {
			// With two or more parameters the result must be an array with at least that many
			// elements. Any extra elements are ignored.
			if (outputNumCols>1) {
				if (!output.getClass().isArray()) {
					throw new InterestJDBCException("Output query has multiple parameters but method did not return an array");
				}
				if (Array.getLength(output)<outputNumCols) {
					throw new InterestJDBCException("Array returned by method has fewer elements than the number of parameters in output statement ("+Array.getLength(output)+"<"+outputNumCols+")");
				}
				for (int i=0; i<outputNumCols; i++) {
					outputStatement.setObject(i+1, Array.get(output,i));
				}
			} else if (outputNumCols==1)
				outputStatement.setObject(1, output);
		}
		outputStatement.addBatch();
	}
	
	/**
	 * Lazily filled caches for the classes used in type comparisons. They are shared by all
	 * instances.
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
	 * Turns a missing class into NoClassDefFoundError, so callers need not handle
	 * ClassNotFoundException for these JDK classes.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
