package syvodex.lib.finance.options;

/**
 * Black-Scholes prices the option tests compare with; a futures option is the case q = r on the
 * futures price (Black's model).
 */
public final class ClosedForm {

	private ClosedForm() {
	}

	/**
	 * Standard normal distribution function (complementary error function of Numerical Recipes,
	 * relative error below 1.2e-7).
	 */
	public static double normal(double x) {
		double z = Math.abs(x) / Math.sqrt(2.0), t = 1.0 / (1.0 + 0.5 * z);
		double erfc = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418
				+ t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587
				+ t * (-0.82215223 + t * 0.17087277)))))))));
		return x >= 0.0 ? 1.0 - 0.5 * erfc : 0.5 * erfc;
	}

	public static double d2(double spot, double strike, double r, double q, double sigma, double years) {
		return (Math.log(spot / strike) + (r - q - 0.5 * sigma * sigma) * years) / (sigma * Math.sqrt(years));
	}

	/**
	 * European call on an asset with continuous dividend yield q.
	 */
	public static double call(double spot, double strike, double r, double q, double sigma, double years) {
		double d2 = d2(spot, strike, r, q, sigma, years);
		return spot * Math.exp(-q * years) * normal(d2 + sigma * Math.sqrt(years)) - strike * Math.exp(-r * years) * normal(d2);
	}

	/**
	 * European put by put-call parity.
	 */
	public static double put(double spot, double strike, double r, double q, double sigma, double years) {
		return call(spot, strike, r, q, sigma, years) - spot * Math.exp(-q * years) + strike * Math.exp(-r * years);
	}
}
