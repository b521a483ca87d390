/*
 * Provides numerical and pricing helpers: Chebyshev-based integration of one-variable functions,
 * two one-factor short-rate models that supply drift and volatility coefficients, an integer ring
 * element, and two interest-rate swap contracts. A Function's integrate or integrateFrom wraps it
 * in Integral or IntegralFrom. Their getValueAt fits Chebyshev coefficients on the interval, turns
 * them into antiderivative coefficients and evaluates them at both limits. The models read args[0]
 * as the current rate and args[1] as the time, and getUpdatedModel rebuilds a model from a
 * context's spot rate. The swaps fix their payment moments at construction, and getPayoff prices
 * one moment by its index, reading rates from contexts found by name.
 */
package syvodex.lib.finance.options.exotic;

import java.util.Vector;

/**
 * Serializable holder whose only member is the private nested BlackScholesImplementation, so none
 * of the helpers below can be reached from outside this class.
 */
public class BlackScholes implements java.io.Serializable {

    // Internals
    private static class BlackScholesImplementation implements java.io.Serializable {

        // Exceptions
        private static class NotDefinedException extends EvaluationException {
            /**
             * Declared by getValueAt and the forward-rate lookups; the constructors only pass
             * message and cause on to EvaluationException.
             */
            NotDefinedException() {
                super();
            }

            NotDefinedException(String s) {
                super(s);
            }

            NotDefinedException(Throwable e) {
                super(e);
            }

            NotDefinedException(String s, Throwable e) {
                super(s, e);
            }

        }

        private static class InvalidParametersException extends EvaluationException {
            /**
             * Thrown by the model and swap constructors when a required argument is null; unlike
             * NotDefinedException it has no constructor without arguments.
             */
            InvalidParametersException(String s) {
                super(s);
            }

            InvalidParametersException(Throwable e) {
                super(e);
            }

            InvalidParametersException(String s, Throwable e) {
                super(s, e);
            }

        }

        // Scalar Field
        private interface RingElement {
            /**
             * Ring arithmetic. In IntegerRingElement every operation returns a new object and
             * leaves the receiver unchanged, and zero and one return the identities of add and
             * mul.
             */
            public RingElement add(RingElement y) throws EvaluationException;

            public RingElement add_inv() throws EvaluationException;

            public RingElement sub(RingElement y) throws EvaluationException;

            public RingElement zero() throws EvaluationException;

            public RingElement mul(RingElement y) throws EvaluationException;

            public RingElement one() throws EvaluationException;
        }

        private interface Exponent extends RingElement, java.lang.Comparable {
            /**
             * In IntegerRingElement, raise multiplies its argument by itself as many times as the
             * receiver's value.
             */
            public RingElement raise(RingElement y) throws EvaluationException;
        }

        // Time Variable
        private interface Path {
            /**
             * Time-indexed access to states. InterestRateSwapForward asks it for the ContextGraph
             * at a continuous time and then finds contexts by name in that graph.
             */
            public int getNInitSteps();

            public ContextGraph getContextGraphAt(double time) throws EvaluationException;

            public ContextGraph getContextGraphAtDiscreteTime(int k) throws EvaluationException;


            public Context getContextAt(double time) throws EvaluationException;

            public Context getContextAtDiscreteTime(int k) throws EvaluationException;

            // Grid access
            public double getTime(int k);

            public double getTimeInterval();

            // Path access
            public Path getPathViewedFromNode(String contextName);
        }

        private interface SpotRateContext extends ScalarContext {
            /**
             * The swaps and getUpdatedModel read this interface through casts, so a context looked
             * up by name must implement it or a ClassCastException follows.
             */
            public double getSpotRate() throws EvaluationException;
        }

        private interface ForwardRateContext extends SpotRateContext {
            /**
             * InterestRateSwapForward calls getForwardRate(startTime, endTime) over one period
             * between consecutive moments.
             */
            public double getInstantaneousForwardRate(double time) throws NotDefinedException;

            public double getForwardRate(double startTime, double endTime) throws NotDefinedException;
        }

        // One-dimensional function
        private interface Function extends MultidimF {
            /**
             * integrate gives a two-argument surface of definite integrals. integrateFrom gives a
             * one-argument function with one limit fixed. Both use funCoefficients Chebyshev
             * terms.
             */
            public double getValueAt(double x) throws NotDefinedException;

