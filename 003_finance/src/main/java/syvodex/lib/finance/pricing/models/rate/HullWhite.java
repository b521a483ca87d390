package syvodex.lib.finance.pricing.models.rate;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.SpotRateContext;
import syvodex.lib.finance.pricing.core.contexts.GenericSpotRateContext;
import syvodex.lib.finance.pricing.core.models.SemimartingaleMarkovModel;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.util.functions.Function;

/**
* The HullWhite class provides the one-factor Hull, White generalized Vasicek
* interest rate stochastic differential model: dr = g(h(t) - r) dt + s dW.
*/
public class HullWhite extends SemimartingaleMarkovModel
{

	/**
	 * Protected so that Vasicek can read h, gamma and sigma when it rebuilds itself.
	 */
	protected Function averageLongTermRate;
	protected double gamma;
	protected double sigma;
	protected double initialRate;
	protected String name;

	/**
	* Creates the model dr = g(h(t) - r) dt + s dW with initial condition r0 .
	*
	* @param h the function h representing the average long term interest rate at every time
	* @param g the velocity at which r(t) tends to h(t)
	* @param s the standard deviation of the process r(t) (multiplied by dW)
	* @param r0		the value r0 of the process r at the initial time
	* @exception InvalidParametersException if the function h is null
	*/
	public HullWhite(String name, Function h, double g, double s, double r0) throws InvalidParametersException
	{
		// Only h is checked; gamma, sigma, r0 and name are stored as given.
		if (h == null) throw new InvalidParametersException("Parameter averageLongTermRate cannot be null");
		this.averageLongTermRate = h;
		this.gamma = g;
		this.sigma = s;
		this.initialRate = r0;
		this.name = name;
	}

	/**
	* Get the number of factors of each state variables; they are always 1.
	*
	* @return the array of number 1: int[] arr = {1} .
	*/
	public int[] getNFactors()
	{
		return new int[]{1};
	}

	/**
	* Get the number of state variables; it is always 1.
	*
	* @return the number of state variables; it is always 1
	*/
	public int getNVariables()
	{
		return 1;
	}



	/**
		Not implemented; it returns always -1.

		@return index of the rate that this model assumes like numeraire, if any; -1 otherwise.
				It is -1 by default: override if necessary
	*/
	public int getNumeraire()
	{
		return -1;
	}

	/**
		Not implemented; it returns always 0.

		@return the number of manufactured markets modeled; default: 0: override if necessary
	*/
	public int getTraded()
	{
		return 0;
	}

	/**
		Not implemented; it returns always 0.

		@return the number of external variables required; default: 0: override if necessary
	*/
	public int getExternal()
	{
		return 0;
	}
	

	/**
		Not implemented: it returns always an empty double array.
		@param context the context from which external variables are needed
		@return the list of variables needed from the external environment (normally contained in context)
	*/
	public double[] getExternalVariables(Context context)
	{
		return new double[0];
	}
	
	/**
		Not implemented; it returns always an empty string array.

		@param context the context from which external references are needed
		@return references needed by this model
	*/
	public String[] getExternalReferences(Context context)
	{
		return new String[0];		
	}
	
	/**
		Not implemented; it returns always an empty int array.

		@return the IRate object categories appearing in getExternalReferences().
	
	*/
	public int[] getCategoriesForExternalReferences()
	{
		return new int[0];
	}


	/**
	* Returns the initial context: a GenericSpotRateContext with only the spot rate;
	* Note that you can clone this context and than use it in different threads.
	*/
	public Context getInitialContext()
	{
		// A new context is built on each call, holding only the spot rate r0.
		return new GenericSpotRateContext(name, initialRate);
	}



	/**
	* Get the correlation matrix from which the factors are interdependent.
	*
	* @return the correlation matrix: the matrix containing only one element: 1.0
	*/
	public double[][] getCorrelationMatrix()
	{
		// One factor, so the correlation matrix is the 1x1 matrix {{1.0}}.
		double[][] corrMat = new double[1][1];
		corrMat[0][0] = 1.0;
		return corrMat;
	}


	/**
	* Evaluates the diffusion (or the drift) in state in the equation of dV  for the given process and
	* coefficient.
	*
	* @param nProcess the number of the process to be evaluated; always 0
	* @param nCoef		the number of the coefficient corresponding to nProcess: 0 means drift, 1
	*									means diffusion
	* @param x				the state on which the coefficients are to be evaluated: {x, t}
	* @exception BondsException if the number of processes or the number of coefficients are greater than 1.
	*                           
	*/
	public double evaluateCoef(int nProcess, int nCoef, double[] x) throws BondsException
	{
		// The state array x is read as {r, t}: the drift needs both the rate x[0] and the time
		// x[1].
		int process = nProcess;
		int coef = nCoef;
		if (process != 0)
			throw new BondsException("HullWhite contains only 1 process; nProcess = " + process + "; nCoef = " + coef);
		// Only 0 (drift) and 1 (diffusion) pass, so the default branch below is reached only for
		// coef 1.
		if (coef < 0 || coef > 1)
			throw new BondsException("HullWhite contains only 2 coefficients; nProcess = " + process + "; nCoef = " + coef);

		switch (coef)
		{
			case 0: 
				{
					// Mean reversion toward h(t): for example, gamma 0.5, h(t) 0.05 and r 0.03
					// give a drift of 0.5 * 0.02 = 0.01.
					return gamma * ((averageLongTermRate.getValueAt(x[1])) - x[0]);
				}

			// The diffusion sigma is constant, whatever the state or time.
			default: return sigma;
		}
	};



	/**
	* Returns a new instance of the model with updated parameters
	*
	* @param context the context with the spot rate from which this model is updated
	* @param t current time
	* @exception ClassCastException if context is not a SpotRateContext
	*/
	public StochasticDifferentialModel getUpdatedModel(Context context, double t) throws BondsException
	{
		// Throws ClassCastException if the context is not a SpotRateContext; h, gamma and sigma
		// are kept and only r0 changes.
		SpotRateContext src = (SpotRateContext) context;
		return new HullWhite(this.name, this.averageLongTermRate, this.gamma, this.sigma, src.getSpotRate());
	}

}
