/*
 * Computes the volatility sensitivity of European option values, charging each public call one
 * unit from a static counter of 250 before delegating to a private nested calculator. Every
 * calculation has an overload taking years directly and one that converts two dates through a
 * BusinessCalendar. The yield, index and currency variants evaluate the same expression, and the
 * futures variant is that expression with rate in the yield position. The nested calculator has no
 * fields and relies on the PrivateMethods helpers.
 */
package syvodex.lib.finance.options;

import syvodex.lib.calendar.BusinessCalendar;
import syvodex.lib.calendar.cities.BusinessCalendarTimeConversions;

/**
 *Provide methods for calculating sensitivity of the price of European options with respect to the volatility of the underlying.
 *
 *@see EuropeanTheta
 *@see EuropeanDelta
 *@see EuropeanGamma
 *@see EuropeanVega
 *@see EuropeanRho
 *
 */
public class EuropeanVega implements java.io.Serializable {

  /**
   * Set by the constructor and never reassigned; all computation goes through it.
   */
  private EuropeanVegaImplementation reference = null;

  public EuropeanVega(){
    reference = new EuropeanVegaImplementation();
  }

  /**
   * The credit is taken before the dates are converted, so a failing conversion still costs one.
   */
  public double optionVega(double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanVegaDemoException{payUp();return (double)reference.optionVega(spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double optionVega(double spot, double strike, double rate, double volatility, double time)  throws EuropeanVegaDemoException{payUp(); return (double)reference.optionVega(spot, strike, rate, volatility,time);}

  /**
   * Date form of the yield variant; dividendYield stays first and only time is derived from the
   * dates.
   */
  public double optionVegaWithYield(
   double dividendYield, double spot, double strike, double rate, double volatility,  java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanVegaDemoException{payUp();return (double)reference.optionVegaWithYield( dividendYield, spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double optionVegaWithYield(double dividendYield, double spot, double strike, double rate, double volatility, double time)  throws EuropeanVegaDemoException{payUp(); return (double)reference.optionVegaWithYield(dividendYield, spot, strike, rate, volatility,time);}

  /**
   * The nested method shares optionVegaWithYield's expression, so equal arguments give equal
   * results.
   */
  public double optionVegaOnIndex(double dividendYield, double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanVegaDemoException{payUp();return (double)reference.optionVegaOnIndex(dividendYield, spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double optionVegaOnIndex(double dividendYield, double spot, double strike, double rate, double volatility, double time)  throws EuropeanVegaDemoException{payUp(); return (double)reference.optionVegaOnIndex(dividendYield, spot, strike, rate, volatility,time);}


  /**
   * Again the yield formula; the separate name only selects a method, not a different calculation.
   */
  public double optionVegaOnCurrency(double dividendYield, double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanVegaDemoException{payUp();return (double)reference.optionVegaOnCurrency(dividendYield, spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double optionVegaOnCurrency(double dividendYield, double spot, double strike, double rate, double volatility, double time)  throws EuropeanVegaDemoException{payUp(); return (double)reference.optionVegaOnCurrency(dividendYield, spot, strike, rate, volatility,time);}


  /**
   * No yield argument; the calculator uses rate in its place.
   */
  public double optionVegaOnFutures(double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanVegaDemoException{payUp();return (double)reference.optionVegaOnFutures(spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double optionVegaOnFutures(double spot, double strike, double rate, double volatility, double time)  throws EuropeanVegaDemoException{payUp(); return (double)reference.optionVegaOnFutures(spot, strike, rate, volatility,time);}

  // INNER DEPENDENCY CLASS
  private static class EuropeanVegaImplementation implements java.io.Serializable {

    public double optionVega(double spot, double strike, double rate, double volatility, double time){
      // spot * sqrt(time) times nDash(d_1); volatility enters only through d_1. Example: spot 100,
      // time 0.25 gives a leading factor of 100 * 0.5 = 50. A time of 0 makes sqrt(time) and so
      // that leading factor zero.
      return new Double(spot*Math.sqrt(time)*PrivateMethods.nDash(PrivateMethods.d_1(spot, strike, rate, volatility, time))).doubleValue();
    }


    public double optionVegaWithYield(
    double dividendYield, double spot, double strike, double rate, double volatility, double time){
      // Adds the factor exp(-dividendYield*time) and uses dc_1 with the yield. Example: yield 0.02
      // and time 1 scale the result by about 0.9802.
      return new Double(spot*Math.sqrt(time)*PrivateMethods.nDash(PrivateMethods.dc_1(dividendYield,spot, strike, rate, volatility, time))*Math.exp(-dividendYield*time)).doubleValue();
    }

    public double optionVegaOnIndex(double dividendYield, double spot, double strike, double rate, double volatility, double time){
      // Same expression as optionVegaWithYield; changing one without the others makes them
      // diverge.
      return new Double(spot*Math.sqrt(time)*PrivateMethods.nDash(PrivateMethods.dc_1(dividendYield,spot, strike, rate, volatility, time))*Math.exp(-dividendYield*time)).doubleValue();
    }

    public double optionVegaOnCurrency(double dividendYield, double spot, double strike, double rate, double volatility, double time){
      // Identical to the index and yield versions.
      return new Double(spot*Math.sqrt(time)*PrivateMethods.nDash(PrivateMethods.dc_1(dividendYield,spot, strike, rate, volatility, time))*Math.exp(-dividendYield*time)).doubleValue();
    }


    public double optionVegaOnFutures(double spot, double strike, double rate, double volatility, double time){
      // rate fills both the yield and rate slots of dc_1, and the discount factor is
      // exp(-rate*time).
      return new Double(spot*Math.sqrt(time)*PrivateMethods.nDash(PrivateMethods.dc_1(rate,spot, strike, rate, volatility, time))*Math.exp(-rate*time)).doubleValue();
    }

  }
  // END INNER DEPENDENCY CLASS

  private static int creditsLeft = 250;
  /**
   * Zero is checked before the decrement, so 250 calls succeed and the 251st throws; later calls
   * keep throwing because a throwing call does not change the counter.
   */
  private void payUp()  throws EuropeanVegaDemoException{if(0==creditsLeft) throw new EuropeanVegaDemoException("The demo version of the `EuropeanVega' class became unavailable after 250 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance."); creditsLeft--;}
}
