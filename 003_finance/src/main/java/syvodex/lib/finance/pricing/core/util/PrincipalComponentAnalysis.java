/*
 * Extracts principal components of period-to-period changes in a price matrix and turns each into
 * a maturity curve. The constructor differences the rows, builds their covariance matrix and finds
 * the leading nVectors eigenpairs by power iteration with deflation. It stores one
 * spline-interpolated surface per component, holding the square root of the eigenvalue divided by
 * scale times the eigenvector. It then checks each eigenpair against the undeflated matrix and
 * prints a warning when the residual exceeds 0.001. The getters return the surfaces in extraction
 * order.
 */
package syvodex.lib.finance.pricing.core.util;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.util.functions.SurfaceImpl;
import syvodex.lib.finance.pricing.util.functions.Surface;

public class PrincipalComponentAnalysis {
    Surface surface[];	
    
    int kMax;
    int tMax;
    int nVectors;

    /**
     * Knot 0 sits at initialMaturity with value 0, followed by one knot per maturity. An
     * eigenvalue of 0.04 and a component of 0.5 give a knot value of 0.2*0.5 = 0.1.
     */
    class PCAVolatilitySurface extends SurfaceImpl {
        double values[];
        double interpMaturities[];
        double v_interp[];
        double[] eigenvector;
        double eigenvalue;
        
