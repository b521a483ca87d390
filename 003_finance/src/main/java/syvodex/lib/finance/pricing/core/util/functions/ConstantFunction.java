/*
 * One-variable constant function that fits ConstFImpl to the single-argument Function and
 * KOrderDiff interfaces, where the value and the zeroth derivative return the constant.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.util.functions.Function;
import syvodex.lib.finance.pricing.util.functions.KOrderDiff;

public class ConstantFunction extends ConstFImpl implements KOrderDiff {

    public ConstantFunction(double value) {
        super(value, 1);
    }

    public double getValueAt(double x) {
        return this.getConstantValue();
    }

    public double getKOrderDerivative(int order, double x) {
        if (order == 0) {
            return this.getConstantValue();
        }
        return 0;
    }

    /**
     * Order 0 returns a fresh copy with the same value; any other order, negative ones included,
     * returns the constant 0.
     */
    public Function differentiate(int order) {
        if (order == 0) {
            return new ConstantFunction(this.getConstantValue());
        }
        else {
            return new ConstantFunction(0);
        }
    }
}
