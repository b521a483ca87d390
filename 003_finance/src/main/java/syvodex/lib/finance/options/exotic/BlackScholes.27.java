/*
 * Combines several stochastic differential submodels into one compound model that steps them
 * together. Their variables and factors are concatenated in submodel order, and their correlation
 * matrices are placed on the diagonal of one compound matrix; setters can then fill in cross terms
 * before the matrix is Cholesky-factored on demand. Named dependencies between contexts are
 * recorded, and hard ones form a graph whose depth-first finish order fixes the order in which
 * submodels are stepped. Each step draws one block of numbers for all factors, correlates it if
 * needed, and slices it per submodel. Submodels then run in the shuffled order, and their context
 * graphs are rejoined in the original order.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

/**
 * Holds only the nested implementation; all behaviour lives in the private nested types.
 */
public class BlackScholes implements Serializable {

	/**
	 * Implementation of Black-Scholes model and related.
	 */

	private static class BlackScholesImplementation implements Serializable  {


		// Local exceptions

		private static class InvalidParametersException extends EvaluationException {
			/**
			 * Raised by setInterModelCorrelationMatrix when the supplied block is null or its
			 * shape does not match the two submodels' factor counts.
			 */
			InvalidParametersException(String message) {
				super(message);
			}

			InvalidParametersException(Throwable cause) {
				super(cause);
			}

			InvalidParametersException(String message, Throwable cause) {
				super(message, cause);
			}
		}

		/**
		 * Dependency of the context named name2 on the context named name1.
		 * A hard dependency forces the evaluation order of the submodels.
		 */
		private static class Dependency {
			/**
			 * Name of the context that is depended on; processDependencies finds the submodel
			 * owning it and makes that submodel run first.
			 */
			public String name1;
			/**
			 * Name of the dependent context; a dependency only takes effect if some submodel lists
			 * a context under this name.
			 */
			public String name2;
			/**
			 * When true, processDependencies adds an edge to the evaluation-order graph; soft
			 * dependencies only reach internalDependencies.
			 */
			public boolean hard;

			public Dependency(String name1, String name2) {
				this.name1 = name1;
				this.name2 = name2;
				hard = false;
			}

			public Dependency(String name1, String name2, boolean hard) {
				this.name1 = name1;
				this.name2 = name2;
				this.hard = hard;
			}
		}

		/**
		 * Replays a fixed vector; dV_dispatcher uses it to hand each submodel its own slice of one
		 * shared draw.
		 */
		private static class ConstGenerator extends RandomGenerator {
			ConstGenerator(double[] v) {
				constVector = v;
			}

			public double getNextNumber() {
				double value = constVector[pos];
				// Cycles through the vector: for a length of 3 the calls yield entries 0, 1, 2, 0
				// and so on; an empty vector throws on the first call.
				pos = (pos + 1) % constVector.length;
				return value;
			}

			public double[] getRandomNumbers(int size) {
				// Returns the stored array itself whatever size is asked, so a nested compound
				// model receives exactly the slice its parent cut.
				return constVector;
			}

			double[] constVector;
			int pos = 0;
		}

		/**
		 * Combines the draws of a given generator with an externally
		 * provided (Cholesky-factored) matrix.
		 * Only the block method is supported; the sequential method returns 0.
		 */


		private static class CorrelatedNormalDistribution extends RandomGenerator {
			double[][] matrix;
			RandomGenerator generator;
			int pos = 0;

			CorrelatedNormalDistribution(RandomGenerator g, double[][] matrix) throws EvaluationException {
				generator = g;
				this.matrix = matrix;
			}

			/**
			 * Prints a warning and yields 0, so only the block method gives usable numbers.
			 */
			public double getNextNumber() {
				System.out.println("CorrelatedNormalDistribution: "
						+ "Warning! sequential method called for "
						+ "non-sequential generator");
				return 0;
			}

			public double[] getRandomNumbers(int size) {
				// Takes one block of size numbers from the wrapped generator and combines it with
				// the matrix; size must not exceed the matrix dimension, and dV_dispatcher passes
				// getTotalFactors(), the size handed to Util.cholesky.
				double[] constGen = generator.getRandomNumbers(size);
				double[] s = new double[size];
				for (int i = 0; i <= size - 1; i++) {
					s[i] = 0.;
					for (int j = 0; j <= size - 1; j++) {
						s[i] += constGen[i] * matrix[j][i];
					}
				}
				return s;
			}
		}

