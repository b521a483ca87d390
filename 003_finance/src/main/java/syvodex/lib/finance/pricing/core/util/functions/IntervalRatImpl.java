package syvodex.lib.finance.pricing.core.util.functions;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.util.functions.Function;

/** Implement a function defined for enumerable intervals by rational functions. For
  * any point, try to compute its containing interval and obtain the function value as the image through
  *  the rational function associated to such interval.
  */
public class IntervalRatImpl extends MultidimKOrderDiffFImpl implements IntervalRat {

    /** Create an IntervalRat function for functions with nVariables */
    protected IntervalRatImpl(int nVariables) {
        // Both limitPoints and functions stay null until an init method or caller fills them in.
        // getNVariables() reads limitPoints.length, so it must not be called on this instance
        // before limitPoints is assigned below.
        super(nVariables);
        // There is one sorted set of cut points per variable. k cut points split that axis into k
        // + 1 intervals.
        limitPoints = new SortedSet[nVariables];
        for (int i = 0; i <= nVariables - 1; i++)
            limitPoints[i] = new TreeSet();
    }

    /** A fast constructor for a function with no limit points */
    public IntervalRatImpl(Rat rat) {
        // A set with no cut points gives one interval that covers the whole axis, so a single Rat
        // fills the table and isRat() is true.
        this(rat.getNVariables());
        functions = new Rat[] { rat };
    }

    /** Initialize a function with one variable */
    public IntervalRatImpl(double[] xPoints, Rat[] rat) throws BondsException {
        super(rat[0].getNVariables());
        initOneVariable(xPoints, rat);
    }

    /** Initialize a function with two variables */
    public IntervalRatImpl(double[] xPoints, double[] yPoints,
            Rat[][] rat) throws BondsException {
        super(rat[0][0].getNVariables());
        initTwoVariables(xPoints, yPoints, rat);
    }

    /** Initialize a function with three variables */
    public IntervalRatImpl(double[] xPoints, double[] yPoints,
            double[] zPoints, Rat[][][] rat) throws BondsException {

        super(rat[0][0][0].getNVariables());
        initThreeVariables(xPoints, yPoints, zPoints, rat);
    }

    /** Initialize a function with NVariables */
    public IntervalRatImpl(SortedSet[] limitPoints, Rat[] functions)
            throws BondsException {
        super(limitPoints.length);
        initGeneral(limitPoints, functions);
    }

    /** Initialize a function with one variable */
    protected void initOneVariable(double[] xPoints, Rat[] rat)
            throws BondsException {
        // TreeSet drops duplicate values and sorts the rest. The interval count therefore comes
        // from the distinct x values, and rat.length must match that count. For example, {2, 1, 2}
        // gives cut points {1, 2}, three intervals and three functions.
        limitPoints = new SortedSet[rat[0].getNVariables()];
        for (int i = 0; i <= getNVariables() - 1; i++)
            limitPoints[i] = new TreeSet();

        for (int i = 0; i <= xPoints.length - 1; i++)
            limitPoints[0].add(new Double(xPoints[i]));

        // This runs after the sets are built, because getTotalIntervals() counts the deduplicated
        // cut points.
        if (rat.length != getTotalIntervals()) // fatal inconsistency
            throw new BondsException(
                    new StringBuffer()
                            .append(
                                    "IntervalRatImpl.IntervalRatImpl() the number of functions given is different from the deduced number of intervals;")
                            .append("functions.length = ").append(rat.length)
                            .append("; ").append("getTotalIntervals() = ")
                            .append(getTotalIntervals()).toString());
        functions = new Rat[getTotalIntervals()];
        for (int i = 0; i <= rat.length - 1; i++) {
            functions[i] = rat[i];
        }
    }

