/*
 * A fixed monomial with coefficient one whose exponent is one at the zero-based projectedVar and
 * zero for every other variable. The exponents and coefficient are built on each call instead of
 * stored, and both setters throw, so the value cannot be changed after construction. RatImpl.comp
 * uses it to fill empty slots, passing Projection(i+1, i) for slot i.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;

/**
 * This class implements a projection function, i.e. the function that projects the <code>projectedVar</code>
 * coordinate of a vector.
 * <code>signature[projectedVar] is always IntegerRingElement(1) and the other signatures are always 0</code>.
 */

class Projection extends MonImpl
{
    /**
     * Zero-based index of the variable whose exponent is one.
     */
    int projectedVar;
    
    /**
     * Constructs the projection <tt>(x<sub>1</sub>,...,x<sub>nVariables<sub>)<tt></tt>&rarr&nbsp</tt
     *  <tt>x<sub>projectedVar<sub></tt>
     */
    
    public Projection(int nVariables, int projectedVar) throws BondsException
    {
        super(nVariables);
        // Index must be below nVariables: with nVariables 3 only 0, 1 and 2 pass.
        if(projectedVar >= nVariables)
            throw new BondsException("Projection.Projection(): projectedVar is greater than " +
                                     "the number of variables " +
                                     "(or equal); projectedVar = " + projectedVar + "; nVars = " + nVariables);
        this.projectedVar = projectedVar;
    }
    
    public Exponent getSignature(int varIndex)
    {
        // A fresh IntegerRingElement on every call, so callers changing it cannot alter this
        // projection.
        if(varIndex == projectedVar)
            return new IntegerRingElement(1);
        else return new IntegerRingElement(0);
        }
    
    public FieldElement getCoef() { return new IntegerRingElement(1); }
    
    public void setSignature(int varIndex, Exponent e) throws BondsException
    {
        // Throws on every call because the signature is derived from projectedVar.
        throw new BondsException("Projection.setSignature(): cannot modify the signature for a projection function");
    }
    
    public void setCoef(FieldElement c) throws BondsException
    {
        throw new BondsException("Projection.setSignature(): cannot modify the coef for a projection function");
    }
    
    /**
     * Compares only m's coefficient with one, the fixed coefficient here.
     */
    public boolean equalCoef(Mon m) { return m.getCoef().equals(new IntegerRingElement(1)); }
    
    public boolean equalSignature(Mon m)
    {
        if(getNVariables() != m.getNVariables()) return false;
        // Matches only when m's exponent is one at projectedVar and zero at each other variable.
        for( int i = 0; i <= getNVariables()-1; i++)
            if(!(m.getSignature(i)).equals(getSignature(i)))
                return false;
        return true;
    }
    
}
