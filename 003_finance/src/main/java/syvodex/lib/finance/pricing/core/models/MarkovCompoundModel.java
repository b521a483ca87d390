/*
 * Combines several Markov models into one Markov model by forwarding every call to an
 * InternalMarkovCompoundModel built from the submodels. The constructors copy the submodels into a
 * StochasticDifferentialModel array and build the internal object. When a Vector of Dependency
 * entries is given, each entry is then registered on that object as a hard or ordinary dependency,
 * so dependencies are always added after the submodels are in place. All later queries,
 * correlation settings and simulation steps read and change state held in internal, the only state
 * this class keeps.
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

class MarkovCompoundModel extends MarkovModel implements CompoundModel {
    
    /**
     * Holds the submodels, dependencies and correlations; it is set once in the first constructor
     * and every method below delegates to it.
     */
    InternalMarkovCompoundModel internal;
    
    public MarkovCompoundModel (MarkovModel[] markovmodels,int nmodels) throws BondsException {
	StochasticDifferentialModel[] models=new StochasticDifferentialModel[nmodels];
	// Only the first nmodels entries are copied, so nmodels may be smaller than the array length,
	// but a larger value throws ArrayIndexOutOfBoundsException.
	for (int i=0; i<=nmodels-1; i++)
	    models[i]=markovmodels[i];
	internal=new InternalMarkovCompoundModel(models,nmodels);
    }
    public MarkovCompoundModel (MarkovModel[] markovmodels,int nmodels,Vector dependencies) throws BondsException {
	// Chaining first makes internal exist before the loop below calls addDependency or
	// addHardDependency, which both use it.
	this(markovmodels,nmodels);
	for (int i=0; i<=dependencies.size()-1; i++) {
	    Dependency dep=(Dependency)dependencies.get(i);
	    // The hard flag picks which registration is made; an entry that is not a Dependency makes
	    // the cast throw ClassCastException.
	    if (dep.hard)
		addHardDependency(dep.name1,dep.name2);
	    else
		addDependency(dep.name1,dep.name2);
	}
    }
    public MarkovCompoundModel (MarkovModel m1,MarkovModel m2) throws BondsException {
	// Array position becomes the submodel index, so m1 is index 0 and m2 is index 1 for
	// getSubmodel and the correlation setters.
	this(new MarkovModel[]{m1,m2},2);
    }
    public MarkovCompoundModel (MarkovModel m1,MarkovModel m2,MarkovModel m3) throws BondsException {
	this(new MarkovModel[]{m1,m2,m3},3);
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
    
    public int getNVariables () {
	return internal.getNVariables();
    }
    public int[] getNFactors () {
	return internal.getNFactors();
    }
    public int getNumeraire () {
	return internal.getNumeraire();
    }
    public Context getInitialContext () throws BondsException {
	return internal.getInitialContext();
    }
    /**
     * The whole step is handed to internal, which sees all submodels and their correlations
     * together.
     */
    public Context dV (Context context,double time,double step,RandomGenerator generator,Context referenceContext) throws BondsException {
	return internal.dV(context,time,step,generator,referenceContext);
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
    public double[][] getCorrelationMatrix () throws BondsException {
	return internal.getCorrelationMatrix();
    }
    
    public StochasticDifferentialModel getUpdatedModel (Context context,double mat) throws BondsException {
	return internal.getUpdatedModel(context,mat);
    }
    public Context dV_StochasticDifferentialModel (Context context,double time,double step,Path path,RandomGenerator generator,Context referenceContext) throws BondsException {
	return internal.dV_StochasticDifferentialModel(context,time,step,path,generator,referenceContext);
    }
    
}
