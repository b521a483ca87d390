package syvodex.lib.finance.pricing.core.util.functions;

/**
 * A polynomial, made of a number of monomials
 */
public interface Pol extends Rat {
    /**
     * Count of monomials; getMonom reads one by position within this count.
     */
    public int getNMonoms();
    public Mon getMonom(int index);
    boolean isMon();
    Mon toMonR();
}
