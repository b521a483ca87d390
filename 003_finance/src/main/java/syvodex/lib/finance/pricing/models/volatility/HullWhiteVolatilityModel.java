/*
 * Describes a one-variable, one-factor variance process through two rational coefficients. The dt
 * coefficient adds a constant adjustmentSpeed*averageLongTermVariance to the monomial
 * -adjustmentSpeed with exponent vector {1,0}, and the dW coefficient is c on that same exponent
 * vector. Contexts carry a volatility, not a variance, so the model converts: its initial context
 * holds the square root of initialVariance, and getUpdatedModel squares the volatility it reads
 * back. The model has no numeraire, traded or external variables, and its correlation matrix is
 * the 1x1 matrix of 1.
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

public class HullWhiteVolatilityModel extends RationalSemimartingaleMarkovModel
{
  private Pol dt;
  private Mon dt_var0, dt_var1, dW;
  public double averageLongTermVariance, c;
  private double adjustmentSpeed, initialVariance;
  private String name;

  public HullWhiteVolatilityModel(String name, double adjustmentSpeed,
                      double averageLongTermVariance, double c, double initialVariance)
                                                            throws BondsException
  {
    this.name = name;
    this.adjustmentSpeed = adjustmentSpeed;
    this.averageLongTermVariance = averageLongTermVariance;
    this.c = c;
    this.initialVariance = initialVariance;
    // Constant part of the drift, with all exponents zero; for example, speed 2 and long-term
    // variance 0.04 give 0.08.
    dt_var0 = new MonImpl(adjustmentSpeed*averageLongTermVariance, new int[]{0,0});
    // Linear part of the drift; added to the constant part it forms adjustmentSpeed times
    // (averageLongTermVariance minus the {1,0} term).
    dt_var1 = new MonImpl(-adjustmentSpeed, new int[]{1,0});
    // The diffusion uses the same exponent vector as the linear drift part, scaled by c.
    dW = new MonImpl(c, new int[]{1,0});
    // The sum is cast to Pol, so add must return a Pol here or a ClassCastException is thrown.
    dt = (Pol)(dt_var0.add(dt_var1));
  }

  public int getNVariables()
  {
    return 1;
  }

  public int[] getNFactors()
  {
    int[] nFactors = new int[1];
    nFactors[0] = 1;
    return nFactors;
  }

  public Context getInitialContext()
  {
    // Example: an initial variance of 0.04 gives a context volatility of 0.2; a negative variance
    // gives NaN.
    return new GenericVolatilityContext(name, Math.sqrt(initialVariance));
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
    // The process index is checked before the coefficient index, so (2, 3) reports the process
    // error.
    if(nProcess != 0)
    {
      throw new BondsException(
                    "HullWhiteVolatilityModel contains only 1 process; nProcess = "+
                   nProcess+"; nCoef = "+nCoef);
    }
    else if(nCoef < 0 || nCoef > 1)
    {
      throw new BondsException(
                    "HullWhiteVolatilityModel contains only 2 coefficients; nProcess = "+
                   nProcess+"; nCoef = "+nCoef);
    }
    else
    {
      // Index 0 gives the combined drift polynomial and index 1 the dW monomial, the same objects
      // on every call.
      if(nCoef == 0) return dt;
      else return dW;
    }
  }

  public StochasticDifferentialModel getUpdatedModel(Context updatedContext,
                                                     double updatedTime) throws BondsException
  {
    // The cast throws ClassCastException for contexts that are not VolatilityContext.
    VolatilityContext nextVolatilityContext = (VolatilityContext)updatedContext;
    // Squaring undoes the square root taken in getInitialContext: volatility 0.2 becomes variance
    // 0.04, and the sign of a negative volatility is lost.
    double newInitialVariance = nextVolatilityContext.getVolatility()*
                                               nextVolatilityContext.getVolatility();
    // Only the starting variance changes; adjustmentSpeed, averageLongTermVariance and c carry
    // over, and the coefficients are rebuilt from them.
    return new HullWhiteVolatilityModel(name, adjustmentSpeed, averageLongTermVariance,
                                                   c, newInitialVariance);
  }
}
