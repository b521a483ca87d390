/*
 * Declares forward-rate queries on top of spot rates, either instantaneous at t or over an
 * interval; both may be undefined.
 */
package syvodex.lib.finance.pricing.contexts;

import syvodex.lib.finance.pricing.core.NotDefinedException;

public interface ForwardRateContext extends SpotRateContext{

	public abstract double getInstantaneousForwardRate(double t) throws NotDefinedException;

	public abstract double getForwardRate(double t1, double t2) throws NotDefinedException;
}
