/*
 * Models fixed-income contracts and their market state for pricing. Each Context is a node in a
 * ContextGraph and reaches its values through offsets, baseIndex and memoryBaseIndex, into the
 * graph's variable and memory arrays. Contexts link to other nodes by graph index, and lookups
 * follow those links back through the graph. CouponBond turns bond terms into dated amounts, and
 * CouponBondOption wraps such a bond as the underlying of an option. Contracts prices cashflows
 * and reads underlying values either from a graph or from a pricer. CorrelatedNormalDistribution
 * mixes independent draws from another generator through a matrix.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.Vector;

public class BlackScholes implements Serializable
{
  /**
   * Groups the private nested types; everything below is reachable only inside BlackScholes.
   */
  private static class BlackScholesImplementation
  implements Serializable
  {
    /**
     * Contract seen by pricers: getAccumulatedCashflow yields the cash exchanges between t1 and t2
     * for a given graph, path and model, and needsUpdatedModel reports whether the model has to be
     * refreshed before pricing.
     */
    private interface GeneralContract extends Serializable
    {
      public double getExpiry();

      CashExchange[] getAccumulatedCashflow(double t1, double t2, ContextGraph contextGraph, Path path, StochasticDifferentialModel model) throws EvaluationException;
      public boolean needsUpdatedModel();
    }

    /**
     * Base for contracts whose payoffs depend only on the payoff index; the market-aware getPayoff
     * overload is routed to the index-only one.
     */
    private abstract static class DeterministContractCommon extends RegularPayoffContractCommon implements DeterministContract
    {
      private DeterministContractCommon()
      {
        super();
      }

      public abstract double getPayoff(int i) throws EvaluationException;

      /**
       * Ignores contextGraph and model and returns getPayoff(i), so a deterministic contract pays
       * the same amount in every market state.
       */
      public double getPayoff(int i, ContextGraph contextGraph, StochasticDifferentialModel model) throws EvaluationException
      {
        return getPayoff(i);
      }
    }

    /**
     * One payment: amount is paid at time moment, on the same time scale that YTM2price discounts
     * over.
     */
    private static class CashExchange
    {
      public double amount;
      public double moment;

      public CashExchange(double amount,double moment)
      {
        this.amount = amount;
        this.moment = moment;
      }
    }

    private static class ContextNotFoundException extends EvaluationException
    {
      ContextNotFoundException(){}

      ContextNotFoundException(String message)
      {
        super(message);
      }

      ContextNotFoundException(Throwable cause)
      {
        super(cause);
      }

      ContextNotFoundException(String message, Throwable cause)
      {
        super(message, cause);
      }
    }

    /**
     * Unchecked, so it can escape constructors such as Context's, which declare no exceptions.
     */
    private static class BondsRuntimeException extends RuntimeException
    {
      BondsRuntimeException(){}

      BondsRuntimeException(String message)
      {
        super(message);
      }

      BondsRuntimeException(Throwable cause)
      {
        super(cause);
      }

      BondsRuntimeException(String message, Throwable cause)
      {
        super(message, cause);
      }
    }

    private static class InvalidParametersException extends EvaluationException
    {
      InvalidParametersException(String message)
      {
        super(message);
      }

      InvalidParametersException(Throwable cause)
      {
        super(cause);
      }

      InvalidParametersException(String message, Throwable cause)
      {
        super(message,cause);
      }
    }

    private static class Context
    {
      /**
       * Integer type codes that getTypes reports, hasType matches against and getTypeName turns
       * into text.
       */
      public static final int VOID = 0;
      public static final int SCALAR = 1;
      public static final int PRICE = 2;
      public static final int VOLATILITY = 3;

      //interest rates
      public static final int SPOT_RATE = 4;
      public static final int LONG_RATE = 5;
      public static final int FORWARD_RATE = 6;
      public static final int FORWARD_RATE_VOLATILITY = 7;
      public static final int MULTIFACTOR_FORWARD_RATE_VOLATILITY = 8;
      public static final int MONEY_MARKET = 9;
      public static final int NUMERAIRE = 10;

      //path-dependent variables
      public static final int AVERAGE = 11;
      public static final int ARITHMETIC_AVERAGE = 12;
      public static final int GEOMETRIC_AVERAGE = 13;
      public static final int EXPONENTIALLY_WHEIGHTED_AVERAGE = 14;

      public static final int MAX = 15;
      public static final int MIN = 16;

      //barriers
      public static final int TRIGGER = 17;

      /**
       * Shared by reference: the copy constructor reuses it, so a copied context reads and writes
       * the same variable storage as the original.
       */
      public ContextGraph contextGraph;

      /**
       * Graph indexes of linked nodes: appliesTo holds dependents and dependsOn holds
       * dependencies, and the hard lists hold the subset that was added as hard links.
       */
      private Vector appliesTo;
      private Vector dependsOn;
      private Vector hardAppliesTo;
      private Vector hardDependsOn;

      private String name;
      /**
       * Count of this context's own variables; the slots baseIndex to baseIndex + ownVariables - 1
       * in the graph belong to it.
       */
      private int ownVariables;
      private int baseIndex;
      /**
       * Count of memory slots, starting at memoryBaseIndex; both constructors overwrite the -1
       * start value.
       */
      private int memoryVariables = -1;
      private int memoryBaseIndex;
      /**
       * One-way flag: once memoryNotRecovered() sets it, getMemoryVariable throws, and no shown
       * method clears it.
       */
      private boolean memoryNotRecovered = false;

      Context
      (
        String name,
        double[] variables,
        double[] memoryVariables
      )
      {
        // Both arrays are required, because their lengths fix ownVariables and the memory count.
        if((variables == null) || (memoryVariables == null))
        {
          throw new BlackScholes.BlackScholesImplementation.BondsRuntimeException
          (
            "Cannot initialize the new context with null variables; "+
            "variables = " + variables + "; " +
            "memory = " + memoryVariables
          );
        }

        this.name = name;
        this.appliesTo = new Vector();
        this.dependsOn = new Vector();
        this.hardAppliesTo = new Vector();
        this.hardDependsOn = new Vector();

        this.ownVariables = variables.length;
        this.baseIndex = 0;

        this.memoryVariables = memoryVariables.length;

        // A new context starts as the only node of its own graph, at node 0, so its base offsets
        // begin at 0 and the graph holds the passed arrays.
        this.contextGraph =
        new ContextGraph
        (
          new Context[]{this},
          variables,
          memoryVariables
        );

        return;
      }

      /**
       * Copies the link lists with Vector.clone, so adding links to the copy leaves the original's
       * lists unchanged, while contextGraph stays shared.
       */
      Context(Context context)
      {
        this.contextGraph = context.contextGraph;
        this.appliesTo = (Vector) context.appliesTo.clone();
        this.dependsOn = (Vector) context.dependsOn.clone();
        this.hardAppliesTo = (Vector) context.hardAppliesTo.clone();
        this.hardDependsOn = (Vector) context.hardDependsOn.clone();
        this.name = context.name;

        this.ownVariables = context.ownVariables;
        this.baseIndex = context.baseIndex;

        this.memoryVariables = context.memoryVariables;
        this.memoryBaseIndex = context.memoryBaseIndex;
        this.memoryNotRecovered = context.memoryNotRecovered;
      }

      void addDependent(int dependentIndex)
      {
        appliesTo.add(new Integer(dependentIndex));

        return;
      }

      void addDependency(int dependencyIndex)
      {
        dependsOn.add(new Integer(dependencyIndex));

        return;
      }

      /**
       * A hard link is also recorded as an ordinary one, so the general find methods see hard and
       * soft links alike.
       */
      void addHardDependent(int dependentIndex)
      {
        appliesTo.add(new Integer(dependentIndex));
        hardAppliesTo.add(new Integer(dependentIndex));

        return;
      }

      void addHardDependency(int dependencyIndex)
      {
        dependsOn.add(new Integer(dependencyIndex));
        hardDependsOn.add(new Integer(dependencyIndex));

        return;
      }

      /**
       * Adds the delta element by element, writing through setVariable into the shared graph; e.g.
       * own values [1, 2] with delta [0.1, -0.2] become [1.1, 1.8].
       */
      public void applyDeltaContext(Context deltaContext) throws EvaluationException
      {
        // Only the counts are compared; the delta's own base offset does not matter, because both
        // sides are read through their own getVariable.
        if(deltaContext.getNVariables() != ownVariables)
        {
          throw new InvalidParametersException
          (
              "Context.applyDeltaContext(): the delta context has a different number of variables than the one to which it is applied;\n" +
              "this = " + this.toString() + "\n" +

              "deltaContext = " + deltaContext.toString()
          );
        }

        for(int i = 0;i <= ownVariables - 1;i++)
        {
          setVariable(i,getVariable(i) + deltaContext.getVariable(i));
        }

        return;
      }


      public Object clone()
      {
        Context newContext = new Context(this);

        return (Object) newContext;
      }

      /**
       * The argument is a position in the dependsOn list, not a graph index; the graph index
       * stored at that position is then looked up in the graph.
       */
      public Context findAppliableContextOfIndex(int dependentIndex) throws ContextNotFoundException
      {
        try
        {
          return contextGraph.getNode(((Integer) dependsOn.get(dependentIndex)).intValue());
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
          throw new BlackScholes.BlackScholesImplementation.ContextNotFoundException
          (
            "No appliable context with the specified index found; " +
            "index = " + dependentIndex + "\n" +
            "global context = " + contextGraph.toString()
          );
        }
      }

      /**
       * Scans dependencies in the order they were added and returns the first node whose getTypes
       * contains type; it throws if there is none.
       */
      public Context findAppliableContextOfType(int type) throws ContextNotFoundException
      {
        int i = 0;

        while(i <= dependsOn.size() - 1)
        {
          if(contextGraph.getNode(((Integer) dependsOn.get(i)).intValue()).hasType(type))
          {
            return contextGraph.getNode(((Integer) dependsOn.get(i)).intValue());
          }

          i = i + 1;
        }

        throw new BlackScholes.BlackScholesImplementation.ContextNotFoundException
        (
          "No appliable context supporting the specified type found; " +
          "type = " + BlackScholes.BlackScholesImplementation.Context.getTypeName(type) + "\n" +
          "global context = " + contextGraph.toString()
        );
      }

      /**
       * Returns the first dependency in insertion order whose name matches, checked with ==; it
       * throws if none matches.
       */
      public Context findAppliableContextNamed(String name) throws ContextNotFoundException
      {
        int i = 0;

        while(i <= dependsOn.size() - 1)
        {
          if(contextGraph.getNode(((Integer) dependsOn.get(i)).intValue()).getName() == name)
          {
            return contextGraph.getNode(((Integer) dependsOn.get(i)).intValue());
          }

          i = i + 1;
        }

        throw new BlackScholes.BlackScholesImplementation.ContextNotFoundException
        (
          "No appliable context with the specified name found; " +
          "name = " + name + "\n" +
          "global context = " + contextGraph.toString()
        );
      }

      /**
       * Mirror of findAppliableContextOfIndex over the dependents list appliesTo.
       */
      public Context findDependentContextOfIndex(int dependentIndex) throws ContextNotFoundException
      {
        try
        {
          return contextGraph.getNode(((Integer) appliesTo.get(dependentIndex)).intValue());
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
          throw new BlackScholes.BlackScholesImplementation.ContextNotFoundException
          (
            "No dependent context with the specified index found; " +
            "index = " + dependentIndex + "\n" +
            "global context = " + contextGraph.toString()
          );
        }
      }

      /**
       * Mirror of findAppliableContextOfType over dependents; the first match in insertion order
       * wins.
       */
      public Context findDependentContextOfType(int type) throws ContextNotFoundException
      {
        int i = 0;

        while(i <= appliesTo.size() - 1)
        {
          if(contextGraph.getNode(((Integer) appliesTo.get(i)).intValue()).hasType(type))
          {
            return contextGraph.getNode(((Integer) appliesTo.get(i)).intValue());
          }

          i = i + 1;
        }

        throw new BlackScholes.BlackScholesImplementation.ContextNotFoundException
        (
          "No dependent context supporting the specified type found; " +
          "type = " + BlackScholes.BlackScholesImplementation.Context.getTypeName(type) + "\n" +
          "global context = " + contextGraph.toString()
        );
      }

      /**
       * Mirror of findAppliableContextNamed over dependents, using the same == name test.
       */
      public Context findDependentContextNamed(String name) throws ContextNotFoundException
      {
        int i = 0;

        while(i <= appliesTo.size() - 1)
        {
          if(contextGraph.getNode((((Integer) appliesTo.get(i)).intValue())).getName() == name)
          {
            return contextGraph.getNode(((Integer) appliesTo.get(i)).intValue());
          }

          i = i + 1;
        }

        throw new BlackScholes.BlackScholesImplementation.ContextNotFoundException
        (
          "No dependent context with the specified name found; " +
          "name = " + name + "\n" +
          "global context = " + contextGraph.toString()
        );
      }

      int getBaseIndex()
      {
        return baseIndex;
      }

      int getMemoryBaseIndex()
      {
        return memoryBaseIndex;
      }

      public String getName()
      {
        return name;
      }

      public int getNVariables()
      {
        return ownVariables;
      }

      public int getNMemoryVariables()
      {
        return memoryVariables;
      }


      /**
       * Maps each type code to its constant's name; any code without a case, such as a negative
       * one, yields "<unknown_type>" instead of failing.
       */
      public static String getTypeName(int type)
      {
         switch(type)
         {
           case VOID:
           {
             return "VOID";
           }
           case SCALAR:
           {
             return "SCALAR";
           }
           case PRICE:
           {
             return "PRICE";
           }
           case VOLATILITY:
           {
             return "VOLATILITY";
           }
           case SPOT_RATE:
           {
             return "SPOT_RATE";
           }
           case LONG_RATE:
           {
             return "LONG_RATE";
           }
           case FORWARD_RATE:
           {
             return "FORWARD_RATE";
           }
           case FORWARD_RATE_VOLATILITY:
           {
             return "FORWARD_RATE_VOLATILITY";
           }
           case MONEY_MARKET:
           {
             return "MONEY_MARKET";
           }
           case MULTIFACTOR_FORWARD_RATE_VOLATILITY:
           {
             return "MULTIFACTOR_FORWARD_RATE_VOLATILITY";
           }
           case AVERAGE:
           {
             return "AVERAGE";
           }
           case ARITHMETIC_AVERAGE:
           {
             return "ARITHMETIC_AVERAGE";
           }
           case GEOMETRIC_AVERAGE:
           {
             return "GEOMETRIC_AVERAGE";
           }
           case EXPONENTIALLY_WHEIGHTED_AVERAGE:
           {
             return "EXPONENTIALLY_WHEIGHTED_AVERAGE";
           }
           case NUMERAIRE:
           {
             return "NUMERAIRE";
           }
           case MAX:
           {
             return "MAX";
           }
           case MIN:
           {
             return "MIN";
           }
           case TRIGGER:
           {
             return "TRIGGER";
           }

           default:
           {
             return "<unknown_type>";
           }
         }
      }

      /**
       * index is a position in the getTypes() array, not a type code.
       */
      public String getTypeNameOfIndex(int index)
      {
        return
        getTypeName
        (
          getTypes()[index]
        );
      }

      /**
       * Builds a brace-wrapped, comma-separated list, e.g. "{VOID}" for this base class.
       */
      public String getTypeNames()
      {
        String names = "{";

        for(int i = 0;i <= getTypes().length - 1;i++)
        {
          if(i != 0)
          {
            names = names + ", ";
          }

          names = names + getTypeNameOfIndex(i);
        }

        return names + "}";
      }

      /**
       * This base context reports only VOID; hasType, getTypeNames and getTypeNameOfIndex all go
       * through this method, so an override changes them all.
       */
      public int[] getTypes()
      {
        return new int[]{VOID};
      }

      /**
       * The base context depends on no variables, so the global version below returns an empty
       * array unless this is overridden.
       */
      public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int memoryProportion) throws EvaluationException
      {
        return new int[0];
      }

      /**
       * Turns local positions into graph positions by adding baseIndex; e.g. local [0, 2] with
       * baseIndex 5 gives [5, 7].
       */
      public int[] getGlobalIndexesForVariablesOnWhichContextFunctionsDepend(int memoryProportion) throws EvaluationException
      {
        int[] localIndexesForVariablesOnWhichContextFunctionsDepend = getLocalIndexesForVariablesOnWhichContextFunctionsDepend(memoryProportion);

        int[] globalIndexesForVariablesOnWhichContextFunctionsDepend =
        new int[localIndexesForVariablesOnWhichContextFunctionsDepend.length];

        for(int i = 0;i <= localIndexesForVariablesOnWhichContextFunctionsDepend.length - 1;i++)
        {
          globalIndexesForVariablesOnWhichContextFunctionsDepend[i] =
          baseIndex + localIndexesForVariablesOnWhichContextFunctionsDepend[i];
        }

        return
        (int[]) globalIndexesForVariablesOnWhichContextFunctionsDepend;
      }

      /**
       * The default returns an array of getNMemoryVariables() zeros; currentTime and timeStep are
       * not used here.
       */
      public double[] getUpdatedMemoryVariables
      (
        double currentTime,
        double timeStep
      ) throws EvaluationException
      {
        return new double[getNMemoryVariables()];
      }

      /**
       * Reads graph slot baseIndex + variableIndex; e.g. baseIndex 3 and index 1 read slot 4. The
       * index is not checked against ownVariables.
       */
      public double getVariable(int variableIndex)
      {
        return contextGraph.getVariable(baseIndex + variableIndex);
      }

      /**
       * Memory slots are offset by memoryBaseIndex, kept apart from baseIndex, because memory and
       * model variables live in separate graph arrays.
       */
      public double getMemoryVariable(int variableIndex) throws EvaluationException
      {
        if(hasMemory())
        {
          return contextGraph.getMemoryVariable(memoryBaseIndex + variableIndex);
        }

        else
        {
          throw new EvaluationException
          (
              "Context.getMemoryVariable(): this context was generated from moedel variables only; the memory was not recovered; " +
              "context = " + this.toString() + "; " +
              "index = " + variableIndex
          );
        }
      }

      public boolean hasType(int type)
      {
        int[] types = getTypes();

        for(int i = 0;i <= types.length - 1;i++)
        {
          if(types[i] == type)
          {
            return true;
          }
        }

        return false;
      }

      public boolean hasMemory()
      {
        return (!memoryNotRecovered);
      }

      public void memoryNotRecovered()
      {
        memoryNotRecovered = true;

        return;
      }

      /**
       * Moves the offset by increment and returns the new value, so a caller can shift and read
       * the offset in one step.
       */
      int incrementBaseIndex(int increment)
      {
        return (baseIndex = baseIndex + increment);
      }

      int incrementMemoryBaseIndex(int increment)
      {
        return (memoryBaseIndex = memoryBaseIndex + increment);
      }



      /**
       * Shifts every stored graph index in all four link lists by the same increment, keeping the
       * soft and hard lists in step with each other.
       */
      void incrementDependencies(int increment)
      {
        for(int i = 0;i <= appliesTo.size() - 1;i++)
        {
          appliesTo.set(i,new Integer(((Integer) appliesTo.get(i)).intValue()+increment));
        }
        for(int i = 0;i <= dependsOn.size() - 1;i++)
        {
          dependsOn.set(i,new Integer(((Integer) dependsOn.get(i)).intValue()+increment));
        }
        for(int i = 0;i <= hardAppliesTo.size() - 1;i++)
        {
          hardAppliesTo.set(i,new Integer(((Integer) hardAppliesTo.get(i)).intValue()+increment));
        }
        for(int i = 0;i <= hardDependsOn.size() - 1;i++)
        {
          hardDependsOn.set(i,new Integer(((Integer) hardDependsOn.get(i)).intValue()+increment));
        }
      }


      void setBaseIndex(int baseIndex)
      {
        this.baseIndex = baseIndex;

        return;
      }

      void setMemoryBaseIndex(int memoryBaseIndex)
      {
        this.memoryBaseIndex = memoryBaseIndex;

        return;
      }

      public void setName(String name)
      {
        this.name = name;

        return;
      }

      public void setVariable
      (
        int variableIndex,
        double value
      )
      {
        contextGraph.setVariable(baseIndex + variableIndex,value);

        return;
      }

      public void setMemoryVariable
      (
        int variableIndex,
        double value
      )
      {
        contextGraph.setMemoryVariable(memoryBaseIndex + variableIndex,value);

        return;
      }

      /**
       * Writes values.length memory slots in a row from memoryBaseIndex; the number written comes
       * from the array, not from the memory count.
       */
      public void setMemoryVariables(double[] values)
      {
        for(int i = 0;i <= values.length - 1;i++)
        {
          contextGraph.setMemoryVariable(memoryBaseIndex + i,values[i]);
        }

        return;
      }

      /**
       * Lists the dependsOn and appliesTo indexes and the type names; the hard lists are not
       * printed.
       */
      public String toString()
      {
        String s = "[ name = \"" + name + "\"" + "; " + "ownVariables = " + ownVariables + "; " + "baseIndex = " + baseIndex + "; " + "memoryVariables = " + memoryVariables + "; " + "memoryBaseIndex = " + memoryBaseIndex + "; " + "dependsOn = (";

        for(int i = 0;i <= dependsOn.size() - 1;i++)
        {
          s = s + ((Integer) dependsOn.get(i)).intValue();

          if(i < dependsOn.size() - 1)
          {
            s = s + ", ";
          }
        }

        s = s + "); " + "appliesTo = (";

        for(int i = 0;i <= appliesTo.size() - 1;i++)
        {
          s = s + ((Integer) appliesTo.get(i)).intValue();

          if(i < appliesTo.size() - 1)
          {
            s = s + ", ";
          }
        }

        s = s + "); " + "types = " + getTypeNames() + "]";

        return s;
      }
    }

    private static class Contracts
    {
      /**
       * Sums each amount discounted continuously at the constant yield: amount * exp(-YTM *
       * moment). E.g. 100 at moment 1 with YTM 0.05 gives about 95.12. An empty cashflow gives 0.
       */
      public static double YTM2price(double YTM,CashExchange[] cashflow)
      {
        double price = 0;

        for(int i = 0;i <= cashflow.length - 1;i++)
        {
          price = price + cashflow[i].amount*Math.exp(-YTM*cashflow[i].moment);
        }

        return price;
      }

      /**
       * Chooses the source of the value: with no name and no contract, the first graph node of the
       * given type; with only a name, the node of that name; otherwise the pricer's fair value of
       * the contract at t under the given model.
       */
      static double getUnderlyingValue
      (
        double t,
        ContextGraph contextGraph,
        StochasticDifferentialModel model,
        String underlyingName,
        GeneralContract underlyingContract,
        Pricer pricer,
        int type
      ) throws EvaluationException
      {
        if((underlyingName == null) && (underlyingContract == null))
        {
          // The found node is cast to ScalarContext, so it must implement that interface for its
          // value to be read.
          return ((ScalarContext) contextGraph.findFirstByType(type)).getValue();
        }

        else if(underlyingContract == null)
        {
          return  ((ScalarContext) contextGraph.findByName(underlyingName)).getValue();
        }

        else
        {
          return
          pricer.getFairValue
          (
            underlyingContract,
            model,
            t
          ).getPrice();
        }
      }

      /**
       * Same three-way choice as getUnderlyingValue, but the graph is the one the path holds at
       * time t.
       */
      static double getHistoricalUnderlyingValue
      (
        double t,
        Path historicalPath,
        StochasticDifferentialModel model,
        String underlyingName,
        GeneralContract underlyingContract,
        Pricer pricer,
        int type
      ) throws EvaluationException
      {
        ContextGraph contextGraph =
        historicalPath.getContextGraphAt(t);

        if((underlyingName == null) && (underlyingContract == null))
        {
          return ((ScalarContext) contextGraph.findFirstByType(type)).getValue();
        }

        else if(underlyingContract == null)
        {
          return  ((ScalarContext) contextGraph.findByName(underlyingName)).getValue();
        }

        else
        {
          // For a contract underlying, the model is first updated from node 0 of that historical
          // graph at t, so the price reflects the path's state and not the model passed in.
          return
          pricer.getFairValue
          (
            underlyingContract,
            model.getUpdatedModel
            (
              contextGraph.getNode(0),
              t
            ), t
          ).getPrice();
        }
      }
    }

    /**
     * Produces correlated draws only in batches through getRandomNumbers; the single-draw method
     * is not usable.
     */
    private static class CorrelatedNormalDistribution extends RandomGenerator
    {
      /**
       * Mixing matrix; for a batch of n it must have at least n rows and n columns.
       */
      double[][] M;
      RandomGenerator generator;
      int pos = 0;

      CorrelatedNormalDistribution(RandomGenerator generator, double[][] matrix) throws EvaluationException
      {
        super();

        M = matrix;
        this.generator = generator;
      }

      /**
       * Prints a warning and returns 0, so any sequential use gets a constant value rather than a
       * random draw.
       */
      public double getNextNumber()
      {
        System.out.println("CorrelatedNormalDistribution: Warning! sequential method called for non-sequential generator");

        return 0;
      }

      // combines the independent numbers of the underlying generator through the matrix M
      public double[] getRandomNumbers(int n)
      {
        // Draws n independent numbers first; correlated[i] then sums independent[j] * M[j][i], a
        // row vector times M. E.g. with M = [[1, 0.5], [0, 0.866]] the results are z0 and 0.5*z0 +
        // 0.866*z1.
        double[] independent = generator.getRandomNumbers(n);
        double[] correlated = new double[n];

        for(int i = 0;i < n;i++)
        {
          correlated[i] = 0;

          for(int j = 0;j < n;j++)
          {
            correlated[i] = correlated[i] + independent[j]*M[j][i];
          }
        }

        return correlated;
      }
    }

    /**
     * Gives sequential generators a batch form built on getNextNumber.
     */
    private abstract static class RandomGenerator implements SequentialRandomGenerator
    {
      public abstract double getNextNumber();

      /**
       * Calls getNextNumber n times in order; n = 0 gives an empty array, and a negative n fails
       * when the array is created.
       */
      public double[] getRandomNumbers(int n)
      {
        double[] r = new double[n];
        for(int i = 0;i <= n-1;i++)
        {
          r[i] = getNextNumber();
        }
        return (double[]) r;
      }
    }

    private interface RegularPayoffContract extends FixedExchangeMarkovContract
    {
      ContextGraph getMaxDependencyOrder(ContextGraph contextGraph) throws EvaluationException;
    }

    private interface DeterministContract extends RegularPayoffContract
    {
      public double getPayoff(int i) throws EvaluationException;
    }

    private interface ScalarContext
    {
      public double getValue() throws EvaluationException;
    }

    /**
     * Gives a path's market states by continuous time or by step number, along with step times and
     * the time interval.
     */
    private interface Path
    {
      int getNInitSteps();

      ContextGraph getContextGraphAt(double t) throws EvaluationException;

      ContextGraph getContextGraphAtDiscreteTime(int step) throws EvaluationException;

      Context getContextAt(double t) throws EvaluationException;

      Context getContextAtDiscreteTime(int step) throws EvaluationException;

      double getTime(int step);

      double getTimeInterval();

      Path getPathViewedFromNode(String nodeName);
    }

    /**
     * Turns bond terms into a fixed schedule: moments[i] is a payment date and amounts[i] is what
     * is paid then.
     */
    private static class CouponBond extends DeterministContractCommon implements DeterministContract
    {
      private double expiry;
      private double[] moments;
      private double[] amounts;

      /**
       * Coupon dates run from tun every tunPeriod up to expiry; tunPeriod must be positive, or the
       * loop below never ends when tun <= expiry.
       */
      public CouponBond(double notional, double tun, double coupon, double tunPeriod, double expiry)
      {
        super();

        this.expiry = expiry;

        Vector moments = new Vector();

        // The coupon is a rate on the notional, e.g. coupon 0.05 on notional 100 pays 5 per date.
        double currentCoupon = coupon*notional;

        double lastcoupon = Double.NEGATIVE_INFINITY;

        for(double currentCouponTime = tun; currentCouponTime <= expiry; currentCouponTime = currentCouponTime + tunPeriod)
        {
          moments.add(new Double(currentCouponTime));
        }

        if(moments.size() > 0)
        {
          lastcoupon = ((Double) moments.lastElement()).doubleValue();
        }

        // The exact match decides the layout. With tun = 1, tunPeriod = 1 and expiry = 3 the dates
        // are 1, 2, 3, and the last one pays coupon plus notional. If tun > expiry there are no
        // dates, so lastcoupon stays at negative infinity and only the redemption at expiry
        // remains.
        if(lastcoupon == expiry)
        {
          this.moments = new double[moments.size()];
          this.moments[moments.size() - 1] = expiry;
          this.amounts = new double[moments.size()];
          this.amounts[moments.size() - 1] = currentCoupon + notional;
        }

        else
        {
          // the redemption at expiry comes after the last coupon
          this.moments = new double[moments.size() + 1];
          // E.g. expiry 3.5 with dates 1, 2, 3 gives four entries, and the last pays only the
          // notional at 3.5.
          this.moments[moments.size()] = expiry;
          this.amounts = new double[moments.size() + 1];
          this.amounts[moments.size()] = notional;
        }

        // Fills every entry but the last with a coupon at its date; the last entry was set above
        // in either branch.
        for(int i = 0; i <= this.moments.length - 2; i++)
        {
          this.amounts[i] = currentCoupon;
          this.moments[i] = ((Double) moments.get(i)).doubleValue();
        }
      }

      public double[] getMoments()
      {
        return moments;
      }

      public int getNMoments()
      {
        return moments.length;
      }

      /**
       * i indexes the same positions as getMoments(), running from 0 to getNMoments() - 1.
       */
      public double getPayoff(int i)
      {
        return amounts[i];
      }

      public double getExpiry()
      {
        return expiry;
      }

      /**
       * The schedule is fixed at construction, so no model refresh is needed.
       */
      public boolean needsUpdatedModel()
      {
        return false;
      }
    }

    /**
     * An option whose underlying is a CouponBond built from the given bond terms; the option terms
     * and the pricer go to VanillaOption unchanged.
     */
    private static class CouponBondOption extends VanillaOption implements RegularPayoffContract
    {
        public CouponBondOption(int type, double strike, double maturity, double rate, boolean isCall, Pricer pricer, double notional, double tun, double coupon, double tunPeriod, double expiry) throws InvalidParametersException
        {
            super(new CouponBond(notional, tun, coupon, tunPeriod, expiry), pricer, type, strike, maturity, rate, isCall);
        }
    }
  }
}
