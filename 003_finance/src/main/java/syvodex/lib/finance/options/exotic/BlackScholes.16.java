/*
 * Provides the private building blocks of a numerical pricing library: functions and surfaces that
 * may know their derivatives, lazy derivative and integral views over them, a uniform random
 * source, a price context and two stochastic differential models. Array-based evaluation on
 * functions and surfaces always reduces to their scalar getValueAt methods. differentiate and
 * integrate return wrapper objects that keep the source and recompute on every call. Each model
 * exposes per-process coefficients through getCoef and its starting state as a Context, and
 * rebuilds itself from a later Context through getUpdatedModel. LognormalPrice reads a spot rate
 * (type 4) and a volatility (type 3) from other contexts, and a LongstaffSchwartz context can
 * supply type 4.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.SortedSet;

/**
 * The BlackScholes class is a complete package which contains the
 * interfaces, classes, and exceptions of the BlackScholes library.
 * 
 */
public class BlackScholes implements Serializable {

    /**
     * The BlackScholesImplementation class plus all the nested classes contain the implementation of the
     * BlackScholes library.
     * 
     */
    private static class BlackScholesImplementation implements Serializable {

        /**
         * Thrown when a model or statistic needs a context of a type that cannot be
         * found in the given context.
         * 
         */
        private static class ContextNotFoundException extends EvaluationException {

            /**
             * Constructs a ContextNotFoundException with no detail message.
             */
            ContextNotFoundException() {}

            /**
             * Constructs a ContextNotFoundException with the specified detail message.
             * @param message the detail message
             */
            ContextNotFoundException(String message) {
                super(message);
            }

            /**
             * Constructs a ContextNotFoundException with the specified detail cause.
             * @param cause the detail cause
             */
            ContextNotFoundException(Throwable cause) {
                super(cause);
            }

            /**
             * Constructs a ContextNotFoundException with the specified detail message
             * and cause.
             * @param cause the detail cause
             * @param message the detail message
             */
            ContextNotFoundException(String message, Throwable cause) {
                // LognormalPrice uses this message-and-cause form to rethrow a failed context
                // lookup with setup guidance while keeping the original failure attached as the
                // cause.
                super(message, cause);
            }
        }

        /**
         * An abstract implementation of Function which implements the getValueAt(double[] point) method which
         * is redirected to getValueAt(double x). It also provides standard implementations for the integrate()
         * and integrateFrom() methods.
         * 
         */
        private abstract static class FunctionImpl extends MultidimFImpl implements Function {

            /**
             * Constructs a new FunctionImpl.
             */
            public FunctionImpl() {
                // Passes 1 to MultidimFImpl, which matches the single coordinate that
                // getValueAt(double[]) reads.
                super(1);
            }

            public double getValueAt(double[] point) throws NotDefinedException {
                // Only point[0] is read, so extra entries are ignored. An empty array throws
                // ArrayIndexOutOfBoundsException before any evaluation happens.
                return getValueAt(point[0]);
            }

            public Surface integrate(int timeSteps) throws EvaluationException {
                // Hands this function and the step count to Integral. KOrderDiffImpl provides its
                // own integrate, which returns a surface that also answers derivatives.
                return new Integral(this, timeSteps);
            }

            public Function integrateFrom(double from, int timeSteps) throws EvaluationException {
                // The lower bound is fixed here at from, which leaves the upper bound as the
                // variable of the returned function.
                return new IntegralFrom(this, from, timeSteps);
            }

            /**
             * Subclasses implement only this method, and the array form above reduces to it.
             */
            public abstract double getValueAt(double x) throws NotDefinedException;
        }

        /**
         * A minimal implementation of the PriceContextRW interface, which can be used any time an external
         * ScalarContextRW providing information about the price of a stock is needed, but which does not need to
         * provide additional information about volatility or spot rates.
         * 
         */
        private static class GenericPriceContext extends GenericScalarContext implements PriceContextRW {

            /**
             * Constructs a new Context with given name and price.
             * @param name the name of the Context
             * @param price the price of the underlying
             */
            public GenericPriceContext(String name, double price) {
                // An empty array is passed as the third argument, so the price is the only number
                // given to GenericScalarContext.
                super(name, price, new double[0]);
            }

            public GenericPriceContext(GenericPriceContext context) {
                // Copy constructor used by clone.
                super(context);
            }

            public double getPrice() {
                // Price is simply the scalar value of GenericScalarContext. getPrice, setPrice and
                // getPriceIndex therefore go through getValue, setValue and getValueIndex.
                return getValue();
            }

            public void setPrice(double newPrice) {
                setValue(newPrice);
            }

            public int getPriceIndex() {
                return getValueIndex();
            }

            public int[] getTypes() {
                // Type 2 is the type that LognormalPrice.getUpdatedModel checks before it casts to
                // PriceContext. This context reports neither type 3 nor type 4, so it cannot act
                // as a volatility or spot rate source.
                return new int[] {0, 1, 2};
            }

