/*
 * Checks FuturesOnCommoditiesJDBC: investmentCommodity run on each row of s, sc, r and t must
 * match a direct call on the same values.
 */
package syvodex.lib.finance.futures.jdbc;


import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.futures.FuturesOnCommodities;

class FuturesOnCommoditiesJDBCTest {

	@Test
	void investmentCommodityPerRow() throws Exception {
		// Two rows with different spots, costs, rates and terms.
		JdbcTestSupport db = new JdbcTestSupport("s,sc,r,t", new double[] {100, 2, 0.05, 1}, new double[] {50, 1, 0.04, 0.5});
		new FuturesOnCommoditiesJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("investmentCommodity", db.select, db.insert);
		FuturesOnCommodities futuresOnCommodities = new FuturesOnCommodities();
		db.assertResults(r -> futuresOnCommodities.investmentCommodity(r[0], r[1], r[2], r[3]));
	}
}
