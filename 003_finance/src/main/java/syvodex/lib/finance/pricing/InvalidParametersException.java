package syvodex.lib.finance.pricing;

/**
 * This exception is thrown when supplied parameters have invalid values.
 */
public class InvalidParametersException extends BondsException {
    public InvalidParametersException(String message) {
        super(message);
    }

    /**
     * Only the message constructor is public; constructors taking a cause are limited to this
     * package.
     */
    InvalidParametersException(Throwable cause) {
        super(cause);
    }

    InvalidParametersException(String message, Throwable cause) {
        super(message, cause);
    }
}