            public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int nType) throws EvaluationException {
                // Type 0 depends on no variables, and types 1 and 2 depend on local variable 0,
                // the price. Any other type, such as 3, is rejected with an EvaluationException
                // that names it.
                if (nType == 0) {
                    return new int[0];
                } else if ((nType == 1) || (nType == 2)){
                    return new int[] {0};
                } else {
                    throw new EvaluationException("This context does not support the type: " + Context.getTypeName(nType));
                }
        
            }

            public Object clone() {
                // Copies through the copy constructor rather than Object.clone, so the result is
                // always a GenericPriceContext built from this instance.
                return new GenericPriceContext(this);
            }
        }

        /**
         * Thrown when something is asked in a point where a function, surface or higher order differentiable
         * function is not defined.
         * 
         */
        private static class NotDefinedException extends EvaluationException {

            /**
             * Constructs a NotDefinedException with no detail message.
             */
            NotDefinedException() {}

            /**
             * Constructs a NotDefinedException with the specified detail message.
             * @param message the detail message
             */
            NotDefinedException(String message) {
                // Every getValueAt and getKOrderDerivative here declares this exception. It
                // extends EvaluationException, so handlers for EvaluationException also catch it.
                super(message);
            }

            /**
             * Constructs a NotDefinedException with the specified detail cause.
             * @param cause the detail cause
             */
            NotDefinedException(Throwable cause) {
                super(cause);
            }

            /**
             * Constructs a NotDefinedException with the specified detail message
             * and cause.
             * @param cause the detail cause
             * @param message the detail message
             */
            NotDefinedException(String message, Throwable cause) {
                super(message, cause);
            }
        }

        /**
         * An abstract implementation of SequentialRandomGenerator that provides a standard behaviour for the
         * getRandomNumbers() method, which is redirected to getNextNumber().
         * 
         */
        private abstract static class RandomGenerator implements SequentialRandomGenerator {

            /**
             * Subclasses supply one draw per call. getRandomNumbers depends on successive calls
             * producing the sequence.
             */
            public abstract double getNextNumber();

            public double[] getRandomNumbers(int nNumbers) {
                // A count of zero gives an empty array. A negative count throws
                // NegativeArraySizeException here, before any number is drawn.
                double[] numbers = new double[nNumbers];
                // Draws are stored in call order, so numbers[i] is the (i+1)-th value from
                // getNextNumber. For example, nNumbers = 3 makes exactly three calls.
                for (int i = 0; i <= nNumbers - 1; i++) {
                    numbers[i] = getNextNumber();
                }
                return numbers;
            }
        }

        /**
         * An abstract implementation of Surface which implements the getValueAt(double[] point)
         * method which is redirected to getValueAt(double x, double y).
         * 
         */
        private abstract static class SurfaceImpl extends MultidimFImpl implements Surface {

            /**
             * Constructs a new SurfaceImpl.
             */
            public SurfaceImpl() {
                // Passes 2 to MultidimFImpl, which matches the two coordinates that
                // getValueAt(double[]) reads.
                super(2);
            }

            public double getValueAt(double[] point) throws NotDefinedException {
                // point[0] is x and point[1] is y. Entries past index 1 are ignored, and a shorter
                // array throws ArrayIndexOutOfBoundsException.
                return getValueAt(point[0], point[1]);
            }

            /**
             * The only evaluation subclasses must write; the array form reduces to it.
             */
            public abstract double getValueAt(double x, double y) throws NotDefinedException;
        
        }

        /**
         * A ScalarContext which represents the volatility of externally modelled quantities, such as the
         * price of a stock.
         * 
         */
        private interface VolatilityContext extends ScalarContext {

            /**
             * Returns the volatility provided by the context.
             */
            double getVolatility();
        }

        /**
         * A Surface whose partial derivatives up to order k (for each variable separately)
         * are known (except points where the derivatives are not defined).
         * 
         */
        private interface KOrderDiffSurface extends Surface, MultidimKOrderDiffF {

            /**
             * Returns the value of the surface at (x, y). This method must be implemented by
             * the specializations of KOrderDiffSurface. 
             */
            double getValueAt(double x, double y) throws NotDefinedException;

            /**
             * Returns the derivative of order derivativeX on the direction x and derivativeY
             * on the direction y, evaluated at the point (x, y). This method must be implemented by
             * the specializations of KOrderDiffSurface.
             */
            double getKOrderDerivative(int derivativeX, int derivativeY, double x, double y) throws NotDefinedException;
        }

        /**
         * A KOrderDiff is a Function whose derivatives up to the order k are known
         * (except points where the derivatives are not defined).
         * 
         */
        private interface KOrderDiff extends Function, MultidimKOrderDiffF {

            /**
             * Returns the derivative of the Function of order n, evaluated at the point x.
             * @param n the order of the derivative
             * @param x the point where the derivative must be evaluated
             */
            double getKOrderDerivative(int n, double x) throws NotDefinedException;

            /**
             * Differentiates the Function for n times, returning the n-th derivative of
             * the Function as a new Function.
             * @param n the order of the derivative
             */
            Function differentiate(int n) throws EvaluationException;
        }

