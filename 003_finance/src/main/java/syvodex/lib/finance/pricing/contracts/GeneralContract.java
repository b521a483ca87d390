package syvodex.lib.finance.pricing.contracts;

import java.io.Serializable;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * A contract defines cash flows over time as a function of the current 
 * state of the market. A single contract may define cash payments in 
 * various currencies. The interpretation of particular values is, therefore, 
 * a responsibility of the PricingEngine objects which work with the different
 * contracts. To the same extent, the contract does not carry any information
 * about its price and leaves it to the pricers to determine the appropriate 
 * procedures.
 * 
 */

public interface GeneralContract extends Serializable {
	/**
	* Returns the expiry of this contract (in years) from today.
	*/

	public double getExpiry();

	/**
	* Returns the cash flows occurring between
	* the current moment in time described by the <code>ContextGraph</code> and 
	* a later point in time described by <code>Path</code>,
	* As opposed to payoffs, whose list (number of components)
	* is fixed at time zero once the contract has been specified,
	* accumulated cash flows may involve events occurring or taking place
	* after the current moment in time, such as barrier break-downs,
	* and hence the list of components of an accumulated cash flow is not
	* defined in advance.
	*/

	public CashExchange[] getAccumulatedCashflow(double currentTime, double timeInterval,
		ContextGraph graph, Path path, StochasticDifferentialModel m)
		throws  BondsException;

	/**
	* Determines whether this contract has to be priced at each node
	* where a good model is available; or whether it only affects the cash flows
	* and is, hence, only used in discounting. 
	*/

	public boolean needsUpdatedModel();

}
