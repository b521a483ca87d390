package syvodex.lib.finance.options;

/**
 *This is the "DEMO OBJECT" version.
 *The <code>EuropeanRho</code> class can be used only 400 times (for all the clients) within single basket run.
 *
 *@see EuropeanVegaDemoException
 *@see EuropeanThetaDemoException
 *@see EuropeanRhoDemoException
 *@see EuropeanDeltaDemoException
 *@see EuropeanDeltaDemoException
 *@see PrivateMethods
 */
public class EuropeanRhoDemoException extends java.lang.Exception  {

  public EuropeanRhoDemoException(){}

  /**
   * The message is passed to Exception, and payUp uses it to explain that credits are exhausted.
   */
  public EuropeanRhoDemoException(String message){super(message);}

  /**
   * Only the text of the cause is kept, through toString. The cause itself is not chained, so its
   * stack trace is lost.
   */
  public EuropeanRhoDemoException(java.lang.Exception error){
    super(error.toString());
  }
}
