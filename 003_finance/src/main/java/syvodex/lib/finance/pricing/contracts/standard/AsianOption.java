/*
 * Prices an Asian option with a single payment moment at expiry, reading the average from an
 * averaging context in the market graph. The underlying is found by name when one was given, or
 * otherwise as the first context of type 2. The payoff compares the average either with the
 * underlying value at expiry (STRIKE) or with the fixed strike (RATE). The early-exercise code
 * depends only on the American flag.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.ArithmeticAverageContext;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contexts.GeometricAverageContext;
import syvodex.lib.finance.pricing.core.contracts.Contracts;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContract;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContractCommon;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * An Asian option contract determined by its call/put, strike/rate and
 * arithmetic/geometric type constants, its expiry and its exercise price X.
 * 
 */

	public class AsianOption extends RegularPayoffContractCommon implements RegularPayoffContract 

	{
	/**
	 * The constructors accept only these codes, checked in the order call/put, strike/rate, then
	 * arithmetic/geometric; the first invalid one raises InvalidParametersException.
	 */
	public static final int CALL=0;
	public static final int PUT=1;
	public static final int STRIKE=2;
	public static final int RATE=3;
	public static final int ARITHMETIC=4;
	public static final int GEOMETRIC=5;

	/**
	 * Remains null when the shorter constructor is used; getPayoff then falls back to the first
	 * context of type 2.
	 */
	private String underlyingContextName=null;
	private double expiry;
	private double strike;
	private int callPut;
	private int strikeRate;
	private int arithmGeom;
	private boolean isAmerican;

	public AsianOption(int callPut_, int strikeRate_, int arithmGeom_, double expiry_, double strike_, boolean isAmerican_)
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
	}

	public AsianOption(String underlyingContextName_, int callPut_, int strikeRate_, int arithmGeom_,
		double expiry_, double strike_, boolean isAmerican_)
		throws InvalidParametersException {
			// Validation of the codes runs first, so a bad code is reported before a null name.
			this(callPut_,strikeRate_,arithmGeom_,expiry_,strike_,isAmerican_);
			if(underlyingContextName_==null) 
		throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
			underlyingContextName=underlyingContextName_;
	}

	public double getExpiry() { return expiry; }

	public double[] getMoments() {
		double[] m = { expiry };
		return m;
	}

	public int getNMoments() { return 1; }

	public double getPayoff(int nMoment, ContextGraph graph, StochasticDifferentialModel m)
		throws BondsException {
			// Fetched for every type, but only the STRIKE branches below read it.
			double Stau = Contracts.getUnderlyingValue(expiry, graph, m, underlyingContextName, null, null, Context.PRICE);

			Context context;
			if(underlyingContextName==null) {
				// Uses the same type code 2 that was passed to getUnderlyingValue, so both lookups
				// agree on the underlying when no name is given.
				context = graph.findFirstByType(Context.PRICE);
			}
			else {
				context = graph.findByName(underlyingContextName);
			}

			double A;
			if(arithmGeom==ARITHMETIC) {
				// The dependent context is cast to its average class, so the averaging context
				// must already exist under the underlying context.
				ArithmeticAverageContext aac = (ArithmeticAverageContext)
					context.findDependentContextOfType(Context.ARITHMETIC_AVERAGE);
				A = aac.getArithmeticAverage();
			}
			else {
				GeometricAverageContext gac = (GeometricAverageContext)
					context.findDependentContextOfType(Context.GEOMETRIC_AVERAGE);
				A = gac.getGeometricAverage();
			}
			double maturityPayoff;
			// For a STRIKE call with Stau 110 and A 100 the payoff is 10. For a RATE call with A
			// 100 and strike 95 it is 5. Negative differences are floored to 0.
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
		// An American option reports BUYER_INITIATED; otherwise it inherits the no-early-exercise
		// default.
		if(isAmerican) { return BUYER_INITIATED; }
		else { return NO_EARLY_EXERCISE; }
	}

	public boolean needsUpdatedModel() { return false; }

	}
