package syvodex.lib.finance.pricing.core.contexts;

import syvodex.lib.finance.pricing.contexts.ScalarContext;

/**
 * A scalar context that can be read and written; the Greeks bump contexts of this type.
 */
public interface ScalarContextRW extends ScalarContext, ScalarContextW {
}
