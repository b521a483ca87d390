/*
 * Builds stochastic models and lookback option payoffs for a Monte Carlo style pricing framework,
 * all as private nested types. MarkovCompoundModel gathers several MarkovModel instances into one
 * model and forwards every call to an internal compound object, and MarkovModel.comp chooses that
 * Markov compound when every submodel is Markov. Contexts hold the simulated state:
 * GenericScalarContext keeps one value, and MoneyMarketContext keeps the log of a numeraire plus
 * the last spot rate in its memory variables. The two lookback contracts turn the underlying value
 * at expiry and a running minimum or maximum into a payoff, optionally snapped to a ladder of
 * price levels. The path-dependent variant builds that extreme by sampling the path history at a
 * fixed interval.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.Vector;

/**
 * Serializable wrapper whose only shown member is the private nested implementation class; every
 * model, context and contract type below is nested inside that class.
 */
public class BlackScholes implements Serializable {
	/**
	 * Concrete Implementation
	 */
	private static class BlackScholesImplementation implements Serializable {


		/**
		 * Compound model made of several submodels, with dependencies and correlations between them.
		 * @see MarkovCompoundModel 
		 * @see StochasticDifferentialModel#comp
		 */
		private static interface CompoundModel {
			/**
			 * Links two contexts by name; MarkovCompoundModel's three-argument constructor replays
			 * each Dependency whose hard flag is false through this method.
			 */
			public void addDependency(String context1, String context2);
			/**
			 * Counterpart of addDependency that the dependency-replaying constructor uses for
			 * Dependency entries whose hard flag is true.
			 */
			public void addHardDependency(String context1, String context2);
			public void setCorrelation(int i, int indexFactor, int j, int jndexFactor, double rho) throws EvaluationException;
			public void setInterModelCorrelation(int model1, int factor1, int model2, int factor2, int i, int j, double rho);
			/**
			 * Unlike setInterModelCorrelation, this matrix form declares
			 * InvalidParametersException, so callers must handle a rejected matrix.
			 */
			public void setInterModelCorrelationMatrix(int model1, int model2, double[][] rho) throws InvalidParametersException;
			public int getNModels();
			public StochasticDifferentialModel getSubmodel(int i);
			public StochasticDifferentialModel getSubmodelForContext(String contextName);
			public int getSubmodelIndexForContext(String contextName);
			public Vector getDependencies();
		}

		
		/**
		 * Plain record of two context names and a hard flag; MarkovCompoundModel's three-argument
		 * constructor reads these fields to pick addHardDependency or addDependency.
		 */
		private static class Dependency {
			public String name1;
			public String name2;
			public boolean hard;

			/**
			 * Equivalent to calling the three-argument form with hard set to false.
			 */
			public Dependency(String name1, String name2) {
				this.name1 = name1;
				this.name2 = name2;
				this.hard = false;
			}

			public Dependency(String name1, String name2, boolean hard) {
				this.name1 = name1;
				this.name2 = name2;
				this.hard = hard;
			}
		}

		
		/**
		 * Context holding exactly one variable: the constructor wraps value in a one-element
		 * array, so variable index 0 is always the value and memoryVariables are passed through
		 * unchanged.
		 */
		private static class GenericScalarContext extends Context implements ScalarContextRW {

			public GenericScalarContext(String name, double value, double[] memoryVariables) {
				super(name, new double[]{ value }, memoryVariables);
			}

			/**
			 * Copy constructor used by clone, so copies keep the same name, value and memory.
			 */
			public GenericScalarContext(GenericScalarContext context) {
				super(context);
			}

			public double getValue() {
				return this.getVariable(0);
			}

			public void setValue(double value) {
				this.setVariable(0, value);
			}

			public int getValueIndex() {
				return 0;
			}

			/**
			 * Reports support for types 0 and 1 only; the dependency lookup below accepts exactly
			 * these two.
			 */
			public int[] getTypes() {
				return new int[]{ 0, 1 };
			}

			/**
			 * Type 0 functions depend on no local variable and type 1 on variable 0, the value;
			 * any other type throws EvaluationException with the type's name.
			 */
			public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int type) throws EvaluationException {
				if (type == 0) {
					return new int[0];
				}
				if (type == 1) {
					return new int[]{ 0 };
				}
				throw new EvaluationException("This context does not support the type: " + Context.getTypeName(type));
			}

			/**
			 * Builds a GenericScalarContext, so a subclass that does not override clone would lose
			 * its own type on copying; MoneyMarketContext overrides it for that reason.
			 */
			public Object clone() {
				return new GenericScalarContext(this);
			}
		}

		
		/**
		 * Subclass of EvaluationException, so any caller catching EvaluationException also catches
		 * invalid-parameter failures; its constructors are package-private.
		 */
		private static class InvalidParametersException extends EvaluationException {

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

		
		/*
		 * Defines and implements a compound model of dependent Markov processes,
		 * @see MarkovModel
		 */
		private static class MarkovCompoundModel extends MarkovModel implements CompoundModel {