            public Surface integrate(int funCoefficients) throws EvaluationException;

            public Function integrateFrom(double x0, int funCoefficients) throws EvaluationException;
        }

        // Function object implementation
        private abstract static class FunctionImpl extends MultidimFImpl implements Function {
            /**
             * super(1) declares one input dimension to MultidimFImpl. Subclasses supply only
             * getValueAt(double), and the array form forwards x[0] and ignores any further
             * entries.
             */
            public FunctionImpl() {
                super(1);
            }

            public abstract double getValueAt(double x) throws NotDefinedException;

            public double getValueAt(double x[]) throws NotDefinedException {
                return getValueAt(x[0]);
            }

            public Surface integrate(int funCoefficients) throws EvaluationException {
                // The surface takes the two limits as its arguments: getValueAt(x, y) integrates
                // this function from x to y.
                return new Integral(this, funCoefficients);
            }

            public Function integrateFrom(double x0, int funCoefficients) throws EvaluationException {
                // The result is a function of the free limit x, and its value is the integral from
                // x to x0.
                return new IntegralFrom(this, x0, funCoefficients);
            }

        }

        private abstract static class SurfaceImpl extends MultidimFImpl implements Surface {
            /**
             * super(2) declares two input dimensions. The array overload reads only x[0] and x[1],
             * so a shorter array throws ArrayIndexOutOfBoundsException.
             */
            public SurfaceImpl() {
                super(2);
            }

            public abstract double getValueAt(double x, double y) throws NotDefinedException;

            public double getValueAt(double x[]) throws NotDefinedException {
                return getValueAt(x[0], x[1]);
            }

        }

        /** Integral
         Construction
         Integral(f, N)

         Arguments:
         ----------

         f	  : Function f(x), the function whose integral will be computed
         N	  : integer, the number of Chebyshev coefficients used in the approximation

         The integral of f between two points is computed from a Chebyshev approximation:

         -get _chCoefficients1(f, N, a, b): the N Chebyshev coefficients of f(x) in a, b.
         -get _chebyshevIntegratedCoefficients(f, N, a, b): the N+1 Chebyshev coefficients of the
         primitive of f(x) in a, b.
         -integral from a to b = aprox1(a, b, coefficients, N, b) - aprox1(a, b, coefficients, N, a)
         */
        private static class Integral extends SurfaceImpl {
            protected Function f;    // the function whose primitive will be returned
            /**
             * Passed as the coefficient count n to _chebyshevIntegral on every evaluation. It must
             * be at least 2, because _chebyshevIntegratedCoefficients reads fmeta[a - 2].
             */
            private int timeSteps;

            public Integral(Function f, int timeSteps) {
                super();
                this.f = f;
                this.timeSteps = timeSteps;
            }

            public double getValueAt(double x, double y) throws NotDefinedException {
                // Nothing is cached between calls. Each evaluation refits on [x, y] and samples f
                // 2 × timeSteps times, because _chebyshevIntegral builds the coefficients once for
                // each limit.
                return _chebyshevIntegral(f, timeSteps, x, y);
            }



            /**
             Get first the coefficients of the function expanded in the Chebyshev basis.
             */
            static double[] _chCoefficients1(Function f, int a, double r, double t) throws NotDefinedException {
                // Samples f at the a Chebyshev nodes cos((k + 0.5)π/a), mapped from [-1, 1] onto
                // [r, t]. Coefficient j is then the cosine sum scaled by 2/a. Example: a = 2, r =
                // 0, t = 2 gives nodes 1 + cos(π/4) ≈ 1.707 and 1 + cos(3π/4) ≈ 0.293, with scale
                // s = 1. A NotDefinedException from f at any node propagates, and no coefficients
                // are returned.
                double[] coefficients = new double[a];
                double[] aux = new double[a];
                int index_1;
                double s;
                double M_PI;
                M_PI = 3.141592653589793;
                for (index_1 = 0; index_1 < a; index_1++) {
                    // 0.5(t - r)·u + 0.5(t + r) sends u in [-1, 1] onto [r, t]. All a samples are
                    // taken before any sum, so f is evaluated only a times rather than a² times.
                    aux[index_1] = f.getValueAt(0.5 * (t - r) * Math.cos((((double) index_1) + 0.5) * M_PI / ((double) a)) + 0.5 * (t + r));
                }
                s = 2.0 / ((double) a);
                for (index_1 = 0; index_1 < a; index_1++) {
                    double sum = 0.0;
                    int index_0;
                    for (index_0 = 0; index_0 < a; index_0++) {
                        // For index_1 = 0 every cosine is 1, so coefficient 0 ends up as twice the
                        // mean of the samples. This is why aprox1 halves cheb[0].
                        sum = sum + aux[index_0] * Math.cos((double) index_1 * (double) M_PI * (((double) index_0) + 0.5) / (double) a);
                    }
                    coefficients[index_1] = s * sum;
                }
                return (double[]) coefficients.clone();
            }

