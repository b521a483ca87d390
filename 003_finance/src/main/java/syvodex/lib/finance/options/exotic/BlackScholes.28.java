/*
 * Gathers, inside one serializable holder, the pieces of a stochastic pricing framework.
 * Simulation models turn variable arrays into Context objects and advance them over a time step
 * using a random generator. Compound models join several models and find sub-models by context
 * name. Contracts report a grid of payment moments and a payoff for each moment, computed from a
 * ContextGraph. Function and surface wrappers shift their first argument. The swap contracts build
 * their moment grid from a start, a step and an expiry, then price each event from two leg values
 * and two interest rates; a triggered contract pays another contract's payoff or a rebate,
 * depending on a trigger node.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.Vector;

/**
 * Holds no state of its own; all behaviour lives in the private nested class and its members.
 */
public class BlackScholes
        implements Serializable {
    /**
     * Static holder for every type below; being static, it keeps no reference to a BlackScholes
     * instance.
     */
    private static class BlackScholesImplementation
            implements Serializable {

        /**
         * Base for sequential generators: subclasses supply only getNextNumber, and batch requests
         * are built on top of it.
         */
        private abstract static class RandomGenerator implements
                SequentialRandomGenerator {

            public abstract double getNextNumber();

            /**
             * Calls getNextNumber exactly n times and stores the values in draw order, so a batch
             * of n consumes the same sequence as n single calls. An n of zero gives an empty
             * array, and a negative n makes the allocation throw NegativeArraySizeException.
             */
            public double[] getRandomNumbers(int n) {
                double[] result = new double[n];

                for (int i = 0; i <= n - 1; i++) {
                    result[i] = getNextNumber();
                }
                return result;
            }
        }

        /**
         * A Markov contract that can also report, per graph variable, a dependency order for its
         * payoff.
         */
        private interface RegularPayoffContract
                extends FixedExchangeMarkovContract {

            ContextGraph getMaxDependencyOrder(ContextGraph contextGraph) throws
                    EvaluationException;

        }

        /**
         * Shared base for RegularPayoffContract implementations; the constructor is private, so
         * only types nested in this file can extend it.
         */
        private abstract static class RegularPayoffContractCommon
                extends FixedExchangeMarkovContractCommon implements
                RegularPayoffContract {

            private RegularPayoffContractCommon() {
                super();
            }

            /**
             * Returns a graph shaped like the input whose variable slots hold dependency orders
             * instead of state values. Type checks read the passed graph, while values are written
             * only to the object returned by clone().
             */
            public ContextGraph getMaxDependencyOrder(ContextGraph contextGraph) throws
                    EvaluationException {

                ContextGraph result = (ContextGraph) contextGraph.clone();

                // nodes of type 9 get order 0, every other node order 1
                for (int i = 0; i <= result.getNVariables() - 1; i++) {
                    if (contextGraph.getNode(i).hasType(9)) {
                        result.setVariable(i, 0.0);
                    } else {
                        result.setVariable(i, 1.0);
                    }
                }

                return result;
            }

        }

        /**
         * Context exposing a current spot rate; SwapSpot casts named graph nodes to this type to
         * read its coupon rates.
         */
        private interface SpotRateContext
                extends ScalarContext {

            double getSpotRate()
                    throws EvaluationException;
        }

        /**
         * Extends a spot-rate context with rates over intervals; SwapForward calls
         * getForwardRate(previous moment, current moment) on it.
         */
        private interface ForwardRateContext
                extends SpotRateContext {

            double getInstantaneousForwardRate(double t)
                    throws NotDefinedException;

            double getForwardRate(double t1, double t2)
                    throws NotDefinedException;
        }

        /**
         * Base of every simulated model. Subclasses describe their variables, factors and
         * correlations, provide the Cholesky matrix and implement dV to step the state. The base
         * converts arrays into contexts and back, caches the total factor count, and links to the
         * compound model above it through superModel.
         */
        private abstract static class StochasticDifferentialModel {

            /**
             * Null until setCholeskyMatrix is called; getCholeskyMatrix throws EvaluationException
             * while it is still null.
             */
            private double[][] choleskyMatrix = null;

            public double[][] getCholeskyMatrix() throws EvaluationException {
                if (choleskyMatrix == null) {
                    throw new EvaluationException("StochasticDifferentialModel.getCholeskyMatrix(): cholesky matrix not initialized; this must be done by the model");
                } else {
                    return choleskyMatrix;
                }
            }

            /**
             * Stores the array reference itself, so later changes to the caller's array are
             * visible through getCholeskyMatrix.
             */
            public void setCholeskyMatrix(double choles[][]) {
                choleskyMatrix = choles;
            }

            public abstract int getNVariables();

            public abstract int[] getNFactors();

            public abstract int getNumeraire();

            public abstract Context getInitialContext() throws EvaluationException;

            public abstract double[][] getCorrelationMatrix() throws EvaluationException;

            /**
             * Looks the named node up in the graph of a fresh initial context and returns the base
             * index recorded on that node.
             */
            public int getStartVariableForContext(String contextName) throws EvaluationException {
                return getInitialContext().contextGraph.
                        findByName(contextName).getBaseIndex();
            }

            /**
             * Sums getNFactors() once and caches the total; -1 in totalFactors marks the cache as
             * empty. Example: factors {2, 1, 3} give 6 on the first call, and later calls return 6
             * without asking getNFactors again, until resetOnDemand sets the cache back to -1.
             */
            public int getTotalFactors() {
                if (totalFactors == -1) {
                    return totalFactors = countTotalFactors();
                } else {
                    return totalFactors;
                }
            }

            /**
             * Null until setSuperModel is called; a null value ends the upward walks in
             * seekUpwards and seekRoot.
             */
            private StochasticDifferentialCompoundModel superModel = null;

            public StochasticDifferentialCompoundModel getSuperModel() {
                return superModel;
            }

            protected void setSuperModel(StochasticDifferentialCompoundModel superModel) {
                this.superModel = superModel;
            }

            /**
             * Starts from getInitialContext and overwrites variables 0 to getNVariables()-1, so
             * variables needs at least that many entries or an ArrayIndexOutOfBoundsException
             * follows. Memory variables are copied by position when given; a null array instead
             * marks the context with memoryNotRecovered.
             */
            public Context getContext(double[] variables, double[] memoryVariables) throws
                    EvaluationException {
                Context result = getInitialContext();

                for (int i = 0; i <= (getNVariables() - 1); i++) {
                    result.setVariable(i, variables[i]);
                }

                if (memoryVariables != null) {
                    for (int i = 0; i <= (memoryVariables.length - 1); i++) {
                        result.setMemoryVariable(i, memoryVariables[i]);
                    }
                } else {
                    result.memoryNotRecovered();
                }

                return result;
            }

            /**
             * Inverse of getContext for the plain variables only: copies the first getNVariables()
             * values into a new array and reads no memory variables.
             */
            public double[] getVariables(Context context) throws EvaluationException {
                double[] result = new double[getNVariables()];

                for (int i = 0; i <= (getNVariables() - 1); i++) {
                    result[i] = context.getVariable(i);
                }

                return result;
            }

            /**
             * Builds a compound model with this model at index 0, followed by others in their
             * given order. resetOnDemand is called on each member, so its cached factor total is
             * recomputed on next use. A null dependencies vector picks the constructor that takes
             * no dependency list.
             */
            public CompoundModel comp(StochasticDifferentialModel[] others, Vector dependencies) throws
                    EvaluationException {
                StochasticDifferentialModel[] subModels = new StochasticDifferentialModel[others.length + 1];

                subModels[0] = this;
                // Resets the cache on the receiver too, not just on the models being added.
                subModels[0].resetOnDemand();

                for (int i = 1; i <= others.length; i++) {
                    subModels[i] = others[i - 1];
                    subModels[i].resetOnDemand();
                }

                if (dependencies == null) {
                    return new StochasticDifferentialCompoundModel(subModels, subModels.length);
                } else {
                    return new StochasticDifferentialCompoundModel(subModels, subModels.length, dependencies);
                }

            }

            public static CompoundModel compoundModel(StochasticDifferentialModel[] m) throws
                    EvaluationException {
                return compoundModel(m, null);
            }

            /**
             * Splits the array into head and tail and delegates to comp on the head. Example: {a,
             * b, c} copies b and c into a two-element array and calls a.comp, which yields
             * sub-models in the order a, b, c. An empty array gives a tail length of -1 and throws
             * NegativeArraySizeException.
             */
            public static CompoundModel compoundModel(StochasticDifferentialModel[] m, Vector dependencies) throws
                    EvaluationException {
                StochasticDifferentialModel[] subModels = new StochasticDifferentialModel[m.length - 1];

                for (int i = 0; i <= subModels.length - 1; i++) {
                    subModels[i] = m[i + 1];
                }

                return m[0].comp(subModels, dependencies);
            }

            /**
             * The fixed-arity overloads wrap their arguments in an array in the given order, so
             * the first argument becomes sub-model 0.
             */
            public static CompoundModel compoundModel(StochasticDifferentialModel m1, StochasticDifferentialModel m2) throws
                    EvaluationException {
                return compoundModel(new StochasticDifferentialModel[] {m1, m2});
            }

            public static CompoundModel compoundModel(StochasticDifferentialModel m1,
                                                      StochasticDifferentialModel m2,
                                                      StochasticDifferentialModel m3) throws
                    EvaluationException {
                return compoundModel(new StochasticDifferentialModel[] {m1, m2, m3});
            }

            public static CompoundModel compoundModel(StochasticDifferentialModel m1, StochasticDifferentialModel m2,
                                                      StochasticDifferentialModel m3, StochasticDifferentialModel m4) throws
                    EvaluationException {
                return compoundModel(new StochasticDifferentialModel[] {m1, m2, m3, m4});
            }

            public static CompoundModel compoundModel(StochasticDifferentialModel m1, StochasticDifferentialModel m2,
                                                      StochasticDifferentialModel m3, StochasticDifferentialModel m4,
                                                      StochasticDifferentialModel m5) throws
                    EvaluationException {
                return compoundModel(new StochasticDifferentialModel[] {m1, m2, m3, m4, m5});
            }

            /**
             * Single-step update that each model implements. It receives the current state, the
             * time t, the step dt, the path, the random source and a result context, and returns a
             * Context.
             */
            public abstract Context dV(Context current, double t, double dt, Path path,
                                       RandomGenerator rg, Context result) throws
                    EvaluationException;

            /**
             * Forwards to dV unchanged; because dV is abstract, the call always dispatches to the
             * subclass override.
             */
            public Context dV_StochasticDifferentialModel(Context current, double t, double dt, Path path,
                                                          RandomGenerator rg, Context result) throws
                    EvaluationException {
                return dV(current, t, dt, path, rg, result);
            }

            public abstract StochasticDifferentialModel getUpdatedModel(Context context, double t) throws
                    EvaluationException;

            /**
             * Cache behind getTotalFactors; -1 means not yet computed.
             */
            private int totalFactors = -1;

            /**
             * Plain sum over getNFactors(); an empty array yields 0.
             */
            private int countTotalFactors() {
                int[] nFactors = getNFactors();

                int i = 0;

                for (int i1 = 0; i1 <= nFactors.length - 1; i1++) {
                    i += nFactors[i1];
                }

                return i;
            }

            /**
             * Walks up the super-model chain, asking each compound model for a sub-model
             * registered under id, and returns the first hit, so the nearest enclosing compound
             * wins over outer ones. The model's own contents are not searched. Returns null when
             * no ancestor knows id or when there is no super-model at all.
             */
            protected StochasticDifferentialModel seekUpwards(String id) {
                StochasticDifferentialModel current = this;

                while (current.getSuperModel() != null) {
                    StochasticDifferentialModel submodel = current.getSuperModel().getSubmodelForContext(id);
                    if (submodel != null) {
                        return submodel;
                    }
                    current = current.getSuperModel();
                }

                return null;
            }

            /**
             * Follows superModel links to the outermost model; returns this model itself when it
             * has no super-model.
             */
            protected StochasticDifferentialModel seekRoot() {
                StochasticDifferentialModel current = this;

                while (current.getSuperModel() != null) {
                    current = current.getSuperModel();
                }

                return current;
            }

            /**
             * Clears only the factor-count cache; the Cholesky matrix and the super-model link are
             * kept.
             */
            public void resetOnDemand() {
                totalFactors = -1;
            }

        }

        /**
         * A simulated path queried either by continuous time or by discrete step index n, where
         * getTime maps an index to its time.
         */
        private interface Path {

            int getNInitSteps();

            ContextGraph getContextGraphAt(double t) throws
                    EvaluationException;

            ContextGraph getContextGraphAtDiscreteTime(int n) throws
                    EvaluationException;

            Context getContextAt(double t) throws EvaluationException;

            Context getContextAtDiscreteTime(int n) throws EvaluationException;

            double getTime(int n);

            double getTimeInterval();

            Path getPathViewedFromNode(String nodeName);

        }

        /**
         * Base contract type: its expiry, whether pricing needs an updated model, and the cash
         * exchanges accumulated between two times for a given state, path and model.
         */
        private interface GeneralContract
                extends Serializable {

            CashExchange[] getAccumulatedCashflow(double t1, double t2, ContextGraph state, Path p,
                                                  StochasticDifferentialModel m) throws EvaluationException;

            double getExpiry();

            boolean needsUpdatedModel();
        }

        /**
         * Adds a payoff overload that takes only the graph and the model, with no path argument.
         */
        private interface FixedExchangeMarkovContract
                extends FixedExchangeMomentsContract {

            double getPayoff(int contractEventNumber,
                             ContextGraph cg,
                             StochasticDifferentialModel m)
                    throws EvaluationException;

        }

        /**
         * Contract paying at a fixed list of moments. Its getPayoff takes an event index into
         * getMoments plus the path, so a payoff can consult other times on the path.
         */
        private interface FixedExchangeMomentsContract
                extends GeneralContract {

            double[] getMoments();

            int getNMoments();

            double getPayoff(int contractEventNumber,
                             ContextGraph cg, Path p,
                             StochasticDifferentialModel m)
                    throws EvaluationException;

            int getFirstMoment(double time);

        }

        /**
         * Joins several models: correlations are set by model and factor indices, dependencies by
         * context ids, and sub-models can be fetched by index or by context id.
         */
        private interface CompoundModel {

            void addDependency(String id0, String id);

            public void addHardDependency(String id0, String id);

            void setCorrelation(int m0, int i0, int m, int i, double value) throws
                    EvaluationException;

            void setInterModelCorrelation(int i0, int j0, int i, int j, int k, int sf0,
                                          double correl);

            void setInterModelCorrelationMatrix(int i0, int i, double[][] correlMatrix)
                    throws InvalidParametersException;

            int getNModels();

            StochasticDifferentialModel getSubmodel(int i);

            StochasticDifferentialModel getSubmodelForContext(String id);

            int getSubmodelIndexForContext(String id);

            Vector getDependencies();
        }

        /**
         * Read by TriggeredContract from the first graph node of type 17.
         */
        private interface TriggerContext {

            boolean isTriggered();

            double getPackedValue();

            double getAdditionalInfo();

        }

        /**
         * A two-argument function; SurfaceImpl maps its array form onto this method.
         */
        private interface Surface
                extends MultidimF {

            double getValueAt(double x1, double x2)
                    throws NotDefinedException;

        }

        /**
         * Function with derivatives of a requested order; TranslatedFunction checks for this type
         * before asking for orders above 0.
         */
        private interface KOrderDiff
                extends Function, MultidimKOrderDiffF {

            double getKOrderDerivative(int order, double x)
                    throws NotDefinedException;

            Function differentiate(int order)
                    throws EvaluationException;

        }

        private interface Function
                extends MultidimF {

            double getValueAt(double x)
                    throws NotDefinedException;

            Surface integrate(int n)
                    throws EvaluationException;

            Function integrateFrom(double v, int n)
                    throws EvaluationException;

        }

        /**
         * Two-argument surfaces: super(2) declares two dimensions, and the array form forwards
         * x[0] and x[1], ignoring any further entries.
         */
        private abstract static class SurfaceImpl
                extends MultidimFImpl
                implements Surface {

            public SurfaceImpl() {
                super(2);
            }

            public double getValueAt(double[] x)
                    throws NotDefinedException {
                return getValueAt(x[0], x[1]);
            }

            public abstract double getValueAt(double x1, double x2)
                    throws NotDefinedException;

        }

        /**
         * Signals parameters rejected by a constructor or setter, as in TriggeredContract and
         * setInterModelCorrelationMatrix.
         */
        private static class InvalidParametersException
                extends EvaluationException {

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
         * Thrown when a value, derivative or rate cannot be produced for the requested input, as
         * TranslatedFunction does when original lacks a capability.
         */
        private static class NotDefinedException
                extends EvaluationException {

            NotDefinedException() {
                super();
            }

            NotDefinedException(String message) {
                super(message);
            }

            NotDefinedException(Throwable cause) {
                super(cause);
            }

            NotDefinedException(String message, Throwable cause) {
                super(message, cause);
            }

        }

        /**
         * Surface shifted along its first axis only. Example: with delta 0.5, getValueAt(1, 3)
         * returns original.getValueAt(1.5, 3), and x2 passes through unchanged.
         */
        private static class TranslatedSurface
                extends SurfaceImpl {

            Surface original;

            double delta;

            TranslatedSurface(Surface original, double delta) {
                this.original = original;
                this.delta = delta;
            }

            public double getValueAt(double x1, double x2)
                    throws NotDefinedException {
                return original.getValueAt(x1 + delta, x2);
            }

        }

        /**
         * Shifts a function by delta: the value and derivatives at x are those of original at x +
         * delta. A shift leaves derivatives unchanged, so the same order is requested from
         * original.
         */
        private static class TranslatedFunction
                extends KOrderDiffImpl {

            /**
             * Held as Object so getKOrderDerivative can test at call time whether it also supports
             * higher derivatives.
             */
            private Object original;
            private double delta;

            public TranslatedFunction(Function original, double delta) {
                this.original = original;
                this.delta = delta;
            }

            /**
             * Value is the order-0 case of getKOrderDerivative, so both paths share one shift
             * rule.
             */
            public double getValueAt(double x)
                    throws NotDefinedException {
                return getKOrderDerivative(0, x);
            }

            /**
             * Order 0 needs original to be a Function; every other order, negative ones included,
             * needs a KOrderDiff. Otherwise a NotDefinedException names the missing capability.
             * Example: with delta 2, order 1 at x 3 asks original for its first derivative at 5.
             */
            public double getKOrderDerivative(int order, double x)
                    throws NotDefinedException {
                if (order == 0) {
                    if (original instanceof Function) {
                        return ( (Function) original).getValueAt(x + delta);
                    } else {
                        throw new NotDefinedException(
                                "TranslatedFunction: The object is not a function");
                    }
                } else {
                    if (original instanceof KOrderDiff) {
                        return ( (KOrderDiff) original).getKOrderDerivative(order, x + delta);
                    } else {
                        throw new NotDefinedException(
                                "TranslatedFunction: The object has no " + order +
                                " order derivative");
                    }
                }
            }

        }

        /**
         * Spot-rate swap between two legs, each valued either from a named context or from a
         * contract with its pricer, exchanged at a grid of moments. At each event leg 1 pays and
         * leg 2 receives, scaled by their principals and by each leg's spot rate; the principals
         * themselves are exchanged at the final moment.
         */
        private static class SwapSpot extends RegularPayoffContractCommon
                implements RegularPayoffContract {

            private double principal1, principal2;

            /**
             * Names of the graph nodes, each cast to SpotRateContext, that supply each leg's
             * coupon rate.
             */
            private String interestContext1;
            private String interestContext2;

            private String valueContext1;
            private String valueContext2;

            /**
             * Transient, so after deserialization these read as null and needsUpdatedModel then
             * returns false.
             */
            private transient GeneralContract valueContract1 = null;
            private transient GeneralContract valueContract2 = null;

            private Pricer pricer1;
            private Pricer pricer2;

            private double expiry;
            private double[] moments;

            /**
             * True when the grid lands exactly on T, so the last coupon and the principal exchange
             * fall on the same event.
             */
            private boolean principalCouponCoincidence;

            /**
             * Shared by all public constructors, which pass null for whichever of context name,
             * contract and pricer a leg does not use. Builds the moment grid t0, t0+delta, and so
             * on, up to T.
             */
            private SwapSpot(double principal1,
                             double principal2,
                             String interestContext1,
                             String interestContext2,

                             String valueContext1,
                             String valueContext2,
                             GeneralContract valueContract1,
                             GeneralContract valueContract2,
                             Pricer pricer1,
                             Pricer pricer2,

                             double t0,
                             double delta,
                             double T) {

                this.principal1 = principal1;
                this.principal2 = principal2;

                this.interestContext1 = interestContext1;
                this.interestContext2 = interestContext2;

                this.valueContext1 = valueContext1;
                this.valueContext2 = valueContext2;

                this.valueContract1 = valueContract1;
                this.valueContract2 = valueContract2;

                this.pricer1 = pricer1;
                this.pricer2 = pricer2;

                this.expiry = T;

                Vector mom_prov = new Vector();
                double next_moment;
                next_moment = t0;
                // Delta must be positive, otherwise the loop never ends whenever t0 <= T. A t0
                // greater than T leaves the vector empty, and lastElement then throws
                // NoSuchElementException. Repeated addition can drift, so the last point may miss
                // T slightly, in which case T is appended.
                while (next_moment <= T) {
                    mom_prov.add(new Double(next_moment));
                    next_moment += delta;
                }

                // when T is not on the grid it is appended as an extra last moment
                if (((Double) mom_prov.lastElement()).doubleValue() == T) {
                    // Example: t0 0, delta 0.5, T 2 collects 0, 0.5, 1, 1.5, 2; the last point
                    // equals T, so moments has 5 entries. With T 1.2 the grid stops at 1.0,
                    // moments gets 4 entries, and 1.2 fills the last slot.
                    moments = new double[mom_prov.size()];
                    moments[mom_prov.size() - 1] = T;
                    principalCouponCoincidence = true;
                } else {
                    moments = new double[mom_prov.size() + 1];
                    moments[mom_prov.size()] = T;
                    principalCouponCoincidence = false;
                }

                // Copies grid points from index 1 onward into the same positions; when T was on
                // the grid, this rewrites the last slot with the same value.
                for (int i = 1; i <= mom_prov.size() - 1; i++) {
                    moments[i] = ( (Double) mom_prov.get(i)).doubleValue();
                }

            }

            public SwapSpot(double principal1,
                            double principal2,
                            String interestContext1,
                            String interestContext2,

                            String valueContext1,
                            String valueContext2,

                            double t0,
                            double delta,
                            double T) {
                // Both legs valued from named contexts, with no contracts or pricers.
                this(principal1, principal2, interestContext1, interestContext2, valueContext1,
                     valueContext2, null, null, null, null, t0, delta, T);
            }

            public SwapSpot(double principal1,
                            double principal2,
                            String interestContext1,
                            String interestContext2,

                            GeneralContract valueContract1,
                            Pricer pricer1,
                            String valueContext2,

                            double t0,
                            double delta,
                            double T) {
                // Leg 1 valued by valueContract1 through pricer1; leg 2 from the context named
                // valueContext2.
                this(principal1, principal2, interestContext1, interestContext2, null,
                     valueContext2, valueContract1, null, pricer1, null, t0, delta, T);
            }

            public SwapSpot(double principal1,
                            double principal2,
                            String interestContext1,
                            String interestContext2,

                            String valueContext1, GeneralContract valueContract2,
                            Pricer pricer2,

                            double t0,
                            double delta,
                            double T) {
                // Leg 1 from the context named valueContext1; leg 2 valued by valueContract2
                // through pricer2.
                this(principal1, principal2, interestContext1, interestContext2, valueContext1,
                     null, null, valueContract2, null, pricer2, t0, delta, T);
            }

            public SwapSpot(double principal1,
                            double principal2,
                            String interestContext1,
                            String interestContext2,

                            GeneralContract valueContract1, Pricer pricer1,
                            GeneralContract valueContract2, Pricer pricer2,

                            double t0,
                            double delta,
                            double T) {
                // Both legs valued by contracts through their pricers; no context names are used.
                this(principal1, principal2, interestContext1, interestContext2, null, null,
                     valueContract1, valueContract2, pricer1, pricer2, t0, delta, T);
            }

            public double[] getMoments() {
                return moments;
            }

            public int getNMoments() {
                return moments.length;
            }

            /**
             * Leg values A and B at the event's moment come from Contracts.getUnderlyingValue,
             * using that leg's context name, contract and pricer; -1 is passed as its last
             * argument in every call here.
             */
            public double getPayoff(int contractEventNumber, ContextGraph cg,
                                    StochasticDifferentialModel m) throws
                    EvaluationException {
                double A = Contracts.getUnderlyingValue(moments[contractEventNumber],
                        cg,
                        m,
                        valueContext1,
                        valueContract1,
                        pricer1,
                        -1);

                double B = Contracts.getUnderlyingValue(moments[contractEventNumber],
                        cg,
                        m,
                        valueContext2,
                        valueContract2,
                        pricer2,
                        -1);

                double ai;
                double bi;

                // An appended final moment carries only the principal exchange: leg 1's principal
                // is paid and leg 2's received, with no coupon.
                if (contractEventNumber >= getNMoments() - 1 && !principalCouponCoincidence) {
                    return -A * principal1 + B * principal2;
                } else {
                    // The named nodes must be SpotRateContext instances, or the cast throws
                    // ClassCastException.
                    ai = ( (SpotRateContext) cg.findByName(interestContext1)).getSpotRate();
                    bi = ( (SpotRateContext) cg.findByName(interestContext2)).getSpotRate();

                    // Example: A 1, B 1, principals 100 and 100, spot rates 0.05 and 0.04 give -5
                    // + 4 = -1. On the last event of an on-grid schedule, the principal term -100
                    // + 100 adds 0, leaving -1.
                    double result = -ai * A * principal1 + bi * B * principal2;

                    if (contractEventNumber == getNMoments() - 1) {
                        result += -A * principal1 + B * principal2;
                    }

                    return result;

                }
            }

            public double getExpiry() {
                return expiry;
            }

            /**
             * True when either leg is valued through a contract rather than through a named
             * context.
             */
            public boolean needsUpdatedModel() {
                if (valueContract1 == null && valueContract2 == null) {
                    return false;
                } else {
                    return true;
                }
            }

        }

        /**
         * Wraps another Markov contract and passes through its moments and expiry. The payoff is
         * either the wrapped payoff or a fixed rebate, chosen by a trigger node found in the
         * graph.
         */
        private static class TriggeredContract extends RegularPayoffContractCommon
                implements RegularPayoffContract {

            /**
             * IN pays the wrapped contract only once the trigger has fired; OUT pays it only while
             * it has not.
             */
            public static final int IN = 0;
            public static final int OUT = 1;

            private FixedExchangeMarkovContract contract;

            private int inOut;
            private double rebate;

            public TriggeredContract(FixedExchangeMarkovContract contract,
                                     int inOut,
                                     double rebate) throws InvalidParametersException {
                if (contract == null) {
                    throw new InvalidParametersException(
                            "Parameter contract cannot be null");
                }
                this.contract = contract;

                if (! (inOut == IN || inOut == OUT)) {
                    throw new InvalidParametersException("Parameter inOut must be either IN (" +
                            IN + ") or OUT (" +
                            OUT + "); the actual value is " +
                            inOut);
                }
                this.inOut = inOut;

                this.rebate = rebate;
            }

            public double getExpiry() {
                return contract.getExpiry();
            }

            public double[] getMoments() {
                return contract.getMoments();
            }

            public int getNMoments() {
                return contract.getNMoments();
            }

            public double getPayoff(int contractEventNumber,
                                    ContextGraph cg,
                                    StochasticDifferentialModel m) throws
                    EvaluationException {
                // The first node of type 17 in the graph acts as the trigger, and it must
                // implement TriggerContext for the cast to succeed.
                TriggerContext t = (TriggerContext) cg.findFirstByType(17);

                // Triggered with IN, or untriggered with OUT, returns the wrapped payoff; the two
                // other cases return rebate. Example: OUT with rebate 2 returns 2 once the trigger
                // has fired.
                if (t.isTriggered()) {
                    if (inOut == IN) {
                        return contract.getPayoff(contractEventNumber,
                                                  cg, m);
                    } else { // inOut==OUT
                        return rebate;
                    }
                } else { // not triggered
                    if (inOut == OUT) {
                        return contract.getPayoff(contractEventNumber,
                                                  cg, m);
                    } else { // inOut==IN
                        return rebate;
                    }
                }
            }

            /**
             * Always false, whatever the wrapped contract would report.
             */
            public boolean needsUpdatedModel() {
                return false;
            }

        }

        /**
         * Forward-rate swap with the same grid and legs as SwapSpot. Coupons use, for each leg,
         * the forward rate over the interval from the previous moment to the current one, read
         * from the path's graph at the previous moment; this is why the payoff takes a Path.
         */
        private static class SwapForward extends FixedExchangeMomentsContractCommon
                implements FixedExchangeMomentsContract {

            private double principal1, principal2;

            private String interestContext1;
            private String interestContext2;

            private String valueContext1;
            private String valueContext2;

            /**
             * Transient like SwapSpot's leg contracts, so they read as null after deserialization.
             */
            private transient GeneralContract valueContract1 = null;
            private transient GeneralContract valueContract2 = null;

            private Pricer pricer1;
            private Pricer pricer2;

            private double expiry;
            private double[] moments;

            private boolean principalCouponCoincidence;

            /**
             * Builds the grid exactly as SwapSpot does, with the same rules for delta, t0 greater
             * than T, and an appended T.
             */
            private SwapForward(double principal1,
                                double principal2,
                                String interestContext1,
                                String interestContext2,

                                String valueContext1,
                                String valueContext2,
                                GeneralContract valueContract1,
                                GeneralContract valueContract2,
                                Pricer pricer1,
                                Pricer pricer2,

                                double t0,
                                double delta,
                                double T) {

                this.principal1 = principal1;
                this.principal2 = principal2;

                this.interestContext1 = interestContext1;
                this.interestContext2 = interestContext2;

                this.valueContext1 = valueContext1;
                this.valueContext2 = valueContext2;

                this.valueContract1 = valueContract1;
                this.valueContract2 = valueContract2;

                this.pricer1 = pricer1;
                this.pricer2 = pricer2;

                this.expiry = T;

                Vector mom_prov = new Vector();
                double next_moment;
                next_moment = t0;
                while (next_moment <= T) {
                    mom_prov.add(new Double(next_moment));
                    next_moment += delta;
                }

                // when T is not on the grid it is appended as an extra last moment
                if (((Double) mom_prov.lastElement()).doubleValue() == T) {
                    moments = new double[mom_prov.size()];
                    moments[mom_prov.size() - 1] = T;
                    principalCouponCoincidence = true;
                } else {
                    moments = new double[mom_prov.size() + 1];
                    moments[mom_prov.size()] = T;
                    principalCouponCoincidence = false;
                }

                for (int i = 1; i <= mom_prov.size() - 1; i++) {
                    moments[i] = ( (Double) mom_prov.get(i)).doubleValue();
                }

            }

            public SwapForward(double principal1,
                               double principal2,
                               String interestContext1,
                               String interestContext2,

                               String valueContext1,
                               String valueContext2,

                               double t0,
                               double delta,
                               double T) {
                this(principal1, principal2, interestContext1, interestContext2, valueContext1,
                     valueContext2, null, null, null, null, t0, delta, T);
            }

            public SwapForward(double principal1,
                               double principal2,
                               String interestContext1,
                               String interestContext2,

                               GeneralContract valueContract1,
                               Pricer pricer1,
                               String valueContext2,

                               double t0,
                               double delta,
                               double T) {
                this(principal1, principal2, interestContext1, interestContext2, null,
                     valueContext2, valueContract1, null, pricer1, null, t0, delta, T);
            }

            public SwapForward(double principal1,
                               double principal2,
                               String interestContext1,
                               String interestContext2,

                               String valueContext1, GeneralContract valueContract2,
                               Pricer pricer2,

                               double t0,
                               double delta,
                               double T) {
                this(principal1, principal2, interestContext1, interestContext2, valueContext1,
                     null, null, valueContract2, null, pricer2, t0, delta, T);
            }

            public SwapForward(double principal1,
                               double principal2,
                               String interestContext1,
                               String interestContext2,

                               GeneralContract valueContract1, Pricer pricer1,
                               GeneralContract valueContract2, Pricer pricer2,

                               double t0,
                               double delta,
                               double T) {
                this(principal1, principal2, interestContext1, interestContext2, null, null,
                     valueContract1, valueContract2, pricer1, pricer2, t0, delta, T);
            }

            public double[] getMoments() {
                return moments;
            }

            public int getNMoments() {
                return moments.length;
            }

            /**
             * Leg values are obtained as in SwapSpot. Coupon events read
             * moments[contractEventNumber - 1], so they need contractEventNumber of at least 1;
             * event 0 falls outside the array.
             */
            public double getPayoff(int contractEventNumber, ContextGraph cg, Path p,
                                    StochasticDifferentialModel m) throws EvaluationException {
                double A = Contracts.getUnderlyingValue(moments[contractEventNumber],
                        cg,
                        m,
                        valueContext1,
                        valueContract1,
                        pricer1,
                        -1);

                double B = Contracts.getUnderlyingValue(moments[contractEventNumber],
                        cg,
                        m,
                        valueContext2,
                        valueContract2,
                        pricer2,
                        -1);

                double ai;
                double bi;

                // An appended final moment exchanges principals only, with no coupon.
                if (contractEventNumber >= getNMoments() - 1 && !principalCouponCoincidence) {
                    return -A * principal1 + B * principal2;
                } else {
                    // Rates come from the graph as it stood at the previous moment, not at the
                    // payment moment. Example: moments 0.5 and 1.0 ask each leg's
                    // ForwardRateContext for the rate from 0.5 to 1.0, as seen at 0.5.
                    ContextGraph dt = p.getContextGraphAt(moments[contractEventNumber - 1]);

                    Context i1 = dt.findByName(interestContext1);
                    Context i2 = dt.findByName(interestContext2);

                    ai = ( (ForwardRateContext) i1).getForwardRate(moments[contractEventNumber -
                            1],
                            moments[contractEventNumber]);
                    bi = ( (ForwardRateContext) i2).getForwardRate(moments[contractEventNumber -
                            1],
                            moments[contractEventNumber]);

                    // Same combination as SwapSpot: A 1, B 1, principals 100 and forward rates
                    // 0.05 and 0.04 give -1, and the principal exchange is added on the last
                    // on-grid event.
                    double result = -ai * A * principal1 + bi * B * principal2;

                    if (contractEventNumber == getNMoments() - 1) {
                        result += -A * principal1 + B * principal2;
                    }

                    return result;

                }
            }

            public double getExpiry() {
                return expiry;
            }

            /**
             * Same rule as SwapSpot: true as soon as either leg is contract-valued.
             */
            public boolean needsUpdatedModel() {
                if (valueContract1 == null && valueContract2 == null) {
                    return false;
                } else {
                    return true;

                }
            }

        }
    }
}
