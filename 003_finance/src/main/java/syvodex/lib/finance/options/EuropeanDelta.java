package syvodex.lib.finance.options;

import java.io.Serializable;
import java.util.Date;

import syvodex.lib.calendar.BusinessCalendar;
import syvodex.lib.calendar.cities.BusinessCalendarTimeConversions;

/** This class is a group of methods used to calculate the delta of various types of
  * options.
  * 
  * <p> The delta of an option is the derivative of its value with respect to the
  * price of the underlying asset. In other words,
  * <CODE>delta = partial derivative (option value)/partial derivative (asset price).</CODE>
  * Intuitively it can be thought of as the number of assets in the ``perfect hedge''
  * for an option.
  * 
  * @see java.util.Date
  */
public class EuropeanDelta implements java.io.Serializable
{

  /**
   * The instance holding the delta formulas; each public overload charges one credit and delegates
   * to it.
   */
  private EuropeanDeltaImplementation reference = null;

  /** Constructor. */
  public EuropeanDelta()
  {
    // The implementation has no fields, so one instance per EuropeanDelta serves every call.
    reference = new EuropeanDeltaImplementation();
  }


  //-------------------- C A L L  D E L T A  S T A R T* - P A 
  /** The Delta of the European Call option.
    * 
    * @param spotPrice the price of the underlying asset
    * @param strike the strike price
    * @param rate the interest rate
    * @param volatility the volatility of the underlying asset
    * @param start the date the option is initially initialized
    * @param end the date the option expires
    * @param calendar the calendar under which the years between the dates are evaluated
    * @return the call delta
    * @exception EuropeanDeltaDemoException if the demo version expires
    */
  public double callDelta( double spotPrice,
                           double strike,
                           double rate,
                           double volatility,
			   Date start,
			   Date end,
                           BusinessCalendar calendar ) throws EuropeanDeltaDemoException
  {
    // The credit is taken before the dates are converted, so a failing conversion still uses one
    // call.
    payUp();

    // The calendar's year count between start and end becomes the time to expiry.
    return reference.callDelta( spotPrice,
                                strike,
                                rate,
                                volatility,
                                BusinessCalendarTimeConversions.yearsBetweenAsDouble( start, end , calendar ) );
  }

  /** The Delta of the European Call option.
    * 
    * @param spotPrice the price of the underlying asset
    * @param strike Strike Price For A Particular Option
    * @param rate The Interest Rate On The Risk Free Bond
    * @param volatility The Volatility of The Asset Price
    * @param time Number of Years To Expiry
    * @return the call delta
    * @exception EuropeanDeltaDemoException if the demo version expires
    */
  public double callDelta( double spotPrice,
                           double strike,
                           double rate,
                           double volatility,
                           double time ) throws EuropeanDeltaDemoException
  {
    // Each call uses one credit from the count of 550 shared by all EuropeanDelta instances.
    payUp();

    // The result is N(d_1), so it lies between 0 and 1.
    return reference.callDelta( spotPrice,
                                strike,
                                rate,
                                volatility,
                                time );
  }
  //-------------------- P U T  D E L T A  S T A R T* - P A 
  /** The Delta of the European Put option.
    * 
    * @param spotPrice the price of the underlying asset
    * @param strike the strike price
    * @param rate the interest rate
    * @param volatility the volatility of the underlying asset
    * @param start the date the option is initially initialized
    * @param end the date the option expires
    * @param calendar the calendar under which the years between the dates are evaluated
    * @return the put delta
    * @exception EuropeanDeltaDemoException if the demo version expires
    */
  public double putDelta( double spotPrice,
                          double strike,
                          double rate,
                          double volatility,
			  Date start,
			  Date end,
                          BusinessCalendar calendar ) throws EuropeanDeltaDemoException
  {
    // The credit is taken before the dates are converted.
    payUp();

    // The calendar's year count becomes the time to expiry.
    return reference.putDelta( spotPrice,
                               strike,
                               rate,
                               volatility,
                               BusinessCalendarTimeConversions.yearsBetweenAsDouble( start, end , calendar ) );
  }

