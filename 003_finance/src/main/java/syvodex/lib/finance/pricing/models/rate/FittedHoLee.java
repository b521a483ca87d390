package syvodex.lib.finance.pricing.models.rate;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.contexts.GenericSpotRateContext;
import syvodex.lib.finance.pricing.core.models.RationalSemimartingaleMarkovModel;
import syvodex.lib.finance.pricing.core.util.functions.ConstF;
import syvodex.lib.finance.pricing.core.util.functions.ConstFImpl;
import syvodex.lib.finance.pricing.core.util.functions.IntervalRat;
import syvodex.lib.finance.pricing.core.util.functions.MonImpl;
import syvodex.lib.finance.pricing.core.util.functions.Pol;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.util.ForwardRate;

/**
 * Fitted Ho and Lee model for the evolution of the short interest rate.
 * One factor model fitted to the initial forward rate curve. The drift of
 * the spot rate is
 * <pre><tt>d forwardRate(t) / dt + beta * (t - t0)</tt></pre>
 * and its volatility is the constant <tt>sqrt(beta)</tt>.
 */
public class FittedHoLee extends RationalSemimartingaleMarkovModel {

    /**
     * Square volatility of the spot rate process.
     */
    private double beta;

    /**
     * Sqare root of the square volatility of the spot rate process.
     */
    private double sqrBeta;

    /**
     * The forward rate curve.
     */
    private ForwardRate forwardRate;

    /**
     * Name of the model.
     */
    private String name;

    /**
     * Drift of the spot rate under the risk neutral measure.
     */    
    private IntervalRat eta;

    /**
     * Volatility of the spot rate dynamics.
     */
    private ConstF sqrBetaF;


   /**
    * Constructor.
    * @param name Name of the model.
    * @param forwardRate Initial forward rate curve.
    * @param sqrBeta Square root of the square volatility of the spot rate 
    *        process.
    * @exception syvodex.lib.finance.pricing.BondsException.
    */
  public FittedHoLee(
    String name, 
    ForwardRate forwardRate,
    double sqrBeta) throws BondsException {

	if (forwardRate == null) {
	
	    throw new InvalidParametersException(
			  "Parameter forwardRate cannot be null");
	}

	// The curve is copied so later changes to the caller's curve do not alter this model's drift.
	this.forwardRate = new ForwardRate(forwardRate);

   	this.sqrBeta = sqrBeta;
    	// beta is the square volatility, so it is always non-negative even when sqrBeta is
    	// negative; the diffusion coefficient keeps the sign of sqrBeta.
    	this.beta = sqrBeta * sqrBeta;
    	this.name = name;
	
	// First time derivative of the forward curve, a function of time only.
	IntervalRat dforw = 
		(IntervalRat) forwardRate.differentiate(1);
    	// Lifts the one-variable derivative to the two-variable space (r, t), placing it on
    	// variable index 1, the time slot, so it can be added to functions of (r, t).
    	IntervalRat dcdt =
                (IntervalRat) dforw.extension(2, new int[] {1});
        
	// Together with the monomial below this builds beta * (t - t0) as beta * t + (-beta * t0); for
	// beta = 0.0004 and t0 = 1 the constant part is -0.0004.
	ConstF constf = new ConstFImpl(-beta * forwardRate.t0, 2);
        Pol beta_tj = (Pol) (
          	new MonImpl(beta, new int[] {0, 1}).add(constf));

        // The drift does not depend on r, so the model is not mean reverting; it is fixed at
        // construction and only changes through getUpdatedModel.
        eta = (IntervalRat) dcdt.add(beta_tj);
	
	sqrBetaF = new ConstFImpl(this.sqrBeta, 2);
   }

    /**
     * Number of stochastic variables.
     * @return int.
     */
    public int getNVariables() { return 1; }


    /**
     * Numbers of factors for all the stochastic differentials.
     * @return int[].
     */
    public int[] getNFactors() { return new int[] { 1 }; }


    /**
     * Initial context (the context associated to the actual date).
     * @return Context.
     */
   public Context getInitialContext() throws NotDefinedException {
    
	// The starting spot rate is the forward rate at t0.
	return new GenericSpotRateContext(
			name, forwardRate.getValueAt(forwardRate.t0));
   }


    /**
     * Variance covariance matrix of the stochastic variables.
     * @return double[][].
     */
    public double[][] getCorrelationMatrix() { 
	
	double[][] res = new double[1][1];

	res[0][0] = 1.0;

	return res; 

    }


    /**
     * Tells which variable is the actual numeraire.
     * @return int.
     */
    public int getNumeraire() { return -1; }


    /**
     * Tells which variable represents the riskless asset in terms of which
     * all prices are expressed.
     * @return int.
     */
    public int getTraded() { return 0; }


    /**
     * Number of external (non diffusive) variables the model depends on.
     * @return int.
     */
    public int getExternal() { return 0; }
   

    /**
     * Returns the current value of the external variables the model depends.
     * @return double[].
     */
    public double[] getExternalVariables(Context context) {
	
        return new double[] { } ;
    }   


    /**
     * Returns the references (e.g. <tt>Strings</tt>) describing the 
     * external (non diffusive) variables the model depends on.
     * @return String[].
     */
    public String[] getExternalReferences(Context context) {
        return new String[] { } ; 
    }

    public int[] getCategoriesForExternalReferences() { 
        return new int[] {} ;
    }


    /**
     * Return one of the model coefficients under the filtration F(t) 
     * available at date <tt>t</tt>.
     * @param nProcess Index of the differential of the process the requested 
     * coefficient corresponds to.
     * @param nCoef Index of the requested coefficient in the differential
     * equation of the <tt>nProcess</tt>-th differential. Coefficients are 
     * ordered as in the exposition of the <tt>Ito's</tt> formula. 
     * @return IntervalRat.
     */
    public IntervalRat getCoef(
    int nProcess, 
    int nCoef) throws BondsException {

	if (nProcess != 0) {
	    throw new BondsException("RationalHoLee contains only 1 process; " +
				     "nProcess = " + nProcess + 
				     "; nCoef = " + nCoef);
	}

	// Coefficient 0 is the drift and coefficient 1 is the diffusion, in Ito order.
	if ((nCoef < 0) | (nCoef > 1)) {
	    throw new BondsException("RationalHoLee contains only 2 coefficients; " +
				     "nProcess = " + nProcess + 
				     "; nCoef = " + nCoef);
	}

	if (nCoef == 0) { return eta; }
	
	return sqrBetaF;

    }


    /**
     * Date update.
     * @param context Context The actual context. 
     * @param time double The updating date. 
     * @return StochasticDifferentialModel The updated stochastic differential model.
     */
    public StochasticDifferentialModel getUpdatedModel( 
		Context context,
		double time) throws BondsException {

	// The model is rebuilt on a forward curve moved to the new date, so t0 and the fitted drift
	// follow the update date; the context is not read.
	ForwardRate newForwardRate = forwardRate.translateRate(time);
	return new FittedHoLee(name, newForwardRate, sqrBeta);
    }
}
