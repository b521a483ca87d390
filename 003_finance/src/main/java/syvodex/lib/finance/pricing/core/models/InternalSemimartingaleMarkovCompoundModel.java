/*
 * Combines several SemimartingaleMarkovModel submodels into one model whose variables are the
 * submodels' variables laid end to end, with each submodel's start index recorded in
 * processOffset. Per-process queries such as coefficients, factor counts and jump conditions turn
 * a compound process index into a submodel and a local index, then rebuild that submodel's own
 * input vector from the compound one. The submodels' external references are sorted once, lazily,
 * into names found in the compound's own context graph and names outside it. A null
 * resolvedContextNames marks that this sorting has not yet happened. Names outside the compound
 * feed a compound-level external correlation matrix and external variable list, while names of
 * sibling submodels become inter-model correlations.
 */
package syvodex.lib.finance.pricing.core.models;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.models.Dependency;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/** A MarkovModel compounded from a list of submodels. */
class InternalSemimartingaleMarkovCompoundModel extends InternalMarkovCompoundModel {
	/** The list of submodels that make up the InternalSemimartingaleMarkovCompoundModel. */
	private SemimartingaleMarkovModel[] models;
	/**
	 * Start index of each submodel's variables in the compound variable vector.
	 */
	private int[] processOffset;
	/**
	 * Rows follow the compound's factors in submodel order; columns follow the factors of each
	 * external context, in the iteration order of externalContextNames.
	 */
	private double[][] externalCorrelations;
	private boolean[] hasExternalJC;
	/**
	 * Sum of the variable counts of all external contexts; this is the length of the array built
	 * by getExternalVariables.
	 */
	private int externalVariables;
	/**
	 * Both sets are filled together by resolveSubmodelExternalReferences. resolved holds names of
	 * nodes inside this compound's graph, and external holds all other names.
	 */
	private Set resolvedContextNames = null, externalContextNames = null;
	private int[] categoriesForExternalReferences;
	
	
	
	public InternalSemimartingaleMarkovCompoundModel(StochasticDifferentialModel[] submodels, int NModels) throws BondsException {
		super(submodels, NModels);
		models = new SemimartingaleMarkovModel[NModels];
		
		hasExternalJC = new boolean[getNVariables()];
		
		processOffset = new int[NModels];
		
		
		int offset = 0;
		try {
			for (int i=0; i<=NModels-1; i++) {
				models[i] = (SemimartingaleMarkovModel)submodels[i];
				processOffset[i] = offset;
				offset += models[i].getNVariables();
			}
		} catch (ClassCastException e) {
			throw new BondsException("InternalSemimartingaleMarkovCompoundModel.InternalSemimartingaleMarkovCompoundModel(): Not all models are instances of SemimartingaleMarkovModel.",e);
		}
	}

	/**
	 * The lazy resolution must run first, because the column layout depends on
	 * externalContextNames.
	 */
	protected void processCorrelationMatrix() throws BondsException {
		super.processCorrelationMatrix();
		
		if (resolvedContextNames == null) {
			resolveSubmodelExternalReferences();
		}

		int totalExternalFactors = 0;
		
		Iterator iter = externalContextNames.iterator();
		int i,j,k,n,m,kk,ll;
		String name;
		
		while (iter.hasNext()) {
			name = (String)iter.next();
			// The width of each external block is the total factor count of the model found by
			// seekUpwards for that name.
			totalExternalFactors += seekUpwards(name).getTotalFactors();
		}

		externalCorrelations = new double[getTotalFactors()][totalExternalFactors];
		
		Context initialContext = seekRoot().getInitialContext();
		Context subContext;
		int[] nFactors;
		
		// kk is the first row of the current submodel in externalCorrelations, and ll is the first
		// column of the current reference in the submodel's own external matrix.
		kk=0;
		
		for (i = 0; i <= models.length-1; i++) {
			subContext = initialContext.contextGraph.findByName(getStartNodes()[i]);
			String[] externalReferences = models[i].getExternalReferences(subContext);
			double[][] externalCorrelationMatrix = models[i].getExternalCorrelationMatrix(subContext);
			nFactors = models[i].getNExternalFactors(subContext);
			ll=0;
			for (j=0; j<=externalReferences.length-1; j++) {
				n = nFactors[j];
				// Slices this reference's n columns out of the submodel's matrix. For example,
				// with references A of 1 factor and B of 2 factors, B takes columns 1 and 2.
				double [][] ecm = new double[models[i].getTotalFactors()][n];
				for (k=0; k<=models[i].getTotalFactors()-1; k++) {
					for (m=0; m<=n-1; m++) {
						ecm[k][m] = externalCorrelationMatrix[k][ll+m];
					}
				}

				// A reference to a node outside the compound is copied into the compound's
				// external matrix; a reference to a sibling submodel becomes a correlation between
				// the two submodels.
				if (!resolvedContextNames.contains(externalReferences[j])) {
					int col = externalColumnOffset(externalReferences[j]);
					for (k=0; k<=models[i].getTotalFactors()-1; k++) {
						for (m=0; m<=n-1; m++) {
							externalCorrelations[kk+k][col+m] = ecm[k][m];
						}
					}
				} else {
					setInterModelCorrelationMatrix(i, getSubmodelIndexForContext(externalReferences[j]), ecm);
				}
				ll += n;	
			}
			kk += models[i].getTotalFactors();
		}
	}
	
