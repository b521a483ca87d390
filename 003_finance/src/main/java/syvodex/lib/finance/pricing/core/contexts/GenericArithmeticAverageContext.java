package syvodex.lib.finance.pricing.core.contexts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.ArithmeticAverageContext;

/**
 * Scalar holding a running weighted sum at index 0; memory variable 0 holds the accumulated weight,
 * so that their quotient is the arithmetic mean (type 12).
 */
public class GenericArithmeticAverageContext extends GenericScalarContext implements ArithmeticAverageContext {

	public GenericArithmeticAverageContext(String name, double value) {
		super(name, value, new double[] {0.0});
	}

	public GenericArithmeticAverageContext(GenericArithmeticAverageContext context) {
		super(context);
	}

	/**
	 * Gives the mean as weighted sum divided by accumulated weight; a value of 300.0 with memory
	 * 3.0 gives 100.0.
	 */
	public double getArithmeticAverage() throws BondsException {
		return getValue() / getMemoryVariable(0);
	}

	/**
	 * Adds the time increment to the accumulated weight.
	 */
	public double[] getUpdatedMemoryVariables(double t, double dt) throws BondsException {
		return new double[] {getMemoryVariable(0) + dt};
	}

	public Object clone() {
		return new GenericArithmeticAverageContext(this);
	}

	public int[] getTypes() {
		return new int[] {VOID, SCALAR, ARITHMETIC_AVERAGE};
	}
}
