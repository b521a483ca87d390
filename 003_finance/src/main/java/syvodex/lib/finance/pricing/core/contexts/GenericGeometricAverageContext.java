package syvodex.lib.finance.pricing.core.contexts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.GeometricAverageContext;

/**
 * Scalar holding a running weighted sum of logarithms at index 0; memory variable 0 holds the
 * accumulated weight, so that exp of their quotient is the geometric mean (type 13).
 */
public class GenericGeometricAverageContext extends GenericScalarContext implements GeometricAverageContext {

	public GenericGeometricAverageContext(String name, double value) {
		super(name, value, new double[] {0.0});
	}

	public GenericGeometricAverageContext(GenericGeometricAverageContext context) {
		super(context);
	}

	/**
	 * Returns exp(sum / weight); a value of 6.0 with memory 3.0 gives exp(2.0).
	 */
	public double getGeometricAverage() throws BondsException {
		return Math.exp(getValue() / getMemoryVariable(0));
	}

	/**
	 * Adds the time increment to the accumulated weight.
	 */
	public double[] getUpdatedMemoryVariables(double t, double dt) throws BondsException {
		return new double[] {getMemoryVariable(0) + dt};
	}

	public Object clone() {
		return new GenericGeometricAverageContext(this);
	}

	public int[] getTypes() {
		return new int[] {VOID, SCALAR, GEOMETRIC_AVERAGE};
	}
}
