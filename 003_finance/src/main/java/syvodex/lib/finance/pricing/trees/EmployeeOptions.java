package syvodex.lib.finance.pricing.trees;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <code>EmployeeOptions</code> prices employee stock options with vesting periods,
 * an early exercise multiple and exit rates, using binomial and trinomial trees.
 * Post vesting, the option is exercised once the underlying price reaches the
 * corresponding multiple of the strike price. Exit rates model employees leaving
 * the firm pre-vesting and post-vesting. The interest rate and volatility processes
 * may be given as constants, interpolated curves or custom <code>Function</code>s.
 * <p>
 * This demo version becomes unavailable after a fixed number of method invocations.
 *
 * @see Bond
 */

public class EmployeeOptions
  implements Serializable
{
	/**
	 * Sets the parameters of the option contract.
	 * 
	 * @param initialPrice a <code>double</code> representing the current price of the underlying
	 * security on which the option is written
	 * @param strikePrice a <code>double</code> representing the price at which the owner may 
	 * purchase the underlying security
	 * @param dividend a <code>double</code> representing the continuous dividend rate
	 * @param vestingPeriod a <code>double</code> representing the lockout period for trading an
	 * option (zero indicates that no such period exists).
	 * @param earlyExerciseMultiple a <code>double</code> representing the multiple of the strike
	 * price at which the option is exercised post vesting
	 * @param exitRatePreVest a <code>double</code> representing the probability that the employee
	 * exits the firm pre-vesting
	 * @param exitRatePostVest a <code>double</code> representing the probability that the employee
	 * exits the firm post-vesting
	 * @param maturity a <code>double</code> representing the date beyond which the option ceases
	 * to be of any importance to the owner of the contract.
	 * @throws IllegalArgumentException if a price is not positive, the dividend or vesting period
	 * is negative, the early exercise multiple is less than 1, an exit rate is outside [0, 1]
	 * or the maturity is not longer than the vesting period
	 */
	public void setContractParameters(double initialPrice , double strikePrice ,
	 double dividend , double vestingPeriod , double earlyExerciseMultiple , 
	 double exitRatePreVest , double exitRatePostVest , double maturity) throws EmployeeOptionsDemoException
	{ payUp();
	   reference.setContractParameters(initialPrice , strikePrice , dividend , vestingPeriod , earlyExerciseMultiple ,
            exitRatePreVest , exitRatePostVest , maturity);
	}
	
	/**
	 * Sets the initial price of the underlying security.
	 * 
	 * @param initialPrice a <code>double</code> representing the price at which the underlying security
	 * of the option is traded at the day the option is being considered for valuation.  
	 * @throws IllegalArgumentException if a non-positive parameter is given as input.
	 */
	public void setInitialPrice(double initialPrice) throws EmployeeOptionsDemoException
	{  payUp();
	   reference.setInitialPrice(initialPrice);
	}

	/**
	 * Returns the current underlying price.
	 */
	public double getInitialPrice() throws EmployeeOptionsDemoException
	{ payUp();
	  return reference.getInitialPrice();
	}
	
	
	/**
	 * Sets the strike price which the option grants to its owner.
	 * 
	 * @param strikePrice a <code>double</code> representing the exercise price of the option
	 * @throws IllegalArgumentException if a non-positive parameter is given as input.
	 */
	public void setStrikePrice(double strikePrice) throws EmployeeOptionsDemoException
	{   payUp();
	    reference.setStrikePrice(strikePrice);
	}

	/**
	 * Returns the option's strike price.
	 */
	public double getStrikePrice() throws EmployeeOptionsDemoException
	{   payUp();
	    return reference.getStrikePrice();
	}
	
	/**
	 * Sets the continuous dividend yield of the underlying security.
	 *
	 * @param dividend a <code>double</code> presenting the continuous dividend yield.
	 * @throws IllegalArgumentException if a negative value is given as input.
	 */
	public void setDividend(double dividend) throws EmployeeOptionsDemoException
	{   payUp();
		reference.setDividend(dividend);
	}

	/**
	 * Returns the dividend yield.
	 */
	public double getDividend() throws EmployeeOptionsDemoException
	{   payUp();
		return reference.getDividend();
	}


	/**
	 * Sets the vesting period of the stock option.
	 * 
	 * @param vestingPeriod a <code>double</code> representing the yearly lockout 
	 * period of the employee option, i.e. the amount of time the company requires
	 * its stock option owner to hold on to his option, prior to relinquishing it.
	 * @throws IllegalArgumentException if a negative value is given as input.
	 */
	public void setVestingPeriod(double vestingPeriod) throws EmployeeOptionsDemoException
	{   payUp();
		reference.setVestingPeriod(vestingPeriod);
	}

	/**
	 * Returns the option's vesting period.
	 */
	public double getVestingPeriod() throws EmployeeOptionsDemoException
	{   payUp();
		return reference.getVestingPeriod();
	}

	/**
	 * Sets the multiple of the strike price which triggers the automatic exercise of the
	 * option.
	 * 
	 * @param earlyExerciseMultiple the multiple of the option's strike at whose value the option is 
	 * automatically exercised for an employee post vesting.
	 * @throws IllegalArgumentException if the multiple is less than 1.
	 */
	public void setEarlyExerciseMultiple(double earlyExerciseMultiple) throws EmployeeOptionsDemoException
	{   payUp();
		reference.setEarlyExerciseMultiple(earlyExerciseMultiple);
	}

	/**
	 * Returns the option's early exercise multiple.
	 */
	public double getEarlyExerciseMultiple() throws EmployeeOptionsDemoException
	{
		payUp();
		return reference.getEarlyExerciseMultiple();
	}

	/**
	 * Sets the pre-vesting exit rate for the employee.
	 * @param exitRatePreVest the probability that the employee exits the firm pre-vesting.
	 * @throws IllegalArgumentException if the given rate is negative or above one 
	 */
	public void setExitRatePreVest(double exitRatePreVest) throws EmployeeOptionsDemoException
	{   payUp();
		reference.setExitRatePreVest(exitRatePreVest);
	}

	/**
	 * Returns the option's pre-vesting exit rate.
	 */
	public double getExitRatePreVest() throws EmployeeOptionsDemoException
	{   payUp();
		return reference.getExitRatePreVest();
	}

	/**
	 * Sets the post-vesting exit rate for the employee.
	 * 
	 * @param exitRatePostVest the probability that the employee exits the firm post-vesting.
	 * @throws IllegalArgumentException if the given rate is negative or above one 
	 */
	public void setExitRatePostVest(double exitRatePostVest) throws EmployeeOptionsDemoException
	{   payUp();
		reference.setExitRatePostVest(exitRatePostVest);
	}

	/**
	 * Returns the option's post-vesting exit rate, as a continuous rate.
	 */
	public double getExitRatePostVest() throws EmployeeOptionsDemoException
	{   payUp();
		return reference.getExitRatePostVest();
	}

	/**
	 * Sets the maturity for the option contract.
	 * 
	 * @param maturity a <code>double</code> representing the date at which the option expires
	 * @throws IllegalArgumentException if the maturity is not longer than the vesting period.
	 */
	public void setMaturity(double maturity) throws EmployeeOptionsDemoException
	{   payUp();
		reference.setMaturity(maturity);
	}

	/**
	 * Returns the contract's maturity.
	 */
	public double getMaturity() throws EmployeeOptionsDemoException
	{   payUp();
		return reference.getMaturity();
	}

	/**
	 * Sets the interest rate to be used as a discount factor. 
	 * This rate will <i>not</i> change with time to maturity 
	 * or the value of the underlying asset.
	 * @param rate a <code>double</code> representing the risk-free interest rate.
	 */
	public void setConstantInterestRateModel(double rate) throws EmployeeOptionsDemoException
	{   payUp();
		reference.setConstantInterestRateModel( rate );
	}
	
	/**
	 * Sets zero rates by means of solving a chain of equations linking a
	 * cross-section of bond contracts (bootstrapping).
	 * 
	 * @param bonds an array of bonds used to fit the curve
	 * @param bondPrices an array of the corresponding bond prices
	 * @param interpolationMethod the interpolation method used to fit the curve.
	 * @see Bond
	 */
	public void setConstantYieldCurveModelUsingBondPrices(Bond[] bonds , double[] bondPrices , int interpolationMethod) throws EmployeeOptionsDemoException
	{   payUp();
		reference.setConstantYieldCurveModelUsingBondPrices(bonds , bondPrices , interpolationMethod);
	}

	/**
	 * Constructs a continuous, piecewise-differentiable approximation to the implied
	 * yield curve which is said to fit the forward rate data observed on the market.
	 * 
	 * @param forwardRates the forward rates to be fitted.
	 * @param maturities their corresponding maturities.
	 * @param interpolationMethod a class constant, representing the type of fitting 
	 * to be used.
	 * @see #setConstantYieldCurveModelUsingBondPrices(Bond[], double[], int)
	 * @see #setConstantYieldCurveModelUsingZeroRates(double[], double[], int)
	 * @see #setConstantYieldCurveModel(Function)
	 */
	public void setConstantYieldCurveModelUsingForwardRates(double[] forwardRates , double[] maturities , int interpolationMethod) throws EmployeeOptionsDemoException
	{   payUp();
		reference.setConstantYieldCurveModelUsingForwardRates(forwardRates , maturities , interpolationMethod);
	}

	/**
	 * Fits an abstract yield model to a set of zero rates by means of the 
	 * interpolation technique given by the third argument.
	 * 
	 * @param zeroRates the zero rates to be fitted.
	 * @param maturities their corresponding maturities.
	 * @param interpolationMethod a class constant identifying the interpolation method.
	 * @see #setConstantYieldCurveModelUsingBondPrices(Bond[], double[], int)
	 * @see #setConstantYieldCurveModelUsingForwardRates(double[], double[], int)
	 * @see #setConstantYieldCurveModel(Function)
 	 */
	public void setConstantYieldCurveModelUsingZeroRates(double[] zeroRates , double[] maturities , int interpolationMethod) throws EmployeeOptionsDemoException
	{   payUp();
		reference.setConstantYieldCurveModelUsingZeroRates(zeroRates , maturities , interpolationMethod);
	}

	/**
	 * Customizes the yield curve's model by means of a custom <code>Function</code>
	 * instance (or any of its descendants).
	 * 
	 * @param zeroRateModel a <code>Function</code>, denoting a continuous, piecewise-differentiable
	 * representation of the model of the zero rate curve anticipated by the agent who is currently 
	 * using this library.
	 * @see #setConstantYieldCurveModelUsingBondPrices(Bond[], double[], int)
	 * @see #setConstantYieldCurveModelUsingForwardRates(double[], double[], int)
	 * @see #setConstantYieldCurveModelUsingZeroRates(double[], double[], int)
	 */
	public void setConstantYieldCurveModel(Function zeroRateModel) throws EmployeeOptionsDemoException
	{   payUp();
		reference.setConstantYieldCurveModel(zeroRateModel);
	}

	/**
	 * Retrieves the internal representation of the zero rate curve by means of the
	 * y-values of the input points for a <code>Function</code> constructed in a 
	 * piecewise-differentiable fashion.
	 * 
	 * @see #setConstantYieldCurveModelUsingBondPrices(Bond[], double[], int)
	 * @see #setConstantYieldCurveModelUsingForwardRates(double[], double[], int)
	 * @see #setConstantYieldCurveModelUsingZeroRates(double[], double[], int)
	 */
	public double[] getZeroRatesInterpolationPoints() throws EmployeeOptionsDemoException
	{
		payUp();
		return reference.getZeroRatesInterpolationPoints();
	}
	
	/**
	 * Retrieves the internal representation of the zero rate curve by means of the
	 * x-values of the input points for a <code>Function</code> constructed in a 
	 * piecewise-differentiable fashion.
	 * 
	 * @see #setConstantYieldCurveModelUsingBondPrices(Bond[], double[], int)
	 * @see #setConstantYieldCurveModelUsingForwardRates(double[], double[], int)
	 * @see #setConstantYieldCurveModelUsingZeroRates(double[], double[], int)
	 */
	public double[] getMaturitiesInterpolationPoints() throws EmployeeOptionsDemoException
	{
		payUp();
		return reference.getMaturitiesInterpolationPoints();	
	}
	
	/**
	 * Returns the internal representation of the zero rate curve in the form
	 * of a <code>Function</code>.
	 * 
	 * @see #setConstantYieldCurveModelUsingBondPrices(Bond[], double[], int)
	 * @see #setConstantYieldCurveModelUsingForwardRates(double[], double[], int)
	 * @see #setConstantYieldCurveModelUsingZeroRates(double[], double[], int)
	 */
	public Function getZeroRateModel() throws EmployeeOptionsDemoException
	{   payUp();
		return reference.getZeroRateModel();
	}

	/**
	 * Sets the volatility model. This model will define the 
	 * volatility as a constant function of years to expiration 
	 * and the price of the underlying asset.
	 * @param volatility a <code>double</code> representing a stationary 	 
	 * volatility process.
	 */
	public void setConstantVolatilityModel(double volatility) throws EmployeeOptionsDemoException
	{   payUp();
		reference.setConstantVolatilityModel( volatility );
	}

	/**
     * Sets a deterministic volatility model as a piece-wise interpolation of points 
     * which depend only on years to expiration.
     * 
     * @param volatilities the implicit volatilities taken into account during
     * construction of the model.
     * @param maturities their corresponding maturities.
     * @param interpolationMethod a class constant, representing the method of 
     * interpolation used.
     * @see #setConstantYieldCurveModelUsingBondPrices(Bond[], double[], int)
     * @see #setConstantYieldCurveModelUsingForwardRates(double[], double[], int)
     * @see #setConstantYieldCurveModelUsingZeroRates(double[], double[], int)
     * @see #setDeterministVolatilityModel(Function)
     */
	public void setDeterministVolatilityModel(double[] volatilities , double[] maturities , int interpolationMethod) throws EmployeeOptionsDemoException
	{   payUp();
		reference.setDeterministVolatilityModel(volatilities , maturities , interpolationMethod);
	}

	/**
	 * Customizes the volatility model by means of delegating the modelling task
	 * to a custom <code>Function</code> instance.
	 * @param volatilityModel a <code>Function</code>'s instance which describes a piece-wise
	 * differentiable volatility process.
	 * @see #setConstantYieldCurveModel(Function)
	 */
	public void setDeterministVolatilityModel(Function volatilityModel) throws EmployeeOptionsDemoException
	{   payUp();
		reference.setDeterministVolatilityModel( volatilityModel );
	}
	
	/**
	 * Returns the modelled volatility procedure of the underlying security.
	 */
	public Function getVolatilityModel() throws EmployeeOptionsDemoException
	{   payUp();
		return reference.getVolatilityModel();
	}

	/**
	 * Prices the option on a binomial tree.
	 * 
	 * @param timeSteps the number of time steps of the tree
	 */
	public double binomialPricer(int timeSteps) throws EmployeeOptionsDemoException
	{   payUp();
		return reference.binomialPricer(timeSteps);
	}
	
	/**
	 * Prices the option on a trinomial tree.
	 * 
	 * @param timeSteps the number of time steps of the tree
	 */
	public double trinomialPricer(int timeSteps) throws EmployeeOptionsDemoException
	{ payUp();
	  return reference.trinomialPricer( timeSteps );
	}
	
	// implementation *****************************************************************

	private static class EmployeeOptionsImplementation implements Serializable
	{
		// constants
		public static final int CONSTANT_INTERP     = 1;
		public static final int LINEAR_INTERP       = 2;
		public static final int CUBIC_SPLINE_INTERP = 3;
		
		// the defining parameters of the simulation
		private Function zeroRateModel;
		private Function volatilityModel;
		private double initialPrice;
		private double strikePrice;
		private double dividend;
		private double vestingPeriod;
		private double earlyExerciseMultiple;
		private double exitRatePreVest;
		private double exitRatePostVest;
		private double maturity;
				
		// lattice parameters, set by the probability update methods
		double jumpSteps, upFactor, downFactor, growthTri, secondMoment, 
		       discount, probDownTri, probUpTri, probMidTri; 
		double  growth ,  probUp; 
		
		public EmployeeOptionsImplementation()
		{
		}
		
		/**
		 * Sets the parameters of the option contract.
		 * 
		 * @param initialPrice a <code>double</code> representing the current price of the underlying
		 * security on which the option is written
		 * @param strikePrice a <code>double</code> representing the price at which the owner may 
		 * purchase the underlying security
		 * @param dividend a <code>double</code> representing the continuous dividend rate
		 * @param vestingPeriod a <code>double</code> representing the lockout period for trading an
		 * option (zero indicates that no such period exists).
		 * @param earlyExerciseMultiple a <code>double</code> representing the multiple of the strike
		 * price at which the option is exercised post vesting
		 * @param exitRatePreVest a <code>double</code> representing the probability that the employee
		 * exits the firm pre-vesting
		 * @param exitRatePostVest a <code>double</code> representing the probability that the employee
		 * exits the firm post-vesting
		 * @param maturity a <code>double</code> representing the date beyond which the option ceases
		 * to be of any importance to the owner of the contract.
		 * @throws IllegalArgumentException if a price is not positive, the dividend or vesting period
		 * is negative, the early exercise multiple is less than 1, an exit rate is outside [0, 1]
		 * or the maturity is not longer than the vesting period
		 */
		public void setContractParameters(double initialPrice , double strikePrice ,
		 double dividend , double vestingPeriod , double earlyExerciseMultiple , 
		 double exitRatePreVest , double exitRatePostVest , double maturity)
		{
			if( maturity <= vestingPeriod ) 
			 throw new IllegalArgumentException("Total life must be longer than vesting time");

			if( initialPrice <= 0.0 )
			 throw new IllegalArgumentException("Initial price must be positive");
			  this.initialPrice = initialPrice;
		
			if( strikePrice <= 0.0 )
			 throw new IllegalArgumentException("Strike price must be positive");
			  this.strikePrice = strikePrice;
		
			if( dividend < 0.0 )
			 throw new IllegalArgumentException("Dividend yield must not be negative");
			  this.dividend = dividend;
		
			if( vestingPeriod < 0.0 )
			 throw new IllegalArgumentException("Vesting period must not be negative");
			  this.vestingPeriod = vestingPeriod;
		
			if( earlyExerciseMultiple < 1.0 )
			 throw new IllegalArgumentException("Early exercise multiple must not be less than 1");
			  this.earlyExerciseMultiple = earlyExerciseMultiple;
		
			if( exitRatePostVest < 0.0 || exitRatePostVest > 1.0 )
			 throw new IllegalArgumentException("Post-vesting exit rate must be between 0 and 1");
			  // The post-vesting exit rate is stored as the continuous rate ln(1+p), so 0.1
			  // becomes 0.0953. The getter returns the converted value, not the input.
			  this.exitRatePostVest = Math.log(1.0+exitRatePostVest);
		  
		    if( exitRatePreVest < 0.0 || exitRatePreVest > 1.0 )
			 throw new IllegalArgumentException("Pre-vesting exit rate must be between 0 and 1");
			  this.exitRatePreVest = exitRatePreVest;
		  
			  this.maturity = maturity;
		}
		
		/**
		 * Sets the initial price of the underlying security.
		 * 
		 * @param initialPrice a <code>double</code> representing the price at which the underlying security
		 * of the option is traded at the day the option is being considered for valuation.  
		 * @throws IllegalArgumentException if a non-positive parameter is given as input.
		 */
		public void setInitialPrice(double initialPrice)
		{ if( initialPrice <= 0.0 )
		   throw new IllegalArgumentException("Initial price must be positive");
		  this.initialPrice = initialPrice;
		}
		
		/**
		 * Returns the current underlying price.
		 */
		public double getInitialPrice()
		{ return initialPrice;
	    }
	
	
		/**
		 * Sets the strike price which the option grants to its owner.
		 * 
		 * @param strikePrice a <code>double</code> representing the exercise price of the option
		 * @throws IllegalArgumentException if a non-positive parameter is given as input.
		 */
		public void setStrikePrice(double strikePrice)
		{ if( strikePrice <= 0.0 )
		   throw new IllegalArgumentException("Strike price must be positive");
		  this.strikePrice = strikePrice;
        }

		/**
		 * Returns the option's strike price.
		 */
		public double getStrikePrice()
		{ return strikePrice;
		}
	
		/**
		 * Sets the continuous dividend yield of the underlying security.
		 *
		 * @param dividend a <code>double</code> presenting the continuous dividend yield.
		 * @throws IllegalArgumentException if a negative value is given as input.
		 */
		public void setDividend(double dividend)
		{ if( dividend < 0.0 )
		   throw new IllegalArgumentException("Dividend yield must not be negative");
	      this.dividend = dividend;
		}

		/**
		 * Returns the dividend yield.
		 */
		public double getDividend() 
		{ return dividend;
		}


		/**
		 * Sets the vesting period of the stock option.
		 * 
		 * @param vestingPeriod a <code>double</code> representing the yearly lockout 
		 * period of the employee option, i.e. the amount of time the company requires
		 * its stock option owner to hold on to his option, prior to relinquishing it.
		 * @throws IllegalArgumentException if a negative value is given as input.
		 */
		public void setVestingPeriod(double vestingPeriod)
		{ if( vestingPeriod < 0.0 ) 
		   throw new IllegalArgumentException("Vesting period must not be negative");
	      this.vestingPeriod = vestingPeriod;
		}

		/**
		 * Returns the option's vesting period.
		 */
		public double getVestingPeriod()
		{ return vestingPeriod;
		}

		/**
		 * Sets the multiple of the strike price which triggers the automatic exercise of the
		 * option.
		 * 
		 * @param earlyExerciseMultiple the multiple of the option's strike at whose value the option is 
		 * automatically exercised for an employee post vesting.
		 * @throws IllegalArgumentException if the multiple is less than 1.
		 */
		public void setEarlyExerciseMultiple(double earlyExerciseMultiple)
		{ if( earlyExerciseMultiple < 1.0 )
		   throw new IllegalArgumentException("Early exercise multiple must not be less than 1."); 
		  this.earlyExerciseMultiple = earlyExerciseMultiple;
		}

		/**
		 * Returns the option's early exercise multiple.
		 */
		public double getEarlyExerciseMultiple()
		{ return earlyExerciseMultiple;
		}

		/**
		 * Sets the pre-vesting exit rate for the employee.
		 * @param exitRatePreVest the probability that the employee exits the firm pre-vesting.
		 * @throws IllegalArgumentException if the given rate is negative or above one 
		 */
		public void setExitRatePreVest(double exitRatePreVest)
		{  if( exitRatePreVest < 0.0 || exitRatePreVest > 1.0 ) 
		   throw new IllegalArgumentException("Pre-vesting exit rate must be between 0 and 1");
		   this.exitRatePreVest = exitRatePreVest;
		}
	
		/**
		 * Returns the option's pre-vesting exit rate.
		 */
		public double getExitRatePreVest()
		{ return exitRatePreVest;
		}

		/**
		 * Sets the post-vesting exit rate for the employee.
		 * 
		 * @param exitRatePostVest the probability that the employee exits the firm post-vesting.
		 * @throws IllegalArgumentException if the given rate is negative or above one 
		 */
		public void  setExitRatePostVest(double exitRatePostVest)
		{  if( exitRatePostVest < 0.0 || exitRatePostVest > 1.0 ) 
		   throw new IllegalArgumentException("Post-vesting exit rate must be between 0 and 1");
		   this.exitRatePostVest = Math.log(1.0+exitRatePostVest);
		}
	
		/**
		 * Returns the option's post-vesting exit rate, as a continuous rate.
		 */
		public double getExitRatePostVest()
		{ return exitRatePostVest;
		}

		/**
		 * Sets the maturity for the option contract.
		 * 
		 * @param maturity a <code>double</code> representing the date at which the option expires
		 * @throws IllegalArgumentException if the maturity is not longer than the vesting period.
		 */
		public void setMaturity(double maturity)
		{ if( maturity <= vestingPeriod ) 
		   throw new IllegalArgumentException("Total life must be longer than vesting time");
        this.maturity = maturity;
		}

		/**
		 * Returns the contract's maturity.
		 */
		public double getMaturity()
		{ return maturity;
		}

		/**
		 * Sets the interest rate to be used as a discount factor. 
		 * This rate will <i>not</i> change with time to maturity 
		 * or the value of the underlying asset.
		 * @param rate a <code>double</code> representing the risk-free interest rate.
		 */
		public void setConstantInterestRateModel(double rate)
		{ zeroRateModel = new ConstantFunction( rate );
		}
	
		/**
		 * Sets zero rates by means of solving a chain of equations linking a
		 * cross-section of bond contracts (bootstrapping).
		 * 
		 * @param bonds an array of bonds used to fit the curve
		 * @param bondPrices an array of the corresponding bond prices
		 * @param interpolationMethod the interpolation method used to fit the curve.
		 * @see Bond
		 */
		public void setConstantYieldCurveModelUsingBondPrices(Bond[] bonds , double[] bondPrices , int interpolationMethod) 
		{ if( bonds == null )
		   throw new IllegalArgumentException("Parameter bondContracts cannot be null");
		  if( bondPrices == null )
		   throw new IllegalArgumentException("Parameter bondPrices cannot be null");
          if( bonds.length != bondPrices.length )
		   throw new IllegalArgumentException("The number of bond contracts must be equal with the number of bond prices");
          for( int b = 0 ; b <= bondPrices.length-1 ; b++ )
           if( bondPrices[b] <= 0.0 )
            throw new IllegalArgumentException("Bond prices must be positive");
          // collect the maturities of all coupons and bonds as keys of a table
          Hashtable maturityIndex = new Hashtable();
          
          int count = 0;
          for( int b = 0 ; b <= bonds.length-1 ; b++ )
           {
          	for( int c = 0 ; c <= bonds[b].couponMaturities.length-1 ; c++ )
              if( !maturityIndex.contains( new Double(bonds[b].couponMaturities[c]) ) )
               { maturityIndex.put( new Double(bonds[b].couponMaturities[c]) , new Integer(count) );
          	     count++;
               }
          	if( !maturityIndex.contains( new Double(bonds[b].maturity) ) )
              { maturityIndex.put( new Double(bonds[b].maturity) , new Integer(count) );
          	    count++;
              }
           }
          
          // we also need the bonds sorted by maturity ... we do that here
          
          ArrayList sortedBonds = new ArrayList();
          ArrayList sortedIndices = new ArrayList();
          for( int b = 0 ; b <= bonds.length-1 ; b++ )
           { int pos = 0;
           	 while( pos <= sortedBonds.size()-1 && !(((Bond)sortedBonds.get(pos)).maturity >= bonds[b].maturity) ) pos++;
             sortedBonds.add(pos , bonds[b]); 
             // Keeps the original input index, so the matching price can be looked up in
             // bondPrices after sorting.
             sortedIndices.add(pos , new Integer(b)); // we also want to keep track of the index in the bond, so that it is
                                                      // easier to retrieve the original price vector
           }
             
          // we now have the enumerated maturities and can proceed with the bootstrapping algorithm         
          
          double[] zeroRatesByMaturity = new double[maturityIndex.size()];
          boolean[] solved = new boolean[maturityIndex.size()];
          for( int b = 0 ; b <= maturityIndex.size()-1 ; b++ ) solved[b] = false;

          // State per sorted bond: a positive count of coupons still to discount, 0 once only the
          // principal remains, and -1 once the bond has been solved or dropped.
          int[] remainingCoupons = new int[sortedBonds.size()]; // 0 when all coupons are accounted for, -1 for bonds already handled
          double[] remainingValues = new double[sortedBonds.size()];

          for( int b = 0 ; b <= sortedBonds.size()-1 ; b++ )
          { remainingCoupons[b] = ((Bond)sortedBonds.get(b)).coupons.length;
            // Initial value is the bond's market price, looked up through its original index.
            remainingValues[b] = bondPrices[((Integer)sortedIndices.get(b)).intValue()];
          }
          
          // setup complete, we loop
          
          boolean foundZero = false;
          
          // Repeats passes until a pass solves no new zero rate, since each solved maturity can
          // turn another bond into a pure discount bond.
          do
           { foundZero = false;
             for( int b = 0 ; b <= sortedBonds.size()-1 ; b++ )
              if( remainingCoupons[b] != -1 ) // bond still relevant
               { Bond bond = (Bond)sortedBonds.get(b);
                 if( remainingCoupons[b] == 0 ) // we found a zero rate
                  { int maturityPos = -1, pos = 0;
                    double maturity = 0.0;
                    // The position is taken from the table's key enumeration order. The loop that
                    // builds the output below enumerates the same unchanged table, so the
                    // positions agree.
                    for( Enumeration keys = maturityIndex.keys() ; keys.hasMoreElements() ; )
                     { double key = ((Double)keys.nextElement()).doubleValue();
                       if( key == bond.maturity )
                        { maturityPos = pos;
                          maturity = key;
                          break;
                        }   
                       else pos++;
                     }
                    
                    // we are here if we found a matching maturity ...
                    if( remainingValues[b] < 0.0 || solved[maturityPos] ) // the bond cannot be solved
                     { remainingCoupons[b] = -1;
                     }
                    else
                     { zeroRatesByMaturity[maturityPos] = Math.log(bond.principal / remainingValues[b]) / maturity;
                       solved[maturityPos] = true;
                       foundZero = true;
                       // Discount factor per unit of principal at this maturity, for example 0.95.
                       // Each other bond's coupon falling on this date is then removed from its
                       // price at this factor: a coupon of 5 subtracts 4.75.
                       double zeroValue = remainingValues[b] / bond.principal;
                       remainingCoupons[b] = -1;
                       for( int k = 0 ; k <= sortedBonds.size()-1 ; k++ )
                        { Bond other = (Bond)sortedBonds.get(k);
                          // Only bonds that still have unresolved coupons are reduced. Solved and
                          // dropped bonds keep their stored values.
                          if( remainingCoupons[k] > 0 )
                           for( int m = 0 ; m <= other.couponMaturities.length-1 ; m++ )
                            if( other.couponMaturities[m] == maturity )
                             { remainingCoupons[k]--;
                               remainingValues[k] = remainingValues[k] - other.coupons[m] * zeroValue;
                             }
                        }
                     }
                  }
               }
           }
          while(foundZero);
          
          int solvedCount = 0;
          for( int s = 0 ; s <= maturityIndex.size()-1 ; s++ )
           if( solved[s] ) solvedCount++; 
              
          // If no bond ever reduced to a pure discount payment, there is no rate to interpolate,
          // so the call fails instead of installing an empty curve.
          if( solvedCount == 0 )
           throw new IllegalArgumentException("No zero rates could be found using the bootstrapping method; please provide at least one zero coupon bond.");
          
          double[] zeroRates = new double[solvedCount];
          double[] maturities = new double[solvedCount];
          int out = 0, b = 0;
          for( Enumeration keys = maturityIndex.keys() ; keys.hasMoreElements() ; )
           { double maturity = ((Double)keys.nextElement()).doubleValue();
          	 if( solved[b] ) 
               { int pos = out; // insert in ascending order of maturity
                 for( ; pos > 0 && maturities[pos-1] > maturity ; pos-- )
                  { zeroRates[pos] = zeroRates[pos-1]; maturities[pos] = maturities[pos-1]; }
                 zeroRates[pos] = zeroRatesByMaturity[b];
                 maturities[pos] = maturity;
                 out++;
              }
             b++;
           }
          // The solved rates replace the current curve through the zero-rate fitting, using only
          // the maturities that were solved.
          setConstantYieldCurveModelUsingZeroRates( zeroRates , maturities , interpolationMethod );
		}

		/**
		 * Constructs a continuous, piecewise-differentiable approximation to the implied
		 * yield curve which is said to fit the forward rate data observed on the market.
		 * 
		 * @param forwardRates the forward rates to be fitted.
		 * @param maturities their corresponding maturities.
		 * @param interpolationMethod a class constant, representing the type of fitting 
		 * to be used.
		 * @see #setConstantYieldCurveModelUsingBondPrices(Bond[], double[], int)
		 * @see #setConstantYieldCurveModelUsingZeroRates(double[], double[], int)
		 * @see #setConstantYieldCurveModel(Function)
		 */
		public void setConstantYieldCurveModelUsingForwardRates(double[] forwardRates , double[] maturities , int interpolationMethod) 
		{ if( forwardRates == null )
		   throw new IllegalArgumentException("The forwardRates parameter cannot be null.");
		  if( maturities == null )
		   throw new IllegalArgumentException("The maturities parameter cannot be null.");
		  if( forwardRates.length != maturities.length )
		   throw new IllegalArgumentException("The number of maturities must be equal with the number of forward rates.");
		  	
		  double[] zeroRates = new double[forwardRates.length];
		  // The first zero rate equals the first forward rate. An empty array fails here with
		  // ArrayIndexOutOfBoundsException.
		  zeroRates[0] = forwardRates[0];
		  for( int k = 1 ; k <= forwardRates.length-1 ; k++ )
           zeroRates[k] = maturities[k-1] / maturities[k] * zeroRates[k-1] + (maturities[k] - maturities[k-1]) / maturities[k] * forwardRates[k];
          setConstantYieldCurveModelUsingZeroRates( zeroRates , maturities , interpolationMethod );
		}
	
		/**
		 * Fits an abstract yield model to a set of zero rates by means of the 
		 * interpolation technique given by the third argument.
		 * 
		 * @param zeroRates the zero rates to be fitted.
		 * @param maturities their corresponding maturities.
		 * @param interpolationMethod a class constant identifying the interpolation method.
		 * @see #setConstantYieldCurveModelUsingBondPrices(Bond[], double[], int)
		 * @see #setConstantYieldCurveModelUsingForwardRates(double[], double[], int)
		 * @see #setConstantYieldCurveModel(Function)
	 	 */
		public void setConstantYieldCurveModelUsingZeroRates(double[] zeroRates , double[] maturities , int interpolationMethod) 
		{ zeroRateModel = new InterpolatedFunction( maturities , zeroRates , interpolationMethod );
		}

		/**
		 * Customizes the yield curve's model by means of a custom <code>Function</code>
		 * instance (or any of its descendants).
		 * 
		 * @param zeroRateModel a <code>Function</code>, denoting a continuous, piecewise-differentiable
		 * representation of the model of the zero rate curve anticipated by the agent who is currently 
		 * using this library.
		 * @see #setConstantYieldCurveModelUsingBondPrices(Bond[], double[], int)
		 * @see #setConstantYieldCurveModelUsingForwardRates(double[], double[], int)
		 * @see #setConstantYieldCurveModelUsingZeroRates(double[], double[], int)
		 */
		public void setConstantYieldCurveModel(Function zeroRateModel)
		{ this.zeroRateModel = zeroRateModel;
		}
	
		/**
		 * Retrieves the internal representation of the zero rate curve by means of the
		 * y-values of the input points for a <code>Function</code> constructed in a 
		 * piecewise-differentiable fashion.
		 * 
		 * @see #setConstantYieldCurveModelUsingBondPrices(Bond[], double[], int)
		 * @see #setConstantYieldCurveModelUsingForwardRates(double[], double[], int)
		 * @see #setConstantYieldCurveModelUsingZeroRates(double[], double[], int)
		 */
		public double[] getZeroRatesInterpolationPoints()
		{ if( zeroRateModel.isConstant() ) return new double[] { zeroRateModel.getValueAt(0.0) };
		  // Assumes any non-constant model is an InterpolatedFunction. A custom Function of
		  // another type would throw ClassCastException.
		  return ((InterpolatedFunction)zeroRateModel).y;
		}
	
		/**
		 * Retrieves the internal representation of the zero rate curve by means of the
		 * x-values of the input points for a <code>Function</code> constructed in a 
		 * piecewise-differentiable fashion.
		 * 
		 * @see #setConstantYieldCurveModelUsingBondPrices(Bond[], double[], int)
		 * @see #setConstantYieldCurveModelUsingForwardRates(double[], double[], int)
		 * @see #setConstantYieldCurveModelUsingZeroRates(double[], double[], int)
		 */
		public double[] getMaturitiesInterpolationPoints()
		{ if( zeroRateModel.isConstant() ) return new double[] { zeroRateModel.getValueAt(0.0) };
		  return ((InterpolatedFunction)zeroRateModel).x;
		}
	
		/**
		 * Returns the internal representation of the zero rate curve in the form
		 * of a <code>Function</code>.
		 * 
		 * @see #setConstantYieldCurveModelUsingBondPrices(Bond[], double[], int)
		 * @see #setConstantYieldCurveModelUsingForwardRates(double[], double[], int)
		 * @see #setConstantYieldCurveModelUsingZeroRates(double[], double[], int)
		 */
		public Function getZeroRateModel()
		{ return zeroRateModel;
		}
	
		private int getIndexOf(ArrayList list , Bond bond)
		{ for( int i = 0 ; i <= list.size()-1 ; i++ )
		   if( ((Bond)list.get(i)).equals(list.get(i)) ) return i;
		  return -1;
		}
	
		/**
		 * Sets the volatility model. This model will define the 
		 * volatility as a constant function of years to expiration 
		 * and the price of the underlying asset.
		 * @param volatility a <code>double</code> representing a stationary 	 
		 * volatility process.
		 */
		public void setConstantVolatilityModel(double volatility)
		{ volatilityModel = new ConstantFunction( volatility );
		}
	
		/**
	     * Sets a deterministic volatility model as a piece-wise interpolation of points 
	     * which depend only on years to expiration.
	     * 
	     * @param volatilities the implicit volatilities taken into account during
	     * construction of the model.
	     * @param maturities their corresponding maturities.
	     * @param interpolationMethod a class constant, representing the method of 
	     * interpolation used.
	     * @see #setConstantYieldCurveModelUsingBondPrices(Bond[], double[], int)
	     * @see #setConstantYieldCurveModelUsingForwardRates(double[], double[], int)
	     * @see #setConstantYieldCurveModelUsingZeroRates(double[], double[], int)
	     * @see #setDeterministVolatilityModel(Function)
	     */
		public void setDeterministVolatilityModel(double[] volatilities , double[] maturities , int interpolationMethod)
		{ volatilityModel = new InterpolatedFunction( maturities , volatilities , interpolationMethod );
		}
	
		/**
		 * Customizes the volatility model by means of delegating the modelling task
		 * to a custom <code>Function</code> instance.
		 * @param volatilityModel a <code>Function</code>'s instance which describes a piece-wise
		 * differentiable volatility process.
		 * @see #setConstantYieldCurveModel(Function)
		 */
		public void setDeterministVolatilityModel(Function volatilityModel)
		{ this.volatilityModel = volatilityModel;
		}

		/**
		 * Returns the modelled volatility procedure of the underlying security.
		 */
		public Function getVolatilityModel()
		{ return volatilityModel;
		}
	
		/**
		 * Prices the option on a binomial tree.
		 * 
		 * @param timeSteps the number of time steps of the tree
		 */
		public double binomialPricer(int timeSteps)
		{  double[] nextValues = new double[timeSteps + 1];
	       double[] values = new double[timeSteps + 1];
	       double dt = maturity / timeSteps;
		
           // tree parameters at the last step
		   BinomialUpdateProbabilities((timeSteps - 1) * dt , dt , volatilityModel , zeroRateModel ); 
		   	         
	       // initialise option values at maturity
	       for( int node = 0 ; node <= timeSteps ; node++ )
            values[node] = Math.max( initialPrice * Math.pow( upFactor , 2 * node - timeSteps ) - strikePrice , 0.0);
   	  
	       // step backwards
	       for( int step = timeSteps - 1 ; step >= 0 ; step-- )
	        { // time-dependent models need the tree parameters of this step
	          // Constant models keep the parameters from the last step. Time-dependent models
	          // recompute them at this step's time.
	          if( !volatilityModel.isConstant() || !zeroRateModel.isConstant() ) 
               BinomialUpdateProbabilities( step * dt , dt , volatilityModel , zeroRateModel );

	          // keep values in temporary store
	          for( int node = 0 ; node <= step + 1 ; node++ )
	           nextValues[node] = values[node];
		 	  
	          for( int node = 0 ; node <= step ; node++ )
	           { double spot = initialPrice * Math.pow( upFactor , (2 * node) - step );
	            // Vesting counts as passed only strictly after the vesting period.
	            if( step * dt > vestingPeriod )
                 if( spot >= strikePrice * earlyExerciseMultiple ) 
                  values[node] = spot - strikePrice;
                 else		        	
	        	  values[node] = (1 - exitRatePostVest * dt) * Math.exp( -zeroRateModel.getValueAt( step * dt ) * dt ) * 
	        	                  (probUp * nextValues[node + 1] + (1 - probUp) * nextValues[node]) +
	        	                  (exitRatePostVest * dt) * Math.max(spot - strikePrice , 0.0);	
	        		        	
	            else values[node] = (1 - exitRatePreVest * dt) * Math.exp(-zeroRateModel.getValueAt(step * dt) * dt) * 
	        		                    (probUp * nextValues[node + 1] + (1 - probUp) * nextValues[node]);
	          }
	        }	
	        return values[0];
		}
	
			
		public double trinomialPricer( int timeSteps )
		{ double dt = maturity / timeSteps , 
	              logStrike = Math.log(strikePrice * earlyExerciseMultiple) ,
	              logSpot = Math.log(initialPrice) ,
			 	 logGap = logStrike - logSpot - volatilityModel.getValueAt(0.0) * Math.sqrt(dt) ;

	       // when the exercise barrier lies within one step of the spot, the price is
	       // interpolated linearly between two lattices with exercise multiples below
	       // and above the requested one
	       
	       boolean interpolate = false;
	       double returnValue = 0 , value1 , value2 ,
	              multipleLow = earlyExerciseMultiple , multipleHigh = earlyExerciseMultiple;

	       
	       // A non-positive gap means the barrier lies within one volatility step of the spot, so
	       // the lattice could not place a node on it. In that case the price is taken from two
	       // lattices whose barriers bracket the requested one.
	       if( logGap <= 0.0 ) // we must interpolate
		    { interpolate = true;
		      multipleLow = 1;
			  // Upper multiple of the interpolation: the barrier sits exactly one volatility step
			  // above the spot, S*exp(sigma*sqrt(dt))/K. For example S=K=100, sigma=0.2, dt=0.25
			  // gives 1.105, while the lower multiple is 1.
			  multipleHigh = initialPrice / strikePrice * Math.exp(1*volatilityModel.getValueAt(0.0) * Math.sqrt(dt));
		    }
		   
	       
		   if( interpolate ) 
		    { value1 = trinomialInterpIteration( timeSteps , dt , logStrike , logSpot , multipleLow );
		      value2 = trinomialInterpIteration( timeSteps , dt , logStrike , logSpot , multipleHigh );
              // Linear interpolation in the exercise multiple. With values 10 and 12 at multiples
              // 1 and 1.2, a requested multiple of 1.1 gives 10 + 2*0.1/0.2 = 11. The denominator
              // is nonzero because multipleHigh exceeds 1 whenever this branch runs.
              returnValue = value1 + (value2 - value1) * (earlyExerciseMultiple - multipleLow) / (multipleHigh - multipleLow); 
		    }
		   else returnValue = trinomialInterpIteration( timeSteps , dt , logStrike , logSpot , earlyExerciseMultiple );
	       return returnValue;  
		}
		
		private double trinomialInterpIteration( int timeSteps , double dt , double logStrike , double logSpot , double multiple )
		{ double[] nextValues = new double[ 2 * timeSteps + 1 ];
		  double[] values = new double[ 2 * timeSteps + 1 ];
		
          // tree parameters at the last step
		  TrinomialUpdateProbabilities( (timeSteps - 1) * dt , logStrike , logSpot , 
				                        dt , volatilityModel , zeroRateModel ); 
		   	         
	      // initialise option values at maturity
		  for( int node = 0 ; node <= 2 * timeSteps ; node++ )
		   values[node] = Math.max( initialPrice * Math.pow( upFactor , node - timeSteps) - strikePrice , 0.0);

	      // step backwards
	      for( int step = timeSteps - 1 ; step >= 0 ; step-- )
	       { // time-dependent models need the tree parameters of this step
	         // Constant models reuse the parameters computed for the last step. Only
	         // time-dependent models recompute them at each step.
	         if( !volatilityModel.isConstant() || !zeroRateModel.isConstant() ) 
              TrinomialUpdateProbabilities( step * dt , logStrike , logSpot , dt , volatilityModel , zeroRateModel );
		   	
	              // keep values in temporary store
			 for( int node = 0 ; node <= 2 * (step + 1) ; node++ ) 
				nextValues[node] = values[node];
				 
		     for( int node = 0 ; node <= 2 * step ; node++ )
		      { double spot = initialPrice * Math.pow( upFactor , node - step );
			    // Here vesting counts as complete at a time equal to the vesting period (>=),
			    // while the binomial pricer requires a strictly later time.
			    if( step * dt >= vestingPeriod )
		         if( spot >= strikePrice * multiple ) 
		          values[node] = Math.max(spot - strikePrice , 0.0);
		         else		        	
			      values[node] = (1 - exitRatePostVest * dt) * 
			      	             discount * (probUpTri * nextValues[node+2] + probMidTri * nextValues[node+1] + probDownTri * nextValues[node]) +
			                     exitRatePostVest * dt * Math.max(spot - strikePrice , 0.0);		        		        	
				else 	                 
			      values[node] = discount * (probUpTri * nextValues[node+2] + probMidTri * nextValues[node+1] + probDownTri * nextValues[node]); 			       
		       }
		    }	
		  // Pre-vesting exits are applied only as an annual survival factor over the vesting
		  // period. A rate of 0.1 with 3 years of vesting gives 0.9^3 = 0.729.
		  return values[0] * Math.pow( 1 - exitRatePreVest ,  vestingPeriod );
		} 
		
		private void BinomialUpdateProbabilities(double time , double dt , Function volatilityModel , Function zeroRateModel)
		{ growth = Math.exp( (zeroRateModel.getValueAt(time) - dividend) * dt );
   		  // The down factor is set as the reciprocal, so an up move followed by a down move
   		  // returns to the same price and the tree recombines.
   		  upFactor = Math.exp( volatilityModel.getValueAt(time) * Math.sqrt(dt) );
		  downFactor = 1 / upFactor;
		  // Risk-neutral up probability. With r-q=0.05, sigma=0.2 and dt=1: growth=1.0513,
		  // u=1.2214, d=0.8187, so p=(1.0513-0.8187)/0.4027=0.578.
		  probUp = (growth - downFactor) / (upFactor - downFactor);
		}
	
		private void TrinomialUpdateProbabilities( double time , double logStrike , double logSpot ,
		        					               double dt , Function volatilityModel , Function zeroRateModel )
		{ jumpSteps = Math.floor( (logStrike - logSpot) / ( volatilityModel.getValueAt(time) * Math.sqrt( 3 * dt ) ) + 0.5 );
		  // With no positive jump count the barrier cannot be placed on a node above the spot, so
		  // the standard step exp(sigma*sqrt(3dt)) is used instead.
		  if( jumpSteps > 0 )
		   upFactor = Math.exp( (logStrike - logSpot) / jumpSteps );
		  else upFactor = Math.exp( volatilityModel.getValueAt(time) * Math.sqrt( 3 * dt ) );
		  downFactor = 1 / upFactor; 
		  growthTri = Math.exp( (zeroRateModel.getValueAt(time) - dividend) * dt );
		  secondMoment = Math.exp( 2 * (zeroRateModel.getValueAt(time) - dividend) * dt ) + volatilityModel.getValueAt(time) * volatilityModel.getValueAt(time) * dt;
		  discount = Math.exp( -zeroRateModel.getValueAt(time) * dt ); 
		  // The down and up probabilities are chosen so that the one-step mean equals growthTri
		  // and the second moment equals secondMoment. Both are computed from the same u and d =
		  // 1/u.
		  probDownTri = ((growthTri - 1) * (upFactor + 1) - secondMoment + 1) / ((upFactor + 1) * (downFactor - 1) - downFactor * downFactor + 1);
		  probUpTri = ((growthTri - 1) * (downFactor + 1) - secondMoment + 1) / ((downFactor + 1) * (upFactor - 1) - upFactor * upFactor + 1);
		  // The middle probability takes the remainder, so the three always sum to one.
		  probMidTri = 1 - probUpTri - probDownTri;
		}   
	}

	// number of method invocations left in the demo version
	private static int creditsLeft = 3100;

	// consumes one invocation credit, failing once none are left
	private void payUp() throws EmployeeOptionsDemoException
	{ if( creditsLeft == 0 )
	   throw new EmployeeOptionsDemoException("The demo version of the `EmployeeOptions' class became unavailable after 3100 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
	  creditsLeft--;
	}
	

	/**
	 * All public methods delegate to this instance after consuming a credit, so even getters use
	 * up credits.
	 */
	private EmployeeOptionsImplementation reference = null; 
 
	public EmployeeOptions()
	{ reference = new EmployeeOptionsImplementation();
	}

}
