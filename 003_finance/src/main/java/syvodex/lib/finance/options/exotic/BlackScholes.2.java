/*
 * Defines Asian-style option contracts whose payoff compares an average of an underlying value
 * with either that value at expiry or a fixed strike, plus a model that feeds the average and the
 * context and contract interfaces they rely on. AverageModel reads the value of a scalar context
 * (type 1) reachable from its repository context and turns it into a per-step increment of an
 * arithmetic or log average. AsianOption reads that accumulated average back from a dependent
 * context of the underlying's context in the graph when it computes its payoff.
 * AsianOptionPathDependent skips the model and rebuilds the running average itself by sampling the
 * underlying along a Path. For the model to work, the underlying's context must have a dependency
 * to the average context, so that the scalar context lookup succeeds.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;

/**
 * Only a serializable outer shell; every type lives in the nested private implementation class, so
 * none of them can be reached from outside this file.
 */
public class BlackScholes implements Serializable {

    /**
     * Groups the contract, model, context and generator types; every nested type is private, so
     * they are built and used only inside this class.
     */
    private static class BlackScholesImplementation implements Serializable {

        /**
         * Base for contracts that can report an exercise boundary. Subclasses choose the variable
         * of interest, upper or lower bound, and the interpolation arrays and polynomial degree
         * used to find it.
         */
        private abstract static class ExplicitBoundariesContractCommon extends FixedExchangeMarkovContractCommon implements ExplicitBoundariesContract {
            private ExplicitBoundariesContractCommon() {
                super();
            }
            public abstract double getBoundaries(ContextGraph graph, int nVarOfIntereset, boolean getUpperBound,
                                                 double[] interpolationPoints, double[] interpolationResults,
                                                 int polDegree) throws EvaluationException;
        }

        /**
         * Base for contracts whose payoff depends only on the current graph, which supplies a
         * default dependency-order graph for them.
         */
        private abstract static class RegularPayoffContractCommon extends FixedExchangeMarkovContractCommon implements RegularPayoffContract {
            private RegularPayoffContractCommon() {
                super();
            }
            /**
             * Returns a copy of the graph in which every variable holds 0.0 or 1.0 as its maximum
             * dependency order, chosen by the node type at the same index. Types are read from the
             * argument graph and values are written into the clone, so the input graph is never
             * written to. With three variables whose nodes are of types 9, 2 and 9, the result
             * holds 0.0, 1.0 and 0.0.
             */
            public ContextGraph getMaxDependencyOrder(ContextGraph graph) throws EvaluationException {
                ContextGraph newGraph=(ContextGraph)graph.clone();
                // The loop runs over the clone's variable count but looks nodes up by the same
                // index in the original graph. This assumes that variable i and node i correspond.
                for (int i=0; i<=newGraph.getNVariables()-1; i++) {
                    // nodes of type 9 get order 0, all others order 1
                    if (graph.getNode(i).hasType(9)) {
                        newGraph.setVariable(i, 0.0);
                    }
                    else {
                        newGraph.setVariable(i, 1.0);
                    }
                }
                return newGraph;
            }
        }

        /**
         * Contracts whose payoff needs only the graph at a moment, together with the dependency
         * orders they declare through getMaxDependencyOrder.
         */
        private interface RegularPayoffContract extends FixedExchangeMarkovContract {
            public ContextGraph getMaxDependencyOrder(ContextGraph inputGraph) throws EvaluationException;
        }

        /**
         * Simulated history that payoffs can query, either by continuous time or by step number.
         * getTime maps a step number to its time and getTimeInterval gives the spacing between
         * steps.
         */
        private interface Path {
            int getNInitSteps();
            ContextGraph getContextGraphAt(double time) throws EvaluationException;
            ContextGraph getContextGraphAtDiscreteTime(int nStep) throws EvaluationException;
            Context getContextAt(double time) throws EvaluationException;
            Context getContextAtDiscreteTime(int nStep) throws EvaluationException;
            double getTime(int nStep);
            double getTimeInterval();
            Path getPathViewedFromNode(String nodeName);
        }

        /**
         * Context that exposes a single real value. AverageModel casts the context it finds as
         * type 1 to this interface to read the value it averages.
         */
        private interface ScalarContext {
            double getValue() throws EvaluationException;
        }

