/*
 * Gives a two-factor short and long rate model whose drift and diffusion coefficients are
 * polynomials in the spot rate r, the long rate l and time. The constructor builds the four
 * polynomials once, and getCoef returns the cached objects by process and coefficient index. A
 * private context class stores r at index 0 and l at index 1 and tells the framework which index
 * each context type reads. getUpdatedModel rebuilds the whole model from such a context's current
 * rates.
 */
package syvodex.lib.finance.pricing.models.rate;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.core.contexts.LongRateContextRW;
import syvodex.lib.finance.pricing.core.contexts.SpotRateContextRW;
import syvodex.lib.finance.pricing.core.models.RationalSemimartingaleMarkovModel;
import syvodex.lib.finance.pricing.core.util.functions.ConstFImpl;
import syvodex.lib.finance.pricing.core.util.functions.IntervalRat;
import syvodex.lib.finance.pricing.core.util.functions.Mon;
import syvodex.lib.finance.pricing.core.util.functions.MonImpl;
import syvodex.lib.finance.pricing.core.util.functions.Pol;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/** This model for the spot interest rate r and the long interest rate l assumes the following stochastic
 * differential equations:{[
 * \begin{cases}
 * dr_t = (a1 + b1*(l_t - r_t)) dt + \sigma_1 r_t dW_t\\
 * dl_t = l_t (a2 - b2*r_t + c2*l_t) dt + \sigma_2 l_t dW'_t\\
 * W dW' = 0
 * \end{cases}
 * \]}
 */
public class BrennanSchwartz extends RationalSemimartingaleMarkovModel
{
    private double a1;
    private double b1;
    private double sigma1;
    private double a2;
    private double b2;
    private double c2;
    private double sigma2;
    private double initialShortRate;
    private double initialLongRate;
    private String name;

    //caches the polynomials that describe the drift (dt) and diffusion (dW) coefficients of each process
    private Pol dt0;
    private Mon dW0;
    private Pol dt1;
    private Mon dW1;
    
    /**
     * Holds both rates in one context so dependent models can read either one: SCALAR and
     * SPOT_RATE map to index 0, LONG_RATE to index 1.
     */
    private static class BrennanSchwartzContext extends Context implements SpotRateContextRW, LongRateContextRW
    {
        private final BrennanSchwartz owner;
        BrennanSchwartzContext(BrennanSchwartz owner_, String name, double spotRate, double longRate) throws InvalidParametersException
        {
            // The variables are {spotRate, longRate}; the second array passed is empty.
            super(name, new double[]{spotRate, longRate}, new double[0]);
            owner = owner_;
        }
        
        private BrennanSchwartzContext(BrennanSchwartz owner_, BrennanSchwartzContext other)
        {
            // Copy path used by clone; the copy keeps whatever owner is passed in.
            super(other);
            owner = owner_;
        }
        
        public double getValue() { return getVariable(0); }
        public double getSpotRate() { return getValue(); }
        public double getLongRate() { return getVariable(1); }
        public void setValue(final double value)
        {
            setVariable(0, value);
        }
        public int getValueIndex() { return 0; }
        public void setSpotRate(final double value) { setValue(value); }
        public int getSpotRateIndex() { return getValueIndex(); }
        public void setLongRate(final double value)
        {
            setVariable(1, value);
        }
        public int getLongRateIndex() { return 1; }
        
        public int[] getTypes()
        {
            // These four types are the ones
            // getLocalIndexesForVariablesOnWhichContextFunctionsDepend can resolve.
            return new int[] { Context.VOID, Context.SCALAR, Context.SPOT_RATE, Context.LONG_RATE };
        }
        
        public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int type) throws BondsException
        {
            switch (type)
            {
                case Context.VOID:
                    return new int[0];
                case Context.SCALAR:
                case Context.SPOT_RATE:
                    return new int[] { 0 };
                case Context.LONG_RATE:
                    return new int[] { 1 };
            }
            // Any type not listed in getTypes ends here and throws with the type's name.
            throw new BondsException("This context does not support the type: " + Context.getTypeName(type));
        }
        
