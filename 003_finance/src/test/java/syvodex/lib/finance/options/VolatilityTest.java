package syvodex.lib.finance.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Volatility rescaling and estimators against the formulas written out on small series.
 */
class VolatilityTest {
	private final Volatility volatility = new Volatility();

	@Test
	void rescalingAndHistoricalEstimates() throws Exception {
		assertEquals(0.02 * Math.sqrt(63.0 / 252), volatility.yearDaysRescaling(0.02, 63, OptionsConstants.ANNUAL_DAY_COUNT_252), 1e-15);
		assertEquals(0.02, volatility.daysYearRescaling(0.01, 63, OptionsConstants.ANNUAL_DAY_COUNT_252), 1e-15);
		assertEquals(0.2 * Math.sqrt(90.0 / 365), volatility.yearDaysRescaling(0.2, 90, OptionsConstants.ANNUAL_DAY_COUNT_365), 1e-15);
		// Sample deviation of the ratios 102/100 and 100/101
		double a = 1.02, b = 100.0 / 101, mean = (a + b) / 2;
		double deviation = Math.sqrt((a - mean) * (a - mean) + (b - mean) * (b - mean));
		assertEquals(deviation, volatility.historicalEstimate(new double[] {102, 100, 101}), 1e-12);
		assertEquals(deviation, volatility.historicalEstimateWithDividends(new double[] {101, 99, 100}, new double[] {1, 1, 1}), 1e-12);
		assertEquals(0.02, volatility.historicalEstimateStandardError(50, 0.2), 1e-15);
		// Weighted variance of 1 and 3 with equal probabilities; population variance of 1, 3, 5
		assertEquals(1, volatility.variance(new double[] {0.5, 0.5}, new double[] {1, 3}), 1e-12);
		assertEquals(8.0 / 3, volatility.variance(new double[] {1, 3, 5}), 1e-12);
	}

	@Test
	void ewmaGarchAndArchEstimates() throws Exception {
		double u = Math.log(1.01), v = Math.log(0.98);
		assertEquals(Math.sqrt(0.94 * 1e-4 + 0.06 * u * u), volatility.ewmaVolatilityEstimate(0.94, 0.01, 101, 100), 1e-15);
		// The closed form over a series equals the one-step update applied from the oldest return
		// (the last entry) to the newest (entry 0).
		double[] prices = {101, 98, 101}, lagged = {100, 100, 100};
		double step = 0.01;
		for (int i = prices.length - 1; i >= 0; i--) {
			step = volatility.ewmaVolatilityEstimate(0.94, step, prices[i], lagged[i]);
		}
		assertEquals(step, volatility.ewmaVolatilityEstimateInduction(0.94, 0.01, prices, lagged), 1e-15);
		// Constant returns with that same prior volatility stay put.
		assertEquals(u, volatility.ewmaVolatilityEstimateInduction(0.94, u, new double[] {101, 101, 101}, lagged), 1e-15);

		assertEquals(Math.sqrt(0.1 * 2e-4 + 0.05 * u * u + 0.85 * 1e-4), volatility.garchVolatilityEstimate(2e-4, 0.1, 0.01, 0.85, 101, 100, 0.05), 1e-15);
		// ARCH(2): three prices give two returns, one weight each.
		assertEquals(Math.sqrt(0.4 * 2e-4 + 0.3 * u * u + 0.3 * v * v), volatility.archVolatilityEstimate(2e-4, 0.4, new double[] {101, 100, 102.0408163265306}, new double[] {0.3, 0.3}), 1e-9);
	}

	@Test
	void invalidConventionsLengthsAndWeightsAreRejected() {
		assertThrows(OptionsException.class, () -> volatility.yearDaysRescaling(0.02, 63, 3));
		assertThrows(OptionsException.class, () -> volatility.historicalEstimateWithDividends(new double[] {101, 99, 100}, new double[] {1, 1}));
		assertThrows(OptionsException.class, () -> volatility.archVolatilityEstimate(2e-4, 0.4, new double[] {101, 100, 102}, new double[] {0.3, 0.3, 0}));
		assertThrows(OptionsException.class, () -> volatility.archVolatilityEstimate(2e-4, 0.5, new double[] {101, 100, 102}, new double[] {0.3, 0.3}));
		assertThrows(OptionsException.class, () -> volatility.garchVolatilityEstimate(2e-4, 0.1, 0.01, 0.8, 101, 100, 0.05));
	}
}