            // returns coefficients of the primitive
            static double[] _chebyshevIntegratedCoefficients(Function f, int a, double r, double t)
                    throws NotDefinedException
            {
                // Turns the a coefficients of f on [r, t] into a + 1 coefficients of its
                // antiderivative in the same basis. It needs a ≥ 2, since it reads fmeta[a - 2]; a
                // smaller a throws ArrayIndexOutOfBoundsException.
                double[] fmeta = _chCoefficients1(f, a, r, t);
                double sum = 0.0;
                double q = 1.0;
                int index_1;
                double[] eta = new double[a + 1];
                // compute the coefficients of the expansion of the primitive by recursion
                double c = 1.0 / 4.0 * (t - r);
                for (index_1 = 1; index_1 < a - 1; index_1++) {
                    // Inner coefficients follow eta[i] = c·(fmeta[i-1] - fmeta[i+1])/i. Example:
                    // with t - r = 2, fmeta[0] = 2 and fmeta[2] = 0.4, eta[1] = 0.5·1.6/1 = 0.8.
                    eta[index_1] = c * (fmeta[index_1 - 1] - fmeta[index_1 + 1]) / ((double) index_1);
                    sum = sum + q * eta[index_1];
                    q = -q; // (-1)^i
                }
                // The last two coefficients have no fmeta[i + 1] to subtract, because fmeta holds
                // only a entries, so they use only the neighbour below.
                eta[a - 1] = c * fmeta[a - 2] / (double) (a - 1);
                eta[a] = c * fmeta[a - 1] / (double) a;
                // eta[0] is twice the alternating sum of eta[1] through eta[a - 1], with q
                // carrying the sign on to eta[a - 1]. This makes the expansion vanish at x = r
                // apart from the eta[a] term, so the antiderivative is measured from the left end.
                eta[0] = 2.0 * (double) (sum + q * eta[a - 1]);
                return (double[]) eta.clone();
            }



            /**
             * Aprox f(x) with cheb[i] coefficients in (r,t) with f(x) belonging to C[r,t]
             */

            static double aprox1(double r, double t, double cheb[], int a, double x) {
                // Returns 0.5·cheb[0] plus the sum of cheb[i]·T_i(u) for i = 1..a at the point u
                // that x maps to. Clenshaw's backward recurrence does this without forming any
                // polynomial. cheb needs at least a + 1 entries because the loop starts at
                // cheb[a], and the integrated coefficients have exactly that many.
                int i;
                double x_aux;
                // x mapped onto (-1,1)
                double d = 0.0;
                double dd = 0.0;
                double sv;
                // Maps [r, t] onto [-1, 1]; for example r = 0, t = 2, x = 1.5 gives x_aux = 0.5.
                // Equal r and t would divide by zero, which _chebyshevIntegral avoids by returning
                // early.
                x_aux = (2.0 * x - r - t) / (t - r);
                sv = 2.0 * x_aux;
                // Backward recursion
                for (i = a; i >= 1; i--) {
                    double sh;
                    sh = d;
                    // d and dd hold the last two recurrence values, and sh keeps the old d so that
                    // dd can shift down one step. The last step after the loop uses x_aux instead
                    // of 2·x_aux, because T_1(u) = u.
                    d = sv * d - dd + cheb[i];
                    dd = sh;
                }
                // Calculate the value of the approximated function
                return x_aux * d - dd + 0.5 * cheb[0];
            }

