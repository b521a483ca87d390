/*
 * Checked exception that FuturesEvaluation raises from payUp after its shared counter of 350 calls
 * reaches zero.
 */
package syvodex.lib.finance.futures;

public class FuturesEvaluationDemoException extends Exception
{
    public FuturesEvaluationDemoException(){}

    public FuturesEvaluationDemoException( String message )
    {
	super( message );
    }

    /**
     * Keeps only cause.toString() as the message, so getCause() returns null.
     */
    public FuturesEvaluationDemoException( Exception cause )
    {
	super( cause.toString() );
    }

}
