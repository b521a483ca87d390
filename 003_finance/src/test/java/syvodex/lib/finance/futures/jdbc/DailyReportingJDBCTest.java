/*
 * Runs DailyReportingJDBC against an in-memory H2 database. One test checks that each ARGS row
 * gives a margin in RESULTS equal to a direct call. The other checks that an index map sends a
 * selected column into an insert parameter.
 */
package syvodex.lib.finance.futures.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.futures.DailyReporting;

class DailyReportingJDBCTest {

	@Test
	void marginPerRow() throws Exception {
		// Two rows with different signs of position, so the results can't match by chance.
		JdbcTestSupport db = new JdbcTestSupport("quote,margin,position,size", new double[] {95.5, 0.1, 3, 100}, new double[] {101, 0.05, -2, 50});
		// The select reads the four columns in row order, and each result goes into RESULTS.v.
		new DailyReportingJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("margin", db.select, db.insert);
		DailyReporting dailyReporting = new DailyReporting();
		db.assertResults(r -> dailyReporting.margin(r[0], r[1], r[2], r[3]));
	}

	@Test
	void mapFillingEveryOutputParameter() throws Exception {
		JdbcTestSupport db = new JdbcTestSupport("quote,margin,position,size", new double[] {95.5, 0.1, 3, 100}, new double[] {101, 0.05, -2, 50});
		// With id selected first, the map {{1, 1}} and an insert with only one parameter are
		// expected to fill tag with column 1.
		new DailyReportingJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("margin",
				db.select.replace("select ", "select id, "), "insert into RESULTS(tag) values(?)", new int[][] {{1, 1}});
		// The tags are the row ids 1 and 2, so the id column reached the only insert parameter.
		assertArrayEquals(new double[] {1, 2}, db.column("select tag from RESULTS order by id"));
	}
}
