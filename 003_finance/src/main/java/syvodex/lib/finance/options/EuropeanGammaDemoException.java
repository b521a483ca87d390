package syvodex.lib.finance.options;

/**
 *This is the "DEMO OBJECT" version.
 *The <code>EuropeanGamma</code> class can be used only 250 times (for all the clients) within single basket run.
 *
 *@see EuropeanVegaDemoException
 *@see EuropeanThetaDemoException
 *@see EuropeanRhoDemoException
 *@see EuropeanDeltaDemoException
 *@see EuropeanGammaDemoException
 *@see PrivateMethods
 */
public class EuropeanGammaDemoException extends java.lang.Exception {

  /**
   * payUp raises this exception with a message saying the 250 credits are exhausted.
   */
  public EuropeanGammaDemoException(String message){super(message);}
}
