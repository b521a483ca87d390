/*
 * A checked exception that OptionStrategies throws when its static call counter, which all
 * instances share, has reached zero.
 */
package syvodex.lib.finance.options;

public class OptionStrategiesDemoException extends Exception {
    public OptionStrategiesDemoException() {
    }

    public OptionStrategiesDemoException(String message) {
        super(message);
    }

    /**
     * The message is the cause's toString text, and the cause itself is not chained.
     */
    public OptionStrategiesDemoException(Exception cause) {
        super(cause.toString());
    }
}
