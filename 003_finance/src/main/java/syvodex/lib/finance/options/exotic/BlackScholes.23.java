/*
 * Private helpers for Black-Scholes pricing, nested inside BlackScholes: multivariate polynomial
 * arithmetic over lists of monomials, a principal component analysis that turns a history of
 * curves into interpolated surfaces, a thin pricing front end that forwards every request to a
 * Pricer, projection monomials, and batches of sequential random numbers. PolImpl builds its sums
 * and products by folding monomials one at a time into fresh copies, and the interfaces define the
 * algebra it relies on. PrincipalComponentAnalysis does all of its work in its constructor, which
 * must finish before getSurface or getSurfaces is called. Each surface it builds is evaluated
 * through getValueAt(x, y), and only y is used.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BlackScholes implements Serializable {

    /**
     * Holds every helper type privately, so none of them is reachable from outside BlackScholes;
     * it is Serializable like its enclosing class.
     */
    private static class BlackScholesImplementation implements Serializable {

        /**
         * Thrown when a function cannot be evaluated at a given point
         */
        private static class NotDefinedException extends EvaluationException {
            NotDefinedException() {
            }

            NotDefinedException(String message) {
                super(message);
            }

            NotDefinedException(Throwable cause) {
                super(cause);
            }

            NotDefinedException(String message, Throwable cause) {
                super(message, cause);
            }
        }

        /**
         * A function of two variables
         */
        private abstract static class SurfaceImpl extends MultidimFImpl implements Surface {
            /**
             * Passes 2 to the base constructor, which matches the two coordinates that getValueAt
             * reads from point.
             */
            public SurfaceImpl() {
                super(2);
            }

            /**
             * Forwards point[0] as x and point[1] as y. A point with fewer than two entries throws
             * ArrayIndexOutOfBoundsException, and any entries after the second are ignored.
             */
            public double getValueAt(double[] point) throws NotDefinedException {
                return getValueAt(point[0], point[1]);
            }

            public abstract double getValueAt(double x, double y) throws NotDefinedException;
        }

        private interface Surface extends MultidimF {
            double getValueAt(double x, double y) throws NotDefinedException;
        }

        /**
         * Interface to a generator of sequential numbers
         */
        private interface SequentialRandomGenerator {
            double getNextNumber();
        }

        /**
         * Algebra used by polynomials and their coefficients: PolImpl sums coefficients with add,
         * builds polynomial zeros with zero(), negates with add_inv and multiplies monomials with
         * mul.
         */
        private interface RingElement {
            RingElement add(RingElement other) throws EvaluationException;

            RingElement add_inv() throws EvaluationException;

            RingElement sub(RingElement other) throws EvaluationException;

            RingElement zero() throws EvaluationException;

            RingElement mul(RingElement other) throws EvaluationException;

            RingElement one() throws EvaluationException;
        }

        private interface Result {
            double getPrice();
        }

        /**
         * PolImpl answers getP with a copy of itself and getQ with one(), so a polynomial can
         * stand wherever a Rat is expected.
         */
        private interface Rat extends IntervalRat {
            Pol getP();

            Pol getQ();

            boolean isPol();

            boolean isZero();

            void divide();

            Pol getQuotient() throws EvaluationException;

            Pol getRemainder() throws EvaluationException;
        }

        /**
         * Monomials are indexed from 0 to getNMonoms() - 1. isMon and toMonR let a one-term
         * polynomial be treated as its single monomial.
         */
        private interface Pol extends Rat {
            int getNMonoms();

            Mon getMonom(int index);

            boolean isMon();

            Mon toMonR();
        }

        /**
         * In PolImpl.comp, entry i of the functions array is substituted for variable i, and
         * extension re-expresses a function over nVariables using variableMap.
         */
        private interface MultidimF extends FieldElement {
            double getValueAt(double[] point) throws NotDefinedException;

            int getNVariables();

            MultidimF comp(MultidimF[] functions) throws EvaluationException;

            MultidimF compMulti(MultidimF[] functions) throws EvaluationException;

            MultidimF extension(int nVariables, int[] variableMap) throws EvaluationException;

            boolean isFunction();

            Function toFunction() throws EvaluationException;

            boolean isSurface();

            Surface toSurface();
        }

        private interface Mon extends Pol {
            FieldElement getCoef();

            Exponent getSignature(int variable);

            void setCoef(FieldElement coef) throws EvaluationException;

            void setSignature(int variable, Exponent exponent) throws EvaluationException;

            boolean equalSignature(Mon other);

            boolean equalCoef(Mon other);
        }

        /**
         * Pricing passes contracts of this type straight to a Pricer without reading anything from
         * them.
         */
        private interface GeneralContract extends Serializable {
            CashExchange[] getAccumulatedCashflow(double from, double to, ContextGraph graph, Path path,
                    StochasticDifferentialModel model) throws EvaluationException;

            double getExpiry();

            boolean needsUpdatedModel();
        }

        private interface FieldElement extends RingElement {
            FieldElement mul_inv() throws EvaluationException;

            FieldElement div(FieldElement other) throws EvaluationException;

            boolean isSubfield();
        }

        /**
         * LexComparator orders monomials through compareTo on their exponents and acts only on
         * results of exactly 1 or -1.
         */
        private interface Exponent extends RingElement, Comparable {
            RingElement raise(RingElement base) throws EvaluationException;
        }

        /**
         * A polynomial, stored as a list of monomials
         */
        private static class PolImpl extends RatImpl implements Pol {
            /**
             * Raw list of Mon objects, one per term; its order is the insertion order until
             * canonicalForm sorts it.
             */
            private ArrayList monoms;

            protected PolImpl(int nVariables) {
                super(nVariables);
                monoms = null;
            }

            public PolImpl(Mon mon) {
                super(mon.getNVariables());
                monoms = new ArrayList<>();
                monoms.add(mon);
            }

            /**
             * mons must hold at least one monomial, because mons[0] supplies the variable count;
             * an empty array throws ArrayIndexOutOfBoundsException.
             */
            public PolImpl(Mon[] mons) {
                super(mons[0].getNVariables());
                monoms = new ArrayList<>();
                for (int i = 0; i <= mons.length - 1; i++) {
                    monoms.add(mons[i]);
                }
            }

            /**
             * Builds a new list but adds each monomial exactly as getMonom returns it, so for a
             * PolImpl source the copy and the original share the same monomial objects.
             */
            public PolImpl(Pol pol) {
                super(pol.getNVariables());
                monoms = new ArrayList<>();
                for (int i = 0; i <= pol.getNMonoms() - 1; i++) {
                    monoms.add(pol.getMonom(i));
                }
            }

            // adds mon to target, where target is a copy of source; monomials with the
            // same signature are merged by adding their coefficients
            private static void addMon(PolImpl target, Pol source, Mon mon) throws EvaluationException {
                boolean found = false;
                int unused = 0;
                // A zero monomial leaves the sum unchanged, so target stays an exact copy of
                // source.
                if (mon.isZero()) {
                    return;
                }
                int index;
                // Searches source rather than target; because target was just copied from source,
                // a match at index in source is the same position in target.
                for (index = 0; index <= source.getNMonoms() - 1; index++) {
                    if (source.getMonom(index).equalSignature(mon)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    FieldElement coef = target.getMonom(index).getCoef();
                    FieldElement otherCoef = mon.getCoef();
                    // Merges like terms: for example, 3xy added to a polynomial that already holds
                    // 2xy leaves 5xy at that index.
                    target.getMonom(index).setCoef((FieldElement) coef.add(otherCoef));
                    // The merged monomial object is shared by source and target, so this check
                    // sees the new sum. A term that cancels to zero is removed only when other
                    // terms remain, so a polynomial never loses its last monomial.
                    if (source.getMonom(index).getCoef().equals(source.getMonom(index).getCoef().zero())
                            && source.getNMonoms() > 1) {
                        target.removeMonom(index);
                    }
                } else {
                    // A zero polynomial keeps one placeholder monomial, which is dropped here so
                    // that the result holds only mon.
                    if (source.isZero()) {
                        target.removeMonom(0);
                    }
                    target.addMonom(mon);
                }
            }

            /**
             * Folds the monomials of right into left one at a time, copying the running sum before
             * each step. For example, (x + 1) + (x + 2) becomes 2x + 1 after adding x, then 2x + 3
             * after adding 2.
             */
            private static Pol addPol(Pol left, Pol right) throws EvaluationException {
                PolImpl sum = null;
                for (int i = 0; i <= right.getNMonoms() - 1; i++) {
                    sum = new PolImpl(left);
                    addMon(sum, left, right.getMonom(i));
                    left = sum;
                }
                return sum;
            }

            /**
             * Adds each monomial of pol times mon into accumulator. For example, accumulator 0,
             * pol x + 1 and mon 2y give 2xy + 2y.
             */
            public static Pol mulMon(Pol accumulator, Pol pol, Mon mon) throws EvaluationException {
                for (int i = 0; i <= pol.getNMonoms() - 1; i++) {
                    accumulator = (Pol) accumulator.add(pol.getMonom(i).mul(mon));
                }
                return accumulator;
            }

            /**
             * Distributes left over the terms of right: each term yields left times that term,
             * built from left.zero() by mulMon, and the result is added to accumulator. For
             * example, (x + 1)(x + 2) adds x^2 + x and then 2x + 2, giving x^2 + 3x + 2.
             */
            public static Pol mulPol(Pol accumulator, Pol left, Pol right) throws EvaluationException {
                for (int i = 0; i <= right.getNMonoms() - 1; i++) {
                    accumulator = (Pol) accumulator.add(mulMon((Pol) left.zero(), left, right.getMonom(i)));
                }
                return accumulator;
            }

            protected void addMonom(Mon mon) {
                monoms.add(mon);
            }

            protected void removeMonom(int index) {
                monoms.remove(index);
            }

            /**
             * True only when exactly one term is stored, whatever that term's value.
             */
            public boolean isMon() {
                return getNMonoms() == 1;
            }

            public Mon toMonR() {
                return getMonom(0);
            }

            public int getNMonoms() {
                return monoms.size();
            }

            public Mon getMonom(int index) {
                return (Mon) monoms.get(index);
            }

            /**
             * Joins the monomials' own strings with "+" in list order, without parentheses or
             * spaces.
             */
            public String toString() {
                String s = "";
                for (int i = 0; i <= getNMonoms() - 1; i++) {
                    s = s + getMonom(i).toString();
                    if (i < getNMonoms() - 1) {
                        s = s + "+";
                    }
                }
                return s;
            }

            /**
             * Equal when both have the same number of terms and every term here equals some term
             * of pol, whatever their order. Any other object falls back to the superclass
             * comparison.
             */
            public boolean equals(Object o) {
                if (o instanceof Pol) {
                    Pol pol = (Pol) o;
                    if (pol.getNMonoms() != getNMonoms()) {
                        return false;
                    }
                    for (int i = 0; i <= getNMonoms() - 1; i++) {
                        boolean found = false;
                        for (int j = 0; j <= pol.getNMonoms() - 1; j++) {
                            if (getMonom(i).equals(pol.getMonom(j))) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            return false;
                        }
                    }
                    return true;
                }
                return super.equals(o);
            }

            /**
             * Only Pol arguments take the monomial-merging path; every other element goes to
             * RatImpl.add.
             */
            public RingElement add(RingElement element) throws EvaluationException {
                if (element instanceof Pol) {
                    return addPol(this, (Pol) element);
                }
                return super.add(element);
            }

            /**
             * Starts from the zero polynomial and adds the negation of each term, so 2x - 3
             * becomes -2x + 3.
             */
            public RingElement add_inv() throws EvaluationException {
                Pol pol = (Pol) zero();
                for (int i = 0; i <= getNMonoms() - 1; i++) {
                    pol = (Pol) pol.add((Mon) getMonom(i).add_inv());
                }
                return pol;
            }

            /**
             * Subtracts by adding the negated polynomial to a copy of this.
             */
            public RingElement sub(RingElement element) throws EvaluationException {
                if (element instanceof Pol) {
                    Pol negated = (Pol) ((Pol) element).add_inv();
                    return addPol(new PolImpl(this), negated);
                }
                return super.sub(element);
            }

            /**
             * Starts the product from zero() and lets mulPol accumulate left times each term of
             * the argument.
             */
            public RingElement mul(RingElement element) throws EvaluationException {
                if (element instanceof Pol) {
                    Pol pol = (Pol) element;
                    return mulPol((Pol) zero(), this, pol);
                }
                return super.mul(element);
            }

            public boolean isSubfield() {
                return false;
            }

            /**
             * Evaluates term by term and adds the results. An empty term list gives 0.0.
             */
            public double getValueAt(double[] point) throws NotDefinedException {
                double sum = 0.0;
                for (int i = 0; i <= monoms.size() - 1; i++) {
                    sum += ((Mon) monoms.get(i)).getValueAt(point);
                }
                return sum;
            }

            // null entries are replaced by the projection on the corresponding variable
            public MultidimF comp(MultidimF[] functions) throws EvaluationException {
                // Fills null entries in place, so the caller's array is changed: with two
                // variables, a null at index 1 becomes Projection(2, 1), which returns the second
                // of two variables.
                for (int i = 0; i <= functions.length - 1; i++) {
                    if (functions[i] == null) {
                        functions[i] = new Projection(i + 1, i);
                    }
                }
                boolean allRational = true;
                // Substitution stays inside polynomial arithmetic only when every entry is a Rat;
                // a single other function sends the whole composition to the superclass.
                for (int i = 0; i <= functions.length - 1; i++) {
                    if (!(functions[i] instanceof Rat)) {
                        allRational = false;
                        break;
                    }
                }
                if (allRational) {
                    Rat[] rats = new Rat[functions.length];
                    for (int i = 0; i <= functions.length - 1; i++) {
                        rats[i] = (Rat) functions[i];
                    }
                    Rat rat = (Rat) zero();
                    // Composes each term with the substitutes and adds the results, starting from
                    // zero().
                    for (int i = 0; i <= getNMonoms() - 1; i++) {
                        rat = (Rat) rat.add(getMonom(i).comp(rats));
                    }
                    return rat;
                }
                return super.comp(functions);
            }

            /**
             * Extends each term with the same nVariables and variableMap and collects the results
             * in a new polynomial over nVariables.
             */
            public MultidimF extension(int nVariables, int[] variableMap) throws EvaluationException {
                PolImpl extended = new PolImpl(nVariables);
                for (int i = 0; i <= getNMonoms() - 1; i++) {
                    extended.addMonom((Mon) getMonom(i).extension(nVariables, variableMap));
                }
                return extended;
            }

            public void simplify() throws EvaluationException {
            }

            /**
             * Orders monomials lexicographically by their signatures, highest first
             */
            private static class LexComparator implements Comparator {
                /**
                 * Compares exponents variable by variable, and the first difference decides; a
                 * higher exponent sorts first. For example, signatures (2,0) and (1,3) give -1 at
                 * the first variable, so x^2 precedes xy^3. Monomials over different numbers of
                 * variables throw ClassCastException.
                 */
                public int compare(Object first, Object second) throws ClassCastException {
                    Mon mon = (Mon) first;
                    Mon otherMon = (Mon) second;
                    if (mon.getNVariables() != otherMon.getNVariables()) {
                        throw new ClassCastException(
                                "Trying to compare two monoms with different numbers of variables; mon1 has "
                                + mon.getNVariables() + " variables; mon2 has "
                                + otherMon.getNVariables() + " variables");
                    }
                    for (int i = 0; i <= mon.getNVariables() - 1; i++) {
                        if (mon.getSignature(i).compareTo(otherMon.getSignature(i)) == 1) {
                            return -1;
                        }
                        if (mon.getSignature(i).compareTo(otherMon.getSignature(i)) == -1) {
                            return 1;
                        }
                    }
                    return 0;
                }
            }

            /**
             * Sorts the stored list in place; no terms are merged or dropped.
             */
            public void canonicalForm() throws EvaluationException {
                Collections.sort(monoms, new LexComparator());
            }

            /**
             * Differentiation is linear, so the derivative at point is the sum of each term's
             * derivative. An EvaluationException from any term is rethrown as NotDefinedException
             * with the original as its cause.
             */
            public double getKOrderDerivative(int order, int[] variables, double[] point) throws NotDefinedException {
                try {
                    double sum = 0.0;
                    for (int i = 0; i <= getNMonoms() - 1; i++) {
                        sum += getMonom(i).getKOrderDerivative(order, variables, point);
                    }
                    return sum;
                } catch (EvaluationException e) {
                    throw new NotDefinedException(e);
                }
            }

            /**
             * Differentiates term by term and adds the results into a new polynomial that starts
             * from zero().
             */
            public MultidimF differentiate(int order, int[] variables) throws EvaluationException {
                Pol pol = (Pol) zero();
                for (int i = 0; i <= getNMonoms() - 1; i++) {
                    pol = (Pol) pol.add((Mon) getMonom(i).differentiate(order, variables));
                }
                return pol;
            }

            /**
             * Returns a new PolImpl whose list shares this polynomial's monomial objects.
             */
            public Pol getP() {
                return new PolImpl(this);
            }

            public Pol getQ() {
                return (Pol) one();
            }

            /**
             * True when every term is zero, and also true for an empty list of terms.
             */
            public boolean isZero() {
                for (int i = 0; i <= getNMonoms() - 1; i++) {
                    if (!getMonom(i).isZero()) {
                        return false;
                    }
                }
                return true;
            }
        }

        /**
         * Holds no state; every method hands its arguments unchanged to the given Pricer and
         * returns its answer.
         */
        private static class Pricing {

            public Pricing() {
            }

            /**
             * Computes the fair value
             * @param p The pricing method
             * @param g The contract we want to price, expressed as a general contract
             * @param sdm The stochastic differential model for the underlying
             * @return The fair value of the contract.
             * @throws Exception
             */

            public double getFairValue(Pricer p, GeneralContract g,
                                       StochasticDifferentialModel sdm, double t) throws Exception {
                // Keeps only the price from the Pricer's Result; getFairValueComplete returns the
                // whole Result.
                return p.getFairValue(g, sdm, t).getPrice();
            }

            public Result getFairValueComplete(Pricer p, GeneralContract g,
                                               StochasticDifferentialModel sdm, double t) throws Exception {
                return p.getFairValue(g, sdm, t);
            }

            /**
             * Computes the Delta (i.e, the first derivative of the option value w.r.t. S)
             *
             * @throws EvaluationException
             */
            public double getDelta(Pricer p, GeneralContract g,
                                   StochasticDifferentialModel sdm, double t, double e) throws EvaluationException {
                // The last argument, e, is passed through untouched here and in every Greek below;
                // its meaning belongs to the Pricer.
                return p.getDelta(g, sdm, t, e);
            }

            /**
             * Computes the Gamma (i.e the second derivative of the option value w.r.t. S)
             *
             * @throws EvaluationException
             */

            public double getGamma(Pricer p, GeneralContract g,
                                   StochasticDifferentialModel oas, double t, double e) throws EvaluationException {
                return p.getGamma(g, oas, t, e);
            }

            /**
             * Computes the Vega (i.e. the first derivative of the option value w.r.t. Sigma)
             *
             * @return The vega
             * @throws EvaluationException
             */

            public double getVega(Pricer p, GeneralContract g,
                                  StochasticDifferentialModel oas, double t, double e) throws EvaluationException {
                return p.getVega(g, oas, t, e);
            }

            /**
             * Computes the Rho (i.e. the first derivative of the option value w.r.t. the interest rate)
             *
             * @throws EvaluationException
             */

            public double getRho(Pricer p, GeneralContract g,
                                 StochasticDifferentialModel oas, double t, double e) throws EvaluationException {
                return p.getRho(g, oas, t, e);
            }

            /**
             * Computes the Theta
             *
             * @throws EvaluationException
             */

            public double getTheta(Pricer p, GeneralContract g,
                                   StochasticDifferentialModel oas, double t, double e) throws EvaluationException {
                return p.getTheta(g, oas, t, e);
            }

            /**
             * Computes the first derivative for an arbitrary variable
             *
             * @param variableName The name of the variable with respect to which we want
             * the derivative
             * @throws EvaluationException
             */

            public double getFirstDerivative(Pricer p, String variableName, GeneralContract g,
                                             StochasticDifferentialModel oas, double t, double e) throws EvaluationException {
                return p.getFirstDerivative(variableName, g, oas, t, e);
            }

            /**
             * Computes the second derivative for an arbitrary variable
             *
             * @param variableName The name of the variable with respect to which we want
             * the derivative
             * @throws EvaluationException
             */

            public double getSecondDerivative(Pricer p, String variableName, GeneralContract g,
                                              StochasticDifferentialModel oas, double t, double e) throws EvaluationException {
                return p.getSecondDerivative(variableName, g, oas, t, e);
            }

        }

        /**
         * Principal component analysis of a history of curves, using the power
         * method with deflation to extract the leading eigenvectors of the
         * covariance matrix of the curve changes
         */
        private static class PrincipalComponentAnalysis {
            /**
             * Number of maturities, the columns of the history and the size of the covariance
             * matrix.
             */
            int kMax;
            /**
             * Number of observations, the rows of the history that are read.
             */
            int tMax;
            /**
             * Number of leading components extracted; the constructor accepts only values from 2
             * to kMax.
             */
            int nVectors;
            /**
             * One surface per extracted component, in the order in which they were found.
             */
            Surface[] surface;

            /**
             * A volatility surface built by spline interpolation of a scaled eigenvector
             */
            private class PCAVolatilitySurface extends SurfaceImpl {
                /**
                 * These fields are never assigned; the constructor fills values, interpMaturities
                 * and v_interp, and getValueAt reads only those three.
                 */
                double[] eigenvector;
                double eigenvalue;
                double[] v_interp;
                double[] values;
                double[] interpMaturities;

                /**
                 * Builds spline nodes at firstMaturity followed by the first kMax entries of
                 * maturities. The value at each node is sqrt(variance) times the matching entry of
                 * vector, and the first node is pinned at zero.
                 */
                PCAVolatilitySurface(double[] vector, double variance, double[] maturities, double firstMaturity)
                        throws EvaluationException {
                    values = new double[PrincipalComponentAnalysis.this.kMax + 1];
                    interpMaturities = new double[maturities.length + 1];
                    // Rejected before Math.sqrt, which would otherwise return NaN for a negative
                    // argument.
                    if (variance < 0.0) {
                        throw new EvaluationException("Power method: negative eigenvalue");
                    }
                    double sqrt = Math.sqrt(variance);
                    values[0] = 0.0;
                    interpMaturities[0] = firstMaturity;
                    for (int i = 0; i <= PrincipalComponentAnalysis.this.kMax - 1; i++) {
                        interpMaturities[i + 1] = maturities[i];
                        // For example, variance 0.04 and a vector entry of 0.5 give 0.2 * 0.5 =
                        // 0.1 at that maturity.
                        values[i + 1] = sqrt * vector[i];
                    }
                    // Computes once the table that Interp.splint needs at every evaluation, over
                    // kMax + 1 nodes.
                    v_interp = Interp.spline(interpMaturities, values, PrincipalComponentAnalysis.this.kMax + 1, 0.0,
                            0.0);
                }

                /**
                 * Ignores x and interpolates in y across the maturities. An interpolation failure
                 * is printed and then rethrown as NotDefinedException.
                 */
                public double getValueAt(double x, double y) throws NotDefinedException {
                    try {
                        return Interp.splint(interpMaturities, values, v_interp, PrincipalComponentAnalysis.this.kMax,
                                y);
                    } catch (EvaluationException e) {
                        e.printStackTrace();
                        throw new NotDefinedException("Cannot calculate surface due to internal error.");
                    }
                }
            }

            /**
             * Does all of the work: it turns levels into changes, forms their covariance and
             * extracts nVectors components by power iteration with deflation. It then wraps each
             * component as a surface and checks it against the undeflated covariance. history
             * needs at least tMax rows of kMax columns.
             */
            PrincipalComponentAnalysis(double[][] history, double[] maturities, double tolerance, int kMax, int tMax,
                    int nVectors, double eigenvalueScale, double firstMaturity) throws EvaluationException {
                this.kMax = kMax;
                this.tMax = tMax;
                this.nVectors = nVectors;
                double[][] eigenvectors = new double[this.kMax][this.kMax];
                double[] eigenvalues = new double[this.kMax];
                double[][] levels = history;
                double[][] changes = new double[this.tMax][this.kMax];
                // The first observation has no predecessor, so its row of changes stays zero.
                for (int k = 0; k <= this.kMax - 1; k++) {
                    changes[0][k] = 0.0;
                }
                for (int t = 1; t <= this.tMax - 1; t++) {
                    for (int k = 0; k <= this.kMax - 1; k++) {
                        // Each change is the previous level minus the current one; for example, a
                        // level that moves from 2.0 to 2.5 gives -0.5.
                        changes[t][k] = levels[t - 1][k] - levels[t][k];
                    }
                }
                double[][] covariance = new double[this.kMax][this.kMax];
                double[][] originalCovariance = new double[this.kMax][this.kMax];
                double[] means = new double[this.kMax];
                // Sums each maturity's changes over all tMax rows and divides by kMax.
                for (int k = 0; k <= this.kMax - 1; k++) {
                    double sum = 0.0;
                    for (int t = 0; t <= this.tMax - 1; t++) {
                        sum += changes[t][k];
                    }
                    means[k] = sum / this.kMax;
                }
                // Fills only the upper triangle and mirrors it, which keeps the matrix symmetric.
                for (int k = 0; k <= this.kMax - 1; k++) {
                    for (int l = k; l <= this.kMax - 1; l++) {
                        double sum = 0.0;
                        for (int t = 0; t <= this.tMax - 1; t++) {
                            sum += (changes[t][k] - means[k]) * (changes[t][l] - means[l]);
                        }
                        covariance[k][l] = covariance[l][k] = sum / this.kMax;
                        // A second copy is needed because deflation overwrites covariance, and the
                        // final check must use the matrix before any deflation.
                        originalCovariance[k][l] = originalCovariance[l][k] = covariance[k][l];
                    }
                }
                // Any nVectors outside 2..kMax skips all the work and reaches the throw at the
                // end.
                if (nVectors <= this.kMax && nVectors >= 2) {
                    int m = 0;
                    while (m <= nVectors - 1) {
                        double[] current = new double[this.kMax];
                        double[] next = new double[this.kMax];
                        double norm = 0.0;
                        double unused = 0.0;
                        // starting vector of the power iteration
                        current[0] = 0.123123;
                        current[1] = -0.42314;
                        current[2] = 0.4365165;
                        current[3] = 0.600593;
                        while (true) {
                            double previousNorm = norm;
                            norm = 0.0;
                            // Multiplies the covariance by the current vector and tracks the
                            // largest absolute component, which becomes norm.
                            for (int k = 0; k <= this.kMax - 1; k++) {
                                double product = 0.0;
                                for (int l = 0; l <= this.kMax - 1; l++) {
                                    product += covariance[k][l] * current[l];
                                }
                                next[k] = product;
                                if (Math.abs(product) > norm) {
                                    norm = Math.abs(product);
                                    double maxIndex = k;
                                }
                            }
                            // A zero product would make the division below impossible, so the
                            // extraction stops with an exception.
                            if (norm == 0.0) {
                                throw new EvaluationException("Power method: null result in multiplication");
                            }
                            // Scales the product so that its largest absolute entry is 1; at
                            // convergence, norm approximates the dominant eigenvalue of the
                            // current matrix.
                            for (int k = 0; k <= this.kMax - 1; k++) {
                                next[k] /= norm;
                            }
                            double change = 0.0;
                            // Convergence is measured as the sum of the absolute differences
                            // between successive scaled vectors.
                            for (int k = 0; k <= this.kMax - 1; k++) {
                                change += Math.abs(next[k] - current[k]);
                            }
                            // Swapping the two arrays reuses them and leaves the newest vector in
                            // current.
                            double[] swap = current;
                            current = next;
                            next = swap;
                            // There is no iteration cap; the inner loop ends only through this
                            // test or an exception.
                            if (Math.abs(change) < tolerance) {
                                double squaredNorm = 0.0;
                                for (int k = 0; k <= this.kMax - 1; k++) {
                                    squaredNorm += current[k] * current[k];
                                }
                                if (squaredNorm == 0.0) {
                                    throw new EvaluationException(
                                            "Power method: null eigenvector identified m = " + m);
                                }
                                // Rescales to Euclidean length 1 before storing, which the
                                // deflation formula requires.
                                double sqrt = Math.sqrt(squaredNorm);
                                for (int k = 0; k <= this.kMax - 1; k++) {
                                    current[k] /= sqrt;
                                    eigenvectors[m][k] = current[k];
                                }
                                eigenvalues[m] = norm;
                                // deflation: remove the component just found
                                for (int k = 0; k <= this.kMax - 1; k++) {
                                    for (int l = 0; l <= this.kMax - 1; l++) {
                                        // Subtracts lambda v v^T. For example, with a diagonal
                                        // covariance whose largest entry is 4, the first pass
                                        // finds v = e1 and lambda = 4, and this leaves that entry
                                        // at 0, so the next pass finds the next largest component.
                                        covariance[k][l] = covariance[k][l]
                                                - eigenvalues[m] * eigenvectors[m][k] * eigenvectors[m][l];
                                    }
                                }
                                // Moves to the next component and breaks out of the iteration, so
                                // the fixed starting vector is used again against the deflated
                                // matrix.
                                m++;
                                break;
                            }
                        }
                    }
                    surface = new Surface[nVectors];
                    for (int n = 0; n <= nVectors - 1; n++) {
                        // The eigenvalue is divided by eigenvalueScale before its square root
                        // scales the surface: eigenvalue 2.5 with scale 250 gives variance 0.01,
                        // so each vector entry is multiplied by 0.1.
                        surface[n] = new PCAVolatilitySurface(eigenvectors[n], eigenvalues[n] / eigenvalueScale,
                                maturities, firstMaturity);
                    }
                    // checks that each eigenvector satisfies C v = lambda v
                    for (int n = 0; n <= nVectors - 1; n++) {
                        double dot = 0.0;
                        for (int k = 0; k <= this.kMax - 1; k++) {
                            dot += eigenvectors[0][k] * eigenvectors[n][k];
                        }
                        double errorSquared = 0.0;
                        for (int k = 0; k <= this.kMax - 1; k++) {
                            double applied = 0.0;
                            for (int l = 0; l <= this.kMax - 1; l++) {
                                applied += originalCovariance[k][l] * eigenvectors[n][l];
                            }
                            // For a true eigenpair, C v divided by lambda equals v, so each
                            // residual entry measures the departure from that in one coordinate.
                            double residual = applied / eigenvalues[n] - eigenvectors[n][k];
                            errorSquared += residual * residual;
                        }
                        double sqrt = Math.sqrt(errorSquared);
                        // An error above 0.001 only prints a warning; the computed surfaces are
                        // kept.
                        if (sqrt > 0.001) {
                            System.out.println(
                                    "Warning: tolerance too high in PCA (Power method); error > 1E-3 (error = "
                                    + sqrt + ")");
                        }
                    }
                    // Successful construction returns here, so the exception below is reached only
                    // when nVectors is out of range.
                    return;
                }
                throw new EvaluationException("PCA: invalid parameters - nVectors must be between 2 and "
                        + this.kMax + "; nVectors = " + nVectors);
            }

            /**
             * Valid indices run from 0 to nVectors - 1.
             */
            public Surface getSurface(int index) {
                return surface[index];
            }

            /**
             * Returns the stored array itself, so a caller that changes its elements changes this
             * object's surfaces.
             */
            public Surface[] getSurfaces() {
                return surface;
            }
        }

        /**
         * The monomial returning one of its variables
         */
        private static class Projection extends MonImpl {
            /**
             * Zero-based index of the variable returned by this monomial.
             */
            int projectedVar;

            /**
             * Requires projectedVar < nVariables, so Projection(2, 1) is valid while Projection(2,
             * 2) throws.
             */
            public Projection(int nVariables, int projectedVar) throws EvaluationException {
                super(nVariables);
                if (projectedVar >= nVariables) {
                    throw new EvaluationException(
                            "Projection.Projection(): projectedVar is greater than the number of variables (or equal); projectedVar = "
                            + projectedVar + "; nVars = " + nVariables);
                }
                this.projectedVar = projectedVar;
            }

            /**
             * The exponent is 1 on the projected variable and 0 on every other, so with three
             * variables and projectedVar 1 the signature is (0,1,0).
             */
            public Exponent getSignature(int variable) {
                if (variable == projectedVar) {
                    return new IntegerRingElement(1);
                }
                return new IntegerRingElement(0);
            }

            /**
             * The coefficient is always 1, and a new element is returned on each call.
             */
            public FieldElement getCoef() {
                return new IntegerRingElement(1);
            }

            /**
             * The signature is fixed by projectedVar and cannot be changed.
             */
            public void setSignature(int variable, Exponent exponent) throws EvaluationException {
                throw new EvaluationException("Projection.setSignature(): cannot modify the signature for a projection function");
            }

            /**
             * The coefficient is fixed at 1 and cannot be changed.
             */
            public void setCoef(FieldElement coef) throws EvaluationException {
                throw new EvaluationException("Projection.setCoef(): cannot modify the coef for a projection function");
            }

            /**
             * Compares the other monomial's coefficient with 1 and ignores its exponents.
             */
            public boolean equalCoef(Mon other) {
                return other.getCoef().equals(new IntegerRingElement(1));
            }

            /**
             * Equal only for the same variable count and an exponent match in every variable, so
             * it matches any monomial of the form c times the projected variable.
             */
            public boolean equalSignature(Mon other) {
                if (getNVariables() != other.getNVariables()) {
                    return false;
                }
                for (int i = 0; i <= getNVariables() - 1; i++) {
                    if (!other.getSignature(i).equals(getSignature(i))) {
                        return false;
                    }
                }
                return true;
            }
        }

        /**
         * Subclasses supply only getNextNumber; batches are built from repeated calls to it.
         */
        private abstract static class RandomGenerator implements SequentialRandomGenerator {
            public abstract double getNextNumber();

            /**
             * Draws count numbers in sequence, so the batch consumes generator state just as count
             * single calls would. A count of 0 gives an empty array, and a negative count throws
             * NegativeArraySizeException.
             */
            public double[] getRandomNumbers(int count) {
                double[] numbers = new double[count];
                for (int i = 0; i <= count - 1; i++) {
                    numbers[i] = getNextNumber();
                }
                return numbers;
            }
        }
    }
}
