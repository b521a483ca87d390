package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.Date;

import syvodex.lib.calendar.BusinessCalendar;
import syvodex.lib.calendar.cities.BusinessCalendarTimeConversions;

/**
 * <TT>FiniteDifference</TT> is a class that is used to perform Finite
 * Differencing valuation of certain exotic options using the explicit, fully implicit or
 * Crank-Nicholson scheme. European exercise and early exercise are supported. The supported path
 * dependency types are: not path dependent, Asian arithmetic, Asian geometric, lookback max and
 * lookback min.
 * <p><BR>
 * The <TT>FiniteDifference</TT> class:<br>
 * <UL><BR>
 * <LI>has public constructors;</LI>
 * <LI>has public setters for the payoff function and the boundaries;</LI>
 * <LI>has no getters;</LI>
 * <LI>has public pricing methods.</LI>
 * </UL></p>
 * <p><I>This is a demo version: the setters and pricing methods of all instances together can be
 * invoked 700 times per Virtual Machine instance, after which they throw a
 * <TT>FiniteDifferenceDemoException</TT>.</I></P>
 * <p><BR>
 * There are no setters for scheme, epsilon, early exercise type, path dependency type, time steps,
 * stock steps, path steps and sampling period. These parameters are passed directly as arguments of
 * the pricing methods using the following codes:
 * <UL><BR>
 * <LI>scheme: <TT>6</TT> explicit, <TT>7</TT> fully implicit, <TT>8</TT> Crank-Nicholson;</LI>
 * <LI>early exercise: <TT>1</TT> allows early exercise, any other value does not;</LI>
 * <LI>path dependency type: <TT>-1</TT> not path dependent, <TT>2</TT> Asian arithmetic,
 * <TT>3</TT> Asian geometric, <TT>4</TT> lookback max, <TT>5</TT> lookback min.</LI>
 * </UL></p>
 * <p><BR>
 * For the strongly path dependent methods a table of option values versus
 * <I>stock_price_steps</I> stock price nodes and <I>path_dep_steps</I> path variable nodes
 * is computed. The payoff function receives both the stock price and the path variable.
 * </p>
 * <p><BR>
 * The algorithm can be described as follows:
 * <UL>
 * <LI>The time to maturity is split into <I>TimeSteps</I> equal steps; a sampling of the path
 * variable takes place every <I>samplingPeriod</I> time steps.</LI>
 * <LI><I>Afill[i][j]</I> and <I>Aprim[i][j]</I> hold the option value at the i-th stock price node
 * and the j-th path variable node; both are filled with the payoff at time 0.</LI>
 * <LI>At every sampling step the path variable of each node is updated through the updating
 * formula of the path dependency type, and the option value is linearly interpolated between the
 * two neighbouring path nodes.</LI>
 * <LI>Then one time step of the chosen scheme is applied along the stock price direction, followed
 * by the boundary conditions.</LI>
 * </UL>
 * </p>
 * <p>
 * The price for a given spot price is finally read from the node nearest to it. The non strongly
 * path dependent methods use a simple <I>[0..stock_price_steps - 1]</I> array instead of the table.
 * </p>
 */

public class FiniteDifference implements Serializable {

  /**
   * Object implementing the pricing methods; the public methods delegate to it.
   */
  private FiniteDifferenceImplementation reference = null;

  /**
   * Constructor. Creates a <TT>FiniteDifference</TT> pricing class
   * without any settings.
   *
   */
  public FiniteDifference() {
    reference = new FiniteDifferenceImplementation();
  }

  /**
   * Constructor. Creates a <TT>FiniteDifference</TT> pricing class
   * with the <i>payoff</i> function and <i>boundaries</i> given as
   * <TT>syvodex.lib.finance.options.exotic.PayoffFunction</TT> and <TT>syvodex.lib.finance.options.exotic.Boundaries</TT>
   * implementations. These have to be implemented by the user with methods to access
   * a payoff function specific to the wanted option and methods to describe the boundaries to apply
   * to the partial differential equation.
   *
   * @param payoff a class implementing the PayoffFunction interface.
   * @param boundaries a class implementing the Boundaries interface
   */

  public FiniteDifference(PayoffFunction payoff, Boundaries boundaries) {
    reference = new FiniteDifferenceImplementation(payoff, boundaries);
  }


  /**
   * Replaces the <TT>PayoffFunction</TT> in this object by the
   * <TT>PayoffFunction</TT> given as an argument. All subsequent
   * calculation will use the new payoff function.
   *
   * @param payoff A class implementing the PayoffFunction interface.
   * @exception FiniteDifferenceDemoException if the number of invocations is exhausted.
   */

  public void setPayoffFunction(PayoffFunction payoff) throws FiniteDifferenceDemoException {
    // Counts against the shared invocation limit before the setting changes. An exhausted limit
    // leaves the current payoff in place.
    payUp();
    reference.setPayoffFunction(payoff);
  }

  /**
   * Replaces the <TT>Boundaries</TT> in this object by the
   * <TT>Boundaries</TT> given as an argument. All subsequent
   * calculation will use the new boundaries.
   *
   * @param boundaries a class implementing the Boundaries interface
   * @exception FiniteDifferenceDemoException if the number of invocations is exhausted.
   */
  public void setBoundaries(Boundaries boundaries) throws FiniteDifferenceDemoException {
    // Same rule as the payoff setter: once the limit is reached the boundaries are not replaced.
    payUp();
    reference.setBoundaries(boundaries);
  }



  /**
   * Performs the option valuation using the Finite Differencing method
   * and returns the price of the option.<br>
   * The time to maturity is computed from the two dates with the given business calendar.<br>
   * Look at the presentation of the class for more information.
   *
   * @param scheme numerical computation scheme: 6 explicit, 7 fully implicit, 8 Crank-Nicholson.
   * @param early_exercise early exercise type: 1 allows early exercise.
   * @param settlement_date the date on which the settlement or valuation is being done
   * @param delivery_date the date of delivery.
   * @param spot_price spot asset price.
   * @param dividend dividend.
   * @param rate interest rate.
   * @param sigma volatility.
   * @param spot_price_max maximum asset price of the grid.
   * @param TimeSteps number of time steps.
   * @param stock_price_steps number of asset price nodes; the price step is spot_price_max / stock_price_steps.
   * @param epsilon convergence tolerance of the SOR iteration used for early exercise with the implicit schemes.
   * @param business_calendar business calendar to compute date to year fraction.
   *
   * @return the fair price for the option
   *
   * @exception ExoticOptionsException if the data is not correct
   * @exception FiniteDifferenceDemoException if the number of invocations is exhausted.
   */
  public double finiteDifferencing(int scheme,
                                   int early_exercise,
                                   Date settlement_date,
                                   Date delivery_date,
                                   double spot_price,
                                   double dividend,
                                   double rate,
                                   double sigma,
                                   double spot_price_max,
                                   int TimeSteps,
                                   int stock_price_steps,
                                   double epsilon,
                                   BusinessCalendar business_calendar) throws ExoticOptionsException, FiniteDifferenceDemoException {
    payUp();
    // The dates are converted to a year fraction before pricing, so the scheme only ever sees
    // expiry in years.
    return reference.finiteDifferencing(scheme,
                                        early_exercise,
                                        BusinessCalendarTimeConversions.yearsBetweenAsDouble(settlement_date, delivery_date, business_calendar),
                                        spot_price,
                                        dividend,
                                        rate,
                                        sigma,
                                        spot_price_max,
                                        TimeSteps,
                                        stock_price_steps,
                                        epsilon
                                        );
  }



  /**
   * Performs the option valuation using the Finite Differencing method
   * and returns the price of the option.<br>
   * The computed price is not path dependent; for strongly path dependent
   * payoff functions use <TT>finiteDifferencingStronglyPathDependent</TT>.<br>
   * Look at the presentation of the class for more information.
   *
   * @param scheme numerical computation scheme: 6 explicit, 7 fully implicit, 8 Crank-Nicholson.
   * @param early_exercise early exercise type: 1 allows early exercise.
   * @param expiry the time to maturity of the option in year fraction
   * @param spot_price the spot price of the asset
   * @param dividend dividend.
   * @param rate interest rate
   * @param sigma volatility
   * @param spot_price_max maximum asset price of the grid.
   * @param TimeSteps number of time steps.
   * @param stock_price_steps number of asset price nodes; the price step is spot_price_max / stock_price_steps.
   * @param epsilon convergence tolerance of the SOR iteration used for early exercise with the implicit schemes.
   *
   * @return the fair price for the option
   *
   * @exception ExoticOptionsException if the data is not correct
   * @exception FiniteDifferenceDemoException if the number of invocations is exhausted.
   *
   */
  public double finiteDifferencing(int scheme,
                                   int early_exercise,
                                   double expiry,
                                   double spot_price,
                                   double dividend,
                                   double rate,
                                   double sigma,
                                   double spot_price_max,
                                   int TimeSteps,
                                   int stock_price_steps,
                                   double epsilon) throws ExoticOptionsException, FiniteDifferenceDemoException {
    payUp();
    return reference.finiteDifferencing(scheme,
                                        early_exercise,
                                        expiry,
                                        spot_price,
                                        dividend,
                                        rate,
                                        sigma,
                                        spot_price_max,
                                        TimeSteps,
                                        stock_price_steps,
                                        epsilon);
  }

  /**
   * Performs the valuation of a strongly path dependent option using the Finite Differencing method
   * and returns the price of the option.<br>
   * The time to maturity is computed from the two dates with the given business calendar.<br>
   * Look at the presentation of the class for more information.
   *
   * @param scheme numerical computation scheme: 6 explicit, 7 fully implicit, 8 Crank-Nicholson.
   * @param early_exercise early exercise type: 1 allows early exercise.
   * @param path_dep_type path dependency type: -1 none, 2 Asian arithmetic, 3 Asian geometric,
   * 					4 lookback max, 5 lookback min.
   * @param settlement_date the date of the settlement of the option.
   * @param delivery_date the date of the delivery of the option.
   * @param spot_price spot asset price.
   * @param dividend dividend.
   * @param rate interest rate.
   * @param sigma volatility.
   * @param spot_price_max maximum asset price of the grid.
   * @param path_dep_max maximum value of the path variable of the grid.
   * @param TimeSteps number of time steps.
   * @param stock_price_steps number of asset price nodes.
   * @param path_dep_steps number of path variable nodes.
   * @param epsilon convergence tolerance of the SOR iteration used for early exercise with the implicit schemes.
   * @param samplingPeriod number of time steps between two samplings of the path variable.
   * @param business_calendar business calendar to compute date to year fraction.
   *
   * @return the fair price for the path dependent option
   *
   * @exception ExoticOptionsException if the data is not correct
   * @exception FiniteDifferenceDemoException if the number of invocations is exhausted.
   */
  public double finiteDifferencingStronglyPathDependent(int scheme,
                                                        int early_exercise,
                                                        int path_dep_type,
                                                        Date settlement_date,
                                                        Date delivery_date,
                                                        double spot_price,
                                                        double dividend,
                                                        double rate,
                                                        double sigma,
                                                        double spot_price_max,
                                                        double path_dep_max,
                                                        int TimeSteps,
                                                        int stock_price_steps,
                                                        int path_dep_steps,
                                                        double epsilon,
                                                        int samplingPeriod,
                                                        BusinessCalendar business_calendar) throws ExoticOptionsException, FiniteDifferenceDemoException {
    payUp();
    return reference.finiteDifferencingStronglyPathDependent(scheme,
                                                             early_exercise,
                                                             path_dep_type,
                                                             BusinessCalendarTimeConversions.yearsBetweenAsDouble(settlement_date, delivery_date, business_calendar),
                                                             spot_price,
                                                             dividend,
                                                             rate,
                                                             sigma,
                                                             spot_price_max,
                                                             path_dep_max,
                                                             TimeSteps,
                                                             stock_price_steps,
                                                             path_dep_steps,
                                                             epsilon,
                                                             samplingPeriod
                                                             );
  }



