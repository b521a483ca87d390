package syvodex.lib.finance.pricing.core.contexts;

import syvodex.lib.finance.pricing.core.NotDefinedException;

/**
 * Forward rate volatility looked up per factor and time; valid factor indexes are bounded by
 * getNFactors.
 */
public interface MultifactorForwardRateVolatilityContext {
	public double getVolatility(int factor, double t) throws NotDefinedException;

	public int getNFactors();
}