        /**
         * A function of two variables f(x, y).
         * 
         */
        private interface Surface extends MultidimF {

            /**
             * Returns the value of the surface at (x, y).
             * @param x the abscissa
             * @param y the ordinate
             */
            double getValueAt(double x, double y) throws NotDefinedException;
        }

        /**
         * A ScalarContext that also provides a spot rate value.
         * 
         */
        private interface SpotRateContext extends ScalarContext {

            /**
             * Returns the spot rate provided by the context.
             */
            double getSpotRate() throws EvaluationException;
        }

        /**
         * A MultidimKOrderDiffF which is also Symbolic, made of rational functions each
         * defined on an interval of the domain.
         * 
         */
        private interface IntervalRat extends MultidimKOrderDiffF, Symbolic {

            /**
             * Returns the number of limit points at a given coordinate.
             * @param n the coordinate along which the number of limit points is required
             */
            int getNLimitPoints(int n);

            /**
             * Returns the number of intervals along which the function is divided.
             * @param n the coordinate along which the number of intervals is required
             */
            int getNIntervals(int n);

            /**
             * Returns the total number of intervals along the whole domain.
             */
            int getTotalIntervals();

            /**
             * Returns the array of SortedSets that contain all the limit points at each coordinate.
             */
            SortedSet[] getLimitPoints();

            /**
             * Returns the n-th limit point along a given coordinate.
             * @param n the coordinate along which the limit points must be retrieved
             * @param nLimit the n-th limit point that must be retrieved
             */
            double getLimitPoint(int n, int nLimit) throws EvaluationException;

            /**
             * Returns the rational functions of each interval of the domain.
             */
            Rat[] getFunctions() throws EvaluationException;

            /**
             * Returns the function defined on the n-th interval of the domain (in the order
             * defined by getFunctions()).
             * @param n the interval number
             */
            Rat getFunction(int n) throws EvaluationException;

            /**
             * Returns the interval which contains the point.
             * @param point the point that must be contained into the interval
             */
            int[] getIntervalForPoint(double[] point) throws EvaluationException;

            /**
             * Returns the function defined on an interval of the domain.
             * @param interval the interval whose function is required
             */
            Rat getFunctionForInterval(int[] interval) throws EvaluationException;

            /**
             * Returns the rational function defined on the interval which contains
             * the point.
             * @param point the point that must be contained into the interval
             */
            Rat getFunctionForPoint(double[] point) throws EvaluationException;

            /**
             * Checks if all the functions that constitute this IntervalRat are rational functions
             * defined over all the domain. Returns true if it is possible to convert the object
             * to a classic rational function, false otherwise.
             */
            boolean isRat();

            /**
             * Converts this IntervalRat to a classic rational function and returns the result
             * back. Throws an exception if it is not possible to convert the object to a classic
             * rational function.
             */
            Rat toRat() throws EvaluationException;
        }

        /**
         * A ScalarContext which represents a market price (for example, the price of a quoted stock).
         * 
         */
        private interface PriceContext extends ScalarContext {

            /**
             * Returns the price represented by the context.
             */
            double getPrice();
        }

        /**
         * A monomial of the form cx^n. This is just a specialization of
         * Pol, and therefore also of IntervalRat.
         * 
         */
        private interface Mon extends Pol {

            /**
             * Returns the coefficient of the monomial.
             */
            FieldElement getCoef();

            /**
             * Returns the signature of the monomial along the given variable (that is, the exponent).
             * @param variableIndex the index of the variable whose exponent must be returned
             */
            Exponent getSignature(int variableIndex);

            /**
             * Sets the coefficient of the monomial.
             * @param coef the new coefficient
             */
            void setCoef(FieldElement coef) throws EvaluationException;

            /**
             * Sets the signature of the monomial along the given variable (that is, the exponent).
             * @param variableIndex the index of the variable whose exponent must be set
             * @param signature the new exponent
             */
            void setSignature(int variableIndex, Exponent signature) throws EvaluationException;

            /**
             * Checks if two Mon share the same signature or not.
             * @param mon the Mon whose signature must be compared with this Mon
             */
            boolean equalSignature(Mon mon);

            /**
             * Checks if this Mon has the same coefficient with another Mon.
             * @param mon the Mon that must be compared
             */
            boolean equalCoef(Mon mon);
        }

        /**
         * A function of one real variable, f(x).
         * 
         */
        private interface Function extends MultidimF {

            /**
             * Returns the value of the function at x.
             * @param x the point in the domain where the function must be evaluated
             */
            double getValueAt(double x) throws NotDefinedException;

            /**
             * Returns the integral of this function as a surface of its lower and upper bounds.
             * @param timeSteps the number of time steps used in the numerical integration
             */
            Surface integrate(int timeSteps) throws EvaluationException;

            /**
             * Returns the integral of this function from a fixed lower bound, as a function
             * of the upper bound.
             * @param p0 the lower bound
             * @param timeSteps the number of time steps of the numerical integration
             */
            Function integrateFrom(double p0, int timeSteps) throws EvaluationException;
        }