		//	  Abstract implementation that builds a block of draws
		//	  from the sequential method.

		private static abstract class RandomGenerator implements SequentialRandomGenerator {

			// Must implement this
			public abstract double getNextNumber();

			/**
			 * Default block method: fills the array with size successive sequential draws, in
			 * order.
			 */
			public double[] getRandomNumbers(int size) {
				double[] v = new double[size];
				for (int i = 0; i <= size - 1; i++) {
					v[i] = getNextNumber();
				}
				return v;
			}
		}


		/**
		 * Path of contexts over time.
		 */

		private interface Path {

			/**
			 * Return the number of initial steps to ignore
			 */
			public int getNInitSteps();

			/**
			 * Returns a graph whose root contexts are the contexts at a given
			 * point in time.
			 */
			public ContextGraph getContextGraphAt(double time)
					throws EvaluationException;


//			 Same for discrete times only

			public ContextGraph getContextGraphAtDiscreteTime(int n)
					throws EvaluationException;


			/**
			 * Returns a snapshot of a context at a given point in time.
			 */
			public Context getContextAt(double time) throws EvaluationException;

			public Context getContextAtDiscreteTime(int n)	throws EvaluationException;

			public double getTime(int i);

			public double getTimeInterval();

			/**
			 * Return a version of this path whose root consists of a specific node
			 */
			public Path getPathViewedFromNode(String node);

		}


		/**
		 * Model made of several stochastic differential submodels whose contexts
		 * may depend on each other.
		 */
		private interface CompoundModel {
			/**
			 * Records a soft dependency of node2 on node1.
			 */
			void addDependency(String node1, String node2);

			void addHardDependency(String node1, String node2);

			void setCorrelation(int m1, int v1, int m2, int v2, double c) throws EvaluationException ;

			void setInterModelCorrelation(int m1, int m2, int v1, int f1, int v2, int f2, double value);

			void setInterModelCorrelationMatrix(int m1, int m2, double[][] value) throws InvalidParametersException ;

			int getNModels();

			StochasticDifferentialModel getSubmodel(int i);

			/**
			 * Returns a Stochastic Differential Model  for a given contextName
			 */
			public StochasticDifferentialModel getSubmodelForContext(String contextName);

			public int getSubmodelIndexForContext(String contextName);

			/**
			 * returns the vector used to construct this model
			 */
			public Vector getDependencies();

		}

		// Stochastic Differential Model for a compound model

		private static class StochasticDifferentialCompoundModel extends StochasticDifferentialModel implements CompoundModel {


			/**
			 * Sets this model as super model on every array entry, then for the first nModels
			 * submodels records the start-context name, the names of all contexts in its graph and
			 * the global numeraire position.
			 */
			public StochasticDifferentialCompoundModel(
					StochasticDifferentialModel[] m, int nModels)
					throws EvaluationException {
				models = m;
				for (int i = 0; i <= models.length - 1; i++)
					models[i].setSuperModel(this);
				this.nModels = nModels;
				startNodes = new String[nModels];
				int nv = 0;
				numeraire = -1;
				// A null value marks dependencies as unprocessed; getInitialContext, dV_dispatcher
				// and getUpdatedModel call processDependencies first while it is null.
				hasHardDependency = null;
				contextNamesForSubmodels = new Vector[nModels];
				for (int i = 0; i <= nModels - 1; i++) {
					Context startNode = models[i].getInitialContext();
					nv += models[i].getNVariables();
					startNodes[i] = startNode.getName();
					ContextGraph nodes = startNode.contextGraph;
					contextNamesForSubmodels[i] = new Vector();
					for (int j = 0; j <= nodes.getNNodes() - 1; j++)
						contextNamesForSubmodels[i].add(nodes.getNode(j).getName());
					if (models[i].getNumeraire() != -1) {
						// At most one submodel may report a numeraire; a second one throws.
						if (numeraire != -1)
							throw new EvaluationException(
							"CompoundModel.CompoundModel():  Duplicate numeraire found: i = " + i);
						// nv already includes submodel i's variables here: with submodels of 2 and
						// 3 variables and the second reporting 1, nv is 5 and the stored value is
						// 5.
						numeraire = nv + models[i].getNumeraire() - 1;
					}
				}
				// Starts empty; the constructor taking a dependency vector replaces it with a
				// clone.
				dependencies = new Vector();
			}

