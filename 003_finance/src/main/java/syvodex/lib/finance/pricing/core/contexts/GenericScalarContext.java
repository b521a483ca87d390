package syvodex.lib.finance.pricing.core.contexts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;

/**
 * Base of the generic contexts: it passes Context a single-variable array with the value at
 * index 0, plus the caller's memory array, and supports only types 0 and 1.
 */
public class GenericScalarContext extends Context implements ScalarContextRW {

	public GenericScalarContext(String name, double value, double[] memoryVariables) {
		// The value array always has length one, which is why getValueIndex can return 0.
		super(name, new double[] {value}, memoryVariables);
	}

	public GenericScalarContext(GenericScalarContext context) {
		super(context);
	}

	public int getValueIndex() {
		return 0;
	}

	public double getValue() {
		return getVariable(0);
	}

	public void setValue(double value) {
		setVariable(0, value);
	}

	/**
	 * Clones through the copy constructor, so a subclass must override clone to keep its type.
	 */
	public Object clone() {
		return new GenericScalarContext(this);
	}

	/**
	 * Type 0 depends on no variable, and every other type that getTypes lists on the value at
	 * index 0, so a subclass only lists its types.
	 */
	public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int type) throws BondsException {
		if (type == Context.VOID) {
			return new int[0];
		}
		for (int supported : getTypes()) {
			if (supported == type) {
				return new int[] {0};
			}
		}
		throw new BondsException("This context does not support the type: " + Context.getTypeName(type));
	}

	public int[] getTypes() {
		return new int[] {Context.VOID, Context.SCALAR};
	}
}
