package syvodex.lib.finance.pricing.models.rate;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.SpotRateContext;
import syvodex.lib.finance.pricing.core.util.functions.ConstantFunction;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
* The Vasicek class provides the one-factor, Vasicek interest rate
* stochastic differential model: dr = g (h - r) dt + s dW.
*/
public class Vasicek extends HullWhite
{

	/**
	* Creates the model dr = g(h - r) dt + s dW with initial condition r0 .
	*
	* @param h the average long term interest rate
	* @param g the velocity at which r(t) tends to h
	* @param s the standard deviation of the process r(t) (multiplied by dW)
	* @param r0		the value r0 of the process r at the initial time
	*/
	public Vasicek(String name, double h, double g, double s, double r0) throws BondsException
	{
		// h is wrapped as a constant function, so the Hull-White drift becomes g * (h - r).
		super(name, new ConstantFunction(h), g, s, r0);
	}

	/**
	*
	* Returns a new instance of the model with updated parameters; average long term interest rates
	* is unchanged.
	*
	* @param context the context with the spot rate from which this model is updated
	* @param t current time
	* @exception ClassCastException if context is not a SpotRateContext
	*/
	public StochasticDifferentialModel getUpdatedModel(Context context, double t) throws BondsException
	{
		SpotRateContext src = (SpotRateContext) context;
		// h is read back as the constant function's value at time 0; gamma and sigma are kept and
		// only r0 changes.
		return new Vasicek(this.name, this.averageLongTermRate.getValueAt(0), this.gamma, this.sigma, src.getSpotRate());
	}

}
