/*
 * Describes option contracts and a one-factor short-rate model for a path-based pricer, all as
 * private nested types inside one serializable holder. Contracts report their expiry and the
 * moments at which they pay, and getPayoff reads underlying values from a ContextGraph and a Path
 * produced by a StochasticDifferentialModel. BarrierContractPathDependent wraps another
 * moment-based contract and walks the path at a fixed step to decide whether a barrier event
 * happened. It then returns either the wrapped payoff or a fixed rebate. BinaryOption pays a fixed
 * amount chosen by the underlying value at expiry. BlackDermanToy supplies drift and diffusion
 * coefficients for a spot-rate process and rebuilds itself from a later spot rate.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;

/**
 * Outer serializable holder whose only member is the private nested implementation class; it
 * declares no methods of its own.
 */
public class BlackScholes implements Serializable
{


      /**
       * Every helper type below is a static nested type, so instances hold no reference to an
       * enclosing object and serializing one does not pull in an outer instance.
       */
      private static class BlackScholesImplementation implements Serializable
      {

            /**
             * Thrown by Function.getValueAt and KOrderDiff.getKOrderDerivative when no value can
             * be produced at the requested time; being an EvaluationException, it travels through
             * every method here declared to throw that type.
             */
            private static class NotDefinedException extends EvaluationException 
            {

                  NotDefinedException () 
                      {
                        super();
                      }
                  NotDefinedException (String msg) 
                      {
                        super(msg);
                      }
                  NotDefinedException (Throwable e) 
                      {
                        super(e);
                      }
                  NotDefinedException (String msg, Throwable e) 
                      {
                        super(msg,e);
                      }
            } /* End of NotDefinedException */

            /**
             * Signals constructor arguments outside their allowed sets, such as an unknown type
             * code or a null contract, so a badly built contract is rejected before use; unlike
             * NotDefinedException it has no no-argument form, so a message or a cause is always
             * supplied.
             */
            private static class InvalidParametersException extends EvaluationException 
            {

                  InvalidParametersException (String msg) 
                      {
                        super(msg);
                      }
                  InvalidParametersException (Throwable e) 
                      {
                        super(e);
                      }
                  InvalidParametersException (String msg, Throwable e) 
                      {
                        super(msg,e);
                      }
            } /* End of InvalidParametersException */

            /**
             * Time-dependent scalar function used for barrier levels and for the BlackDermanToy
             * drift term and volatility; getValueAt at a time is the only call the code here makes
             * on plain instances.
             */
            private interface Function extends MultidimF 
            {

                  public Function integrateFrom (double from, int order) throws EvaluationException;
                  public Surface integrate (int order) throws EvaluationException;
                  public double getValueAt (double time) throws NotDefinedException;
            } /* End of Function */

            /**
             * Minimal contract seen by a pricer: the expiry, whether the model must be refreshed,
             * and the cash exchanges accumulated over one time step.
             */
            private interface GeneralContract extends Serializable 
            {

                  public boolean needsUpdatedModel ();
                  public double getExpiry ();
                  public CashExchange[] getAccumulatedCashflow (double deltaTime, double globalTime, ContextGraph nGraph, Path paths, StochasticDifferentialModel model) throws EvaluationException;
            } /* End of GeneralContract */

            /**
             * Default base for contracts; the three protected codes encode who may exercise early,
             * and subclasses override getEarlyExercise to return one of them instead of
             * NO_EARLY_EXERCISE.
             */
            private abstract static class GeneralContractCommon implements GeneralContract 
            {

                  protected static final int SELLER_INITIATED = -1;
                  protected static final int NO_EARLY_EXERCISE = 0;
                  protected static final int BUYER_INITIATED = +1;
                  /**
                   * Default answer; both concrete contracts here override it and return true only
                   * when a separate contract drives their underlying value.
                   */
                  public boolean needsUpdatedModel () 
                      {
                        return true;
                      }

                  public abstract CashExchange[] getAccumulatedCashflow (double deltaTime, double globalTime, ContextGraph nGraph, Path paths, StochasticDifferentialModel model) throws EvaluationException;
                  public abstract double getExpiry ();
                  /**
                   * Protected here but widened to public by subclasses;
                   * BarrierContractPathDependent reaches it on its wrapped contract through a cast
                   * to this class.
                   */
                  protected int getEarlyExercise () 
                      {
                        return NO_EARLY_EXERCISE;
                      }
            } /* End of GeneralContractCommon */

            /**
             * A simulated path as a sequence of contexts, addressable either by continuous time or
             * by discrete step index.
             */
            private interface Path 
            {

