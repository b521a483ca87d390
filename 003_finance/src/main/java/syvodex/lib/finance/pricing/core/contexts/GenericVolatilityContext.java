package syvodex.lib.finance.pricing.core.contexts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;

/**
 * Writable scalar holding a volatility at index 0; type 3 is the code getVega looks up.
 */
public class GenericVolatilityContext extends GenericScalarContext implements VolatilityContextRW {

	public GenericVolatilityContext(String name, double volatility) {
		super(name, volatility, new double[] {});
	}

	public GenericVolatilityContext(GenericVolatilityContext context) {
		super(context);
	}

	public int getVolatilityIndex() {
		return getValueIndex();
	}

	public double getVolatility() {
		return getValue();
	}

	public void setVolatility(double volatility) {
		setValue(volatility);
	}

	public Object clone() {
		return new GenericVolatilityContext(this);
	}

	public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int type) throws BondsException {
		if (type == 0) {
			return new int[0];
		} else if ((type == 1) || (type == 3)) {
			return new int[] {0};
		} else {
			throw new BondsException("This context does not support the type: " + Context.getTypeName(type));
		}
	}

	public int[] getTypes() {
		return new int[] {0, 1, 3};
	}
}
