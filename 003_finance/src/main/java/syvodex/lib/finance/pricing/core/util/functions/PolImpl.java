package syvodex.lib.finance.pricing.core.util.functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.NotDefinedException;

/**
 * Used to represent a <em>general</em> polynomial, implementing the <code>Pol</code> 
 * interface.
 */

class PolImpl extends RatImpl implements Pol
{
    
    /**
     * Holds the Mon terms in insertion order; canonicalForm() reorders them. Starts empty after the
     * protected constructor.
     */
    private ArrayList monoms;
    
    /**
     * Used by extension(), which fills the list itself; here the list starts empty.
     */
    protected PolImpl(int nVariables)
    {
        super(nVariables);
        monoms = new ArrayList();
    }
    
    public PolImpl(Mon m)
    {
        super(m.getNVariables());
        monoms = new ArrayList();
        monoms.add(m); 
    }
        
    public PolImpl(Mon mons[])
    {
        // Takes the variable count from the first element, so an empty array throws; the other
        // elements are not checked against it.
        super(mons[0].getNVariables());
        monoms = new ArrayList();
        for(int i = 0; i <= mons.length -1; i++) monoms.add(mons[i]);
    }
    
    public PolImpl(Pol p)
    {
        super(p.getNVariables());
        monoms = new ArrayList();
        for(int i = 0; i <= p.getNMonoms() -1; i++) monoms.add(new MonImpl(p.getMonom(i)));
    }
    
    /**
     * Folds m into accumulation, which must hold the same terms in the same order as p, because
     * indices found in p are used on accumulation.
     */
    private static void addMon(PolImpl accumulation, Pol p, Mon m) throws BondsException
    {
        boolean equalSignatureFound =  false;
        int    equalSignatureIndex  =  0;
        
        /* if m == 0 then exit */
        if(m.isZero()) return;
        
        /*
         * Looks, in p, for the index of a monom q with signature equal to m.
         */
        for(int i = 0; i <= p.getNMonoms()-1; i++)
            if(p.getMonom(i).equalSignature(m))
                { equalSignatureFound = true; equalSignatureIndex = i; break; }
        
        // Only the first term whose signature matches m is merged; a later duplicate signature is
        // left alone.
        if(equalSignatureFound)
        {
            /* 
             * If a monom q with signature = m is found then adds the coef of q 
             * with the coef of m in the accumulation
             */
            FieldElement a, b, c;
            a = accumulation.getMonom(equalSignatureIndex).getCoef();
            b = m.getCoef();
            c = (FieldElement) a.add(b);
            
            // Writes into the copy's own Mon object, so p keeps its coefficient.
            accumulation.getMonom(equalSignatureIndex).setCoef(c);

            /* 
             * If the resulting monom is 0 remove it from the polynomial, unless
             * it is the only monom.
             */
            if( c.equals(c.zero())
                &&  p.getNMonoms() > 1)
                accumulation.removeMonom(equalSignatureIndex);
        }
        else
        {
            // When p counts as zero its first slot is dropped before m is added, so 0 + m leaves
            // just m instead of a zero term next to m.
            if(p.isZero()) accumulation.removeMonom(0); /* 0 element is created when the polynomial is constructed */
            accumulation.addMonom(m);
        }
    }
    
    /**
     * Adds q one term at a time, copying the running sum before each step. If q has no terms the
     * loop never runs and null is returned.
     */
    private static Pol addPol(Pol p, Pol q) throws BondsException
    {
        PolImpl z = null;
        
        for (int i = 0; i <= q.getNMonoms()-1; i++)
        {
            z = new PolImpl(p); /* creates new accumulator */
            addMon(z, p, q.getMonom(i));
            p = z;
        }
        
        return z;
    }
    
    /**
     * Adds each term of p times m onto accumulator, so the result is accumulator + p*m.
     */
    public static Pol mulMon(Pol accumulator, Pol p, Mon m) throws BondsException
    {
        for (int i = 0; i <= p.getNMonoms()-1; i++)
            accumulator = (Pol) accumulator.add(p.getMonom(i).mul(m));
        return accumulator;
    }
    