                  /*
                      return the time
                   */
                  public double getTime (int location);
                  /**
                   * Spacing of the simulated times; BarrierContractPathDependent uses it as the
                   * smallest step between barrier checks.
                   */
                  public double getTimeInterval ();
                  public int getNInitSteps ();
                  public Context getContextAt (double x) throws EvaluationException;
                  public ContextGraph getContextGraphAt (double x) throws EvaluationException;
                  public ContextGraph getContextGraphAtDiscreteTime (int time) throws EvaluationException;
                  public Context getContextAtDiscreteTime (int time) throws EvaluationException;
                  /*
                      returns a view of the path as seen from the given node
                   */
                  public Path getPathViewedFromNode (String nodeName);
            } /* End of Path */

            /**
             * Contract that exchanges cash only at a fixed list of moments; getPayoff is asked per
             * moment index and receives the whole Path, which is what lets a payoff depend on
             * history.
             */
            private interface FixedExchangeMomentsContract extends GeneralContract 
            {

                  public double[] getMoments ();
                  public int getNMoments ();
                  public double getPayoff (int moment, ContextGraph nGraph, Path path, StochasticDifferentialModel model) throws EvaluationException;
                  public int getFirstMoment (double time);
            } /* End of FixedExchangeMomentsContract */

            /**
             * Function that can also be differentiated; BlackDermanToy needs this for its
             * volatility because the drift uses the first derivative of sigma over time.
             */
            private interface KOrderDiff extends Function, MultidimKOrderDiffF 
            {

                  public Function differentiate (int order) throws EvaluationException;
                  public double getKOrderDerivative (int order, double time) throws NotDefinedException;
            } /* End of KOrderDiff */

            /**
             * Context carrying a spot interest rate; BlackDermanToy reads it when rebuilding
             * itself for a later time.
             */
            private interface SpotRateContext extends ScalarContext 
            {

                  public double getSpotRate () throws EvaluationException;
            } /* End of SpotRateContext */

            /**
             * Markov contract that also reports, for the variables of a ContextGraph, which ones
             * its payoff depends on, returned as a graph of numeric flags.
             */
            private interface RegularPayoffContract extends FixedExchangeMarkovContract 
            {

                  public ContextGraph getMaxDependencyOrder (ContextGraph nGraph) throws EvaluationException;
            } /* End of RegularPayoffContract */

            /**
             * Context holding a price; the barrier contract reads the final underlying through it
             * once monitoring passes expiry.
             */
            private interface PriceContext extends ScalarContext 
            {

                  public double getPrice ();
            } /* End of PriceContext */

            /**
             * Knock-in or knock-out wrapper around another moment-based contract. A single level
             * with a direction, or an upper and a lower level, defines when the underlying counts
             * as beyond the barrier. The type code decides how much time beyond it is needed to
             * trigger: one observation, one continuous stay, or the summed length of all stays.
             */
            private static class BarrierContractPathDependent extends FixedExchangeMomentsContractCommon implements FixedExchangeMomentsContract 
            {

                  /**
                   * BARRIER triggers on the first observation beyond the level, PARISIAN needs one
                   * continuous stay of at least timeToTrigger, and PARASIAN needs the stays to add
                   * up to timeToTrigger; two-level barriers are chosen by the constructor overload
                   * through multiplicity, not through this code.
                   */
                  public static final int BARRIER = 1;
                  private static final int DOUBLE_BARRIER = 2;
                  public static final int PARISIAN = 3;
                  public static final int PARASIAN = 4;
                  public static final int UP = 5;
                  public static final int DOWN = 6;
                  public static final int IN = 7;
                  public static final int OUT = 8;
                  /**
                   * 1 means barrierLevel is compared in the direction given by upDown; 2 means
                   * upBarrier and downBarrier are both used and upDown plays no part in
                   * checkCondition.
                   */
                  private int multiplicity = 1;
                  private int type;
                  private int upDown;
                  private int inOut;
                  private double rebate;
                  /**
                   * The Function fields, the wrapped contract and triggeredByContract are
                   * transient, so default serialization skips them and they come back null after
                   * deserialization.
                   */
                  private transient Function barrierLevel;
                  private transient Function upBarrier;
                  private transient Function downBarrier;
                  /**
                   * Required stay length for PARISIAN or summed stay length for PARASIAN, in the
                   * same time units as the path; BARRIER never reads it.
                   */
                  private double timeToTrigger;
                  private transient FixedExchangeMomentsContract contract;
                  /**
                   * Lower bound on the step between barrier checks; a value below the path's own
                   * interval has no effect because the larger of the two is used.
                   */
                  private double monitoringInterval;
                  /**
                   * These three fields select where the underlying value comes from and are all
                   * handed to Contracts.getHistoricalUnderlyingValue; the constructors set either
                   * the name or the contract-and-pricer pair, or neither, leaving the others null.
                   */
                  private String triggeredByContextName = null;
                  private transient GeneralContract triggeredByContract = null;
                  private Pricer triggeredByPricer = null;
                  /**
                   * Wraps the constant level in a ConstFImpl function so that all checks go
                   * through Function.getValueAt, whatever the barrier's form.
                   */
                  public BarrierContractPathDependent (int newType, int newUpDown, int newInOut, double newBarrierLevel, double newRebate, FixedExchangeMomentsContract newContract, double newMonitoringInterval, double newTimeToTrigger) throws EvaluationException 
                      {
                        this(newType, newUpDown, newInOut, new ConstFImpl (newBarrierLevel, 1).toFunction(), newRebate, newContract, newMonitoringInterval, newTimeToTrigger);
                      }

