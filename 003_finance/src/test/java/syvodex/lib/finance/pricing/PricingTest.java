package syvodex.lib.finance.pricing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contexts.PriceContext;
import syvodex.lib.finance.pricing.contracts.standard.InterestRateSwapSpot;
import syvodex.lib.finance.pricing.contracts.standard.VanillaOption;
import syvodex.lib.finance.pricing.contracts.standard.ZeroCouponBond;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContractCommon;
import syvodex.lib.finance.pricing.core.util.PrincipalComponentAnalysis;
import syvodex.lib.finance.pricing.core.util.functions.ConstFImpl;
import syvodex.lib.finance.pricing.core.util.functions.ConstantFunction;
import syvodex.lib.finance.pricing.core.util.functions.KOrderDiffImpl;
import syvodex.lib.finance.pricing.core.util.functions.MonImpl;
import syvodex.lib.finance.pricing.core.util.functions.MultidimF;
import syvodex.lib.finance.pricing.core.util.functions.MultidimKOrderDiffF;
import syvodex.lib.finance.pricing.core.util.functions.Pol;
import syvodex.lib.finance.pricing.models.CompoundModel;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.models.other.MoneyMarketDeterminist;
import syvodex.lib.finance.pricing.models.other.MoneyMarketStochastic;
import syvodex.lib.finance.pricing.models.price.LognormalPrice;
import syvodex.lib.finance.pricing.models.rate.ConstantRateModel;
import syvodex.lib.finance.pricing.models.rate.CoxIngersollRoss;
import syvodex.lib.finance.pricing.models.rate.Vasicek;
import syvodex.lib.finance.pricing.models.volatility.ConstantVolatilityModel;
import syvodex.lib.finance.pricing.util.ForwardRate;
import syvodex.lib.finance.pricing.util.functions.Surface;

/**
 * Contracts and models put together by the caller and priced through Pricing and
 * MonteCarloPricer.
 */
class PricingTest {

	@Test
	void putOnANamedContextOfACompoundModelMatchesBlackScholes() throws Exception {
		CompoundModel model = StochasticDifferentialModel.compoundModel(new ConstantRateModel("Rate", 0.05),
			new ConstantVolatilityModel("Vol", 0.2), new LognormalPrice("Stock", 100));
		model.addDependency("Vol", "Stock");
		model.addDependency("Rate", "Stock");
		MonteCarloResult result = (MonteCarloResult) new Pricing().getFairValueComplete(new MonteCarloPricer(20, 2000),
			new VanillaOption("Stock", VanillaOption.PUT, 1, 100, 1, false), (StochasticDifferentialModel) model, 0);
		assertTrue(Math.abs(result.getPrice() - 5.5735) < 4 * result.getStddev(), "price " + result.getPrice() + " sd " + result.getStddev());
	}

	@Test
	void exchangeOptionOnTwoCorrelatedPricesMatchesMargrabe() throws Exception {
		// Submodels 2 and 3 are the prices A and B (volatility 0.2 each), correlated at 0.9 by the
		// caller. The account is the numeraire: without one, MonteCarloPricer rebuilds the compound
		// model and the correlation is lost.
		CompoundModel model = StochasticDifferentialModel.compoundModel(new StochasticDifferentialModel[] {
			new ConstantRateModel("Rate", 0.05), new ConstantVolatilityModel("Vol", 0.2), new LognormalPrice("A", 100),
			new LognormalPrice("B", 100), new MoneyMarketStochastic("Account", 0.05)});
		for (String name : new String[] {"A", "B", "Account"}) {
			model.addDependency("Vol", name);
			model.addDependency("Rate", name);
		}
		((StochasticDifferentialModel) model).getCorrelationMatrix(); // setCorrelation needs it built
		model.setCorrelation(2, 0, 3, 0, 0.9);
		// Pays max(A - B, 0) at 1: Margrabe, 100 (2 N(s / 2) - 1) with s = 0.2 sqrt(2 (1 - 0.9))
		RegularPayoffContractCommon exchange = new RegularPayoffContractCommon() {
			public double getExpiry() { return 1; }
			public double[] getMoments() { return new double[] {1}; }
			public int getNMoments() { return 1; }
			public double getPayoff(int moment, ContextGraph graph, StochasticDifferentialModel m) throws BondsException {
				return Math.max(((PriceContext) graph.findByName("A")).getPrice() - ((PriceContext) graph.findByName("B")).getPrice(), 0);
			}
		};
		MonteCarloResult result = (MonteCarloResult) new MonteCarloPricer(20, 2000).getFairValue(exchange, (StochasticDifferentialModel) model, 0);
		assertTrue(Math.abs(result.getPrice() - 3.5671) < 4 * result.getStddev(), "price " + result.getPrice() + " sd " + result.getStddev());
	}

