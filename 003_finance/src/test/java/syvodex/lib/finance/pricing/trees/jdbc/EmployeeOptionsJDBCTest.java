/*
 * Checks that the JDBC wrapper, configured through single-row selects, prices each selected row
 * with the binomial tree exactly as an EmployeeOptions set up directly with the same parameters
 * would.
 */
package syvodex.lib.finance.pricing.trees.jdbc;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.pricing.trees.EmployeeOptions;

class EmployeeOptionsJDBCTest {

	@Test
	void binomialPricerPerRowAfterOneSelectSetsTheContract() throws Exception {
		JdbcTestSupport db = new JdbcTestSupport("steps", new double[] {20}, new double[] {40});
		EmployeeOptionsJDBC wrapper = new EmployeeOptionsJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null);
		wrapper.oneSelect("setContractParameters", "select 50, 45, 0.01, 1, 2.5, 0.05, 0.1, 5");
		wrapper.oneSelect("setConstantInterestRateModel", "select 0.05");
		wrapper.oneSelect("setConstantVolatilityModel", "select 0.3");
		// Comes after the three setter selects, so the wrapper's option already holds its
		// contract, rate and volatility.
		wrapper.call("binomialPricer", db.select, db.insert);
		EmployeeOptions options = new EmployeeOptions();
		options.setContractParameters(50, 45, 0.01, 1, 2.5, 0.05, 0.1, 5);
		options.setConstantInterestRateModel(0.05);
		options.setConstantVolatilityModel(0.3);
		// Each row's first column is cast to int as the step count.
		db.assertResults(r -> options.binomialPricer((int) r[0]));
	}
}