    /**
     * Accumulates p times each term of q onto z; mul() passes zero() as z to get p*q.
     */
    public static Pol mulPol(Pol z, Pol p, Pol q) throws BondsException
    {                
        for (int i = 0; i <= q.getNMonoms()-1; i++)
           z = (Pol) z.add( mulMon((Pol)p.zero(), p, q.getMonom(i)) );
        return z;
    }
    
    protected void addMonom(Mon m) { monoms.add(m); }
    
    protected void removeMonom(int monomIndex) { monoms.remove(monomIndex); }
    
    /**
     * Returns <code>true</code> if this polynomial is a monom, i.e. only a <code>Mon</code>,
     * returns <code>false</code> otherwise.
     */
    public boolean isMon() { return getNMonoms() == 1; }
    
    /**
     * Returns the first monom of this polynomial; meant for polynomials that are monoms
     * (see <code>isMon()</code>)
     */
    public Mon toMonR()
    {
        // Throws if the polynomial holds no terms.
        return getMonom(0);
    }
    
    public int getNMonoms() { return monoms.size(); }
    
    public Mon getMonom(int i) { return (Mon) monoms.get(i); }
    
    public String toString()
    {
        String s = "";
        for(int i = 0; i <= getNMonoms() -1; i++)
        {
            s = s + getMonom(i).toString();
            if(i < getNMonoms() -1) s = s + "+";
        }
        return s;
    }
    
    /**
     * Term order is ignored: each term here must equal some term of q and the counts must match.
     * Repeated terms are not counted, so {a,a,b} equals {a,b,b}.
     */
    public boolean equals(Object p)
    {
        if(p instanceof Pol)
        {
            Pol q = (Pol) p;
            if(q.getNMonoms() != getNMonoms()) return false;
            for(int i = 0; i <= getNMonoms() -1; i++)
            {
                boolean equalMonomFound = false;
                for(int j = 0; j <= q.getNMonoms() -1; j++)
                    if(getMonom(i).equals(q.getMonom(j))) { equalMonomFound = true; break; }
                if(!equalMonomFound) return false;
            }
            return true;
        }
        else return super.equals(p);
    }

    /**
     * Returns the sum <this> + <p>
     */
    public RingElement add(RingElement r) throws BondsException
    {
        if(r instanceof Pol) return addPol(this, (Pol) r);
        else return super.add(r);
    }

    /**
     * Negates term by term onto zero(), so equal signatures merge through add().
     */
    public RingElement add_inv() throws BondsException
    {
        Pol z = (Pol) this.zero();
        
        for(int i = 0; i <= this.getNMonoms() - 1; i++)
            z = (Pol) z.add((Mon) this.getMonom(i).add_inv());
        
        return z;
    }

    /**
     * Returns the difference <this> - <p>    
     */
    public RingElement sub(RingElement r) throws BondsException
    {
        // Copies this first, so addPol never starts from this object itself.
        if(r instanceof Pol) return addPol(new PolImpl(this), (Pol) ((Pol)r).add_inv());
        else return super.sub(r);
    }

    public RingElement mul(RingElement p) throws BondsException 
    { 
        if(p instanceof Pol) return mulPol((Pol)this.zero(), this, (Pol)p);
        else return super.mul(p);
    }

    /**
     * Returns always false as a polynomial cannot be expected to be a field, not even a subfield (if
     * for instance this polynomial is not a monom it will not have all the inverse elements).
     */
    public boolean isSubfield() { return false; }
    
    /**
     * A polynomial with no terms evaluates to 0.
     */
    public double getValueAt(double[] x) throws NotDefinedException
    {
        double result = 0;
        for(int i = 0; i <= monoms.size()-1; i++) result += ((Mon)monoms.get(i)).getValueAt(x);
        return result;
    }
    
