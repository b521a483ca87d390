/*
 * Declares a single accessor returning the running minimum as a double.
 */
package syvodex.lib.finance.pricing.contexts;

/**
 * Interface for contexts holding the running minimum of certain stochastic processes.
 */

public interface MinContext{

	public double getMin() ;
}
