package syvodex.lib.finance.options.pricing.jdbc;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.options.pricing.EquityDerivatives;

class EquityDerivativesJDBCTest {

	/** A zero-coupon bond under a constant rate takes no random draw, so both prices agree exactly. */
	@Test
	void confidenceBoundsPerRowAfterOneSelectRunsTheSimulation() throws Exception {
		JdbcTestSupport db = new JdbcTestSupport("confidence", new double[] {0.8}, new double[] {0.95});
		EquityDerivativesJDBC wrapper = new EquityDerivativesJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null);
		wrapper.oneSelect("setConstantRateModel", "select 0.05");
		wrapper.oneSelect("setConstantVolatilityModel", "select 0.2");
		wrapper.oneSelect("setLognormalPriceModel", "select 100");
		wrapper.oneSelect("setZeroCouponBondContract", "select 100, 1");
		wrapper.oneSelect("runSimulation", "select 20, 2, 0");
		wrapper.call("getMaxPrice", db.select, db.insert);
		EquityDerivatives e = new EquityDerivatives();
		e.setConstantRateModel(0.05);
		e.setConstantVolatilityModel(0.2);
		e.setLognormalPriceModel(100);
		e.setZeroCouponBondContract(100, 1);
		e.runSimulation(20, 2, 0);
		db.assertResults(r -> e.getMaxPrice(r[0]));
		// The credentials may come in the URL alone, with a null user and password
		new EquityDerivativesJDBC(JdbcTestSupport.DRIVER, db.url + ";USER=sa;PASSWORD=", null, null, null).close();
	}
}
