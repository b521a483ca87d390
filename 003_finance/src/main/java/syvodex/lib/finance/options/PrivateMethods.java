/*
 * Supplies the normal-distribution and d-term formulas behind ImpliedVolatility's pricing: dc_1
 * and dc_2 give the arguments that cumulativeNormalDistribution turns into probabilities, and that
 * function relies on cumulative and nDash.
 */
package syvodex.lib.finance.options;

// static helper methods used by the classes of this package
class PrivateMethods {
    /**
     * A polynomial approximation in t that callers keep to x >= 0, so 1 + 0.2316419x is at least 1
     * and t stays in (0, 1].
     */
    private static double cumulative(double x) {
        double t = 1 / (1 + 0.2316419 * x);

        return (1 - nDash(x) * (0.31938153 * t - 0.356563782 * Math.pow(t, 2) + 1.781477937 * Math.pow(t, 3) +
                                -1.821255978 * Math.pow(t, 4) + 1.330274429 * Math.pow(t, 5)));
    }

    /**
     * Uses the symmetry N(x) = 1 - N(-x), so cumulative only sees non-negative input; x = -1.5
     * becomes 1 - cumulative(1.5).
     */
    protected static double cumulativeNormalDistribution(double x) {
        if (x >= 0) {
            return cumulative(x);
        } else {
            return 1 - cumulative(-x);
        }
    }

    protected static double d_1(double spot, double strike,
                                double rate, double volatility, double time) {
        // Math.pow(..., -1) is a reciprocal, so this divides by volatility times sqrt(time); a
        // zero in either gives an infinity or NaN.
        return (Math.log(spot / strike) + (rate + Math.pow(volatility, 2) / 2) * time) *
               Math.pow(volatility * Math.sqrt(time), -1);
    }

    protected static double d_2(double spot, double strike,
                                double rate, double volatility, double time) {
        return (Math.log(spot / strike) + (rate - Math.pow(volatility, 2) / 2) * time) *
               Math.pow(volatility * Math.sqrt(time), -1);
    }

    /**
     * d1 with a continuous yield; a zero volatility gives an infinity or NaN, so the solver starts
     * just above zero.
     */
    protected static double dc_1(double dividendYield, double spot, double strike,
                                 double rate, double volatility, double time) {
        return (Math.log(spot / strike) + (rate - dividendYield + Math.pow(volatility, 2) / 2) * time) /
               (volatility * Math.sqrt(time));
    }

    /**
     * Equals dc_1 minus volatility times sqrt(time); with volatility 0.2 and time 1, dc_2 is dc_1
     * - 0.2.
     */
    protected static double dc_2(double dividendYield, double spot, double strike,
                                 double rate, double volatility, double time) {
        return (Math.log(spot / strike) + (rate - dividendYield - Math.pow(volatility, 2) / 2) * time) /
               (volatility * Math.sqrt(time));
    }

    /**
     * Matches dc_1 when forward is the spot and the rate equals the yield, because the rate terms
     * cancel.
     */
    protected static double df_1(double forward, double strike, double volatility, double time) {
        return (Math.log(forward / strike) + Math.pow(volatility, 2) * time / 2) / (volatility * Math.sqrt(time));
    }

    protected static double df_2(double forward, double strike, double volatility, double time) {
        return (Math.log(forward / strike) - Math.pow(volatility, 2) * time / 2) / (volatility * Math.sqrt(time));
    }

    /**
     * The standard normal density; at x = 0 it is 1/sqrt(2π), about 0.3989.
     */
    protected static double nDash(double x) {
        return Math.pow(2 * Math.PI, -0.5) * Math.exp(-Math.pow(x, 2) / 2);
    }
}
