/*
 * Nested helpers for a Black-Scholes style pricing library: a piecewise forward-rate curve built
 * from maturities and rates, a forward-start at-the-money option, an integer-order gamma random
 * generator, and the interfaces for functions, polynomials, paths and contracts that tie them
 * together. ForwardRate turns one rate per maturity into one polynomial per interval (constant,
 * linear or cubic) and hands these, with the interior maturities as limit points, to its
 * IntervalRatFunctionImpl base. Setters only mark the curve inconsistent, and the getters rebuild
 * the polynomials on demand. The option reads the underlying at its start time from a Path and at
 * expiry from a ContextGraph, and pays their difference as a call or a put.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;

public class BlackScholes implements Serializable {

	private static class BlackScholesImplementation implements Serializable {


		/**
		 * Pairs a cash amount with the time moment it changes hands; getAccumulatedCashflow
		 * returns arrays of these, and both fields are public and mutable.
		 */
		private static class CashExchange {
			public double amount;
			public double moment;
			
			public CashExchange(double amount, double moment) {
				this.amount = amount;
				this.moment = moment;
			}
		}

		/**
		 * Turns f into a function of one variable t, whose value comes from
		 * Integral._chebyshevIntegral over f between t and the fixed t0;
		 * FunctionImpl.integrateFrom builds it and passes its order argument as timeSteps.
		 */
		private static class IntegralFrom extends FunctionImpl {
			// The function to be integrated;
			protected Function f;
			// The initial time moment of integration;
			protected double t0;
			// Number of steps used by the Chebyshev integration;
			private int timeSteps;

			public IntegralFrom(Function f, double t0, int timeSteps) {
				this.f = f;
				this.t0 = t0;
				this.timeSteps = timeSteps;
			}

			public double getValueAt(double t) throws NotDefinedException {
				return Integral._chebyshevIntegral(f, timeSteps, t, t0);
			}
		}

		/**
		 * Thrown when constructors and static helpers here reject their arguments, e.g. null
		 * arrays or an unknown interpolation type.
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

		/**
		 * Thrown when a function is evaluated or integrated outside its domain, e.g. by
		 * ForwardRate.getIntervalForPoint and ForwardRate.getIntegral.
		 */
		private static class NotDefinedException extends EvaluationException {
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

		private abstract static class RandomGenerator implements SequentialRandomGenerator {
			public abstract double getNextNumber();
			
			/**
			 * Draws n values in sequence from getNextNumber, so the result depends on the
			 * generator's state; n = 0 gives an empty array and a negative n makes the array
			 * creation throw NegativeArraySizeException.
			 */
			public double[] getRandomNumbers(int n) {
				double[] randomNumbers = new double[n];
				for(int i = 0;i <= n-1;i++) {
					randomNumbers[i] = getNextNumber();
				}
				return randomNumbers;
			}
		}

		/**
		 * Two-argument function type; FunctionImpl.integrate returns one of these, built by
		 * Integral.
		 */
		private interface Surface extends MultidimF {
			public double getValueAt(double x, double y) throws NotDefinedException;
		}

		private interface Rat extends IntervalRat {
			/**
			 * @return Returns the p.
			 */
			public Pol getP();

			/**
			 * @return Returns the q.
			 */
			public Pol getQ();
		
			/**
			 * Tests whether the rational function is actually a polynomial,
			 * i.e. q = 1.
			 * */
			public boolean isPol();

			/**
			 * Tests whether the rational function is constant zero, i.e. p = 0.
			 * */
			public boolean isZero();

			/**
			 * Performs the polynomial division p/q.
			 * */
			public void divide();

			/**
			 * Returns the quotient of polynomial division p/q.
			 * @exception  EvaluationException Thrown if an evaluation exception occurs.
			 * */
			public Pol getQuotient() throws EvaluationException;

			/**
			 * Returns the remainder of polynomial division p/q.
			 * @exception  EvaluationException Thrown if an evaluation exception occurs.
			 * */
			public Pol getRemainder() throws EvaluationException;
		}

		/**
		 * Because Mon extends Pol and Pol extends Rat, a monomial or constant can stand wherever a
		 * polynomial or rational function is expected, which lets ForwardRate cast the results of
		 * add, sub and mul to Pol.
		 */
		private interface Pol extends Rat {
			/**
			 * Returns number of monoms in the polynom
			 */
			public int getNMonoms();

			/**
			 * Returns the mon with index i.
			 * 
			 * @param i
			 *            The index of the mon.
			 */
			public Mon getMonom(int i);

			/**
			 * Tests whether the polynomial consists of 1 mon only.
			 */
			public boolean isMon();

			/**
			 * Returns the polynomial as a mon.
			 */
			public Mon toMonR();
		}

		/**
		 * Gives access to the simulated state over time: discrete steps map to times through
		 * getTime, and contexts can be read by continuous or discrete time.
		 * ForwardStartAtTheMoneyOption hands it to Contracts to read the underlying at its past
		 * start time.
		 */
		private interface Path {
			public int getNInitSteps();

			public ContextGraph getContextGraphAt(double time) throws EvaluationException;

			public ContextGraph getContextGraphAtDiscreteTime(int discreteTime) throws EvaluationException;

			public Context getContextAt(double time) throws EvaluationException;

			public Context getContextAtDiscreteTime(int discreteTime) throws EvaluationException;

			public double getTime(int discreteTime);

			public double getTimeInterval();

			public Path getPathViewedFromNode(String nodeName);
		}

		private interface Mon extends Pol {

			/**
			 * Returns coef of the mon.
			 */
			public FieldElement getCoef();

			public Exponent getSignature(int dimension);

			public void setCoef(FieldElement coefficient) throws EvaluationException;

			public void setSignature(int dimension, Exponent power) throws EvaluationException;

			public boolean equalSignature(Mon Y);

			public boolean equalCoef(Mon Y);
		}

		private interface GeneralContract extends Serializable {

			// Vector of cash exchanges associated with the contract;
			public CashExchange[] getAccumulatedCashflow(double startTime, double timeStep, ContextGraph graph, Path path,
					StochasticDifferentialModel model) throws EvaluationException;

			// Time moment when the contract matures;
			public double getExpiry();

			// Tests whether the underlying model needs to be updated;
			public boolean needsUpdatedModel() ;
		}

		/**
		 * One-variable function; FunctionImpl supplies integrate and integrateFrom for all
		 * implementations.
		 */
		private interface Function extends MultidimF {
			public double getValueAt(double x) throws NotDefinedException;

			public Surface integrate(int order) throws EvaluationException;

			public Function integrateFrom(double lowerLimit, int order) throws EvaluationException;
		}

		/**
		 * Contract whose payments fall on the fixed list returned by getMoments; the int passed to
		 * getPayoff indexes that list.
		 */
		private interface FixedExchangeMomentsContract extends GeneralContract {
		
			public double[] getMoments();
		
			public int getNMoments();
		
			public double getPayoff(int moment, ContextGraph graph, Path path, StochasticDifferentialModel model) throws EvaluationException;
		
			public int getFirstMoment(double startTime);
		}

		/**
		 * Forward-rate curve on [t0, last maturity], split into kMax intervals: interval 0 runs
		 * from t0 to the first maturity, and interval i from maturity i-1 to maturity i. Each
		 * interval carries one polynomial in the maturity x. The polynomials depend on f and
		 * interpolationType, so any change to either must clear consistent.
		 */
		private static class ForwardRate
		extends IntervalRatFunctionImpl {

			/**
			 * Number of maturities in use, which is also the number of intervals and polynomials.
			 */
			private int kMax;
			private double[] zcbMaturities;
			/**
			 * kMax+1 rates: entry i belongs to interval i, and the last entry repeats rate kMax-1
			 * so that code reading f[i+1] also works for the last interval.
			 */
			private double[] f;
			private int interpolationType;
			/**
			 * Per-point values from Interp.spline, used as the weights of the cubic terms when the
			 * type is SPLINE.
			 */
			private double[] f_interp;
			/**
			 * Node values for LINEAR, chosen so that each interval's straight line has mean f[i].
			 */
			private double f_linear[];

			double t0;

			// Interpolation types;
			public static final int CONSTANT = 0;
			public static final int LINEAR = 1;
			public static final int SPLINE = 2;

			/**
			 * One polynomial per interval, valid only while consistent is true.
			 */
			private Pol[] functions;
			private boolean consistent;

			/**
			 * Deep-copies the rate and maturity arrays so that editing one curve's points leaves
			 * the other alone; the polynomial objects themselves are shared by reference. Calling
			 * getFunction on other may first rebuild other's polynomials if they are stale.
			 */
			public ForwardRate(ForwardRate other) throws EvaluationException {
				super(other.getLimitPointsForFunction(), other.getFunctions());
				this.kMax = other.kMax;
				this.t0 = other.t0;
				this.interpolationType = other.interpolationType;
				if(other.zcbMaturities != null) {
					this.zcbMaturities = new double[other.zcbMaturities.length];
					System.arraycopy(other.zcbMaturities, 0, this.zcbMaturities, 0, other.zcbMaturities.length);
				}
				if(other.f != null) {
					this.f = new double[other.f.length];
					System.arraycopy(other.f, 0, this.f, 0, other.f.length);
				}
				if(other.f_interp != null) {
					this.f_interp = new double[other.f_interp.length];
					System.arraycopy(other.f_interp, 0, this.f_interp, 0, other.f_interp.length);
				}
				if(other.f_linear != null) {
					this.f_linear = new double[other.f_linear.length];
					System.arraycopy(other.f_linear, 0, this.f_linear, 0, other.f_linear.length);
				}
				this.functions = new Pol[kMax];
				for(int i = 0;i <= kMax-1;i++) {
					this.functions[i] = (Pol)other.getFunction(i);
				}
				this.consistent = other.consistent;
			}

			/**
			 * Example: rates {0.03, 0.04}, maturities {1, 2}, nMaturities 2 and t0 0 give f =
			 * {0.03, 0.04, 0.04}, limit points {1} and intervals [0, 1] and [1, 2]. rates must
			 * hold at least nMaturities entries, or the copy below throws
			 * ArrayIndexOutOfBoundsException.
			 */
			public ForwardRate(double[] rates, double[] zcbMaturities, int nMaturities, int interpolationType, double t0) throws EvaluationException {
				// Limit points and functions are not known until the checks and
				// recalculateFunctions have run; they are set at the end.
				super(null, null);
				this.kMax = nMaturities;

				// Precondition ensure: at least one point in the set;
				if(kMax < 1) {
					throw new InvalidParametersException("ForwardRate.ForwardRate(): Need at least one point for interpolation");
				}
				
				// Another precondition: rates and maturities must not be null and the
				// dimension of maturities must be at least the value kMax;
				if(rates == null) {
					throw new InvalidParametersException("Parameter forwardRates cannot be null");
				}
				if(zcbMaturities == null) {
					throw new InvalidParametersException("Parameter maturities cannot be null");
				}
				if(nMaturities > zcbMaturities.length) {
					throw new InvalidParametersException("The maturities vector contains less values than nMaturities; maturities.length = "+zcbMaturities.length+"; nMaturities = "+nMaturities);
				}
				
				// We put the value of the last rate at the end of the array f[];
				this.f = new double[this.kMax+1];
				for(int i = 0;i <= this.kMax-1;i++) {
					this.f[i] = rates[i];
				}
				this.f[this.kMax] = rates[this.kMax-1];

				// Keeps the caller's array reference rather than a copy, so later changes to that
				// array show up in this curve.
				this.zcbMaturities = zcbMaturities;
				this.t0 = t0;

				// Precondition ensure: the type of interpolation is either
				// ForwardRate.CONSTANT (0), ForwardRate.LINEAR (1) or
				// ForwardRate.SPLINE (2)
				if((interpolationType != ForwardRate.CONSTANT) && (interpolationType != ForwardRate.LINEAR) && (interpolationType != ForwardRate.SPLINE)) {
					throw new InvalidParametersException("Parameter interpolationType must be either CONSTANT (0), LINEAR (1) or SPLINE (2); the actual value is "+interpolationType);
				}
				this.interpolationType = interpolationType;

				// Limit points between the kMax intervals;
				double[] limitPoints = new double[kMax-1];
				for(int i = 0;i <= kMax-2;i++) {
					limitPoints[i] = zcbMaturities[i];
				}

				// Must run before setFunctions, because it is what fills functions.
				recalculateFunctions();
				
				this.setLimitPoints(limitPoints);
				this.setFunctions(functions);
			}
	
			
			/**
			 * Derives the rate on each interval from the log-price drop across it: rate i = -(ln
			 * P(i) - ln P(i-1)) / (T(i) - T(i-1)), with t0 and price 1 before the first maturity.
			 * Example: prices {0.97, 0.93}, maturities {1, 2}, t0 0 give about 0.0305 and 0.0421.
			 * The count comes from zcbMaturities, so zcbPrices must be at least as long.
			 */
			public static double[] zcbToRates(double[] zcbPrices, double[] zcbMaturities, double t0) throws InvalidParametersException {
				// Precondition ensure: neither prices nor maturities are null;
				if(zcbPrices == null) {
					throw new InvalidParametersException("Parameter zcbPrices cannot be null");
				}
				if(zcbMaturities == null) {
					throw new InvalidParametersException("Parameter zcbMaturities cannot be null");
				}

				int n = zcbMaturities.length;
				double[] logZCBPrices = new double[n];
				double[] rates = new double[n];
				
				for(int i = 0;i <= n-1;i++) {
					logZCBPrices[i] = Math.log(zcbPrices[i]);
					if(i == 0) {
						rates[i] = -logZCBPrices[0]/(zcbMaturities[0]-t0);
					}
					else {
						rates[i] = -(logZCBPrices[i]-logZCBPrices[i-1])/(zcbMaturities[i]-zcbMaturities[i-1]);
					}
				}
				
				return rates;
			}
			
			
			/**
			 * Inverse of zcbToRates: each price is the previous one discounted by exp(-rate *
			 * interval length). Example: rates {0.03, 0.04}, maturities {1, 2}, t0 0 give about
			 * 0.9704 and 0.9324. nMaturities = 0 gives an empty array.
			 */
			public static double[] ratesToZCB(double[] rates, double[] zcbMaturities, int nMaturities, double t0) throws InvalidParametersException {
				// Precondition ensure: neither maturities nor rates are null;
				if(rates == null) {
					throw new InvalidParametersException("Parameter forwardRates cannot be null");
				}
				if(zcbMaturities == null) {
					throw new InvalidParametersException("Parameter maturities cannot be null");
				}

				double[] zcbPrices = new double[nMaturities];
				
				// Each price is obtained from the previous one by discounting over the next interval;
				for(int j = 0;j <= nMaturities-1;j++) {
					if(j == 0) {
						zcbPrices[0] = Math.exp(-rates[0]*(zcbMaturities[0]-t0));
					}
					else {
						zcbPrices[j] = zcbPrices[j-1]*Math.exp(-rates[j]*(zcbMaturities[j]-zcbMaturities[j-1]));
					}
				}
				
				return zcbPrices;
			}
			
			
			/**
			 * Each price is P(i) = (1 - sum of earlier prices) / (1 + s(i)). Example: swap rates
			 * {0.05, 0.05} give P(0) = 1/1.05 ≈ 0.9524, then P(1) = (1 - 0.9524)/1.05 ≈ 0.0454.
			 */
			public static double[] swapsToZCB(double[] swapRates) throws InvalidParametersException {
				// Precondition ensure: swap rates are not null;
				if(swapRates == null) {
					throw new InvalidParametersException("Parameter swapRates cannot be null");
				}

				double[] zcbPrices = new double[swapRates.length];
				
				double sumPrevZCBPrices = 0.0;
				
				// Forward recursion over the swap rates;
				zcbPrices[0] = 1.0/(1.0+swapRates[0]);
				for(int i = 0;i <= swapRates.length-1;i++) {
					zcbPrices[i] = (1.0-sumPrevZCBPrices)/(1.0+swapRates[i]);
					sumPrevZCBPrices += zcbPrices[i];
				}
				
				return zcbPrices;
			}


			public double getInterpolationPoint(int i) {
				return f[i];
			}

			/**
			 * Accepts indices up to kMax because f has kMax+1 entries; clearing consistent makes
			 * the next getFunction or getFunctions rebuild the polynomials.
			 */
			public void setInterpolationPoint(int i, double value) {
				this.consistent = false;
				f[i] = value;
			}

			/**
			 * Marks the curve stale only when the type actually changes. The new value is not
			 * range-checked here, and recalculateFunctions builds no polynomials for a type other
			 * than 0, 1 or 2.
			 */
			public void setInterpolationType(int interpolationType) {
				if(this.interpolationType != interpolationType) {
					this.consistent = false;
					this.interpolationType = interpolationType;
				}
			}

			/**
			 * Returns the live array of kMax+1 points, not a copy.
			 */
			public double[] getInterpolationPoints() {
				return this.f;
			}

			public int getNInterpolationPoints() {
				return this.kMax;
			}

			public int getInterpolationType() {
				return this.interpolationType;
			}

			public double[] getMaturities() {
				return this.zcbMaturities;
			}

			public double getMaturity(int i) {
				return zcbMaturities[i];
			}

			/**
			 * The domain is [t0, last maturity], with both ends included; points inside it go to
			 * the base class for the interval lookup.
			 */
			public int getIntervalForPoint(double x) throws EvaluationException {
				// Points outside [t0, last maturity] are not in the interval of definition;
				if(x > zcbMaturities[kMax-1]) {
					throw new NotDefinedException("Function not defined for maturities greater than "+zcbMaturities[kMax-1]+"; x = "+x);
				}
				if(x < t0) {
					throw new NotDefinedException("Function not defined for maturities less than current time t0 = "+t0+"; x = "+x);
				}
				return super.getIntervalForPoint(x);
			}

			/**
			 * Works only with CONSTANT interpolation and treats the curve as a step function of f
			 * over the maturities. Reversed limits are swapped and the sign is negated, and equal
			 * limits give 0. Example with f = {0.03, 0.04, 0.04}, maturities {1, 2}, t0 0, from
			 * 0.2 to 0.7: i = 0, sum = 0.03 * 0.8 = 0.024, the loop stops at once since 0.7 < 1,
			 * and 0.03 * 0.3 is subtracted, leaving 0.015.
			 */
			public double getIntegral(double t1, double t2) throws NotDefinedException {
				int i;
				double sum = 0.0;
				double sign;

				// Integration is implemented only for CONSTANT aproximation;
				if(interpolationType != CONSTANT) {
					throw new NotDefinedException("ForwardRate.getIntegral(): integration is implemented only for CONSTANT aproximation; type = "+interpolationType);
				}

				// The order t1<t2 corresponds to a positive sign of integration;
				if(t1 < t2) {
					sign = 1.0;
				}
				// The contrary corresponds to a negative sign, so we swap the
				// two maturities;
				else {
					if(t1==t2) {
						return 0.0;
					}
					sign = -1.0;
					double x = t1;
					t1 = t2;
					t2 = x;
				}

				// If either t1 or t2 or both lie beyond the biggest maturity the
				// function cannot be integrated;
				if(t1 >= zcbMaturities[kMax-1] || t2 > zcbMaturities[kMax-1]) {
					throw new NotDefinedException("Function not defined for maturities greater than "+zcbMaturities[kMax-1]+"; T1 = "+t1+" T2 = "+t2);
				}
				// Always stops at an index of at most kMax-1, since the check above ensures t1 is
				// below the last maturity.
				for(i = 0;i <= zcbMaturities.length-1;i++) {
					if(t1 < zcbMaturities[i]) {
						break;
					}
				}
				sum += f[i]*(zcbMaturities[i]-t1);
				// Adds f[i] times the full length of each interval whose right end t2 reaches,
				// with t0 as the left end of interval 0.
				while(i <= zcbMaturities.length-1) {
					if(!(t2 >= zcbMaturities[i])) {
						break;
					}
					if(i > 0) {
						sum += f[i]*(zcbMaturities[i]-zcbMaturities[i-1]);
					}
					else {
						sum += f[i]*(zcbMaturities[i]-t0);
					}
					i++;
				}
				// Skipped when t2 is exactly the last maturity: the loop has then added every
				// interval, and i has moved past the last maturity index.
				if(t2 != zcbMaturities[kMax-1]) {
					sum -= f[i]*(zcbMaturities[i]-t2);
				}

				return sign*sum;
			}

			/**
			 * Builds a new curve that starts at t and keeps the maturities and rates from t's
			 * interval onward. Example: for maturities {1, 2, 3}, if t's interval index is 1, the
			 * result has maturities {2, 3}, rates f[1] and f[2], and t0 = t. The interpolation
			 * type is carried over.
			 */
			public ForwardRate translateRate(double t) throws EvaluationException {
				int i;
				int index;
				double[] myRates;
				double[] myMaturities;

				index = getIntervalForPoint(t);
				i = kMax-index;
				myRates = new double[i];
				myMaturities = new double[i];
				for(int j = 0;j <= i-1;j++) {
					myRates[j] = f[j+index];
					myMaturities[j] = zcbMaturities[j+index];
				}

				return new ForwardRate(myRates, myMaturities, i, interpolationType, t);
			}

			/**
			 * Times print to 3 decimals and rates to 5; the duplicated rate f[kMax] is not
			 * printed.
			 */
			public String toString() {
				String string = "[t0 = "+Util.convertDouble(t0, 3)+"; (";
				for(int i = 0;i <= kMax-2;i++) {
					string += "[t = "+Util.convertDouble(zcbMaturities[i], 3)+"; rate = "+Util.convertDouble(f[i], 5)+"], ";
				}
				string += "[t = "+Util.convertDouble(zcbMaturities[kMax-1], 3)+"; rate = "+Util.convertDouble(f[kMax-1], 5)+"]); interpolationType = "+interpolationType+"]";
				return string;
			}


			
			///////////////////////////
			// private method section
			private void recalculateFunctions() throws EvaluationException {
				functions = new Pol[kMax];
				
				double[] maturities = new double[kMax+1];
				maturities[0] = t0;
				for(int i = 1;i <= kMax;i++) {
					maturities[i] = zcbMaturities[i-1];
				}
				
				if(interpolationType == ForwardRate.SPLINE) {
					f_interp = Interp.spline(maturities, f, kMax, 0.0, 0.0);
					for(int i = 0;i <= kMax-1;i++) {
						// Constant ConstFImpl(maturities[i+1]/(maturities[i+1]-maturities[i]))
						ConstFImpl constant1 = new ConstFImpl(maturities[i+1]/(maturities[i+1]-maturities[i]), 1);
						// Linear MonImpl(-1/(maturities[i+1]-maturities[i]), x)
						// Signature: first power of x
						int[] signature = {1};
						// Linear variable multiplier u = (maturities[i+1]-x)/(maturities[i+1]-maturities[i]);
						Pol f1 = (Pol)(new MonImpl(-1.0/(maturities[i+1]-maturities[i]), signature)).add(constant1);
						// Second linear variable multiplier v = 1.0-u = (1.0-f1)
						Pol f2 = (Pol)((new ConstFImpl(1.0, 1)).sub(f1));
						// Cubic variable multiplier f3 = ((maturities[i+1]-maturities[i])^2*(1.0/6.0)*(u*u*u-u))
						Pol f3 = (Pol)((Pol)((Pol)(f1.mul(f1)).mul(f1)).sub(f1));
						f3 = (Pol)f3.mul( new ConstFImpl((maturities[i+1]-maturities[i])*(maturities[i+1]-maturities[i])/6.0, 1));
						// Cubic variable multiplier f4 = ((maturities[i+1]-maturities[i])^2*(1.0/6.0)*(v*v*u-u))
						Pol f4 = (Pol)((Pol)((Pol)(f2.mul(f2)).mul(f1)).sub(f1));
						f4 = (Pol)f4.mul( new ConstFImpl((maturities[i+1]-maturities[i])*(maturities[i+1]-maturities[i])/6.0, 1));
						
						Pol linear1 = new ConstFImpl(f[i], 1);
						Pol linear2 = new ConstFImpl(f[i+1], 1);
						Pol quadratic1 = new ConstFImpl(f_interp[i], 1);
						Pol quadratic2 = new ConstFImpl(f_interp[i], 1);
						
						// The polynomial is f[i]*u + f[i+1]*v, plus cubic terms weighted by the
						// spline values, so it equals f[i] at the left end and f[i+1] at the right
						// end.
						functions[i] = (Pol)f1.mul(linear1);
						Pol h = (Pol)f2.mul(linear2);
						functions[i] = (Pol)functions[i].add(h);
						h = (Pol)f3.mul(quadratic1);
						functions[i] = (Pol)functions[i].add(h);
						h = (Pol)f4.mul(quadratic2);
						functions[i] = (Pol)functions[i].add(h);
					}
				}
				
				if(interpolationType == ForwardRate.LINEAR) {
					// Each node value is set so that the average of two consecutive nodes equals
					// f[i]. Example: f = {0.03, 0.04} gives f_linear = {0.03, 0.05}. Interval 0
					// then stays constant at f[0].
					f_linear = new double[kMax];
					f_linear[0] = f[0];
					for(int i = 1;i <= kMax-1;i++) {
						f_linear[i] = 2*f[i]-f_linear[i-1];
					}
					functions[0] = new ConstFImpl(f_linear[0], 1);
	
					for(int i = 1;i <= kMax-1;i++) {
						// Despite its name this is the interval's right end, and t_i is its left
						// end.
						double t_i_m_1 = maturities[i+1];
						double t_i = maturities[i];
						double h_i = t_i_m_1-t_i;
						// c + d*x runs from f_linear[i-1] at the left end to f_linear[i] at the
						// right end. Example: ends 1 and 2 with nodes 0.03 and 0.05 give c = 0.01
						// and d = 0.02, so the value is 0.03 at x = 1 and 0.05 at x = 2, with mean
						// 0.04.
						double c = (t_i_m_1*f_linear[i-1]-t_i*f_linear[i])/h_i;
						double d = (f_linear[i]-f_linear[i-1])/h_i;
						ConstFImpl constant = new ConstFImpl(c, 1);
						int[] signature = {1};
						Mon monom = new MonImpl(d, signature);
						functions[i] = (Pol)monom.add(constant);
					}
				}
	
				if(interpolationType == ForwardRate.CONSTANT ) {
					for(int i = 0;i <= kMax-1;i++) {
						functions[i] = new ConstFImpl(f[i], 1);
					}
				}
	
				consistent = true;
			}


			/**
			 * Rebuilds lazily after setInterpolationPoint or setInterpolationType, then returns
			 * the internal array itself.
			 */
			public Rat[] getFunctions() throws EvaluationException {
				if(!consistent) {
					recalculateFunctions();
				}
				return functions;
			}


			public Rat getFunction(int i) throws EvaluationException {
				if(!this.consistent) {
					recalculateFunctions();
				}
				return this.functions[i];
			}
		}

		/**
		 * Option whose strike is the underlying's value at startTime, so it pays on the move from
		 * startTime to expiry. The underlying is taken either from a named context variable or
		 * from another contract priced with its own Pricer.
		 */
		private static class ForwardStartAtTheMoneyOption 
		extends FixedExchangeMomentsContractCommon 
		implements FixedExchangeMomentsContract {
	
			public static final int CALL = 0;
			public static final int PUT = 1;
			
			// Name of the underlying cash variable
			private String underlyingContextName = null;
	
			// Optionally the cash variable is given dynamically via contract
			private transient GeneralContract underlyingContract = null;
			private Pricer underlyingPricer = null;
			
			double expiry;
			
			// Initial moment for the underlying option;
			double startTime;
	
			// Notional amount of the transaction in currency units;
			double amount;
	
			// 0 = call (right to buy the underlying), 1 = put (right to sell the
			// underlying);
			int type;
	
			// Is the option American or European;
			boolean isAmerican;
	
			/**
			 * A startTime equal to expiry is allowed. The type is checked after it is assigned,
			 * but a failed check throws, so no object is produced.
			 */
			public ForwardStartAtTheMoneyOption(int type, double expiry, double startTime, double amount, boolean isAmerican) throws InvalidParametersException {
				super();
				
				// Set the contract's maturity
				this.expiry = expiry;
				
				// After-maturity contracts are not allowed;
				if(startTime > expiry) {
					throw new InvalidParametersException("A forward start option cannot have a start time greater than its maturity; startTime = "+startTime+"; maturity = "+expiry);
				}
				
				// Set the contract's inception
				this.startTime = startTime;
				
				// Set the contract's type - CALL or PUT
				this.type = type;
				if((type != ForwardStartAtTheMoneyOption.CALL) && (type != ForwardStartAtTheMoneyOption.PUT)) {
					throw new InvalidParametersException("Parameter type must be either CALL or PUT"); 
				}
				
				// Set the contract's quantity
				this.amount = amount;
				
				// Set the contrat's exercise style
				this.isAmerican = isAmerican;
			}

			
			//Variant of constructor here the underlying variable is given via its name;
			public ForwardStartAtTheMoneyOption(String underlyingContextName, int type, double expiry, double startTime, double amount, boolean isAmerican) throws InvalidParametersException {
				// The shared constructor runs all its checks first, so a null name is reported
				// only when the other arguments are valid.
				this(type, expiry, startTime, amount, isAmerican);
				if(underlyingContextName == null) {
					throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
				}
				this.underlyingContextName = underlyingContextName;
			}


			//Variant of constructor where the cash variable is assumed to be represented dynamically via arbitrary contract;
			public ForwardStartAtTheMoneyOption(GeneralContract underlyingContract, Pricer underlyingPricer, int type, double expiry, double startTime, double amount, boolean isAmerican) throws InvalidParametersException {
				this(type, expiry, startTime, amount, isAmerican);
				
				// Set the underlying contract;
				if(underlyingContract == null) {
					throw new InvalidParametersException("Parameter underlyingContract cannot be null");
				}
				this.underlyingContract = underlyingContract;
		
				if(underlyingPricer == null) {
					throw new InvalidParametersException("Parameter underlyingPricer cannot be null");
				}
				this.underlyingPricer = underlyingPricer; 
			}


			public double getExpiry() {
				return expiry;
			}

			/**
			 * The payoff has a single moment at expiry; a fresh array is returned on each call.
			 */
			public double[] getMoments() {
				double[] moments = {expiry};
				return moments;
			}

			public int getNMoments() {
				return 1;
			}

			/**
			 * Ignores k, since the single moment is expiry. The current value is read from the
			 * graph at expiry and the reference value from the path at startTime, and the same
			 * trailing argument goes to both Contracts calls. Example: amount 100, start value 50
			 * and expiry value 55 give 500 for a call and 0 for a put.
			 */
			public double getPayoff(int k, ContextGraph graph, Path path, StochasticDifferentialModel m) throws EvaluationException {
				double underlying = Contracts.getUnderlyingValue(expiry, graph, m, underlyingContextName, underlyingContract, underlyingPricer, 2);
				double initialUnderlying = Contracts.getHistoricalUnderlyingValue(startTime, path, m, underlyingContextName, underlyingContract, underlyingPricer, 2);
				
				double payoff;
				if(type == CALL) {
					payoff = amount*Math.max(underlying-initialUnderlying, 0.0);
				}
				else {
					payoff = amount*Math.max(initialUnderlying-underlying, 0.0);
				}
				
				return payoff;
			}


			/**
			 * American options allow exercise started by the buyer; otherwise the inherited
			 * default of no early exercise applies.
			 */
			public int getEarlyExercise() {
				if(isAmerican) {
					return BUYER_INITIATED;
				}
				
				return GeneralContractCommon.NO_EARLY_EXERCISE;
			}


			/**
			 * A model update is requested only when the underlying comes from a contract, not from
			 * a named context.
			 */
			public boolean needsUpdatedModel() {
				if(this.underlyingContract == null ) {
					return false;
				}
				return true;
			}
		}

		/**
		 * Fixes the dimension at 1 for MultidimFImpl; the array form reads only x[0].
		 */
		private abstract static class FunctionImpl extends MultidimFImpl implements Function {

			public FunctionImpl() {
				super(1);
			}

			public double getValueAt(double[] x) throws NotDefinedException {
				return getValueAt(x[0]);
			}

			public abstract double getValueAt(double x) throws NotDefinedException;

			public Surface integrate(int order) throws EvaluationException {
				return new Integral(this, order);
			}

			public Function integrateFrom(double lowerLimit, int order) throws EvaluationException{
				return new IntegralFrom(this, lowerLimit, order);
			}
		}

		/**
		 * Draws from a gamma distribution of integer order ia at least 1, using the given
		 * generator as its source of uniform numbers.
		 */
		private static class GammaDistributionGenerator extends RandomGenerator {
			
			// Gamma-distribution related data;
			private RandomGenerator uniformGenerator;
			private int ia;

			public GammaDistributionGenerator(RandomGenerator uniformGenerator, int ia) throws InvalidParametersException {
				this.uniformGenerator = uniformGenerator;
				// Only integer orders of at least 1 are supported;
				this.ia = ia;
				if(this.ia < 1) {
					throw new InvalidParametersException("GammaDistribution: integer order is less than 1; ia = "+this.ia);
				}
			}


			public double getNextNumber() {
				double v1, v2;

				// The case of integer parameter - low values;
				if(ia < 6) {
					double r = 1.0;

					for(int j = 1;j <= ia;j++) {
						r *= uniformGenerator.getNextNumber();
					}
					return -Math.log(r);
				}
				// Rejection method for higher orders;
				else {

					double x, c, v, w, z;

					// Repeat until a candidate is accepted;
					do {
						// Picks a point in the unit half-disk, so c = v2/v1 is the tangent of a
						// random angle. The candidate x = sqrt(2w+1)*c + w, with w = ia-1, is
						// redrawn until it is positive.
						do {
							do {
								v1 = uniformGenerator.getNextNumber();
								v2 = 2.0*uniformGenerator.getNextNumber()-1.0;
							}
							while(v1*v1+v2*v2 > 1.0);
							c = v2/v1;
							w = (double)(ia-1);
							v = Math.sqrt(2.0*w+1.0);
							x = v*c+w;
						}
						while(x <= 0.0);
						// Accepts x with probability z, computed from c and x. A rejected
						// candidate restarts the whole draw, so the number of uniform values used
						// per result varies.
						z = (1.0+c*c)*Math.exp(w*Math.log(x/w)-v*c);
					}
					while(uniformGenerator.getNextNumber() > z);
					return x;
				}
			}
		}

		/**
		 * Shared base for contracts. Its defaults, no early exercise and needsUpdatedModel
		 * returning true, hold unless a subclass overrides them, as ForwardStartAtTheMoneyOption
		 * does for both.
		 */
		private abstract static class GeneralContractCommon implements GeneralContract {

			/** Types of early exercise */
			protected static final int SELLER_INITIATED = -1;
			protected static final int NO_EARLY_EXERCISE = 0;
			protected static final int BUYER_INITIATED = 1;


			abstract public CashExchange[] getAccumulatedCashflow(double startTime, double timeStep, ContextGraph graph, Path path, StochasticDifferentialModel model) throws EvaluationException;

			public abstract double getExpiry();

			protected int getEarlyExercise() {
				return NO_EARLY_EXERCISE;
			}

			public boolean needsUpdatedModel() {
				return true;
			}
		}
	}
}
