package syvodex.lib.finance.pricing.models.rate;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contexts.ForwardRateContext;
import syvodex.lib.finance.pricing.contexts.ForwardRateVolatilityContext;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.contexts.ContextNotFoundException;
import syvodex.lib.finance.pricing.core.contexts.MultifactorForwardRateVolatilityContext;
import syvodex.lib.finance.pricing.core.models.DeterministModel;
import syvodex.lib.finance.pricing.core.models.MarkovModel;
import syvodex.lib.finance.pricing.core.util.PrincipalComponentAnalysis;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.util.ForwardRate;
import syvodex.lib.finance.pricing.util.functions.Surface;

/**
 * Heath-Jarrow-Morton interest rate model.
 * 
 * <p>Models the term structure of interest rates.
 * The model is defined by means of a vector of instantaneous forward rates
 * with a fixed maturity (i.e. not shrinking in time).
 * 
 * <p>The dynamics are specified as:
 * <PRE><BIG>
 * dF = M<sub>i</sub>(t,F)dt + S<sub>i</sub>(t,F)dWq(t)
 * </BIG></PRE>
 * 
 * <P> The instantaneous forward rates are described by a grid
 * whose size is defined by the input parameter forwardCurveSteps.
 * The diffusion terms S<sub>i</sub> are taken either from the model's
 * volatility surfaces or from a forward rate volatility context, and
 * the drift M<sub>i</sub> is derived from them.
 */
public class HJM extends MarkovModel {
  private double[][][] vol = null;
  private double[][] drift = null;
  private int internalMemorySteps = -1;
  private double delta_t = 0;
  private double memoryStartTime = 0;

  private DeterministModel[] volatilityModels;
  private Surface[] volatilitySurfaces;
  private ForwardRate initialForwardRateCurve;
  private String rateName;
  private String volatilityName;
  private int forwardCurveSteps;

  /**
   * Construct an HJM interest rate model directly given
   * principal components of the forward rate volatility structure.
   * They are represented by the volatilitySurfaces vector.
   *
   * @param rateName Name of the model (and the associated context)
   * @param volatilityName Name of the volatility model (and the associated context); it is used only if the argument volatilitySurfaces is non-null
   * @param initialForwardRateCurve Forward rate curve corresponding to the t = 0 initial instant
   * @param volatilitySurfaces Volatility surfaces, or null if the volatility is supplied by another context.
   * @param forwardCurveSteps Number of forward rates which are tracked
   */
  private HJM(final String rateName, final String volatilityName,
    final ForwardRate initialForwardRateCurve,
    final Surface[] volatilitySurfaces,
    final int forwardCurveSteps) {
    this.volatilitySurfaces = volatilitySurfaces;
    this.forwardCurveSteps = forwardCurveSteps;
    this.initialForwardRateCurve = initialForwardRateCurve;
    this.rateName = rateName;
    this.volatilityName = volatilityName;
  }

  /**
   * Constructor.
   * 
   * @param rateName Name of the model (and the associated context)
   * @param volatilityName Name of the volatility model (and the associated context)
   * @param historicZeroCouponBondPrices nObservations x nMaturities matrix of historical zero-coupon bond prices.
   * @param initialRates Instantaneous forward rates corresponding to the t = 0 initial instant
   * @param maturities Maturities of the rates included into the term structure.
   * @param pcaParameter PCA parameter
   * @param forwardCurveSteps Maximum number of forward rates which can be tracked.
   * @param nObservations Number of rows used to construct the historical zero-bond-price matrix.
   * @param nFactors Number of principal components
   * @param explainedVariance A value between 0 and 1 for the percentage of covariance that should be explained in the PCA analysis
   * @param t0 The t = 0 instant is seen as t0
   */
  public HJM(final String rateName, final String volatilityName,
    final double[][] historicZeroCouponBondPrices,
    final double[] initialRates,
    final double[] maturities,
    final double pcaParameter,
    final int forwardCurveSteps,
    final int nObservations,
    final int nFactors,
    final double explainedVariance,
    final double t0)
    throws BondsException {

    if (historicZeroCouponBondPrices == null) {
      throw new InvalidParametersException("Parameter historicZeroCouponBondPrices cannot be null");
    }
    if (historicZeroCouponBondPrices.length < nObservations) {
      throw new InvalidParametersException("The historicZeroCouponBondPrices matrix contains less rows than nObservations; rows = "
        + historicZeroCouponBondPrices.length + "; nObservations = " + nObservations);
    }

    initialForwardRateCurve = new ForwardRate(initialRates, maturities,
      forwardCurveSteps,
      ForwardRate.LINEAR,
      t0);
    volatilitySurfaces = new PrincipalComponentAnalysis(
      historicZeroCouponBondPrices,
      maturities,
      pcaParameter,
      forwardCurveSteps,
      nObservations,
      nFactors,
      explainedVariance,
      t0
      ).getSurfaces();
    final double maxMaturity = maturities[maturities.length - 1];
    this.forwardCurveSteps = forwardCurveSteps;
    this.rateName = rateName;
    this.volatilityName = volatilityName;
  }

