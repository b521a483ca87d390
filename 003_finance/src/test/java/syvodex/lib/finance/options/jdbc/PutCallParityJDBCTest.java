/*
 * Checks PutCallParityJDBC per row against PutCallParity.putEuropean computed directly on the same
 * values.
 */
package syvodex.lib.finance.options.jdbc;


import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.options.PutCallParity;

class PutCallParityJDBCTest {

	@Test
	void putEuropeanPerRow() throws Exception {
		// Column c comes first and holds a call price, followed by spot, strike, rate and time,
		// matching the argument order of putEuropean.
		JdbcTestSupport db = new JdbcTestSupport("c,s,k,r,t", new double[] {10.45, 100, 100, 0.05, 1}, new double[] {4.76, 42, 40, 0.1, 0.5});
		new PutCallParityJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("putEuropean", db.select, db.insert);
		PutCallParity putCallParity = new PutCallParity();
		db.assertResults(r -> putCallParity.putEuropean(r[0], r[1], r[2], r[3], r[4]));
	}
}
