/*
 * Ring element extended with multiplicative inverse and division; isSubfield lets an
 * implementation report whether it is a field.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;

public interface FieldElement extends RingElement {

    public FieldElement mul_inv() throws BondsException;
    public FieldElement div(FieldElement muu) throws BondsException;
    public boolean isSubfield();
}