  /**
   * Constructor with fast evolution.
   * It is the same as the basic HJM model, except that there is
   * an extra parameter: nMemorySteps is a number of time steps at which
   * the volatilities and the drift are precomputed.
   * During the simulation the values at the current time are
   * recovered through a linear interpolation between the two
   * neighbouring precomputed time steps.
   *
   * @param rateName Name of the model (and the associated context)
   * @param volatilityName Name of the volatility model (and the associated context)
   * @param historicZeroCouponBondPrices nObservations x nMaturities matrix of historical zero-coupon bond prices.
   * @param initialRates Instantaneous forward rates corresponding to the t = 0 initial instant
   * @param maturities Maturities of the rates included into the term structure.
   * @param pcaParameter PCA parameter
   * @param forwardCurveSteps Maximum number of forward rates which can be tracked.
   * @param nObservations Number of rows used to construct the historical zero-bond-price matrix.
   * @param nFactors Number of principal components
   * @param explainedVariance A value between 0 and 1 for the percentage of covariance that should be explained in the PCA analysis
   * @param memoryStartTime Instant at which the precomputed quantities start.
   * @param nMemorySteps Number of precomputed time steps.
   * @exception BondsException In case of errors
   */
  public HJM(final String rateName, final String volatilityName,
    final double[][] historicZeroCouponBondPrices,
    final double[] initialRates,
    final double[] maturities,
    final double pcaParameter,
    final int forwardCurveSteps,
    final int nObservations,
    final int nFactors,
    final double explainedVariance,
    final double memoryStartTime,
    final int nMemorySteps)
    throws BondsException {
    this(rateName, volatilityName,
      historicZeroCouponBondPrices,
      initialRates,
      maturities,
      pcaParameter,
      forwardCurveSteps,
      nObservations,
      nFactors,
      explainedVariance,
      memoryStartTime);

    final int nFwRates = forwardCurveSteps;
    vol = new double[nMemorySteps][nFactors][nFwRates + 1];
    // Memory steps are evenly spaced from memoryStartTime to the last tracked maturity. For
    // example, a start at 0, a last maturity of 10 and 20 memory steps give delta_t = 0.5.
    delta_t = (maturities[nFwRates - 1] - memoryStartTime) / (double)(nMemorySteps);
    for (int timeStep = 0; timeStep <= nMemorySteps - 1; timeStep ++) {
      for (int factor = 0; factor <= nFactors - 1; factor ++) {
        // Slot 0 of the third index holds the volatility at memoryStartTime itself, and slots
        // 1..nFwRates hold it at the tracked maturities. This keeps the vol indexes aligned with
        // the t[] grid built below, where t[0] is the curve's t0.
        vol[timeStep][factor][0] = volatilitySurfaces[factor].getValueAt(memoryStartTime + timeStep*delta_t, memoryStartTime);
        for (int fwRate = 1; fwRate <= nFwRates; fwRate ++) {
          vol[timeStep][factor][fwRate] = volatilitySurfaces[factor].getValueAt(memoryStartTime + timeStep*delta_t, maturities[fwRate - 1]);
        }
      }
    }
    //-Calculate drift
    final double t[] = new double[nFwRates + 1];
    t[0] = initialForwardRateCurve.t0;
    for (int i = 1; i <= forwardCurveSteps; i ++) {
      t[i] = initialForwardRateCurve.getMaturity(i - 1);
    }
    drift = new double[nMemorySteps][nFwRates];
    for (int timeStep = 0; timeStep <= nMemorySteps - 1; timeStep ++) {
      // Only the forward rates whose maturity lies past the current time get a drift. Entries for
      // tenors before iStart stay at the array's default of 0.
      final int iStart = initialForwardRateCurve.getIntervalForPoint(memoryStartTime + timeStep*delta_t) + 1;
      for (int tenor = iStart; tenor <= nFwRates; tenor ++) {
	drift[timeStep][tenor - 1] = 0;
	for (int factor = 0; factor <= nFactors - 1; factor ++) {
          double integral = 0;
          // The "- 1 + 1" cancels, so iIs is the interval index returned for the current time and
          // iIe is the next grid node.
          final int iIs = initialForwardRateCurve.getIntervalForPoint(memoryStartTime + timeStep*delta_t) - 1 + 1;
          final int iIe = initialForwardRateCurve.getIntervalForPoint(memoryStartTime + timeStep*delta_t) + 1;
          final double t_1 = t[iIs];
          final double t_2 = t[iIe];
          final double s_1 = vol[timeStep][factor][iIs];
          final double s_2 = vol[timeStep][factor][iIe];
          // This is a trapezoid from the current time to the next grid node t_2. The left height
          // is the volatility linearly interpolated at the current time, and the right height is
          // s_2. For example, with t_1 = 1, t_2 = 2, s_1 = 0.01, s_2 = 0.02 and time 1.5, the
          // interpolated volatility is 0.015 and the term is 0.5*(0.015 + 0.02)*0.5 = 0.00875.
          integral += 0.5*((s_1 + (s_2 - s_1)*(memoryStartTime + timeStep*delta_t - t_1)/(t_2 - t_1)) +  s_2)*(t_2 - memoryStartTime - timeStep*delta_t);
          // This adds the trapezoid-rule integral of the volatility over each whole grid interval
          // from t_2 up to the tenor's maturity.
          for (int k = iIe; k <= tenor - 1; k ++) {
            integral += (t[k + 1]-t[k])*(vol[timeStep][factor][k]+vol[timeStep][factor][k+1])/2;
          }
          // Drift is the volatility at the tenor times the integral of the volatility up to that
          // tenor, summed over the factors. This matches the usual no-arbitrage drift of an HJM
          // forward rate.
          drift[timeStep][tenor - 1] += vol[timeStep][factor][tenor]*integral;
	}
      }
    }
    // The field is assigned only after the tables are filled. Until then it keeps the value 0 it
    // was given at declaration.
    this.memoryStartTime = memoryStartTime;
  }