			/**
			 * Node of the evaluation-order graph: info is the submodel index, and adj holds
			 * Integer indices of submodels that depend on it.
			 */
			private class GraphNode {
				public int info;
				public Set adj;
				public int color;
				public int discover_time;
				public int finish_time;
			}

			private class HardGraph {
				// we will construct a directed graph where edge are indicating hard
				// dependencies
				// later we will do a top sort to decide the order of evaluation
				// to avoid dependencies
				public static final int WHITE = 0, GRAY = 1, BLACK = 2;
				private int time;
				public GraphNode[] nodes;
				private LinkedList topSort;

				/**
				 * Allocates one node per submodel, sized by the enclosing model's nModels.
				 */
				public HardGraph(int nNodes) {
					nodes = new GraphNode[nModels];
					for (int i = 0; i <= nModels - 1; i++) {
						nodes[i] = new GraphNode();
						nodes[i].info = i;
						nodes[i].color = WHITE;
						nodes[i].adj = new HashSet();
						nodes[i].discover_time = 0;
						nodes[i].finish_time = 0;
					}
				}

				/**
				 * Depth-first search that prepends each node as it finishes, so nodes come out in
				 * decreasing finish time. Example: with only edge 1 to 0, visiting 0 gives [0],
				 * then visiting 1 gives [1, 0], so shuffle is {1, 0}.
				 */
				public int[] DFS() {
					int[] shuffle = new int[nodes.length];
					topSort = new LinkedList();
					for (int i = 0; i <= nodes.length - 1; i++) {
						// Colours are reset first so the search can be repeated on the same graph.
						nodes[i].color = WHITE;
					}
					time = 0;
					for (int i = 0; i <= nodes.length - 1; i++) {
						if (nodes[i].color == WHITE) {
							DFSVisit(i);
						}
					}
					// Every node is visited exactly once from the outer loop, so the list fills
					// the whole array.
					int l = 0;
					for (Iterator i = topSort.iterator(); i.hasNext();) {
						Integer o = (Integer) i.next();
						shuffle[l] = o.intValue();
						l++;
					}
					return shuffle;
				}

				/**
				 * Recursion depth can reach the number of submodels; GRAY nodes are never
				 * re-entered.
				 */
				public void DFSVisit(int i) {
					nodes[i].color = GRAY;
					time = time + 1;
					for (Iterator k = nodes[i].adj.iterator(); k.hasNext();) {
						int v = ((Integer) k.next()).intValue();
						if (nodes[v].color == WHITE) {
							DFSVisit(v);
						}
					}
					nodes[i].color = BLACK;
					time = time + 1;
					nodes[i].finish_time = time;
					topSort.addFirst(new Integer(i));
				}

			}

