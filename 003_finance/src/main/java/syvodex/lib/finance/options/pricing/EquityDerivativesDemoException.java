/*
 * Checked exception built empty, from a message, or from another exception.
 */
package syvodex.lib.finance.options.pricing;

public class EquityDerivativesDemoException extends Exception {

    public EquityDerivativesDemoException() {
	super();
    }


    public EquityDerivativesDemoException( String msg ) {

	super(msg);
    }

    public EquityDerivativesDemoException( Exception e) {

	// Keeps only the wrapped exception's toString text, not the exception itself as a cause.
	super(e.toString());
    }


}
