/*
 * Combines several semimartingale Markov models into one by forwarding almost every call to an
 * InternalSemimartingaleMarkovCompoundModel. While copying the submodels, the constructor records
 * whether any variable of any submodel has jump conditions. dV uses that flag: without jumps it
 * runs the inherited step unchanged. With jumps, after the inherited step it applies jump
 * conditions for each compound variable that internal reports as still pending in the input
 * context. Dependencies are registered on internal only after it has been built.
 */
package syvodex.lib.finance.pricing.core.models;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contracts.Path;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;
import syvodex.lib.finance.pricing.models.CompoundModel;
import syvodex.lib.finance.pricing.models.Dependency;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

class SemimartingaleMarkovCompoundModel extends SemimartingaleMarkovModel implements CompoundModel {
    
    /**
     * Shared delegate for all queries, correlations and jump data; it is set once in the first
     * constructor.
     */
    private InternalSemimartingaleMarkovCompoundModel internal;
    /**
     * Set once during construction and read by every dV call; it stays false only if no submodel
     * variable reports any jump condition.
     */
    private boolean hasJumps=false;
    
    public SemimartingaleMarkovCompoundModel (SemimartingaleMarkovModel[] semimartingales,int nmodels) throws BondsException {
	StochasticDifferentialModel[] models=new StochasticDifferentialModel[nmodels];
	for (int i=0; i<=nmodels-1; i++) {
	    models[i]=semimartingales[i];
	    // The break leaves only this inner loop, so the outer loop still copies every submodel
	    // into models.
	    for (int j=0; j<=semimartingales[i].getNVariables()-1; j++)
		if (semimartingales[i].getNJumpConditions(j)>0) {
		    hasJumps=true;
		    break;
		}
	}
	internal=new InternalSemimartingaleMarkovCompoundModel(models,nmodels);
    }
    public SemimartingaleMarkovCompoundModel (SemimartingaleMarkovModel[] semimartingales,int nmodels,Vector dependencies) throws BondsException {
	// Chaining first ensures internal exists before dependencies are registered on it.
	this(semimartingales,nmodels);
	for (int i=0; i<=dependencies.size()-1; i++) {
	    Dependency dep=(Dependency)dependencies.get(i);
	    // Each entry must be a Dependency, or the cast throws ClassCastException; its hard flag
	    // chooses the registration call.
	    if (dep.hard)
		addHardDependency(dep.name1,dep.name2);
	    else
		addDependency(dep.name1,dep.name2);
	}
    }
    public SemimartingaleMarkovCompoundModel (SemimartingaleMarkovModel s1,SemimartingaleMarkovModel s2) throws BondsException {
	// Array order sets the submodel indices, so s1 is 0 and s2 is 1.
	this(new SemimartingaleMarkovModel[]{s1,s2},2);
    }
    public SemimartingaleMarkovCompoundModel (SemimartingaleMarkovModel s1,SemimartingaleMarkovModel s2,SemimartingaleMarkovModel s3) throws BondsException {
	this(new SemimartingaleMarkovModel[]{s1,s2,s3},3);
    }
    
    public int getNVariables () {
	return internal.getNVariables();
    }
    public int getNumeraire () {
	return internal.getNumeraire();
    }
    public Context getInitialContext () throws BondsException {
	return internal.getInitialContext();
    }
    public double[][] getCorrelationMatrix () throws BondsException {
	return internal.getCorrelationMatrix();
    }
    
    public StochasticDifferentialModel getUpdatedModel (Context context,double mat) throws BondsException {
	return internal.getUpdatedModel(context,mat);
    }
	
    public double evaluateCoef (int m,int var,double[] x) throws BondsException {
	return internal.evaluateCoef(m,var,x);
    }
    public int[] getNFactors () {
	return internal.getNFactors();
    }
    public int getTraded () {
	return internal.getTraded();
    }
    public int getExternal () throws BondsException {
	return internal.getExternal();
    }
    public double[] getExternalVariables (Context context) throws BondsException {
	return internal.getExternalVariables(context);
    }
    public String[] getExternalReferences (Context context) throws BondsException {
	return internal.getExternalReferences(context);
    }
    public int[] getCategoriesForExternalReferences () throws BondsException {
	return internal.getCategoriesForExternalReferences();
    }
    
