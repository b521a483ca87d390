/*
 * Checks both ways VolatilityJDBC reaches Volatility: per row with each result written back, and
 * once over a whole column, returning a single value.
 */
package syvodex.lib.finance.options.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.options.Volatility;

class VolatilityJDBCTest {

	@Test
	void returnDuringithDayPerRow() throws Exception {
		JdbcTestSupport db = new JdbcTestSupport("p,previous", new double[] {101, 100}, new double[] {99, 101});
		// Unlike the other wrappers here, this call takes the select before the method name.
		new VolatilityJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call(db.select, "returnDuringithDay", db.insert);
		Volatility volatility = new Volatility();
		db.assertResults(r -> volatility.returnDuringithDay(r[0], r[1]));
	}

	@Test
	void oneSelectGathersAColumnIntoAnArray() throws Exception {
		// One column p over four rows; the assertion below compares the result with
		// historicalEstimate on the same values in row order.
		JdbcTestSupport db = new JdbcTestSupport("p", new double[] {100}, new double[] {101}, new double[] {99.5}, new double[] {102});
		Object estimate = new VolatilityJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).oneSelect("historicalEstimate", db.select);
		assertEquals(new Volatility().historicalEstimate(new double[] {100, 101, 99.5, 102}), (Double) estimate, 1e-15);
	}
}
