/*
 * Declares a single accessor returning the running maximum as a double.
 */
package syvodex.lib.finance.pricing.contexts;

/**
 * Interface for contexts holding the running maximum of certain stochastic processes.
 */

public interface MaxContext{

	public double getMax() ;
}
