/*
 * A checked exception that ImpliedVolatility throws when its static call counter, which all
 * instances share, has reached zero.
 */
package syvodex.lib.finance.options;

public class ImpliedVolatilityDemoException extends Exception {
    public ImpliedVolatilityDemoException() {
    }

    public ImpliedVolatilityDemoException(String message) {
        super(message);
    }

    /**
     * The message is the cause's toString text, and the cause itself is not chained.
     */
    public ImpliedVolatilityDemoException(Exception cause) {
        super(cause.toString());
    }
}
