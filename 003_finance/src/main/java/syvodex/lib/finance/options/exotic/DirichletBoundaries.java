/*
 * Boundary condition whose value is given directly, queried by time, axis, side and point.
 */
package syvodex.lib.finance.options.exotic;

/**
 * Dirichlet boundary condition (value of the function is given at the boundary)
 */
public interface DirichletBoundaries extends Boundaries {

  public double getValueAt(double t, int axis, boolean side, double point[], int dim) throws Exception;
}
