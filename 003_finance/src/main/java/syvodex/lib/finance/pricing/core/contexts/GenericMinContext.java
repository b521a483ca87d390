package syvodex.lib.finance.pricing.core.contexts;

import syvodex.lib.finance.pricing.contexts.MinContext;

/**
 * Scalar holding a running minimum at index 0, type 16; it keeps no memory.
 */
public class GenericMinContext extends GenericScalarContext implements MinContext {

	public GenericMinContext(String name, double value) {
		super(name, value, new double[] {});
	}

	public GenericMinContext(GenericMinContext context) {
		super(context);
	}

	public double getMin() {
		return getValue();
	}

	public Object clone() {
		return new GenericMinContext(this);
	}

	public int[] getTypes() {
		return new int[] {VOID, SCALAR, MIN};
	}
}
