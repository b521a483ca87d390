package syvodex.lib.finance.pricing.core.contexts;

/**
 * Write side of a spot rate context; the index getter locates the value within the
 * context's variables.
 */
public interface SpotRateContextW extends ScalarContextW {
	public void setSpotRate(double spotRate);

	public int getSpotRateIndex();
}
