/*
 * Models a spot rate that never moves. Every variable's process is the constant function of the
 * stored value, and the initial context carries that value. getUpdatedModel returns an equal model
 * whatever context and time it is given. The model has no external variables or references.
 */
package syvodex.lib.finance.pricing.models.rate;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.contexts.GenericSpotRateContext;
import syvodex.lib.finance.pricing.core.models.DeterministModel;
import syvodex.lib.finance.pricing.core.util.functions.ConstantFunction;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.util.functions.KOrderDiff;

public class ConstantRateModel extends DeterministModel
{
	private String name;
	private double value;

	public ConstantRateModel(String n, double v)
	{
		name=n;
		value=v;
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

    public double[] getExternalVariables(Context c)
    {
        double[] values = new double[0];
        return values;
    }
    
    public String[] getExternalReferences(Context c)
    {
        return new String[0];
    }
    
    public int[] getCategoriesForExternalReferences(){
       return new int[0];
    }

	/**
	 * nVariable is ignored; a new ConstantFunction is built on each call.
	 */
	public KOrderDiff getProcess(int nVariable) throws BondsException
	{
		return new ConstantFunction(value);
	}

	public Context getInitialContext()
	{
		return new GenericSpotRateContext(name, value);
	}   

	public StochasticDifferentialModel getUpdatedModel(Context ctx, double t) throws NotDefinedException
	{
		// ctx and t are ignored, so the rate stays at value for the whole simulation.
		return new ConstantRateModel(name, value);
	}
}