    /** Initialize a function with two variables */
    protected void initTwoVariables(double[] xPoints,
            double[] yPoints, Rat[][] rat) throws BondsException {

        // As in one variable, duplicates in xPoints or yPoints collapse, and the check below
        // compares against the collapsed counts.
        limitPoints = new SortedSet[rat[0][0].getNVariables()];
        for (int i = 0; i <= getNVariables() - 1; i++)
            limitPoints[i] = new TreeSet();

        for (int i = 0; i <= xPoints.length - 1; i++)
            limitPoints[0].add(new Double(xPoints[i]));

        for (int i = 0; i <= yPoints.length - 1; i++)
            limitPoints[1].add(new Double(yPoints[i]));

        if (rat.length * rat[0].length != getTotalIntervals()) // fatal inconsistency
            throw new BondsException(
                    new StringBuffer()
                            .append(
                                    "IntervalRatImpl.IntervalRatImpl() the number of functions given is different from the deduced number of intervals;")
                            .append("functions.length = ").append(rat.length)
                            .append(
                                    "functions[0].length = ").append(
                                            rat[0].length).append("; ").append(
                                                    "getTotalIntervals() = ")
                            .append(getTotalIntervals()).toString());

        functions = new Rat[getTotalIntervals()];
        for (int i = 0; i <= rat.length - 1; i++) {
            for (int j = 0; j <= rat[0].length - 1; j++) {
                // Row-major flattening with y varying fastest: (i, j) maps to i * ny + j. With 3 x
                // intervals and 2 y intervals, (2, 1) maps to 5. getFunctionForInterval reads the
                // array back in this same order.
                functions[i * rat[0].length + j] = rat[i][j];
            }
        }
    }

    /** Initialize a function with three variables */
    protected void initThreeVariables(double[] xPoints,
            double[] yPoints, double[] zPoints, Rat[][][] rat)
            throws BondsException {
        limitPoints = new SortedSet[rat[0][0][0].getNVariables()];
        for (int i = 0; i <= getNVariables() - 1; i++)
            limitPoints[i] = new TreeSet();

        for (int i = 0; i <= xPoints.length - 1; i++)
            limitPoints[0].add(new Double(xPoints[i]));

        for (int i = 0; i <= yPoints.length - 1; i++)
            limitPoints[1].add(new Double(yPoints[i]));

        for (int i = 0; i <= zPoints.length - 1; i++)
            limitPoints[2].add(new Double(zPoints[i]));

        if (rat.length * rat[0].length * rat[0][0].length != getTotalIntervals()) // fatal inconsistency
            throw new BondsException(
                    new StringBuffer()
                            .append(
                                    "IntervalRatImpl.IntervalRatImpl() the number of functions given is different from the deduced number of intervals;")
                            .append("functions.length = ").append(rat.length)
                            .append(
                                    "functions[0].length = ").append(
                                            rat[0].length).append(
                                                    "functions[0][0].length = ")
                            .append(rat[0][0].length).append("; ").append(
                                    "getTotalIntervals() = ").append(
                                            getTotalIntervals()).toString());
        functions = new Rat[getTotalIntervals()];
        for (int i = 0; i <= rat.length - 1; i++) {
            for (int j = 0; j <= rat[0].length - 1; j++) {
                for (int k = 0; k <= rat[0][0].length - 1; k++) {
                    // Row-major flattening with z fastest: (i, j, k) maps to (i * ny + j) * nz +
                    // k. With sizes 2, 3, 4, the entry (1, 2, 3) maps to 12 + 8 + 3 = 23.
                    functions[i * rat[0].length * rat[0][0].length + j * rat[0][0].length + k] = rat[i][j][k];
                }
            }
        }
    }

    /** Initialize a function with NVariables */
    protected void initGeneral(SortedSet[] limitPoints, Rat[] functions)
            throws BondsException {
        // Both arrays are kept by reference, not copied. Later changes to the caller's sets or
        // array also change this function.
        this.limitPoints = limitPoints;
        this.functions = functions;
        // The functions array must already be in the row-major order that getFunctionForInterval
        // expects, with the last variable varying fastest.
        if (functions.length != getTotalIntervals()) // fatal inconsistency
            throw new BondsException(
                    new StringBuffer()
                            .append(
                                    "IntervalRatImpl.IntervalRatImpl() the number of functions given is different from the deduced number of intervals;")
                            .append("functions.length = ").append(
                                    functions.length).append("; ").append(
                                            "getTotalIntervals() = ").append(
                                                    getTotalIntervals())
                            .toString());
    }

    /** Get the i th element of the set. */
    private static double getElement(SortedSet ss, int i/*0>*/) {
        // This walks the set in order, so it costs O(i). An index at or past size() makes
        // it.next() throw, and getLimitPoint turns that into a BondsException.
        Iterator it = ss.iterator();
        for (int n = 1; n <= i; n++)
            it.next();
        return ((Double) it.next()).doubleValue();
    }