  /**
   * Performs the valuation of a strongly path dependent option using the Finite Differencing method
   * and returns the price of the option.<br>
   * Look at the presentation of the class for more information.
   *
   * @param scheme numerical computation scheme: 6 explicit, 7 fully implicit, 8 Crank-Nicholson.
   * @param early_exercise early exercise type: 1 allows early exercise.
   * @param path_dep_type path dependency type: -1 none, 2 Asian arithmetic, 3 Asian geometric,
   * 					4 lookback max, 5 lookback min.
   * @param expiry the time to maturity of the option in year fraction
   * @param spot_price the spot price of the underlying asset
   * @param dividend dividend.
   * @param rate interest rate
   * @param sigma volatility.
   * @param spot_price_max maximum asset price of the grid.
   * @param path_dep_max maximum value of the path variable of the grid.
   * @param TimeSteps number of time steps.
   * @param stock_price_steps number of asset price nodes.
   * @param path_dep_steps number of path variable nodes.
   * @param epsilon convergence tolerance of the SOR iteration used for early exercise with the implicit schemes.
   * @param samplingPeriod number of time steps between two samplings of the path variable.
   *
   * @return the fair price for the path dependent option
   *
   * @exception ExoticOptionsException if the data is not correct
   * @exception FiniteDifferenceDemoException if the number of invocations is exhausted.
   *
   */
  public double finiteDifferencingStronglyPathDependent(int scheme,
                                                        int early_exercise,
                                                        int path_dep_type,
                                                        double expiry,
                                                        double spot_price,
                                                        double dividend,
                                                        double rate,
                                                        double sigma,
                                                        double spot_price_max,
                                                        double path_dep_max,
                                                        int TimeSteps,
                                                        int stock_price_steps,
                                                        int path_dep_steps,
                                                        double epsilon,
                                                        int samplingPeriod) throws ExoticOptionsException, FiniteDifferenceDemoException {
    payUp();
    return reference.finiteDifferencingStronglyPathDependent(scheme,
                                                             early_exercise,
                                                             path_dep_type,
                                                             expiry,
                                                             spot_price,
                                                             dividend,
                                                             rate,
                                                             sigma,
                                                             spot_price_max,
                                                             path_dep_max,
                                                             TimeSteps,
                                                             stock_price_steps,
                                                             path_dep_steps,
                                                             epsilon,
                                                             samplingPeriod
                                                             );
  }

  /**
   * Performs the option valuation using the Finite Differencing method
   * and returns the option values at all asset price nodes.<br>
   * The time to maturity is computed from the two dates with the given business calendar.<br>
   * Look at the presentation of the class for more information.
   *
   * @param scheme numerical computation scheme: 6 explicit, 7 fully implicit, 8 Crank-Nicholson.
   * @param early_exercise early exercise type: 1 allows early exercise.
   * @param settlement_date the date of the settlement of the option.
   * @param delivery_date the date of the delivery of the option.
   * @param dividend dividend.
   * @param rate interest rate
   * @param sigma volatility
   * @param spot_price_max maximum asset price of the grid.
   * @param TimeSteps number of time steps.
   * @param stock_price_steps number of asset price nodes.
   * @param epsilon convergence tolerance of the SOR iteration used for early exercise with the implicit schemes.
   * @param business_calendar business calendar to compute date to year fraction.
   *
   * @return a vector with the option values at the asset price nodes
   *
   * @exception ExoticOptionsException if the data is not correct
   * @exception FiniteDifferenceDemoException if the number of invocations is exhausted.
   *
   */
  public double[] finiteDifferencingVector(int scheme,
                                           int early_exercise,
                                           Date settlement_date,
                                           Date delivery_date,
                                           double dividend,
                                           double rate,
                                           double sigma,
                                           double spot_price_max,
                                           int TimeSteps,
                                           int stock_price_steps,
                                           double epsilon,
                                           BusinessCalendar business_calendar) throws ExoticOptionsException, FiniteDifferenceDemoException {
    payUp();
    return reference.finiteDifferencingVector(scheme,
                                              early_exercise,
                                              BusinessCalendarTimeConversions.yearsBetweenAsDouble(settlement_date, delivery_date, business_calendar),
                                              dividend,
                                              rate,
                                              sigma,
                                              spot_price_max,
                                              TimeSteps,
                                              stock_price_steps,
                                              epsilon
                                              );
  }


  /**
   * Performs the option valuation using the Finite Differencing method
   * and returns the option values at all asset price nodes.<br>
   * The computed values are not path dependent; for strongly path dependent
   * payoff functions use <TT>finiteDifferencingVectorStronglyPathDependent</TT>.<br>
   * Look at the presentation of the class for more information.
   *
   * @param scheme numerical computation scheme: 6 explicit, 7 fully implicit, 8 Crank-Nicholson.
   * @param early_exercise early exercise type: 1 allows early exercise.
   * @param expiry the time to maturity of the option in year fraction
   * @param dividend dividend.
   * @param rate interest rate
   * @param sigma volatility
   * @param spot_price_max maximum asset price of the grid.
   * @param TimeSteps number of time steps.
   * @param stock_price_steps number of asset price nodes.
   * @param epsilon convergence tolerance of the SOR iteration used for early exercise with the implicit schemes.
   *
   * @return a vector with the option values at the asset price nodes
   *
   * @exception ExoticOptionsException if the data is not correct
   * @exception FiniteDifferenceDemoException if the number of invocations is exhausted.
   *
   */
  public double[] finiteDifferencingVector(int scheme,
                                           int early_exercise,
                                           double expiry,
                                           double dividend,
                                           double rate,
                                           double sigma,
                                           double spot_price_max,
                                           int TimeSteps,
                                           int stock_price_steps,
                                           double epsilon) throws ExoticOptionsException, FiniteDifferenceDemoException {
    payUp();
    return reference.finiteDifferencingVector(scheme,
                                              early_exercise,
                                              expiry,
                                              dividend,
                                              rate,
                                              sigma,
                                              spot_price_max,
                                              TimeSteps,
                                              stock_price_steps,
                                              epsilon);
  }

  /**
   * Performs the valuation of a strongly path dependent option using the Finite Differencing method
   * and returns the option values at all asset price nodes.<br>
   * The time to maturity is computed from the two dates with the given business calendar.<br>
   * Look at the presentation of the class for more information.
   *
   * @param scheme numerical computation scheme: 6 explicit, 7 fully implicit, 8 Crank-Nicholson.
   * @param early_exercise early exercise type: 1 allows early exercise.
   * @param path_dep_type path dependency type: -1 none, 2 Asian arithmetic, 3 Asian geometric,
   * 					4 lookback max, 5 lookback min.
   * @param settlement_date the date of the settlement of the option.
   * @param delivery_date the date of the delivery of the option.
   * @param dividend dividend.
   * @param rate interest rate
   * @param sigma volatility
   * @param spot_price_max maximum asset price of the grid.
   * @param path_dep_max maximum value of the path variable of the grid.
   * @param TimeSteps number of time steps.
   * @param stock_price_steps number of asset price nodes.
   * @param path_dep_steps number of path variable nodes.
   * @param epsilon convergence tolerance of the SOR iteration used for early exercise with the implicit schemes.
   * @param samplingPeriod number of time steps between two samplings of the path variable.
   * @param business_calendar business calendar to compute date to year fraction.
   *
   * @return a vector with the option values at the asset price nodes
   *
   * @exception ExoticOptionsException if the data is not correct
   * @exception FiniteDifferenceDemoException if the number of invocations is exhausted.
   *
   */
  public double[] finiteDifferencingVectorStronglyPathDependent(int scheme,
                                                                int early_exercise,
                                                                int path_dep_type,
                                                                Date settlement_date,
                                                                Date delivery_date,
                                                                double dividend,
                                                                double rate,
                                                                double sigma,
                                                                double spot_price_max,
                                                                double path_dep_max,
                                                                int TimeSteps,
                                                                int stock_price_steps,
                                                                int path_dep_steps,
                                                                double epsilon,
                                                                int samplingPeriod,
                                                                BusinessCalendar business_calendar) throws ExoticOptionsException, FiniteDifferenceDemoException {
    payUp();
    return reference.finiteDifferencingVectorStronglyPathDependent(scheme,
                                                                   early_exercise,
                                                                   path_dep_type,
                                                                   BusinessCalendarTimeConversions.yearsBetweenAsDouble(settlement_date, delivery_date, business_calendar),
                                                                   dividend,
                                                                   rate,
                                                                   sigma,
                                                                   spot_price_max,
                                                                   path_dep_max,
                                                                   TimeSteps,
                                                                   stock_price_steps,
                                                                   path_dep_steps,
                                                                   epsilon,
                                                                   samplingPeriod
                                                                   );
  }

  /**
   * Performs the valuation of a strongly path dependent option using the Finite Differencing method
   * and returns the option values at all asset price nodes.<br>
   * Look at the presentation of the class for more information.
   *
   * @param scheme numerical computation scheme: 6 explicit, 7 fully implicit, 8 Crank-Nicholson.
   * @param early_exercise early exercise type: 1 allows early exercise.
   * @param path_dep_type path dependency type: -1 none, 2 Asian arithmetic, 3 Asian geometric,
   * 					4 lookback max, 5 lookback min.
   * @param expiry the time to maturity of the option in year fraction
   * @param dividend yield on the underlying
   * @param rate interest rate
   * @param sigma volatility
   * @param spot_price_max maximum asset price of the grid.
   * @param path_dep_max maximum value of the path variable of the grid.
   * @param TimeSteps number of time steps.
   * @param stock_price_steps number of asset price nodes.
   * @param path_dep_steps number of path variable nodes.
   * @param epsilon convergence tolerance of the SOR iteration used for early exercise with the implicit schemes.
   * @param samplingPeriod number of time steps between two samplings of the path variable.
   *
   * @return a vector with the option values at the asset price nodes
   *
   * @exception ExoticOptionsException if the data is not correct
   * @exception FiniteDifferenceDemoException if the number of invocations is exhausted.
   *
   */
  public double[] finiteDifferencingVectorStronglyPathDependent(int scheme,
                                                                int early_exercise,
                                                                int path_dep_type,
                                                                double expiry,
                                                                double dividend,
                                                                double rate,
                                                                double sigma,
                                                                double spot_price_max,
                                                                double path_dep_max,
                                                                int TimeSteps,
                                                                int stock_price_steps,
                                                                int path_dep_steps,
                                                                double epsilon,
                                                                int samplingPeriod) throws ExoticOptionsException, FiniteDifferenceDemoException {
    payUp();
    return reference.finiteDifferencingVectorStronglyPathDependent(scheme,
                                                                   early_exercise,
                                                                   path_dep_type,
                                                                   expiry,
                                                                   dividend,
                                                                   rate,
                                                                   sigma,
                                                                   spot_price_max,
                                                                   path_dep_max,
                                                                   TimeSteps,
                                                                   stock_price_steps,
                                                                   path_dep_steps,
                                                                   epsilon,
                                                                   samplingPeriod
                                                                   );
  }


  /**
   * Performs the finite differencing valuation for options featuring several underlying assets
   * and returns the price of the option.<br>
   * The time to maturity is computed from the two dates with the given business calendar.<br>
   * Look at the presentation of the class for more information.
   *
   * @param early_exercise early exercise type: 1 allows early exercise.
   * @param settlement_date the date of the settlement on which the valuation is done
   * @param delivery_date the date of the delivery of the instrument.
   * @param stock_price spot asset prices.
   * @param dimensions number of underlying assets
   * @param dividends the dividends on each asset; <TT>null</TT> means no dividends
   * @param rate interest rate.
   * @param sigma volatility on each asset
   * @param correlations correlations between the assets
   * @param stock_price_max maximum asset price of the grid in every direction
   * @param TimeSteps number of time steps.
   * @param stock_price_steps number of asset price nodes in every direction; the price step is stock_price_max / stock_price_steps.
   * @param business_calendar business calendar to compute date to year fraction.
   *
   * @return the fair price for the option
   *
   * @exception ExoticOptionsException if the data is not correct
   * @exception FiniteDifferenceDemoException if the number of invocations is exhausted.
   *
   */
  public double multiFiniteDifferencing(int early_exercise,
                                        Date settlement_date,
                                        Date delivery_date,
                                        double[] stock_price,
                                        int dimensions,
                                        double[] dividends,
                                        double rate,
                                        double[] sigma,
                                        double[][] correlations,
                                        double stock_price_max,
                                        int TimeSteps,
                                        int stock_price_steps,
                                        BusinessCalendar business_calendar) throws ExoticOptionsException, FiniteDifferenceDemoException {
    payUp();
    return reference.multiFiniteDifferencing(early_exercise,
                                             BusinessCalendarTimeConversions.yearsBetweenAsDouble(settlement_date, delivery_date, business_calendar),
                                             stock_price,
                                             dimensions,
                                             dividends,
                                             rate,
                                             sigma,
                                             correlations,
                                             stock_price_max,
                                             TimeSteps,
                                             stock_price_steps
                                             );
  }

