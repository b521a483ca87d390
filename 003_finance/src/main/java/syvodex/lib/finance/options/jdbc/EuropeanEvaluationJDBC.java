package syvodex.lib.finance.options.jdbc;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import syvodex.lib.finance.options.EuropeanEvaluation;

/**
 * Methods of the <code>EuropeanEvaluation</code> class can be connected to an input JDBC source and invoked for each row in
 * the result set, with the rows as arguments. Supported argument types are: scalar types and 1- and 2-dimensional arrays
 * of the following scalar types: byte, short, int, long, float, double boolean, char, and java.lang.String.
 */

public class EuropeanEvaluationJDBC {

	/* The connection to the JDBC database from where input parameters are read. */
	private Connection inputConnection;

	/* The connection to the JDBC database to which the output values are written. */
	private Connection outputConnection;

	/* The instance of the EuropeanEvaluation class that is invoked. */
	private Object instance = null;

	/* A flag indicating if input and output are to be piped to different databases or to the same one. */
	private boolean separateConnections = false;

	/* The fully qualified name of the driver for the input JDBC source. */
	private String inputDriverName;

	/* The URL of the input JDBC source. */
	private String inputURL;

	/* The username needed for the connection to the input source. */
	private String inputUser;

	/* The password needed for the connection to the input source. */
	private String inputPassword;

	/* The connection information for setting up the input connection. */
	private java.util.Properties inputInfo;

	/* The fully qualified name of the driver for the output JDBC source. */
	private String outputDriverName;

	/* The URL of the output JDBC source. */
	private String outputURL;

	/* The username needed for the connection to the output source. */
	private String outputUser;

	/* The password needed for the connection to the output source. */
	private String outputPassword;

	/* The connection information for setting up the output connection. */
	private java.util.Properties outputInfo;

	/* The methods of the <code>EuropeanEvaluation</code> class, sorted by number of parameters (highest first) for
	 method selection.*/
	private Method[] sortedMethods = null;

