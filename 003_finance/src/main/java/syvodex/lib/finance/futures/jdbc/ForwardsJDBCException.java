package syvodex.lib.finance.futures.jdbc;

/** This exception is thrown when a problem with the JDBC connection occurs.
  * This exception is used as a *RUNTIME EXCEPTION*.
  * Anything related to it should be supplied in the String.
  * 
  */
public class ForwardsJDBCException extends RuntimeException
{

  /**
   * This is unchecked, so callers need not declare it; the string is the only detail it carries.
   */
  public ForwardsJDBCException( String theString )
  {
    super( theString );
  } // The constructor
  
} // ForwardsJDBCException
