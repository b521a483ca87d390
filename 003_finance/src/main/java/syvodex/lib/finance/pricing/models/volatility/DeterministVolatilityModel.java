/*
 * Wraps a caller-supplied deterministic function as a one-variable volatility process with no
 * numeraire, traded or external variables. getProcess hands back that same function for any index,
 * and the initial context holds the function's value at t0. getUpdatedModel keeps the name and the
 * function and only moves t0 to the new time, so the next initial context evaluates the function
 * there.
 */
package syvodex.lib.finance.pricing.models.volatility;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.VolatilityContext;
import syvodex.lib.finance.pricing.core.contexts.GenericVolatilityContext;
import syvodex.lib.finance.pricing.core.models.DeterministModel;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.util.functions.KOrderDiff;

public class DeterministVolatilityModel extends DeterministModel
{
  /**
   * Being transient, f is skipped by Java serialization and is null in a deserialized instance.
   */
  private transient KOrderDiff f;
  private String name;
  private double t0;

  public DeterministVolatilityModel(String name, KOrderDiff f, double t0)
                                                     throws InvalidParametersException
  {
    this.name = name;
    // name is already set when this check throws, but the object is never returned to the caller.
    if(f == null) throw new InvalidParametersException("Parameter priceFunction cannot be null");
    this.f = f;
    this.t0 = t0;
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

  public double[] getExternalVariables(Context context)
    {return new double[0];}

  public String[] getExternalReferences(Context context)
    {return new String[0];}

  public int[] getCategoriesForExternalReferences()
    {return new int[0];}

  public KOrderDiff getProcess(int nVariable)
  {
    // The same function object serves every index, since only one variable exists.
    return f;
  }

  public Context getInitialContext() throws BondsException
  {
    // Example: if f gives 0.2 at t0, the context starts at 0.2; an evaluation error propagates as
    // BondsException.
    return new GenericVolatilityContext(name, f.getValueAt(t0));
  }

  public StochasticDifferentialModel getUpdatedModel(Context updatedContext,
                                                     double updatedTime)
                                                       throws BondsException
  {
    // The cast throws ClassCastException if the context is not a VolatilityContext.
    VolatilityContext volatilityContext = (VolatilityContext)updatedContext;
    return new DeterministVolatilityModel(name, f, updatedTime);
  }
}
