/*
 * Unchecked exception with just a message; no throws clause is required.
 */
package syvodex.lib.finance.options.jdbc;

public class EuropeanEvaluationJDBCException extends RuntimeException {

    public EuropeanEvaluationJDBCException(String msg) {
	super(msg);
    }

}
