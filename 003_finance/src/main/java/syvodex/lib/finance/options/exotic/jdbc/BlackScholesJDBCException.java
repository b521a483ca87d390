/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package syvodex.lib.finance.options.exotic.jdbc;

public class BlackScholesJDBCException extends RuntimeException {

    public BlackScholesJDBCException(String msg) {
	super(msg);
    }

}
