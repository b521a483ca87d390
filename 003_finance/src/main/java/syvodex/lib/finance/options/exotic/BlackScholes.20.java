package syvodex.lib.finance.options.exotic;

import java.io.Serializable;

/**
 * Serializable wrapper whose only content is the nested implementation class; it declares no
 * fields or methods of its own.
 */
public class BlackScholes implements Serializable {

	/**
	 * Groups a small algebra of real-valued functions of several variables with a Monte Carlo
	 * result holder. The functions support ring and field operations, composition, variable
	 * remapping and one-variable integration. Every member is private or protected and static, so
	 * it is reached only from within BlackScholes.
	 */
	private static class BlackScholesImplementation implements Serializable {

		/**
		 * Base for one-variable functions: it fixes the variable count at 1 and routes the array
		 * form of getValueAt to the scalar form that subclasses implement.
		 */
		private abstract static class FunctionImpl extends MultidimFImpl implements Function {
			public FunctionImpl() {
				super(1);
			}

			/**
			 * Only s[0] is read, so extra elements are ignored and an empty array throws
			 * ArrayIndexOutOfBoundsException.
			 */
			public double getValueAt(double[] s) throws NotDefinedException {
				return getValueAt(s[0]);
			}

			public abstract double getValueAt(double s) throws NotDefinedException;

			/**
			 * Passes this function and d to Integral; the result is typed as a Surface, a
			 * two-variable function.
			 */
			public Surface integrate(int d) throws EvaluationException {
				//integration dimension
				return new Integral(this, d);
			}

			/**
			 * Works like integrate but also hands the lower limit to IntegralFrom, and the result
			 * is a one-variable Function.
			 */
			public Function integrateFrom(double LowerLimit, int d) throws EvaluationException {
				return new IntegralFrom(this, LowerLimit, d);
			}

		}

		/**
		 * Lets a MultidimKOrderDiffFImpl be used through KOrderDiffImpl by packing each scalar
		 * argument into a one-element array.
		 */
		private static class InternalFunction extends KOrderDiffImpl {
			MultidimKOrderDiffFImpl f;
			public InternalFunction(MultidimKOrderDiffFImpl f) {
				this.f = f;
			}

			public double getValueAt(double s) throws NotDefinedException {
				return f.getValueAt(new double[] {
						s
				});
			}

			public double getKOrderDerivative(int n, double s) throws NotDefinedException {
				// every derivative is taken with respect to the only variable
				int[] d = new int[n];
				for (int i = 0; i <= n - 1; i++) {
					d[i] = 0;
				}
				// d holds one variable index per differentiation, so for n = 3 the call receives d
				// = {0, 0, 0} and the point {s}; a negative n fails earlier, when the array is
				// created.
				return f.getKOrderDerivative(n, d, new double[] {
						s
				});
			}

		}

		/**
		 * Raised when a function has no value at the requested point, as in the zero checks of
		 * Division and MulInv; the constructors only forward message and cause.
		 */
		private static class NotDefinedException extends EvaluationException {
			NotDefinedException(String s) {
				super(s);
			}

			NotDefinedException() {
				super();
			}

			NotDefinedException(Throwable e) {
				super(e);
			}

			NotDefinedException(String s, Throwable e) {
				super(s, e);
			}

		}

		/**
		 * Two-variable counterpart of FunctionImpl: it fixes the count at 2 and reads s[0] and
		 * s[1], so a shorter array throws.
		 */
		private abstract static class SurfaceImpl extends MultidimFImpl implements Surface {
			public SurfaceImpl() {
				super(2);
			}

			public double getValueAt(double[] s) throws NotDefinedException {
				return getValueAt(s[0], s[1]);
			}

			public abstract double getValueAt(double s, double t) throws NotDefinedException;

		}

		private interface Surface extends MultidimF {
			double getValueAt(double s, double t) throws NotDefinedException;

		}

		/**
		 * Adds division and multiplicative inverse to RingElement; in MultidimFImpl both return
		 * new function nodes and leave this one unchanged.
		 */
		private interface FieldElement extends RingElement {
			boolean isSubfield();

			FieldElement div(FieldElement element) throws EvaluationException;

			FieldElement mul_inv() throws EvaluationException;

		}

