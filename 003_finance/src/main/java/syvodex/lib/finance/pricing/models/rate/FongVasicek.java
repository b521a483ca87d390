package syvodex.lib.finance.pricing.models.rate;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.core.contexts.SpotRateContextRW;
import syvodex.lib.finance.pricing.core.contexts.VolatilityContextRW;
import syvodex.lib.finance.pricing.core.models.RationalSemimartingaleMarkovModel;
import syvodex.lib.finance.pricing.core.util.functions.ConstFImpl;
import syvodex.lib.finance.pricing.core.util.functions.IntervalRat;
import syvodex.lib.finance.pricing.core.util.functions.Mon;
import syvodex.lib.finance.pricing.core.util.functions.MonImpl;
import syvodex.lib.finance.pricing.core.util.functions.Pol;
import syvodex.lib.finance.pricing.core.util.functions.Rational;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * Two factor stochastic volatility generalization of the one factor
 * Vasicek model.
 */
public class FongVasicek extends RationalSemimartingaleMarkovModel {

private double shortTermMean;
private double longTermMean;
private double shortTermSpeed;
private double longTermSpeed;
private double volatilityScale;

private double initialSpotRate;
private double initialSqrtVolatility;

private String name;


private Pol dt0;
private Mon dW0;
private Pol dt1;
private Mon dW1;


private static class FongVasicekContext
extends Context
implements SpotRateContextRW, VolatilityContextRW {

	private final FongVasicek vasicek;


	FongVasicekContext(FongVasicek vasicek, String name, double spotRate, double sqrtVolatility)
	throws InvalidParametersException { 

		// Variable 0 holds the spot rate and variable 1 the square root of the volatility, not the
		// volatility itself.
		super(name,	new double[] {spotRate, sqrtVolatility}, 
				new double[0]);

		this.vasicek = vasicek;
	}


	private FongVasicekContext(FongVasicek vasicek, FongVasicekContext context) {
		super(context);
		this.vasicek = vasicek;
	}


    public double getValue() {
		return getVariable(0);
	}


	public double getSpotRate() {
		return getValue();
	}


	public double getVolatility() {
		// Squaring the stored value means the returned volatility is never negative, whatever sign
		// the stored root has.
		return getVariable(1) * getVariable(1);
	}


	public double getSqrtVolatility() {
		return getVariable(1);
	}

	public void setValue(double value) {
		setVariable(0, value);
	}


	public int getValueIndex() {
		return 0;
	}


	public void setSpotRate(double value) {
		setValue(value);
	}


	public int getSpotRateIndex() {
		return getValueIndex();
	}


	/**
	 * The square root of the volatility is stored as variable 1.
	 */
	public void setVolatility(double value) {
		// Stores the root, so a negative argument stores NaN.
		setVariable(1, Math.sqrt(value));
	}


	public int getVolatilityIndex() {
		// -1 marks that no state variable holds the volatility directly; only its square root is
		// stored.
		return -1;
	}


   	public int[] getTypes() {
		// Each type code listed here must have a matching branch in
		// getLocalIndexesForVariablesOnWhichContextFunctionsDepend, which throws for any other
		// code.
		return 
			new int[] { Context.VOID, Context.SCALAR, Context.SPOT_RATE, Context.VOLATILITY };
	}
	

	public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int type)
	throws BondsException {

		// Type 0 depends on no state variable, types 1 and 4 on the spot rate, and type 3 on the
		// square-root volatility.
		if (type == Context.VOID) { return new int[0]; }
		if (type == Context.SCALAR) { return new int[] {0}; }
		if (type == Context.SPOT_RATE) { return new int[] {0}; }
		if (type == Context.VOLATILITY) { return new int[] {1}; }

		throw new BondsException(
			"This context does not support the type: " + Context.getTypeName(type));
	}


