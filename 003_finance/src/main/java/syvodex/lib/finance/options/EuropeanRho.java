/*
 * Computes the interest-rate sensitivity of European option values, routing each public call
 * through a usage counter and then into a private nested calculator. Every public method first
 * calls payUp, which takes one unit from a static counter shared by all instances in the JVM, and
 * only then delegates to the matching method on the reference calculator. Each calculation comes
 * in two overloads: one takes the time to expiry in years directly, the other derives it from a
 * start date, end date and BusinessCalendar through
 * BusinessCalendarTimeConversions.yearsBetweenAsDouble. The nested calculator has no fields and
 * builds its results from the PrivateMethods helpers.
 */
package syvodex.lib.finance.options;

import syvodex.lib.calendar.BusinessCalendar;
import syvodex.lib.calendar.cities.BusinessCalendarTimeConversions;

/**
 *Provide methods for calculating sensitivity of the price of European options with respect to the annual interest rate.
 *
 *@see EuropeanTheta
 *@see EuropeanDelta
 *@see EuropeanGamma
 *@see EuropeanVega
 *@see EuropeanRho
 *
 */
public class EuropeanRho implements java.io.Serializable{

  /**
   * Calculator that every public method delegates to; the constructor always replaces the null
   * initial value, so it is set on any constructed instance. As an instance field of a
   * serializable type it is written out with the object, unlike the static credit counter.
   */
  private EuropeanRhoImplementation reference= null;

  public EuropeanRho(){
    // Each instance gets its own calculator, but the calculator has no fields, so separate
    // instances give identical results; only the static counter links them.
    reference = new EuropeanRhoImplementation();
  }

