/*
 * Supplies moment lookup and cash-flow collection for contracts that pay at a fixed list of
 * moments. Subclasses give the moments and the payoff for each moment, and getAccumulatedCashflow
 * turns the moments inside a time window into CashExchange records. Both loops assume getMoments
 * is sorted in ascending order.
 */
package syvodex.lib.finance.pricing.contracts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * Implements the behaviour of the <code>FixedExchangeMomentsContract</code> interface methods.
 * 
 */

public abstract class FixedExchangeMomentsContractCommon extends GeneralContractCommon
	implements FixedExchangeMomentsContract {

	public abstract int getNMoments();

	public abstract double[] getMoments();

	public abstract double getPayoff(int nMoment, ContextGraph graph, Path path,
		StochasticDifferentialModel m) throws  BondsException;

	/**
	 * Linear scan for the first moment strictly after newTime; for moments {0.5, 1.0} and newTime
	 * 1.0 it returns 2, the count.
	 */
	public final int getFirstMoment(double newTime) {
		double moments[] = getMoments();
		for(int i=0;i<=moments.length-1;i++) {
			if(moments[i]>newTime) { return i; }
		}
		return moments.length;
	}

	public CashExchange[] getAccumulatedCashflow(double currentTime, double timeInterval,
		ContextGraph graph, Path path, StochasticDifferentialModel m)
		throws BondsException {
		double moments[] = getMoments();
		int firstLocalMoment = -1;
		int lastLocalMoment = -1;
			for(int j=0;j<=getNMoments()-1;j++) {
			    // && binds tighter than ||, so a moment equal to timeInterval always qualifies.
			    // For moments {0.5, 1, 1.5}, currentTime 0.5 and timeInterval 1.5, the window is
			    // indices 1 to 2.
			    if(currentTime<moments[j] && moments[j]<timeInterval || moments[j]==timeInterval) {
					firstLocalMoment=j;
					break;
				}
			}
			if(firstLocalMoment==-1) return new CashExchange[0];
			else {
				lastLocalMoment=firstLocalMoment;
				// Extends the window while moments stay at or below timeInterval, and stops at the
				// first later one.
				for(int j=firstLocalMoment+1;j<=getNMoments()-1;j++) {
					if(moments[j]<=timeInterval) { lastLocalMoment=j;}
					else {break;}
				}
			}
			CashExchange[] result = new CashExchange[lastLocalMoment-firstLocalMoment+1];
			for(int j=firstLocalMoment;j<=lastLocalMoment;j++) {
				double payoff = getPayoff(j,graph,path,m);
				double moment = moments[j];
				CashExchange cashExchange = new CashExchange(payoff,moment);
		result[j-firstLocalMoment] = cashExchange;
			}
			return result;
	}

}