			/**
			 * Every model method below forwards to this object; it is set only in the primary
			 * constructor, which is why all other constructors chain to it first.
			 */
			InternalMarkovCompoundModel internal;

			/**
			 * compiles the set of sub models composing the compound model
			 * @param models
			 * @throws EvaluationException
			 */
			public MarkovCompoundModel(final MarkovModel[] models, final int dimension) throws EvaluationException {
				super();
				// Copies only the first dimension entries of models, so models needs at least
				// dimension entries (else ArrayIndexOutOfBoundsException) and extra entries are
				// ignored; for example, three models with dimension 2 give a compound of the first
				// two.
				StochasticDifferentialModel[] submodels = new StochasticDifferentialModel[dimension];
				for (int i = 0; i <= dimension -1; i++) {
					submodels[i] = models[i];
				}
				this.internal = new InternalMarkovCompoundModel(submodels, dimension);
			}

			/**
			 * compiles a set of dependent sub models composing the compound model
			 * @param models
			 * @throws EvaluationException
			 */
			public MarkovCompoundModel(final MarkovModel[] models, final int dimension, final Vector dependencies) throws EvaluationException {
				// Chains first so internal exists before any dependency is added; each element
				// must be a Dependency or the cast throws ClassCastException, and a null Vector
				// fails on size(), which is why comp calls the two-argument constructor for null.
				this(models, dimension);
				for (int i = 0; i <= dependencies.size()-1; i++) {
					final Dependency dependency = (Dependency)dependencies.get(i);
					if (dependency.hard) {
						this.addHardDependency(dependency.name1, dependency.name2);
					} else {
						this.addDependency(dependency.name1, dependency.name2);
					}
				}
			}

			/**
			 * compiles a set of two sub models composing the compound model
			 * @param model1
			 * @param model2
			 * @throws EvaluationException
			 */
			public MarkovCompoundModel(MarkovModel model1, MarkovModel model2) throws EvaluationException {
				// Shorthand for the array constructor with dimension 2.
				this(new MarkovModel[]{model1, model2}, 2);
			}

			/**
			 * compiles a set of three sub models composing the compound model
			 * @param model1
			 * @param model2
			 * @param model3
			 * @throws EvaluationException
			 */
			public MarkovCompoundModel(MarkovModel model1, MarkovModel model2, MarkovModel model3) throws EvaluationException {
				// Shorthand for the array constructor with dimension 3.
				this(new MarkovModel[]{model1, model2, model3}, 3);
			}

			/**
			 * This accessor and those after it are pure delegation, so indexing rules and failures
			 * on bad arguments are those of the internal compound object.
			 */
			public int getNModels() {
				return this.internal.getNModels();
			}

			public StochasticDifferentialModel getSubmodel(int i) {
				return this.internal.getSubmodel(i);
			}

			public StochasticDifferentialModel getSubmodelForContext(String contextName) {
				return this.internal.getSubmodelForContext(contextName);
			}

			public int getSubmodelIndexForContext(String contextName) {
				return this.internal.getSubmodelIndexForContext(contextName);
			}

			public Vector getDependencies() {
				return this.internal.getDependencies();
			}

			public int getNVariables() {
				return this.internal.getNVariables();
			}


			public int[] getNFactors() {
				return this.internal.getNFactors();
			}

			public int getNumeraire() {
				return this.internal.getNumeraire();
			}

			public Context getInitialContext() throws EvaluationException {
				return this.internal.getInitialContext();
			}

			/**
			 * One simulation step from time1 to time2 for all submodels at once, done entirely by
			 * the internal compound object.
			 */
			public Context dV(final Context listenerValues, final double time1, final double time2, final RandomGenerator randomGenerator, final Context supply) throws EvaluationException {
				return this.internal.dV(listenerValues, time1, time2, randomGenerator, supply);
			}

			public void addDependency(final String name1, final String name2) {
				this.internal.addDependency(name1, name2);
			}

			public void addHardDependency(final String name1, final String name2) {
				this.internal.addHardDependency(name1, name2);
			}

			public void setCorrelation(int i, int indexFactor, int j, int jndexFactor, double rho) throws EvaluationException {
				this.internal.setCorrelation(i, indexFactor, j, jndexFactor, rho);
			}


			/**
			 * Sets a cross-correlation between two factors belonging to two different submodels.
			 * @param model1
			 * @param factor1
			 * @param model2
			 * @param factor2
			 * @param i
			 * @param j
			 * @param rho the correlation
			 */
			public void setInterModelCorrelation(int model1, int factor1, int model2, int factor2, int i, int j, double rho) {
				this.internal.setInterModelCorrelation(model1, factor1, model2, factor2, i, j, rho);
			}


