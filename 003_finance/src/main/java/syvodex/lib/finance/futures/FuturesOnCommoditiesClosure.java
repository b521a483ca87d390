/*
 * An empty package-private class with no fields, methods or constructors.
 */
package syvodex.lib.finance.futures;

class FuturesOnCommoditiesClosure {
}
