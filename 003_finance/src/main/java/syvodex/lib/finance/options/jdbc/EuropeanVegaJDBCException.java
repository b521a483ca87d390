/*
 * Unchecked exception with just a message; no throws clause is required.
 */
package syvodex.lib.finance.options.jdbc;

public class EuropeanVegaJDBCException extends RuntimeException {

    public EuropeanVegaJDBCException(String msg) {
	super(msg);
    }

}
