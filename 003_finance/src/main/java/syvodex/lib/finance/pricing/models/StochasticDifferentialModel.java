package syvodex.lib.finance.pricing.models;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contracts.Path;
import syvodex.lib.finance.pricing.core.models.StochasticDifferentialCompoundModel;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;

/**
 * Base for stochastic differential models. Each subclass must set the Cholesky matrix during
 * initialization. The total factor count is cached until resetOnDemand.
 */
public abstract class StochasticDifferentialModel {
 
/**
 * Initializes the model with an undefined cholesky decomposition
 * matrix. Such matrix must be set in the initialization by each
 * model and later accessed through the {@link #getCholeskyMatrix}
 * method.
 */    
public StochasticDifferentialModel() {
	this.choleskyMatrix = null;
}

/**
 * Gets an updated model for the given context and time.
 * @param cont The context for which the updated model is asked. The
 * value of this model in the returned contract is irrelevant and
 * eventually will be overridden, but the context must be non-null
 * @param time the beginning of the time lag in which the evolution
 * of the system will be later computed
 * @return an updated model, that is, the result of computing the
 * derivatives for the given model and storing this computations in
 * another model
 */   
public abstract StochasticDifferentialModel getUpdatedModel(
		Context cont,
		double time
) throws BondsException;

/**
 * This is the standard get method for private members
 * @return the full Cholesky decomposition of the correlation
 * matrix of this model
 */
public double[][] getCholeskyMatrix() throws BondsException {
	// Throws instead of returning null, so a model that never set its matrix fails at first use.
	if(choleskyMatrix == null) {		
		throw new BondsException( "StochasticDifferentialModel.getCholeskyMatrix(): cholesky matrix not initialized; this must be done by the model" );
	}
	
	return choleskyMatrix;
}

/**
 * This is the standard set method for private members
 * @param matrix The new value of cholesky matrix
 */
public void setCholeskyMatrix(double[][] matrix) {
	// Stores the array reference itself, so later changes by the caller are seen by the model.
	choleskyMatrix = matrix;
}

private double[][] choleskyMatrix = null;

/**
 * @return the total amount of system variables of the model
 */
public abstract int getNVariables();

/**
 * @return the amount of wiener processes considered by the model
 * to rule it's dynamics. These are the factors to which the model
 * is sensible. Usually only the sum of the components of the vector
 * will be important, but it may be useful know the exact decomposition
 * in order to avoid duplication of variables in very complex compound
 * models.
 */
public abstract int[] getNFactors();

/**
 * @return a factor to be used as numeric numeraire
 */
public abstract int getNumeraire();

/**
 * This will build a context for this model based in the data
 * provided when the model was build (assigned values and such)
 * @return the context with the data corresponding to the inmutable
 * gestionated by this model, and null for every data associated
 * with the data not inmutable, such as transformations
 */
public abstract Context getInitialContext() throws BondsException;

/**
 * @return the matrix of correlations between the factors of the 
 * model
 */
public abstract double[][] getCorrelationMatrix() throws BondsException;

/**
 * This method returns the position in the context associated with
 * the first variable of a certain context, so its variables
 * can be readly accessed.
 * @param name the name in the context graph of the context where the
 * information about the variables can be found
 */
public int getStartVariableForContext (String name) throws BondsException {
	// Calls getInitialContext on every lookup, so the cost grows with that method.
	return getInitialContext().contextGraph.findByName( name).getBaseIndex();
}

/**
 * Returns the total amount of factors in a given instance of the model
 */
public int getTotalFactors(){
	// -1 means not yet computed. The cached sum is valid only while getNFactors is unchanged;
	// resetOnDemand forces a recount.
	if (totalFactors == -1){
		totalFactors=countTotalFactors();
		return totalFactors;
	}
	else return totalFactors;
}

/**
 * null means this model is top-level.
 */
private StochasticDifferentialCompoundModel superModel=null;

/**
 * Returns the super model of this model, when this model is a
 * submodel of a superior level model.
 * @see #seekUpwards
 * @return the model for which our model is a submodel, or <tt>null</tt>
 */
public StochasticDifferentialCompoundModel getSuperModel(){
	return superModel;
}

/**
 * Makes the model aware of the super model, in order to enable the
 * model to query the super model in time of context handling, when
 * this model is a submodel of a superior level model.
 * @param model the model for witch our model is a submodel
 */
public void setSuperModel(StochasticDifferentialCompoundModel model){
	superModel=model;
}


/**
 * Will create a context to use with this model, initializing the context
 * with the given values for this model variables (numeric, do not consider
 * memory variables) and also for memory/transformation variables.
 * @param var the values for the variables in the model to initialize
 * numerical values
 * @param vmem the values for the memory variables.
 * If <tt>null</tt> passed the variables will be setted as 'not recovered'
 * @return the context built from the given data
 */
public Context getContext (double[] var, double[] vmem) throws BondsException {
	Context cont = getInitialContext();
	// var must hold at least getNVariables() values; extra values are ignored.
	for( int i = 0; i <= getNVariables() - 1; i++) {
		cont.setVariable( i, var[i]);
	}
	
	if(vmem != null) {
		// The number of memory variables set is taken from vmem.length, not from the model.
		for(int i = 0; i <= vmem.length - 1; i++) {
			cont.setMemoryVariable( i, vmem[i]);
		}
	}
	else {
		// With no memory values, the context is marked as not recovered rather than filled with
		// defaults.
		cont.memoryNotRecovered();
	}

	return cont;
}

/**
 * Will return the data stored in a context by a model, and transformated for the
 * context store it's variables in a linear format
 * @return the data in context as a double array
 * @param cont the context the data of it's variables has to be taken
 */
public double[] getVariables (Context cont) throws BondsException {
	double var[]= new double[getNVariables()];
	for(int i = 0; i <= getNVariables() - 1; i++) {
		var[i] = cont.getVariable( i );
	}
	
	return var;
}

/**
 * Combines this model with some others to form a compound model.
 * @param sDM an array of other models
 * @param depVector if this parameters si <tt>!=null</tt> then the relation between
 * submodels is isn't built from scratch, the Vector is used as the representation
 * of the graph of relations
 * @return the compound model resulting from the join (with <tt>this</tt> model in
 * the position 0 and all others in the array added from left to right
 */
public CompoundModel comp (
		StochasticDifferentialModel[] sDM,
		Vector depVector
) throws BondsException {
	// this model goes at position 0, followed by sDM in order. Two extra models give an array of
	// three.
	StochasticDifferentialModel[] mods = new StochasticDifferentialModel[sDM.length + 1];
	mods[0] = this;
	// Each model's factor cache is cleared before it joins the compound model.
	mods[0].resetOnDemand();
	for( int i = 1; i <= sDM.length; i++) {
		mods[i] = sDM[i - 1];
		mods[i].resetOnDemand();
	}

	if( depVector == null) {
		return new StochasticDifferentialCompoundModel( mods, mods.length);
	}	
	else {
		return new StochasticDifferentialCompoundModel( mods, mods.length, depVector );
	}
}

/**
 * Combines an array of models to form a compound model.
 * @param sDM an array of {@link StochasticDifferentialModel} to combine
 * @return the compound model resulting of combining all the given models
 */
public static CompoundModel compoundModel (StochasticDifferentialModel[] sDM) throws BondsException {
	return compoundModel(sDM, null);
}

/**
 * Combines an array of models to form a compound model.
 * @param sDM an array of {@link StochasticDifferentialModel} to combine
 * @param depVector if this parameters si <tt>!=null</tt> then the relation between
 * submodels is isn't built from scratch, the Vector is used as the representation
 * of the graph of relations
 * @return the compound model resulting of combining all the given models, using in the
 * moment of setting the dependencies the hints from the Vector (if parameter not <tt>null</tt>)
 */
public static CompoundModel compoundModel (StochasticDifferentialModel[] sDM, Vector depVector) throws BondsException {
	// sDM must be non-empty; an empty array gives a negative array size. {a, b, c} becomes
	// a.comp({b, c}), and a single model yields a compound of one.
	StochasticDifferentialModel[] mods = new StochasticDifferentialModel[sDM.length - 1];
	for( int i = 0; i <= mods.length - 1; i++) {
		mods[i] = sDM[i + 1];
	}
	return sDM[0].comp(mods, depVector);
}

/**
 * Combines two models to form a compound model. 
 * @param a a {@link StochasticDifferentialModel} to combine
 * @param b another {@link StochasticDifferentialModel} to combine
 * @return the resulting compound model
 */
public static CompoundModel compoundModel (StochasticDifferentialModel a, StochasticDifferentialModel b) throws BondsException {
	return compoundModel(new StochasticDifferentialModel[]{ a, b});
}

/**
 * Combines three models to form a compound model. 
 * @param a a {@link StochasticDifferentialModel} to combine
 * @param b another {@link StochasticDifferentialModel} to combine
 * @param c another {@link StochasticDifferentialModel} to combine
 * @return the resulting compound model
 */
public static CompoundModel compoundModel (
		StochasticDifferentialModel a,
		StochasticDifferentialModel b,
		StochasticDifferentialModel c
) throws BondsException {
	return compoundModel(new StochasticDifferentialModel[]{ a, b, c});
}

/**
 * Combines four models to form a compound model. 
 * @param a a {@link StochasticDifferentialModel} to combine
 * @param b another {@link StochasticDifferentialModel} to combine
 * @param c another {@link StochasticDifferentialModel} to combine
 * @param d another {@link StochasticDifferentialModel} to combine
 * @return the resulting compound model
 */
public static CompoundModel compoundModel (
		StochasticDifferentialModel a,
		StochasticDifferentialModel b,
		StochasticDifferentialModel c,
		StochasticDifferentialModel d
) throws BondsException {
	return compoundModel(new StochasticDifferentialModel[]{ a, b, c, d});
}

/**
 * Combines five models to form a compound model. 
 * @param a a {@link StochasticDifferentialModel} to combine
 * @param b another {@link StochasticDifferentialModel} to combine
 * @param c another {@link StochasticDifferentialModel} to combine
 * @param d another {@link StochasticDifferentialModel} to combine
 * @param e another {@link StochasticDifferentialModel} to combine
 * @return the resulting compound model
 */
public static CompoundModel compoundModel (
		StochasticDifferentialModel a,
		StochasticDifferentialModel b,
		StochasticDifferentialModel c,
		StochasticDifferentialModel d,
		StochasticDifferentialModel e
) throws BondsException {
	return compoundModel(new StochasticDifferentialModel[]{ a, b, c, d, e});
}

public abstract Context dV(
		Context oldCon,
		double t,
		double dT,
		Path path,
		RandomGenerator gen,
		Context increments
) throws BondsException;

public Context dV_StochasticDifferentialModel (
		Context oldCon,
		double t,
		double dT,
		Path path,
		RandomGenerator gen,
		Context increments
) throws BondsException {
	return dV(oldCon, t, dT, path, gen, increments);
}

private int totalFactors=-1;

/**
 * Sums the per-process factor counts: {2, 1} gives 3.
 */
private int countTotalFactors(){
	int[] nFact = getNFactors();
	int tot=0;
	for(int i = 0; i <= nFact.length - 1; i++) {
		tot+=nFact[i];
	}
	return tot;
}

/**
 * @return the first submodel handling the given context found while
 * walking up the chain of super models, or null if there is none
 * @param context the name of the context to look for
 */
protected StochasticDifferentialModel seekUpwards (String context)
{
    StochasticDifferentialModel current= this;
    StochasticDifferentialModel result= null;
    
    // Checks the nearest super model first, so the closest enclosing match wins. This model's own
    // submodels are never searched.
    while (current.getSuperModel() != null )
    {
        result= current.getSuperModel().getSubmodelForContext(context);
        if (result != null)
            return result;
        
        current= current.getSuperModel();
    }
    
    return null;
}

/**
 * @return the root of the model lattice (or the model itself)
 */
protected StochasticDifferentialModel seekRoot ()
{
    StochasticDifferentialModel result= this;
    
    // Ends at the first model with no super model. That model is this one if it is top-level.
    while (result.getSuperModel() != null )
    {
        result= result.getSuperModel();
    }
    
    return result;
}

/**
 * Resets cached data of the model.
 */
public void resetOnDemand(){
	// Clears only the cached factor total.
	totalFactors = -1;
}

}
