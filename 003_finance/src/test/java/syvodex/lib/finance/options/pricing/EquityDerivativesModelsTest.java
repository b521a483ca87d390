package syvodex.lib.finance.options.pricing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;
import syvodex.lib.finance.pricing.core.util.functions.ConstantFunction;
import syvodex.lib.finance.pricing.models.rate.HJM;

/**
 * The model families, each set by position as its constructor takes the arguments,
 * priced through a zero-coupon bond or a one-year call at 100.
 */
class EquityDerivativesModelsTest {

	@Test
	void vasicekBondMatchesTheAnalyticPrice() throws Exception {
		// Vasicek(h, g, s, r0): dr = g (h - r) dt + s dW
		double h = 0.05, g = 0.5, s = 0.02, r0 = 0.05, t = 2;
		double b = (1 - Math.exp(-g * t)) / g;
		double a = (h - s * s / (2 * g * g)) * (b - t) - s * s * b * b / (4 * g);
		EquityDerivatives e = EquityDerivativesTest.market();
		e.setVasicekRateModel(h, g, s, r0);
		e.setZeroCouponBondContract(100, t);
		e.runSimulation(20, 2000, 0);
		EquityDerivativesTest.assertWithinStandardErrors(100 * Math.exp(a - b * r0), e);
	}

	@Test
	void yieldCurveAndFittedModelsReproduceTheCurve() throws Exception {
		// ForwardRate(rates, maturities, n, interpolation, t0): 0.04 on average up to 1, 0.06 from
		// 1 to 2, so a bond maturing at 2 is worth 100 exp(-0.10) whatever the interpolation.
		double[] rates = {0.04, 0.06, 0.05};
		double[] maturities = {1, 2, 3};
		double bond = 100 * Math.exp(-0.10);

		EquityDerivatives e = EquityDerivativesTest.market();
		e.setConstantYieldCurveModel(rates, maturities, PricingConstants.LINEAR, 0);
		e.setZeroCouponBondContract(100, 2);
		e.runSimulation(20, 2, 0);
		assertEquals(bond, e.getPrice(), 1e-3);

		// FittedHoLee(curve, sqrt(beta)) and FittedHullWhite(curve, gamma, sigma)
		e = EquityDerivativesTest.market();
		e.setFittedHoLeeRateModel(rates, maturities, 3, PricingConstants.LINEAR, 0, 0.01);
		e.setZeroCouponBondContract(100, 2);
		e.runSimulation(20, 2000, 0);
		EquityDerivativesTest.assertWithinStandardErrors(bond, e);

		e = EquityDerivativesTest.market();
		e.setFittedHullWhiteRateModel(rates, maturities, 3, PricingConstants.LINEAR, 0, 0.5, 0.01);
		e.setZeroCouponBondContract(100, 2);
		e.runSimulation(20, 2000, 0);
		EquityDerivativesTest.assertWithinStandardErrors(bond, e);
	}

	private static final double[] maturities = {1, 2, 3, 4};