	@Test
	void rhoOfABondUnderADeterministicVasicekRate() throws Exception {
		// With s = 0 the rate is certain, and dP/dr0 = -B(T) P with B(1) = (1 - exp(-0.5)) / 0.5.
		Vasicek model = new Vasicek("Rate", 0.05, 0.5, 0, 0.05);
		double rho = new Pricing().getRho(new MonteCarloPricer(20, 1), new ZeroCouponBond(100, 1), model, 0, 1e-4);
		double expected = -(1 - Math.exp(-0.5)) / 0.5 * 100 * Math.exp(-0.05);
		assertEquals(expected, rho, 0.01 * Math.abs(expected));
	}

	@Test
	void deterministicModelWithItsOwnNumeraireIsPricedExactly() throws Exception {
		// MoneyMarketDeterminist(name, spot rate, start, steps) grows as exp(0.05 t)
		MoneyMarketDeterminist model = new MoneyMarketDeterminist("Account", new ConstantFunction(0.05), 0, 10);
		Result result = new MonteCarloPricer(10, 1000).getFairValue(new ZeroCouponBond(100, 1), model, 0);
		assertEquals(100 * Math.exp(-0.05), result.getPrice(), 1e-6);
		assertEquals(0, ((MonteCarloResult) result).getStddev());
	}

	@Test
	void spotSwapPaysOnItsCouponGrid() throws Exception {
		// InterestRateSwapSpot(principal1, principal2, context1, context2, start, step, expiry):
		// leg 2 pays 100 * 0.05 at 1, 2 and 3, and the principal 100 at 3
		ConstantRateModel model = new ConstantRateModel("Rate", 0.05);
		Result result = new MonteCarloPricer(30, 1).getFairValue(new InterestRateSwapSpot(0, 100, "Rate", "Rate", 1, 1, 3), model, 0);
		assertEquals(5 * (Math.exp(-0.05) + Math.exp(-0.1)) + 105 * Math.exp(-0.15), result.getPrice(), 1e-3);

		// Steps of 0.1 reach expiry 0.3, so the coupon there is paid with the principal
		result = new MonteCarloPricer(30, 1).getFairValue(new InterestRateSwapSpot(0, 100, "Rate", "Rate", 0.1, 0.1, 0.3), model, 0);
		assertEquals(5 * (Math.exp(-0.005) + Math.exp(-0.01)) + 105 * Math.exp(-0.015), result.getPrice(), 1e-3);
	}

	@Test
	void principalComponentsOfFiveObservationsOfFourMaturities() throws Exception {
		// Changes a (1,1,1,1)/2 + b (1,1,-1,-1)/2 over five observations (the first change is 0):
		// a has mean 0.8 and variance 16.8/5 = 3.36, b is uncorrelated with a and smaller, so the
		// first surface is sqrt(3.36)/2 at every maturity, the last one included.
		double[] a = {0, 3, -1, 3, -1}, b = {0, 1, 1, -1, -1};
		double[][] levels = new double[5][4];
		for (int t = 0; t < 5; t++)
			for (int k = 0; k < 4; k++)
				levels[t][k] = (t == 0 ? 10 : levels[t - 1][k]) - (a[t] + (k < 2 ? b[t] : -b[t])) / 2;
		// PrincipalComponentAnalysis(levels, maturities, tolerance, maturities, observations,
		// components, scale, first maturity)
		Surface[] surfaces = new PrincipalComponentAnalysis(levels, new double[] {1, 2, 3, 4}, 1e-12, 4, 5, 2, 1, 0).getSurfaces();
		assertEquals(Math.sqrt(3.36) / 2, surfaces[0].getValueAt(0, 1), 1e-9);
		assertEquals(Math.sqrt(3.36) / 2, surfaces[0].getValueAt(0, 4), 1e-9);
	}

	@Test
	void deterministicMoneyMarketFollowsTheSpotRate() throws Exception {
		// Started at 1, the account is exp(0.05 (t - 1)), before the start too, and grows at 0.05
		// times its value
		MoneyMarketDeterminist model = new MoneyMarketDeterminist("Account", new ConstantFunction(0.05), 1, 10);
		assertEquals(Math.exp(-0.05), model.getProcess(0).getValueAt(0), 1e-9);
		assertEquals(0.05 * Math.exp(0.05), model.getProcess(0).getKOrderDerivative(1, 2), 1e-9);
		assertEquals(Math.exp(0.05), model.getProcess(0).getKOrderDerivative(0, 2), 1e-9);
	}

