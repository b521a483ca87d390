/*
 * Declares an empty class with no members, visible only inside this package.
 */
package syvodex.lib.finance.options;

class OptionStrategiesClosure {
}
