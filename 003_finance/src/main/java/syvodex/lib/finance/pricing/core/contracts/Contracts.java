package syvodex.lib.finance.pricing.core.contracts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contexts.ScalarContext;
import syvodex.lib.finance.pricing.contracts.GeneralContract;
import syvodex.lib.finance.pricing.contracts.Path;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * Reads the value of the underlying of a contract.
 */
public class Contracts {

	/**
	 * Chooses the source of the value: with no name and no contract, the first graph node of the
	 * given type; with only a name, the node of that name; otherwise the pricer's fair value of
	 * the contract at t under the given model.
	 */
	public static double getUnderlyingValue(double t, ContextGraph contextGraph,
			StochasticDifferentialModel model, String underlyingName,
			GeneralContract underlyingContract, Pricer pricer, int type) throws BondsException {
		if ((underlyingName == null) && (underlyingContract == null)) {
			// The node found must implement ScalarContext for its value to be read.
			return ((ScalarContext) contextGraph.findFirstByType(type)).getValue();
		} else if (underlyingContract == null) {
			return ((ScalarContext) contextGraph.findByName(underlyingName)).getValue();
		} else {
			return pricer.getFairValue(underlyingContract, model, t).getPrice();
		}
	}

	/**
	 * Same three-way choice as getUnderlyingValue, but the graph is the one the path holds at
	 * time t; a contract underlying is priced under the model updated from node 0 of that graph.
	 */
	public static double getHistoricalUnderlyingValue(double t, Path historicalPath,
			StochasticDifferentialModel model, String underlyingName,
			GeneralContract underlyingContract, Pricer pricer, int type) throws BondsException {
		ContextGraph contextGraph = historicalPath.getContextGraphAt(t);
		if (underlyingContract != null) {
			model = model.getUpdatedModel(contextGraph.getNode(0), t);
		}
		return getUnderlyingValue(t, contextGraph, model, underlyingName, underlyingContract, pricer, type);
	}
}
