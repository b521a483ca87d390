package syvodex.lib.finance.pricing.models.rate;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ForwardRateContext;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.models.MarkovModel;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.util.ForwardRate;

/**
* The SimplifiedBGM class models 
* a set of LiborRate; it specifies:
* <ul>
* <li>	a set of N (not-decreasing) maturity dates to which periodically LiborRates
*			are created; 
* <li>	the initial set of forward LiborRates for times between t0 and
*			the first maturity date;
* <li>	a set of spot volatilities lambda.
* </ul>
*
* Then:
*
* <ul>
* <li>	the model specifies the state of the system by the forward rates at the N reset dates; 
*	<li>	getNumeraire() returns -1;
* <li>	the model implements the BGM model for the advance in time.
* </ul>
*
* Note that the static inner class BGMContext implements ForwardRateContext so that an instance of
* ForwardRateFunction can be applied directly to an instance of SimplifiedBGM.BGMContext.
*
*/
public class SimplifiedBGM extends MarkovModel
{
	/**
	 * Package-private fields, so other classes in this package can read them directly.
	 */
	ForwardRate initialForwardRate;
	double[] resetDates;
	int nVolatilities = 0;
	/**
	 * Written by dV with the index of the current reset date; not read inside this class.
	 */
	int spotRateIndex = 0;

	private double[] lambda;
	private ResetDateIndex resetIndex;
	String name;


	/**
	* Maps a time to the index of the first reset date not before it.
	*/
	private class ResetDateIndex
	{
		double[] resetDates;

		ResetDateIndex(double[] dates)
		{ resetDates = dates; }

		/**
		 * Linear search for the first reset date greater than or equal to x; for dates {1, 2, 3}
		 * and x = 1.5 it returns 1, and for x = 1 it returns 0.
		 */
		int getValueAt(double x) throws NotDefinedException
		{
			for (int i = 0; i <= resetDates.length - 1; ++i)
				if (resetDates[i] >= x) return i;
			// Times after the last reset date have no index and throw NotDefinedException.
			throw new NotDefinedException("SimplifiedBGM.M.getValueAt(): not defined for t > " + resetDates[resetDates.length - 1] + "; t = " + x);
		}
	};

	/**
	 * Variables are the forward-rate interpolation points, kept in step with forwardRate; memory
	 * variables are {time, index of the current reset date}.
	 */
	private static class BGMContext extends Context implements ForwardRateContext {
			
		private final SimplifiedBGM owner;
		private ForwardRate forwardRate;
		private ResetDateIndex resetIndex;

			BGMContext(SimplifiedBGM owner, String name, double[] V, double[] maturities, int nInterpolationPoints, 
														double t0, double time, ResetDateIndex resIndex) throws BondsException 
	{
		this(owner, name, new ForwardRate(V, maturities, nInterpolationPoints, ForwardRate.CONSTANT, t0), time, resIndex);
	}
		
		private BGMContext(SimplifiedBGM owner, BGMContext context) throws BondsException
	{
			super(context);
			this.owner = owner;
				// The forward rate is copied so a clone can change its points without altering the
				// source context's curve.
				this.forwardRate = new ForwardRate(context.forwardRate);
				// The reset-date index holds only the dates and is shared, not copied.
				this.resetIndex = context.resetIndex;
			}

		BGMContext(SimplifiedBGM owner, String name, ForwardRate f, double time, ResetDateIndex resIndex) throws InvalidParametersException, NotDefinedException
		{
				// The memory index is computed from time here, so construction throws
				// NotDefinedException when time lies after the last reset date.
				super(name, new double[f.getNInterpolationPoints()],
							 new double[]{time, resIndex.getValueAt(time)} 
				);
	
				this.owner = owner;
				this.forwardRate = f;
				// Copies each point through setVariable, which also writes the point back into f.
				for(int i = 0; i <= f.getNInterpolationPoints() - 1;i++)
					this.setVariable(i, f.getInterpolationPoint(i));
	
				this.resetIndex = resIndex;
			}

