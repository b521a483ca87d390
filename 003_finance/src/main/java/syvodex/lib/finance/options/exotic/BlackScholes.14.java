/*
 * Combines several semimartingale Markov submodels into one compound model whose processes sit end
 * to end in a single state vector, and adds cubic spline helpers. A process index is mapped to a
 * submodel and a local index through an offset table, and coefficient and jump queries are
 * forwarded with a rebuilt x vector holding that submodel's values, the time and its external
 * variables. External references named by submodels are sorted once, lazily, into those matched by
 * nodes of the compound model's context graph and those left outside. The first kind become
 * inter-model correlations; the second are exposed as this model's own external references.
 * Recorded dependencies are replayed whenever an updated compound model is rebuilt.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
Support for analysis using the Black-Scholes equation.
*/
public class BlackScholes implements Serializable
{
	/**
	 * Holds only the private nested helper types; it declares no members of its own.
	 */
	private static class BlackScholesImplementation implements Serializable
	{
		/**
		Records an inter-model dependency between the model named name1
		and the model named name2. A dependency is either "soft" or "hard".
		*/
		private static class	Dependency
		{
			/**
			 * Passed as the first argument to addDependency or addHardDependency when the
			 * Vector-taking constructor replays this dependency.
			 */
			public String	name1;
			public String	name2;
			/**
			 * Selects addHardDependency instead of addDependency during that replay.
			 */
			public boolean	hard;

			/**
			Describes a "soft" dependency.
			*/
			public Dependency(String name1, String name2)
			{
				this.name1		= name1;
				this.name2		= name2;
				// The two-argument form always records a soft dependency.
				this.hard		= false;
			}

			/**
			Describes a dependency that is "hard" when the flag is set.
			*/
			public Dependency(String name1, String name2, boolean hard)
			{
				this.name1		= name1;
				this.name2		= name2;
				this.hard		= hard;
			}
		}

		/**
		An implementation of a compound model that combines portfolio processes and other processes and supports external variables.
		*/
		private static class InternalSemimartingaleMarkovCompoundModel extends InternalMarkovCompoundModel
		{
			/**
			 * Same submodels given to the superclass, cast to the narrower type so their
			 * external-reference and jump methods can be called.
			 */
			private SemimartingaleMarkovModel[]	models;
			/**
			 * processOffset[i] is the index of submodel i's first variable in the combined vector.
			 * It is a running sum, so it never decreases; submodels with 2, 1 and 3 variables give
			 * offsets 0, 2, 3.
			 */
			private int[]				processOffset;
			/**
			 * Both sets stay null until resolveSubmodelExternalReferences runs, and a null
			 * resolvedContextNames is the signal every accessor checks before resolving lazily.
			 */
			private Set					resolvedContextNames=null;//Set of context names that are resolved within the model
			private Set					externalContextNames=null;//Set of context names that are NOT resolved within the model
			/**
			 * Sum of getNVariables over the unresolved contexts; it sizes the array returned by
			 * getExternalVariables.
			 */
			private int					externalVariables;//total number of external variables required by all submodels
			private boolean[]			hasExternalJC;
			/**
			 * Rows follow this model's factors in submodel order and columns follow external
			 * factors; processCorrelationMatrix fills it.
			 */
			private double[][]			externalCorrelations;	//	correlation coefficients with external processes
			/**
			 * One entry per unresolved reference occurrence, in submodel order and then reference
			 * order, so a name used by two submodels appears twice.
			 */
			private int[]	categoriesForExternalReferences;

			/**
			 * The superclass constructor runs first, so getNVariables already returns the combined
			 * count when hasExternalJC is sized. n must not exceed models.length. A submodel of
			 * the wrong type is rethrown as EvaluationException with the cast failure as cause.
			 */
			public InternalSemimartingaleMarkovCompoundModel(StochasticDifferentialModel[] models, int n) throws EvaluationException
			{
				//	We throw an exception if any submodel is not a SemimartingaleMarkovModel
				super(models,n);
				this.models			= new SemimartingaleMarkovModel[n];
				hasExternalJC	  =new boolean[this.getNVariables()];
				processOffset		= new int[n];
				int		ni=0;
				try
				{
					for (int i = 0; i <= n-1; i ++)
					{
						this.models[i]	= (SemimartingaleMarkovModel)models[i];
						processOffset[i]	= ni;
						ni			+= this.models[i].getNVariables();
					}
				}
				catch(ClassCastException e)
				{
					throw new EvaluationException("InternalSemimartingaleMarkovCompoundModel.InternalSemimartingaleMarkovCompoundModel(): Not all models are instances of SemimartingaleMarkovModel.",e);
				}
			}

