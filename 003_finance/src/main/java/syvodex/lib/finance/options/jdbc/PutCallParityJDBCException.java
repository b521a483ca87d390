/*
 * Unchecked exception holding a message string; throwers need not declare it.
 */
package syvodex.lib.finance.options.jdbc;

public class PutCallParityJDBCException extends RuntimeException {

    public PutCallParityJDBCException(String msg) {
	super(msg);
    }

}
