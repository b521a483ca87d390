package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;

/**
 * Used to represent a rational number (<code>p/q</code>, p and q integers).
 *
 */

public class Rational
{
    /**
     * The numerator number.
     */
    int p;

    /**
     * The denominator number.
     */
    int q;

    /**
     * Creates a rational 0/1.
     */
    public Rational() { p = 0; q = 1; }

    /**
     * Creates a rational <code>p/1</code>.
     */
    public Rational(int p) throws BondsException { this(p, 1); }

    /**
     * Creates a rational <code>p/q</code>. Throws a <code>BondsException</code> if 
     * q (denominator) is zero.
     */
    public Rational(int p, int q) throws BondsException 
    { 
        // Only q = 0 is refused; a negative q is kept as given.
        if(q == 0) throw new BondsException(
            "Rational: q is 0; p = " + p);
        this.p = p; this.q = q; this.simplify(); 
    }
    
    /**
     * Copy constructor.
     */
    public Rational(Rational r) { p = r.p; q = r.q; }
    
    /**
     * Returns the numerator value.
     */
    public int getP() { return p; }
    
    /**
     * Returns the denominator value.
     */
    public int getQ() { return q; }
    
    /**
     * True only when the reduced denominator is 1.
     */
    public boolean isNatural()
    {
        if(q == 1) return true;
        else return false;
    }
      
    /**
     * Returns the sum <this> + <r>, i.e. <code>this.add(Rational r)</code> returns
     * <code>'this rational' + r</code> as a <code>Rational</code>.
     */
    public Rational add(Rational r)
    {
        Rational a = new Rational();
        // Products are plain int arithmetic and can overflow before simplify() reduces them.
        a.p = (this.p) * r.q + r.p * (this.q);
        a.q = (this.q) * r.q;
        a.simplify();
        return a;
    }

    public Rational add_inv()
    {
        Rational a = new Rational();
        // Reduced like the other results, so the sign lands where simplify() puts it.
        a.p = 0 - (this.p);
        a.q = (this.q);
        a.simplify();
        return a;
    }

    /**
     * Returns the difference <this> - <r>, i.e. <code>this.sub(Rational r)</code> returns
     * <code>'this rational' - r</code> as a <code>Rational</code>.
     */
    public Rational sub(Rational r)
    {
        Rational a = new Rational();
        a.p = ((this.p) * (r.q) - (r.p) * (this.q));
        a.q = (this.q) * r.q;
        a.simplify();
        return a;
    }

    public Rational mul(Rational r)
    {
        Rational a = new Rational();
        a.p = (this.p) * r.p;
        a.q = (this.q) * r.q;
        a.simplify();
        return a;
    }

    public Rational mul_inv() throws BondsException
    {
        if(p == 0) throw new BondsException(
            "Rational.mul_inv: cannot invert zero; p = " + p + " q = " + q);
        Rational r = new Rational();
        // The sign moves with p, so inverting -1/2 gives 2/-1.
        r.p = q; r.q = p;
        return r;
    }

    public Rational div(Rational r) throws BondsException 
    {
        if(r.p == 0) throw new BondsException(
            "Rational.div: cannot divide by zero; rat.p = " + r.p + " rat.q = " + r.q);
        Rational a = new Rational();
        a.p = (this.p) * (r.q);
        a.q = (this.q) * (r.p);
        a.simplify();
        return a;
    }

    /**
     * Example: 1/4 gives 0.25; the cast happens before the division.
     */
    public double toDouble() { return (double) (this.p)/(this.q); }

    public String toString()
    {
        String z = ""+(this.p);
        z = z + "/";
        z = z + (this.q);
        return z;
    }

    /**
     * returns <code>true</code> if this <code>Rational</code> object is equal to
     * <code>obj</code>, throws <code>ClassCastException</code> if <code>obj</code> is not an
     * object of class <code>Rational</code> or super-class.
     */
    public boolean equals(Object obj)
    {
        // Compares p and q as they are; 1/-2 and -1/2 are not equal.
        if(obj instanceof Rational)
        {
            Rational r = (Rational) obj;
            return (this.p == r.p) && (this.q == r.q);
        }
        else throw new ClassCastException("Rational.equals(): incompatible types; obj = " + obj.toString());
    }

    /**
     * Returns the greatest common divisor of this p and q.
     */
    private int gcd()
    {
        // Euclid's algorithm by repeated remainder. Its sign follows Java's truncating division,
        // so the divisor can come out negative. Example: p=6, q=4 gives 2, and 6/4 becomes 3/2.
        int a = this.p, b = this.q, c = 0, r = 0;
        while(true)
        {
            // b is q at first, never 0 after the constructor check; p = 0 returns b at once, so
            // 0/5 reduces to 0/1.
            c = a / b;  // integer division
            r = a - (c * b);
            if(r == 0) return b;
            else
            {
                a = b;
                b = r;
            }
        }
    }

    private void simplify()
    {
        int z = this.gcd();
        (this.p) = (this.p) / z;
        (this.q) = (this.q) / z;
    }
} // end of Rational
