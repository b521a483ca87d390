/*
 * Defines private building blocks for stepping interest-rate and scalar processes forward and
 * valuing fixed-schedule contracts on them. Models such as ExtremumModel, FittedHoLee and
 * FittedHullWhite report their shape (variables, factors, external references) and supply an
 * initial context. They give drift and diffusion either as prebuilt symbolic functions or as
 * numbers evaluated per state, and getUpdatedModel rebuilds a model after a time shift. Contexts
 * hold current values, with scalar, minimum and maximum variants told apart by their type codes.
 * Contract bases turn a list of payment moments into CashExchange arrays for a time window, and
 * FixedForFixedSwap fills in the moments and payoffs of a two-leg fixed swap.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.SortedSet;
import java.util.Vector;

/**
 * Serves here only as the serializable outer holder of the nested implementation classes.
 */
public class BlackScholes
  implements Serializable
{
  /**
   * Groups the private model, context, contract and exception types; because they are static
   * nested classes, none of them holds a reference to an enclosing instance.
   */
  private static class BlackScholesImplementation
    implements Serializable
  {
    /**
     * Implemented by GenericMaxContext; ExtremumModel.dV casts the previous context to this type
     * to read the running maximum.
     */
    private static abstract interface MaxContext
    {
      public abstract double getMax();
    }

    /**
     * Implemented by GenericMinContext; ExtremumModel.dV casts the previous context to this type
     * to read the running minimum.
     */
    private static abstract interface MinContext
    {
      public abstract double getMin();
    }

    /**
     * The single real value ExtremumModel reads from whatever context
     * findAppliableContextOfType(1) returns; reading it may fail with EvaluationException.
     */
    private static abstract interface ScalarContext
    {
      public abstract double getValue()
        throws EvaluationException;
    }

    /**
     * Function type combining MultidimKOrderDiffF and Symbolic; FittedHoLee builds one as its
     * drift coefficient by differentiating, extending and adding to a forward rate, and hands it
     * out through getCoef.
     */
    private static abstract interface IntervalRat
      extends BlackScholes.BlackScholesImplementation.MultidimKOrderDiffF, BlackScholes.BlackScholesImplementation.Symbolic
    {
      public abstract int getNLimitPoints(int paramInt);

      public abstract int getNIntervals(int paramInt);

      public abstract int getTotalIntervals();

      public abstract SortedSet[] getLimitPoints();

      public abstract double getLimitPoint(int paramInt1, int paramInt2)
        throws EvaluationException;

      public abstract BlackScholes.BlackScholesImplementation.Rat[] getFunctions()
        throws EvaluationException;

      public abstract BlackScholes.BlackScholesImplementation.Rat getFunction(int paramInt)
        throws EvaluationException;

      public abstract int[] getIntervalForPoint(double[] paramArrayOfDouble)
        throws EvaluationException;

      public abstract BlackScholes.BlackScholesImplementation.Rat getFunctionForInterval(int[] paramArrayOfInt)
        throws EvaluationException;

      public abstract BlackScholes.BlackScholesImplementation.Rat getFunctionForPoint(double[] paramArrayOfDouble)
        throws EvaluationException;

      public abstract boolean isRat();

      public abstract BlackScholes.BlackScholesImplementation.Rat toRat()
        throws EvaluationException;
    }

    /**
     * A Rat made of monoms; FittedHoLee obtains one by adding a constant to a Mon and casting the
     * sum to this type.
     */
    private static abstract interface Pol
      extends BlackScholes.BlackScholesImplementation.Rat
    {
      public abstract int getNMonoms();

      public abstract BlackScholes.BlackScholesImplementation.Mon getMonom(int paramInt);

      public abstract boolean isMon();

      public abstract BlackScholes.BlackScholesImplementation.Mon toMonR();
    }

    /**
     * A Mon holding a single number that can be read and overwritten; FittedHoLee uses ConstFImpl
     * instances for the constant -beta*t0 term and for the diffusion coefficient sqrBeta.
     */
    private static abstract interface ConstF
      extends BlackScholes.BlackScholesImplementation.Mon
    {
      public abstract double getConstantValue();

      public abstract void setConstantValue(double paramDouble);
    }

    /**
     * Declared by getInitialContext of both fitted rate models; the four constructors only pass
     * message and cause on to EvaluationException.
     */
    private static class NotDefinedException extends EvaluationException
    {
      NotDefinedException()
      {
      }

      NotDefinedException(String paramString)
      {
        super(paramString);
      }

      NotDefinedException(Throwable paramThrowable)
      {
        super(paramThrowable);
      }

      NotDefinedException(String paramString, Throwable paramThrowable)
      {
        super(paramString, paramThrowable);
      }
    }

    /**
     * ExtremumModel rethrows it with a longer message naming the dependency to add, keeping the
     * original exception as the cause.
     */
    private static class ContextNotFoundException extends EvaluationException
    {
      ContextNotFoundException()
      {
      }

      ContextNotFoundException(String paramString)
      {
        super(paramString);
      }

      ContextNotFoundException(Throwable paramThrowable)
      {
        super(paramThrowable);
      }

      ContextNotFoundException(String paramString, Throwable paramThrowable)
      {
        super(paramString, paramThrowable);
      }
    }

    /**
     * Thrown by the fitted rate model constructors when the forward rate is null; it has no
     * no-argument constructor, so a message or a cause is always given.
     */
    private static class InvalidParametersException extends EvaluationException
    {
      InvalidParametersException(String paramString)
      {
        super(paramString);
      }

      InvalidParametersException(Throwable paramThrowable)
      {
        super(paramThrowable);
      }

      InvalidParametersException(String paramString, Throwable paramThrowable)
      {
        super(paramString, paramThrowable);
      }
    }

    /**
     * Tracks the running minimum or maximum of a scalar produced by another model in a compound
     * model. It has one variable, no factors of its own and one external reference of category 1,
     * so it can only run where a scalar context is reachable.
     */
    private static class ExtremumModel extends BlackScholes.BlackScholesImplementation.SemimartingaleMarkovModel
    {
      /**
       * extremumType 0 selects the minimum and any other value the maximum, since
       * getInitialContext and dV test only against 0.
       */
      public static final int MIN = 0;
      public static final int MAX = 1;
      private String contextName;
      private int extremumType;
      /**
       * Starting extremum; it becomes the value of the initial context.
       */
      private double initialValue;

      public ExtremumModel(String contextName, int extremumType, double initialValue)
      {
        super();
        this.contextName = contextName;
        this.extremumType = extremumType;
        this.initialValue = initialValue;
      }

      public int getNVariables()
      {
        return 1;
      }

      /**
       * Zero factors: the extremum moves only with the external scalar, never through noise of its
       * own.
       */
      public int[] getNFactors()
      {
        return new int[] { 0 };
      }

      public int getNumeraire()
      {
        return -1;
      }

      public Context getInitialContext()
      {
        if (extremumType == 0) {
          return new GenericMinContext(contextName, initialValue);
        }
        return new GenericMaxContext(contextName, initialValue);
      }

      /**
       * Empty because there are no factors to correlate.
       */
      public double[][] getCorrelationMatrix()
      {
        return new double[0][0];
      }

      public int getTraded()
      {
        return 0;
      }

      /**
       * One external variable, matching the single-entry arrays returned by the three
       * external-reference methods below.
       */
      public int getExternal()
      {
        return 1;
      }

      /**
       * Looks up the context of type 1 reachable from the given one and returns its value as the
       * only external variable; a missing context is rethrown with a message naming the dependency
       * the caller must add.
       */
      public double[] getExternalVariables(Context paramContext)
        throws EvaluationException
      {
        double[] externalVariables = new double[1];
        ScalarContext scalarContext;
        try {
          scalarContext = (ScalarContext)paramContext.findAppliableContextOfType(1);
        } catch (ContextNotFoundException exception) {
          throw new ContextNotFoundException(new StringBuffer().append("This model needs a scalar context to be provided by an external model. A scalar context is a generic type of context produced by many models. Its defining characteristic is that it provides a unique real value. Examples of scalar contexts are: price contexts (the scalar value is the price); volatility contexts (the scalar value is the volatility); spot rate models (the scalar value is the spot rate). There are even models which produce more than one value, but still have scalar contexts (for example forward rate models for which the scalar value is considered to be the spot rate). Be sure that you use a compound model and that you include a model with scalar context there. Also you should check that the appropiate context dependencies are set. In this case you should have a dependency of the type: addDependency(<usedContextName>, \"").append(contextName).append("\");").toString(), exception);
        }
        externalVariables[0] = scalarContext.getValue();
        return externalVariables;
      }

      /**
       * Same lookup as getExternalVariables, but returns the name of the found context instead of
       * its value.
       */
      public String[] getExternalReferences(Context paramContext)
        throws EvaluationException
      {
        String[] references = new String[1];
        try {
          references[0] = paramContext.findAppliableContextOfType(1).getName();
          return references;
        } catch (ContextNotFoundException exception) {
          throw new ContextNotFoundException(new StringBuffer().append("This model needs a scalar context to be provided by an external model. A scalar context is a generic type of context produced by many models. Its defining characteristic is that it provides a unique real value. Examples of scalar contexts are: price contexts (the scalar value is the price); volatility contexts (the scalar value is the volatility); spot rate models (the scalar value is the spot rate). There are even models which produce more than one value, but still have scalar contexts (for example forward rate models for which the scalar value is considered to be the spot rate). Be sure that you use a compound model and that you include a model with scalar context there. Also you should check that the appropiate context dependencies are set. In this case you should have a dependency of the type: addDependency(<usedContextName>, \"").append(contextName).append("\");").toString(), exception);
        }
      }

      public int[] getCategoriesForExternalReferences()
      {
        return new int[] { 1 };
      }

      /**
       * Only nProcess 0 with nCoef 0 passes the checks, and even that throws, so this model
       * advances only through dV, never through coefficient evaluation.
       */
      public double evaluateCoef(int nProcess, int nCoef, double[] state)
        throws EvaluationException
      {
        if (nProcess != 0) {
          throw new EvaluationException(new StringBuffer().append("Extremum contains only 1 process; nProcess = ").append(nProcess).append("; nCoef = ").append(nCoef).toString());
        }
        if (nCoef != 0) {
          throw new EvaluationException(new StringBuffer().append("Extremum contains only 1 coefficient; nProcess = ").append(nProcess).append("; nCoef = ").append(nCoef).toString());
        }
        throw new EvaluationException("SDE version not implemented yet. It needs jumps!");
      }

      // Returns the increment of the running extremum caused by the current scalar value
      public Context dV(Context previousVal, double tend, double dt, RandomGenerator gen, Context initialVal)
        throws EvaluationException
      {
        // previousVal must give access to a scalar context and must also be this model's own
        // MinContext or MaxContext, because of the cast below; any other type fails with
        // ClassCastException.
        ScalarContext scalarContext;
        try {
          scalarContext = (ScalarContext)previousVal.findAppliableContextOfType(1);
        } catch (ContextNotFoundException exception) {
          throw new ContextNotFoundException(new StringBuffer().append("This model needs a scalar context to be provided by an external model. A scalar context is a generic type of context produced by many models. Its defining characteristic is that it provides a unique real value. Examples of scalar contexts are: price contexts (the scalar value is the price); volatility contexts (the scalar value is the volatility); spot rate models (the scalar value is the spot rate). There are even models which produce more than one value, but still have scalar contexts (for example forward rate models for which the scalar value is considered to be the spot rate). Be sure that you use a compound model and that you include a model with scalar context there. Also you should check that the appropiate context dependencies are set. In this case you should have a dependency of the type: addDependency(<usedContextName>, \"").append(contextName).append("\");").toString(), exception);
        }
        double value = scalarContext.getValue();
        GenericScalarContext increment;
        // The increment depends only on the scalar and the previous extremum; time step, horizon
        // and generator play no part. Worked example for a maximum: running max 10 and value 12
        // give 2, and value 8 gives 0. A minimum's increment is zero or negative: min 5 and value
        // 3 give -2.
        if (extremumType == 0) {
          double min = ((MinContext)previousVal).getMin();
          double dMin = Math.min(min, value) - min;
          increment = new GenericMinContext(contextName, dMin);
        } else {
          double max = ((MaxContext)previousVal).getMax();
          double dMax = Math.max(max, value) - max;
          increment = new GenericMaxContext(contextName, dMax);
        }
        return increment;
      }

      /**
       * Restarts the extremum at the scalar value of the given context; paramShift is not applied,
       * and a context that is not a ScalarContext fails on the cast.
       */
      public StochasticDifferentialModel getUpdatedModel(Context paramContext, double paramShift)
        throws EvaluationException
      {
        double value = ((ScalarContext)paramContext).getValue();
        return new ExtremumModel(contextName, extremumType, value);
      }
    }

    /**
     * Spot rate model fitted to a forward rate curve, with drift and diffusion built once in the
     * constructor as symbolic functions of two variables; coefficient 0 is eta and coefficient 1
     * is the constant sqrBeta.
     */
    private static class FittedHoLee extends BlackScholes.BlackScholesImplementation.RationalSemimartingaleMarkovModel
    {
      /**
       * Diffusion coefficient; beta holds its square, which scales the drift's linear time term.
       */
      private double sqrBeta;
      private double beta;
      private ForwardRate forwardRate;
      private String name;
      private IntervalRat eta;
      private ConstF sqrBetaF;

      public FittedHoLee(String name, ForwardRate rate, double sqrBeta)
        throws EvaluationException
      {
        super();
        // The null check must come before the rate is copied and differentiated.
        if (rate == null) {
          throw new InvalidParametersException("Parameter forwardRate cannot be null");
        }
        // The kept copy serves the initial context and time shifts; eta is built from the argument
        // rate.
        forwardRate = new ForwardRate(rate);
        this.sqrBeta = sqrBeta;
        beta = sqrBeta * sqrBeta;
        this.name = name;
        // drift: f'(t) + beta * (t - t0), extended to the (rate, time) variables
        eta = (IntervalRat)rate.differentiate(1);
        // eta must have two variables before the two-variable linear term is added, since
        // ConstFImpl and MonImpl here are both built with 2.
        eta = (IntervalRat)eta.extension(2, new int[] { 1 });
        ConstFImpl constant = new ConstFImpl(-beta * rate.t0, 2);
        // Worked example: sqrBeta 0.02 gives beta 0.0004, and with t0 1 the added polynomial is
        // 0.0004*t - 0.0004, which is zero at t = t0.
        Pol linearTerm = (Pol)new MonImpl(beta, new int[] { 0, 1 }).add(constant);
        eta = (IntervalRat)eta.add(linearTerm);
        // Constant diffusion function in the same two variables.
        sqrBetaF = new ConstFImpl(this.sqrBeta, 2);
      }

      public int getNVariables()
      {
        return 1;
      }

      public int[] getNFactors()
      {
        return new int[] { 1 };
      }

      /**
       * The spot rate starts at the forward curve's value at its own start time t0.
       */
      public Context getInitialContext()
        throws NotDefinedException
      {
        return new GenericSpotRateContext(name, forwardRate.getValueAt(forwardRate.t0));
      }

      public double[][] getCorrelationMatrix()
      {
        double[][] correlation = new double[1][1];
        correlation[0][0] = 1.0;
        return correlation;
      }

      public int getNumeraire()
      {
        return -1;
      }

      public int getTraded()
      {
        return 0;
      }

      public int getExternal()
      {
        return 0;
      }

      public double[] getExternalVariables(Context paramContext)
      {
        return new double[0];
      }

      public String[] getExternalReferences(Context paramContext)
      {
        return new String[0];
      }

      public int[] getCategoriesForExternalReferences()
      {
        return new int[0];
      }

      /**
       * Returns the prebuilt symbolic functions rather than numbers; each call hands out the same
       * field instances.
       */
      public IntervalRat getCoef(int nProcess, int nCoef)
        throws EvaluationException
      {
        if (nProcess != 0) {
          throw new EvaluationException(new StringBuffer().append("RationalHoLee contains only 1 process; nProcess = ").append(nProcess).append("; nCoef = ").append(nCoef).toString());
        }
        if ((nCoef >= 0) && (nCoef <= 1)) {
          if (nCoef == 0) {
            return eta;
          }
          return sqrBetaF;
        }
        throw new EvaluationException(new StringBuffer().append("RationalHoLee contains only 2 coefficients; nProcess = ").append(nProcess).append("; nCoef = ").append(nCoef).toString());
      }

      /**
       * Shifts the forward curve by paramShift and rebuilds every coefficient from it; the context
       * argument is not read.
       */
      public StochasticDifferentialModel getUpdatedModel(Context paramContext, double paramShift)
        throws EvaluationException
      {
        ForwardRate translatedRate = forwardRate.translateRate(paramShift);
        return new FittedHoLee(name, translatedRate, sqrBeta);
      }
    }

    /**
     * Mean-reverting spot rate model fitted to a forward curve; unlike FittedHoLee it computes its
     * drift numerically per state in evaluateCoef instead of building symbolic functions.
     */
    private static class FittedHullWhite extends BlackScholes.BlackScholesImplementation.SemimartingaleMarkovModel
    {
      private ForwardRate forwardRate;
      /**
       * gamma scales the pull of the rate in the drift's -gamma*state[0] term, sigma is the
       * constant diffusion, and beta stores sigma squared.
       */
      private double gamma;
      private double sigma;
      private double beta;
      private double beta2gamma;
      private String name;

      public FittedHullWhite(String name, ForwardRate rate, double gamma, double sigma)
        throws EvaluationException
      {
        super();
        if (rate == null) {
          throw new InvalidParametersException("Parameter forwardRate cannot be null");
        }
        forwardRate = new ForwardRate(rate);
        this.gamma = gamma;
        this.sigma = sigma;
        beta = sigma * sigma;
        beta2gamma = sigma * sigma / (2.0 * this.gamma);
        this.name = name;
      }

      public int[] getNFactors()
      {
        return new int[] { 1 };
      }

      public int getNVariables()
      {
        return 1;
      }

      public int getNumeraire()
      {
        return -1;
      }

      public int getTraded()
      {
        return 0;
      }

      public int getExternal()
      {
        return 0;
      }

      public double[] getExternalVariables(Context paramContext)
      {
        return new double[0];
      }

      public String[] getExternalReferences(Context paramContext)
      {
        return new String[0];
      }

      public int[] getCategoriesForExternalReferences()
      {
        return new int[0];
      }

      /**
       * The spot rate starts at the forward curve's value at its start time t0.
       */
      public Context getInitialContext()
        throws NotDefinedException
      {
        return new GenericSpotRateContext(name, forwardRate.getValueAt(forwardRate.t0));
      }

      public double[][] getCorrelationMatrix()
      {
        double[][] correlation = new double[1][1];
        correlation[0][0] = 1.0;
        return correlation;
      }

      /**
       * The drift is the forward slope plus gamma times the forward rate, plus a variance term,
       * minus gamma times the current rate. At state time t0 the exponential is 1 and the variance
       * term vanishes: with gamma 0.1, f(t0) 0.03, f'(t0) 0.002 and r 0.03 the drift is 0.002 +
       * 0.003 - 0.003 = 0.002.
       */
      public double evaluateCoef(int nProcess, int nCoef, double[] state)
        throws EvaluationException
      {
        if (nProcess != 0) {
          throw new EvaluationException(new StringBuffer().append("RationalHoLee contains only 1 process; nProcess = ").append(nProcess).append("; nCoef = ").append(nCoef).toString());
        }
        if ((nCoef >= 0) && (nCoef <= 1)) {
          if (nCoef == 0) {
            // state[0] is the spot rate, state[1] the time
            return forwardRate.getKOrderDerivative(1, state[1]) + gamma * forwardRate.getValueAt(state[1]) + beta / (2.0 * gamma) * (1.0 - Math.exp(-2.0 * gamma * (state[1] - forwardRate.t0))) - gamma * state[0];
          }
          // Diffusion is the constant sigma, whatever the state.
          return sigma;
        }
        throw new EvaluationException(new StringBuffer().append("RationalHoLee contains only 2 coefficients; nProcess = ").append(nProcess).append("; nCoef = ").append(nCoef).toString());
      }

      /**
       * Shifts the forward curve by paramShift and rebuilds the model with the same gamma and
       * sigma; the context argument is not read.
       */
      public StochasticDifferentialModel getUpdatedModel(Context paramContext, double paramShift)
        throws EvaluationException
      {
        ForwardRate translatedRate = forwardRate.translateRate(paramShift);
        return new FittedHullWhite(name, translatedRate, gamma, sigma);
      }
    }

    /**
     * Base for contracts whose payoff at a moment depends only on the context graph there, not on
     * the path.
     */
    private static abstract class FixedExchangeMarkovContractCommon extends BlackScholes.BlackScholesImplementation.FixedExchangeMomentsContractCommon
      implements BlackScholes.BlackScholesImplementation.FixedExchangeMarkovContract
    {
      private FixedExchangeMarkovContractCommon()
      {
        super();
      }

      public abstract double getPayoff(int paramInt, BlackScholes.BlackScholesImplementation.ContextGraph paramContextGraph, BlackScholes.BlackScholesImplementation.StochasticDifferentialModel paramStochasticDifferentialModel)
        throws EvaluationException;

      /**
       * Drops the path and delegates, so subclasses implement only the three-argument form while
       * getAccumulatedCashflow still calls the path-aware form.
       */
      public double getPayoff(int paramNMoment, BlackScholes.BlackScholesImplementation.ContextGraph node, BlackScholes.BlackScholesImplementation.Path path, BlackScholes.BlackScholesImplementation.StochasticDifferentialModel model)
        throws EvaluationException
      {
        return getPayoff(paramNMoment, node, model);
      }
    }

    /**
     * Base for contracts paying at a fixed list of moments; getMoments must return them in
     * ascending order for the searches below to hold.
     */
    private static abstract class FixedExchangeMomentsContractCommon extends BlackScholes.BlackScholesImplementation.GeneralContractCommon
      implements BlackScholes.BlackScholesImplementation.FixedExchangeMomentsContract
    {
      private FixedExchangeMomentsContractCommon()
      {
        super();
      }

      public abstract double[] getMoments();

      public abstract int getNMoments();

      public abstract double getPayoff(int paramInt, BlackScholes.BlackScholesImplementation.ContextGraph paramContextGraph, BlackScholes.BlackScholesImplementation.Path paramPath, BlackScholes.BlackScholesImplementation.StochasticDifferentialModel paramStochasticDifferentialModel)
        throws EvaluationException;

      /**
       * Returns the index of the first moment strictly after paramTime, or the moment count when
       * there is none. Example: moments {1,2,3} with time 2 give 2, and with time 3 give 3.
       */
      public final int getFirstMoment(double paramTime)
      {
        double[] moments = getMoments();
        for (int i = 0; i <= moments.length - 1; i++) {
          if (moments[i] > paramTime) {
            return i;
          }
        }
        return moments.length;
      }

      /**
       * Collects the cash exchanges for moments in the window (paramTau0, paramTau1]. The first
       * loop finds the earliest such moment, the second extends the range while moments stay at or
       * below paramTau1, and each moment is priced with the path-aware getPayoff.
       */
      public BlackScholes.BlackScholesImplementation.CashExchange[] getAccumulatedCashflow(double paramTau0, double paramTau1, BlackScholes.BlackScholesImplementation.ContextGraph node, BlackScholes.BlackScholesImplementation.Path path, BlackScholes.BlackScholesImplementation.StochasticDifferentialModel model)
        throws EvaluationException
      {
        double[] moments = getMoments();

        int initialMoment = -1;
        int finalMoment = -1;

        for (int i = 0; i <= getNMoments() - 1; i++) {
          // A moment equal to paramTau1 counts and one equal to paramTau0 does not, so adjacent
          // windows never pay the same moment twice.
          if (((paramTau0 < moments[i]) && (moments[i] < paramTau1)) || (moments[i] == paramTau1)) {
            initialMoment = i;
            break;
          }
        }

        // A window with no moment yields an empty array, never null.
        if (initialMoment == -1) {
          return new BlackScholes.BlackScholesImplementation.CashExchange[0];
        }

        finalMoment = initialMoment;
        // Example: moments {1,2,3}, paramTau0 1 and paramTau1 2.5; the first loop picks index 1,
        // this loop stops at 3 > 2.5, so one exchange at time 2 is returned.
        for (int i = initialMoment + 1; (i <= getNMoments() - 1) && (moments[i] <= paramTau1); i++) {
          finalMoment = i;
        }

        BlackScholes.BlackScholesImplementation.CashExchange[] accCashflow = new BlackScholes.BlackScholesImplementation.CashExchange[finalMoment - initialMoment + 1];
        for (int i = initialMoment; i <= finalMoment; i++) {
          double val = getPayoff(i, node, path, model);
          double t = moments[i];
          accCashflow[(i - initialMoment)] = new BlackScholes.BlackScholesImplementation.CashExchange(val, t);
        }

        return accCashflow;
      }
    }

    /**
     * Builds batches from single draws; subclasses supply only getNextNumber.
     */
    private static abstract class RandomGenerator
      implements BlackScholes.BlackScholesImplementation.SequentialRandomGenerator
    {
      public abstract double getNextNumber();

      /**
       * Fills the array in draw order, consuming paramInt numbers; paramInt 0 gives an empty
       * array.
       */
      public double[] getRandomNumbers(int paramInt)
      {
        double[] randomNumbers = new double[paramInt];
        for (int i = 0; i <= paramInt - 1; i++) {
          randomNumbers[i] = getNextNumber();
        }
        return randomNumbers;
      }
    }

    /**
     * Scalar context that also reports its value as a maximum and adds type 15 to the scalar types
     * 0 and 1.
     */
    private static class GenericMaxContext extends GenericScalarContext
      implements BlackScholes.BlackScholesImplementation.MaxContext
    {
      public GenericMaxContext(String paramName, double paramValue)
      {
        super(paramName, paramValue, new double[0]);
      }

      public GenericMaxContext(GenericMaxContext paramGenericMaxContext)
      {
        super(paramGenericMaxContext);
      }

      public double getMax()
      {
        return getValue();
      }

      public int[] getTypes()
      {
        return new int[] { 0, 1, 15 };
      }

      /**
       * Type 0 depends on no variable, types 1 and 15 depend on local variable 0 (the stored
       * value), and any other type throws.
       */
      public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int paramType) throws EvaluationException
      {
        if (paramType == 0) {
          return new int[0];
        }
        if ((paramType != 1) && (paramType != 15)) {
          throw new EvaluationException(new StringBuffer().append("This context does not support the type: ").append(Context.getTypeName(paramType)).toString());
        }
        return new int[] { 0 };
      }

      /**
       * Uses the copy constructor so a clone is still a GenericMaxContext and passes the
       * MaxContext cast in ExtremumModel.dV.
       */
      public Object clone()
      {
        return new GenericMaxContext(this);
      }
    }

    /**
     * Scalar context that also reports its value as a minimum and adds type 16 to the scalar types
     * 0 and 1.
     */
    private static class GenericMinContext extends GenericScalarContext
      implements BlackScholes.BlackScholesImplementation.MinContext
    {
      public GenericMinContext(String paramName, double paramValue)
      {
        super(paramName, paramValue, new double[0]);
      }

      public GenericMinContext(GenericMinContext paramGenericMinContext)
      {
        super(paramGenericMinContext);
      }

      public double getMin()
      {
        return getValue();
      }

      public int[] getTypes()
      {
        return new int[] { 0, 1, 16 };
      }

      /**
       * Type 0 depends on no variable, types 1 and 16 depend on local variable 0, and any other
       * type throws.
       */
      public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int paramType) throws EvaluationException
      {
        if (paramType == 0) {
          return new int[0];
        }
        if ((paramType != 1) && (paramType != 16)) {
          throw new EvaluationException(new StringBuffer().append("This context does not support the type: ").append(Context.getTypeName(paramType)).toString());
        }
        return new int[] { 0 };
      }

      /**
       * Uses the copy constructor so a clone is still a GenericMinContext and passes the
       * MinContext cast in ExtremumModel.dV.
       */
      public Object clone()
      {
        return new GenericMinContext(this);
      }
    }

    /**
     * Context holding exactly one variable, the scalar value at index 0, together with the given
     * times array.
     */
    private static class GenericScalarContext extends Context
      implements BlackScholes.BlackScholesImplementation.ScalarContextRW
    {
      public GenericScalarContext(String paramName, double paramValue, double[] paramTimes)
      {
        super(paramName, new double[] { paramValue }, paramTimes);
      }

      public GenericScalarContext(GenericScalarContext paramGenericScalarContext)
      {
        super(paramGenericScalarContext);
      }

      public double getValue()
      {
        return getVariable(0);
      }

      public void setValue(double paramValue)
      {
        setVariable(0, paramValue);
      }

      public int getValueIndex()
      {
        return 0;
      }

      public int[] getTypes()
      {
        return new int[] { 0, 1 };
      }

      /**
       * Type 0 gives an empty dependency list and type 1 the value at index 0; every other type
       * throws here, including 15 and 16, which is why the max and min subclasses override this.
       */
      public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int paramType) throws EvaluationException
      {
        switch (paramType)
        {
        case 0:
          return new int[0];
        case 1:
          return new int[] { 0 };
        }
        throw new EvaluationException(new StringBuffer().append("This context does not support the type: ").append(Context.getTypeName(paramType)).toString());
      }

      public Object clone()
      {
        return new GenericScalarContext(this);
      }
    }

    /**
     * Swap of two fixed-rate legs: leg 1 is paid and leg 2 received at each moment, each coupon
     * scaled by its leg's underlying value and its principal, and the principals are exchanged at
     * expiry. Each leg's underlying comes either from a named context or from a contract with its
     * pricer.
     */
    private static class FixedForFixedSwap extends BlackScholes.BlackScholesImplementation.RegularPayoffContractCommon
      implements BlackScholes.BlackScholesImplementation.RegularPayoffContract
    {
      private double principal1;
      private double principal2;
      private double fixedRate1;
      private double fixedRate2;
      private double[] moments;
      private String valueContext1 = null;
      private String valueContext2 = null;

      /**
       * Contract legs; when one is set, the matching context name is null and the pricer of the
       * same leg values it.
       */
      private transient GeneralContract valueContract1 = null;
      private transient GeneralContract valueContract2 = null;
      private Pricer pricer1;
      private Pricer pricer2;
      private double expiry;
      private boolean principalCouponCoincidence;

      /**
       * Master constructor; the public ones only decide, per leg, whether the context name or the
       * contract-and-pricer pair is null.
       */
      private FixedForFixedSwap(double principal1, double principal2, double fixedRate1, double fixedRate2, String valueContext1, String valueContext2, GeneralContract valueContract1, GeneralContract valueContract2, Pricer pricer1, Pricer pricer2, double firstTau, double delta, double expiry)
      {
        super();
        this.principal1 = principal1;
        this.principal2 = principal2;
        this.fixedRate1 = fixedRate1;
        this.fixedRate2 = fixedRate2;
        this.valueContext1 = valueContext1;
        this.valueContext2 = valueContext2;
        this.valueContract1 = valueContract1;
        this.valueContract2 = valueContract2;
        this.pricer1 = pricer1;
        this.pricer2 = pricer2;
        this.expiry = expiry;

        Vector tmpMoments = new Vector();
        // Coupon moments start at firstTau and step by delta while not past expiry; delta must be
        // positive for the loop to end, and firstTau must not exceed expiry, or lastElement finds
        // an empty vector and throws.
        for (double t = firstTau; t <= expiry; t += delta) {
          tmpMoments.add(new Double(t));
        }
        // Exact equality after repeated addition: firstTau 0.5, delta 0.5 and expiry 2 give 0.5,
        // 1, 1.5, 2, with the last equal to expiry, so coupon and principal share the final
        // moment; expiry 2.2 instead gives an extra fifth moment at 2.2.
        if (((Double)tmpMoments.lastElement()).doubleValue() == expiry) {
          moments = new double[tmpMoments.size()];
          moments[(tmpMoments.size() - 1)] = expiry;

          principalCouponCoincidence = true;
        } else {
          // the principal is exchanged at expiry, after the last coupon
          moments = new double[tmpMoments.size() + 1];
          moments[tmpMoments.size()] = expiry;

          principalCouponCoincidence = false;
        }
        for (int i = 0; i <= tmpMoments.size() - 1; i++)
          moments[i] = ((Double)tmpMoments.get(i)).doubleValue();
      }

      public FixedForFixedSwap(double principal1, double principal2, double fixedRate1, double fixedRate2, String valueContext1, String valueContext2, double firstTau, double delta, double expiry)
      {
        this(principal1, principal2, fixedRate1, fixedRate2, valueContext1, valueContext2, null, null, null, null, firstTau, delta, expiry);
      }

      public FixedForFixedSwap(double principal1, double principal2, double fixedRate1, double fixedRate2, GeneralContract valueContract1, Pricer pricer1, String valueContext2, double firstTau, double delta, double expiry)
      {
        this(principal1, principal2, fixedRate1, fixedRate2, null, valueContext2, valueContract1, null, pricer1, null, firstTau, delta, expiry);
      }

      public FixedForFixedSwap(double principal1, double principal2, double fixedRate1, double fixedRate2, String valueContext1, GeneralContract valueContract2, Pricer pricer2, double firstTau, double delta, double expiry)
      {
        this(principal1, principal2, fixedRate1, fixedRate2, valueContext1, null, null, valueContract2, null, pricer2, firstTau, delta, expiry);
      }

      public FixedForFixedSwap(double principal1, double principal2, double fixedRate1, double fixedRate2, GeneralContract valueContract1, Pricer pricer1, GeneralContract valueContract2, Pricer pricer2, double firstTau, double delta, double expiry)
      {
        this(principal1, principal2, fixedRate1, fixedRate2, null, null, valueContract1, valueContract2, pricer1, pricer2, firstTau, delta, expiry);
      }

      public double[] getMoments()
      {
        return moments;
      }

      public int getNMoments()
      {
        return moments.length;
      }

      /**
       * Both underlying values are read at this moment's time; each coupon is rate times
       * underlying value times principal, negative for leg 1 and positive for leg 2.
       */
      public double getPayoff(int nMoment, ContextGraph graphContexts, StochasticDifferentialModel model)
        throws EvaluationException
      {
        double underlyingValue1 = Contracts.getUnderlyingValue(moments[nMoment], graphContexts, model, valueContext1, valueContract1, pricer1, -1);
        double underlyingValue2 = Contracts.getUnderlyingValue(moments[nMoment], graphContexts, model, valueContext2, valueContract2, pricer2, -1);

        // Every moment except an extra final one pays coupons, and when the last coupon falls on
        // expiry the principal exchange is added to it. Example: principal1 100, rate1 0.05,
        // value1 1, principal2 90, rate2 0.06, value2 1.1 give -5 + 5.94 = 0.94, and at a
        // coinciding expiry another -100 + 99 = -1, for -0.06 in total.
        if ((nMoment < getNMoments() - 1) || (principalCouponCoincidence)) {
          double currCoupon1 = fixedRate1;
          double currCoupon2 = fixedRate2;

          double payoff = -currCoupon1 * underlyingValue1 * principal1 + currCoupon2 * underlyingValue2 * principal2;

          if (nMoment == getNMoments() - 1) {
            payoff += -underlyingValue1 * principal1 + underlyingValue2 * principal2;
          }
          return payoff;
        }

        // The extra final moment at expiry exchanges only the principals, with no coupon.
        return -underlyingValue1 * principal1 + underlyingValue2 * principal2;
      }

      public double getExpiry()
      {
        return expiry;
      }

      /**
       * A model update is needed as soon as either leg is valued through a contract rather than a
       * context name.
       */
      public boolean needsUpdatedModel()
      {
        if ((valueContract1 == null) && (valueContract2 == null)) {
          return false;
        }
        return true;
      }
    }
  }
}
