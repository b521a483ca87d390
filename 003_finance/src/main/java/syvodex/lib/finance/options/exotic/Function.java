/*
 * Serializable real-valued function of a point array; getNVariables reports how many variables it
 * takes.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;

/**
 * General function interface
 */
public interface Function extends Serializable {
  public double getValueAt(double point[]);
  public int getNVariables();
}
