/*
 * Holds, inside one serializable nested implementation class, the pieces used to value
 * interest-rate floors under a two-variable rate model: context interfaces, symbolic function
 * interfaces, two floor contracts and a Fong-Vasicek model. The model supplies an initial context
 * holding the spot rate and the square root of the volatility, and a polynomial dt and dW
 * coefficient for each of its two processes through getCoef. Each floor contract builds its reset
 * moments once in its constructor and then returns a payoff per moment index. The forward floor
 * reads a forward rate between consecutive moments from a context found in a path's graph, while
 * the spot floor reads the rate at the moment itself. getUpdatedModel restarts the model from a
 * context's current values.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.SortedSet;
import java.util.Vector;

/**
 * Serializable outer class whose only member is the private nested implementation, so everything
 * below is reachable only from inside this class.
 */
public class BlackScholes implements Serializable {
    

    /**
     * Groups the exception, the interfaces, the contracts and the model as static nested members,
     * so none of them keeps a reference to an enclosing instance.
     */
    private static class BlackScholesImplementation implements Serializable {
        
        // ############################################
        // Exceptions
        // ############################################
        
        /**
         * Signals that a set of parameters doesn't make a valid configuration.
         */
        private static class InvalidParametersException extends EvaluationException {
            /**
             * Each constructor passes its message and/or cause unchanged to EvaluationException,
             * so a handler for EvaluationException also catches this type.
             */
            InvalidParametersException(String message) {
                super(message);
            }
            InvalidParametersException(Throwable ex) {
                super(ex);
            }
            InvalidParametersException(String message, Throwable ex) {
                super(message, ex);
            }        
        }
    
        
        // ############################################
        // Context and market stuff
        // ############################################
        
        private interface SpotRateContextRW extends SpotRateContext, SpotRateContextW, ScalarContextRW {}


        /**
         * FongVasicekContext implements both this and the spot-rate variant, so one context object
         * answers spot-rate and volatility queries over the same two stored variables.
         */
        private interface VolatilityContextRW extends VolatilityContext, VolatilityContextW, ScalarContextRW {}
        
        
        /**
         * Adds to FixedExchangeMarkovContract a per-variable dependency order graph;
         * RegularPayoffContractCommon gives the one implementation used here.
         */
        private interface RegularPayoffContract extends FixedExchangeMarkovContract {
            /**
             * Returns a ContextGraph derived from the given graph, with its variables set
             * according to the Contract dependency order.
             * 
             * @return the maximum dependency order ContextGraph
             * @throws EvaluationException if there is a numerical problem
             */
            public ContextGraph getMaxDependencyOrder(ContextGraph optimalGraph) throws EvaluationException;
        }
        
        
        /**
         * Abstract base that gives every regular-payoff contract the same dependency order rule;
         * subclasses such as FloorSpot supply moments, payoff and expiry.
         */
        private abstract static class RegularPayoffContractCommon extends FixedExchangeMarkovContractCommon
                implements RegularPayoffContract {
            /**
             * Private, so only classes nested in the enclosing implementation can subclass it.
             */
            private RegularPayoffContractCommon() {
                super();
            }
            
            /**
             * The result has one variable per variable of the input graph, each set to 0.0 or 1.0
             * by the type of the matching node in optimalGraph.
             */
            public ContextGraph getMaxDependencyOrder(ContextGraph optimalGraph) throws EvaluationException {
                // Writes below go to the object returned by clone(), not to optimalGraph, whose
                // nodes are still read for the type test.
                ContextGraph maxOrderGraph = (ContextGraph) optimalGraph.clone();
                // Walks indexes 0 to getNVariables() - 1 of the clone; a graph with no variables
                // comes back with nothing set.
                for (int i = 0; i <= maxOrderGraph.getNVariables() - 1; i++) {
                    // nodes of type 9 get order 0, all the others order 1
                    if (optimalGraph.getNode(i).hasType(9)) {
                        maxOrderGraph.setVariable(i, 0.0);
                    } else {
                        maxOrderGraph.setVariable(i, 1.0);
                    }
                }
                return maxOrderGraph;
            }
        }
        
        
        /**
         * FloorForward casts the context it finds to this type, so a found context that does not
         * implement it makes getPayoff fail with ClassCastException.
         */
        private interface ForwardRateContext extends SpotRateContext {
            
