package syvodex.lib.finance.pricing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.pricing.contracts.standard.VanillaOption;
import syvodex.lib.finance.pricing.contracts.standard.ZeroCouponBond;
import syvodex.lib.finance.pricing.core.util.functions.ConstantFunction;
import syvodex.lib.finance.pricing.models.CompoundModel;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.models.other.MoneyMarketDeterminist;
import syvodex.lib.finance.pricing.models.price.LognormalPrice;
import syvodex.lib.finance.pricing.models.rate.ConstantRateModel;
import syvodex.lib.finance.pricing.models.rate.Vasicek;
import syvodex.lib.finance.pricing.models.volatility.ConstantVolatilityModel;

/**
 * Job 29: contracts and models put together by the caller and priced through Pricing and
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
}
