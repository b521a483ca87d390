/*
 * Turns a two-argument volatility surface into deterministic processes, one per maturity on an
 * even grid between min and max. getProcess fixes the surface's second argument at the maturity of
 * the requested variable. The nested context holds the surface and one memory variable that starts
 * at t0, and getVolatility reads the surface at that memory value and a state time. Updating keeps
 * the surface and the grid and only moves t0 to the new time.
 */
package syvodex.lib.finance.pricing.models.volatility;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ForwardRateVolatilityContext;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.models.DeterministModel;
import syvodex.lib.finance.pricing.core.util.functions.ConstFImpl;
import syvodex.lib.finance.pricing.core.util.functions.MultidimF;
import syvodex.lib.finance.pricing.core.util.functions.MultidimKOrderDiffF;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.util.functions.KOrderDiff;
import syvodex.lib.finance.pricing.util.functions.Surface;

public class DeterministForwardRateVolatilityModel extends DeterministModel
{
  /**
   * Number of maturities on the grid; also the length of the context's variable array.
   */
  private int variables;
  private String name;
  /**
   * t0 is the context start time; min and max bound the maturity grid and deltaT is its step.
   */
  private double t0, min, max, deltaT;
  private Surface model;

  public DeterministForwardRateVolatilityModel(String name, Surface model, int nVariables,
                                               double min, double max, double t0)
                throws InvalidParametersException
  {
    // The surface is required because getProcess and the context both evaluate it.
    if(model == null) throw new InvalidParametersException("Parameter model cannot be null");
    this.model = model;
    this.variables = nVariables;
    this.min = min;
    this.max = max;
    this.name = name;
    this.t0 = t0;
    // Maturities are evenly spaced, e.g. min 1, max 5 and 5 variables give deltaT 1 and maturities
    // 1, 2, 3, 4, 5. With one variable deltaT is zero, so its maturity is min.
    deltaT = nVariables > 1 ? (max-min)/(nVariables-1) : 0;
  }

  public int getNVariables()
  {
    return variables;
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

  public KOrderDiff getProcess(int nVariable) throws BondsException
  {
    // Example: min 1 and deltaT 1 give variable 2 a maturity of 3. The index is not range-checked,
    // so an index above nVariables-1 yields a maturity past max.
    double maturity = min+nVariable*deltaT;
    MultidimF[] parameters = new MultidimF[2];
    ConstFImpl cons = new ConstFImpl(maturity, 2);
    // Slot 0 stays null and slot 1 holds the constant maturity, so only the surface's second
    // argument is replaced in the composition.
    parameters[0] = null;
    parameters[1] = cons;
    // Both casts assume comp returns a MultidimKOrderDiffF whose toFunction is a KOrderDiff;
    // otherwise a ClassCastException is thrown.
    return (KOrderDiff)((MultidimKOrderDiffF)model.comp(parameters)).toFunction();
  }

  /**
   * Forward-rate volatility context that reads volatilities from the model's surface, using its
   * single memory variable as the first surface argument.
   */
  private static class DeterministFwRateVolContext extends Context implements ForwardRateVolatilityContext
  {
    Surface volatilitySurface;
    private final DeterministForwardRateVolatilityModel model;

    public DeterministFwRateVolContext(DeterministForwardRateVolatilityModel model, String name,
                                       Surface volatilitySurface, double t0,
                                       int nVariables)
                                      throws InvalidParametersException
    {
      // The variable array holds nVariables zeros, and the memory array holds a single entry, t0.
      super(name, new double[nVariables], new double[]{t0});
      this.model = model;
      // The null check runs after the superclass has already been built, so a null surface fails
      // only at this point.
      if(volatilitySurface == null) throw new InvalidParametersException("Parameter volatilitySurface cannot be null");
      this.volatilitySurface = volatilitySurface;
    }

    /**
     * Copy constructor used by clone: superclass state comes from the source context, and the
     * surface reference is shared, not copied.
     */
    private DeterministFwRateVolContext(DeterministForwardRateVolatilityModel model, DeterministFwRateVolContext nextVolatilityContext)
    {
      super(nextVolatilityContext);
      this.model = model;
      this.volatilitySurface = nextVolatilityContext.volatilitySurface;
    }

    public double[] getUpdatedMemoryVariables(double newContextTime, double nextTime)
    {
      double[] newMemoryVariables = new double[1];
      // The new memory value is the sum of both times; for example, 2 and 0.5 give 2.5.
      newMemoryVariables[0] = newContextTime+nextTime;
      return newMemoryVariables;
    }

    public double getVolatility(double stateTime) throws NotDefinedException
    {
      try{
        // The first argument is the stored memory variable and the second is stateTime; a
        // BondsException from the surface is rethrown wrapped in a NotDefinedException.
        return volatilitySurface.getValueAt(getMemoryVariable(0), stateTime);}
      catch(BondsException e){throw new NotDefinedException(e);}
    }

    public int[] getTypes()
    {
      int[] types;
      // The context reports two types, and
      // getLocalIndexesForVariablesOnWhichContextFunctionsDepend answers for each of them.
      types = new int[2];
      types[0] = Context.VOID;
      types[1] = Context.FORWARD_RATE_VOLATILITY;
      return types;
    }

    public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int type)
                                                                    throws BondsException
    {
      // VOID depends on no variables, FORWARD_RATE_VOLATILITY depends on every variable index (3
      // variables give {0, 1, 2}), and any other type throws.
      if(type == Context.VOID)
      {
       return new int[0];
      }
      else if(type == Context.FORWARD_RATE_VOLATILITY)
      {
        int[] indexesForVariablesOnWhichContextFunctionsDepend = new int[getNVariables()];
        for(int j=0; j<=getNVariables()-1; j++)
        {
          indexesForVariablesOnWhichContextFunctionsDepend[j] = j;
        }
        return indexesForVariablesOnWhichContextFunctionsDepend;
      }
      else throw new BondsException("This context does not "+
                "support the type: "+Context.getTypeName(type));
    }

    public Object clone()
    {
      // Cloning goes through the copy constructor, so the clone keeps the same model and surface.
      return new DeterministFwRateVolContext(model, this);
    }
  }

  public Context getInitialContext() throws BondsException
  {
    // The initial context receives this model's surface, t0 and variable count.
    return new DeterministFwRateVolContext(this, name, model,
                                           t0, variables);
  }

  public StochasticDifferentialModel getUpdatedModel(Context newContext, double newTime)
                                              throws BondsException
  {
    // newContext is not read; only the start time changes.
    return new DeterministForwardRateVolatilityModel(name, model, variables,
                                                     min, max, newTime);
  }
}
