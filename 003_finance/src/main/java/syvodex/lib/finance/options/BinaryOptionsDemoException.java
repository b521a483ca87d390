package syvodex.lib.finance.options;

/**
 * This is a checked exception, so every public BinaryOptions method declares it.
 */
public class BinaryOptionsDemoException extends Exception
{

  /** Create the exception.
    */
  public BinaryOptionsDemoException()
  {
  }

  /**
  * Create the exception with a message.
  */
  public BinaryOptionsDemoException( String theMessage )
  {
    // The message is kept as the exception's detail text.
    super( theMessage );
  }

  /**
  * Create the exception with the description of another exception.
  */
  public BinaryOptionsDemoException( Exception e )
  {
    // Only the other exception's toString text is kept, and a null argument fails at this call.
    super( e.toString() );
  }
}
