package syvodex.lib.finance.options;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Rho against central differences of the closed-form prices in the rate: spot 105, strike 100,
 * volatility 20%, one year.
 */
class EuropeanRhoTest {
	private final EuropeanRho rho = new EuropeanRho();

	@Test
	void rhoMatchesPriceDifferences() throws Exception {
		double h = 1e-4;
		double call = (ClosedForm.call(105, 100, 0.05 + h, 0, 0.2, 1) - ClosedForm.call(105, 100, 0.05 - h, 0, 0.2, 1)) / (2 * h);
		double put = (ClosedForm.put(105, 100, 0.05 + h, 0, 0.2, 1) - ClosedForm.put(105, 100, 0.05 - h, 0, 0.2, 1)) / (2 * h);
		assertEquals(call, rho.callRho(105, 100, 0.05, 0.2, 1), 1e-3); // 58.8
		assertEquals(put, rho.putRho(105, 100, 0.05, 0.2, 1), 1e-3); // -36.3
	}
}