		/**
		 * A real-valued function of getNVariables() variables, evaluated at a point given as an
		 * array; the remaining methods build new functions from it.
		 */
		private interface MultidimF extends FieldElement {
			double getValueAt(double[] x) throws NotDefinedException;

			int getNVariables();

			boolean isFunction();

			Function toFunction() throws EvaluationException;

			boolean isSurface();

			Surface toSurface();

			MultidimF comp(MultidimF[] f) throws EvaluationException;

			MultidimF compMulti(MultidimF[] f) throws EvaluationException;

			MultidimF extension(int nVar2, int[] shuffle) throws EvaluationException;

		}

		private interface Function extends MultidimF {
			double getValueAt(double s) throws NotDefinedException;

			Surface integrate(int d) throws EvaluationException;

			Function integrateFrom(double c, int d) throws EvaluationException;

		}

		/**
		 * Ring operations over functions; MultidimFImpl casts every argument to MultidimF, so
		 * other RingElement types throw ClassCastException.
		 */
		private interface RingElement {
			RingElement one() throws EvaluationException;

			RingElement add(RingElement f) throws EvaluationException;

			RingElement add_inv() throws EvaluationException;

			RingElement zero() throws EvaluationException;

			RingElement sub(RingElement f) throws EvaluationException;

			RingElement mul(RingElement f) throws EvaluationException;

		}

		/**
		 * Each operation returns a new node holding references to its operands, so nothing is
		 * computed until getValueAt is called on the result. A binary node takes the larger arity
		 * of its operands and passes the whole point to both: the sum of a 1-variable and a
		 * 3-variable function has 3 variables.
		 */
		private abstract static class MultidimFImpl implements MultidimF {
			private int nVars;
			public MultidimFImpl(int nVars) {
				this.nVars = nVars;
			}

			public int getNVariables() {
				return nVars;
			}

			/**
			 * isFunction and isSurface look only at the variable count, not the runtime type, so a
			 * Sum of two one-variable functions counts as a Function.
			 */
			public boolean isFunction() {
				return (getNVariables() == 1);
			}

			public boolean isSurface() {
				return (getNVariables() == 2);
			}

			/**
			 * Presents a MultidimFImpl as a Function by packing the scalar into a one-element
			 * array; toFunction does not compare getNVariables() with 1 before wrapping.
			 */
			private static class InternalFunction extends FunctionImpl {
				MultidimF f;
				public InternalFunction(MultidimFImpl f) {
					this.f = f;
				}

				public double getValueAt(double s) throws NotDefinedException {
					return f.getValueAt(new double[] {
							s
					});
				}

			}

			public Function toFunction() throws EvaluationException {
				return new InternalFunction((MultidimFImpl) this);
			}

			/**
			 * The two-variable wrapper used by toSurface; it packs both coordinates into an array,
			 * and no arity test is made first.
			 */
			private static class InternalSurface extends SurfaceImpl {
				MultidimF f;
				public InternalSurface(MultidimF f) {
					this.f = f;
				}

				public double getValueAt(double s, double t) throws NotDefinedException {
					return f.getValueAt(new double[] {
							s,
							t
					});
				}

			}

			public Surface toSurface() {
				return new InternalSurface((MultidimFImpl) this);
			}

			private static class Sum extends MultidimFImpl {
				MultidimF f1;
				MultidimF f2;
				public Sum(MultidimF f1, MultidimF f2) {
					super(Math.max(f1.getNVariables(), f2.getNVariables()));
					this.f1 = f1;
					this.f2 = f2;
				}

				public double getValueAt(double[] x) throws NotDefinedException {
					return f1.getValueAt(x) + f2.getValueAt(x);
				}

			}

			public RingElement add(RingElement f) throws EvaluationException {
				return new Sum((MultidimFImpl) this, (MultidimF) f);
			}

			private static class AddInv extends MultidimFImpl {
				MultidimF f;
				public AddInv(MultidimF f) {
					super(f.getNVariables());
					this.f = f;
				}

				public double getValueAt(double[] x) throws NotDefinedException {
					return -f.getValueAt(x);
				}

			}

			public RingElement add_inv() throws EvaluationException {
				return new AddInv((MultidimFImpl) this);
			}

			private static class Difference extends MultidimFImpl {
				MultidimF f1;
				MultidimF f2;
				public Difference(MultidimF f1, MultidimF f2) {
					super(Math.max(f1.getNVariables(), f2.getNVariables()));
					this.f1 = f1;
					this.f2 = f2;
				}

