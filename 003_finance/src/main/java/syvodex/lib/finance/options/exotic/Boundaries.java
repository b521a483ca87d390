/*
 * Common supertype of boundary conditions; type() returns a kind code such as BT_DIRICHLET.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;

/**
 * Boundary condition; type() identifies its kind
 */
public interface Boundaries extends Serializable {
  public int type() throws Exception;
}
