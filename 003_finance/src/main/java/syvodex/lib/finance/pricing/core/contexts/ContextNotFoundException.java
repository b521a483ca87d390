package syvodex.lib.finance.pricing.core.contexts;

import syvodex.lib.finance.pricing.BondsException;

/**
 * Raised when a context lookup by index, type or name fails. The models catch it and throw it
 * again with a longer message that keeps the original as its cause.
 */
public class ContextNotFoundException extends BondsException {
	public ContextNotFoundException(String message) {
		super(message);
	}

	public ContextNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
