package syvodex.lib.finance.pricing.core.contracts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMarkovContract;

/**
 * A Markov contract that can report an exercise boundary on one of the variables of the graph,
 * upper or lower, from interpolation points and results with the given polynomial degree.
 */
public interface ExplicitBoundariesContract extends FixedExchangeMarkovContract {
	public double getBoundaries(ContextGraph graph, int nVarOfInterest, boolean getUpperBound,
		double[] interpolationPoints, double[] interpolationResults, int polDegree)
		throws BondsException;
}
