package syvodex.lib.finance.pricing.core.contracts;

import syvodex.lib.finance.pricing.contracts.FixedExchangeMarkovContract;

/**
 * A contract whose payoff at each of its moments needs only the market state at that moment.
 */
public interface RegularPayoffContract extends FixedExchangeMarkovContract {
}
