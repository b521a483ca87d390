/*
 * Holds a rational function as numerator P over denominator Q and builds each sum, difference,
 * product and quotient as a new RatImpl by cross-multiplying the operands' polynomials, with no
 * cancellation of common factors. Evaluation divides P's value by Q's, and differentiation applies
 * the quotient rule symbolically, one variable at a time. The interval methods treat the function
 * as a single piece on one interval with no limit points.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.NotDefinedException;

/**
 * This class implements the Rat interface, it's used to represent a general rational 
 * function P/Q.
 */

public
class RatImpl extends IntervalRatImpl implements Rat
{
    
    /**
     * Denominator; null after the protected constructor until setQ1 fills it.
     */
    private Pol Q;
    
    /**
     * Numerator; null after the protected constructor until setP1 fills it.
     */
    private Pol P;
    
    /**
     * getQuotient and getRemainder throw while their field is null.
     */
    private Pol quotient = null; /* P/Q quotient */
    private Pol remainder = null; /* P/Q remainder */
    
    /**
     * Leaves P and Q null; add, sub, mul and div fill them through the static helpers before
     * returning.
     */
    protected RatImpl(int nVariables) { super(nVariables); Q = null; P = null;}
    
    /**
     * The denominator is the unit element, so isPol holds for the result.
     */
    public RatImpl(Pol p) { super(p.getNVariables()); P = p; Q = (Pol)this.one(); }
        
    public RatImpl(Pol p, Pol q) { super(p.getNVariables()); P = p; Q = q; }
    
    public RatImpl(Rat rat) { super(rat.getNVariables()); P = rat.getP(); Q = rat.getQ(); }
    
    /**
     * Computes (ad + bc)/(bd) for a/b and c/d with no cancellation: 1/x + 1/x gives 2x/(x·x), not
     * 2/x.
     */
    private static void addRat(RatImpl result, Rat r1, Rat r2) throws BondsException
    {
        result.setP1((Pol) ((r1.getP().mul((r2.getQ())).add(r1.getQ().mul(r2.getP())))));
        result.setQ1((Pol) (r1.getQ().mul(r2.getQ())));
    }
    
    /**
     * Computes (ad - bc)/(bd), with the same growth of the denominator as addRat.
     */
    private static void subRat(RatImpl result, Rat r1, Rat r2) throws BondsException
    {
        result.setP1((Pol) ((r1.getP().mul((r2.getQ())).sub(r1.getQ().mul(r2.getP())))));
        result.setQ1((Pol) (r1.getQ().mul(r2.getQ())));
    }
    
    /**
     * Computes (ac)/(bd).
     */
    public static void mulRat(RatImpl result, Rat r1, Rat r2) throws BondsException
    {
        result.setP1((Pol) (r1.getP().mul(r2.getP())));
        result.setQ1((Pol) (r1.getQ().mul(r2.getQ())));
    }
    
    /**
     * Computes (a/b)/(c/d) as (ad)/(bc).
     */
    public static void divRat(RatImpl result, Rat r1, Rat r2) throws BondsException 
    {
        result.setP1((Pol) (r1.getP().mul(r2.getQ())));
        result.setQ1((Pol) (r1.getQ().mul(r2.getP())));
    }
    
    
    
    protected void setP1(Pol P1) { this.P = P1; }
    
    protected void setQ1(Pol Q1) { this.Q = Q1; }
    
    public Pol getP() { return P; }
        
    public Pol getQ() { return Q; }
    
    public boolean isPol() 
    
    {
        // Compares Q with one() through Pol equality, so an unreduced form such as x/x does not
        // count as a polynomial.
        return this.getQ().equals(this.one());
    }
    
    /**
     * Depends only on P; Q is not examined.
     */
    public boolean isZero() { return this.getP().isZero(); }
    
    /**
     * Leaves P and Q unchanged.
     */
    public void divide()
    {
    }
        
    public Pol getQuotient() throws BondsException
    {
        if(quotient == null) throw new BondsException("Error: Rat.getQuotient() was called before simplify()");
        else return quotient;
    }
    
    public Pol getRemainder() throws BondsException
    {
        if(remainder == null) throw new BondsException("Error: Rat.getRemainder() was called before simplify()");
        else return remainder;
    }