  /** The Delta of the European Put option.
    * 
    * @param spotPrice the price of the underlying asset
    * @param strike Strike Price For A Particular Option
    * @param rate The Interest Rate On The Risk Free Bond
    * @param volatility The Volatility of The Asset Price
    * @param time Number of Years To Expiry
    * @return the put delta
    * @exception EuropeanDeltaDemoException if the demo version expires
    */
  public double putDelta( double spotPrice,
                          double strike,
                          double rate,
                          double volatility,
                          double time ) throws EuropeanDeltaDemoException
  {
    // One credit is used per call.
    payUp();

    // The result is the call delta minus 1, so it lies between -1 and 0.
    return reference.putDelta( spotPrice,
                               strike,
                               rate,
                               volatility,
                               time );
  }

  //---------------------C A L L D E L T A W I T H* - P A ----------
  /** The delta of the European Call option with a dividend yield.
    * 
    * @param theDividendYield the dividend pay rate
    * @param theSpotPrice the price of the underlying asset
    * @param theStrike strike price
    * @param theRate the interest rate
    * @param theVolatility the volatility of the underlying asset
    * @param theStart the date that the option is initially initialized
    * @param theEnd the date that the option expires
    * @param theCalendar the calendar under which the years between the dates are evaluated
    * @return the delta of a call option with a dividend yield
    * @exception EuropeanDeltaDemoException if the demo version expires
    */
  public double callDeltaWithYield( double theDividendYield,
                                    double theSpotPrice,
                                    double theStrike,
                                    double theRate,
                                    double theVolatility,
                                    Date theStart,
                                    Date theEnd,
                                    BusinessCalendar theCalendar ) throws EuropeanDeltaDemoException
  {
    // The credit is taken before the dates are converted.
    payUp();

    // The calendar's year count becomes theTime for the yield formula.
    return reference.callDeltaWithYield( theDividendYield,
                                         theSpotPrice,
                                         theStrike,
                                         theRate,
                                         theVolatility,
                                         BusinessCalendarTimeConversions.yearsBetweenAsDouble( theStart,
                                                                                               theEnd,
                                                                                               theCalendar ) );
  }

  /** The delta of the European Call option with a dividend yield.
    * 
    * @param theDividendYield the dividend pay rate
    * @param theSpotPrice the price of the underlying asset
    * @param theStrike strike price
    * @param theRate the interest rate
    * @param theVolatility the volatility of the underlying asset
    * @param theTime the number of years to expiry
    * @return the delta of a call option with a dividend yield
    * @exception EuropeanDeltaDemoException if the demo version expires
    */
  public double callDeltaWithYield( double theDividendYield,
                                    double theSpotPrice,
                                    double theStrike,
                                    double theRate,
                                    double theVolatility,
                                    double theTime ) throws EuropeanDeltaDemoException
  {
    // One credit is used per call.
    payUp();

    // The yield discounts the delta by e^(-yield*time), so a zero yield still runs through dc_1
    // rather than callDelta.
    return reference.callDeltaWithYield( theDividendYield,
                                         theSpotPrice,
                                         theStrike,
                                         theRate,
                                         theVolatility,
                                         theTime );
  }

  //---------------------P U T D E L T A W I T H* - P A ----------
  /** The delta of the European put option with a dividend yield.
    * 
    * @param theDividendYield the dividend pay rate
    * @param theSpotPrice the price of the underlying asset
    * @param theStrike strike price
    * @param theRate the interest rate
    * @param theVolatility the volatility of the underlying asset
    * @param theStart the date that the option is initially initialized
    * @param theEnd the date that the option expires
    * @param theCalendar the calendar under which the years between the dates are evaluated
    * @return the delta of a put option with a dividend yield
    * @exception EuropeanDeltaDemoException if the demo version expires
    */
  public double putDeltaWithYield( double theDividendYield,
                                   double theSpotPrice,
                                   double theStrike,
                                   double theRate,
                                   double theVolatility,
                                   Date theStart,
                                   Date theEnd,
                                   BusinessCalendar theCalendar ) throws EuropeanDeltaDemoException
  {
    // The credit is taken before the dates are converted.
    payUp();

    // The calendar's year count becomes theTime for the yield formula.
    return reference.putDeltaWithYield( theDividendYield,
                                        theSpotPrice,
                                        theStrike,
                                        theRate,
                                        theVolatility,
                                        BusinessCalendarTimeConversions.yearsBetweenAsDouble( theStart,
                                                                                              theEnd,
                                                                                              theCalendar ) );
  }