            /************************************************************************
             _chebyshevIntegral:
             Return the approximate value of the integral from a to b of f(x) using
             Chebyshev polynomials with n coefficients

             Parameters:
             n: number of Chebyshev coefficients
             a : below limit of integration
             b : limit above
             ************************************************************************/
            static double _chebyshevIntegral(Function f, int n, double a, double b) throws NotDefinedException {
                // Fits the antiderivative on [a, b] and combines its values at b and at a. The
                // coefficients are rebuilt separately for each of the two evaluations, with the
                // same arguments.
                double factor = 1.0;

                // Equal limits return 0 without sampling f, which also keeps aprox1 from dividing
                // by t - r = 0.
                if (a == b) return 0.0;

                if (a > b) factor = -1.0;

                return factor * aprox1(a, b, _chebyshevIntegratedCoefficients(f, n, a, b), n, b)
                        - aprox1(a, b, _chebyshevIntegratedCoefficients(f, n, a, b), n, a);

            }

        }



        private static class IntegralFrom extends FunctionImpl {
            protected Function f;
            private int timeSteps;
            /**
             * Fixed upper limit of integration.
             */
            protected double t0;

            public IntegralFrom(Function f, double t0, int timeSteps) {
                super();
                this.f = f;
                this.t0 = t0;
                this.timeSteps = timeSteps;
            }

            public double getValueAt(double x) throws NotDefinedException {
                // The lower limit is the argument x and the upper limit is t0, so the value at x =
                // t0 is exactly 0 through the early return in _chebyshevIntegral.
                return Integral._chebyshevIntegral(f, timeSteps, x, t0);
            }
        }

        // Hull-White short rate model
        private static class HullWhite extends SemimartingaleMarkovModel {
            // r: along [rateContext], mean long term rate, the stochastic process is given by
            // dr(t) = gamma (lTr(t) - r(t))dt + sigma dW(t)
            protected Function averageLongTermRate;
            protected double gamma;
            protected double sigma;
            /**
             * Spot rate put into the context by getInitialContext; getUpdatedModel replaces it
             * with the current spot rate.
             */
            protected double initialRate;
            protected String name;


            public HullWhite(String Name1, Function aLongTermRate, double gamma1, double sigma1, double initialRate1)
            throws InvalidParametersException
            {
                // Only the long-term-rate function is checked for null. gamma, sigma and the rate
                // are stored as given with no sign or range test, and a null name is accepted.
                super();
                if (aLongTermRate == null) {
                    throw new InvalidParametersException("Parameter averageLongTermRate cannot be null");
                }
                this.averageLongTermRate = aLongTermRate;
                this.gamma = gamma1;
                this.sigma = sigma1;
                this.initialRate = initialRate1;
                this.name = Name1;
            }


            // Model info.
            public int[] getNFactors() {
                // One process with one factor, matched by the 1×1 matrix holding 1.0 in
                // getCorrelationMatrix.
                return new int[]{1};
            }

            public int getNVariables() {
                return 1;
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

            /**
             * This method and the next two return empty arrays whatever context is passed.
             */
            public double[] getExternalVariables(Context externalContext) {
                return new double[0];
            }

            public String[] getExternalReferences(Context externalContext) {
                return new String[0];
            }

            public int[] getCategoriesForExternalReferences() {
                return new int[0];
            }

            public Context getInitialContext() {
                // Builds a new GenericSpotRateContext under the model name on each call, carrying
                // initialRate.
                return new GenericSpotRateContext(name, initialRate);
            }

            //A correlation matrix for the state variables
            public double[][] getCorrelationMatrix() {
                double[][] correlationMatrix = new double[1][1];
                correlationMatrix[0][0] = 1.0;
                return correlationMatrix;
            }

            public double evaluateCoef(int nProcess, int nCoef, double[] args) throws EvaluationException {
                // Coefficient 0 is the drift and coefficient 1 the volatility of the single
                // process. args[0] is read as the current rate and args[1] as the time passed to
                // averageLongTermRate. Any other process or coefficient index throws
                // EvaluationException.
                if (nProcess != 0) {
                    throw new EvaluationException(
                            "HullWhite contains only 1 process; nProcess = " + nProcess + "; nCoef = " + nCoef);
                }
                if (nCoef < 0 || nCoef > 1) {
                    throw new EvaluationException(
                            "HullWhite contains only 2 coefficients; nProcess = " + nProcess + "; nCoef = " + nCoef);
                } else if (nCoef == 0) {
                    // Example: gamma = 0.5, long-term rate 0.05 at args[1] and args[0] = 0.03 give
                    // 0.5·0.02 = 0.01, which pulls the rate up toward the long-term level.
                    return gamma * (averageLongTermRate.getValueAt(args[1]) - args[0]);
                } else {
                    // The volatility is constant and does not depend on args.
                    return sigma;
                }
            }

            public StochasticDifferentialModel getUpdatedModel(Context context1, double currentTime)
            throws EvaluationException {
                // A context1 that is not a SpotRateContext throws ClassCastException. The new
                // model keeps every parameter and only restarts from the context's spot rate,
                // leaving this model unchanged.
                SpotRateContext context = (SpotRateContext) context1;
                return new HullWhite(name, averageLongTermRate, gamma, sigma, context.getSpotRate());
            }



        }

