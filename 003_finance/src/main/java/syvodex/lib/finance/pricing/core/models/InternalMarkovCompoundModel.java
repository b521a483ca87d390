package syvodex.lib.finance.pricing.core.models;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contracts.Path;
import syvodex.lib.finance.pricing.core.util.ConstGenerator;
import syvodex.lib.finance.pricing.core.util.CorrelatedNormalDistribution;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;
import syvodex.lib.finance.pricing.models.Dependency;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/** A MarkovModel compounded from a list of submodels. */
class InternalMarkovCompoundModel extends StochasticDifferentialCompoundModel {
	/** The list of submodels that make up the InternalMarkovCompoundModel. */
	private MarkovModel[] models;
	/** Constructs a new InternalMarkovCompoundModel from the given models.
	@param submodelsList A list of MarkovModels which should comprise the newly created InternalMarkovCompoundModel.
	@param NModels Number of MarkovModels in the compound
	@throws BondsException if not all models are instances of MarkovModel. */
	public InternalMarkovCompoundModel(StochasticDifferentialModel[] submodelsList, int NModels) throws BondsException {
		// The superclass sees the array first, so its own checks run before any cast here.
		super(submodelsList, NModels);
		models = new MarkovModel[NModels];
		try {
			// A cast failure on any entry aborts construction; entries past NModels are never
			// read.
			for (int i = 0; i <= NModels-1; i++) {
				models[i] = (MarkovModel)submodelsList[i];
			}
		} catch (ClassCastException e) {
			throw new BondsException("InternalMarkovCompoundModel.InternalMarkovCompoundModel(): Not all models are instances of MarkovModel.", e);
		}
	}
	/** Constructs a new InternalMarkovCompoundModel from the given models with internalDependencies.
	@param submodelsList A list of MarkovModels which should comprise the newly created InternalMarkovCompoundModel.
	@param NModels Number of MarkovModels in the compound
	@param internalDependencies Dependencies description
	@throws BondsException in most cases. */
	public InternalMarkovCompoundModel(StochasticDifferentialModel[] submodelsList, int NModels, Vector internalDependencies) throws BondsException {
		this(submodelsList, NModels);
		Dependency d;
		// Dependencies are applied in list order after the submodel array is filled; an empty
		// Vector adds none.
		for (int i=0; i <= internalDependencies.size()-1; i++) {
			d = (Dependency)internalDependencies.get(i);
			if (d.hard) addHardDependency(d.name1,d.name2);
			else addDependency(d.name1,d.name2);
		}
	}
	/**
	 * Arguments are still checked by the array constructor's cast, so a non-Markov submodel fails
	 * there.
	 */
	public InternalMarkovCompoundModel(MarkovModel Model1, MarkovModel Model2) throws BondsException {
		this(new StochasticDifferentialModel[] {Model1,Model2}, 2);
	}
	public InternalMarkovCompoundModel(MarkovModel Model1, MarkovModel Model2, MarkovModel Model3) throws BondsException {
		this(new StochasticDifferentialModel[] {Model1,Model2,Model3}, 3);
	}

