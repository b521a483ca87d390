/*
 * Prices an Asian option whose average is built during pricing by sampling historical underlying
 * values along the Path, rather than read from an averaging context. The underlying is chosen by
 * context name, by a contract with its pricer, or left to the default lookup. The only payment
 * moment is expiry, and the payoff compares the running average with the spot at expiry (STRIKE)
 * or with the fixed strike (RATE).
 */
package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMomentsContract;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMomentsContractCommon;
import syvodex.lib.finance.pricing.contracts.GeneralContract;
import syvodex.lib.finance.pricing.contracts.Path;
import syvodex.lib.finance.pricing.core.contracts.Contracts;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * Asian option whose arithmetic or geometric average is accumulated
 * from the historical underlying values along the path.
 * 
 */

public class AsianOptionPathDependent extends FixedExchangeMomentsContractCommon
		implements FixedExchangeMomentsContract {

	public static final int CALL=0;

	public static final int PUT=1;

	public static final int STRIKE=2;

	public static final int RATE=3;

	public static final int ARITHMETIC=4;

	public static final int GEOMETRIC=5;

	private String underlyingContextName=null;
	/**
	 * Set only by the contract-and-pricer constructor; being transient, it is not serialised with
	 * the option.
	 */
	private transient GeneralContract underlyingContract=null;
	private Pricer underlyingPricer=null;
	private double expiry;
	private double strike;
	private int callPut;
	private int strikeRate;
	private int arithmGeom;
	private boolean isAmerican;
	/**
	 * Sets the sampling step together with the path step, which acts as a floor: with path step
	 * 0.1 and updatingInterval 0.25, samples are taken 0.25 apart.
	 */
	private double updatingInterval;
	private double startOfAveragingPeriod;
	private double endOfAveragingPeriod;
	/**
	 * Used only as the starting value of A when startOfAveragingPeriod is earlier than the path's
	 * first time.
	 */
	private double initialAverage;

public AsianOptionPathDependent(int callPut_, int strikeRate_, int arithmGeom_, double expiry_, double strike_,
	boolean isAmerican_, double updatingInterval_, double startOfAveragingPeriod_,
	double endOfAveragingPeriod_, double initialAverage_)
	throws InvalidParametersException {
		expiry = expiry_;
		strike = strike_;

		if(callPut_!=CALL && callPut_!=PUT) { 
			throw new InvalidParametersException("Parameter upDown must be either CALL (0) or PUT (1); "+
							     "the actual value is "+callPut_);
		}

		callPut = callPut_;

		if(strikeRate_!=STRIKE && strikeRate_!=RATE) { 
			throw new InvalidParametersException("Parameter strikeRate must be either STRIKE (2) or "+
							     "RATE (3); the actual value is "+strikeRate_);
		}

		strikeRate = strikeRate_;

		if(arithmGeom_!=ARITHMETIC && arithmGeom_!=GEOMETRIC) { 
			throw new InvalidParametersException("Parameter strikeRate must be either ARITHMETIC (4) or "+
							     "GEOMETRIC (5); the actual value is "+arithmGeom_);
		}

		arithmGeom = arithmGeom_;

		isAmerican = isAmerican_;
		updatingInterval = updatingInterval_;
		startOfAveragingPeriod = startOfAveragingPeriod_;
		endOfAveragingPeriod = endOfAveragingPeriod_;
		initialAverage = initialAverage_;
	}

public AsianOptionPathDependent(String underlyingContextName_, int callPut_, int strikeRate_, int arithmGeom_,
	double expiry_, double strike_, boolean isAmerican_, double updatingInterval_,
	double startOfAveragingPeriod_, double endOfAveragingPeriod_, double initialAverage_)
	throws InvalidParametersException {
		// Code validation runs before the null check on the name, so a bad code is reported first.
		this(callPut_,strikeRate_,arithmGeom_,expiry_,strike_,isAmerican_,updatingInterval_,
			startOfAveragingPeriod_,endOfAveragingPeriod_,initialAverage_);
		if(underlyingContextName_==null) 
	throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
		underlyingContextName=underlyingContextName_;
}

public AsianOptionPathDependent(GeneralContract underlyingContract_, Pricer underlyingPricer_,
	int callPut_, int strikeRate_, int arithmGeom_, double expiry_, double strike_,
	boolean isAmerican_, double updatingInterval_, double startOfAveragingPeriod_,
	double endOfAveragingPeriod_, double initialAverage_)
	throws InvalidParametersException {
		// The contract is checked before the pricer; the first null found stops construction.
		this(callPut_,strikeRate_,arithmGeom_,expiry_,strike_,isAmerican_,updatingInterval_,
			startOfAveragingPeriod_,endOfAveragingPeriod_,initialAverage_);
		if(underlyingContract_==null) 
	throw new InvalidParametersException("Parameter underlyingContract cannot be null");
		underlyingContract=underlyingContract_;
		if(underlyingPricer_==null) 
	throw new InvalidParametersException("Parameter underlyingPricer cannot be null");
		underlyingPricer=underlyingPricer_;
}

public double getExpiry() { return expiry; }

public double[] getMoments() {
	double[] m = { expiry };
	return m;
}

public int getNMoments() { return 1; }

public double getPayoff(int nMoment, ContextGraph graph, Path path, StochasticDifferentialModel m)
	throws BondsException {
		double Stau = 0;
		double interval = Math.max(path.getTimeInterval(),updatingInterval);
		// Sampling starts at the later of path.getTime(0) and startOfAveragingPeriod.
		double t = Math.max(path.getTime(0),startOfAveragingPeriod);
		double A = 1;
		if(startOfAveragingPeriod < t) {
			A = initialAverage;
		}
		// A given initial average counts as one sample already folded into A.
		int steps = (startOfAveragingPeriod < t) ? 1 : 0;
		// Takes at least one sample. With start time 0, interval 0.25, expiry 1 and
		// endOfAveragingPeriod 2, it samples at 0, 0.25, 0.5, 0.75 and 1.0, then stops when t
		// reaches 1.25.
		do {
			double St =
				Contracts.getHistoricalUnderlyingValue(t, path, m,
								   underlyingContextName, underlyingContract, underlyingPricer, Context.PRICE);
			if(arithmGeom==ARITHMETIC) {
				// Running mean over steps + 1 samples: samples 100, 110, 120 give A = 100, then
				// 105, then 110.
				A = A * steps/(steps+1.0) + St/(steps+1.0);
			}
			else {
				// Running geometric mean: samples 100 then 400 give A = 100, then sqrt(100 × 400)
				// = 200.
				A = Math.pow(A,steps/(steps+1.0))*Math.pow(St,1/(steps+1.0));
			}
			t += interval;
			// steps is incremented only after this check, so it always counts the samples already
			// folded into A.
			if(t>Math.min(expiry,endOfAveragingPeriod)) {
				break;
			}
			steps++;
		} while(true);

		if(strikeRate==STRIKE) {
			// Queried only for STRIKE options, since RATE options compare the average with the
			// fixed strike.
			Stau = Contracts.getUnderlyingValue(expiry, graph, m,
				underlyingContextName, underlyingContract, underlyingPricer, Context.PRICE);
		}
		double maturityPayoff = 0;
		if(strikeRate==STRIKE) {
			if(callPut==CALL) {
				maturityPayoff = Math.max(Stau-A,0.0);
			}
			else {
				maturityPayoff = Math.max(A-Stau,0.0);
			}
		}
		else {
			if(callPut==CALL) {
				maturityPayoff = Math.max(A-strike,0.0);
			}
			else {
				maturityPayoff = Math.max(strike-A,0.0);
			}
		}
		return maturityPayoff;
}

public int getEarlyExercise() {
	if(isAmerican) { return BUYER_INITIATED; }
	else { return NO_EARLY_EXERCISE; }
}

/**
 * Reports true only when the option was built with an underlying contract, which must be priced by
 * its own pricer.
 */
public boolean needsUpdatedModel() {
	if(underlyingContract==null) return false;
	else return true;
}

}