			/**
			 * sets a cross-correlation between two nodes of tow different submodels   
			 * @param model1
			 * @param model2
			 * @param correlationMatrix
			 * @throws InvalidParametersException
			 */

			public  void setInterModelCorrelationMatrix(int model1, int model2, double[][] correlationMatrix) throws InvalidParametersException {
				this.internal.setInterModelCorrelationMatrix(model1, model2, correlationMatrix);
			}

			/**
			 * Returns whatever matrix the internal object has built from the correlations set
			 * through the setters above.
			 */
			public double[][] getCorrelationMatrix() throws EvaluationException {
				return this.internal.getCorrelationMatrix();
			}

			public StochasticDifferentialModel getUpdatedModel(Context listenerValues, double time) throws EvaluationException {
				return this.internal.getUpdatedModel(listenerValues, time);
			}

			/**
			 * Path-aware step variant, also forwarded unchanged to the internal object together
			 * with the path.
			 */
			public Context dV_StochasticDifferentialModel(Context listenerValues, double time, double timeStep, Path path,
					RandomGenerator randomGenerator, Context supply) throws EvaluationException {

				return this.internal.dV_StochasticDifferentialModel(listenerValues, time, timeStep, path, randomGenerator, supply);
			}
		}


		
		/**
		 * base of the Markovian stochastic differential models
		 *
		 */
		private static abstract class MarkovModel extends StochasticDifferentialModel {

			/**
			 * compiles a compound model of this model and the given submodels;
			 * the result is a compound Markov model when all submodels are Markov models
			 * @param submodels the further submodels on which the compound model is based
			 * @return the compound model
			 */
			public CompoundModel comp(StochasticDifferentialModel[] submodels, Vector dependencies) throws EvaluationException {
				// One submodel that is not a MarkovModel is enough to fall back to the
				// superclass's compound construction.
				boolean allMarkovModels = true;
				for (int i = 0; i <= submodels.length - 1; i++) {
					if (!(submodels[i] instanceof MarkovModel)) {
						allMarkovModels = false;
						break;
					}
				}
				if (allMarkovModels) {
					// This model takes slot 0 and the given submodels shift up by one; two
					// submodels yield a three-model compound, and an empty array yields a compound
					// of this model alone.
					MarkovModel[] newModels = new MarkovModel[submodels.length + 1];
					newModels[0] = this;
					// resetOnDemand is called on this model and on every submodel before they
					// enter the compound.
					newModels[0].resetOnDemand();
					for (int i = 0 ; i <= submodels.length - 1; i++ ) {
						newModels[i + 1] = (MarkovModel)submodels[i];
						newModels[i + 1].resetOnDemand();
					}
					// Picks the constructor without dependencies for null, since the dependency
					// constructor calls size() on its Vector.
					if (dependencies == null) {
						return new MarkovCompoundModel(newModels, newModels.length);
					} else {
						return new MarkovCompoundModel(newModels, newModels.length, dependencies);
					}
				} else {
					return super.comp(submodels, dependencies);
				}
			}
			
			/**
			 * The path argument is dropped and the call goes to the five-argument dV, so Markov
			 * subclasses implement only that form.
			 */
			public Context dV(final Context listenerValues, final double time1, final double time2, final Path path,
					final RandomGenerator randomGenerator, final Context supply) throws EvaluationException {
				return this.dV(listenerValues, time1, time2, randomGenerator, supply);
			}

			public abstract Context dV(final Context listenerValues, final double time1, final double time2, final RandomGenerator randomGenerator, final Context supply) throws EvaluationException;

			/**
			 * Another entry point to the same path-free dV, without the path argument.
			 */
			public Context dV_MarkovModel(final Context listenerValues, final double time1, final double time2, final RandomGenerator randomGenerator, final Context supply) throws EvaluationException {
				return this.dV(listenerValues, time1, time2, randomGenerator, supply);
			}
		}

	

		/**
		 * Subclasses supply only getNextNumber; batch draws are built from it.
		 */
		private static abstract class RandomGenerator implements SequentialRandomGenerator {

			public abstract double getNextNumber();

