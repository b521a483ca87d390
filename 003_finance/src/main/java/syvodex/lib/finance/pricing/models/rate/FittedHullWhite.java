/*
 * Models the short interest rate as a one-factor mean-reverting diffusion fitted to an initial
 * forward rate curve, with reversion speed gamma and constant volatility sigma. The constructor
 * stores a ForwardRate built from the given curve along with the parameters, and evaluateCoef
 * turns a state of rate and time into the drift or the diffusion coefficient. getUpdatedModel
 * moves the model to a new date by rebuilding it on the translated curve.
 */
package syvodex.lib.finance.pricing.models.rate;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.contexts.GenericSpotRateContext;
import syvodex.lib.finance.pricing.core.models.SemimartingaleMarkovModel;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.util.ForwardRate;

/**
 * Fitted Hull and White model for the evolution of the short interest rate.
 */
public class FittedHullWhite extends SemimartingaleMarkovModel {

private double gamma;

private double sigma;

private ForwardRate forwardRate;

private String name;

	/**
	 * Square of sigma.
	 */
private double beta;

	/**
	 * sigma^2 / (2 gamma).
	 */
private double beta2gamma;


    /**
     * Constructor.
     */
    public FittedHullWhite(
	String name, 
	ForwardRate forwardRate,
	double gamma, double sigma) throws BondsException {

	if (forwardRate == null) {
	
	    throw new InvalidParametersException(
			  "Parameter forwardRate cannot be null");
	}

	this.forwardRate = new ForwardRate(forwardRate);

	this.gamma = gamma;

	this.sigma = sigma;	

	this.beta = sigma * sigma;
	this.beta2gamma = sigma * sigma / (2.0 * this.gamma);	
	this.name = name;
    }


    public int[] getNFactors() { return new int[] { 1 }; }


    public int getNVariables() { return 1; }


    public int getNumeraire() { return -1; }


    public int getTraded() { return 0; }


    public int getExternal() { return 0; }


    public double[] getExternalVariables(Context context) {
	return new double[0];
    }


    public String[] getExternalReferences(Context context) { 
        return new String[0] ; 
    } 
    

    public int[] getCategoriesForExternalReferences() { 
        return new int[0] ;
    }


    public Context getInitialContext() throws NotDefinedException {

	// The starting spot rate is the forward rate at the curve's origin t0.
	return new GenericSpotRateContext(
			     name, forwardRate.getValueAt(forwardRate.t0));
    }
    

    /**
     * With one variable, the correlation matrix is the 1x1 identity.
     */
    public double[][] getCorrelationMatrix() { 
	double[][] res = new double[1][1];

	res[0][0] = 1.0;

	return res; 

    }

 
    public double evaluateCoef(
        int nProcess, int nCoef, double[] x) throws BondsException {
	
	if (nProcess != 0)
	    throw new BondsException("RationalHoLee contains only 1 process; " +
				     "nProcess = " + nProcess + 
				     "; nCoef = " + nCoef);

	// Index 0 is the drift and index 1 is the diffusion coefficient.
	if ((nCoef < 0) | (nCoef > 1)) {
	    throw new BondsException("RationalHoLee contains only 2 coefficients; " +
				     "nProcess = " + nProcess + 
				     "; nCoef = " + nCoef);
	}

	/*
	 * x[0] = r(t); x[1] = t.
	 */

	if (nCoef == 0) {
	    // Drift is f'(t) + gamma*f(t) + sigma^2/(2*gamma)*(1 - exp(-2*gamma*(t - t0))) - gamma*r.
	    // At t = t0 the exponential term vanishes: with gamma 0.1, f = 0.05, f' = 0 and r = 0.04,
	    // the drift is 0.1*(0.05 - 0.04) = 0.001.
	    return (forwardRate.getKOrderDerivative(1, x[1]) +

		    gamma * forwardRate.getValueAt(x[1]) +

		    beta / (2.0 * gamma) * 
		    (1.0 - Math.exp(-2.0 * gamma * (x[1] - forwardRate.t0))) -

		    gamma * x[0]);
	}

	// The diffusion coefficient is sigma for every state.
	return sigma;
    }


    public StochasticDifferentialModel getUpdatedModel(Context context, 
						       double time)
    throws BondsException {

	// The context is not used; only the curve moves to the new date, and gamma and sigma carry
	// over unchanged.
	ForwardRate newForwardRate = forwardRate.translateRate(time);
	return new FittedHullWhite(name, newForwardRate, gamma, sigma);
    }
}
