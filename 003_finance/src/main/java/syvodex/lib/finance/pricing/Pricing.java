package syvodex.lib.finance.pricing;

import syvodex.lib.finance.pricing.contracts.GeneralContract;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * Class Pricing computes the fair price and sensitivities of a contract using a pricer and a model.
 *
 * @see Result
 * @see GeneralContract
 * @see StochasticDifferentialModel
 * @see Pricer
*/
public class Pricing {

	/**
	 * Evaluate the contract with a given model.
	 *
	 * @param pricer Pricer used to evaluate the fair value of a contract.
	 * @param contract Contract to evaluate.
	 * @param model Model on which the contract is evaluated.
	 * @param maxTime Maximum time till contract evaluation occurs.
	 * @return the fair price of the contract.
	 */
	public double getFairValue(Pricer pricer, GeneralContract contract, StochasticDifferentialModel model, double maxTime) throws Exception {
		// Keeps only the price from the pricer's Result; use getFairValueComplete when the whole
		// Result is needed.
		return pricer.getFairValue(contract, model, maxTime).getPrice();
	}

	/**
	 * Compute the contract value with a given model.
	 *
	 * @param pricer Pricer used to evaluate the fair value of a contract.
	 * @param contract Contract to evaluate.
	 * @param model Model on which the contract is evaluated.
	 * @param maxTime Maximum time till contract evaluation occurs.
	 * @return a complete result for the evaluation of the fair value of the contract.
	 */
	public Result getFairValueComplete(Pricer pricer, GeneralContract contract, StochasticDifferentialModel model, double maxTime) throws Exception {
		// Returns the pricer's Result as is, without copying or post-processing it.
		return pricer.getFairValue(contract, model, maxTime);
	}
	
	/**
	 * Return Delta of a contract.
	 * @param pricer
	 * @param contract
	 * @param probabilisticModel
	 * @param maxTime
	 * @param deltaTime
	 * @return the delta of the contract, given the model and maxTime.
	 * @exception BondsException*/
	public double getDelta(Pricer pricer, GeneralContract contract, StochasticDifferentialModel probabilisticModel, double maxTime, double deltaTime)
		throws BondsException {
		// Every sensitivity method here only forwards to the pricer with the same arguments, so
		// results and exceptions are exactly the pricer's.
		return pricer.getDelta(contract,probabilisticModel, maxTime, deltaTime);
	}
	
	/**
		* Return Gamma of a contract
		* @param pricer
		* @param contract a contract to measure the gamma.
		* @param probabilisticModel a model with parameters used in the contract.
		* @param maxTime
		* @param deltaTime
		* @return the gamma of the given contract on the given model.
		**/
	public double getGamma(Pricer pricer, GeneralContract contract, StochasticDifferentialModel probabilisticModel, double maxTime, double deltaTime)
		throws BondsException {
		return pricer.getGamma(contract, probabilisticModel, maxTime, deltaTime);
	}   	
	
	/**
	 * Forwards to the pricer unchanged.
	 */
	public double getVega(Pricer pricer, GeneralContract contract, StochasticDifferentialModel probabilisticModel, double maxTime, double deltaTime)
		throws BondsException {
		return pricer.getVega(contract, probabilisticModel, maxTime, deltaTime);
	}

	public double getRho(Pricer pricer, GeneralContract contract, StochasticDifferentialModel probabilisticModel, double maxTime, double deltaTime)
		throws BondsException {
		return pricer.getRho(contract, probabilisticModel, maxTime, deltaTime);
	}
		
	public double getTheta(Pricer pricer, GeneralContract contract, StochasticDifferentialModel probabilisticModel, double maxTime, double deltaTime)
		throws BondsException {
		return pricer.getTheta(contract, probabilisticModel, maxTime, deltaTime);
	}
		
	/**
	 * Only the argument order differs from Pricer: the pricer comes first and variableName second.
	 */
	public double getFirstDerivative(Pricer pricer, String variableName, GeneralContract contract, StochasticDifferentialModel probabilisticModel, double maxTime, double deltaTime)
		throws BondsException {
		return pricer.getFirstDerivative(variableName, contract, probabilisticModel, maxTime, deltaTime);
	}
		
	/**
	 * Forwards to the pricer unchanged; variableName follows the same rule as for
	 * getFirstDerivative.
	 */
	public double getSecondDerivative(Pricer pricer, String variableName, GeneralContract contract, StochasticDifferentialModel probabilisticModel, double maxTime, double deltaTime)
		throws BondsException {
		return pricer.getSecondDerivative(variableName, contract, probabilisticModel, maxTime, deltaTime);
	}

}
