package syvodex.lib.finance.pricing.models.other;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ScalarContext;
import syvodex.lib.finance.pricing.core.contexts.ContextNotFoundException;
import syvodex.lib.finance.pricing.core.contexts.GenericArithmeticAverageContext;
import syvodex.lib.finance.pricing.core.contexts.GenericGeometricAverageContext;
import syvodex.lib.finance.pricing.core.contexts.GenericScalarContext;
import syvodex.lib.finance.pricing.core.models.SemimartingaleMarkovModel;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;
import syvodex.lib.finance.pricing.core.util.functions.Mon;
import syvodex.lib.finance.pricing.core.util.functions.MonImpl;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
* This models calculates an average for an external process. It is not intended to be the actual
* payoff<br>
*/


public class AverageModel extends SemimartingaleMarkovModel
{
	private String contextName;
	private int averageType;
	private Mon dt;
	
	/**
	 * The constant values are compared with averageType elsewhere in this class; any other value
	 * selects the geometric branch, because every test only checks for ARITHMETIC.
	 */
	public static final int ARITHMETIC=0;
	public static final int GEOMETRIC=1;
	
    /**
     * Constructor of the model
     * @param contextName name of the average context
     * @param averageType type of average. To be selected between {@link #ARITHMETIC} and {@link #GEOMETRIC}
     */
	public AverageModel(String contextName, int averageType) //arithmetic or geometric
	{
		this.contextName=contextName;
		this.averageType=averageType;
		// Coefficient monomial with coefficient 1 and exponent vector {0,0,1}. Kept as a field,
		// but nothing else in this class reads it.
		dt=new MonImpl(1, new int []{0,0,1});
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
     * Returns a generic arithmetic or geometric average context with 0.0 initial value
     * @return a generic arithmetic or geometric average context
     */
	public syvodex.lib.finance.pricing.contexts.Context getInitialContext() {
	    // The average starts from 0.0, so the first dV increment gives the whole accumulated value
	    // for the first step.
	    if(averageType==ARITHMETIC) return new GenericArithmeticAverageContext(contextName,0.0);
	    else return new GenericGeometricAverageContext(contextName,0.0);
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
     * @param ctxt the DiffContext of the average model
     * @return an array with the value of the scalar context
     * @throws BondsException if no scalar context is found
     */
	public double[] getExternalVariables(Context ctxt) throws BondsException {
        double[] result = new double[1];
        ScalarContext sc;
        try {
        // Category 1 is the scalar context category (see getCategoriesForExternalReferences). The
        // cast assumes the context found for that category implements ScalarContext.
        sc= (ScalarContext)ctxt.findAppliableContextOfType(Context.SCALAR);
        } catch (ContextNotFoundException e) {
            // The lookup failure is rethrown with guidance that names this model's context, and
            // the original exception is kept as the cause.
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
        // This must use the same category as getExternalVariables, so that the reference name and
        // the value come from the same context.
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
      // One entry per external reference. It matches getExternal() returning 1 and the category 1
      // looked up above.
      return new int[] {Context.SCALAR};
    }

    /**
     * Evaluates the drift for this model. As this is a non-diffusional model<br>
     * mu = P (as in dP = mu dt), or log(P) for the geometric average<br>
     * @param nProcess process number
     * @param nCoef coefficient number
     * @param x parameters defining the state-space vector
     * @return (double) P, or log(P) for the geometric average
     * @throws BondsException if the required process or coefficient is not 0
     */
	public double evaluateCoef(int nProcess, int nCoef, double[] x) throws BondsException {
        // Only process 0 and coefficient 0 exist, so any other index is rejected before x is read.
        if(nProcess!=0) throw new BondsException("Average contains only 1 process; nProcess = " + nProcess + "; nCoef = " + nCoef);
        if(nCoef!=0) throw new BondsException("Average contains only 1 coefficient; nProcess = " + nProcess + "; nCoef = " + nCoef);
        // x[2] is the external scalar value in the state vector. The geometric branch takes its
        // log, so a value of zero or less gives -Infinity or NaN.
        if(averageType==ARITHMETIC)  return x[2];
        else return Math.log(x[2]);
	}

    /**
     * Evaluates the variation of this process (used in Euler schemes)
     * @param oldContext the old context
     * @param time the time
     * @param dt the interval
     * @param rnd the RandomGenerator
     * @return the next context
     * @throws BondsException if no scalar context is found
     */
    public Context dV (Context oldContext, double time, double dt, RandomGenerator rnd, Context deferredPayoff) throws BondsException
    {
        GenericScalarContext ctxt=null;
        ScalarContext sc;
        try{
        sc=(ScalarContext)oldContext.findAppliableContextOfType(Context.SCALAR);
        } catch (ContextNotFoundException e) {
            throw new ContextNotFoundException("This model needs a scalar context to be provided by an external model. A scalar context is a generic type of context produced by many models. Its defining characteristic is that it provides a unique real value. Examples of scalar contexts are: price contexts (the scalar value is the price); volatility contexts (the scalar value is the volatility); spot rate models (the scalar value is the spot rate). There are even models which produce more than one value, but still have scalar contexts (for example forward rate models for which the scalar value is considered to be the spot rate). Be sure that you use a compound model and that you include a model with scalar context there. Also you should check that the appropiate context dependencies are set. In this case you should have a dependency of the type: addDependency(<usedContextName>, \"" + contextName + "\");", e);
        }
        if(averageType==ARITHMETIC)
        {
            // Arithmetic increment is value*dt. For example, value 100 and dt 0.01 give 1.0, which
            // is added to the running sum.
            ctxt=new GenericArithmeticAverageContext(contextName,sc.getValue()*dt);
        }
        else
        {
          // Geometric increment is log(value)*dt, so the sum collects the integral of the log. For
          // example, log(100)*0.01 is about 0.046. A value of zero or less gives -Infinity or NaN.
          ctxt=new GenericGeometricAverageContext(contextName,Math.log(sc.getValue())*dt);
        }
        return ctxt;
	}

    /**
     * Returns a new model with the same settings
     * @param currentCtxt old context
     * @param currentTime current time
     * @return a new model
     * @throws BondsException not applicable
     */
	public StochasticDifferentialModel getUpdatedModel(Context currentCtxt, double currentTime) throws BondsException {
        // No state is carried forward. The new model has the same name and type and starts again
        // from a 0.0 context.
        return new AverageModel(contextName,averageType);
	}

}