        /**
         * Monomial view of a polynomial: one coefficient plus an exponent per variable position,
         * with comparison of signatures and coefficients kept separate.
         */
        private interface Mon extends Pol {
            FieldElement getCoef();
            Exponent getSignature(int i);
            void setCoef(FieldElement newCoef) throws EvaluationException;
            void setSignature(int i, Exponent newExponent) throws EvaluationException;
            boolean equalSignature(Mon mon2);
            boolean equalCoef(Mon mon2);
        }

        /**
         * Implemented by contexts that hold a geometric average. AsianOption reaches it through
         * the dependent context of type 13.
         */
        private interface GeometricAverageContext {
            public double getGeometricAverage() throws EvaluationException;
        }

        /**
         * Implemented by contexts that hold an arithmetic average. AsianOption reaches it through
         * the dependent context of type 12.
         */
        private interface ArithmeticAverageContext {
            public double getArithmeticAverage() throws EvaluationException;
        }

        /**
         * Raised when a context lookup by type or name fails. AverageModel catches it and throws
         * it again with a longer message that keeps the original as its cause.
         */
        private static class ContextNotFoundException extends EvaluationException {
            ContextNotFoundException() {super();}
            ContextNotFoundException(String s) {super(s);}
            ContextNotFoundException(Throwable e) {super(e);}
            ContextNotFoundException(String s, Throwable e) {super(s, e);}
        }

        /**
         * Context that carries exactly one variable, the value at index 0, plus the dependency
         * values it is given. The two average contexts built by AverageModel are assigned to this
         * type.
         */
        private static class GenericScalarContext extends Context implements ScalarContextRW {
            /**
             * The single value is wrapped as a one-element variable array; the dependencies are
             * passed to Context unchanged.
             */
            public GenericScalarContext(String contextName, double initPrice, double[] initDependencies) {
                super(contextName, new double[] {initPrice}, initDependencies);
            }
            public GenericScalarContext(GenericScalarContext proxyContext) {
                super(proxyContext);
            }
            /**
             * The value is always variable 0, which matches getValueIndex.
             */
            public double getValue() {
                return getVariable(0);
            }
            public void setValue(double newValue) {
                setVariable(0, newValue);
            }
            public int getValueIndex() {
                return 0;
            }
            /**
             * Declares that this context serves types 0 and 1. Both are handled by
             * getLocalIndexesForVariablesOnWhichContextFunctionsDepend, and any other type is
             * rejected there.
             */
            public int[] getTypes() {
                return new int[] {0, 1};
            }
            /**
             * For type 0 no local variable is involved and an empty array is returned; for type 1
             * only the value at index 0 is. Any other type raises EvaluationException, with the
             * type's name in the message.
             */
            public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int nFunState) throws EvaluationException {
                if (nFunState==0) {
                    return new int[0];
                }
                if (nFunState==1) {
                    return new int[] {0};
                }
                throw new EvaluationException("This context does not support the type: "+Context.getTypeName(nFunState));
            }
            /**
             * Clones through the copy constructor rather than Object.clone, so the copy is always
             * a GenericScalarContext.
             */
            public Object clone() {
                return new GenericScalarContext(this);
            }
        }

        /**
         * Minimal contract: its expiry, whether the pricer must refresh the model each step, and
         * the cashflows between two times along a path.
         */
        private interface GeneralContract extends Serializable {
            public boolean needsUpdatedModel();
            public double getExpiry();
            public CashExchange[] getAccumulatedCashflow(double head, double tail, ContextGraph currentGraph, Path path,
                                                         StochasticDifferentialModel model) throws EvaluationException;
        }

        /**
         * Adds a payoff computed from the graph alone, with no path argument, to the moment-based
         * contracts.
         */
        private interface FixedExchangeMarkovContract extends FixedExchangeMomentsContract {
            public double getPayoff(int U, ContextGraph graph, StochasticDifferentialModel model) throws EvaluationException;
        }

        /**
         * Contracts that pay only at fixed moments. getMoments lists those times, getNMoments
         * gives their count, and the path-aware getPayoff gives the amount paid at each.
         */
        private interface FixedExchangeMomentsContract extends GeneralContract {
            public int getFirstMoment(double initTime);
            public int getNMoments();
            public double[] getMoments();
            public double getPayoff(int U, ContextGraph graph, Path path, StochasticDifferentialModel model) throws EvaluationException;
        }

