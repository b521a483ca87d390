/*
 * Routes volatility reads and writes through the inherited scalar value at index 0, and lists the
 * volatility type so that the inherited dependency lookup accepts it.
 */
package syvodex.lib.finance.pricing.core.contexts;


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

	/**
	 * Overridden because the inherited clone would return a plain GenericScalarContext.
	 */
	public Object clone() {
		return new GenericVolatilityContext(this);
	}

	public int[] getTypes() {
		return new int[] {VOID, SCALAR, VOLATILITY};
	}
}
