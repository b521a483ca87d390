package syvodex.lib.finance.pricing.core.contexts;

import syvodex.lib.finance.pricing.contexts.TriggerContext;

/**
 * Scalar holding a packed trigger value at index 0, type 17: the sign says whether the trigger
 * fired and the magnitude holds additional information, as built by packValue.
 */
public class GenericTriggerContext extends GenericScalarContext implements TriggerContext {
	/**
	 * Smallest magnitude that packValue writes, so that the sign can be read when the additional
	 * information is zero.
	 */
	private static final double ZERO = 1.e-9;

	public GenericTriggerContext(String name, double value) {
		super(name, value, new double[] {});
	}

	public GenericTriggerContext(GenericTriggerContext context) {
		super(context);
	}

	public double getAdditionalInfo() {
		return extractAdditionalInfo(getValue());
	}

	public boolean isTriggered() {
		return extractTriggerState(getValue());
	}

	public double getPackedValue() {
		return getValue();
	}

	/**
	 * packValue(true, 5.0) gives 5.0, packValue(false, 5.0) gives -5.0 and packValue(true, 0.0)
	 * gives 1e-9.
	 */
	public static double packValue(boolean triggered, double additionalInfo) {
		if (Math.abs(additionalInfo) <= ZERO) {
			return triggered ? ZERO : -ZERO;
		} else {
			return triggered ? additionalInfo : -additionalInfo;
		}
	}

	public static double extractAdditionalInfo(double packedValue) {
		return (Math.abs(packedValue) <= ZERO) ? 0.0 : Math.abs(packedValue);
	}

	public static boolean extractTriggerState(double packedValue) {
		return packedValue > 0.0;
	}

	public Object clone() {
		return new GenericTriggerContext(this);
	}

	public int[] getTypes() {
		return new int[] {VOID, SCALAR, TRIGGER};
	}
}
