/*
 * Base class for deterministic contracts: subclasses implement only the index-only getPayoff, and
 * the market-aware overload from the payoff contract hierarchy forwards to it.
 */
package syvodex.lib.finance.pricing.contracts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContractCommon;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * Implements the behaviour of the <code>DeterministContract</code> interface methods.
 * 
 */

public abstract class DeterministContractCommon extends RegularPayoffContractCommon 
	implements DeterministContract {

	public abstract double getPayoff(int nMoment) throws  BondsException;

	/**
	 * Both graph and m are ignored here, so nothing in this method reads them.
	 */
	public double getPayoff(int nMoment, ContextGraph graph, StochasticDifferentialModel m) 
		throws	BondsException {
			return getPayoff(nMoment);
	}

}
