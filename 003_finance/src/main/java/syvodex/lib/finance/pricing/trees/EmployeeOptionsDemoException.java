/*
 * Checked exception that EmployeeOptions.payUp throws once the shared invocation credits reach
 * zero.
 */
package syvodex.lib.finance.pricing.trees;

public class EmployeeOptionsDemoException extends Exception
{

  public EmployeeOptionsDemoException()
  { super();
  }
  
  public EmployeeOptionsDemoException(String message)
  { super(message); 
  }
  
  /**
   * Keeps only the wrapped exception's toString text as the message, not the exception itself.
   */
  public EmployeeOptionsDemoException(Exception exception)
  { super(exception.toString());
  }

}
