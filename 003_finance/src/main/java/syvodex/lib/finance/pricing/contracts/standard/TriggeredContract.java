/*
 * Wraps a FixedExchangeMarkovContract as a knock-in or knock-out contract. Moments and expiry come
 * from the wrapped contract. Each payoff reads the graph's first TRIGGER context to choose between
 * the wrapped payoff and the fixed rebate. IN pays the wrapped payoff only once triggered, OUT
 * only while not triggered, and the other state pays the rebate.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contexts.TriggerContext;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMarkovContract;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContract;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContractCommon;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

public class TriggeredContract extends RegularPayoffContractCommon implements RegularPayoffContract {

	public static final int IN = 0;
	public static final int OUT = 1;
	
	private FixedExchangeMarkovContract contract;
	private int inOut;
	private double rebate;
	
	public TriggeredContract(
			FixedExchangeMarkovContract contract, int inOut, double rebate) throws InvalidParametersException 
	{
		
		if (contract == null) throw new InvalidParametersException("Parameter contract cannot be null");
		// Only 0 and 1 are accepted, so the two-way branches in getPayoff cover every stored
		// value.
		if (inOut != IN && inOut != OUT) throw new InvalidParametersException("Parameter inOut must be either IN (0) or OUT (1); the actual value is " + inOut);
		this.contract = contract;
		this.inOut = inOut;
		this.rebate = rebate;
	}
	
	public double getExpiry()
	{
		return contract.getExpiry();
	}


	public double[] getMoments() {
		return contract.getMoments();
	}

	public int getNMoments() {
		return contract.getNMoments();
	}

	public double getPayoff(int momentIndex, ContextGraph graph,
			StochasticDifferentialModel model) throws BondsException {

		// 17 is the context type of the trigger context
		TriggerContext triggerContext = (TriggerContext)graph.findFirstByType(Context.TRIGGER);
		// The rebate is returned unchanged at every moment index where the wrapped payoff is not
		// paid; nothing here scales or discounts it.
		if (triggerContext.isTriggered()) {
			if (inOut == IN) return contract.getPayoff(momentIndex, graph, model);
			else return rebate;
		}
		else {
			if (inOut == OUT) return contract.getPayoff(momentIndex, graph, model);
			else return rebate;
		}
	}
	
	public boolean needsUpdatedModel() {
		return false;
	}
	
}
