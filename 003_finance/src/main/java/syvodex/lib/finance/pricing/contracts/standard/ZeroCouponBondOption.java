/*
 * Option on a ZeroCouponBond that pays principal at bondExpiry. VanillaOption values the bond
 * through underlyingPricer at the option's expiry and pays amount times the call or put intrinsic
 * value against strike.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContract;

public class ZeroCouponBondOption extends VanillaOption implements
		RegularPayoffContract
{

	public ZeroCouponBondOption(int type, double expiry, double strike,
			double amount, boolean isAmerican, Pricer underlyingPricer,
			double principal, double bondExpiry)
			throws InvalidParametersException
	{

		super(
				new ZeroCouponBond(principal, bondExpiry),
				underlyingPricer,
				type,
				expiry,
				strike,
				amount,
				isAmerican
				);

	}

}