  /** The delta of the European put option with a dividend yield.
    * 
    * @param theDividendYield the dividend pay rate
    * @param theSpotPrice the price of the underlying asset
    * @param theStrike strike price
    * @param theRate interest rate
    * @param theVolatility the volatility of the underlying
    * @param theTime the number of years to expiry
    * @return the delta of a put option with a dividend yield
    * @exception EuropeanDeltaDemoException if the demo version expires
    */
  public double putDeltaWithYield( double theDividendYield,
                                   double theSpotPrice,
                                   double theStrike,
                                   double theRate,
                                   double theVolatility,
                                   double theTime ) throws EuropeanDeltaDemoException
  {
    // One credit is used per call.
    payUp();

    // The result is e^(-yield*time) times (N - 1), so it lies between -1 and 0.
    return reference.putDeltaWithYield( theDividendYield,
                                        theSpotPrice,
                                        theStrike,
                                        theRate,
                                        theVolatility,
                                        theTime );
  }

  //--------------D E L T A O F P O R T F O L I O* - P A ----------
  /** The delta of a group of options.<p>
    *
    * <CODE>delta of the group of options = theUnits[1]*theDeltas[1] + theUnits[2]*theDeltas[2] + ... + theUnits[n]*theDeltas[n].</CODE>
    * 
    * <p> In other words just the linear sum of the deltas of each option
    * multiplied by how many options there are.
    * @param theUnits a <CODE>double[]</CODE> array of the numbers of each option in the portfolio
    * @param theDeltas a <CODE>double[]</CODE> array of the deltas of the options in the portfolio.
    * @return the delta of the portfolio
    * @exception OptionsException if the number of options is not equal to the number of deltas
    * @exception EuropeanDeltaDemoException if the demo version expires
    */
  public double deltaOfPortfolio( double[] theUnits,
                                  double[] theDeltas ) throws OptionsException,EuropeanDeltaDemoException
  {
    // The credit is used even when the lengths do not match and OptionsException follows.
    payUp();

    // For example, units {2, -1} with deltas {0.5, 0.3} give 2*0.5 - 1*0.3 = 0.7.
    return reference.deltaOfPortfolio( theUnits,
                                       theDeltas );
  }

  //-------------C A L L D E L T A O N I N D E X* - P A ----------
  /** Delta of a call option on an index paying a dividend yield.
    * 
    * @param theDividendYield the dividend yield of the underlying asset
    * @param theSpotPrice the price of the underlying asset
    * @param theStrike the strike price of the option
    * @param theRate the options interest rate
    * @param theVolatility the annual volatility of the expected returns on the underlying
    *                      with continuous compounding
    * @param theStart the date the option is initially initialized
    * @param theEnd the date the option expires
    * @param theCalendar the calendar which is used in the function
    * @return the index delta of a call option on the index
    * @exception EuropeanDeltaDemoException if the demo version expires
    */
  public double callDeltaOnIndex( double theDividendYield,
                                  double theSpotPrice,
                                  double theStrike,
                                  double theRate,
                                  double theVolatility,              
                                  Date theStart,
                                  Date theEnd,
                                  BusinessCalendar theCalendar ) throws EuropeanDeltaDemoException
  {
    // The credit is taken before the dates are converted.
    payUp();

    // The calendar's year count becomes theTime.
    return reference.callDeltaOnIndex( theDividendYield,
                                       theSpotPrice,
                                       theStrike,
                                       theRate,
                                       theVolatility,             
                                       BusinessCalendarTimeConversions.yearsBetweenAsDouble( theStart,
                                                                                             theEnd,
                                                                                             theCalendar ) );
  }// Call Delta On Index End
  /**
   * Gives the same result as callDeltaWithYield with these arguments, but uses its own credit.
   */
  public double callDeltaOnIndex( double theDividendYield,
                                  double theSpotPrice,
                                  double theStrike,
                                  double theRate,
                                  double theVolatility,             
                                  double theTime ) throws EuropeanDeltaDemoException
  {
    // One credit is used per call.
    payUp();

    // The implementation forwards to callDeltaWithYield, so an index option is treated as a stock
    // paying a continuous yield.
    return reference.callDeltaOnIndex( theDividendYield,
                                       theSpotPrice,
                                       theStrike,
                                       theRate,
                                       theVolatility,             
                                       theTime );
  }// Call Delta On Index End

