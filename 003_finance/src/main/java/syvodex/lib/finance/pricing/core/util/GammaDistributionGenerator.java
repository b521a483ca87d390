/*
 * Turns a uniform generator into gamma deviates of integer order ia. Small orders multiply
 * uniforms, and larger orders use rejection sampling against a Lorentzian comparison function.
 */
package syvodex.lib.finance.pricing.core.util;

import syvodex.lib.finance.pricing.InvalidParametersException;

class GammaDistributionGenerator extends RandomGenerator {
    private RandomGenerator uniformGenerator;
    private int ia;
    
    /**
     * Constructor.
     */
    public GammaDistributionGenerator(RandomGenerator uniformGenerator, int ia) throws InvalidParametersException {
        this.uniformGenerator = uniformGenerator;
	  this.ia = ia;

	  if (this.ia < 1)
           throw new InvalidParametersException("GammaDistribution: integer order is less than 1; ia = "+this.ia);
    }

    public double getNextNumber() {
	  double am,e,s,v1,v2,x,y;

	  // For ia below 6, -ln of a product of ia uniforms is a sum of ia exponential deviates. With
	  // ia=2 and uniforms 0.5 and 0.5 this gives -ln 0.25, about 1.386.
	  if (ia < 6) {
	  	   x = 1.0;
        	for (int j = 1; j <= ia; j++) {
        	    x *= uniformGenerator.getNextNumber();
        	} // end for
        	return -Math.log(x);
        } else {
        for(;;) {
		  v1 = uniformGenerator.getNextNumber();
        v2 = 2* uniformGenerator.getNextNumber() - 1;

        // Only points inside the unit half-disc are kept, so y = v2/v1 is a Lorentzian deviate.
        if (!(v1*v1 + v2*v2 > 1.0)) {
            y = v2 / v1;
            am= ia - 1;
            s = Math.sqrt(2.0 * am+1);
            x = s * y + am;
            if (!(x <= 0.0)) {
                e = (1.0 + y * y) * Math.exp(am * Math.log(x / am) - s * y);
                if (!(uniformGenerator.getNextNumber() > e))
                    break;
            } //end if
        }
        }
    } //end if
    return x;
}

}