  /**
   * Constructor.
   * 
   * @param rateName Name of the model (and the associated context)
   * @param volatilityName Name of the volatility model (and the associated context)
   * @param historicZeroCouponBondPrices nObservations x nMaturities matrix of historical zero-coupon bond prices.
   * @param initialForwardRateCurve Forward rate curve corresponding to the t = 0 instant.
   * @param pcaParameter PCA parameter
   * @param nObservations Number of rows used to construct history of zero-bond-prices.
   * @param nFactors Number of principal components
   * @param explainedVariance Number between 0 and 1 for the percentage of covariance that should be explained in the PCA analysis
   * @param t0 The t = 0 instant is seen as t0
   * @throws BondsException In case of errors.
   */
  private HJM(final String rateName, final String volatilityName,
    final double[][] historicZeroCouponBondPrices,
    final ForwardRate initialForwardRateCurve,
    final double pcaParameter,
    final int nObservations,
    final int nFactors,
    final double explainedVariance,
    final double t0)
    throws BondsException {

    if (historicZeroCouponBondPrices == null) {
      throw new InvalidParametersException("Parameter historicZeroCouponBondPrices cannot be null");
    }
    if (historicZeroCouponBondPrices.length < nObservations) {
      throw new InvalidParametersException("The historicZeroCouponBondPrices matrix contains less rows than nObservations; rows = "
        + historicZeroCouponBondPrices.length + "; nObservations = " + nObservations);
    }

    this.initialForwardRateCurve = initialForwardRateCurve;
    forwardCurveSteps = initialForwardRateCurve.getNInterpolationPoints();
    final double[] maturities = initialForwardRateCurve.getMaturities();
    volatilitySurfaces = new PrincipalComponentAnalysis(
      historicZeroCouponBondPrices,
      maturities,
      pcaParameter,
      forwardCurveSteps,
      nObservations,
      nFactors,
      explainedVariance,
      t0
      ).getSurfaces();
    final double maxMaturity = maturities[maturities.length - 1];
    this.rateName = rateName;
    this.volatilityName = volatilityName;
  }

