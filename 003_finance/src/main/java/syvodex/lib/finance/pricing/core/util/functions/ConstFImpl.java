/*
 * Represents a function of a given number of variables whose value is a fixed double, and gives it
 * closed-form algebra. When both operands are constant functions, add, sub, mul and div build a
 * new ConstFImpl from the two values and the larger of the two variable counts; otherwise they
 * defer to MonImpl. Evaluation returns the stored value. Derivatives of order 0 give the value and
 * other orders give 0, while composition and extension produce another constant. As a monomial it
 * reports exponent 0 for every variable and its value as the coefficient, and its signature cannot
 * be changed.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.NotDefinedException;

/**
 * This is the implementation of the ConstF interface.
 */
public class ConstFImpl extends MonImpl implements ConstF {

    /**
     * The only state of its own; setConstantValue changes it in place, so every holder of the same
     * instance sees the new value.
     */
    private double value;

/**
 * Create a new function of n variables, taking always a constant value.
 * @param value the constant value
 * @param nVariables the number of variables of the function
 */
  public ConstFImpl(double value, int nVariables) {
    super(nVariables);
    this.value = value;
  }

/**
 * Returns the constant value.
 */
  public double getConstantValue() {
    return value;
  }

/**
 * Sets the constant value.
 */
  public void setConstantValue(double value) {
    this.value = value;
  }

  public String toString() {
    return new StringBuffer().append("").append(this.getConstantValue()).toString();
  }

  /**
   * Two constants are equal only if both the variable count and the value match; any other object
   * is compared by MonImpl's rule.
   */
  public boolean equals(Object obj) {
    if (obj instanceof ConstF) {
      ConstF f = (ConstF) obj;
      return (this.getNVariables() == f.getNVariables()) && (this.getConstantValue() == f.getConstantValue());
    }
    else {
      return super.equals(obj);
    }
  }

  /**
   * The result takes the larger variable count, so for example a 1-variable 2.0 plus a 3-variable
   * 5.0 gives a 3-variable 7.0.
   */
  public RingElement add(RingElement muu) throws BondsException {
    if (muu instanceof ConstF) {
      ConstF f = (ConstF) muu;
      return new ConstFImpl(this.getConstantValue() + f.getConstantValue(),
                            Math.max(this.getNVariables(), f.getNVariables()));
    }
    else {
      return super.add(muu);
    }
  }

  public RingElement add_inv() throws BondsException {
    return new ConstFImpl(-this.getConstantValue(), this.getNVariables());
  }

  public RingElement sub(RingElement muu) throws BondsException {
    if (muu instanceof ConstF) {
      ConstF f = (ConstF) muu;
      return new ConstFImpl(this.getConstantValue() - f.getConstantValue(),
                            Math.max(this.getNVariables(), f.getNVariables()));
    }
    else {
      return super.sub(muu);
    }
  }

  public RingElement mul(RingElement muu) throws BondsException {
    if (muu instanceof ConstF) {
      ConstF f = (ConstF) muu;
      return new ConstFImpl(this.getConstantValue() * f.getConstantValue(),
                            Math.max(this.getNVariables(), f.getNVariables()));
    }
    else {
      return super.mul(muu);
    }
  }

  public boolean isSubfield() {
    return true;
  }

  /**
   * Only an exact 0 divisor is rejected; a very small nonzero divisor still divides and may give
   * an infinite value.
   */
  public FieldElement div(FieldElement muu) throws BondsException {
    if (muu instanceof ConstF) {
      ConstF f = (ConstF) muu;
      if (f.getConstantValue() == 0) {
        throw new BondsException("ConstFImpl.div(): Cannot divide" +
                                        " by zero");
      }
      return new ConstFImpl(this.getConstantValue() / f.getConstantValue(),
                            Math.max(this.getNVariables(), f.getNVariables()));
    }
    else {
      return super.div(muu);
    }
  }

  /**
   * Returns the reciprocal with the same variable count, for example 4.0 becomes 0.25.
   */
  public FieldElement div_inv() throws BondsException {
    if (this.getConstantValue() == 0.0d) {
      throw new BondsException("ConstFImpl.div_inv(): The constant value is zero so the function can't be inverted");
    }
    return new ConstFImpl(1d/this.getConstantValue() , this.getNVariables());
  }

  public double getValueAt(double[] x) throws NotDefinedException {
    return this.getConstantValue();
  }

  /**
   * The composed functions are ignored, because a constant stays constant whatever is substituted
   * into it.
   */
  public MultidimF comp(boolean[] x, MultidimF f) throws BondsException {
    return new ConstFImpl(this.getConstantValue(), this.getNVariables());
  }

  /**
   * Only nArgs is used, as the new variable count; nVar is not read.
   */
  public MultidimF extension(int nArgs, int[] nVar) throws BondsException {
    return new ConstFImpl(this.getConstantValue(), nArgs);
  }

  public double getKOrderDerivative(int order, int[] index, double[] x) throws NotDefinedException {
    if (order == 0) {
      return this.getConstantValue();
    }
    return 0.0d;
  }

  /**
   * Any order and set of indices yield the zero element of the superclass, cast to MultidimF.
   */
  public MultidimF differentiate(int order, int[] indices) throws BondsException {
    return (MultidimF) this.zero();
  }

  /**
   * Every variable index, including one out of range, reports exponent 0.
   */
  public Exponent getSignature(int index) {
    return new IntegerRingElement(0);
  }

  public FieldElement getCoef() {
    return new DoubleFieldElement(this.getConstantValue());
  }

  public void setSignature(int i, Exponent f) throws BondsException {
    throw new BondsException("ConstFImpl.setSignature(): cannot modify the signature for a constant function");
  }

  /**
   * The argument is cast to DoubleFieldElement, so any other FieldElement type throws
   * ClassCastException.
   */
  public void setCoef(FieldElement x) {
    this.setConstantValue( ((DoubleFieldElement) x).getValue());
  }

  public boolean equalCoef(Mon x) {
    return this.getConstantValue() == ((DoubleFieldElement) x.getCoef()).getValue();
  }

  /**
   * Requires the same variable count and every signature of x, cast to DoubleFieldElement, to have
   * value 0.0.
   */
  public boolean equalSignature(Mon x) {
    if (this.getNVariables() != x.getNVariables()) {
      return false;
    }
    for (int i = 0; i <= this.getNVariables() - 1; i++) {
      if (((DoubleFieldElement) x.getSignature(i)).getValue() != 0.0) {
        return false;
      }
    }
    return true;
  }
}
