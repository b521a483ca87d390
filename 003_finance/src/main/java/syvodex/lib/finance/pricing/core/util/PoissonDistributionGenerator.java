package syvodex.lib.finance.pricing.core.util;

class PoissonDistributionGenerator extends RandomGenerator {
    
    private RandomGenerator uniformGenerator;
    /**
     * These cached values are static, so instances with different means recompute them whenever
     * they alternate. They share state across threads.
     */
    private static double sq, alxm, g, oldm=(-1.0);
    private double xm;
    

    /**
     * Constructor.
     */
    PoissonDistributionGenerator(RandomGenerator generator, double xm) {
        this.uniformGenerator = generator;
        this.xm = xm;
    }

    public double getNextNumber() {
	  double em,t,y;
	  // Below a mean of 12, the direct product-of-uniforms method is used. It stops once the
	  // product drops to e^-xm or below, so em counts the factors minus one.
	  if (xm < 12.0) {
            if (xm != oldm) { // If xm has changed since the last call, then precompute some functions that occur below.
                oldm = xm;
                g = Math.exp(-xm);
            }
            em = -1;
            t = 1.0;
            do { 
                em = em + 1;  // Instead of adding exponential deviates it is equivalent to mulitply uniform deviates. We never actually have to take the log, merely compare to the pre-computed exponential.
                t *= uniformGenerator.getNextNumber();
            } while (t > g);
      } else { // Use rejection method.
            if (xm != oldm) { // If xm has changed since the last call, then pre-compute some functions that occur below
                oldm = xm;
		      sq = Math.sqrt(2.0*xm);
		      alxm = Math.log(xm);
                g = xm*alxm - Util.gammln(xm + 1.0); // The function gammln is the natural log of the gamma function.
            } // end if
            do {
                do { 
                    // y is a deviate from a Lorentzian comparison function. 
                    y = Math.tan( /* PI */ Math.PI * uniformGenerator.getNextNumber());
                    em = sq*y + xm;
                } while (em < 0.0); // Reject if in regime of zero probability
                
		      em = Math.floor(em); // The trick for integer-valued distributions.
                t = .9*(1.0 + y*y)*Math.exp(em*alxm - Util.gammln(em + 1.0) - g);
	      } while (uniformGenerator.getNextNumber() > t); //   The ratio of the desired distribution to the comparison function, we accept or reject by comparing it to another uniform deviate. The factor 0.9 is chosen so that t never exceeds 1.
       }
       // The count is returned as a double holding an integer value.
       return em;
   }
}
