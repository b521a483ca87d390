/*
 * Marks contracts whose payoff at each indexed moment needs no market state, so the payoff is
 * asked for by the moment index alone and may throw BondsException.
 */
package syvodex.lib.finance.pricing.contracts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContract;

/**
 * A contract whose payoff is a function of one or multiple dates indicated by an integer index,
 * and in addition it does not depend on any random variables
 * (e.g. Libor rates or interest rates provided by deterministic sigmas).
 * 
 */

public interface DeterministContract extends RegularPayoffContract {

	public double getPayoff(int nMoment) throws  BondsException;

}
