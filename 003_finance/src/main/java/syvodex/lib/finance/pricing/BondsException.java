/*
 * Unchecked bond pricing exception whose constructors take a message, a cause, both or neither.
 */
package syvodex.lib.finance.pricing;

/**
 * General exception for bond pricing problems.
 */
public class BondsException extends RuntimeException {
    public BondsException() { }

    public BondsException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString, or null when the cause is null.
     */
    public BondsException(Throwable cause) {
        super(cause);
    }

    public BondsException(String message, Throwable cause) {
        super(message, cause);
    }
}