  //-------------P U T D E L T A O N I N D E X* - P A ----------
  /** Delta of a put option on an index paying a dividend yield.
    * 
    * @param theDividendYield the dividend yield of the underlying asset
    * @param theSpotPrice the price of the underlying asset
    * @param theStrike the strike price of the option
    * @param theRate the options interest rate
    * @param theVolatility the annual volatility of the expected returns on the underlying
    *                      with continuous compounding
    * @param theStart the date the option is initially initialized
    * @param theEnd the date the option expires
    * @param theCalendar the calendar which is used in the function
    * @return the index delta of a put option on the index
    * @exception EuropeanDeltaDemoException if the demo version expires
    */
  public double putDeltaOnIndex( double theDividendYield,
                                 double theSpotPrice,
                                 double theStrike,
                                 double theRate,
                                 double theVolatility,              
                                 Date theStart,
                                 Date theEnd,
                                 BusinessCalendar theCalendar ) throws EuropeanDeltaDemoException
  {
    // The credit is taken before the dates are converted.
    payUp();

    // The calendar's year count becomes theTime.
    return reference.putDeltaOnIndex( theDividendYield,
                                      theSpotPrice,
                                      theStrike,
                                      theRate,
                                      theVolatility,             
                                      BusinessCalendarTimeConversions.yearsBetweenAsDouble( theStart,
                                                                                            theEnd,
                                                                                            theCalendar ) );
  }// Put Delta On Index End

  /**
   * Gives the same result as putDeltaWithYield with these arguments.
   */
  public double putDeltaOnIndex( double theDividendYield,
                                 double theSpotPrice,
                                 double theStrike,
                                 double theRate,
                                 double theVolatility,             
                                 double theTime ) throws EuropeanDeltaDemoException
  {
    // One credit is used per call.
    payUp();

    // The implementation forwards to putDeltaWithYield.
    return reference.putDeltaOnIndex( theDividendYield,
                                      theSpotPrice,
                                      theStrike,
                                      theRate,
                                      theVolatility,             
                                      theTime );
  }// Put Delta On Index End

  //------C A L L D E L T A O N C U R R E N C Y* - P A ----------
  /** Delta of a call option on a currency, where the foreign interest rate plays the
    * role of the dividend yield.
    * 
    * @param theDividendYield the foreign risk free interest rate
    * @param theSpotPrice the price of the underlying asset
    * @param theStrike the strike price of the option
    * @param theRate the options interest rate
    * @param theVolatility the annual volatility of the expected returns on the underlying
    *                      with continuous compounding
    * @param theStart the date the option is initially initialized
    * @param theEnd the date the option expires
    * @param theCalendar the calendar which is used in the function
    * @return the currency delta of a call option on the currency
    * @exception EuropeanDeltaDemoException if the demo version expires
    */
  public double callDeltaOnCurrency( double theDividendYield,
                                     double theSpotPrice,
                                     double theStrike,
                                     double theRate,
                                     double theVolatility,              
                                     Date theStart,
                                     Date theEnd,
                                     BusinessCalendar theCalendar ) throws EuropeanDeltaDemoException
  {
    // The credit is taken before the dates are converted.
    payUp();

    // The calendar's year count becomes theTime; theDividendYield carries the foreign rate.
    return reference.callDeltaOnCurrency( theDividendYield,
                                          theSpotPrice,
                                          theStrike,
                                          theRate,
                                          theVolatility,             
                                          BusinessCalendarTimeConversions.yearsBetweenAsDouble( theStart,
                                                                                                theEnd,
                                                                                                theCalendar ) );
  }// Call Delta On Currency End

