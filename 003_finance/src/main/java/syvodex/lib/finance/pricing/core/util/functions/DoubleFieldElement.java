/*
 * Wraps a double as both a field element and an exponent. Each arithmetic method casts its operand
 * to DoubleFieldElement and returns a new wrapper. The private value has no setter, so an instance
 * never changes after construction.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;

class DoubleFieldElement implements FieldElement, Exponent {

    private double value;

    /**
     * Leaves the value at Java's default of 0.0.
     */
    protected DoubleFieldElement() {}

    public DoubleFieldElement(double value) {
        this.value = value;
    }

    /**
     * Unboxes the argument, so a null Double throws NullPointerException.
     */
    public DoubleFieldElement(Double dbl) {
        this.value = dbl.doubleValue();
    }

    public double getValue() {
        return value;
    }

    public String toString() {
        return new StringBuffer().append("").append(this.getValue()).toString();
    }

    /**
     * Any other type throws ClassCastException instead of returning false, and a null argument
     * fails on obj.toString(). Because the test is ==, NaN never equals itself.
     */
    public boolean equals(Object obj) {
        if (obj instanceof DoubleFieldElement) {
            DoubleFieldElement f = (DoubleFieldElement) obj;
            if (this.getValue() == f.getValue()) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            throw new ClassCastException(
                "DoubleFieldElement.equals(): incompatible types; obj = " +
                obj.toString());
        }
    }

    /**
     * A non-DoubleFieldElement operand throws ClassCastException; sub, mul and div cast in the
     * same way.
     */
    public RingElement add(RingElement muu) throws BondsException {
        return new DoubleFieldElement(this.getValue() + ( (DoubleFieldElement)
            muu).getValue());
    }

    public RingElement add_inv() throws BondsException {
        return new DoubleFieldElement( -this.getValue());
    }

    public RingElement zero() {
        return new DoubleFieldElement(0);
    }

    public RingElement sub(RingElement muu) throws BondsException {
        return new DoubleFieldElement(this.getValue() - ( (DoubleFieldElement)
            muu).getValue());
    }

    public RingElement mul(RingElement muu) throws BondsException {
        return new DoubleFieldElement(this.getValue() * ( (DoubleFieldElement)
            muu).getValue());
    }

    public RingElement one() {
        return new DoubleFieldElement(1d);
    }

    public boolean isSubfield() {
        return true;
    }

    /**
     * The check is exact, so both 0.0 and -0.0 are rejected, but tiny values invert to very large
     * or infinite results.
     */
    public FieldElement mul_inv() throws BondsException {
        if (this.getValue() == 0d) {
            throw new BondsException(
                "DoubleFieldElement.mul_inv(): cannot invert zero");
        }
        return new DoubleFieldElement(1d / this.getValue());
    }

    public FieldElement div(FieldElement muu) throws BondsException {
        if ( ( (DoubleFieldElement) muu).getValue() == 0d) {
            throw new BondsException(
                "DoubleFieldElement.div(): cannot divide by zero");
        }
        return new DoubleFieldElement(value /
                                      ( (DoubleFieldElement) muu).getValue());
    }

    /**
     * This element is the exponent and the argument is the base: with this = 0.5 and base 4.0 the
     * result is Math.pow(4.0, 0.5) = 2.0.
     */
    public RingElement raise(RingElement muu) throws BondsException {
        if (muu instanceof DoubleFieldElement) {
            DoubleFieldElement base = (DoubleFieldElement) muu;
            return new DoubleFieldElement(Math.pow(base.getValue(),
                this.getValue()));
        }
        else {
            throw new BondsException("DoubleRingElement.raise(): " +
                "base is of unknown type and canot be raised to a non-integer power");
        }
    }

    /**
     * If either value is NaN, both comparisons are false and 0 is returned.
     */
    public int compareTo(Object obj) throws ClassCastException{
        if (obj instanceof DoubleFieldElement) {
            DoubleFieldElement f = (DoubleFieldElement) obj;
          if (this.getValue() < f.getValue()) {
                return -1;
            }
            else if (this.getValue() > f.getValue()) {
                return 1;
            }
            else {
                return 0;
            }
        }
        else {
          throw new ClassCastException(
              "DoubleFieldElement.compareTo(): incompatible types; obj = " +
              obj.toString());
        }
    }

}
