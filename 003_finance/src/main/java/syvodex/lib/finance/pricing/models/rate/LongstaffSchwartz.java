package syvodex.lib.finance.pricing.models.rate;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.SpotRateContext;
import syvodex.lib.finance.pricing.core.models.RationalSemimartingaleMarkovModel;
import syvodex.lib.finance.pricing.core.util.functions.ConstFImpl;
import syvodex.lib.finance.pricing.core.util.functions.IntervalRat;
import syvodex.lib.finance.pricing.core.util.functions.Mon;
import syvodex.lib.finance.pricing.core.util.functions.MonImpl;
import syvodex.lib.finance.pricing.core.util.functions.Pol;
import syvodex.lib.finance.pricing.core.util.functions.Rational;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
* The LongstaffSchwartz class provides the two-factor 
* Longstaff, Schwartz interest rate, square-root stochastic model:<br>
*   dx = a (xMean - x) dt + sqrt(x)dW<br>
*   dy = b (yMean - y) dt + sqrt(y)dW<br>
*   r = cx + dy<br>
*/
public class LongstaffSchwartz extends RationalSemimartingaleMarkovModel
{

	private double xMean;
	private double yMean;
	private double a;
	private double b;
	private double c;
	private double d;

	private double initialX;
	private double initialY;
	private String name;

	/**
	 * Drift and diffusion coefficients are built once in the constructor as functions of the three
	 * variables (x, y, t) and returned by getCoef.
	 */
	private Pol dt0;
	private Mon dW0; 
	private Pol dt1; 
	private Mon dW1; 


	/**
	 * The context keeps x and y as its two variables and no memory variables; the spot rate c*x +
	 * d*y is read through the owning model's c and d.
	 */
	private static class LongstaffSchwartzContext extends Context implements SpotRateContext {
			
		private final LongstaffSchwartz owner;
		
			LongstaffSchwartzContext(LongstaffSchwartz owner, 
												String name, double x, double y) throws InvalidParametersException{
				super(name, new double[]{x, y}, new double[0]);
				this.owner = owner;		
			}

			private LongstaffSchwartzContext(LongstaffSchwartz owner, LongstaffSchwartzContext context) {
				// The copy shares the owner, so a clone still computes the rate with the same c
				// and d.
				super(context);
				this.owner = owner;
			}

		public double getValue(){
			// For example, c = 1, d = 2, x = 0.01 and y = 0.02 give 0.01 + 0.04 = 0.05.
			return owner.c * getVariable(0) + owner.d * getVariable(1);
		}

		public double getSpotRate(){
			return getValue();
		}

		public double getX(){
			return getVariable(0);
		}

		public double getY(){
			return getVariable(1);
		}

			public int[] getTypes(){
				// Each type listed here must have a case in the switch below, or the lookup
				// throws.
				return new int[]{Context.VOID, Context.SCALAR, Context.SPOT_RATE};
			}

			/**
				Throws BondsException if type is not one of the 3 types in this.getTypes().
			*/
			public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int contextDependencyType) throws BondsException {
				switch (contextDependencyType) {
					case Context.VOID: return new int[0];
					// Types 1 and 4 depend on both x and y; type 0 depends on none.
					case Context.SCALAR: 
					case Context.SPOT_RATE: return new int[]{0, 1};
					default: throw new BondsException("This context does not support the type: " + Context.getTypeName(contextDependencyType));
				}
			}

