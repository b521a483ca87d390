/*
 * Declares an empty package-private class that holds no fields or behaviour.
 */
package syvodex.lib.finance.options;

class PutCallParity$1 {}
