package syvodex.lib.finance.options.pricing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.pricing.core.util.functions.KOrderDiffImpl;

/**
 * The contract families, priced as a caller does: the arguments go by position into
 * the contract and model constructors, and runSimulation(timeSteps, randomWalks, evaluationTime).
 * Market: rate 0.05, volatility 0.2, price 100; D = exp(-0.05) discounts one year.
 */
class EquityDerivativesTest {

	private static final double D = Math.exp(-0.05);

	static EquityDerivatives market() throws Exception {
		EquityDerivatives e = new EquityDerivatives();
		e.setConstantRateModel(0.05);
		e.setConstantVolatilityModel(0.2);
		e.setLognormalPriceModel(100);
		return e;
	}

	/** The same market with the price following 100 + 20t exactly. */
	private static EquityDerivatives pricePath() throws Exception {
		EquityDerivatives e = market();
		e.setDeterministPriceModel(new KOrderDiffImpl() {
			public double getValueAt(double t) {
				return 100 + 20 * t;
			}

			public double getKOrderDerivative(int k, double t) {
				return k == 1 ? 20 : 0;
			}
		}, 0);
		return e;
	}

	static void assertWithinStandardErrors(double expected, EquityDerivatives e) throws Exception {
		double price = e.getPrice();
		double sd = e.getStddev();
		assertTrue(sd > 0 && Math.abs(price - expected) < 4 * sd, "price " + price + " sd " + sd + " expected " + expected);
	}

	@Test
	void vanillaCallAndPutMatchBlackScholes() throws Exception {
		EquityDerivatives e = market();
		// VanillaOption(callPut, expiry, strike, amount)
		e.setVanillaOptionContract(PricingConstants.CALL, 1, 100, 1);
		e.runSimulation(20, 2000, 0);
		assertWithinStandardErrors(10.4506, e);
		// The two-sided 80% interval is 1.2816 standard errors wide on each side.
		assertEquals(1.2816, (e.getMaxPrice(0.8) - e.getPrice()) / e.getStddev(), 0.005);
		assertEquals(1.2816, (e.getPrice() - e.getMinPrice(0.8)) / e.getStddev(), 0.005);

		e = market();
		e.setVanillaOptionContract(PricingConstants.PUT, 1, 100, 1);
		e.runSimulation(20, 2000, 0);
		assertWithinStandardErrors(5.5735, e);
	}

	@Test
	void binaryCallPaysItsAmountWithTheRiskNeutralProbability() throws Exception {
		EquityDerivatives e = market();
		// BinaryOption(callPut, expiry, strike, amount): exp(-rT) N(d2) with d2 = 0.15
		e.setBinaryOptionContract(PricingConstants.CALL, 1, 100, 1);
		e.runSimulation(20, 2000, 0);
		assertWithinStandardErrors(0.532325, e);
	}

