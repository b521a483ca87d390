package syvodex.lib.finance.pricing.core.contracts;

import syvodex.lib.finance.pricing.contracts.FixedExchangeMarkovContractCommon;

/**
 * Common base of the contracts whose payoff at each of its moments needs only the market state at
 * that moment.
 */
public abstract class RegularPayoffContractCommon extends FixedExchangeMarkovContractCommon
	implements RegularPayoffContract {
}
