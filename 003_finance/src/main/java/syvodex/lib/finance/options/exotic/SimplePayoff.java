/*
 * Values a vanilla call or put at expiry from the first price only, negated for short positions.
 */
package syvodex.lib.finance.options.exotic;

public class SimplePayoff implements PayoffFunction
 {
   int call_put;
   int long_short;
   double strike_price;


   public SimplePayoff(int call_put,int long_short,double strike_price) throws Exception
    {
     this.call_put=call_put;
     this.long_short=long_short;
     this.strike_price=strike_price;
    }
   /**
    * Example with strike 100 and price 110: long call 10, short call -10, long put 0. Combinations
    * not matched by the first three tests fall to the short put branch.
    */
   public double getValueAt(double t,double [] x,double [] k)
    {
     if (call_put==ExoticOptionsConstants.CALL&&long_short==ExoticOptionsConstants.LONG)       //long call
      return Math.max(x[0]-strike_price,0.0);
     else if (call_put==ExoticOptionsConstants.CALL&&long_short==ExoticOptionsConstants.SHORT)  //short call
      return -Math.max(x[0]-strike_price,0.0);
     else if (call_put==ExoticOptionsConstants.PUT&&long_short==ExoticOptionsConstants.LONG)  //long put
      return Math.max(strike_price-x[0],0.0);
     else
      return -Math.max(strike_price-x[0],0.0);  //short put
    }
 }
