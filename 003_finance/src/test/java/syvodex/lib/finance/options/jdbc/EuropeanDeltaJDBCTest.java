/*
 * Runs EuropeanDelta.callDelta through EuropeanDeltaJDBC on rows of spot, strike, rate, volatility
 * and time, comparing with direct calls. It also checks that a misspelled method name raises
 * EuropeanDeltaJDBCException.
 */
package syvodex.lib.finance.options.jdbc;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.options.EuropeanDelta;

class EuropeanDeltaJDBCTest {

	@Test
	void callDeltaPerRow() throws Exception {
		JdbcTestSupport db = new JdbcTestSupport("s,k,r,v,t", new double[] {100, 100, 0.05, 0.2, 1}, new double[] {90, 100, 0.03, 0.3, 0.5});
		new EuropeanDeltaJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("callDelta", db.select, db.insert);
		EuropeanDelta delta = new EuropeanDelta();
		db.assertResults(r -> delta.callDelta(r[0], r[1], r[2], r[3], r[4]));
	}

	@Test
	void unknownMethodIsRefused() throws Exception {
		JdbcTestSupport db = new JdbcTestSupport("s,k,r,v,t", new double[] {100, 100, 0.05, 0.2, 1});
		EuropeanDeltaJDBC wrapper = new EuropeanDeltaJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null);
		// callDeltaa has an extra letter, so no method matches that name.
		assertThrows(EuropeanDeltaJDBCException.class, () -> wrapper.call("callDeltaa", db.select, db.insert));
	}
}