			/**
			Builds the correlations of the submodels with external factors; references
			resolved within this compound model become inter-model correlation matrices.
			*/
			protected void processCorrelationMatrix() throws EvaluationException
			{
				// Superclass correlation processing runs first; references are then resolved if no
				// accessor has done so already.
				super.processCorrelationMatrix();

				if(resolvedContextNames==null)
					resolveSubmodelExternalReferences();

				//Get all external factors across all models
				int totalExternalFactors=0;
				// The column count sums the total factors of every unresolved context, each found
				// through seekUpwards.
				for(Iterator i=externalContextNames.iterator();i.hasNext();)
				{
					totalExternalFactors+=seekUpwards((String)i.next()).getTotalFactors();
				}
				externalCorrelations=new double[getTotalFactors()][totalExternalFactors];
				Context initialContext=seekRoot().getInitialContext();
				int modelFactorOffset = 0;
				for(int i=0;i<=models.length-1;i++)
				{
					// Each submodel's context is looked up by its start node name in the graph of
					// the root model's initial context.
					Context context=initialContext.contextGraph.findByName(getStartNodes()[i]);
					//Get externals of i'th model
					String[] externalReferences=models[i].getExternalReferences(context);
					//Get loadings of i'th model with its external references
					double[][] externalCorrelationMatrix=models[i].getExternalCorrelationMatrix(context);
					//Get number of factors with each external reference
					int[] nExternalFactors=models[i].getNExternalFactors(context);
					// currentFactor walks the columns of this submodel's own external correlation
					// matrix, advancing by each reference's factor count; references with 2 and 1
					// factors read columns 0 to 1, then column 2.
					int currentFactor=0;
					for(int j=0;j<=externalReferences.length-1;j++)
					{
						//Get the necessary number of columns of each external correlation matrix for each reference
						int numExternalFactors=nExternalFactors[j];
						// Slices this reference's columns out into a block with one row per
						// submodel factor and numExternalFactors columns.
						double[][] loadingsWithExternalFactor=new double[models[i].getTotalFactors()][numExternalFactors];
						for(int k=0;k<=models[i].getTotalFactors()-1;k++)
							for(int l=0;l<=numExternalFactors-1;l++)
								loadingsWithExternalFactor[k][l]=externalCorrelationMatrix[k][currentFactor+l];
						// Unresolved references copy the block into externalCorrelations starting
						// at the submodel's row offset; resolved ones make it the correlation
						// block between submodel i and the submodel that owns the referenced
						// context.
						if(!resolvedContextNames.contains(externalReferences[j]))
						{
							//If externals cannot be resolved by the compound model, copy loadings to the external correlations of this model
							for(int k=0;k<=models[i].getTotalFactors()-1;k++)
								for(int l=0;l<=numExternalFactors-1;l++)
									externalCorrelations[modelFactorOffset+k][currentFactor+l]=loadingsWithExternalFactor[k][l];
						}
						else
						{
							//If a reference is internal to this compound model, set the correlation matrix
							//between this submodel and the submodel of the referenced context
							setInterModelCorrelationMatrix(i,getSubmodelIndexForContext(externalReferences[j]),loadingsWithExternalFactor);
						}
						currentFactor=currentFactor+numExternalFactors;
					}
					// The row offset advances by this submodel's factor count so the next
					// submodel's rows start below it.
					modelFactorOffset=modelFactorOffset+models[i].getTotalFactors();
				}
			}