			public double getSpotDate() throws  BondsException{
				return this.getMemoryVariable(0); // the first memory variable
			} 
				
			public int getSpotIndex() throws  BondsException{
				// The index is stored as a double among the memory variables, so it is rounded
				// back to an int here.
				return (int) Math.round(this.getMemoryVariable(1)); // the second memory variable
			} 

		public double[] getUpdatedMemoryVariables(double t, double dt) throws BondsException
		{
			// The stored reset index and the stored time both refer to t + dt, the end of the step.
			// The pricer widens the steps a little, so the last one ends just past the last reset
			// date; that end takes the last index.
			double[] dates = this.resetIndex.resetDates;
			return new double[]{t + dt, this.resetIndex.getValueAt(Math.min(t + dt, dates[dates.length - 1]))};
		}

		public double getValue() throws BondsException
		{
			return getInstantaneousForwardRate(getSpotIndex());
		}

		public double getSpotRate() throws BondsException
		{
			return getValue();
		}

		public double getInstantaneousForwardRate(int n)
		{
			return forwardRate.getInterpolationPoint(n);
		}

		// inherits doc from ForwardRateContext
		public double getInstantaneousForwardRate(double t) throws NotDefinedException
		{
			return forwardRate.getValueAt(t);
		}

		// inherits doc from ForwardRateContext
		public double getForwardRate(double t1, double t2) throws NotDefinedException
		{
				// This is the average of the instantaneous forward rate over [t1, t2]; t1 equal to
				// t2 divides by zero.
				return (forwardRate.getIntegral(t1, t2) / (t2 - t1));
		}

			public ForwardRate getForwardRate()
			{
				return forwardRate;
			}

		public int[] getTypes(){
			return new int[]{Context.VOID, Context.SPOT_RATE, Context.FORWARD_RATE};
		}

		/**
			@throws BondsException if type is not one of the 3 types in this.getTypes().
		*/
		public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int contextDependencyType) throws BondsException {
				switch (contextDependencyType) {
						case Context.VOID: return new int[0];
						case Context.SPOT_RATE: 
						case Context.FORWARD_RATE: {
										// For types 4 and 6 every variable index is returned, for
										// example {0, 1, 2} when there are three points.
										int[] ret = new int[this.getNVariables()];
										for(int i = 0; i <= this.getNVariables() - 1; i++)
											ret[i] = i;
										return ret; // All are relevant
							  }        
						default: throw new BondsException("This context does not support the type: " + Context.getTypeName(contextDependencyType));
				}
		}
				
			/**
				Sets the n-th variable in the context and the corresponding
				interpolation point of the forward rate.
		
				@param n index of the variable
				@param x value to be set
			*/
		public void setVariable(int n, double x) {
				super.setVariable(n, x);
				// The context variable and the forward-rate point must always change together, or
				// the spot rate and forward rates would read stale values.
				forwardRate.setInterpolationPoint(n, x);
			}