    public boolean equals(Object o)
    {
        if(o instanceof Rat)
        {
            Rat d = (Rat) o;
            // Compares numerators and denominators separately, so 2x/2 and x/1 are not equal here.
            if( (this.getP().equals(d.getP()) ) && (this.getQ().equals(d.getQ())) ) return true;
            else return false;
        }
        else return super.equals(o);
    }
    
    public String toString()
    {
        String z = "(" + P.toString();
        z = z + ")/(";
        z = z + Q.toString();
        z = z + ")";
        return z;
    }
   
    /**
     * Returns the sum <this> + <r>    
     */
    public RingElement add(RingElement r) throws BondsException
    {
        if(r instanceof Rat)
        {
            Rat f = (Rat) r;
            // The empty RatImpl gets its P and Q from addRat before it is returned.
            RatImpl a = new RatImpl(this.getNVariables());
            addRat(a, this, f);
            return a;
        }
        else return super.add(r);
    }

    public RingElement add_inv() throws BondsException
    {
        // Negates only the numerator and keeps the same denominator.
        return new RatImpl((Pol)this.getP().add_inv(), this.getQ());
    }

    /**
     * Returns the difference <this> - <r>    
     */
    public RingElement sub(RingElement r) throws BondsException 
    {
        if(r instanceof Rat)
        {
            Rat f = (Rat)r;
            RatImpl a = new RatImpl(this.getNVariables());
            subRat(a, this, f);
            return a;
        }
        else return super.sub(r); 
            
   }

    public RingElement mul(RingElement r) throws BondsException 
    { 
        if(r instanceof Rat)
        {
            Rat f = (Rat) r;
            RatImpl a = new RatImpl(this.getNVariables());
            mulRat(a, this, f);
            return a;
        }
        else return super.mul(r);
    }

    /**
     * Returns always <code>true</code> as a <code>Rat</code> can be expected to be a field.
     */
    public boolean isSubfield() { return true; }
    
    public FieldElement div(FieldElement f) throws BondsException 
    {
        if(f instanceof Rat)
        {
            Rat r = (Rat) f;
            RatImpl a = new RatImpl(this.getNVariables());
            divRat(a, this, r);
            return a;
        }
        else return super.div(f);
    }
    
    public FieldElement mul_inv() throws BondsException
    {
        // Throws when P equals zero(); otherwise swaps numerator and denominator.
        if(this.getP().equals(zero()))
           throw new BondsException("Rat.div_inv(): P is zero so the fraction can't be inverted");
        else return new RatImpl(this.getQ(), this.getP());
    }
    
    public double getValueAt(double[] x)throws NotDefinedException
    {
        double p = this.getP().getValueAt(x);
        double q = this.getQ().getValueAt(x);
        
        // An exactly zero denominator value throws, so 1/x at x = 0 is undefined.
        if(q == 0) throw new NotDefinedException("Rational function not defined in this point");
        
        return p/q;
    }
    
    public MultidimF comp(MultidimF g[]) throws BondsException
    {
        
        // Writes Projection objects into the caller's array, replacing each null slot i with the
        // identity on variable i.
        for(int i = 0; i <= g.length-1; i++) if(g[i] == null) g[i] = new Projection(i+1, i);
        
        /*
         * If there is a rat[] g then return new g => p(rat[] g)
         */
        
        boolean ratsOnly = true;
        
        for(int i = 0; i <= g.length-1; i++) 
            if(!( g[i] instanceof Rat)) 
            {
                ratsOnly = false;
                break;
            }
                                   
        // With all inner functions rational, composes P and Q separately and divides: P = x, Q = 1
        // with g = {y+1} gives (y+1)/1.
        if(ratsOnly)   /* if ratsOnly */
        {
            Rat rg[] = new Rat[g.length];
            
            for(int i = 0; i <= g.length-1; i++)
                rg[i] = (Rat) g[i];
            
            return (Rat) (((Rat) this.getP().comp(rg)).div((Rat) this.getQ().comp(rg)));
        }
        else return super.comp(g);
    }
        
    public MultidimF extension(int nVariables, int mappingVariableIndex[]) throws BondsException
    {
        // Extends numerator and denominator with the same mapping so they keep a common variable
        // count.
        return new RatImpl( ((Pol)this.getP().extension(nVariables, mappingVariableIndex)), 
                                  ((Pol)this.getQ().extension(nVariables, mappingVariableIndex)));
    }
    
