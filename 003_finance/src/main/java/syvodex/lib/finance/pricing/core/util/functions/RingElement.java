/*
 * Declares ring arithmetic: addition, additive inverse, subtraction, multiplication and the zero
 * and one elements, each returning a RingElement and able to throw BondsException.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;

interface RingElement{
	public RingElement add(RingElement r) throws BondsException;
	public RingElement add_inv() throws BondsException;
	public RingElement sub(RingElement r) throws BondsException;
	public RingElement zero() throws BondsException;
	public RingElement mul(RingElement r) throws BondsException;
	public RingElement one() throws BondsException;
}
