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
* The HoLee class provides the one-factor Ho, Lee interest rate
* stochastic differential model: dr = eta(t) dt + sqrt(beta) dW.
*/
public class HoLee extends SemimartingaleMarkovModel
{

	/**
	 * Held in a transient field, so eta is not written by Java serialization and is null in a
	 * deserialized instance until set again.
	 */
	private transient Function eta;
	/**
	 * Despite the name, this holds beta exactly as passed; evaluateCoef returns its square root as
	 * the diffusion coefficient.
	 */
	private double sqrBeta;
	private double initialRate;
	private String name;

	/**
	* Creates the model dr = eta(t) dt + sqrt(beta) dW with initial condition r0 .
	*
	* @param eta	the function eta representing the drift of the model
	* @param beta a positive double representing the quadratic variation of the model
	* @param r0		the value r0 of the process r at the initial time
	* @exception InvalidParametersException if eta is null
	*/
	public HoLee(String name, Function eta, double beta, double r0) throws InvalidParametersException
	{
		// Only eta is checked; beta, r0 and name are stored as given, with no range check on beta.
		if (eta == null) throw new InvalidParametersException("Parameter eta cannot be null");
		this.eta = eta;
		this.sqrBeta = beta;
		this.initialRate = r0;
		this.name = name;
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
	* Get the number of factors of each state variables; they are always 1.
	*
	* @return the array of number 1: int[] arr = {1} .
	*/
	public int[] getNFactors()
	{
		return new int[]{1};
	}

	/**
	* Returns the initial context: a GenericSpotRateContext with only the spot rate;
	* Note that you can clone this context and than use it in different threads.
	*
	* @return the initial context: a GenericSpotRateContext with only the spot rate
	*/
	public Context getInitialContext()
	{
		// A new context is built on each call, so callers never share one context instance through
		// this method.
		return new GenericSpotRateContext(name, initialRate);
	}

	/**
	* Get the correlation matrix from which the factors are interdependent.
	*
	* @return the correlation matrix: the matrix containing only one element: 1.0
	*/
	public double[][] getCorrelationMatrix()
	{
		// One factor, so the correlation matrix is the 1x1 matrix {{1.0}}; a fresh array is
		// returned on each call.
		double[][] corrMat = new double[1][1];
		corrMat[0][0] = 1.0;
		return corrMat;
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
		Not implemented; it returns always an empty double array.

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
		// The state array x is read as {r, t}: drift uses only x[1], the time, since the Ho-Lee
		// drift does not depend on r.
		int process = nProcess;
		int coef = nCoef;
		if (process != 0)
			throw new BondsException("CoxIngersollRoss contains only 1 process; nProcess = " + process + "; nCoef = " + coef);
		// Only 0 (drift) and 1 (diffusion) pass this check, which is why the switch below can
		// treat every other value as the diffusion.
		if (coef < 0 || coef > 1)
			throw new BondsException("CoxIngersollRoss contains only 2 coefficients; nProcess = " + process + "; nCoef = " + coef);

		switch (coef)
		{
			case 0: 
			{
				// For example, with eta(t) = 0.01 the drift is 0.01 whatever the current rate x[0]
				// is.
				return eta.getValueAt(x[1]);
			}

			default: return Math.sqrt(sqrBeta);
		}
	}



	/**
	*
	* Returns a new instance of the model with updated parameters
	*
	* @param context the context with the spot rate from which this model is updated
	* @param t current time
	* @exception ClassCastException if context is not a SpotRateContext
	*/
	public StochasticDifferentialModel getUpdatedModel(Context context, double t) throws BondsException
	{
		// The cast throws ClassCastException for any context that is not a SpotRateContext.
		SpotRateContext src = (SpotRateContext) context;
				
		// eta and beta are carried over; only the starting rate is replaced by the context's
		// current spot rate.
		return new HoLee(this.name, this.eta, this.sqrBeta, src.getSpotRate());
	}

};
