/*
 * Ring element that can be compared and can act as a power: raise takes the base and returns it
 * raised to this element.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;

interface Exponent extends RingElement, Comparable {
    public RingElement raise(RingElement muu) throws BondsException;
}
