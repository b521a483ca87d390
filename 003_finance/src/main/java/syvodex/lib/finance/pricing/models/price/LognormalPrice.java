/*
 * Supplies a single traded price process whose coefficients are rational monomials. The
 * constructor builds the two monomials once, and getCoef hands them out as coefficients 0 and 1 of
 * process 0. The spot rate and volatility this model needs are fetched from the compound context
 * by getExternalVariables. They come back in the same order that getExternalReferences and
 * getCategoriesForExternalReferences report them. getUpdatedModel restarts the model from the
 * price held in a given price context.
 */
package syvodex.lib.finance.pricing.models.price;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.PriceContext;
import syvodex.lib.finance.pricing.contexts.SpotRateContext;
import syvodex.lib.finance.pricing.contexts.VolatilityContext;
import syvodex.lib.finance.pricing.core.contexts.ContextNotFoundException;
import syvodex.lib.finance.pricing.core.contexts.GenericPriceContext;
import syvodex.lib.finance.pricing.core.models.RationalSemimartingaleMarkovModel;
import syvodex.lib.finance.pricing.core.util.functions.IntervalRat;
import syvodex.lib.finance.pricing.core.util.functions.Mon;
import syvodex.lib.finance.pricing.core.util.functions.MonImpl;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
* LognormalPrice represents the most simple possible model for a
* positive valued security (lognormal model).
*/
public class LognormalPrice 
	extends RationalSemimartingaleMarkovModel {
	/* the initial value of the underlier. */
	private double initialPrice;
	/* the name of the context produced by this model. */
	private String contextName;
	
	/**
	 * Built once per instance and shared: every getCoef call returns these same objects rather
	 * than new ones.
	 */
	private Mon dt, dW;	
	
	public LognormalPrice(String contextName, double initialPrice) {
		super();
		this.initialPrice = initialPrice;
		this.contextName = contextName;
		// dt and dW share the coefficient 1 and the first two exponent entries; they differ only
		// in the last two entries.
		dt = new MonImpl(1, new int[] { 1, 0, 1, 0 });
		dW = new MonImpl(1, new int[] { 1, 0, 0, 1 });
	}

	public int getNVariables() {
		return 1;
	}
		
	/**
	 * One factor for the single variable, which is why getCorrelationMatrix returns the 1x1 matrix
	 * {{1.0}}.
	 */
	public int[] getNFactors() {
		return new int[] { 1 };
	}

	public int getNumeraire() {
		return -1;
	}

	/**
	 * Provides the initial context.
	 */
	public Context getInitialContext() {
		return new GenericPriceContext(contextName, initialPrice);
	}

	/**
	 * Returns the correlation matrix (a single factor).
	 */
	public double[][] getCorrelationMatrix() 
	{
		return new double[][]{{1.0}};
	}


/**
* Returns 1 meaning that the process is traded.
*/
public int getTraded() {
	return 1;
}

/**
 * Returns 2 because this model needs two external variables (spot rate and volatility).
 */
public int getExternal() {
	return 2;
}
	
/**
* Returns the vector (spot rate, volatility).
*/
public double[] getExternalVariables(Context contextAtTime) 
	throws BondsException {
	VolatilityContext vc;
	SpotRateContext rc;
	double[] result = new double[2];
	// Volatility is looked up before the spot rate, so when both are missing the volatility error
	// is the one reported.
	try
	{
	vc = (VolatilityContext) contextAtTime.findAppliableContextOfType(Context.VOLATILITY);
	} catch (ContextNotFoundException e)
	{throw new ContextNotFoundException("This model needs a volatility context to be provided by an" +
	                                " external volatility model. Be sure that you use a compound model and that" +
	                                " you include a volatility model there. Also you should check that the" +
	                                " appropiate context dependencies are set." +
	                                " In this case you should have a dependency of the type: addDependency(" +
	                                "\"<name_of_the_context_produced_by_the_volatility_model>\", \""+
	                                "<name_of_the_context_produced_by_LogNormalPrice>\");",
	                                e);}
	try
	{
	rc = (SpotRateContext) contextAtTime.findAppliableContextOfType(Context.SPOT_RATE);
	} catch (ContextNotFoundException e)
	{throw new ContextNotFoundException("This model needs a spot rate context to be provided by an" +
	                                " external spot rate model. Be sure that you use a compound model and that" +
	                                " you include a spot rate model there. Also you should check that the" +
	                                " appropiate context dependencies are set." +
	                                " In this case you should have a dependency of the type: addDependency(" +
	                                "\"<name_of_the_context_produced_by_the_spot_rate_model>\", \""+
	                                "<name_of_the_context_produced_by_LogNormalPrice>\");", e);}
	// Index 0 is the spot rate and index 1 the volatility, matching getExternalReferences and
	// getCategoriesForExternalReferences; a caller pairing values with names by position relies on
	// this order.
	result[0] = rc.getSpotRate();
	result[1] = vc.getVolatility();
	return result;
}

public String[] getExternalReferences(Context contextAtTime) 
	throws ContextNotFoundException {
	String[] result = new String[2];
	try
	{
	// Here the spot rate is looked up first, the reverse of getExternalVariables, but the result
	// slots keep the same order.
	result[0] =contextAtTime.findAppliableContextOfType(Context.SPOT_RATE).getName();
	} catch (ContextNotFoundException e)
	{throw new ContextNotFoundException("This model needs a spot rate context to be provided by an" +
	                                " external spot rate model. Be sure that you use a compound model and that" +
	                                " you include a spot rate model there. Also you should check that the" +
	                                " appropiate context dependencies are set." +
	                                " In this case you should have a dependency of the type: addDependency(" +
	                                "\"<name_of_the_context_produced_by_the_spot_rate_model>\", \""+
	                                "<name_of_the_context_produced_by_LogNormalPrice>\");", e);}
	try
	{
	result[1] =contextAtTime.findAppliableContextOfType(Context.VOLATILITY).getName();
	} catch (ContextNotFoundException e)
	{throw new ContextNotFoundException("This model needs a volatility context to be provided by an" +
	                                " external volatility model. Be sure that you use a compound model and that" +
	                                " you include a volatility model there. Also you should check that the" +
	                                " appropiate context dependencies are set." +
	                                " In this case you should have a dependency of the type: addDependency(" +
	                                "\"<name_of_the_context_produced_by_the_volatility_model>\", \""+
	                                "<name_of_the_context_produced_by_LogNormalPrice>\");", e);}
	return result;
}

/**
 * The category list must stay index-aligned with the two arrays above: SPOT_RATE at 0, VOLATILITY
 * at 1.
 */
public int[] getCategoriesForExternalReferences() {
	return new int[] { Context.SPOT_RATE, Context.VOLATILITY };
}
	

	
	/**
	 * Valid only for nProcess 0 and nCoef 0 or 1; for example getCoef(0, 1) returns dW, while
	 * getCoef(1, 0) or getCoef(0, 2) throws BondsException with both indices in the message.
	 */
	public IntervalRat getCoef(int nProcess, int nCoef) throws BondsException {
		if (nProcess != 0) throw new BondsException("LognormalPrice contains only 1 process; nProcess = "+nProcess+"; nCoef = "+nCoef);
        if (nCoef<0 || nCoef>1) throw new BondsException("LognormalPrice contains only 2 coefficients; nProcess = "+nProcess+"; nCoef = "+nCoef);
		if (nCoef==0) return dt;
		else return dW;
	}

	/**
	 * Ignores t and the stored initial price: the new instance starts from the price read from
	 * contextAtTime and keeps the context name.
	 */
	public StochasticDifferentialModel getUpdatedModel(Context contextAtTime, double t) throws BondsException {
		PriceContext pc;
		// The type check comes before the cast so that a non-price context raises BondsException
		// rather than a ClassCastException.
		if (!contextAtTime.hasType(Context.PRICE)) throw new BondsException("RandomWalkPrice: price context required but not found");
		pc = (PriceContext) contextAtTime;
		return new LognormalPrice(contextName, pc.getPrice());
	}
}