                  /**
                   * Validation runs in a fixed order: direction, then in/out, then a non-null
                   * level, then type, then a non-null contract, and the first failure throws.
                   * Rebate, monitoring interval and trigger time are stored without range checks.
                   */
                  public BarrierContractPathDependent (int newType, int newUpDown, int newInOut, Function newBarrierLevel, double newRebate, FixedExchangeMomentsContract newContract, double newMonitoringInterval, double newTimeToTrigger) throws InvalidParametersException 
                      {
                        super();
                        if (!((newUpDown == UP) || (newUpDown == DOWN)))
                  {
                  throw new InvalidParametersException (
                              new StringBuffer("Parameter upDown must be either UP (")
                              .append(UP)
                              .append(") or DOWN (")
                              .append(DOWN)
                              .append("); the actual value is ")
                              .append(newUpDown).toString());
                  }
                  upDown = newUpDown;
                        if (!((newInOut == IN) || (newInOut == OUT)))
                  {
                  throw new InvalidParametersException (
                              new StringBuffer("Parameter inOut must be either IN (")
                              .append(IN)
                              .append(") or OUT (")
                              .append(OUT)
                              .append("); the actual value is ")
                              .append(newInOut).toString());
                  }
                  inOut = newInOut;
                        if (newBarrierLevel == null)
                  {
                  throw new InvalidParametersException ("Parameter barrierLevel cannot be null");
                  }
                  barrierLevel = newBarrierLevel;
                        if (!((newType == BARRIER) || (newType == PARISIAN) || (newType == PARASIAN)))
                  {
                  throw new InvalidParametersException ("Parameter type must be BARRIER, PARISIAN or PARASIAN");
                  }
                  type = newType;
                        rebate = newRebate;
                        if (newContract == null)
                  {
                  throw new InvalidParametersException ("Parameter contract cannot be null");
                  }
                  contract = newContract;
                        monitoringInterval = newMonitoringInterval;
                        timeToTrigger = newTimeToTrigger;
                      }

                  /**
                   * Takes the upper level first but hands the lower level first to the Function
                   * overload, whose parameter order is down then up.
                   */
                  public BarrierContractPathDependent (int newType, int newUpDown, int newInOut, double newUpBarrier, double newDownBarrier, double newRebate, FixedExchangeMomentsContract newContract, double newMonitoringInterval, double newTimeToTrigger) throws EvaluationException 
                      {
                        this(newType, newUpDown, newInOut, new ConstFImpl (newDownBarrier, 1).toFunction(), new ConstFImpl (newUpBarrier, 1).toFunction(), newRebate, newContract, newMonitoringInterval, newTimeToTrigger);
                      }

                  /**
                   * Sets multiplicity to 2 before validating, so checkCondition tests both levels
                   * and ignores upDown.
                   */
                  public BarrierContractPathDependent (int newType, int newUpDown, int newInOut, Function newDownBarrier, Function newUpBarrier, double newRebate, FixedExchangeMomentsContract newContract, double newMonitoringInterval, double newTimeToTrigger) throws InvalidParametersException 
                      {
                        super();
                        multiplicity = 2;
                        if (!((newUpDown == UP) || (newUpDown == DOWN)))
                  {
                  throw new InvalidParametersException (
                              new StringBuffer("Parameter upDown must be either UP (")
                              .append(UP)
                              .append(") or DOWN (")
                              .append(DOWN)
                              .append("); the actual value is ")
                              .append(newUpDown).toString());
                  }
                  upDown = newUpDown;
                        if (!((newInOut == IN) || (newInOut == OUT)))
                  {
                  throw new InvalidParametersException (
                              new StringBuffer("Parameter inOut must be either IN (")
                              .append(IN)
                              .append(") or OUT (")
                              .append(OUT)
                              .append("); the actual value is ")
                              .append(newInOut).toString());
                  }
                  inOut = newInOut;
                        downBarrier = newDownBarrier;
                        upBarrier = newUpBarrier;
                        if (!((newType == BARRIER) || (newType == PARISIAN) || (newType == PARASIAN)))
                  {
                  throw new InvalidParametersException ("Parameter type must be BARRIER, PARISIAN or PARASIAN");
                  }
                  type = newType;
                        rebate = newRebate;
                        if (newContract == null)
                  {
                  throw new InvalidParametersException ("Parameter contract cannot be null");
                  }
                  contract = newContract;
                        monitoringInterval = newMonitoringInterval;
                        timeToTrigger = newTimeToTrigger;
                      }