        private static class HoLee extends SemimartingaleMarkovModel {
            // r: spot rate, the stochastic process is given by
            // dr(t) = eta(t)dt + sqrBeta dW(t)
            private transient Function eta;
            private double sqrBeta;
            private double initialRate;
            private String name;


            public HoLee(String Name1, Function eta1, double sqrBeta1, double initialRate1) throws InvalidParametersException {
                // As in HullWhite, only eta must be non-null. eta is transient, so Java
                // serialization does not write it, unlike the other fields.
                super();
                if (eta1 == null) {
                    throw new InvalidParametersException("Parameter eta cannot be null");
                }
                this.eta = eta1;
                this.sqrBeta = sqrBeta1;
                this.initialRate = initialRate1;
                this.name = Name1;
            }


            // Model info.
            public int[] getNFactors() {
                return new int[]{1};
            }

            public int getNVariables() {
                return 1;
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

            public double[] getExternalVariables(Context externalContext) {
                return new double[0];
            }

            public String[] getExternalReferences(Context externalContext) {
                return new String[0];
            }

            public int[] getCategoriesForExternalReferences() {
                return new int[0];
            }

            public Context getInitialContext() {
                return new GenericSpotRateContext(name, initialRate);
            }

            //A correlation matrix for the state variables
            public double[][] getCorrelationMatrix() {
                double[][] correlationMatrix = new double[1][1];
                correlationMatrix[0][0] = 1.0;
                return correlationMatrix;
            }

            public double evaluateCoef(int nProcess, int nCoef, double[] args) throws EvaluationException {
                // Same indexing as HullWhite. Coefficient 0 is eta at time args[1], with no
                // dependence on the current rate args[0], and coefficient 1 is sqrBeta.
                if (nProcess != 0) {
                    throw new EvaluationException(
                            "CoxIngersollRoss contains only 1 process; nProcess = " + nProcess + "; nCoef = " + nCoef);
                }
                if (nCoef < 0 || nCoef > 1) {
                    throw new EvaluationException(
                            "CoxIngersollRoss contains only 2 coefficients; nProcess = " + nProcess + "; nCoef = " + nCoef);
                } else if (nCoef == 0) {
                    // Example: if eta returns 0.002 at time args[1], the drift is 0.002 whatever
                    // the rate.
                    return eta.getValueAt(args[1]);
                } else {
                    return sqrBeta;
                }
            }

            public StochasticDifferentialModel getUpdatedModel(Context context1, double currentTime)
            throws EvaluationException {
                // Keeps eta and sqrBeta and restarts from the context's spot rate; an argument
                // that is not a SpotRateContext throws ClassCastException.
                SpotRateContext context = (SpotRateContext) context1;
                return new HoLee(name, eta, sqrBeta, context.getSpotRate());

            }

        }

        private static class IntegerRingElement extends RationalFieldElement implements Exponent {
            /**
             * A plain int, so add, sub and mul wrap around on overflow as Java int arithmetic
             * does.
             */
            private int value;

            public IntegerRingElement(int value1) {
                this.value = value1;
            }

            public IntegerRingElement(Integer value1) {
                this.value = value1.intValue();
            }

