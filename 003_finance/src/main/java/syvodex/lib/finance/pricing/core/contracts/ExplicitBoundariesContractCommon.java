package syvodex.lib.finance.pricing.core.contracts;

import syvodex.lib.finance.pricing.contracts.FixedExchangeMarkovContractCommon;

/**
 * Common base of the contracts that can report an exercise boundary.
 */
public abstract class ExplicitBoundariesContractCommon extends FixedExchangeMarkovContractCommon
	implements ExplicitBoundariesContract {
}
