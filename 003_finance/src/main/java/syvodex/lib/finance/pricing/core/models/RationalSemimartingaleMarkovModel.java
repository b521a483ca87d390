/*
 * Semimartingale Markov model whose coefficients are IntervalRat functions. It is evaluated
 * through evaluateCoef, and it is combined by comp with other models of the same kind into a
 * RationalSemimartingaleMarkovCompoundModel. When any model in the group is of a different kind,
 * comp falls back to the parent's combination.
 */
package syvodex.lib.finance.pricing.core.models;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.util.functions.IntervalRat;
import syvodex.lib.finance.pricing.models.CompoundModel;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

public abstract class RationalSemimartingaleMarkovModel extends SemimartingaleMarkovModel {
    
    public abstract IntervalRat getCoef (int m,int var) throws BondsException;
    /**
     * Evaluation always goes through getCoef, so a subclass that overrides getCoef changes the
     * value returned here too.
     */
    public double evaluateCoef (int model,int var,double[] x) throws BondsException {
	return getCoef(model,var).getValueAt(x);
    }
    
    /**
     * Example: combining this model with two others gives an array of length 3 with this model at
     * index 0. If any entry is of another kind, the whole group goes to super.comp.
     */
    public CompoundModel comp (StochasticDifferentialModel[] models,Vector dependencies) throws BondsException {
	boolean ok=true;
	for (int j=0; j<=models.length-1; j++)
	    if (!(models[j] instanceof RationalSemimartingaleMarkovModel)) {
		ok=false;
		break;
	    }
	if (ok) {
	    RationalSemimartingaleMarkovModel[] models2=new RationalSemimartingaleMarkovModel[models.length+1];
	    models2[0]=this;
	    models2[0].resetOnDemand();
	    for (int j=0; j<=models.length-1; j++) {
		models2[j+1]=(RationalSemimartingaleMarkovModel)models[j];
		models2[j+1].resetOnDemand();
	    }
	    // A null list picks the constructor without the dependency loop, which would otherwise
	    // call size on null.
	    if (dependencies==null)
		return new RationalSemimartingaleMarkovCompoundModel(models2,models2.length);
	    else
		return new RationalSemimartingaleMarkovCompoundModel(models2,models2.length,dependencies);
	} else
	    return super.comp(models,dependencies);
    }
    
}
