/*
 * Models a volatility that never changes: one variable and no numeraire, traded or external
 * variables. Its process is a constant function of the stored value, and its initial context
 * carries the same name and value. Updating ignores both the context and the time and returns a
 * fresh model with identical parameters, so the value stays fixed from step to step.
 */
package syvodex.lib.finance.pricing.models.volatility;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.contexts.GenericVolatilityContext;
import syvodex.lib.finance.pricing.core.models.DeterministModel;
import syvodex.lib.finance.pricing.core.util.functions.ConstantFunction;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.util.functions.KOrderDiff;

public class ConstantVolatilityModel extends DeterministModel{
  private String name;
  private double value;

  public ConstantVolatilityModel(String name, double value)
  {
    this.name = name;
    this.value = value;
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

  /**
   * Every index gets the same constant function; nVariable is not checked because only one
   * variable exists.
   */
  public KOrderDiff getProcess(int nVariable) throws BondsException
  {
    return new ConstantFunction(value);
  }

  public Context getInitialContext()
  {
    return new GenericVolatilityContext(name, value);
  }

  public StochasticDifferentialModel getUpdatedModel(Context updatedContext, double updatedTime)
    throws NotDefinedException
  {
    return new ConstantVolatilityModel(name, value);
  }
}
