package syvodex.lib.finance.pricing.models.other;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.MaxContext;
import syvodex.lib.finance.pricing.contexts.MinContext;
import syvodex.lib.finance.pricing.contexts.ScalarContext;
import syvodex.lib.finance.pricing.core.contexts.ContextNotFoundException;
import syvodex.lib.finance.pricing.core.contexts.GenericMaxContext;
import syvodex.lib.finance.pricing.core.contexts.GenericMinContext;
import syvodex.lib.finance.pricing.core.contexts.GenericScalarContext;
import syvodex.lib.finance.pricing.core.models.SemimartingaleMarkovModel;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
* This models calculates an extremum (minimum or maximum) for an external process. It is not intended to be the actual
* payoff<br>
*/


public class ExtremumModel extends SemimartingaleMarkovModel
{
	private String contextName;
	private int extremumType;
	private double x0;

	public static final int MIN=0;
	/**
	 * Any extremumType other than MIN is handled as a maximum, because the branches only test for
	 * MIN.
	 */
	public static final int MAX=1;

	/**
	 * Constructor of the model
	 * @param contextName name of the context
	 * @param extremumType type of extremum. To be selected between {@link #MIN} and {@link #MAX}
	 * @param x0 initial value
	 */
	public ExtremumModel(String contextName, int extremumType, double x0) //min or max
	{
		this.contextName=contextName;
		this.extremumType=extremumType;
		// x0 seeds the running extremum. Choose it so that it does not dominate the first observed
		// values; for example, a minimum seeded with 0 stays at 0 while the values are positive.
		this.x0=x0;
	}

    /**
     * Returns 1 for this model
     * @return 1
     */
    public int getNVariables() {
        return 1;
    }

    /**
     * Returns (0) for this model
     * @return (0)
     */
	public int[] getNFactors() {
        return new int[] {0};
	}

    /**
     * This model has no numeraire
     * @return -1
     */
	public int getNumeraire() {
        return -1;
	}

    /**
     * Returns a generic max or min context with x0 as initial value
     * @return a generic max or min context
     * @see GenericMaxContext
     * @see GenericMinContext
     */
	public syvodex.lib.finance.pricing.contexts.Context getInitialContext() {
	    // The starting context holds x0 as its current min or max. dV reads it back through the
	    // MinContext or MaxContext cast.
	    if(extremumType==MIN) return new GenericMinContext(contextName, x0);
	    else return new GenericMaxContext(contextName, x0);
	}

    /**
     * Returns an empty array (there is only 1 factor)
     * @return an empty array
     * @see syvodex.lib.finance.pricing.models.StochasticDifferentialModel#getCorrelationMatrix
     */
	public double[][] getCorrelationMatrix() {
        return new double[0][0];
	}

    /**
     * This model has no tradables
     * @return 0
     */
	public int getTraded() {
        return 0;
	}

    /**
     * Returns the number of models that provide the contexts used by this model
     * @return 1
     */
    public int getExternal() {
        return 1;
    }

    /**
     * Returns the values of the external variables needed by the model for its evaluation
     * @param ctxt the DiffContext of the extremum model
     * @return an array with the value of the scalar context
     * @throws BondsException if no scalar context is found
     */
	public double[] getExternalVariables(Context ctxt) throws BondsException {
        ScalarContext sc;
        double[] result = new double[1];
        try{
        // Category 1 is the scalar context, and the cast assumes that the context found implements
        // ScalarContext.
        sc= (ScalarContext)ctxt.findAppliableContextOfType(Context.SCALAR);
        } catch (ContextNotFoundException e) {
            throw new ContextNotFoundException("This model needs a scalar context to be provided by an external model. A scalar context is a generic type of context produced by many models. Its defining characteristic is that it provides a unique real value. Examples of scalar contexts are: price contexts (the scalar value is the price); volatility contexts (the scalar value is the volatility); spot rate models (the scalar value is the spot rate). There are even models which produce more than one value, but still have scalar contexts (for example forward rate models for which the scalar value is considered to be the spot rate). Be sure that you use a compound model and that you include a model with scalar context there. Also you should check that the appropiate context dependencies are set. In this case you should have a dependency of the type: addDependency(<usedContextName>, \"" + contextName + "\");", e);
        }
        result[0]=sc.getValue();
        return result;
    }

