package syvodex.lib.finance.options;

/**
 *This is the "DEMO OBJECT" version.
 *The <code>EuropeanVega</code> class can be used only 250 times (for all the clients) within single basket run.
 *
 *@see EuropeanVegaDemoException
 *@see EuropeanThetaDemoException
 *@see EuropeanRhoDemoException
 *@see EuropeanDeltaDemoException
 *@see EuropeanDeltaDemoException
 *@see PrivateMethods
 */
public class EuropeanVegaDemoException extends java.lang.Exception {

  public EuropeanVegaDemoException(){}

  /**
   * payUp raises this exception with a message saying the 250 credits are exhausted.
   */
  public EuropeanVegaDemoException(String message){super(message);}

  /**
   * Only the text of the cause is kept. The cause is not chained.
   */
  public EuropeanVegaDemoException(java.lang.Exception error){
    super(error.toString());
  }
}
