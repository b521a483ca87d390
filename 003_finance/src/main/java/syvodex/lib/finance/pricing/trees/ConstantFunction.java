/*
 * Supplies a Function that returns one stored number whatever argument it gets; setValue may
 * replace that number later.
 */
package syvodex.lib.finance.pricing.trees;

class ConstantFunction implements Function {
  private double value;

  /**
   * Leaves value at 0.0 until setValue is called.
   */
  public ConstantFunction() {

  }
  public ConstantFunction(double Value) {
    value = Value;
  }

  public void setValue(double Value) {
    value = Value;
  }

  public double getValueAt(double dt) {
    return value;
  }

  public boolean isConstant() {
    return true;
  }
}