        /**
         * Thrown when trying to create a model or statistic with invalid parameters.
         * 
         */
        private static class InvalidParametersException extends EvaluationException {

            /**
             * Constructs an InvalidParametersException with the specified detail message.
             * @param message the detail message
             */
            InvalidParametersException(String message) {
                // The LongstaffSchwartzContext constructor declares this exception, and
                // LongstaffSchwartz.getInitialContext catches it through its EvaluationException
                // supertype.
                super(message);
            }

            /**
             * Constructs an InvalidParametersException with the specified detail cause.
             * @param cause the cause
             */
            InvalidParametersException(Throwable cause) {
                super(cause);
            }

            /**
             * Constructs an InvalidParametersException with the specified detail cause
             * and detail message.
             * @param cause the cause
             * @param message the detail message
             */
            InvalidParametersException(String message, Throwable cause) {
                super(message, cause);
            }
        }

        /**
         * An implementation of RandomGenerator based on Math.random().
         */
        private static class JavaUniformGenerator extends RandomGenerator{

            /**
             * The constructor is private, so instances can only be created by code inside the
             * enclosing BlackScholes class.
             */
            private JavaUniformGenerator() {
            }
        
            public double getNextNumber() {
                // Each call returns a fresh value from Math.random() in the range [0.0, 1.0). The
                // generator keeps no state of its own.
                return Math.random();
            }
        }

        /**
         * An abstract implementation of KOrderDiff that implements the getValueAt(double[] point)
         * and getKOrderDerivative(int k, int[] nVars, double[] point) methods which are redirected to
         * the corrisponding methods for one-dimensional Functions.
         * 
         */
        private abstract static class KOrderDiffImpl extends MultidimKOrderDiffFImpl implements KOrderDiff {

            /**
             * Constructs a new KOrderDiffImpl.
             */
            public KOrderDiffImpl() {
                // Passes 1 to MultidimKOrderDiffFImpl, which matches the single coordinate read by
                // the array-based methods below.
                super(1);
            }

            public double getValueAt(double[] point) throws NotDefinedException {
                // Only point[0] is read. An empty array throws ArrayIndexOutOfBoundsException.
                return getValueAt(point[0]);
            }

            public double getKOrderDerivative(int k, int[] nVars, double[] point) throws NotDefinedException {
                // nVars is ignored and k alone gives the order, because there is only one
                // direction. For example, k = 2 at point {0.5} returns the second derivative at
                // 0.5.
                return getKOrderDerivative(k, point[0]);
            }

            /**
             * A lazy view of one fixed derivative. It keeps the source and the order and asks the
             * source for the derivative on every evaluation, so nothing is precomputed.
             */
            private static class InternalF extends FunctionImpl {
                KOrderDiff f;
                int k;

                public InternalF(KOrderDiff f, int k) {
                    this.f = f;
                    this.k = k;
                }

                public double getValueAt(double x) throws NotDefinedException {
                    // Any NotDefinedException from f surfaces here, when the view is evaluated,
                    // not when differentiate was called.
                    return f.getKOrderDerivative(k, x);
                }

            }

            public Function differentiate(int k) throws EvaluationException {
                // Returns a plain Function built on FunctionImpl rather than a KOrderDiff. To get
                // a higher derivative, call differentiate on the original with a larger k instead
                // of chaining calls.
                return new InternalF(this, k);
            }

            /**
             * The integral of f between two bounds, as a surface whose partial derivatives come
             * from f's own known derivatives rather than from numerical differentiation.
             */
            private static class IntegralDiff extends KOrderDiffSurfaceImpl {
    
                /**
                 * Declared as Function, but the constructor only accepts a KOrderDiff.
                 * getKOrderDerivative relies on this when it casts the field back.
                 */
                private Function f;
                private int timeSteps;
    
                public IntegralDiff(KOrderDiff f, int timeSteps) {
                    this.f = f;
                    this.timeSteps = timeSteps;
                }
    
                public double getValueAt(double x, double y) throws NotDefinedException {
                    // Each call reruns Integral._chebyshevIntegral with x and y as the bounds and
                    // timeSteps as the step count; nothing is cached.
                    return Integral._chebyshevIntegral(f, timeSteps, x, y);
                }
    
                public double getKOrderDerivative(int k, int z, double x, double y) throws NotDefinedException {
                    KOrderDiff kInt = (KOrderDiff) f;
                    // Both orders above 1 give 0. Only k above 1 gives f's (k-1)-th derivative at
                    // x, and only z above 1 gives the negated (z-1)-th derivative at y. Otherwise
                    // the plain integral value is returned. For example, k = 3, z = 0 returns f's
                    // second derivative at x, while k = 1, z = 1 falls through to getValueAt(x,
                    // y).
                    if ((k > 1) && (z > 1)) {
                        return 0;
                    } else if (k > 1) {
                        return kInt.getKOrderDerivative(k - 1, x);
                    } else if (z > 1) {
                        return - kInt.getKOrderDerivative(z - 1, y);
                    } else {
                        return getValueAt(x, y);
                    }
                }
            }

