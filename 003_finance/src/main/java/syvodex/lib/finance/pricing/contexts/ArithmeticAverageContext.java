/*
 * Declares one accessor for an arithmetic average, which may throw BondsException.
 */
package syvodex.lib.finance.pricing.contexts;

import syvodex.lib.finance.pricing.BondsException;

public interface ArithmeticAverageContext {

	public double getArithmeticAverage()
		throws BondsException;
}
