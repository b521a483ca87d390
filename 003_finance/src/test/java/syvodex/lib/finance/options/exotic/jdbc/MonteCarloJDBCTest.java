/*
 * Runs MonteCarlo.singleMonteCarlo through MonteCarloJDBC on two rows and compares the results
 * with direct calls on the same SimplePayoff with strike 80.
 */
package syvodex.lib.finance.options.exotic.jdbc;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.options.exotic.MonteCarlo;
import syvodex.lib.finance.options.exotic.SimplePayoff;

class MonteCarloJDBCTest {

	@Test
	void singleMonteCarloPerRow() throws Exception {
		SimplePayoff payoff = new SimplePayoff(0, 0, 80);
		// A volatility of zero makes every walk the same, so the wrapper and the direct call agree.
		JdbcTestSupport db = new JdbcTestSupport("walks,type,t,s,q,r,v,steps",
				new double[] {10, -1, 1, 100, 0, 0.05, 0, 4}, new double[] {10, -1, 0.5, 90, 0.01, 0.03, 0, 4});
		new MonteCarloJDBC(payoff, JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("singleMonteCarlo", db.select, db.insert);
		MonteCarlo monteCarlo = new MonteCarlo(payoff);
		// The walks, type and steps columns come back as doubles and are cast to int for the
		// direct call.
		db.assertResults(r -> monteCarlo.singleMonteCarlo((int) r[0], (int) r[1], r[2], r[3], r[4], r[5], r[6], (int) r[7]));
	}
}