            /**
             * The integral of f from the fixed lower bound t0 up to x, as a one-variable function
             * that still knows its derivatives.
             */
            private static class IntegralFromDiff extends KOrderDiffImpl {

                private KOrderDiff f;
                private int timeSteps;
                private double t0;
    
                public IntegralFromDiff(KOrderDiff f, double t0, int timeSteps) {
                    this.f = f;
                    this.t0 = t0;
                    this.timeSteps = timeSteps;
                }
    
                public double getValueAt(double x) throws NotDefinedException {
                    // Every call reruns the numerical integration from t0 to x; no value is kept
                    // between calls.
                    return Integral._chebyshevIntegral(f, timeSteps, t0, x);
                }
    
                public double getKOrderDerivative(int k, double x) throws NotDefinedException {
                    // Order 0 is the integral itself. Order k of 1 or more comes from f's (k-1)-th
                    // derivative, because differentiating once with respect to the upper bound
                    // gives f back. For example, k = 1 returns f.getKOrderDerivative(0, x), and k
                    // = 2 returns f's first derivative at x.
                    if (k == 0) {
                        return getValueAt(x);
                    } else {
                        return f.getKOrderDerivative(k - 1, x);
                    }
                }
            }

            public Surface integrate(int timeSteps) throws EvaluationException {
                // Unlike FunctionImpl.integrate, this returns a KOrderDiffSurface, so derivatives
                // of the integral stay available without numerical differentiation.
                return new IntegralDiff(this, timeSteps);
            }

            public Function integrateFrom(double p0, int timeSteps) throws EvaluationException {
                // The returned IntegralFromDiff is itself a KOrderDiffImpl, so it can be
                // differentiated or integrated again in turn.
                return new IntegralFromDiff(this, p0, timeSteps);
            }

            /**
             * Subclasses implement this together with getValueAt(double x). differentiate, the
             * array form and both integral wrappers all reduce to these two methods.
             */
            public abstract double getKOrderDerivative(int k, double x) throws NotDefinedException;
        }

        /**
         * An abstract class that provides an implementation of the KOrderDiffSurface interface that
         * handles the getValueAt(double[] point) and getKOrderDerivative(int k, int[] nVars, double[] point) methods.
         * 
         */
        private abstract static class KOrderDiffSurfaceImpl extends MultidimKOrderDiffFImpl implements KOrderDiffSurface {

            /**
             * Constructs a new KOrderDiffSurfaceImpl.
             */
            public KOrderDiffSurfaceImpl() {
                // Passes 2 to MultidimKOrderDiffFImpl, which matches the two coordinates read by
                // the array-based methods.
                super(2);
            }

            public double getValueAt(double[] point) throws NotDefinedException {
                return getValueAt(point[0], point[1]);
            }

            public double getKOrderDerivative(int k, int[] nVars, double[] point) throws NotDefinedException {
                // Here k is ignored, and the per-variable orders come from nVars[0] for x and
                // nVars[1] for y. For example, nVars {1, 0} at {2.0, 3.0} asks for the first
                // x-derivative at (2.0, 3.0). Both arrays need at least two entries.
                return getKOrderDerivative(nVars[0], nVars[1], point[0], point[1]);
            }

            /**
             * A lazy view of one mixed partial derivative of f, recomputed from f on every
             * evaluation.
             */
            private static class InternalS extends SurfaceImpl {
                KOrderDiffSurface f;
                int derivativeX;
                int derivativeY;

                public InternalS(KOrderDiffSurface f, int derivativeX, int derivativeY) {
                    this.f = f;
                    this.derivativeX = derivativeX;
                    this.derivativeY = derivativeY;
                }

                /**
                 * A NotDefinedException from f surfaces only at evaluation time.
                 */
                public double getValueAt(double x, double y) throws NotDefinedException {
                    return f.getKOrderDerivative(derivativeX, derivativeY, x, y);
                }
            }

            public Surface differentiate(int derivativeX, int derivativeY) throws EvaluationException {
                // The result is a plain Surface built on SurfaceImpl and carries no derivatives of
                // its own. Ask the original instance for higher orders instead.
                return new InternalS(this, derivativeX, derivativeY);
            }

            public abstract double getValueAt(double x, double y) throws NotDefinedException;

            public abstract double getKOrderDerivative(int derivativeX, int derivativeY, double x, double y) throws NotDefinedException;
        }

        /**
         * A model of stock price behaviour that assumes that the price is distributed lognormally.
         * 
         */
        private static class LognormalPrice extends RationalSemimartingaleMarkovModel {

            /**
             * Name given to every context this model creates, including those of models rebuilt by
             * getUpdatedModel.
             */
            private String contextName;

            private double initialPrice;
        
            /**
             * Coefficient 0 of the single process. The same instance is returned by every
             * getCoef(0, 0) call.
             */
            private Mon dt;
            private Mon dW;
        