                  /**
                   * Runs the plain constructor first, so a bad barrier setup is reported before a
                   * null context name; the three overloads that follow repeat this pattern for the
                   * other barrier forms.
                   */
                  public BarrierContractPathDependent (String newTrigger, int newType, int newUpDown, int newInOut, double newBarrierLevel, double newRebate, FixedExchangeMomentsContract newContract, double newMonitoringInterval, double newTimeToTrigger) throws EvaluationException 
                      {
                        this(newType, newUpDown, newInOut, newBarrierLevel, newRebate, newContract, newMonitoringInterval, newTimeToTrigger);
                        if (newTrigger == null)
                  {
                  throw new InvalidParametersException ("Parameter triggeredByContextName cannot be null");
                  }
                  triggeredByContextName = newTrigger;
                      }

                  public BarrierContractPathDependent (String newTrigger, int newType, int newUpDown, int newInOut, Function newBarrierLevel, double newRebate, FixedExchangeMomentsContract newContract, double newMonitoringInterval, double newTimeToTrigger) throws InvalidParametersException 
                      {
                        this(newType, newUpDown, newInOut, newBarrierLevel, newRebate, newContract, newMonitoringInterval, newTimeToTrigger);
                        if (newTrigger == null)
                  {
                  throw new InvalidParametersException ("Parameter triggeredByContextName cannot be null");
                  }
                  triggeredByContextName = newTrigger;
                      }

                  public BarrierContractPathDependent (String newTrigger, int newType, int newUpDown, int newInOut, double newUpBarrier, double newDownBarrier, double newRebate, FixedExchangeMomentsContract newContract, double newMonitoringInterval, double newTimeToTrigger) throws EvaluationException 
                      {
                        this(newType, newUpDown, newInOut, newUpBarrier, newDownBarrier, newRebate, newContract, newMonitoringInterval, newTimeToTrigger);
                        if (newTrigger == null)
                  {
                  throw new InvalidParametersException ("Parameter triggeredByContextName cannot be null");
                  }
                  triggeredByContextName = newTrigger;
                      }

                  public BarrierContractPathDependent (String newTrigger, int newType, int newUpDown, int newInOut, Function newDownBarrier, Function newUpBarrier, double newRebate, FixedExchangeMomentsContract newContract, double newMonitoringInterval, double newTimeToTrigger) throws InvalidParametersException 
                      {
                        this(newType, newUpDown, newInOut, newDownBarrier, newUpBarrier, newRebate, newContract, newMonitoringInterval, newTimeToTrigger);
                        if (newTrigger == null)
                  {
                  throw new InvalidParametersException ("Parameter triggeredByContextName cannot be null");
                  }
                  triggeredByContextName = newTrigger;
                      }

                  /**
                   * Contract-triggered variants need both the trigger contract and a pricer; the
                   * contract is checked before the pricer, and setting the contract also makes
                   * needsUpdatedModel return true. The three overloads that follow do the same for
                   * the other barrier forms.
                   */
                  public BarrierContractPathDependent (GeneralContract newTrigger, Pricer newPricer, int newType, int newUpDown, int newInOut, double newBarrierLevel, double newRebate, FixedExchangeMomentsContract newContract, double newMonitoringInterval, double newTimeToTrigger) throws EvaluationException 
                      {
                        this(newType, newUpDown, newInOut, newBarrierLevel, newRebate, newContract, newMonitoringInterval, newTimeToTrigger);
                        if (newTrigger == null)
                  {
                  throw new InvalidParametersException ("Parameter triggeredByContract cannot be null");
                  }
                  triggeredByContract = newTrigger;
                        if (newPricer == null)
                  {
                  throw new InvalidParametersException ("Parameter triggeredByPricer cannot be null");
                  }
                  triggeredByPricer = newPricer;
                      }

                  public BarrierContractPathDependent (GeneralContract newTrigger, Pricer newPricer, int newType, int newUpDown, int newInOut, Function newBarrierLevel, double newRebate, FixedExchangeMomentsContract newContract, double newMonitoringInterval, double newTimeToTrigger) throws InvalidParametersException 
                      {
                        this(newType, newUpDown, newInOut, newBarrierLevel, newRebate, newContract, newMonitoringInterval, newTimeToTrigger);
                        if (newTrigger == null)
                  {
                  throw new InvalidParametersException ("Parameter triggeredByContract cannot be null");
                  }
                  triggeredByContract = newTrigger;
                        if (newPricer == null)
                  {
                  throw new InvalidParametersException ("Parameter triggeredByPricer cannot be null");
                  }
                  triggeredByPricer = newPricer;
                      }

