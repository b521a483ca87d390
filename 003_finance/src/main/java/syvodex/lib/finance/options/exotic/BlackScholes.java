/*
 * Prices single-asset options under constant interest rate and constant volatility, by Monte Carlo
 * simulation or by finite differences. Each public BlackScholes method calls payUp() first and
 * then passes its arguments on to one private BlackScholesImplementation, which is created in the
 * constructor and kept for the object's life. The Monte Carlo paths build an option object, a
 * MonteCarloPricer and a compound model made of a constant rate, a lognormal price and a constant
 * volatility, joined by context names. The PDE paths turn BlackScholesConstants choices into
 * integer flags, build a payoff and boundaries, and run FiniteDifference over the time span
 * maturity minus current.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.Vector;

public class BlackScholes extends Object implements Serializable
{
	/**
	 * Holds no per-call state, so one instance serves every call on this object and is serialized
	 * along with it.
	 */
	private BlackScholesImplementation reference = null;
	
	public BlackScholes()
	{
		// Created eagerly so that no pricing method has to check the field for null.
		reference = new BlackScholesImplementation();
		return;
	}
	
	public double vanillaMC(BlackScholesConstants param, double current, double maturity, 
		double spot, double strike, double rate, double vol, int iterations, int steps)
		throws EvaluationException, BlackScholesDemoException
	{
	    // Every public method calls payUp() before any pricing work, so it runs even when the
	    // pricing that follows fails or throws.
	    payUp();
	    return reference.vanillaMC(param,current,maturity,spot,strike,rate,vol,iterations,steps);
	}
	
	public double vanillaPDE(BlackScholesConstants param, double current, double maturity, 
		double spot, double strike, boolean isAmerican, double rate, double vol, 
		BlackScholesConstants method, int gridspace, int gridtime, double boundary, double theta)
		throws EvaluationException, BlackScholesDemoException
	{
	    payUp();
	    return reference.vanillaPDE(param,current,maturity,spot,strike,isAmerican,rate,vol,method,gridspace,gridtime,boundary,theta);
	}
	
	public double asianMC(BlackScholesConstants param1, double current, double maturity, 
		double spot, double strike, BlackScholesConstants param2, BlackScholesConstants param3, 
		double sample, double rate, double vol, int iterations, int steps)
		throws EvaluationException, BlackScholesDemoException
	{
	    payUp();
	    return reference.asianMC(param1,current,maturity,spot,strike,param2,param3,sample,rate,vol,iterations,steps);
	}
	
	public double asianPDE(BlackScholesConstants param1, double current, double maturity, 
		double spot, double strike, boolean isAmerican, BlackScholesConstants param2, 
		BlackScholesConstants param3, double sample, double rate, double vol, BlackScholesConstants method, 
		int gridspace, int gridtime, double boundary, int gridaverage, double accuracy, double theta)
		throws EvaluationException, BlackScholesDemoException
	{
	    payUp();
	    return reference.asianPDE(param1,current,maturity,spot,strike,isAmerican,param2,param3,sample,rate,vol,method,
	    gridspace,gridtime,boundary,gridaverage,accuracy,theta);
	}
	
	public double lookbackMC(BlackScholesConstants param1, double current, double maturity, 
		double spot, double strike, BlackScholesConstants param2, BlackScholesConstants param3, 
		double sample, double rate, double vol, int iterations, int time_steps)
		throws EvaluationException, BlackScholesDemoException
	{
	    payUp();
	    return reference.lookbackMC(param1,current,maturity,spot,strike,param2,param3,sample,rate,vol,iterations,time_steps);
	}
	
	public double lookbackPDE(BlackScholesConstants param1, double current, double maturity, 
		double spot, double strike, boolean isAmerican, BlackScholesConstants param2, 
		BlackScholesConstants param3, double sample, double rate, double vol, BlackScholesConstants method, 
		int gridspace, int gridtime, double boundary, int gridaverage, double accuracy, double theta)
		throws EvaluationException, BlackScholesDemoException
	{
	    payUp();
	    return reference.lookbackPDE(param1,current,maturity,spot,strike,isAmerican,param2,param3,sample,
	    rate,vol,method,gridspace,gridtime,boundary,gridaverage,accuracy,theta);
	}
	
	public double binaryMC(BlackScholesConstants param, double current, double maturity, 
		double spot, double strike, double payout, double rate, double vol, int iterations, int time_steps)
		throws EvaluationException, BlackScholesDemoException
	{
	    payUp();
	    return reference.binaryMC(param,current,maturity,spot,strike,payout,rate,vol,iterations,time_steps);
	}
	
	public double binaryPDE(BlackScholesConstants param, double current, double maturity, double spot, double strike, double payout, 
		boolean isAmerican, double rate, double vol, BlackScholesConstants method, int gridspace, 
		int gridtime, double boundary, double theta)
		throws EvaluationException, BlackScholesDemoException
	{
	    payUp();
	    return reference.binaryPDE(param,current,maturity,spot,strike,payout,isAmerican,rate,vol,method,gridspace,gridtime,boundary,theta);
	}
	
	/**
	 * Unlike the other methods, this one takes strike before spot, and it forwards them in that
	 * same order to the implementation.
	 */
	public double barrierMC(BlackScholesConstants param1, double current, double maturity, 
		double strike, double spot, BlackScholesConstants param2, BlackScholesConstants param3, 
		double barrier, double amount, double distance, double rate, double vol, int iterations, int time_steps)
		throws EvaluationException, BlackScholesDemoException
	{
	    payUp();
	    return reference.barrierMC(param1,current,maturity,strike,spot,param2,param3,barrier,amount,distance,rate,vol,iterations,time_steps);
	}
	
	public double parisianMC(BlackScholesConstants param1, double current, double maturity, double spot, double strike, BlackScholesConstants param2, 
		BlackScholesConstants param3, double barrier, double startTime, 
		double endTime, double dt, double rate, double vol, int iterations, int time_steps)
		throws EvaluationException, BlackScholesDemoException
	{
	    payUp();
	    return reference.parisianMC(param1,current,maturity,spot,strike,param2,param3,barrier,startTime,endTime,dt,rate,vol,iterations,time_steps);
	}
	
	/**
	 * Has the same signature as parisianMC, but the implementation passes param2 and param3 to the
	 * barrier contract in the opposite order.
	 */
	public double parasianMC(BlackScholesConstants param1, double current, double maturity, double spot, double strike, BlackScholesConstants param2, 
		BlackScholesConstants param3, double barrier, double startTime, 
		double endTime, double dt, double rate, double vol, int iterations, int time_steps)
		throws EvaluationException, BlackScholesDemoException
	{
	    payUp();
	    return reference.parasianMC(param1,current,maturity,spot,strike,param2,param3,barrier,startTime,endTime,dt,rate,vol,iterations,time_steps);
	}
	
	private static class BlackScholesImplementation implements Serializable
	{
		public double vanillaMC(BlackScholesConstants param, double current, double maturity, 
			double spot, double strike, double rate, double vol, int iterations, int steps)
			throws EvaluationException
		{
			// Built with a fixed 1.0 and false as its last two arguments; only the call/put
			// choice, maturity and strike come from the caller.
			VanillaOption option = new VanillaOption(param.value(),maturity,strike,1.0,false);
			// iterations and steps are passed straight to the pricer; this method does no range
			// check on them.
			Pricer pricer = new MonteCarloPricer(iterations,steps);
			ConstantRateModel rateModel = new ConstantRateModel("RiskFreeRate",rate);
			ConstantVolatilityModel volModel = new ConstantVolatilityModel("Price.Volatility",vol);
			// The three submodels are registered under the names "RiskFreeRate", "Price" and
			// "Price.Volatility", and the dependency calls below must use exactly these strings.
			CompoundModel model = 
				StochasticDifferentialModel.compoundModel(rateModel,new LognormalPrice("Price",spot),volModel);
			// Links the rate and the volatility submodels to "Price" by name; if a name is spelled
			// differently, the submodels are not linked.
			model.addDependency("RiskFreeRate","Price");
			model.addDependency("Price.Volatility","Price");
			// The cast works only if the object returned by compoundModel also implements
			// StochasticDifferentialModel; otherwise it throws ClassCastException at run time.
			// Pricing starts at time current.
			return pricer.getFairValue(option,(StochasticDifferentialModel) model,current).getPrice();
		}
		
		public double vanillaPDE(BlackScholesConstants param, double current, double maturity, 
			double spot, double strike, boolean isAmerican, double rate, double vol, 
			BlackScholesConstants method, int gridspace, int gridtime, double boundary, double theta)
			throws EvaluationException
		{
			int v_p;
			// Any constant other than CALL, PUT included, is treated as a put and gives flag 1.
			if (param==BlackScholesConstants.CALL)
			    v_p = 0;			// call
			else
			    v_p = 1;			// put
			int isEuropean;
			// Despite its name, the flag is 1 for an American exercise and 0 for a European one,
			// and the value is passed in that form to the boundaries and the solver.
			if (isAmerican)
			    isEuropean = 1;		// American
			else
			    isEuropean = 0;		// European
			// The NaN start value is never returned, because every failure inside the try block is
			// rethrown.
			double result = Double.NaN;
		
	  		// Pricing (long position)
	  		try
	  		{
		   		// Passes 0 as the long/short flag, so the PDE always prices the long position.
		   		SimplePayoff payoff = new SimplePayoff(v_p,0,strike);
		   		// Receives the same exercise and call/put flags as the solver, the grid limit
		   		// boundary, and the rate; the fixed 0.0 matches the 0.0 passed to
		   		// finiteDifferencing after spot.
		   		SimpleBoundaries boundaries = new SimpleBoundaries(isEuropean,v_p,0,strike,boundary,rate,0.0);
		   		FiniteDifference fd_pricing = new FiniteDifference(payoff,boundaries);
		   		// Solves over the remaining life maturity-current; for example maturity 1.0 and
		   		// current 0.25 give 0.75.
		   		result = fd_pricing.finiteDifferencing(method.value(),
		      		isEuropean,maturity-current,spot,0.0,rate,vol,boundary,
		      		gridspace,gridtime,theta);
	    		}
	    		catch (Exception e)
	    		{
				// Wraps any exception, unchecked ones included, into an EvaluationException that
				// keeps only e.toString(), so callers lose the original exception and its stack
				// trace.
				throw new EvaluationException(e.toString());
	    		}
	    		return result;
		}
	
		public double asianMC(BlackScholesConstants param1, double current, double maturity, 
			double spot, double strike, BlackScholesConstants param2, BlackScholesConstants param3, 
			double sample, double rate, double vol, int iterations, int steps)
			throws EvaluationException
		{
			// The three constants reach the option as raw value() codes; sample is passed
			// unchanged, and false is fixed.
			AsianOptionPathDependent option = new AsianOptionPathDependent(param1.value(),param2.value(),param3.value(),maturity,strike,false,sample);
			Pricer pricer = new MonteCarloPricer(iterations,steps);
			ConstantRateModel rateModel = new ConstantRateModel("RiskFreeRate",rate);
			ConstantVolatilityModel volModel = new ConstantVolatilityModel("Price.Volatility",vol);
			CompoundModel model = 
				StochasticDifferentialModel.compoundModel(rateModel,new LognormalPrice("Price",spot),volModel);
			model.addDependency("RiskFreeRate","Price");
			model.addDependency("Price.Volatility","Price");
			return pricer.getFairValue(option,(StochasticDifferentialModel) model,current).getPrice();
		}
		
		public double asianPDE(BlackScholesConstants param1, double current, double maturity, 
			double spot, double strike, boolean isAmerican, BlackScholesConstants param2, 
			BlackScholesConstants param3, double sample, double rate, double vol, BlackScholesConstants method, 
			int gridspace, int gridtime, double boundary, int gridaverage, double accuracy, double theta)
			throws EvaluationException
		{
			int v_p;				// Put-call flag
			int isEuropean;				// American-European flag
			int isRatePath;				//  security and rate path dependency flag
			int average_type;			// Arithmetic (2) or geometric (3) average
			if (param1==BlackScholesConstants.CALL)
			    v_p = 0;
			else
			    v_p = 1;
			if (!isAmerican)
			    isEuropean = 0;
			else
			    isEuropean = 1;
			// Any constant other than RATE gives 0, that is, dependency on the security path.
			if (param2==BlackScholesConstants.RATE)
			    isRatePath = 1;
			else
			    isRatePath = 0;
			// Any constant other than ARITHMETIC selects code 3, the geometric average.
			if (param3==BlackScholesConstants.ARITHMETIC)
			    average_type = 2;
			else
			    average_type = 3;
			double result = Double.NaN;
			// Pricing (long position)
			try
	  		{
				// Turns the sampling interval into a number of grid steps: sample 0.25, gridspace
				// 100 and maturity-current 1.0 give round(25.0) = 25. maturity must be after
				// current for the result to be finite.
				int time_steps = (int) Math.round(sample*gridspace/(maturity-current));
		   		StronglyPathDependentPayoff payoff = new StronglyPathDependentPayoff(v_p,
								0,isRatePath,strike);
		   		// Carries no settings; the solver only reads its type() code.
		   		SecondOrderBoundaries boundaries = new SecondOrderBoundaries();
		   		FiniteDifference fd_pricing = new FiniteDifference(payoff,boundaries);
		   		// Uses the same time span and fixed 0.0 as the vanilla PDE, and adds the averaging
		   		// code, accuracy, the extra averaging grid size gridaverage and the sampling step
		   		// count computed above.
		   		result = fd_pricing.finiteDifferencingStronglyPathDependent(method.value(),
						isEuropean,
						average_type,maturity-current,spot,0.0,rate,vol,
		     				boundary,
			     			accuracy,gridspace,gridtime,gridaverage,theta,time_steps);	       		
	    		}
	    		catch (Exception e)
	    		{
				// Also catches a failure in the step computation above and reports it as an
				// EvaluationException.
				throw new EvaluationException(e.toString());
	    		}
			return result;
		}
	
		public double lookbackMC(BlackScholesConstants param1, double current, double maturity, 
			double spot, double strike, BlackScholesConstants param2, BlackScholesConstants param3, 
			double sample, double rate, double vol, int iterations, int steps)
			throws EvaluationException
		{
			// Mirrors asianMC and differs only in the option class; the constants go through as
			// value() codes, with false fixed.
			LookbackOptionPathDependent option = new LookbackOptionPathDependent(param1.value(),param2.value(),param3.value(),maturity,strike,false,sample);
			Pricer pricer = new MonteCarloPricer(iterations,steps);
			ConstantRateModel rateModel = new ConstantRateModel("RiskFreeRate",rate);
			ConstantVolatilityModel volModel = new ConstantVolatilityModel("Price.Volatility",vol);
			CompoundModel model = 
				StochasticDifferentialModel.compoundModel(rateModel,new LognormalPrice("Price",spot),volModel);
			model.addDependency("RiskFreeRate","Price");
			model.addDependency("Price.Volatility","Price");
			return pricer.getFairValue(option,(StochasticDifferentialModel) model,current).getPrice();
		}
		
		public double lookbackPDE(BlackScholesConstants param1, double current, double maturity, 
			double spot, double strike, boolean isAmerican, BlackScholesConstants param2, 
			BlackScholesConstants param3, double sample, double rate, double vol, BlackScholesConstants method, 
			int gridspace, int gridtime, double boundary, int gridaverage, double accuracy, double theta)
			throws EvaluationException
		{
			int v_p;				// Put-call flag
			int isEuropean;				// American-European flag
			int isRatePath;				//  security and rate path dependency flag
			// Reuses the averaging-type slot of the path-dependent solver to select a running
			// minimum or maximum instead of an average.
			int average_type;			// Lookback minimum (5) or maximum (4)
			if (param1==BlackScholesConstants.CALL)
			    v_p = 0;
			else
			    v_p = 1;
			if (!isAmerican)
			    isEuropean = 0;
			else
			    isEuropean = 1;
			if (param2==BlackScholesConstants.RATE)
			    isRatePath = 1;
			else
			    isRatePath = 0;
			// Only MIN gives code 5; every other constant, MAX included, gives the maximum code 4.
			if (param3==BlackScholesConstants.MIN)
			    average_type = 5;
			else
			    average_type = 4;
			double result = Double.NaN;
			// Pricing (long position)
			try
	  		{
				// Computed the same way as in asianPDE: sample times gridspace divided by the
				// remaining life, then rounded.
				int time_steps = (int) Math.round(sample*gridspace/(maturity-current));
		   		StronglyPathDependentPayoff payoff = new StronglyPathDependentPayoff(v_p,
								0,isRatePath,strike);
		   		SecondOrderBoundaries boundaries = new SecondOrderBoundaries();
		   		FiniteDifference fd_pricing = new FiniteDifference(payoff,boundaries);
		   		result = fd_pricing.finiteDifferencingStronglyPathDependent(method.value(),
						isEuropean,
						average_type,maturity-current,spot,0.0,rate,vol,
		     				boundary,
			     			accuracy,gridspace,gridtime,gridaverage,theta,time_steps);	       		
	    		}
	    		catch (Exception e)
	    		{
				throw new EvaluationException(e.toString());
	    		}
			return result;
		}
		
		public double binaryMC(BlackScholesConstants param, double current, double maturity, 
			double spot, double strike, double payout, double rate, double vol, int iterations, int steps)
			throws EvaluationException
		{
			// payout is given to the option as its fixed payment; false is fixed as in the other
			// Monte Carlo builds.
			BinaryOption option = new BinaryOption(param.value(),maturity,strike,payout,false);
			Pricer pricer = new MonteCarloPricer(iterations,steps);
			ConstantRateModel rateModel = new ConstantRateModel("RiskFreeRate",rate);
			ConstantVolatilityModel volModel = new ConstantVolatilityModel("Price.Volatility",vol);
			CompoundModel model = 
				StochasticDifferentialModel.compoundModel(rateModel,new LognormalPrice("Price",spot),volModel);
			model.addDependency("RiskFreeRate","Price");
			model.addDependency("Price.Volatility","Price");
			return pricer.getFairValue(option,(StochasticDifferentialModel) model,current).getPrice();
		}
		
		public double binaryPDE(BlackScholesConstants param, double current, double maturity, 
			double spot, double strike, double payout, boolean isAmerican, double rate, double vol, 
			BlackScholesConstants method, int gridspace, int gridtime, double boundary, double theta)
			throws EvaluationException
		{
			// Uses the same call/put and exercise flag coding as vanillaPDE.
			int v_p;
			int isEuropean;
			if (param==BlackScholesConstants.CALL)
			    v_p = 0;			// call
			else
			    v_p = 1;			// put
			if (isAmerican)
			    isEuropean = 1;		// American
			else
			    isEuropean = 0;		// European
			double result = Double.NaN;
		
	  		// Pricing (long position)
	  		try
	  		{
		   		// Differs from the vanilla PDE only in this payoff, which also receives payout.
		   		BinaryPayoff payoff = new BinaryPayoff(v_p,0,strike,payout);
		   		// The boundaries are the vanilla ones and get the strike but not the payout.
		   		SimpleBoundaries boundaries = new SimpleBoundaries(isEuropean,v_p,0,strike,boundary,rate,0.0);
		   		FiniteDifference fd_pricing = new FiniteDifference(payoff,boundaries);
		   		result = fd_pricing.finiteDifferencing(method.value(),
		      		isEuropean,maturity-current,spot,0.0,rate,vol,boundary,
		      		gridspace,gridtime,theta);
	    		}
	    		catch (Exception e)
	    		{
				throw new EvaluationException(e.toString());
	    		}
	    		return result;
		}
	
		public double barrierMC(BlackScholesConstants param1, double current, double maturity, 
			double strike, double spot, BlackScholesConstants param2, BlackScholesConstants param3, 
			double barrier, double level, double step, double rate, double vol, int iterations, int steps)
			throws EvaluationException
		{
			// Fixes the contract kind to BARRIER and passes param3 before param2. level becomes
			// the start-time argument, step becomes the end-time argument, and dt is fixed at 0.0.
			return generalBarrierOption(param1,
				maturity,strike,BlackScholesConstants.BARRIER,param3,param2,barrier,
				level,step,0.0,iterations,steps,spot,rate,vol,current);
		}
	
		public double parisianMC(BlackScholesConstants param1, double current, double maturity, double spot, double strike, BlackScholesConstants param2, 
			BlackScholesConstants param3, double barrier, double startTime, 
			double endTime, double dt, double rate, double vol, int iterations, int steps)
			throws EvaluationException
		{
			// Uses the same argument reordering as barrierMC, with kind PARISIAN and the caller's
			// own time window and dt.
			return generalBarrierOption(param1,
				maturity,strike,BlackScholesConstants.PARISIAN,param3,param2,barrier,
				startTime,endTime,dt,iterations,steps,spot,rate,vol,current);
		}
		
		public double parasianMC(BlackScholesConstants param1, double current, double maturity, double spot, double strike, BlackScholesConstants param2, 
			BlackScholesConstants param3, double barrier, double startTime, 
			double endTime, double dt, double rate, double vol, int iterations, int steps)
			throws EvaluationException
		{
			// Unlike barrierMC and parisianMC, this passes param2 before param3, with kind
			// PARASIAN.
			return generalBarrierOption(param1,
				maturity,strike,BlackScholesConstants.PARASIAN,param2,param3,barrier,
				startTime,endTime,dt,iterations,steps,spot,rate,vol,current);
		}
		
		/**
		 * Shared Monte Carlo path for all barrier-style contracts: wraps a vanilla option inside a
		 * BarrierContractPathDependent and prices it on the same constant rate and volatility
		 * model as the other Monte Carlo methods.
		 */
		private double generalBarrierOption(BlackScholesConstants param1, double maturity, double strike, 
			BlackScholesConstants param2, BlackScholesConstants param3, BlackScholesConstants param4, 
			double barrier, double startTime, double endTime, double dt, 
			int iterations, int steps, double spot, double rate, double vol, double current)
		    throws EvaluationException
		{
			// The inner vanilla option takes its call/put choice from param1 and its maturity and
			// strike from the caller.
			VanillaOption european = new VanillaOption(param1.value(),maturity,strike,1.0,false);
		    // Receives the kind, the two reordered constants, the barrier level, the time window,
		    // the wrapped option and dt, in the order shown.
		    BarrierContractPathDependent option = new BarrierContractPathDependent(
			    param2.value(),param3.value(),param4.value(),barrier,startTime,european,endTime,dt);
		    Pricer pricer = new MonteCarloPricer(iterations,steps);
			ConstantRateModel rateModel = new ConstantRateModel("RiskFreeRate",rate);
			ConstantVolatilityModel volModel = new ConstantVolatilityModel("Price.Volatility",vol);
			CompoundModel model = 
				StochasticDifferentialModel.compoundModel(rateModel,new LognormalPrice("Price",spot),volModel);
			model.addDependency("RiskFreeRate","Price");
			model.addDependency("Price.Volatility","Price");
			return pricer.getFairValue(option,(StochasticDifferentialModel) model,current).getPrice();
		}
		
		/**
		 * Deterministic submodel that gives the same rate at every time. Both its process and its
		 * initial context are built from the single stored value.
		 */
		private static class ConstantRateModel extends DeterministModel
		{
			private String name;
			private double value;
			
			public ConstantRateModel(String name,double value)
			{
				super();
				this.name = name;
				this.value = value;
				return;
			}
			
			/**
			 * Declares one state variable, which getProcess serves for any index.
			 */
			public int getNVariables()
			{
				return 1;
			}
			
			/**
			 * Returns -1, a value the surrounding framework reads for this model.
			 */
			public int getNumeraire()
			{
				return -1;
			}

			public int getTraded()
			{
				return 0;
			}

			public int getExternal()
			{
				return 0;
			}
			
			/**
			 * Returns a new empty array on every call, whatever the context, so this model has no
			 * external inputs.
			 */
			public double[] getExternalVariables(Context ctxt)
			{
				return new double[0];
			}
			
			public String[] getExternalReferences(Context ctxt)
			{
				return new String[0];
			}
			
			public int[] getCategoriesForExternalReferences()
			{
				return new int[0];
			}
			
			/**
			 * Ignores var and returns a constant function of the stored value, so the rate never
			 * moves along a path.
			 */
			public KOrderDiff getProcess(int var)
			    throws EvaluationException
			{
				return new ConstantFunction(value);
			}
			
			/**
			 * Seeds the context under the name given at construction; in this file that name is
			 * always "RiskFreeRate".
			 */
			public Context getInitialContext()
			{
				return new GenericSpotRateContext(name,value);
			}
			
			/**
			 * Ignores the current context and the time and returns a fresh copy, so the model
			 * stays the same through the whole simulation.
			 */
			public StochasticDifferentialModel getUpdatedModel(Context currctxt,double time)
			    throws NotDefinedException
			{
				return new ConstantRateModel(name,value);
			}
		}
		
		/**
		 * Same structure as ConstantRateModel, but it supplies a volatility context, registered
		 * here as "Price.Volatility".
		 */
		private static class ConstantVolatilityModel extends DeterministModel
		{
			private String name;
			private double value;
			
			public ConstantVolatilityModel(String name,double value)
			{
				super();
				this.name = name;
				this.value = value;
				return;
			}
			
			public int getNVariables()
			{
				return 1;
			}
			
			public int getNumeraire()
			{
				return -1;
			}

			public int getTraded()
			{
				return 0;
			}

			public int getExternal()
			{
				return 0;
			}
			
			public double[] getExternalVariables(Context ctxt)
			{
				return new double[0];
			}
			
			public String[] getExternalReferences(Context ctxt)
			{
				return new String[0];
			}
			
			public int[] getCategoriesForExternalReferences()
			{
				return new int[0];
			}
			
			public KOrderDiff getProcess(int var)
			    throws EvaluationException
			{
				// Like the rate model, it returns a constant regardless of the variable index,
				// which keeps volatility flat.
				return new ConstantFunction(value);
			}
			
			public Context getInitialContext()
			{
				// This context type is the only difference in behaviour from ConstantRateModel.
				return new GenericVolatilityContext(name,value);
			}
			
			public StochasticDifferentialModel getUpdatedModel(Context currctxt,double time)
			    throws NotDefinedException
			{
				// Returns a copy with unchanged values, so volatility does not respond to
				// simulated prices or time.
				return new ConstantVolatilityModel(name,value);
			}
		}
		
		/**
		 * Inner class of the implementation, so it can only be created from an instance method, as
		 * vanillaPDE does.
		 */
		private class SimplePayoff implements PayoffFunction {
		  int long_short;		// Long (0) or short (1) position
		  int call_put;			/* Call (0) or put (1) flag */
		  double strike_price;	// Strike price of the option
		
		  public SimplePayoff(int p_c, int l_s, double xi)
		  	throws Exception {
		    call_put = p_c;
		    long_short = l_s;
		    strike_price = xi;
		  } /* SimplePayoff */
		
		  // Returns the payoff of the long or short call or put on the first asset price
		  public double getValueAt(double t, double[] asset_price, double[] rate, int parity) {
		    // Reads only asset_price[0]; t, rate and parity are ignored. With strike 100, a long
		    // call at 110 gives 10, a short call gives -10, and a long put at 90 gives 10. Flag
		    // values other than 0 or 1 fall through to the short-put branch.
		    if (call_put==0 && long_short==0)
		      return Math.max((asset_price[0]-strike_price),0.0);
		    else if (call_put==0 && long_short==1)
		      return -Math.max((asset_price[0]-strike_price),0.0);
		    else if (call_put==1 && long_short==0)
		      return Math.max((strike_price-asset_price[0]),0.0);
		    else
		      return -Math.max((strike_price-asset_price[0]),0.0);
		  } /* getValueAt */
		
		} /* SimplePayoff */
	
		/**
		 * Declares the operations on the object returned by compoundModel: dependencies between
		 * submodels by name, correlations within and between submodels, and lookup of submodels by
		 * index or context name. The methods above use only addDependency.
		 */
		private interface CompoundModel
		{
			void addDependency(String name1,String name2);
			void addHardDependency(String name1,String name2);
			void setCorrelation(int vardep1,int varindep1,int vardep2,int varindep2,double correlation)
			    throws EvaluationException;
			void setInterModelCorrelation(int modelA,int varA1,int varA2,int modelB,int varB1,int varB2,double correlation);
			void setInterModelCorrelationMatrix(int varA1,int varB1,double[][] correlationMatrix)
				throws InvalidParametersException;
			int getNModels();
			StochasticDifferentialModel getSubmodel(int index);
			StochasticDifferentialModel getSubmodelForContext(String name);
			int getSubmodelIndexForContext(String name);
			Vector getDependencies();
		}

		/**
		 * Carries no data. The path-dependent solver identifies it only by the code returned from
		 * type().
		 */
		public class SecondOrderBoundaries implements Boundaries {
		/* Boundaries used by the strongly path dependent
		   pricers */
		  // Constructor
		  public SecondOrderBoundaries() throws Exception {
		  } /* SecondOrderBoundaries */
		
		  // Return which type of boundaries
		  public int type() {
		    // Always 1; this is the only thing the class provides to FiniteDifference.
		    return 1;
		  } /* type */
		
		} /* SecondOrderBoundaries */

		/**
		 * Creates an instance, prints a start message and then waits for three bytes on standard
		 * input; no pricing is run.
		 */
		static public void main(String args[]) throws Exception {
			new BlackScholesImplementation();
			System.out.println("Starting tests...");
			// Each read blocks until a byte arrives or input ends; the values read are discarded.
			System.in.read();
			System.in.read();
			System.in.read();
		}
	}
}