			/**
			 * Calls getNextNumber n times in order, so a batch uses the sequence exactly like n
			 * single draws; n of 0 gives an empty array and a negative n throws
			 * NegativeArraySizeException.
			 */
			public double[] getRandomNumbers(int n) {
				double[] numbers = new double[n];
				for (int i = 0; i <= n -1; i++) {
				    numbers[i] = this.getNextNumber();
				}
				return numbers;
			}
		}

		
		private interface Path {
			public int getNInitSteps();
			public ContextGraph getContextGraphAt(double time) throws EvaluationException;
			public ContextGraph getContextGraphAtDiscreteTime(int step) throws EvaluationException;
			public Context getContextAt(double time) throws EvaluationException;
			public Context getContextAtDiscreteTime(int step) throws EvaluationException;
			/**
			 * LookbackOptionPathDependent uses getTime(0) as its first sampling date.
			 */
			public double getTime(int step);
			/**
			 * LookbackOptionPathDependent never samples its history more finely than this
			 * interval.
			 */
			public double getTimeInterval();
			public Path getPathViewedFromNode(String contextName);
		}

		
		private interface GeneralContract extends Serializable {
			public CashExchange[] getAccumulatedCashflow(double time1, double time2, ContextGraph contextGraph, Path path,
					StochasticDifferentialModel model) throws EvaluationException;
			/**
			 * The lookback contracts below return their expiry field here and use it as their only
			 * exchange moment.
			 */
			public double getExpiry();
			public boolean needsUpdatedModel();
		}

		
		/**
		 * Contract whose cash is exchanged at fixed dates given by getMoments, with getPayoff
		 * evaluated per moment index.
		 */
		private interface FixedExchangeMomentsContract extends GeneralContract {
			public double[] getMoments();
			public int getNMoments();
			public double getPayoff(int moment, ContextGraph contextGraph, Path path, StochasticDifferentialModel model)
					throws EvaluationException;
			public int getFirstMoment(double time);
		}

		
		private interface RegularPayoffContract extends FixedExchangeMarkovContract {
			public ContextGraph getMaxDependencyOrder(ContextGraph contextGraph) throws EvaluationException;
		}

		
		/**
		 * Shared base whose only shown behaviour is the dependency-order graph below.
		 */
		private static abstract class RegularPayoffContractCommon extends FixedExchangeMarkovContractCommon
				implements RegularPayoffContract {

			// nodes of type 9 get the order 0, all other nodes the order 1
			public ContextGraph getMaxDependencyOrder(ContextGraph contextGraph) throws EvaluationException {
				// Works on a clone so the caller's graph is not modified; the result has the same
				// layout with one order value per node.
				ContextGraph orders = (ContextGraph) contextGraph.clone();
				for (int i = 0; i <= orders.getNVariables() - 1; i++) {
					// Types are read from the original graph; a MoneyMarketContext node reports
					// type 9 and so receives order 0.
					if (contextGraph.getNode(i).hasType(9)) {
						orders.setVariable(i, 0.0);
					} else {
						orders.setVariable(i, 1.0);
					}
				}
				return orders;
			}
		}

		
		/**
		 * Lookback option
		 * @see RegularPayoffContractCommon
		 */
		private static class LookbackOption extends  RegularPayoffContractCommon  implements RegularPayoffContract {
			
			/**
			 * The six selector constants are all distinct, so a value passed in the wrong
			 * parameter slot, such as STRIKE as callPut, is rejected by the constructor.
			 */
			public static final int CALL = 0;
			
			public static final int PUT = 1;

			public static final int STRIKE = 2;
			
			public static final int RATE = 3;

			public static final int MIN = 4;

			public static final int MAX = 5;
			
			/**
			 * @serial
			 */
			private String underlyingContextName = null;

			
			/**
			 * @serial
			 */
			private double expiry;
			
			/**
			 * @serial
			 */
			private double strike;
			
			/**
			 * @serial			 
			 */
			private int callPut;
			
			/**
			 * @serial
			 */
			private int strikeRate; // Floating or Fixed Strike

			/**
			 * @serial
			 */
			private int minMax;
			
			/**
			 * @serial
			 */
			private double[] ladderPrices = null;
			
			/**
			 * @serial
			 */
			private boolean isAmerican;
			
			/**
			 * Checks callPut, then strikeRate, then minMax, throwing on the first invalid one;
			 * expiry and strike are stored as given, and underlyingContextName and ladderPrices
			 * stay null.
			 */
			public LookbackOption(int callPut, int strikeRate,  int minMax,  double expiry, double strike, boolean isAmerican) throws InvalidParametersException {
				super();
				this.expiry = expiry;
				this.strike = strike;
				if (callPut == CALL || callPut == PUT) {
					this.callPut = callPut;
				} else {
					throw new InvalidParametersException("Parameter upDown must be either CALL (" + CALL + ") or PUT (" + PUT + "); the actual value is " + callPut);
				}
				if (strikeRate == STRIKE || strikeRate == RATE) {
					this.strikeRate = strikeRate;
				} else {
					throw new InvalidParametersException("Parameter strikeRate must be either STRIKE (" + STRIKE + ") or RATE (" + RATE + "); the actual value is " + strikeRate);
				}
				if (minMax == MIN || minMax == MAX) {
					this.minMax = minMax;
				} else {
					throw new InvalidParametersException("Parameter strikeRate must be either MIN (" + MIN + ") or MAX (" + MAX + "); the actual value is " + minMax);
				}
				this.isAmerican = isAmerican;
			}

