/*
 * Counts down a fixed budget of calls on BlackScholes and throws once it is spent, and declares,
 * inside a nested holder, the types of a pricing library. Contracts form a chain from
 * GeneralContract down to DeterministContract, each level adding payoff or boundary queries.
 * Functions form a chain from RingElement up to ConstF. Market data comes through read, write and
 * read-write Context views. A Pricer combines a GeneralContract, a StochasticDifferentialModel and
 * a spot into a Result or a sensitivity. The contracts pull cashflows from a Path and a
 * ContextGraph under that model.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.SortedSet;
import java.util.Vector;

/**
 * Serializable, but creditsLeft is static and so is never written with an instance; deserializing
 * an object neither restores nor resets the budget.
 */
public class BlackScholes implements Serializable {

    /**
     * Static, so one budget is shared by every BlackScholes instance in the virtual machine; it
     * starts at 550 when the class is initialized, and the shown code only ever lowers it.
     */
    private static int creditsLeft = 550;

    // Uses up one of the demo's remaining method invocations
    private void payUp() throws BlackScholesDemoException {

        // The zero check comes before the decrement, so the 550th call still passes and leaves 0;
        // the next call throws and leaves the count at 0.
        if ( creditsLeft == 0 )
            throw new BlackScholesDemoException( "The demo version of the" +
                                                 " `BlackScholes' class became unavailable after 550 method invocations." +
                                                 " If you wish to pick up where you left off please restart this Virtual Machine instance." );
        // Reached only after the check passes, so a call that throws consumes no credit and the
        // counter never goes below zero this way.
        creditsLeft--;

    }

    /**
     * Static nested, so it holds no reference to a BlackScholes instance and its private members
     * can be named only from inside BlackScholes; it contains declarations only, and no shown
     * class implements its interfaces.
     */
    private static class BlackScholesImplementation implements Serializable {

        /**
         * All four constructors forward to EvaluationException, so any handler for
         * EvaluationException also catches this; the getValueAt methods and the rate and
         * volatility lookups declare it.
         */
        private static class NotDefinedException extends EvaluationException {

            NotDefinedException() {
                super();
            }

            NotDefinedException( String s ) {
                super( s );
            }

            NotDefinedException( Throwable t ) {
                super( t );
            }

            NotDefinedException( String s, Throwable t ) {
                super( s, t );
            }

        }

        /**
         * Has no no-argument constructor, so every instance carries a message, a cause or both;
         * setInterModelCorrelationMatrix is the shown method that declares it.
         */
        private static class InvalidParametersException extends EvaluationException {

            InvalidParametersException( String s ) {
                super( s );
            }

            InvalidParametersException( Throwable t ) {
                super( t );
            }

            InvalidParametersException( String s, Throwable t ) {
                super( s, t );
            }

        }

        /**
         * Exposes market context along a time line in two ways: by continuous time or by discrete
         * slot index, each giving either a whole ContextGraph or a single Context.
         */
        private interface Path {

            /**
             * The int returned here is not tied to getTime's slot index by anything in this
             * interface.
             */
            int getNInitSteps();

            ContextGraph getContextGraphAt( double time ) throws EvaluationException;

            /**
             * Discrete counterpart of getContextGraphAt; the index is a time slot whose time
             * getTime reports.
             */
            ContextGraph getContextGraphAtDiscreteTime( int index ) throws EvaluationException;

            Context getContextAt( double time ) throws EvaluationException;

            Context getContextAtDiscreteTime( int i ) throws EvaluationException;

            // return the time stored in the given time slot
            double getTime( int i );

            double getTimeInterval();

            /**
             * Returns another Path chosen by a string, so callers can switch views without leaving
             * the Path type.
             */
            Path getPathViewedFromNode( String path );

        }

        /**
         * Pricer for contracts: fair value and sensitivities of a contract
         * under a given model.
         */
        private interface Pricer {

            /**
             * Returns the fair value of the contract.
             *
             * @param contract contract to be priced
             * @param model model the contract is priced with
             * @param spot spot price of the underlying
             * @return the pricing result
             * @throws EvaluationException
             */
            Result getFairValue( GeneralContract contract, StochasticDifferentialModel model,
                                 double spot ) throws EvaluationException;