                  public BarrierContractPathDependent (GeneralContract newTrigger, Pricer newPricer, int newType, int newUpDown, int newInOut, double newUpBarrier, double newDownBarrier, double newRebate, FixedExchangeMomentsContract newContract, double newMonitoringInterval, double newTimeToTrigger) throws EvaluationException 
                      {
                        this(newType, newUpDown, newInOut, newUpBarrier, newDownBarrier, newRebate, newContract, newMonitoringInterval, newTimeToTrigger);
                        if (newTrigger == null)
                  {
                  throw new InvalidParametersException ("Parameter triggeredByContract cannot be null");
                  }
                  triggeredByContract = newTrigger;
                        if (newPricer == null)
                  {
                  throw new InvalidParametersException ("Parameter triggeredByPricer cannot be null");
                  }
                  triggeredByPricer = newPricer;
                      }

                  public BarrierContractPathDependent (GeneralContract newTrigger, Pricer newPricer, int newType, int newUpDown, int newInOut, Function newDownBarrier, Function newUpBarrier, double newRebate, FixedExchangeMomentsContract newContract, double newMonitoringInterval, double newTimeToTrigger) throws InvalidParametersException 
                      {
                        this(newType, newUpDown, newInOut, newDownBarrier, newUpBarrier, newRebate, newContract, newMonitoringInterval, newTimeToTrigger);
                        if (newTrigger == null)
                  {
                  throw new InvalidParametersException ("Parameter triggeredByContract cannot be null");
                  }
                  triggeredByContract = newTrigger;
                        if (newPricer == null)
                  {
                  throw new InvalidParametersException ("Parameter triggeredByPricer cannot be null");
                  }
                  triggeredByPricer = newPricer;
                      }

                  /**
                   * Expiry and moments are taken from the wrapped contract, so the barrier version
                   * pays at exactly the same moments as the contract it wraps.
                   */
                  public double getExpiry () 
                      {
                        return contract.getExpiry();
                      }

                  public double[] getMoments () 
                      {
                        return contract.getMoments();
                      }

                  public int getNMoments () 
                      {
                        return contract.getNMoments();
                      }

                  /**
                   * Comparisons are inclusive: with an UP level of 100, 100 and 105 both count as
                   * beyond it; with a DOWN level of 100, 95 does; with levels 80 and 120, 85 does
                   * not but 120 or 80 do. The time argument lets levels vary over time.
                   */
                  private boolean checkCondition (double what, double at) throws NotDefinedException 
                      {
                        if (multiplicity == 1)
                   {
                   if (upDown == UP)
                      {
                      if (what >= barrierLevel.getValueAt(at))
                         {
                         return true;
                         }
                      }
                      else
                      {
                      if (what <= barrierLevel.getValueAt(at))
                         {
                         return true;
                         }
                      }
                   }
                   else
                   {
                   if (what >= upBarrier.getValueAt(at) || what <= downBarrier.getValueAt(at))
                      {
                      return true;
                      }
                   }
                        return false;
                      }

