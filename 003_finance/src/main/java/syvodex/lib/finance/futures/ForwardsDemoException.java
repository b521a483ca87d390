/*
 * Checked exception that Forwards raises from payUp once its static call credits reach zero.
 */
package syvodex.lib.finance.futures;

public class ForwardsDemoException extends Exception
{
    public ForwardsDemoException(){}

    public ForwardsDemoException( String message )
    {
	super( message );
    }

    /**
     * Keeps only the cause's text as the message; the cause is not chained.
     */
    public ForwardsDemoException( Exception cause )
    {
	super( cause.toString() );
    }

}
