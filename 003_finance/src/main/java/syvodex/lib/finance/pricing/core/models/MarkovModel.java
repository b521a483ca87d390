/*
 * Base for models whose step dV takes no path, and the place where such models are combined. comp
 * checks that every extra model is also a MarkovModel. If so, it puts this model first, calls
 * resetOnDemand on each model and builds a MarkovCompoundModel; otherwise it hands the request to
 * the parent's comp.
 */
package syvodex.lib.finance.pricing.core.models;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contracts.Path;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;
import syvodex.lib.finance.pricing.models.CompoundModel;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

public abstract class MarkovModel extends StochasticDifferentialModel {
    
    public abstract Context dV (Context context,double time,double step,RandomGenerator generator,Context referenceContext) throws BondsException;
    
    /**
     * Example: with two extra Markov models, models2 has length 3, with this model at index 0 and
     * the others at 1 and 2. A single non-Markov entry sends the whole group to super.comp, so no
     * partial Markov compound is built.
     */
    public CompoundModel comp (StochasticDifferentialModel[] models,Vector dependencies) throws BondsException {
	boolean ok=true;
	for (int j=0; j<=models.length-1; j++)
	    if (!(models[j] instanceof MarkovModel)) {
		ok=false;
		break;
	    }
	if (ok) {
	    MarkovModel[] models2=new MarkovModel[models.length+1];
	    models2[0]=this;
	    models2[0].resetOnDemand();
	    for (int j=0; j<=models.length-1; j++) {
		models2[j+1]=(MarkovModel)models[j];
		models2[j+1].resetOnDemand();
	    }
	    // A null dependency list picks the constructor that skips the registration loop, which
	    // would otherwise call size on null.
	    if (dependencies==null)
		return new MarkovCompoundModel(models2,models2.length);
	    else
		return new MarkovCompoundModel(models2,models2.length,dependencies);
	} else
	    return super.comp(models,dependencies);
    }
    
    /**
     * The Path argument is ignored and the call goes to the path-free dV.
     */
    public Context dV (Context context,double time,double step,Path path,RandomGenerator generator,Context referenceContext) throws BondsException {
	return dV(context,time,step,generator,referenceContext);
    }   
    public Context dV_MarkovModel (Context context,double time,double step,RandomGenerator generator,Context referenceContext) throws BondsException {
	return dV(context,time,step,generator,referenceContext);
    }
}
