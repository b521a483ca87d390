/*
 * Checked exception that Volatility throws once its shared invocation count is used up.
 */
package syvodex.lib.finance.options;

public class VolatilityDemoException extends Exception {
    
    /**
     * VolatilityDemoException
     */
    public VolatilityDemoException() {
        super();
    }
    
    /**
     * VolatilityDemoException
     * @param s java.lang.String
     */
    public VolatilityDemoException(String s) {
        super(s);
    }
    
    /**
     * VolatilityDemoException
     * @param e java.lang.Exception
     */
    public VolatilityDemoException(Exception e) {
        // Only the wrapped exception's toString text is kept; no cause is set, so its stack trace
        // is not carried.
        super(e.toString());
    }
    
}