                  /**
                   * Walks from the path's first time to expiry, reading the underlying at each
                   * step and tracking stays beyond the barrier until the trigger rule is met. A
                   * final check at expiry uses the price in nGraph. The moment argument is passed
                   * only to the wrapped contract; the walk itself always covers the whole span up
                   * to expiry.
                   */
                  public double getPayoff (int moment, ContextGraph nGraph, Path path, StochasticDifferentialModel model) throws EvaluationException 
                      {
                        boolean knokedIn;
                  boolean inBarrier;
                  double stepInterval;
                  double timeInBarrier;
                  double underlying;
                  double spot;
                  double expiry;
                  knokedIn = false;
                  inBarrier = false;
                  // The larger interval wins: a path spaced at 0.01 with a monitoring interval of
                  // 0.05 is checked every 0.05.
                  stepInterval = Math.max(path.getTimeInterval(), monitoringInterval);
                  // time already spent inside the barrier in earlier stays (used by PARASIAN)
                  timeInBarrier = 0;
                  // time at which the current stay inside the barrier started
                  double time = path.getTime(0);
                  // spot is the observation time and advances by stepInterval; time keeps the
                  // start of the current stay.
                  spot = time;
                  expiry = contract.getExpiry();
                  for (;;)
                  {
                      // Reads the historical underlying at spot from the path through the
                      // configured source; the final argument 2 matches the type searched for in
                      // nGraph at expiry.
                      underlying =
                          Contracts
                              .getHistoricalUnderlyingValue (spot, path, model, triggeredByContextName, triggeredByContract, triggeredByPricer, 2);
                      // For a plain barrier, the first observation beyond the level ends the walk,
                      // and the rest of the path is not examined.
                      if (type == BARRIER)
                   {
                   if (checkCondition(underlying, spot))
                      {
                      knokedIn = true;
                      break;
                      }
                   }
                   else if (!inBarrier)
                   {
                   if (checkCondition(underlying, spot))
                      {
                      inBarrier = true;
                      time = spot;
                      }
                   }
                   else
                   {
                   // PARISIAN counts only the current stay: with a trigger of 0.1 and steps of
                   // 0.05, a stay entered at 0.2 triggers at spot 0.3.
                   if (type == PARISIAN)
                      {
                      if (spot - time >= timeToTrigger)
                         {
                         knokedIn = true;
                         break;
                         }
                      }
                      else
                      {
                      // PARASIAN adds earlier stays: a stay from 0.2 that is found outside at 0.25
                      // stores 0.05, and a new stay entered at 0.4 triggers at 0.45 because 0.05
                      // plus 0.05 reaches 0.1.
                      if (timeInBarrier + spot - time >= timeToTrigger)
                         {
                         knokedIn = true;
                         break;
                         }
                      }
                      // The trigger is tested before the exit, so the elapsed time up to this spot
                      // still counts when the underlying is found back inside on the same step; on
                      // exit, that time is added to timeInBarrier.
                      if (!checkCondition(underlying, spot))
                      {
                      inBarrier = false;
                      timeInBarrier += spot - time;
                      }
                   }
                      // Once the next observation would fall after expiry, one last check is made
                      // at expiry itself and the walk stops.
                      spot += stepInterval;
                      if (spot > expiry)
                      {
                      // At expiry the underlying comes from the first type-2 context in nGraph,
                      // cast to PriceContext, rather than from the path.
                      underlying = ((PriceContext)nGraph.findFirstByType(2)).getPrice();
                      if (type == BARRIER)
                         {
                         if (checkCondition(underlying, expiry))
                            {
                            knokedIn = true;
                            break;
                            }
                         }
                         else if (inBarrier)
                         {
                         // A stay still open at expiry is measured up to expiry: entered at 0.95
                         // with expiry 1.0 and a trigger of 0.05, it triggers.
                         if (type == PARISIAN)
                            {
                            if (expiry - time >= timeToTrigger)
                               {
                               knokedIn = true;
                               break;
                               }
                            }
                            else
                            {
                            if (timeInBarrier + expiry - time >= timeToTrigger)
                               {
                               knokedIn = true;
                               break;
                               }
                            }
                         }
                      // Reached whether or not the final check triggered, so the loop never runs
                      // past expiry.
                      break;
                      }
                  }
                        // Four outcomes: triggered and IN or not triggered and OUT pay the wrapped
                        // contract's payoff for this moment; triggered and OUT or not triggered
                        // and IN pay the rebate as a plain amount.
                        if (knokedIn)
                  {
                  if (inOut == IN)
                   {
                   return contract.getPayoff(moment, nGraph, path, model);
                   }
                   else
                   {
                   return rebate;
                   }
                  }
                  else
                  {
                  if (inOut == OUT)
                   {
                   return contract.getPayoff(moment, nGraph, path, model);
                   }
                   else
                   {
                   return rebate;
                   }
                  }
                      }

                  /**
                   * The wrapped contract must extend GeneralContractCommon, otherwise the cast
                   * throws ClassCastException; the barrier thus inherits the wrapped contract's
                   * early-exercise rule.
                   */
                  public int getEarlyExercise () 
                      {
                        return ((GeneralContractCommon)contract).getEarlyExercise();
                      }

                  /**
                   * A model refresh is requested only when the barrier is driven by another
                   * contract; a context name or the default source needs none.
                   */
                  public boolean needsUpdatedModel () 
                      {
                        if (triggeredByContract == null)
                  {
                  return false;
                  }
                  else
                  {
                  return true;
                  }
                      }
            } /* End of BarrierContractPathDependent */

            /**
             * Digital option that pays a fixed amount at its single moment, the expiry, when the
             * underlying there is on the right side of the strike; it may be marked for
             * buyer-initiated early exercise.
             */
            private static class BinaryOption extends RegularPayoffContractCommon implements RegularPayoffContract 
            {

                  public static final int CALL = 0;
                  public static final int PUT = 1;
                  /**
                   * Source of the underlying value, passed unchanged to
                   * Contracts.getUnderlyingValue; the constructors set at most one of the name or
                   * the contract-and-pricer pair.
                   */
                  private String underlyingContextName = null;
                  private transient GeneralContract underlyingContract = null;
                  private Pricer underlyingPricer = null;
                  /**
                   * These fields have package access, so other nested types could read them
                   * directly; only type is restricted, to CALL or PUT.
                   */
                  double expiry;
                  double strike;
                  double amount;
                  int type;
                  boolean isAmerican;
                  /**
                   * Only the type code is validated; expiry, strike and amount are stored as
                   * given, including zero or negative values.
                   */
                  public BinaryOption (int newType, double newExpiry, double newStrike, double newAmount, boolean newIsAmerican) throws InvalidParametersException 
                      {
                        super();
                        expiry = newExpiry;
                        if (!((newType == CALL) || (newType == PUT)))
                  {
                  throw new InvalidParametersException ("Parameter type must be either CALL or PUT");
                  }
                  type = newType;
                        strike = newStrike;
                        amount = newAmount;
                        isAmerican = newIsAmerican;
                      }

