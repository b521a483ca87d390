package syvodex.lib.finance.pricing.core.util;

/**
 * RandomGenerator is the base class from which all explicit generator classes are derived. 
 */
public abstract class RandomGenerator implements SequentialRandomGenerator {
    
    /** Gets next random number. */
    public abstract double getNextNumber();

    /** Obtains N random numbers straight away; this can be optimized by derived classes. */
    public double[] getRandomNumbers(int N) {
        int i;
        double v[] = new double[N];
        // Values are drawn by sequential calls to getNextNumber, so the base class's N numbers are
        // the next N of the sequence.
        for (i=0;  i<=N-1; i++) v[i] = getNextNumber();
        return v;
    }
}
