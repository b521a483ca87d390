package syvodex.lib.finance.pricing.contexts;

/**
 * Read-only interface for contexts containing long rates.
 */

public interface LongRateContext extends ScalarContext{

	/**
	 * Returns the long rate held by this context.
	 */

	public double getLongRate();
}