			/**
			Resolve whether external variable references in submodels are
			resolved within the model, count the external variables and collect
			the categories of the unresolved references.
			*/
			private void resolveSubmodelExternalReferences() throws EvaluationException
			{
				// A set, so each reference name is kept once however many submodels name it.
				Set s=new HashSet();
				Context initialContext=getInitialContext();
				ContextGraph contextGraph=initialContext.contextGraph;
				String[] startNodes=getStartNodes();
				//Build complete set of existing external references of all submodels of model
				for(int i=0;i<=getNModels()-1;i++)
				{
					String[] externalReferences=models[i].getExternalReferences(contextGraph.findByName(startNodes[i]));
					for(int j=0;j<=externalReferences.length-1;j++)
					{
						s.add(externalReferences[j]);
					}
				}
				// Fresh sets and a zeroed count are made on each call, so results replace rather
				// than add to earlier ones.
				resolvedContextNames=new HashSet();
				externalContextNames=new HashSet();
				externalVariables=0;
				for(Iterator i=s.iterator();i.hasNext();)
				{
					String externalReference=(String)i.next();
					//Look through the context graph of the compound model
					boolean resolved=false;
					// A reference counts as resolved when some node of this model's own context
					// graph carries that name.
					for(int j=0;j<=contextGraph.getNNodes()-1;j++)
					{
						//Resolve a submodel process reference with a compound model node name
						if(contextGraph.getNode(j).getName()==externalReference)
						{
							resolved=true;break;
						}
					}
					if(resolved)
						resolvedContextNames.add(externalReference);
					else
					{
						externalContextNames.add(externalReference);
						// Each unresolved context adds its variable count to the total that later
						// sizes external arrays.
						Context currentContext=initialContext.contextGraph.findByName(externalReference);
						externalVariables=externalVariables+currentContext.getNVariables();
					}
				}
				// The second pass keeps categories per occurrence, pairing a submodel's
				// getCategoriesForExternalReferences()[j] with its j-th reference.
				Vector cat=new Vector();
				for(int i=0;i<=getNModels()-1;i++)
				{
					String[] externalReferences=models[i].getExternalReferences(contextGraph.findByName(startNodes[i]));
					for(int j=0;j<=externalReferences.length-1;j++)
					{
						if(externalContextNames.contains(externalReferences[j]))
						{
							cat.add(new Integer(models[i].getCategoriesForExternalReferences()[j]));
						}
					}
				}
				categoriesForExternalReferences=new int[cat.size()];
				for(int g=0;g<=cat.size()-1;g++)
					categoriesForExternalReferences[g]=((Integer)cat.get(g)).intValue();
			}

			/**
			 * Dependencies are replayed only after the main constructor has cast the submodels and
			 * built the offsets. Each element of deps must be a Dependency, or the cast throws
			 * ClassCastException.
			 */
			public InternalSemimartingaleMarkovCompoundModel(StochasticDifferentialModel[] models, int n, Vector deps) throws EvaluationException
			{
				this(models,n);
				for(int i = 0; i <= deps.size()-1; i ++)
				{
					Dependency	d = (Dependency)(deps.get(i));

					if (d.hard)
						addHardDependency(d.name1,d.name2);
					else
						addDependency(d.name1,d.name2);
				}
			}

			public InternalSemimartingaleMarkovCompoundModel(SemimartingaleMarkovModel m1, SemimartingaleMarkovModel m2) throws EvaluationException
			{
				// The count passed matches the array length, as the main constructor requires.
				this(new StochasticDifferentialModel[] { m1, m2 }, 2);
			}

			public InternalSemimartingaleMarkovCompoundModel(SemimartingaleMarkovModel m1, SemimartingaleMarkovModel m2, SemimartingaleMarkovModel m3) throws EvaluationException
			{
				this(new StochasticDifferentialModel[] { m1, m2, m3 }, 3);
			}

			/**
			 * Linear scan that returns the index before the first offset exceeding processIndex,
			 * or the last submodel if none does. With offsets 0, 2, 3 and index 2, the scan stops
			 * at i=2 because 3 > 2 and returns 1; a negative index returns 0.
			 */
			protected int getSubmodelForProcess(int processIndex)
			{
				int		i;

				//	The submodel is the last one whose offset does not exceed the process index
				for (i = 0; i <= processOffset.length - 1; i ++)
					if (processOffset[i] > processIndex)
						return (i > 0) ? i - 1 : 0;

				return processOffset.length - 1;
			}

			/**
			 * Local index inside the submodel; with offsets 0, 2, 3, global index 4 in submodel 2
			 * gives 1.
			 */
			protected int getSubmodelProcessIndex(int submodel, int processIndex)
			{
				return processIndex - processOffset[submodel];
			}

