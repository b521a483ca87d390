package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contracts.GeneralContract;
import syvodex.lib.finance.pricing.core.contracts.Contracts;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContract;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContractCommon;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * Call or put on an underlying that is either a named context, the default context (when both name
 * and contract are null), or a subordinate contract priced by underlyingPricer.
 */
public class VanillaOption extends RegularPayoffContractCommon implements RegularPayoffContract {

	public static final int CALL = 0;
	public static final int PUT = 1;
	
	/**
	 * Name of the context contained in the context graph used for evaluating the payoff of this contract. 
	 * It specifies which of the contexts is the underlying for the derivative.
	 * When not explicitly specified, this attribute is null.
	 */
	private String underlyingContextName = null;
	
	private transient GeneralContract underlyingContract = null;
	
	private Pricer underlyingPricer = null;
	
	private double expiry;
	
	private double strike;
	
	private double amount;
	
	private int type;
	
	private boolean isAmerican;
	
	/**
	 * The underlying of this simple derivative is the spot value of the variable provided by the context that is used to specialize contexts for new paths.
	 * @param type
	 * @param expiry
	 * @param strike
	 * @param amount
	 * @param isAmerican
	 * @throws InvalidParametersException
	 */
	public VanillaOption(int type, double expiry, 
					  double strike, 
					  double amount,
					  boolean isAmerican
	) throws InvalidParametersException 
	{				
		this.expiry = expiry;
		this.strike = strike;

		// expiry and strike are stored before this check, but a rejected type aborts construction
		// anyway.
		if (type != CALL && type != PUT) {
			throw new InvalidParametersException(
					"Parameter type must be either CALL or PUT");
		}
		this.type = type;
		
		this.amount = amount;
		
		this.isAmerican = isAmerican;
	}
	
	/**
	 * The underlying of this simple derivative is identified by the parameter underlyingContextName.
	 * @param underlyingContextName
	 * @param type
	 * @param expiry
	 * @param strike
	 * @param amount
	 * @param isAmerican
	 * @throws InvalidParametersException
	 */
	public VanillaOption(String underlyingContextName, int type, double expiry, 
						 	  double strike, 
						 	  double amount,
						 	  boolean isAmerican
	) throws InvalidParametersException 
	{
		// The base constructor validates type first, so a bad type is reported before a null name.
		this(type, expiry, strike, amount, isAmerican);
		
		if (underlyingContextName == null) throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
		this.underlyingContextName = underlyingContextName;		
	}
	
	/**
	 * The underlying of this simple derivative is the value of a subordinate contract priced with a specified pricer.
	 * @param underlyingContract
	 * @param underlyingPricer
	 * @param type
	 * @param expiry
	 * @param strike
	 * @param amount
	 * @param isAmerican
	 * @throws InvalidParametersException
	 */
	public VanillaOption(GeneralContract underlyingContract, Pricer underlyingPricer, int type, double expiry, 
	  double strike, 
	  double amount,
	  boolean isAmerican
	) throws InvalidParametersException 
	{				
		this(type, expiry, strike, amount, isAmerican);
		
		// Contract and pricer are required together; getUnderlyingValue receives both.
		if (underlyingContract == null) throw new InvalidParametersException("Parameter underlyingContract cannot be null");
		this.underlyingContract = underlyingContract;
		if (underlyingPricer == null) throw new InvalidParametersException("Parameter underlyingPricer cannot be null");
		this.underlyingPricer = underlyingPricer;
		
	}
	
	public double getExpiry() {
		return expiry;
	}


	/**
	 * A single exercise moment at expiry; momentIndex in getPayoff is therefore ignored.
	 */
	public double[] getMoments() {
		return new double[] {expiry};
	}

	public int getNMoments() {
		return 1;
	}

	public double getPayoff(int momentIndex, ContextGraph graph,
			StochasticDifferentialModel model) throws BondsException {
		double val = 
			Contracts.getUnderlyingValue(
				expiry, graph, model, 
				underlyingContextName, underlyingContract, underlyingPricer, 
				Context.PRICE);
		// Amount 2, strike 100 and underlying 110 give a call payoff of 20 and a put payoff of 0.
		if (type == CALL) return amount * Math.max(val - strike, 0.0);
		else return amount * Math.max(strike - val, 0.0);
	}
	
	/**
	 * Returns 1 for American exercise and 0 for European.
	 */
	public int getEarlyExercise() {
		if (isAmerican) return BUYER_INITIATED;
		return NO_EARLY_EXERCISE;
	}

	/**
	 * Pricing a subordinate contract requires an updated model; context-based underlyings do not.
	 */
	public boolean needsUpdatedModel() {
		if (underlyingContract == null) return false;
		else return true;
	}
	
}
