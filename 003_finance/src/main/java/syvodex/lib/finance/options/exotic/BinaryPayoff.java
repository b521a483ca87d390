/*
 * Computes a cash-or-nothing payoff on the first asset price. It pays a fixed amount when the
 * price is at or beyond the strike and zero otherwise, with the sign flipped for short positions.
 * The constructor stores its four arguments unchecked. getValueAt branches on the stored call/put
 * and long/short codes at every call, and ignores time and history.
 */
package syvodex.lib.finance.options.exotic;

/**
* Binary Payoff Function. It implements Binary options.
* Choose one of
 * CALL(0) or
 * PUT(1)
 * LONG(0) or
 * SHORT(1)
* Behaviour of Binary options.

Binary options state that a dealer will pay
     * the client a fixed amount at maturity T providing that a certain
     * condition has been met.

*/


public class BinaryPayoff implements PayoffFunction{

    /**
     * Any pairing that the first three branches of getValueAt do not match, including codes other
     * than CALL/PUT or LONG/SHORT, is priced as a short put.
     */
    int callPut;
    int longShort;
    double strike_price;
    double high_payoff;
    /**
    *  Constructor
    */
     public BinaryPayoff( int callPut,int longShort, double strike_price, double high_payoff) throws Exception{
        this.callPut = callPut;
        this.longShort = longShort;
        this.strike_price = strike_price;
        this.high_payoff = high_payoff;
    }
	/**
   * Calculates and returns the payoff for the point <code>X</code>
   * at final date T
   * @param time not used here
   * @param X  asset prices
   * @param history not used here
	* @return the fixed payoff (negated for short positions) if the condition is met, otherwise 0
	*/
    public double getValueAt(double time, double X[], double history[]) {
		// Only X[0] is read, so any further asset prices in the array have no effect.
		if(callPut==ExoticOptionsConstants.CALL && longShort==ExoticOptionsConstants.LONG ){
		    // Equality counts as a hit for both calls and puts. With strike 100 and payoff 10,
		    // X[0] = 100 pays 10 to a long call and to a long put.
		    if (X[0]>= strike_price ) return high_payoff;
		    else return 0.0;
		}
		else if(callPut==ExoticOptionsConstants.CALL && longShort==ExoticOptionsConstants.SHORT ){
            if (X[0]>= strike_price ) return -high_payoff;
            else return 0.0;
        }
        else if(callPut==ExoticOptionsConstants.PUT && longShort==ExoticOptionsConstants.LONG ){
            if (X[0]<= strike_price ) return high_payoff;
            else return 0.0;
        }
        else
        {
            if (X[0]<= strike_price ) return -high_payoff;
            else return 0.0;
        }

    }
}
