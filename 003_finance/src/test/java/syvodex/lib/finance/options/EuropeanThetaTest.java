package syvodex.lib.finance.options;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Theta, the price change per year as expiry comes closer, against central differences of the
 * closed-form prices in the time to expiry: spot 105, strike 100, rate 5%, volatility 20%, one year.
 */
class EuropeanThetaTest {
	private final EuropeanTheta theta = new EuropeanTheta();

	private static double decay(boolean call, double q) {
		double h = 1e-4;
		return call ? (ClosedForm.call(105, 100, 0.05, q, 0.2, 1 - h) - ClosedForm.call(105, 100, 0.05, q, 0.2, 1 + h)) / (2 * h)
				: (ClosedForm.put(105, 100, 0.05, q, 0.2, 1 - h) - ClosedForm.put(105, 100, 0.05, q, 0.2, 1 + h)) / (2 * h);
	}

	@Test
	void thetaMatchesPriceDifferences() throws Exception {
		assertEquals(decay(true, 0), theta.callTheta(105, 100, 0.05, 0.2, 1), 1e-3); // -6.9
		assertEquals(decay(false, 0), theta.putTheta(105, 100, 0.05, 0.2, 1), 1e-3);
		assertEquals(decay(true, 0.03), theta.callThetaWithYield(0.03, 105, 100, 0.05, 0.2, 1), 1e-3);
		assertEquals(decay(false, 0.03), theta.putThetaOnCurrency(0.03, 105, 100, 0.05, 0.2, 1), 1e-3);
		assertEquals(decay(true, 0.05), theta.callThetaOnFutures(105, 100, 0.05, 0.2, 1), 1e-3);
		assertEquals(-0.05, theta.year2DayThetaConvert(-12.6), 1e-12);
	}

	@Test
	void thetaFromGammaAndDeltaSatisfiesBlackScholes() throws Exception {
		// Delta and gamma by differences of the closed form; the equation gives back the call theta.
		double price = ClosedForm.call(105, 100, 0.05, 0, 0.2, 1);
		double up = ClosedForm.call(105.5, 100, 0.05, 0, 0.2, 1), down = ClosedForm.call(104.5, 100, 0.05, 0, 0.2, 1);
		double delta = up - down, gamma = (up - 2 * price + down) / 0.25;
		assertEquals(decay(true, 0), theta.thetaFromGammaDelta(delta, gamma, 105, 0.05, 0.2, price), 2e-3);
	}
}