    /**
     * Returns the names of contexts used in the evaluation of this Model
     * @param ctxt the Context
     * @return the names of the contexts to be used in the evaluation of this model
     * @throws BondsException of a non-existent context
     */
    public String[] getExternalReferences(Context ctxt) throws BondsException {
        String[] result=new String[1];
        try{
        // This uses the same category as getExternalVariables, so the name reported belongs to the
        // context whose value is used.
        result[0]=ctxt.findAppliableContextOfType(Context.SCALAR).getName();
        } catch (ContextNotFoundException e) {
            throw new ContextNotFoundException("This model needs a scalar context to be provided by an external model. A scalar context is a generic type of context produced by many models. Its defining characteristic is that it provides a unique real value. Examples of scalar contexts are: price contexts (the scalar value is the price); volatility contexts (the scalar value is the volatility); spot rate models (the scalar value is the spot rate). There are even models which produce more than one value, but still have scalar contexts (for example forward rate models for which the scalar value is considered to be the spot rate). Be sure that you use a compound model and that you include a model with scalar context there. Also you should check that the appropiate context dependencies are set. In this case you should have a dependency of the type: addDependency(<usedContextName>, \"" + contextName + "\");", e);
        }
        return result;
    }

    /**
     * Returns the scalar context category
     * @return [1]
     * @see syvodex.lib.finance.pricing.contexts.ScalarContext
     */
    public int[] getCategoriesForExternalReferences() {
      return new int[] {Context.SCALAR};
    }

    /**
     * The drift is not available for this model: the SDE version needs jumps.
     * The variation is evaluated in {@link #dV} instead.
     * @param nProcess process number
     * @param nCoef coefficient number
     * @param x parameters defining the state-space vector
     * @return never returns normally
     * @throws BondsException always
     */
	public double evaluateCoef(int nProcess, int nCoef, double[] x) throws BondsException {
        if(nProcess!=0) throw new BondsException("Extremum contains only 1 process; nProcess = " + nProcess + "; nCoef = " + nCoef);
        if(nCoef!=0) throw new BondsException("Extremum contains only 1 coefficient; nProcess = " + nProcess + "; nCoef = " + nCoef);
        // Valid indices still reach this throw, so any code that calls evaluateCoef on this model
        // always fails. The simulation has to go through dV.
        throw new BondsException("SDE version not implemented yet. It needs jumps!");
	}

    /**
     * Evaluates the variation of this process (used in Euler schemes)
     * @param oldContext the old MinContext or MaxContext
     * @param time the time
     * @param dt the interval
     * @param rnd the RandomGenerator
     * @return the next context
     * @throws BondsException if no scalar context is found
     */
    public Context dV (Context oldContext, double time, double dt, RandomGenerator rnd, Context deferredPayoff) throws BondsException
    {
        GenericScalarContext ctxt;
        ScalarContext sc;
        try{
        sc=(ScalarContext)oldContext.findAppliableContextOfType(Context.SCALAR);
        } catch (ContextNotFoundException e) {
            throw new ContextNotFoundException("This model needs a scalar context to be provided by an external model. A scalar context is a generic type of context produced by many models. Its defining characteristic is that it provides a unique real value. Examples of scalar contexts are: price contexts (the scalar value is the price); volatility contexts (the scalar value is the volatility); spot rate models (the scalar value is the spot rate). There are even models which produce more than one value, but still have scalar contexts (for example forward rate models for which the scalar value is considered to be the spot rate). Be sure that you use a compound model and that you include a model with scalar context there. Also you should check that the appropiate context dependencies are set. In this case you should have a dependency of the type: addDependency(<usedContextName>, \"" + contextName + "\");", e);
        }
        if(extremumType==MIN)
        {
            // The cast requires oldContext itself to be the MinContext made by this model. Any
            // other context type throws ClassCastException.
            double currMin=((MinContext)oldContext).getMin();
            // The result is an increment, not a level: new min minus old min. It is never
            // positive. For example, currMin 5 and value 3 give -2, and value 7 gives 0.
            ctxt=new GenericMinContext(contextName,Math.min(currMin,sc.getValue())-currMin);
        }
        else
        {
            double currMax=((MaxContext)oldContext).getMax();
            // Increment of the running maximum, never negative. For example, currMax 5 and value 8
            // give 3, and value 4 gives 0.
            ctxt=new GenericMaxContext(contextName,Math.max(currMax,sc.getValue())-currMax);
        }
        return ctxt;
	}

    /**
     * Returns a ExtremumModel initialized with the current process value
     * @param currentCtxt old context
     * @param currentTime current time
     * @return a new model
     * @throws BondsException not applicable
     */
	public StochasticDifferentialModel getUpdatedModel(Context currentCtxt, double currentTime) throws BondsException {
        // The cast assumes currentCtxt itself is a ScalarContext. Its value becomes the new seed,
        // so the extremum restarts from the current level.
        ScalarContext sc=(ScalarContext)currentCtxt;
        return new ExtremumModel(contextName,extremumType,sc.getValue());
	}

}
