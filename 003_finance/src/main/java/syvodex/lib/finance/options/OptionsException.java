/*
 * A checked exception for strikes that form no valid strategy, or for a volatility root not
 * bracketed by the solver.
 */
package syvodex.lib.finance.options;

public class OptionsException extends Exception {
    public OptionsException() {
    }

    public OptionsException(String message) {
        super(message);
    }

    public OptionsException(Exception cause) {
        super(cause.toString());
    }
}
