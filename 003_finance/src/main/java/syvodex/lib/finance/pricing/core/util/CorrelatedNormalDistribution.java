package syvodex.lib.finance.pricing.core.util;

import syvodex.lib.finance.pricing.BondsException;

/**
 * Translates a multidimensional uncorrelated random generator to a multidimensional correlated generator. We have a multidimensional vector m, and want that the produced vector must have N(0,1) distributions and correlations specified by the correlation matrix M. In order to do this, we input the N(0,1), uncorrelated vector m in our vector, as follows: M' = M x m.
 */
public class CorrelatedNormalDistribution extends RandomGenerator {
    /** The nominal uncorrelated random generator */
    RandomGenerator generator;
    /** The general multiplication matrix */
    double matrix[][];
    int pos = 0;
    /**
     * Creates the generator from a nominal uncorrelated generator and the multiplication matrix.
     */
    public CorrelatedNormalDistribution(RandomGenerator nominalGenerator, double correlationMatrix[][]) throws BondsException {
	  matrix    = correlationMatrix;
        generator = nominalGenerator;
    }    

    /** 
     * This method - in this special generator case - only prints a warning and returns 0, because all input for this generator are multidimensional, and the sequential generation of random numbers is meaningless.
     */
    public double getNextNumber() {
        System.out.println("CorrelatedNormalDistribution: Warning! sequential method called for non-sequential generator");
        return 0;
    }
    
    /**
     * X must hold at least N values and the matrix must be at least N by N. R = matrix x X,
     * R[i] = sum over j of matrix[i][j]*X[j], so the lower Cholesky factor gives its correlations.
     */
    public double[] getRandomNumbers(int N) {
        double X[] = generator.getRandomNumbers(N);
        double R[] = new double[N];
        for (int i=0; i<N; i++) {
            R[i]=0;
            // Each output is a weighted sum of all N inputs, through row i of the matrix.
            for (int j=0;j<N; j++) R[i]+=matrix[i][j]*X[j];
        }
        return R;
    }
}
