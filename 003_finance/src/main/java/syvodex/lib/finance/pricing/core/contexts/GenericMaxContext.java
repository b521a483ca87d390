package syvodex.lib.finance.pricing.core.contexts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.MaxContext;

/**
 * Scalar holding a running maximum at index 0, type 15; it keeps no memory.
 */
public class GenericMaxContext extends GenericScalarContext implements MaxContext {

	public GenericMaxContext(String name, double value) {
		super(name, value, new double[] {});
	}

	public GenericMaxContext(GenericMaxContext context) {
		super(context);
	}

	public double getMax() {
		return getValue();
	}

	public Object clone() {
		return new GenericMaxContext(this);
	}

	public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int type) throws BondsException {
		if (type == 0) {
			return new int[0];
		} else if ((type == 1) || (type == 15)) {
			return new int[] {0};
		} else {
			throw new BondsException("This context does not support the type: " + Context.getTypeName(type));
		}
	}

	public int[] getTypes() {
		return new int[] {0, 1, 15};
	}
}