            /** 
             * Returns the instantaneous forward rate at time t. Throws a NotDefinedException if the
             * instantaneous forward rate for (t) is not defined.
             */
            public double getInstantaneousForwardRate(double t) throws NotDefinedException;
            
            /**
             * Returns the forward rate from "start" at time "maturity". Throws a
             * NotDefinedException if this forward rate is not defined.
             */
            public double getForwardRate(double start, double maturity) throws NotDefinedException;
        }
        
        
        // ############################################
        // Functions
        // ############################################
        
        private interface IntervalRat extends MultidimKOrderDiffF, Symbolic {
            public int getNLimitPoints(int nVariable);
            
            public int getNIntervals(int nVariable);
            
            public int getTotalIntervals();
            
            public SortedSet[] getLimitPoints();
            
            public double getLimitPoint(int nVariable, int nPoint) throws EvaluationException;
            
            public Rat[] getFunctions() throws EvaluationException;
            
            public Rat getFunction(int nFunction) throws EvaluationException;
            
            public int[] getIntervalForPoint(double[] point) throws EvaluationException;
            
            public Rat getFunctionForInterval(int[] interval) throws EvaluationException;
            
            public Rat getFunctionForPoint(double[] point) throws EvaluationException;
            
            /**
             * isRat and toRat let a caller treat the piecewise function as one Rat;
             * FongVasicek.getCoef hands out Pol and Mon values through this interface type.
             */
            public boolean isRat();
            
            public Rat toRat() throws EvaluationException;
        }
        
        
        /**
         * A sum of monomials; the model's dt coefficients are Pol values made by adding a constant
         * function to one monomial.
         */
        private interface Pol extends Rat {
            public int getNMonoms();
            
            public Mon getMonom(int nMonom);
            
            public boolean isMon();
            
            public Mon toMonR();
        }
        
        
        /**
         * A single term, a coefficient with one exponent per variable; the model's dW coefficients
         * are Mon values with exponent 1/2 in the second slot.
         */
        private interface Mon extends Pol {
            public FieldElement getCoef();
            
            public Exponent getSignature(int nVariable);
            
            public void setCoef(FieldElement coef) throws EvaluationException;
            
            public void setSignature(int nVariable, Exponent exponent) throws EvaluationException;
            
            public boolean equalSignature(Mon mon);
            
            public boolean equalCoef(Mon mon);
        }
        
        
        /**
         * FloorForward.getPayoff uses only getContextGraphAt, reading the graph at the earlier of
         * two consecutive reset moments.
         */
        private interface Path {
            public int getNInitSteps();
            
            public ContextGraph getContextGraphAt(double t) throws EvaluationException;
            
            public ContextGraph getContextGraphAtDiscreteTime(int nStep) throws EvaluationException;
            
            public Context getContextAt(double t) throws EvaluationException;
            
            public Context getContextAtDiscreteTime(int nStep) throws EvaluationException;
            
            public double getTime(int nStep);
            
            public double getTimeInterval();
            
            public Path getPathViewedFromNode(String nodeName);
        }
    

        // ############################################
        // Contracts
        // ############################################
        
        
        private interface FixedExchangeMomentsContract extends GeneralContract {
            /**
             * Payoffs are asked for by position in this array, and getPayoff also receives the
             * path, which the forward floor needs to read the graph at an earlier moment.
             */
            public double[] getMoments();
            
            public int getNMoments();
            
            public double getPayoff(int nMoment, ContextGraph optimalGraph, Path pathGroup,
                    StochasticDifferentialModel model) throws EvaluationException;
            
