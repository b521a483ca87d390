/*
 * Specialises the semimartingale compound to submodels that are
 * RationalSemimartingaleMarkovModels, so that a coefficient can be returned as an IntervalRat.
 * getCoef routes a compound process index to the submodel that owns it, and getUpdatedModel
 * rebuilds the compound of the same type from updated submodels.
 */
package syvodex.lib.finance.pricing.core.models;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contracts.Path;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;
import syvodex.lib.finance.pricing.core.util.functions.IntervalRat;
import syvodex.lib.finance.pricing.models.Dependency;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

class InternalRationalSemimartingaleMarkovCompoundModel extends InternalSemimartingaleMarkovCompoundModel {
	private RationalSemimartingaleMarkovModel[] models;
	/**
	 * Start index of each submodel's variables in the compound variable vector, built the same way
	 * as the parent's offsets that getSubmodelForProcess reads.
	 */
	private int[] processOffset;
	
	public InternalRationalSemimartingaleMarkovCompoundModel(StochasticDifferentialModel[] submodelsList, int NModels) throws BondsException {
		super(submodelsList, NModels);
		models = new RationalSemimartingaleMarkovModel[NModels];
		processOffset = new int[NModels];
		
		int offset = 0;
		try {
			for (int i=0; i<=NModels-1; i++) {
				// The parent constructor has already cast each submodel to
				// SemimartingaleMarkovModel, so this narrower cast is the one that can fail here,
				// and the failure is rethrown as a BondsException.
				models[i] = (RationalSemimartingaleMarkovModel)submodelsList[i];
				processOffset[i] = offset;
				// Running total of the variables seen so far; for example, submodels with 2 and 3
				// variables get offsets 0 and 2.
				offset += models[i].getNVariables();
			}
		} catch (ClassCastException e) {
			throw new BondsException("InternalRationalSemimartingaleMarkovCompoundModel.InternalRationalSemimartingaleMarkovCompoundModel(): Not all models are instances of RationalSemimartingaleMarkovModel.",e);
		}
	}
	
	/**
	 * Each Dependency is registered as hard or soft according to its hard flag, after the
	 * submodels have been set up by the two-argument constructor.
	 */
	public InternalRationalSemimartingaleMarkovCompoundModel(StochasticDifferentialModel[] submodelsList, int NModels, Vector internalDependencies) throws BondsException {
		this(submodelsList, NModels);
		Dependency d;
		for (int i=0; i <= internalDependencies.size()-1; i++) {
			d = (Dependency)internalDependencies.get(i);
			if (d.hard) addHardDependency(d.name1,d.name2);
			else addDependency(d.name1,d.name2);
		}
	}
	
 	public InternalRationalSemimartingaleMarkovCompoundModel(RationalSemimartingaleMarkovModel Model1, RationalSemimartingaleMarkovModel Model2) throws BondsException {
 		this(new StochasticDifferentialModel[] {Model1,Model2}, 2);
 	}

 	public InternalRationalSemimartingaleMarkovCompoundModel(RationalSemimartingaleMarkovModel Model1, RationalSemimartingaleMarkovModel Model2, RationalSemimartingaleMarkovModel Model3) throws BondsException {
 		this(new StochasticDifferentialModel[] {Model1,Model2,Model3}, 3);
 	}
 	
 	/**
 	 * For offsets [0, 2], process 3 maps to submodel 1 with local index 1, and the factor index is
 	 * passed through unchanged.
 	 */
 	public IntervalRat getCoef(int num, int factor) throws BondsException {
 		int submodelNum = getSubmodelForProcess(num);
		int submodelProcessIndex = getSubmodelProcessIndex(submodelNum, num);
 		return models[submodelNum].getCoef(submodelProcessIndex, factor);
 	}

 	/**
 	 * Each submodel is updated from its own node of V0, found by start-node name, and the internal
 	 * dependencies are carried over, so the new compound has the same structure.
 	 */
 	public StochasticDifferentialModel getUpdatedModel (Context V0, double dt) throws BondsException {
 		int NModels;
 		int i;
 		if (hasHardDependency == null) {
 			processDependencies();
 		}
 		NModels = getNModels();
 		String[] nodeNames = getStartNodes();
 		StochasticDifferentialModel[] updatedmodels = new StochasticDifferentialModel[NModels];
 		Context submodelInitialContext;

 		for (i = 0; i <= NModels - 1; i++) {
 			submodelInitialContext = V0.contextGraph.findByName(nodeNames[i]);
 			updatedmodels[i] = models[i].getUpdatedModel(submodelInitialContext,dt);
 		}
 		return new InternalRationalSemimartingaleMarkovCompoundModel(updatedmodels, NModels, internalDependencies);
 	}
 	
 	/**
 	 * Forwards to the inherited dV that takes a path, rather than to the
 	 * InternalMarkovCompoundModel dispatcher, which would advance the submodels with
 	 * dV_MarkovModel.
 	 */
 	public Context dV_StochasticDifferentialModel(Context V, double t, double dt, Path path, RandomGenerator random, Context context) throws BondsException {
 		return super.dV(V, t, dt, path, random, context);
 	}
}
