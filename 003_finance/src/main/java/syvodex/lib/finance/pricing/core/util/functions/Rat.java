package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;

/**
 * Defines a rational function as a fraction of two polynomials. 
 *
 */
public interface Rat extends IntervalRat
{
    
    /**
     * Returns the P polynomial of the rational function P/Q
     */
    public Pol getP();
    
    /**
     * Returns the Q polynomial of the rational function P/Q
     */
    public Pol getQ();

    /**
     * Returns <code>true</code> if Q is one, i.e. iff this function is a polynomial and is
     * equal to P.
     */
    public boolean isPol();
    
    
    /**
     * Returns <code>true</code> if P is zero, <code>false</code>
     * otherwise.
     */
    public boolean isZero();

    /**
     * Tries to divide P and Q by a common divisor. This method takes no
     * parameter, the polynomials involved are the P and Q of this rational function.
     */
    public void divide();
    
    /**
     * Return the quotient of <tt><this>.getP()/<this>.getQ()</tt>.<br><br>
     * The conditions that must be met in order
     * this method to work properly are that <tt><this>.simplify() has been previously called
     * and the division was succesful</tt> 
     * (i.e. <tt><this>.getQuotient()</tt> throws an exception if the 
     * division was not succesful and <tt><this>.isPol() == false</tt>).
     */
    public Pol getQuotient() throws BondsException;
    
    /**
     * Return the remainder of <tt><this>.getP()/<this>.getQuotient()</tt>.<br><br>
     * The conditions that must be met in order
     * this method to work properly are that <tt><this>.simplify() has been previously called
     * and the division was succesful</tt> 
     * (i.e. <tt><this>.getQuotient()</tt> throws an exception if the 
     * division was not succesful and <tt><this>.isPol() == false</tt>).
     */
    public Pol getRemainder() throws BondsException;
}
