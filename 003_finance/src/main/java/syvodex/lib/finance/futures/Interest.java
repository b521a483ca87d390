package syvodex.lib.finance.futures;

import java.util.Date;

import syvodex.lib.calendar.cities.BusinessCalendarTimeConversions;

/** A set of methods that calculate interest rates. */
public class Interest implements java.io.Serializable
{

  /**
   * The instance holding the formulas; the public methods below only charge a credit and then
   * delegate to it.
   */
  private InterestImplementation reference = null;

  public Interest()
  {
    // Created once per Interest, so every call on this instance uses the same stateless formula
    // object.
    reference = new InterestImplementation();
  }

  //-----------------------------P--A--Y--W--A--L--L------------------------------------------------
  /** Evaluates how much an investment is worth after earning interest at a yearly rate
    * over the period between two dates.
    * 
    * The number of years between <CODE>startDate</CODE> and <CODE>endDate</CODE> is evaluated
    * under the <CODE>calendar</CODE> and the future value is
    * <CODE>originalPrinciple*(1+yearlyRate)^years</CODE>.
    * 
    * @see java.util.Date
    * @see syvodex.lib.calendar.BusinessCalendar
    * @param yearlyRate the yearly interest rate
    * @param originalPrinciple the number of units that the investment worth when originally purchased
    * @param startDate the date that the investment was paid for
    * @param endDate the date that the investment is paid for
    * @param calendar the calendar that the interest is calculated by for the period
    *                 between <CODE>startDate</CODE> and <CODE>endDate</CODE>
    * @return the value of the future principle
    * @exception InterestDemoException if the demo version expires
    */
  public double deposit(double yearlyRate,
                        Date startDate,
                        Date endDate,
                        double originalPrinciple,
                        syvodex.lib.calendar.BusinessCalendar calendar) throws InterestDemoException
  {
    // The credit is taken before the years are worked out, so a call that later fails still uses
    // up one of the shared invocations.
    payUp();

    // The calendar turns the two dates into a fractional number of years, so the result depends on
    // how that calendar counts the period and not only on the elapsed days.
    return reference.deposit(yearlyRate,
                             BusinessCalendarTimeConversions.yearsBetweenAsDouble( startDate, endDate, calendar ),
                             originalPrinciple);
  }

  //-----------------------------P--A--Y--W--A--L--L------------------------------------------------
  /** Given some yearly rate this method evaluates a future value as
    * <CODE>originalPrinciple*(1+yearlyRate)^years</CODE>.
    * 
    * @param yearlyRate the yearly interest rate
    * @param years the future factor in the form of total years
    * @param originalPrinciple the number of units that the investment worth when originally purchased
    * @return the value of the future principle
    * @exception InterestDemoException if the demo version expires
    */
  public double deposit(double yearlyRate, double years, double originalPrinciple) throws InterestDemoException
  {
    // Each public call costs one credit from the count shared by every Interest instance in this
    // virtual machine.
    payUp();

    // For example, a rate of 0.05 over 2 years on 100 gives 100*1.05^2 = 110.25.
    return reference.deposit(yearlyRate, years, originalPrinciple);
  }

