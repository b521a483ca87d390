/*
 * Supplies closed-form boundary values for vanilla European or American, call or put, long or
 * short positions, chosen by three 0/1 codes fixed at construction.
 */
package syvodex.lib.finance.options.exotic;

public class SimpleBoundaries extends Dirichlet implements DirichletBoundaries
 {
   int european_american;
   int call_put;
   int long_short;
   double strike_price;
   double max_asset_price;
   double interest;
   double dividend;

   /**
    * Only stores the inputs; nothing is checked, so any integer codes are accepted.
    */
   public SimpleBoundaries(int european_american,int call_put,int long_short,double strike_price,double max_asset_price,double interest,double dividend) throws Exception
    {
     this.european_american=european_american;
     this.call_put=call_put;
     this.long_short=long_short;
     this.strike_price=strike_price;
     this.max_asset_price=max_asset_price;
     this.interest=interest;
     this.dividend=dividend;
    }
   /**
    * Any code combination not matched earlier, including values other than 0 and 1, falls to the
    * last branch. When y is true, calls return max_asset_price less strike and puts return 0;
    * otherwise puts return strike and calls return 0, with short positions negated. European
    * branches discount the strike by exp(-(interest-dividend)*t): strike 100, interest 0.05,
    * dividend 0 and t 1 give 95.12.
    */
   public double getValueAt(double t,int q,boolean y,double [] x,int z)
    {
     if (european_american==ExoticOptionsConstants.EUROPEAN&&call_put==ExoticOptionsConstants.CALL&&long_short==ExoticOptionsConstants.LONG)       //European long call
      {
       if (y==true)
        return max_asset_price-strike_price*Math.exp(-(interest-dividend)*t);
       else
        return 0.0;
      }
     else if (european_american==ExoticOptionsConstants.EUROPEAN&&call_put==ExoticOptionsConstants.CALL&&long_short==ExoticOptionsConstants.SHORT)  //European short call
      {
       if (y==true)
   	return -(max_asset_price-strike_price*Math.exp(-(interest-dividend)*t));
       else
        return 0.0;
      }
     else if (european_american==ExoticOptionsConstants.EUROPEAN&&call_put==ExoticOptionsConstants.PUT&&long_short==ExoticOptionsConstants.LONG)  //European long put
      {
       if (y==true)
        return 0.0;
       else
        return strike_price*Math.exp(-(interest-dividend)*t);
      }
     else if (european_american==ExoticOptionsConstants.EUROPEAN&&call_put==ExoticOptionsConstants.PUT&&long_short==ExoticOptionsConstants.SHORT)  //European short put
      {
       if (y==true)
        return 0.0;
       else
        return -(strike_price*Math.exp(-(interest-dividend)*t));
      }
     else if (european_american==ExoticOptionsConstants.AMERICAN&&call_put==ExoticOptionsConstants.CALL&&long_short==ExoticOptionsConstants.LONG)  //American long call
      {
       if (y==true)
        return max_asset_price-strike_price;
       else
        return 0.0;
      }
     else if (european_american==ExoticOptionsConstants.AMERICAN&&call_put==ExoticOptionsConstants.CALL&&long_short==ExoticOptionsConstants.SHORT)  //American short call
      {
       if (y==true)
        return -(max_asset_price-strike_price);
       else
        return 0.0;
      }
     else if (european_american==ExoticOptionsConstants.AMERICAN&&call_put==ExoticOptionsConstants.PUT&&long_short==ExoticOptionsConstants.LONG)  //American long put
      {
       if (y==true)
        return 0.0;
       else
        return strike_price;
      }
    else                                                         //American short put
     {
      if (y==true)
       return 0.0;
      else
       return -strike_price;
     }
   }
 }
