/*
 * Option on a VanillaInterestRateSwapSpot built from the swap parameters, which are handed with
 * underlyingPricer to VanillaOption. VanillaOption's payoff takes the swap's value at optionExpiry
 * and applies the call or put formula against strike, scaled by amount.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.Pricer;

public class VanillaSwaptionSpot extends VanillaOption {

	public VanillaSwaptionSpot(int type, double optionExpiry, double strike, double amount, boolean american, Pricer underlyingPricer, double principal, double fixedRate, String interestContext, double interestRateMoment0, double interestRatemoment1, double swapExpirty) throws InvalidParametersException
	{
		super(
				new VanillaInterestRateSwapSpot(principal, fixedRate, interestContext, interestRateMoment0, interestRatemoment1, swapExpirty),
				underlyingPricer,
				type,
				optionExpiry,
				strike,
				amount,
				american					
					);
	}

}
