/*
 * Declares a single query giving forward-rate volatility as a function of time, which may throw
 * NotDefinedException.
 */
package syvodex.lib.finance.pricing.contexts;

import syvodex.lib.finance.pricing.core.NotDefinedException;

/**
 * Interface for contexts which implement the interface for forward rate volatilities.
 */

public interface ForwardRateVolatilityContext{

	public abstract double getVolatility(double t) throws NotDefinedException;
}
