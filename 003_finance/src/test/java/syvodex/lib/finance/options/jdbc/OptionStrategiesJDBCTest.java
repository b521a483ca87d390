/*
 * Checks OptionStrategiesJDBC per row against OptionStrategies.payOffBullSpread computed directly
 * on the same values.
 */
package syvodex.lib.finance.options.jdbc;


import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.options.OptionStrategies;

class OptionStrategiesJDBCTest {

	@Test
	void payOffBullSpreadPerRow() throws Exception {
		// With strikes 100 and 110, the spot 105 falls between them and the spot 120 lies above
		// both, so the two rows reach different payoff regions.
		JdbcTestSupport db = new JdbcTestSupport("s,lower,upper", new double[] {105, 100, 110}, new double[] {120, 100, 110});
		new OptionStrategiesJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("payOffBullSpread", db.select, db.insert);
		OptionStrategies optionStrategies = new OptionStrategies();
		db.assertResults(r -> optionStrategies.payOffBullSpread(r[0], r[1], r[2]));
	}
}