            public int getIntegerValue() {
                return value;
            }

            public String toString() {
                return new StringBuffer().append("").append(getIntegerValue()).toString();
            }

            public Rational getRationalValue() {
                // Builds value/1. The catch only writes to standard output and returns null, so a
                // caller gets null rather than an exception if Rational rejects the value.
                try {
                    return new Rational(getIntegerValue(), 1);
                } catch (EvaluationException ev) {// Impossible
                    System.out.println("Warning: error creating a Rational object in IntegerRingElement.one(); exception stack is:");
                    ev.printStackTrace();
                    return null;
                }
            }

            public boolean equals(Object y) {
                // Two IntegerRingElements compare by their int value; any other object goes to the
                // superclass test.
                if (y instanceof IntegerRingElement) {
                    IntegerRingElement c = (IntegerRingElement) y;
                    if (this.getIntegerValue() == c.getIntegerValue()) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return super.equals(y);
                }
            }

            public boolean isSubfield() {
                return false;
            }

            public RingElement add(RingElement y) throws EvaluationException {
                // Integer plus integer stays an IntegerRingElement. Mixed with any other
                // RingElement it falls back to the superclass, which decides the result type; sub
                // and mul follow the same rule.
                if (y instanceof IntegerRingElement) {
                    return new IntegerRingElement(getIntegerValue() + ((IntegerRingElement) y).getIntegerValue());
                } else {
                    return super.add(y);
                }
            }

            public RingElement add_inv() throws EvaluationException {
                // Under int arithmetic, negating Integer.MIN_VALUE gives Integer.MIN_VALUE again.
                return new IntegerRingElement(-getIntegerValue());
            }

            public RingElement sub(RingElement y) throws EvaluationException {
                if (y instanceof IntegerRingElement) {
                    return new IntegerRingElement(this.getIntegerValue() - ((IntegerRingElement) y).getIntegerValue());
                } else {
                    return super.sub(y);
                }
            }

            public RingElement zero() {
                return new IntegerRingElement(0);
            }

            public RingElement mul(RingElement y) throws EvaluationException {
                if (y instanceof IntegerRingElement) {
                    return new IntegerRingElement(this.getIntegerValue() * ((IntegerRingElement) y).getIntegerValue());
                } else {
                    return super.mul(y);
                }
            }

            public RingElement one() {
                return new IntegerRingElement(1);
            }

            public RingElement raise(RingElement y) throws EvaluationException {
                // Computes y to the power of this value by repeated mul starting from one(); a
                // value of 3 gives one·y·y·y. A value of 0 or below never enters the loop and
                // returns one(). The cost grows linearly with the value.
                RingElement b = one();
                // y^n is calculated by multiplying y ... y
                for (int i = 1; i <= getIntegerValue(); i++) {
                    b = b.mul(y);
                }
                return b;
            }

            public double getValue() {
                // The same number as getIntegerValue, widened to double.
                return value;
            }


        }

        // Contracts paying at a fixed set of moments
        private interface FixedExchangeMomentsContract extends GeneralContract {
            /**
             * getMoments lists the exchange times. getPayoff is asked for one of them by its index
             * in that array, with the Path giving access to states at other times.
             */
            public double[] getMoments();

            public int getNMoments();

            public double getPayoff(int moment, ContextGraph graph, Path path, StochasticDifferentialModel model)
                    throws EvaluationException;

            public int getFirstMoment(double time);
        }

        private interface RegularPayoffContract extends FixedExchangeMarkovContract {
            public ContextGraph getMaxDependencyOrder(ContextGraph graph) throws EvaluationException;
        }

        private abstract static class RegularPayoffContractCommon extends FixedExchangeMarkovContractCommon
                implements RegularPayoffContract {
            private RegularPayoffContractCommon() {
                super();
            }

            // Variables of nodes of type 9 get order 0, all others order 1
            public ContextGraph getMaxDependencyOrder(ContextGraph graph) throws EvaluationException {
                // Writes the orders into graph.clone() rather than into graph itself.
                ContextGraph orderGraph = (ContextGraph) graph.clone();
                // The loop reads the variable count from the clone but node types from graph, so
                // index i must name the same node in both.
                for (int i = 0; i <= orderGraph.getNVariables() - 1; i++) {
                    if (graph.getNode(i).hasType(9)) {
                        orderGraph.setVariable(i, 0.0);
                    } else {
                        orderGraph.setVariable(i, 1.0);
                    }
                }
                return orderGraph;
            }
        }

