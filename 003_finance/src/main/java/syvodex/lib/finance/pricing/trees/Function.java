package syvodex.lib.finance.pricing.trees;

/**
 * Used to describe arbitrary function that can be evaluated at any value of the input parameter.
 * If the function is constant, it produces the same result at any value of the argument
 */

public interface Function {

    public double getValueAt(double x);
    public boolean isConstant();

}