  //-----------------------------P--A--Y--W--A--L--L------------------------------------------------
  /** Evaluates the value of the principle at the given date.
    * Suppose that the interest 'yearlyRate' is evaluated 'periodOfEvaluation' times
    * per year. If a sum of money 'originalPrinciple' is put in at
    * 'startDate' then its value at 'endDate' is
    * <CODE>originalPrinciple*(1+(yearlyRate/periodOfEvaluation))^
    * (periodOfEvaluation*b)</CODE>, where <CODE>b</CODE> is the number of years between
    * <CODE>startDate</CODE> and <CODE>endDate</CODE> evaluated under the <CODE>calendar</CODE>.
    * 
    * @param yearlyRate the yearly interest rate
    * @param periodOfEvaluation the number of periods per year that the interest is
    *                           evaluated
    * @param originalPrinciple the index currently invested
    * @param startDate the date that this investment is purchased
    * @param endDate the date the returns of the investment is evaluated
    * @param calendar the calendar of evaluation of the interest
    * @return the principle at <CODE>endDate</CODE>
    * @exception InterestDemoException if the demo version expires
    */
  public double depositCompounded(double yearlyRate,
                                  double periodOfEvaluation,
                                  Date startDate,
                                  Date endDate,
                                  double originalPrinciple,
                                  syvodex.lib.calendar.BusinessCalendar calendar) throws InterestDemoException
  {
    // The credit is taken before the date conversion runs.
    payUp();

    // The years passed on are fractional, so the exponent periodOfEvaluation*years need not be a
    // whole number of periods.
    return reference.depositCompounded(yearlyRate,
                                       periodOfEvaluation,
                                       BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,
                                                                                            endDate,
                                                                                            calendar),
                                       originalPrinciple);
  }

  //--------------------------------P--A--Y--W--A--L--L-----------------------------------------------
  /** Given a particular rate of interest and a specific
    * number of time periods, it evaluates the
    * principle in the future.
    * 
    * <CODE>newValue = originalPrinciple*(1+(yearlyRate/periodOfEvaluation))^(periodOfEvaluation*years)</CODE>
    * @param yearlyRate the yearly rate of interest
    * @param periodOfEvaluation the number of time periods during the year
    * @param years the number of years in the future
    * @param originalPrinciple the original value of the investment
    * @return the principle at a given time
    * @exception InterestDemoException if the demo version expires
    * @see Interest#deposit
    */
  public double depositCompounded( double yearlyRate,
                                   double periodOfEvaluation,
                                   double years,
                                   double originalPrinciple ) throws InterestDemoException
  {
    // One credit is used whether or not the arguments make sense.
    payUp();

    // For example, 0.12 compounded 12 times a year for 1 year on 100 gives 100*1.01^12, about
    // 112.68.
    return reference.depositCompounded( yearlyRate,
                                        periodOfEvaluation,
                                        years,
                                        originalPrinciple );
  }

  //--------------------------------P--A--Y--W--A--L--L-----------------------------------------------
  /** Evaluates the future worth of an investment when the interest is compounded continuously.
    * 
    * <CODE>newValue = originalPrinciple*e^(yearlyRate*years)</CODE>
    * @param yearlyRate the yearly rate of interest
    * @param years the number of years between the time the investment was
    *              made and the valuation time.
    * @param originalPrinciple the original value of the investment
    * @return the future value of the investment
    * @exception InterestDemoException if the demo version expires
    */
  public double depositContinuouslyCompounded( double yearlyRate,
                                               double years,
                                               double originalPrinciple ) throws InterestDemoException
  {
    // One credit is used per call.
    payUp();

    // For example, 0.05 over 2 years on 100 gives 100*e^0.1, about 110.52.
    return reference.depositContinuouslyCompounded( yearlyRate, years, originalPrinciple );
  }

  //--------------------------------P--A--Y--W--A--L--L-----------------------------------------------
  /** Evaluates the future worth of an investment when the interest is compounded continuously,
    * with the number of years evaluated between two dates under a calendar.
    * @param yearlyRate the yearly rate of interest
    * @param startDate the date of evaluation for the original value of the investment
    * @param endDate the date of evaluation for the future value of the investment
    * @param originalPrinciple the original value of the investment
    * @param calendar the calendar under which the years between the dates are evaluated
    * @return the future value of the investment
    * @exception InterestDemoException if the demo version expires
    */
  public double depositContinuouslyCompounded( double yearlyRate,
                                               Date startDate,
                                               Date endDate,
                                               double originalPrinciple,
                                               syvodex.lib.calendar.BusinessCalendar calendar ) throws InterestDemoException
  {
    // The credit is taken before the date conversion runs.
    payUp();

    // The calendar's year count sets the exponent, so the same dates can give different values
    // under different calendars.
    return reference.depositContinuouslyCompounded( yearlyRate,
                                                    BusinessCalendarTimeConversions.yearsBetweenAsDouble( startDate, endDate, calendar ),
                                                    originalPrinciple );
  }

  //----------------------------P--A--Y--W--A--L--L---------------------------------------------------
  /** This method determines the continuously compounded interest rate when given the number of
    * times the interest is evaluated throughout the year and the compound rate. If
    * the rate of interest for continuously compounding is c and if the amount 1 is invested
    * then at the end the investor should get e^c. On the other hand, if the investment
    * earns r interest n times a year then at the end the investment should see 
    * (1+(r/n))^n. Equating the two quantities yields
    * c = n*log(1+(r/n)).
    * 
    * <CODE>yearlyContinuousInterest = periodOfEvaluation*log(1+(yearlyCompoundInterest/periodOfEvaluation))</CODE>
    * @param yearlyCompoundInterest the rate of interest for the amount compound multiple times a year
    * @param periodOfEvaluation the number of time per year the interest is evaluated
    * @return the equivalent rate if continuously compounding
    * @exception InterestDemoException if the demo version expires
    */
  public double interestCompoundToContinuous( double yearlyCompoundInterest,
                                              double periodOfEvaluation ) throws InterestDemoException
  {
    // One credit is used per call.
    payUp();

    // For example, 0.12 compounded 12 times a year gives 12*log(1.01), about 0.1194 continuous.
    return reference.interestCompoundToContinuous( yearlyCompoundInterest, periodOfEvaluation );
  }

  //---------------------------P--A--Y--W--A--L--L-----------------------------------------------------
  /** Given a continuous rate as well as the number of times per year the interest is compounded
    * throughout the year, this method evaluates the rate of interest. As in the companion method
    * <A HREF="#interestCompoundToContinuous*">interestCompoundToContinuous</A>,
    * if the annual interest rate is r and is compounded n times a year on an investment of principle
    * 1, this method yields r = n*(e^(c/n) - 1) where c is the continuous rate of interest.
    * 
    * <CODE>yearlyCompoundInterest = periodOfEvaluation*(e^(yearlyContinuousInterest/periodOfEvaluation) - 1)</CODE>
    * @return the annual interest rate for a compounded investment
    * @param yearlyContinuousInterest the annual continuous rate of interest
    * @param periodOfEvaluation the number of times per year that the interest is to be compounded.
    * @exception InterestDemoException if the demo version expires
    */
  public double interestContinuousToCompound( double yearlyContinuousInterest,
                                              double periodOfEvaluation ) throws InterestDemoException
  {
    // One credit is used per call.
    payUp();

    // This is the inverse of interestCompoundToContinuous: 0.1194 continuous with 12 periods gives
    // back about 0.12.
    return reference.interestContinuousToCompound( yearlyContinuousInterest, periodOfEvaluation );
  }

  //-------------------------------P--A--Y--W--A--L--L-------------------------------------------------
  /** Converts a rate compounded <CODE>periodOfEvaluation</CODE> times a year into the equivalent
    * rate compounded <CODE>desiredPeriodOfEvaluation</CODE> times a year:
    * <CODE>desiredPeriodOfEvaluation*((1+yearlyInterest/periodOfEvaluation)^(periodOfEvaluation/desiredPeriodOfEvaluation) - 1)</CODE>.
    * @param periodOfEvaluation the number of times per year that yearlyInterest is compounded
    * @param desiredPeriodOfEvaluation the number of times per year the returned rate is compounded
    * @param yearlyInterest the annual rate of interest
    * @return the equivalent annual rate for the desired period
    * @exception InterestDemoException if the demo version expires
    */
  public double interestPeriodConversion( double periodOfEvaluation,
                                          double desiredPeriodOfEvaluation,
                                          double yearlyInterest ) throws InterestDemoException
  {
    // One credit is used per call.
    payUp();

    // For example, 0.12 monthly (12) converted to yearly (1) gives (1.01^12 - 1)*1, about 0.1268.
    return reference.interestPeriodConversion( periodOfEvaluation, desiredPeriodOfEvaluation, yearlyInterest );
  }

  //====================== P R I V A T E  M E T H O D S ========================================================             
  private static class InterestImplementation implements java.io.Serializable
  {

    //-----------------------------P--A--Y--W--A--L--L------------------------------------------------
    /** (API for <A HREF="Interest.html#deposit*">deposit</A>)
      */
    public double deposit( double yearlyRate, double years, double originalPrinciple )
    {
      // A negative or fractional years value is passed straight to Math.pow, so it discounts or
      // prorates rather than failing.
      return ( originalPrinciple*Math.pow( 1.0+yearlyRate,years ) );
    }

    //--------------------------------P--A--Y--W--A--L--L-----------------------------------------------
    /** (API for <A HREF="Interest.html#depositCompounded*">depositCompounded</A>)
      */
    public double depositCompounded( double yearlyRate,
                                     double periodOfEvaluation,
                                     double years,
                                     double originalPrinciple )
    {
      // periodOfEvaluation divides the rate, so it must be nonzero for a finite result.
      return ( originalPrinciple*Math.pow( 1.0+(yearlyRate/periodOfEvaluation),periodOfEvaluation*years ) );
    }

    //--------------------------------P--A--Y--W--A--L--L-----------------------------------------------
    /** (API for <A HREF="Interest.html#depositContinuouslyCompounded*">depositContinuouslyCompounded</A>)
      */
    public double depositContinuouslyCompounded( double yearlyRate,
                                                 double years,
                                                 double originalPrinciple )
    {
      // No division here, so any rate and years are accepted, including negative ones.
      return originalPrinciple*java.lang.Math.exp( yearlyRate*years );
    }

    //----------------------------P--A--Y--W--A--L--L---------------------------------------------------
    /** (API for <A HREF="Interest.html#interestCompoundToContinuous*">interestCompoundToContinuous</A>)
      */
    public double interestCompoundToContinuous( double yearlyCompoundInterest,
                                                double periodOfEvaluation )
    {
      // Math.log needs 1+(yearlyCompoundInterest/periodOfEvaluation) to be positive; at zero or
      // below the result is not a finite number.
      return ( periodOfEvaluation*Math.log( 1+(yearlyCompoundInterest/periodOfEvaluation) ) );
    }

    //---------------------------P--A--Y--W--A--L--L-----------------------------------------------------
    /** (API for <A HREF="Interest.html#interestContinuousToCompound*">interestContinuousToCompound</A>)
      */
    public double interestContinuousToCompound( double yearlyContinuousInterest,
                                                double periodOfEvaluation )
    {
      // periodOfEvaluation must be nonzero, because it divides the continuous rate.
      return ( (Math.exp( yearlyContinuousInterest/periodOfEvaluation )-1)*periodOfEvaluation );
    }

    //-------------------------------P--A--Y--W--A--L--L-------------------------------------------------
    /** (API for <A HREF="Interest.html#interestPeriodConversion*">interestPeriodConversion</A>)
      */
    public double interestPeriodConversion( double periodOfEvaluation,
                                            double desiredPeriodOfEvaluation,
                                            double yearlyInterest )
    {
      // Both period counts divide here, so neither may be zero; equal periods return
      // yearlyInterest unchanged.
      return ( ( Math.pow( (1+(yearlyInterest/periodOfEvaluation)),(periodOfEvaluation/desiredPeriodOfEvaluation) )-1.0)*desiredPeriodOfEvaluation );
    }

  }

  //========================P-A-I-D-A-T-L-L==================P-A-I-D-A-T-L-L==============================
  /**
    * Number of method invocations left in the demo version of the
    * <A HREF="Interest.html">Interest</A> class.
    */
  private static int creditsLeft = 300;

  /**
   * Allows exactly 300 calls in total. After that every call throws, and the count stays at zero
   * for the life of the virtual machine. The count is static, so all instances draw from it
   * together.
   */
  private void payUp() throws InterestDemoException
  {
    // The test for zero comes before the decrement, so the count never goes below zero.
    if( creditsLeft == 0 )
    {
      throw( new InterestDemoException( "The demo version of the `Interest' class became unavailable"+
                                        " after 300 method invocations."+
                                        " If you wish to pick up where you left off please"+
                                        " restart this Virtual Machine instance." ) );
    }
    creditsLeft--;
  }

  //========================P-A-I-D-A-T-L-L==================P-A-I-D-A-T-L-L==============================

} // Class Interest