            /**
             * Returns the <code>Delta</code> of the contract.
             */
            double getDelta( GeneralContract contract, StochasticDifferentialModel model,
                             double spot, double time ) throws EvaluationException;

            /**
             * Returns the <code>Gamma</code> of the contract.
             */
            double getGamma( GeneralContract contract, StochasticDifferentialModel model,
                             double spot, double time ) throws EvaluationException;

            /**
             * Returns the <code>Vega</code> of the contract.
             */
            double getVega( GeneralContract contract, StochasticDifferentialModel model,
                            double spot, double time ) throws EvaluationException;

            /**
             * Returns the <code>Rho</code> of the contract.
             */
            double getRho( GeneralContract contract, StochasticDifferentialModel model,
                           double spot, double time ) throws EvaluationException;

            /**
             * Returns the <code>Theta</code> of the contract.
             */
            double getTheta( GeneralContract contract, StochasticDifferentialModel model,
                             double spot, double time ) throws EvaluationException;

            /**
             * Returns the first derivative of the price with respect to the
             * named parameter.
             *
             * @param parameter name of the variable of the derivative
             */
            double getFirstDerivative( String parameter, GeneralContract contract, StochasticDifferentialModel model,
                                       double spot, double time ) throws EvaluationException;

            /**
             * Returns the second derivative of the price with respect to the
             * named parameter.
             *
             * @param parameter name of the variable of the derivative
             */
            double getSecondDerivative( String parameter, GeneralContract contract, StochasticDifferentialModel model,
                                        double spot, double time ) throws EvaluationException;

        }

        /**
         * Root of the contract chain; because it extends Serializable, every contract interface
         * below it is Serializable too.
         */
        private interface GeneralContract extends Serializable {

            /**
             * Returns the cashflow accumulated between the two given times
             * along the given path.
             */
            CashExchange[] getAccumulatedCashflow( double settlement_time, double future_time,
                                                   ContextGraph links, Path at_and_upto,
                                                   StochasticDifferentialModel model )
                    throws EvaluationException;

            /**
             * Returns the expiry time of the contract.
             */
            double getExpiry();

            /**
             * Tells whether the contract needs an updated model.
             */
            boolean needsUpdatedModel();

        }

        /**
         * Adds a boundary query to the Markov contract. The caller passes the limit arrays, a
         * size, an embed_limits flag and a count of created paths along with the context graph.
         */
        private interface ExplicitBoundariesContract extends FixedExchangeMarkovContract {

            double getBoundaries( ContextGraph bindings, int size, boolean embed_limits,
                                  double[] lower_limits, double[] upper_limits, int n_created_paths ) throws EvaluationException;

        }

        /**
         * Overloads getPayoff without the Path argument, so a Markov contract can give the payoff
         * for an index from the ContextGraph and model alone. The path-based overload inherited
         * from FixedExchangeMomentsContract still has to be implemented.
         */
        private interface FixedExchangeMarkovContract extends FixedExchangeMomentsContract {

            double getPayoff( int index, ContextGraph context,
                              StochasticDifferentialModel model ) throws EvaluationException;

        }

        /**
         * Fixes its exchange moments up front: getMoments returns them as an array and getNMoments
         * gives their count. getFirstMoment turns a future time into an int position.
         */
        private interface FixedExchangeMomentsContract extends GeneralContract {

            double[] getMoments();

            int getNMoments();

            double getPayoff( int index, ContextGraph context,
                              Path hyper_path, StochasticDifferentialModel model ) throws EvaluationException;

            /**
             * Returns an int for a time, so callers can move from continuous time to a position
             * among the fixed moments.
             */
            int getFirstMoment( double future_time );

        }

        /**
         * Narrowest contract type. It inherits every Markov and moments method and adds a payoff
         * looked up by a global path index alone, with no context or model argument.
         */
        private interface DeterministContract extends RegularPayoffContract {