	/**
	 * Column offset is the sum of the factor counts of the names that come before this one in
	 * iteration order. For example, X with 2 factors followed by Y gives Y the offset 2. A name
	 * that is not present gets the full width.
	 */
	private int externalColumnOffset(String name) throws BondsException {
		int col = 0;
		String s;
		Iterator iter = externalContextNames.iterator();
		while (iter.hasNext()) {
			s = (String)iter.next();
			if (Objects.equals(s, name)) return col;
			col += seekUpwards(s).getTotalFactors();
		}
		return col;
	}
	
	/**
	 * Duplicate references from several submodels collapse in the set. A name counts as resolved
	 * when any node of this compound's initial context graph carries it.
	 */
	private void resolveSubmodelExternalReferences() throws BondsException {
		Set externalReferences = new HashSet();
		String[] refs;
		int i,j;
		Context rootContext = getInitialContext();
		ContextGraph cg = rootContext.contextGraph;
		String[] nodenames = getStartNodes();
		int nmodels = getNModels();
		for (i = 0; i <= nmodels - 1; i++) {
			refs = models[i].getExternalReferences(cg.findByName(nodenames[i]));
			for (j=0; j<=refs.length-1; j++) {
				externalReferences.add(refs[j]);
			}
		}
		Iterator iter = externalReferences.iterator();
		resolvedContextNames = new HashSet();
		externalContextNames = new HashSet();
		externalVariables = 0;
		String name;
		int k;
		boolean found;
		while (iter.hasNext()) {
			name = (String)iter.next();
			found = false;
			for (k = 0; k <= cg.getNNodes()-1; k++) {
				if (Objects.equals(cg.getNode(k).getName(), name)) {
					found = true;
					break;
				}
			}
			if (found) {
				resolvedContextNames.add(name);
			} else {
				externalContextNames.add(name);
				// The variable count is read from the root model's initial context, not from this
				// compound's own graph.
				externalVariables += seekRoot().getInitialContext().contextGraph.findByName(name).getNVariables();
			}
		}
		
		Vector categoriesList = new Vector();
		
		// Categories are collected once per external reference occurrence, in submodel order and
		// then reference order, using the submodel's category at the same index j.
		for (i = 0; i <= nmodels - 1; i++) {
			refs = models[i].getExternalReferences(cg.findByName(nodenames[i]));
			for (j = 0; j <= refs.length - 1; j++) {
				if (externalContextNames.contains(refs[j]))
					categoriesList.add(new Integer(models[i].getCategoriesForExternalReferences()[j]));
			}
		}
		
		categoriesForExternalReferences = new int[categoriesList.size()];
		for (i = 0; i <= categoriesList.size() - 1; i++) {
			categoriesForExternalReferences[i] = ((Integer)categoriesList.get(i)).intValue();
		}
		
	}
	
	public InternalSemimartingaleMarkovCompoundModel(StochasticDifferentialModel[] submodels, int NModels, Vector internalDependencies) throws BondsException {
		this(submodels, NModels);
		Dependency d;
		for (int i=0; i <= internalDependencies.size()-1; i++) {
			d = (Dependency)internalDependencies.get(i);
			if (d.hard) addHardDependency(d.name1,d.name2);
			else addDependency(d.name1,d.name2);
		}
	}
 	public InternalSemimartingaleMarkovCompoundModel(SemimartingaleMarkovModel Model1, SemimartingaleMarkovModel Model2) throws BondsException {
 		this(new StochasticDifferentialModel[] {Model1,Model2}, 2);
 	}