  /**
   * Gives the same result as callDeltaWithYield, with the foreign rate passed as the yield.
   */
  public double callDeltaOnCurrency( double theDividendYield,
                                     double theSpotPrice,
                                     double theStrike,
                                     double theRate,
                                     double theVolatility,             
                                     double theTime ) throws EuropeanDeltaDemoException
  {
    // One credit is used per call.
    payUp();

    // The implementation forwards to callDeltaWithYield.
    return reference.callDeltaOnCurrency( theDividendYield,
                                          theSpotPrice,
                                          theStrike,
                                          theRate,
                                          theVolatility,             
                                          theTime );
  }// Call Delta On Currency End

  /** Delta of a put option on a currency, where the foreign interest rate plays the
    * role of the dividend yield.
    * @exception EuropeanDeltaDemoException if the demo version expires
    * @param theDividendYield the foreign risk free interest rate
    * @param theSpotPrice the spot price
    * @param theStrike strike price
    * @param theRate risk free interest rate
    * @param theVolatility the volatility
    * @param theStart the start date
    * @param theEnd the end date
    * @param theCalendar the calendar used in the function
    * @return the currency delta of a put option on the currency
    */
  public double putDeltaOnCurrency( double theDividendYield,
                                    double theSpotPrice,
                                    double theStrike,
                                    double theRate,
                                    double theVolatility,              
                                    Date theStart,
                                    Date theEnd,
                                    BusinessCalendar theCalendar ) throws EuropeanDeltaDemoException
  {
    // The credit is taken before the dates are converted.
    payUp();

    // The calendar's year count becomes theTime; theDividendYield carries the foreign rate.
    return reference.putDeltaOnCurrency( theDividendYield,
                                         theSpotPrice,
                                         theStrike,
                                         theRate,
                                         theVolatility,             
                                         BusinessCalendarTimeConversions.yearsBetweenAsDouble( theStart,
                                                                                               theEnd,
                                                                                               theCalendar ) );
  }// Put Delta On Currency End

  /**
   * Gives the same result as putDeltaWithYield, with the foreign rate passed as the yield.
   */
  public double putDeltaOnCurrency( double theDividendYield,
                                    double theSpotPrice,
                                    double theStrike,
                                    double theRate,
                                    double theVolatility,             
                                    double theTime ) throws EuropeanDeltaDemoException
  {
    // One credit is used per call.
    payUp();

    // The implementation forwards to putDeltaWithYield.
    return reference.putDeltaOnCurrency( theDividendYield,
                                         theSpotPrice,
                                         theStrike,
                                         theRate,
                                         theVolatility,             
                                         theTime );
  }// Put Delta On Currency End

  //-----------------------------P--A--Y--W--A--L--L------------------------------------------------
  /** Delta of a call option on a futures contract:
    * <CODE>e^(-theRate*time)*N(df<SUB>1</SUB>)</CODE>.
    * 
    * @param theFuturePrice the price of the underlying futures contract
    * @param theStrike the strike price of the option
    * @param theRate the options interest rate
    * @param theVolatility the annual volatility of the expected returns on the underlying
    *                      with continuous compounding
    * @param theStart the date the option is initially initialized
    * @param theEnd the date the option expires
    * @param theCalendar the calendar which is used in the function
    * @return the futures delta of a call option on the futures contract
    * @exception EuropeanDeltaDemoException if the demo version expires
    */
  public double callDeltaOnFutures( double theFuturePrice,
                                    double theStrike,
                                    double theRate,
                                    double theVolatility,              
                                    Date theStart,
                                    Date theEnd,
                                    BusinessCalendar theCalendar ) throws EuropeanDeltaDemoException
  {
    // The credit is taken before the dates are converted.
    payUp();

    // The calendar's year count becomes theTime.
    return reference.callDeltaOnFutures( theFuturePrice,
                                         theStrike,
                                         theRate,
                                         theVolatility,             
                                         BusinessCalendarTimeConversions.yearsBetweenAsDouble( theStart,
                                                                                               theEnd,
                                                                                               theCalendar ) );
  }// Call Delta On Futures End

