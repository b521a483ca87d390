package syvodex.lib.finance.futures;

/** <P>This exception is thrown when the demo version
  * of the <CODE>Interest</CODE> class exceeds its limit of
  * method invocations.</P>
*/
public class InterestDemoException extends Exception
{

  /** Create the exception.
    */
  public InterestDemoException()
  {
  }

  /**
  * Create the exception with a message.
  */
  public InterestDemoException( String theMessage )
  {
    // The message is kept as the exception's detail text.
    super( theMessage );
  }

  /**
  * Create the exception with the description of another exception.
  */
  public InterestDemoException( Exception e )
  {
    // Only the other exception's toString text is kept, not its stack trace or cause, and a null
    // argument fails at this call.
    super( e.toString() );
  }

} // InterestDemoException
