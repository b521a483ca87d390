/*
 * Checks FuturesHedgingJDBC with separate input and output connections: it reads ARGS from one H2
 * database and writes hedge ratios into RESULTS of another.
 */
package syvodex.lib.finance.futures.jdbc;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.futures.FuturesHedging;

class FuturesHedgingJDBCTest {

	@Test
	void hedgeRatioPerRowIntoAnotherDatabase() throws Exception {
		JdbcTestSupport in = new JdbcTestSupport("p,sp,fp", new double[] {1000000, 50, 1000}, new double[] {250000, 20, 500});
		// This database serves only for its RESULTS table; its single column exists only because
		// ARGS needs one.
		JdbcTestSupport out = new JdbcTestSupport("unused");
		new FuturesHedgingJDBC(JdbcTestSupport.DRIVER, in.url, "sa", "", null, JdbcTestSupport.DRIVER, out.url, "sa", "", null)
				.call("hedgeRatio", in.select, out.insert);
		FuturesHedging hedging = new FuturesHedging();
		// The expected values come from the rows of the input database, and the results from the
		// output database.
		in.assertResults(out.results(), r -> hedging.hedgeRatio(r[0], r[1], r[2]));
	}
}