			/**
			Builds the x vector for the given submodel: the submodel's process
			values, then the time, then the submodel's external variables.
			*/
			private double[] getXForSubmodel(int globalProcessIndex, double[] parentX, int submodelIndex, int submodelProcessIndex) throws EvaluationException
			{
				// Length is the submodel's variable count, one slot for time, then its external
				// count. A submodel with 2 variables and 3 externals gets 6 slots: values at 0 to
				// 1, time at 2, externals at 3 to 5. parentX must hold the time at index
				// getNVariables() of the compound model.
				double[] xsub = new double [models[submodelIndex].getNVariables() + 1 + models[submodelIndex].getExternal()];

				//	The submodel's vector first
				for (int i = 0; i <= models[submodelIndex].getNVariables() - 1; i ++)
					xsub[i] = parentX[processOffset[submodelIndex] + i];

				//	Copy the time element that follows the process values
				double time=parentX[getNVariables()];
				xsub[models[submodelIndex].getNVariables()]=time;
				// External values come from the context built by getContext for parentX, located
				// by this submodel's start node name.
				ContextGraph	contextGraph		= getContext(parentX,null).contextGraph;
				Context context						= contextGraph.findByName(getStartNodes()[submodelIndex]);
				double[] externalVariables=models[submodelIndex].getExternalVariables(context);
				for(int i=0;i<=externalVariables.length-1;i++)
					xsub[models[submodelIndex].getNVariables()+i+1]=externalVariables[i];
				return xsub;
			}

			/**
			 * Forwards to the owning submodel with its local index and a rebuilt x vector.
			 */
			public double evaluateCoef(int processIndex, int evaluatorIndex, double[] x) throws EvaluationException
			{
				int	submodelIndex		= getSubmodelForProcess(processIndex);
				int	submodelProcessIndex	= getSubmodelProcessIndex(submodelIndex,processIndex);
				double[] xsub					= getXForSubmodel(processIndex,x,submodelIndex,submodelProcessIndex);

				return models[submodelIndex].evaluateCoef(submodelProcessIndex,evaluatorIndex,xsub);
			}

			public int [] getNFactors()
			{
				// Each submodel's counts are written starting at its offset, so entries line up
				// with combined process indices.
				int[] nFactors= new int[getNVariables()];

				for (int i = 0; i <= getNModels() - 1; i ++)
				{
					int[] submodelFactors=models[i].getNFactors();
					for (int j=0;j<=submodelFactors.length-1;j++)
						nFactors[processOffset[i]+j]=submodelFactors[j];
				}
				return nFactors;
			}

			public int getTraded()
			{
				// The traded count is the sum over all submodels.
				int	n = 0;
				int	i;

				for (i = 0; i <= getNModels() - 1; i ++)
					n += models[i].getTraded();
				return n;
			}

			/**
			 * Jump counts, fixed variables, conditions and values all use the same index split;
			 * only conditions and values also need the rebuilt x vector.
			 */
			public int getNJumpConditions(int processIndex)
			{
				int	submodelIndex		= getSubmodelForProcess(processIndex);
				int	submodelProcessIndex	= getSubmodelProcessIndex(submodelIndex,processIndex);

				return models[submodelIndex].getNJumpConditions(submodelProcessIndex);
			}

			public int[] getFixedVariablesForCondition(int processIndex, int conditionIndex) throws EvaluationException
			{
				int	submodelIndex		= getSubmodelForProcess(processIndex);
				int	submodelProcessIndex	= getSubmodelProcessIndex(submodelIndex,processIndex);

				return models[submodelIndex].getFixedVariablesForCondition(submodelProcessIndex,conditionIndex);
			}

			public double[] getJumpCondition(int processIndex, int conditionIndex, double[] x) throws EvaluationException
			{
				int	submodelIndex		= getSubmodelForProcess(processIndex);
				int	submodelProcessIndex	= getSubmodelProcessIndex(submodelIndex,processIndex);
				double[] xsub					= getXForSubmodel(processIndex,x,submodelIndex,submodelProcessIndex);

				return models[submodelIndex].getJumpCondition(submodelProcessIndex,conditionIndex,xsub);
			}

