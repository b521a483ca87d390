package syvodex.lib.finance.pricing.core.contexts;

/**
 * Base write view of a scalar context. getValueIndex reports where the value sits, and each
 * specialized W interface adds its own named setter and index.
 */
public interface ScalarContextW {
	public void setValue(double value);

	public int getValueIndex();
}