        /**
         * Supplies draws one at a time through getNextNumber and builds vectors of draws from that
         * sequence.
         */
        private abstract static class RandomGenerator implements SequentialRandomGenerator {
            /**
             * Fills the array in order from successive getNextNumber calls, so a vector uses up
             * nFactors draws from the stream. A count of 0 returns an empty array, and a negative
             * count fails when the array is created.
             */
            public double[] getRandomNumbers(int nFactors) {
                double[] result=new double[nFactors];
                for (int i=0; i<=nFactors-1; i++) {
                    result[i]=getNextNumber();
                }
                return result;
            }

            abstract public double getNextNumber();
        }

        /**
         * Raised by constructors when an argument is null or is not one of the allowed code
         * constants.
         */
        private static class InvalidParametersException extends EvaluationException {
            InvalidParametersException(String s) {super(s);}
            InvalidParametersException(Throwable e) {super(e);}
            InvalidParametersException(String s, Throwable e) {super(s, e);}
        }

        /**
         * Asian option priced from an average that some other model keeps up to date in the graph.
         * The payoff is read at the single moment of expiry.
         */
        private static class AsianOption extends RegularPayoffContractCommon implements RegularPayoffContract {
            public static final int CALL=0;
            public static final int PUT=1;
            public static final int STRIKE=2;
            public static final int RATE=3;
            public static final int ARITHMETIC=4;
            public static final int GEOMETRIC=5;
            /**
             * When this is null, the underlying's context is taken as the first context of type 2
             * in the graph instead of one looked up by name.
             */
            private String underlyingContextName=null;
            private double expiry;
            private double strike;
            private int callPut;
            private int strikeRate;
            private int arithmGeom;
            private boolean isAmerican;

            /**
             * Each code is checked against its two allowed constants before it is stored; any
             * other value throws InvalidParametersException. Expiry and strike are stored without
             * checks.
             */
            public AsianOption(int callPut1, int strikeRate1, int arithmGeom1, double expiry1, double strike1,
                               boolean isAmerican1) throws InvalidParametersException {
                super();
                expiry=expiry1;
                strike=strike1;
                if (callPut1!=CALL && callPut1!=PUT) throw new InvalidParametersException("Parameter upDown must be either CALL ("+
                                                                                          CALL+") or PUT ("+PUT+"); the actual value is "+callPut1);
                callPut=callPut1;
                if (!(strikeRate1==STRIKE) && !(strikeRate1==RATE))
                    throw new InvalidParametersException("Parameter strikeRate must be either STRIKE ("+STRIKE+") or RATE ("+
                                                         RATE+"); the actual value is "+strikeRate1);
                strikeRate=strikeRate1;
                if (!(arithmGeom1==ARITHMETIC) && !(arithmGeom1==GEOMETRIC))
                    throw new InvalidParametersException("Parameter strikeRate must be either ARITHMETIC ("+ARITHMETIC+") or GEOMETRIC ("+
                                                         GEOMETRIC+"); the actual value is "+arithmGeom1);
                arithmGeom=arithmGeom1;
                isAmerican=isAmerican1;
            }
            /**
             * Same checks as the other constructor, plus a name that may not be null, so that
             * getPayoff always uses a lookup by name.
             */
            public AsianOption(String underlyingContextName1, int callPut1, int strikeRate1, int arithmGeom1,
                               double expiry1, double strike1, boolean isAmerican1) throws InvalidParametersException {
                this(callPut1, strikeRate1, arithmGeom1, expiry1, strike1, isAmerican1);
                if (underlyingContextName1==null) {
                    throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
                }
                underlyingContextName=underlyingContextName1;
            }
            /**
             * The average comes from the graph, so the model never needs to be rebuilt between
             * steps.
             */
            public boolean needsUpdatedModel() {
                return false;
            }
            public double getExpiry() {
                return expiry;
            }
            public double[] getMoments() {
                return new double[] {expiry};
            }
            public int getNMoments() {
                return 1;
            }
            /**
             * The underlying value at expiry and the average are found separately. In STRIKE mode
             * the average acts as the strike against the underlying; in RATE mode the average is
             * compared with the fixed strike. For example, underlying 105, average 100 and strike
             * 98 pay 5 for a STRIKE call, 0 for a STRIKE put, 2 for a RATE call and 0 for a RATE
             * put.
             */
            public double getPayoff(int onCouponTails, ContextGraph graph, StochasticDifferentialModel model) throws EvaluationException {
                // Null contract and pricer arguments mean the value is taken from the graph and
                // model, not priced from another contract.
                double underlyingValue=Contracts.getUnderlyingValue(expiry, graph, model, underlyingContextName, null, null, 2);
                // The context found here, by name or as the first of type 2, is the one whose
                // dependent average context is read. It must therefore match the context used to
                // get the underlying value above.
                Context modelContext;
                if (underlyingContextName==null) {
                    modelContext=graph.findFirstByType(2);
                }
                else {
                    modelContext=graph.findByName(underlyingContextName);
                }
                // The cast depends on the context of type 12 or 13 implementing the matching
                // average interface; otherwise a ClassCastException is thrown.
                double averageValue;
                if (arithmGeom==ARITHMETIC) {
                    averageValue=((ArithmeticAverageContext)modelContext.findDependentContextOfType(12))
                        .getArithmeticAverage();
                }
                else {
                    averageValue=((GeometricAverageContext)modelContext.findDependentContextOfType(13))
                        .getGeometricAverage();
                }
                double result;
                // The strike field matters only in RATE mode; STRIKE mode never reads it.
                if (strikeRate==STRIKE) {
                    if (callPut==CALL) {
                        result=Math.max(underlyingValue-averageValue, 0.0);
                    }
                    else {
                        result=Math.max(averageValue-underlyingValue, 0.0);
                    }
                }
                else {
                    if (callPut==CALL) {
                        result=Math.max(averageValue-strike, 0.0);
                    }
                    else {
                        result=Math.max(strike-averageValue, 0.0);
                    }
                }
                return result;
            }
            /**
             * Returns 1 when early exercise is allowed and 0 when it is not; these are the only
             * two values.
             */
            public int getEarlyExercise() {
                if (isAmerican) return 1;
                return 0;
            }
        }

