/*
 * Combines several rational semimartingale Markov models into one such model by forwarding each
 * call to an InternalRationalSemimartingaleMarkovCompoundModel. The constructors copy the
 * submodels into a StochasticDifferentialModel array and build that internal object. Any
 * Dependency entries are registered afterwards, each one either as a hard or as an ordinary
 * dependency. Coefficients, external references, correlations and simulation steps are all
 * answered by internal. The simulation step dV is not overridden here, so the step inherited from
 * the parent classes is used.
 */
package syvodex.lib.finance.pricing.core.models;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contracts.Path;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;
import syvodex.lib.finance.pricing.core.util.functions.IntervalRat;
import syvodex.lib.finance.pricing.models.CompoundModel;
import syvodex.lib.finance.pricing.models.Dependency;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

class RationalSemimartingaleMarkovCompoundModel extends RationalSemimartingaleMarkovModel implements CompoundModel {
    
    /**
     * The single shared delegate; it is created in the first constructor, and every other
     * constructor chains to that one before using it.
     */
    InternalRationalSemimartingaleMarkovCompoundModel internal;
    
    public RationalSemimartingaleMarkovCompoundModel (RationalSemimartingaleMarkovModel[] semimartingales,int nmodels) throws BondsException {
	StochasticDifferentialModel[] models=new StochasticDifferentialModel[nmodels];
	// Copies exactly nmodels entries; a count larger than the array throws
	// ArrayIndexOutOfBoundsException, and a smaller one leaves the extra models out.
	for (int i=0; i<=nmodels-1; i++)
	    models[i]=semimartingales[i];
	internal=new InternalRationalSemimartingaleMarkovCompoundModel(models,nmodels);
    }
    public RationalSemimartingaleMarkovCompoundModel (RationalSemimartingaleMarkovModel[] semimartingales,int nmodels,Vector dependencies) throws BondsException {
	// Chaining first ensures internal exists before the dependency loop registers entries on it.
	this(semimartingales,nmodels);
	for (int i=0; i<=dependencies.size()-1; i++) {
	    Dependency dep=(Dependency)dependencies.get(i);
	    // Each entry must be a Dependency, or the cast throws ClassCastException; its hard flag
	    // chooses between the two registration calls.
	    if (dep.hard)
		addHardDependency(dep.name1,dep.name2);
	    else
		addDependency(dep.name1,dep.name2);
	}
    }
    public RationalSemimartingaleMarkovCompoundModel (RationalSemimartingaleMarkovModel s1,RationalSemimartingaleMarkovModel s2) throws BondsException {
	// Array order sets the submodel indices, so s1 is 0 and s2 is 1 in getSubmodel and the
	// correlation setters.
	this(new RationalSemimartingaleMarkovModel[]{s1,s2},2);
    }
    public RationalSemimartingaleMarkovCompoundModel (RationalSemimartingaleMarkovModel s1,RationalSemimartingaleMarkovModel s2,RationalSemimartingaleMarkovModel s3) throws BondsException {
	this(new RationalSemimartingaleMarkovModel[]{s1,s2,s3},3);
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
    /**
     * Coefficients come from internal, and evaluateCoef inherited from the parent class calls this
     * method, so evaluation for the compound also runs through internal before
     * IntervalRat.getValueAt.
     */
    public IntervalRat getCoef (int m,int var) throws BondsException {
	return internal.getCoef(m,var);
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

    /**
     * The path-based step is passed to internal unchanged, together with the generator and the
     * reference context.
     */
    public Context dV_StochasticDifferentialModel (Context context,double time,double step,Path path,RandomGenerator generator,Context referenceContext) throws BondsException {
	return internal.dV_StochasticDifferentialModel(context,time,step,path,generator,referenceContext);
    }
    
}
