package syvodex.lib.finance.options;

// Empty package-private helper class.
class EuropeanThetaClosure {}