        PCAVolatilitySurface(double[] trueVector, double trueValue, double[] trueMaturities, double initialMaturity) throws BondsException {
            super();
            values = new double[kMax+1];
            interpMaturities = new double[trueMaturities.length + 1];
            
            if (trueValue < 0) throw new BondsException("Power method: negative eigenvalue");

            double sqrt_eigenvalue = Math.sqrt(trueValue);

            values[0] = 0;
            interpMaturities[0] = initialMaturity;
            for (int i=0; i<=kMax-1; i++) { 
                interpMaturities[i+1] = trueMaturities[i];
                values[i+1] = sqrt_eigenvalue*trueVector[i];
            } // end for
            // Both end slopes are passed as 0, below the natural-spline threshold, so the curve is
            // clamped flat at its ends.
            v_interp = Interp.spline(interpMaturities, values, kMax+1, 0, 0);
        } // end constructor

    
        public double getValueAt(double maturity, double T) throws NotDefinedException {
           double value;
           try {
               // All kMax+1 knots are searched, so the last maturity is used as an interpolation
               // bracket. The maturity argument is ignored.
               value = Interp.splint(interpMaturities, values, v_interp, kMax+1, T);
           } catch (BondsException e) {
                e.printStackTrace();
                throw new NotDefinedException("Cannot calculate surface due to internal error.");
           }
           return value;
        }
    }
    
	

	
    /**
     * priceMatrix needs at least tMax rows and kMax columns, and maturities needs at least kMax
     * entries. The start vector below also needs kMax of at least 4.
     */
    public PrincipalComponentAnalysis(double priceMatrix[][], double maturities[], double tolerance, int kMax, int tMax, int nVectors, double scale, double initialMaturity) throws BondsException {
        int k,m;
        double[] array;
        
        this.kMax     = kMax;
        this.tMax     = tMax;
        this.nVectors = nVectors;
        
        double eigenvectors[][] = new double[this.kMax][this.kMax];
        double eigenvalues[] = new double[this.kMax]; 
        double[][] ioffMatrix = priceMatrix;
        double[][] ioffVect = new double[tMax][kMax];

        double[][] matrix1,inputMatrix_int;
        double[]   means;
        double     mean, delta, lambda1, lambda0, temp, specialValue;
        int        s;
        
        // Row 0 of the differences is zero, and row k is the previous row minus row k. All tMax
        // rows, the zero row included, enter the means and covariances, which divide by tMax.
        for (k=0; k<=kMax-1; k++) ioffVect[0][k]    = 0;
        for (k=1; k<=tMax-1; k++) {
            for (m=0; m<=kMax-1; m++) ioffVect[k][m] = ioffMatrix[k-1][m]-ioffMatrix[k][m];
        }
        
        matrix1       = new double[kMax][kMax];
	  inputMatrix_int = new double[kMax][kMax];
	  means           = new double[kMax];

        for (s=0; s<=kMax-1; s++) {
           mean=0;
	   for (k=0; k<=tMax-1; k++) {
	      mean = mean+ioffVect[k][s];
	   } // end for
	   // The column sum over tMax rows is divided by tMax.
	   means[s] = mean/tMax;
	 } // end for

        // Only the upper triangle is summed and then mirrored. inputMatrix_int keeps an undeflated
        // copy because matrix1 is changed below.
        for (k=0; k<=kMax-1; k++) {
          for (m=k; m<=kMax-1; m++) {
            temp = 0;
            for (s=0; s<=tMax-1; s++) {
               temp = temp+((ioffVect[s][k]-means[k])*(ioffVect[s][m]-means[m]));
            } // end for
           matrix1[k][m]       = temp/tMax;
	   matrix1[m][k]       = matrix1[k][m];
	   inputMatrix_int[k][m] = matrix1[k][m];
	   inputMatrix_int[m][k] = matrix1[k][m];
          } // end for
        } // end for

        // nVectors is checked only after the covariance matrix is built, so that work is done even
        // when the check fails.
        if (nVectors > kMax || nVectors < 2) throw new BondsException("PCA: invalid parameters - nVectors must be between 2 and "+kMax+"; nVectors = "+nVectors);
 
        for (m=0; m<=nVectors-1; m++) {
           array       = new double[kMax];
           lambda0     = 0;
           array[0]    = 0.123123;
           array[1]    = -0.42314;
           array[2]    = 0.4365165;
           array[3]    = 0.600593;

            // Power iteration: each pass multiplies by matrix1 and scales by the largest absolute
            // component, which becomes the eigenvalue estimate. It repeats until the summed
            // absolute change falls below tolerance.
            do {
                lambda1 = lambda0;
                lambda0 = 0;
                int maxIndex = 0;
                double np_array[] = new double[kMax];
                for (k=0; k<=kMax-1; k++) {
                   temp = 0;
                   for (int j=0; j<=kMax-1; j++) temp += matrix1[k][j]*array[j];
                   np_array[k] = temp;
                   if (Math.abs(temp) > lambda0) {
                       lambda0 = Math.abs(temp);
                       maxIndex = k;
                   } // end if () ...
                } // end for
                
                if (lambda0 == 0) throw new BondsException("Power method: null result in multiplication");
                for (k=0; k<=kMax-1; k++) np_array[k] = np_array[k]/lambda0;
                delta=0;
                for (k=0; k<=kMax-1; k++) delta += Math.abs(np_array[k]-array[k]);
                array = np_array;
            } while (!(Math.abs(delta) < tolerance));

           // Rescales the converged vector to unit length before it is stored.
           temp = 0;
            for (int j=0; j<=kMax-1; j++) temp += (array[j]*array[j]);
           if (temp == 0) throw new BondsException("Power method: null eigenvector identified m = "+m);
            temp = Math.sqrt(temp);
            for (int j=0; j<=kMax-1; j++) { 
               array[j]=array[j]/temp;
               eigenvectors[m][j] = array[j];
            }

            eigenvalues[m] = lambda0;

            // Deflation removes lambda v v^T, so the next pass converges to the next component.
            for (k=0; k<=kMax-1; k++) {
                for (int j=0; j<=kMax-1; j++) {
                    matrix1[k][j] = matrix1[k][j]-(eigenvalues[m]*eigenvectors[m][k]*eigenvectors[m][j]);
                } // end for
            } // end for
        } // end for

        this.surface = new Surface[nVectors];
        for (m=0; m<=nVectors-1; m++) {
            this.surface[m] = new PCAVolatilitySurface(eigenvectors[m], eigenvalues[m]/scale, maturities, initialMaturity);
        } // end for ()

        // Residual check: for each pair it takes the norm of C v / lambda - v, using the original
        // matrix C. A true eigenpair gives 0.
        for (int m1=0; m1<=nVectors-1; m1++) {
           specialValue=0;
           for (k=0; k<=kMax-1; k++) specialValue += eigenvectors[0][k]*eigenvectors[m1][k];
           temp=0;
            for (k=0; k<=kMax-1; k++) {
               double val=0;
            	for (int j=0; j<=kMax-1; j++) val += inputMatrix_int[k][j]*eigenvectors[m1][j];
               val = val/eigenvalues[m1]-eigenvectors[m1][k];
               temp=temp+(val*val);
            } // end for ()
           double errPow = Math.sqrt(temp);
           if (errPow > 0.001) System.out.println("Warning: tolerance too high in PCA (Power method); error > 1E-3 (error = "+errPow+")");
        } // end for
    } // end constructor
    

    /**
     * vectorIndex runs from 0 to nVectors-1, in extraction order.
     */
    public Surface getSurface(int vectorIndex) {
        return surface[vectorIndex];
    }
    
    public Surface[] getSurfaces() {
        return surface;
    }
    
}
