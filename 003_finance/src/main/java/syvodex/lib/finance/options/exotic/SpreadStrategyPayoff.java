/*
 * Values a two-strike vertical spread at expiry from the first price, using calls when bull_bear
 * is 0 and puts otherwise.
 */
package syvodex.lib.finance.options.exotic;

public class SpreadStrategyPayoff implements PayoffFunction
 {
   int bull_bear;
   double strike_price1;
   double strike_price2;


   public SpreadStrategyPayoff(int bull_bear,double strike_price1,double strike_price2) throws Exception
    {
     this.bull_bear=bull_bear;
     this.strike_price1=strike_price1;
     this.strike_price2=strike_price2;
    }
   /**
    * The absolute difference is capped at |strike_price2-strike_price1|: strikes 100 and 110 give
    * 5 at price 105 and 10 at price 120.
    */
   public double getValueAt(double t,double [] x,double [] k)
    {
     if (bull_bear==ExoticOptionsConstants.BULL)       //spread built from calls
      return Math.abs( Math.max(x[0]-strike_price2,0.0)-Math.max(x[0]-strike_price1,0.0) );
     else                    //spread built from puts
      return Math.abs ( Math.max(strike_price2-x[0],0.0)-Math.max(strike_price1-x[0],0.0) );  
    }
 }
