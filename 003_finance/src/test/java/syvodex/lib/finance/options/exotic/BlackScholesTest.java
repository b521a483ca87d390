package syvodex.lib.finance.options.exotic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Spot 100, strike 100, one year, rate 5%, volatility 20%. Monte Carlo prices must lie within four
 * standard errors of the reference (the standard deviation of the discounted payoff over the square
 * root of the walks); the path-dependent references come from an independent simulation of
 * millions of exact lognormal paths on the same dates as the time steps used here.
 */
class BlackScholesTest {

	static final BlackScholesConstants CALL = BlackScholesConstants.CALL, PUT = BlackScholesConstants.PUT;
	static final double BS_CALL = 10.4506, BS_PUT = 5.5735;

	final BlackScholes bs = new BlackScholes();

	static double fourStdErrors(double payoffStdDev, int walks) {
		return 4 * payoffStdDev / Math.sqrt(walks);
	}

	@Test
	void vanillaMonteCarloCallIsBlackScholes() throws Exception {
		assertEquals(BS_CALL, bs.vanillaMC(CALL, 0, 1, 100, 100, 0.05, 0.2, 20000, 10), fourStdErrors(14.74, 20000));
	}

	@Test
	void vanillaPdeIsBlackScholesAndAmericanPutLiesAboveEuropean() throws Exception {
		// gridspace carries the time steps, gridtime the price nodes: 200 nodes up to 200 put
		// the spot on node 100
		assertEquals(BS_CALL, bs.vanillaPDE(CALL, 0, 1, 100, 100, false, 0.05, 0.2,
			BlackScholesConstants.CRANCK_NICHOLSON, 200, 200, 200, 1e-8), 0.01);
		double european = bs.vanillaPDE(PUT, 0, 1, 100, 100, false, 0.05, 0.2,
			BlackScholesConstants.FULLY_IMPLICIT, 200, 200, 200, 1e-8);
		double american = bs.vanillaPDE(PUT, 0, 1, 100, 100, true, 0.05, 0.2,
			BlackScholesConstants.FULLY_IMPLICIT, 200, 200, 200, 1e-8);
		assertEquals(BS_PUT, european, 0.01);
		// the binomial value of this American put is 6.090
		assertTrue(american > european + 0.4, american + " vs " + european);
		assertEquals(6.090, american, 0.02);
	}

	@Test
	void asianMonteCarloAverageRateCall() throws Exception {
		// average of the prices at 0, 0.02, ..., 0.98
		assertEquals(5.669, bs.asianMC(CALL, 0, 1, 100, 100, BlackScholesConstants.RATE,
			BlackScholesConstants.ARITHMETIC, 0.02, 0.05, 0.2, 10000, 50), fourStdErrors(7.85, 10000));
	}

	@Test
	void asianPdeAverageRateCall() throws Exception {
		// sampled every 0.02 (20 of the 1000 time steps), at 0.02, ..., 1; boundary and accuracy
		// bound the price and the average grids
		assertEquals(5.852, bs.asianPDE(CALL, 0, 1, 100, 100, false, BlackScholesConstants.RATE,
			BlackScholesConstants.ARITHMETIC, 0.02, 0.05, 0.2, BlackScholesConstants.EXPLICIT,
			1000, 100, 200, 200, 200, 1e-6), 0.06);
	}

	@Test
	void asianPdeSampledAtEveryTimeStep() throws Exception {
		// 500 samples at 0.002, ..., 1 (reference 5.777 by simulation)
		assertEquals(5.777, bs.asianPDE(CALL, 0, 1, 100, 100, false, BlackScholesConstants.RATE,
			BlackScholesConstants.ARITHMETIC, 0.002, 0.05, 0.2, BlackScholesConstants.CRANCK_NICHOLSON,
			500, 100, 200, 200, 200, 1e-6), 0.08);
	}

	@Test
	void lookbackMonteCarloFloatingStrikeCall() throws Exception {
		// the price at expiry less the minimum of the prices at 0, 0.02, ..., 1
		assertEquals(15.905, bs.lookbackMC(CALL, 0, 1, 100, 100, BlackScholesConstants.STRIKE,
			BlackScholesConstants.MIN, 0.02, 0.05, 0.2, 10000, 50), fourStdErrors(14.54, 10000));
	}

	@Test
	void lookbackPdeFloatingStrikeCall() throws Exception {
		assertEquals(15.905, bs.lookbackPDE(CALL, 0, 1, 100, 100, false, BlackScholesConstants.STRIKE,
			BlackScholesConstants.MIN, 0.02, 0.05, 0.2, BlackScholesConstants.CRANCK_NICHOLSON,
			500, 200, 200, 100, 200, 1e-6), 0.1);
	}

	@Test
	void binaryMonteCarloCashOrNothingCall() throws Exception {
		assertEquals(0.5323, bs.binaryMC(CALL, 0, 1, 100, 100, 1, 0.05, 0.2, 20000, 10), fourStdErrors(0.472, 20000));
	}

	@Test
	void binaryPdeCashOrNothingCall() throws Exception {
		assertEquals(0.5323, bs.binaryPDE(CALL, 0, 1, 100, 100, 1, false, 0.05, 0.2,
			BlackScholesConstants.CRANCK_NICHOLSON, 400, 400, 200, 1e-8), 0.01);
	}

	@Test
	void barrierMonteCarloUpAndOutCall() throws Exception {
		// strike before spot; in/out before up/down; no rebate, monitored at every time step
		assertEquals(3.820, bs.barrierMC(CALL, 0, 1, 100, 100, BlackScholesConstants.OUT,
			BlackScholesConstants.UP, 130, 0, 0, 0.05, 0.2, 10000, 50), fourStdErrors(6.65, 10000));
	}

	@Test
	void parisianMonteCarloUpAndOutCall() throws Exception {
		// knocked out by one stay of 0.1 at or above 120
		assertEquals(3.310, bs.parisianMC(CALL, 0, 1, 100, 100, BlackScholesConstants.OUT,
			BlackScholesConstants.UP, 120, 0, 0, 0.1, 0.05, 0.2, 10000, 50), fourStdErrors(6.41, 10000));
	}

	@Test
	void parasianMonteCarloUpAndOutCall() throws Exception {
		// knocked out by stays at or above 120 adding up to 0.1; up/down before in/out here
		assertEquals(2.894, bs.parasianMC(CALL, 0, 1, 100, 100, BlackScholesConstants.UP,
			BlackScholesConstants.OUT, 120, 0, 0, 0.1, 0.05, 0.2, 10000, 50), fourStdErrors(5.90, 10000));
	}

	@Test
	void pdeWithoutTimeStepsIsRejected() {
		EvaluationException e = assertThrows(EvaluationException.class, () -> bs.vanillaPDE(CALL, 0, 1, 100, 100,
			false, 0.05, 0.2, BlackScholesConstants.CRANCK_NICHOLSON, 0, 200, 200, 1e-8));
		assertTrue(e.getMessage().contains("time_steps must be at least 1"), e.getMessage());
	}
}