  /** Delta of a call option on a futures contract.
    * 
    * @param theFuturePrice the price of the underlying futures contract
    * @param theStrike the strike price of the option
    * @param theRate the options interest rate
    * @param theVolatility the annual volatility of the expected returns on the underlying
    *                      with continuous compounding
    * @param theTime the number of years to expiry.
    * @return the futures delta of a call option on the futures contract
    * @exception EuropeanDeltaDemoException if the demo version expires
    */
  public double callDeltaOnFutures( double theFuturePrice,
                                    double theStrike,
                                    double theRate,
                                    double theVolatility,             
                                    double theTime )
      throws EuropeanDeltaDemoException
  {
    // One credit is used per call.
    payUp();

    // theRate is used only for discounting, because df_1 is given no rate.
    return reference.callDeltaOnFutures( theFuturePrice,
                                         theStrike,
                                         theRate,
                                         theVolatility,             
                                         theTime );
  }// Call Delta On Futures End

  //-----------------------------P--A--Y--W--A--L--L------------------------------------------------
  /** Delta of a put option on a futures contract:
    * <CODE>e^(-theRate*time)*(N(df<SUB>1</SUB>) - 1)</CODE>.
    * 
    * @param theFuturePrice the price of the underlying futures contract
    * @param theStrike the strike price of the option
    * @param theRate the options interest rate
    * @param theVolatility the annual volatility of the expected returns on the underlying
    *                      with continuous compounding
    * @param theStart the date the option is initially initialized
    * @param theEnd the date the option expires
    * @param theCalendar the calendar which is used in the function
    * @return the futures delta of a put option on the futures contract
    * @exception EuropeanDeltaDemoException if the demo version expires
    */
  public double putDeltaOnFutures( double theFuturePrice,
                                   double theStrike,
                                   double theRate,
                                   double theVolatility,              
                                   Date theStart,
                                   Date theEnd,
                                   BusinessCalendar theCalendar ) throws EuropeanDeltaDemoException
  {
    // The credit is taken before the dates are converted.
    payUp();

    // The calendar's year count becomes theTime.
    return reference.putDeltaOnFutures( theFuturePrice,
                                        theStrike,
                                        theRate,
                                        theVolatility,             
                                        BusinessCalendarTimeConversions.yearsBetweenAsDouble( theStart,
                                                                                              theEnd,
                                                                                              theCalendar ) );
  }// Put Delta On Futures End

  /** Delta of a put option on a futures contract.
    * @param theFuturePrice the price of the underlying futures contract
    * @param theStrike the strike price of the option
    * @param theRate the options interest rate
    * @param theVolatility the annual volatility of the expected returns on the underlying
    *                      with continuous compounding
    * @param theTime the number of years to expiry.
    * @return the futures delta of a put option on the futures contract
    * @exception EuropeanDeltaDemoException if the demo version expires
    */
  public double putDeltaOnFutures( double theFuturePrice,
                                   double theStrike,
                                   double theRate,
                                   double theVolatility,             
                                   double theTime ) throws EuropeanDeltaDemoException
  {
    // One credit is used per call.
    payUp();

    // The result is the discounted call futures delta minus the discount factor
    // e^(-theRate*theTime).
    return reference.putDeltaOnFutures( theFuturePrice,
                                        theStrike,
                                        theRate,
                                        theVolatility,             
                                        theTime );
  }// Put Delta On Futures End

  //====================== P R I V A T E  M E T H O D S ========================================================             
  private static class EuropeanDeltaImplementation implements Serializable
  {

    // --------------------------C A L L  D E L T A - P A ----------
    /** (API for <A HREF="EuropeanDelta.html#callDelta*">callDelta</A>) 
      */
    public double callDelta( double theSpotPrice,
                             double theStrike,
                             double theRate,
                             double theVolatility,              
                             double theTime )
    {
      // This is N(d_1) with no discounting and no yield term.
      return PrivateMethods.cumulativeNormalDistribution( PrivateMethods.d_1( theSpotPrice,
                                                                              theStrike,
                                                                              theRate,
                                                                              theVolatility,             
                                                                              theTime ) );
    }

    // --------------------------P U T  D E L T A - P A ----------
    /** (API for <A HREF="EuropeanDelta.html#putDelta*">putDelta</A>) 
      */
    public double putDelta( double theSpotPrice,
                            double theStrike,
                            double theRate,
                            double theVolatility,              
                            double theTime )
    {
      // Subtracting 1 gives the put delta from the call delta by put-call parity.
      return PrivateMethods.cumulativeNormalDistribution( PrivateMethods.d_1( theSpotPrice,
                                                                              theStrike,
                                                                              theRate,
                                                                              theVolatility,                  
                                                                              theTime ) )-1.0;
    }