	/**
	 * Creates an instance that pipes the input from and output to different JDBC databases.
	 * <p>When calling <code>EuropeanEvaluationJDBC</code> methods, then, the left-most <code>PreparedStatement</code>
	 * parameter is set to the first output column of the resulting method call, the second parameter from the left is
	 * set to the second output column, and so forth.</p>
	 * @param inputDriverName The fully qualified name of the driver for the input JDBC source.
	 * @param inputURL The URL of the input JDBC source.
	 * @param inputUser The username needed for the connection to the input source.
	 * @param inputPassword The password needed for the connection to the input source.
	 * @param inputInfo The connection information for setting up the input connection.
	 * @param outputDriverName The fully qualified name of the driver for the output JDBC source.
	 * @param outputURL The URL of the output JDBC source.
	 * @param outputUser The username needed for the connection to the output source.
	 * @param outputPassword The password needed for the connection to the output source.
	 * @param outputInfo The connection information for setting up the output connection.
	 * @exception EuropeanEvaluationJDBCException
	 * @exception SQLException
	 */
	public EuropeanEvaluationJDBC(String inputDriverName, String inputURL, String inputUser, String inputPassword, java.util.Properties inputInfo, String outputDriverName, String outputURL, String outputUser, String outputPassword, java.util.Properties outputInfo) throws EuropeanEvaluationJDBCException, SQLException {
		
		// Sets the separate-connection flag and the connection settings before
		// establishConnections, which reads them from the fields rather than from arguments.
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
			
			instance = new EuropeanEvaluation();
			
			sortedMethods = getSortedMethods();
			
		} catch (java.lang.ClassNotFoundException e) {
			
			// The two catches above can only come from establishConnections, so at most the input
			// connection exists here; the output connection opens after the input one.
			try { inputConnection.close(); } catch (Exception e2) {}
			
			throw new EuropeanEvaluationJDBCException("Could not find driver. Nested exception is: " + e.toString());
		
		} catch (java.lang.InstantiationException e) {
			
			try { inputConnection.close(); } catch (Exception e2) {}
			
			throw new EuropeanEvaluationJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: " + e.toString());
		
		} catch (Throwable e) {
			
			// Any other failure may come after both connections are open, so both are closed
			// before the wrapping exception is thrown.
			try { inputConnection.close(); } catch (Exception e2) {}
			try { outputConnection.close(); } catch (Exception e2) {}
			
			throw new EuropeanEvaluationJDBCException("Error or exception caught while establishing JDBC connections with the EuropeanEvaluation class. Nested exception is: " + e.toString());
		
		}

	}

	/**
	 * Creates an instance that pipes the input from and output to the same JDBC database.
	 * <p>When calling <code>EuropeanEvaluationJDBC</code> methods, then, the left-most <code>PreparedStatement</code>
	 * parameter is set to the first output column of the resulting method call, the second parameter from the left is
	 * set to the second output column, and so forth.</p>
	 * @param inputDriverName The fully qualified name of the driver for the input JDBC source.
	 * @param inputURL The URL of the input JDBC source.
	 * @param inputUser The username needed for the connection to the input source.
	 * @param inputPassword The password needed for the connection to the input source.
	 * @param inputInfo The connection information for setting up the input connection.
	 * @exception SQLException
	 * @exception EuropeanEvaluationJDBCException
	 */
	public EuropeanEvaluationJDBC(String inputDriverName, String inputURL, String inputUser, String inputPassword, java.util.Properties inputInfo) throws java.sql.SQLException, EuropeanEvaluationJDBCException {
		
		// Only the input settings are kept; establishConnections opens one connection and uses it
		// for both input and output.
		try {
		
			separateConnections = false;
			this.inputDriverName = inputDriverName;
			this.inputURL = inputURL;
			this.inputUser = inputUser;
			this.inputPassword = inputPassword;
			this.inputInfo = inputInfo;
		
			establishConnections();
			
			instance = new EuropeanEvaluation();
			
			sortedMethods = getSortedMethods();
			
		} catch (java.lang.ClassNotFoundException e) {
			
			try { inputConnection.close(); } catch (Exception e2) {}
			
			throw new EuropeanEvaluationJDBCException("Could not find driver. Nested exception is: " + e.toString());
		
		} catch (java.lang.InstantiationException e) {
			
			try { inputConnection.close(); } catch (Exception e2) {}
			
			throw new EuropeanEvaluationJDBCException("Instantiation Exception occured while initializing the driver. Driver doesn't implement zero-arg constructor? Nested exception is: " + e.toString());
		
		} catch (Throwable e) {
			
			try { inputConnection.close(); } catch (Exception e2) {}
			
			throw new EuropeanEvaluationJDBCException("Error or exception caught while establishing JDBC connections with the EuropeanEvaluation class. Nested exception is: " + e.toString());
		
		}

		// establishConnections has already made the output connection the input one; this repeats
		// that rule, so close() closes the same connection twice and drops the second failure
		// silently.
		outputConnection = inputConnection;

	}

	/**
	 * Gets the instance of the <code>EuropeanEvaluation</code> class represented in this instance of
	 * <code>EuropeanEvaluationJDBC</code>
	 * @return The instance of the <code>EuropeanEvaluation</code> class.
	 */
	public EuropeanEvaluation instance() {

		// The field is typed Object so that reflection runs against it. It holds an
		// EuropeanEvaluation from construction until close() sets it to null, when this returns
		// null.
		return (EuropeanEvaluation) instance;

	}

	/**
	 * Closes the connections with the JDBC databases. Also removes the instance of the
	 * <code>EuropeanEvaluation</code> class (frees up memory).
	 */
	public void close() {

		// In single-connection mode both fields hold the same connection; the second close of an
		// already closed connection is ignored by the empty catch.
		try { inputConnection.close(); } catch (Exception e) {}
		try { outputConnection.close(); } catch (Exception e) {}

		instance = null;

	}

	/**
	 * Invokes the method once, with arguments read from the database. The SQL select statement should return the
	 * parameters of the method in the order of the method declaration. Scalar parameters are read from the first row;
	 * array parameters collect one value per row. If the select returns more columns than the method has parameters,
	 * the extra columns are taken by a two-dimensional array parameter, one inner array per column.
	 * @param methodName The name of the method to be invoked.
	 * @param sql The SQL statement that returns the parameter values for the method.
	 * @return The return value of the method, if any, converted to a java.lang.Object-compatible format (e.g., a Double).
	 * If the method invoked has a void return type, null is returned (as a java.lang.Object).
	 * @exception syvodex.lib.finance.options.jdbc.EuropeanEvaluationJDBCException If there was an error during the reading
	 * of the result set or in returning the result set to the calling program.
	 * @exception java.sql.SQLException If there was an error during the execution of the query.
	 */
	public Object oneSelect(String methodName, String sql) throws java.sql.SQLException, EuropeanEvaluationJDBCException {

		// Both start as null so the finally block can close whatever was opened; a null close
		// throws and the empty catch swallows it.
		Statement sta = null;
		ResultSet rset = null;

		try {

			Object result = null;

			sta = inputConnection.createStatement();
			rset = sta.executeQuery(sql);

			// The column count of the select decides which overload is chosen and how many columns
			// the two-dimensional parameter takes.
			int columnCount = rset.getMetaData().getColumnCount();

			// Walk the methods from fewest parameters up, remembering each one that fits the column count; stop at the
			// first with exactly one two-dimensional array parameter.
			int method = -1;

			// sortedMethods is ordered with the most parameters first, so walking from the end
			// visits overloads with the fewest parameters first. Once one has more parameters than
			// columns, every later one does too, hence the break.
			SORTED_METHODS:
			for (int i = sortedMethods.length; --i >= 0; ) {

				// Continue if name doesn't match
				if (!sortedMethods[i].getName().equals(methodName)) continue;

				// stop once methods have more parameters than there are columns
				if (sortedMethods[i].getParameterTypes().length > columnCount) break;

				// count the two-dimensional array parameters
				Class[] parameters = sortedMethods[i].getParameterTypes();
				boolean match = false;
				for (int j = 0; j < parameters.length; j++) {

					// skip parameters that are not two-dimensional arrays
					if (!parameters[j].isArray() || !parameters[j].getComponentType().isArray() || parameters[j].getComponentType().getComponentType().isArray()) continue;

					// first two-dimensional parameter
					if (!match) {match = true; continue;}

					// method has two or more 2-dim parameters, so forget about it
					match = false;
					continue SORTED_METHODS;

				}

				// Every overload with the name that fits is remembered, so with no single
				// two-dimensional match the final choice is the fitting overload with the most
				// parameters.
				method = i;

				if (match) {

					// An overload with exactly one two-dimensional parameter is taken at once,
					// even if a later one has more parameters, because only such a method can
					// absorb the extra columns.
					break SORTED_METHODS;

				}

			}

			// If no such method has been found, take the first one with that name and no more parameters than columns
			if (method < 0) {

				// Scanning from the front starts at the highest parameter count, so the first fit
				// is the one with the most parameters that are still no more than the columns.
				for (int i = 0; i < sortedMethods.length; i++) {

					// continue to next method if name doesn't match
					if (!sortedMethods[i].getName().equals(methodName)) continue;

					// ignore if method has more parameters than number of columns
					if (sortedMethods[i].getParameterTypes().length > columnCount) continue;

					// select that method
					method = i;

					break;

				}

			}

			// If still no method found, exit
			if (method < 0) throw new EuropeanEvaluationJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");

			Method met = sortedMethods[method];
			Class[] params = met.getParameterTypes();
			int paramcount = params.length;

			// Scalar parameters come only from this first row; an empty result gives nothing to
			// invoke with, so it is rejected.
			if (!rset.next()) throw new EuropeanEvaluationJDBCException("The select statement didn't return any entries.");

			// Map parameters to input columns, collect the one-dimensional array parameters and find the
			// two-dimensional one, which takes the extra columns
			int twodim = -1;	// the parameter with the 2-dimensional array argument (-1 if none found)
			int twodimlength = -1;	// the length of that 2-dim array
			Class twodimclass = null;	// the element class of that 2-dim array
			// jdbcindex holds the 1-based select column of each parameter. With parameters
			// (double, double[][], double[]) and 5 columns, the columns are 1, 2 and 5, and the
			// two-dimensional parameter covers columns 2 to 4.
			int[] jdbcindex = new int[paramcount];	
			ArrayList alarrays = new ArrayList();
			int j = 0;
			for (int i = 0; i < paramcount; i++) {

				// remember the index of this parameter's column in the input query
				jdbcindex[i] = j + 1;
				
				// see if this parameter is an array, if not, skip
				if (!params[i].isArray()) {j++; continue;}
				
				// this is an array, is it a 1 or a 2-dim array?
				if (!params[i].getComponentType().isArray()) {j++; alarrays.add(new Integer(i)); continue;}
				
				// arrays of three or more dimensions are not supported
				if (params[i].getComponentType().getComponentType().isArray()) throw new EuropeanEvaluationJDBCException("Parameter no. " + (i+1) + " is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");

				// if here, we have a 2-dim array; have another before?
				if (twodim >= 0) throw new EuropeanEvaluationJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. " + (twodim+1) + " and " + (i+1) + " are both two-dimensional arrays.");

				twodim = i;
				// The two-dimensional parameter takes its own column plus every column beyond the
				// parameter count. In the example above, j grows by 5 - 3 = 2 here and by 1 below,
				// and twodimlength is 3.
				j += columnCount - paramcount;
				twodimlength = columnCount - paramcount + 1;
				twodimclass = params[i].getComponentType().getComponentType();
				j++;

			}

			// the indices of the one-dimensional array parameters
			int[] oneDimParams = new int[alarrays.size()];
			// oneDimParams lists the one-dimensional array parameters, whose values
			// are collected one per row.
			for (int i = 0; i < alarrays.size(); i++) oneDimParams[i] = ((Integer) alarrays.get(i)).intValue();

			// populate the first row of arguments (and remember which values are arrays to do the rest later in a
			// big loop)
			Object[] arglist = new Object[paramcount];

			// intitialize all ArrayList arguments
			for (int i = 0; i < oneDimParams.length; i++) arglist[oneDimParams[i]] = new ArrayList();
			if (twodim >= 0) {

				// The two-dimensional argument is first built as an array of ArrayLists, one per
				// column, because the number of rows is not known until the result set is used up.
				Object twodim_m = java.lang.reflect.Array.newInstance(classArrayList == null ? (classArrayList = EuropeanEvaluationJDBC.loadClass("java.util.ArrayList")) : classArrayList, twodimlength);
				int i = twodimlength;
				while (--i >= 0) java.lang.reflect.Array.set(twodim_m, i, new ArrayList());
				arglist[twodim] = twodim_m;

			}

			// Parameters are visited in declaration order, so columns are read in ascending order
			// within the row.
			for (int i = 0; i < paramcount; i++) {

				int c = jdbcindex[i];

				// process arrays and scalars differently
				if (params[i].isArray()) {
					
					// if parameter is the 2-dim one, do a little bit more
					if (i == twodim) for (int j2 = 0; j2 < twodimlength; j2++) ((ArrayList) java.lang.reflect.Array.get(arglist[i], j2)).add(getByType(rset, c + j2, twodimclass));				
					else ((ArrayList) arglist[i]).add(getByType(rset, c, params[i].getComponentType()));

				} else {
					
					// A non-array parameter is set once from the first row; later rows only add to
					// array parameters.
					arglist[i] = getByType(rset, c, params[i]);
					
				}
				
			}

			// process all further rows
			while (rset.next()) {

				// do the two-dim value if it isn't yet processed
				boolean twodimset = twodim < 0;

				// process ArrayList arguments
				for (int i = 0; i < oneDimParams.length; i++) {

					int k = oneDimParams[i];
					int c = jdbcindex[k];

					// do two-dim array if it hasn't been entered yet.
					if ((!twodimset) && (twodim < k)) {

						for (int j2 = 0; j2 < twodimlength; j2++) ((ArrayList) java.lang.reflect.Array.get(arglist[twodim], j2)).add(getByType(rset, jdbcindex[twodim] + j2, twodimclass));
						twodimset = true;

					}

					((ArrayList) arglist[k]).add(getByType(rset, c, params[k].getComponentType()));

				}

				// two-dim array needs to be added to now?
				if (!twodimset) {

					int c = jdbcindex[twodim];
					for (int j2 = 0; j2 < twodimlength; j2++) ((ArrayList) java.lang.reflect.Array.get(arglist[twodim], j2)).add(getByType(rset, c + j2, twodimclass));
					twodimset = true;

				}

			}

			// turn array lists into arrays
			for (int i = 0; i < oneDimParams.length; i++) {

				int k = oneDimParams[i];
				ArrayList arlist = (ArrayList) arglist[k];
				// Array.newInstance with the declared component type makes a primitive array where
				// needed, and Array.set unwraps each boxed value into it.
				Object newarray = java.lang.reflect.Array.newInstance(params[k].getComponentType(), arlist.size());
				int j2 = arlist.size();
				while (--j2 >= 0) java.lang.reflect.Array.set(newarray, j2, arlist.get(j2));
				arglist[k] = newarray;

			}

			// turn the two-dimensional list into an array, if any
			if (twodim >= 0) {

				// The outer array has one inner array per column of the two-dimensional parameter,
				// and each inner array has one element per row.
				Object newarray = java.lang.reflect.Array.newInstance(params[twodim].getComponentType(), twodimlength);

				// add one one-dim array at a time to two-dim one
				for (int i = 0; i < twodimlength; i++) {

					// turn ArrayList into a one-dim array
					ArrayList arlist = (ArrayList) java.lang.reflect.Array.get(arglist[twodim], i);
					Object subarray = java.lang.reflect.Array.newInstance(params[twodim].getComponentType().getComponentType(), arlist.size());
					int j2 = arlist.size();
					while (--j2 >= 0) java.lang.reflect.Array.set(subarray, j2, arlist.get(j2));

					java.lang.reflect.Array.set(newarray, i, subarray);

				}

				arglist[twodim] = newarray;

			}

			// execute method on arguments
			try {

				// Any reflection failure, including an exception thrown by the method itself, is
				// rewrapped with only its text; the original exception is not kept as a cause.
				result = met.invoke(instance, arglist);

			} catch (Exception e) {

				throw new EuropeanEvaluationJDBCException("Method " + methodName + " threw the following exception: " + e.toString());

			}

			return result;

		} finally {

			// Closing the statement first also closes its result set under JDBC, so the second
			// close usually fails and is ignored.
			try { sta.close(); } catch (Exception e2) {}
			try { rset.close(); } catch (Exception e2) {}

		}

	}

	/**
	 * Invokes the method once, with arguments read from the database, and writes the result with the output statement.
	 * The SQL select statement should return the parameters of the method in the order of the method declaration.
	 * Scalar parameters are read from the first row; array parameters collect one value per row. If the select returns
	 * more columns than the method has parameters, the extra columns are taken by a two-dimensional array parameter,
	 * one inner array per column.
	 * @param methodName The name of the method to be invoked.
	 * @param sql The SQL statement that returns the parameter values for the method.
	 * @param store The SQL statement to write the return value of the method. If it has a single ?, that is assigned
	 * the return value; with more than one ?, the method must return an array whose elements are assigned to them in
	 * order. A null return value sets all of them to NULL.
	 * @exception syvodex.lib.finance.options.jdbc.EuropeanEvaluationJDBCException If there was an error during the reading
	 * of the result set or if the data could not be written to the database.
	 * @exception java.sql.SQLException If there was an error during the execution of the query.
	 */
	public void oneSelect(String methodName, String sql, String store) throws java.sql.SQLException, EuropeanEvaluationJDBCException {

		Statement sta = null;
		ResultSet rset = null;
		PreparedStatement sta2 = null;

		try {

			Object result = null;

			sta = inputConnection.createStatement();
			rset = sta.executeQuery(sql);

			int columnCount = rset.getMetaData().getColumnCount();

			// Walk the methods from fewest parameters up, remembering each one that fits the column count; stop at the
			// first with exactly one two-dimensional array parameter.
			int method = -1;

		    SORTED_METHODS:
			for (int i = sortedMethods.length; --i >= 0; ) {

		        // Continue if name doesn't match
		        if (!sortedMethods[i].getName().equals(methodName)) continue;

				// stop once methods have more parameters than there are columns
				if (sortedMethods[i].getParameterTypes().length > columnCount) break;

		        // count the two-dimensional array parameters
				Class[] parameters = sortedMethods[i].getParameterTypes();
				boolean match = false;
				for (int j = 0; j < parameters.length; j++) {

		            // skip parameters that are not two-dimensional arrays
					if (!parameters[j].isArray() || !parameters[j].getComponentType().isArray() || parameters[j].getComponentType().getComponentType().isArray()) continue;

		            // first two-dimensional parameter
					if (!match) {match = true; continue;}

		            // method has two or more 2-dim parameters, so forget about it
					match = false;
					continue SORTED_METHODS;

				}

				method = i;

				if (match) {

		            break SORTED_METHODS;

		        }

		    }

			// If no such method has been found, take the first one with that name and no more parameters than columns
			if (method < 0) {

				for (int i = 0; i < sortedMethods.length; i++) {

					// continue to next method if name doesn't match
				    if (!sortedMethods[i].getName().equals(methodName)) continue;

					// ignore if method has more parameters than number of columns
					if (sortedMethods[i].getParameterTypes().length > columnCount) continue;

					// select that method
					method = i;

					break;

				}

			}

			// If still no method found, exit
			if (method < 0) throw new EuropeanEvaluationJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");

			// The output statement is prepared on the output connection, which in
			// single-connection mode is the input connection.
			sta2 = outputConnection.prepareStatement(store);
			int columnCount2;
			try {

				// getParameterMetaData counts the parameters of the statement and may be
				// unsupported; that failure falls to the placeholder count below.
				columnCount2 = sta2.getParameterMetaData().getParameterCount();

			} catch (Exception e) {

				// no metadata from the driver, so count the ? placeholders
				columnCount2 = new java.util.StringTokenizer(" " + store + " ", "?", true).countTokens()/2;

			}

			Method met = sortedMethods[method];
			Class[] params = met.getParameterTypes();
			int paramcount = params.length;

			if (!rset.next()) throw new EuropeanEvaluationJDBCException("The select statement didn't return any entries.");

			// Map parameters to input columns, collect the one-dimensional array parameters and find the
			// two-dimensional one, which takes the extra columns
			int twodim = -1;	// the parameter with the 2-dimensional array argument (-1 if none found)
			int twodimlength = -1;	// the length of that 2-dim array
			Class twodimclass = null;	// the element class of that 2-dim array
			int[] jdbcindex = new int[paramcount];	
			ArrayList alarrays = new ArrayList();
			int j = 0;
			for (int i = 0; i < paramcount; i++) {

				// remember the index of this parameter's column in the input query
				jdbcindex[i] = j + 1;
				
				// see if this parameter is an array, if not, skip
				if (!params[i].isArray()) {j++; continue;}
				
				// this is an array, is it a 1 or a 2-dim array?
				if (!params[i].getComponentType().isArray()) {j++; alarrays.add(new Integer(i)); continue;}
				
				// arrays of three or more dimensions are not supported
				if (params[i].getComponentType().getComponentType().isArray()) throw new EuropeanEvaluationJDBCException("Parameter no. " + (i+1) + " is an array of three or more dimensions. This method will only work for methods with up to two-dimension array parameters.");

				// if here, we have a 2-dim array; have another before?
				if (twodim >= 0) throw new EuropeanEvaluationJDBCException("This method cannot handle methods with more than one two-dimensional array parameters. Parameters no. " + (twodim+1) + " and " + (i+1) + " are both two-dimensional arrays.");

				twodim = i;
				j += columnCount - paramcount;
				twodimlength = columnCount - paramcount + 1;
				twodimclass = params[i].getComponentType().getComponentType();
				j++;

			}

			// the indices of the one-dimensional array parameters
			int[] oneDimParams = new int[alarrays.size()];
			for (int i = 0; i < alarrays.size(); i++) oneDimParams[i] = ((Integer) alarrays.get(i)).intValue();

			// populate the first row of arguments (and remember which values are arrays to do the rest later in a
			// big loop)
			Object[] arglist = new Object[paramcount];

			// intitialize all ArrayList arguments
			for (int i = 0; i < oneDimParams.length; i++) arglist[oneDimParams[i]] = new ArrayList();
			if (twodim >= 0) {

				Object twodim_m = java.lang.reflect.Array.newInstance(classArrayList == null ? (classArrayList = EuropeanEvaluationJDBC.loadClass("java.util.ArrayList")) : classArrayList, twodimlength);
				int i = twodimlength;
				while (--i >= 0) java.lang.reflect.Array.set(twodim_m, i, new ArrayList());
				arglist[twodim] = twodim_m;

			}

			for (int i = 0; i < paramcount; i++) {

				int c = jdbcindex[i];

				// process arrays and scalars differently
				if (params[i].isArray()) {
					
					// if parameter is the 2-dim one, do a little bit more
					if (i == twodim) for (int j2 = 0; j2 < twodimlength; j2++) ((ArrayList) java.lang.reflect.Array.get(arglist[i], j2)).add(getByType(rset, c + j2, twodimclass));				
					else ((ArrayList) arglist[i]).add(getByType(rset, c, params[i].getComponentType()));

				} else {
					
					arglist[i] = getByType(rset, c, params[i]);
					
				}
				
			}

			// process all further rows
			while (rset.next()) {

				// do the two-dim value if it isn't yet processed
				boolean twodimset = twodim < 0;

				// process ArrayList arguments
				for (int i = 0; i < oneDimParams.length; i++) {

					int k = oneDimParams[i];
					int c = jdbcindex[k];

					// do two-dim array if it hasn't been entered yet.
					if ((!twodimset) && (twodim < k)) {

						for (int j2 = 0; j2 < twodimlength; j2++) ((ArrayList) java.lang.reflect.Array.get(arglist[twodim], j2)).add(getByType(rset, jdbcindex[twodim] + j2, twodimclass));
						twodimset = true;

					}

					((ArrayList) arglist[k]).add(getByType(rset, c, params[k].getComponentType()));

				}

				// two-dim array needs to be added to now?
				if (!twodimset) {

					int c = jdbcindex[twodim];
					for (int j2 = 0; j2 < twodimlength; j2++) ((ArrayList) java.lang.reflect.Array.get(arglist[twodim], j2)).add(getByType(rset, c + j2, twodimclass));
					twodimset = true;

				}

			}

			// turn array lists into arrays
			for (int i = 0; i < oneDimParams.length; i++) {

				int k = oneDimParams[i];
				ArrayList arlist = (ArrayList) arglist[k];
				Object newarray = java.lang.reflect.Array.newInstance(params[k].getComponentType(), arlist.size());
				int j2 = arlist.size();
				while (--j2 >= 0) java.lang.reflect.Array.set(newarray, j2, arlist.get(j2));
				arglist[k] = newarray;

			}

			// turn the two-dimensional list into an array, if any
			if (twodim >= 0) {

				Object newarray = java.lang.reflect.Array.newInstance(params[twodim].getComponentType(), twodimlength);

				// add one one-dim array at a time to two-dim one
				for (int i = 0; i < twodimlength; i++) {

					// turn ArrayList into a one-dim array
					ArrayList arlist = (ArrayList) java.lang.reflect.Array.get(arglist[twodim], i);
					Object subarray = java.lang.reflect.Array.newInstance(params[twodim].getComponentType().getComponentType(), arlist.size());
					int j2 = arlist.size();
					while (--j2 >= 0) java.lang.reflect.Array.set(subarray, j2, arlist.get(j2));

					java.lang.reflect.Array.set(newarray, i, subarray);

				}

				arglist[twodim] = newarray;

			}

			// execute method on arguments
			try {

				result = met.invoke(instance, arglist);

			} catch (Exception e) {

				throw new EuropeanEvaluationJDBCException("Method " + methodName + " threw the following exception: " + e.toString());

			}

			// write result to DB
			setOutputQueryParameters(sta2, columnCount2, result);

			// write data to database
			sta2.executeBatch();
			// sta2 is closed here on success; an exception above leaves it to the finally block.
			sta2.close();

		} finally {

			try { sta.close(); } catch (Exception e2) {}
			try { rset.close(); } catch (Exception e2) {}
			try { sta2.close(); } catch (Exception e2) {}

		}

	}

	/**
	 * Invokes the method once for each row returned by the SQL select statement and writes each result with the
	 * output statement. The columns of a row are the arguments of the method, in the order of the method declaration.
	 * @param methodName The name of the method to be invoked.
	 * @param sql The SQL statement that returns the parameter values for the method.
	 * @param store The SQL statement to write the return value of the method. If it has a single ?, that is assigned
	 * the return value; with more than one ?, the method must return an array whose elements are assigned to them in
	 * order. A null return value sets all of them to NULL.
	 * @exception syvodex.lib.finance.options.jdbc.EuropeanEvaluationJDBCException If there was an error during the reading
	 * of the result set or if the data could not be written to the database.
	 * @exception java.sql.SQLException If there was an error during the execution of the query.
	 */
	public void call(String methodName, String sql, String store) throws java.sql.SQLException, EuropeanEvaluationJDBCException {

		Object result = null;

		Statement sta = inputConnection.createStatement();
		PreparedStatement sta2 = null;
		try {
		ResultSet rset = sta.executeQuery(sql);
		int columnCount = rset.getMetaData().getColumnCount();
		int method = -1;

		// Unlike oneSelect, two-dimensional parameters get no special treatment: the first fitting
		// overload in sorted order is taken, which has the most parameters that are no more than
		// the columns.
		for (int i = 0; i < sortedMethods.length; i++) {

			if (sortedMethods[i].getName().equals(methodName)) {

				if (sortedMethods[i].getParameterTypes().length <= columnCount) {

					method = i;

					break;

				}

			}

		}

		if (method == -1) throw new EuropeanEvaluationJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");

		sta2 = outputConnection.prepareStatement(store);
		int columnCount2;
		try {

			columnCount2 = sta2.getParameterMetaData().getParameterCount();

		} catch (Exception e) {

			// no metadata from the driver, so count the ? placeholders
			columnCount2 = new java.util.StringTokenizer(" " + store + " ", "?", true).countTokens()/2;

		}

		Method met = sortedMethods[method];
		Class[] params = met.getParameterTypes();

		// One invocation per row. Columns past the parameter count are ignored, and column j + 1
		// feeds parameter j.
		for (int i = 1; rset.next(); i++) {

			int ii = 0;
			Object[] values = new Object[params.length];
			// An array parameter is read through getArray, so a per-row call receives the whole
			// SQL array of one column.
			for (int j = 0, jj = 1; j < values.length; j++, jj++) values[j] = getByType(rset, jj, params[j]);

			try {

				result = met.invoke(instance, values);

			} catch (Exception e) {

				// The row number in the message comes from getRow, which some drivers report as 0.
				throw new EuropeanEvaluationJDBCException("Method " + methodName + " failed while invoking row " + rset.getRow() + ". Nested exception is " + e.toString());

			}

			// Each row adds its own batch entry, so all rows are written by the single
			// executeBatch below.
			setOutputQueryParameters(sta2, columnCount2, result);

		}

		// The input statement is closed before the batch runs; an exception thrown earlier leaves
		// both statements to the finally block below.
		sta.close();

		// write data to database
		sta2.executeBatch();
		sta2.close();

		} finally {

			try { sta.close(); } catch (Exception e2) {}
			try { sta2.close(); } catch (Exception e2) {}

		}

	}

	/**
	 * Invokes the method once for each row returned by the SQL select statement and writes each result with the
	 * output statement, copying the mapped input columns to the output statement as well.
	 * <p>The input columns that are not mapped are the arguments of the method, in the order of the method
	 * declaration. The output parameters that are not mapped are assigned the result: a null result sets them to NULL;
	 * with more than one of them, the method must return an array whose elements are assigned to them in order.</p>
	 * @param methodName The name of the method to be invoked.
	 * @param sql The SQL statement that returns the parameter values for the method.
	 * @param store The SQL statement to write the return value of the method and the mapped input columns.
	 * @param columnMapping Each entry is a pair {output parameter index, input column index}, both 1-based. On every
	 * row the value of that input column is assigned to that output parameter. If null, this behaves like
	 * {@link #call(String, String, String)}.
	 * @exception syvodex.lib.finance.options.jdbc.EuropeanEvaluationJDBCException If there was an error during the reading
	 * of the result set or if the data could not be written to the database.
	 * @exception java.sql.SQLException If there was an error during the execution of the query.
	 */
	public void call(String methodName, String sql, String store, int[][] columnMapping) throws java.sql.SQLException, EuropeanEvaluationJDBCException {

		// A null mapping means no columns are copied, which is the plain three-argument call.
		if (columnMapping == null) {

			call(methodName, sql, store);

			return;

		}

		Object result = null;

		Statement sta = inputConnection.createStatement();
		PreparedStatement sta2 = null;
		try {
		ResultSet rset = sta.executeQuery(sql);
		int columnCount = rset.getMetaData().getColumnCount();

		java.util.Vector vec = new java.util.Vector();

		// included ends up as the 0-based input columns not named in the mapping, kept in
		// ascending order. With 4 columns and mapping {{1, 3}}, included is {0, 1, 3}.
		for (int i = 0; i < columnCount; i++) vec.add(new Integer(i));

		// Vector.remove(Object) drops the element equal to the boxed index. An index out of range
		// or named twice removes nothing and raises no error.
		for (int i = 0; i < columnMapping.length; i++) vec.remove(new Integer(columnMapping[i][1] - 1));

		int[] included = new int[vec.size()];

		for (int i = 0; i < included.length; i++) included[i] = ((Integer) vec.get(i)).intValue();

		int method = -1;
		for (int i = 0; i < sortedMethods.length; i++) {

			if (sortedMethods[i].getName().equals(methodName)) {

				// The overload must fit the unmapped columns only. The error message below still
				// reports the full column count.
				if (sortedMethods[i].getParameterTypes().length <= included.length) {

					method = i;

					break;

				}

			}

		}

		if (method == -1) throw new EuropeanEvaluationJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");

		sta2 = outputConnection.prepareStatement(store);
		int columnCount2;
		try {

			columnCount2 = sta2.getParameterMetaData().getParameterCount();

		} catch (Exception e) {

			// no metadata from the driver, so count the ? placeholders
			columnCount2 = new java.util.StringTokenizer(" " + store + " ", "?", true).countTokens()/2;

		}

		vec = new java.util.Vector();
		// included2 is the same for the output placeholders: the 0-based positions not fed by the
		// mapping, which receive the method result in ascending order.
		for (int i = 0; i < columnCount2; i++) vec.add(new Integer(i));
		for (int i = 0; i < columnMapping.length; i++) vec.remove(new Integer(columnMapping[i][0] - 1));

		int[] included2 = new int[vec.size()];
		for (int i = 0; i < included2.length; i++) included2[i] = ((Integer) vec.get(i)).intValue();

		Method met = sortedMethods[method];
		Class[] params = met.getParameterTypes();

		for (int i = 1; rset.next(); i++) {

			int ii = 0;
			Object[] values = new Object[params.length];
			// included is 0-based, hence the + 1 for the 1-based ResultSet index.
			for (int j = 0; j < values.length; j++) values[j] = getByType(rset, included[j] + 1, params[j]);

			try {

				result = met.invoke(instance, values);

			} catch (Exception e) {

				throw new EuropeanEvaluationJDBCException("Method " + methodName + " failed while invoking row " + rset.getRow() + ". Nested exception is " + e.toString());

			}

			if (result == null) {

				// A null result sets NULL only on the unmapped outputs; the mapped ones are still
				// copied below.
				for (int j = 0; j < included2.length; j++) sta2.setNull(included2[j] + 1, java.sql.Types.NULL);

			} else if (included2.length > 1) {

				if (!result.getClass().isArray()) throw new EuropeanEvaluationJDBCException("Output query has multiple IN values but method " + methodName + " did not return an array on row " + rset.getRow());
				// A longer array is allowed; elements beyond the unmapped output count are
				// ignored.
				if (java.lang.reflect.Array.getLength(result) < included2.length) throw new EuropeanEvaluationJDBCException("Result of method " + methodName + " incompatible with output query on row " + rset.getRow() + " (array length and number of parameters do not match: " + java.lang.reflect.Array.getLength(result) + "<" + included2.length + ")");

				for (int j = 0; j < included2.length; j++) sta2.setObject(included2[j] + 1, java.lang.reflect.Array.get(result, j));

			} else if (included2.length == 1) {

				// With exactly one unmapped output the whole result, an array included, goes into
				// that one parameter.
				sta2.setObject(included2[0] + 1, result);

			}

			// assign output columns from input columns
			for (int k = 0; k < columnMapping.length; k++) sta2.setObject(columnMapping[k][0], rset.getObject(columnMapping[k][1]));

			// Here addBatch is called directly, because setOutputQueryParameters, which adds the
			// batch in the other methods, is not used.
			sta2.addBatch();
		
		}

		sta.close();

		// write data to database
		sta2.executeBatch();
		sta2.close();

		} finally {

			try { sta.close(); } catch (Exception e2) {}
			try { sta2.close(); } catch (Exception e2) {}

		}

	}


	/**
	 * Invokes the method once with the given arguments and writes the result with the output statement.
	 * @param methodName The name of the method to be invoked.
	 * @param arguments The arguments for the method, in the order of the method declaration. Arguments beyond the
	 * number of parameters of the method are ignored. A null array is treated as an empty one.
	 * @param store The SQL statement to write the return value of the method. If it has a single ?, that is assigned
	 * the return value; with more than one ?, the method must return an array whose elements are assigned to them in
	 * order. A null return value sets all of them to NULL.
	 * @exception syvodex.lib.finance.options.jdbc.EuropeanEvaluationJDBCException If the method could not be found or
	 * failed, or if the data could not be written to the database.
	 * @exception java.sql.SQLException If there was an error during the execution of the query.
	 */
	public void call(String methodName, Object[] arguments, String store) throws java.sql.SQLException, EuropeanEvaluationJDBCException {

		Object result = null;

		// A null array counts as no arguments, so only overloads with no parameters can match.
		if (arguments == null) arguments = new Object[0];

		int method = -1;
		for (int i = 0; i < sortedMethods.length; i++) {

			if (sortedMethods[i].getName().equals(methodName)) {

				// Overloads are tried from the most parameters down; the first taking no more than
				// the arguments given is used.
				if (sortedMethods[i].getParameterTypes().length <= arguments.length) {

					method = i;

					break;

				}

			}

		}

		if (method == -1) throw new EuropeanEvaluationJDBCException("Method " + methodName + " of " + arguments.length + " or less than " + arguments.length + " parameters could not be found.");

		PreparedStatement sta2 = outputConnection.prepareStatement(store);
		try {
		int columnCount2;
		try {

			columnCount2 = sta2.getParameterMetaData().getParameterCount();

		} catch (Exception e) {

			// no metadata from the driver, so count the ? placeholders
			columnCount2 = new java.util.StringTokenizer(" " + store + " ", "?", true).countTokens()/2;

		}

		Method met = sortedMethods[method];
		Class[] params = met.getParameterTypes();
		Object[] values = new Object[params.length];

		// Only the first params.length arguments are passed, and the rest are dropped. The types
		// are not checked here; a mismatch fails in invoke.
		for (int i = 0; i < values.length; i++) values[i] = arguments[i];

		try {

			result = met.invoke(instance, values);

		} catch (Exception e) {

			throw new EuropeanEvaluationJDBCException("Method " + methodName + " failed. Nested exception is " + e.toString());

		}

		setOutputQueryParameters(sta2, columnCount2, result);

		// write data to database
		sta2.executeBatch();
		sta2.close();
		} finally {

			try { sta2.close(); } catch (Exception e2) {}

		}
	}

	/**
	 * Invokes the method once for each row returned by the SQL select statement and returns the results. The columns
	 * of a row are the arguments of the method, in the order of the method declaration.
	 * @param methodName The name of the method to be invoked.
	 * @param sql The SQL statement that returns the parameter values for the method.
	 * @return An array with the return value of the method for each row, in row order.
	 * @exception syvodex.lib.finance.options.jdbc.EuropeanEvaluationJDBCException If there was an error during the reading
	 * of the result set or in returning the result set to the calling program.
	 * @exception java.sql.SQLException If there was an error during the execution of the query.
	 */
	public Object[] call(String methodName, String sql) throws java.sql.SQLException, EuropeanEvaluationJDBCException {

		Object result = null;

		Statement sta = inputConnection.createStatement();
		try {
		ResultSet rset = sta.executeQuery(sql);
		int columnCount = rset.getMetaData().getColumnCount();

		int method = -1;
		for (int i = 0; i < sortedMethods.length; i++) {

			if (sortedMethods[i].getName().equals(methodName)) {

				if (sortedMethods[i].getParameterTypes().length <= columnCount) {

					method = i;

					break;

				}

			}

		}

		if (method == -1) throw new EuropeanEvaluationJDBCException("Method " + methodName + " of " + columnCount + " or less than " + columnCount + " parameters could not be found.");

		java.util.Vector resvector = new java.util.Vector();
		Method met = sortedMethods[method];
		Class[] params = met.getParameterTypes();
		int paramcount = params.length;

		// Rows whose method returns void or null add a null element, so the returned array keeps
		// one entry per row in row order.
		for (int i = 1; rset.next(); i++) {

			int ii = 0;
			Object[] values = new Object[paramcount];
			for (int j = 0, jj = 1; j < values.length; j++, jj++) values[j] = getByType(rset, jj, params[j]);

			try {

				result = met.invoke(instance, values);

			} catch (Exception e) {

				throw new EuropeanEvaluationJDBCException("Method " + methodName + " failed while invoking row " + rset.getRow() + ". Nested exception is " + e.toString());

			}

			resvector.addElement(result);

		}

		// The input statement is closed here when every row succeeds, and by the finally block otherwise.
		sta.close();

		return resvector.toArray();

		} finally {

			try { sta.close(); } catch (Exception e2) {}

		}

	}

	/**
	 * Returns all the methods of the class instanced in this instance of this class in an array ordered by the number
	 * of their parameters (highest first).
	 */
	 private Method[] getSortedMethods() {

		// Only the methods declared by EuropeanEvaluation are included, private ones too, and
		// inherited methods are not.
		Method[] desc = instance.getClass().getDeclaredMethods();
		// sort by number of arguments, highest first
		java.util.Arrays.sort(desc, new java.util.Comparator() {

			public int compare(Object a, Object b) {

				// The negated difference orders the methods by parameter count, highest first.
				// Arrays.sort on objects is stable, so equal counts keep the order
				// getDeclaredMethods gives, which is not specified.
				return - (((Method) a).getParameterTypes().length - ((Method) b).getParameterTypes().length);

			}

		});

		return desc;

	}

	/**
	 * Sets up the connection(s) to the JDBC database(s) for the input and output values.
	 * @exception java.lang.ClassNotFoundException Occurs when <code>Class.forName</code> cannot find the driver in the
	 * class lists.
	 * @exception java.lang.InstantiationException If the driver, which needs to be instanced, doesn't implement a
	 * zero-arg constructor.
	 * @exception java.lang.IllegalAccessException If this driver cannot be instanced from here.
	 * @exception java.sql.SQLException If the method failed.
	 * @exception java.lang.ExceptionInInitializerError If the driver class loaded throws an exception in its static
	 * initializer.
	 * @exception java.lang.SecurityException If a security manager exists and its <code>checkPermission</code> method
	 * doesn't allow loading of this driver.
	 */
	private void establishConnections() throws java.lang.ClassNotFoundException, java.sql.SQLException, java.lang.InstantiationException, java.lang.IllegalAccessException, java.lang.ExceptionInInitializerError, java.lang.SecurityException {

		if (separateConnections) {

			Driver driver;

			driver = (Driver) Class.forName(inputDriverName).newInstance();
			java.util.Properties props = null;
			if (inputInfo != null) {

				// The given Properties becomes a defaults table, not a copy, so the user and
				// password set below do not change the caller's object.
				props = new java.util.Properties(inputInfo);

			} else {

				// Without connection info, system properties act as defaults the driver may read.
				props = new java.util.Properties(System.getProperties());

			}

			if (inputUser!=null) props.setProperty("user", inputUser);
			if (inputPassword!=null) props.setProperty("password", inputPassword);

			// The driver is used directly without DriverManager registration. Driver.connect
			// returns null when the driver does not accept the URL, and that null is stored.
			inputConnection = driver.connect(inputURL, props);

			driver = (Driver) Class.forName(outputDriverName).newInstance();
			props = null;
			if (outputInfo != null) {

				props = new java.util.Properties(outputInfo);

			} else {

				props = new java.util.Properties(System.getProperties());

			}

			if (outputUser!=null) props.setProperty("user", outputUser);
			if (outputPassword!=null) props.setProperty("password", outputPassword);

			outputConnection = driver.connect(outputURL, props);

		} else {

			Driver driver = null;

			driver = (Driver) Class.forName(inputDriverName).newInstance();
			java.util.Properties props = null;
			if (inputInfo != null) {

				props = new java.util.Properties(inputInfo);

			} else {

				props = new java.util.Properties(System.getProperties());

			}

			if (inputUser!=null) props.setProperty("user", inputUser);
			if (inputPassword!=null) props.setProperty("password", inputPassword);

			inputConnection = driver.connect(inputURL, props);
			// One connection serves as both input and output in this mode.
			outputConnection = inputConnection;

		}

	}

	/**
	 * Gets the object value from a result set based on the type. A <code>char</code> is read as a
	 * <code>Character</code>, an array type through <code>getArray</code>, and any other object type through
	 * <code>getObject</code>.
	 * @param rset The result set to be queried.
	 * @param column The column index (1-based) to get the value from.
	 * @param clazz The type of the value to be read.
	 * @return The value from the data base converted to a Java object.
	 * @exception java.sql.SQLException If the method failed.
	 */
	private Object getByType(ResultSet rset, int column, Class clazz) throws SQLException {

		// Primitive and wrapper parameter types read the same way. Each wrapper Class is looked up
		// once and cached in the static fields.
		if (clazz == byte.class || clazz == (classByte == null ? (classByte = EuropeanEvaluationJDBC.loadClass("java.lang.Byte")) : classByte)) return new Byte(rset.getByte(column));
		if (clazz == short.class || clazz == (classShort == null ? (classShort = EuropeanEvaluationJDBC.loadClass("java.lang.Short")) : classShort)) return new Short(rset.getShort(column));
		if (clazz == int.class || clazz == (classInteger == null ? (classInteger = EuropeanEvaluationJDBC.loadClass("java.lang.Integer")) : classInteger)) return new Integer(rset.getInt(column));
		if (clazz == long.class || clazz == (classLong == null ? (classLong = EuropeanEvaluationJDBC.loadClass("java.lang.Long")) : classLong)) return new Long(rset.getLong(column));
		if (clazz == float.class || clazz == (classFloat == null ? (classFloat = EuropeanEvaluationJDBC.loadClass("java.lang.Float")) : classFloat)) return new Float(rset.getFloat(column));
		if (clazz == double.class || clazz == (classDouble == null ? (classDouble = EuropeanEvaluationJDBC.loadClass("java.lang.Double")) : classDouble)) return new Double(rset.getDouble(column));
		if (clazz == boolean.class || clazz == (classBoolean == null ? (classBoolean = EuropeanEvaluationJDBC.loadClass("java.lang.Boolean")) : classBoolean)) return new Boolean(rset.getBoolean(column));
		// A char parameter is read with getInt and returned as a Character.
		if (clazz == char.class || clazz == (classCharacter == null ? (classCharacter = EuropeanEvaluationJDBC.loadClass("java.lang.Character")) : classCharacter)) return new Character((char) rset.getInt(column));
		if (clazz.isArray()) {

			// An array parameter is read through the column's SQL ARRAY. getArray returns whatever
			// array type the driver builds, with no conversion to the parameter type.
			java.sql.Array sqlarray = rset.getArray(column);
			Object array = sqlarray == null ? null : sqlarray.getArray();

			return array;

		}

		// Any other type, String included, comes back as the driver's getObject value.
		return rset.getObject(column);

	}

	/**
	 * Sets the parameter(s) in the output query with the value from the method invocation.
	 * @param sta The statement to which the instruction needs to be added
	 * @param parameterCount The number of parameters needed to be set in the output statement.
	 * @param result The result from the method.
	 * @exception java.sql.SQLException If there was an error during the execution of the script.
	 */
	private void setOutputQueryParameters(PreparedStatement sta, int parameterCount, Object result) throws java.sql.SQLException {

		if (result == null) {

			// A null result, which includes a void method, writes NULL to every placeholder.
			for (int j = 1; j <= parameterCount; j++) sta.setNull(j, java.sql.Types.NULL);

		} else if (parameterCount > 1) {

			if (!result.getClass().isArray()) throw new EuropeanEvaluationJDBCException("Output query has multiple parameters but method did not return an array");
			// A shorter array is rejected; a longer one is allowed, and its extra elements are
			// ignored.
			if (java.lang.reflect.Array.getLength(result) < parameterCount) throw new EuropeanEvaluationJDBCException("Array returned by method has fewer elements than the number of parameters in output statement (" + java.lang.reflect.Array.getLength(result) + "<" + parameterCount + ")");

			for (int j = 0; j < parameterCount; j++) sta.setObject(j + 1, java.lang.reflect.Array.get(result, j));

		} else if (parameterCount == 1) {

			// With a single placeholder the whole result is bound, even when it is an array.
			sta.setObject(1, result);

		}

		// A batch entry is added even when there are no placeholders; the caller runs
		// executeBatch.
		sta.addBatch();

	}

	/**
	 * Loads and return a class.
	 * @param className The name of the class to load.
	 * @return The class with class name specified in the string.
	 */
	static Class loadClass(String className) {

		try {

			return Class.forName(className);

		} catch (java.lang.ClassNotFoundException e) {

			// A missing core class is turned into an Error, so the cached-class lookups need no
			// checked exception.
			throw new java.lang.NoClassDefFoundError(e.getMessage());

		}

	}

	/* Cached class objects, loaded on first use. */
	static Class classArrayList, classByte, classShort, classInteger, classLong, classFloat, classDouble, classBoolean, classCharacter;

}