    /**
     * The default simplify() procedure for a rational fraction is empty, i.e. simplify()
     * doesn't do anything.
     */
    public void simplify() throws BondsException {}
    
    public void canonicalForm() throws BondsException
    {
        // Sorts the monoms of both polynomials; the fraction keeps its value.
        P.canonicalForm();
        Q.canonicalForm();
    }
    
    public
    double getKOrderDerivative(int k, int variableIndexVector[], double x[]) throws NotDefinedException
    {
        try
        {
        // Order zero returns the plain value, and order one applies the quotient rule numerically
        // on variableIndexVector[0]: P = x, Q = x+1 at x = 1 gives a = 1, b = 1, c = 1, d = 2, so
        // (2 - 1)/4 = 0.25.
        if(k == 0) return getValueAt(x);
        else if(k == 1)     
        {
            double a = this.getP().getKOrderDerivative(1, new int[] {variableIndexVector[0]},x);
            double b = this.getQ().getKOrderDerivative(1, new int[] {variableIndexVector[0]},x);
            double c = this.getP().getValueAt(x);
            double d = this.getQ().getValueAt(x);
            
            return (a * d - c * b)/(d*d);
        }
        else
        {
           // Higher orders first differentiate symbolically over indices 0 to k-2, then apply the
           // numeric quotient rule on index k-1.
           Rat D = (Rat) this.differentiate(k-1, variableIndexVector);
           double a = D.getP().getKOrderDerivative(1, new int[] {variableIndexVector[k-1]},x);
           double b = D.getQ().getKOrderDerivative(1, new int[] {variableIndexVector[k-1]},x);
           double c = D.getP().getValueAt(x);
           double d = D.getQ().getValueAt(x);

           return (a * d - c * b)/(d*d);
        }
        }catch(BondsException e) { throw new NotDefinedException(e); }
    }
    
    public MultidimF differentiate(int order, int differentiatingVariablesIndexVector[]) throws BondsException
    {
        // Order zero ends the recursion with a new RatImpl over the same P and Q.
        if(order == 0) return new RatImpl(this);
        
        // Drops the first index, since this step differentiates in that variable.
        int recursiveDiffVarIndexVector[] = new int[order-1];
        for(int i = 0; i <= order-2; i++) recursiveDiffVarIndexVector[i] = differentiatingVariablesIndexVector[i+1];
        
        Pol Pdiff = (Pol) this.getP().differentiate(1, new int[] {differentiatingVariablesIndexVector[0]});
        Pol Qdiff = (Pol) this.getQ().differentiate(1, new int[] {differentiatingVariablesIndexVector[0]});
        PolImpl P = new PolImpl(this.getP());
        PolImpl Q = new PolImpl(this.getQ());
        
        // Quotient rule: P = 1, Q = x gives (0·x - 1·1)/(x·x), which is -1/x².
        Pol newP = (Pol) ((Pol)Pdiff.mul(Q)).sub( (Pol)P.mul(Qdiff) );
        Pol newQ = (Pol)this.getQ().mul(this.getQ());
        
        // Each step lowers the order by one until it reaches zero.
        return ((Rat) new RatImpl(newP, newQ).differentiate(order-1, recursiveDiffVarIndexVector));
    }
        
    public double getLimitPoint(int dimension, int index) throws BondsException
    {
        // A single piece has no interval boundaries, so every index throws.
        throw new BondsException("RatImpl.getLimitPoint(): this function is defined on one interval therefore " +
                                 "it has no limit points; dimension = " + dimension + "; index = " + index);
    }
    
    public Rat[] getFunctions() { return new Rat[] {this}; }
            
    public Rat getFunction(int globalPositionIndex) { return this; }
    
    public int getNLimitPoints(int variableIndex) { return 0; }
    
    public int getNIntervals(int variableIndex) { return 1; }

    public int getTotalIntervals() { return 1; }
    
    /**
     * A zero-filled array of length nVariables, interval 0 in each dimension.
     */
    public int[] getIntervalForPoint(double point[] ) throws BondsException { return new int[this.getNVariables()]; }
    
    public Rat getFunctionForInterval(int intervalVector[] ) throws BondsException { return this; }

    /**
     * Every point maps to this same function.
     */
    public Rat getFunctionForPoint(double point[]) throws BondsException { return this; }
    
    public boolean isRat() { return true; };
    
    public Rat toRat() { return this; };
}
