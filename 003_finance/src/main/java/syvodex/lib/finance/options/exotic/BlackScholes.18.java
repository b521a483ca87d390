/*
 * Holds, inside BlackScholes, a private serializable implementation of algebraic types (ring and
 * field elements, exponents, multivariate functions, rational and monomial functions) and two
 * money-market models built on them. MoneyMarketDeterminist turns a deterministic rate into exp of
 * its integral, while MoneyMarketStochastic accumulates rate increments step by step from a spot
 * rate that it reads out of a shared Context. MonImpl stores a monomial as one coefficient plus
 * one exponent per variable; its arithmetic works on copies, so it does not change either operand.
 * Neither model changes state between steps: a caller gets a fresh model for a new time from
 * getUpdatedModel.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.SortedSet;

public class BlackScholes implements Serializable {

 /**
  * Private serializable holder for the nested types; it has no members of its own, so everything
  * below is reached only from within BlackScholes.
  */
 private static class BlackScholesImplementation implements Serializable {

   /**
    * Thrown by the getValueAt and getKOrderDerivative methods when a value can't be computed;
    * MonImpl wraps the underlying EvaluationException as its cause.
    */
   private static class NotDefinedException extends EvaluationException
     { NotDefinedException() {
                               }
       NotDefinedException(String s) { super(s);
                               }
       NotDefinedException(Throwable t) { super(t);
                               }
       NotDefinedException(String s, Throwable t) { super(s, t);
                               }
     }

   /**
    * Base for generators that produce one number per call; subclasses supply only getNextNumber.
    */
   private abstract static class RandomGenerator implements SequentialRandomGenerator {
     public abstract double getNextNumber();

     /**
      * Fills an array of length d with d successive getNextNumber calls, in order; d of 0 gives an
      * empty array and a negative d fails at the array allocation.
      */
     public double[] getRandomNumbers(int d) { double[] dd = new double[d];
                                               for (int i=0; i<=d-1; i++)
                                                 dd[i] = getNextNumber();
                                               return dd;
                                             }
   }

   /**
    * A ring element that can also be inverted and divided; isSubfield lets callers test a property
    * of the element without knowing its class.
    */
   private interface FieldElement extends RingElement {
     public FieldElement mul_inv() throws EvaluationException;
     public FieldElement div(FieldElement fe) throws EvaluationException;
     public boolean isSubfield();
   }

   /**
    * Arithmetic contract shared by coefficients, exponents and functions; every operation returns
    * a result instead of changing the receiver, and may throw EvaluationException when it isn't
    * defined for the operands.
    */
   private interface RingElement {
     public RingElement add(RingElement re) throws EvaluationException;
     public RingElement add_inv() throws EvaluationException;
     public RingElement sub(RingElement re) throws EvaluationException;

     /**
      * zero and one return the additive and multiplicative identities of the receiver's own kind,
      * which MonImpl uses to test exponents and coefficients.
      */
     public RingElement zero() throws EvaluationException;

     public RingElement mul(RingElement re) throws EvaluationException;
     public RingElement one() throws EvaluationException;
   }

   /**
    * A function of getNVariables real variables that is also a field element, so functions can be
    * added, multiplied and divided like numbers.
    */
   private interface MultidimF extends FieldElement {
     public double getValueAt(double[] x) throws NotDefinedException;

     public int getNVariables();

     /**
      * comp substitutes one function per variable into this one; compMulti is the fallback
      * MonImpl.comp uses when it can't expand a power by repeated multiplication.
      */
     public MultidimF comp(MultidimF[] mf) throws EvaluationException;
     public MultidimF compMulti(MultidimF[] mf) throws EvaluationException;

     /**
      * extension re-expresses the function in nDestVariables variables, where mapping[i] gives the
      * new index of old variable i.
      */
     public MultidimF extension(int nDestVariables, int[] mapping) throws EvaluationException;

     public boolean isFunction();
     public Function toFunction() throws EvaluationException;
     public boolean isSurface();
     public Surface toSurface();
   }

   /** Interface KOrderDiff is the interface over a Function which has
     * derivatives up to k-th order.
     * Using methods getKOrderDerivative and differentiate it is possible
     * to extract any derivative of the function.
     */
   private interface KOrderDiff extends Function, MultidimKOrderDiffF {
     public double getKOrderDerivative(int order, double var) throws NotDefinedException;
     public Function differentiate(int order) throws EvaluationException;
   }

   /**
    * A context that can report the current spot rate; the money-market models look it up through
    * findAppliableContextOfType(4) and cast the result to this type.
    */
   private interface SpotRateContext extends ScalarContext {
     public double getSpotRate() throws EvaluationException;
   }

   /**
    * A ratio P/Q of two polynomials; divide must be called before getQuotient and getRemainder can
    * report the polynomial division result.
    */
   private interface Rat extends IntervalRat {
     public Pol getP();
     public Pol getQ();

     public boolean isPol();
     public boolean isZero();

     public void divide();

     public Pol getQuotient() throws EvaluationException;
     public Pol getRemainder() throws EvaluationException;
   }

   /**
    * A piecewise rational function: getLimitPoints holds, per dimension, the sorted break points,
    * and getIntervalForPoint and getFunctionForInterval select the piece that applies at a point.
    */
   private interface IntervalRat extends MultidimKOrderDiffF, Symbolic {
     public int getNLimitPoints(int d);
     public int getNIntervals(int d);
     public int getTotalIntervals();

     public SortedSet[] getLimitPoints();
     public double getLimitPoint(int dim, int n) throws EvaluationException;

     public Rat[] getFunctions() throws EvaluationException;
     public Rat getFunction(int n) throws EvaluationException;
     public int[] getIntervalForPoint(double[] x) throws EvaluationException;
     public Rat getFunctionForInterval(int[] nIntervals) throws EvaluationException;
     public Rat getFunctionForPoint(double[] x) throws EvaluationException;

     public boolean isRat();
     public Rat toRat() throws EvaluationException;
   }

   /**
    * A polynomial with a single term: one coefficient and one exponent (signature) for each
    * variable.
    */
   private interface Mon extends Pol {
     public FieldElement getCoef();
     public Exponent getSignature(int n);

     public void setCoef(FieldElement coef) throws EvaluationException;
     public void setSignature(int n, Exponent exp) throws EvaluationException;

     public boolean equalSignature(Mon m);
     public boolean equalCoef(Mon m);
   }

   /**
    * Exponents form a ring and can be compared, and raise applies the exponent to a base; MonImpl
    * compares them with zero to detect powers that a derivative drives below zero.
    */
   private interface Exponent extends RingElement, Comparable {
     public RingElement raise(RingElement re) throws EvaluationException;
   }

   /**
    * Money market with a known rate: the account value is exp of the rate integrated from a start
    * time, and its single process is fixed when the model is built.
    */
   private static class MoneyMarketDeterminist extends DeterministModel {
     private String contextName;
     /**
      * deterministRate and timeSteps are kept only so that getUpdatedModel can rebuild the account
      * from a later start time.
      */
     private KOrderDiff deterministRate;
     private KOrderDiff moneyMarketProcess;
     private int timeSteps;

     /** exp(f(t)) of a given function f. */
     private static class Exponentiation extends KOrderDiffImpl {
       /**
        * Inner function whose exponential is returned; the same object is used for the value and
        * for every derivative.
        */
       private KOrderDiff f;

       public Exponentiation(KOrderDiff f) { this.f = f;
                                           }

       public double getValueAt(double t) throws NotDefinedException { return Math.exp(f.getValueAt(t));
                                                                     }

       /**
        * Returns exp(f(t)) times f's derivative of the same order at t, evaluating f twice.
        */
       public double getKOrderDerivative(int order, double t) throws NotDefinedException
                                        { return Math.exp(f.getValueAt(t)) * f.getKOrderDerivative(order, t);
                                        }
     }

     /**
      * Integrates deterministRate from startTime over timeSteps steps and wraps the result in
      * Exponentiation, so the stored process is exp of the integral; the cast requires
      * integrateFrom to return a KOrderDiff.
      */
     public MoneyMarketDeterminist(String contextName, KOrderDiff deterministRate, double startTime, int timeSteps)
                                        throws EvaluationException
                                        { super();
                                          this.contextName = contextName;
                                          this.timeSteps = timeSteps;
                                          this.deterministRate = deterministRate;

                                          // money market account: exp of the integrated deterministic rate
                                          KOrderDiff integral = (KOrderDiff) deterministRate.integrateFrom(startTime, timeSteps);
                                          moneyMarketProcess = new Exponentiation(integral);
                                        }

     /**
      * One variable and no traded or external inputs; getExternalVariables and
      * getExternalReferences agree by returning empty arrays.
      */
     public int getNVariables() { return 1;
                                }

     public int getNumeraire() { return 0;
                               }

     public int getTraded() { return 0;
                            }

     public int getExternal() { return 0;
                              }

     public double[] getExternalVariables(Context context) throws EvaluationException { return new double[0];
                                                                                      }

     public String[] getExternalReferences(Context context) { return new String[0];
                                                            }

     /**
      * Reports the same category code 4 that the stochastic model passes to
      * findAppliableContextOfType when it looks up the spot rate.
      */
     public int[] getCategoriesForExternalReferences() { return new int[] {4};
                                                       }

     /**
      * The account starts at 1.0 in a numeraire context named contextName.
      */
     public Context getInitialContext() { return new GenericNumeraireContext(contextName, 1.0);
                                        }

     /**
      * nProcess is ignored because the model has only one process.
      */
     public KOrderDiff getProcess(int nProcess) { return moneyMarketProcess;
                                                }

     /**
      * Builds a new model starting at time; the context argument is not read, so the rate curve
      * and step count carry over unchanged.
      */
     public StochasticDifferentialModel getUpdatedModel(Context context, double time) throws EvaluationException
                                        { return new MoneyMarketDeterminist(contextName, deterministRate, time, timeSteps);
                                        }
   }

   /**
    * Money market that grows from the spot rate supplied by another model, reached through the
    * shared Context, instead of from a fixed curve.
    */
   private static class MoneyMarketStochastic extends RationalSemimartingaleMarkovModel {
     private String contextName;
     /**
      * Monomial 1.0 times the third of three variables, the only coefficient that getCoef hands
      * out.
      */
     private Mon dt;
     /**
      * Rate remembered from the previous step; it seeds the initial context and is averaged with
      * the new spot rate in dV.
      */
     private double r0;

     public MoneyMarketStochastic(String contextName, double r0) { super();
                                                                   this.contextName = contextName;
                                                                   dt = new MonImpl(1.0, new int[] {0, 0, 1});
                                                                   this.r0 = r0;
                                                                 }

     public int getNVariables() { return 1;
                                }

     public int[] getNFactors() { return new int[] {0};
                                }

     public int getNumeraire() { return 0;
                               }

     /**
      * The initial context has 0.0 as its second argument and carries r0 forward.
      */
     public Context getInitialContext() { return new MoneyMarketContext(contextName, 0.0, r0);
                                        }

     public double[][] getCorrelationMatrix() { return new double[0][0];
                                              }

     public int getTraded() { return 0;
                            }

     public int getExternal() { return 1;
                              }

     /**
      * One external variable: the spot rate, read from the context of category 4; a context of
      * that category that isn't a SpotRateContext causes a ClassCastException.
      */
     public double[] getExternalVariables(Context context) throws EvaluationException
                                        { double[] dd = new double[1];
                                          dd[0] = ((SpotRateContext) context.findAppliableContextOfType(4)).getSpotRate();
                                          return dd;
                                        }

     /**
      * Reports the name of that same spot-rate context, so references and values line up index by
      * index.
      */
     public String[] getExternalReferences(Context context) throws EvaluationException
                                        { String[] ss = new String[1];
                                          ss[0] = context.findAppliableContextOfType(4).getName();
                                          return ss;
                                        }

     public int[] getCategoriesForExternalReferences() { return new int[] {4};
                                                       }

     /**
      * Only process 0 and coefficient 0 exist; any other index throws with both indices in the
      * message, and a valid request returns the shared dt monomial itself, not a copy.
      */
     public IntervalRat getCoef(int nProcess, int nCoef) throws EvaluationException
                                        { if (nProcess != 0)
                                            throw new EvaluationException("Money market contains only 1 process; nProcess = " + nProcess + "; nCoef = " + nCoef);
                                          if (nCoef != 0)
                                            throw new EvaluationException("Money market contains only 1 coefficient; nProcess = " + nProcess + "; nCoef = " + nCoef);
                                          return dt;
                                        }

     /**
      * Computes one time step; generator and fullContext are not used, because the account follows
      * the spot rate without any noise of its own.
      */
     public Context dV(Context context, double t, double dT, RandomGenerator generator, Context fullContext)
                                        throws EvaluationException
                                        { MoneyMarketContext mmContext = (MoneyMarketContext) context;

                                          // On the first step no earlier spot rate exists to
                                          // average with, so the step uses 0.0 and keeps the
                                          // stored r.
                                          if (mmContext.isFirstStep())
                                            return new MoneyMarketContext(contextName, 0.0, mmContext.getR());

                                          // The spot rate comes from the context passed in, which
                                          // must reach a category-4 SpotRateContext.
                                          double spotRate = ((SpotRateContext) context.findAppliableContextOfType(4)).getSpotRate();
                                          // Example: r = 0.04, spot = 0.06 and dT = 0.5 give 0.5 *
                                          // 0.10 * 0.5 = 0.025 as the second constructor argument;
                                          // the returned context still carries r, not the new spot
                                          // rate.
                                          double r = mmContext.getR();

                                          // trapezoidal step between the previous and the current spot rate
                                          return new MoneyMarketContext(contextName, 0.5 * (r + spotRate) * dT, r);
                                        }

     /**
      * The next model is seeded with the current spot rate as r0, so the following step averages
      * from today's rate.
      */
     public StochasticDifferentialModel getUpdatedModel(Context context, double time) throws EvaluationException
                                        { SpotRateContext spotContext = (SpotRateContext) context.findAppliableContextOfType(4);
                                          return new MoneyMarketStochastic(contextName, spotContext.getSpotRate());
                                        }
   }

   /**
    * Monomial stored as a coefficient and an exponent array; all operations allocate a fresh
    * MonImpl, so callers may keep the original.
    */
   private static class MonImpl extends PolImpl implements Mon {
     /**
      * Read as a DoubleFieldElement by isZero, getValueAt and getKOrderDerivative, so those
      * methods need that concrete coefficient type.
      */
     private FieldElement coef;

     /**
      * Exponent of each variable, indexed by variable number; its length equals getNVariables.
      */
     private Exponent[] sigR;

     /**
      * Leaves the coefficient and every exponent null; callers such as extension must fill them
      * all before the monomial is used.
      */
     protected MonImpl(int nVariables) { super(nVariables);
                                         sigR = new Exponent[nVariables];
                                       }

     /**
      * Integer exponents; for example MonImpl(2.0, new int[] {1, 0, 3}) stands for 2 * x0 * x2^3
      * in three variables.
      */
     public MonImpl(double coef, int[] signature) { super(signature.length);
                                                    this.coef = new DoubleFieldElement(coef);
                                                    sigR = new Exponent[signature.length];
                                                    for (int i=0; i<=signature.length-1; i++)
                                                      sigR[i] = new IntegerRingElement(signature[i]);
                                                  }

     /**
      * Same as above but with rational exponents, each wrapped in a RationalFieldElement.
      */
     public MonImpl(double coef, Rational[] signature) { super(signature.length);
                                                       this.coef = new DoubleFieldElement(coef);
                                                       sigR = new Exponent[signature.length];
                                                       for (int i=0; i<=signature.length-1; i++)
                                                         sigR[i] = new RationalFieldElement(signature[i]);
                                                     }

     /**
      * Uses the given array and coefficient directly, so later changes to that array show up in
      * this monomial.
      */
     public MonImpl(FieldElement coef, Exponent[] signature) { super(signature.length);
                                                       this.coef = coef;
                                                       this.sigR = signature;
                                                     }

     /**
      * Copies into a new array, so setSignature on the copy leaves m unchanged; the coefficient
      * and the exponent objects themselves are shared.
      */
     public MonImpl(Mon m) { super(m.getNVariables());
                                                 coef = m.getCoef();
                                                 sigR = new Exponent[m.getNVariables()];

                                                 for (int i=0; i<=m.getNVariables()-1; i++)
                                                   sigR[i] = m.getSignature(i);
                                               }

     public boolean isMon() { return true;
                            }

     public Exponent getSignature(int n) { return sigR[n];
                            }

     public FieldElement getCoef() { return coef;
                                   }

     public void setSignature(int n, Exponent e) throws EvaluationException { sigR[n] = e;
                                                                              }

     public void setCoef(FieldElement f) throws EvaluationException { coef = f;
                                                                    }

     /**
      * Coefficients are compared with their own equals, not numerically with a tolerance.
      */
     public boolean equalCoef(Mon m) { return getCoef().equals(m.getCoef());
                           }

     /**
      * Monomials with different variable counts are never equal in signature; otherwise every
      * exponent must match.
      */
     public boolean equalSignature(Mon m) { if (getNVariables() != m.getNVariables())
                                              return false;
                                          else { for (int i=0; i<=getNVariables()-1; i++)
                                                   if (!getSignature(i).equals(m.getSignature(i)))
                                                     return false;
                                                 return true;
                                               }
                           }

     /**
      * Prints the coefficient and then, for each variable whose exponent differs from its zero,
      * the letter x, the index and the exponent in ^( ); a failure on one variable adds a marker
      * and the loop goes on.
      */
     public String toString() { String str = "" + getCoef();

                                for (int i=0; i<=getNVariables()-1; i++)
                                  try {
                                    if (!getSignature(i).equals(getSignature(i).zero()))
                                      str = str + "x" + i + "^(" + getSignature(i) + ")";
                                  }
                                  catch (Exception e) { str = str + "<Exception>";
                                                      }

                                return str;
                              }

     public boolean equals(Object o) { try {
                                         if (o instanceof Mon) { Mon m = (Mon) o;

                                                                 // Coefficients must match; if they do and are zero,
                                                                 // the signatures don't matter, so two zero monomials
                                                                 // in different variables compare equal.
                                                                 return equalCoef(m) && (equalSignature(m) || getCoef().equals(getCoef().zero()));
                                                               }
                                         else return super.equals(o);
                                       }
                                       catch (EvaluationException e) { System.out.println("Warning: exception caught:");
                                                                       e.printStackTrace();

                                                                       throw new ClassCastException();
                                                                     }
                                     }

     /**
      * Sum of two monomials: a zero side gives a copy of the other, equal signatures add
      * coefficients, and anything else becomes a two-term PolImpl; non-monomials go to
      * PolImpl.add.
      */
     public RingElement add(RingElement re) throws EvaluationException {
       if (re instanceof Mon) {
         Mon m = (Mon) re;

         if (isZero())
           return new MonImpl(m);
         else if (m.isZero())
           return new MonImpl(this);
         else if (equalSignature(m)) {
           // The copy is changed rather than this, keeping add free of side effects on both
           // operands.
           MonImpl mm = new MonImpl(this);

           mm.setCoef((FieldElement) mm.getCoef().add(m.getCoef()));

           return mm;
         }
         else { PolImpl p = new PolImpl(this);

           // With unequal signatures the terms can't merge, so m is added as a separate term of a
           // polynomial started from this.
           p.addMonom(m);

           return p;
         }
       }
       else return super.add(re);
     }

     /**
      * Negates only the coefficient, on a copy.
      */
     public RingElement add_inv() throws EvaluationException {
       Mon mm = new MonImpl(this);

       mm.setCoef((FieldElement) getCoef().add_inv());

       return mm;
     }

     /**
      * Follows the same cases as add; when this is zero the result is m's negation.
      */
     public RingElement sub(RingElement re) throws EvaluationException {
       if (re instanceof Mon) {
         Mon m = (Mon) re;

         if (isZero())
           return m.add_inv();
         else if (m.isZero())
           return new MonImpl(this);
         else if (equalSignature(m)) {
           MonImpl mm = new MonImpl(this);

           mm.setCoef((FieldElement) mm.getCoef().sub(m.getCoef()));

              // Equal terms can cancel, for example 3x minus 3x, and then the ring zero is
              // returned in place of a monomial with a zero coefficient.
              if (mm.isZero())
                return zero();
              else
                return mm;
         }
         else { PolImpl p = new PolImpl(this);

           // The negated m becomes a second term, so the result is this plus (-m).
           p.addMonom((Mon) m.add_inv());

           return p;
         }
       }
       else return super.sub(re);
     }

     /**
      * Adds exponents variable by variable and multiplies coefficients; for example 2*x0*x1^2
      * times 3*x1 gives 6*x0*x1^3, and p must have at least as many variables as this.
      */
     public RingElement mul(RingElement re) throws EvaluationException {
       if (re instanceof Mon) {
         Mon p = (Mon) re;

         MonImpl m = new MonImpl(this);

         for (int i=0; i<=getNVariables()-1; i++)
           m.setSignature(i, (Exponent) m.getSignature(i).add(p.getSignature(i)));

         m.setCoef((FieldElement) m.getCoef().mul(p.getCoef()));

         return m;
       }
       else return super.mul(re);
     }

     public boolean isSubfield() { return false;
                                 }

     /**
      * Multiplies the coefficient by each x[i] raised to its exponent; for example coefficient 2,
      * exponents {1, 2} and x = {3, 4} give 2 * 3 * 16 = 96.
      */
     public double getValueAt(double[] x) throws NotDefinedException
                                    { try {
                                        FieldElement f;
                                        f = getCoef();

                                        for (int i=0; i<=getNVariables()-1; i++)
                                          f = (FieldElement) f.mul((DoubleFieldElement) getSignature(i).raise(new DoubleFieldElement(x[i])));

                                        // The product is built from DoubleFieldElements, so its
                                        // plain double value is returned; any EvaluationException
                                        // becomes a NotDefinedException.
                                        return ((DoubleFieldElement) f).getValue();
                                      }
                                      catch (EvaluationException e) { throw new NotDefinedException("MonImpl.getValueAt(): ", e);
                                                                    }
                                    }

     /**
      * The caller's array is changed in place, since null entries are overwritten before
      * composition.
      */
     public MultidimF comp(MultidimF[] f) throws EvaluationException { // missing arguments are replaced by the projections onto their variables
                                                                       for (int i=0; i<=f.length-1; i++)
                                                                         if (f[i] == null) f[i] = new Projection(i+1, i);

                                                                       // Expanding into Rat products works only when every
                                                                       // substituted function is a Rat; otherwise the
                                                                       // general composition of the superclass is used.
                                                                       boolean isAllRats = true;

                                                                       for (int i=0; i<=f.length-1; i++)
                                                                         if (!(f[i] instanceof Rat)) {
                                                                           isAllRats = false;
                                                                           break;
                                                                         }

                                                                       if (isAllRats) { Rat[] r = new Rat[f.length];
                                                                                        for (int i=0; i<=f.length-1; i++) r[i] = (Rat) f[i];
                                                                                        // Starts from the coefficient as a constant Rat in
                                                                                        // getNVariables variables; for example 3 * x0^2 * x1
                                                                                        // with r = {g, h} becomes 3 * g * g * h.
                                                                                        Rat fg = new ConstFImpl(((DoubleFieldElement) getCoef()).getValue(), getNVariables());

                                                                                        // integer powers are expanded by repeated multiplication
                                                                                        for (int i=0; i<=getNVariables()-1; i++) { if (getSignature(i) instanceof IntegerRingElement) { int p = ((IntegerRingElement) getSignature(i)).getIntegerValue();
                                                                                                                                     // An exponent of p multiplies in r[i] p times; a
                                                                                                                                     // non-integer exponent at any point abandons this
                                                                                                                                     // product and uses compMulti on f.
                                                                                                                                     for (int j=1; j<=p; j++)
                                                                                                                                       fg = (Rat) fg.mul(r[i]);
                                                                                                                                   }
                                                                                                                                   else return compMulti(f);
                                                                                                                                 }

                                                                                        return fg;
                                                                                      }
                                                                       else return super.comp(f);
                                                                     }

     /**
      * Moves exponent i to position mapping[i] of a monomial with nDestVariables variables; for
      * example x0^2 * x1^3 with nDest 3 and mapping {2, 0} gives x0^3 * x2^2.
      */
     public MultidimF extension(int nDestVariables, int[] mapping) throws EvaluationException
                                                                  { MonImpl mon = new MonImpl(nDestVariables);
                                                                    // The new monomial shares this coefficient object
                                                                    // rather than a copy.
                                                                    mon.setCoef(getCoef());

                                                                    // mapping needs one entry per variable of this
                                                                    // monomial, each below nDestVariables.
                                                                    for (int i=0; i<=getNVariables()-1; i++)
                                                                      mon.setSignature(mapping[i], getSignature(i));

                                                                    // variables not hit by the mapping get exponent 0
                                                                    for (int i=0; i<=nDestVariables-1; i++) {
                                                                      boolean found = false;

                                                                      for (int j=0; j<=getNVariables()-1; j++)
                                                                        if (mapping[j] == i) {
                                                                          found = true;
                                                                          break;
                                                                        }

                                                                      if (!found)
                                                                        mon.setSignature(i, new IntegerRingElement(0));
                                                                    }

                                                                    return mon;
                                                                  }

     /**
      * Neither step changes a single monomial, so both are empty.
      */
     public void simplify() throws EvaluationException { }

     public void canonicalForm() throws EvaluationException { }

     /**
      * Evaluates a partial derivative at var; order lists nOrder variable indices, one per
      * differentiation, so {0, 0} means the second derivative in x0.
      */
     public double getKOrderDerivative(int nOrder, int[] order, double[] var) throws NotDefinedException {

                                         try {
                                           // o[i] is the number of derivatives taken in variable i
                                           int[] o = new int[var.length];
                                           for (int i=0; i<=var.length-1; i++) o[i] = 0;
                                           // A derivative in a variable the monomial doesn't
                                           // contain is 0.
                                           for (int i=0; i<=nOrder-1; i++) {
                                             o[order[i]]++;
                                             if (order[i] >= getNVariables())
                                               return 0;
                                           }

                                           // Example: coefficient 2 and x0^3 differentiated twice
                                           // in x0 gives v0 = 2 * 3 * 2 = 12.
                                           double v0 = ((DoubleFieldElement) getCoef()).getValue();

                                           // coefficient times the falling factorial of each exponent
                                           double[] v1 = new double[getNVariables()];
                                           // Each exponent contributes its falling factorial
                                           // e*(e-1)*...*(e-k+1) for k derivatives.
                                           for (int i=0; i<=getNVariables()-1; i++) {
                                             v1[i] = ((DoubleFieldElement) getSignature(i)).getValue();
                                             for (int j=0; j<=o[i]-1; j++)
                                               v0 *= v1[i] - j;
                                           }

                                           Exponent f[] = new Exponent[getNVariables()];
                                           for (int i=0; i<=getNVariables()-1; i++) {
                                             // The new exponent is the old one minus the number of
                                             // derivatives, 3 - 2 = 1 in the example, so the
                                             // result is 12 * x0.
                                             f[i] = (Exponent) getSignature(i).sub(new IntegerRingElement(o[i]));

                                             // An exponent pushed below zero means the power has
                                             // been differentiated away, so the value is 0.
                                             if (f[i].compareTo(f[i].zero()) == -1) return 0;
                                           }

                                           // The reduced monomial is evaluated at var;
                                           // EvaluationException is rethrown as
                                           // NotDefinedException.
                                           return new MonImpl(new DoubleFieldElement(v0), f).getValueAt(var);
                                         }
                                         catch (EvaluationException e) { throw new NotDefinedException(e);
                                                                       }
                                       }

     /**
      * Symbolic form of getKOrderDerivative: it builds the derivative monomial instead of a
      * number, doing the same steps in ring arithmetic.
      */
     public MultidimF differentiate(int nOrder, int[] nDerivativeOrder) throws EvaluationException { int[] o = new int[getNVariables()];
                                                                                         for (int i=0; i<=getNVariables()-1; i++) o[i] = 0;
                                                                                         for (int i=0; i<=nOrder-1; i++)
                                                                                           o[nDerivativeOrder[i]]++;

                                                                                         // The falling factorial is formed with sub and mul
                                                                                         // on the exponent elements, so rational exponents
                                                                                         // work too.
                                                                                         RingElement f1 = getCoef();
                                                                                         for (int i=0; i<=getNVariables()-1; i++)
                                                                                           for (int j=0; j<=o[i]-1; j++)
                                                                                             f1 = f1.mul(getSignature(i).sub(new IntegerRingElement(j)));

                                                  Exponent f[] = new Exponent[getNVariables()];
                                                  for (int i=0; i<=getNVariables()-1; i++) {
                                                    f[i] = (Exponent) getSignature(i).sub(new IntegerRingElement(o[i]));

                                                    // As in the numeric version, an exponent below zero
                                                    // gives the ring zero.
                                                    if (f[i].compareTo(f[i].zero()) == -1) return (MultidimF) zero();
                                                  }

                                                                                         return new MonImpl((FieldElement) f1, f);
                                                                                       }

     /**
      * A monomial is zero exactly when its coefficient's double value is 0.0, whatever its
      * exponents.
      */
     public boolean isZero() { return ((DoubleFieldElement) getCoef()).getValue() == 0.0;
                             }

     /**
      * A monomial is its own single term.
      */
     public int getNMonoms() { return 1;
                             }

     /**
      * n is ignored; every index gets a copy of this monomial.
      */
     public Mon getMonom(int n) { return new MonImpl(this);
                                }
   }

 }

}