            /**
             * Constructs a LognormalPrice model, which represents the behaviour
             * of a stock.
             * @param contextName the name of the context produced by this model
             * @param initialPrice the initial value of the stock
             */
            public LognormalPrice(String contextName, double initialPrice) {
                this.initialPrice = initialPrice;
                this.contextName = contextName;
        
                // Both coefficients are built once here as monomials with coefficient 1.0 over
                // four exponent slots. They share exponent 1 in the first slot and differ only in
                // the third and fourth.
                this.dt = new MonImpl(1.0, new int[] {1, 0 ,1, 0});
                this.dW = new MonImpl(1.0, new int[] {1, 0 ,0, 1});
            }
        
            public int getNVariables() {
                // getNVariables, getNFactors and getCorrelationMatrix agree on one variable driven
                // by one factor, so the correlation matrix is the 1x1 matrix holding 1.
                return 1;
            }
        
            public int[] getNFactors() {
                int[] nFactors = {1};
                return nFactors;
            }
        
            public int getNumeraire() {
                return -1;
            }
        
            public Context getInitialContext() {
                // Builds a new GenericPriceContext on every call, so setPrice on the returned
                // context never changes the stored initialPrice.
                return new GenericPriceContext(contextName, initialPrice);
            }
        
            public double[][] getCorrelationMatrix() {
                double[][] correlationMatrix = new double[1][1];
                correlationMatrix[0][0] = 1;
                return correlationMatrix;
            }
        
            public int getTraded() {
                return 1;
            }

            public int getExternal() {
                // Equals the length of the arrays returned by getExternalVariables and
                // getExternalReferences and of the categories {4, 3}.
                return 2;
            }
        
            public double[] getExternalVariables(Context theContext) throws EvaluationException {
                // Output order is fixed: index 0 is the spot rate and index 1 the volatility,
                // matching getExternalReferences and the categories {4, 3}. The lookups below
                // still run volatility first.
                double[] nExtVar = new double[2];
                        
                VolatilityContext volatilityContext;
                SpotRateContext spotRateContext;
        
                // context type 3: volatility
                try {            
                    // The cast assumes any context found for type 3 implements VolatilityContext.
                    // A failed lookup is rethrown with setup guidance, keeping the original
                    // exception as the cause.
                    volatilityContext = (VolatilityContext) theContext.findAppliableContextOfType(3);
                } catch (ContextNotFoundException e) {
                    throw new ContextNotFoundException("This model needs a volatility context to be provided by " +
                                "an external volatility model. Be sure that you use a compound model and that you include a " +
                                "volatility model there. Also you should check that the appropiate context " +
                                "dependencies are set. In this case you should have a dependency of the type: " +
                                "addDependency(\"<name_of_the_context_produced_by_the_volatility_model>\", " +
                                "\"<name_of_the_context_produced_by_LogNormalPrice>\");", e);
                }
        
                // context type 4: spot rate
                try {
                    // The cast assumes any context found for type 4 implements SpotRateContext,
                    // such as the LongstaffSchwartz context. A failed lookup is rethrown the same
                    // way.
                    spotRateContext = (SpotRateContext) theContext.findAppliableContextOfType(4);
                } catch (ContextNotFoundException e) {
                    throw new ContextNotFoundException("This model needs a spot rate context to be provided by " +
                                "an external spot rate model. Be sure that you use a compound model and that you include a " +
                                "spot rate model there. Also you should check that the appropiate context " +
                                "dependencies are set. In this case you should have a dependency of the type: " +
                                "addDependency(\"<name_of_the_context_produced_by_the_spot_rate_model>\", " +
                                "\"<name_of_the_context_produced_by_LogNormalPrice>\");", e);
                }
        
                // getSpotRate is declared to throw EvaluationException, and any such exception
                // propagates unchanged.
                nExtVar[0] = spotRateContext.getSpotRate();
                nExtVar[1] = volatilityContext.getVolatility();
        
                return nExtVar;
            }

            public String[] getExternalReferences(Context theContext) throws ContextNotFoundException { 
                // Performs the same two lookups as getExternalVariables but returns context names
                // instead of values. The order is the same: spot rate first, then volatility.
                String[] nExtVar = new String[2];

                try {
                    nExtVar[0] = theContext.findAppliableContextOfType(4).getName();
                } catch (ContextNotFoundException e) {
                    throw new ContextNotFoundException("This model needs a spot rate context to be provided by " +
                                "an external spot rate model. Be sure that you use a compound model and that you include a " +
                                "spot rate model there. Also you should check that the appropiate context " +
                                "dependencies are set. In this case you should have a dependency of the type: " +
                                "addDependency(\"<name_of_the_context_produced_by_the_spot_rate_model>\", " +
                                "\"<name_of_the_context_produced_by_LogNormalPrice>\");", e);
                }

                try {            
                    nExtVar[1] = theContext.findAppliableContextOfType(3).getName();
                } catch (ContextNotFoundException e) {
                    throw new ContextNotFoundException("This model needs a volatility context to be provided by " +
                                "an external volatility model. Be sure that you use a compound model and that you include a " +
                                "volatility model there. Also you should check that the appropiate context " +
                                "dependencies are set. In this case you should have a dependency of the type: " +
                                "addDependency(\"<name_of_the_context_produced_by_the_volatility_model>\", " +
                                "\"<name_of_the_context_produced_by_LogNormalPrice>\");", e);
                }

                return nExtVar;
            }

