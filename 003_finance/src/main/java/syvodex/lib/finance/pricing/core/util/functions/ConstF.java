package syvodex.lib.finance.pricing.core.util.functions;

/**
 * This interface is a generic constant function.
 */
public interface ConstF extends Mon {

/**
 * Returns the constant.
 */
   public double getConstantValue();

/**
 * Sets the constant value.
 * @param value the constant numerical value
 */
   public void setConstantValue(double value);

}
