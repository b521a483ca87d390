/*
 * Checked exception that FuturesOnCommodities raises from payUp after its shared counter of 550
 * calls reaches zero.
 */
package syvodex.lib.finance.futures;

public class FuturesOnCommoditiesDemoException extends Exception
{
    public FuturesOnCommoditiesDemoException(){}

    public FuturesOnCommoditiesDemoException( String message )
    {
	super( message );
    }

    /**
     * Keeps only cause.toString() as the message, so getCause() returns null.
     */
    public FuturesOnCommoditiesDemoException( Exception cause )
    {
	super( cause.toString() );
    }

}