			/**
			 * Derive a Hard dependency graph and DFS it to find out the sequence in
			 * which hard dependences can be satisfied; models are re-ordered, shuffleModels[k] gives the index of the model evaluated at position k
			 */
			protected void processDependencies() {
				// Rebuilds every dependency list from scratch, so it can be rerun after
				// resetOnDemand.
				HardGraph hg = new HardGraph(nModels);
				hasHardDependency = new boolean[nModels];
				hardDependencies = new Vector[nModels];
				hardExtDependencies = new Vector[nModels];
				internalDependencies = new Vector();
				for (int i = 0; i <= nModels - 1; i++) {
					hasHardDependency[i] = false;
					hardDependencies[i] = new Vector();
					hardExtDependencies[i] = new Vector();
					for (int v = 0; v <= contextNamesForSubmodels[i].size() - 1; v++) {
						String vName = (String) contextNamesForSubmodels[i].get(v);
						for (int d = 0; d <= dependencies.size() - 1; d++) {
							Dependency dd = (Dependency) dependencies.get(d);
							if (vName == dd.name2) {
								// For a hard dependency whose depended-on context belongs to a
								// submodel, adds an edge from that submodel to i; otherwise the
								// dependency refers to an external context and goes to
								// hardExtDependencies.
								if (dd.hard) {
									hasHardDependency[i] = true;
									atLeastOneHardDependency = true;
									int hostModelIndex = getSubmodelIndexForContext(dd.name1);
									if (hostModelIndex != -1) {
										hg.nodes[hostModelIndex].adj.add(new Integer(i));
										hardDependencies[i].add(dd);
									} else {
										hardExtDependencies[i].add(dd);
									}
								}
								// Every dependency matched by some submodel context, hard or soft,
								// is kept for joining the submodels' graphs.
								internalDependencies.add(dd);
							}
						}
					}
				}
				shuffleModels = hg.DFS();
				// invShuffle[i] is the evaluation position of submodel i: for shuffleModels {2, 0,
				// 1} it becomes {1, 2, 0}.
				invShuffle = new int[nModels];
				for (int i = 0; i <= nModels - 1; i++)
					for (int l = 0; l <= nModels - 1; l++)
						if (shuffleModels[l] == i) {
							invShuffle[i] = l;
							break;
						}
				// for cross-hard dependencies we really need to have the same external
				// hard dep. list
				for (int k = 1; k <= nModels - 1; k++) {
					// Each submodel in evaluation order inherits the lists of the one before, so
					// position k carries the hard dependencies of positions 0 to k. This matches
					// dV_dispatcher, which joins all graphs evaluated so far. For order {2, 0, 1},
					// submodel 0 gains submodel 2's entries, then submodel 1 gains both.
					for (Iterator l = hardDependencies[shuffleModels[k - 1]].iterator();
							l.hasNext();){
						hardDependencies[shuffleModels[k]].add(l.next());
					}
					for (Iterator l = hardExtDependencies[shuffleModels[k - 1]].iterator();
							l.hasNext();){
						hardExtDependencies[shuffleModels[k]].add(l.next());
					}
				}
			}

			public StochasticDifferentialCompoundModel(
					StochasticDifferentialModel[] m, int nModels, Vector dependencies)
					throws EvaluationException {
				this(m, nModels);
				// Vector.clone is a shallow copy: later additions do not reach the caller's
				// vector, but the Dependency objects are shared.
				this.dependencies = (Vector) dependencies.clone();
			}

			public StochasticDifferentialCompoundModel(
					StochasticDifferentialModel m1, StochasticDifferentialModel m2)
					throws EvaluationException {
				this(new StochasticDifferentialModel[] {m1, m2}, 2);
			}

			public StochasticDifferentialCompoundModel(
					StochasticDifferentialModel m1, StochasticDifferentialModel m2,
					StochasticDifferentialModel m3) throws EvaluationException {
				this(new StochasticDifferentialModel[] {m1, m2, m3}, 3);
			}

			// protected internal variables
			protected String[] getStartNodes() {
				// Returns the internal array, not a copy.
				return startNodes;
			}

			public Vector getDependencies() {
				// Returns the live vector; additions take effect only while hasHardDependency is
				// still null or after resetOnDemand.
				return dependencies;
			}

			/**
			 * Builds the block-diagonal matrix, factors it, then scans the upper triangle; any
			 * non-zero cross term clears identityMatrix so that dV_dispatcher correlates draws.
			 */
			protected void initializeCorrelationMatrix() throws EvaluationException {
				processCorrelationMatrix();
				setCholeskyMatrix(Util.cholesky(correlationMatrix, getTotalFactors()));
				choleskyUpdated = true;
				for (int i = 0; i <= getTotalFactors() - 1; i++)
					for (int j = i + 1; j <= getTotalFactors() - 1; j++)
						if (correlationMatrix[i][j] != 0) {
							identityMatrix = false;
							break;
						}
			}

