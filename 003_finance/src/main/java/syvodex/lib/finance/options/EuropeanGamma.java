/*
 * Computes the gamma of European options, the rate at which delta moves with the underlying price.
 * Each public method first calls payUp, which uses up one credit from a static counter shared by
 * every instance, and then hands its arguments to a private nested implementation. Every formula
 * has two entry points: one takes the time to expiry in years, and the other turns a start and end
 * date into years through the given business calendar. The index and currency variants reuse the
 * continuous-yield formula, and the futures variant uses the interest rate as that yield.
 */
package syvodex.lib.finance.options;

import syvodex.lib.calendar.BusinessCalendar;
import syvodex.lib.calendar.cities.BusinessCalendarTimeConversions;

/**
 *Provide methods for calculating sensitivity of the delta of European options with respect to the price of the underlying.
 *
 *@see EuropeanTheta
 *@see EuropeanDelta
 *@see EuropeanGamma
 *@see EuropeanVega
 *@see EuropeanRho
 *
 */
public class EuropeanGamma implements java.io.Serializable {

  /**
   * Set once by the constructor; the implementation keeps no state of its own, so every instance
   * gives the same results.
   */
  private EuropeanGammaImplementation reference = null;

  public EuropeanGamma(){
    reference = new EuropeanGammaImplementation();
  }

  /**
   * The date range is turned into a year fraction by the calendar before the time-based formula
   * runs. Gamma is the same for calls and puts.
   */
  public double optionGamma(double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanGammaDemoException{payUp();return (double)reference.optionGamma(spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  /**
   * The credit is used up before the formula runs, so a call that returns a non-finite gamma still
   * counts against the limit.
   */
  public double optionGamma(double spot, double strike, double rate, double volatility, double time)  throws EuropeanGammaDemoException{payUp(); return (double)reference.optionGamma(spot, strike, rate, volatility,time);}

  /**
   * Same as the time-based yield variant after the date range is converted to years; the yield
   * comes first among the arguments, ahead of spot.
   */
  public double optionGammaWithYield(double dividendYield, double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanGammaDemoException{payUp();return (double)reference.optionGammaWithYield(dividendYield, spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double optionGammaWithYield(double dividendYield, double spot, double strike, double rate, double volatility, double time)  throws EuropeanGammaDemoException{payUp(); return (double)reference.optionGammaWithYield(dividendYield, spot, strike, rate, volatility,time);}

  public double optionGammaOnIndex(double dividendYield, double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanGammaDemoException{payUp();return (double)reference.optionGammaOnIndex(dividendYield, spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double optionGammaOnIndex(double dividendYield, double spot, double strike, double rate, double volatility, double time)  throws EuropeanGammaDemoException{payUp(); return (double)reference.optionGammaOnIndex(dividendYield, spot, strike, rate, volatility,time);}

  public double optionGammaOnCurrency(double dividendYield, double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanGammaDemoException{payUp();return (double)reference.optionGammaOnCurrency(dividendYield, spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double optionGammaOnCurrency(double dividendYield, double spot, double strike, double rate, double volatility, double time)  throws EuropeanGammaDemoException{payUp(); return (double)reference.optionGammaOnCurrency(dividendYield, spot, strike, rate, volatility,time);}

  public double optionGammaOnFutures(double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanGammaDemoException{payUp();return (double)reference.optionGammaOnFutures(spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double optionGammaOnFutures(double spot, double strike, double rate, double volatility, double time)  throws EuropeanGammaDemoException{payUp(); return (double)reference.optionGammaOnFutures(spot, strike, rate, volatility,time);}

  // INNER DEPENDENCY CLASS
  private static class EuropeanGammaImplementation implements java.io.Serializable {

    /**
     * Gamma is n(d1)/(S*sigma*sqrt(T)). It is not finite when time or volatility is zero.
     */
    public double optionGamma(double spot, double strike, double rate, double volatility, double time){
      // With spot 100, volatility 0.2 and time 1.0, the denominator is 100*0.2*1 = 20, so the
      // result is nDash(d1)/20.
      return new Double(PrivateMethods.nDash(PrivateMethods.d_1(spot, strike, rate, volatility, time))/(spot*volatility*Math.sqrt(time))).doubleValue();
    }

    /**
     * As an example, with a yield of 0.03 and time 1.0, the gamma without yield is scaled by
     * exp(-0.03), about 0.9704. The scaled value is not exactly the plain gamma times that factor,
     * because dc_1 also takes the yield.
     */
    public double optionGammaWithYield(double dividendYield, double spot, double strike, double rate, double volatility, double time){
      // With a continuous yield, gamma is scaled by exp(-qT) and uses dc_1 in place of d1.
      return new Double(PrivateMethods.nDash(PrivateMethods.dc_1(dividendYield,spot, strike, rate, volatility, time))*Math.exp(-dividendYield*time)/(spot*volatility*Math.sqrt(time))).doubleValue();
    }

    public double optionGammaOnIndex(double dividendYield, double spot, double strike, double rate, double volatility, double time){
      // The index dividend yield is used as q.
      return new Double(optionGammaWithYield(dividendYield,spot, strike, rate, volatility, time)).doubleValue();
    }

    /**
     * The domestic rate stays in rate, and the foreign rate, passed as dividendYield, reduces
     * gamma through the exp(-qT) factor.
     */
    public double optionGammaOnCurrency(double dividendYield, double spot, double strike, double rate, double volatility, double time){
      // dividendYield acts as the foreign rate.
      return new Double(optionGammaWithYield(dividendYield,spot, strike, rate, volatility, time)).doubleValue();
    }

    public double optionGammaOnFutures(double spot, double strike, double rate, double volatility, double time){
      // The rate is passed twice, once as the yield and once as the rate, so the discount factor
      // becomes exp(-rate*time).
      return new Double(optionGammaWithYield(rate,spot, strike, rate, volatility, time)).doubleValue();
    }

  }
  // END INNER DEPENDENCY CLASS

  private static int creditsLeft = 250;
  /**
   * The check runs before the decrement, so calls 1 to 250 succeed and every call after that
   * throws. The counter is static and never reset, so the limit holds across all instances for the
   * life of the virtual machine.
   */
  private void payUp()  throws EuropeanGammaDemoException{if(0==creditsLeft) throw new EuropeanGammaDemoException("The demo version of the `EuropeanGamma' class became unavailable after 250 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance."); creditsLeft--;}
}