				public double getValueAt(double[] x) throws NotDefinedException {
					return f1.getValueAt(x) - f2.getValueAt(x);
				}

			}

			public RingElement sub(RingElement f) throws EvaluationException {
				return new Difference((MultidimFImpl) this, (MultidimF) f);
			}

			/**
			 * The constant gets this function's variable count so that it can be combined with
			 * this function point by point.
			 */
			public RingElement zero() {
				return new ConstFImpl(0, getNVariables());
			}

			private static class Product extends MultidimFImpl {
				MultidimF f1;
				MultidimF f2;
				public Product(MultidimF f1, MultidimF f2) {
					super(Math.max(f1.getNVariables(), f2.getNVariables()));
					this.f1 = f1;
					this.f2 = f2;
				}

				public double getValueAt(double[] x) throws NotDefinedException {
					return f1.getValueAt(x) * f2.getValueAt(x);
				}

			}

			public RingElement mul(RingElement f) throws EvaluationException {
				return new Product((MultidimFImpl) this, (MultidimF) f);
			}

			private static class Division extends MultidimFImpl {
				MultidimF f1;
				MultidimF f2;
				public Division(MultidimF f1, MultidimF f2) {
					super(Math.max(f1.getNVariables(), f2.getNVariables()));
					this.f1 = f1;
					this.f2 = f2;
				}

				/**
				 * A zero denominator raises NotDefinedException, not an infinite or NaN result; f2
				 * is evaluated once for the test and once for the quotient.
				 */
				public double getValueAt(double[] x) throws NotDefinedException {
					//division
					if (f2.getValueAt(x) == 0)
						throw new NotDefinedException("MultidimF.Division.getValueAt(): Division by zero");
					return f1.getValueAt(x) / f2.getValueAt(x);
				}

			}

			public boolean isSubfield() {
				return true;
			}

			public FieldElement div(FieldElement f) throws EvaluationException {
				return new Division((MultidimFImpl) this, (MultidimF) f);
			}

			private static class MulInv extends MultidimFImpl {
				MultidimF f;
				public MulInv(MultidimF f) {
					super(f.getNVariables());
					this.f = f;
				}

				/**
				 * For example, f = 4 at x gives 0.25, while f = 0 raises NotDefinedException.
				 */
				public double getValueAt(double[] x) throws NotDefinedException {
					//division
					if (f.getValueAt(x) == 0)
						throw new NotDefinedException("MultidimF.MulInv.getValueAt(): Division by zero when trying to invert function");
					return 1 / f.getValueAt(x);
				}

			}

			public FieldElement mul_inv() throws EvaluationException {
				return new MulInv((MultidimFImpl) this);
			}

			public RingElement one() {
				return new ConstFImpl(1, getNVariables());
			}

			/**
			 * Evaluates f1 at the vector of inner-function values: with f1 of 2 variables and f2 =
			 * {g, h}, the value at x is f1(g(x), h(x)), and every inner function receives the same
			 * full x.
			 */
			protected static class Composition extends MultidimFImpl {
				private MultidimF f1;
				private MultidimF[] f2;
				//number of variables of f1
				private int nVarF1;
				//number of variables of the result
				private int nVarF2;
				public Composition(MultidimF f1, MultidimF[] f2, int nVarF2) {
					super(nVarF2);
					//result is a function of the variables of the f2 functions
					this.f1 = f1;
					this.f2 = f2;
					nVarF1 = f1.getNVariables();
					this.nVarF2 = nVarF2;
				}

				public double getValueAt(double[] x) throws NotDefinedException {
					// Only the first nVarF1 inner functions are read; compMulti makes the array
					// length equal to that count.
					double[] VecF1 = new double[nVarF1];
					for (int i = 0; i <= nVarF1 - 1; i++) {
						VecF1[i] = f2[i].getValueAt(x);
					}
					return f1.getValueAt(VecF1);
				}

			}