    //-----------------------C A L L D E L T A W I T H* - P A ----------
    /** (API for <A HREF="EuropeanDelta.html#callDeltaWithYield*">callDeltaWithYield</A>)
      */
    public double callDeltaWithYield( double theDividendYield,
                                      double theSpotPrice,
                                      double theStrike,
                                      double theRate,
                                      double theVolatility,
                                      double theTime )
    {
      // The e^(-yield*time) factor scales the call delta down; at zero yield the factor is 1.
      return ( java.lang.Math.exp( -theDividendYield*theTime )*PrivateMethods.cumulativeNormalDistribution( PrivateMethods.dc_1( theDividendYield,
                                                                                                                                  theSpotPrice,
                                                                                                                                  theStrike,
                                                                                                                                  theRate,
                                                                                                                                  theVolatility,
                                                                                                                                  theTime ) ) );
    }

    //----------------------P U T  D E L T A W I T H* - P A ----------
    /** (API for <A HREF="EuropeanDelta.html#putDeltaWithYield*">putDeltaWithYield</A>)
      */
    public double putDeltaWithYield( double theDividendYield,
                                     double theSpotPrice,
                                     double theStrike,
                                     double theRate,
                                     double theVolatility,
                                     double theTime )
    {
      // The same discount factor scales (N - 1), keeping put minus call equal to -e^(-yield*time).
      return ( java.lang.Math.exp( -theDividendYield*theTime )*(PrivateMethods.cumulativeNormalDistribution( PrivateMethods.dc_1( theDividendYield,
                                                                                                                                  theSpotPrice,
                                                                                                                                  theStrike,
                                                                                                                                  theRate,
                                                                                                                                  theVolatility,
                                                                                                                                  theTime ) )-1) );
    }

    //--------------D E L T A O F P O R T F O L I O* - P A ----------
    /** (API for <A HREF="EuropeanDelta.html#deltaOfPortfolio*">deltaOfPortfolio</A>)
      */
    public double deltaOfPortfolio( double[] theUnits,
                                    double[] theDeltas ) throws OptionsException
    {
      // Empty arrays of equal length skip the loop and return 0; a null array fails at the length
      // check.
      double toReturn = 0.0;

      // Both arrays must have the same length:
      if( theUnits.length != theDeltas.length )
        throw( new OptionsException("The number of options is not equal to the number of "+
                                    "deltas. That is, the length of the numberOfOptions "+
                                    "array must be equal to the length of the array "+
                                    "deltaOfOptions.") );

      // The entries are paired by index, which is why the lengths must match.
      for( int i = 0;
           i < theUnits.length;
           i++ )
        toReturn += theUnits[i]*theDeltas[i];

      // The sum is linear, so signed units may offset one another.
      return toReturn;
    }// Delta Of Portfolio End

    //-----------------C A L L D E L T A O N I N D E X* - P A ----------
    /** (API <A HREF="EuropeanDelta.html#callDeltaOnIndex*">callDeltaOnIndex</A>)
      */
    public double callDeltaOnIndex( double theDividendYield,
                                    double theSpotPrice,
                                    double theStrike,
			            double theRate,
                                    double theVolatility,              
                                    double theTime )
    {
      // Index options share the yield formula unchanged.
      return ( callDeltaWithYield( theDividendYield,
                                   theSpotPrice,
                                   theStrike,
                                   theRate,
                                   theVolatility,             
                                   theTime ) );
    }// Call Delta On Index End

    //-----------------P U T D E L T A O N I N D E X* - P A ----------
    /** (API for <A HREF="EuropeanDelta.html#putDeltaOnIndex*">putDeltaOnIndex</A>)
      */
    public double putDeltaOnIndex( double theDividendYield,
                                   double theSpotPrice,
                                   double theStrike,
                                   double theRate,
                                   double theVolatility,              
                                   double theTime )
    {
      // Index options share the yield formula unchanged.
      return ( putDeltaWithYield( theDividendYield,
                                  theSpotPrice,
                                  theStrike,
                                  theRate,
                                  theVolatility,
                                  theTime ) );

    }// Put Delta On Index End