        /**
         * One-variable, zero-factor model that follows an average of an external scalar value.
         * Each step produces that value times the step size, or its log times the step size, and
         * the average context stores the result.
         */
        private static class AverageModel extends SemimartingaleMarkovModel {
            public static final int ARITHMETIC=0;
            public static final int GEOMETRIC=1;
            private String contextName;
            private int averageType;
            private Mon dt;

            /**
             * The model owns one variable, has no random factors, one external reference, no
             * numeraire (-1) and nothing traded.
             */
            public int getNVariables() {
                return 1;
            }
            public int[] getNFactors() {
                return new int[] {0};
            }
            public int getExternal() {
                return 1;
            }
            public int getNumeraire() {
                return -1;
            }
            public int getTraded() {
                return 0;
            }
            public int[] getCategoriesForExternalReferences() {
                return new int[] {1};
            }
            /**
             * Starts the average at 0.0 in a context of the chosen kind. Any averageType other
             * than ARITHMETIC gets the geometric context.
             */
            public Context getInitialContext() {
                if (averageType==ARITHMETIC) {
                    return new GenericArithmeticAverageContext(contextName, 0.0);
                }
                else {
                    return new GenericGeometricAverageContext(contextName, 0.0);
                }
            }
            public double[][] getCorrelationMatrix() {
                return new double[0][0];
            }
            /**
             * Returns the value of the scalar context reachable from the repository as the single
             * external variable. If no such context exists, it throws again with guidance on the
             * dependency the caller must add.
             */
            public double[] getExternalVariables(Context repository) throws EvaluationException {
                double[] result=new double[1];
                ScalarContext scalarContext;
                try {
                    scalarContext=(ScalarContext)repository.findAppliableContextOfType(1);
                }
                catch (ContextNotFoundException e) {
                    throw new ContextNotFoundException("This model needs a scalar context to be provided by an external model. "+
                                                       "A scalar context is a generic type of context produced by many models. "+
                                                       "Its defining characteristic is that it provides a unique real value. "+
                                                       "Examples of scalar contexts are: price contexts (the scalar value is the price); "+
                                                       "volatility contexts (the scalar value is the volatility); spot rate models "+
                                                       "(the scalar value is the spot rate). There are even models which produce more "+
                                                       "than one value, but still have scalar contexts (for example forward rate models "+
                                                       "for which the scalar value is considered to be the spot rate). Be sure that you "+
                                                       "use a compound model and that you include a model with scalar context there. "+
                                                       "Also you should check that the appropiate context dependencies are set. In this "+
                                                       "case you should have a dependency of the type: addDependency(<usedContextName>, \""+
                                                       contextName+"\");", e);
                }
                result[0]=scalarContext.getValue();
                return result;
            }
            /**
             * Names the scalar context that getExternalVariables reads, so both methods resolve
             * the same dependency. They fail in the same way when it is missing.
             */
            public String[] getExternalReferences(Context repository) throws EvaluationException {
                String[] result=new String[1];
                try {
                    result[0]=repository.findAppliableContextOfType(1).getName();
                    return result;
                }
                catch (ContextNotFoundException e) {
                    throw new ContextNotFoundException("This model needs a scalar context to be provided by an external model. "+
                                                       "A scalar context is a generic type of context produced by many models. "+
                                                       "Its defining characteristic is that it provides a unique real value. "+
                                                       "Examples of scalar contexts are: price contexts (the scalar value is the price); "+
                                                       "volatility contexts (the scalar value is the volatility); spot rate models "+
                                                       "(the scalar value is the spot rate). There are even models which produce more "+
                                                       "than one value, but still have scalar contexts (for example forward rate models "+
                                                       "for which the scalar value is considered to be the spot rate). Be sure that you "+
                                                       "use a compound model and that you include a model with scalar context there. "+
                                                       "Also you should check that the appropiate context dependencies are set. In this "+
                                                       "case you should have a dependency of the type: addDependency(<usedContextName>, \""+
                                                       contextName+"\");", e);
                }
            }
            /**
             * The only valid process is 0 and the only valid coefficient is 0; anything else
             * throws. The coefficient is argument[2] unchanged for arithmetic averages, or its
             * natural log otherwise.
             */
            public double evaluateCoef(int nProcess, int nCoef, double[] argument) throws EvaluationException {
                if (nProcess!=0) {
                    throw new EvaluationException("Average contains only 1 process; nProcess = "+nProcess+"; nCoef = "+nCoef);
                }
                if (nCoef!=0) {
                    throw new EvaluationException("Average contains only 1 coefficient; nProcess = "+nProcess+"; nCoef = "+nCoef);
                }
                // For a geometric average the log is taken because the model accumulates log
                // values. A non-positive argument[2] gives NaN or negative infinity.
                if (averageType==ARITHMETIC) {
                    return argument[2];
                }
                return Math.log(argument[2]);
            }
            /**
             * Builds a new context from the current scalar value; the old average context itself
             * is not changed. dtime, factors and numeraireContext are not read, so this step
             * involves no randomness.
             */
            public Context dV(Context oldContext, double dtime, double h, RandomGenerator factors, Context numeraireContext) throws EvaluationException {
                ScalarContext scalarContext;
                try {
                    scalarContext=(ScalarContext)oldContext.findAppliableContextOfType(1);
                }
                catch (ContextNotFoundException e) {
                    throw new ContextNotFoundException("This model needs a scalar context to be provided by an external model. "+
                                                       "A scalar context is a generic type of context produced by many models. "+
                                                       "Its defining characteristic is that it provides a unique real value. "+
                                                       "Examples of scalar contexts are: price contexts (the scalar value is the price); "+
                                                       "volatility contexts (the scalar value is the volatility); spot rate models "+
                                                       "(the scalar value is the spot rate). There are even models which produce more "+
                                                       "than one value, but still have scalar contexts (for example forward rate models "+
                                                       "for which the scalar value is considered to be the spot rate). Be sure that you "+
                                                       "use a compound model and that you include a model with scalar context there. "+
                                                       "Also you should check that the appropiate context dependencies are set. In this "+
                                                       "case you should have a dependency of the type: addDependency(<usedContextName>, \""+
                                                       contextName+"\");", e);
                }
                // The value is read from the scalar context that depends on the old context, the
                // same lookup that getExternalVariables performs on the repository.
                double value=scalarContext.getValue();
                GenericScalarContext newContext;
                // Example with value 100 and h = 0.01: the arithmetic increment is 1.0.
                if (averageType==ARITHMETIC) {
                    newContext=new GenericArithmeticAverageContext(contextName, value*h);
                }
                else {
                    // With the same numbers, the geometric increment is ln(100) × 0.01, about
                    // 0.046. A value of zero or below gives negative infinity or NaN.
                    double logIncrement=Math.log(value)*h;
                    newContext=new GenericGeometricAverageContext(contextName, logIncrement);
                }
                return newContext;
            }
            /**
             * Returns a fresh model with the same name and average type. The context and time are
             * not used, so nothing about the model changes between steps.
             */
            public StochasticDifferentialModel getUpdatedModel(Context context, double dtime) throws EvaluationException {
                return new AverageModel(contextName, averageType);
            }
            public AverageModel(String contextName1, int averageType1) {
                super();
                contextName=contextName1;
                averageType=averageType1;
                dt=new MonImpl(1.0, new int[] {0, 0, 1});
            }
        }

