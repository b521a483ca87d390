/*
 * Declares a pricer's operations for one contract under a stochastic differential model up to
 * maxTime. The fair value comes back as a Result, while each sensitivity comes back as a bare
 * double. Every method may throw BondsException.
 */
package syvodex.lib.finance.pricing;

import syvodex.lib.finance.pricing.contracts.GeneralContract;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

public interface Pricer {

	Result getFairValue(GeneralContract contract, StochasticDifferentialModel probabilisticModel, double maxTime)
		throws BondsException;
	
	/**
	 * The sensitivity methods take the same contract, model and maxTime as getFairValue, plus a
	 * deltaTime argument.
	 */
	double getDelta(GeneralContract contract, StochasticDifferentialModel probabilisticModel, double maxTime, double deltaTime)
		throws BondsException;
		
	double getGamma(GeneralContract contract, StochasticDifferentialModel probabilisticModel, double maxTime, double deltaTime)
		throws BondsException;

	double getVega(GeneralContract contract, StochasticDifferentialModel probabilisticModel, double maxTime, double deltaTime)
		throws BondsException;

	double getRho(GeneralContract contract, StochasticDifferentialModel probabilisticModel, double maxTime, double deltaTime)
		throws BondsException;

	double getTheta(GeneralContract contract, StochasticDifferentialModel probabilisticModel, double maxTime, double deltaTime)
		throws BondsException;
		
	/**
	 * Sensitivity with respect to the specified model/contract variable.
	 * @param variableName The name of the variable; this must be a valid name of one model or contract variable
	 */
	double getFirstDerivative(String variableName, GeneralContract contract, StochasticDifferentialModel probabilisticModel, double maxTime, double deltaTime)
		throws BondsException;

	/**
	 * Second-order counterpart of getFirstDerivative; variableName must follow the same naming
	 * rule.
	 */
	double getSecondDerivative(String variableName, GeneralContract contract, StochasticDifferentialModel probabilisticModel, double maxTime, double deltaTime)
		throws BondsException;
}
