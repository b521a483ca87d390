/*
 * Holds private numerical routines and stochastic model pieces nested inside a serializable
 * BlackScholes holder. Util supplies the incomplete gamma function, from which the error functions
 * are built, plus number formatting, an inverse error series and a Cholesky factorisation.
 * TriggerModel tracks whether a barrier, Parisian or Parasian condition has fired. It reads a
 * scalar value from another context and packs a flag and a timer into one double, and its dV
 * returns the change of that packed value over one step. USLIBORModel advances a single spot rate
 * by one step driven by one number from a RandomGenerator. The nested exception types let callers
 * tell missing contexts, undefined values and bad parameters apart while still catching
 * EvaluationException.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;

public class BlackScholes implements Serializable {


	/**
	 * Every member below is private and static, so none of it needs an outer BlackScholes
	 * instance.
	 */
	private static class BlackScholesImplementation implements Serializable {

		private static class Util {

			/**
			 * Six coefficients shared by gammln; each is divided by a shifted argument and added
			 * to the series.
			 */
			static double cof[] = {76.18009172947146,-86.50532032941678,
					24.01409824083091,-1.231739572450155,
					0.1208650973866179E-2,5.395239384953e-06};

			/**
			 * Logarithm of the gamma function.
			 */
			static double gammln(double x) {
				// Fixed scale factor applied to the series before taking the logarithm; the
				// argument x must be positive for the final Math.log to be finite.
				double stp = 2.5066282746310007;
				double x1 = x;
				double y = x1;
				double tmp = x + 5.5;
				tmp = tmp - (x1 + 0.5)*Math.log(tmp);
				double ser = 1.000000000190015;
				// Adds cof[j]/(x+j+1) for j = 0..5, so the series always has exactly six terms and
				// no convergence test is needed.
				for (int j=0; j<=5; j++) {
					y= y + 1.0d;
					ser = ser + cof[j]/y; 
				}
				return (-tmp + Math.log(stp*ser/x));
			}

			/**
			 * Series form of the regularized lower incomplete gamma P(a,x); gammp and gammq call
			 * it only when x < a+1, where the terms shrink quickly.
			 */
			static double gser(double a, double x) throws EvaluationException {
				double gln;
				double ap;
				double sum;
				double del;
				double eps = 6E-14;
				int itmax = 100;
				// ln Gamma(a) is computed before the x check, so a non-positive a reaches gammln
				// even when x is zero.
				gln = gammln(a);
				if (x <= 0) {
					if (x < 0) throw new
						EvaluationException("x less than 0 in routine gser");
					// P(a,0) is zero, so the series is skipped; a negative x is rejected just
					// above.
					return 0D;
				}
				ap = a;
				sum = 1/a;
				del = sum;
				double result = 0D; 
				boolean conv = false;
				// Each term is the previous one times x/(a+n); the loop stops once a term falls
				// below 6E-14 of the running sum, or throws after 100 terms.
				for (int n = 1; n<=itmax; n++) {
					ap = ap + 1D;
					del = del*x/ap;
					sum = sum+del;
					if (Math.abs(del) < Math.abs(sum)*eps) {
						conv = true;
						break;
					}
				}
				if (!conv) {
					throw new EvaluationException("a too large (a = " +a +"), ITMAX too small (ITMAX = " + itmax + " in routine gser");
				}
				// Scales the sum by e^-x * x^a / Gamma(a), using gln so the Gamma value never has
				// to be formed outside the logarithm.
				result = sum*Math.exp(-x + a*Math.log(x) - gln);
				return result;
			}

			/**
			 * Continued-fraction form of the upper incomplete gamma Q(a,x); gammp and gammq use it
			 * when x >= a+1, where this form converges faster than the series.
			 */
			static double gcf(double a, double x) throws EvaluationException {
				double gln;
				double eps = 6E-14;
				int itmax = 100;
				gln = gammln(a);
				// fpmin stands in for zero in c and d, so the reciprocals below never divide by an
				// exact zero; c starts at 1/fpmin for the same reason.
				double fpmin = 1E-300;
				boolean conv = false;
				double b = x + 1d - a;
				double c = 1/fpmin;
				double d = 1/b;
				double h = d;
				int i = 1;
				double result = 0D;
				// Each pass folds in coefficient -i(i-a) and raises b by 2. The product h is
				// finished when the factor del is within 6E-14 of 1; otherwise the method throws
				// after 100 passes.
				for (i = 1; i<=itmax; i++) {
					double an = -i*(i-a);
					b = b + 2;
					d = an*d + b;
					if (Math.abs(d) < fpmin) d = fpmin;
					c = b + an/c;
					if (Math.abs(c) < fpmin) c = fpmin;
					d = 1d/d;
					double del = d*c;
					h = h* del;
					if (Math.abs(del-1) < eps) {
						conv = true;
						break;
					}
				}
				if (!conv) {
					throw new EvaluationException("a too large (a = " +a +"), ITMAX too small (ITMAX = " + itmax + " in routine gcf");
				}
				result = Math.exp(-x + a*Math.log(x) - gln)*h;
				return result;
			}

			/**
			 * Picks the faster form: for a = 0.5 and x = 0.25, 0.25 < 1.5 sends it to gser; for x
			 * = 4 it returns 1 - gcf(0.5,4).
			 */
			static double gammp(double a, double x) throws EvaluationException {
				if (x< 0 || a <= 0.0d) {
					throw new EvaluationException("Invalid arguments in routine gammp; a = " + a + " x = " + x);
				}
				if (x < (a+1d)) {
					return gser(a,x);
				} else {
					return (1-gcf(a,x));
				}
			}

			static double gammq(double a, double x) throws EvaluationException {
				if (x< 0 || a <= 0.0d) {
					throw new EvaluationException("Invalid arguments in routine gammp; a = " + a + " x = " + x);
				}
				if (x < (a+1d)) {
					return (1-gser(a,x));
				} else {
					return gcf(a,x);
				}
			}


			/**
			 * erf(x) equals P(0.5, x*x) for x >= 0; odd symmetry gives the negative branch. For
			 * example erff(-2) returns -(1 - gcf(0.5,4)).
			 */
			static double erff(double x) throws EvaluationException {
				if (x<0d) return (-gammp(.5D,x*x));
				else return gammp(.5D,x*x);
			}

			/**
			 * For x < 0, erfc(x) = 1 + erf(|x|), hence 1 + P; for x >= 0 it is Q(0.5, x*x)
			 * directly, which avoids the cancellation of 1 - P.
			 */
			static double erffc(double x) throws EvaluationException {
				if (x<0d) return (1d + gammp(.5D,x*x));
				else return gammq(.5D,x*x);
			}


			/**
			 * Rounds to the given number of decimals, or, for values too small to survive that
			 * rounding, returns the power of ten at or below them.
			 */
			static String convertDouble(double value, int digits) {
				if (Double.isNaN(value)) return "NaN";
				if (Double.isInfinite(value)) {
					if (value > 0D) return "+Infinity";
					else return "-Infinity";
				}
				// With digits = 2, multiplier is 100: 3.14159 becomes rint(314.159)/100 = "3.14",
				// and the threshold below is 0.01.
				long multiplier = Math.round(Math.pow(10.0,digits));
				if (Math.abs(value) >= 1.0/multiplier) {
					return Double.toString(Math.rint(value*multiplier)/multiplier);
				} else {
					// For 0.0003 with digits = 2, i = 3 fails (0.0003 < 0.001) and i = 4 passes,
					// giving "1E-4"; values below 1E-15 fall through to "0".
					for (int i = digits+1; i<=15; i++) {
						if (Math.abs(value) >= Math.pow(10.0,-i)) {
							if (value > 0D) return "1E-"+i;
							else return "-1E-"+i;
						}
					}
				}
				return "0";
			}



			/**
			 * Inverse error function, evaluated as a truncated power series.
			 */
			static double inverseErff(double x) {
				double num[] = {1,1,7,127,4369,34807,20036983,2280356863.0,
						49020204823.0,65967241200001.0};
				double den[] = {1, 12, 480, 40320, 5806080, 182476800, 398529331200.0,
						167382319104000.0,13007997370368000.0,6.228229140932198E19};
				int c;
				double sum = 0D;
				double frac = 1D;
				double radix = x;
				// Term c is num[c]*pi^c*x^(2c+1)/den[c]: frac carries the power of pi and radix
				// gains x*x per pass. The result is therefore an odd polynomial of degree 19.
				for (c = 0; c<= 9; c++) {
					sum = sum + num[c]*frac*radix/den[c];
					frac = frac*Math.PI;
					radix = (radix*x)*x;
				}
				return (Math.sqrt(Math.PI)/2.0)*sum;
			}

			/**
			 * Cholesky decomposition; the lower triangle of the given matrix is overwritten.
			 */
			static double[][] cholesky(double[][] matrix, int n) throws
			EvaluationException {
				double[][] result = new double[n][n];
				double[] diag = new double[n];
				int i, j, k;
				double sum;
				for (i = 0; i < n; i++) {
					// Works row by row: sum starts from matrix[i][j] and subtracts products of
					// factor entries already stored below the diagonal in earlier columns.
					for (j = i; j < n; j++) {
						sum = matrix[i][j];
						for (k = i - 1; k >= 0; k--) {
							sum -= matrix[i][k] * matrix[j][k];
						}
						if (i == j) {
							// A non-positive pivot means the matrix is not positive definite, and
							// the square root below would be invalid, so it throws.
							if (sum <= 0.0) {
								throw new EvaluationException("Error in Cholesky decomposition");
							}
							diag[i] = Math.sqrt(sum);
						} else {
							matrix[j][i] = sum / diag[i];
						}
					}
				}
				// Copies the factor into a fresh lower-triangular array. For [[4,2],[2,3]]: diag0
				// = 2, entry (1,0) = 2/2 = 1, diag1 = sqrt(3-1) ≈ 1.414, giving [[2,0],[1,1.414]].
				for (i = 0; i < n; i++) {
					for (j = 0; j < n; j++) {
						if (i == j) result[i][i] = diag[i];
						else if (j < i) result[i][j] = matrix[i][j];
						else result[i][j] = 0.0;
					}
				}
				return result;
			}


		}

		/**
		 * Thrown by TriggerModel when the scalar context it reads cannot be found; it rewraps the
		 * lookup failure with a longer message.
		 */
		private static class ContextNotFoundException extends EvaluationException {

			ContextNotFoundException(String message, Throwable cause) {
				super(message, cause);
			}

			ContextNotFoundException(Throwable cause) {
				super(cause);
			}

			ContextNotFoundException(String message) {
				super(message);
			}

			ContextNotFoundException() {
				super();
			}

		}

		/**
		 * Signals that a value is not defined at the requested point; Function.getValueAt declares
		 * it.
		 */
		private static class NotDefinedException extends EvaluationException {

			NotDefinedException(String message, Throwable cause) {
				super(message, cause);
			}

			NotDefinedException(Throwable cause) {
				super(cause);
			}

			NotDefinedException(String message) {
				super(message);
			}

			NotDefinedException() {
				super();
			}

		}

		/**
		 * Raised by TriggerModel constructors for unknown type or upDown codes; unlike its
		 * siblings it has no no-argument constructor.
		 */
		private static class InvalidParametersException extends EvaluationException {

			InvalidParametersException(String message, Throwable cause) {
				super(message, cause);
			}

			InvalidParametersException(Throwable cause) {
				super(cause);
			}

			InvalidParametersException(String message) {
				super(message);
			}

		}

		/**
		 * Model of a trigger (barrier, Parisian or Parasian) driven by an external scalar context.
		 */
		private static class TriggerModel extends SemimartingaleMarkovModel implements TriggerModelI {

			/**
			 * Name given to every GenericTriggerContext this model creates.
			 */
			private String contextName;
			/**
			 * 0 selects the single barrier in barrierLevel; 1 selects the pair
			 * downBarrier/upBarrier. Only the constructors set it.
			 */
			private int multiplicity;
			private Function barrierLevel;
			private Function upBarrier;
			private Function downBarrier;
			private int type;
			private int upDown;
			/**
			 * Time the price must stay beyond the barrier before a Parisian or Parasian trigger
			 * fires; BARRIER ignores it.
			 */
			private double timeToTrigger;
			private double initialPrice;
			private double initialTime;

			public static final int BARRIER = 0;

			public static final int DOUBLE_BARRIER = 1;

			public static final int PARISIAN = 2;

			public static final int PARASIAN = 3;

			/**
			 * UP and DOWN use 4 and 5, so passing a type code (0 to 3) as upDown is rejected by
			 * the constructors.
			 */
			public static final int UP = 4;

			public static final int DOWN = 5;



			/**
			 * Single-barrier form. upDown says which side of barrierLevel counts as crossed: at or
			 * above for UP, at or below for DOWN.
			 */
			public TriggerModel(String contextName, int type, int upDown, Function barrierLevel,
					double initialPrice, double initialTime, double timeToTrigger) throws InvalidParametersException {
				this.contextName = contextName;
				this.multiplicity = 0;
				if (!(upDown == UP || upDown == DOWN)) {
					throw new InvalidParametersException("Parameter upDown must be either UP ("+ UP +") or DOWN ("+DOWN+"); the actual value is " + upDown);
				}
				this.upDown = upDown;
				if (!(upDown == UP || upDown == DOWN)) {
					throw new InvalidParametersException("Parameter upDown must be either UP ("+ UP +") or DOWN ("+DOWN+"); the actual value is " + upDown);
				}
				this.barrierLevel = barrierLevel;
				if (!(type == BARRIER || type == PARISIAN || type == PARASIAN)) {
					throw new InvalidParametersException("Parameter type must be BARRIER, PARISIAN or PARASIAN");
				}
				this.type = type;

				this.initialPrice = initialPrice;
				this.initialTime = initialTime;
				this.timeToTrigger = timeToTrigger;
			}
			
			public TriggerModel(String contextName, int type, int upDown, double barrierLevel,
					double initialPrice, double initialTime, double timeToTrigger) throws EvaluationException {
				// Wraps the constant level in a Function through ConstFImpl so the rest of the
				// model only ever calls getValueAt.
				this(contextName,type,upDown,new ConstFImpl(barrierLevel,1).toFunction(),initialPrice,initialTime,timeToTrigger);
			}

			/**
			 * Two-barrier form: the trigger condition is price at or below downBarrier, or at or
			 * above upBarrier.
			 */
			public TriggerModel(String contextName, int type, int upDown, Function downBarrier, Function upBarrier, 
					double initialPrice, double initialTime, double timeToTrigger) throws InvalidParametersException {
				this.contextName = contextName;
				this.multiplicity = 1;
				if (!(upDown == UP || upDown == DOWN)) {
					throw new InvalidParametersException("Parameter upDown must be either UP ("+ UP +") or DOWN ("+DOWN+"); the actual value is " + upDown);
				}
				this.upDown = upDown;
				this.downBarrier = downBarrier;
				this.upBarrier = upBarrier;
				if (!(type == BARRIER || type == PARISIAN || type == PARASIAN)) {
					throw new InvalidParametersException("Parameter type must be BARRIER, PARISIAN or PARASIAN");
				}
				this.type = type;

				this.initialPrice = initialPrice;
				this.initialTime = initialTime;
				this.timeToTrigger = timeToTrigger;
			}
			
			public TriggerModel(String contextName, String contextReferenceName, int type, int upDown, double upBarrier, 
					double downBarrier, double initialPrice, double initialTime, double timeToTrigger) throws EvaluationException {
				// The double arguments arrive as upBarrier then downBarrier but are passed in
				// down, up order to the Function constructor.
				this(contextName,type,upDown,new ConstFImpl(downBarrier,1).toFunction(),new ConstFImpl(upBarrier,1).toFunction(),initialPrice,initialTime,timeToTrigger);
			}

			public int getNVariables() {
				return 1;
			}

			/**
			 * No random factors: the state moves only through the external scalar value, which is
			 * why the correlation matrix below is 0 by 0.
			 */
			public int[] getNFactors() {
				return new int[]{0};
			}

			public int getNumeraire() {
				return -1;
			}

			/**
			 * Only BARRIER can start triggered, when the initial price is already on or beyond the
			 * barrier. Parisian and Parasian always start untriggered with a zero timer.
			 */
			public Context getInitialContext() throws NotDefinedException {
				boolean triggerValue = false;
				double timer = 0D;
				if (type == BARRIER) {
					if (multiplicity == 1) {
						// Strict inequalities: a price exactly on either barrier counts as already
						// triggered, matching the <= and >= tests in getDelta.
						if (downBarrier.getValueAt(initialTime) < initialPrice && initialPrice < upBarrier.getValueAt(initialTime)) {
							triggerValue = false;
						} else {
							triggerValue = true;
						}
					} else {
						double barrier = barrierLevel.getValueAt(initialTime);
						if (upDown == UP) {
							if (barrier > initialPrice) {
								triggerValue = false;
							} else {
								triggerValue = true;
							}
						} else {
							if (barrier < initialPrice) {
								triggerValue = false;
							} else {
								triggerValue = true;
							}
						}
					}
				}
				// The flag and the timer are packed into one double so the context carries a
				// single numeric state.
				double contextValue = GenericTriggerContext.packValue(triggerValue,timer);
				return new GenericTriggerContext(contextName,contextValue);
			}

			public double[][] getCorrelationMatrix() {
				double[][] result = new double[0][0];
				return result;
			}

			public int getTraded() {
				return 0;
			}

			public int getExternal() {
				return 1;
			}

			/**
			 * Returns the value of the first scalar context (category 1) found from initialState;
			 * the name of the same context comes from getExternalReferences.
			 */
			public double[] getExternalVariables(Context initialState) throws
			EvaluationException {
				double[] result = new double[1];
				ScalarContext price;
				try {
					price = (ScalarContext) initialState.findAppliableContextOfType(1);
				} catch (ContextNotFoundException ex) {
					throw new ContextNotFoundException("This model needs a scalar context to be provided by an external model. A scalar context is a generic type of context produced by many models. Its defining characteristic is that it provides a unique real value. Examples of scalar contexts are: price contexts (the scalar value is the price); volatility contexts (the scalar value is the volatility); spot rate models (the scalar value is the spot rate). There are even models which produce more than one value, but still have scalar contexts (for example forward rate models for which the scalar value is considered to be the spot rate). Be sure that you use a compound model and that you include a model with scalar context there. Also you should check that the appropiate context dependencies are set. In this case you should have a dependency of the type: addHardDependency(<usedContextName>, \"" + contextName + "\");", ex);
				}
				result[0] = price.getValue();
				return result;
			}

			public String[] getExternalReferences(Context initialState) throws
			EvaluationException {
				String[] result = new String[1];
				try {
					result[0] = initialState.findAppliableContextOfType(1).getName();
				} catch (ContextNotFoundException ex) {
					throw new ContextNotFoundException("This model needs a scalar context to be provided by an external model. A scalar context is a generic type of context produced by many models. Its defining characteristic is that it provides a unique real value. Examples of scalar contexts are: price contexts (the scalar value is the price); volatility contexts (the scalar value is the volatility); spot rate models (the scalar value is the spot rate). There are even models which produce more than one value, but still have scalar contexts (for example forward rate models for which the scalar value is considered to be the spot rate). Be sure that you use a compound model and that you include a model with scalar context there. Also you should check that the appropiate context dependencies are set. In this case you should have a dependency of the type: addHardDependency(<usedContextName>, \"" + contextName + "\");", ex);
				}
				return result;
			}

			/**
			 * Category 1 matches the findAppliableContextOfType(1) lookups used throughout this
			 * model.
			 */
			public int[] getCategoriesForExternalReferences() {
				return new int[]{1};
			}
			
			/**
			 * Change of the packed trigger value after one step of length timeStep at the given price.
			 */
			private double getDelta(double value, double time, double price, double timeStep) throws NotDefinedException {
				double result = value;
				boolean triggerValue = GenericTriggerContext.extractTriggerState(value);
				if (!triggerValue) {
					if (multiplicity == 0) {
						double barrier = barrierLevel.getValueAt(time);
						if (type == BARRIER) {
							if ((upDown==UP && price >= barrier) || (upDown==DOWN && price <= barrier)) {
								result = GenericTriggerContext.packValue(true,0D);
							}
						} else {
							double timer = GenericTriggerContext.extractAdditionalInfo(value);
							if ((upDown==UP && price >= barrier) || (upDown==DOWN && price <= barrier)) {
								// Time beyond the barrier accumulates by timeStep. With
								// timeToTrigger 0.05 and steps of 0.02, the timer goes 0.02, 0.04,
								// then 0.04+0.02 >= 0.05 fires.
								if (timer + timeStep >= timeToTrigger) {
									result = GenericTriggerContext.packValue(true,0D);
								} else {
									result = GenericTriggerContext.packValue(false,timer + timeStep);
								}
							} else {
								// Leaving the barrier zone resets the timer for PARISIAN only, so
								// PARASIAN sums time beyond the barrier across separate visits.
								if (type == PARISIAN) {
									result = GenericTriggerContext.packValue(false,0D);
								}
							}
						}
					} else {
						double downLevel = downBarrier.getValueAt(time);
						double upLevel = upBarrier.getValueAt(time);
						if (type == BARRIER) {
							if (price <= downLevel || price >= upLevel) {
								result = GenericTriggerContext.packValue(true,0D);
							}
						} else {
							double timer = GenericTriggerContext.extractAdditionalInfo(value);
							if (price <= downLevel || price >= upLevel) {
								if (timer + timeStep >= timeToTrigger) {
									result = GenericTriggerContext.packValue(true,0D);
								} else {
									result = GenericTriggerContext.packValue(false,timer + timeStep);
								}
							} else {
								if (type == PARISIAN) {
									result = GenericTriggerContext.packValue(false,0D);
								}
							}
						}
					}
				}
				return result-value;
			}

			/**
			 * Answers 1 if one probe step of 0.001 would change the packed state and 0 otherwise.
			 * state[0] is read as the packed value, state[1] as time and state[2] as price.
			 */
			public double evaluateCoef(int nProcess, int nCoef, double[] state) throws EvaluationException {
				if (nProcess != 0) throw new EvaluationException("Trigger contains only 1 process; nProcess = " + nProcess + "; nCoef = " + nCoef);
				if (nCoef != 0) throw new EvaluationException("Trigger contains only 1 coefficient; nProcess = " + nProcess + "; nCoef = " + nCoef);
				double delta = getDelta(state[0],state[1],state[2],0.001);
				if (delta == 0D) return 0D;
				else return 1D;
			}

			/**
			 * First finds the scalar context inside context, then the context with the same name
			 * in externalState, whose value is added before testing the barrier.
			 */
			public Context dV(Context context, double x, double h, RandomGenerator rm, Context externalState) throws EvaluationException {
				ScalarContext priceContext;
				try  {
					priceContext = (ScalarContext) context.findAppliableContextOfType(1);
				} catch (ContextNotFoundException ex) {
					throw new ContextNotFoundException("This model needs a scalar context to be provided by an external model. A scalar context is a generic type of context produced by many models. Its defining characteristic is that it provides a unique real value. Examples of scalar contexts are: price contexts (the scalar value is the price); volatility contexts (the scalar value is the volatility); spot rate models (the scalar value is the spot rate). There are even models which produce more than one value, but still have scalar contexts (for example forward rate models for which the scalar value is considered to be the spot rate). Be sure that you use a compound model and that you include a model with scalar context there. Also you should check that the appropiate context dependencies are set. In this case you should have a dependency of the type: addHardDependency(<usedContextName>, \"" + contextName + "\");", ex);
				}
				String priceContextName = ((Context)priceContext).getName();
				ScalarContext externalPrice;
				try {
					// Any lookup failure here, including a missing name, is reported as the
					// hard-dependency requirement.
					externalPrice = (ScalarContext) externalState.findAppliableContextNamed(priceContextName);
				} catch (Exception ex){
					throw new EvaluationException("The dependency of the trigger context on the scalar context used is hard; be sure to set it that way when you declare model dependencies; e.g.: addHardDependency(<usedContextName>, \"" +contextName+ "\");", ex);
				}
				double totalPrice = priceContext.getValue()+ externalPrice.getValue();
				double contextValue = ((TriggerContext)context).getPackedValue();
				// The returned context holds the change in the packed value for a step of length h
				// at time x, not the new state itself.
				double delta = getDelta(contextValue,x,totalPrice,h);
				return new GenericTriggerContext(contextName,delta);
			}

			public boolean checkLastValue(ContextGraph contexts, double time) throws EvaluationException {
				boolean result = false;
				contexts.findByName(contextName);
				return result;
			}
			
			/**
			 * Rebuilds the model with the current scalar value and time as the new start, keeping
			 * the barriers, type and timeToTrigger. The constructors validate the codes again.
			 */
			public StochasticDifferentialModel getUpdatedModel(Context initialState,
					double time) throws EvaluationException {
				double price = ((ScalarContext) initialState.findAppliableContextOfType(1)).getValue();
				if (multiplicity == 0) {
					return new TriggerModel(contextName, type, upDown, barrierLevel,
								price, time, timeToTrigger);
				} else {
					return new TriggerModel(contextName, type, upDown, downBarrier, upBarrier, 
						price, time, timeToTrigger);
				}
			}
		}

		/**
		 * One-factor spot-rate model; its dV returns an increment of the rate, and getUpdatedModel
		 * starts a new model from the rate that was reached.
		 */
		private static class USLIBORModel extends MarkovModel {

			private double beta;
			private double niu;
			private double a;
			private double r_bar;
			private double initialRate;
			private String name;

			public USLIBORModel(String name, double beta, double niu, double a,
					double r_bar, double initialRate) {
				this.beta = beta;
				this.niu = niu;
				this.a = a;
				this.r_bar = r_bar;
				this.initialRate = initialRate;
				this.name = name;
			}
			public int getNVariables() {
				return 1;
			}

			public int getNumeraire() {
				return -1;
			}

			public Context getInitialContext() {
				GenericSpotRateContext context =
					new GenericSpotRateContext(name,initialRate);
				return (Context) context;
			}

			public int[] getNFactors() {
				return new int[] {1};
			}

			/**
			 * A single factor, so the correlation matrix is the 1 by 1 identity.
			 */
			public double[][] getCorrelationMatrix() {
				double[][] result = new double[1][1];
				result[0][0] = 1D;
				return result;
			}

			public Context dV(Context initialState, double x, double h, RandomGenerator rm, Context externalState) 
					throws EvaluationException {
				SpotRateContext contextObject = (SpotRateContext) initialState;
				// Drift factor beta - 0.5 - ln(r/r_bar)/(2a^2); at r = r_bar the log term
				// vanishes. Math.log gives -Infinity for r = 0 and NaN for a negative r.
				double f_x = beta - 0.5d -
					1/(2*a*a) * Math.log(contextObject.getSpotRate()/r_bar);
				double m = niu*niu*(Math.pow(contextObject.getSpotRate(),
						2*beta - 1d));
				double g_x = -40 * Math.pow(contextObject.getSpotRate(), beta - 1d);
				// Diffusion scale niu * r^beta, multiplied below by sqrt(h) and one random number.
				double sigma= niu*(Math.pow(contextObject.getSpotRate(),beta));
				double[] rand = rm.getRandomNumbers(1);
				// Example with beta 1, niu 0.2, r = r_bar = 0.05, h 0.01: f_x 0.5, m 0.002, drift
				// 0.5*0.002*0.05*0.01 = 5E-7, plus 0.01*0.1*rand.
				double dS= f_x*m*contextObject.getSpotRate()*h + sigma*Math.sqrt(h)*rand[0];
				return new GenericSpotRateContext(name,dS);
			}
			
			public StochasticDifferentialModel getUpdatedModel(Context initialState,
					double time) throws EvaluationException {
				// The new model starts from the rate stored in initialState; all other parameters
				// carry over unchanged.
				SpotRateContext contextObject = (SpotRateContext) initialState;
				return new USLIBORModel(name, beta, niu, a, r_bar, contextObject.getSpotRate());
			}
		}

		/**
		 * A spot-rate context is also a scalar context, so TriggerModel's category-1 lookups can
		 * read it.
		 */
		private interface SpotRateContext extends ScalarContext {

			public double getSpotRate() throws EvaluationException;

		}

		private interface ScalarContext {

			public double getValue() throws EvaluationException;

		}

		/**
		 * Views a packed trigger state as its flag and its timer, or as the raw packed double that
		 * TriggerModel.dV reads.
		 */
		private interface TriggerContext {

			public double getAdditionalInfo();

			public boolean isTriggered();

			public double getPackedValue();

		}

		private interface TriggerModelI {

			public boolean checkLastValue(ContextGraph contexts, double time) throws EvaluationException;

		}

		private interface Function extends MultidimF {

			/**
			 * Evaluates the level at a time; TriggerModel reads barriers through this at the
			 * initial time and at each step time.
			 */
			double getValueAt(double time) throws NotDefinedException;

			Surface integrate(int n) throws EvaluationException;

			Function integrateFrom(double x0, int n) throws EvaluationException;

		}

		private static abstract class RandomGenerator implements SequentialRandomGenerator {

			public abstract double getNextNumber();
			/**
			 * Draws nNumbers values in order from getNextNumber; 0 gives an empty array, and a
			 * negative count fails when the array is created.
			 */
			public double[] getRandomNumbers(int nNumbers) {
				double[] numbers = new double[nNumbers];
				for (int i = 0; i<=nNumbers-1; i++) numbers[i] = getNextNumber();
				return numbers;
			}

		}



	}

}
