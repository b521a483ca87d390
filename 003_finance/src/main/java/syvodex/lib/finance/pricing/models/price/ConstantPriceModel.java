/*
 * Models a price that never moves: the initial context is a price context holding the fixed value,
 * getProcess returns a constant function of that value, and no external variables are needed, so
 * the three external arrays are empty.
 */
package syvodex.lib.finance.pricing.models.price;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.contexts.GenericPriceContext;
import syvodex.lib.finance.pricing.core.models.DeterministModel;
import syvodex.lib.finance.pricing.core.util.functions.ConstantFunction;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.util.functions.KOrderDiff;

public class ConstantPriceModel extends DeterministModel {
	
	String name;
	double value;
	
	public ConstantPriceModel(String name, double value) {
		this.name = name;
		this.value = value;
	}
	
	public int getNVariables() { return 1; }
	
	public int getNumeraire() { return -1; }

	public int getTraded() { return 0; }

	/**
	 * It reports no external variables, and the external arrays it returns are empty.
	 */
	public int getExternal() { return 0; }
	
	public double[] getExternalVariables(Context c) throws BondsException {
		return new double[0];
	}

	public String[] getExternalReferences(Context c) {
		return new String[0];
	}

	public int[] getCategoriesForExternalReferences() {
		return new int[0];
	}

	/**
	 * The index i is not checked; every index yields a new constant function of the same value.
	 */
	public KOrderDiff getProcess(int i) throws BondsException {
		return new ConstantFunction(value);
		}

	public Context getInitialContext() {
		return new GenericPriceContext(name, value);
	}
	
	/**
	 * Neither contextAtTime nor t is used; the result is a fresh model with the same name and
	 * value.
	 */
	public StochasticDifferentialModel getUpdatedModel(Context contextAtTime, double t) 
		throws NotDefinedException {
			return new ConstantPriceModel(name, value);
	}
	   

}
