/*
 * Prices European calls and puts: plain, with a continuous yield, on an index, on a currency and
 * on futures. Each public method first draws one credit from a static counter shared by all
 * instances, then hands its inputs to a stateless private implementation. The overloads taking two
 * dates and a calendar turn them into a year fraction first; the others take the time in years
 * directly. The index and currency variants reuse the yield formulas, and the futures variants
 * discount a formula on the futures price.
 */
package syvodex.lib.finance.options;

import syvodex.lib.calendar.BusinessCalendar;
import syvodex.lib.calendar.cities.BusinessCalendarTimeConversions;

/**
 *Provide methods for calculating the Black-Scholes value of European options.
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
public class EuropeanEvaluation implements java.io.Serializable {

  /**
   * All public methods delegate to this instance, which holds no state.
   */
  private EuropeanEvaluationImplementation reference = null;

  /**
   * The implementation is created here and never replaced, so every call on this instance goes to
   * the same object; the static credit counter is not reset by creating more instances.
   */
  public EuropeanEvaluation(){
    reference = new EuropeanEvaluationImplementation();
  }

  /**
   * The date range is turned into a year fraction by the calendar before the time-based formula
   * runs.
   */
  public double callPrice(double spotPrice, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanEvaluationDemoException{payUp();return (double)reference.callPrice(spotPrice, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  /**
   * Time is in years, the same unit yearsBetweenAsDouble yields for the date overloads; with time
   * 0.5 and rate 0.05 the strike is discounted by exp(-0.025), about 0.9753.
   */
  public double callPrice(double spotPrice, double strike, double rate, double volatility, double time)  throws EuropeanEvaluationDemoException{payUp(); return (double)reference.callPrice(spotPrice, strike, rate, volatility,time);}

  /**
   * payUp runs before the date conversion, so a call whose conversion throws still spends its
   * credit.
   */
  public double putPrice(double spotPrice, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanEvaluationDemoException{payUp();return (double)reference.putPrice(spotPrice, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  /**
   * Given the same d_1 and d_2, call and put differ by spotPrice - strike*exp(-rate*time) wherever
   * cumulativeNormalDistribution(x) + cumulativeNormalDistribution(-x) = 1; with spot 100, strike
   * 100, rate 0.05 and time 1 that gap is 100 - 95.12 = 4.88.
   */
  public double putPrice(double spotPrice, double strike, double rate, double volatility, double time)  throws EuropeanEvaluationDemoException{payUp(); return (double)reference.putPrice(spotPrice, strike, rate, volatility,time);}

  /**
   * dividendYield is multiplied by time just like rate, so it is a per-year rate; with
   * dividendYield 0 the spot factor exp(-0*time) is 1.
   */
  public double callPriceWithYield(double dividendYield, double spotPrice, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanEvaluationDemoException{payUp();return (double)reference.callPriceWithYield(dividendYield, spotPrice, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double callPriceWithYield(double dividendYield, double spotPrice, double strike, double rate, double volatility, double time)  throws EuropeanEvaluationDemoException{payUp(); return (double)reference.callPriceWithYield(dividendYield, spotPrice, strike, rate, volatility,time);}

  /**
   * Gives the same result as putPriceOnIndex and putPriceOnCurrency for the same arguments, since
   * both delegate to this formula.
   */
  public double putPriceWithYield(double dividendYield, double spotPrice, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanEvaluationDemoException{payUp();return (double)reference.putPriceWithYield(dividendYield, spotPrice, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double putPriceWithYield(double dividendYield, double spotPrice, double strike, double rate, double volatility, double time)  throws EuropeanEvaluationDemoException{payUp(); return (double)reference.putPriceWithYield(dividendYield, spotPrice, strike, rate, volatility,time);}

  /**
   * The index overloads take the same arguments as the yield overloads and give the same result,
   * because the implementation passes them straight through.
   */
  public double callPriceOnIndex(double dividendYield, double spotPrice, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanEvaluationDemoException{payUp();return (double)reference.callPriceOnIndex(dividendYield, spotPrice, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double callPriceOnIndex(double dividendYield, double spotPrice, double strike, double rate, double volatility, double time)  throws EuropeanEvaluationDemoException{payUp(); return (double)reference.callPriceOnIndex(dividendYield, spotPrice, strike, rate, volatility,time);}

  public double putPriceOnIndex(double dividendYield, double spotPrice, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanEvaluationDemoException{payUp();return (double)reference.putPriceOnIndex(dividendYield, spotPrice, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double putPriceOnIndex(double dividendYield, double spotPrice, double strike, double rate, double volatility, double time)  throws EuropeanEvaluationDemoException{payUp(); return (double)reference.putPriceOnIndex(dividendYield, spotPrice, strike, rate, volatility,time);}

  /**
   * Passed through to the yield formula, so the foreign rate in dividendYield discounts spotPrice
   * by exp(-dividendYield*time) exactly as a dividend yield would.
   */
  public double callPriceOnCurrency(double dividendYield, double spotPrice, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanEvaluationDemoException{payUp();return (double)reference.callPriceOnCurrency(dividendYield, spotPrice, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double callPriceOnCurrency(double dividendYield, double spotPrice, double strike, double rate, double volatility, double time)  throws EuropeanEvaluationDemoException{payUp(); return (double)reference.callPriceOnCurrency(dividendYield, spotPrice, strike, rate, volatility,time);}

  public double putPriceOnCurrency(double dividendYield, double spotPrice, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanEvaluationDemoException{payUp();return (double)reference.putPriceOnCurrency(dividendYield, spotPrice, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double putPriceOnCurrency(double dividendYield, double spotPrice, double strike, double rate, double volatility, double time)  throws EuropeanEvaluationDemoException{payUp(); return (double)reference.putPriceOnCurrency(dividendYield, spotPrice, strike, rate, volatility,time);}

  /**
   * The futures overloads take a futures price rather than a spot, and rate only discounts the
   * result; it does not enter df_1 or df_2.
   */
  public double callPriceOnFutures(double futurePrice, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanEvaluationDemoException{payUp();return (double)reference.callPriceOnFutures(futurePrice, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double callPriceOnFutures(double futurePrice, double strike, double rate, double volatility, double time)  throws EuropeanEvaluationDemoException{payUp(); return (double)reference.callPriceOnFutures(futurePrice, strike, rate, volatility,time);}

  /**
   * As in every date overload, startDate, endDate and calendar are used only to compute the year
   * fraction.
   */
  public double putPriceOnFutures(double futurePrice, double strike, double rate, double volatility, java.util.Date startDate, java.util.Date endDate, BusinessCalendar calendar)  throws EuropeanEvaluationDemoException{payUp();return (double)reference.putPriceOnFutures(futurePrice, strike, rate, volatility,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, calendar));}

  public double putPriceOnFutures(double futurePrice, double strike, double rate, double volatility, double time)  throws EuropeanEvaluationDemoException{payUp(); return (double)reference.putPriceOnFutures(futurePrice, strike, rate, volatility,time);}

  // INNER DEPENDENCY CLASS
  private static class EuropeanEvaluationImplementation implements java.io.Serializable{

    /**
     * Black-Scholes call value S*N(d1) - K*exp(-rT)*N(d2).
     */
    public double callPrice(double spotPrice, double strike, double rate, double volatility, double time){
      // The strike is discounted by exp(-rate*time) and weighted by N(d_2), while the spot is
      // weighted by N(d_1) with no discount; for rate 0.05 and time 1 the discount is about
      // 0.9512.
      return new Double(spotPrice*PrivateMethods.cumulativeNormalDistribution(PrivateMethods.d_1(spotPrice, strike, rate, volatility, time))-strike*Math.exp(-rate*time)*PrivateMethods.cumulativeNormalDistribution(PrivateMethods.d_2(spotPrice, strike, rate, volatility, time))).doubleValue();
    }

    /**
     * Put value K*exp(-rT)*N(-d2) - S*N(-d1).
     */
    public double putPrice(double spotPrice, double strike, double rate, double volatility, double time){
      // Mirrors callPrice with d_1 and d_2 negated, the strike term now positive and the spot term
      // subtracted.
      return new Double(strike*Math.exp(-rate*time)*PrivateMethods.cumulativeNormalDistribution(-PrivateMethods.d_2(spotPrice, strike, rate, volatility, time))-spotPrice*PrivateMethods.cumulativeNormalDistribution(-PrivateMethods.d_1(spotPrice, strike, rate, volatility, time))).doubleValue();
    }

    /**
     * With a continuous yield the spot is discounted by exp(-qT), and dc_1, dc_2 replace d1, d2.
     */
    public double callPriceWithYield(double dividendYield, double spotPrice, double strike, double rate, double volatility, double time){
      // dc_1 and dc_2 receive dividendYield as well as the other inputs; with spot 100,
      // dividendYield 0.03 and time 1 the discounted spot is 100*exp(-0.03), about 97.04.
      return new Double(spotPrice*Math.exp(-dividendYield*time)*PrivateMethods.cumulativeNormalDistribution(PrivateMethods.dc_1(dividendYield,spotPrice, strike, rate, volatility, time))-strike*Math.exp(-rate*time)*PrivateMethods.cumulativeNormalDistribution(PrivateMethods.dc_2(dividendYield,spotPrice, strike, rate, volatility, time))).doubleValue();
    }

    public double putPriceWithYield(double dividendYield, double spotPrice, double strike, double rate, double volatility, double time){
      // Uses the same two discounts as callPriceWithYield, with dc_2 and dc_1 negated as in
      // putPrice.
      return new Double(strike*Math.exp(-rate*time)*PrivateMethods.cumulativeNormalDistribution(-PrivateMethods.dc_2(dividendYield,spotPrice, strike, rate, volatility, time))-spotPrice*Math.exp(-dividendYield*time)*PrivateMethods.cumulativeNormalDistribution(-PrivateMethods.dc_1(dividendYield,spotPrice, strike, rate, volatility, time))).doubleValue();
    }

    /**
     * Index options use the yield formula, with the index dividend yield as q.
     */
    public double callPriceOnIndex(double dividendYield, double spotPrice, double strike, double rate, double volatility, double time){
      // Calls the implementation's own method, not the public one, so an index price costs one
      // credit, not two.
      return new Double(callPriceWithYield(dividendYield,spotPrice, strike, rate, volatility, time)).doubleValue();
    }

    public double putPriceOnIndex(double dividendYield, double spotPrice, double strike, double rate, double volatility, double time){
      return new Double(putPriceWithYield(dividendYield,spotPrice, strike, rate, volatility, time)).doubleValue();
    }

    /**
     * Currency options use the yield formula, with dividendYield acting as the foreign rate.
     */
    public double callPriceOnCurrency(double dividendYield, double spotPrice, double strike, double rate, double volatility, double time){
      return new Double(callPriceWithYield(dividendYield,spotPrice, strike, rate, volatility, time)).doubleValue();
    }

    public double putPriceOnCurrency(double dividendYield, double spotPrice, double strike, double rate, double volatility, double time){
      return new Double(putPriceWithYield(dividendYield,spotPrice, strike, rate, volatility, time)).doubleValue();
    }

    /**
     * Black-76: exp(-rT)*(F*N(df1) - K*N(df2)) on the futures price F.
     */
    public double callPriceOnFutures(double futurePrice, double strike, double rate, double volatility, double time){
      // The whole bracket is discounted once by exp(-rate*time); since df_1 and df_2 take no rate,
      // with futurePrice and strike fixed the price depends on rate only through that factor.
      return new Double(Math.exp(-rate*time)*(futurePrice*PrivateMethods.cumulativeNormalDistribution(PrivateMethods.df_1(futurePrice, strike, volatility, time))-strike*PrivateMethods.cumulativeNormalDistribution(PrivateMethods.df_2(futurePrice, strike, volatility, time)))).doubleValue();
    }

    public double putPriceOnFutures(double futurePrice, double strike, double rate, double volatility, double time){
      // Put counterpart with df_2 and df_1 negated; under the same condition on
      // cumulativeNormalDistribution as for spot options, call minus put is
      // exp(-rate*time)*(futurePrice - strike).
      return new Double(Math.exp(-rate*time)*(strike*PrivateMethods.cumulativeNormalDistribution(-PrivateMethods.df_2(futurePrice, strike, volatility, time))-futurePrice*PrivateMethods.cumulativeNormalDistribution(-PrivateMethods.df_1(futurePrice, strike, volatility, time)))).doubleValue();
    }
  }
  // END INNER DEPENDENCY CLASS

  private static int creditsLeft = 500;
  /**
   * Every public method uses one credit. The counter is static, so all instances in the VM share
   * the 500 credits. It is not synchronized. At zero every call throws until the VM restarts.
   */
  private void payUp()  throws EuropeanEvaluationDemoException{if(0==creditsLeft) throw new EuropeanEvaluationDemoException("The demo version of the `EuropeanEvaluation' class became unavailable after 500 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance."); creditsLeft--;}

}