        /**
         * Wraps another fixed-exchange contract and passes its timing queries (expiry, moments and
         * their count) through to it.
         */
        private static class BarrierContract extends ExplicitBoundariesContractCommon implements ExplicitBoundariesContract {
            /**
             * Transient, so default Java deserialization leaves this null, and every delegating
             * method would then throw a NullPointerException.
             */
            private transient FixedExchangeMarkovContract contract;

            /**
             * A null wrapped contract is rejected at once, so the delegating getters work on any
             * instance that has not been serialized.
             */
            private BarrierContract(FixedExchangeMarkovContract contract1) throws InvalidParametersException {
                if (contract1==null) throw new InvalidParametersException("Parameter contract cannot be null");
                contract=contract1;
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
            /**
             * Returns a constant false; it does not ask the wrapped contract.
             */
            public boolean needsUpdatedModel() {
                return false;
            }
            public double getBoundaries(ContextGraph graph, int nVarOfIntereset, boolean getUpperBound,
                                        double[] interpolationPoints, double[] interpolationResults, int polDegree) throws EvaluationException {
                throw new EvaluationException("Not implemented yet!");
            }
            public double getPayoff(int onCouponTails, ContextGraph graph, StochasticDifferentialModel model) throws EvaluationException {
                throw new EvaluationException("Not implemented yet!");
            }
        }

