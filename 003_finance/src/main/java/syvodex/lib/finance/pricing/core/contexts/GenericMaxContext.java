package syvodex.lib.finance.pricing.core.contexts;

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

	public int[] getTypes() {
		return new int[] {VOID, SCALAR, MAX};
	}
}
