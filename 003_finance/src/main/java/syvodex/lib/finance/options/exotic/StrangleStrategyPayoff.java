/*
 * Pays a put struck at strike_price1 plus a call struck at strike_price2 on spot[0], and negates
 * the sum for a short position. The protected constructor leaves the fields for a subclass to set.
 */
package syvodex.lib.finance.options.exotic;

public class StrangleStrategyPayoff implements PayoffFunction {

    int long_short;
    double strike_price1;
    double strike_price2;


    //Constructor
    public StrangleStrategyPayoff(int long_short, double strike_price1,
			      double strike_price2) throws Exception {

        this.long_short = long_short;
        this.strike_price1 = strike_price1;
        this.strike_price2 = strike_price2;

    }


    // Constructor protected
    protected StrangleStrategyPayoff() throws Exception {
    }


    @Override
	public double getValueAt( double time, double [] spot, double [] reference ) {

	// 0 = long position
	if(long_short == ExoticOptionsConstants.LONG) {

	    // With strikes 90 and 110, spot 80 gives 10 + 0 = 10 and spot 100 gives 0.
	    return Math.max( strike_price1  - spot[0], 0.0 )  + Math.max( spot[0] - strike_price2, 0.0 ) ;
	} else {

	    // Any long_short value other than 0 takes this short branch.
	    return -Math.max( strike_price1  - spot[0], 0.0 )  - Math.max( spot[0] - strike_price2, 0.0 ) ;
	}
    }

}
