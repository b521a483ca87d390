package syvodex.lib.finance.options;

/**
 *This is the "DEMO OBJECT" version.
 *The <code>EuropeanTheta</code> class can be used only 500 times (for all the clients) within single basket run.
 *
 *@see EuropeanVegaDemoException
 *@see EuropeanThetaDemoException
 *@see EuropeanRhoDemoException
 *@see EuropeanDeltaDemoException
 *@see EuropeanDeltaDemoException
 *@see PrivateMethods
 */
public class EuropeanThetaDemoException extends java.lang.Exception{
  public EuropeanThetaDemoException(){}

  /**
   * payUp raises this exception with a message saying the 500 credits are exhausted.
   */
  public EuropeanThetaDemoException(String message){super(message);}

  /**
   * Only the text of the cause is kept. The cause is not chained.
   */
  public EuropeanThetaDemoException(java.lang.Exception error){
    super(error.toString());
  }
}