        /**
         * Asian option that computes its own average by sampling the underlying along the
         * simulated path. It does not rely on a separate average model.
         */
        private static class AsianOptionPathDependent extends FixedExchangeMomentsContractCommon implements FixedExchangeMomentsContract {
            public static final int CALL=0;
            public static final int PUT=1;
            public static final int STRIKE=2;
            public static final int RATE=3;
            public static final int ARITHMETIC=4;
            public static final int GEOMETRIC=5;
            private String underlyingContextName=null;
            /**
             * Transient, so it is not serialized. Whether it is set decides needsUpdatedModel, and
             * it is also passed on when the underlying's value is looked up.
             */
            private transient GeneralContract underlyingContract=null;
            /**
             * Used together with underlyingContract to price the underlying when its value is not
             * read directly from the model.
             */
            private Pricer underlyingPricer=null;
            private double expiry;
            private double strike;
            private int callPut;
            private int strikeRate;
            private int arithmGeom;
            private boolean isAmerican;
            /**
             * The smallest spacing between samples; getPayoff uses the larger of this and the
             * path's own interval.
             */
            private double updatingInterval;

            public AsianOptionPathDependent(int callPut1, int strikeRate1, int arithmGeom1, double expiry1, double strike1,
                                            boolean isAmerican1, double updatingInterval1) throws InvalidParametersException {
                super();
                expiry=expiry1;
                strike=strike1;
                if (callPut1!=CALL && callPut1!=PUT) throw new InvalidParametersException("Parameter upDown must be either CALL ("+
                                                                                          CALL+") or PUT ("+PUT+"); the actual value is "+callPut1);
                callPut=callPut1;
                if (!(strikeRate1==STRIKE) && !(strikeRate1==RATE))
                    throw new InvalidParametersException("Parameter strikeRate must be either STRIKE ("+STRIKE+") or RATE ("+
                                                         RATE+"); the actual value is "+strikeRate1);
                strikeRate=strikeRate1;
                if (!(arithmGeom1==ARITHMETIC) && !(arithmGeom1==GEOMETRIC))
                    throw new InvalidParametersException("Parameter strikeRate must be either ARITHMETIC ("+ARITHMETIC+") or GEOMETRIC ("+
                                                         GEOMETRIC+"); the actual value is "+arithmGeom1);
                arithmGeom=arithmGeom1;
                isAmerican=isAmerican1;
                updatingInterval=updatingInterval1;
            }
            public AsianOptionPathDependent(String underlyingContextName1, int callPut1, int strikeRate1,
                                            int arithmGeom1, double expiry1, double strike1, boolean isAmerican1, double updatingInterval1)
                throws InvalidParametersException {
                this(callPut1, strikeRate1, arithmGeom1, expiry1, strike1, isAmerican1, updatingInterval1);
                if (underlyingContextName1==null) {
                    throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
                }
                underlyingContextName=underlyingContextName1;
            }
            public AsianOptionPathDependent(GeneralContract underlyingContract1, Pricer underlyingPricer1, int callPut1,
                                            int strikeRate1, int arithmGeom1, double expiry1, double strike1, boolean isAmerican1,
                                            double updatingInterval1) throws InvalidParametersException {
                this(callPut1, strikeRate1, arithmGeom1, expiry1, strike1, isAmerican1, updatingInterval1);
                if (underlyingContract1==null) {
                    throw new InvalidParametersException("Parameter underlyingContract cannot be null");
                }
                underlyingContract=underlyingContract1;
                if (underlyingPricer1==null) {
                    throw new InvalidParametersException("Parameter underlyingPricer cannot be null");
                }
                underlyingPricer=underlyingPricer1;
            }
            /**
             * The model needs refreshing only when the underlying is itself a contract priced by
             * another pricer.
             */
            public boolean needsUpdatedModel() {
                if (underlyingContract==null) return false;
                else return true;
            }
            public double getExpiry() {
                return expiry;
            }
            public double[] getMoments() {
                return new double[] {expiry};
            }
            public int getNMoments() {
                return 1;
            }
            /**
             * Samples the underlying from the path's first time, moving in equal steps until the
             * time passes expiry, and folds each sample into a running average. It then applies
             * the same STRIKE or RATE and CALL or PUT payoff rules as AsianOption.
             */
            public double getPayoff(int U, ContextGraph graph, Path path, StochasticDifferentialModel model) throws EvaluationException {
                double result=0.0;
                // The starting value of 1.0 has no effect: at nStep 0 the arithmetic update gives
                // 1.0·0/1 + s/1 = s, and the geometric update gives 1.0^0 · s^1 = s.
                double averageValue=1.0;
                // This step must be positive for T ever to pass expiry and end the loop. A coarser
                // path interval overrides a finer updatingInterval.
                double theInitialNStep=Math.max(path.getTimeInterval(), updatingInterval);
                int nStep=0;
                // The do-while takes at least one sample, even when the path starts after expiry.
                double T=path.getTime(0);
                double underlyingRate;
                // running average of the underlying sampled along the path up to expiry
                do {
                    // Each sample is a historical value read from the path at time T, not from the
                    // current graph.
                    underlyingRate=Contracts.getHistoricalUnderlyingValue(T, path, model, underlyingContextName, underlyingContract,
                                                                          underlyingPricer, 2);
                    if (arithmGeom==ARITHMETIC) {
                        // Incremental mean. Samples 100 then 110 give 100, then 100·1/2 + 110/2 =
                        // 105.
                        averageValue=(averageValue*nStep)/(nStep+1)+underlyingRate/(nStep+1);
                    }
                    else {
                        // Incremental geometric mean. Samples 100 then 110 give 100, then
                        // 100^(1/2) · 110^(1/2), about 104.88. A sample of zero or below gives 0
                        // or NaN.
                        averageValue=Math.pow(averageValue, (double)nStep/(nStep+1))*Math.pow(underlyingRate, 1/(double)(nStep+1));
                    }
                    T+=theInitialNStep;
                    nStep++;
                } while (T<=expiry);
                // Only STRIKE mode needs the underlying's value at expiry. In RATE mode result
                // stays 0.0, and the branch below ignores it.
                if (strikeRate==STRIKE) {
                    result=Contracts.getUnderlyingValue(expiry, graph, model, underlyingContextName,
                                                        underlyingContract, underlyingPricer, 2);
                }
                double result1;
                if (strikeRate==STRIKE) {
                    if (callPut==CALL) {
                        result1=Math.max(result-averageValue, 0.0);
                    }
                    else {
                        result1=Math.max(averageValue-result, 0.0);
                    }
                }
                else {
                    if (callPut==CALL) {
                        result1=Math.max(averageValue-strike, 0.0);
                    }
                    else {
                        result1=Math.max(strike-averageValue, 0.0);
                    }
                }
                return result1;
            }
            /**
             * Returns 1 for American exercise and 0 otherwise, the same convention as AsianOption.
             */
            public int getEarlyExercise() {
                if (isAmerican) return 1;
                return 0;
            }
        }
    }
}