 	public InternalSemimartingaleMarkovCompoundModel(SemimartingaleMarkovModel Model1, SemimartingaleMarkovModel Model2, SemimartingaleMarkovModel Model3) throws BondsException {
 		this(new StochasticDifferentialModel[] {Model1,Model2,Model3}, 3);
 	}
 	
 	/** Returns the submodel owning the given process: the last one whose offset does not exceed it. */
 	protected int getSubmodelForProcess(int num) {
 		int i;
 		for (i=processOffset.length-1; i>=0;i--) {
 			if (processOffset[i] <= num) return i;
 		}
 		return processOffset.length - 1;
 	}
 	
 	protected int getSubmodelProcessIndex(int submodelNum, int processNum) {
 		return processNum - processOffset[submodelNum];
 	}
 	
 	/**
 	 * Builds the submodel's input as its own variables, then the time, then its external
 	 * variables. For a submodel with 2 variables and 1 external variable, the result is [X[off],
 	 * X[off+1], time, ext].
 	 */
 	private double[] getXForSubmodel(int num, double[] X, int submodelNum, int submodelProcessIndex) throws BondsException {
 		double[] subX, externalVars;
 		double time;
 		int i;
 		subX = new double[models[submodelNum].getNVariables()+1+models[submodelNum].getExternal()];
 		for (i=0; i<=models[submodelNum].getNVariables()-1;i++) {
 			subX[i] = X[processOffset[submodelNum]+i];
 		}
 		// In X, the compound's variables are followed by the time, so the time sits at index
 		// getNVariables().
 		time = X[getNVariables()];
 		subX[models[submodelNum].getNVariables()] = time;
 		// External values are read from the context built from the whole of X, at the submodel's
 		// start node.
 		Context subContext = getContext(X, null);
 		Context subModelContext = subContext.contextGraph.findByName(getStartNodes()[submodelNum]);
 		externalVars = models[submodelNum].getExternalVariables(subModelContext);
 		for (i=0; i<=externalVars.length-1; i++) {
 			subX[models[submodelNum].getNVariables()+i+1] = externalVars[i];
 		}
 		return subX;
 	}
 	
 	public double evaluateCoef(int num, int factor, double[] X) throws BondsException {
 		int submodelNum = getSubmodelForProcess(num);
 		int submodelProcessIndex = getSubmodelProcessIndex(submodelNum, num);
 		double[] subX;
 		subX = getXForSubmodel(num, X, submodelNum, submodelProcessIndex);
 		return models[submodelNum].evaluateCoef(submodelProcessIndex, factor, subX);
 	}
 	
 	public int[] getNFactors() {
 		// Each submodel's per-process factor counts are placed at its offset, giving one entry per
 		// compound variable.
 		int[] nf = new int[getNVariables()];
 		int[] subnf;
 		int i,j;
 		for (i = 0; i <= getNModels()-1; i++) {
 			subnf = models[i].getNFactors();
 			for (j=0; j<=subnf.length-1; j++) {
 				nf[processOffset[i]+j] = subnf[j];
 			}
 		}
 		return nf;
 	}

 	public int getTraded() {
 		int traded, i;
 		traded = 0;
 		for (i=0; i<=getNModels()-1; i++) {
 			traded += models[i].getTraded();
 		}
 		return traded;
 	}
 	/**
 	 * Lazily resolves the references, then returns the variable count of the contexts outside the
 	 * compound.
 	 */
 	public int getExternal() throws BondsException {
 		if (resolvedContextNames == null) {
 			resolveSubmodelExternalReferences();
 			return externalVariables;
 		} else return externalVariables;
	}
 	
