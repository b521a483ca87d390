/*
 * Computes an option payoff from spot[0] and path[0], choosing one of eight cases from three
 * integer flags. A floating strike compares spot[0] with path[0], a fixed strike compares path[0]
 * with strike_price, and a short position negates the long value.
 */
package syvodex.lib.finance.options.exotic;

public class StronglyPathDependentPayoff implements PayoffFunction {

    int  call_put;
    int  long_short;
    int  strike_rate;
    double strike_price;


    // Constructor
    public StronglyPathDependentPayoff(int call_put, int long_short,
				     int strike_rate, double strike_price) throws Exception {

	this.call_put = call_put;
	this.long_short = long_short;
	this.strike_rate = strike_rate;
	this.strike_price = strike_price;

    }

    // strike_rate: 0 = floating, 1 = fixed; call_put: 0 = call, 1 = put; long_short: 0 = long, 1 = short
    @Override
	public double getValueAt( double time, double[] spot, double[] path) {

	// Floating-strike long call: spot[0] 105 and path[0] 100 give max(5, 0) = 5.
	if(strike_rate == ExoticOptionsConstants.STRIKE &&
	    call_put  == ExoticOptionsConstants.CALL &&
	    long_short == ExoticOptionsConstants.LONG) {

	     return Math.max(( spot[0] - path[0] ), 0.0 );
	}
	else if(strike_rate == ExoticOptionsConstants.STRIKE &&
		    call_put  == ExoticOptionsConstants.CALL &&
		    long_short == ExoticOptionsConstants.SHORT) {

	     return -Math.max(( spot[0] - path[0] ), 0.0 );
	}
	else if(strike_rate == ExoticOptionsConstants.STRIKE &&
		    call_put  == ExoticOptionsConstants.PUT &&
		    long_short == ExoticOptionsConstants.LONG) {

	     return Math.max(( path[0] - spot[0] ), 0.0 );
	}
	else if(strike_rate == ExoticOptionsConstants.STRIKE &&
		    call_put  == ExoticOptionsConstants.PUT &&
		    long_short == ExoticOptionsConstants.SHORT) {

	     return -Math.max(( path[0] - spot[0] ), 0.0 );
	}
	else if(strike_rate == ExoticOptionsConstants.RATE &&
		    call_put  == ExoticOptionsConstants.CALL &&
		    long_short == ExoticOptionsConstants.LONG) {

	     return Math.max((path[0] - strike_price), 0.0 );
	}
	else if(strike_rate == ExoticOptionsConstants.RATE &&
		    call_put  == ExoticOptionsConstants.CALL &&
		    long_short == ExoticOptionsConstants.SHORT) {

	     return -Math.max((path[0] - strike_price), 0.0 );
	}
	else if(strike_rate == ExoticOptionsConstants.RATE &&
		    call_put  == ExoticOptionsConstants.PUT &&
		    long_short == ExoticOptionsConstants.LONG) {

	     // Fixed-strike long put: strike 100 and path[0] 90 give 10. Any flag combination not
	     // matched above, including out-of-range values, falls through to the final short
	     // fixed-strike put.
	     return Math.max((strike_price - path[0]), 0.0 );
	} else {
		// fixed strike, put, short

	     return -Math.max((strike_price - path[0]), 0.0 );
	}
     }
}
