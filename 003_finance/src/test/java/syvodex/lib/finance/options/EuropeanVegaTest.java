/*
 * Checks EuropeanVega against numerical slopes of ClosedForm call prices in volatility. Plain
 * options use q = 0, yield, index and currency options use q = 0.03, and futures options use q = r
 * = 0.05.
 */
package syvodex.lib.finance.options;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Vega against central differences of the closed-form prices in the volatility: spot 105,
 * strike 100, rate 5%, volatility 20%, one year.
 */
class EuropeanVegaTest {
	private final EuropeanVega vega = new EuropeanVega();

	private static double slope(double q) {
		// Volatility moves by 1e-4 each side of 0.2, and the price difference is divided by 2e-4.
		return (ClosedForm.call(105, 100, 0.05, q, 0.2 + 1e-4, 1) - ClosedForm.call(105, 100, 0.05, q, 0.2 - 1e-4, 1)) / 2e-4;
	}

	@Test
	void vegaMatchesPriceDifferences() throws Exception {
		assertEquals(slope(0), vega.optionVega(105, 100, 0.05, 0.2, 1), 1e-3); // 35.5
		assertEquals(slope(0.03), vega.optionVegaWithYield(0.03, 105, 100, 0.05, 0.2, 1), 1e-3);
		assertEquals(slope(0.03), vega.optionVegaOnIndex(0.03, 105, 100, 0.05, 0.2, 1), 1e-3);
		assertEquals(slope(0.03), vega.optionVegaOnCurrency(0.03, 105, 100, 0.05, 0.2, 1), 1e-3);
		assertEquals(slope(0.05), vega.optionVegaOnFutures(105, 100, 0.05, 0.2, 1), 1e-3);
	}
}
