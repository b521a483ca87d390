/*
 * Provides the symbolic and numeric arithmetic used for pricing: rational functions kept as a
 * numerator and a denominator polynomial, piecewise rational functions of one variable split at
 * limit points, and numeric field elements backed by double or Rational values. Ring and field
 * operations always build new objects. A RatImpl combines fractions by cross-multiplying and never
 * cancels common factors, so denominators keep growing. Derivatives come from the quotient rule,
 * applied symbolically k-1 times and then numerically for the last step. The piecewise function
 * finds a point's interval with a linear scan and hands the work to the rational function stored
 * for that interval.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Serializable holder whose only member is the private nested implementation class below.
 */
public class BlackScholes implements Serializable {

	/**
	 * This class contains a few arithmetic objects that were programmed specially
	 * for synergy with the other classes in this source file.
	 */
	private static class BlackScholesImplementation implements Serializable {
		/**
		 * This is used to specify that a function value is not defined in a
		 * certain point.
		 */
		private static class NotDefinedException extends EvaluationException {
			/**
			 * Signals that a function has no value at a point. RatImpl.getValueAt throws it when
			 * the denominator is exactly zero, and RatImpl.getKOrderDerivative wraps any
			 * EvaluationException in it.
			 */
			NotDefinedException() {
			}

			NotDefinedException(String msg) {
				super(msg);
			}

			NotDefinedException(Throwable c) {
				super(c);
			}

			NotDefinedException(String msg, Throwable c) {
				super(msg, c);
			}
		} // NotDefinedException

		/**
		 * Derivatives of a one-variable function; implementations here take every differentiation
		 * step with respect to variable index 0.
		 */
		private interface KOrderDiff extends Function, MultidimKOrderDiffF {
			double getKOrderDerivative(int order, double x)
					throws NotDefinedException;

			Function differentiate(int order) throws EvaluationException;
		} // KOrderDiff

		/**
		 * Ring operations return a new element and leave the receiver and the argument unchanged
		 * in every implementation below.
		 */
		private interface RingElement {
			RingElement add(RingElement r) throws EvaluationException;

			RingElement add_inv() throws EvaluationException;

			RingElement sub(RingElement r) throws EvaluationException;

			RingElement zero() throws EvaluationException;

			RingElement mul(RingElement r) throws EvaluationException;

			RingElement one() throws EvaluationException;
		} // RingElement

		/**
		 * A rational function stored as numerator P over denominator Q.
		 */
		private interface Rat extends IntervalRat {
			Pol getP();

			Pol getQ();

			boolean isPol();

			boolean isZero();

			void divide();

			Pol getQuotient() throws EvaluationException;

			Pol getRemainder() throws EvaluationException;
		} // Rat

		/**
		 * A polynomial is treated as a rational function, so any Pol can take part in Rat
		 * arithmetic.
		 */
		private interface Pol extends Rat {
			int getNMonoms();

			Mon getMonom(int index);

			boolean isMon();

			Mon toMonR();
		} // Pol

		/**
		 * A function of getNVariables() variables; comp substitutes one function per variable.
		 */
		private interface MultidimF extends FieldElement {
			double getValueAt(double[] pt) throws NotDefinedException;

			int getNVariables();

			MultidimF comp(MultidimF[] g) throws EvaluationException;

			MultidimF compMulti(MultidimF[] g) throws EvaluationException;

			MultidimF extension(int totalNVariables, int[] nVariables)
					throws EvaluationException;

			boolean isFunction();

			Function toFunction() throws EvaluationException;

			boolean isSurface();

			Surface toSurface();
		} // MultidimF

		/**
		 * A single-variable MultidimF, adding scalar evaluation and integration.
		 */
		private interface Function extends MultidimF {
			double getValueAt(double pt) throws NotDefinedException;

			Surface integrate(int order) throws EvaluationException;

			Function integrateFrom(double from, int order)
					throws EvaluationException;
		} // Function

