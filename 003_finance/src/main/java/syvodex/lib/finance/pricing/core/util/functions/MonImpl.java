/*
 * Represents a single term: a coefficient times each variable raised to its own exponent, held as
 * one Exponent per variable. Arithmetic with another monomial stays a monomial when the exponent
 * lists match (add, sub) or for any mul, and otherwise falls back to PolImpl, which collects
 * several terms; non-monomial operands go to the superclass. Evaluation, numeric derivatives and
 * the zero test read the coefficient as a DoubleFieldElement, while differentiate builds a new
 * monomial symbolically. comp turns the term into a product of rational functions when every
 * argument is a Rat and every exponent is an integer.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.NotDefinedException;

public class MonImpl extends PolImpl implements Mon {
    
    /**
     * Multiplier of the term; a zero value makes isZero true and makes equals ignore the
     * exponents.
     */
    private FieldElement coef;
    /**
     * Exponent of variable i at index i; its length matches the variable count given to the
     * superclass.
     */
    private Exponent[] sigR;

    /**
     * Leaves the coefficient and every exponent null; callers such as extension must set them all
     * before the monomial is used.
     */
    protected MonImpl(int nVars) {
        super(nVars);
        sigR = new Exponent[nVars];
    }
    
    public MonImpl(double mCoef, int[] mSigI) {
        super(mSigI.length);
        coef = new DoubleFieldElement(mCoef);
        sigR = new Exponent[mSigI.length];
        for(int i = 0; i <= mSigI.length-1; i++)
            sigR[i] = new IntegerRingElement(mSigI[i]);
    }
    
    public MonImpl(double mCoef, Rational[] mSigR) {
        super(mSigR.length);
        coef = new DoubleFieldElement(mCoef);
        sigR = new Exponent[mSigR.length];
        for(int i = 0; i <= mSigR.length-1; i++)
            sigR[i] = new RationalFieldElement(mSigR[i]);
    }

    /**
     * Keeps the given array itself rather than a copy, so later setSignature calls on this
     * monomial also write into the caller's array.
     */
    public MonImpl(FieldElement mc, Exponent[] rm) {
        super(rm.length);
        coef = mc;
        sigR = rm;
    }

    /**
     * Copies the exponent array but shares the coefficient and the Exponent objects with mon.
     */
    public MonImpl(Mon mon) {
        super(mon.getNVariables());
        coef = mon.getCoef();
        sigR = new Exponent[mon.getNVariables()];
        for(int i = 0; i <= mon.getNVariables()-1; i++)
            sigR[i] = mon.getSignature(i);
    }

    public boolean isMon() {
        return true;
    }
    
    public Exponent getSignature(int iVar) {
        return sigR[iVar];
    }
    
    public FieldElement getCoef() {
        return coef;
    }
    
    public void setSignature(int iVar, Exponent sigR) throws BondsException {
        this.sigR[iVar] = sigR;
    }
    
    public void setCoef(FieldElement rFE) throws BondsException {
        this.coef = rFE;
    }

    public boolean equalCoef(Mon mon) {
        return this.getCoef().equals(mon.getCoef());
    }

    /**
     * Exponents are compared position by position with equals, so monomials over different
     * variable counts never match, even when the extra exponents are zero.
     */
    public boolean equalSignature(Mon mon) {
        if(this.getNVariables() != mon.getNVariables()) return false;
        for(int i = 0; i <= this.getNVariables()-1; i++) {
            if(!this.getSignature(i).equals(mon.getSignature(i)))
                return false;
        }
        return true;
    }
    
    /**
     * Zero exponents are left out, so a coefficient c with exponents (1,0,3) prints c followed by
     * x0^(1)x2^(3); an exponent whose zero test throws prints <Exception> in its place.
     */
    public String toString() {
        String res = "" + this.getCoef();
        for(int i = 0; i <= this.getNVariables()-1; i++) {
            try {
                if(!this.getSignature(i).equals(this.getSignature(i).zero()))
                    res += "x" +  i + "^(" + this.getSignature(i) + ")";
            } catch (Exception e) { res += "<Exception>"; }
        }
        return res;
    }

    /**
     * A coefficient mismatch gives false; with equal coefficients, matching exponents or a zero
     * coefficient gives true. A BondsException from zero() is printed and turned into
     * ClassCastException, because equals cannot declare it.
     */
    public boolean equals(Object obj) {
        try {
            if(obj instanceof Mon) {
                Mon mon = (Mon) obj;
                /* Zero monomials are equal whatever their signatures */
                return (    this.equalCoef(mon) && 
                        (this.equalSignature(mon) ||
                        this.getCoef().equals(this.getCoef().zero()))    );
            } else {
                return super.equals(obj);
            }
        } catch (BondsException be) {
            System.out.println("Warning: exception caught:");
            be.printStackTrace();
            throw new ClassCastException();
        }
    }
    
    /**
     * Zero operands return a copy of the other one; like terms such as 2x0^2 and 5x0^2 give 7x0^2;
     * unlike terms become a two-term PolImpl.
     */
    public RingElement add(RingElement re) throws BondsException {

        if(re instanceof Mon) { }
        else { return super.add(re); }
        
        Mon mon = (Mon) re;
        
        if(this.isZero())
            return new MonImpl(mon);
        if(mon.isZero())
            return new MonImpl(this);
        /* Look for "like terms": */
        if(this.equalSignature(mon)) {
            MonImpl res = new MonImpl(this);
            res.setCoef((FieldElement)res.getCoef().add(mon.getCoef()));
            return res;
        }
        PolImpl res = new PolImpl(this);
        res.addMonom(mon);
        return res;
    }

    public RingElement add_inv() throws BondsException {
        Mon res = new MonImpl(this);
        res.setCoef((FieldElement)this.getCoef().add_inv());
        return res;
    }

    /**
     * Mirrors add, but a zero left side yields the negated right side, and like terms that cancel,
     * such as 3x0 minus 3x0, return zero() instead of a monomial with coefficient zero.
     */
    public RingElement sub(RingElement re) throws BondsException {

        if(re instanceof Mon) { }
        else { return super.sub(re); }

        Mon mon = (Mon) re;

        if(this.isZero())
            return mon.add_inv();
        if(mon.isZero())
            return new MonImpl(this);
        /* Look for "like terms": */
        if(this.equalSignature(mon)) {
            MonImpl res = new MonImpl(this);
            res.setCoef((FieldElement)res.getCoef().sub(mon.getCoef()));
            if(res.isZero())
                return this.zero();
            return res;
        }
        PolImpl res = new PolImpl(this);
        res.addMonom((Mon)mon.add_inv());
        return res;
    }

    /**
     * Adds exponents per variable and multiplies coefficients, so 2x0^2 times 3x0^3 gives 6x0^5;
     * the loop runs over this monomial's variable count, so mon needs at least as many exponents.
     */
    public RingElement mul(RingElement re) throws BondsException {

        if(re instanceof Mon) { }
        else { return super.mul(re); }

        Mon mon = (Mon) re;
        MonImpl res = new MonImpl(this);
        for(int i = 0; i <= this.getNVariables()-1; i++) {
            res.setSignature(i, (Exponent)
                    res.getSignature(i).add(mon.getSignature(i)));
        }
        res.setCoef((FieldElement)res.getCoef().mul(mon.getCoef()));
        return res;
    }
    
    public boolean isSubfield() {
        return false;
    }
    
    /**
     * Multiplies the coefficient by what each exponent's raise() returns for x[i], taking those
     * results as DoubleFieldElement; any BondsException becomes NotDefinedException.
     */
    public double getValueAt(double[] x) 
    throws NotDefinedException {
        try {
            FieldElement val = this.getCoef();
            for(int i = 0; i <= this.getNVariables()-1; i++)
                val = (FieldElement)val.mul(((DoubleFieldElement)this.getSignature(i).raise(new DoubleFieldElement(x[i]))));
            return ((DoubleFieldElement)val).getValue();
        } catch (BondsException be) {
            throw new NotDefinedException("MonImpl.getValueAt(): ", be);
        }
    }

    /**
     * Null slots of f are filled in place with Projection objects, so the caller's array is
     * changed.
     */
    public MultidimF comp(MultidimF[] f)
    throws BondsException {
        for(int i = 0; i <= f.length-1; i++)
            if(f[i] == null) f[i] = new Projection(i+1, i);
        boolean isRats = true;
        for(int i = 0; i <= f.length-1; i++)
            if(!(f[i] instanceof Rat))
                { isRats = false; break; }
        // With all-rational arguments and integer exponents, the result is built by repeated
        // multiplication; a negative power divides by the argument instead.
        if(isRats) {
            Rat[] g = new Rat[f.length];
            for(int i = 0; i <= f.length-1; i++)
                g[i] = (Rat) f[i];
            // Starts from the coefficient as a constant function; an exponent of -2 runs the
            // division loop for j = -1 and j = -2, dividing twice. Meeting a non-integer exponent
            // abandons the partial product and returns compMulti(f).
            Rat res = new ConstFImpl(((DoubleFieldElement)getCoef()).getValue(),getNVariables());
            for(int i = 0; i <= this.getNVariables()-1; i++) {
                if(!(this.getSignature(i) instanceof IntegerRingElement)) {
                    return compMulti(f);
                }
                int power = ((IntegerRingElement)(this.getSignature(i))).getIntegerValue();
                for(int j = 1; j <= power; j++) {
                    res = (Rat) res.mul(g[i]);
                }
                for(int j = -1; j >= power; j--) {
                    res = (Rat) res.div(g[i]);
                }
            }
            return res;
        } else {
            return super.comp(f);
        }
    }

    /**
     * Places the exponent of variable i at position v[i] and sets every other position to integer
     * 0, so exponents (2,3) with nVars 4 and v = {3,1} give (0,3,0,2); the coefficient object is
     * shared.
     */
    public MultidimF extension(int nVars, int[] v)
    throws BondsException {
        MonImpl mon = new MonImpl(nVars);
        mon.setCoef(this.getCoef());
        for(int i = 0; i <= this.getNVariables()-1; i++)
            mon.setSignature(v[i], this.getSignature(i));
        for(int i = 0; i <= nVars-1; i++) {
            boolean isIn = false;
            for(int j = 0; j <= this.getNVariables()-1; j++) {
                if(v[j] == i) { isIn = true; break; }
            }
            if(!isIn)
                mon.setSignature(i, new IntegerRingElement(0));
        }
        return mon;
    }

    public void simplify()
    throws BondsException {
    }

    public void canonicalForm()
    throws BondsException {
    }

    /**
     * Counts how many entries of var name each variable, multiplies the coefficient by the falling
     * factorial of that exponent, lowers the exponent by the count, then evaluates the reduced
     * monomial at x. For example, 3x0^4 differentiated twice in x0 gives coefficient 3*4*3 = 36
     * and exponent 2. A var entry at or past the variable count, or an exponent pushed below zero,
     * gives 0.
     */
    public double getKOrderDerivative(int xorder, int[] var, double[] x)
    throws NotDefinedException {
        try {
            int[] derNb = new int[x.length];
            for(int i = 0; i <= x.length-1; i++) 
                derNb[i] = 0;
            for(int i = 0; i <= xorder-1; i++) {
                derNb[var[i]]++;
                if(var[i] >= this.getNVariables())
                    return 0; /* this monomial is constant */
            }
            double coef = ((DoubleFieldElement)getCoef()).getValue();
            double[] realSig = new double[this.getNVariables()];
            for(int i = 0; i <= this.getNVariables()-1; i++) {
                realSig[i] = ((DoubleFieldElement)getSignature(i)).getValue();
                for(int j = 0; j <= derNb[i]-1; j++)
                    coef *= realSig[i] - j;
            }
            Exponent[] sigR = new Exponent[this.getNVariables()];
            for(int i = 0; i <= this.getNVariables()-1; i++) {
                sigR[i] = (Exponent)getSignature(i).sub(new IntegerRingElement(derNb[i]));
                if(sigR[i].compareTo(sigR[i].zero()) == -1) {
                    return 0;
                }
            }
            MonImpl mon = new MonImpl(new DoubleFieldElement(coef),sigR);
            return mon.getValueAt(x);
        } catch (BondsException be) {
            throw new NotDefinedException(be);
        }

    }

    /**
     * Same steps as getKOrderDerivative but kept symbolic: the coefficient is multiplied by
     * exponent minus j as ring elements, and a resulting negative exponent returns zero() instead
     * of a monomial.
     */
    public MultidimF differentiate(int xorder, int[] var) 
    throws BondsException {
        int[] derNb = new int[this.getNVariables()];
        for(int i = 0; i <= this.getNVariables()-1; i++)
            derNb[i] = 0;
        for(int i = 0; i <= xorder-1; i++)
            derNb[var[i]]++;
        RingElement coef = this.getCoef();
        for(int i = 0; i <= this.getNVariables()-1; i++)
            for(int j = 0; j <= derNb[i]-1; j++)
                coef = coef.mul(this.getSignature(i).
                        sub(new IntegerRingElement(j)));
        Exponent[] sigR = new Exponent[this.getNVariables()];
        for(int i = 0; i <= this.getNVariables()-1; i++) {
            sigR[i] = (Exponent)getSignature(i).sub(new IntegerRingElement(derNb[i]));
            if(sigR[i].compareTo(sigR[i].zero()) == -1) {
                return (MultidimF) this.zero();
            }
        }
        return new MonImpl((FieldElement)coef, sigR);
    }

    /**
     * Only the numeric coefficient is checked, read as a DoubleFieldElement; the exponents play no
     * part.
     */
    public boolean isZero() {
        return ((DoubleFieldElement)getCoef()).getValue() == 0;
    }

	public int getNMonoms() {
		return 1;
	}

	/**
	 * The index is not checked; every call returns a new copy of this monomial.
	 */
	public Mon getMonom(int iMon) {
		return new MonImpl(this);
	}

}
