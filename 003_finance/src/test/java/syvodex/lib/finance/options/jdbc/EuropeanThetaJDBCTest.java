/*
 * Runs EuropeanTheta.callTheta through EuropeanThetaJDBC on two rows of spot, strike, rate,
 * volatility and time, and checks each written result against the direct call with the same
 * values.
 */
package syvodex.lib.finance.options.jdbc;


import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.options.EuropeanTheta;

class EuropeanThetaJDBCTest {

	@Test
	void callThetaPerRow() throws Exception {
		JdbcTestSupport db = new JdbcTestSupport("s,k,r,v,t", new double[] {100, 100, 0.05, 0.2, 1}, new double[] {90, 100, 0.03, 0.3, 0.5});
		new EuropeanThetaJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("callTheta", db.select, db.insert);
		EuropeanTheta europeanTheta = new EuropeanTheta();
		db.assertResults(r -> europeanTheta.callTheta(r[0], r[1], r[2], r[3], r[4]));
	}
}
