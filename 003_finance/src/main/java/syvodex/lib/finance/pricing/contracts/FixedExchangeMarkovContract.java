/*
 * Narrows a fixed-moment contract to one whose payoff at a moment is computed from the current
 * ContextGraph and model only, without the path history that the inherited overload also receives.
 */
package syvodex.lib.finance.pricing.contracts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * A contract whose cash exchange is fixed on agreed moments of time;
 * in addition, its payoff depends on the current state of the market.
 * 
 */

public interface FixedExchangeMarkovContract extends FixedExchangeMomentsContract {

	public double getPayoff(int nMoment, ContextGraph graph, StochasticDifferentialModel m)
		throws BondsException;

}