    /** Map a flat interval index of me to the flat index after moving its variables by shuffle */
    private static int extendedIndex(IntervalRat me, int i, int[] shuffle,
            SortedSet[] newLimitPoints) {
        int[] newIdx = new int[newLimitPoints.length];
        for (int d = me.getNVariables() - 1; d >= 0; d--) {
            int count = me.getLimitPoints()[d].size() + 1;
            newIdx[shuffle[d]] = i % count;
            i /= count;
        }
        int n = 0;
        for (int d = 0; d <= newLimitPoints.length - 1; d++)
            n = n * (newLimitPoints[d].size() + 1) + newIdx[d];
        return n;
    }

    /** Add the limit points of <b>b</b> to the limit points of this IntervalRat */
    private void addToLimitPoints(IntervalRat b) {
        for (int i = 0; i <= getNVariables() - 1; i++) {
            // Merging the other function's cut points here makes every interval of the result lie
            // inside exactly one interval of each operand.
            limitPoints[i].addAll(b.getLimitPoints()[i]);
        }
    }

    private final static int ADD_INV = 0;
    private final static int MUL_INV = 1;
    private final static int SIMPLIFY = 2;
    private final static int CANONICAL = 3;

    private final static int ADD = 4;
    private final static int SUB = 5;
    private final static int MUL = 6;
    private final static int DIV = 7;
    private final static int COMP = 8;
    private final static int EXTENSION = 9;

    /** Make an action on the rationals */
    private final static void actions(int type, IntervalRat me)
            throws BondsException {

        // These actions change each Rat in place and return no new object.
        for (int i = 0; i <= me.getTotalIntervals() - 1; i++) {

            if (type == SIMPLIFY) {
                me.getFunctions()[i].simplify();

            } else if (type == CANONICAL) {
                me.getFunctions()[i].canonicalForm();

            } else {
                // internal error
                throw new BondsException(
                        new StringBuffer()
                                .append(
                                        "IntervalRat.action(): internal error; incompatible type; ")
                                .append("type = ").append(type).toString());
            }
        }
    }

    /** Make an action on the rationals that computes an unary operation */
    private final static IntervalRat unary(int type, IntervalRat me,
            int[] shuffle, int newNVariables) throws BondsException {
        // The limit points are copied into new sets, so the returned function shares no sets with
        // me.
        SortedSet[] newLimitPoints = null;
        if (type == EXTENSION) {
            // shuffle[j] is the new position of old variable j. shuffleInverse maps a new position
            // back to the old variable, or to -1 when no old variable moves there.
            int[] shuffleInverse = new int[newNVariables];
            for (int i = 0; i <= newNVariables - 1; i++) {
                shuffleInverse[i] = -1;
                for (int j = 0; j <= shuffle.length - 1; j++)
                    if (shuffle[j] == i)
                        shuffleInverse[i] = j;
            }
            newLimitPoints = new SortedSet[newNVariables];
            for (int i = 0; i <= newNVariables - 1; i++) {
                newLimitPoints[i] = new TreeSet();
                // A new variable with no old source gets no cut points and so only one interval.
                // The total interval count stays equal to me's, which lets the function array
                // below keep me's size; its entries are placed in the new variable order.
                if (shuffleInverse[i] != -1) {
                    for (Iterator e = me.getLimitPoints()[shuffleInverse[i]]
                            .iterator(); e.hasNext();) {
                        Double d = (Double) e.next();
                        newLimitPoints[i].add(new Double(d.doubleValue()));
                    }
                }
            }
        } else {
            newLimitPoints = new SortedSet[me.getNVariables()];
            for (int i = 0; i <= me.getNVariables() - 1; i++) {
                newLimitPoints[i] = new TreeSet();
                for (Iterator e = me.getLimitPoints()[i].iterator(); e
                        .hasNext();) {
                    Double d = (Double) e.next();
                    newLimitPoints[i].add(new Double(d.doubleValue()));
                }
            }
        }
        // Unary operations keep the interval layout, so entry i of the result comes from entry i
        // of me, except that an extension places it in the new variable order.
        Rat[] newFunctions = new Rat[me.getTotalIntervals()];

        for (int i = 0; i <= me.getTotalIntervals() - 1; i++) {
            if (type == ADD_INV) {
                newFunctions[i] = (Rat) me.getFunctions()[i].add_inv();

            } else if (type == MUL_INV) {
                newFunctions[i] = (Rat) me.getFunctions()[i].mul_inv();

            } else if (type == EXTENSION) {
                newFunctions[extendedIndex(me, i, shuffle, newLimitPoints)] = (Rat) me.getFunctions()[i].extension(
                        newNVariables, shuffle);

            } else {
                // internal error
                throw new BondsException(
                        new StringBuffer()
                                .append(
                                        "IntervalRat.unary(): internal error; incompatible type; ")
                                .append("type = ").append(type).toString());
            }
        }
        return new IntervalRatImpl(newLimitPoints, newFunctions);
    }