            double getPayoff( int global_path_index ) throws EvaluationException;

        }

        private interface RegularPayoffContract extends FixedExchangeMarkovContract {

            /**
             * Takes and returns a ContextGraph, so a caller can feed the result of one contract
             * into the next to combine dependency orders across several contracts.
             */
            ContextGraph getMaxDependencyOrder( ContextGraph maxDependencies ) throws EvaluationException;

        }

        /**
         * Adds multiplicative inverse and division to the ring operations. Both may throw
         * EvaluationException, so callers must handle division by an element with no inverse.
         */
        private interface FieldElement extends RingElement {

            FieldElement mul_inv() throws EvaluationException;

            FieldElement div( FieldElement f ) throws EvaluationException;

            boolean isSubfield();

        }

        /**
         * Every operation returns a new RingElement typed only as RingElement, so callers cast to
         * reach the richer types; zero and one are obtained from an existing element, not
         * statically.
         */
        private interface RingElement {

            RingElement add( RingElement r ) throws EvaluationException;

            RingElement add_inv() throws EvaluationException;

            RingElement sub( RingElement r ) throws EvaluationException;

            RingElement zero() throws EvaluationException;

            RingElement mul( RingElement r ) throws EvaluationException;

            RingElement one() throws EvaluationException;

        }

        /**
         * Two-variable narrowing of MultidimF, so getValueAt(x, y) stands for the array form with
         * two entries.
         */
        private interface Surface extends MultidimF {

            double getValueAt( double x, double y ) throws NotDefinedException;

        }

        /**
         * One-variable narrowing. integrate with an external limit yields a Surface of two
         * variables, while integrateFrom a fixed start yields another Function and can be repeated
         * nOfTimes.
         */
        private interface Function extends MultidimF {

            double getValueAt( double point ) throws NotDefinedException;

            Surface integrate( int extLimit ) throws EvaluationException;

            Function integrateFrom( double from, int nOfTimes ) throws EvaluationException;

        }

        /**
         * Base of the function types: evaluation takes one double per variable, with getNVariables
         * giving the expected array length. isFunction and isSurface tell callers when toFunction
         * or toSurface apply.
         */
        private interface MultidimF extends FieldElement {

            double getValueAt( double[] point ) throws NotDefinedException;

            int getNVariables();

            MultidimF comp( MultidimF[] f ) throws EvaluationException;

            MultidimF compMulti( MultidimF[] f ) throws EvaluationException;

            /**
             * Lifts the function into nVars variables; whichVars says which of the new variables
             * the old ones map to.
             */
            MultidimF extension( int nVars, int[] whichVars ) throws EvaluationException;

            boolean isFunction();

            Function toFunction() throws EvaluationException;

            boolean isSurface();

            Surface toSurface();

        }

        /**
         * Pol extends Rat, so every polynomial can be used wherever a rational function is
         * expected. getMonom indexes from zero up to getNMonoms.
         */
        private interface Pol extends Rat {

            int getNMonoms();

            Mon getMonom( int whichMon );

            boolean isMon();

            Mon toMonR();

        }

        /**
         * Mon extends Pol, so a single monomial is also a polynomial with its own getNMonoms and
         * getMonom. Its coefficient is a FieldElement, and each variable's power is an Exponent
         * read and written per variable index.
         */
        private interface Mon extends Pol {

            FieldElement getCoef();

            Exponent getSignature( int which_var );

            void setCoef( FieldElement new_coef ) throws EvaluationException;

            void setSignature( int which_var, Exponent e ) throws EvaluationException;

            /**
             * Two monomials with equal signatures differ only in coefficient, which is what lets
             * them be merged by adding coefficients.
             */
            boolean equalSignature( Mon m );

            boolean equalCoef( Mon m );

        }

        /**
         * isPol tells when getP and getQ describe a polynomial. divide returns nothing, while
         * getQuotient and getRemainder return Pol results and may throw.
         */
        private interface Rat extends IntervalRat {

            Pol getP();

            Pol getQ();

            boolean isPol();

            boolean isZero();

            void divide();

