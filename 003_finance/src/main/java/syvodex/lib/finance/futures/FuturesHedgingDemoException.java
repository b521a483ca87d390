/*
 * Checked exception that FuturesHedging raises from payUp once its static call credits reach zero.
 */
package syvodex.lib.finance.futures;

public class FuturesHedgingDemoException extends Exception
{
    public FuturesHedgingDemoException(){}

    public FuturesHedgingDemoException( String message )
    {
	super( message );
    }

    /**
     * Keeps only cause.toString() as the message, so getCause() returns null.
     */
    public FuturesHedgingDemoException( Exception cause )
    {
	super( cause.toString() );
    }

}
