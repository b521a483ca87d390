package syvodex.lib.finance.options;

/** <P>This exception is thrown when the demo version
  * of the <CODE>EuropeanDelta</CODE> class exceeds its limit of
  * method invocations.</P>
*/
public class EuropeanDeltaDemoException extends Exception
{

  /** Create the exception.
    */
  public EuropeanDeltaDemoException()
  {
  }

  /**
  * Create the exception with a message.
  */
  public EuropeanDeltaDemoException( String theMessage )
  {
    // The message is kept as the exception's detail text.
    super( theMessage );
  }

  /**
  * Create the exception with the description of another exception.
  */
  public EuropeanDeltaDemoException( Exception e )
  {
    // Only the other exception's toString text is kept, not its stack trace or cause, and a null
    // argument fails at this call.
    super( e.toString() );
  }

} // EuropeanDeltaDemoException