  /**
   * Constructor with fast evolution.
   * It is the same as the basic HJM model, except that there is
   * an extra parameter: nMemorySteps is a number of time steps at which
   * the volatilities and the drift are precomputed.
   * During the simulation the values at the current time are
   * recovered through a linear interpolation between the two
   * neighbouring precomputed time steps.
   *
   * @param rateName Name of the model (and the associated context)
   * @param volatilityName Name of the volatility model (and the associated context)
   * @param historicZeroCouponBondPrices nObservations x nMaturities matrix of historical zero-coupon bond prices.
   * @param initialForwardRateCurve Forward rate curve corresponding to the t = 0 instant.
   * @param pcaParameter PCA parameter
   * @param nObservations Number of rows used to construct history of zero-bond-prices.
   * @param nFactors Number of principal components
   * @param explainedVariance Number between 0 and 1 for the percentage of covariance that should be explained in the PCA analysis
   * @param memoryStartTime Instant at which the precomputed quantities start.
   * @param nMemorySteps Number of precomputed time steps.
   * @exception BondsException In case of errors
   */
  public HJM(final String rateName, final String volatilityName,
    final double[][] historicZeroCouponBondPrices,
    final ForwardRate initialForwardRateCurve,
    final double pcaParameter,
    final int nObservations,
    final int nFactors,
    final double explainedVariance,
    final double memoryStartTime,
    final int nMemorySteps)
    throws BondsException {
    this(rateName, volatilityName,
      historicZeroCouponBondPrices,
      initialForwardRateCurve,
      pcaParameter,
      nObservations,
      nFactors,
      explainedVariance,
      memoryStartTime);
    vol = new double[nMemorySteps][nFactors][forwardCurveSteps + 1];
    final double[] maturities = initialForwardRateCurve.getMaturities();
    // This uses the same even spacing as the other fast-evolution constructor, from
    // memoryStartTime to the curve's last maturity.
    delta_t = (maturities[forwardCurveSteps - 1] - memoryStartTime) / (double)(nMemorySteps);
    for (int timeStep = 0; timeStep <= nMemorySteps - 1; timeStep ++) {
      for (int factor = 0; factor <= nFactors - 1; factor ++) {
        // Index 0 holds the volatility at memoryStartTime, and indexes 1..forwardCurveSteps hold
        // it at the curve maturities, matching the t[] grid.
        vol[timeStep][factor][0] = volatilitySurfaces[factor].getValueAt(memoryStartTime + timeStep*delta_t, memoryStartTime);
        for (int fwRate = 1; fwRate <= forwardCurveSteps; fwRate ++) {
          vol[timeStep][factor][fwRate] = volatilitySurfaces[factor].getValueAt(memoryStartTime + timeStep*delta_t, maturities[fwRate - 1]);
        }
      }
    }
    //-Calculate drift
    final double t[] = new double[forwardCurveSteps + 1];
    t[0] = initialForwardRateCurve.t0;
    for (int i = 1; i <= forwardCurveSteps; i ++) {
      t[i] = initialForwardRateCurve.getMaturity(i - 1);
    }
    drift = new double[nMemorySteps][forwardCurveSteps];
    for (int timeStep = 0; timeStep <= nMemorySteps - 1; timeStep ++) {
      // The drift is computed only for the forward rates maturing after the current memory time.
      final int iStart = initialForwardRateCurve.getIntervalForPoint(memoryStartTime + timeStep*delta_t) + 1;
      for (int tenor = iStart; tenor <= forwardCurveSteps; tenor ++) {
	drift[timeStep][tenor - 1] = 0;
	for (int factor = 0; factor <= nFactors - 1; factor ++) {
          double integral = 0;
          final int iIs = initialForwardRateCurve.getIntervalForPoint(memoryStartTime + timeStep*delta_t) - 1 + 1;
          final int iIe = initialForwardRateCurve.getIntervalForPoint(memoryStartTime + timeStep*delta_t) + 1;
          final double t_1 = t[iIs];
          final double t_2 = t[iIe];
          final double s_1 = vol[timeStep][factor][iIs];
          final double s_2 = vol[timeStep][factor][iIe];
          // This is the partial trapezoid from the current memory time to the next grid node,
          // using the linearly interpolated volatility as the left height.
          integral += 0.5*((s_1 + (s_2 - s_1)*(memoryStartTime + timeStep*delta_t - t_1)/(t_2 - t_1)) +  s_2)*(t_2 - memoryStartTime - timeStep*delta_t);
          for (int k = iIe; k <= tenor - 1; k ++) {
            integral += (t[k + 1]-t[k])*(vol[timeStep][factor][k]+vol[timeStep][factor][k+1])/2;
          }
          // The drift accumulates over the factors as the volatility at the tenor times the
          // integrated volatility.
          drift[timeStep][tenor - 1] += vol[timeStep][factor][tenor]*integral;
	}
      }
    }
    this.memoryStartTime = memoryStartTime;
  }

  /**
   * Constructor.
   * This constructor provides lazy initialization; the volatility
   * is taken from another context during the evolution.
   * 
   * @param initialForwardRateCurve Forward rate curve corresponding to the t = 0 initial instant.
   * @param nFactors Number of volatility factors associated with the model (not used).
   * @throws InvalidParametersException In case parameter initialForwardRateCurve is null
   */
  public HJM(final String rateName,
    final ForwardRate initialForwardRateCurve,
    final int nFactors)
    throws InvalidParametersException {

    if (initialForwardRateCurve == null) {
      throw new InvalidParametersException("Parameter initialForwardRateCurve cannot be null");
    }

    this.initialForwardRateCurve = initialForwardRateCurve;
    forwardCurveSteps = initialForwardRateCurve.getNInterpolationPoints();
    this.rateName = rateName;
  }

  /**
   * Number of variables.
   * 
   * @return the number of tracked forward rates.
   */
  public int getNVariables() {
    return forwardCurveSteps;
  }

  /**
   * Number of factors.
   * 
   * @return a vector of length getNVariables() holding for every forward rate
   * the number of volatility surfaces, or zeroes if the model has no volatility surfaces.
   */
  public int[] getNFactors() {
    final int[] dim = new int[getNVariables()];
    // The loop body is in the update clause. Every entry receives the same factor count, or 0 when
    // there are no model surfaces.
    for (int i = 0; i <= dim.length - 1; dim[i] = (volatilitySurfaces == null)? 0:volatilitySurfaces.length, i ++);
    return dim;
  }

  /**
   * No numeraire is used in the model.
   * 
   * @return -1.
   */
  public int getNumeraire() {
    return -1;
  }

