/*
 * Extends the scalar-context interface with one accessor returning a price.
 */
package syvodex.lib.finance.pricing.contexts;

/**
 * Interface for contexts holding a price.
 */

abstract public interface PriceContext extends ScalarContext{

	public double getPrice();
}
