package syvodex.lib.finance.pricing.core.contexts;

import syvodex.lib.finance.pricing.contexts.VolatilityContext;

/**
 * Joins the read view, its write view and ScalarContextRW, so that one context can be passed to
 * code that needs either side.
 */
public interface VolatilityContextRW extends VolatilityContext, VolatilityContextW, ScalarContextRW {
}
