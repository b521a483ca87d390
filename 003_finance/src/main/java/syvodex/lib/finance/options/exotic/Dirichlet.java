/*
 * Abstract base for Dirichlet conditions: subclasses supply boundary values, while type() is fixed
 * and final.
 */
package syvodex.lib.finance.options.exotic;

/**
 * Dirichlet boundary condition
 */
public abstract class Dirichlet implements DirichletBoundaries{

    public Dirichlet() throws Exception{}
    /**
     * Always returns <code>BT_DIRICHLET</code>
     * @return <code>BT_DIRICHLET</code>
     */
    public final int type() {
      return ExoticOptionsConstants.BT_DIRICHLET;
  }

  /**
   * Redeclared without throws Exception, so subclass implementations cannot throw checked
   * exceptions here.
   */
  public abstract double getValueAt(double t, int axis, boolean side, double point[], int dim);

}
