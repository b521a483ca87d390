package syvodex.lib.finance.pricing.models.rate;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.SpotRateContext;
import syvodex.lib.finance.pricing.core.contexts.GenericSpotRateContext;
import syvodex.lib.finance.pricing.core.models.RationalSemimartingaleMarkovModel;
import syvodex.lib.finance.pricing.core.util.functions.IntervalRat;
import syvodex.lib.finance.pricing.core.util.functions.Mon;
import syvodex.lib.finance.pricing.core.util.functions.MonImpl;
import syvodex.lib.finance.pricing.core.util.functions.Pol;
import syvodex.lib.finance.pricing.core.util.functions.Rational;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/** This model for the spot interest rate asserts the following stochastic
 * differential equation:
 * $$dr_t = (\eta - \gamma r_t)dt + \sigma \sqrt{r_t} dW_t$$
 * with $\eta = \theta \gamma$.
 */
public class CoxIngersollRoss extends RationalSemimartingaleMarkovModel
{
    private double eta; //theta * gamma
    private double gamma;
    private double sigma;
    private double initialRate;
    private String name;

    //caches the polynomials that describe the drift (dt) and diffusion (dW) coefficients
    private Pol dt;
    private Mon dW;

    /**
    *@param n model name
    *@param th theta, the mean reversion level
    *@param ga gamma, the mean reversion speed
    *@param s sigma, the volatility
    *@param in the starting value
    *@throws BondsException
    */
    public CoxIngersollRoss(String n, double th, double ga, double s, double in) throws BondsException
    {
      // Only eta = theta*gamma is stored, and theta is recovered as eta/gamma when the model is
      // updated.
      this.eta = th * ga;
      this.gamma = ga;
      name=n;
      sigma = s;
      initialRate=in;

      //build the dt and dW components; exponents are listed per variable (r, t)
      dt = (Pol)new MonImpl(eta, new int[]{0,0}).add(new MonImpl((-gamma), new int[]{1,0}));
      // The exponent 1/2 on r makes the diffusion sigma*sqrt(r), so the rate must stay
      // non-negative. For example sigma=0.1 and r=0.04 give 0.02.
      dW = new MonImpl(sigma, new Rational[]{ new Rational(1,2), new Rational(0) });
    }
    
    public int getNVariables()
    {
        return 1;
    }
        
    public int[] getNFactors()
    {
        int[] f=new int[1];
        f[0]=1;
        return f;
    }
    
    public Context getInitialContext()
    {
        return new GenericSpotRateContext(name, initialRate);
    }
    
    public double[][] getCorrelationMatrix()
    {
        double[][] m=new double[1][1];
        m[0][0]=1;
        return m;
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
    
    public IntervalRat getCoef(int nProcess, int nCoef) throws BondsException
    {
        if (nProcess != 0) throw new BondsException(new StringBuffer().append("CoxIngersollRoss contains only 1 process; nProcess = ").append(nProcess).append("; nCoef = ").append(nCoef).toString());
        if (nCoef < 0 || nCoef > 1) throw new BondsException(new StringBuffer().append("CoxIngersollRoss contains only 2 coefficients; nProcess = ").append(nProcess).append("; nCoef = ").append(nCoef).toString());
        
        if (nCoef == 0) //the time coefficient
        {
            return dt;
        }
            else
        {
            return dW;
        }
    }

    public StochasticDifferentialModel getUpdatedModel(Context ctx, double t) throws BondsException
    {
        SpotRateContext c=(SpotRateContext) ctx;
        // Theta is rebuilt from eta/gamma; when gamma is 0, eta is 0 too, so any theta gives
        // the same drift and 0 is used.
        return new CoxIngersollRoss(name, gamma == 0 ? 0 : eta/gamma, gamma, sigma, c.getSpotRate());
    }
}
