/*
 * Declares the one read accessor every scalar context exposes; it may throw BondsException.
 */
package syvodex.lib.finance.pricing.contexts;

import syvodex.lib.finance.pricing.BondsException;

/**
 * Read-only interface for context nodes holding one single scalar (or to each of which one single variable is assigned).
 */

public interface ScalarContext{

	public double getValue() throws BondsException;
}