            public int getFirstMoment(double t);
        }
        
        
        /**
         * A forward floor.
         */
        private static class FloorForward extends FixedExchangeMomentsContractCommon implements FixedExchangeMomentsContract {
            
            private double principal;
            
            // the date of the first reset
            private double firstResetDate;
            
            private double floorRate;
            
            /**
             * When null, getPayoff takes the first context of type 6 in the graph instead of
             * looking one up by name.
             */
            private String interestRateContextName = null;
            
            /**
             * Reset moments in increasing order, filled once by the constructor; getMoments
             * returns this array itself, so a caller that writes into it changes the contract.
             */
            private double[] moments;
            
            /**
             * resetInterval must be positive, or the loop below never reaches expirationDate; the
             * first moment is one interval after firstResetDate, not firstResetDate itself.
             */
            public FloorForward(double principal, double firstResetDate, double floorRate, double resetInterval, double expirationDate) {
                this.principal = principal;
                this.firstResetDate = firstResetDate;
                this.floorRate = floorRate;
                Vector mmnts = new Vector();
                // Example: firstResetDate 0, resetInterval 0.25, expirationDate 1 gives 0.25, 0.5,
                // 0.75, 1.0. Moments come from repeated addition, so with a step such as 0.1
                // rounding can push the last sum just past expirationDate and drop it.
                for(double mom = firstResetDate + resetInterval; mom <= expirationDate; mom += resetInterval)
                    mmnts.add(new Double(mom));
                // If expirationDate is earlier than firstResetDate + resetInterval the Vector is
                // empty and lastElement throws NoSuchElementException, so construction fails.
                double maxMmnt = ((Double)mmnts.lastElement()).doubleValue();
                // Copies the boxed Doubles into a primitive array in the same increasing order.
                moments = new double[mmnts.size()];
                for(int i = 0; i <= moments.length - 1; i++)
                    moments[i] = ((Double)mmnts.get(i)).doubleValue();
            }
            
            /**
             * Same moments as the other constructor; the name then picks the rate context by name
             * in getPayoff.
             */
            public FloorForward(String interestRateContextName, double principal, double firstResetDate, double floorRate, double resetInterval, double expirationDate) 
            throws InvalidParametersException {
                this(principal, firstResetDate, floorRate, resetInterval, expirationDate);
                this.interestRateContextName = interestRateContextName;
            }
            
            /**
             * Returns the exercise or exchange moments of this contract.
             *
             * @return the array of exchange moments of this contract
             */
            public double[] getMoments() {
                return moments;
            }
            
            public int getNMoments() {
                return moments.length;
            }
            
            public double getPayoff(int nMoment, ContextGraph optimalGraph,
                    Path pathGroup, StochasticDifferentialModel model) throws
                    EvaluationException {
                // Moment 0 only opens the first period, so it always pays 0.0; each later moment
                // pays on the period that ends there.
                if (nMoment > 0) {
                    // The period runs from the previous moment t0 to this moment t1; with the
                    // moments above, nMoment 2 gives t0 = 0.5 and t1 = 0.75.
                    double t0 = moments[nMoment-1];
                    double t1 = moments[nMoment];
                    
                    // The rate is read from the path's graph at t0, the start of the period, not
                    // from the optimalGraph argument.
                    ContextGraph optimalGraph0 = pathGroup.getContextGraphAt(t0);
                    Context context;
                    
                    // A name given to the constructor wins; otherwise the first context of type 6
                    // is used.
                    if (interestRateContextName == null)
                        context = optimalGraph0.findFirstByType(6);
                    else
                        context = optimalGraph0.findByName(interestRateContextName);
                    
                    // Forward rate from t0 to t1 as seen at t0; a NotDefinedException from the
                    // context stops the payoff.
                    double forwardRate = ((ForwardRateContext)context).getForwardRate(t0, t1);
                    // Pays only when the forward rate is below the floor: principal 1000,
                    // floorRate 0.05 and forward 0.03 give 1000 * 0.02 = 20; a forward of 0.06
                    // gives 0.
                    return principal * Math.max(floorRate - forwardRate, 0.0);
                }
                return 0.0;
            }
            