    /** Make an action on the rationals that computes a binary operation */
    private final static IntervalRat binary(int type, IntervalRat me,
            IntervalRat b, IntervalRat[] comps) throws BondsException {

        // The result starts with no cut points. It then takes the union of both operands' cut
        // points, and only then is its function table sized. A composition takes the cut points
        // of the inner functions.
        IntervalRatImpl result = new IntervalRatImpl(me.getNVariables());
        result.addToLimitPoints(me);
        if (b != null)
            result.addToLimitPoints(b);
        for (int k = 0; comps != null && k <= comps.length - 1; k++)
            result.addToLimitPoints(comps[k]);

        // allocate result arrays;
        result.functions = new Rat[result.getTotalIntervals()];

        // define a point for which these two intervals can be evaluated
        double[] evalPoint = new double[result.getNVariables()];
        // j is the flat index in the result table. jLoop runs like an odometer with the last
        // variable fastest, which matches the row-major order of the table.
        int j = 0; // interval pointer
        int[] jLoop = new int[result.getNVariables()];//j loop indexes
        for (int n = 0; n <= result.getNVariables() - 1; n++)
            jLoop[n] = -1;// -1 stands for the interval before the first limit point

        boolean finished = false;
        do {
            int dim = result.getNVariables() - 1;

            // construct point for which to compute the limit
            for (int n = 0; n <= result.getNVariables() - 1; n++) {
                // A point is chosen strictly inside each merged interval. Intervals are closed on
                // the left, so a cut point itself belongs to the interval that starts there. The
                // leftmost interval takes the first cut point minus 100, and an axis with no cut
                // points can take any value.
                if (jLoop[n] == -1 && result.getNIntervals(n) == 1)
                    evalPoint[n] = 0; // put anything
                else if (jLoop[n] == -1)
                    evalPoint[n] = getElement(result.limitPoints[n], 0) - 100;
                else
                    evalPoint[n] = getElement(result.limitPoints[n],
                            jLoop[n]);
            }

            if (type == ADD) { // Adding

                // Each operand is looked up at the same point. Because the cut points were merged,
                // the piece found for each operand covers this whole result interval.
                result.functions[j] = (Rat) me.getFunctionForPoint(evalPoint)
                        .add(b.getFunctionForPoint(evalPoint));

            } else if (type == SUB) { // Subtracting

                result.functions[j] = (Rat) me.getFunctionForPoint(evalPoint)
                        .sub(b.getFunctionForPoint(evalPoint));

            } else if (type == MUL) { // Multiplying

                result.functions[j] = (Rat) me.getFunctionForPoint(evalPoint)
                        .mul(b.getFunctionForPoint(evalPoint));

            } else if (type == DIV) { // Dividing

                result.functions[j] = (Rat) me.getFunctionForPoint(evalPoint)
                        .div(b.getFunctionForPoint(evalPoint));

            } else if (type == COMP) { // Composing

                // Each inner function gives its piece at the same point, and the outer function,
                // a single piece, is composed with those pieces.
                Rat[] rats = new Rat[comps.length];//subst for me
                for (int k = 0; k <= rats.length - 1; k++) {
                    rats[k] = comps[k].getFunctionForPoint(evalPoint);
                }
                result.functions[j] = (Rat) me.toRat().comp(rats);

            } else {
                // internal error
                throw new BondsException(
                        new StringBuffer()
                                .append(
                                        "IntervalRat.binary(): internal error; incompatible type; ")
                                .append("type = ").append(type).toString());
            }

            // increment indexes
            boolean incrementNext;
            do {
                incrementNext = false;
                // Once every digit has wrapped around, the loop has visited all intervals, and j
                // equals getTotalIntervals() before the loop ends.
                if (dim < 0) {
                    finished = true;
                    break;
                }
                jLoop[dim]++;
                // The index runs from -1 to nLimitPoints - 1, which is nIntervals values. When it
                // passes the end it resets to -1 and carries into the next slower variable.
                if (jLoop[dim] >= result.getNLimitPoints(dim)) {
                    jLoop[dim] = -1;
                    dim--;
                    incrementNext = true;
                }
            } while (incrementNext);
            j++;
        } while (!finished);
        return result;
    }

