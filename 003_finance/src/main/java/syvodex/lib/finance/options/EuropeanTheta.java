/*
 * Computes the time sensitivity of European option values, charging each public call against a
 * static usage counter before delegating to a private nested calculator. Most methods come as a
 * pair of overloads, one taking years directly and one deriving the years from two dates and a
 * BusinessCalendar. The currency and futures variants reuse the dividend-yield formulas, the
 * futures ones passing rate in place of the yield. year2DayThetaConvert and thetaFromGammaDelta
 * take no time or calendar input and are plain arithmetic on their arguments, yet each still uses
 * up a credit.
 */
package syvodex.lib.finance.options;

import syvodex.lib.calendar.BusinessCalendar;
import syvodex.lib.calendar.cities.BusinessCalendarTimeConversions;

/**
 *Provide methods for calculating sensitivity of the price of objects with respect to the passage of time.
 *
 *@see EuropeanTheta
 *@see EuropeanDelta
 *@see EuropeanGamma
 *@see EuropeanVega
 *@see EuropeanRho
 *@see BusinessCalendar
 *@see BusinessCalendarTimeConversions
 *
 */
public class EuropeanTheta implements java.io.Serializable {

  /**
   * Calculator set by the constructor; its class has no fields, so it only groups the formulas.
   */
  private EuropeanThetaImplementation reference = null;

  public EuropeanTheta(){
    reference = new EuropeanThetaImplementation();
  }