			public double getJumpValue(int processIndex, int conditionIndex, double[] x) throws EvaluationException
			{
				int	submodelIndex		= getSubmodelForProcess(processIndex);
				int	submodelProcessIndex	= getSubmodelProcessIndex(submodelIndex,processIndex);
				double[] xsub					= getXForSubmodel(processIndex,x,submodelIndex,submodelProcessIndex);

				return models[submodelIndex].getJumpValue(submodelProcessIndex,conditionIndex,xsub);
			}

			public double[] getExternalVariables(Context context) throws EvaluationException
			{
				// Values follow the iteration order of externalContextNames, the same set
				// getExternalReferences walks, so names and values line up while the set is
				// unchanged.
				if(resolvedContextNames==null)
					resolveSubmodelExternalReferences();
				double[] result=new double[externalVariables];
				int currentVariable=0;
				for(Iterator i=externalContextNames.iterator();i.hasNext();)
				{
					Context currentContext=context.contextGraph.findByName((String)i.next());
					for(int j=0;j<=currentContext.getNVariables()-1;j++)
					{
						result[currentVariable]=currentContext.getVariable(j);
						currentVariable++;
					}
				}
				return result;
			}

			/**
			 * Resolves lazily if needed, then returns the count in either branch.
			 */
			public int getExternal() throws EvaluationException
			{
				if(resolvedContextNames==null)
				{
					resolveSubmodelExternalReferences();
					return externalVariables;
				}
				else
					return externalVariables;
			}

			public String[] getExternalReferences(Context parentContext) throws EvaluationException
			{
				//Returns the external references of the submodels that are not resolved within this model
				if(resolvedContextNames==null)
					resolveSubmodelExternalReferences();
				String[] result=new String[externalContextNames.size()];
				Iterator i=externalContextNames.iterator();
				int index=0;
				while(i.hasNext())
				{
					result[index]=((String)i.next());
					index++;
				}
				return result;
			}

			public int[] getCategoriesForExternalReferences() throws EvaluationException
			{
				if(resolvedContextNames==null)
					resolveSubmodelExternalReferences();
				// Returns the stored array itself, so callers share it.
				return categoriesForExternalReferences;
			}

			/**
			 * The submodel's jump references are filtered after resolution, dropping names matched
			 * inside this model and keeping the rest in their original order.
			 */
			public String[] getExternalReferencesInJumpConditions(int processIndex, Context parentContext) throws EvaluationException
			{
				int	submodelIndex		= getSubmodelForProcess(processIndex);
				int	submodelProcessIndex	= getSubmodelProcessIndex(submodelIndex,processIndex);
				String[]	extRefs = models[submodelIndex].getExternalReferencesInJumpConditions(submodelProcessIndex,parentContext);
				if(resolvedContextNames==null)
					resolveSubmodelExternalReferences();
				//Return only unresolved references
				Vector unresolvedReferences=new Vector();
				for(int i=0;i<=extRefs.length-1;i++)
				{
					if(!resolvedContextNames.contains(extRefs[i]))
						unresolvedReferences.add(extRefs[i]);
				}
				String[] result=new String[unresolvedReferences.size()];
				for(int i=0;i<=result.length-1;i++)
				{
					result[i]=(String)unresolvedReferences.get(i);
				}
				return result;
			}

			/**
			 * Delegates to the owning submodel's hasExternalJumpConditions using the local process
			 * index.
			 */
			boolean	processHasNotAppliedJumpConditions(int processIndex, Context parentContext) throws EvaluationException
			{
				int	submodelIndex		= getSubmodelForProcess(processIndex);
				int	submodelProcessIndex	= getSubmodelProcessIndex(submodelIndex,processIndex);

				return models[submodelIndex].hasExternalJumpConditions(submodelProcessIndex,parentContext);
			}

			/**
			 * Dependencies are processed first when hasHardDependency is still null, so
			 * internalDependencies is ready to pass on. Each submodel is updated against its own
			 * child context, found by start node name in parentContext's graph, and a new compound
			 * model is built from the results.
			 */
			public StochasticDifferentialModel getUpdatedModel(Context parentContext, double jumpTime) throws EvaluationException
			{
				//	Builds a compound model of the updated submodels with the same dependencies
				if(hasHardDependency==null) processDependencies();
				int nm = this.getNModels();
				StochasticDifferentialModel[] newModels=new StochasticDifferentialModel[nm];
				String[] names=this.getStartNodes();
				for (int i=0;i<=nm-1;i++)
				{
					Context childContext=parentContext.contextGraph.findByName(names[i]);
					newModels[i] = models[i].getUpdatedModel(childContext,jumpTime);
				}
				return new InternalSemimartingaleMarkovCompoundModel(newModels,nm,internalDependencies);
			}
		}