  /**
   * Performs the finite differencing valuation for options featuring several underlying assets
   * and returns the price of the option.<br>
   * Look at the presentation of the class for more information.
   *
   * @param early_exercise early exercise type: 1 allows early exercise.
   * @param expiry the time to maturity of the option in year fraction.
   * @param stock_price spot asset prices.
   * @param dimensions number of underlying assets
   * @param dividends the dividends on each asset; <TT>null</TT> means no dividends
   * @param rate interest rate
   * @param sigma volatility on each asset
   * @param correlations correlations between the assets
   * @param stock_price_max maximum asset price of the grid in every direction
   * @param TimeSteps number of time steps.
   * @param stock_price_steps number of asset price nodes in every direction; the price step is stock_price_max / stock_price_steps.
   *
   * @return the fair price for the option
   *
   * @exception ExoticOptionsException if the data is not correct
   * @exception FiniteDifferenceDemoException if the number of invocations is exhausted.
   */
  public double multiFiniteDifferencing(int early_exercise,
                                        double expiry,
                                        double[] stock_price,
                                        int dimensions,
                                        double[] dividends,
                                        double rate,
                                        double[] sigma,
                                        double[][] correlations,
                                        double stock_price_max,
                                        int TimeSteps,
                                        int stock_price_steps) throws ExoticOptionsException, FiniteDifferenceDemoException {
    payUp();
    return reference.multiFiniteDifferencing(early_exercise,
                                             expiry,
                                             stock_price,
                                             dimensions,
                                             dividends,
                                             rate,
                                             sigma,
                                             correlations,
                                             stock_price_max,
                                             TimeSteps,
                                             stock_price_steps
                                             );
  }


  /**
   * The real pricing implementations.
   */
  private static class FiniteDifferenceImplementation implements Serializable {

    /**
     * The payoff function.
     */
    PayoffFunction payoff;

    /**
     * The boundaries for the Finite Difference method.
     */
    Boundaries boundaries;

    boolean debug_flag = false;

    /**
     * Creates an implementation object without payoff function and boundaries.
     *
     */
    public FiniteDifferenceImplementation() {
      payoff = null;
      boundaries = null;
    }

    /**
     * Creates an implementation object with the payoff function and boundaries given as
     * <TT>Object</TT>, that are cast to <TT>PayoffFunction</TT> and <TT>Boundaries</TT>.
     *
     * @param payoff A Payoff function object
     * @param boundaries A Boundaries object
     *
     */
    public FiniteDifferenceImplementation(Object payoff, Object boundaries) {
      // The casts throw ClassCastException for objects of the wrong type. A null passes through
      // and is rejected later by validate.
      this.payoff = retrieveDeliveryAsPayoffFunction(payoff);
      this.boundaries = retrieveDeliveryAsBoundaries(boundaries);
    }

    /**
     * Sets the payoff function. The <TT>Object</TT> given as argument is cast to a <TT>PayoffFunction</TT>.
     *
     * @param payoff A Payoff function object.
     *
     */

    public void setPayoffFunction(Object payoff) {
      this.payoff = retrieveDeliveryAsPayoffFunction(payoff);
    }

    /**
     * Sets the boundaries. The <TT>Object</TT> given as argument is cast to a <TT>Boundaries</TT>.
     *
     * @param boundaries A Boundaries object.
     *
     */

    public void setBoundaries(Object boundaries) {
      this.boundaries = retrieveDeliveryAsBoundaries(boundaries);
    }

    /**
     * Casts the <TT>Object</TT> to a <TT>PayoffFunction</TT>.
     */
    private PayoffFunction retrieveDeliveryAsPayoffFunction(Object object) {
      return (PayoffFunction) object;
    }

    /**
     * Casts the <TT>Object</TT> to a <TT>Boundaries</TT>.
     */
    private Boundaries retrieveDeliveryAsBoundaries(Object object) {
      return (Boundaries) object;
    }

    /**
     * Computes the option values on the asset price grid and returns the value at the node
     * nearest to the spot price.
     *
     * @exception ExoticOptionsException if the data are not correct
     */
    public double finiteDifferencing(int algorithm,
                                     int early_exercise,
                                     double expiry,
                                     double spot_price,
                                     double dividend,
                                     double rate,
                                     double sigma,
                                     double spot_price_max,
                                     int TimeSteps,
                                     int stock_price_steps,
                                     double epsilon) throws ExoticOptionsException {
      //We have to call finiteDifferencingVector to get a collection of values for the option price
      //and then use the spot price to get corresponding option value.
      int mappingToIndex;
      double[] tempResultsAsVector;
      // Maps the spot price to the nearest node. The price step is spot_price_max /
      // stock_price_steps, so spot 100, maximum 200 and 100 steps give a step of 2 and index 50.
      // Math.round picks the closer of the two neighbouring nodes.
      mappingToIndex = (int) Math.round(spot_price / (spot_price_max / stock_price_steps));
      // The grid holds nodes 0 .. stock_price_steps - 1. A spot at or above spot_price_max would
      // round to stock_price_steps or more, so it is read from the last node instead.
      if (mappingToIndex >= stock_price_steps) {
        mappingToIndex = stock_price_steps - 1;
      }
      tempResultsAsVector =
          finiteDifferencingVector(
              algorithm,
              early_exercise,
              expiry,
              dividend,
              rate,
              sigma,
              spot_price_max,
              TimeSteps,
              stock_price_steps,
              epsilon);
      return tempResultsAsVector[mappingToIndex];
    }

    public double[] finiteDifferencingVector(int algorithm,
                                             int early_exercise,
                                             double expiry,
                                             double dividend,
                                             double rate,
                                             double sigma,
                                             double spot_price_max,
                                             int TimeSteps,
                                             int stock_price_steps,
                                             double epsilon) throws ExoticOptionsException {

      // The non path dependent grid is validated with 1 path node and a sampling period of 1,
      // which always pass those two checks.
      validate(payoff,
               boundaries,
               TimeSteps,
               stock_price_steps,
               1,
               early_exercise,
               expiry,
               sigma,
               1.0);

      boolean early_exercise_bool;

      // Only the value 1 enables early exercise. Every other value prices European exercise.
      if (early_exercise == ExoticOptionsConstants.AMERICAN) {
        early_exercise_bool = true;
      } else {
        early_exercise_bool = false;
      }

      //6 = explicit, 7 = fully implicit, 8 = Crank-Nicholson
      if (algorithm == ExoticOptionsConstants.EXPLICIT) {
        // The dividend reduces only the drift; the discounting uses the rate alone.
        return explicitFD(expiry,
                          rate,
                          dividend,
                          sigma,
                          spot_price_max,
                          TimeSteps,
                          stock_price_steps,
                          early_exercise_bool);
      } else if (algorithm == ExoticOptionsConstants.FULLY_IMPLICIT) {
        return implicitFD(expiry,
                          rate,
                          dividend,
                          sigma,
                          spot_price_max,
                          TimeSteps,
                          stock_price_steps,
                          epsilon,
                          early_exercise_bool);
      } else if (algorithm == ExoticOptionsConstants.CRANCK_NICHOLSON) {
        return cranckNicholsonFD(expiry,
                                 rate,
                                 dividend,
                                 sigma,
                                 spot_price_max,
                                 TimeSteps,
                                 stock_price_steps,
                                 epsilon,
                                 early_exercise_bool);
      } else {
        throw new ExoticOptionsException("Invalid algorithm type. Valid algorithm types are: EXPLICIT, FULLY_IMPLICIT " + "and CRANK_NICHOLSON.");
      }
    }

    /**
     * Computes the strongly path dependent option values on the asset price grid and returns the
     * value at the node nearest to the spot price.
     *
     * @exception ExoticOptionsException if the data are not correct
     */
    public double finiteDifferencingStronglyPathDependent(int algorithm,
                                                          int early_exercise,
                                                          int path_dep_type,
                                                          double expiry,
                                                          double spot_price,
                                                          double dividend,
                                                          double rate,
                                                          double sigma,
                                                          double spot_price_max,
                                                          double path_dep_max,
                                                          int TimeSteps,
                                                          int stock_price_steps,
                                                          int path_dep_steps,
                                                          double epsilon,
                                                          int samplingPeriod) throws ExoticOptionsException {

      int mappingToIndex;
      double[] tempResultsAsVector;
      // Uses the same nearest-node mapping and upper clamp as the non path dependent method. The
      // index must stay below stock_price_steps because the remapped vector has exactly that
      // length.
      mappingToIndex = (int) Math.round(spot_price / (spot_price_max / stock_price_steps));
      if (mappingToIndex >= stock_price_steps) {
        mappingToIndex = stock_price_steps - 1;
      }
      tempResultsAsVector =
          finiteDifferencingVectorStronglyPathDependent(
              algorithm,
              early_exercise,
              path_dep_type,
              expiry,
              dividend,
              rate,
              sigma,
              spot_price_max,
              path_dep_max,
              TimeSteps,
              stock_price_steps,
              path_dep_steps,
              epsilon,
              samplingPeriod
              );
      return tempResultsAsVector[mappingToIndex];

    }

    public double[] finiteDifferencingVectorStronglyPathDependent(int algorithm,
                                                                  int early_exercise,
                                                                  int path_dep_type,
                                                                  double expiry,
                                                                  double dividend,
                                                                  double rate,
                                                                  double sigma,
                                                                  double spot_price_max,
                                                                  double path_dep_max,
                                                                  int TimeSteps,
                                                                  int stock_price_steps,
                                                                  int path_dep_steps,
                                                                  double epsilon,
                                                                  int samplingPeriod) throws ExoticOptionsException {
      double[][] tempEncodedResults;
      SPDUpdating updating_oper = null;
      double[] remapTempResults;

      validate(payoff,
               boundaries,
               TimeSteps,
               stock_price_steps,
               path_dep_steps,
               early_exercise,
               expiry,
               sigma,
               samplingPeriod);

      //The parameter path_dep_type has to be one of the valid types
      switch (path_dep_type) {
        // Type -1 leaves the updating operator null. The sampling steps then call the operator, so
        // this type is not usable with the path dependent schemes.
        case ExoticOptionsConstants.NON_SPD: //not path dependent
          break;
        case ExoticOptionsConstants.ASIAN_ARITHMETIC: //Asian arithmetic
          updating_oper = new AsianArithmeticUpdating();
          break;
        case ExoticOptionsConstants.ASIAN_GEOMETRIC: //Asian geometric
          updating_oper = new AsianGeometricUpdating();
          break;
        case ExoticOptionsConstants.LOOKBACK_MAX: //lookback max
          updating_oper = new LookbackMaxUpdating();
          break;
        case ExoticOptionsConstants.LOOKBACK_MIN: //lookback min
          updating_oper = new LookbackMinUpdating();
          break;
        default:
          throw new ExoticOptionsException("Invalid strong path dependency type");
      }

      boolean early_exercise_bool;

      if (early_exercise == ExoticOptionsConstants.AMERICAN) {
        early_exercise_bool = true;
      } else {
        early_exercise_bool = false;
      }

      if (algorithm == ExoticOptionsConstants.EXPLICIT) {
        tempEncodedResults =
            explicitFD_SPD(
                updating_oper,
                expiry,
                rate,
                dividend,
                sigma,
                spot_price_max,
                path_dep_max,
                TimeSteps,
                stock_price_steps,
                path_dep_steps,
                early_exercise_bool,
                samplingPeriod,
                false);
      } else if (algorithm == ExoticOptionsConstants.FULLY_IMPLICIT) {
        tempEncodedResults =
            implicitFD_SPD(
                updating_oper,
                expiry,
                rate,
                dividend,
                sigma,
                spot_price_max,
                path_dep_max,
                TimeSteps,
                stock_price_steps,
                path_dep_steps,
                epsilon,
                early_exercise_bool,
                samplingPeriod,
                false);
      } else {
        // A scheme code other than 6, 7 or 8 is rejected here, after the grid has been validated.
        if (algorithm != ExoticOptionsConstants.CRANCK_NICHOLSON) {
          throw new ExoticOptionsException("Invalid algorithm type. Valid algorithm types are: EXPLICIT, FULLY_IMPLICIT " + "and CRANK_NICHOLSON.");
        }
        tempEncodedResults =
            cranckNicholsonFD_SPD(
                updating_oper,
                expiry,
                rate,
                dividend,
                sigma,
                spot_price_max,
                path_dep_max,
                TimeSteps,
                stock_price_steps,
                path_dep_steps,
                epsilon,
                early_exercise_bool,
                samplingPeriod,
                false);
      }

      //We got tab[stock_price_steps][path_dep_steps]; the i-th value is read at the path node
      //with the same relative position as the i-th stock price node.
      remapTempResults = new double[stock_price_steps];

      // Reads one value per stock price node from the two dimensional table. The path node is
      // chosen at the same relative position along its axis.
      for (int i = 0; i <= stock_price_steps - 1; i++) {
        // The product and the division are integer arithmetic, so the quotient is already
        // truncated before Math.round sees it. With path_dep_steps 10 and stock_price_steps 20,
        // node i = 5 gives 50 / 20 = 2. j therefore always stays within 0 .. path_dep_steps - 1.
        int j = Math.round(i * path_dep_steps / stock_price_steps);

        remapTempResults[i] = tempEncodedResults[i][j];
      }
      return remapTempResults;
    }

