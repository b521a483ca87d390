/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package syvodex.lib.finance.options.jdbc;

public class BinaryOptionsJDBCException extends RuntimeException {

    public BinaryOptionsJDBCException(String msg) {
	super(msg);
    }

}
