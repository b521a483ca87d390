/*
 * Adapts Markov contracts to the path-taking payoff of FixedExchangeMomentsContract: subclasses
 * implement only the graph-and-model getPayoff, and the path overload delegates to it.
 */
package syvodex.lib.finance.pricing.contracts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * Implements the behaviour of the <code>FixedExchangeMarkovContract</code> interface methods.
 * 
 */

public abstract class FixedExchangeMarkovContractCommon extends FixedExchangeMomentsContractCommon
	implements FixedExchangeMarkovContract {

	public abstract double getPayoff(int nMoment, ContextGraph graph, StochasticDifferentialModel m)
		throws  BondsException;

	public double getPayoff(int nMoment, ContextGraph graph, Path path, StochasticDifferentialModel m)
			throws  BondsException {	
			// The path is dropped, so the result never depends on history; checking the range of
			// nMoment is left to the subclass.
			return getPayoff(nMoment, graph, m);
	}

}