		/**
		 * Piecewise rational function of one variable (super(1)). With n limit points there are
		 * n+1 intervals, and functions must hold one Rat per interval. Limit points are expected
		 * in ascending order, because the interval search stops at the first point greater than
		 * the argument.
		 */
		private static class IntervalRatFunctionImpl extends
				IntervalRatImpl implements IntervalRatFunction, KOrderDiff {
			public IntervalRatFunctionImpl(double[] limitPoints, Rat[] functions) {
				super(1);
				// Both arrays are stored by reference, so later changes by the caller show
				// through.
				this.limitPoints = limitPoints;
				this.functions = functions;
			}

			protected void setLimitPoints(double[] limitPoints) {
				this.limitPoints = limitPoints;
			}

			protected void setFunctions(Rat[] functions) {
				this.functions = functions;
			}

			public int getNLimitPoints() {
				return limitPoints.length;
			}

			public double[] getLimitPointsForFunction() {
				return limitPoints;
			}

			public double getLimitPoint(int index) throws EvaluationException {
				return limitPoints[index];
			}

			public int getIntervalForPoint(double pt) throws EvaluationException {
				int i = 0;
				// Example with limitPoints {1, 3}: pt 0.5 gives 0, pt 2 gives 1, pt 3 gives 2 (3 <
				// 3 is false), and pt 5 runs off the loop with i = 2.
				for (; i <= getNLimitPoints() - 1; i++) {
					if (pt < getLimitPoint(i))
						break;
				}
				// i ends between 0 and n, so the result is always a valid interval index in 0..n.
				return i <= getNLimitPoints() ? i : 0;
			}

			public Rat getFunctionForInterval(int intervalIndex)
					throws EvaluationException {
				return getFunction(intervalIndex);
			}

			public Rat getFunctionForPoint(double pt) throws EvaluationException {
				return getFunctionForInterval(getIntervalForPoint(pt));
			}

			public double getValueAt(double pt) throws NotDefinedException {
				// Wraps the scalar in a one-element array and uses the array form of evaluation.
				return getValueAt(new double[] { pt });
			}

			public double getKOrderDerivative(int k, double pt)
					throws NotDefinedException {
				// The order array holds k zeros, meaning every step is taken with respect to the
				// only variable; k = 2 gives {0, 0}, the second derivative in x.
				int order[] = new int[k];
				for (int i = 0; i <= k - 1; i++) {
					order[i] = 0;
				}
				return getKOrderDerivative(k, order, new double[] { pt });
			}

			public Function differentiate(int order) throws EvaluationException {
				int diff[] = new int[order];
				for (int i = 0; i <= order - 1; i++) {
					diff[i] = 0;
				}
				// Symbolic derivative along variable 0, repeated order times, converted back to a
				// one-variable Function.
				return differentiate(order, diff).toFunction();
			}

			public int getNLimitPoints(int dim) {
				return getNLimitPoints();
			}

			public int getNIntervals(int dim) {
				// n limit points split the line into n+1 intervals; two points give three.
				return getNLimitPoints() + 1;
			}

			public int getTotalIntervals() {
				return getNLimitPoints() + 1;
			}

			/**
			 * Returns one sorted set, since there is a single dimension; duplicate limit points
			 * collapse into one entry. A failure is printed and rethrown unchecked, because this
			 * signature cannot throw EvaluationException.
			 */
			public SortedSet[] getLimitPoints() {
				try {
					final SortedSet[] ss = new SortedSet[1];
					ss[0] = new TreeSet();
					for (int i = 0; i <= getNLimitPoints() - 1; i++) {
						ss[0].add(new Double(getLimitPoint(i)));
					}
					return ss;
				} catch (EvaluationException e) {
					System.out
							.println("Warning in IntervalRatFunction.getLimitPoints: exception caught");
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}

			public double getLimitPoint(int dim, int index)
					throws EvaluationException {
				return getLimitPoint(index);
			}

			public Rat[] getFunctions() throws EvaluationException {
				return functions;
			}

			/**
			 * @see
			 *      RatImpl#getFunction(int)
			 */
			public Rat getFunction(int index) throws EvaluationException {
				return functions[index];
			}

			public int[] getIntervalForPoint(double[] pt)
					throws EvaluationException {
				return new int[] { getIntervalForPoint(pt[0]) };
			}

			/**
			 * @see
			 *      RatImpl#getFunctionForInterval(int[])
			 */
			public Rat getFunctionForInterval(int[] intervalIndex)
					throws EvaluationException {
				return getFunctionForInterval(intervalIndex[0]);
			}

			public Rat getFunctionForPoint(double[] pt) throws EvaluationException {
				return getFunctionForPoint(pt[0]);
			}

			// ///////////////////////////////////////////////////////

			private double limitPoints[];
			private Rat functions[];

			public boolean isRat() {
				// True only when there are no limit points, so a single piece covers the whole
				// line.
				return getTotalIntervals() == 1;
			}

			public Rat toRat() throws EvaluationException {
				// Returns the first piece; it stands for the whole function only when isRat()
				// holds.
				return getFunction(0);
			}
		} // IntervalRatFunctionImpl

		/**
		 * Rational function P/Q over polynomials. Arithmetic never reduces the fraction, so the
		 * stored form depends on how the value was built.
		 */
		private static class RatImpl extends IntervalRatImpl implements Rat {
			private Pol P, Q;
			private Pol quotient = null;
			private Pol remainder = null;

			/**
			 * Leaves P and Q null; the static helpers fill them through setP1/setQ1 right after
			 * construction.
			 */
			protected RatImpl(int dimension) {
				super(dimension);
				P = null;
				Q = null;
			}

			public RatImpl(Pol aP) {
				super(aP.getNVariables());
				P = aP;
				// The denominator comes from one(); the cast fails with ClassCastException unless
				// one() yields a Pol.
				Q = (Pol) one();
			}

			public RatImpl(Pol aP, Pol aQ) {
				super(aP.getNVariables());
				P = aP;
				Q = aQ;
			}

			public RatImpl(Rat aC) {
				super(aC.getNVariables());
				// Shares the other function's numerator and denominator objects instead of copying
				// them.
				P = aC.getP();
				Q = aC.getQ();
			}

			/**
			 * Takes two rational functions C1 and C2 as parameters and stores
			 * C1 + C2 into result. The arguments will not be modified.
			 * 
			 */
			private static void addRat(RatImpl result, Rat C1, Rat C2)
					throws EvaluationException {
				// Cross-multiplies: P1*Q2 + Q1*P2 over Q1*Q2. For example 1/x + 1/(x+1) becomes
				// ((x+1) + x)/(x*(x+1)); no common factors are cancelled.
				result.setP1((Pol) ((C1.getP().mul(C2.getQ())).add(C1.getQ().mul(C2
						.getP()))));
				result.setQ1((Pol) (C1.getQ().mul(C2.getQ())));
			}

			/**
			 * Takes two rational functions C1 and C2 as parameters and stores
			 * C1 - C2 into result. The arguments will not be modified.
			 * 
			 */
			private static void subRat(RatImpl result, Rat C1, Rat C2)
					throws EvaluationException {
				// Same shape as addRat with subtraction: P1*Q2 - Q1*P2 over Q1*Q2.
				result.setP1((Pol) ((C1.getP().mul(C2.getQ())).sub(C1.getQ().mul(C2
						.getP()))));
				result.setQ1((Pol) (C1.getQ().mul(C2.getQ())));
			}

			/**
			 * Takes two rational functions C1 and C2 as parameters and stores
			 * C1 * C2 into result. The arguments will not be modified.
			 * 
			 */
			public static void mulRat(RatImpl result, Rat C1, Rat C2)
					throws EvaluationException {
				// Numerators and denominators are multiplied separately, with no cancellation.
				result.setP1((Pol) (C1.getP().mul(C2.getP())));
				result.setQ1((Pol) (C1.getQ().mul(C2.getQ())));
			}

			/**
			 * Takes two rational functions C1 and C2 as parameters and stores
			 * C1 / C2 into result. The arguments will not be modified.
			 * 
			 */
			public static void divRat(RatImpl result, Rat C1, Rat C2)
					throws EvaluationException {
				// Multiplies by the flipped divisor, P1*Q2 over Q1*P2; a zero divisor numerator is
				// not checked here, so it only surfaces later as a zero denominator.
				result.setP1((Pol) (C1.getP().mul(C2.getQ())));
				result.setQ1((Pol) (C1.getQ().mul(C2.getP())));
			}

			protected void setP1(Pol polynomial) {
				P = polynomial;
			}

			protected void setQ1(Pol polynomial) {
				Q = polynomial;
			}

			public Pol getP() {
				return P;
			}

			public Pol getQ() {
				return Q;
			}

			public boolean isPol() {
				// Decided by equals against one(), not by evaluating Q.
				return getQ().equals(one());
			}

			public boolean isZero() {
				return getP().isZero();
			}

			public void divide() {
			}

			/**
			 * @return the quotient of the division, if it was already
			 *         calculated; throws an EvaluationException otherwise.
			 * @throws syvodex.lib.finance.options.exotic.EvaluationException
			 */
			public Pol getQuotient() throws EvaluationException {
				if (quotient == null)
					throw new EvaluationException(
							"Error: Rat.getQuotient() was called before simplify()");
				return quotient;
			}

			public Pol getRemainder() throws EvaluationException {
				if (remainder == null)
					throw new EvaluationException(
							"Error: Rat.getRemainder() was called before simplify()");
				return remainder;
			}

			public boolean equals(Object obj) {
				if (obj instanceof Rat) {
					final Rat C = (Rat) obj;
					// Compares numerator and denominator field by field, without cross-multiplying
					// the two fractions.
					return getP().equals(C.getP()) && getQ().equals(C.getQ());
				} else
					return super.equals(obj);
			}

			/**
			 * The returned String expresses the rational function as a fraction of two
			 * polynomials.
			 * 
			 * @return a <CODE>String</CODE> representation of the function
			 */
			public String toString() {
				// Produces the text "(P)/(Q)".
				String ret = "(";
				ret += P.toString();
				ret += ")/(";
				ret += Q.toString();
				ret += ")";
				return ret;
			}

			/**
			 * Returns the symbolically calculated sum of this rational function and
			 * the given element when it is a rational function. The arguments will
			 * not be modified.
			 */
			public RingElement add(RingElement r) throws EvaluationException {
				// A Rat argument is added symbolically; anything else falls back to the
				// superclass.
				if (r instanceof Rat) {
					final Rat C = (Rat) r;
					final RatImpl C1 = new RatImpl(getNVariables());
					addRat(C1, this, C);
					return C1;
				} else
					return super.add(r);
			}

			public RingElement add_inv() throws EvaluationException {
				// Negates only the numerator, so the result shares this function's denominator
				// object.
				return new RatImpl((Pol) getP().add_inv(), getQ());
			}

			public RingElement sub(RingElement r) throws EvaluationException {
				if (r instanceof Rat) {
					final Rat C = (Rat) r;
					final RatImpl C1 = new RatImpl(getNVariables());
					subRat(C1, this, C);
					return C1;
				} else
					return super.sub(r);
			}

			public RingElement mul(RingElement r) throws EvaluationException {
				if (r instanceof Rat) {
					final Rat C = (Rat) r;
					final RatImpl ret = new RatImpl(getNVariables());
					mulRat(ret, this, C);
					return ret;
				} else
					return super.mul(r);
			}

			public boolean isSubfield() {
				return true;
			}

			public FieldElement div(FieldElement r) throws EvaluationException {
				if (r instanceof Rat) {
					final Rat C = (Rat) r;
					final RatImpl ret = new RatImpl(getNVariables());
					divRat(ret, this, C);
					return ret;
				} else
					return super.div(r);
			}

			public FieldElement mul_inv() throws EvaluationException {
				// Inversion swaps P and Q, so a zero numerator would become a zero denominator;
				// that case is rejected first.
				if (getP().equals(zero())) {
					throw new EvaluationException(
							"Rat.div_inv(): P is zero so the fraction can't be inverted");
				} else
					return new RatImpl(getQ(), getP());
			}

			/**
			 * Evaluates the rational function at a specified point. The evaluation
			 * point must be specified as a double array, in the order of the
			 * variables in this rational function.
			 */
			public double getValueAt(double[] pt) throws NotDefinedException {
				final double n = getP().getValueAt(pt);
				final double den = getQ().getValueAt(pt);
				// Only an exact 0.0 is rejected. A denominator near zero returns a very large
				// quotient. For example P = 1, Q = x at x = 0 throws.
				if (den == 0.0) {
					throw new NotDefinedException(
							"Rational function not defined in this point");
				} else
					return n / den;
			}

			public MultidimF comp(MultidimF[] g) throws EvaluationException {
				// Null slots are filled in place with a Projection, which changes the caller's
				// array.
				for (int i = 0; i <= g.length - 1; i++) {
					if (null == g[i]) {
						g[i] = new Projection(i + 1, i);
					}
				}
				// Composes symbolically, as P(g)/Q(g), only when every entry is a Rat; otherwise
				// the superclass handles it.
				boolean allOk = true;
				for (int i = 0; i <= g.length - 1; i++)
					if (!(g[i] instanceof Rat)) {
						allOk = false;
						break;
					}
				if (allOk) {
					final Rat rg[] = new Rat[g.length];
					for (int i = 0; i <= g.length - 1; i++)
						rg[i] = (Rat) g[i];
					return (Rat) (((Rat) getP().comp(rg)).div((Rat) getQ().comp(rg)));
				} else
					return super.comp(g);
			}

			public MultidimF extension(int totalNVariables, int nVariables[])
					throws EvaluationException {
				// Widens both polynomials to the same larger variable set, so the fraction stays
				// consistent.
				return new RatImpl((Pol) getP().extension(totalNVariables,
						nVariables), (Pol) getQ().extension(totalNVariables,
						nVariables));
			}

			public void simplify() throws EvaluationException {
			}

			public void canonicalForm() throws EvaluationException {
				// Puts numerator and denominator into canonical form separately; the fraction is
				// still not reduced.
				P.canonicalForm();
				Q.canonicalForm();
			}

			public double getKOrderDerivative(int K, int[] alpha, double[] x)
					throws NotDefinedException {
				try {
					// K = 0 is plain evaluation, and K = 1 is the quotient rule (p'q - pq')/q^2
					// along variable alpha[0]. For example P = 1, Q = x at x = 2 gives (0*2 -
					// 1*1)/4 = -0.25. There is no zero check on q here, so a zero q gives infinity
					// or NaN rather than an exception.
					if (K == 0)
						return getValueAt(x);
					else if (K == 1) {
						final double alpha_deriv_p = getP().getKOrderDerivative(1,
								new int[] { alpha[0] }, x);
						final double alpha_deriv_q = getQ().getKOrderDerivative(1,
								new int[] { alpha[0] }, x);
						final double p = getP().getValueAt(x);
						final double q = getQ().getValueAt(x);
						return (alpha_deriv_p * q - p * alpha_deriv_q) / (q * q);
					} else { // k>1
						// For K > 1, first takes K-1 symbolic steps along alpha[0..K-2], then
						// applies the numeric quotient rule along alpha[K-1].
						final Rat Cdeiv = (Rat) differentiate(K - 1, alpha);
						final double alpha_deriv_p = Cdeiv.getP().getKOrderDerivative(1,
								new int[] { alpha[K - 1] }, x);
						final double alpha_deriv_q = Cdeiv.getQ().getKOrderDerivative(1,
								new int[] { alpha[K - 1] }, x);
						final double p = Cdeiv.getP().getValueAt(x);
						final double q = Cdeiv.getQ().getValueAt(x);
						return (alpha_deriv_p * q - p * alpha_deriv_q) / (q * q);
					}
				} catch (EvaluationException e) {
					// Failures inside the polynomial calls are reported as the function being
					// undefined at x.
					throw new NotDefinedException(e);
				}
			}

			/**
			 * Recursive symbolic quotient rule. Each level consumes alpha[0], passes the rest
			 * shifted left, and squares the denominator. For Q = x and k = 2 the denominator grows
			 * from x to x^2 and then to x^4.
			 */
			public MultidimF differentiate(int k, int[] alpha)
					throws EvaluationException {
				if (k == 0) {
					return new RatImpl(this);
				} else {
					// alphaNext is alpha without its first entry; alpha must hold at least k
					// entries.
					final int[] alphaNext = new int[k - 1];
					for (int i = 0; i <= k - 2; i++) {
						alphaNext[i] = alpha[i + 1];
					}
					final Pol alphaDerivP = (Pol) (getP()
							.differentiate(1, new int[] { alpha[0] }));
					final Pol alphaDerivQ = (Pol) (getQ()
							.differentiate(1, new int[] { alpha[0] }));
					final Pol p = new PolImpl(getP());
					final Pol q = new PolImpl(getQ());
					final Pol den = (Pol) (getQ().mul(getQ()));
					final Pol num = (Pol) (((Pol) (alphaDerivP.mul(q))).sub((Pol) (p
							.mul(alphaDerivQ))));
					return (Rat) ((new RatImpl(num, den)).differentiate(k - 1,
							alphaNext));
				}
			}

			public double getLimitPoint(int dim, int index)
					throws EvaluationException {
				// A plain rational function covers a single interval, so any limit-point query
				// fails.
				throw new EvaluationException("RatImpl.getLimitPoint(): "
						+ "this function is defined on one interval therefore it "
						+ "has no limit points; dimension = " + dim + "; index = "
						+ index);
			}

			public Rat[] getFunctions() {
				// A single piece: the function itself stands for its only interval.
				return new Rat[] { this };
			}

			public Rat getFunction(int index) {
				return this;
			}

			public int getNLimitPoints(int dim) {
				return 0;
			}

			public int getNIntervals(int dim) {
				return 1;
			}

			public int getTotalIntervals() {
				return 1;
			}

			public int[] getIntervalForPoint(double[] pt)
					throws EvaluationException {
				// A zero-filled array of length getNVariables(): every point lies in interval 0 of
				// each dimension.
				return new int[getNVariables()];
			}

			public Rat getFunctionForInterval(int[] intervalIndex)
					throws EvaluationException {
				return this;
			}

			public Rat getFunctionForPoint(double[] pt) throws EvaluationException {
				return this;
			}

			public boolean isRat() {
				return true;
			}

			public Rat toRat() {
				return this;
			}
		} // RatImpl

		private interface IntervalRatFunction extends IntervalRat, Function {
			int getNLimitPoints();

			double[] getLimitPointsForFunction();

			double getLimitPoint(int index) throws EvaluationException;

			int getIntervalForPoint(double pt) throws EvaluationException;

			Rat getFunctionForInterval(int intervalIndex)
					throws EvaluationException;

			Rat getFunctionForPoint(double pt) throws EvaluationException;
		} // IntervalRatFunction

		/**
		 * Represents an exponent: raise(base) computes base raised to this element.
		 */
		private interface Exponent extends RingElement, Comparable {
			RingElement raise(RingElement base) throws EvaluationException;
		} // Exponent

		/**
		 * This interface indicates a ring for which an inverse multiplicative can
		 * be defined and works for all the elements of the ring, except zero.
		 * 
		 */
		private interface FieldElement extends RingElement {
			FieldElement mul_inv() throws EvaluationException;

			FieldElement div(FieldElement r) throws EvaluationException;

			/**
			 * Reports whether the element belongs to a field; every implementation below returns
			 * true.
			 */
			boolean isSubfield();
		} // FieldElement

		/**
		 * This class provides a purely numeric implementation of the rational
		 * field. The implementation is represented by the arithmetic over
		 * <code>Rational</code> objects.
		 */
		private static class RationalFieldElement extends DoubleFieldElement {
			/**
			 * Exact rational arithmetic when both operands are RationalFieldElement. Mixed
			 * operations fall through to DoubleFieldElement, which reads the overridden
			 * getValue(). For example 1/2 + DoubleFieldElement(0.25) yields
			 * DoubleFieldElement(0.75).
			 */
			private Rational value;

			/**
			 * Leaves value null; only subclasses use this constructor.
			 */
			protected RationalFieldElement() {
				super();
			}

			public RationalFieldElement(int a, int b) throws EvaluationException {
				super();
				value = new Rational(a, b);
			}

			public RationalFieldElement(Rational v) {
				super();
				value = new Rational(v);
			}

			public Rational getRationalValue() {
				return value;
			}

			public String toString() {
				return "" + getRationalValue().toString();
			}

			public boolean equals(Object obj) {
				if (obj instanceof RationalFieldElement) {
					final RationalFieldElement r = (RationalFieldElement) obj;
					// Exact rational comparison. Against other types it defers to the double
					// comparison, which throws ClassCastException for anything that is not a
					// DoubleFieldElement.
					if (getRationalValue().equals(r.getRationalValue()))
						return true;
					else
						return false;
				} else
					return super.equals(obj);
			}

			public RingElement add(RingElement other) throws EvaluationException {
				if (other instanceof RationalFieldElement) {
					final RationalFieldElement r = (RationalFieldElement) other;
					return new RationalFieldElement(getRationalValue().add(
							r.getRationalValue()));
				} else
					return super.add(other);
			}

			public RingElement add_inv() throws EvaluationException {
				return new RationalFieldElement(getRationalValue().add_inv());
			}

			public RingElement sub(RingElement other) throws EvaluationException {
				if (other instanceof RationalFieldElement) {
					final RationalFieldElement r = (RationalFieldElement) other;
					return new RationalFieldElement(getRationalValue().sub(
							r.getRationalValue()));
				} else
					return super.sub(other);
			}

			public RingElement zero() {
				return new RationalFieldElement(new Rational());
			}

			public RingElement mul(RingElement other) throws EvaluationException {
				if (other instanceof RationalFieldElement) {
					final RationalFieldElement r = (RationalFieldElement) other;
					return new RationalFieldElement(getRationalValue().mul(
							r.getRationalValue()));
				} else
					return super.mul(other);
			}

			public RingElement one() {
				try {
					// Any EvaluationException here is printed and null is returned, so callers of
					// one() may receive null.
					return new RationalFieldElement(new Rational(1));
				} catch (EvaluationException e) {
					System.out
							.println("Warning: error creating a Rational object in RationalFieldElement.one(); exception stack is:");
					e.printStackTrace();
					return null;
				}
			}

			public FieldElement mul_inv() throws EvaluationException {
				return new RationalFieldElement(getRationalValue().mul_inv());
			}

			public FieldElement div(FieldElement r) throws EvaluationException {
				if (r instanceof RationalFieldElement) {
					final RationalFieldElement rele = (RationalFieldElement) r;
					return new RationalFieldElement(getRationalValue().div(
							rele.getRationalValue()));
				} else
					return super.div(r);
			}

			public boolean isSubfield() {
				return true;
			}

			/**
			 * The result is always a double, even for rational operands. For example a base of 1/4
			 * raised to 1/2 gives DoubleFieldElement(0.5).
			 */
			public RingElement raise(RingElement base) throws EvaluationException {
				if (base instanceof RationalFieldElement) {
					final RationalFieldElement b = (RationalFieldElement) base;
					return new DoubleFieldElement(Math.pow(b.getValue(),
							getValue()));
				} else if (base instanceof DoubleFieldElement)
					return super.raise(base);
				else
					throw new EvaluationException(
							"RationalRingElement.raise(): base is of unknown type and canot be raised to a non-integer power");
			}

			/**
			 * Converts the exact value to double; the inherited double field is not used for this
			 * class.
			 */
			public double getValue() {
				return value.toDouble();
			}
		} // RationalFieldElement

		/**
		 * This class provides a purely numeric implementation of the double field.
		 * The implementation is represented by the arithmetic over
		 * double-precision floating point numbers.
		 */
		private static class DoubleFieldElement implements FieldElement, Exponent {
			/**
			 * Field element on a plain double; operands of add, sub, mul and div are cast to
			 * DoubleFieldElement, so any other type throws ClassCastException.
			 */
			private double value;

			protected DoubleFieldElement() {
			}

			public DoubleFieldElement(double v) {
				value = v;
			}

			public DoubleFieldElement(Double v) {
				value = v.doubleValue();
			}

			public double getValue() {
				return value;
			}

			public String toString() {
				return "" + getValue();
			}

			/**
			 * Equality is exact double equality. For an object that is not a DoubleFieldElement it
			 * throws ClassCastException instead of returning false.
			 */
			public boolean equals(Object obj) {
				if (obj instanceof DoubleFieldElement) {
					final DoubleFieldElement r = (DoubleFieldElement) obj;
					if (getValue() == r.getValue())
						return true;
					else
						return false;
				} else
					throw new ClassCastException(
							"DoubleFieldElement.equals(): incompatible types; obj = "
									+ obj.toString());
			}

			public RingElement add(RingElement other) throws EvaluationException {
				return new DoubleFieldElement(getValue()
						+ ((DoubleFieldElement) other).getValue());
			}

			public RingElement add_inv() throws EvaluationException {
				return new DoubleFieldElement(-getValue());
			}

			public RingElement zero() {
				return new DoubleFieldElement(0.0);
			}

			public RingElement sub(RingElement other) throws EvaluationException {
				return new DoubleFieldElement(getValue()
						- ((DoubleFieldElement) other).getValue());
			}

			public RingElement mul(RingElement other) throws EvaluationException {
				return new DoubleFieldElement(getValue()
						* ((DoubleFieldElement) other).getValue());
			}

			public RingElement one() {
				return new DoubleFieldElement(1.0);
			}

			public boolean isSubfield() {
				return true;
			}

			public FieldElement mul_inv() throws EvaluationException {
				// Only an exact 0.0 is refused; tiny values invert to very large numbers.
				if (getValue() == 0.0)
					throw new EvaluationException(
							"DoubleFieldElement.mul_inv(): cannot invert zero");
				else
					return new DoubleFieldElement(1 / getValue());
			}

			public FieldElement div(FieldElement other) throws EvaluationException {
				final DoubleFieldElement other_dbl = (DoubleFieldElement) other;
				if (other_dbl.getValue() == 0.0)
					throw new EvaluationException(
							"DoubleFieldElement.div(): cannot divide by zero");
				return new DoubleFieldElement(value / other_dbl.getValue());
			}

			/**
			 * Here the receiver is the exponent and the argument is the base: Math.pow(base,
			 * this).
			 */
			public RingElement raise(RingElement base) throws EvaluationException {
				if (base instanceof DoubleFieldElement) {
					final DoubleFieldElement b = (DoubleFieldElement) base;
					return new DoubleFieldElement(Math.pow(b.getValue(),
							getValue()));
				} else
					throw new EvaluationException(
							"DoubleRingElement.raise(): base is of unknown type and canot be raised to a non-integer power");
			}

			/**
			 * Ordering uses < and >, so NaN compares as equal (0) to every value.
			 */
			public int compareTo(Object o) throws ClassCastException {
				if (o instanceof DoubleFieldElement) {
					final DoubleFieldElement dfe = (DoubleFieldElement) o;
					if (getValue() < dfe.getValue())
						return -1;
					else if (getValue() > dfe.getValue())
						return 1;
					else
						return 0;
				} else
					throw new ClassCastException(
							"DoubleFieldElement.compareTo(): incompatible types; obj = "
									+ o.toString());
			}
		} // DoubleFieldElement
	} // BlackScholesImplementation

} // BlackScholes
