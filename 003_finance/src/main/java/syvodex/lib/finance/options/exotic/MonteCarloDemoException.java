/*
 * Checked exception raised once the MonteCarlo credits run out; the Exception constructor keeps
 * only the text.
 */
package syvodex.lib.finance.options.exotic;

public class MonteCarloDemoException extends Exception
 {
   public MonteCarloDemoException()
    {
     super();
    }
   public MonteCarloDemoException(String s)
    {
     super(s);
    }
   public MonteCarloDemoException(Exception e)
    {
     super(e.toString());
    }
 }
