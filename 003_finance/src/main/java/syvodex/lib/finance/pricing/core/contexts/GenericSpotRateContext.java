package syvodex.lib.finance.pricing.core.contexts;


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

	public int[] getTypes() {
		return new int[] {VOID, SCALAR, SPOT_RATE};
	}
}
