/*
 * Extends the scalar-context interface with a volatility accessor that takes no arguments.
 */
package syvodex.lib.finance.pricing.contexts;

/**
 * Interface for contexts that have the role of returning volatilities.
 */

public interface VolatilityContext extends ScalarContext{

	public double getVolatility();
}
