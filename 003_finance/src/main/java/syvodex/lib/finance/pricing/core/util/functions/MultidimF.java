/*
 * Declares a real function of several variables that is itself a field element, so functions can
 * be added, multiplied and inverted; it can be evaluated, composed with other functions,
 * re-embedded among more variables, or viewed as a one- or two-variable function.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.util.functions.Function;
import syvodex.lib.finance.pricing.util.functions.Surface;

/** Interface that must be respected by functions of several variables.
 */
public interface MultidimF extends FieldElement {
    
    public double getValueAt(double[] x) throws NotDefinedException;
    
    public int getNVariables();
    
    public MultidimF comp(MultidimF[] f) throws BondsException;
    
    public MultidimF compMulti(MultidimF[] f) throws BondsException;
    
    public MultidimF extension(int nVars, int[] v) throws BondsException;
    
    public boolean isFunction();
    
    public Function toFunction() throws BondsException;
    
    public boolean isSurface();
    
    public Surface toSurface();
    
}