                  public BinaryOption (String newTrigger, int newType, double newExpiry, double newStrike, double newAmount, boolean newIsAmerican) throws InvalidParametersException 
                      {
                        this(newType, newExpiry, newStrike, newAmount, newIsAmerican);
                        if (newTrigger == null)
                  {
                  throw new InvalidParametersException ("Parameter underlyingContextName cannot be null");
                  }
                  underlyingContextName = newTrigger;
                      }

                  public BinaryOption (GeneralContract newTrigger, Pricer newPricer, int newType, double newExpiry, double newStrike, double newAmount, boolean newIsAmerican) throws InvalidParametersException 
                      {
                        this(newType, newExpiry, newStrike, newAmount, newIsAmerican);
                        if (newTrigger == null)
                  {
                  throw new InvalidParametersException ("Parameter underlyingContract cannot be null");
                  }
                  underlyingContract = newTrigger;
                        if (newPricer == null)
                  {
                  throw new InvalidParametersException ("Parameter underlyingPricer cannot be null");
                  }
                  underlyingPricer = newPricer;
                      }

                  public double getExpiry () 
                      {
                        return expiry;
                      }

                  /**
                   * A new one-element array holding the expiry is built on every call, so a caller
                   * that changes it does not affect this option.
                   */
                  public double[] getMoments () 
                      {
                        double[] ans;
                  
                  ans = new double[1];
                  ans [0] = expiry;
                        return ans;
                      }

                  public int getNMoments () 
                      {
                        return 1;
                      }

                  /**
                   * Reads the underlying at expiry from nGraph through the configured source.
                   * Comparisons are strict: with strike 100 and amount 10, a call pays 10 at
                   * 100.01 but 0 at exactly 100, and a put pays 10 only below 100. The moment
                   * argument is not used because there is only one moment.
                   */
                  public double getPayoff (int moment, ContextGraph nGraph, StochasticDifferentialModel model) throws EvaluationException 
                      {
                        double temp;
                  double stock;
                  stock =
                          Contracts
                              .getUnderlyingValue (expiry, nGraph, model, underlyingContextName, underlyingContract, underlyingPricer, 2);
                  if (type == CALL)
                   {
                   if (stock > strike)
                   temp = amount;
                   else
                   temp = 0;
                   }
                   else
                   {
                   if (stock < strike)
                   temp = amount;
                   else
                   temp = 0;
                   }
                        return temp;
                      }

                  /**
                   * American options report buyer-initiated early exercise; all others report
                   * none.
                   */
                  public int getEarlyExercise () 
                      {
                        if (isAmerican)
                  {
                  return BUYER_INITIATED;
                  }
                  else
                  {
                  return NO_EARLY_EXERCISE;
                  }
                      }

                  /**
                   * Same rule as the barrier contract: a model refresh is requested only when a
                   * separate contract drives the underlying.
                   */
                  public boolean needsUpdatedModel () 
                      {
                        if (underlyingContract == null)
                  {
                  return false;
                  }
                  else
                  {
                  return true;
                  }
                      }
            } /* End of BinaryOption */

            /**
             * Shared base for regular-payoff contracts; its constructor is private, so only types
             * nested in the same top-level class, such as BinaryOption, can extend it.
             */
            private abstract static class RegularPayoffContractCommon extends FixedExchangeMarkovContractCommon implements RegularPayoffContract 
            {

                  private RegularPayoffContractCommon () 
                      {
                        super();
                      }

                  /**
                   * Builds the result on a clone of nGraph and writes a flag for every variable
                   * index from 0 to getNVariables() - 1, checking each node of the original graph
                   * for type 9.
                   */
                  public ContextGraph getMaxDependencyOrder (ContextGraph nGraph) throws EvaluationException 
                      {
                        ContextGraph temp;
                  int i;
                  temp = (ContextGraph)nGraph.clone();
                        for (i = 0; i <= temp.getNVariables()-1; i++)
                         {
                  if (nGraph.getNode(i).hasType(9))
                   temp.setVariable(i, 0.0);
                  temp.setVariable(i, 1.0);
                         }
                        return temp;
                      }
            } /* End of RegularPayoffContractCommon */