			protected void processCorrelationMatrix() throws EvaluationException {
				// Lookup the starting position for the assets matrix of the ith
				// submodel.
				// This is to be used as a starting point in building up the top-level
				// correlation matrix
				int modelStartPos = 0;
				// Each submodel's matrix is copied onto the diagonal at a running offset, and
				// cross-model blocks stay zero until set. For 2x2 and 3x3 submodel matrices, rows
				// and columns 0-1 and 2-4 are filled.
				correlationMatrix = new double[getTotalFactors()][getTotalFactors()];
				for (int i = 0; i <= nModels - 1; i++) {
					double[][] subCorrel = models[i].getCorrelationMatrix();
					for (int j = 0; j <= subCorrel.length - 1; j++) {
						for (int k = 0; k <= subCorrel.length - 1; k++) {
							correlationMatrix[modelStartPos + j][modelStartPos + k] = subCorrel[j][k];
						}
					}
					modelStartPos += subCorrel.length;
				}
			}

			public double[][] getCorrelationMatrix() throws EvaluationException {
				if (correlationMatrix == null)
					initializeCorrelationMatrix();
				return correlationMatrix;
			}

			// methods that differ from regular
			public double[][] getCholeskyMatrix() throws EvaluationException {
				// Refactors only when a setter has marked the factorization stale.
				if (correlationMatrix == null)
					initializeCorrelationMatrix();
				if (!choleskyUpdated) {
					setCholeskyMatrix(Util.cholesky(correlationMatrix, getTotalFactors()));
					choleskyUpdated = true;
				}
				return super.getCholeskyMatrix();
			}

			public int getNModels() {
				return nModels;
			}

			public int[] getNFactors() {
				// Concatenates per-variable factor counts in submodel order: [1, 2] and [3] give
				// [1, 2, 3], which is the layout getIndex relies on.
				int[] totalNFactors = new int[getNVariables()];
				int pos = 0;
				for (int i = 0; i <= getNModels() - 1; i++) {
					int[] n = models[i].getNFactors();
					for (int j = 0; j <= n.length - 1; j++) {
						totalNFactors[pos] = n[j];
						pos++;
					}
				}
				return totalNFactors;
			}

			public StochasticDifferentialModel getSubmodel(int i) {
				return models[i];
			}

			/**
			 * Start-context names are checked first, then every context name of every submodel;
			 * the first match with the lowest index wins, and -1 means none.
			 */
			public int getSubmodelIndexForContext(String contextName) {
				for (int i = 0; i <= nModels - 1; i++) {
					if (startNodes[i] == contextName) {
						return i;
					}
				}
				for (int i = 0; i <= nModels - 1; i++) {
					for (int v = 0; v <= contextNamesForSubmodels[i].size() - 1; v++) {
						if (((String) contextNamesForSubmodels[i].get(v)) == contextName) {
							return i;
						}
					}
				}
				return -1;
			}

			/**
			 * Returns a Stochastic Differential Model for a given
			 * contextName
			 */
			public StochasticDifferentialModel getSubmodelForContext(
					String contextName) {
				// Yields null for a name no submodel owns.
				int i = getSubmodelIndexForContext(contextName);
				if (i == -1)
					return null;
				else
					return models[i];
			}

			public void addDependency(String node1, String node2){
				dependencies.add(new Dependency(node1,node2));
			}

			public void addHardDependency(String node1, String node2) {
				dependencies.add(new Dependency(node1, node2, true));
			}

			// public methods to implement abstract class contract
			// This is variables, not assets
			public int getNVariables() {
				// Sum of the submodels' variable counts, in submodel order.
				int nTot = 0;
				for (int i = 0; i <= nModels - 1; i++) {
					nTot += models[i].getNVariables();
				}
				return nTot;
			}

			public int getNumeraire() {
				return numeraire;
			}

			public Context getInitialContext() throws EvaluationException {
				// If any submodels have hard dependencies, they will not have been
				// processed yet
				if(hasHardDependency == null) processDependencies();
				// Joins the submodels' initial graphs in original order with internalDependencies,
				// the same layout dV_dispatcher returns.
				ContextGraph[] contextIndex = new ContextGraph[nModels];
				for (int i = 0; i <= nModels - 1; i++) {
					Context modelStart = models[i].getInitialContext();
					contextIndex[i] = modelStart.contextGraph;
				}
				return (new ContextGraph(contextIndex, nModels,
						internalDependencies)).getNode(0);
			}

			public Context dV_StochasticDifferentialModel(Context context, double startTime,
					double finalTime, Path timeIncrement,
					RandomGenerator randomGenerator, Context externalContext) throws EvaluationException {
				// The flag only selects which submodel method runs: dV_StochasticDifferentialModel
				// or dV.
				return dV_dispatcher(context, startTime, finalTime, timeIncrement, randomGenerator, externalContext, true);
			}

