package syvodex.lib.finance.pricing.trees.jdbc;

/**
 * The exception class for all errors happened during JDBC operations within the framework.
 *
 */
public class EmployeeOptionsJDBCException extends RuntimeException
{
    public EmployeeOptionsJDBCException(String s)
    {
	// Unchecked, so callers are not forced to declare it.
	super(s);
    }

}