    /** Return the limit points for all variables */
    public SortedSet[] getLimitPoints() {
        // This returns the internal array. Any change made through it changes this function and
        // its interval count.
        return limitPoints;
    }

    /** Return a limit point */
    public double getLimitPoint(int dim, int j/*0>*/)
            throws BondsException {
        try {
            return getElement(getLimitPoints()[dim], j);
        } catch (Exception ex) { // fatal
            throw new BondsException(new StringBuffer()
                    .append("IntervalRatImpl.getLimitPoint(): invalid parameters or internal error; ")
                    .append("dimension = ").append(dim).append("; ").append(
                            "index = ").append(j).toString(), ex);
        }
    }

    /** Return the functions */
    public Rat[] getFunctions() throws BondsException {
        return functions;
    }

    /** Return one function */
    public Rat getFunction(int j/*0>*/) throws BondsException {
        // j is a flat row-major index in the range 0 to getTotalIntervals() - 1.
        return functions[j];
    }

    /** Return the number of limit points for a dimension */
    public int getNLimitPoints(int dim) {
        return limitPoints[dim].size();
    }

    /** Return the number of intervals for a dimension */
    public int getNIntervals(int dim) {
        // k cut points always give k + 1 intervals, including an axis with no cut points, which
        // gives 1.
        return limitPoints[dim].size() + 1;
    }

    /** Return the total number of intervals */
    public int getTotalIntervals() {
        // This multiplies the interval count of every axis. With no variables the product is 1.
        int total = 1;
        for (int i = 0; i <= getNVariables() - 1; i++)
            total *= getNIntervals(i);
        return total;
    }

    /** get the interval in which point falls into */
    public int[] getIntervalForPoint(double[] x) throws BondsException {
        // Extra coordinates beyond getNVariables() are ignored.
        if (x.length < getNVariables())
            throw new BondsException(
                    "Length of parameter x is less than the number of variables in IntervalRat.getIntervalForPoint");

        int[] n = new int[getNVariables()];
        for (int i = 0; i <= getNVariables() - 1; i++) {
            int j = 0;
            for (; j <= getNLimitPoints(i) - 1; j++) {
                // The test is strict, so a point equal to a cut point falls into the interval to
                // its right. With cut points {1, 3}: x = 0 gives 0, x = 1 gives 1, x = 2.9 gives
                // 1, and x = 3 or 5 gives 2. NaN fails every test and ends up in the last
                // interval.
                if (x[i] < getElement(getLimitPoints()[i], j)) {
                    break;
                }
            }
            // points beyond the last limit point fall into the last interval
            n[i] = j;
        }
        return n;
    }

    /** get the interval in which point falls into */
    public Rat getFunctionForInterval(int[] i) throws BondsException {
        if (i.length < getNVariables())
            throw new BondsException(
                    "Index length is less than the number of variables in IntervalRat.getFunctionForInterval");

        // This is the inverse of the init flattening. It is a Horner-style sum with the last
        // variable as the lowest digit. For interval counts {3, 2} and index (2, 1), the result is
        // 1 + 2 * 2 = 5.
        int n = i[getNVariables() - 1];
        int ma = getNIntervals(getNVariables() - 1);

        for (int j = getNVariables() - 2; j >= 0; j--) {
            n += i[j] * ma;
            ma *= getNIntervals(j);
        }
        return getFunctions()[n];
    }

    /** get the interval in which point falls into */
    public Rat getFunctionForPoint(double[] x) throws BondsException {
        return getFunctionForInterval(getIntervalForPoint(x));
    }

    /** True if this function can be represented as a rational */
    public boolean isRat() {
        // This is true only when every axis has no cut points.
        return getTotalIntervals() == 1;
    }

    /** Return this as a rational, if possible */
    public Rat toRat() throws BondsException {
        // Entry 0 is the whole function only when isRat() is true. Otherwise it is just the piece
        // for the lowest interval on every axis.
        return getFunctions()[0];
    }