			public Context dV(Context context, double startTime,
					double finalTime, Path timeIncrement,
					RandomGenerator randomGenerator, Context externalContext) throws EvaluationException {
				return dV_dispatcher(context, startTime, finalTime, timeIncrement, randomGenerator, externalContext, false);
			}

			private Context dV_dispatcher(Context context, double startTime,
					double finalTime, Path timeIncrement,
					RandomGenerator randomGenerator, Context externalContext,
					boolean stochastic) throws EvaluationException {
				// decide on submodel execution order if it hasnt been
				// done yet (dependencies might have changed)
				if(hasHardDependency == null) processDependencies();
				// Get the random numbers
				RandomGenerator rn;
				// A ConstGenerator means this compound is a submodel of another compound whose
				// dispatcher already correlated and sliced the numbers, so they pass through
				// unchanged.
				if ((randomGenerator instanceof ConstGenerator)) {
					rn = randomGenerator;
				} else {
					// impose correlations unless the correlation matrix
					// is an identity matrix (then no need to do matrix multiplication)
					if (identityMatrix) {
						// identityMatrix is read without building the matrix, so correlations
						// apply only after getCorrelationMatrix or getCholeskyMatrix has run.
						rn = randomGenerator;
					} else {
						rn = (new CorrelatedNormalDistribution(randomGenerator,
								getCholeskyMatrix()));
					}
				}
				double[] r = rn.getRandomNumbers(getTotalFactors());
				int rPos = 0;
				RandomGenerator[] submodelGen = new RandomGenerator[nModels];
				// Slices the block by original submodel index: with factor totals 2 and 3, r[0..1]
				// goes to submodel 0 and r[2..4] to submodel 1, whatever the evaluation order.
				for (int i = 0; i <= nModels - 1; i++) {
					double[] var = new double[models[i].getTotalFactors()];
					for (int j = 0; j <= var.length - 1; j++) {
						var[j] = r[rPos];
						rPos++;
					}
					submodelGen[i] = new ConstGenerator(var);
				}
				// prepare the graphContext here
				ContextGraph[] contexts = new ContextGraph[nModels];
				ContextGraph[] shuffledContexts = new ContextGraph[nModels];
				for (int i1 = 0; i1 <= nModels - 1; i1++) {
					// Picks this submodel's current context out of the incoming combined graph by
					// its start-context name.
					Context subContext = (context.contextGraph)
							.findByName(startNodes[shuffleModels[i1]]);
					Context extContext = null;
					// For a hard-dependent submodel, its initial graph fills position i1
					// temporarily. Clones of that graph and of the graphs already stepped at
					// earlier positions are joined using its accumulated hard dependencies, and
					// its start node in the result becomes extContext.
					if (hasHardDependency[shuffleModels[i1]]) {
						// apply here only the hard dependencies
						// to do so construct a special context graph having the
						// externally expressed hard dependencies
						ContextGraph[] shuffledContexts2 = new ContextGraph[i1 + 1];
						contexts[i1] = models[shuffleModels[i1]].getInitialContext()
								.contextGraph;
						for (int i2 = 0; i2 <= i1; i2++) {
							shuffledContexts2[i2] = (ContextGraph) contexts[i2].clone();
						}
						ContextGraph hardContext = new ContextGraph(shuffledContexts2,
								i1 + 1, hardDependencies[shuffleModels[i1]]);
						if (externalContext != null) {
							// An external context is joined as a second graph, linked through
							// hardExtDependencies.
							hardContext = new ContextGraph(new ContextGraph[] {
									(ContextGraph) externalContext.contextGraph.clone(),
									hardContext }, 2,
									hardExtDependencies[shuffleModels[i1]]);
						}
						extContext = hardContext
								.findByName(startNodes[shuffleModels[i1]]);
					}
					if (stochastic) {
						// The stepped graph replaces the temporary one at position i1; the path is
						// viewed from the submodel's start node and the slice is chosen by
						// original index.
						contexts[i1] = models[shuffleModels[i1]]
								.dV_StochasticDifferentialModel(subContext,
										startTime, finalTime, timeIncrement
										.getPathViewedFromNode(startNodes[shuffleModels[i1]]),
										(RandomGenerator) submodelGen[shuffleModels[i1]],
										extContext).contextGraph;
					} else {
						contexts[i1] = models[shuffleModels[i1]]
								.dV(subContext,
										startTime, finalTime, timeIncrement
										.getPathViewedFromNode(startNodes[shuffleModels[i1]]),
										(RandomGenerator) submodelGen[shuffleModels[i1]],
										extContext).contextGraph;
					}
				}
				// re-shuffle back the Context Graphs
				for (int i3 = 0; i3 <= nModels - 1; i3++) {
					// Maps positions back to original indices: with invShuffle {1, 2, 0}, slot 0
					// takes contexts[1], the graph of submodel 0.
					shuffledContexts[i3] = contexts[invShuffle[i3]];
				}
				// Joined in original order so the next step can find each start node as it did in
				// the initial context.
				return (new ContextGraph(shuffledContexts, nModels,
						internalDependencies)).getNode(0);
			}

