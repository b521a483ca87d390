/*
 * Option on a fixed-rate bond. The constructor builds a CouponBond from nominal, startTime, cpn,
 * tau and bondMat, then hands it to VanillaOption together with the pricer that values it and the
 * option terms. This class adds no other behaviour.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContract;

/**
 * Implements an option to buy or sell an underlying
 * <i>CouponBond</i> bond.
 *
 * @see syvodex.lib.finance.pricing.contracts.standard.CouponBond
 */
public class CouponBondOption extends VanillaOption implements RegularPayoffContract {
    // constructors

    public CouponBondOption(int type, double strikeTime, double strike, double amount,
                            boolean isAmerican, Pricer underlyingPricer,
                            double nominal, double startTime, double cpn, double tau, double bondMat)
            throws InvalidParametersException {
        // A new bond is built for each option, and type, strike time, strike, amount and exercise
        // style pass through unchanged.
        super(new syvodex.lib.finance.pricing.contracts.standard.CouponBond(nominal, startTime, cpn, tau, bondMat),
                underlyingPricer,
                type, strikeTime, strike, amount, isAmerican);
	} // constructor
}
