package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.util.functions.Surface;

/**
 * Implements a function of two variables
 */
public abstract class SurfaceImpl extends MultidimFImpl 
    implements Surface {
  
    /**
     * Initializes the surface as a two variable function
     */
     public SurfaceImpl(){
        // The dimension is fixed at two variables.
        super(2);
    }

    /**
     * Evaluates the surface at the given point.
     */
    public double getValueAt(double[] arg) throws NotDefinedException{
        // Reads only arg[0] and arg[1]. A shorter array throws ArrayIndexOutOfBoundsException, and
        // extra entries are ignored.
        return getValueAt(arg[0],arg[1]);
    }

    public abstract double getValueAt(double arg1, double arg2) throws NotDefinedException;
    
}