    /** Return true if two interval rationals are equal -- if all their
     component rationals are equal */
    public boolean equals(Object obj) {
        try {
            if (obj instanceof IntervalRat) {
                IntervalRat e = (IntervalRat) obj;
                Rat[] er = e.getFunctions();
                // Only the interval count and the flattened pieces are compared, not the cut point
                // values. Two functions with equal pieces but different cuts count as equal.
                if (getTotalIntervals() != e.getTotalIntervals())
                    return false;
                for (int i = 0; i <= getTotalIntervals() - 1; i++) {
                    if (!getFunctions()[i].equals(er[i])) {
                        return false;
                    }
                }
                return true;
            } else
                return super.equals(obj);
        } catch (BondsException ex) { // fatal internal error
            // A BondsException cannot cross equals(Object), so it is wrapped in an unchecked
            // exception.
            throw new RuntimeException(
                    "Exception caught in rat.getFunctions(); probably it's an interpolation error",
                    ex);
        }
    }

    /** Return the string representation */
    public String toString() {
        String str = "";

        // j holds one interval index per variable, running from 0 to nIntervals - 1. This differs
        // from binary, whose loop starts at -1.
        int []j = new int[getNVariables()];

        for (int n = 0; n <= getNVariables() - 1; n++)
            j[n] = 0;
        boolean finished = false;
        while (!finished) {
            int dim = getNVariables() - 1;
            for (int n = 0; n <= getNVariables() - 1; n++) {

                // Interval 0 runs from -inf to the first cut point, and the last interval runs
                // from the last cut point to +inf.
                if (j[n] == 0 && getNIntervals(n) == 1)
                    str += "-inf < x" + n + " < inf;";
                else if (j[n] == 0) {
                    try {
                        str += "-inf < x" + n + " < " + getLimitPoint(n, 0);
                    } catch (Exception ex) {
                        str += "-inf < x" + n + " < <Exception>";
                    }
                } else if (j[n] == getNIntervals(n) - 1) {
                    try {
                        str += getLimitPoint(n, j[n] - 1) + " <= x" + n
                                + " < inf";
                    } catch (Exception ex) {
                        str += "<Exception> <= x" + n + " < inf";
                    }
                } else {
                    try {
                        str += getLimitPoint(n, j[n] - 1) + " <= x" + n
                                + " < " + getLimitPoint(n, j[n]);
                    } catch (Exception ex) {
                        str += "<may_be_exception> <= x" + n
                                + " < <may_be_exception>";
                    }
                }
                str += "; ";
            }
            str += "\nfunction = ";
            try {
                str += (this.getFunctionForInterval(j)).toString();
            } catch (BondsException ex) {
                str += "<Exception>";
            }
            str += "\n";

            // increment next
            boolean incrementNext;
            // The same odometer as in binary, with the last variable fastest, so the pieces print
            // in table order.
            do {
                incrementNext = false;
                if (dim < 0) {
                    finished = true;
                    break;
                }
                j[dim]++;
                if (j[dim] >= getNIntervals(dim)) {
                    j[dim] = 0;
                    dim--;
                    incrementNext = true;
                }
            } while (incrementNext);
        }
        return str;
    }

    // ---------------------------------------------- RINGELEMENT
    // implementation -----------------------------------------------

    /** Add two IntervalRats */

    public RingElement add(RingElement b) throws BondsException {
        if (b instanceof IntervalRat) {
            return binary(ADD, this, (IntervalRat) b, null);
        }
        // Any other kind of operand is handled by the generic superclass operation.
        return super.add(b);
    }

    /** Return the additive inverse of the current element */
    public RingElement add_inv() throws BondsException {
        // -1 is a placeholder. newNVariables is read only for EXTENSION.
        return unary(ADD_INV, this, null, -1);
    }

    /** Subtract two IntervalRats */
    public RingElement sub(RingElement b) throws BondsException {
        if (b instanceof IntervalRat) {
            return binary(SUB, this, (IntervalRat) b, null);
        }
        return super.sub(b);
    }

    /** Returns the zero element of this ring */
    public RingElement zero() {
        // Zero and one are constants with the same number of variables, not IntervalRats.
        return new ConstFImpl(0.0, getNVariables());
    }

    /** Returns true if this ring is a subfield of the reals */
    public boolean isSubfield() {
        return true;
    }

    /** Multiply two IntervalRats */
    public RingElement mul(RingElement b) throws BondsException {
        if (b instanceof IntervalRat) {
            return binary(MUL, this, (IntervalRat) b, null);
        }
        return super.mul(b);
    }

