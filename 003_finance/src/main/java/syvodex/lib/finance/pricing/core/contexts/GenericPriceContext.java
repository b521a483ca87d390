package syvodex.lib.finance.pricing.core.contexts;

import syvodex.lib.finance.pricing.contexts.PriceContext;

/**
 * Writable scalar holding a price at index 0; type 2 is the code getDelta and getGamma look up.
 */
public class GenericPriceContext extends GenericScalarContext implements PriceContext {

	public GenericPriceContext(String name, double price) {
		super(name, price, new double[] {});
	}

	public GenericPriceContext(GenericPriceContext context) {
		super(context);
	}

	public double getPrice() {
		return getValue();
	}

	public Object clone() {
		return new GenericPriceContext(this);
	}

	public int[] getTypes() {
		return new int[] {VOID, SCALAR, PRICE};
	}
}