    /**
     * A null entry g[i] becomes the projection onto variable i in a space of i+1 variables, and
     * the caller's array is changed in place.
     */
    public MultidimF comp(MultidimF g[]) throws BondsException
    {
        for(int i = 0; i <= g.length-1; i++) if(g[i] == null) g[i] = new Projection(i+1, i);
        
        /* if there is a rat[] g then return new g => p(rat[] g) */
                
        boolean ratsOnly = true;
        
        // Composes term by term only when every g[i] is a Rat; one other function sends the whole
        // call to the superclass.
        for(int i = 0; i <= g.length-1; i++) 
            if(!(g[i] instanceof Rat)) { ratsOnly = false; break;}
                                   
        if(ratsOnly)   /* if ratsOnly */
        {
            Rat rg[] = new Rat[g.length];
            
            for(int i = 0; i <= g.length-1; i++) rg[i] = (Rat) g[i];
            
            Rat z = (Rat)this.zero();
            
            for(int i = 0; i <= this.getNMonoms() - 1; i++) 
                z = (Rat) z.add(getMonom(i).comp(rg)); 
            
            return z;            
        }
        else return super.comp(g);
    }
    
    public MultidimF extension(int nVariables, int mappingVariableIndex[]) throws BondsException
    {
        PolImpl accumulation = new PolImpl(nVariables);
        
        for(int i = 0; i <= getNMonoms() -1; i++)
            accumulation.addMonom((Mon) this.getMonom(i).extension(nVariables, mappingVariableIndex));
        
        return accumulation;
    }
    
    /**
     * The default simplify() procedure for a polynomial is empty, i.e. <code>simplify()</code>
     * doesn't do anything.
     */
    public void simplify() throws BondsException{}
    
    /**
     * Orders terms by exponents, variable by variable; a higher exponent on the first variable
     * where they differ sorts first.
     */
    class LexComparator implements Comparator
    {
        public int compare(Object o1, Object o2) throws ClassCastException
        {
            // Only compareTo results of exactly 1 or -1 count; any other nonzero value is treated
            // as equal for that variable.
            Mon m1 = (Mon) o1, m2 = (Mon) o2;
                       
            /* if it's a monom of the wrong type, throw a ClassCastException */
            
            if(m1.getNVariables() != m2.getNVariables())
                throw new ClassCastException("Trying to compare two monoms with different numbers of variables; mon1 has " +
                                             m1.getNVariables() + " variables; mon2 has " + m2.getNVariables() + " variables");
            
            for(int i = 0; i <= m1.getNVariables() -1; i++)
            {
                if((m1.getSignature(i)).compareTo(m2.getSignature(i)) == 1) return -1;
                if((m1.getSignature(i)).compareTo(m2.getSignature(i)) == -1) return 1;
            }
            return 0;
        }
    }
    
    /**
     * Puts this polynomial into canonical form, sorting its monoms in lexicographic
     * order of their signatures.
     */
    public void canonicalForm() throws BondsException
    {
        Collections.sort(this.monoms, new LexComparator());
    }
    
    /**
     * The k-th derivative of a sum is the sum of the term derivatives; a BondsException is
     * rethrown as NotDefinedException.
     */
    public
    double getKOrderDerivative(int k, int variableIndexVector[], double x[]) throws NotDefinedException
    {
        try
        {
        double kDerivative = 0;
        for(int i = 0; i <= this.getNMonoms() - 1; i++)
            kDerivative += getMonom(i).getKOrderDerivative(k, variableIndexVector, x);
        return kDerivative;        
        }catch(BondsException e) { throw new NotDefinedException(e); }
    }
    
    public MultidimF differentiate(int order, int differentiatingVariablesIndexVector[]) throws BondsException
    {
        Pol accumulator = (Pol) this.zero();
        
        for(int i = 0; i <= getNMonoms() - 1; i++)
            accumulator = (Pol) accumulator.add( (Mon) getMonom(i).differentiate(order, differentiatingVariablesIndexVector) );
        
        return accumulator;
    }
    
    public Pol getP() { return new PolImpl(this); }
    
    /**
     * Matches the Rat view P/Q with Q = 1.
     */
    public Pol getQ() { return (Pol) this.one(); }
    
    /**
     * True also for a polynomial with no terms.
     */
    public boolean isZero()
    {
        for(int i = 0; i <= getNMonoms() - 1; i++) if(!(getMonom(i).isZero())) return false;
        return true;
    }

}