	@Test
	void pathDependentContractsFollowThePricePath() throws Exception {
		// AsianOptionPathDependent(callPut, strikeRate, arithmGeom, expiry, strike, interval,
		// start, end, initial average): samples 100, 105, 110, 115, 120 every quarter
		EquityDerivatives e = pricePath();
		e.setAsianOptionContract(PricingConstants.CALL, PricingConstants.RATE, PricingConstants.ARITHMETIC, 1, 100, 0.25, 0, 1, 0);
		e.runSimulation(20, 2, 0);
		assertEquals(10 * D, e.getPrice(), 1e-3);

		e = pricePath();
		e.setAsianOptionContract(PricingConstants.CALL, PricingConstants.RATE, PricingConstants.GEOMETRIC, 1, 100, 0.25, 0, 1, 0);
		e.runSimulation(20, 2, 0);
		assertEquals((Math.pow(100 * 105 * 110 * 115 * 120.0, 0.2) - 100) * D, e.getPrice(), 1e-3);

		// LookbackOptionPathDependent, same order: the price at expiry less the minimum, 120 - 100
		e = pricePath();
		e.setLookbackOption(PricingConstants.CALL, PricingConstants.STRIKE, PricingConstants.MIN, 1, 100, 0.05, 0, 1, 0);
		e.runSimulation(20, 2, 0);
		assertEquals(20 * D, e.getPrice(), 1e-3);

		// ForwardStartAtTheMoneyOption(callPut, expiry, startTime, amount): 120 - 110
		e = pricePath();
		e.setForwardStartAtTheMoneyOptionContract(PricingConstants.CALL, 1, 0.5, 1);
		e.runSimulation(20, 2, 0);
		assertEquals(10 * D, e.getPrice(), 1e-3);

		// Forward(settledPrice, expiry, amount): 120 - 100
		e = pricePath();
		e.setForwardContract(100, 1, 1);
		e.runSimulation(20, 2, 0);
		assertEquals(20 * D, e.getPrice(), 1e-3);

		// Future(settledPrice, offset, expiry, amount, interval) pays price - 100 every quarter
		double future = 0;
		for (double t = 0.25; t <= 1; t += 0.25) future += 20 * t * Math.exp(-0.05 * t);
		e = pricePath();
		e.setFutureContract(100, 0, 1, 1, 0.25);
		e.runSimulation(20, 2, 0);
		assertEquals(future, e.getPrice(), 1e-3);
	}

	@Test
	void averagingAndExtremumPeriodsStartWhereTheyAreSet() throws Exception {
		// Averaging from 0.5 takes 110, 115 and 120
		EquityDerivatives e = pricePath();
		e.setAsianOptionContract(PricingConstants.CALL, PricingConstants.RATE, PricingConstants.ARITHMETIC, 1, 100, 0.25, 0.5, 1, 0);
		e.runSimulation(20, 2, 0);
		assertEquals(15 * D, e.getPrice(), 1e-3);

		// Averaging from -0.25: the initial average 80 counts as one sample beside the five, (80 + 550) / 6
		e = pricePath();
		e.setAsianOptionContract(PricingConstants.CALL, PricingConstants.RATE, PricingConstants.ARITHMETIC, 1, 100, 0.25, -0.25, 1, 80);
		e.runSimulation(20, 2, 0);
		assertEquals(5 * D, e.getPrice(), 1e-3);

		// The minimum from 0.5 on is 110
		e = pricePath();
		e.setLookbackOption(PricingConstants.CALL, PricingConstants.STRIKE, PricingConstants.MIN, 1, 100, 0.05, 0.5, 1, 0);
		e.runSimulation(20, 2, 0);
		assertEquals(10 * D, e.getPrice(), 1e-3);
	}

	@Test
	void barrierOnTheRateIsCheckedOnTheRateAtExpiry() throws Exception {
		// The rate stays at 0.05, below the barrier 0.06, so the call pays 120 - 100
		EquityDerivatives e = pricePath();
		e.setVanillaOptionContract(PricingConstants.CALL, 1, 100, 1);
		e.setBarrier(PricingConstants.RISK_FREE_RATE, PricingConstants.BARRIER, PricingConstants.UP, PricingConstants.OUT, 0.06, 3, 0.05, 0);
		e.runSimulation(20, 2, 0);
		assertEquals(20 * D, e.getPrice(), 1e-3);
	}

	@Test
	void upAndOutBarrierPaysTheCallOrTheRebate() throws Exception {
		EquityDerivatives e = pricePath();
		e.setVanillaOptionContract(PricingConstants.CALL, 1, 100, 1);
		// BarrierContractPathDependent(type, upDown, inOut, level, rebate, contract, monitoring
		// interval, time to trigger): the path ends at 120, below 130
		e.setBarrier(PricingConstants.PRICE, PricingConstants.BARRIER, PricingConstants.UP, PricingConstants.OUT, 130, 3, 0.05, 0);
		e.runSimulation(20, 2, 0);
		assertEquals(20 * D, e.getPrice(), 1e-3);

		// 110 is reached at 0.5, so the rebate is paid instead
		e.setBarrier(PricingConstants.PRICE, PricingConstants.BARRIER, PricingConstants.UP, PricingConstants.OUT, 110, 3, 0.05, 0);
		e.runSimulation(20, 2, 0);
		assertEquals(3 * D, e.getPrice(), 1e-3);
	}

