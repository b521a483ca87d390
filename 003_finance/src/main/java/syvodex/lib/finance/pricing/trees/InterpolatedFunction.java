package syvodex.lib.finance.pricing.trees;

/**
 * This class implements an interpolator over a specified set of points using piecewise constant,
 * linear or *natural* cubic spline interpolation; constant and linear interpolation retain the
 * last value for arguments exceeding the last point in the table
 */

class InterpolatedFunction implements Function {

    /**
     * These arrays are kept by reference, so later changes by the caller affect CONSTANT and
     * LINEAR lookups but not the spline built in the constructor.
     */
    public double[] y;            // values of the interpolated curve
    public double[] x;            // arguments of the interpolated curve

    /**
     * Copy of the table with an extra leading point at x = 0 unless it starts there, used only by
     * the spline branch.
     */
    double[] shifted_x;
    double[] shifted_y;
    int interpolationType;

    public final static int CONSTANT_INTERP = 1;
    public final static int LINEAR_INTERP = 2;
    public final static int CUBIC_SPLINE_INTERP = 3;

    // prepared support variables
    double[] ya;    // Array of second derivatives

    /**
     * Constructs the interpolation of the given type
     *
     * @param x               - arglist
     * @param y               - function value at provided args
     * @param interpolationType - interpolation type (CONSTANT_INTERP, LINEAR_INTERP or CUBIC_SPLINE_INTERP)
     */
    public InterpolatedFunction(double[] x, double[] y, int interpolationType) {
        this.x = x;
        this.y = y;
        this.interpolationType = interpolationType;

        // Checked after the fields are assigned, so a throw still leaves no usable object.
        if (x.length != y.length) {
            throw new java.lang.IllegalArgumentException(
                    "x and y arrays must have the same length");
        }

        if ((interpolationType != CONSTANT_INTERP) &&
                (interpolationType != LINEAR_INTERP) &&
                (interpolationType != CUBIC_SPLINE_INTERP)) {

            throw new java.lang.IllegalArgumentException(
                    "Invalid interpolation type; value = " + interpolationType);
        }

        // Prepend a point at x = 0 carrying the first value, unless the table starts at 0, then
        // build the spline over the extended table
        // An empty table makes x[0] out of range, so at least one point is required.
        int shift = x[0] == 0.0 ? 0 : 1;
        shifted_x = new double[x.length + shift];
        shifted_y = new double[y.length + shift];
        System.arraycopy(x, 0, shifted_x, shift, x.length);
        System.arraycopy(y, 0, shifted_y, shift, y.length);
        shifted_x[0] = 0.0;
        // The first value repeats at x = 0; for x = {1, 2}, y = {5, 7} the table becomes {0, 1, 2}
        // and {5, 5, 7}.
        shifted_y[0] = shifted_y[shift];

        // Infinite end derivatives select natural boundaries at both ends. Built only for the
        // spline, so a one-point table at x = 0 stays valid for the other types.
        if (interpolationType == CUBIC_SPLINE_INTERP)
        ya = Interp.spline(shifted_x,
                shifted_y,
                shifted_x.length,
                Double.POSITIVE_INFINITY,
                Double.POSITIVE_INFINITY);

    }


    public double getValueAt(double value) {
        if (interpolationType == CONSTANT_INTERP) {
            // Below the first node the first value is held.
            if (value < x[0]) {
                return y[0];
            } else {
                for (int i = 1; i <= x.length - 1; i++) {
                    // Returns the value of the last node not above value, so a step starts exactly
                    // at each node.
                    if (x[i] > value) {
                        return y[i - 1];
                    }
                }
            }
            // if value is past last node, then default to last breakpoint
            return y[y.length - 1];

        } else if (interpolationType == LINEAR_INTERP) {

            if (value < x[0]) {
                return y[0];
            } else {
                for (int i = 1; i <= x.length - 1; i++) {
                    // Uses >= so a value equal to a node takes the left interval and returns y[i]
                    // exactly.
                    if (x[i] >= value) {
                        // linearly interpolate
                        return y[i - 1] + (y[i] - y[i - 1]) * (value - x[i - 1]) / (x[i] - x[i - 1]);
                    }
                }
            }
            // if value is past last node, then default to last breakpoint
            return y[y.length - 1];
        } else if (interpolationType == CUBIC_SPLINE_INTERP) {
            // cubic spline interpolation over the extended table
            return Interp.splint(shifted_x, shifted_y, ya, shifted_x.length, value);
        } else {
            // Not reached through the constructor, which rejects other types.
            throw new java.lang.IllegalArgumentException(
                    "Assertion failed: unexpected interpolation type; value = " +
                            interpolationType);
        }
    }

    public boolean isConstant() {
        // Reports false even when all y values are equal.
        return false;
    }

}