			/**
			 * Rejects a null ladder; the array is stored by reference, so later changes to the
			 * caller's array change the payoffs.
			 */
			public LookbackOption(int callPut, int strikeRate, int minMax,  double expiry, double strike, boolean isAmerican, double[] ladderPrices) throws InvalidParametersException {
				this(callPut, strikeRate, minMax, expiry, strike, isAmerican);
				if (ladderPrices != null) {
					this.ladderPrices = ladderPrices;
				} else {
					throw new InvalidParametersException("Parameter ladderPrices cannot be null");
				}
			}
			
			/**
			 * With a name the payoff looks up the underlying by that name, and without one the
			 * first context of type 2 in the graph is used.
			 */
			public LookbackOption(String underlyingContextName, int callPut, int strikeRate, int minMax, double expiry, double strike, boolean isAmerican) throws InvalidParametersException {
				this(callPut, strikeRate, minMax, expiry, strike, isAmerican);
				if (underlyingContextName != null) {
					this.underlyingContextName = underlyingContextName;
				} else {
					throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
				}
			}

			public LookbackOption(String underlyingContextName, int callPut, int strikeRate, int minMax, double expiry, double strike, boolean isAmerican, double[] ladderPrices) throws InvalidParametersException {
				this(callPut, strikeRate, minMax, expiry, strike, isAmerican, ladderPrices);
				if (underlyingContextName != null) {
					this.underlyingContextName = underlyingContextName;
				} else {
					throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
				}
			}
			
			public double getExpiry() {
				return expiry;
			}
			
			/**
			 * The only exchange moment is expiry, which matches getNMoments returning 1.
			 */
			public double[] getMoments() {
				return new double[]{expiry};
			}

			public int getNMoments() {
				return 1;
			}

			// 1 for American (early) exercise, 0 for exercise at expiry only
			public int getEarlyExercise() {
				if (this.isAmerican) {
					return 1;
				} else {
					return 0;
				}
			}
			
			public boolean needsUpdatedModel() {
				return false;
			}
			/**
			 * Reads the underlying at expiry, combines it with the running extreme held by a
			 * dependent context, optionally snaps that extreme to the ladder, then applies the
			 * call/put and strike/rate formula.
			 */
			public double getPayoff(int moment, ContextGraph contextGraph, StochasticDifferentialModel model) throws EvaluationException {
				double underlyingValue = Contracts.getUnderlyingValue(this.expiry, contextGraph, model, this.underlyingContextName, null, null, 2);
				double extremeValue;
				
				Context underlyingContext;
				// This lookup mirrors the name-or-type-2 rule given to getUnderlyingValue, so the
				// extreme comes from the same underlying whose value is priced.
				if (this.underlyingContextName == null) {
					underlyingContext = contextGraph.findFirstByType(2);
				} else {
					underlyingContext = contextGraph.findByName(this.underlyingContextName);
				}

				if (this.minMax == MIN) {
					// The running minimum comes from the dependent context of type 16 and the
					// running maximum from type 15, and each is combined with the current value so
					// the extreme always includes the value at expiry.
					extremeValue = Math.min(((MinContext)underlyingContext.findDependentContextOfType(16)).getMin(), underlyingValue);
				} else {
					extremeValue = Math.max(((MaxContext)underlyingContext.findDependentContextOfType(15)).getMax(), underlyingValue);
				}
				
				// For an ascending ladder the extreme is replaced by the highest rung strictly
				// below it, 0.0 if it is at or below the first rung, and the last rung if it is
				// above all rungs: with ladder {90, 100, 110}, 105 becomes 100, 100 becomes 90,
				// 120 becomes 110 and 85 becomes 0.0. A one-rung ladder maps anything above its
				// rung to that rung.
				if (this.ladderPrices != null) {
					if (extremeValue <= this.ladderPrices[0]) {
						extremeValue = 0.0;
					} else {
						double approxExtremeValue = this.ladderPrices[this.ladderPrices.length - 1];

						for (int i = 0; i <= this.ladderPrices.length - 2; i++) {
							if (extremeValue <= this.ladderPrices[i + 1]) {
								approxExtremeValue = this.ladderPrices[i];
								break;
							}
						}
						extremeValue = approxExtremeValue ;

					}
				}
				
				double payoff;
				// STRIKE compares the underlying with the extreme and ignores strike; RATE
				// compares the extreme with strike. For example, a RATE call with strike 100 and
				// extreme 110 pays 10, and a STRIKE put with underlying 95 and maximum 110 pays
				// 15.
				if (this.strikeRate == STRIKE) {
					if (this.callPut == CALL) {
						payoff = Math.max(underlyingValue - extremeValue, 0.0);
					} else {
						payoff = Math.max(extremeValue - underlyingValue, 0.0);
					}
				} else { 
					if (this.callPut == CALL) {
						payoff = Math.max(extremeValue - this.strike, 0.0);
					} else {
						payoff = Math.max(this.strike - extremeValue, 0.0);
					}
				}
			    return payoff;
			}
		}
		
