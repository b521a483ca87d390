/*
 * Models a fixed-for-floating swap that pays principal times the spot rate minus the fixed rate at
 * each moment of a grid built from a first moment, a step and the expiry. Unlike the forward
 * variant, moment 0 also pays. The rate is the current spot rate of the named context in the graph
 * passed to getPayoff.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contexts.SpotRateContext;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContract;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContractCommon;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

public class VanillaInterestRateSwapSpot extends RegularPayoffContractCommon
		implements RegularPayoffContract {

	private double principal;

	private double fixedRate;

	private String interestContext;

	private double expiry;

	private double[] moments;

	public VanillaInterestRateSwapSpot(double principal, double fixedRate,
			String interestContext, double interestRateMoment0,
			double interestRateMoment1, double expiry)
			throws InvalidParametersException
	{

		this.principal = principal;
		this.fixedRate = fixedRate;
		if (interestContext == null)
			throw new InvalidParametersException(
					"Parameter interestContext cannot be null");
		this.interestContext = interestContext;
		this.expiry = expiry;

		Vector dates = new Vector();
		// Dates within 1e-9 of expiry are snapped to exactly expiry; an expiry off the grid is not
		// added, so the last moment can fall before expiry.
		for (double date = interestRateMoment0; date <= expiry + 1e-9; date += interestRateMoment1) {
			dates.add(new Double((Math.abs(date - expiry) < 1e-9) ? expiry : date));
		}

		((Double) dates.lastElement()).doubleValue();

		moments = new double[dates.size()];
		for (int i = 0; i <= moments.length - 1; i++) {
			moments[i] = ((Double) dates.get(i)).doubleValue();
		}
	}

	public double[] getMoments() {
		return moments;
	}

	public int getNMoments() {
		return moments.length;
	}

	public double getPayoff(int momentIndex, ContextGraph graph,
			StochasticDifferentialModel model) throws BondsException
	{

		// momentIndex is not used; e.g. principal 1000, fixedRate 0.03 and spot rate 0.025 give
		// -5.
		double spotRate = ((SpotRateContext) graph.findByName(interestContext))
				.getSpotRate();
		return ((-fixedRate) * principal + spotRate * principal);
	}

	public double getExpiry()
	{
		return expiry;
	}

	public boolean needsUpdatedModel()
	{
		return false;
	}

}