    public double multiFiniteDifferencing(int early_exercise,
                                          double expiry,
                                          double[] spot_price,
                                          int dimensions,
                                          double[] dividends,
                                          double rate,
                                          double[] sigma,
                                          double[][] correlations,
                                          double stock_price_max,
                                          int TimeSteps,
                                          int stock_price_steps) throws ExoticOptionsException {

      double[] dividendsAsOneValue = new double[dimensions];

      // A null dividends array means zero dividend on every asset. Otherwise dividends needs at
      // least dimensions entries.
      for (int i = 0; i <= dimensions - 1; i++) {
        if (dividends != null) {
          dividendsAsOneValue[i] = dividends[i];
        } else {
          dividendsAsOneValue[i] = 0.0;
        }
      }

      // Same early exercise rule as the single-asset methods: only 1 enables it.
      if (early_exercise == ExoticOptionsConstants.AMERICAN) {
        return multiFiniteDifferencing(
            expiry,
            spot_price,
            dimensions,
            rate,
            dividendsAsOneValue,
            sigma,
            correlations,
            stock_price_max,
            TimeSteps,
            stock_price_steps,
            true);
      }
      return multiFiniteDifferencing(
          expiry,
          spot_price,
          dimensions,
          rate,
          dividendsAsOneValue,
          sigma,
          correlations,
          stock_price_max,
          TimeSteps,
          stock_price_steps,
          false);
    }

    /**
     * Returns the larger of both values for a positive <TT>b</TT>, the smaller one for a negative
     * <TT>b</TT> and <TT>a</TT> for a zero <TT>b</TT>.
     */
    double asymmetricMax(double a, double b) {
      // Which bound applies follows the sign of the second value. A positive payoff floors the
      // value at the payoff, a negative one caps it, and a zero payoff leaves the value unchanged.
      if (b > 0.0) {
        return Math.max(a, b);
      } else if (b == 0.0) {
        return a;
      } else {
        return Math.min(a, b);
      }
    }

    double[] explicitFD(double expiry,
                        double rate,
                        double dividend,
                        double sigma,
                        double spot_price_max,
                        int TimeSteps,
                        int stock_price_steps,
                        boolean early_exercise) throws ExoticOptionsException {

      int dt, ds;
      double deltaT, deltaS;
      double[] V, Vprim;
      double[] a, b, c;
      double[] x;
      dt = TimeSteps;
      ds = stock_price_steps;
      deltaT = expiry / dt;
      deltaS = spot_price_max / ds;
      V = new double[ds];
      Vprim = new double[ds];
      a = new double[ds];
      b = new double[ds];
      c = new double[ds];
      x = new double[1];

      try {
        for (int i = 0; i <= ds - 1; i++) {
          x[0] = i * deltaS;
          V[i] = payoff.getValueAt(0.0, x, null);

          // Explicit coefficients in index form: S = i * deltaS, so the S and S squared terms
          // become i and i squared. Each coefficient is divided by (1 + rate * deltaT) to discount
          // the step. Example: rate 0.05, sigma 0.2, deltaT 0.01, i = 10 gives b = (1 - 0.04) /
          // 1.0005, about 0.9595.
          a[i] = (-0.5 * (rate - dividend) * i * deltaT + 0.5 * sigma * sigma * i * i * deltaT) / (1.0 + rate * deltaT);
          // b must stay non-negative for the explicit step to keep values bounded. That requires
          // sigma squared * i squared * deltaT <= 1 at the top node i = ds - 1, which limits
          // deltaT for a given number of stock price steps.
          b[i] = (1.0 - sigma * sigma * i * i * deltaT) / (1.0 + rate * deltaT);
          c[i] = (0.5 * (rate - dividend) * i * deltaT + 0.5 * sigma * sigma * i * i * deltaT) / (1.0 + rate * deltaT);
        }
      } catch (Exception e) {
        throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
      }

      try {
        for (int it = 1; it <= dt; it++) {

          // Only the inner nodes 1 .. ds - 2 are stepped, because each update needs both
          // neighbours. Nodes 0 and ds - 1 are set afterwards by the boundary conditions.
          for (int is = 1; is <= ds - 2; is++) {
            Vprim[is] = c[is] * V[is + 1] + b[is] * V[is] + a[is] * V[is - 1];

            // The early exercise check uses the payoff at the current time it * deltaT, not the
            // payoff at time 0.
            if (early_exercise) {
              x[0] = is * deltaS;
              Vprim[is] = asymmetricMax(Vprim[is], payoff.getValueAt(it * deltaT, x, null));
            }
          }

          // boundaries: 0 = Dirichlet, 1 = Neumann
          if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
            try {
              // Dimension 0 with the false flag is the lower end and true is the upper end. The
              // last argument is the number of dimensions passed to the boundary object.
              Vprim[0] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, false, x, 1);
              Vprim[ds - 1] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, true, x, 1);
            } catch (ClassCastException e) {
              throw new ExoticOptionsException("Boundary type is BT_DIRICHLET but class does not extend DirichletBoundaries");
            }
          } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
            // Lower end for type 1: the value at price 0 is only discounted by one step.
            Vprim[0] = (1.0 - rate * deltaT) * V[0];
            // Upper end for type 1: linear extrapolation, meaning zero second derivative in price,
            // from the two nodes below. It needs ds >= 3, otherwise index ds - 3 is negative.
            Vprim[ds - 1] = 2.0 * Vprim[ds - 2] - Vprim[ds - 3];
          }

