/*
 * Supplies the drift and diffusion coefficients of a one-factor lognormal spot rate model in which
 * a(t) pulls ln r back toward a level set by phi(t). These are returned as functions of the rate
 * and time for a semimartingale Markov framework. All three time functions must be non-null at
 * construction, because evaluateCoef calls them unchecked. The model has no external variables,
 * starts from a generic spot rate context, and getUpdatedModel rebuilds it from the current rate.
 */
package syvodex.lib.finance.pricing.models.rate;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.SpotRateContext;
import syvodex.lib.finance.pricing.core.contexts.GenericSpotRateContext;
import syvodex.lib.finance.pricing.core.models.SemimartingaleMarkovModel;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.util.functions.Function;

/**
 * Black-Karasinski model for the spot interest rate.
 */

public class BlackKarasinski extends SemimartingaleMarkovModel
{
    private Function phi;
    private Function a;
    private Function sigma;
    private double initialRate;
    private String name;
    
    /** Builds a Black & Karasinski model
     *@param n model name
     *@param f the phi(t) term
     *@param a the a(t) term
     *@param s the sigma(t) term
     *@param in the starting value
     *@throws InvalidParametersException
     */
    public BlackKarasinski(String n, Function f, Function a, Function s, double in) throws InvalidParametersException
    {
        // Rejecting nulls here is what lets evaluateCoef call phi, a and sigma without checks.
        if (f==null || a==null || s==null){
            throw new InvalidParametersException("One of the supplied functions is not initialized (value == null)");
        }
        phi=f;
        this.a=a;
        sigma=s;
        initialRate=in;
        name=n;
    }
        
    public int[] getNFactors()
    {
        int[] f = new int[1];
        f[0] = 1;
        return f;
    }
    
    public int getNVariables()
    {
        return 1;
    }
    
    public int getNumeraire()
    {
        return -1;
    }
    
    public int getTraded()
    {
        return 0;
    }
    
    public int getExternal()
    {
        return 0;
    }
    public double[] getExternalVariables(Context c)
    {
        double[] values = new double[0];
        return values;
    }
    
    public String[] getExternalReferences(Context c)
    {
        return new String[0];
    }
    
    public int[] getCategoriesForExternalReferences(){
       return new int[0];
    }
    
    public Context getInitialContext()
    {
        return new GenericSpotRateContext(name, initialRate);
    }
    
    public double[][] getCorrelationMatrix()
    {
        double[][] m = new double[1][1];
        m[0][0] = 1.0;
        return m;
    }
    
    public double evaluateCoef(int nProcess, int nCoef, double[] varValues) throws BondsException
    {
        // Only process 0 is valid, with coefficient 0 (drift) or 1 (diffusion); any other index
        // throws.
        if (nProcess != 0) throw new BondsException(new StringBuffer().append("BlackKarasinski contains only 1 process; nProcess = ").append(nProcess).append("; nCoef = ").append(nCoef).toString());
        if (nCoef < 0 || nCoef > 1) throw new BondsException(new StringBuffer().append("BlackKarasinski contains only 2 coefficients; nProcess = ").append(nProcess).append("; nCoef = ").append(nCoef).toString());
        
        if (nCoef == 0){ //the time coefficient
            // varValues[0] is the rate r and varValues[1] the time t. Drift = r*(phi(t) - a(t)*ln
            // r + 0.5*sigma(t)^2). With r 0.05, phi 0.1, a 0.1 and sigma 0.2: ln 0.05 is about
            // -2.996, so the bracket is 0.1 + 0.2996 + 0.02 = 0.4196, and the drift is about
            // 0.021. A non-positive r makes Math.log return NaN or -Infinity.
            double aux=sigma.getValueAt(varValues[1]);
            return varValues[0]*(phi.getValueAt(varValues[1])-a.getValueAt(varValues[1])*Math.log(varValues[0])+
            0.5*aux*aux);
        }
        
        // Diffusion r*sigma(t): 0.05*0.2 = 0.01 in the example above.
        return varValues[0]*sigma.getValueAt(varValues[1]);
    }
   
    public StochasticDifferentialModel getUpdatedModel(Context ctx, double t) throws BondsException
    {
        SpotRateContext c=(SpotRateContext) ctx;
        // The cast requires a spot rate context; t is not used, and the three functions are passed
        // on as the same objects.
        return new BlackKarasinski(name, phi, a, sigma, c.getSpotRate());
    }
}
