package syvodex.lib.finance.pricing.core.contexts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;

/**
 * Writable scalar holding a spot rate at index 0; type 4 is the code getRho looks up.
 */
public class GenericSpotRateContext extends GenericScalarContext implements SpotRateContextRW {

	public GenericSpotRateContext(String name, double spotRate) {
		super(name, spotRate, new double[] {});
	}

	public GenericSpotRateContext(GenericSpotRateContext context) {
		super(context);
	}

	public int getSpotRateIndex() {
		return getValueIndex();
	}

	public double getSpotRate() {
		return getValue();
	}

	public void setSpotRate(double spotRate) {
		setValue(spotRate);
	}

	public Object clone() {
		return new GenericSpotRateContext(this);
	}

	public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int type) throws BondsException {
		if (type == 0) {
			return new int[0];
		} else if ((type == 1) || (type == 4)) {
			return new int[] {0};
		} else {
			throw new BondsException("This context does not support the type: " + Context.getTypeName(type));
		}
	}

	public int[] getTypes() {
		return new int[] {0, 1, 4};
	}
}
