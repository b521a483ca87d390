/*
 * Unchecked exception carrying a message text; callers need not catch it.
 */
package syvodex.lib.finance.options.jdbc;

public class ImpliedVolatilityJDBCException extends RuntimeException {

    public ImpliedVolatilityJDBCException(String msg) {
	super(msg);
    }

}