  /**
   * payUp runs before the date conversion, so a failed conversion still costs a credit; the year
   * fraction then feeds the same calculation as the overload below.
   */
  public double callTheta(double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanThetaDemoException{payUp();return (double)reference.callTheta(spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double callTheta(double spot, double strike, double rate, double volatility, double time)  throws EuropeanThetaDemoException{payUp(); return (double)reference.callTheta(spot, strike, rate, volatility,time);}

  public double putTheta(double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanThetaDemoException{payUp();return (double)reference.putTheta(spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double putTheta(double spot, double strike, double rate, double volatility, double time)  throws EuropeanThetaDemoException{payUp(); return (double)reference.putTheta(spot, strike, rate, volatility,time);}

  /**
   * Charges a credit like every other method even though it only divides by a constant.
   */
  public double year2DayThetaConvert(double yearTheta)  throws EuropeanThetaDemoException{payUp(); return (double)reference.year2DayThetaConvert(yearTheta);}

  /**
   * The date arguments replace only time; dividendYield keeps its place as the first argument.
   */
  public double callThetaWithYield(
  double dividendYield, double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanThetaDemoException{payUp();return (double)reference.callThetaWithYield(dividendYield, spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double callThetaWithYield(double dividendYield, double spot, double strike, double rate, double volatility, double time)  throws EuropeanThetaDemoException{payUp(); return (double)reference.callThetaWithYield(dividendYield, spot, strike, rate, volatility,time);}

  public double putThetaWithYield(double dividendYield, double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanThetaDemoException{payUp();return (double)reference.putThetaWithYield(dividendYield, spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double putThetaWithYield(double dividendYield, double spot, double strike, double rate, double volatility, double time)  throws EuropeanThetaDemoException{payUp(); return (double)reference.putThetaWithYield(dividendYield, spot, strike, rate, volatility, time);}

  /**
   * Has the same parameter list as callThetaWithYield and gives the same value, because the nested
   * method forwards to it.
   */
  public double callThetaOnCurrency(double dividendYield, double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanThetaDemoException{payUp();return (double)reference.callThetaOnCurrency(dividendYield, spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double callThetaOnCurrency(double dividendYield, double spot, double strike, double rate, double volatility, double time)  throws EuropeanThetaDemoException{payUp(); return (double)reference.callThetaOnCurrency(dividendYield, spot, strike, rate, volatility, time);}

  public double putThetaOnCurrency(double dividendYield, double spot, double strike, double rate, double volatility,  java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanThetaDemoException{payUp();return (double)reference.putThetaOnCurrency(dividendYield, spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double putThetaOnCurrency(double dividendYield, double spot, double strike, double rate, double volatility, double time)  throws EuropeanThetaDemoException{payUp(); return (double)reference.putThetaOnCurrency(dividendYield, spot, strike, rate, volatility, time);}

  /**
   * Takes no yield argument; the calculator supplies rate in that position.
   */
  public double callThetaOnFutures(double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanThetaDemoException{payUp();return (double)reference.callThetaOnFutures(spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double callThetaOnFutures(double spot, double strike, double rate, double volatility, double time)  throws EuropeanThetaDemoException{payUp(); return (double)reference.callThetaOnFutures(spot, strike, rate, volatility,time);}

  public double putThetaOnFutures(double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanThetaDemoException{payUp();return (double)reference.putThetaOnFutures(spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double putThetaOnFutures(double spot, double strike, double rate, double volatility, double time)  throws EuropeanThetaDemoException{payUp(); return (double)reference.putThetaOnFutures(spot, strike, rate, volatility,time);}

  /**
   * Uses no time or calendar input; the caller supplies delta, gamma and the option price already
   * computed.
   */
  public double thetaFromGammaDelta(double delta, double gamma, double spot, double rate, double volatility, double optionPrice)  throws EuropeanThetaDemoException{payUp();return (double)reference.thetaFromGammaDelta(delta, gamma, spot, rate, volatility,optionPrice);}



  // INNER DEPENDENCY CLASS
  private static class EuropeanThetaImplementation implements java.io.Serializable{

   public double callTheta(double spot, double strike, double rate, double volatility, double time){
      // First term: -spot times nDash(d_1) times volatility over 2*sqrt(time); second subtracts
      // rate * strike * exp(-rate*time) times the distribution value at d_2. A time of 0 makes the
      // first divisor zero, which in double arithmetic yields an infinite or NaN result rather
      // than an exception.
      return new Double(-spot*PrivateMethods.nDash(PrivateMethods.d_1(spot, strike, rate, volatility, time))*volatility/(2.0*Math.sqrt(time))-rate*strike*Math.exp(-rate*time)*PrivateMethods.cumulativeNormalDistribution(PrivateMethods.d_2(spot, strike, rate, volatility, time))).doubleValue();
    }

    public double putTheta(double spot, double strike, double rate, double volatility, double time){
      // Same first term as callTheta, but the strike term is added and its d_2 argument negated.
      return new Double(-spot*PrivateMethods.nDash(PrivateMethods.d_1(spot, strike, rate, volatility, time))*volatility/(2.0*Math.sqrt(time))+rate*strike*Math.exp(-rate*time)*PrivateMethods.cumulativeNormalDistribution(-PrivateMethods.d_2(spot, strike, rate, volatility, time))).doubleValue();
    }

    public double year2DayThetaConvert(double yearTheta){
      // Divides by a fixed 252.0. Example: a yearly value of -12.6 becomes -12.6 / 252 = -0.05.
      return new Double(yearTheta/252.0).doubleValue();
    }

    public double callThetaWithYield(double dividendYield, double spot, double strike, double rate, double volatility, double time){
      // Three terms: the callTheta decay term with dc_1 in place of d_1 and scaled by
      // exp(-dividendYield*time); plus dividendYield * spot * exp(-dividendYield*time) times the
      // distribution value at dc_1; minus the rate-discounted strike term using dc_2. dc_1 is
      // evaluated twice with identical arguments.
      return new Double(-spot*PrivateMethods.nDash(PrivateMethods.dc_1(dividendYield,spot, strike, rate, volatility, time))*volatility*Math.exp(-dividendYield*time)/(2.0*Math.sqrt(time))+dividendYield*spot*PrivateMethods.cumulativeNormalDistribution(PrivateMethods.dc_1(dividendYield,spot, strike, rate, volatility, time))*Math.exp(-dividendYield*time)-rate*strike*Math.exp(-rate*time)*PrivateMethods.cumulativeNormalDistribution(PrivateMethods.dc_2(dividendYield,spot, strike, rate, volatility, time))).doubleValue();
    }

    public double putThetaWithYield(double dividendYield, double spot, double strike, double rate, double volatility, double time){
      // Mirror of the call version: the yield term is subtracted and the strike term added, with
      // dc_1 and dc_2 negated inside the distribution lookups.
      return new Double(-spot*PrivateMethods.nDash(PrivateMethods.dc_1(dividendYield,spot, strike, rate, volatility, time))*volatility*Math.exp(-dividendYield*time)/(2.0*Math.sqrt(time))-dividendYield*spot*PrivateMethods.cumulativeNormalDistribution(-PrivateMethods.dc_1(dividendYield,spot, strike, rate, volatility, time))*Math.exp(-dividendYield*time)+rate*strike*Math.exp(-rate*time)*PrivateMethods.cumulativeNormalDistribution(-PrivateMethods.dc_2(dividendYield,spot, strike, rate, volatility, time))).doubleValue();
    }

    public double callThetaOnCurrency(double dividendYield, double spot, double strike, double rate, double volatility, double time){
      // Forwards unchanged, so any change to callThetaWithYield changes this result as well.
      return new Double(callThetaWithYield(dividendYield,spot, strike, rate, volatility, time)).doubleValue();
    }

    public double putThetaOnCurrency(double dividendYield, double spot, double strike, double rate, double volatility, double time){
      // Forwards unchanged to putThetaWithYield.
      return new Double(putThetaWithYield(dividendYield,spot, strike, rate, volatility, time)).doubleValue();
    }

    public double callThetaOnFutures(double spot, double strike, double rate, double volatility, double time){
      // Passes rate as both the yield and the rate. Example: rate 0.05 makes
      // exp(-dividendYield*time) and exp(-rate*time) the same factor, about 0.9512 for time 1.
      return new Double(callThetaWithYield(rate,spot, strike, rate, volatility, time)).doubleValue();
    }

    public double putThetaOnFutures(double spot, double strike, double rate, double volatility, double time){
      // Put counterpart: rate again fills the yield slot of putThetaWithYield.
      return new Double(putThetaWithYield(rate,spot, strike, rate, volatility, time)).doubleValue();
    }

    public double thetaFromGammaDelta(double delta, double gamma, double spot, double rate, double volatility, double optionPrice){
      // Evaluates rate*price - 0.5*volatility^2*spot^2*gamma - rate*spot*delta. Example: rate
      // 0.05, price 10, volatility 0.2, spot 100, gamma 0.02, delta 0.6 gives 0.5 - 4 - 3 = -6.5.
      return new Double(rate*optionPrice-0.5*Math.pow(volatility,2.0)*Math.pow(spot,2.0)*gamma - rate*spot*delta).doubleValue();
    }
  }
  // END INNER DEPENDENCY CLASS

  private static int creditsLeft = 500;
  /**
   * Checks for zero before decrementing, so 500 calls succeed and the 501st throws; after that
   * every call throws, because a throwing call leaves the counter at zero.
   */
  private void payUp()  throws EuropeanThetaDemoException{if(0==creditsLeft) throw new EuropeanThetaDemoException("The demo version of the `EuropeanTheta' class became unavailable after 500 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance."); creditsLeft--;}

}
