/*
 * Checks InterestJDBC: deposit run on each row of rate, years and principal must match direct
 * calls.
 */
package syvodex.lib.finance.futures.jdbc;


import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.futures.Interest;

class InterestJDBCTest {

	@Test
	void depositPerRow() throws Exception {
		// The second row uses half a year, so fractional terms pass through as well.
		JdbcTestSupport db = new JdbcTestSupport("rate,years,principal", new double[] {0.05, 2, 1000}, new double[] {0.1, 0.5, 250});
		new InterestJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("deposit", db.select, db.insert);
		Interest interest = new Interest();
		db.assertResults(r -> interest.deposit(r[0], r[1], r[2]));
	}
}
