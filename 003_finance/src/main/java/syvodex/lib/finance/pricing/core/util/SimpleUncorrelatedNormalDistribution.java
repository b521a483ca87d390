package syvodex.lib.finance.pricing.core.util;

/**
 * Random generator which produces variables approximately following a standard normal distribution.
 */

public class SimpleUncorrelatedNormalDistribution extends RandomGenerator {
    
    RandomGenerator uniformGenerator;

    public SimpleUncorrelatedNormalDistribution(RandomGenerator uniformGenerator) {
        this.uniformGenerator = uniformGenerator;
    }
    
    /** Returns the sum of twelve uniform numbers minus six. */
    public double getNextNumber() {
        // By the central limit theorem, twelve uniforms on [0,1) have mean 6 and variance 1.
        // Subtracting 6 gives an approximately N(0,1) value confined to [-6,6].
        double sum = -6.0;
        for (int i=0;i<12;i++) sum += uniformGenerator.getNextNumber();
        return sum; 
    }

}
