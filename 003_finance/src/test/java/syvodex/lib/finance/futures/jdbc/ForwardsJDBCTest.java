/*
 * Runs ForwardsJDBC on two ARGS rows in an in-memory H2 database. It checks that longForward per
 * row matches direct calls, and that a mapped input column is written beside the result.
 */
package syvodex.lib.finance.futures.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.futures.Forwards;

class ForwardsJDBCTest {

	@Test
	void longForwardPerRow() throws Exception {
		JdbcTestSupport db = new JdbcTestSupport("s,i,r,q,t", new double[] {100, 2, 0.05, 0.03, 1}, new double[] {60, 1, 0.04, 0.02, 0.5});
		// Each selected row of s, i, r, q and t feeds one longForward call, and the result is
		// inserted into RESULTS.v.
		new ForwardsJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("longForward", db.select, db.insert);
		Forwards forwards = new Forwards();
		db.assertResults(r -> forwards.longForward(r[0], r[1], r[2], r[3], r[4]));
	}

	@Test
	void mapCopiesAnInputColumnToTheOutput() throws Exception {
		JdbcTestSupport db = new JdbcTestSupport("s,i,r,q,t", new double[] {100, 2, 0.05, 0.03, 1}, new double[] {60, 1, 0.04, 0.02, 0.5});
		// With id selected first, the tests expect the map {{2, 1}} to put column 1 into the
		// second insert parameter, tag. The result still goes to the first parameter, v, and is
		// computed from the five columns after the id.
		new ForwardsJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("longForward",
				db.select.replace("select ", "select id, "), "insert into RESULTS(v, tag) values(?, ?)", new int[][] {{2, 1}});
		Forwards forwards = new Forwards();
		db.assertResults(r -> forwards.longForward(r[0], r[1], r[2], r[3], r[4]));
		// The tags hold the copied ids 1 and 2.
		assertArrayEquals(new double[] {1, 2}, db.column("select tag from RESULTS order by id"));
	}
}