            public int[] getCategoriesForExternalReferences() {
                // The category order mirrors the arrays above: spot rate (type 4) at index 0 and
                // volatility (type 3) at index 1.
                return new int[] { 4, 3 };
            }
        
            public IntervalRat getCoef(int nProcess, int nCoef) throws EvaluationException {
                if (nProcess == 0) {
                    // Only process 0 exists, with coefficient 0 being dt and coefficient 1 being
                    // dW. For example, getCoef(0, 1) returns dW, getCoef(0, 2) fails with the
                    // coefficient message, and getCoef(1, 0) fails with the process message.
                    if ((nCoef >=0) && (nCoef <= 1)) {
                        return (nCoef == 0 ? dt : dW);
                    } else {
                        throw new EvaluationException("LognormalPrice contains only 2 coefficients; nProcess = " + nProcess + "; nCoef = " + nCoef);
                    }
                } else {
                    throw new EvaluationException("LognormalPrice contains only 1 process; nProcess = " + nProcess + "; nCoef = " + nCoef);
                }
            }
        
            public StochasticDifferentialModel getUpdatedModel(Context theContext, double timeShift) throws EvaluationException {
                // The rebuilt model keeps its name and restarts from the context's price.
                // timeShift is not used, and a context without type 2 is rejected before the cast
                // can fail.
                if (theContext.hasType(2)) {
                    PriceContext priceContext = (PriceContext) theContext;
                    return new LognormalPrice(contextName, priceContext.getPrice());
                } else {
                    throw new EvaluationException("RandomWalkPrice: price context required but not found");
                }
            }
        }

        /**
         * A two-factor short interest rate model of Longstaff and Schwartz.
         * 
         */
        private static class LongstaffSchwartz extends RationalSemimartingaleMarkovModel {

            /**
             * The constructor's drift polynomials multiply (xMean - x) by a and (yMean - y) by b.
             * LongstaffSchwartzContext weights the two factors by c and d to form the spot rate.
             */
            private double xMean, yMean, a, b, c, d;
     
            /**
             * Starting values of the two factors. getUpdatedModel replaces them with the factors
             * held by a later context.
             */
            private double initialX, initialY;

            private String name;
        
            /**
             * Coefficient 0 of each process is a polynomial (a constant plus a linear term), and
             * coefficient 1 is a single monomial. All four are built once in the constructor.
             */
            private Pol dt0;
            private Mon dW0;
        
            private Pol dt1;
            private Mon dW1;

            /**
             * Context holding the two factors. Its value is derived on demand from the owning
             * model's c and d rather than stored.
             */
            private static class LongstaffSchwartzContext extends Context implements SpotRateContext {

                // the model whose parameters c and d define the spot rate
                private final LongstaffSchwartz model;
    
                LongstaffSchwartzContext(LongstaffSchwartz model, String name, double xInit, double yInit) throws InvalidParametersException {
                    // The two factors become local variables 0 and 1. The empty third array adds
                    // nothing further.
                    super (name, new double[] {xInit, yInit}, new double[] {});
                    this.model = model;
                }
    
                private LongstaffSchwartzContext(LongstaffSchwartz model, LongstaffSchwartzContext context) {
                    super(context);
                    // Used only by clone, and keeps the same model reference.
                    this.model = model;
                }
    
                public double getValue() {
                    // Spot rate = c * x + d * y, read afresh from the model's fields on each call.
                    // For example, c = 1, d = 1, x = 0.03 and y = 0.02 give 0.05.
                    return (model.c * getVariable(0) + model.d * getVariable(1));
                }
    
                public double getSpotRate() {
                    return getValue();
                }
    
                public double getX() {
                    return getVariable(0);
                }
    
                public double getY() {
                    return getVariable(1);
                }
    
                public int[] getTypes() {
                    // Type 4 is the spot rate type that LognormalPrice looks up, so this context
                    // can satisfy that lookup. It does not report type 3.
                    return new int[] {0, 1, 4};
                }
    
                public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int nType) throws EvaluationException {
                    // Types 1 and 4 depend on both factors because the value mixes x and y. Type 0
                    // depends on none, and any other type throws.
                    if (nType == 0) {
                        return new int[0];
                    } else if ((nType == 1) || (nType == 4)){
                        return new int[] {0,1};
                    } else {
                        throw new EvaluationException("This context does not support the type: " + Context.getTypeName(nType));
                    }
                }

                public Object clone() {
                    // The copy shares the same model, so a clone and its original read identical c
                    // and d.
                    return new LongstaffSchwartzContext(model, this);
                }
            }

