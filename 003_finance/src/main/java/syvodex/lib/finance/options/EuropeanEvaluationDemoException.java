package syvodex.lib.finance.options;

/**
 *This is the "DEMO OBJECT" version.
 *The <code>EuropeanEvaluation</code> class can be used only 500 times (for all the clients) within single basket run.
 *
 *@see EuropeanVegaDemoException
 *@see EuropeanThetaDemoException
 *@see EuropeanRhoDemoException
 *@see EuropeanDeltaDemoException
 *@see EuropeanEvaluationDemoException
 *@see PrivateMethods
 */
public class EuropeanEvaluationDemoException extends java.lang.Exception {

  /**
   * payUp raises this exception with a message saying the 500 credits are exhausted.
   */
  public EuropeanEvaluationDemoException(String message){super(message);}
}
