/*
 * Unchecked exception that carries only a message, with no cause.
 */
package syvodex.lib.finance.options.pricing.jdbc;

public class EquityDerivativesJDBCException extends RuntimeException {

    public EquityDerivativesJDBCException(String message) {
        super(message);
    }
}
