/*
 * Declares simplify and canonicalForm operations, each of which may throw BondsException.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;

interface Symbolic{
	public void simplify() throws BondsException;
	public void canonicalForm() throws BondsException;
}
