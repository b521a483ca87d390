/*
 * Integer exponent and ring element. Arithmetic with another IntegerRingElement stays in int,
 * while mixed operands are handed to RationalFieldElement. raise multiplies the base repeatedly,
 * and getRationalValue converts to value/1.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;

class IntegerRingElement extends RationalFieldElement implements Exponent {

    private int value;

    public IntegerRingElement(int value) {
        this.value = value;
    }

    /**
     * Unboxes the argument, so a null Integer throws NullPointerException.
     */
    public IntegerRingElement(Integer integer) {
        this.value = integer.intValue();
    }

    public int getIntegerValue() {
        return this.value;
    }

    public String toString() {
        return new StringBuffer().append("").append(this.getIntegerValue()).toString();
    }

    public boolean equals(Object obj) {
        if (obj instanceof IntegerRingElement) {
            IntegerRingElement f = (IntegerRingElement) obj;
            if (this.getIntegerValue() == f.getIntegerValue()) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return super.equals(obj);
        }
    }

    /**
     * int addition wraps on overflow, for example Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE;
     * sub and mul wrap the same way.
     */
    public RingElement add(RingElement muu) throws BondsException {
        if (muu instanceof IntegerRingElement) {
            return new IntegerRingElement(this.value +
                                 ( (IntegerRingElement) muu).getIntegerValue());
        }
        else {
            return super.add(muu);
        }
    }

    public RingElement add_inv() throws BondsException {
        return new IntegerRingElement(-this.getIntegerValue());
    }

    public RingElement sub(RingElement muu) throws BondsException {
        if (muu instanceof IntegerRingElement) {
            return new IntegerRingElement(this.value -
                                 ( (IntegerRingElement) muu).getIntegerValue());
        }
        else {
            return super.sub(muu);
        }
    }

    public RingElement zero() {
        return new IntegerRingElement(0);
    }

    public RingElement mul(RingElement muu) throws BondsException {
        if (muu instanceof IntegerRingElement) {
            return new IntegerRingElement(this.value *
                                 ( (IntegerRingElement) muu).getIntegerValue());
        }
        else {
            return super.mul(muu);
        }
    }

    public RingElement one() {
        return new IntegerRingElement(1);
    }

    /**
     * Reports false because integers have no general multiplicative inverse.
     */
    public boolean isSubfield() {
        return false;
    }

    /**
     * Starts from one() and multiplies by the base value times: for 3 and base b it computes
     * ((1·b)·b)·b. For 0 or a negative value the loop never runs and IntegerRingElement(1) is
     * returned whatever the base type.
     */
    public RingElement raise(RingElement muu) throws BondsException {
        RingElement ringProds = this.one();
        for (int i = 1; i <= this.getIntegerValue(); i += 1) {
            ringProds = ringProds.mul(muu);
        }
        return ringProds;
    }

    public double getValue() {
        return (double) this.value;
    }

    /**
     * If the Rational constructor throws, a warning and stack trace are printed and null is
     * returned, so callers must handle null.
     */
    public Rational getRationalValue() {
        Rational rat = null;
        try {
            rat = new Rational(this.value, 1);
        }
        catch (BondsException e) {
            System.out.println(
                "Warning: error creating a Rational object in " +
                "IntegerRingElement.one(); exception stack is:");
           e.printStackTrace();
        }
        return rat;
    }
}