            Pol getQuotient() throws EvaluationException;

            Pol getRemainder() throws EvaluationException;

        }

        private interface Symbolic {

            void simplify() throws EvaluationException;

            void canonicalForm() throws EvaluationException;

        }

        /**
         * Piecewise view of a function. Each variable's limit points cut its axis into intervals,
         * and getLimitPoints returns one SortedSet per variable. getIntervalForPoint returns one
         * interval index per variable, which getFunctionForInterval accepts back, so the two chain
         * into getFunctionForPoint.
         */
        private interface IntervalRat extends MultidimKOrderDiffF, Symbolic {

            int getNLimitPoints( int whichVar );

            int getNIntervals( int whichVar );

            /**
             * A total over all variables, to be read against getNIntervals for each variable.
             */
            int getTotalIntervals();

            SortedSet[] getLimitPoints();

            double getLimitPoint( int whichVar, int whichPoint ) throws EvaluationException;

            Rat[] getFunctions() throws EvaluationException;

            Rat getFunction( int index ) throws EvaluationException;

            int[] getIntervalForPoint( double[] pointArray ) throws EvaluationException;

            Rat getFunctionForInterval( int[] intArray ) throws EvaluationException;

            Rat getFunctionForPoint( double[] pointArray ) throws EvaluationException;

            boolean isRat();

            Rat toRat() throws EvaluationException;

        }

        /**
         * A constant is modeled as a monomial, so it joins polynomial arithmetic with no special
         * case; its value is a plain double with a setter.
         */
        private interface ConstF extends Mon {

            double getConstantValue();

            void setConstantValue( double c );

        }

        /**
         * Exponents are ring elements that are also Comparable, so monomials can be ordered by
         * signature. raise applies the exponent to a RingElement.
         */
        private interface Exponent extends RingElement, Comparable {

            RingElement raise( RingElement r ) throws EvaluationException;

        }

        /**
         * Plain holder of one exchange: amount paid at time moment. Both fields are public and
         * mutable, and the constructor checks neither.
         */
        private static class CashExchange {

            public double amount;

            public double moment;

            public CashExchange( double amount, double moment ) {
                this.amount = amount;
                this.moment = moment;
            }

        }

        /**
         * Write side of the volatility view; the index getter locates the value within its
         * container.
         */
        private interface VolatilityContextW extends ScalarContextW {

            void setVolatility( double volatility );

            int getVolatilityIndex();

        }

        private interface VolatilityContext extends ScalarContext {

            double getVolatility();

        }

        private interface SpotRateContextW extends ScalarContextW {

            void setSpotRate( double spotRate );

            int getSpotRateIndex();

        }

        private interface SpotRateContext extends ScalarContext {

            double getSpotRate() throws EvaluationException;

        }

        /**
         * Read-write views merge the read and write interfaces, so one object can be passed to
         * code that needs either side.
         */
        private interface VolatilityContextRW extends VolatilityContext, VolatilityContextW, ScalarContextRW {}

        private interface SequentialRandomGenerator {

            double getNextNumber();

        }

        /**
         * Base write view. getValueIndex reports where the value sits, and each specialized W
         * interface adds its own named setter and index.
         */
        private interface ScalarContextW {

            void setValue( double value );

            int getValueIndex();

        }

        /**
         * Base read view. getValue may throw, so a context can refuse a read as well as supply a
         * value.
         */
        private interface ScalarContext {

            double getValue() throws EvaluationException;

        }

        private interface Result {

            double getPrice();

        }

        /**
         * Single-variable forms of the IntervalRat lookups, taking a scalar point or interval
         * instead of arrays.
         */
        private interface IntervalRatFunction extends IntervalRat, Function {

            int getNLimitPoints();

            double[] getLimitPointsForFunction();

            double getLimitPoint( int whichPoint ) throws EvaluationException;

            int getIntervalForPoint( double point ) throws EvaluationException;

            Rat getFunctionForInterval( int interval ) throws EvaluationException;

            Rat getFunctionForPoint( double point ) throws EvaluationException;

        }

        private interface PriceContextW extends ScalarContextW {

