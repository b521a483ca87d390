package syvodex.lib.finance.pricing.contracts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * Implements all methods in the <code>GeneralContract</code> interface
 * which are common for a broad spectrum of contracts.
 * 
 */

public abstract class GeneralContractCommon implements GeneralContract {
	/**
	* Additional code that should be passed to the Pricer. For example, SELLER_INITIATED means
	* that a variable dependent on some other variable has the highest admissible value
	* if the other variable has the lower admissible value and vice versa.
	*/

	protected final static int SELLER_INITIATED = -1;

	/**
	* This contract does not allow early exercise.
	*/

	public static final int NO_EARLY_EXERCISE = 0;

	/**
	* Additional code that should be passed to the Pricer. For example, BUYER_INITIATED means
	* that a variable dependent on some other variable has the lowest admissible value
	* if the other variable has the highest admissible value and vice versa.
	*/

	protected final static int BUYER_INITIATED = +1;

	/**
	* All descendants of this class must implement this method.
	* @see GeneralContract#getExpiry
	*/

	public abstract double getExpiry();
	/**
	* All descendants of this class must implement this method.
	* @see GeneralContract#getAccumulatedCashflow
	*/
	public abstract CashExchange[] getAccumulatedCashflow
			(double currentTime, double timeInterval,
			 ContextGraph graph, Path path, StochasticDifferentialModel m)
			throws  BondsException;

	/**
	* Returns NO_EARLY_EXERCISE unless overridden.
	*/

	public int getEarlyExercise() { return NO_EARLY_EXERCISE; }

	/**
	* Returns true, which is the default value for all descedants of this class.
	* Overload this method to return different value if your contract does not need a model.
	*/
	public boolean needsUpdatedModel() { return true; }

}
