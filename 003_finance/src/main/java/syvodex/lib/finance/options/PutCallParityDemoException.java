/*
 * Checked exception that PutCallParity throws once its shared invocation count is used up.
 */
package syvodex.lib.finance.options;

public class PutCallParityDemoException extends Exception {
    
    /**
     * PutCallParityDemoException
     */
    public PutCallParityDemoException() {
        super();
    }
    
    /**
     * PutCallParityDemoException
     * @param s java.lang.String
     */
    public PutCallParityDemoException(String s) {
        super(s);
    }
    
    /**
     * PutCallParityDemoException
     * @param e java.lang.Exception
     */
    public PutCallParityDemoException(Exception e) {
        // Only the wrapped exception's toString text is kept; no cause is set, so its stack trace
        // is not carried.
        super(e.toString());
    }
    
}
