/*
 * Adds to a scalar context a numeraire value and its interpolation between time steps.
 */
package syvodex.lib.finance.pricing.contexts;

import syvodex.lib.finance.pricing.BondsException;

public interface NumeraireContext extends ScalarContext{

	public double getNumeraire();

	public double interpolate(double t, double tStart, double dt) throws BondsException;
}
