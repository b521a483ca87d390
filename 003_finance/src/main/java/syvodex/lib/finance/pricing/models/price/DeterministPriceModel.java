package syvodex.lib.finance.pricing.models.price;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.PriceContext;
import syvodex.lib.finance.pricing.core.contexts.GenericPriceContext;
import syvodex.lib.finance.pricing.core.models.DeterministModel;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.util.functions.KOrderDiff;

/**
 * Models a deterministic price process.
 */
public class DeterministPriceModel extends DeterministModel {
	/* The name of this context. */
	private String name;
	/*
	 * The deterministic price process (input to the constructor). The price
	 * function determines the price of the underlier at any instant t.
	 */
	private transient KOrderDiff f;
	/* The initial time. */
	private double t0;

	/*
	 * Constructor.
	 */
	public DeterministPriceModel(String name,
			KOrderDiff priceFunction,
			double t0) throws InvalidParametersException
	{
		this.name = name;
		// The price function may not be null, since getInitialContext and getProcess use it
		// directly; the name is not checked.
		if (priceFunction == null) 
			throw new InvalidParametersException("Parameter priceFunction cannot be null");
		f = priceFunction;
		this.t0 = t0;
	}
	
	/*
	 * The number of processes in this model (always 1).
	 */
	public int getNVariables() { return 1; }

	/* Always -1 (no numeraire). */
	public int getNumeraire() { return -1; }
	
	/*
	 * Returns 0 meaning that no process in this model is traded.
	 */
	public int getTraded() { return 0; }
	/*
	 * There is no external variable required by this model (always 0).
	 */
	public int getExternal() { return 0; }

	/* Always empty array. */
	public double[] getExternalVariables(Context pc) { return new double[0]; }

	public String[] getExternalReferences(Context c)
	{
		return new String[0];
	}

	public int[] getCategoriesForExternalReferences()
	{
		return new int[0];
	}

	/* Returns the deterministic function (f). */
	public KOrderDiff getProcess(int np) {
		return f;
	}

	/*
	 * Returns the initial context determined by the constructor parameters
	 * (the value of f at t0).
	 */
	public Context getInitialContext() throws BondsException {
		// The initial price is the price function evaluated at t0, not a stored value.
		return new GenericPriceContext(name, f.getValueAt(t0));
	}

	/*
	 * Returns an updated instance of this model, using the same price
	 * function and t as the new initial time. The given context must be a
	 * price context.
	 */
	public StochasticDifferentialModel getUpdatedModel(Context contextAtTime,
			double t) throws BondsException
	{
		// The cast throws ClassCastException if the context is not a price context; the price
		// itself is not used, because the function fixes it.
		PriceContext pc = (PriceContext) contextAtTime;
		return new DeterministPriceModel(name,f,t);
	}
}