	@Test
	void aModelOrContractSetAfterARunReachesTheNextRun() throws Exception {
		EquityDerivatives e = market();
		e.setZeroCouponBondContract(100, 1);
		e.runSimulation(20, 2, 0);
		e.setConstantRateModel(0.10);
		e.runSimulation(20, 2, 0);
		assertEquals(100 * Math.exp(-0.10), e.getPrice(), 1e-3);

		// The barrier wrapped the call; the forward set after it is priced alone, 120 - 100
		e = pricePath();
		e.setVanillaOptionContract(PricingConstants.CALL, 1, 100, 1);
		e.setBarrier(PricingConstants.PRICE, PricingConstants.BARRIER, PricingConstants.UP, PricingConstants.OUT, 110, 3, 0.05, 0);
		e.setForwardContract(100, 1, 1);
		e.runSimulation(20, 2, 0);
		assertEquals(20 * D, e.getPrice(), 1e-3);
	}

	@Test
	void bondsAreDiscountedExactly() throws Exception {
		EquityDerivatives e = market();
		// ZeroCouponBond(principal, expiry)
		e.setZeroCouponBondContract(100, 1);
		e.runSimulation(20, 2, 0);
		assertEquals(95.123, e.getPrice(), 1e-3);

		// CouponBond(nominal, startTime, coupon, tau, maturity): 5 at 1, 105 at 2
		e = market();
		e.setCouponBondContract(100, 1, 0.05, 1, 2);
		e.runSimulation(20, 2, 0);
		assertEquals(5 * D + 105 * D * D, e.getPrice(), 1e-3);
	}

	@Test
	void spotRateContractsOnAConstantRate() throws Exception {
		double quarterly = 0;
		for (double t = 0.5; t <= 2; t += 0.5) quarterly += Math.exp(-0.05 * t);

		// CapSpot(principal, begin, capRate, tick, end) pays 100 * (0.05 - 0.04) at 0.5, 1, 1.5, 2
		EquityDerivatives e = market();
		e.setCapSpotContract(100, 0.5, 0.04, 0.5, 2);
		e.runSimulation(20, 2, 0);
		assertEquals(quarterly, e.getPrice(), 1e-3);

		// FloorSpot, same order, pays 100 * (0.07 - 0.05)
		e = market();
		e.setFloorSpotContract(100, 0.5, 0.07, 0.5, 2);
		e.runSimulation(20, 2, 0);
		assertEquals(2 * quarterly, e.getPrice(), 1e-3);

		// VanillaInterestRateSwapSpot(principal, fixedRate, context, first, step, expiry) pays
		// 100 * (0.05 - 0.04) at 0.5 and 1.5
		e = market();
		e.setVanillaInterestRateSwapSpot(100, 0.04, 0.5, 1, 2);
		e.runSimulation(20, 2, 0);
		assertEquals(Math.exp(-0.025) + Math.exp(-0.075), e.getPrice(), 1e-3);

		// VanillaSwaptionSpot(callPut, expiry, strike, amount, principal, fixedRate, its pricer's
		// time steps and walks, first, step, swap expiry): at 0.5 the swap paying 1 at 0.75, 1.25
		// and 1.75 is worth more than the strike 0
		e = market();
		e.setVanillaSwaptionSpotContract(PricingConstants.CALL, 0.5, 0, 1, 100, 0.04, 5, 2, 0.75, 0.5, 2);
		e.runSimulation(10, 2, 0);
		assertEquals(Math.exp(-0.0375) + Math.exp(-0.0625) + Math.exp(-0.0875), e.getPrice(), 1e-3);
	}
}