	/** Implementation of the method dV for the internalMarkovCompoundModel. */
	public Context dV(Context V, double t, double dt, RandomGenerator random, Context context) throws BondsException {
		return dV_dispatcher(V, t, dt, random, context, false);
	}
	/** Implementation of the method dV for the internalMarkovCompoundModel. */
	public Context dV_StochasticDifferentialModel(Context V, double t, double dt, Path path, RandomGenerator random, Context context) throws BondsException {
		return dV_dispatcher(V, t, dt, random, context, true);
	}	
	/** Implementation of the method dV for the internalMarkovCompoundModel. */
	public Context dV_MarkovModel(Context V, double t, double dt, RandomGenerator random, Context context) throws BondsException {
		return dV_dispatcher(V, t, dt, random, context, true);
	}
	/** Shared implementation of dV, dV_StochasticDifferentialModel and dV_MarkovModel; the flag selects whether submodels are advanced with dV_MarkovModel or dV. */
	private Context dV_dispatcher(Context V, double t, double dt, RandomGenerator random, Context context, boolean isMarkovModel) throws BondsException {
		int i,j,k=0;

		// Dependency tables are built lazily on first use; hasHardDependency stays null until
		// then.
		if (hasHardDependency == null) {
			processDependencies();
		}

		RandomGenerator internalRandom;
		double[] allrandoms;
		// A ConstGenerator already holds fixed draws, so it is passed through uncorrelated; others
		// are correlated through the Cholesky factor unless the correlation is the identity.
		if (!(random instanceof ConstGenerator)) {
			if(identityMatrix) {
				internalRandom=random;
			} else {
				internalRandom = new CorrelatedNormalDistribution(random, getCholeskyMatrix());
			}
		} else {
			internalRandom=random;
		}
		// One draw covers every factor of every submodel, taken in model order.
		allrandoms = internalRandom.getRandomNumbers(getTotalFactors());

		int modelsize,NModels;
		NModels = getNModels();
		String[] nodeNames = getStartNodes();

		RandomGenerator[] submodelRandoms;
		double[] submodelRs;

		RandomGenerator subRandom;
		submodelRandoms = new RandomGenerator[NModels];
		// The draws are sliced in declaration order: with factor counts 2 and 3, model 0 gets
		// allrandoms[0..1] and model 1 gets allrandoms[2..4]. The slices are indexed by original
		// model number, not by shuffle position.
		for (i = 0; i <= NModels-1; i++) {
			modelsize=models[i].getTotalFactors();
			submodelRs = new double[modelsize];
			for (j = 0;j <= modelsize-1; j++) {
				submodelRs[j] = allrandoms[k]; k+=1;
			}
			subRandom = new ConstGenerator(submodelRs);
			submodelRandoms[i] = subRandom;
		}

		ContextGraph[] submodelContextGraphs = new ContextGraph[NModels];
		Context submodelInitialContext;
		ContextGraph collectCG;
		Context[] v=new Context[NModels];
		ContextGraph[] pom;
		// Submodels are advanced in shuffleModels order so that one with a hard dependency sees
		// results already computed earlier in this step.
		for (i=0; i<=NModels-1;i++) {
			submodelInitialContext = V.contextGraph.findByName(nodeNames[shuffleModels[i]]);
			Context hardV = null;
			if (hasHardDependency[shuffleModels[i]]) {
				ContextGraph[] cgs;
				// The graph passed to a hard-dependent submodel holds clones of every result up to
				// and including position i, so the submodel cannot alter them.
				cgs = new ContextGraph[i+1];
				// Position i has no result yet, so its initial context graph stands in for it.
				submodelContextGraphs[i] = models[shuffleModels[i]].getInitialContext().contextGraph;
				for (j=0; j<=i;j++) {
					cgs[j] = (ContextGraph)submodelContextGraphs[j].clone();
				}
				collectCG = new ContextGraph(cgs,i+1,hardDependencies[shuffleModels[i]]);
				
				if (context != null) {
					// An outer context, when present, is joined in front so external hard
					// dependencies can be resolved.
					collectCG = new ContextGraph(new ContextGraph[]{(ContextGraph)context.contextGraph.clone(), collectCG}, 2, hardExtDependencies[shuffleModels[i]]);
				}
			
				hardV=collectCG.findByName(nodeNames[shuffleModels[i]]);
			}
			if (isMarkovModel) {
				v[i] = models[shuffleModels[i]].dV_MarkovModel(submodelInitialContext,t,dt,submodelRandoms[shuffleModels[i]], hardV);
			} else {
				v[i] = models[shuffleModels[i]].dV(submodelInitialContext,t,dt,submodelRandoms[shuffleModels[i]], hardV);
			}
			// Overwrites the placeholder stored above with the submodel's actual result.
			submodelContextGraphs[i] = v[i].contextGraph;
		}
		pom = new ContextGraph[NModels];
		// invShuffle maps back from shuffle positions to declaration order so the returned graph
		// matches the start node order.
		for (i = 0; i <= NModels-1; i++) {
			pom[i] = submodelContextGraphs[invShuffle[i]];
		}

		return new ContextGraph(pom,NModels, internalDependencies).getNode(0);
	}

	/**
	 * Each submodel is updated from its own node of V0 in declaration order, and the dependencies
	 * are carried to the new compound.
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

		return new InternalMarkovCompoundModel(updatedmodels, NModels, internalDependencies);
	}
}
