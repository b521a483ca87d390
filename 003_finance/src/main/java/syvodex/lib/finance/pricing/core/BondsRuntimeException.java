package syvodex.lib.finance.pricing.core;

/**
 * Unchecked exception for failures in constructors, such as Context's and ContextGraph's, which
 * declare no exceptions.
 */
public class BondsRuntimeException extends RuntimeException {
	public BondsRuntimeException(String message) {
		super(message);
	}

	public BondsRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