	/** Eight observed bond prices for maturities 1 to 4. */
	private static double[][] history() {
		double[][] history = new double[8][4];
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 4; j++)
				history[i][j] = Math.exp(-(0.05 + 0.002 * Math.sin(1.7 * i + 0.9 * j)) * maturities[j]);
		return history;
	}

	/** A market whose rate is an HJM model with 20 memory steps, its initial rates 5% at maturities 1 to 4. */
	private static EquityDerivatives fastEvolutionHJM() throws Exception {
		// HJM(rate, volatility, historic bond prices, initial rates, maturities, PCA tolerance,
		// curve steps, observations, factors, scale, memory start, memory steps)
		EquityDerivatives e = EquityDerivativesTest.market();
		e.setHJMRateModel(history(), new double[] {0.05, 0.05, 0.05, 0.05}, maturities, 4, 1e-10, 8, 2, 1, 0, 20);
		return e;
	}

	@Test
	void hjmStepDrawsFromTheGeneratorItIsGiven() throws Exception {
		HJM hjm = new HJM("RiskFreeRate", "FwRateVolatility", history(), new double[] {0.05, 0.05, 0.05, 0.05}, maturities, 1e-10, 4, 8, 2, 1, 0, 20);
		RandomGenerator zeros = new RandomGenerator() {
			public double getNextNumber() {
				return 0;
			}
		};
		// A generator that draws only zeros gives the same step twice
		Context start = hjm.getInitialContext();
		Context first = hjm.dV(start, 0, 0.1, zeros, null), second = hjm.dV(start, 0, 0.1, zeros, null);
		for (int i = 0; i < 4; i++)
			assertEquals(first.getVariable(i), second.getVariable(i));
	}

	@Test
	void forwardRateModelsKeepTheInitialCurve() throws Exception {
		EquityDerivatives e = fastEvolutionHJM();
		e.setZeroCouponBondContract(100, 1);
		e.runSimulation(20, 500, 0);
		EquityDerivativesTest.assertWithinStandardErrors(100 * Math.exp(-0.05), e);

		// SimplifiedBGM(rates, volatilities, reset dates, n, t0); the forward cap
		// CapForward(principal, begin, capRate, tick, end) pays 100 * (0.05 - 0.04) at 1 and 1.5
		e = EquityDerivativesTest.market();
		e.setSimplifiedBGMRateModel(new double[] {0.05, 0.05, 0.05}, new double[] {0.1, 0.1, 0.1}, new double[] {0.5, 1, 1.5}, 3, 0);
		e.setCapForwardContract(100, 0.5, 0.04, 0.5, 1.5);
		e.runSimulation(20, 500, 0);
		EquityDerivativesTest.assertWithinStandardErrors(Math.exp(-0.05) + Math.exp(-0.075), e);

		// VanillaInterestRateSwapForward(principal, fixedRate, context, first, step, expiry) pays
		// the same on the same dates
		e.setVanillaInterestRateSwapForward(100, 0.04, 0.5, 0.5, 1.5);
		e.runSimulation(20, 500, 0);
		EquityDerivativesTest.assertWithinStandardErrors(Math.exp(-0.05) + Math.exp(-0.075), e);
	}

	@Test
	void forwardRateModelsFollowTheCurveToItsEnd() throws Exception {
		// The fast-evolution HJM with a bond maturing in its last memory step
		EquityDerivatives e = fastEvolutionHJM();
		e.setZeroCouponBondContract(100, 3.9);
		e.runSimulation(40, 500, 0);
		EquityDerivativesTest.assertWithinStandardErrors(100 * Math.exp(-0.195), e);

		// SimplifiedBGM without volatility: the spot rate steps from 0.02 to 0.06 at 0.5 and to
		// 0.10 at 1, so a bond maturing at 1.5 is worth 100 exp(-0.09)
		e = EquityDerivativesTest.market();
		e.setSimplifiedBGMRateModel(new double[] {0.02, 0.06, 0.10}, new double[] {0, 0, 0}, new double[] {0.5, 1, 1.5}, 3, 0);
		e.setZeroCouponBondContract(100, 1.5);
		e.runSimulation(20, 2, 0);
		assertEquals(100 * Math.exp(-0.09), e.getPrice(), 0.05);
	}

	@Test
	void hoLeeBondHasTheConvexityOfItsQuadraticVariation() throws Exception {
		// HoLee(eta, beta, r0): dr = eta dt + sqrt(beta) dW; with eta = 0 a bond maturing at t is
		// worth 100 exp(-r0 t + beta t^3 / 6)
		EquityDerivatives e = EquityDerivativesTest.market();
		e.setHoLeeRateModel(new ConstantFunction(0), 0.01, 0.05);
		e.setZeroCouponBondContract(100, 3);
		e.runSimulation(20, 2000, 0);
		EquityDerivativesTest.assertWithinStandardErrors(100 * Math.exp(-0.15 + 0.01 * 27 / 6), e);
	}

	@Test
	void forwardFloorPaysFromItsFirstResetDate() throws Exception {
		// FloorForward(principal, first reset, floorRate, interval, expiry) pays 100 * (0.06 - 0.05)
		// at 1 for the period from the first reset 0.5
		EquityDerivatives e = EquityDerivativesTest.market();
		e.setSimplifiedBGMRateModel(new double[] {0.05, 0.05, 0.05}, new double[] {0.1, 0.1, 0.1}, new double[] {0.5, 1, 1.5}, 3, 0);
		e.setFloorForwardContract(100, 0.5, 0.06, 0.5, 1);
		e.runSimulation(20, 500, 0);
		EquityDerivativesTest.assertWithinStandardErrors(Math.exp(-0.05), e);
	}

	@Test
	void poissonAndConstantPrices() throws Exception {
		// PoissonPrice(price, intensity, jump deviation): jumps of mean 0 keep the forward price,
		// so Forward(settledPrice, expiry, amount) is worth 100 - 100 exp(-0.05)
		EquityDerivatives e = EquityDerivativesTest.market();
		e.setPoissonPriceModel(100, 2, 0.1);
		e.setForwardContract(100, 1, 1);
		e.runSimulation(20, 2000, 0);
		EquityDerivativesTest.assertWithinStandardErrors(100 - 100 * Math.exp(-0.05), e);

		e = EquityDerivativesTest.market();
		e.setConstantPriceModel(110);
		e.setVanillaOptionContract(PricingConstants.CALL, 1, 100, 1);
		e.runSimulation(20, 2, 0);
		assertEquals(10 * Math.exp(-0.05), e.getPrice(), 1e-3);
	}

	@Test
	void stochasticVolatilityAroundTwentyPercentKeepsTheCallNearBlackScholes() throws Exception {
		// HullWhiteVolatilityModel(speed, long-term variance, c, initial variance)
		EquityDerivatives e = EquityDerivativesTest.market();
		e.setHullWhiteVolatilityModel(0, 0.04, 0.05, 0.04);
		e.setVanillaOptionContract(PricingConstants.CALL, 1, 100, 1);
		e.runSimulation(20, 2000, 0);
		EquityDerivativesTest.assertWithinStandardErrors(10.4506, e);

		// HostonVolatilityModel(gamma, delta, initial volatility)
		e = EquityDerivativesTest.market();
		e.setHostonVolatilityModel(0, 0.05, 0.2);
		e.setVanillaOptionContract(PricingConstants.CALL, 1, 100, 1);
		e.runSimulation(20, 2000, 0);
		EquityDerivativesTest.assertWithinStandardErrors(10.4506, e);
	}
}
