/*
 * Unchecked exception with just a message; no throws clause is required.
 */
package syvodex.lib.finance.options.jdbc;

public class VolatilityJDBCException extends RuntimeException {

    public VolatilityJDBCException(String msg) {
	super(msg);
    }

}
