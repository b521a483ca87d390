/*
 * Unchecked exception carrying a message text; callers need not catch it.
 */
package syvodex.lib.finance.options.jdbc;

public class EuropeanGammaJDBCException extends RuntimeException {

    public EuropeanGammaJDBCException(String msg) {
	super(msg);
    }

}
