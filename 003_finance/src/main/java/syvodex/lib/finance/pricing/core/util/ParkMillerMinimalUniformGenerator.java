package syvodex.lib.finance.pricing.core.util;

class ParkMillerMinimalUniformGenerator extends RandomGenerator {
    
    private static final int    IA        =16807;
    private static final int    IM        =2147483647;
    private static final double AM        =(1.0/(double)IM);
    private static final int    IQ        =127773;
    private static final int    IR        =2836;
    private static final int    NTAB      =32;
    private static final int    NDIV      =(1+(IM-1)/NTAB);
    private static final double EPS       =1.2e-7;
    private static final double RNMX      =0.99999988;
    /**
     * iy and the shuffle table belong to each instance, so instances do not share them. The table is seeded only
     * while iy is 0 or the current idum is not positive.
     */
    private long                iy        =0;
    private long[]              iv        =new long[NTAB]; 
    long idum;
    
    /**
     * Constructor.
     */
    public ParkMillerMinimalUniformGenerator(long idum) {
       this.idum = idum;
    }
    
    public double getNextNumber() {
	  int j;
        long k;
        double temp;

        // A non-positive seed triggers initialisation. Its negation is used, with a minimum of 1,
        // followed by 8 warm-up steps and then the filling of the table.
        if ((idum <= 0) || (iy == 0)) {
            if ((-idum) < 1) idum = 1;
            else idum = -idum;
            for (j=NTAB+7; j>=0; j--) {
                k=(idum)/IQ;
                // Schrage's decomposition computes IA*idum mod IM without overflowing the
                // intermediate product.
                idum=IA*(idum-k*IQ)-IR*k;
                if (idum < 0) idum += IM;
                if (j < NTAB) iv[j] = idum;
            } // end for
            iy=iv[0];
        } // end if
        k=(idum)/IQ;
        idum=IA*(idum-k*IQ)-IR*k;
        if (idum < 0) idum += IM;
        // The previous output picks the shuffle slot: iy/NDIV is always in 0..NTAB-1 because iy <
        // IM.
        j=(int)(iy/NDIV);
        iy=iv[j];
        iv[j] = idum;
        // The result is capped at RNMX, so it never returns exactly 1.0.
        if ((temp=AM*iy) > RNMX) return RNMX;
        else return temp;
    }
}
