/*
 * Models a fixed-for-floating interest rate swap whose floating leg uses forward rates read along
 * a simulated path. The constructor builds payment moments from a first moment, a step and the
 * expiry, snapping any date within 1e-9 of expiry to exactly expiry. getPayoff then treats each
 * interval between consecutive moments as one period and pays principal times the forward rate
 * minus the fixed rate.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contexts.ForwardRateContext;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMomentsContract;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMomentsContractCommon;
import syvodex.lib.finance.pricing.contracts.Path;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

public class VanillaInterestRateSwapForward extends FixedExchangeMomentsContractCommon implements FixedExchangeMomentsContract {

	private double principal;
	
	private double fixedRate;

	private String interestContext;
	
	private double expiry;
	
	private double[] moments;
	
	public VanillaInterestRateSwapForward(
			double principal, double fixedRate,			
			String interestContext,
			double interestRateMoment0, double interestRateMoment1, double expiry) throws InvalidParametersException 
	{
		
		this.principal = principal;
		this.fixedRate = fixedRate;
		if (interestContext == null) throw new InvalidParametersException("Parameter interestContext cannot be null");
		this.interestContext = interestContext;
		this.expiry = expiry;
		
		Vector dates = new Vector();
		// e.g. start 0, step 0.25, expiry 1 gives moments 0, 0.25, 0.5, 0.75, 1, so five moments
		// define four payment periods. An expiry off the grid is not appended, so the last moment
		// can fall before expiry.
		for (double date = interestRateMoment0; date <= expiry + 1e-9; date += interestRateMoment1) {
			dates.add(new Double((Math.abs(date - expiry) < 1e-9) ? expiry : date));
		}
		
		((Double)dates.lastElement()).doubleValue();
		
		moments = new double[dates.size()];
		for (int i = 0; i <= moments.length-1; i++) {
			moments[i] = ((Double)dates.get(i)).doubleValue();
		}
	}

	public double[] getMoments() {
		return moments;
	}

	public int getNMoments() {
		return moments.length;
	}

	/**
	 * Moment 0 only fixes the start of the first period and pays nothing; each later payment uses
	 * the period that starts at the previous moment.
	 */
	public double getPayoff(int momentIndex, ContextGraph graph, Path path,
			StochasticDifferentialModel model) throws BondsException {
		if (momentIndex == 0) return 0.0;
		
		double moment1 = moments[momentIndex-1];
		double moment2 = moments[momentIndex];
		
		// The forward rate from moment1 to moment2 is read from the context graph the path holds
		// at moment1, the period start; e.g. principal 1000, fixedRate 0.03 and forward rate 0.035
		// pay 5.
		double forwardRate = ((ForwardRateContext)path.getContextGraphAt(moment1).findByName(interestContext)).getForwardRate(moment1, moment2);
		
		return ((-fixedRate) * principal + forwardRate * principal);
	}

	public double getExpiry() {
		return expiry;
	}

	public boolean needsUpdatedModel() {
		return false;
	}

}