            void setPrice( double price );

            int getPriceIndex();

        }

        private interface PriceContext extends ScalarContext {

            double getPrice();

        }

        private interface ScalarContextRW extends ScalarContext, ScalarContextW {}

        /**
         * Write side of the numeraire view, matching the pattern of the other W interfaces.
         */
        private interface NumeraireContextW extends ScalarContextW {

            void setNumeraire( double numeraire );

            int getNumeraireIndex();

        }

        private interface NumeraireContext extends ScalarContext {

            double getNumeraire();

            /**
             * Takes three doubles and may throw EvaluationException; the interface gives no
             * further meaning to them.
             */
            double interpolate( double first, double second, double third ) throws EvaluationException;

        }

        /**
         * Volatility is looked up per factor and time; valid factor indexes are bounded by
         * getNFactors, and a lookup can throw NotDefinedException.
         */
        private interface MultifactorForwardRateVolatilityContext {

            double getVolatility( int factor, double time ) throws NotDefinedException;

            int getNFactors();

        }

        /**
         * Offers both a numeric derivative evaluated at a point and a symbolic one returned as a
         * new MultidimF. whichVars chooses the variables to differentiate by, and nTimes or times
         * the order.
         */
        private interface MultidimKOrderDiffF extends MultidimF {

            double getKOrderDerivative( int nTimes, int[] whichVars, double[] whichPoint ) throws NotDefinedException;

            MultidimF differentiate( int times, int[] whichVars ) throws EvaluationException;

        }

        private interface MinContext {

            double getMin();

        }

        private interface MaxContext {

            double getMax();

        }

        private interface LongRateContextW extends ScalarContextW {

            void setLongRate( double longRate );

            int getLongRateIndex();

        }

        private interface NumeraireContextRW extends NumeraireContext, NumeraireContextW, ScalarContextRW {}

        private interface LongRateContext extends ScalarContext {

            double getLongRate();

        }

        private interface SpotRateContextRW extends SpotRateContext, SpotRateContextW, ScalarContextRW {}

        private interface GeometricAverageContext {

            double getGeometricAverage() throws EvaluationException;

        }

        private interface ForwardRateVolatilityContext {

            double getVolatility( double time ) throws NotDefinedException;

        }

        /**
         * A spot-rate context that also supplies instantaneous forward rates and forward rates
         * between two times; both may be undefined and throw.
         */
        private interface ForwardRateContext extends SpotRateContext {

            double getInstantaneousForwardRate( double time ) throws NotDefinedException;

            double getForwardRate( double from, double to ) throws NotDefinedException;

        }

        private interface LongRateContextRW extends LongRateContext, LongRateContextW, ScalarContextRW {}

        private interface ExponentiallyWheightedAverageContext {

            double getExponentiallyWheightedAverage() throws EvaluationException;

        }

        /**
         * Combines several StochasticDifferentialModel submodels, addressed by index up to
         * getNModels or by a context name. Correlations are set within a model by four indexes or
         * across models by six, or as a whole matrix for a pair of models. getDependencies returns
         * a raw Vector, so callers must cast its elements.
         */
        private interface CompoundModel {

            void addDependency( String context, String dependency );

            void addHardDependency( String context, String dependency );

            void setCorrelation( int first, int second, int third, int fourth, double correlation ) throws EvaluationException;

            void setInterModelCorrelation( int first, int second, int third, int fourth, int fifth, int sixth,
                                           double correlation );

            void setInterModelCorrelationMatrix( int firstModel, int secondModel, double[][] matrix )
                    throws InvalidParametersException;

            int getNModels();

            StochasticDifferentialModel getSubmodel( int index );

            StochasticDifferentialModel getSubmodelForContext( String context );

            int getSubmodelIndexForContext( String context );

            Vector getDependencies();

        }

        /**
         * Exposes an arithmetic average, which may throw when it cannot be computed; the geometric
         * and exponentially weighted views follow the same shape.
         */
        private interface ArithmeticAverageContext {

            double getArithmeticAverage() throws EvaluationException;

        }

    }

}
