/*
 * Runs EuropeanRho.callRho through EuropeanRhoJDBC on two rows, one at the money for a year and
 * one at spot 90 for half a year, and checks each against the direct call.
 */
package syvodex.lib.finance.options.jdbc;


import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.options.EuropeanRho;

class EuropeanRhoJDBCTest {

	@Test
	void callRhoPerRow() throws Exception {
		JdbcTestSupport db = new JdbcTestSupport("s,k,r,v,t", new double[] {100, 100, 0.05, 0.2, 1}, new double[] {90, 100, 0.03, 0.3, 0.5});
		new EuropeanRhoJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("callRho", db.select, db.insert);
		EuropeanRho europeanRho = new EuropeanRho();
		db.assertResults(r -> europeanRho.callRho(r[0], r[1], r[2], r[3], r[4]));
	}
}
