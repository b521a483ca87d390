package syvodex.lib.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An in-process H2 database holding table ARGS (id, the given double columns, one row per given
 * row) and table RESULTS (id, v, tag) for the wrappers to write to.
 */
public final class JdbcTestSupport {

	public static final String DRIVER = "org.h2.Driver";
	private static int databases;

	public final String url = "jdbc:h2:mem:db" + (++databases) + ";DB_CLOSE_DELAY=-1";
	/** Selects the given columns of ARGS in row order. */
	public final String select;
	/** Inserts one value into RESULTS.v. */
	public final String insert = "insert into RESULTS(v) values(?)";
	public final double[][] rows;

	/** A direct call of the component on one row of ARGS. */
	public interface Direct { double on(double[] row) throws Exception; }

	public JdbcTestSupport(String columns, double[]... rows) throws SQLException {
		this.rows = rows;
		select = "select " + columns + " from ARGS order by id";
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			c.createStatement().execute("create table ARGS(id int auto_increment primary key, "
					+ columns.replace(",", " double precision,") + " double precision)");
			c.createStatement().execute("create table RESULTS(id int auto_increment primary key, v double precision, tag double precision)");
			PreparedStatement in = c.prepareStatement("insert into ARGS(" + columns + ") values("
					+ "?,".repeat(columns.split(",").length - 1) + "?)");
			for (double[] row : rows) {
				for (int k = 0; k < row.length; k++)
					in.setDouble(k + 1, row[k]);
				in.execute();
			}
		}
	}

	/** The first column of every row the query returns. */
	public double[] column(String query) throws SQLException {
		List<Double> values = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(url, "sa", "");
				ResultSet r = c.createStatement().executeQuery(query)) {
			while (r.next())
				values.add(r.getDouble(1));
		}
		return values.stream().mapToDouble(Double::doubleValue).toArray();
	}

	/** RESULTS.v in row order. */
	public double[] results() throws SQLException {
		return column("select v from RESULTS order by id");
	}

	/** Each value written to RESULTS equals the direct call on the same row of ARGS. */
	public void assertResults(Direct direct) throws Exception {
		assertResults(results(), direct);
	}

	public void assertResults(double[] results, Direct direct) throws Exception {
		assertEquals(rows.length, results.length);
		for (int k = 0; k < rows.length; k++)
			assertEquals(direct.on(rows[k]), results[k], 1e-12 * Math.max(1, Math.abs(results[k])));
	}
}
