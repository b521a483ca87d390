package syvodex.lib.finance.pricing.models.other;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.MoneyMarketContext;
import syvodex.lib.finance.pricing.contexts.SpotRateContext;
import syvodex.lib.finance.pricing.core.models.RationalSemimartingaleMarkovModel;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;
import syvodex.lib.finance.pricing.core.util.functions.IntervalRat;
import syvodex.lib.finance.pricing.core.util.functions.Mon;
import syvodex.lib.finance.pricing.core.util.functions.MonImpl;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
* This model is used to evaluate a market money account. As the money market account is driven by the spot rate
* this MoneyMarketContext is needing a spot rate context.<br>
*/


public class MoneyMarketStochastic extends RationalSemimartingaleMarkovModel
{
	private String contextName;
	private Mon dt;
	private double r0;

    /**
     * Constructor of the model
     * @param contextName name of the money market context
     * @param spotRate0 initial (at time 0) value of the spot rate
     */
	public MoneyMarketStochastic(String contextName, double spotRate0)
	{
		this.contextName=contextName;
		// Coefficient monomial with coefficient 1 and exponent vector {0,0,1}, returned by getCoef
		// as the single dt coefficient.
		dt=new MonImpl(1, new int []{0,0,1});
		r0=spotRate0;
	}

    /**
     * Returns 1 for this model
     * @return 1
     */
	public int getNVariables() {
        return 1;
	}

    /**
     * Returns (0) for this model
     * @return (0)
     */
	public int[] getNFactors() {
        return new int[] {0};
	}

    /**
     * This model is the numeraire
     * @return 0
     */
	public int getNumeraire() {
		return 0;
	}

    /**
     * Returns a MoneyMarketContext with value 0.0 and the initial spot rate
     * @return a MoneyMarketContext with value 0.0 and the initial spot rate
     * @see syvodex.lib.finance.pricing.contexts.MoneyMarketContext
     */
	public Context getInitialContext() {
        // The initial increment is 0.0. r0 is stored so that the first trapezoid step has a
        // starting spot rate.
        return new MoneyMarketContext(contextName,0.0, r0);
	}

    /**
     * Returns an empty array (there is only 1 factor)
     * @return an empty array
     * @see syvodex.lib.finance.pricing.models.StochasticDifferentialModel#getCorrelationMatrix
     */
	public double[][] getCorrelationMatrix() {
		return new double[0][0];
	}

    /**
     * Returns 0 (no tradable is needed by this model)
     * @return 0
     */
	public int getTraded() {
		return 0;
	}

    /**
     * The model needs one external model (providing the spot rate)
     * @return 1
     */
	public int getExternal() {
		return 1;
	}

    /**
     * Returns the external variables
     * @return the external variables (the spot rate)
     */
	public double[] getExternalVariables(Context ctxt) throws BondsException {
        double[] result=new double[1];
        // Category 4 is the spot rate context. The cast assumes that the context found implements
        // SpotRateContext.
        SpotRateContext src=(SpotRateContext)ctxt.findAppliableContextOfType(Context.SPOT_RATE);
        result[0]=src.getSpotRate();
		return result;
	}

    /**
     * Returns the reference name of all needed contexts
     * @return the reference name of all needed contexts
     */
	public String[] getExternalReferences(Context ctxt) throws BondsException {
        String[] out=new String[1];
        out[0]=ctxt.findAppliableContextOfType(Context.SPOT_RATE).getName();
		return out;
	}

    /**
     * Returns only the spot rate category
     * @return [4]
     * @see syvodex.lib.finance.pricing.contexts.SpotRateContext
     */
	public int[] getCategoriesForExternalReferences() {
        return new int[] {Context.SPOT_RATE};
	}

    /**
     * Defines the dt coefficient. There is no other one
     * @param nProcess process number (must be 0)
     * @param nCoef coefficient number (must be 0)
     * @return dt
     */
	public IntervalRat getCoef(int nProcess, int nCoef) throws BondsException {
        if(nProcess!=0) throw new BondsException("Money market contains only 1 process; nProcess = " + nProcess + "; nCoef = " + nCoef);
        if(nCoef!=0) throw new BondsException ("Money market contains only 1 coefficient; nProcess = " + nProcess + "; nCoef = " + nCoef);
		return dt;
	}



    /**
     * Evaluates the variation of this process (used in Euler schemes)
     * @param oldContext the old MoneyMarketContext
     * @param time the time
     * @param dt the interval
     * @param rnd the RandomGenerator
     * @return the next context
     * @throws BondsException if no spot rate context is found
     */
    public Context dV (Context oldContext, double time, double dt, RandomGenerator rnd, Context deferredPayoff) throws BondsException
	{
        MoneyMarketContext moneyCtxt=(MoneyMarketContext)oldContext;
        // On the first step no increment is added and the stored rate is carried forward
        // unchanged, so no spot lookup is made.
        if(moneyCtxt.isFirstStep()) return new MoneyMarketContext(contextName,0.0,moneyCtxt.getR());
        
        SpotRateContext src=(SpotRateContext)oldContext.findAppliableContextOfType(Context.SPOT_RATE);
        double nextSpot=src.getSpotRate();
        // Memory variable 0 holds the spot rate from the previous step, so each step uses both
        // ends of the interval.
        double spot=moneyCtxt.getMemoryVariable(0);
        // trapezoidal integration of the spot rate over the interval
        double mcvalue=0.5*(spot+nextSpot)*dt;
		// The next context stores nextSpot as its rate, the value getUpdatedMemoryVariables
		// stores too; the pricer applies only the increment and takes the memory from there.
		return new MoneyMarketContext(contextName,mcvalue, nextSpot);
	}

    /**
     * Used to reinitialize this model for a new time (eg. instrument expiration)
     * @param currentCtxt current context
     * @param currentTime current time
     * @return a new stochastic differential model
     * @throws BondsException if no spot rate context is found
     */
	public StochasticDifferentialModel getUpdatedModel(Context currentCtxt, double currentTime) throws BondsException {
        SpotRateContext src=(SpotRateContext)currentCtxt.findAppliableContextOfType(Context.SPOT_RATE);
		// The model restarts with the current spot rate as r0, so the first trapezoid after the
		// restart begins from it.
		return new MoneyMarketStochastic(contextName,src.getSpotRate());
	}

}