    /** Divide two IntervalRats */
    public FieldElement div(FieldElement b) throws BondsException {
        if (b instanceof IntervalRat) {
            return binary(DIV, this, (IntervalRat) b, null);
        }
        return super.div(b);
    }

    /** Return the inverse of this element */
    public FieldElement mul_inv() throws BondsException {
        return unary(MUL_INV, this, null, -1);
    }

    /** Return the one element (of the ring) */
    public RingElement one() {
        return new ConstFImpl(1.0, getNVariables());
    }

    // ---------------------------------------------- MULTIDIMF
    // implementation -----------------------------------------------

    /** Return the number of variables */
    public int getNVariables() {
        return limitPoints.length;
    }

    /** Return the value at a point */
    public double getValueAt(double[] x) throws NotDefinedException {
        try {
            return getFunctionForInterval(getIntervalForPoint(x))
                    .getValueAt(x);
        } catch (BondsException ex) { // fatal
            throw new NotDefinedException(ex);
        }
    }

    /** Evaluate G(F1(x,y), F2(x,y), ...) for multidimF */
    public MultidimF comp(MultidimF[] f) throws BondsException {
        // A null entry is replaced in the caller's own array by Projection(i + 1, i), so that slot
        // passes variable i through.
        for (int i = 0; i <= f.length - 1; i++) {
            if (f[i] == null)
                f[i] = new Projection(i + 1, i);
        }
        boolean b/*are all interval rats*/= true;
        for (int i = 0; i <= f.length - 1; i++) {
            if (!(f[i] instanceof IntervalRat)) {
                b = false;
                break;
            }
        }

        // The piecewise path is used only when every inner function is an IntervalRat and this
        // function is a single piece. Otherwise the generic composition is used.
        if (b && isRat()) /// if all are interval rats then use it
        {
            IntervalRat[] rats = new IntervalRat[f.length];
            for (int i = 0; i <= f.length - 1; i++)
                rats[i] = (IntervalRat) f[i];
            return binary(COMP, this, null, rats);
        } else
            return super.comp(f);
    }

    /** Do the same thing as extending variables, first for F1, then for F2 and
     so on... */
    public MultidimF extension(int newNVariables, int[] shuffle)
            throws BondsException {

        // There must be exactly one target position for each current variable.
        if (shuffle.length != getNVariables())
            throw new BondsException(
                    new StringBuffer()
                            .append(
                                    "IntervalRat.extension(): shuffle has an invalid length;")
                            .append(" length = ").append(shuffle.length).append(
                                    "; ").append("getNVaraibles() = ").append(
                                            getNVariables()).toString());

        return unary(EXTENSION, this, shuffle, newNVariables);
    }

    /** Compute the k-order derivative in a point */
    public double getKOrderDerivative(int order, int[] index, double[] x)
            throws NotDefinedException {
        try {
            // The derivative comes from the single piece that contains x, so across a cut point it
            // takes the value from the right side.
            return getFunctionForInterval(getIntervalForPoint(x)).getKOrderDerivative(
                    order, index, x);
        } catch (BondsException ex) { // fatal
            throw new NotDefinedException(ex);
        }
    }

    /** Compute the partial derivative of the current function */
    public MultidimF differentiate(int order, int[] indices)
            throws BondsException {

        Rat[] rats = new Rat[getTotalIntervals()];
        for (int i = 0; i <= getTotalIntervals() - 1; i++) {
            // Each piece is differentiated on its own, and the cut points are copied unchanged, so
            // the result keeps the same layout.
            rats[i] = (Rat) getFunction(i).differentiate(order,
                    indices);
        }
        SortedSet []sets = new SortedSet[getNVariables()];
        for (int i = 0; i <= getNVariables() - 1; i++) {
            sets[i] = new TreeSet();
            for (Iterator e = getLimitPoints()[i].iterator(); e.hasNext();) {
                Double d = (Double) e.next();
                sets[i].add(new Double(d.doubleValue()));
            }
        }
        return new IntervalRatImpl(sets, rats);
    }

    /** Reduces the rationals to their simplest form */
    public void simplify() throws BondsException {
        actions(SIMPLIFY, this);
    }

    /** Represent the rationals in the canonical form */
    public void canonicalForm() throws BondsException {
        actions(CANONICAL, this);
    }

    /** Converts to a one variable function. */
    public Function toFunction() throws BondsException {
        return new InternalIntervalFunction(this);
    }

    private Rat[] functions;

    protected SortedSet[] limitPoints;

}
