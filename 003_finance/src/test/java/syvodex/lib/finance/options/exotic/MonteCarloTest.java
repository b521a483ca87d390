/*
 * Checks MonteCarlo prices and bumped Greeks against ClosedForm values: a one-asset call with a
 * yield, a two-asset exchange option against Margrabe, and Black-Scholes central differences for
 * delta, vega, rho and theta. Each test builds a MonteCarlo from a payoff, either a SimplePayoff
 * or a lambda over the terminal prices x, and then simulates with path type NON_SPD. An unknown
 * path code and an error bound that the allowed walks cannot reach must both raise
 * ExoticOptionsException.
 */
package syvodex.lib.finance.options.exotic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static syvodex.lib.finance.options.exotic.ExoticOptionsConstants.*;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.options.ClosedForm;

/**
 * Simulated prices and bumped Greeks against Black-Scholes. The walks are not seeded, so each
 * tolerance is about five standard errors. Spot 100, strike 100, rate 5%, volatility 20%, one year.
 */
class MonteCarloTest {

	@Test
	void singleAssetPriceMatchesBlackScholesWithAndWithoutErrorControl() throws Exception {
		double expected = ClosedForm.call(100, 100, 0.05, 0.03, 0.2, 1); // 8.65
		MonteCarlo mc = new MonteCarlo(new SimplePayoff(CALL, LONG, 100));
		assertEquals(expected, mc.singleMonteCarlo(40000, NON_SPD, 1, 100, 0.03, 0.05, 0.2, 1), 0.35);
		// Stops once the 95% error bound is within 1% of the price.
		assertEquals(expected, mc.singleMonteCarloWithErrorControl(1000000, NON_SPD, 1, 100, 0.03, 0.05, 0.2, 1, 0.95, 0.01), 0.25);
	}

	@Test
	void exchangeOptionOnTwoCorrelatedAssetsMatchesMargrabe() throws Exception {
		// This is Margrabe's spread volatility: sqrt(0.04 + 0.09 - 2 * 0.5 * 0.06) = sqrt(0.07),
		// about 0.2646.
		double sigma = Math.sqrt(0.2 * 0.2 + 0.3 * 0.3 - 2 * 0.5 * 0.2 * 0.3);
		// With both spots at 100 and T = 1, d1 = sigma / 2 and d2 = -sigma / 2, and the rate
		// cancels out, so the 0.05 passed below has no effect on the reference.
		double expected = 100 * ClosedForm.normal(sigma / 2) - 100 * ClosedForm.normal(-sigma / 2); // 10.52
		MonteCarlo mc = new MonteCarlo((t, x, path) -> Math.max(x[0] - x[1], 0));
		assertEquals(expected, mc.multiMonteCarlo(40000, NON_SPD, 1, new double[] {100, 100}, 2, null, 0.05,
				new double[] {0.2, 0.3}, new double[][] {{1, 0.5}, {0.5, 1}}, 1), 0.5);
	}

	@Test
	void bumpedGreeksMatchBlackScholesDifferences() throws Exception {
		MonteCarlo mc = new MonteCarlo(new SimplePayoff(CALL, LONG, 100));
		// These are central differences over the same bumps the simulations get: spot ±5,
		// volatility ±0.05, rate ±0.02 and maturity ±0.25. Theta is the price change per year as
		// the maturity shortens.
		double delta = (ClosedForm.call(105, 100, 0.05, 0, 0.2, 1) - ClosedForm.call(95, 100, 0.05, 0, 0.2, 1)) / 10;
		double vega = (ClosedForm.call(100, 100, 0.05, 0, 0.25, 1) - ClosedForm.call(100, 100, 0.05, 0, 0.15, 1)) / 0.1;
		double rho = (ClosedForm.call(100, 100, 0.07, 0, 0.2, 1) - ClosedForm.call(100, 100, 0.03, 0, 0.2, 1)) / 0.04;
		double theta = (ClosedForm.call(100, 100, 0.05, 0, 0.2, 0.75) - ClosedForm.call(100, 100, 0.05, 0, 0.2, 1.25)) / 0.5;
		assertEquals(delta, mc.singleMonteCarloDelta(60000, NON_SPD, 1, 100, 5, 0, 0.05, 0.2, 1), 0.05); // 0.64
		assertEquals(vega, mc.singleMonteCarloVega(60000, NON_SPD, 1, 100, 0, 0.05, 0.2, 0.05, 1), 5); // 37.4
		assertEquals(rho, mc.singleMonteCarloRho(60000, NON_SPD, 1, 100, 0, 0.05, 0.02, 0.2, 1), 12); // 53
		assertEquals(theta, mc.singleMonteCarloTheta(60000, NON_SPD, 1, 0.25, 100, 0, 0.05, 0.2, 1), 1); // -6.4
	}

	@Test
	void rejectsUnknownPathTypeAndUnreachedErrorBound() throws Exception {
		MonteCarlo mc = new MonteCarlo(new SimplePayoff(CALL, LONG, 100));
		// Path code 1 is not an accepted path type.
		assertThrows(ExoticOptionsException.class, () -> mc.singleMonteCarlo(10, 1, 1, 100, 0, 0.05, 0.2, 1));
		// At most 100 walks cannot bring the 95% bound within 1% of the price.
		assertThrows(ExoticOptionsException.class, () -> mc.singleMonteCarloWithErrorControl(100, NON_SPD, 1, 100, 0, 0.05, 0.2, 1, 0.95, 0.01));
	}
}