		public Object clone(){
			try{
				return new BGMContext(this.owner, this);
			}catch(BondsException e){
				// clone cannot throw checked exceptions, so the failure is wrapped in a
				// RuntimeException.
				throw new RuntimeException("Exception caught in rat.getFunctions(); probably it's an interpolation error", e);
			}
		}
			
	}





	/**
	* Builds a SimplifiedBGM.
	*
	* @param x												the initial forward LiborRates
	* @param s												the volatilities from which the spot volatilities lambda are computed
	* @param taus											the reset dates
	* @param nInterpolationParameters Number of reset dates
	* @param t0											the time offset from which 't' is considered
	*/
	public SimplifiedBGM(String name, double[] x, double[] s, double[] taus, int nInterpolationParameters, double t0) throws BondsException
	{
		// lambda is allocated with the length of s and filled below; s must have at least one
		// element.
		this(name, new ForwardRate(x, taus, nInterpolationParameters, ForwardRate.CONSTANT, t0), new double[s.length]);
		lambda[0] = s[0];
		for(int i = 1;i <= s.length - 1;i++)
		{
			// Each lambda[i]^2 is the total variance (taus[i] - t0) * s[i]^2 minus the squares of
			// all earlier lambdas; a negative remainder yields NaN from sqrt.
			lambda[i] = (taus[i] - t0) * s[i] * s[i];
			for(int k = 0; k <= i - 1; k++)
				lambda[i] -= lambda[k] * lambda[k];
			lambda[i] = Math.sqrt(lambda[i]);
		}
	}



	private SimplifiedBGM(String name, ForwardRate forwardRate, double[] lambda) throws InvalidParametersException
	{
		// Only null is checked; the arrays' lengths are not compared with the number of reset
		// dates.
		if (forwardRate == null) throw new InvalidParametersException("Parameter initialForwardRate cannot be null");
		if (lambda == null) throw new InvalidParametersException("Parameter lambda cannot be null");
		this.initialForwardRate = forwardRate;
		this.name = name;
		resetDates = forwardRate.getMaturities();
		// t0 is a local and is not used after this.
		double t0 = resetDates[resetDates.length - 1];
		this.lambda = lambda;
		this.resetIndex = new ResetDateIndex(this.resetDates);
	}

	/**
	* Get the number of state variables.
	*
	* @return the number of state variables.
	*/
	public int getNVariables()
	{
		return resetDates.length;
	}

	/**
	* Get the number of factors of each state variables.
	* Output: the array of getNVariables() times 1. Note that each state variable potentially
	* can have a correlation with every other state variable. This implies that
	* if the dV are expressed by the equation:
	*	V(t+dt) = V(t) + L_diff dV(t) + V0_drift(t) dt + sum over i=0,...,N of L_dv(k) sqrt(dt) dW(k)
	* then L_diff has size (getNVariables(), getTotalFactors()) and L_dv has size (getNFactors[k], getTotalFactors())
	*
	* @return the array of getNVariables() times 1.
	*/
	public int[] getNFactors()
	{
		int[] ret = new int[getNVariables()];
		for (int i = 0; i <= ret.length - 1; i++)
			ret[i] = 1;
		return ret;
	}


	/**
		Returns the position of the manufactured market used as numeraire;
		checks to be performed outside.

		@return the position of the manufactured market used as numeraire; -1 if no manufactured market
	*/
	public int getNumeraire()
	{
		return -1;
	}

	/**
	* Returns the Context object to start the simulation from the initial values of the model state.
	*
	* @return the initial Context object with the values for initial time, initial state variables and
	*					values for the memory variables.
	*/
	public Context getInitialContext()
	{
		try
		{
			return new BGMContext(this, name, initialForwardRate, initialForwardRate.t0, resetIndex);
		}
		catch (BondsException e)
		{
			throw new RuntimeException("Exception caught in SimplifiedBGM.getInitialContext()", e);
		}
	}

	/**
	* Returns the correlation matrix from which the factors are interdependent.
	*
	* @return the correlation matrix: a maxtrix of size (getTotalFactors(), getTotalFactors()).
	*/
	public double[][] getCorrelationMatrix()
	{
		double[][] corrMat = new double[getTotalFactors()][getTotalFactors()];
		int i, j;
		for (i = 0; i <= getTotalFactors() - 1; i++)
			for (j = 0; j <= getTotalFactors() - 1; j++)
				if (i == j) corrMat[i][j] = 1.0;
				else
					corrMat[i][j] = 0.0;
		return corrMat;
	}



	/**
		Not implemented.
	*/
	public double[] getExternalVariables(Context context){
		return new double[0];
	}


	/**
		Not implemented.

	*/	
	public String[] getExternalReferences(Context context)
	{
		return new String[0];		
	}
	

	/**
		Not implemented.

	*/
	public int[] getCategoriesForExternalReferences()
	{
		return new int[0];
	}
	

	/**
		Returns the increment of the state variables as a context, using
		random numbers from generator. The increments for the elapsed reset dates are 0.

		@param generator the RandomGenerator object from which dW are generated
		@param V the Context object from which the values for initial time, initial
						state variables and values for the memory variables can be taken. This
						parameter can be null in this model.
		@return the increment of the state variables
	 */
	public Context dV(Context X, double t, double dt, RandomGenerator generator, Context V) throws BondsException
	{
		double[] x = new double[resetDates.length];
		// One normal draw for each reset date, including elapsed dates whose increment is set to
		// 0.
		double[] dV = generator.getRandomNumbers(resetDates.length);
		double sqrtDt = Math.sqrt(dt);

		// Increments for reset dates before the current one stay at 0, so those forward rates no
		// longer move.
		for (int j = 0; j <= resetIndex.getValueAt(t) - 1; j++)
		{
			x[j] = 0.0;
		}
		// X must be a BGMContext, or the cast throws ClassCastException.
		BGMContext context = (BGMContext) X; // it is  already the forward rate at time t

		for (int j = resetIndex.getValueAt(t); j <= resetDates.length - 1; j++)
		{
			double sum = 0;
			// lambda is indexed relative to the current reset index, since getUpdatedModel drops
			// the volatilities of elapsed dates.
			for (int k = resetIndex.getValueAt(t); k <= j; k++)
			{
				double forwardRate = context.getInstantaneousForwardRate(k);
				// For k = 0 there is no earlier reset date, so the accrual period runs from the
				// curve's t0 instead.
				if (k > 0)
					sum += (resetDates[k] - resetDates[k - 1]) * forwardRate * lambda[k - resetIndex.getValueAt(t)] * lambda[j - resetIndex.getValueAt(t)] / (1 + (resetDates[k] - resetDates[k - 1]) * forwardRate);
				else
					sum += (resetDates[k] - initialForwardRate.t0) * forwardRate * lambda[k - resetIndex.getValueAt(t)] * lambda[j - resetIndex.getValueAt(t)] / (1 + (resetDates[k] - initialForwardRate.t0) * forwardRate);
			}

			double lambdaJ = lambda[j - resetIndex.getValueAt(t)];
			// BGM increment: drift sum * F_j * dt plus lambda_j * F_j * sqrt(dt) * dW_j.
			x[j] = sum * context.getInstantaneousForwardRate(j) * dt + lambdaJ * context.getInstantaneousForwardRate(j) * sqrtDt * dV[j];
		}

		spotRateIndex = resetIndex.getValueAt(t);
		// The increment is returned as a new context built from x, not as the updated state.
		return new BGMContext(this, name, x, resetDates, resetDates.length, initialForwardRate.t0, t, resetIndex);
	}

	/**
	* Returns a new instance of the model with updated parameters
	*
	* @param context the context with t, state variables and memory variables from which this model is updated
	* @param t current time
	* @exception ClassCastException if context is not a BGMContext
	*/
	public StochasticDifferentialModel getUpdatedModel(Context context, double t) throws BondsException
	{
		BGMContext c = (BGMContext) context;
		double[] l = new double[resetDates.length];
		// The curve is shifted to start at the context's spot date, so the new model begins there.
		ForwardRate rate = c.getForwardRate().translateRate(c.getSpotDate());
		int j = 0;

		// Only volatilities of reset dates not before the spot date are kept, packed from index 0;
		// the rest of l stays 0.
		for (int i = 0; i <= resetDates.length - 1; i++)
		{
			if (c.getSpotDate() <= resetDates[i])
				l[j++] = lambda[i];
		}
		return new SimplifiedBGM(this.name, rate, l);
	}

}
