/*
 * Wraps a FixedExchangeMarkovContract that is held in a transient field and must be non-null at
 * construction. Expiry, moments and their count are all delegated to the wrapped contract, so the
 * barrier pays on exactly the same schedule. needsUpdatedModel reports false, so the barrier
 * itself never asks for an updated model.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMarkovContract;
import syvodex.lib.finance.pricing.core.contracts.ExplicitBoundariesContract;
import syvodex.lib.finance.pricing.core.contracts.ExplicitBoundariesContractCommon;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * A contract with a barrier upon another state variable characterised by a given 
 * context identifier.
 * 
 */

// Not fully functional yet
class BarrierContract extends ExplicitBoundariesContractCommon
		implements ExplicitBoundariesContract {

	private transient FixedExchangeMarkovContract contract;

	private BarrierContract(FixedExchangeMarkovContract contract_)
		throws InvalidParametersException {
			if(contract_==null) { 
		throw new InvalidParametersException("Parameter contract cannot be null");
			}
			contract=contract_;
	}

    /**
     * Each of these getters reads the wrapped contract, so its current values are always what the
     * barrier reports.
     */
    public double getExpiry() { return contract.getExpiry(); }
    public double[] getMoments() { return contract.getMoments(); }    
    public int getNMoments() { return contract.getNMoments(); }    

	public double getBoundaries(ContextGraph gr, int iNode, boolean up, 
		double[] terminalContexts,double[] terminalNodes,int terminalKey) 
		throws BondsException { 
			throw new BondsException("Not implemented yet!"); 
	}

	public double getPayoff(int nMoment, ContextGraph graph, StochasticDifferentialModel m)
		throws BondsException {
			throw new BondsException("Not implemented yet!"); 
	}

	public boolean needsUpdatedModel() { return false; }

}
