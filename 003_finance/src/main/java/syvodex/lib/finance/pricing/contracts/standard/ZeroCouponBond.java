/*
 * Deterministic bond with a single payment: its one moment is expiry, and getPayoff returns
 * principal for any index passed, with no model or context involved.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.contracts.DeterministContract;
import syvodex.lib.finance.pricing.contracts.DeterministContractCommon;

public class ZeroCouponBond extends DeterministContractCommon
		implements DeterministContract {

	private double principal;

	private double expiry;

	public ZeroCouponBond(double principal, double expiry)
	{
		super();
		this.principal = principal;
		this.expiry = expiry;
	}

	public double[] getMoments()
	{
		return new double[] { expiry };
	}

	public int getNMoments()
	{
		return 1;
	}

	public double getPayoff(int momentIndex)
	{
		return principal;
	}

	public double getExpiry()
	{
		return expiry;
	}

	public boolean needsUpdatedModel()
	{
		return false;
	}

}
