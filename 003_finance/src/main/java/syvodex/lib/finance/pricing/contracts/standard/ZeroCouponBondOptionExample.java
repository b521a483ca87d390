package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContract;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContractCommon;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * This contract is an example of the functionalities provided by the contract
 * data model.
 */
public class ZeroCouponBondOptionExample extends
		RegularPayoffContractCommon implements RegularPayoffContract
{
	/**
	 * The bond is built here rather than passed in, so every instance owns its own bond.
	 */
	double maturity, strike;

	boolean isAmerican;

	RegularPayoffContract bond;

	Pricer pricer;

	/**
	 * @param maturity
	 * @param strike
	 * @param isAmerican
	 * @param principal
	 * @param bondExpiry
	 * @param pricer
	 */
	ZeroCouponBondOptionExample(double maturity, double strike,
			boolean isAmerican, double principal, double bondExpiry,
			Pricer pricer)
	{
		super();

		this.maturity = maturity;
		this.strike = strike;
		this.isAmerican = isAmerican;
		this.bond = new ZeroCouponBond(principal, bondExpiry);
		this.pricer = pricer;
	}

	public double getExpiry()
	{
		return maturity;
	}

	public double[] getMoments()
	{
		return new double[] { maturity };
	}

	public int getNMoments()
	{
		return 1;
	}

	/**
	 * The bond is repriced at maturity under the current model. For example, a price of 0.97
	 * against a strike of 0.95 pays 0.02.
	 */
	public double getPayoff(int momentIndex, ContextGraph graph,
			StochasticDifferentialModel model) throws BondsException
	{
		// payoff of this contract is a call on the price of the bond

		double value = pricer.getFairValue(bond, model, maturity).getPrice();
		// No amount multiplier is applied, unlike VanillaOption; the payoff is per unit.
		return Math.max(value - strike, 0.0);
	}

	public int getEarlyExercise()
	{
		return (isAmerican ? BUYER_INITIATED : NO_EARLY_EXERCISE);
	}

	/**
	 * Always true, because the bond is repriced with the pricer at every evaluation.
	 */
	public boolean needsUpdatedModel()
	{
		return true;
	}

}