  /**
   * Get initial context.
   * 
   * @return null in case of error.
   */
  public Context getInitialContext() {
    // With no surfaces of its own, the model's initial context holds only the rate. Otherwise the
    // rate context is linked in a graph with a volatility context built from the surfaces, and
    // node 0 of that graph is returned.
    if (volatilitySurfaces == null) {
      try {
	return new HJMContext(this, rateName, initialForwardRateCurve, initialForwardRateCurve.t0);
      } catch (BondsException e) {
	// Failures here are printed and turned into a null return rather than propagated.
	System.out.println("Warning: exception caught; stack is:");
	e.printStackTrace();
	return null;
      }
    } else {
      try {
	return new ContextGraph(new HJMContext(this, rateName, initialForwardRateCurve, initialForwardRateCurve.t0),
	  new HJMFwRateVolatilityContext(this, volatilityName, volatilitySurfaces, initialForwardRateCurve.getNInterpolationPoints(), initialForwardRateCurve.t0)).getNode(0);
      } catch (BondsException e) {
	System.out.println("Warning: exception caught; stack is:");
	e.printStackTrace();
	return null;
      }
    }
  }

  /**
   * Correlation matrix.
   * 
   * @return The identity matrix, because there is no explicit correlation relationship between brownian
   * motions; the principal components form an orthonormal basis for IR^total_factors.
   */
  public double[][] getCorrelationMatrix() {
    // The size comes from getTotalFactors, and the loop fills in the identity matrix.
    final double[][] q = new double[getTotalFactors()][getTotalFactors()];
    for (int row = 0; row <= getTotalFactors() - 1; row ++) {
      for (int col = 0; col <= getTotalFactors() - 1; col ++) {
	if (row == col) { q[row][col] = 1; } else { q[row][col] = 0; }
      }
    }
    return q;
  }

  /**
   * Presents a single-factor forward rate volatility context as a multifactor one.
   */
  private class DummyContext implements MultifactorForwardRateVolatilityContext {
    /**
     * This is the wrapped single-factor context. Every request for a factor other than 0 yields 0.
     */
    ForwardRateVolatilityContext context;
    public DummyContext(final ForwardRateVolatilityContext vol0) {
      context = vol0;
    }
    public double getVolatility(final double t) throws NotDefinedException {
      return getVolatility(0,t);
    }
    public double getVolatility(final int factor, final double t) throws NotDefinedException {
      if (factor != 0) {
	System.out.println("HJM.DummyContext: Warning more components requested than available");
	return 0;
      } else {
	return context.getVolatility(t);
      }
    }
    public int getNFactors() { return 1; }
  };

