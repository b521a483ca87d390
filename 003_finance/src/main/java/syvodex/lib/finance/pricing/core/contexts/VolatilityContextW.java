package syvodex.lib.finance.pricing.core.contexts;

/**
 * Write side of a volatility context; the index getter locates the value within the
 * context's variables.
 */
public interface VolatilityContextW extends ScalarContextW {
	public void setVolatility(double volatility);

	public int getVolatilityIndex();
}