			/**
			 * Sum of factor counts of all variables before v, plus f: with nFactors {1, 2, 3}, v =
			 * 2 and f = 1 give 1 + 2 + 1 = 4.
			 */
			private int getIndex(int v, int f, int[] nFactors) {
				// Return position corresponding to variable #v and factor #f
				// In the array of correlations corresponding to
				// assets
				int pos = 0;
				for (int i = 0; i <= v - 1; i++) {
					pos += nFactors[i];
				}
				pos = pos + f;
				return pos;
			}

			/**
			 * Writes both symmetric entries. The matrix must already be built; a null matrix or a
			 * bad index is wrapped in EvaluationException, and the Cholesky factor is then marked
			 * stale.
			 */
			public void setCorrelation(int v1, int f1, int v2, int f2, double c)
					throws EvaluationException {
				int[] n = getNFactors();
				try {
					int x = getIndex(v1, f1, n);
					int y = getIndex(v2, f2, n);
					double[] coord1 = (correlationMatrix[x]);
					coord1[y] = c;
					double[] coord2 = correlationMatrix[y];
					coord2[x] = c;
				} catch (Exception e) {
					throw new EvaluationException("CompoundModel: invalid parameters", e);
				}
				// force the correlation matrix to be recomputed
				choleskyUpdated = false;
			}

			/**
			 * Turns a submodel and local variable into a compound variable index by adding the
			 * variable counts of earlier submodels, then into a factor position. With submodels of
			 * 2 and 1 variables and nFactors {1, 1, 2}, m2 = 1, v2 = 0 and f2 = 1 give 1 + 1 + 1 =
			 * 3. Index errors surface as runtime exceptions here.
			 */
			public void setInterModelCorrelation(int m1, int m2, int v1, int f1,
					int v2, int f2, double value) {
		// get -> set the global var indices from the model and var indices
		int x = 0, y = 0;
		int pos = 0;
		int[] n = this.getNFactors();
		for (int k = 0; k <= m1 - 1; k++) {
			pos += models[k].getNVariables();
		}
		x = pos + v1;
		pos = 0;
		for (int k = 0; k <= m2 - 1; k++) {
			pos += models[k].getNVariables();
		}
		y = pos + v2;
		int xx = getIndex(x, f1, n);
		int yy = getIndex(y, f2, n);
		double[] coord1 = correlationMatrix[xx];
		coord1[yy] = value;
		double[] coord2 = correlationMatrix[yy];
		coord2[xx] = value;
		// force the correlation matrix to be recomputed
		choleskyUpdated = false;
	}