	@Test
	void quotientOfDifferentiableFunctionsHasItsDerivatives() throws Exception {
		KOrderDiffImpl square = new KOrderDiffImpl() {
			public double getValueAt(double t) {
				return t * t;
			}

			public double getKOrderDerivative(int k, double t) {
				return k == 0 ? t * t : k == 1 ? 2 * t : k == 2 ? 2 : 0;
			}
		};
		KOrderDiffImpl identity = new KOrderDiffImpl() {
			public double getValueAt(double t) {
				return t;
			}

			public double getKOrderDerivative(int k, double t) {
				return k == 0 ? t : k == 1 ? 1 : 0;
			}
		};
		// (t^2 / t)' = 1 and (t / t^2)' = -1 / t^2, at t = 2
		MultidimKOrderDiffF quotient = (MultidimKOrderDiffF) square.div(identity);
		assertEquals(1, quotient.getKOrderDerivative(1, new int[] {0}, new double[] {2}), 1e-12);
		MultidimKOrderDiffF inverse = (MultidimKOrderDiffF) identity.div(square);
		assertEquals(-0.25, inverse.differentiate(1, new int[] {0}).getValueAt(new double[] {2}), 1e-12);
	}

	@Test
	void polynomialsComposeWithNegativePowersAndExtend() throws Exception {
		// 2 x^-2 composed with x + 1, at x = 1
		MultidimF xPlusOne = (MultidimF) new MonImpl(1, new int[] {1}).add(new ConstFImpl(1, 1));
		MultidimF composed = new MonImpl(2, new int[] {-2}).comp(new MultidimF[] {xPlusOne});
		assertEquals(0.5, composed.getValueAt(new double[] {1}), 1e-12);
		// x + x^2 moved onto the second of two variables, at (5, 2)
		Pol p = (Pol) new MonImpl(1, new int[] {1}).add(new MonImpl(1, new int[] {2}));
		assertEquals(6, p.extension(2, new int[] {1}).getValueAt(new double[] {5, 2}), 1e-12);
		// Adding x gives 2x + x^2 and leaves x + x^2 as it was, at x = 2
		assertEquals(8, ((MultidimF) p.add(new MonImpl(1, new int[] {1}))).getValueAt(new double[] {2}), 1e-12);
		assertEquals(6, p.getValueAt(new double[] {2}), 1e-12);
	}

	@Test
	void rhoOfABondUnderACoxIngersollRossRateWithoutMeanReversion() throws Exception {
		// CoxIngersollRoss(name, theta, gamma, sigma, r0): with gamma = s = 0 the rate stays at r0,
		// and dP/dr0 = -P for a bond maturing at 1
		CoxIngersollRoss model = new CoxIngersollRoss("Rate", 0.05, 0, 0, 0.05);
		double rho = new Pricing().getRho(new MonteCarloPricer(20, 1), new ZeroCouponBond(100, 1), model, 0, 1e-4);
		assertEquals(-100 * Math.exp(-0.05), rho, 0.01 * 100 * Math.exp(-0.05));
	}

	@Test
	void splineForwardCurvePassesSmoothlyThroughItsRates() throws Exception {
		// Rates 0.03, 0.05, 0.04 sit at t0 = 0 and at the maturities 1 and 2.
		double[] rates = {0.03, 0.05, 0.04};
		ForwardRate curve = new ForwardRate(rates, new double[] {1, 2, 3}, 3, ForwardRate.SPLINE, 0);
		double e = 1e-6;
		for (int t = 0; t <= 2; t++)
			assertEquals(rates[t], curve.getValueAt(t), 1e-12);
		for (int t = 1; t <= 2; t++)
			assertEquals((curve.getValueAt(t) - curve.getValueAt(t - e)) / e, (curve.getValueAt(t + e) - curve.getValueAt(t)) / e, 1e-4);
	}

	@Test
	void parSwapRatesGiveTheirDiscountFactors() throws Exception {
		// Annual par swaps all at 5% discount like a flat 5% annual curve.
		assertArrayEquals(new double[] {1 / 1.05, 1 / (1.05 * 1.05), 1 / (1.05 * 1.05 * 1.05)},
			ForwardRate.swapsToZCB(new double[] {0.05, 0.05, 0.05}), 1e-12);
	}
}
