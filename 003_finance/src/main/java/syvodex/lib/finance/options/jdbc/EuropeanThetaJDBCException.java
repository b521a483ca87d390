/*
 * Unchecked exception holding a message string; throwers need not declare it.
 */
package syvodex.lib.finance.options.jdbc;

public class EuropeanThetaJDBCException extends RuntimeException {

    public EuropeanThetaJDBCException(String msg) {
	super(msg);
    }

}