            public double getExpiry() {
                // The last reset moment; the constructor has already failed if there are none.
                return moments[moments.length-1];
            }
            
            public boolean needsUpdatedModel() {
                return false;
            }
            
            
        }
        
        /**
         * A spot floor.
         */
        private static class FloorSpot extends RegularPayoffContractCommon implements RegularPayoffContract {
            
            private double principal;
            
            private double floorRate;
            
            private String interestRateContextName = null;
            
            private double[] moments;
            
            /**
             * Unlike FloorForward, the first moment is firstResetDate itself, and resetInterval
             * must be positive for the loop to end.
             */
            public FloorSpot(double principal, double firstResetDate, double floorRate, double resetInterval, double expirationDate) {
                this.principal = principal;
                this.floorRate = floorRate;
                Vector mmnts = new Vector();
                // Example: firstResetDate 0, resetInterval 0.5, expirationDate 1 gives 0, 0.5,
                // 1.0; if firstResetDate is after expirationDate no moment is added.
                for(double mom = firstResetDate; mom <= expirationDate; mom += resetInterval)
                    mmnts.add(new Double(mom));
                moments = new double[mmnts.size()];
                for(int i = 0; i <= moments.length - 1; i++)
                    moments[i] = ((Double)mmnts.get(i)).doubleValue();
            }
            
            public FloorSpot(String interestRateContextName, double principal, double firstResetDate, double floorRate, double resetInterval, double expirationDate) 
            throws InvalidParametersException {
                this(principal, firstResetDate, floorRate, resetInterval, expirationDate);
                this.interestRateContextName = interestRateContextName;
            }
            
            /**
             * Returns the exercise or exchange moments of this contract.
             *
             * @return the array of exchange moments of this contract
             */
            public double[] getMoments() {
                return moments;
            }
            
            public int getNMoments() {
                return moments.length;
            }
            
            public double getPayoff(int nMoment, ContextGraph optimalGraph,
                    StochasticDifferentialModel model) throws
                    EvaluationException {
                // Reads the underlying value at the moment's own time through
                // Contracts.getUnderlyingValue, passing the context name (null when none was
                // given) and type 4.
                double currentRate = Contracts.getUnderlyingValue(moments[nMoment], optimalGraph, model, interestRateContextName, null, null, 4);
                // Same floor rule as the forward floor but on the rate at this moment: floorRate
                // 0.05 and currentRate 0.04 with principal 1000 pay 10.
                return principal * Math.max(floorRate - currentRate, 0.0);
            }
            
            public double getExpiry() {
                // With an empty moments array this index is -1 and throws
                // ArrayIndexOutOfBoundsException.
                return moments[moments.length-1];
            }
            
            public boolean needsUpdatedModel() {
                return false;
            }
        }
        
        
        
        // ############################################
        // Models
        // ############################################
        
        
        
        private static class FongVasicek extends RationalSemimartingaleMarkovModel {
            
            private double shortTermMean;
            private double longTermMean;
            /**
             * a scales the dt coefficient of the first process, b that of the second, and c the dW
             * coefficient of the second.
             */
            private double a, b, c;
            private double initialSpotRate;
            /**
             * Holds the constructor's initialVolatility argument unchanged and is passed as the
             * second variable of the initial context.
             */
            private double initialSqrtVolatility;
            private String name;
            
            /**
             * Coefficients for the two processes, built once in the constructor and handed out by
             * getCoef without copying.
             */
            private Pol dt0;
            private Mon dW0;
            private Pol dt1;
            private Mon dW1;
            