			public void setInterModelCorrelationMatrix(int m1, int m2, double[][] value) throws InvalidParametersException {
		// check the format of the matrix to add
		if(value == null)
			throw new InvalidParametersException("Parameter externalCorrelationMatrix cannot be null");
		// Rows must equal m1's factor total; columns are checked on row 0 only, and an empty block
		// skips that check.
		if (value.length != models[m1].getTotalFactors())
			throw new InvalidParametersException("Parameter externalCorrelationMatrix must have exactly "
					+ models[m1].getTotalFactors()
					+ " rows; it actually has " + value.length + " rows");
		if (value.length > 0) {
			if (value[0].length != models[m2].getTotalFactors())
				throw new InvalidParametersException("Parameter externalCorrelationMatrix must have exactly "
						+ models[m2].getTotalFactors()
						+ " columns; it actually has " + value[0].length + " columns");
		}
		// get -> set the global var indices from the model and var indices
		int x = 0, y = 0;
		int pos = 0;
		int[] n = this.getNFactors();
		for (int k = 0; k <= m1 - 1; k++) {
			pos += models[k].getNVariables();
		}
		x = pos;
		pos = 0;
		for (int k = 0; k <= m2 - 1; k++) {
			pos += models[k].getNVariables();
		}
		y = pos;
		pos = 0;
		// pos is reused as factor 0, so xx and yy are the first factor positions of each
		// submodel's first variable.
		int xx = getIndex(x, pos, n);
		int yy = getIndex(y, pos, n);
		// Writes each entry and its mirror so the matrix stays symmetric: with blocks starting at
		// 0 and 2, value[1][0] lands at [1][2] and [2][1].
		for (int i = 0; i <= models[m1].getTotalFactors() - 1; i++) {
			for (int j = 0; j <= models[m2].getTotalFactors() - 1; j++) {
				double[] coord1 = correlationMatrix[xx + i];
				double[] coord2 = correlationMatrix[yy + j];
				double c = value[i][j];
				coord1[yy + j] = c;
				coord2[xx + i] = c;
			}
		}
		// force the correlation matrix to be recomputed
		choleskyUpdated = false;
	}
			
			/**
			 * Return an updated copy of the model based on the given context
			 * 
			 * @param context Context to base updated model on.
			 * @param updateTime Time at which model is updated.
			 * @return The updated copy of the model
			 * @throws EvaluationException
			 */
			public StochasticDifferentialModel getUpdatedModel(Context context, double updateTime)
				throws EvaluationException {
					// Each submodel is updated from its own sub-context. The copy receives
					// internalDependencies, so only dependencies that matched a context carry
					// over, and it rebuilds its correlation matrix from the submodels, without
					// cross terms set here.
					if(hasHardDependency == null) processDependencies();
					StochasticDifferentialModel[] submodels = new StochasticDifferentialModel[nModels];
					for (int i = 0; i <= nModels - 1; i++) {
						Context subContext = (context.contextGraph).findByName(startNodes[i]);
						submodels[i] = (StochasticDifferentialModel)models[i].getUpdatedModel(subContext, updateTime);
					}
					return new StochasticDifferentialCompoundModel(submodels, nModels, internalDependencies);
				}
			
			/**
			 * Helper method to cause model to re-initialize
			 */
			public void resetOnDemand(){
				// Nulling these forces processDependencies and the matrix build to run again on
				// next use, which also discards correlations written through the setters.
				hasHardDependency = null;
				hardDependencies = null;
				hardExtDependencies = null;
				internalDependencies = null;
				correlationMatrix = null;
				choleskyUpdated = false;
			}

			// member variables
			private StochasticDifferentialModel[] models;
			/**
			 * shuffleModels[k] is the submodel stepped at position k; invShuffle is its inverse.
			 */
			protected int[] shuffleModels, invShuffle;
			protected boolean atLeastOneHardDependency = false;
			private int nModels;
			private double[][] correlationMatrix;
			private double[][] choleskyMatrix;
			/**
			 * Starts true and is only ever cleared, by initializeCorrelationMatrix.
			 */
			protected boolean identityMatrix = true;
			private Vector dependencies;
			/**
			 * Contains the names of starting contexts for submodels.
			 */
			private String[] startNodes;
			/**
			 * Entry i is true when submodel i has at least one hard dependency; null means not yet
			 * processed.
			 */
			protected boolean[] hasHardDependency;
			protected Vector[] hardDependencies;
			protected Vector[] hardExtDependencies;
			protected Vector[] contextNamesForSubmodels;
			protected Vector internalDependencies;
			/**
			 * Global numeraire index, or -1 when no submodel reports one.
			 */
			private int numeraire;
			/**
			 * False whenever the correlation matrix has changed since the last factorization.
			 */
			private boolean choleskyUpdated = false;

		}
		
		
	}
}