		/**
		 * MoneyMarketContext reads its spot rate by casting the context of type 4 it finds to this
		 * interface.
		 */
		private interface SpotRateContext extends ScalarContext {
			public double getSpotRate() throws EvaluationException;
		}

		
		/**
		 * Lookback contract that builds its extreme by sampling past underlying values along the
		 * path rather than reading a min or max context; the underlying can be named, found by
		 * type 2, or given as a contract with its pricer.
		 */
		private static class LookbackOptionPathDependent extends FixedExchangeMomentsContractCommon  implements FixedExchangeMomentsContract{
			
			public static final int CALL = 0;
			
			public static final int PUT = 1;

			public static final int STRIKE = 2;
			
			public static final int RATE = 3;

			public static final int MIN = 4;

			public static final int MAX = 5;
			
			/**
			 * @serial
			 */
			private String underlyingContextName = null;
			
			/**
			 * Transient, so it is not serialized and is null after deserialization, while
			 * underlyingPricer is restored.
			 */
			private transient GeneralContract underlyingContract = null;
			
			/**
			 * @serial
			 */
			private Pricer underlyingPricer = null;
			
			/**
			 * @serial
			 */
			private double expiry;
			
			/**
			 * @serial
			 */
			private double strike;
			
			/**
			 * @serial			 
			 */
			private int callPut;
			
			/**
			 * @serial			 
			 */
			private int strikeRate; // Floating or Fixed Strike

			/**
			 * @serial
			 */
			private int minMax;
			
			/**
			 * @serial
			 */
			private double[] ladderPrices = null;
			
			/**
			 * @serial
			 */
			private boolean isAmerican;

			/**
			 * @serial
			 */
			private double updatingInterval;
			
			/**
			 * Same selector checks as LookbackOption; updInterval is stored unchecked and sets the
			 * history sampling step in getPayoff.
			 */
			public LookbackOptionPathDependent(int callPut, int strikeRate,  int minMax,  double expiry, double strike, boolean isAmerican, double updInterval) throws InvalidParametersException {
				super();
				this.expiry = expiry;
				this.strike = strike;
				if (callPut == CALL || callPut == PUT) {
					this.callPut = callPut;
				} else {
					throw new InvalidParametersException("Parameter upDown must be either CALL (" + CALL + ") or PUT (" + PUT + "); the actual value is " + callPut);
				}
				if (strikeRate == STRIKE || strikeRate == RATE) {
					this.strikeRate = strikeRate;
				} else {
					throw new InvalidParametersException("Parameter strikeRate must be either STRIKE (" + STRIKE + ") or RATE (" + RATE + "); the actual value is " + strikeRate);
				}
				if (minMax == MIN || minMax == MAX) {
					this.minMax = minMax;
				} else {
					throw new InvalidParametersException("Parameter strikeRate must be either MIN (" + MIN + ") or MAX (" + MAX + "); the actual value is " + minMax);
				}
				this.isAmerican = isAmerican;
				this.updatingInterval = updInterval;
			}

			/**
			 * Rejects a null ladder and stores the array by reference.
			 */
			public LookbackOptionPathDependent(int callPut, int strikeRate, int minMax,  double expiry, double strike, boolean isAmerican, double[] ladderPrices, double updInterval) throws InvalidParametersException {
				this(callPut, strikeRate, minMax, expiry, strike, isAmerican, updInterval);
				if (ladderPrices != null) {
					this.ladderPrices = ladderPrices;
				} else {
					throw new InvalidParametersException("Parameter ladderPrices cannot be null");
				}
			}
			
			public LookbackOptionPathDependent(String underlyingContextName, int callPut, int strikeRate, int minMax, double expiry, double strike, boolean isAmerican, double updInterval) throws InvalidParametersException {
				this(callPut, strikeRate, minMax, expiry, strike, isAmerican, updInterval);
				if (underlyingContextName != null) {
					this.underlyingContextName = underlyingContextName;
				} else {
					throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
				}
			}

			public LookbackOptionPathDependent(String underlyingContextName, int callPut, int strikeRate, int minMax, double expiry, double strike, boolean isAmerican, double[] ladderPrices, double updInterval) throws InvalidParametersException {
				this(callPut, strikeRate, minMax, expiry, strike, isAmerican, ladderPrices, updInterval);
				if (underlyingContextName != null) {
					this.underlyingContextName = underlyingContextName;
				} else {
					throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
				}
			}
			
