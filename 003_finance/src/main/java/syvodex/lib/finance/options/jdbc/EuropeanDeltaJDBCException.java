/*
 * Unchecked exception holding a message string; throwers need not declare it.
 */
package syvodex.lib.finance.options.jdbc;

public class EuropeanDeltaJDBCException extends RuntimeException {

    public EuropeanDeltaJDBCException(String msg) {
	super(msg);
    }

}
