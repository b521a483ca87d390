/*
 * Checks EuropeanDelta against numerical slopes of ClosedForm call prices. Plain options use q =
 * 0, yields and foreign rates use q = 0.03, and futures options use q equal to the 5% rate. Put
 * deltas are expected to be the call slope minus e^(-qT). A portfolio delta is a sum of position
 * times delta and needs matched array lengths.
 */
package syvodex.lib.finance.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Deltas against central differences of the closed-form prices in the spot (or futures price):
 * strike 100, rate 5%, volatility 20%, one year.
 */
class EuropeanDeltaTest {
	private final EuropeanDelta delta = new EuropeanDelta();

	/**
	 * Central difference with a step of 0.01 each side of the spot, divided by the full width
	 * 0.02; the 5e-5 tolerance allows for its truncation error.
	 */
	private static double callSlope(double spot, double q) {
		return (ClosedForm.call(spot + 0.01, 100, 0.05, q, 0.2, 1) - ClosedForm.call(spot - 0.01, 100, 0.05, q, 0.2, 1)) / 0.02;
	}

	@Test
	void deltasMatchPriceDifferences() throws Exception {
		// The put slope is the call slope minus e^(-qT), by parity.
		assertEquals(callSlope(105, 0), delta.callDelta(105, 100, 0.05, 0.2, 1), 5e-5); // 0.74
		// With q = 0 the parity shift is e^0 = 1.
		assertEquals(callSlope(105, 0) - 1, delta.putDelta(105, 100, 0.05, 0.2, 1), 5e-5);
		assertEquals(callSlope(105, 0.03), delta.callDeltaWithYield(0.03, 105, 100, 0.05, 0.2, 1), 5e-5);
		assertEquals(callSlope(105, 0.03) - Math.exp(-0.03), delta.putDeltaOnIndex(0.03, 105, 100, 0.05, 0.2, 1), 5e-5);
		assertEquals(callSlope(105, 0.03), delta.callDeltaOnCurrency(0.03, 105, 100, 0.05, 0.2, 1), 5e-5);
		// The futures case sets q = r = 0.05, as ClosedForm does for Black's model.
		assertEquals(callSlope(105, 0.05), delta.callDeltaOnFutures(105, 100, 0.05, 0.2, 1), 5e-5);
		// The shift here is e^(-0.05) = 0.951.
		assertEquals(callSlope(105, 0.05) - Math.exp(-0.05), delta.putDeltaOnFutures(105, 100, 0.05, 0.2, 1), 5e-5);
	}

	@Test
	void portfolioDeltaNeedsOneDeltaPerPosition() throws Exception {
		// Two long at 0.5 and one short at 0.3 give 1.0 - 0.3 = 0.7.
		assertEquals(2 * 0.5 - 0.3, delta.deltaOfPortfolio(new double[] {2, -1}, new double[] {0.5, 0.3}), 1e-12);
		// One delta for two positions must throw OptionsException instead of reading past the end
		// of the deltas.
		assertThrows(OptionsException.class, () -> delta.deltaOfPortfolio(new double[] {2, -1}, new double[] {0.5}));
	}
}