            /**
             * A context for this Fong-Vasicek model. <p>
             *
             * The first variable of this model is the spot rate. The second variable is the
             * square root of the volatility.
             */
            private static class FongVasicekContext extends Context implements SpotRateContextRW, VolatilityContextRW {
                
                /**
                 * Stores the spot rate as variable 0 and the square root of the volatility as
                 * variable 1, with an empty second array.
                 */
                FongVasicekContext(String name, double spotRate, double sqrtVolatility) throws InvalidParametersException {
                    super(name, new double[]{spotRate, sqrtVolatility}, new double[0]);
                }
                
                /**
                 * Cloning constructor
                 */
                private FongVasicekContext(FongVasicekContext original) {
                    // Used only by clone(), which gives each clone its own FongVasicekContext.
                    super(original);
                }
                
                public double getValue() {
                    // The scalar value of this context is the spot rate in variable 0.
                    return getVariable(0);
                }
                
                public double getSpotRate() {
                    return getValue();
                }
                
                public double getVolatility() {
                    // Squares the stored root: a stored 0.2 gives a volatility of 0.04.
                    return getSqrtVolatility()*getSqrtVolatility();
                }
                
                public double getSqrtVolatility() {
                    return getVariable(1);
                }
                
                public void setValue(double spotRate) {
                    setVariable(0, spotRate);
                }
                
                public int getValueIndex() {
                    return 0;
                }
                
                public void setSpotRate(double spotRate) {
                    setValue(spotRate);
                }
                
                public int getSpotRateIndex() {
                    return getValueIndex();
                }
                
                public void setVolatility(double volatility) {
                    // Stores the square root, so setVolatility(0.04) stores 0.2 and getVolatility
                    // gives 0.04 back; a negative value makes Math.sqrt return NaN.
                    setVariable(1, Math.sqrt(volatility));
                }
                
                public int getVolatilityIndex() {
                    // Volatility itself is not a stored variable (index 1 holds its square root),
                    // and -1 is returned here.
                    return -1;
                }
                
                public int[] getTypes() {
                    return new int[]{0, 1, 4, 3};
                }
                
                /**
                 * Types 1 and 4 depend on the spot rate (index 0), type 3 on the root volatility
                 * (index 1), type 0 on no variable; any other type throws.
                 */
                public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int contextType) throws EvaluationException {
                    if (contextType == 0)
                        return new int[0];
                    else if ((contextType == 1) || (contextType == 4))
                        return new int[]{0};
                    else if (contextType == 3)
                        return new int[]{1};
                    else throw new EvaluationException("This context does not support the type: " + Context.getTypeName(contextType));
                }
                
                public Object clone() {
                    return new FongVasicekContext(this);
                }
            }
            
            /**
             * Builds the four coefficient functions from the parameters at once, so the model is
             * complete when the constructor returns.
             */
            public FongVasicek(String name,
                    double shortTermMean,
                    double longTermMean,
                    double a,
                    double b,
                    double c,
                    double initialSpotRate,
                    double initialVolatility) throws EvaluationException {
                
                this.shortTermMean = shortTermMean;
                this.longTermMean = longTermMean;
                this.a = a;
                this.b = b;
                this.c = c;
                this.initialSpotRate = initialSpotRate;
                this.initialSqrtVolatility = initialVolatility;
                this.name = name;
                
                
                // dt0 is the monomial -a times the first variable plus the constant
                // a*shortTermMean, that is a*(shortTermMean - x0); with a 0.5, shortTermMean 0.04
                // and x0 0.06 it is -0.01.
                ConstFImpl unfacDt0Coef1 = new ConstFImpl(a*shortTermMean, 3);
                MonImpl originalDt0 = new MonImpl(-a, new int[]{1, 0, 0});
                dt0 = (Pol) originalDt0.add(unfacDt0Coef1);
                
                // dW0 has coefficient 1 and exponent 1/2 on the second slot, so its value is the
                // square root of the second variable.
                Mon originalDW0 = new MonImpl(1.0, new Rational[] {new Rational(0), new Rational(1,2), new Rational(0)});
                dW0 = (Mon) originalDW0;
                
                
                
                // dt1 works like dt0 on the second variable: b*(longTermMean - x1).
                ConstFImpl unfacDt0Coef = new ConstFImpl(b*longTermMean, 3);
                MonImpl originalDt0_1 = new MonImpl(-b, new int[]{0, 1, 0});
                dt1 = (Pol) originalDt0_1.add(unfacDt0Coef);
                
                // Same exponents as dW0 but with coefficient c.
                Mon originalDW1 = new MonImpl(c, new Rational[] {new Rational(0), new Rational(1,2), new Rational(0)});
                dW1 = (Mon) originalDW1;
                
            }
            
