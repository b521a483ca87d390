package syvodex.lib.finance.pricing.core.contexts;

import syvodex.lib.finance.pricing.contexts.SpotRateContext;

/**
 * Joins the read view, its write view and ScalarContextRW, so that one context can be passed to
 * code that needs either side.
 */
public interface SpotRateContextRW extends SpotRateContext, SpotRateContextW, ScalarContextRW {
}
