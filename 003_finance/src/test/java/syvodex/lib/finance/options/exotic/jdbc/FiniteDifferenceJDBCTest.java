/*
 * Runs FiniteDifference.finiteDifferencing through FiniteDifferenceJDBC on two argument rows and
 * checks each result it writes against the direct call.
 */
package syvodex.lib.finance.options.exotic.jdbc;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.options.exotic.FiniteDifference;
import syvodex.lib.finance.options.exotic.SimpleBoundaries;
import syvodex.lib.finance.options.exotic.SimplePayoff;

class FiniteDifferenceJDBCTest {

	@Test
	void finiteDifferencingPerRow() throws Exception {
		// The wrapper and the direct call share these payoff and boundary objects, so both price a
		// strike of 100 whose top boundary of 200 matches the smax column.
		SimplePayoff payoff = new SimplePayoff(0, 0, 100);
		SimpleBoundaries boundaries = new SimpleBoundaries(0, 0, 0, 100, 200, 0.05, 0);
		// Crank-Nicholson, European, on a 50 by 40 grid
		JdbcTestSupport db = new JdbcTestSupport("scheme,early,t,s,q,r,v,smax,steps,nodes,eps",
				new double[] {8, 0, 1, 100, 0, 0.05, 0.2, 200, 50, 40, 1e-6}, new double[] {8, 0, 1, 90, 0, 0.05, 0.2, 200, 50, 40, 1e-6});
		new FiniteDifferenceJDBC(payoff, boundaries, JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("finiteDifferencing", db.select, db.insert);
		FiniteDifference fd = new FiniteDifference(payoff, boundaries);
		db.assertResults(r -> fd.finiteDifferencing((int) r[0], (int) r[1], r[2], r[3], r[4], r[5], r[6], r[7], (int) r[8], (int) r[9], r[10]));
	}
}
