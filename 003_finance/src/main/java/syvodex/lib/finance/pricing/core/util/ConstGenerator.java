package syvodex.lib.finance.pricing.core.util;

/**
 * Random generator which returns the values of a constant vector in turn.
 */
public class ConstGenerator extends RandomGenerator {
   /** The returned constant values */
    double constVector[];
    /**
     * Index of the next value to return; it stays in 0..length-1 and wraps to 0 after the last
     * element.
     */
    int pos = 0;
    
    /** Instantiates the generator with the vector of values to return */
    public ConstGenerator(double v[]) {
        constVector = v;
    }
    
    /** Returns the next value of the constant vector, starting again from the first one after the last */
    public double getNextNumber() {
        double ret = constVector[pos];
        // The modulo restarts the cycle, so with three values the calls return v[0], v[1], v[2],
        // v[0], and so on. An empty vector fails on the first call.
        pos = (pos+1) % constVector.length;
        return ret;
    }
    public double[] getRandomNumbers(int N) {
        // N is ignored and the stored array itself is returned, whatever its length.
        return constVector;
    }
}
