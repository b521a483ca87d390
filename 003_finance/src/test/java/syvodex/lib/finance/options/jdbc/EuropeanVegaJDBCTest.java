/*
 * Runs EuropeanVegaJDBC by method name over a two-row table and checks each row's result against
 * EuropeanVega computed directly on the same values.
 */
package syvodex.lib.finance.options.jdbc;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.options.EuropeanVega;

class EuropeanVegaJDBCTest {

	@Test
	void optionVegaPerRow() throws Exception {
		JdbcTestSupport db = new JdbcTestSupport("s,k,r,v,t", new double[] {100, 100, 0.05, 0.2, 1}, new double[] {90, 100, 0.03, 0.3, 0.5});
		new EuropeanVegaJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("optionVega", db.select, db.insert);
		EuropeanVega vega = new EuropeanVega();
		// The lambda reads the row by index in the column order s, k, r, v, t given to the table.
		db.assertResults(r -> vega.optionVega(r[0], r[1], r[2], r[3], r[4]));
	}
}
