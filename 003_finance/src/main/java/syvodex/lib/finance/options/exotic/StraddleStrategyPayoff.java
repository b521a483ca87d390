/*
 * A strangle payoff with both of its strikes set to a single strike.
 */
package syvodex.lib.finance.options.exotic;

public class StraddleStrategyPayoff extends StrangleStrategyPayoff implements PayoffFunction {


    //Constructor
    public StraddleStrategyPayoff(int long_short, double strike_price1)
    throws Exception {

        this.long_short = long_short;
        this.strike_price1 = strike_price1;
        // Equal strikes make the long payoff |spot - strike|: for example, strike 100 and spot 90
        // give 10 + 0 = 10.
        this.strike_price2 = strike_price1;

    }

}