        // Swap of two interest legs, coupons computed from forward rates
        private static class InterestRateSwapForward extends FixedExchangeMomentsContractCommon
                implements FixedExchangeMomentsContract {
            /**
             * principal1 is paid and principal2 received in getPayoff, both on each coupon and in
             * the final principal exchange.
             */
            private double principal1;
            private double principal2;
            /**
             * Names looked up with findByName; each must name a context that implements
             * ForwardRateContext.
             */
            private String interestContext1;
            private String interestContext2;
            private double expiry;
            /**
             * Exchange times indexed by the moment argument of getPayoff. getPayoff reads entry 0
             * only as the start of the first period.
             */
            private double[] moments;
            // true when the last coupon falls on the expiry
            private boolean principalCouponCoincidence;

            public InterestRateSwapForward(double principal1, double principal2, String interestContext1,
                    String interestContext2, double firstCouponTime, double couponPeriod, double expiry)
                    throws InvalidParametersException {
                super();
                this.principal1 = principal1;
                this.principal2 = principal2;
                if (interestContext1 == null) {
                    throw new InvalidParametersException("Parameter interestContext1 cannot be null");
                }
                this.interestContext1 = interestContext1;
                if (interestContext2 == null) {
                    throw new InvalidParametersException("Parameter interestContext2 cannot be null");
                }
                this.interestContext2 = interestContext2;
                this.expiry = expiry;
                // Coupon times run firstCouponTime, firstCouponTime + couponPeriod, and so on, up
                // to and including expiry. If firstCouponTime exceeds expiry the vector stays
                // empty, and lastElement throws NoSuchElementException.
                Vector<Double> couponTimes = new Vector<>();
                for (double time = firstCouponTime; time <= expiry; time += couponPeriod) {
                    couponTimes.add(new Double(time));
                }
                // When the last coupon falls exactly on expiry, that coupon also carries the
                // principals and moments has one slot per coupon; otherwise an extra last slot at
                // expiry holds only the principal exchange. Example: first 0.5, period 0.5, expiry
                // 2.0 gives moments {0.0, 1.0, 1.5, 2.0}. Expiry 1.8 gives {0.0, 1.0, 1.5, 1.8}.
                if (couponTimes.lastElement().doubleValue() == expiry) {
                    moments = new double[couponTimes.size()];
                    moments[couponTimes.size() - 1] = expiry;
                    principalCouponCoincidence = true;
                } else {
                    moments = new double[couponTimes.size() + 1];
                    moments[couponTimes.size()] = expiry;
                    principalCouponCoincidence = false;
                }
                // Copying starts at index 1, so the first coupon time is not stored and moments[0]
                // keeps its default 0.0.
                for (int i = 1; i <= couponTimes.size() - 1; i++) {
                    moments[i] = couponTimes.get(i);
                }
            }

            public double[] getMoments() {
                // Returns the internal array itself, so a caller that changes it changes this
                // contract's schedule.
                return moments;
            }

            public int getNMoments() {
                return moments.length;
            }

            public double getPayoff(int moment, ContextGraph graph, Path path, StochasticDifferentialModel model)
                    throws EvaluationException {
                // factor1 and factor2 are fixed at 1.0, so each coupon is simply rate times
                // principal.
                double factor1 = 1.0;
                double factor2 = 1.0;
                // With a separate principal slot, the last moment, and any index past it, pays
                // only the principal exchange -principal1 + principal2.
                if (moment >= getNMoments() - 1 && !principalCouponCoincidence) {
                    return -factor1 * principal1 + factor2 * principal2;
                }
                // A coupon covers moments[moment - 1] to moments[moment], so this branch needs
                // moment ≥ 1. Both rates come from the contexts in the state that path gives for
                // the start of the period.
                double startTime = moments[moment - 1];
                double endTime = moments[moment];
                ContextGraph startGraph = path.getContextGraphAt(startTime);
                Context context1 = startGraph.findByName(interestContext1);
                Context context2 = startGraph.findByName(interestContext2);
                double forwardRate1 = ((ForwardRateContext) context1).getForwardRate(startTime, endTime);
                double forwardRate2 = ((ForwardRateContext) context2).getForwardRate(startTime, endTime);
                // Example: principals 100 and 100 with forward rates 0.03 and 0.04 give -3 + 4 =
                // 1.
                double payoff = -forwardRate1 * factor1 * principal1 + forwardRate2 * factor2 * principal2;
                // Reached only when the last coupon falls on expiry, because the other case has
                // already returned. The principals are then added to that coupon, so the example
                // gives 1 - 100 + 100 = 1.
                if (moment == getNMoments() - 1) {
                    payoff += -factor1 * principal1 + factor2 * principal2;
                }
                return payoff;
            }

            public double getExpiry() {
                return expiry;
            }

            public boolean needsUpdatedModel() {
                return false;
            }
        }