  /**
   * This advances the forward curve by one step of length deltaT. The increment is the drift times
   * deltaT plus, for each factor, the volatility times sqrt(deltaT) times a standard normal draw.
   * The curve is then rebuilt and rewrapped into a new context at time t.
   */
  public Context dV(final Context context, final double t, final double deltaT, final RandomGenerator gen, final Context newContext)
    throws BondsException {
    MultifactorForwardRateVolatilityContext volContext0;
    //-Volatility supplied by another context (types 8 = multifactor, 7 = single factor forward rate volatility)
    if (volatilitySurfaces == null) {
      final HJMContext hjmContext0 = (HJMContext)context;

      try {
	//-Check for a vol function
	volContext0 = (MultifactorForwardRateVolatilityContext)context.findAppliableContextOfType(Context.MULTIFACTOR_FORWARD_RATE_VOLATILITY);
      } catch (ContextNotFoundException e0) {
	final ForwardRateVolatilityContext volContext1 = (ForwardRateVolatilityContext)context.findAppliableContextOfType(Context.FORWARD_RATE_VOLATILITY);
	volContext0 = new DummyContext(volContext1);
      }
    } else {
      //-Volatility from the model's own surfaces
      final HJMContext hjmContext0 = (HJMContext)context;
      try {
        // This branch looks for type 7, which HJMFwRateVolatilityContext also supports, and casts
        // the result to the multifactor interface.
        volContext0 = (MultifactorForwardRateVolatilityContext)context.findAppliableContextOfType(Context.FORWARD_RATE_VOLATILITY);
      } catch (ContextNotFoundException e) {
	System.out.println("Warning: internal volatility should have been initialized; stack is:");
	e.printStackTrace();
	// When no volatility context is found, the method returns null and the step is not taken.
	return null;
      }
    }
    //-Simulate distribution defined in the rate
    final double[] pnew = new double[getNVariables()];
    // The draws come from gen, a standard normal generator, and form one block of
    // forwardCurveSteps values per factor. Factor i for rate j reads index j + forwardCurveSteps*i.
    final double[] dp = gen.getRandomNumbers(volContext0.getNFactors()*forwardCurveSteps);
    final double sqrtDeltaT = Math.sqrt(deltaT);
    final double[] definiteIntegral = new double[forwardCurveSteps];
    // Index 0 of q holds the volatility at t0, and rate j uses q[factor][j + 1]. This is the same
    // shift that the precomputed vol tables use.
    final double[][] q = new double[volContext0.getNFactors()][forwardCurveSteps + 1];
    if (vol == null) {
      final double times[] = new double[forwardCurveSteps + 1];
      times[0] = initialForwardRateCurve.t0;
      for (int i = 1; i <= forwardCurveSteps; i ++) {
	times[i] = initialForwardRateCurve.getMaturity(i - 1);
      }
      //-Calculate the diffusion part first
      for (int factor = 0; factor <= volContext0.getNFactors() - 1; factor ++) {
	q[factor][0] = volContext0.getVolatility(factor, initialForwardRateCurve.t0);             //--> index 0 holds the volatility at t0
	for (int i = 1; i <= forwardCurveSteps; i ++) {
	  q[factor][i] = volContext0.getVolatility(factor, initialForwardRateCurve.getMaturity(i - 1));
	}
      }
      //-...and proceed with the drift part
      final int iStart = initialForwardRateCurve.getIntervalForPoint(t) + 1;
      for (int tenor = iStart; tenor <= forwardCurveSteps; tenor ++) {
	definiteIntegral[tenor - 1] = 0;
	for (int factor = 0; factor <= volContext0.getNFactors() - 1; factor ++) {
	  double int0 = 0;
	  final int iIs = initialForwardRateCurve.getIntervalForPoint(t) - 1 + 1;
	  final int iIe = initialForwardRateCurve.getIntervalForPoint(t) + 1;
	  final double t_1 = times[iIs];
	  final double t_2 = times[iIe];
	  final double s_1 = q[factor][iIs];
	  final double s_2 = q[factor][iIe];
	  // This is the partial trapezoid from t to the next grid node, using the volatility
	  // interpolated at t as its left height.
	  int0 += 0.5*((s_1 + (s_2 - s_1)*(t - t_1)/(t_2 - t_1)) +  s_2)*(t_2 - t);
	  for (int k = iIe; k <= tenor - 1; k ++) {
	    int0 += (times[k + 1]-times[k])*(q[factor][k]+q[factor][k+1])/2;
	  }
	  definiteIntegral[tenor - 1] += q[factor][tenor]*int0;
	}
      }
    } else {
      //-Direct estimation from the precomputed drift and volatilities
      final double memoryStartTime = this.memoryStartTime;
      // i1 is the memory step at or before t, and i2 is the next step, capped at the last one. A t
      // outside [memoryStartTime, memoryStartTime + nMemorySteps*delta_t) gives indexes
      // outside the tables.
      final int i1 = (int)(Math.round(Math.floor((t - memoryStartTime)/delta_t)));
      final int i2 = Math.min(i1 + 1, drift.length - 1);
      final double t1 = memoryStartTime + i1*delta_t;
      for (int i = 0; i <= forwardCurveSteps - 1; i ++) {
	//-Linear interpolation of the drift matrix point corresponding to t and i
	definiteIntegral[i] = drift[i1][i] + (drift[i2][i] - drift[i1][i])*(t - t1)/delta_t;
	for (int j = 0; j <= volContext0.getNFactors() - 1; j ++) {
	  final double s_1 = vol[i1][j][i + 1];
	  final double s_2 = vol[i2][j][i + 1];
	  // This fills q[j][i + 1] from vol[..][j][i + 1] with the same index.
	  q[j][i + 1] = s_1 + (s_2 - s_1)*(t - t1)/delta_t;
	}
      }
    }
    //-Calculate new rate by successive additions
    for (int j = 0; j <= forwardCurveSteps - 1; j ++) {
      pnew[j] = definiteIntegral[j]*deltaT;
      for (int i = 0; i <= volContext0.getNFactors() - 1; i ++) {
	// The diffusion reads the volatility at index j + 1, because index 0 corresponds to t0.
	pnew[j] += q[i][j + 1]*sqrtDeltaT*dp[j + forwardCurveSteps*i];
      }
    }
    //-Update state and variables currently tracked
    if (volatilitySurfaces == null) {
      // The new curve keeps the original maturities, point count, interpolation type and t0. Only
      // the tracked values and the context time change.
      return new HJMContext(this, rateName, new ForwardRate(pnew, initialForwardRateCurve.getMaturities(), forwardCurveSteps, initialForwardRateCurve.getInterpolationType(), initialForwardRateCurve.t0), t);
    } else {
      return new ContextGraph(new HJMContext(this, rateName, new ForwardRate(pnew, initialForwardRateCurve.getMaturities(), forwardCurveSteps, initialForwardRateCurve.getInterpolationType(), initialForwardRateCurve.t0), t),
	new HJMFwRateVolatilityContext(this, volatilityName, volatilitySurfaces, forwardCurveSteps, t)).getNode(0);
    }
  }

  /**
   * Update the model for the given context.
   * 
   * @param context HJM context.
   * @param time Current simulation time.
   * @return A new model whose initial forward rate curve is the context's curve translated to the new time.
   * @exception BondsException in case of malfunctions/bad initializations.
   */
  public StochasticDifferentialModel getUpdatedModel(final Context context, final double time)
    throws BondsException {
    HJM model;
    if (volatilitySurfaces == null) {
      // The new model is built from the context's curve shifted to the given time. The surfaces
      // and names are carried over, but the precomputed tables are not.
      final ForwardRate newRate = ((HJMContext)context).getForwardRate().translateRate(time);
      model = new HJM(rateName, newRate, newRate.getNInterpolationPoints());
    } else {
      final ForwardRate newRate = ((HJMContext)context).getForwardRate().translateRate(time);
      model = new HJM(rateName, volatilityName, newRate, volatilitySurfaces, newRate.getNInterpolationPoints());
    }
    return model;
  }

