/*
 * Supplies the drift and diffusion coefficients of a one-factor lognormal spot rate model, as
 * functions of the rate and time, for a semimartingale Markov framework to integrate. evaluateCoef
 * does the work, combining phi, sigma and sigma's first derivative at the current time. The model
 * has no external variables and starts from a generic spot rate context. getUpdatedModel rebuilds
 * it from the current rate with the same function objects.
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
import syvodex.lib.finance.pricing.util.functions.KOrderDiff;

/** Black-Derman-Toy model for the spot interest rate.
 */
public class BlackDermanToy extends SemimartingaleMarkovModel
{
    private Function phi;
    /**
     * Needs to be a KOrderDiff because the drift uses its first derivative.
     */
    private KOrderDiff sigma;
    private double initialRate;
    private String name;
    
    /** Builds a Black-Derman-Toy model
     *@param n model name
     *@param f the phi(t) term
     *@param s the sigma(t) term
     *@param in the starting value
     *@throws InvalidParametersException
     */
    public BlackDermanToy(String n, Function f, KOrderDiff s, double in) throws InvalidParametersException
    {
        // Only phi is checked for null; sigma is stored as given, and evaluateCoef calls it for
        // both coefficients.
        if (f==null){
            throw new InvalidParametersException("Parameter phi cannot be null");
        }
        phi=f;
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
        if (nProcess != 0) throw new BondsException(new StringBuffer().append("BlackDermanToy contains only 1 process; nProcess = ").append(nProcess).append("; nCoef = ").append(nCoef).toString());
        if (nCoef < 0 || nCoef > 1) throw new BondsException(new StringBuffer().append("BlackDermanToy contains only 2 coefficients; nProcess = ").append(nProcess).append("; nCoef = ").append(nCoef).toString());
        
        if (nCoef == 0){ //the time coefficient
            // varValues[0] is the rate r and varValues[1] the time t. Drift = r*(phi(t) -
            // sigma'(t)/sigma(t)*ln r + 0.5*sigma(t)^2). For example, r 0.05, phi 0.1, sigma 0.2
            // and sigma' 0 give 0.05*(0.1+0.02) = 0.006. A non-positive r makes Math.log return
            // NaN or -Infinity, and a zero sigma(t) divides by zero.
            double aux=sigma.getValueAt(varValues[1]);
            return varValues[0]*(phi.getValueAt(varValues[1])-sigma.getKOrderDerivative(1,varValues[1])/aux*Math.log(varValues[0])+
            0.5*aux*aux);
        }
        
        // Diffusion r*sigma(t): 0.05*0.2 = 0.01 in the example above.
        return varValues[0]*sigma.getValueAt(varValues[1]);
    }
   
    public StochasticDifferentialModel getUpdatedModel(Context ctx, double t) throws BondsException
    {
        SpotRateContext c=(SpotRateContext) ctx;
        // The cast requires a spot rate context; t is not used, and phi and sigma are passed on as
        // the same objects.
        return new BlackDermanToy(name, phi, sigma, c.getSpotRate());
    }
}