        // Swap of two interest legs, coupons computed from spot rates
        private static class InterestRateSwapSpot extends RegularPayoffContractCommon implements RegularPayoffContract {
            private double principal1;
            private double principal2;
            private String interestContext1;
            private String interestContext2;
            private double expiry;
            private double[] moments;
            // true when the last coupon falls on the expiry
            private boolean principalCouponCoincidence;

            /**
             * Builds moments exactly as InterestRateSwapForward does, including moments[0] left at
             * 0.0 and the extra expiry slot when no coupon falls on expiry.
             */
            public InterestRateSwapSpot(double principal1, double principal2, String interestContext1,
                    String interestContext2, double firstCouponTime, double couponPeriod, double expiry)
                    throws InvalidParametersException {
                super();
                this.principal1 = principal1;
                this.principal2 = principal2;
                if (interestContext1 == null) {
                    throw new InvalidParametersException("Parameter interestContext1 cannot be null");
                }
                this.interestContext1 = interestContext1;
                if (interestContext2 == null) {
                    throw new InvalidParametersException("Parameter interestContext2 cannot be null");
                }
                this.interestContext2 = interestContext2;
                this.expiry = expiry;
                Vector<Double> couponTimes = new Vector<>();
                for (double time = firstCouponTime; time <= expiry; time += couponPeriod) {
                    couponTimes.add(new Double(time));
                }
                if (couponTimes.lastElement().doubleValue() == expiry) {
                    moments = new double[couponTimes.size()];
                    moments[couponTimes.size() - 1] = expiry;
                    principalCouponCoincidence = true;
                } else {
                    moments = new double[couponTimes.size() + 1];
                    moments[couponTimes.size()] = expiry;
                    principalCouponCoincidence = false;
                }
                for (int i = 1; i <= couponTimes.size() - 1; i++) {
                    moments[i] = couponTimes.get(i);
                }
            }

            public double[] getMoments() {
                return moments;
            }

            public int getNMoments() {
                return moments.length;
            }

            public double getPayoff(int moment, ContextGraph graph, StochasticDifferentialModel model)
                    throws EvaluationException {
                // Unlike the forward swap, the coupon uses the spot rates in the graph passed for
                // this moment and never reads moments, so moment 0 also pays a coupon.
                double factor1 = 1.0;
                double factor2 = 1.0;
                if (moment >= getNMoments() - 1 && !principalCouponCoincidence) {
                    return -factor1 * principal1 + factor2 * principal2;
                }
                // Both names must resolve to SpotRateContext instances or the cast throws
                // ClassCastException. Example: spot rates 0.02 and 0.025 on principals 100 and 200
                // give -2 + 5 = 3.
                double spotRate1 = ((SpotRateContext) graph.findByName(interestContext1)).getSpotRate();
                double spotRate2 = ((SpotRateContext) graph.findByName(interestContext2)).getSpotRate();
                double payoff = -spotRate1 * factor1 * principal1 + spotRate2 * factor2 * principal2;
                // As in the forward swap, the principals join the last coupon only when it falls
                // on expiry; in the example that adds -100 + 200 = 100.
                if (moment == getNMoments() - 1) {
                    payoff += -factor1 * principal1 + factor2 * principal2;
                }
                return payoff;
            }

            public double getExpiry() {
                return expiry;
            }

            public boolean needsUpdatedModel() {
                return false;
            }
        }

    }
}
