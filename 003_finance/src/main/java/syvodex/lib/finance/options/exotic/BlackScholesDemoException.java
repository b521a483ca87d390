/*
 * Checked exception for Black-Scholes routines, built empty, from a message, or from another
 * exception.
 */
package syvodex.lib.finance.options.exotic;

/**
 * Exception class for Black-Scholes
 */
public class BlackScholesDemoException extends Exception{
    public BlackScholesDemoException() {}

    public BlackScholesDemoException(String message) {
        super(message);
    }
    /**
     * Only e.toString() is kept as the message, and the cause is not set.
     */
    public BlackScholesDemoException(Exception e){
        super(e.toString());
    }
}