			public LookbackOptionPathDependent(final GeneralContract underlyingContract, final Pricer underlyingPricer, int callPut, int strikeRate, int minMax, double expiry, double strike, boolean isAmerican, double updInterval) throws InvalidParametersException {
				this(callPut, strikeRate, minMax, expiry, strike, isAmerican, updInterval);
				if (underlyingContract != null) {
					this.underlyingContract = underlyingContract;
				} else {
					throw new InvalidParametersException("Parameter underlyingContract cannot be null");
				}
				if (underlyingPricer != null) {
					this.underlyingPricer = underlyingPricer;
				} else {
					throw new InvalidParametersException("Parameter underlyingPricer cannot be null");
				}
			}

			/**
			 * This form stores ladderPrices as given, so passing null here simply means no ladder.
			 */
			public LookbackOptionPathDependent(final GeneralContract underlyingContract, final Pricer underlyingPricer, int callPut, int strikeRate, int minMax, double expiry, double strike, boolean isAmerican, double[] ladderPrices, double updInterval) throws InvalidParametersException {
				this(callPut, strikeRate, minMax, expiry, strike, isAmerican, updInterval);
				if (underlyingContract != null) {
					this.underlyingContract = underlyingContract;
				} else {
					throw new InvalidParametersException("Parameter underlyingContract cannot be null");
				}
				if (underlyingPricer != null) {
					this.underlyingPricer = underlyingPricer;
				} else {
					throw new InvalidParametersException("Parameter underlyingPricer cannot be null");
				}
				this.ladderPrices = ladderPrices;
			}
			
			public double getExpiry() {
				return expiry;
			}

			public double[] getMoments() {
				return new double[]{ expiry };
			}

			public int getNMoments() {
				return 1;
			}

			public boolean needsUpdatedModel() {
				return false;
			}

			/**
			 * Samples history from the path's first date up to expiry, folds in the value at
			 * expiry, then applies the same ladder and payoff rules as LookbackOption.
			 */
			public double getPayoff(int moment, ContextGraph contextGraph, Path path, StochasticDifferentialModel model) throws EvaluationException {
				final double underlyingValue = Contracts.getUnderlyingValue(this.expiry, contextGraph, model, this.underlyingContextName, null, null, 2);
				double extremeValue;
				
				if (this.minMax == MIN) {
					// Positive infinity makes the first sample always become the minimum; for MAX
					// the start is 0.0, so only a sample above zero replaces it.
					extremeValue = Double.POSITIVE_INFINITY;
				} else {
					extremeValue = 0.0;
				}
				

				// The step is the larger of the path interval and updatingInterval. With interval
				// 0.01, updatingInterval 0.25, start 0 and expiry 1, samples fall at 0, 0.25, 0.5,
				// 0.75 and 1.0.
				double t = Math.max(path.getTimeInterval(), this.updatingInterval);
				double tPath = path.getTime(0);
				// the first date of the path is always sampled
				do {
					
					final double historicalUnderlyingValue = Contracts.getHistoricalUnderlyingValue(tPath, path, model, this.underlyingContextName,  this.underlyingContract, this.underlyingPricer, 2);
					if (this.minMax == MIN) {
						extremeValue = Math.min(extremeValue, historicalUnderlyingValue);
					} else {
						extremeValue = Math.max(extremeValue, historicalUnderlyingValue);
					}
					// The loop continues while tPath is at most expiry; being a do-while, it takes
					// one sample even when the first date is after expiry.
					tPath = tPath + t;
				} while (!(tPath > this.expiry));

				// The value at expiry joins the extreme even when the last sampling date falls
				// before expiry.
				if (this.minMax == MIN) {
					extremeValue = Math.min(extremeValue, underlyingValue);
				} else {
					extremeValue = Math.max(extremeValue, underlyingValue);
				}
				
				// Same ladder snapping as LookbackOption: highest rung strictly below the extreme,
				// 0.0 at or below the first rung, the last rung above all rungs.
				if (this.ladderPrices != null) {
					if (extremeValue <= this.ladderPrices[0]) {
						extremeValue = 0.0;
					} else {
						double approxExtremeValue = this.ladderPrices[this.ladderPrices.length - 1];

						for (int i = 0; i <= this.ladderPrices.length - 2; i++) {
							if (extremeValue <= this.ladderPrices[i + 1]) {
								approxExtremeValue = this.ladderPrices[i];
								break;
							}
						}
						extremeValue = approxExtremeValue ;

					}
				}
				
				// Same payoff formulas as LookbackOption; strike matters only for RATE.
				double payoff;
				if (this.strikeRate == STRIKE) {
					if (this.callPut == CALL) {
						payoff = Math.max(underlyingValue - extremeValue, 0.0);
					} else {
						payoff = Math.max(extremeValue - underlyingValue, 0.0);
					}
				} else { 
					if (this.callPut == CALL) {
						payoff = Math.max(extremeValue - this.strike, 0.0);
					} else {
						payoff = Math.max(this.strike - extremeValue, 0.0);
					}
				}
				return payoff;
			}