			/**
			 * Builds this(f[0](x), ..., f[n-1](x)) with n = getNVariables(). Null entries are
			 * replaced within the caller's own array, so the caller sees that array changed after
			 * the call.
			 */
			public MultidimF compMulti(MultidimF[] f) throws EvaluationException {
				if (f.length != getNVariables()) {
					throw new EvaluationException(new StringBuffer().append("The vector of functions must have the length equal to the number of variables of this function; f.length = ").append(f.length).append("; getNVariables() = ").append(getNVariables()).toString());
				}
				for (int i = 0; i <= f.length - 1; i++) {
					if (f[i] == null) {
						//missing elements are replaced by the projection on the i-th variable
						f[i] = new Projection(i + 1, i);
					}
				}
				// The result's arity is the largest inner arity: for inner functions of 1, 3 and 2
				// variables it is 3.
				int nVarZ = -1;
				for (int i = 0; i <= f.length - 1; i++) {
					if (f[i].getNVariables() > nVarZ) nVarZ = f[i].getNVariables();
				}
				MultidimF Result = new Composition((MultidimFImpl) this, f, nVarZ);
				return Result;
			}

			/**
			 * Delegates to compMulti without change.
			 */
			public MultidimF comp(MultidimF[] f) throws EvaluationException {
				return compMulti(f);
			}

			/**
			 * Places f in a space of nVar2 variables, where f's i-th argument is taken from
			 * position shuffle[i]. For f of 2 variables, nVar2 = 4 and shuffle {3, 0}, the value
			 * at (a, b, c, d) is f(d, a).
			 */
			private static class Extension extends MultidimFImpl {
				private MultidimF f;
				private int[] shuffle;
				public Extension(MultidimF f, int[] shuffle, int nVar2) {
					super(nVar2);
					this.f = f;
					this.shuffle = shuffle;
				}

				public double getValueAt(double[] x) throws NotDefinedException {
					double[] xc = new double[f.getNVariables()];
					for (int i = 0; i <= f.getNVariables() - 1; i++) {
						xc[i] = x[shuffle[i]];
					}
					return f.getValueAt(xc);
				}

			}

			/**
			 * Index values in shuffle are not compared with nVar2 here; one outside the evaluated
			 * point raises ArrayIndexOutOfBoundsException inside getValueAt.
			 */
			public MultidimF extension(int nVar2, int[] shuffle) throws EvaluationException {
				if (shuffle.length != getNVariables())
					throw new EvaluationException(new StringBuffer().append("MultidimFImpl.extension(): shuffle has an invalid length; length = ").append(shuffle.length).append("; getNVaraibles() = ").append(getNVariables()).toString());
				return new Extension(this, shuffle, nVar2);
			}

			/**
			 * A one-variable function is wrapped by InternalFunction and handed to
			 * FunctionImpl.integrate; any other arity throws EvaluationException.
			 */
			public Surface integrate(int d) throws EvaluationException {
				if (isFunction()) return new InternalFunction(this).integrate(d);
				else
					throw new EvaluationException("MultidimF.integrate(): Cannot integrate functions with more than one dimensions");
			}

			public Function integrateFrom(double c, int d) throws EvaluationException {
				if (isFunction()) return new InternalFunction(this).integrateFrom(c, d);
				else
					throw new EvaluationException("MultidimF.integrateFrom(): Cannot integrate functions with more than one dimensions");
			}

		}

		/**
		 * Holds the mean and standard deviation of a Monte Carlo estimate. The price is the mean,
		 * and the minimum and maximum prices lie the same distance below and above it.
		 */
		private static class MonteCarloResult implements Result {
			private double average;
			private double stddev;
			MonteCarloResult(double average, double stddev) {
				this.average = average;
				this.stddev = stddev;
			}

			public double getPrice() {
				return average;
			}

			public double getStddev() {
				return stddev;
			}

			public double getAverage() {
				return average;
			}

			//cl is the confidence level
			public double getMinPrice(double cl) {
				// The half-width is stddev * sqrt(2) * Util.inverseErff(cl). If that call returns
				// 1.0 and stddev is 0.5, the half-width is about 0.707, so an average of 10 gives
				// a minimum of about 9.293.
				double p = cl;
				double k = Util.inverseErff(p);
				double d = stddev * Math.sqrt(2) * k;
				return average - d;
			}

			/**
			 * Adds the same half-width as getMinPrice, so both bounds lie symmetrically about the
			 * average.
			 */
			public double getMaxPrice(double cl) {
				double p = cl;
				double k = Util.inverseErff(p);
				double d = stddev * Math.sqrt(2) * k;
				return average + d;
			}

		}

		/**
		 * The price is the only value this view exposes.
		 */
		private interface Result {
			double getPrice();

		}

	}

}
