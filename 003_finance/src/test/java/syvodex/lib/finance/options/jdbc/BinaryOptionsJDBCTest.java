/*
 * Calls payOffBinaryCall through BinaryOptionsJDBC for a spot above the strike of 100 and a spot
 * below it, both with a payoff of 5, and checks each result against the direct call.
 */
package syvodex.lib.finance.options.jdbc;


import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.options.BinaryOptions;

class BinaryOptionsJDBCTest {

	@Test
	void payOffBinaryCallPerRow() throws Exception {
		JdbcTestSupport db = new JdbcTestSupport("s,k,payoff", new double[] {110, 100, 5}, new double[] {90, 100, 5});
		new BinaryOptionsJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("payOffBinaryCall", db.select, db.insert);
		BinaryOptions binaryOptions = new BinaryOptions();
		db.assertResults(r -> binaryOptions.payOffBinaryCall(r[0], r[1], r[2]));
	}
}
