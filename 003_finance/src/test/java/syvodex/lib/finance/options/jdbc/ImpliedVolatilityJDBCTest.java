/*
 * Checks ImpliedVolatilityJDBC per row against ImpliedVolatility.callVolatility computed directly
 * on the same values.
 */
package syvodex.lib.finance.options.jdbc;


import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.options.ImpliedVolatility;

class ImpliedVolatilityJDBCTest {

	@Test
	void callVolatilityPerRow() throws Exception {
		// Each row lists spot, strike, rate, time and a call price, in the column order the lambda
		// below reads by index.
		JdbcTestSupport db = new JdbcTestSupport("s,k,r,t,price", new double[] {100, 100, 0.05, 1, 10.45}, new double[] {42, 40, 0.1, 0.5, 4.76});
		new ImpliedVolatilityJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("callVolatility", db.select, db.insert);
		ImpliedVolatility impliedVolatility = new ImpliedVolatility();
		db.assertResults(r -> impliedVolatility.callVolatility(r[0], r[1], r[2], r[3], r[4]));
	}
}
