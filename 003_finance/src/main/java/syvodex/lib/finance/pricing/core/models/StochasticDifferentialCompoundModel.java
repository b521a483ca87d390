package syvodex.lib.finance.pricing.core.models;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contracts.Path;
import syvodex.lib.finance.pricing.core.util.ConstGenerator;
import syvodex.lib.finance.pricing.core.util.CorrelatedNormalDistribution;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;
import syvodex.lib.finance.pricing.models.CompoundModel;
import syvodex.lib.finance.pricing.models.Dependency;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * <h5>Internal use only.</h5>
 * 
 * Composition of stochastic differential models.
 * <P>
 * Composition of stochastic differential models; contexts are trees composed of
 * input contexts for the components and additional contexts for any dependency
 * that might exist between those submodels.
 * 
 */
public class StochasticDifferentialCompoundModel extends
		StochasticDifferentialModel implements CompoundModel {

	// Dependency graph with hard dependencies, used to calculate "hard"
	// evaluation order
	private class GraphNode {
		public int info;
		public Set adj; // Adjacent nodes: set of ints
		public int color;
		public int discover_time;
		public int finish_time;
	}

	private class HardGraph {
		public static final int WHITE = 0;
		public static final int GRAY = 1;
		public static final int BLACK = 2;

		public GraphNode[] nodes;
		private int time;
		private LinkedList topSort;

		public HardGraph(int nNodes) {
			nodes = new GraphNode[nModels];
			for (int i = 0; i <= nModels - 1; i++) {
				nodes[i] = new GraphNode();
				nodes[i].info = i;
				nodes[i].color = HardGraph.WHITE;
				nodes[i].adj = new HashSet();
				nodes[i].discover_time = 0;
				nodes[i].finish_time = 0;
			}
		}

		/**
		 * Returns a permutation of 0..nodes.length-1: entry k is the index of the submodel
		 * evaluated k-th. Colours are reset first so the search can run more than once.
		 */
		public int[] DFS() {
			int[] topSortInt = new int[nodes.length];
			topSort = new LinkedList();

			for (int i = 0; i <= nodes.length - 1; i++) {
				nodes[i].color = HardGraph.WHITE;
			}
			time = 0;
			for (int i = 0; i <= nodes.length - 1; i++) {
				if (nodes[i].color == HardGraph.WHITE) {
					DFSVisit(i);
				}
			}

			int pos = 0;
			for (Iterator i = topSort.iterator(); i.hasNext();) {
				topSortInt[pos] = ((Integer) i.next()).intValue();
				pos++;
			}
			return topSortInt;
		}

		/**
		 * Depth-first visit; colours mark unvisited (WHITE), on the current path (GRAY) and
		 * finished (BLACK) nodes.
		 */
		public void DFSVisit(int u) {
			nodes[u].color = HardGraph.GRAY;
			time++;
			for (Iterator i = nodes[u].adj.iterator(); i.hasNext();) {
				int v = ((Integer) (i.next())).intValue();
				if (nodes[v].color == HardGraph.WHITE) {
					DFSVisit(v);
				}
			}
			nodes[u].color = HardGraph.BLACK;
			time++;
			nodes[u].finish_time = time;
			// A node is prepended only when it finishes, after all its successors, so the list
			// ends up in reverse finish order, which is a topological order of the edges.
			topSort.addFirst(new Integer(u));
		};
	}

	protected boolean atLeastOneHardDependency = false;

	// Model components
	private StochasticDifferentialModel[] models;
	private int nModels;

	protected int[] shuffleModels;
	protected int[] invShuffle;

	// Correlation matrix of underlying random generators
	private double[][] correlationMatrix;
	private double[][] choleskyMatrix;
	protected boolean identityMatrix = true;

	// Dependencies (specified by user)
	private Vector dependencies;

	// Starting node to each subcontext
	private String[] startNodes;

	/**
	 * <h5>Internal use only.</h5>
	 * 
	 * true if [i]-th model has hard dependency.
	 */
	protected boolean[] hasHardDependency;
	/**
	 * <h5>Internal use only.</h5>
	 * 
	 * hard dependencies. Derived from the dependency graph.
	 */
	protected Vector[] hardDependencies;
	/**
	 * <h5>Internal use only.</h5>
	 * 
	 * hard external dependencies. Derived from the dependency graph.
	 */
	protected Vector[] hardExtDependencies;
	/**
	 * <h5>Internal use only.</h5>
	 * 
	 * Names of the contexts belonging to each model, used to compute
	 * dependencies.
	 */
	protected Vector[] contextNamesForSubmodels;

	/**
	 * <h5>Internal use only.</h5>
	 * 
	 * Dependency graph of this model.
	 */
	protected Vector internalDependencies;

	/**
	 * <h5>Internal use only.</h5>
	 * 
	 * Index of the common numeraire of the model. -1 if none.
	 */
	private int numeraire;

	private boolean choleskyUpdated = false;

	/**
	 * Instance constructor. Builds a compound model composed by nModels models.
	 * <P>
	 * Constructs a compound model of the models specified in the array. Note
	 * that models can be nested: a compound model can be part (a submodel) of
	 * another one.
	 * 
	 * @param models
	 *            models the array of models that compose this model
	 * @param nModels
	 *            models.length
	 * @throws BondsException
	 *             thrown in case of conventional pricer errors.
	 */
	public StochasticDifferentialCompoundModel(
			StochasticDifferentialModel[] models, int nModels)
			throws BondsException {

		// The submodels are shared, not copied; each submodel is told it now belongs to this
		// compound model.
		this.models = models;

		for (int i = 0; i <= models.length - 1; i++) {
			models[i].setSuperModel(this);
		}

		this.nModels = nModels;
		startNodes = new String[nModels];
		int last = 0;
		this.numeraire = -1;
		hasHardDependency = null;
		contextNamesForSubmodels = new Vector[nModels];
		for (int i = 0; i <= nModels - 1; i++) {
			Context origInitialContext = models[i].getInitialContext();
			// last is the running count of variables up to and including model i.
			last += models[i].getNVariables();
			this.startNodes[i] = origInitialContext.getName();
			ContextGraph cG = origInitialContext.contextGraph;
			contextNamesForSubmodels[i] = new Vector();
			for (int j = 0; j <= cG.getNNodes() - 1; j++) {
				contextNamesForSubmodels[i].add(cG.getNode(j).getName());
			}
			if (models[i].getNumeraire() != -1) {
				// Only one submodel may declare a numeraire; a second one throws.
				if (this.numeraire != -1) {
					throw new BondsException(
							"CompoundModel.CompoundModel():  Duplicate numeraire found: i = "
									+ i);
				}
				this.numeraire = last - models[i].getNVariables()
						+ models[i].getNumeraire();
			}
		}

		dependencies = new Vector();
	}

	/**
	 * Builds the hard-dependency graph, the evaluation order and the per-model dependency lists;
	 * callers run it lazily when hasHardDependency is null, and resetOnDemand forces it to run
	 * again.
	 */
	protected void processDependencies() {
		// At the end of this function, hasHardDependency and
		// internalDependencies are set
		HardGraph depGraph = new HardGraph(nModels);

		hasHardDependency = new boolean[nModels];
		hardDependencies = new Vector[nModels];
		hardExtDependencies = new Vector[nModels];
		internalDependencies = new Vector();

		for (int i = 0; i <= nModels - 1; i++) {
			// Run over all submodels to detect dependences
			hasHardDependency[i] = false;
			hardDependencies[i] = new Vector();
			hardExtDependencies[i] = new Vector();
			for (int j = 0; j <= contextNamesForSubmodels[i].size() - 1; j++) {
				// Collect the dependencies whose target is this context
				String nameToCompare = (String) contextNamesForSubmodels[i]
						.get(j);
				for (int k = 0; k <= dependencies.size() - 1; k++) {
					Dependency d = (Dependency) (dependencies.get(k));
					// Names are compared by reference (==), so a dependency matches only when it
					// holds the same String instance as the context graph node name.
					if (nameToCompare == d.name2) {
						if (d.hard) {
							hasHardDependency[i] = true;
							atLeastOneHardDependency = true;
							int ind = getSubmodelIndexForContext(d.name1);
							if (ind != -1) {
								depGraph.nodes[ind].adj
										.add(new Integer(i));
								hardDependencies[i].add(d);
							} else {
								hardExtDependencies[i].add(d);
							}
						}
						// Soft and hard dependencies both join the compound context graph.
						// Dependencies whose target is in no submodel are never collected.
						internalDependencies.add(d);
					}
				}
			}
		}

		// Evaluation order of the submodels: topological sort of the hard
		// dependency graph
		shuffleModels = depGraph.DFS();
		// invShuffle is the inverse permutation, so invShuffle[model] is that model's position in
		// the evaluation order. Example: shuffleModels {2,0,1} gives invShuffle {1,2,0}.
		invShuffle = new int[nModels];
		for (int i = 0; i <= nModels - 1; i++) {
			for (int j = 0; j <= nModels - 1; j++) {
				if (shuffleModels[j] == i) {
					invShuffle[i] = j;
					break;
				}
			}
		}

		//
		// Propagate the hard dependencies along the evaluation order
		//
		for (int i = 1; i <= nModels - 1; i++) {
			for (Iterator iterator = hardDependencies[shuffleModels[i - 1]]
					.iterator(); iterator.hasNext();) {
				hardDependencies[shuffleModels[i]].add(iterator.next());
			}

			for (Iterator iterator = hardExtDependencies[shuffleModels[i - 1]]
					.iterator(); iterator.hasNext();) {
				hardExtDependencies[shuffleModels[i]].add(iterator.next());
			}
		}
	}

	/**
	 * Instance constructor. Builds a compound model composed by nModels models
	 * interleaved with dependance vector deps.
	 * 
	 * @param models
	 *            models the array of models that compose this model
	 * @param nModels
	 *            models.length
	 * @param deps
	 *            Vector containing dependencies specifications
	 * @throws BondsException
	 *             thrown in case of conventional pricer errors.
	 */
	public StochasticDifferentialCompoundModel(
			StochasticDifferentialModel[] models, int nModels, Vector deps)
			throws BondsException {
		this(models, nModels);
		// The copy keeps later addDependency calls from changing the caller's Vector; the
		// Dependency objects themselves are shared.
		this.dependencies = (Vector) (deps.clone());
	}

	/**
	 * Instance constructor. Builds a compound model composed by two models.
	 * 
	 * @param mod1
	 *            First model
	 * @param mod2
	 *            Second model
	 * @throws BondsException
	 *             thrown in case of conventional pricer errors.
	 */
	public StochasticDifferentialCompoundModel(
			StochasticDifferentialModel mod1,
			StochasticDifferentialModel mod2) throws BondsException {
		this(new StochasticDifferentialModel[] { mod1, mod2 }, 2);
	}

	/**
	 * Instance constructor. Builds a compound model composed by three models.
	 * 
	 * @param mod1
	 *            First model
	 * @param mod2
	 *            Second model
	 * @param mod3
	 *            Third model
	 * @throws BondsException
	 *             thrown in case of conventional pricer errors.
	 */
	public StochasticDifferentialCompoundModel(
			StochasticDifferentialModel mod1,
			StochasticDifferentialModel mod2,
			StochasticDifferentialModel mod3) throws BondsException {
		this(new StochasticDifferentialModel[] { mod1, mod2, mod3 }, 3);
	}

	protected String[] getStartNodes() {
		return startNodes;
	}

	/**
	 * Return dependencies vector.
	 * <P>
	 * The returned Vector is a Vector of Dependency objects. See Dependency
	 * class for the latter information.
	 * 
	 * @return Vector of dependencies
	 * @see Dependency
	 */
	public Vector getDependencies() {
		return dependencies;
	}

	protected void initializeCorrelationMatrix() throws BondsException {
		processCorrelationMatrix();

		// Calculate Cholesky decomposition
		this.setCholeskyMatrix(syvodex.lib.finance.pricing.core.util.Util
				.cholesky(correlationMatrix, getTotalFactors()));
		this.choleskyUpdated = true;

		// Check if matrix is identity - if so, no end-of-round matrix product
		// is needed
		for (int i = 0; i <= getTotalFactors() - 1; i++) {
			for (int j = i + 1; j <= getTotalFactors() - 1; j++) {
				if (correlationMatrix[i][j] != 0) {
					identityMatrix = false;
					break;
				}
			}
		}
	}

	/**
	 * Utility function, used internally to build correlation matrix.
	 * 
	 * @throws BondsException
	 *             thrown in case of conventional pricer errors.
	 */
	protected void processCorrelationMatrix() throws BondsException {
		// Builds a block-diagonal matrix of the submodels' own correlation matrices; cross-model
		// entries start at 0 until set by the setCorrelation methods.
		int shift = 0;
		correlationMatrix = new double[getTotalFactors()][getTotalFactors()];
		for (int i = 0; i <= nModels - 1; i++) {
			double[][] m = models[i].getCorrelationMatrix();
			for (int j = 0; j <= (m.length - 1); j++) {
				for (int k = 0; k <= (m.length - 1); k++) {
					correlationMatrix[shift + j][shift + k] = m[j][k];
				}
			}
			shift += m.length;
		}
	}

	/**
	 * Return the correlation matrix for the model; it is needed to correlate
	 * driving random numbers.
	 * 
	 * @return the correlation matrix
	 * @throws BondsException
	 *             thrown in case of conventional pricer errors.
	 */
	public double[][] getCorrelationMatrix() throws BondsException {
		if (correlationMatrix == null)
			initializeCorrelationMatrix();
		return correlationMatrix;
	}

	/**
	 * Return the Cholesky decomposition of the correlation matrix; it is needed
	 * to correlate driving random numbers.
	 * 
	 * @return the Cholesky matrix
	 * @throws BondsException
	 *             thrown in case of conventional pricer errors.
	 */
	public double[][] getCholeskyMatrix() throws BondsException {
		if (correlationMatrix == null)
			initializeCorrelationMatrix();

		// setCorrelation and its variants clear choleskyUpdated, so the factor is recomputed on
		// the next call instead of returning a stale decomposition.
		if (!choleskyUpdated) { // cholesky decomposition needed after
			// setCorrelation() calls!
			this.setCholeskyMatrix(syvodex.lib.finance.pricing.core.util.Util
					.cholesky(correlationMatrix, getTotalFactors()));
			this.choleskyUpdated = true;
		}
		return super.getCholeskyMatrix();
	}

	/**
	 * Get the number of submodels of the model.
	 * 
	 * @return number of models
	 */
	public int getNModels() {
		return nModels;
	}

	/**
	 * Get the number of generators of each variable in the submodels of the
	 * model
	 * 
	 * @return array with number of generators of each variable
	 */
	public int[] getNFactors() {
		int[] ld = new int[getNVariables()];
		int pos = 0;
		for (int i = 0; i <= this.getNModels() - 1; i++) {
			int[] m = models[i].getNFactors();
			for (int j = 0; j <= m.length - 1; j++) {
				ld[pos] = m[j];
				pos++;
			}
		}
		return ld;
	}

	/**
	 * Return i-th submodel (0-based index).
	 * 
	 * @param i
	 *            the index
	 * @return submodel with index i
	 */
	public StochasticDifferentialModel getSubmodel(int i) {
		return models[i];
	}

	/**
	 * Find the index of the submodel that contains the context <I>s</I>.
	 * 
	 * @param s
	 *            a context name
	 * @return index of sought submodel
	 */
	public int getSubmodelIndexForContext(String s) {
		// Start nodes are checked first; otherwise the first submodel whose graph contains the
		// name wins. Returns -1 when no submodel has it.
		for (int i = 0; i <= nModels - 1; i++) {
			if (startNodes[i] == s) {
				return i;
			}
		}
		for (int i = 0; i <= nModels - 1; i++) {
			for (int j = 0; j <= contextNamesForSubmodels[i].size() - 1; j++) {
				if ((String) contextNamesForSubmodels[i].get(j) == s) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Find the submodel that contains the context <I>s</I>.
	 * 
	 * @param s
	 *            a context name
	 * @return sought submodel; null if s is unknown
	 */
	public StochasticDifferentialModel getSubmodelForContext(String s) {
		int ind = getSubmodelIndexForContext(s);
		return (ind == -1) ? null : models[ind];
	}

	/**
	 * Add a dependency between contexts name2 and name1 (names are the names of
	 * nodes in ContextGraph's of subcontext). The dependency is added to the
	 * dependencies Vector, and will be processed by getInitialContext().
	 * 
	 * @param name1
	 *            first factor in the has-a
	 * @param name2
	 *            second factor in the has-a
	 */
	public void addDependency(String name1, String name2) {
		dependencies.add(new Dependency(name1, name2));
	}

	/**
	 * Add a "hard" dependency between contexts name2 and name1 (names are the
	 * names of nodes in ContextGraph's of subcontext). The dependency is added
	 * to the dependencies Vector, and will be processed by getInitialContext().
	 * 
	 * @param name1
	 *            first factor in the has-a
	 * @param name2
	 *            second factor in the has-a
	 */
	public void addHardDependency(String name1, String name2) {
		dependencies.add(new Dependency(name1, name2, true));
	}

	/**
	 * Number of variables of each component in the compound model
	 * 
	 * @return number of variables
	 */
	public int getNVariables() {
		int res = 0;
		for (int i = 0; i <= nModels - 1; i++) {
			res += models[i].getNVariables();
		}
		return res;
	}

	/**
	 * Get the index of the common numeraire (-1 if none)
	 * 
	 * @return numeraire
	 */
	public int getNumeraire() {
		return numeraire;
	}

	/**
	 * Returns the initial context of the model.
	 * <P>
	 * Calls initial contexts of each component and assemble them together with
	 * dependencies in self initial context.
	 * 
	 * @return the initial context
	 * @throws BondsException
	 *             thrown in case of conventional pricer errors.
	 */
	public Context getInitialContext() throws BondsException {

		// Dependencies added after the first processing are ignored until resetOnDemand is called.
		if (hasHardDependency == null) {
			processDependencies();
		}

		ContextGraph[] TORSadj = new ContextGraph[nModels];
		for (int i = 0; i <= nModels - 1; i++) {
			TORSadj[i] = models[i].getInitialContext().contextGraph;
		}

		// Create "fake" node and attach all other nodes as children
		ContextGraph resG = new ContextGraph(TORSadj, nModels,
				internalDependencies);

		// Node 0 is the root node that joins the submodel graphs as its children.
		return resG.getNode(0);
	}

	/**
	 * Compute an increment of the underlying of the model. See the guide for
	 * details on the operation. Note that the omogeneity of the path and
	 * context is responsibility of the caller.
	 * 
	 * @param s
	 *            Input context
	 * @param t
	 *            Start time
	 * @param T
	 *            End time
	 * @param p
	 *            Path to generate
	 * @param r
	 *            Random generator to be used
	 * @param cx
	 *            External context
	 * @return InternalContext of the variation
	 * @throws BondsException
	 *             thrown in case of conventional pricer errors.
	 */

	public Context dV(Context s, double t, double T, Path p, RandomGenerator r,
			Context cx) throws BondsException {
		return dV_dispatcher(s, t, T, p, r, cx, false);
	}

	/**
	 * <H5>Internal use only.</H5>
	 * 
	 * Compute an increment of the underlying of the model. See the guide for
	 * details on the operation. Note that the omogeneity of the path and
	 * context is responsibility of the caller.
	 * 
	 * @param s
	 *            Input context
	 * @param t
	 *            Start time
	 * @param T
	 *            End time
	 * @param p
	 *            Path to generate
	 * @param r
	 *            Random generator to be used
	 * @param cx
	 *            External context
	 * @return InternalContext of the variation
	 * @throws BondsException
	 *             thrown in case of conventional pricer errors.
	 */

	public Context dV_StochasticDifferentialModel(Context s, double t,
			double T, Path p, RandomGenerator r, Context cx)
			throws BondsException {
		return dV_dispatcher(s, t, T, p, r, cx, true);
	}

	/**
	 * Both public dV entry points share this body; the flag only selects which submodel method is
	 * called.
	 */
	private Context dV_dispatcher(Context s, double t, double T, Path p,
			RandomGenerator r, Context cx, boolean calledFromStochasticVersion)
			throws BondsException {

		if (hasHardDependency == null) {
			processDependencies();
		}
		// Generate requested NewValues of the random variables....
		RandomGenerator corrRG;
		// A ConstGenerator passes its numbers through without the Cholesky transform. A nested
		// compound model relies on this, because its parent has already correlated the numbers.
		if (!(r instanceof ConstGenerator)) {
			if (identityMatrix) {
				corrRG = r;
			} else {
				// ...and transform them with Cholesky matrix of the submodels
				corrRG = new CorrelatedNormalDistribution(r,
						this.getCholeskyMatrix());
			}
		} else {
			corrRG = r;
		}

		// One draw covers all factors; the draws are split into consecutive blocks in model-array
		// order. This matches the block layout built by processCorrelationMatrix.
		double[] randoms = corrRG.getRandomNumbers(getTotalFactors()); // use
		// correlated
		// deviates
		int pos = 0;
		RandomGenerator[] randomGens = new RandomGenerator[nModels];
		for (int i = 0; i <= nModels - 1; i++) {
			double[] ps = new double[models[i].getTotalFactors()];
			for (int j = 0; j <= ps.length - 1; j++) {
				ps[j] = randoms[pos];
				pos++;
			}
			// Each submodel gets a fixed generator with its own slice of the draws, so it consumes
			// exactly getTotalFactors() numbers.
			randomGens[i] = new ConstGenerator(ps);
		}

		int lastShuffErr = 0;
		int lastStandErr = 0;

		//
		// Iterate over all submodel in hard dependencies order.
		//
		ContextGraph[] TORS = new ContextGraph[nModels];
		ContextGraph[] hardTORS = new ContextGraph[nModels];
		Context hardTORSNode;
		Context inCn;

		// TORS is indexed by evaluation position, not by model index. When model j runs,
		// TORS[0..j-1] already hold the results of the models it may depend on.
		for (int j = 0; j <= nModels - 1; j++) {
			inCn = s.contextGraph.findByName(startNodes[shuffleModels[j]]);
			hardTORSNode = null;
			if (hasHardDependency[shuffleModels[j]]) {
				// We have hard dependencies for this model; build a
				// suitable TORS
				// for deps processing; the hard TORS must contain (j+1) models
				// and the
				// hard dependency vector for current model
				ContextGraph[] TORSadj = new ContextGraph[j + 1];
				// This slot holds the initial context only until dV below overwrites it, so the
				// hard context sees the current model's initial state next to the earlier results.
				TORS[j] = models[shuffleModels[j]].getInitialContext().contextGraph;
				for (int i = 0; i <= j; i++) {
					// Clones keep the dependency wiring from altering the result graphs that are
					// reassembled after the loop.
					TORSadj[i] = (ContextGraph) TORS[i].clone();
				}

				ContextGraph hardTORS2 = new ContextGraph(TORSadj, j + 1,
						hardDependencies[shuffleModels[j]]);

				// The external context is wrapped as a sibling of the compound graph so that
				// external hard dependencies can be linked to it.
				if (cx != null) { // External context given;
					// attach external node
					hardTORS2 = new ContextGraph(new ContextGraph[] {
							(ContextGraph) (cx.contextGraph.clone()), hardTORS2 },
							2, hardExtDependencies[shuffleModels[j]]);
				}
				// Retrieve the start node of the current submodel in the
				// compound context
				hardTORSNode = hardTORS2.findByName(startNodes[shuffleModels[j]]);
			}
			if (calledFromStochasticVersion) {
				TORS[j] = models[shuffleModels[j]].dV_StochasticDifferentialModel(
						inCn, t, T, p
								.getPathViewedFromNode(startNodes[shuffleModels[j]]),
						randomGens[shuffleModels[j]], hardTORSNode).contextGraph;
			} else {
				TORS[j] = models[shuffleModels[j]].dV(inCn, t, T, p
						.getPathViewedFromNode(startNodes[shuffleModels[j]]),
						randomGens[shuffleModels[j]], hardTORSNode).contextGraph;
			}
		}

		// Results are put back into the original model order through invShuffle, so the compound
		// context has the same layout as getInitialContext.
		ContextGraph TORSadjStand[] = new ContextGraph[nModels];
		for (int i = 0; i <= nModels - 1; i++)
			TORSadjStand[i] = TORS[invShuffle[i]];

		// Create "fake" node and attach all other nodes as children
		ContextGraph resG = new ContextGraph(TORSadjStand, nModels,
				internalDependencies);

		return resG.getNode(0);

	}

	/**
	 * Flat position of entry j after the first i entries of ld. Example: ld {2,1,3}, i=2, j=1
	 * gives 2+1+1 = 4.
	 */
	private int getIndex(int i, int j, int[] ld) {
		int res = 0;
		for (int k = 0; k <= i - 1; k++) {
			res += ld[k];
		}
		res += j;
		return res;
	}

	/**
	 * Sets the correlation ρ between the <i>j1</i>-th factor of model
	 * <i>i1</i> and the <i>j2</i>-th factor of model <i>i2</i>; indices
	 * starts at <code>0</code>.
	 * <p>
	 * 
	 * @param i1
	 *            the index to the 1st model
	 * @param j1
	 *            the index of the factor in i1-th model
	 * @param i2
	 *            the index to the 2nd model
	 * @param j2
	 *            the index of the factor in i2-th model
	 * @param rho
	 *            the correlation ρ, -1 &#8804; ρ &#8804; 1
	 * @throws BondsException
	 *             if parameters are invalid
	 */
	public void setCorrelation(int i1, int j1, int i2, int j2, double rho)
			throws BondsException {

		// ld has one entry per variable, so i1 and i2 are counted in ld entries. correlationMatrix
		// must already exist; otherwise the resulting exception is rethrown as BondsException.
		int[] ld = getNFactors();
		int rowI = 0;
		int colI = 0;

		try {
			rowI = getIndex(i1, j1, ld);
			colI = getIndex(i2, j2, ld);

			// Both the (row,col) and the (col,row) entries are written to keep the matrix
			// symmetric, which the Cholesky step expects.
			double[] row = correlationMatrix[rowI];
			correlationMatrix[colI][rowI] = rho;
			row[colI] = rho;
		} catch (Exception Ex) {
			throw new BondsException(
					"CompoundModel: invalid parameters", Ex);
		}
		// Cholesky decomposition must be reset after new correlation is
		// computed
		choleskyUpdated = false;
		identityMatrix = false;
	}

	/**
	 * Sets the correlation ρ between the <I>fact1</I>-th factor of
	 * <I>var1</I>-th variable (of <i>mod1</i>-th model ) and the
	 * <I>fact2</I>-th factor of <I>var2</I>-th variable (of <i>mod2</i>-th
	 * model), indices start at <code>0</code>.
	 * <p>
	 * 
	 * @param mod1
	 *            the index to the 1st model
	 * @param var1
	 *            the index of the variable in i1-th model
	 * @param fact1
	 *            the index of the factor in <i>var1</i>-th variable in
	 *            <tt>mod1</tt> model
	 * @param mod2
	 *            the index to the 2st model
	 * @param var2
	 *            the index of the variable in <i>mod2</i>-th model
	 * @param fact2
	 *            the index of the factor in <i>var2</i>-th variable of
	 *            <tt>mod2</tt> model
	 * @param rho
	 *            the correlation ρ, -1 &#8804; ρ &#8804; 1
	 */
	public void setInterModelCorrelation(int mod1, int mod2, int var1,
			int fact1, int var2, int fact2, double rho) {
		int countMod1 = 0;
		int countMod2 = 0;
		int[] ld = this.getNFactors();
		// Converts the model index plus variable index into a global variable index before the
		// factor offset is added. Example: two models with 2 and 3 variables, mod=1, var=1 gives
		// variable 3.
		for (int i = 0; i <= mod1 - 1; i++) {
			countMod1 += models[i].getNVariables();
		}

		for (int i = 0; i <= mod2 - 1; i++) {
			countMod2 += models[i].getNVariables();
		}
		countMod1 += var1;
		countMod2 += var2;

		int rowI = getIndex(countMod1, fact1, ld);
		int colI = getIndex(countMod2, fact2, ld);

		// This method does not build the matrix lazily, so getCorrelationMatrix must be called
		// first.
		double[] row = correlationMatrix[rowI];
		correlationMatrix[colI][rowI] = rho;
		row[colI] = rho;

		choleskyUpdated = false;
		identityMatrix = false;
	}

	/**
	 * 
	 * Sets the correlation matrix ρ between the <i>mod1</i>-th model and
	 * the <i>mod2</i>-th model which the user have to type, indices start at
	 * <code>0</code>.
	 * <p>
	 * <BLOCKQUOTE>
	 * 
	 * <PRE>
	 * externalCorrelationMatrix==null to throw an InvalidParametersException exception
	 * externalCorrelationMatrix.length == models[mod1].getTotalFactors() else to throw an InvalidParametersException exception
	 * externalCorrelationMatrix[0].length == models[mod2].getTotalFactors() else to throw an InvalidParametersException exception
	 * </pre>
	 * 
	 * </BLOCKQUOTE>
	 * <p>
	 * 
	 * @param mod1
	 *            the index to the 1st model
	 * @param mod2
	 *            the index to the 2st model
	 * @param externalCorrelationMatrix
	 *            the correlation matrix ρ between factors of <i>mod1</i> and
	 *            <i>mod2</i> models
	 * @throws InvalidParametersException
	 *             if the matrix is null or has wrong dimensions
	 */
	public void setInterModelCorrelationMatrix(int mod1, int mod2,
			double[][] externalCorrelationMatrix)
			throws InvalidParametersException {
		if (externalCorrelationMatrix == null)
			throw new InvalidParametersException(
					"Parameter externalCorrelationMatrix cannot be null");
		if (externalCorrelationMatrix.length != models[mod1].getTotalFactors())
			throw new InvalidParametersException(
					"Parameter externalCorrelationMatrix must have exactly "
							+ models[mod1].getTotalFactors()
							+ " rows; it actually has "
							+ externalCorrelationMatrix.length + " rows");
		// The length check guards the [0] access when the model has no factors.
		if (externalCorrelationMatrix.length > 0
				&& externalCorrelationMatrix[0].length != models[mod2]
						.getTotalFactors())
			throw new InvalidParametersException(
					"Parameter externalCorrelationMatrix must have exactly "
							+ models[mod2].getTotalFactors()
							+ " columns; it actually has "
							+ externalCorrelationMatrix[0].length + " columns");

		int countMod1 = 0;
		int countMod2 = 0;
		int[] ld = this.getNFactors();
		for (int i = 0; i <= mod1 - 1; i++) {
			countMod1 += models[i].getNVariables();
		}

		for (int i = 0; i <= mod2 - 1; i++) {
			countMod2 += models[i].getNVariables();
		}

		// These are the offsets of the first factor of each model; the loop fills the off-diagonal
		// block and its transpose.
		int rowI = getIndex(countMod1, 0, ld);
		int colI = getIndex(countMod2, 0, ld);

		double[] row, row2;
		for (int i = 0; i <= models[mod1].getTotalFactors() - 1; i++) {
			for (int j = 0; j <= models[mod2].getTotalFactors() - 1; j++) {
				row = correlationMatrix[rowI + i];
				row2 = correlationMatrix[colI + j];
				double targetValue = externalCorrelationMatrix[i][j];
				row2[rowI + i] = targetValue;
				row[colI + j] = targetValue;
			}// for j
		}// for i

		choleskyUpdated = false;
		identityMatrix = false;
	}

	/**
	 * Return the model updated with the current fall of state variables.
	 * 
	 * @param s
	 *            Input context
	 * @param t
	 *            Starting time
	 * @return the updated model
	 * @throws BondsException
	 *             thrown in case of conventional pricer errors.
	 */
	public StochasticDifferentialModel getUpdatedModel(Context s, double t)
			throws BondsException {
		if (hasHardDependency == null) {
			processDependencies();
		}
		Context inCn;
		StochasticDifferentialModel[] UModList = new StochasticDifferentialModel[nModels];

		for (int i = 0; i <= nModels - 1; i++) {
			inCn = s.contextGraph.findByName(startNodes[i]);
			UModList[i] = models[i].getUpdatedModel(inCn, t);
		}
		// internalDependencies holds only dependencies whose target context was found in a
		// submodel.
		StochasticDifferentialCompoundModel updatedModel = new StochasticDifferentialCompoundModel(
				UModList, nModels, internalDependencies);
		return updatedModel;
	}

	/**
	 * Clear cached or derived data on the object so that a call to getXXX after
	 * a change on the derivatives will reflect the change itself.
	 */
	public void resetOnDemand() {
		// The next getter rebuilds these lazily; custom correlations are discarded because the
		// matrix is rebuilt from the submodels.
		hasHardDependency = null;
		hardDependencies = null;
		hardExtDependencies = null;
		internalDependencies = null;
		correlationMatrix = null;
		choleskyUpdated = false;
		return;
	}
}
