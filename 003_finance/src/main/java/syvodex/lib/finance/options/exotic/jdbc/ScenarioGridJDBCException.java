/*
 * Unchecked exception carrying a message text; callers need not catch it.
 */
package syvodex.lib.finance.options.exotic.jdbc;

public class ScenarioGridJDBCException extends RuntimeException {

    public ScenarioGridJDBCException(String msg) {
	super(msg);
    }

}