 	public double[] getExternalVariables(Context cg) throws BondsException {
 		if (resolvedContextNames == null) resolveSubmodelExternalReferences();
 		
 		double[] values;
 		int k,n;
 		String name;
 		Context sub;
 		// Values follow the iteration order of externalContextNames, and each context's variables
 		// follow in index order, which matches the column order used in externalColumnOffset.
 		values = new double[externalVariables];
 		k = 0;
 		Iterator iter = externalContextNames.iterator();
 		while (iter.hasNext()) {
 			name = (String)iter.next();
 			sub = cg.contextGraph.findByName(name);
 			for (n=0; n<=sub.getNVariables()-1; n++) {
 				values[k] = sub.getVariable(n);
 				k++;
 			}
 		}
 		
 		return values;
 	}
 	
 	/**
 	 * The argument is not read; the names come from the cached set in the same order that
 	 * getExternalVariables uses.
 	 */
 	public String[] getExternalReferences(Context cg) throws BondsException {
 		if (resolvedContextNames == null) resolveSubmodelExternalReferences();		
 		int j;
 		String[] names = new String[externalContextNames.size()];
 		j = 0;
 		Iterator iter = externalContextNames.iterator();
 		while (iter.hasNext()) {
 			names[j] = (String)iter.next();
 			j++;
 		}
 		return names;
 	}
 	
	public int[] getCategoriesForExternalReferences() throws BondsException {
		if (resolvedContextNames == null) resolveSubmodelExternalReferences();
		return categoriesForExternalReferences;
	}
 	
 	public int getNJumpConditions(int num) {
 		int submodelNum = getSubmodelForProcess(num);
 		int submodelProcessIndex = getSubmodelProcessIndex(submodelNum, num);
 		return models[submodelNum].getNJumpConditions(submodelProcessIndex);
 	}
 	
 	public int[] getFixedVariablesForCondition(int num, int condition) throws BondsException {
 		int submodelNum = getSubmodelForProcess(num);
 		int submodelProcessIndex = getSubmodelProcessIndex(submodelNum, num);
 		return models[submodelNum].getFixedVariablesForCondition(submodelProcessIndex, condition);
 	}
 	public double[] getJumpCondition(int num, int condition, double[] X) throws BondsException {
 		double[] v;
 		int submodelNum = getSubmodelForProcess(num);
 		int submodelProcessIndex = getSubmodelProcessIndex(submodelNum, num);
 		v = getXForSubmodel(num, X, submodelNum, submodelProcessIndex);
 		return models[submodelNum].getJumpCondition(submodelProcessIndex, condition, v);
 	}
 	public double getJumpValue(int num, int condition, double[] X) throws BondsException {
 		double[] v;
 		int submodelNum = getSubmodelForProcess(num);
 		int submodelProcessIndex = getSubmodelProcessIndex(submodelNum, num);
 		v = getXForSubmodel(num, X, submodelNum, submodelProcessIndex);
 		return models[submodelNum].getJumpValue(submodelProcessIndex, condition, v);
 	}
 	/**
 	 * Keeps the submodel's order but drops names that resolve inside this compound, so only
 	 * references outside it remain.
 	 */
 	public String[] getExternalReferencesInJumpConditions(int process, Context cg) throws BondsException {
 		String[] extref, newnames;
 		int i;
 		int submodelNum = getSubmodelForProcess(process);
 		int submodelProcessIndex = getSubmodelProcessIndex(submodelNum, process);
 		extref = models[submodelNum].getExternalReferencesInJumpConditions(submodelProcessIndex, cg);
 		if (resolvedContextNames == null) resolveSubmodelExternalReferences();
 		Vector v = new Vector();
 		for (i=0; i<=extref.length-1; i++) {
 			if (!resolvedContextNames.contains(extref[i])) {
 				v.add(extref[i]);
 			}
 		}
 		newnames = new String[v.size()];
 		for (i=0; i<=newnames.length-1; i++) {
 			newnames[i] = (String)v.get(i);
 		}
 		return newnames;
 	}
 	
 	boolean processHasNotAppliedJumpConditions(int num, Context cg) throws BondsException {
 		int submodelNum = getSubmodelForProcess(num);
 		int submodelProcessIndex = getSubmodelProcessIndex(submodelNum, num);
 		return models[submodelNum].hasExternalJumpConditions(submodelProcessIndex, cg) ;
 	}

 	/**
 	 * The new compound starts with its reference sets unresolved and rebuilds them lazily on first
 	 * use.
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
 		return new InternalSemimartingaleMarkovCompoundModel(updatedmodels, NModels, internalDependencies);
 	}
}