            /**
             * Constructs a new LongstaffSchwartz model of short interest rate.
             * @param name the name of the context produced by this model
             * @param xMean SDE parameter
             * @param yMean SDE parameter
             * @param a SDE parameter
             * @param b SDE parameter
             * @param c SDE parameter
             * @param d SDE parameter
             * @param initialX initial value for the first factor
             * @param initialY initial value for the second factor
             */
            public LongstaffSchwartz(String name, double xMean, double yMean, double a, double b, double c, double d, double initialX, double initialY) throws EvaluationException {
                this.xMean = xMean;
                this.yMean = yMean;
                this.a = a;
                this.b = b;
                this.c = c;
                this.d = d;
                this.initialX = initialX;
                this.initialY = initialY;
                this.name = name;
        
                // Drift of process 0 is the polynomial -a*x + a*xMean, that is, a*(xMean - x). For
                // example, a = 2, xMean = 0.05 and x = 0.03 give 2 * 0.02 = 0.04. The 3 equals the
                // number of exponent slots in the monomials.
                ConstFImpl dt0aConst = new ConstFImpl(a * xMean, 3);
                MonImpl dt0aLin = new MonImpl(-a, new int[] {1, 0, 0});
        
                // The cast requires add to return a Pol here; otherwise a ClassCastException is
                // thrown during construction.
                dt0 = (Pol) dt0aLin.add(dt0aConst);
                // Exponent 1/2 in the first slot makes this coefficient sqrt(x). For example, x =
                // 0.04 gives 0.2.
                dW0 = new MonImpl(1.0, new Rational[] {new Rational(1, 2), new Rational(0), new Rational(0)});

                // Process 1 mirrors process 0 in the second slot: drift b*(yMean - y) and
                // coefficient sqrt(y).
                ConstFImpl dt1aConst = new ConstFImpl(b * yMean, 3);
                MonImpl dt1aLin = new MonImpl(-b, new int[] {0, 1, 0});
        
                dt1 = (Pol) dt1aLin.add(dt1aConst);
                dW1 = new MonImpl(1.0, new Rational[] {new Rational(0), new Rational(1, 2), new Rational(0)});
            }
        
            public int[] getNFactors() {
                // One factor per process. Together with the identity matrix from
                // getCorrelationMatrix, the two factors are uncorrelated.
                return new int[] {1, 1};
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
                // The model needs no outside contexts, so the three external-reference methods
                // below all return empty arrays.
                return 0;
            }
        
            public double[] getExternalVariables(Context theContext) {
                return new double[0];
            }

            public String[] getExternalReferences(Context theContext) {
                return new String[0];
            }

            public int[] getCategoriesForExternalReferences() {
                return new int[0];
            }

            public Context getInitialContext() {
                // If the context constructor throws, the stack trace is printed and null is
                // returned, so callers receive null rather than an exception.
                try {
                    return new LongstaffSchwartzContext(this, name, initialX, initialY);
                } catch (EvaluationException e) {
                    System.out.println("Warning: exception caught; stack is:");
                    e.printStackTrace();
                    return null;
                }
            }
        
            public double[][] getCorrelationMatrix() {
                double[][] corrMat = new double[2][2];
    
                // Identity matrix: a unit diagonal and zero off-diagonal terms.
                corrMat[0][0] = corrMat[1][1] = 1;
                corrMat[0][1] = corrMat[1][0] = 0;
        
                return corrMat;
            }
        
            public IntervalRat getCoef(int nProcess, int nCoef) throws EvaluationException {
                // Process 0 maps to the x coefficients and process 1 to the y coefficients;
                // coefficient 0 is the drift polynomial and 1 the square-root monomial. For
                // example, getCoef(1, 1) returns dW1. Indices outside 0..1 throw with a message
                // naming both values.
                if ((nProcess >= 0) && (nProcess <= 1)) {
                    if ((nCoef >=0) && (nCoef <= 1)) {
                        if (nProcess == 0) {
                            return (nCoef == 0 ? (Pol) dt0 : dW0);
                        } else {
                            return (nCoef == 0 ? (Pol) dt1 : dW1);
                        }
                    } else {
                        throw new EvaluationException("LongstaffSchwartz contains only 2 coefficients; nProcess = " + nProcess + "; nCoef = " + nCoef);
                    }
                } else {
                    throw new EvaluationException("LongstaffSchwartz contains only 2 processes; nProcess = " + nProcess + "; nCoef = " + nCoef);
                }
        
            }
        
            public StochasticDifferentialModel getUpdatedModel(Context theContext, double timeShift) throws EvaluationException {
                // The cast accepts only a LongstaffSchwartzContext; any other Context throws
                // ClassCastException. Parameters carry over unchanged, the current factors become
                // the new initial values, and timeShift is not used.
                LongstaffSchwartzContext lsContext = (LongstaffSchwartzContext) theContext;
                return new LongstaffSchwartz(name, xMean, yMean, a, b, c, d, lsContext.getX(), lsContext.getY());
            }
        }
    }
}