        public Object clone()
        {
            return new BrennanSchwartzContext(owner, this);
        }
    }

  /**
   * @param name model name
   */
    public BrennanSchwartz(String name, double a1, double b1, double sigma1, double a2, double b2,
            double c2, double sigma2, double initialShortRate, double initialLongRate) throws BondsException
    {
        this.a1 = a1;
        this.b1 = b1;
        this.sigma1 = sigma1;
        this.a2 = a2;
        this.b2 = b2;
        this.c2 = c2;
        this.sigma2 = sigma2;
        this.initialShortRate = initialShortRate;
        this.initialLongRate = initialLongRate;
        this.name = name;

        //build the dt and dW components; exponents are listed per variable (spot rate, long rate, time)
        ConstFImpl dt0_tt = new ConstFImpl(a1, 3);
        // dt0 = a1 + b1*l - b1*r, with exponents ordered (r, l, t). For example, a1 0.01, b1 0.5,
        // r 0.03 and l 0.05 give 0.01 + 0.5*0.02 = 0.02.
        Pol dt0_t = (Pol)new MonImpl(-b1, new int[]{1,0,0}).add(new MonImpl(b1, new int[]{0,1,0}));
        dt0 = (Pol)dt0_t.add(dt0_tt);
        // dW0 = sigma1*r.
        dW0 = new MonImpl(sigma1, new int[]{1,0,0});
            
        Mon dt1_t = new MonImpl(a2, new int[]{0,1,0});
        // Exponent {1,1,0} is the r*l cross term, so dt1 = a2*l - b2*r*l + c2*l^2. For example, a2
        // 0.1, b2 1, c2 0.5, r 0.03 and l 0.05 give 0.005 - 0.0015 + 0.00125 = 0.00475.
        MonImpl dt1_r = new MonImpl(-b2, new int[]{1,1,0});
        MonImpl dt1_l = new MonImpl(c2, new int[]{0,2,0});
        dt1 = (Pol)dt1_t.add(dt1_r);
        dt1 = (Pol)dt1.add(dt1_l);
        // dW1 = sigma2*l.
        dW1 = new MonImpl(sigma2, new int[]{0,1,0});
    }
    
    public int[] getNFactors()
    {
        // One factor per process; with the identity from getCorrelationMatrix the two factors are
        // independent.
        return new int[] { 1, 1 };
    }
    
    public int getNVariables()
    {
        return 2;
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
    
    public double[] getExternalVariables(Context context)
    {
        return new double[0];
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
        BrennanSchwartzContext out;
        try
        {
            // If construction fails, a warning goes to standard output, the stack trace is
            // printed, and null is returned, so callers must handle a null context.
            out = new BrennanSchwartzContext(this, name, initialShortRate, initialLongRate);
        }
        catch (InvalidParametersException e)
        {
            System.out.println("Warning: exception caught in BrennanSchwartzContext constructor; stack is:"); e.printStackTrace();
            return null;
        }
        return out;
    }
    
    public double[][] getCorrelationMatrix()
    {
        double[][] m = new double[2][2];
        m[0][0] = 1;
        m[0][1] = 0;
        m[1][0] = 0;
        m[1][1] = 1;
        return m;
    }
    
    public IntervalRat getCoef(int nProcess, int nCoef) throws BondsException
    {
        // Processes 0 (r) and 1 (l) and coefficients 0 (drift) and 1 (diffusion) are the only
        // valid indexes; anything else throws.
        if (nProcess < 0 || nProcess > 1) throw new BondsException(new StringBuffer().append("BrennanSchwartz contains only 2 processes; nProcess = ").append(nProcess).append("; nCoef = ").append(nCoef).toString());
        if (nCoef < 0 || nCoef > 1) throw new BondsException(new StringBuffer().append("BrennanSchwartz contains only 2 coefficients; nProcess = ").append(nProcess).append("; nCoef = ").append(nCoef).toString());
        
        if (nProcess == 0) //the r process
        {
            if (nCoef == 0)
            {
                // The same cached objects are returned on every call.
                return dt0;
            }
                else
            {
                return dW0;
            }
        }
        else
        {
            if (nCoef == 0)
            {
                return dt1;
            }
                else
            {
                return dW1;
            }
        }
    }
    
    public StochasticDifferentialModel getUpdatedModel(Context ctx, double t) throws BondsException
    {
        // Only this model's own context class is accepted by the cast. Both current rates become
        // the new initial rates, and the polynomials are rebuilt; t is not used.
        BrennanSchwartzContext c=(BrennanSchwartzContext) ctx;
        return new BrennanSchwartz(name, a1, b1, sigma1, a2, b2, c2, sigma2, c.getSpotRate(), c.getLongRate());
    }
}
