package syvodex.lib.finance.pricing.contracts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * A contract whose cash exchange is fixed on agreed moments of time;
 * in addition, its payoff depends on the current state of the market.
 * 
 */

public interface FixedExchangeMomentsContract extends GeneralContract {
	/**
	* Returns the number of moments that influence this contract (N).
	*/

	public int getNMoments();

	/**
	* Returns the moments that influence this contract (N).
	*/

	public double[] getMoments();

	/**
	* Returns the payoff corresponding to moment nMoment
	* (in units of domestic currency which does not evolve in time);
	* 0 <= nMoment <= N-1 - otherwise an exception is raised.
	* The payoff calculation uses the data in the current state
	* given by the Path.
	*/

	public double getPayoff(int nMoment, ContextGraph graph, Path path, StochasticDifferentialModel m)
	throws  BondsException;

	/**
	 * Returns the number of the first moment that is past newTime;
	 * if no such moments exist, returns the number of moments.
	 */

	public int getFirstMoment(double newTime); 

}