  /**
   * Interest rate context.
   * Holds the forward rate curve; its variables are the interpolation points of the curve.
   */
   private static class HJMContext extends Context implements ForwardRateContext {
    ForwardRate IR;
    int nIntervals;
    private final HJM parent;

    public HJMContext(final HJM parent, final String contextName,
      final double[] v0, final double[] maturities,
       final int nStates,
       final double guaranteedT0, final double actualT0)
       throws BondsException {
      this(parent, contextName, new ForwardRate(v0, maturities, nStates, ForwardRate.CONSTANT, guaranteedT0), actualT0);
    }

    /**
     * Constructor.
     * 
     * @param contextName Name of the context
     * @param fwRate Forward rate
     * @param t Date of spot rate
     * @throws InvalidParametersException In case validity conditions are not respected
     */
    public HJMContext(final HJM parent,
      final String contextName,
      final ForwardRate fwRate,
      final double t)
      throws InvalidParametersException {
      // The context has one variable per interpolation point of the curve, and a single memory
      // variable that holds the time t.
      super(contextName, new double[fwRate.getNInterpolationPoints()], new double[]{t});
      this.parent = parent;
      nIntervals = getNVariables();
      IR = fwRate;
      // The interpolation type of the supplied curve is forced to 0, and this change shows on the
      // caller's ForwardRate object too.
      IR.setInterpolationType(ForwardRate.CONSTANT);
      for (int i = 0; i <= nIntervals - 1; i ++) {
        // Filling the variables through the overridden setVariable also writes each value back
        // into the curve.
        setVariable(i, fwRate.getInterpolationPoint(i));
      }
      //-Set name
      super.setName(contextName);
    }

    private HJMContext(final HJM parent, final HJMContext originating) throws BondsException {
      super(originating);
      this.parent = parent;
      nIntervals = originating.getNVariables();
      // The clone gets its own ForwardRate built from the original's curve. This keeps setVariable
      // calls on the clone from reaching the original curve through a shared reference.
      IR = new ForwardRate(originating.IR);
    }

    ForwardRate getForwardRate() {
      return IR;
    }

    /**
     * Interest rate at 0 term.
     * 
     * @throws BondsException malfunction in internal methods
     * @return Instantaneous forward rate at the spot date; 0 if it is not defined
     */
    public double getValue() throws BondsException {
      try {
        return getInstantaneousForwardRate(getSpotDate());
      } catch (NotDefinedException e0) {
        System.out.println("Warning: spot rate is not defined in HJMContext");
        e0.printStackTrace();
        return 0;
      }
    }

    /**
     * Spot date.
     * 
     * @return Spot date corresponding to the first instantaneous forward rate.
     */
    public double getSpotDate() throws BondsException {
      // Memory variable 0 is the time that was set at construction and advanced by
      // getUpdatedMemoryVariables.
      return getMemoryVariable(0);
    }

    /**
     * Spot rate (continuous compounding).
     * 
     * @exception BondsException malfunction in internal methods
     * @return getValue()
     */
    public double getSpotRate() throws BondsException {
      return getValue();
    }

    /**
     * Instantaneous forward rate at the given instant.
     * 
     * @param t Instant at which one wants the instantaneous forward rate
     * @return Instantaneous forward rate
     * @throws NotDefinedException in case the input parameter t is out of the interpolation range
     */
    public double getInstantaneousForwardRate(final double t)
      throws NotDefinedException {
      return IR.getValueAt(t);
    }

    /**
     * Average forward rate between t0 and t1.
     * 
     * @param t0 First instant involved
     * @param t1 Second instant involved
     * @return Average of getInstantaneousForwardRate(x) between t0 and t1
     */
    public double getForwardRate(final double t0, final double t1)
      throws NotDefinedException {
      // This divides by t1 - t0, so equal instants give a division by zero.
      return IR.getIntegral(t0,t1)/(t1 - t0);
    }
    
    /**
     * Getter.
     * @return the supported context types
     */
    public int[] getTypes() {
      return new int[] {
        Context.VOID,
        Context.SPOT_RATE,
        Context.FORWARD_RATE
      };
    }

    /**
     * Getter.
     * 
     * @param type Query type
     * @return An empty set for type 0; the indexes of all variables for types 4 and 6.
     * @throws BondsException if the type is not supported
     */
    public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(final int type) throws BondsException {
      if (type == Context.VOID) {
        return new int[0];
      } else if (type == Context.SPOT_RATE || type == Context.FORWARD_RATE) {
        final int[] set = new int[getNVariables()];
      	for (int i = 0; i <= getNVariables() - 1; i ++) {
      	  set[i] = i;
      	}
        return set;
      }	else {
      	throw new BondsException("This context does not support the type: " + Context.getTypeName(type));
      }
    }

