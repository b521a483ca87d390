/*
 * Extends the scalar-context interface with a spot-rate accessor that can throw BondsException.
 */
package syvodex.lib.finance.pricing.contexts;

import syvodex.lib.finance.pricing.BondsException;

/**
 * Interface for <i>ScalarContext</i>s implementing the spot rate
 * process.
 */

public interface SpotRateContext extends ScalarContext{

	public double getSpotRate() throws BondsException;
}
