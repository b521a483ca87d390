package syvodex.lib.finance.pricing.core.util;

/**
 * Implements uniform generator as centralized Java method (random). 
 */
public class JavaUniformGenerator extends RandomGenerator {

    public double getNextNumber() {
        // This uses the shared JDK generator and returns values in [0,1). It cannot be seeded from
        // here.
        return Math.random();
    }
}