            /**
             * One-factor short-rate model in which the logarithm of the spot rate has drift phi(t)
             * minus sigma'(t)/sigma(t) times log r and volatility sigma(t); the coefficients are
             * returned for the rate itself.
             */
            private static class BlackDermanToy extends SemimartingaleMarkovModel 
            {

                  /**
                   * phi is the time-dependent drift term and sigma the volatility, which must be
                   * differentiable; name labels the spot-rate context and initialRate is its
                   * starting value.
                   */
                  private Function phi;
                  private KOrderDiff sigma;
                  private double initialRate;
                  private String name;
                  /**
                   * Only phi is checked for null; sigma, name and initialRate are stored as given.
                   */
                  public BlackDermanToy (String newName, Function newPhi, KOrderDiff newSigma, double newInitialRate) throws InvalidParametersException 
                      {
                        super();
                        if (newPhi == null)
                  {
                  throw new InvalidParametersException ("Parameter phi cannot be null");
                  }
                  phi = newPhi;
                        sigma = newSigma;
                        initialRate = newInitialRate;
                        name = newName;
                      }

                  /**
                   * The model has one process with one factor and one state variable, and it
                   * reports no traded or external variables, so the external lookups below return
                   * empty arrays.
                   */
                  public int[] getNFactors () 
                      {
                        return new int[] {1};
                      }

                  public int getNVariables () 
                      {
                        return 1;
                      }

                  /**
                   * Returns -1 as the numeraire index, which is outside the range of variable
                   * indices.
                   */
                  public int getNumeraire () 
                      {
                        return -1;
                      }

                  public int getTraded () 
                      {
                        return 0;
                      }

                  public int getExternal () 
                      {
                        return 0;
                      }

                  public double[] getExternalVariables (Context nContext) 
                      {
                        return new double[] {};
                      }

                  public String[] getExternalReferences (Context nGraph) 
                      {
                        return new String[] {};
                      }

                  public int[] getCategoriesForExternalReferences () 
                      {
                        return new int[] {};
                      }

                  /**
                   * Starts every path from a spot-rate context carrying the model's name and
                   * initial rate.
                   */
                  public Context getInitialContext () 
                      {
                        return new GenericSpotRateContext (name, initialRate);
                      }

                  /**
                   * With a single factor the correlation matrix is the 1-by-1 identity.
                   */
                  public double[][] getCorrelationMatrix () 
                      {
                        return new double[][] {{1}};
                      }

                  /**
                   * args[0] is the spot rate r and args[1] the time t. Coefficient 0 is the drift
                   * r times phi(t) - sigma'(t)/sigma(t)*ln r + 0.5*sigma(t)^2, the extra
                   * half-square coming from Itô's lemma when moving from log r to r; coefficient 1
                   * is the diffusion r times sigma(t). With r = 0.05, phi = 0.1, sigma = 0.2 and
                   * sigma' = 0 the drift is 0.05 * 0.12 = 0.006 and the diffusion 0.01.
                   */
                  public double evaluateCoef (int nProcess, int nCoef, double[] args) throws EvaluationException 
                      {
                        double vol;
                  // Only process 0 exists; any other index fails before args is read.
                  if (nProcess != 0)
                  {
                  throw new EvaluationException (new StringBuffer("BlackDermanToy") + " contains only 1 process; nProcess = " + nProcess + "; nCoef = " + nCoef);
                  }
                  if (nCoef >= 0 && nCoef <= 1)
                  {
                  if (nCoef == 0)
                   {
                   vol = sigma.getValueAt(args[1]);
                   // The logarithm needs a positive rate and the division needs non-zero
                   // volatility at t, otherwise the result is not finite.
                   return args[0]*(phi.getValueAt(args[1]) - sigma.getKOrderDerivative(1, args[1])/vol*Math.log(args[0]) + 0.5*vol*vol);
                   }
                   else
                   {
                   return args[0]*sigma.getValueAt(args[1]);
                   }
                  }
                  else
                  {
                  throw new EvaluationException (new StringBuffer("BlackDermanToy") + " contains only 2 coefficients; nProcess = " + nProcess + "; nCoef = " + nCoef);
                  }
                      }

                  /**
                   * The context must be a SpotRateContext, otherwise the cast throws
                   * ClassCastException. The new model keeps the same name, phi and sigma but
                   * starts from the context's current spot rate, so later steps evolve from the
                   * updated level. The nTime argument is not used.
                   */
                  public StochasticDifferentialModel getUpdatedModel (Context nContext, double nTime) throws EvaluationException 
                      {
                        SpotRateContext spot;
                  spot = (SpotRateContext)nContext;
                        return new BlackDermanToy (name, phi, sigma, spot.getSpotRate());
                      }
            } /* End of BlackDermanToy */
      } /* End of BlackScholesImplementation */

} /* End of BlackScholes */
