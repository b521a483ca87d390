/*
 * Checked exception that DailyReporting raises from payUp once its static call credits reach zero.
 */
package syvodex.lib.finance.futures;

public class DailyReportingDemoException extends Exception
{
    public DailyReportingDemoException(){}

    public DailyReportingDemoException( String message )
    {
	super( message );
    }

    /**
     * Keeps only cause.toString() as the message, so getCause() returns null.
     */
    public DailyReportingDemoException( Exception cause )
    {
	super( cause.toString() );
    }

}