    //----------C A L L D E L T A O N C U R R E N C Y* - P A ----------
    /** (API for <A HREF="EuropeanDelta.html#callDeltaOnCurrency*">callDeltaOnCurrency</A>)
      */
    public double callDeltaOnCurrency( double theDividendYield,
                                       double theSpotPrice,
                                       double theStrike,
                                       double theRate,
                                       double theVolatility,              
                                       double theTime )
    {
      // Currency options reuse the yield formula, with the foreign rate as the yield.
      return ( callDeltaWithYield( theDividendYield,
                                   theSpotPrice,
                                   theStrike,
                                   theRate,
                                   theVolatility,             
                                   theTime ) );
    }// Call Delta On Currency End

    //----------P U T D E L T A O N C U R R E N C Y* - P A ----------
    /** (API for <A HREF="EuropeanDelta.html#putDeltaOnCurrency*">putDeltaOnCurrency</A>)
      */
    public double putDeltaOnCurrency( double theDividendYield,
                                      double theSpotPrice,
                                      double theStrike,
                                      double theRate,
                                      double theVolatility,              
                                      double theTime )
    {
      // Currency options reuse the yield formula, with the foreign rate as the yield.
      return ( putDeltaWithYield( theDividendYield,
                                  theSpotPrice,
                                  theStrike,
                                  theRate,
                                  theVolatility,             
                                  theTime ) );
    }// Put Delta On Currency End

    //----------------------------P--A--Y--W--A--L--L-------------------------------------------------
    /** (API for <A HREF="EuropeanDelta.html#callDeltaOnFutures*">callDeltaOnFutures</A>)
      */
    public double callDeltaOnFutures( double theFuturePrice,
                                      double theStrike,
                                      double theRate,
                                      double theVolatility,              
                                      double theTime )
    {
      // Discounting by e^(-rate*time) replaces the yield factor, because the futures price carries
      // no separate yield.
      return ( java.lang.Math.exp( -theRate*theTime )*PrivateMethods.cumulativeNormalDistribution( PrivateMethods.df_1( theFuturePrice,
                                                                                                                        theStrike,
                                                                                                                        theVolatility,             
                                                                                                                        theTime ) ) );
    }

    //----------------------------P--A--Y--W--A--L--L-------------------------------------------------
    /** (API for <A HREF="EuropeanDelta.html#putDeltaOnFutures*">putDeltaOnFutures</A>)
      */
    public double putDeltaOnFutures( double theFuturePrice,
                                     double theStrike,
                                     double theRate,
                                     double theVolatility,              
                                     double theTime )
    {
      // For the put, subtracting 1 inside the bracket keeps it the call delta minus the same
      // discount factor.
      return ( java.lang.Math.exp( -theRate*theTime )*(PrivateMethods.cumulativeNormalDistribution( PrivateMethods.df_1( theFuturePrice,
                                                                                                                         theStrike,
                                                                                                                         theVolatility,             
                                                                                                                         theTime ) )-1.0) );
    }// Put Delta On Futures End
  } // European Delta series

  //========================P-A-I-D-A-T-L-L==================P-A-I-D-A-T-L-L==============================
  /**
    * Number of method invocations left in the demo version of the
    * <A HREF="EuropeanDelta.html">EuropeanDelta</A> class.
    */
  private static int creditsLeft = 550;

  /**
   * Allows exactly 550 calls in total across the virtual machine. Once the count reaches zero,
   * every call throws.
   */
  private void payUp() throws EuropeanDeltaDemoException
  {
    // The test comes before the decrement, so the count stops at zero.
    if( creditsLeft == 0 )
    {
      throw( new EuropeanDeltaDemoException( "The demo version of the `EuropeanDelta' class became unavailable"+
                                        " after 550 method invocations."+
                                        " If you wish to pick up where you left off please"+
                                        " restart this Virtual Machine instance." ) );
    }
    // Each public call decrements the count once, whatever the outcome of the call.
    creditsLeft--;
  }

  //========================P-A-I-D-A-T-L-L==================P-A-I-D-A-T-L-L==============================

} // European Delta
