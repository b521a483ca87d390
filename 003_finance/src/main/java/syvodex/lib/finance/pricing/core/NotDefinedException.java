package syvodex.lib.finance.pricing.core;

import syvodex.lib.finance.pricing.BondsException;

/**
 * Thrown by Function.getValueAt and KOrderDiff.getKOrderDerivative when no value can be
 * produced at the requested point; being a BondsException, it travels through every method
 * declared to throw that type.
 */
public class NotDefinedException extends BondsException {
	public NotDefinedException(String message) {
		super(message);
	}

	public NotDefinedException(Throwable cause) {
		super(cause);
	}

	public NotDefinedException(String message, Throwable cause) {
		super(message, cause);
	}
}