    public Object clone() { 
        return new FongVasicekContext(vasicek, this); 
	}
}


	/**
	 * <pre>
	 * State variables are the spot rate r(t) and x(t), the square root
	 * of the volatility; the third variable is time.
	 * 
	 * dr(t) = a*(m0 - r(t))*dt + sqrt(x(t))*dB(1,t)
	 * dx(t) = b*(m1 - x(t))*dt + c*sqrt(x(t))*dB(2,t)
	 *
	 * with E[dB(1,t)*dB(2,t)] = 0.
	 * 
	 * @param name Model name.
	 * @param shortTermMean Mean reversion level <tt>m0</tt> of the spot rate.
	 * @param longTermMean Mean reversion level <tt>m1</tt> of the second variable.
	 * @param shortTermSpeed Mean reversion speed <tt>a</tt> of the spot rate.
	 * @param longTermSpeed Mean reversion speed <tt>b</tt> of the second variable.
	 * @param volatilityScale Coefficient <tt>c</tt> of the second Brownian motion.
	 * @param initialRate Initial rate <tt>r0</tt> at actual time t0.
	 * @param initialSqrtVolatility Square root of the initial volatility 
	 * at actual time t0.
	 * @exception syvodex.lib.finance.pricing.BondsException.
	 * </pre>
	 */
	public FongVasicek(
		String name,
	    double shortTermMean, double longTermMean,
		double shortTermSpeed, double longTermSpeed,
		double volatilityScale,
		double initialRate,
		double initialSqrtVolatility) throws BondsException {

		this.shortTermMean = shortTermMean;
		this.longTermMean = longTermMean;
		this.shortTermSpeed = shortTermSpeed;
		this.longTermSpeed = longTermSpeed;

		this.volatilityScale = volatilityScale;
		
		initialSpotRate = initialRate;
		this.initialSqrtVolatility = initialSqrtVolatility;
		this.name = name;

		// Drift a*m0 - a*r over variables (r, x, t); with a = 0.5 and m0 = 0.04 the constant is
		// 0.02.
		ConstFImpl linr_t = new ConstFImpl(shortTermSpeed * this.shortTermMean, 3);
        dt0 = (Pol) ((new MonImpl(-shortTermSpeed, new int[] {1, 0, 0})).add(linr_t));
		// Exponents (0, 1/2, 0) give sqrt(x), so the diffusion of r is the square root of the
		// second state variable.
		Rational[] exp = {new Rational(0), new Rational(1, 2), new Rational(0)};
		dW0  = new MonImpl(1.0, exp);
		
		ConstFImpl linV_t = new ConstFImpl(longTermSpeed * this.longTermMean, 3);
        // The second variable mean-reverts on its own slot, index 1, with the same layout as the
        // rate drift.
        dt1 = (Pol) ((new MonImpl(-longTermSpeed, new int[] {0, 1, 0})).add(linV_t));
		// Diffusion c * sqrt(x) for the second variable.
		dW1  = new MonImpl(volatilityScale,
				new Rational[] {new Rational(0), new Rational(1, 2), new Rational(0)});
	}

    
    /**
     * @return Array indicating the number of factors characterizing the
     * dynamics of each stochastic variable.
     */
    public int[] getNFactors() { return new int[] { 1, 1 }; }


    /**
     * @return Number of state variables.
     */
    public int getNVariables() { return 2; }


    /**
     * @return Always -1.
     */
	public int getNumeraire() { return -1; }


    /**
     * @return Index of the money market account in the asset portofolio
     * vector available at date t.
     */
	public int getTraded() { return 0; }


    /**
     * @return Always 0.
     */
	public int getExternal() { return 0; }

   
	public double[] getExternalVariables(Context context) {
    
		return new double[] { } ;
	}


	public String[] getExternalReferences(Context context)
	{
       return new String[] { } ;
	}     
         
    
    public int[] getCategoriesForExternalReferences() { 
        return new int[] {} ;
    }


	public Context getInitialContext() {
	
		try {
		
			return new FongVasicekContext(
						this, name, initialSpotRate, initialSqrtVolatility); 
		} catch (InvalidParametersException e) {
		
		// A failing context construction is only printed; callers receive null, not an exception.
		System.out.println(
			"Warning: exception caught in FongVasicekContext constructor; stack is:");
		
		e.printStackTrace();
		return null;
		}
	}
	

	public double[][] getCorrelationMatrix() { 

		double[][] ro = new double[2][2];

		ro[0][0] = 1.;
		// The two Brownian motions are uncorrelated, as the model definition requires.
		ro[0][1] = ro[1][0] = 0.;
		ro[1][1] = 1.;

		return ro;
	}


	public IntervalRat getCoef(
		int nProcess, int nCoef) throws BondsException {

		if ((nProcess < 0) || (nProcess > 1)) {
	
			throw new BondsException("FongVasicek contains only 2 processes; " +
						 "nProcess = " + nProcess + 
				     	 "; nCoef = " + nCoef);
		}

		if ((nCoef < 0) || (nCoef > 1)) {
		
			throw new BondsException("FongVasicek contains only 2 coefficients; " +
						 "nProcess = " + nProcess + 
					 	 "; nCoef = " + nCoef);
		}

		if (nProcess == 0) {
		
			if (nCoef == 0) { return dt0; }
			return dW0;
		}

		if (nCoef == 0) { return dt1; }
		return dW1;
	}


	public StochasticDifferentialModel getUpdatedModel(
		Context context, double time) throws BondsException {

		// The context must be a FongVasicekContext; any other type throws ClassCastException.
		FongVasicekContext fongContext = (FongVasicekContext) context;

		// Current state becomes the new initial values while all parameters are kept; time itself
		// is not used.
		return new FongVasicek(
							name,
							shortTermMean,
							longTermMean,
							shortTermSpeed,
							longTermSpeed,
							volatilityScale,
							fongContext.getSpotRate(),
							fongContext.getSqrtVolatility()
							);
	}
}