            /**
             * One factor per process, matching the two processes that getCoef serves.
             */
            public int[] getNFactors() {
                return new int[]{1, 1};
            }
            
            public int getNVariables() {
                return 2;
            }
            
            public int getNumeraire() {
                return -1;
            }
            
            public int getTraded() {
                return 0;
            }
            
            public int getExternal() {
                return 0;
            }
            
            public double[] getExternalVariables(Context context) {
                return new double[0];
            }
            
            public String[] getExternalReferences(Context context) {
                return new String[0];
            }
            
            public int[] getCategoriesForExternalReferences() {
                return new int[0];
            }
            
            public Context getInitialContext() {
                // The constructor's checked exception is caught here, so a failure prints a
                // warning and stack trace and returns null to the caller.
                try {
                    return new FongVasicekContext(name, initialSpotRate, initialSqrtVolatility);
                } catch (InvalidParametersException ex) {
                    System.out.println("Warning: exception caught in FongVasicekContext constructor; stack is:");
                    ex.printStackTrace();
                    return null;
                }
            }
            
            public double[][] getCorrelationMatrix() {
                // A new array on each call, so callers may change it; the off-diagonal zeros give
                // no correlation between the two factors.
                double[][] retValue = new double[2][2];
                retValue[0][0] = 1;
                retValue[1][1] = 1;
                retValue[0][1] = 0;
                retValue[1][0] = 0;
                return retValue;
            }
            
            /**
             * Process index and coefficient index must each be 0 or 1, otherwise an
             * EvaluationException names both values.
             */
            public IntervalRat getCoef(int nProcess, int nCoef) throws
                    EvaluationException {
                if ((nProcess < 0) || (nProcess > 1)) {
                    throw new EvaluationException("FongVasicek contains only 2 processes; nProcess = " + nProcess + "; nCoef = " + nCoef);
                } else {
                    if ((nCoef < 0) || (nCoef > 1)) {
                        throw new EvaluationException("FongVasicek contains only 2 coefficients; nProcess = " + nProcess + "; nCoef = " + nCoef);
                    } else {
                        // Process 0 gives dt0 or dW0 and process 1 gives dt1 or dW1; nCoef 0 picks
                        // the dt coefficient and 1 the dW coefficient.
                        if (nProcess == 0) {
                            if (nCoef == 0) return dt0;
                            else return dW0;
                        } else {
                            if (nCoef == 0) return dt1;
                            else return dW1;
                        }
                    }
                }
            }
            
            /**
             * t is not used: the new model depends only on the context's two variables and this
             * model's parameters.
             */
            public StochasticDifferentialModel getUpdatedModel(Context
                    currentContext, double t) throws EvaluationException {
                // A context that is not a FongVasicekContext fails here with ClassCastException.
                FongVasicekContext context = (FongVasicekContext) currentContext;
                // The root volatility goes into the initialVolatility parameter, which the
                // constructor stores as initialSqrtVolatility unchanged, so the restarted model's
                // context holds the same two values.
                return new FongVasicek(name, shortTermMean, longTermMean, a, b, c, context.getSpotRate(), context.getSqrtVolatility());
            }
            
        }
    
    }

}
