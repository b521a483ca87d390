/*
 * Declares a single polynomial term: a coefficient with one exponent per variable, readable and
 * settable by variable index and comparable by coefficient or by exponents.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;

public interface Mon extends Pol {
    
    public Exponent getSignature(int iVar);
    
    public FieldElement getCoef();
    
    public void setSignature(int iVar, Exponent sigR) throws BondsException;
    
    public void setCoef(FieldElement rFE) throws BondsException;
    
    public boolean equalSignature(Mon mon);
    
    public boolean equalCoef(Mon mon);

}
