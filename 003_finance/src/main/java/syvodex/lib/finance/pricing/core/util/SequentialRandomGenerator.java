package syvodex.lib.finance.pricing.core.util;

/**
 * SequentialRandomGenerator is implemented by generators which produce random numbers one at a time. 
 */
interface SequentialRandomGenerator {
    
    /** Gets next random number. */
    public double getNextNumber();
}