    public int getNJumpConditions (int var) {
	return internal.getNJumpConditions(var);
    }
    public int[] getFixedVariablesForCondition (int var,int n) throws BondsException {
	return internal.getFixedVariablesForCondition(var,n);
    }
    public double[] getJumpCondition (int var,int n,double[] externalVariables) throws BondsException {
	return internal.getJumpCondition(var,n,externalVariables);
    }
    public double getJumpValue (int var,int n,double[] externalVariables) throws BondsException {
	return internal.getJumpValue(var,n,externalVariables);
    }
    public String[] getExternalReferencesInJumpConditions (int var,Context context) throws BondsException {
	return internal.getExternalReferencesInJumpConditions(var,context);
    }
    
    /**
     * The result is built from the inherited step and then passed through the jump pass, so jump
     * handling only runs when hasJumps is set.
     */
    public Context dV (Context context,double time,double step,RandomGenerator generator,Context referenceContext) throws BondsException { //overriding
	if (hasJumps) {
	    // The inherited step produces the stepped context; its variables become x2, while x1 holds
	    // the variables before the step.
	    Context referenceContext2=super.dV(context,time,step,generator,referenceContext);
	    double[] x1=getVariables(context);
	    double[] x2=getVariables(referenceContext2);
	    int nvar=getNVariables();
	    for (int var=0; var<=nvar-1; var++)
		if (internal.processHasNotAppliedJumpConditions(var,context)) {
		    int njumps=getNJumpConditions(var);
		    // A variable with zero jump conditions is skipped, because there is nothing to add for
		    // it.
		    if (njumps>0) {
			// x2 and x1 are passed with the step, the variable count and the condition count, so
			// the jump pass sees the state both before and after the move.
			addInternalJumpConditions(var,x2,x1,time,step,nvar,njumps,context);
		    }
		}
	    // The returned context is built from x2 after the jump pass, so any change
	    // addInternalJumpConditions makes to that array is carried into the result, while
	    // referenceContext2 itself is not returned.
	    return getContext(x2,null);
	} else
	    return super.dV(context,time,step,generator,referenceContext);
    }
    /**
     * The path-based step goes straight to internal and does not take the jump pass in dV above.
     */
    public Context dV_StochasticDifferentialModel (Context context,double time,double step,Path path,RandomGenerator generator,Context referenceContext) throws BondsException {
	return internal.dV_StochasticDifferentialModel(context,time,step,path,generator,referenceContext);
    }
    
    public int getNModels () {
	return internal.getNModels();
    }
    public StochasticDifferentialModel getSubmodel (int index) {
	return internal.getSubmodel(index);
    }
    public StochasticDifferentialModel getSubmodelForContext (String name) {
	return internal.getSubmodelForContext(name);
    }
    public int getSubmodelIndexForContext (String name) {
	return internal.getSubmodelIndexForContext(name);
    }
    public Vector getDependencies () {
	return internal.getDependencies();
    }
    
    public void addDependency (String contextName1,String contextName2) {
	internal.addDependency(contextName1,contextName2);
    }
    public void addHardDependency (String contextName1,String contextName2) {
	internal.addHardDependency(contextName1,contextName2);
    }
    public void setCorrelation (int model1,int var1,int model2,int var2,double rho) throws BondsException {
	internal.setCorrelation(model1,var1,model2,var2,rho);
    }
    public void setInterModelCorrelation (int model1,int model2,int model1var1,int model1var2,int model2var1,int model2var2,double rho) {
	internal.setInterModelCorrelation(model1,model2,model1var1,model1var2,model2var1,model2var2,rho);
    }
    public void setInterModelCorrelationMatrix (int model1,int model2,double[][] m) throws InvalidParametersException {
	internal.setInterModelCorrelationMatrix(model1,model2,m);
    }
    
}
