/*
 * Unchecked exception with just a message; no throws clause is required.
 */
package syvodex.lib.finance.options.exotic.jdbc;

public class MonteCarloJDBCException extends RuntimeException {

    public MonteCarloJDBCException(String msg) {
	super(msg);
    }

}
