/*
 * Stateless Boundaries implementation whose type() always reports code 1.
 */
package syvodex.lib.finance.options.exotic;

public class SecondOrderBoundaries implements Boundaries
 {
   public SecondOrderBoundaries() throws Exception
    {
    }
   public int type()
    {
     return ExoticOptionsConstants.BT_SECOND_ORDER;
    }
 }