          // next
          for (int is = 0; is <= ds - 1; is++) {
            V[is] = Vprim[is];
          }
        }
      } catch (Exception e) {
        throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
      }

      //We return Vprim instead of V if expiring time is different than 0
      if (expiry != 0.0) {
        return Vprim;
      } else {
        return V;
      }
    }

    private double[][] explicitFD_SPD(SPDUpdating updating_oper,
                                      double expiry,
                                      double rate,
                                      double dividend,
                                      double sigma,
                                      double spot_price_max,
                                      double path_dep_max,
                                      int TimeSteps,
                                      int stock_price_steps,
                                      int path_dep_steps,
                                      boolean early_exercise,
                                      int samplingPeriod,
                                      boolean non_rectangular) throws ExoticOptionsException {
      try {

        int dt, ds, dp;
        double deltaT, deltaS, deltaP;
        double[][] Aprim;
        double[][] Afill;
        double[] a, b, c;
        double[] x, y;
        int M;

        dt = TimeSteps;
        ds = stock_price_steps;
        dp = path_dep_steps;
        deltaT = expiry / dt;
        deltaS = spot_price_max / ds;
        deltaP = path_dep_max / dp;

        Afill = new double[ds][dp];
        Aprim = new double[ds][dp];

        a = new double[ds];
        b = new double[ds];
        c = new double[ds];
        x = new double[1];
        y = new double[1];

        //Number of samplings
        M = TimeSteps / samplingPeriod;

        //Fill the coefficients and the initial values
        try {
          for (int i = 0; i <= ds - 1; i++) {
            a[i] = (-0.5 * (rate - dividend) * i * deltaT + 0.5 * sigma * sigma * i * i * deltaT) / (1.0 + rate * deltaT);
            b[i] = (1.0 - sigma * sigma * i * i * deltaT) / (1.0 + rate * deltaT);
            c[i] = (0.5 * (rate - dividend) * i * deltaT + 0.5 * sigma * sigma * i * i * deltaT) / (1.0 + rate * deltaT);

            for (int j = 0; j <= dp - 1; j++) {
              x[0] = i * deltaS;
              y[0] = j * deltaP;

              Aprim[i][j] = Afill[i][j] = payoff.getValueAt(0.0, x, y);
            }
          }
        } catch (Exception e) {
          throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
        }

        for (int it = 1; it <= dt; it++) {

          //Sampling: update the path variable of every node
          if ((it - 1) % samplingPeriod == 0) {

            for (int j = 0; j <= dp - 1; j++) {
              for (int i = 0; i <= ds - 1; i++) {

                // The first argument counts the samplings still remaining. At it = 1 with M = 10
                // it is 10 - 0 = 10. The other arguments are the current path value and the
                // stock price of the node.
                double updated = updating_oper.updatingFormula(M - (it - 1) / samplingPeriod, j * deltaP, i * deltaS);

                // Path node just below the updated path value. lambda_ is the fractional offset
                // from that node in units of deltaP.
                int j_ = (int) Math.floor(updated / deltaP);

                //To assure the consistent value falls between j' and j' + 1
                double lambda_ = (updated - j_ * deltaP) / deltaP;

                // lambda_ is clamped to [0, 1] so the interpolation below never extrapolates.
                if (lambda_ < 0.0) {
                  lambda_ = 0.0;
                }
                if (lambda_ > 1.0) {
                  lambda_ = 1.0;
                }
                // Path values beyond the top of the grid take the top node's value. j_ stops at dp
                // - 2 so that j_ + 1 stays inside the array. This needs dp >= 2.
                if (j_ > dp - 2) {
                  j_ = dp - 2;
                  lambda_ = 1.0;
                }
                // Path values below 0 take the value of node 0.
                if (j_ < 0) {
                  j_ = 0;
                  lambda_ = 0.0;
                }
                // The interpolation reads only Aprim and writes only Afill. Updating one node
                // therefore cannot affect another node in the same sampling.
                Afill[i][j] = (1.0 - lambda_) * Aprim[i][j_] + lambda_ * Aprim[i][j_ + 1];
              }
            }
          }

          try {
            //One explicit step on each path line
            for (int i = 1; i <= ds - 2; i++) {
              for (int j = 1; j <= dp - 2; j++) {
                Aprim[i][j] = c[i] * Afill[i + 1][j] + b[i] * Afill[i][j] + a[i] * Afill[i - 1][j];

                if (early_exercise) {
                  x[0] = i * deltaS;
                  y[0] = j * deltaP;
                  Aprim[i][j] = asymmetricMax(Aprim[i][j], payoff.getValueAt(it * deltaT, x, y));
                }
              }
            }
          } catch (Exception e) {
            throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
          }

          try {

            // The rectangular domain sets all four edges and then the corners. The non-rectangular
            // branch extrapolates diagonally and floors the results at zero.
            if (!non_rectangular) {

              for (int j = 0; j <= dp - 1; j++) {
                x[0] = j * deltaP;

                if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                  Aprim[0][j] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, false, x, 2);
                  Aprim[ds - 1][j] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, true, x, 2);
                } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                  // Type 1 on the price edges: linear extrapolation from the two neighbouring
                  // inner price nodes, done for every path node.
                  Aprim[0][j] = 2.0 * Aprim[1][j] - Aprim[2][j];
                  Aprim[ds - 1][j] = 2.0 * Aprim[ds - 2][j] - Aprim[ds - 3][j];
                }
              }

              // The path edges are set after the price edges. At the four corners this overwrites
              // the price edge values, and the corner step below overwrites them again.
              for (int i = 0; i <= ds - 1; i++) {
                x[0] = i * deltaS;

                if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                  Aprim[i][0] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 1, false, x, 2);
                  Aprim[i][dp - 1] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 1, true, x, 2);
                } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                  // Type 1 on the path edges: linear extrapolation along the path axis. It needs
                  // dp >= 3.
                  Aprim[i][0] = 2.0 * Aprim[i][1] - Aprim[i][2];
                  Aprim[i][dp - 1] = 2.0 * Aprim[i][dp - 2] - Aprim[i][dp - 3];
                }
              }

            } else {

              //Handles non-rectangular domain
              for (int j = 2; j <= dp - 1; j++) {
                x[0] = j * deltaP;

                if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                  Aprim[0][j] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, false, x, 2);
                  Aprim[ds - 1][j] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, true, x, 2);
                } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                  Aprim[0][j] = 2.0 * Aprim[1][j] - Aprim[2][j];
                  // Extrapolates along the diagonal toward the corner and floors the result at 0.
                  Aprim[ds - 1][j] = Math.max(2.0 * Aprim[ds - 2][j - 1] - Aprim[ds - 3][j - 2], 0.0);
                }
              }

              for (int i = 2; i <= ds - 2; i++) {
                x[0] = i * deltaS;

                if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                  Aprim[i][0] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 1, false, x, 2);
                  Aprim[i][dp - 1] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 1, true, x, 2);
                } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                  Aprim[i][0] = 2.0 * Aprim[i][1] - Aprim[i][2];
                  Aprim[i][dp - 1] = Math.max(2.0 * Aprim[i - 1][dp - 2] - Aprim[i - 2][dp - 3], 0.0);
                }
              }
            }

            //CORNERS
            if (!non_rectangular) {
              // The corners are set last so that each one extrapolates from edge values already
              // set in this step. This always happens, whatever the boundary type.
              Aprim[0][0] = 2.0 * Aprim[1][0] - Aprim[2][0];
              Aprim[ds - 1][0] = 2.0 * Aprim[ds - 2][0] - Aprim[ds - 3][0];
              Aprim[0][dp - 1] = 2.0 * Aprim[1][dp - 1] - Aprim[2][dp - 1];
              Aprim[ds - 1][dp - 1] = 2.0 * Aprim[ds - 2][dp - 1] - Aprim[ds - 3][dp - 1];
            } else {
              Aprim[0][0] = Math.max(2.0 * Aprim[1][1] - Aprim[2][2], 0.0);
              Aprim[ds - 1][0] = Math.max(2.0 * Aprim[ds - 2][1] - Aprim[ds - 3][2], 0.0);
              Aprim[0][dp - 1] = Math.max(2.0 * Aprim[1][dp - 2] - Aprim[2][dp - 3], 0.0);
              Aprim[ds - 1][dp - 1] = Math.max(2.0 * Aprim[ds - 2][dp - 2] - Aprim[ds - 3][dp - 3], 0.0);
            }

          } catch (ClassCastException e) {
            throw new ExoticOptionsException("Boundary type is BT_DIRICHLET but class does not extend DirichletBoundaries");
          } catch (Exception e) {
            throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
          }

          //Replace ...
          for (int i = 0; i <= ds - 1; i++) {
            for (int j = 0; j <= dp - 1; j++) {
              Afill[i][j] = Aprim[i][j];
            }
          }
        }

        //Normal end
        if (TimeSteps != 0) {
          return Aprim;
        } else {
          return Afill;
        }
      } catch (ExoticOptionsException e) {
        throw e;
      } catch (Exception e) {
        e.printStackTrace();
        throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
      }
    }

    private double[][] implicitFD_SPD(SPDUpdating updating_oper,
                                      double expiry,
                                      double rate,
                                      double dividend,
                                      double sigma,
                                      double spot_price_max,
                                      double path_dep_max,
                                      int TimeSteps,
                                      int stock_price_steps,
                                      int path_dep_steps,
                                      double epsilon,
                                      boolean early_exercise,
                                      int samplingPeriod,
                                      boolean non_rectangular) throws ExoticOptionsException {
      try {
        int dt, ds, dp;
        double deltaT, deltaS, deltaP;
        double[][] Aprim;
        double[][] Afill;
        double[] u;
        double[] x, y;

        dt = TimeSteps;
        ds = stock_price_steps;
        dp = path_dep_steps;
        deltaT = expiry / dt;
        deltaS = spot_price_max / ds;
        deltaP = path_dep_max / dp;

        Afill = new double[ds][dp];
        Aprim = new double[ds][dp];
        u = new double[ds];
        x = new double[1];
        y = new double[1];

        //Fill the initial values
        try {
          for (int i = 0; i <= ds - 1; i++) {
            for (int j = 0; j <= dp - 1; j++) {
              x[0] = i * deltaS;
              y[0] = j * deltaP;

              Aprim[i][j] = Afill[i][j] = payoff.getValueAt(0.0, x, y);
            }
          }
        } catch (Exception e) {
          throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
        }

        //Tridiagonal system of the inner nodes
        double[] a = new double[ds - 2];
        double[] b = new double[ds - 2];
        double[] c = new double[ds - 2];
        double[] d = new double[ds - 2];

        double r = sigma * sigma;
        double w = 1.0;
        boolean incr = true;
        // Counter of the samplings still to come. It is decremented after each sampling.
        int M_ = TimeSteps / samplingPeriod;

        for (int i = 1; i <= ds - 2; i++) {
          // Implicit step in index form: a is the coefficient of node i - 1, c of node i + 1, and
          // b of the node itself including the rate * deltaT discount.
          a[i - 1] = 0.5 * (rate - dividend) * i * deltaT - 0.5 * r * i * i * deltaT;
          b[i - 1] = 1.0 + r * i * i * deltaT + rate * deltaT;
          c[i - 1] = -0.5 * (rate - dividend) * i * deltaT - 0.5 * r * i * i * deltaT;
        }

        // For type 1 the end nodes are expressed through inner nodes and folded into the first and
        // last rows. This is done once, before the time loop, because the coefficients do not
        // depend on time.
        if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
          b[0] += 2.0 * a[0];
          c[0] -= a[0];
          a[ds - 3] -= c[ds - 3];
          b[ds - 3] += 2.0 * c[ds - 3];
        }

        int old_n = 0;

        for (int it = 1; it <= dt; it++) {
          //Sampling: update the path variable of every node
          if ((it - 1) % samplingPeriod == 0) {
            for (int j = 0; j <= dp - 1; j++) {
              for (int i = 0; i <= ds - 1; i++) {
                double updated = updating_oper.updatingFormula(M_, j * deltaP, i * deltaS);

                int j_ = (int) Math.floor(updated / deltaP);

                //To assure the consistent value falls between j' and j' + 1
                double lambda_ = (updated - j_ * deltaP) / deltaP;

                if (lambda_ < 0.0) {
                  lambda_ = 0.0;
                }
                if (lambda_ > 1.0) {
                  lambda_ = 1.0;
                }
                if (j_ > dp - 2) {
                  j_ = dp - 2;
                  lambda_ = 1.0;
                }
                if (j_ < 0) {
                  j_ = 0;
                  lambda_ = 0.0;
                }
                Afill[i][j] = (1.0 - lambda_) * Aprim[i][j_] + lambda_ * Aprim[i][j_ + 1];
              }
            }

            M_--;
          }

          try {
            //Solve the implicit step on each path line
            int j = 1;
            while (j <= dp - 2) {

              for (int i = 1; i <= ds - 2; i++) {
                // The right-hand side is the previous layer on this path line, after any sampling
                // interpolation.
                d[i - 1] = Afill[i][j];
              }

              if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                x[0] = j * deltaP;
                // For type 0 the known boundary values move to the right-hand side, weighted by
                // the coefficients that would multiply them.
                double Ib = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, false, x, 2);
                d[0] -= a[0] * Ib;

                double Jb = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, true, x, 2);
                d[ds - 3] -= c[ds - 3] * Jb;
              } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                //Neumann conditions are part of the coefficients
              }

              // u also serves as the starting guess for SOR. u[0] and u[ds - 1] carry the previous
              // boundary values, and the solvers write only u[1..ds - 2].
              for (int k = 0; k <= ds - 1; k++) {
                u[k] = Aprim[k][j];
              }

              if (early_exercise) {
                // 10000 is the SOR iteration limit. j * deltaP is the path value passed to the
                // payoff in the exercise projection.
                int new_n = tridagSOR(a, b, c, d, u, ds - 2, epsilon, w, deltaS, it * deltaT, 10000, j * deltaP);

                //Adapt the relaxation factor while the iteration count keeps decreasing
                if (it == 1 && j == 1) {
                  // The relaxation factor starts at 1 and grows by 0.05 while each solve needs
                  // fewer SOR iterations than the one before. At the first rise it steps back once
                  // and stays fixed for the rest of the call.
                  w = w + .05;
                } else if (incr) {
                  if (old_n > new_n) {
                    w = w + .05;
                  } else {
                    incr = false;
                    w = w - .05;
                  }
                }
                old_n = new_n;
              } else {
                tridag(a, b, c, d, u, ds - 2);
              }

              for (int k = 0; k <= ds - 1; k++) {
                Aprim[k][j] = u[k];
              }
              j++;
            }
          } catch (Exception e) {
            throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
          }

          try {

            if (!non_rectangular) {

              for (int j = 0; j <= dp - 1; j++) {
                x[0] = j * deltaP;

                if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                  Aprim[0][j] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, false, x, 2);
                  Aprim[ds - 1][j] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, true, x, 2);
                } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                  Aprim[0][j] = 2.0 * Aprim[1][j] - Aprim[2][j];
                  Aprim[ds - 1][j] = 2.0 * Aprim[ds - 2][j] - Aprim[ds - 3][j];
                }
              }

              for (int i = 0; i <= ds - 1; i++) {
                x[0] = i * deltaS;

                if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                  Aprim[i][0] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 1, false, x, 2);
                  Aprim[i][dp - 1] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 1, true, x, 2);
                } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                  Aprim[i][0] = 2.0 * Aprim[i][1] - Aprim[i][2];
                  Aprim[i][dp - 1] = 2.0 * Aprim[i][dp - 2] - Aprim[i][dp - 3];
                }
              }

            } else {

              //Handles non-rectangular domain
              for (int j = 2; j <= dp - 1; j++) {
                x[0] = j * deltaP;

                if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                  Aprim[0][j] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, false, x, 2);
                  Aprim[ds - 1][j] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, true, x, 2);
                } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                  Aprim[0][j] = 2.0 * Aprim[1][j] - Aprim[2][j];
                  Aprim[ds - 1][j] = Math.max(2.0 * Aprim[ds - 2][j - 1] - Aprim[ds - 3][j - 2], 0.0);
                }
              }

              for (int i = 2; i <= ds - 2; i++) {
                x[0] = i * deltaS;

                if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                  Aprim[i][0] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 1, false, x, 2);
                  Aprim[i][dp - 1] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 1, true, x, 2);
                } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                  Aprim[i][0] = 2.0 * Aprim[i][1] - Aprim[i][2];
                  Aprim[i][dp - 1] = Math.max(2.0 * Aprim[i - 1][dp - 2] - Aprim[i - 2][dp - 3], 0.0);
                }
              }
            }

            //CORNERS
            if (!non_rectangular) {
              Aprim[0][0] = 2.0 * Aprim[1][0] - Aprim[2][0];
              Aprim[ds - 1][0] = 2.0 * Aprim[ds - 2][0] - Aprim[ds - 3][0];
              Aprim[0][dp - 1] = 2.0 * Aprim[1][dp - 1] - Aprim[2][dp - 1];
              Aprim[ds - 1][dp - 1] = 2.0 * Aprim[ds - 2][dp - 1] - Aprim[ds - 3][dp - 1];
            } else {
              Aprim[0][0] = Math.max(2.0 * Aprim[1][1] - Aprim[2][2], 0.0);
              Aprim[ds - 1][0] = Math.max(2.0 * Aprim[ds - 2][1] - Aprim[ds - 3][2], 0.0);
              Aprim[0][dp - 1] = Math.max(2.0 * Aprim[1][dp - 2] - Aprim[2][dp - 3], 0.0);
              Aprim[ds - 1][dp - 1] = Math.max(2.0 * Aprim[ds - 2][dp - 2] - Aprim[ds - 3][dp - 3], 0.0);
            }

          } catch (ClassCastException e) {
            throw new ExoticOptionsException("Boundary type is BT_DIRICHLET but class does not extend DirichletBoundaries");
          } catch (Exception e) {
            throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
          }

          //Replace ...
          for (int i = 0; i <= ds - 1; i++) {
            for (int j = 0; j <= dp - 1; j++) {
              Afill[i][j] = Aprim[i][j];
            }
          }
        }

        //Normal end
        if (TimeSteps != 0) {
          return Aprim;
        } else {
          return Afill;
        }
      } catch (ExoticOptionsException e) {
        throw e;
      } catch (Exception e) {
        e.printStackTrace();
        throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
      }
    }

    private double[][] cranckNicholsonFD_SPD(SPDUpdating updating_oper,
                                             double expiry,
                                             double rate,
                                             double dividend,
                                             double sigma,
                                             double spot_price_max,
                                             double path_dep_max,
                                             int TimeSteps,
                                             int stock_price_steps,
                                             int path_dep_steps,
                                             double epsilon,
                                             boolean early_exercise,
                                             int samplingPeriod,
                                             boolean non_rectangular) throws ExoticOptionsException {

      try {
        int dt, ds, dp;
        double deltaT, deltaS, deltaP;
        double[][] Aprim;
        double[][] Afill;
        double[] u;
        double[] x, y;

        dt = TimeSteps;
        ds = stock_price_steps;
        dp = path_dep_steps;
        deltaT = expiry / dt;
        deltaS = spot_price_max / ds;
        deltaP = path_dep_max / dp;

        Afill = new double[ds][dp];
        Aprim = new double[ds][dp];
        u = new double[ds];
        x = new double[1];
        y = new double[1];

        //Fill the initial values
        try {
          for (int i = 0; i <= ds - 1; i++) {
            for (int j = 0; j <= dp - 1; j++) {
              x[0] = i * deltaS;
              y[0] = j * deltaP;

              Aprim[i][j] = Afill[i][j] = payoff.getValueAt(0.0, x, y);
            }
          }
        } catch (Exception e) {
          throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
        }

        //Tridiagonal system of the inner nodes
        double[] a = new double[ds - 2];
        double[] b = new double[ds - 2];
        double[] c = new double[ds - 2];
        double[] d = new double[ds - 2];
        double r = sigma * sigma;
        double w = 1.0;
        boolean incr = true;
        int M_ = TimeSteps / samplingPeriod;

        for (int i = 1; i <= ds - 2; i++) {
          // Crank-Nicholson splits the operator half and half between the time levels, hence the
          // 0.25 factor on the first difference terms where the implicit scheme uses 0.5.
          a[i - 1] = 0.25 * deltaT * ((rate - dividend) * i - r * i * i);
          b[i - 1] = 1.0 + 0.5 * deltaT * (rate + r * i * i);
          c[i - 1] = -0.25 * deltaT * ((rate - dividend) * i + r * i * i);
        }

        if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
          b[0] += 2.0 * a[0];
          c[0] -= a[0];
          a[ds - 3] -= c[ds - 3];
          b[ds - 3] += 2.0 * c[ds - 3];
        }

        int old_n = 0;

        for (int it = 1; it <= dt; it++) {

          //Sampling: update the path variable of every node
          if ((it - 1) % samplingPeriod == 0) {
            for (int j = 0; j <= dp - 1; j++) {
              for (int i = 0; i <= ds - 1; i++) {

                double updated = updating_oper.updatingFormula(M_, j * deltaP, i * deltaS);
                int j_ = (int) Math.floor(updated / deltaP);

                //To assure the consistent value falls between j' and j' + 1
                double lambda_ = (updated - j_ * deltaP) / deltaP;

                if (lambda_ < 0.0) {
                  lambda_ = 0.0;
                }
                if (lambda_ > 1.0) {
                  lambda_ = 1.0;
                }
                if (j_ > dp - 2) {
                  j_ = dp - 2;
                  lambda_ = 1.0;
                }
                if (j_ < 0) {
                  j_ = 0;
                  lambda_ = 0.0;
                }
                Afill[i][j] = (1.0 - lambda_) * Aprim[i][j_] + lambda_ * Aprim[i][j_ + 1];
              }
            }
            M_--;
          }

          //Solve the Crank-Nicholson step on each path line
          int j = 1;
          while (j <= dp - 2) {
            for (int i = 1; i <= ds - 2; i++) {
              // The right-hand side is the explicit half of the scheme applied to the previous
              // layer. Its coefficients are the implicit ones with the signs reversed, plus the
              // identity.
              d[i - 1] = 0.25 * deltaT * ((rate - dividend) * i + r * i * i) * Afill[i + 1][j]
                  + (1.0 - 0.5 * deltaT * (rate + r * i * i)) * Afill[i][j]
                  - 0.25 * deltaT * ((rate - dividend) * i - r * i * i) * Afill[i - 1][j];
            }

            if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
              x[0] = j * deltaP;
              double Ib = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, false, x, 2);
              d[0] -= a[0] * Ib;

              double Jb = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, true, x, 2);
              d[ds - 3] -= c[ds - 3] * Jb;
            } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
              //Neumann conditions are part of the coefficients
            }

            for (int k = 0; k <= ds - 1; k++) {
              u[k] = Aprim[k][j];
            }

            if (early_exercise) {
              // Passes the path value so that the exercise projection uses this line's path
              // variable.
              int new_n = tridagSOR(a, b, c, d, u, ds - 2, epsilon, w, deltaS, it * deltaT, 10000, j * deltaP);

              //Adapt the relaxation factor while the iteration count keeps decreasing
              if (it == 1 && j == 1) {
                w = w + .05;
              } else if (incr) {
                if (old_n > new_n) {
                  w = w + .05;
                } else {
                  incr = false;
                  w = w - .05;
                }
              }
              old_n = new_n;
            } else {
              tridag(a, b, c, d, u, ds - 2);
            }

            for (int k = 0; k <= ds - 1; k++) {
              Aprim[k][j] = u[k];
            }
            j++;
          }

          try {
            if (!non_rectangular) {
              for (int jj = 0; jj <= dp - 1; jj++) {
                x[0] = jj * deltaP;

                if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                  Aprim[0][jj] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, false, x, 2);
                  Aprim[ds - 1][jj] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, true, x, 2);
                } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                  Aprim[0][jj] = 2.0 * Aprim[1][jj] - Aprim[2][jj];
                  Aprim[ds - 1][jj] = 2.0 * Aprim[ds - 2][jj] - Aprim[ds - 3][jj];
                }
              }

              for (int i = 0; i <= ds - 1; i++) {
                x[0] = i * deltaS;

                if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                  Aprim[i][0] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 1, false, x, 2);
                  Aprim[i][dp - 1] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 1, true, x, 2);
                } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                  Aprim[i][0] = 2.0 * Aprim[i][1] - Aprim[i][2];
                  Aprim[i][dp - 1] = 2.0 * Aprim[i][dp - 2] - Aprim[i][dp - 3];
                }
              }
            } else {

              //Handles non-rectangular domain
              for (int jj = 2; jj <= dp - 1; jj++) {
                x[0] = jj * deltaP;

                if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                  Aprim[0][jj] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, false, x, 2);
                  Aprim[ds - 1][jj] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, true, x, 2);
                } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                  Aprim[0][jj] = 2.0 * Aprim[1][jj] - Aprim[2][jj];
                  Aprim[ds - 1][jj] = Math.max(2.0 * Aprim[ds - 2][jj - 1] - Aprim[ds - 3][jj - 2], 0.0);
                }
              }

              for (int i = 2; i <= ds - 2; i++) {
                x[0] = i * deltaS;

                if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                  Aprim[i][0] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 1, false, x, 2);
                  Aprim[i][dp - 1] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 1, true, x, 2);
                } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                  Aprim[i][0] = 2.0 * Aprim[i][1] - Aprim[i][2];
                  Aprim[i][dp - 1] = Math.max(2.0 * Aprim[i - 1][dp - 2] - Aprim[i - 2][dp - 3], 0.0);
                }
              }
            }

            //CORNERS
            if (!non_rectangular) {
              Aprim[0][0] = 2.0 * Aprim[1][0] - Aprim[2][0];
              Aprim[ds - 1][0] = 2.0 * Aprim[ds - 2][0] - Aprim[ds - 3][0];
              Aprim[0][dp - 1] = 2.0 * Aprim[1][dp - 1] - Aprim[2][dp - 1];
              Aprim[ds - 1][dp - 1] = 2.0 * Aprim[ds - 2][dp - 1] - Aprim[ds - 3][dp - 1];
            } else {
              Aprim[0][0] = Math.max(2.0 * Aprim[1][1] - Aprim[2][2], 0.0);
              Aprim[ds - 1][0] = Math.max(2.0 * Aprim[ds - 2][1] - Aprim[ds - 3][2], 0.0);
              Aprim[0][dp - 1] = Math.max(2.0 * Aprim[1][dp - 2] - Aprim[2][dp - 3], 0.0);
              Aprim[ds - 1][dp - 1] = Math.max(2.0 * Aprim[ds - 2][dp - 2] - Aprim[ds - 3][dp - 3], 0.0);
            }
          } catch (ClassCastException e) {
            throw new ExoticOptionsException("Boundary type is BT_DIRICHLET but class does not extend DirichletBoundaries");
          } catch (Exception e) {
            throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
          }

          //Replace ...
          for (int i = 0; i <= ds - 1; i++) {
            for (int jj = 0; jj <= dp - 1; jj++) {
              Afill[i][jj] = Aprim[i][jj];
            }
          }
        }

        //Normal end
        if (TimeSteps != 0) {
          return Aprim;
        } else {
          return Afill;
        }
      } catch (ExoticOptionsException e) {
        throw e;
      } catch (Exception e) {
        e.printStackTrace();
        throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
      }
    }

    /**
     * Reads the value of the multi-dimensional index <TT>p</TT> from the flat array <TT>V</TT>
     * with <TT>pp</TT> nodes per dimension.
     */
    double getEncoded(double[] V, int[] p, int n, int pp) {
      // Row-major flattening with dimension 0 varying fastest: index = sum of p[k] * pp^k. With 2
      // dimensions, pp 10 and p = {3, 4}, the index is 3 + 40 = 43.
      int k, pn = 1, ans = 0;

      for (k = 0; k <= n - 1; k++) {
        ans += pn * p[k];
        pn *= pp;
      }
      return V[ans];
    }

    /**
     * Stores <TT>a</TT> at the multi-dimensional index <TT>p</TT> of the flat array <TT>V</TT>
     * with <TT>pp</TT> nodes per dimension.
     */
    void setEncoded(double a, double[] V, int[] p, int n, int pp) {
      // Uses the same layout as getEncoded, so a value stored here is read back there at the same
      // index.
      int k, pn = 1, ans = 0;

      for (k = 0; k <= n - 1; k++) {
        ans += pn * p[k];
        pn *= pp;
      }
      V[ans] = a;
    }

    /**
     * Copies the index <TT>i</TT> without its <TT>k</TT>-th component into <TT>ii</TT>.
     */
    void intersectIndex(int[] ii, int[] i, int n, int k) {
      // Drops component k. For example i = {5, 6, 7} and k = 1 give ii = {5, 7}. ii needs n - 1
      // slots.
      int j;

      for (j = 0; j <= k - 1; j++) {
        ii[j] = i[j];
      }

      for (j = k; j <= n - 2; j++) {
        ii[j] = i[j + 1];
      }
    }

    void print_index(int[] i) {
      for (int j = 0; j <= i.length - 1; j++) {
        System.out.print("index[" + j + "] = " + i[j] + "\t");
      }
      System.out.println();
    }

    void print_x(double[] x) {
      for (int j = 0; j <= x.length - 1; j++) {
        System.out.print("x[" + j + "] = " + x[j] + "\t");
      }
      System.out.println();
    }

    /**
     * Rounds to five decimals; values below 1e-5 in magnitude give "0".
     */
    String convertDouble(double e) {
      // Rounds to five decimals, so 0.123456 becomes "0.12346" and 0.000004 becomes "0".
      if (Math.abs(e) >= 0.00001) {
        return Double.toString(Math.rint(e * 100000.0) / 100000.0);
      }
      return "0";
    }

    double multiFiniteDifferencing(double expiry,
                                   double[] spot_price,
                                   int dimensions,
                                   double rate,
                                   double[] dividends,
                                   double[] sigma,
                                   double[][] correlations,
                                   double stock_price_max,
                                   int TimeSteps,
                                   int stock_price_steps,
                                   boolean early_exercise) throws ExoticOptionsException {

      int ds, dt;

      double x[];
      double x_boundary[];
      int j[], j1[], j2[], j3[], j4[], j5[], j6[];
      int ii[];

      try {
        dt = TimeSteps;
        ds = stock_price_steps;

        double delta_t = expiry / dt;
        double delta_s = stock_price_max / ds;

        //Number of grid nodes
        int n = 1;

        // The grid holds ds^dimensions nodes. For example, 50 steps in 3 dimensions give 125000
        // nodes per layer, and the int product can overflow for large inputs.
        for (int k = 0; k <= dimensions - 1; k++) {
          n *= ds;
        }
        double[] ts_value = new double[n];
        double[] payoffs = new double[n];

        double[][] sigma2 = new double[dimensions][dimensions];
        double[] mu = new double[dimensions];

        for (int k = 0; k <= dimensions - 1; k++) {
          for (int l = 0; l <= dimensions - 1; l++) {
            // Coefficients are premultiplied by deltaT and the constant of the central difference
            // stencil. sigma2 holds the volatility and correlation terms, and mu holds the drift
            // over twice the price step.
            sigma2[k][l] = (k == l ? 0.5 : 0.125) * delta_t * sigma[k] * sigma[l] * correlations[k][l];
          }
          // dividends must have one entry per dimension. The public method has already replaced a
          // null array with zeros.
          mu[k] = 0.5 * delta_t * (rate - dividends[k]);
        }

        x = new double[dimensions];
        j = new int[dimensions]; //index

        for (int k = 0; k <= dimensions - 1; k++) {
          j[k] = 0;
          x[k] = 0.0;
        }

        // Starting one below 0 makes the first increment of the odometer below land on index 0.
        j[0]--;

        int k = 0;

        //Enumerate every grid node and fill in the payoff at time 0
        while (k <= dimensions - 1) {

          j[k]++;
          if (j[k] > ds - 1) {
            j[k] = 0;
            x[k] = j[k] * delta_s;
          } else {
            x[k] = j[k] * delta_s;
            setEncoded(payoff.getValueAt(0.0, x, null), ts_value, j, dimensions, ds);
            k = -1;
          }
          k++;
        }

        for (int it = 1; it <= dt; it++) {

          // The neighbour index arrays are reallocated every time step and then reset to the first
          // inner node.
          j1 = new int[dimensions];
          j2 = new int[dimensions];
          j3 = new int[dimensions];
          j4 = new int[dimensions];
          j5 = new int[dimensions];
          j6 = new int[dimensions];
          ii = new int[dimensions - 1];
          x_boundary = new double[dimensions - 1];

          for (k = 0; k <= dimensions - 1; k++) {
            j[k] = 1;
            j1[k] = j[k];
            j2[k] = j[k];
            j3[k] = j[k];
            j4[k] = j[k];
            j5[k] = j[k];
            j6[k] = j[k];
          }

          j[0]--;
          k = 0;

          //Inner nodes
          while (k <= dimensions - 1) {

            j[k]++;
            if (j[k] <= ds - 2) {
              j1[k] = j[k];
              j2[k] = j[k];
              j3[k] = j[k];
              j4[k] = j[k];
              j5[k] = j[k];
              j6[k] = j[k];

              double corrective = 0;
              double res = 0;

              for (int k1 = 0; k1 <= dimensions - 1; k1++) {
                for (int k2 = 0; k2 <= dimensions - 1; k2++) {
                  if (k1 == k2) {
                    //Second derivative
                    j5[k1]++;
                    j6[k1]--;
                    corrective += sigma2[k1][k2] * j[k1] * j[k2] * (
                        getEncoded(ts_value, j5, dimensions, ds) -
                        2.0 * getEncoded(ts_value, j, dimensions, ds)
                        + getEncoded(ts_value, j6, dimensions, ds));
                    j5[k1]--;
                    j6[k1]++;
                  } else {
                    //Cross derivative
                    j1[k1]++;
                    j1[k2]++;
                    j2[k1]++;
                    j2[k2]--;
                    j3[k1]--;
                    j3[k2]++;
                    j4[k1]--;
                    j4[k2]--;
                    corrective += sigma2[k1][k2] * j[k1] * j[k2] * (
                        getEncoded(ts_value, j1, dimensions, ds) -
                        getEncoded(ts_value, j2, dimensions, ds) -
                        getEncoded(ts_value, j3, dimensions, ds) +
                        getEncoded(ts_value, j4, dimensions, ds));

                    j1[k1]--;
                    j1[k2]--;
                    j2[k1]--;
                    j2[k2]++;
                    j3[k1]++;
                    j3[k2]--;
                    j4[k1]++;
                    j4[k2]++;
                  }
                }

                //First derivative
                j5[k1]++;
                j6[k1]--;
                res += mu[k1] * j[k1] * (
                    getEncoded(ts_value, j5, dimensions, ds) -
                    getEncoded(ts_value, j6, dimensions, ds));
                j5[k1]--;
                j6[k1]++;
              }
              // New value = old value plus the diffusion and drift terms, discounted by one step.
              // It is written to payoffs so the whole old layer in ts_value stays unchanged during
              // the step.
              setEncoded((getEncoded(ts_value, j, dimensions, ds) + corrective + res) / (1.0 + rate * delta_t), payoffs, j, dimensions, ds);

              if (early_exercise) {
                for (int k1 = 0; k1 <= dimensions - 1; k1++) {
                  x[k1] = j[k1] * delta_s;
                }
                setEncoded(asymmetricMax(getEncoded(payoffs, j, dimensions, ds), payoff.getValueAt(it * delta_t, x, null)), payoffs, j, dimensions, ds);
              }
              k = -1;
            } else {
              // On carry, the wrapped component restarts at 1, the first inner node. All neighbour
              // indices restart with it.
              j[k] = 1;
              j1[k] = j[k];
              j2[k] = j[k];
              j3[k] = j[k];
              j4[k] = j[k];
              j5[k] = j[k];
              j6[k] = j[k];
            }
            k++;
          }

          for (k = 0; k <= dimensions - 1; k++) {
            j[k] = 0;
          }

          j[0]--;

          //Cycle through all the faces of the grid
          for (int k1 = 0; k1 <= dimensions - 1; k1++) {

            for (k = 0; k <= dimensions - 1; k++) {
              j[k] = 0;
            }

            // The first free component is started at -1 so the first increment yields index 0.
            // When k1 is 0 that component is 1.
            if (k1 != 0) {
              j[0]--;
            } else {
              if (dimensions >= 2) {
                j[1]--;
              }
            }

            j[k1] = 0;
            k = 0;

            while (k <= dimensions - 1) {

              // The fixed component k1 is skipped by the odometer. Only the other components
              // advance.
              if (k != k1) {

                j[k]++;
                if (j[k] <= ds - 1) {

                  //Coordinates on the 'k1'-th boundary
                  intersectIndex(ii, j, dimensions, k1);

                  for (int L = 0; L <= dimensions - 2; L++) {
                    x_boundary[L] = delta_s * ii[L];
                  }

                  double lower = -1000.123;
                  double higher = -1000.123;

                  if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                    lower = ((DirichletBoundaries) boundaries).getValueAt(it * delta_t, k1, false, x_boundary, dimensions);
                    higher = ((DirichletBoundaries) boundaries).getValueAt(it * delta_t, k1, true, x_boundary, dimensions);
                  } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                    // For type 1 the lower face is the old value at index 0, discounted one step.
                    // The upper face is extrapolated linearly from the two new layer nodes below
                    // it.
                    j[k1] = 0;
                    double V1 = getEncoded(ts_value, j, dimensions, ds);

                    j[k1] = ds - 2;
                    double V2 = getEncoded(payoffs, j, dimensions, ds);

                    j[k1] = ds - 3;
                    double V3 = getEncoded(payoffs, j, dimensions, ds);

                    lower = (1.0 - rate * delta_t) * V1;
                    higher = 2.0 * V2 - V3;
                  }

                  // j[k1] is left at ds - 1 after this, and the odometer does not advance it
                  // because it skips k1.
                  j[k1] = 0;
                  setEncoded(lower, payoffs, j, dimensions, ds);
                  j[k1] = ds - 1;
                  setEncoded(higher, payoffs, j, dimensions, ds);

                  k = -1;
                } else {
                  j[k] = 0;
                }
              }
              k++;
            }
          }
          //Replace
          for (int p = 0; p <= n - 1; p++) {
            ts_value[p] = payoffs[p];
          }
        }

        //Node nearest to the spot prices
        for (int p = 0; p <= dimensions - 1; p++) {
          // Nearest node to each spot price, clamped to the last node.
          j[p] = (int) Math.round(spot_price[p] / delta_s);
          if (j[p] >= ds) {
            j[p] = ds - 1;
          }
        }

        //Normal end
        if (delta_t < expiry) {
          return getEncoded(payoffs, j, dimensions, ds);
        } else {
          return getEncoded(ts_value, j, dimensions, ds);
        }
      } catch (Exception e) {
        // Any failure here is printed and reported as an ExoticOptionsException.
        e.printStackTrace();
        throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
      }
    }

    /**
     * Solves a tridiagonal system; the solution is written to <TT>u[1..n]</TT>.
     *
     * @param a lower side
     * @param b diagonal
     * @param c upper side
     * @param r right hand
     * @param u solution
     * @param n size of the system
     *
     */

    void tridag(double[] a, double[] b, double[] c, double[] r, double[] u, int n) {
      double[] gam;
      int j;
      double bet;

      gam = new double[n];
      if (b[0] == 0.0) {
        System.out.println("Error 1");
        return;
      }

      // The solution starts at u[1]. u[0] and u[n] + 1 are left to the caller for the boundary
      // nodes. A zero pivot prints a message and returns with u only partly written.
      u[1] = r[0] / (bet = b[0]);

      for (j = 1; j <= n - 1; j++) {
        gam[j] = c[j - 1] / bet;
        // Forward sweep of the Thomas algorithm: gam stores the eliminated super-diagonal ratios.
        bet = b[j] - a[j] * gam[j];
        if (bet == 0.0) {
          System.out.println("Error 2");
          return;
        }
        u[j + 1] = (r[j] - a[j] * u[j]) / bet;
      }

      // Back substitution from the second last unknown down to the first.
      for (j = n - 2; j >= 0; j--) {
        u[j + 1] -= gam[j + 1] * u[j + 2];
      }
    }

    /**
     * Solves a tridiagonal system by projected successive over-relaxation, keeping every value at
     * least at the early exercise payoff. Returns the number of iterations, or -1 if
     * <TT>max_iteration</TT> was reached.
     */
    int tridagSOR(double[] a,
                  double[] b,
                  double[] c,
                  double[] r,
                  double[] u,
                  int n,
                  double epsilon,
                  double w,
                  double ds,
                  double t,
                  int max_iteration,
                  double path_value) throws Exception {
      int k;
      int iteration = 0;

      double val, tr = 1E300;
      double[] U;
      double[] X, Y;
      U = new double[n + 1];

      X = new double[1];
      Y = new double[1];
      Y[0] = path_value;

      //The sub- and super-diagonal terms outside the system are fixed to zero, on copies
      //because the callers reuse the coefficient arrays at every step
      a = a.clone();
      c = c.clone();
      a[0] = 0.0;
      c[n - 1] = 0.0;

      //tr is the squared L2 norm of the last update
      while (tr > epsilon && iteration < max_iteration) {

        tr = 0.0;

        for (k = 0; k <= n - 1; k++) {
          // One over-relaxed Gauss-Seidel update of unknown k. The solution lives in u[1..n], so
          // u[k] and u[k + 2] are its neighbours. u[0] and u[n + 1] hold the boundary nodes, which
          // are multiplied by the zeroed a[0] and c[n - 1].
          U[k + 1] = u[k + 1] + w * (r[k] - a[k] * u[k] - b[k] * u[k + 1] - c[k] * u[k + 2]) / b[k];

          X[0] = (k + 1) * ds;

          // Projects the updated value onto the exercise payoff at the node's price (k + 1) * ds
          // and the given path value. This projection is what makes the iteration price early
          // exercise.
          U[k + 1] = asymmetricMax(U[k + 1], payoff.getValueAt(t, X, Y));

          val = (U[k + 1] - u[k + 1]);
          tr += val * val;

          u[k + 1] = U[k + 1];
        }
        iteration++;
      }

      // The returned count feeds the relaxation factor tuning in the callers. The -1 for no
      // convergence compares as fewer iterations than any converged sweep.
      if (iteration < max_iteration) {
        return iteration;
      } else {
        //No convergence
        return -1;
      }
    }

    double[] implicitFD(double expiry,
                        double rate,
                        double dividend,
                        double sigma,
                        double spot_price_max,
                        int TimeSteps,
                        int stock_price_steps,
                        double epsilon,
                        boolean early_exercise) throws ExoticOptionsException {

      int dt, ds;
      double deltaT, deltaS;
      double[] V, Vprim;
      double[] a, b, c, d;
      double sig2;
      double[] x;

      dt = TimeSteps;
      ds = stock_price_steps;
      deltaT = expiry / dt;
      deltaS = spot_price_max / ds;
      V = new double[ds];
      Vprim = new double[ds];
      x = new double[1];

      try {
        for (int i = 0; i <= ds - 1; i++) {
          x[0] = i * deltaS;
          V[i] = payoff.getValueAt(0.0, x, null);
        }
      } catch (Exception e) {
        throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
      }

      //Since the bounds are known, we get rid of two equations, explaining
      //the fact that we take a[ds-2], b[ds-2] ...
      a = new double[ds - 2];
      b = new double[ds - 2];
      c = new double[ds - 2];
      d = new double[ds - 2];

      sig2 = sigma * sigma;
      double w = 1.0;
      boolean incr = true;

      for (int i = 1; i <= ds - 2; i++) {
        a[i - 1] = 0.5 * (rate - dividend) * i * deltaT - 0.5 * sig2 * i * i * deltaT;
        b[i - 1] = 1.0 + sig2 * i * i * deltaT + rate * deltaT;
        c[i - 1] = -0.5 * (rate - dividend) * i * deltaT - 0.5 * sig2 * i * i * deltaT;
      }

      //Boundary modification (initial execution)
      try {
        // For type 1 only the upper end is folded into the coefficients here. The lower end is
        // handled through the right-hand side at every step.
        if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
          a[ds - 3] -= c[ds - 3];
          b[ds - 3] += 2.0 * c[ds - 3];
        }
      } catch (Exception e) {
        throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
      }

      int old_n = 0;

      try {
        for (int it = 1; it <= dt; it++) {

          for (int i = 1; i <= ds - 2; i++) {
            d[i - 1] = V[i];
          }

          //Boundary modification per iteration
          if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
            // Moves the known lower value, and for type 0 the upper value as well, to the
            // right-hand side. These are the previous layer's end values.
            d[0] -= a[0] * V[0];
            d[ds - 3] -= c[ds - 3] * V[ds - 1];
          } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
            d[0] -= a[0] * V[0];
          }

          if (early_exercise) {
            // Vprim is passed as the starting guess, so each time step starts SOR from the
            // previous solution.
            int new_n = tridagSOR(a, b, c, d, Vprim, ds - 2, epsilon, w, deltaS, it * deltaT, 10000, 0.0);

            //Adapt the relaxation factor while the iteration count keeps decreasing
            if (it == 1) {
              w = w + .05;
            } else if (incr) {
              if (old_n > new_n) {
                w = w + .05;
              } else {
                incr = false;
                w = w - .05;
              }
            }
            old_n = new_n;
          } else {
            tridag(a, b, c, d, Vprim, ds - 2);
          }

          //Boundaries
          if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
            try {
              // For type 0 the end values come from the boundary object at the current time.
              Vprim[0] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, false, x, 1);
              Vprim[ds - 1] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, true, x, 1);
            } catch (ClassCastException e) {
              throw new ExoticOptionsException("Boundary type is BT_DIRICHLET but class does not extend DirichletBoundaries");
            } catch (Exception e) {
              throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
            }
          } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
            // For type 1 the lower end is the previous lower value discounted one step, and the
            // upper end is extrapolated linearly.
            Vprim[0] = (1.0 - rate * deltaT) * V[0];
            Vprim[ds - 1] = 2.0 * Vprim[ds - 2] - Vprim[ds - 3];
          }

          for (int i = 0; i <= ds - 1; i++) {
            V[i] = Vprim[i];
          }
        }
      } catch (Exception e) {
        throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
      }

      if (deltaT < expiry) {
        return Vprim;
      } else {
        return V;
      }
    }

    void validate(PayoffFunction payoff,
                  Boundaries boundaries,
                  int time_steps,
                  int stock_price_steps,
                  int path_dep_steps,
                  int early_exercise,
                  double expiry,
                  double sigma,
                  double sampling_period) throws ExoticOptionsException {

      if (payoff == null) {
        throw new ExoticOptionsException("Payoff function must be supplied " +
                                         "prior to calling a pricing method.");
      }

      if (boundaries == null) {
        throw new ExoticOptionsException("Boundaries must be supplied " +
                                         "prior to calling a finite differencing pricing " +
                                         "method.");
      }

      // At least one time step and one node are required. deltaT and deltaS divide by these
      // counts.
      if (time_steps <= 0) {
        throw new ExoticOptionsException("time_steps must be at least 1");
      }

      if (stock_price_steps <= 0) {
        throw new ExoticOptionsException("stock_price_steps must be at least 1");
      }

      if (path_dep_steps <= 0) {
        throw new ExoticOptionsException("path_dep_steps must be at least 1");
      }

      // The small tolerance lets round-off negatives down to -1e-6 pass for expiry and sigma.
      if (expiry < 0.0 && Math.abs(expiry) > 0.000001) {
        throw new ExoticOptionsException("time must be positive");
      }

      if (sigma < 0.0 && Math.abs(sigma) > 0.000001) {
        throw new ExoticOptionsException("volatility must be positive");
      }

      // Sampling must be positive. The path dependent methods divide the time step count by it and
      // use it as a modulus.
      if (sampling_period <= 0.0) {
        throw new ExoticOptionsException("sampling_period cannot be zero or negative");
      }
    }

    double[] cranckNicholsonFD(double expiry,
                               double rate,
                               double dividend,
                               double sigma,
                               double spot_price_max,
                               int TimeSteps,
                               int stock_price_steps,
                               double epsilon,
                               boolean early_exercise) throws ExoticOptionsException {

      int dt, ds;
      double deltaT, deltaS;
      double[] V, Vprim;
      double[] a, b, c, d;
      double sig2;
      double[] x;

      dt = TimeSteps;
      ds = stock_price_steps;
      deltaT = expiry / dt;
      deltaS = spot_price_max / ds;
      V = new double[ds];
      Vprim = new double[ds];
      x = new double[1];

      try {
        for (int i = 0; i <= ds - 1; i++) {
          x[0] = i * deltaS;
          V[i] = payoff.getValueAt(0.0, x, null);
        }
      } catch (Exception e) {
        throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
      }

      //Since the bounds are known, we get rid of two equations, explaining
      //the fact that we take a[ds-2], b[ds-2] ...
      a = new double[ds - 2];
      b = new double[ds - 2];
      c = new double[ds - 2];
      d = new double[ds - 2];

      sig2 = sigma * sigma;
      double w = 1.0;
      boolean incr = true;

      for (int i = 1; i <= ds - 2; i++) {
        // Crank-Nicholson left-hand coefficients: half of the implicit operator, with 0.25 on the
        // first difference terms.
        a[i - 1] = 0.25 * deltaT * ((rate - dividend) * i - sig2 * i * i);
        b[i - 1] = 1.0 + 0.5 * deltaT * (rate + sig2 * i * i);
        c[i - 1] = -0.25 * deltaT * ((rate - dividend) * i + sig2 * i * i);
      }

      //Boundary modification (initial execution)
      try {
        // As in the implicit scheme, only the upper end is folded in for type 1.
        if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
          a[ds - 3] -= c[ds - 3];
          b[ds - 3] += 2.0 * c[ds - 3];
        }
      } catch (Exception e) {
        throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
      }

      int old_n = 0;
      debug_flag = true;

      try {
        for (int it = 1; it <= dt; it++) {

          for (int i = 1; i <= ds - 2; i++) {
            // Explicit half applied to the previous layer, used as the right-hand side.
            d[i - 1] = 0.25 * deltaT * ((rate - dividend) * i + sig2 * i * i) * V[i + 1]
                + (1.0 - 0.5 * deltaT * (rate + sig2 * i * i)) * V[i]
                - 0.25 * deltaT * ((rate - dividend) * i - sig2 * i * i) * V[i - 1];
          }

          //Boundary modification per iteration
          if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
            d[0] -= a[0] * V[0];
            d[ds - 3] -= c[ds - 3] * V[ds - 1];
          } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
            d[0] -= a[0] * V[0];
          }

          if (early_exercise) {
            int new_n = tridagSOR(a, b, c, d, Vprim, ds - 2, epsilon, w, deltaS, it * deltaT, 10000, 0.0);

            debug_flag = false;
            //Adapt the relaxation factor while the iteration count keeps decreasing
            if (it == 1) {
              w = w + .05;
            } else if (incr) {
              if (old_n > new_n) {
                w = w + .05;
              } else {
                incr = false;
                w = w - .05;
              }
            }
            old_n = new_n;
          } else {
            tridag(a, b, c, d, Vprim, ds - 2);
          }

          if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
            try {
              Vprim[0] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, false, x, 1);
              Vprim[ds - 1] = ((DirichletBoundaries) boundaries).getValueAt(it * deltaT, 0, true, x, 1);
            } catch (ClassCastException e) {
              throw new ExoticOptionsException("Boundary type is BT_DIRICHLET but class does not extend DirichletBoundaries");
            }
          } else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
            Vprim[0] = (1.0 - rate * deltaT) * V[0];
            Vprim[ds - 1] = 2.0 * Vprim[ds - 2] - Vprim[ds - 3];
          }

          for (int i = 0; i <= ds - 1; i++) {
            V[i] = Vprim[i];
          }
        }
      } catch (ExoticOptionsException e) {
        throw e;
      } catch (Exception e) {
        throw new ExoticOptionsException("Exception caught while computing results: " + e.toString());
      }

      if (deltaT < expiry) {
        return Vprim;
      } else {
        return V;
      }
    }

  }

  /**
   * This counter is shared by every instance in the Virtual Machine, because it is static.
   */
  private static int creditsLeft = 700;

  private void payUp() throws FiniteDifferenceDemoException {
    if (creditsLeft == 0) {
      throw new FiniteDifferenceDemoException("The demo version of the `FiniteDifference' class became " +
                                              "unavailable after 700 method invocations. If you wish to " +
                                              "pick up where you left off please restart this Virtual " +
                                              "Machine instance.");
    }
    // Decremented before the delegated call runs, so a call that later throws still uses up one
    // invocation.
    creditsLeft--;
  }

}
