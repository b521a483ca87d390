/*
 * Describes a one-variable, one-factor volatility process through two rational coefficients.
 * Coefficient 0, the dt term, is a monomial with coefficient -gamma and exponent vector {1,0}, and
 * coefficient 1, the dW term, has coefficient delta and exponent vector {0,1}. The model has no
 * numeraire, traded or external variables, and its correlation matrix is the 1x1 matrix of 1. The
 * initial context starts at initialVolatility, and getUpdatedModel reads the volatility back from
 * the updated context to build the next model with the same gamma and delta.
 */
package syvodex.lib.finance.pricing.models.volatility;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.VolatilityContext;
import syvodex.lib.finance.pricing.core.contexts.GenericVolatilityContext;
import syvodex.lib.finance.pricing.core.models.RationalSemimartingaleMarkovModel;
import syvodex.lib.finance.pricing.core.util.functions.IntervalRat;
import syvodex.lib.finance.pricing.core.util.functions.Mon;
import syvodex.lib.finance.pricing.core.util.functions.MonImpl;
import syvodex.lib.finance.pricing.core.util.functions.Pol;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

public class HostonVolatilityModel extends RationalSemimartingaleMarkovModel
{
  private Pol dt;
  private Mon dt_var0, dt_var1, dW;
  public double delta;
  private double gamma, initialVolatility;
  private String name;


  public HostonVolatilityModel(String name, double gamma, double delta,
                                                   double initialVolatility)
                                                            throws BondsException
  {
    this.name = name;
    this.gamma = gamma;
    this.delta = delta;
    this.initialVolatility = initialVolatility;
    // The dt term is a single monomial stored in the Pol field, which compiles only because
    // MonImpl is a Pol.
    dt = new MonImpl(-gamma, new int[]{1,0});
    // The dW term uses exponent vector {0,1}, unlike the dt term's {1,0}.
    dW = new MonImpl(delta, new int[]{0,1});
  }

  public int getNVariables()
  {
    return 1;
  }

  /**
   * One entry per variable, each driven by one factor.
   */
  public int[] getNFactors()
  {
    int[] nFactors = new int[1];
    nFactors[0] = 1;
    return nFactors;
  }

  public Context getInitialContext()
  {
    return new GenericVolatilityContext(name, initialVolatility);
  }

  public double[][] getCorrelationMatrix()
  {
    // With a single factor, its correlation with itself is 1.
    double[][] correlationMatrix = new double[1][1];
    correlationMatrix[0][0] = 1;
    return correlationMatrix;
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

  public String[] getExternalReferences(Context context)
  {
    return new String[0];
  }

  public int[] getCategoriesForExternalReferences()
  {
    return new int[0];
  }

  public IntervalRat getCoef(int nProcess, int nCoef) throws BondsException
  {
    // The process index is checked first, so a call such as (1, 5) reports the process error, not
    // the coefficient error.
    if(nProcess != 0)
    {
      throw new BondsException(
                    "HostonVolatilityModel contains only 1 process; nProcess = "+
                   nProcess+"; nCoef = "+nCoef);
    }
    else if(nCoef < 0 || nCoef > 1)
    {
      throw new BondsException(
                    "HostonVolatilityModel contains only 2 coefficients; nProcess = "+
                   nProcess+"; nCoef = "+nCoef);
    }
    else
    {
      // Index 0 gives the dt term and index 1 the dW term; the same objects are returned on every
      // call.
      if(nCoef == 0) return dt;
      else return dW;
    }
  }

  public StochasticDifferentialModel getUpdatedModel(Context updatedContext,
                                                     double updatedTime) throws BondsException
  {
    // The cast throws ClassCastException for contexts that are not VolatilityContext; the
    // volatility read here becomes the next model's initial volatility.
    VolatilityContext nextVolatilityContext = (VolatilityContext)updatedContext;
    return new HostonVolatilityModel(name, gamma, delta,
                                         nextVolatilityContext.getVolatility());
  }
}
