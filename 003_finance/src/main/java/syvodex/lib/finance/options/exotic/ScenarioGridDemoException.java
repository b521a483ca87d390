/*
 * Checked exception raised once the ScenarioGrid credits run out; the Exception constructor keeps
 * only the text.
 */
package syvodex.lib.finance.options.exotic;

public class ScenarioGridDemoException extends Exception
 {
   public ScenarioGridDemoException()
    {
     super();
    }
   public ScenarioGridDemoException(String s)
    {
     super(s);
    }
   public ScenarioGridDemoException(Exception e)
    {
     super(e.toString());
    }
 }