  /**
   * The credit is taken before yearsBetweenAsDouble runs, so a call whose date conversion throws
   * still uses one up. The resulting year fraction is then used exactly as the time argument of
   * the overload below.
   */
  public double callRho(double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanRhoDemoException {payUp();return (double)reference.callRho(spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  /**
   * Direct form: time is already in years, e.g. 0.5 for half a year, and is passed on unchanged.
   */
  public double callRho(double spot, double strike, double rate, double volatility, double time)  throws EuropeanRhoDemoException{payUp(); return (double)reference.callRho(spot, strike, rate, volatility,time);}

  public double putRho(double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanRhoDemoException{payUp();return (double)reference.putRho(spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  /**
   * Same arguments as callRho, but the result is the put value, which the calculator gives the
   * opposite sign.
   */
  public double putRho(double spot, double strike, double rate, double volatility, double time)  throws EuropeanRhoDemoException{payUp(); return (double)reference.putRho(spot, strike, rate, volatility,time);}

  /**
   * Gives the same number as callRho for the same arguments, since the nested callRhoOnIndex
   * evaluates the same expression.
   */
  public double callRhoOnIndex(double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanRhoDemoException{payUp();return (double)reference.callRhoOnIndex(spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double callRhoOnIndex(double spot, double strike, double rate, double volatility, double time)  throws EuropeanRhoDemoException{payUp(); return (double)reference.callRhoOnIndex(spot, strike, rate, volatility,time);}

  public double putRhoOnIndex(double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanRhoDemoException{payUp();return (double)reference.putRhoOnIndex(spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double putRhoOnIndex(double spot, double strike, double rate, double volatility, double time)  throws EuropeanRhoDemoException{payUp(); return (double)reference.putRhoOnIndex(spot, strike, rate, volatility,time);}

  /**
   * Also matches callRho for equal arguments; only the method name and the shared credit charge
   * differ.
   */
  public double callRhoOnBaseCurrency(double spot, double strike,  double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanRhoDemoException{payUp();return (double)reference.callRhoOnBaseCurrency(spot, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double callRhoOnBaseCurrency(double spot, double strike,  double rate, double volatility, double time)  throws EuropeanRhoDemoException{payUp(); return (double)reference.callRhoOnBaseCurrency(spot, strike, rate, volatility,time);}


  public double putRhoOnBaseCurrency(double spot, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanRhoDemoException{payUp();return (double)reference.putRhoOnBaseCurrency(spot, strike, rate, volatility, BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double putRhoOnBaseCurrency(double spot, double strike, double rate, double volatility, double time)  throws EuropeanRhoDemoException{payUp(); return (double)reference.putRhoOnBaseCurrency(spot, strike, rate, volatility, time);}

  /**
   * Argument order differs from the other methods: foreignRate comes first and there is no
   * separate domestic rate. All arguments are doubles, so passing them in callRho order compiles
   * but silently shifts every value.
   */
  public double callRhoOnForeignCurrency(double foreignRate, double spot, double strike, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanRhoDemoException{payUp();return (double)reference.callRhoOnForeignCurrency(foreignRate, spot, strike, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double callRhoOnForeignCurrency(double foreignRate, double spot, double strike, double volatility, double time)  throws EuropeanRhoDemoException{payUp(); return (double)reference.callRhoOnForeignCurrency(foreignRate, spot, strike, volatility,time);}

  public double putRhoOnForeignCurrency(double foreignRate, double spot, double strike, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanRhoDemoException{payUp();return (double)reference.putRhoOnForeignCurrency(foreignRate, spot, strike, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double putRhoOnForeignCurrency(double foreignRate, double spot, double strike, double volatility, double time)  throws EuropeanRhoDemoException{payUp(); return (double)reference.putRhoOnForeignCurrency(foreignRate, spot, strike, volatility,time);}


  // INNER DEPENDENCY CLASS
  private static class EuropeanRhoImplementation implements java.io.Serializable{

   /**
    * Result is strike * time * exp(-rate*time) times the distribution value at d_2. Example:
    * strike 100, rate 0.05, time 1 gives 100 * 1 * 0.9512 = 95.12, and a distribution value of 0.5
    * would give 47.56.
    */
   public double callRho(double spot, double strike, double rate, double volatility, double time){
      return new Double(strike*time* Math.exp(-rate*time)*PrivateMethods.cumulativeNormalDistribution(PrivateMethods.d_2(spot, strike, rate, volatility, time))).doubleValue();
    }

    public double putRho(double spot, double strike, double rate, double volatility, double time){
      // Negates the leading factor and the d_2 argument, so with positive inputs the put result is
      // zero or negative.
      return new Double(-strike*time* Math.exp(-rate*time)*PrivateMethods.cumulativeNormalDistribution(-PrivateMethods.d_2(spot, strike, rate, volatility, time))).doubleValue();
    }

    public double callRhoOnIndex(double spot, double strike, double rate, double volatility, double time){
      // Body is identical to callRho, so changing one formula without the other makes the two
      // methods diverge.
      return new Double(strike*time* Math.exp(-rate*time)*PrivateMethods.cumulativeNormalDistribution(PrivateMethods.d_2(spot, strike, rate, volatility, time))).doubleValue();
    }

    public double putRhoOnIndex(double spot, double strike, double rate, double volatility, double time){
      return new Double(-strike*time* Math.exp(-rate*time)*PrivateMethods.cumulativeNormalDistribution(-PrivateMethods.d_2(spot, strike, rate, volatility, time))).doubleValue();
    }


    public double callRhoOnBaseCurrency(double spot, double strike, double rate, double volatility, double time){
      // Again the callRho expression; a change to the call formula must be repeated here and in
      // callRhoOnIndex to keep all three equal.
      return new Double(strike*time* Math.exp(-rate*time)*PrivateMethods.cumulativeNormalDistribution(PrivateMethods.d_2(spot, strike, rate, volatility, time))).doubleValue();
    }


    public double putRhoOnBaseCurrency(double spot, double strike, double rate, double volatility, double time){
      // Same expression as putRho and putRhoOnIndex.
      return new Double(-strike*time* Math.exp(-rate*time)*PrivateMethods.cumulativeNormalDistribution(-PrivateMethods.d_2(spot, strike, rate, volatility, time))).doubleValue();
    }


    public double callRhoOnForeignCurrency(double foreignRate, double spot, double strike, double volatility, double time){
      // foreignRate is used both in the discount factor and as the rate argument of d_1, and the
      // term is scaled by spot instead of strike. The leading minus makes the result negative
      // whenever the other factors are positive. Example: time 1, foreignRate 0.03, spot 1.2 gives
      // -(0.9704 * 1.2) = -1.1645 times the distribution value.
      return new Double(-time* Math.exp(-foreignRate*time)*spot*PrivateMethods.cumulativeNormalDistribution(PrivateMethods.d_1(spot, strike, foreignRate, volatility, time))).doubleValue();
    }


    public double putRhoOnForeignCurrency(double foreignRate, double spot, double strike, double volatility, double time){
      // Positive counterpart of the call version: no leading minus, and d_1 is negated before the
      // distribution lookup.
      return new Double(time* Math.exp(-foreignRate*time)*spot*PrivateMethods.cumulativeNormalDistribution(-PrivateMethods.d_1(spot, strike, foreignRate, volatility, time))).doubleValue();
    }
  }
  // END INNER DEPENDENCY CLASS

  private static int creditsLeft = 400;
  /**
   * The check comes before the decrement, so the counter falls from 400 to 0 over 400 successful
   * calls and the 401st throws. A call that throws does not decrement, so the counter stays at
   * zero and every later call throws while this class stays loaded.
   */
  private void payUp()  throws EuropeanRhoDemoException{if(0==creditsLeft) throw new EuropeanRhoDemoException("The demo version of the `EuropeanRho' class became unavailable after 400 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance."); creditsLeft--;}
}