		public Object clone(){
			return new LongstaffSchwartzContext(this.owner, this);
		}
			
	}


	/**
	* Creates the model:
	*   dx = a (xMean - x) dt + sqrt(x)dW<br>
 	*		dy = b (yMean - y) dt + sqrt(y)dW<br><br>
 	*	r = cx + dy<br><br> with initial conditions x0 and y0.
	*/
	public LongstaffSchwartz(String name, double xMean, double yMean, double a, double b, double c, double d, double x0, double y0) throws BondsException {
		this.xMean = xMean;
		this.yMean = yMean;
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.initialX = x0;
		this.initialY = y0;
		this.name = name;
		// Drift of x is -a*x + a*xMean, a polynomial with exponents {1,0,0} over (x, y, t).
		this.dt0 = (Pol) new MonImpl(-a, new int[]{1, 0, 0}).add(new ConstFImpl(a * xMean, 3));
		// Diffusion of x is x^(1/2), expressed as a monomial with the rational exponent 1/2 on x
		// only.
		this.dW0 = new MonImpl(1.0, new Rational[]{new Rational(1, 2), new Rational(0), new Rational(0)});
		// Same form for y: -b*y + b*yMean, with the exponent placed on the second variable.
		this.dt1 = (Pol) new MonImpl(-b, new int[]{0, 1, 0}).add(new ConstFImpl(b * yMean, 3));
		this.dW1 = new MonImpl(1.0, new Rational[]{new Rational(0), new Rational(1, 2), new Rational(0)});
	}

	/**
	* Get the number of factors of each state variables; they are always 1.
	*
	* @return the array of number 1: int[] arr = {1, 1} .
	*/
	public int[] getNFactors(){
		// Two state variables with one factor each; the 2x2 identity correlation below makes the
		// two factors independent.
		return new int[]{1, 1};
	}


	/**
	* Get the number of state variables; it is always 2.
	*
	* @return the number of state variables; it is always 2
	*/
	public int getNVariables()
	{
		return 2;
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
	* Returns the initial context with the initial values of x and y;
	* null if it cannot be created.
	* Note that you can clone this context and than use it in different threads.
	*/
	public Context getInitialContext()
	{
		// On failure a warning is printed and null is returned, so callers must handle a null
		// context.
		try{
			return new LongstaffSchwartzContext(this, name, this.initialX, this.initialY);
		}catch(BondsException e){
			System.out.println("Warning: exception caught; stack is:");
			e.printStackTrace();
			return null;
		}
	}


	/**
	* Get the correlation matrix from which the factors are interdependent.
	*
	* @return the correlation matrix: the 2x2 identity matrix
	*/
	public double[][] getCorrelationMatrix()
	{
		double[][] corrMat = new double[2][2];
		corrMat[0][0] = corrMat[1][1] = 1;
		corrMat[1][0] = corrMat[0][1] = 0;
		return corrMat;
	}


	/**
	* Returns a monomial representing the coefficient in dt/dW
	* of the given process/coefficient
	*/
	public IntervalRat getCoef(int nProcess, int nCoef) throws BondsException
	{
		// Both indexes must be 0 or 1; index 0 is x and index 1 is y, and coefficient 0 is dt
		// while 1 is dW.
		if (nProcess < 0 || nProcess > 1)
			throw new BondsException("LongstaffSchwartz contains only 2 processes; nProcess = " + nProcess + "; nCoef = " + nCoef);
		if (nCoef < 0 || nCoef > 1)
			throw new BondsException("LongstaffSchwartz contains only 2 coefficients; nProcess = " + nProcess + "; nCoef = " + nCoef);

		if (nProcess == 0)
			if (nCoef == 0)
				return this.dt0;
			else
				return this.dW0;
		else
			if (nCoef == 0)
				return this.dt1;
			else
				return this.dW1;
	}



	/**
	* Returns a new instance of the model with updated parameters
	*
	* @param context the context with (X, Y) as variables from which this model is updated
	* @param t current time
	* @exception ClassCastException if context is not a LongstaffSchwartzContext
	*/
	public StochasticDifferentialModel getUpdatedModel(Context context, double t) throws BondsException
	{
		// Requires this model's own context type, not just any SpotRateContext, because x and y
		// are read directly; other contexts throw ClassCastException.
		LongstaffSchwartzContext src = (LongstaffSchwartzContext) context;				
		return new LongstaffSchwartz(this.name, this.xMean, this.yMean, a,
												  b, c, d, src.getX(), src.getY());
	};

};