		/**
		 * Spline helpers: spline computes second derivatives at the knots once, and splint then
		 * evaluates the curve at any point from them.
		 */
		private static class	Interp
		{
			/**
			 * Tridiagonal sweep: the forward pass stores decomposition factors in y2 and u, and
			 * back substitution turns y2 into second derivatives. A yp1 or ypn above .99E30 sets a
			 * zero second derivative at that end; otherwise that first derivative is imposed. x
			 * should increase and n must be at least 2. Any runtime failure, such as an index out
			 * of range, prints the stack and becomes EvaluationException.
			 */
			static double[]	spline(double[] x, double[] y, int n, double yp1, double ypn) throws EvaluationException
			{
				double[]	y2		= new double[n];
				double[]	u		= new double[n];
				int			i;

				try
				{
					if (yp1 > .99E30)
						{ y2[0] = u[0] = 0.0; }
					else
						{ y2[0] = -0.5; u[0] = (3.0 / (x[1] - x[0])) * ((y[1] - y[0]) / (x[1] - x[0]) - yp1); }

					for (i = 1; i <= n-2; i ++)
					{
						// sig is the relative position of x[i] between its neighbours; for evenly
						// spaced knots it is 0.5, so p = 0.5*y2[i-1] + 2.
						double	sig		= (x[i] - x[i-1]) / (x[i+1] - x[i-1]);
						double	p		= sig * y2[i-1] + 2.0;

						y2[i]		= (sig - 1.0) / p;
						u[i]		= (y[i+1] - y[i]) / (x[i+1] - x[i]) - (y[i] - y[i-1]) / (x[i] - x[i-1]);
						u[i]		= (6.0 * u[i] / (x[i+1] - x[i-1]) - sig * u[i-1]) / p;
					}

					double	qn;
					double	un;

					if (ypn > .99E30)
						{ qn = un = 0.0; }
					else
						{ qn = 0.5; un = (3.0 / (x[n-1] - x[n-2])) * (ypn - (y[n-1] - y[n-2]) / (x[n-1] - x[n-2])); }
					y2[n-1] = (un - qn * u[n-2]) / (qn * y2[n-2] + 1.0);

					// Back substitution runs from the far end, because each second derivative
					// depends on the one after it.
					for (i = n - 2; i >= 0; i --)
						y2[i] = y2[i] * y2[i+1] + u[i];
				}
				catch(Exception e)
				{
					e.printStackTrace();
					throw new EvaluationException("Internal error: invalid input data for the interpolation algorithm. Stack dumped on server");
				}
				return y2;
			}

			/**
			 * Bisection narrows kl and kh to the interval bracketing x in about log2 n steps; an x
			 * outside the table is extrapolated from the end interval. Equal neighbouring knots
			 * raise an error, which the catch block rethrows with the generic message.
			 */
			static double	splint(double[] xa, double[] ya, double[] y2a, int n, double x) throws EvaluationException
			{
				double	y;

				try
				{
					int kl=0;
					int kh=n-1;
					while (kh-kl > 1)
					{
						int k=(kh+kl) >> 1;
						if (xa[k] > x) kh=k;
						else kl=k;
					}
					double h=xa[kh]-xa[kl];
					if (h == 0.0)
						throw new EvaluationException("Internal error: Bad xa input to routine splint. The xa's must be distinct");

					double a=(xa[kh]-x)/h;

					double b=(x-xa[kl])/h;
					// a and b are the linear weights. At x = xa[kl], a=1 and b=0, so both cubic
					// terms vanish and y equals ya[kl].
					y=a*ya[kl]+b*ya[kh]+((a*a*a-a)*y2a[kl]+(b*b*b-b)*y2a[kh])*(h*h)/6.0;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					throw new EvaluationException("Internal error: splint() - Bad input data. Stack dumped on server.");
				}

				return y;
			}
		}
	}
}
