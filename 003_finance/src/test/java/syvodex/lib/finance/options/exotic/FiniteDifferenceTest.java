package syvodex.lib.finance.options.exotic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static syvodex.lib.finance.options.exotic.ExoticOptionsConstants.*;

import java.util.Random;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.options.ClosedForm;

/**
 * One-asset, path dependent and multi-asset finite difference prices against closed forms and a
 * simulation. Spot 100, strike 100, rate 5%, volatility 20% and one year unless said otherwise.
 */
class FiniteDifferenceTest {

	@Test
	void europeanCallWithDividendYieldMatchesBlackScholesInEveryScheme() throws Exception {
		// Drift r - q, discounting r: 8.6525 (e^{qT} higher if the yield were also discounted).
		double expected = ClosedForm.call(100, 100, 0.05, 0.03, 0.2, 1);
		FiniteDifference fd = new FiniteDifference(new SimplePayoff(CALL, LONG, 100),
				new SimpleBoundaries(EUROPEAN, CALL, LONG, 100, 200, 0.05, 0.03));
		assertEquals(expected, fd.finiteDifferencing(EXPLICIT, EUROPEAN, 1, 100, 0.03, 0.05, 0.2, 200, 500, 100, 1e-8), 0.02);
		assertEquals(expected, fd.finiteDifferencing(FULLY_IMPLICIT, EUROPEAN, 1, 100, 0.03, 0.05, 0.2, 200, 200, 100, 1e-8), 0.02);
		assertEquals(expected, fd.finiteDifferencing(CRANCK_NICHOLSON, EUROPEAN, 1, 100, 0.03, 0.05, 0.2, 200, 100, 100, 1e-8), 0.02);
	}

	@Test
	void americanCallWithoutDividendsIsTheEuropeanCallInTheImplicitSchemes() throws Exception {
		// Early exercise never pays without dividends. Spot 190 lies next to the top node (198),
		// whose boundary value must enter every step of the relaxation.
		double expected = ClosedForm.call(190, 100, 0.05, 0, 0.2, 1);
		FiniteDifference fd = new FiniteDifference(new SimplePayoff(CALL, LONG, 100),
				new SimpleBoundaries(EUROPEAN, CALL, LONG, 100, 198, 0.05, 0));
		assertEquals(expected, fd.finiteDifferencing(FULLY_IMPLICIT, AMERICAN, 1, 190, 0, 0.05, 0.2, 200, 100, 100, 1e-8), 0.1);
		assertEquals(expected, fd.finiteDifferencing(CRANCK_NICHOLSON, AMERICAN, 1, 190, 0, 0.05, 0.2, 200, 100, 100, 1e-8), 0.1);
	}

	@Test
	void arithmeticAsianCallMatchesSimulationInEveryScheme() throws Exception {
		// Fixed strike call on the average of ten samples at 0.1, 0.2, ..., 1.0 years; yield 3%.
		Random random = new Random(1);
		double sum = 0;
		int paths = 100000;
		for (int p = 0; p < paths; p++) {
			double spot = 100, average = 0;
			for (int k = 0; k < 10; k++) {
				spot *= Math.exp((0.05 - 0.03 - 0.02) * 0.1 + 0.2 * Math.sqrt(0.1) * random.nextGaussian());
				average += spot / 10;
			}
			sum += Math.max(average - 100, 0);
		}
		double simulated = Math.exp(-0.05) * sum / paths;
		FiniteDifference fd = new FiniteDifference(new StronglyPathDependentPayoff(CALL, LONG, 1, 100), new SecondOrderBoundaries());
		// One sample every samplingPeriod time steps: 400 / 40, 50 / 5 and 10 / 1.
		assertEquals(simulated, fd.finiteDifferencingStronglyPathDependent(EXPLICIT, EUROPEAN, ASIAN_ARITHMETIC, 1, 100, 0.03, 0.05, 0.2, 200, 200, 400, 100, 100, 1e-8, 40), 0.1);
		assertEquals(simulated, fd.finiteDifferencingStronglyPathDependent(FULLY_IMPLICIT, EUROPEAN, ASIAN_ARITHMETIC, 1, 100, 0.03, 0.05, 0.2, 200, 200, 50, 100, 100, 1e-8, 5), 0.1);
		assertEquals(simulated, fd.finiteDifferencingStronglyPathDependent(CRANCK_NICHOLSON, EUROPEAN, ASIAN_ARITHMETIC, 1, 100, 0.03, 0.05, 0.2, 200, 200, 10, 100, 100, 1e-8, 1), 0.1);
	}

	@Test
	void multiAssetPricesMatchClosedForms() throws Exception {
		FiniteDifference fd = new FiniteDifference(new SimplePayoff(CALL, LONG, 100), new SecondOrderBoundaries());
		assertEquals(ClosedForm.call(100, 100, 0.05, 0, 0.2, 1),
				fd.multiFiniteDifferencing(EUROPEAN, 1, new double[] {100}, 1, null, 0.05, new double[] {0.2}, new double[][] {{1}}, 300, 1000, 150), 0.03);
		// S1 * S2 / 100 is worth S1 * S2 / 100 * exp((r + rho * sigma1 * sigma2) T) today.
		fd.setPayoffFunction((t, x, path) -> x[0] * x[1] / 100);
		assertEquals(100 * Math.exp(0.05 + 0.5 * 0.2 * 0.3),
				fd.multiFiniteDifferencing(EUROPEAN, 1, new double[] {100, 100}, 2, null, 0.05, new double[] {0.2, 0.3},
						new double[][] {{1, 0.5}, {0.5, 1}}, 200, 50, 20), 0.05);
	}

	@Test
	void rejectsInvalidSchemeAndPathDependencyCodes() throws Exception {
		FiniteDifference fd = new FiniteDifference(new SimplePayoff(CALL, LONG, 100), new SecondOrderBoundaries());
		assertThrows(ExoticOptionsException.class, () -> fd.finiteDifferencing(9, EUROPEAN, 1, 100, 0, 0.05, 0.2, 200, 10, 10, 1e-8));
		assertThrows(ExoticOptionsException.class,
				() -> fd.finiteDifferencingStronglyPathDependent(FULLY_IMPLICIT, EUROPEAN, 1, 1, 100, 0, 0.05, 0.2, 200, 200, 10, 10, 10, 1e-8, 1));
	}
}
