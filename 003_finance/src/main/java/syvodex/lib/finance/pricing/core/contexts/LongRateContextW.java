package syvodex.lib.finance.pricing.core.contexts;

/**
 * Write side of a long rate context; the index getter locates the value within the
 * context's variables.
 */
public interface LongRateContextW extends ScalarContextW {
	public void setLongRate(double longRate);

	public int getLongRateIndex();
}