			// 1 for American (early) exercise, 0 for exercise at expiry only
			public int getEarlyExercise() {
				if (this.isAmerican) {
					return 1;
				} else {
					return 0;
				}
			}
		}


		
		/**
		 * LookbackOption obtains this from the underlying's dependent context of type 15.
		 */
		private interface MaxContext {
			public double getMax() ;
		}
		
		/**
		 * LookbackOption obtains this from the underlying's dependent context of type 16.
		 */
		private interface MinContext {
			public double getMin() ;
		}
		
		private interface NumeraireContextRW extends NumeraireContext, NumeraireContextW, ScalarContextRW {
		}
		
		/**
		 * Stores the log of the numeraire as its single value: getNumeraire returns exp(value) and
		 * setNumeraire stores log(numeraire), so a numeraire of 1 is held as 0.
		 */
		private static class MoneyMarketContext extends GenericScalarContext implements NumeraireContextRW {

			// memoryVariables[0] is the last stored value of the spot rate
			// memoryVariables[1] is 0 if the model is at its first step and 1 otherwise
			
			public MoneyMarketContext(String name, double value, double spotRate) {
				super(name, value, new double[]{spotRate, 0.0});
			}

			public MoneyMarketContext(MoneyMarketContext context) {
				super(context);
			}

			public double getNumeraire() {
				return Math.exp(this.getValue());
			}

			/**
			 * Rebuilds the numeraire at givenDate by linearly interpolating the rate from the
			 * stored oldR toward the current R over dt, then integrating with the trapezoid rule.
			 * With value 0, oldR 0.02, R 0.04, dt 1 and half a unit elapsed, the rate is 0.03 and
			 * the result is exp(0.5 * 0.05 * 0.5) = exp(0.0125).
			 */
			public double interpolate(double givenDate, double oldestDate, double dt) throws EvaluationException {
			    final double oldR = this.getMemoryVariable(0);
                final double R = this.getR();
				final double rateInterpolation;
				// A zero dt takes the current rate directly, which avoids dividing by zero.
				if (dt == 0) {
				    rateInterpolation = R;
                } else {
				    rateInterpolation = oldR + (R - oldR) * (givenDate - oldestDate)/dt;
                }
				return Math.exp(this.getValue() + 0.5*(oldR + rateInterpolation)*(givenDate - oldestDate));
			}
			
			/**
			 * Stores the current spot rate as the next oldR and sets the step flag to 1, so
			 * isFirstStep is false after the first update; time and dt are not used.
			 */
			public double[] getUpdatedMemoryVariables(double time, double dt) throws EvaluationException {
				return new double[]{  this.getR(), 1.0 };
			}
			
			/**
			 * Reads the rate afresh on every call; the only stored copy is memory variable 0,
			 * which is written through getUpdatedMemoryVariables.
			 */
			public double getR() throws EvaluationException {
                // the spot rate comes from the applicable context of type 4
                return ((SpotRateContext) this.findAppliableContextOfType(4)).getSpotRate();
			}
			
			/**
			 * True until getUpdatedMemoryVariables has replaced the 0.0 flag set by the
			 * constructor.
			 */
			public boolean isFirstStep() throws EvaluationException {
			    if (this.getMemoryVariable(1) == 0.0) {
                    return true;
                }
			    return false;
			}

			public void setNumeraire(double numeraire) {
				this.setValue(Math.log(numeraire));
			}

			public int getNumeraireIndex() {
				return -1;
			}
			
			/**
			 * Adds types 10 and 9 to the scalar types 0 and 1; the dependency lookup below must
			 * accept exactly this set.
			 */
			public int[] getTypes() {
				return new int[]{ 0, 1, 10, 9 };
			}
				
			/**
			 * Types 1, 10 and 9 all depend on variable 0, the log-numeraire, and type 0 on
			 * nothing; any other type throws.
			 */
			public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int type) throws EvaluationException {
				if (type == 0) {
					return new int[]{};
				} else if (type == 1 || type == 10 || type == 9) {
					return new int[]{ 0 };
				} else {
					throw new EvaluationException("This context does not support the type: " + Context.getTypeName(type));
				}
			}
			
			/**
			 * Overrides the inherited clone so copies stay MoneyMarketContext and keep the
			 * numeraire methods and the two memory variables.
			 */
			public Object clone() {
				return new MoneyMarketContext(this);
			}

		}
		
	}

}