    /**
     * Setter.
     * This method overrides parent's definition in order to
     * reflect changes of the variables on the forward rate curve.
     */
    public void setVariable(final int i, final double v) {
      super.setVariable(i, v);
      // Each variable update is mirrored into the curve's interpolation point so the rate queries
      // see the new value.
      IR.setInterpolationPoint(i, v);
    }

    /**
     * Update memory variables.
     * 
     * @return { dT + deltaT }
     */
    public double[] getUpdatedMemoryVariables(final double dT,final  double deltaT) {
      return new double[]{dT + deltaT};
    }

    /**
     * Clone method redefinition.
     * 
     * @return A new instance whose variables and memory variables correspond to this context's ones.
     */
    public Object clone() {
      try {
	return new HJMContext(parent, this);
      } catch (BondsException e0) {
	throw new RuntimeException("Exception caught in rat.getFunctions(); probably it's an interpolation error", e0);
      }
    }
  };

  private static class HJMFwRateVolatilityContext extends Context implements MultifactorForwardRateVolatilityContext {
    private final HJM parent;
    private Surface[] volatilitySurfaces;
    int nIntervals;

    public HJMFwRateVolatilityContext(final HJM parent,
      final String contextName,
      final Surface[] volatilitySurfaces,
      final int nIntervals,
      final double t0)
      throws InvalidParametersException {
      // This context has no state variables. Its only memory variable is the time at which the
      // surfaces are evaluated.
      super(contextName, new double[0], new double[]{t0});
      this.parent = parent;
      this.volatilitySurfaces = volatilitySurfaces;
      this.nIntervals = nIntervals;
      super.setName(contextName);
    }
    private HJMFwRateVolatilityContext(final HJM parent, final HJMFwRateVolatilityContext originating) {
      super(originating);
      this.parent = parent;
      // The clone shares the surface array with the original rather than copying it.
      this.volatilitySurfaces = originating.volatilitySurfaces;
      this.nIntervals = originating.nIntervals;
    }

    /**
     * Estimate volatility.
     * @return getVolatility(0,T)
     */
    public double getVolatility(final double T) throws NotDefinedException {
      return getVolatility(0,T);
    }

    /**
     * Update memory variables.
     * 
     * @return { t0 + deltaT }
     */
    public double[] getUpdatedMemoryVariables(final double t0, final double deltaT) {
      return new double[] { t0 + deltaT };
    }

    /**
     * Estimate volatility.
     * 
     * @param factor nth stochastic factor for which volatility has to be found
     * @param T Value of abscissa point for which volatility has to be found
     * @return 0 if the factor is out of range.
     * @exception NotDefinedException In case the volatility surface is not defined at the requested point
     */
    public double getVolatility(final int factor, final double T)
      throws NotDefinedException {
      try {
	if (factor >= 0 && factor < volatilitySurfaces.length) {
	  // The surfaces are evaluated at the context's current time, taken from memory variable 0,
	  // and at the abscissa T.
	  return volatilitySurfaces[factor].getValueAt(getMemoryVariable(0), T);
	} else {
	  System.out.println("HJM.HJMContext: Warning more components requested than available");
	  // A factor index out of range gives 0 after a printed warning, and no exception is thrown.
	  return 0;
	}
      } catch (BondsException e0) {
	throw new NotDefinedException("HJMFwRateVolatilityContext: volatility no defined for component = "+factor+" T = "+T, e0);
      }
    }

    /**
     * Get number of factors.
     * @return volatilitySurfaces.length
     */
    public int getNFactors() { return volatilitySurfaces.length; }

    /**
     * Return accepted types.
     * 
     * @return the supported context types
     */
    public int[] getTypes() {
      return new int[] {
	Context.VOID,
        Context.FORWARD_RATE_VOLATILITY,
        Context.MULTIFACTOR_FORWARD_RATE_VOLATILITY
      };
    }

    /**
     * Get range.
     * 
     * @param type See accepted values
     * @return An empty set for type 0; the indexes of all variables for types 7 and 8.
     * @throws BondsException if the type is not supported
     */
    public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(final int type) throws BondsException {
      if (type == Context.VOID) {
        return new int[0];
      } else if (type == Context.FORWARD_RATE_VOLATILITY || type == Context.MULTIFACTOR_FORWARD_RATE_VOLATILITY) {
        final int[] dimset = new int[getNVariables()];
        for (int i = 0; i <= getNVariables() - 1; i ++) {
          dimset[i] = i;
        }
        return dimset;
      }	else {
      	throw new BondsException("This context does not support the type: " + Context.getTypeName(type));
      }
    }

    /**
     * Clone method redefinition.
     * 
     * @return A new instance whose variables and memory variables correspond to this context's ones.
     */
    public Object clone() {
      return new HJMFwRateVolatilityContext(parent, this);
    }
  };
}
