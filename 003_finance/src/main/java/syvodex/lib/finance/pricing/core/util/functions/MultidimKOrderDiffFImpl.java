/*
 * Builds an algebra of multivariate functions that can report their mixed partial derivatives of
 * any order, so that results of the algebra can report them too. Sums, negation, differences,
 * products, reciprocals, quotients, compositions and variable-remapping extensions each return a
 * nested object that keeps its operands. That object computes values and derivatives from the
 * operands on every call. Nested expressions therefore form a tree, and a derivative request
 * recurses down it: products use the Leibniz rule, reciprocals a partition expansion and
 * compositions the chain rule. A derivative is requested by an order k and an array of k variable
 * indices, one per differentiation. Binary operations and composition fall back to the superclass
 * when an operand lacks derivative support.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.util.functions.Function;
import syvodex.lib.finance.pricing.util.functions.Surface;

/**
 * Implementation of the KOrderDiffFunction and of its differential algebra
 */
abstract class MultidimKOrderDiffFImpl extends MultidimFImpl implements MultidimKOrderDiffF {

    public MultidimKOrderDiffFImpl(int nVariables) {
        super(nVariables);
    }

    public Function toFunction() throws BondsException {
        return new InternalDiffFunction(this);
    };
    
    public Surface toSurface() {
        return new InternalDiffSurface(this);
    }

    /**
     * Fixes an order and an index array so that each evaluation returns that derivative of f. The
     * indices array is stored by reference, not copied, so later changes to the caller's array
     * change the result.
     */
    private class InternalMultidimF extends MultidimFImpl {

        MultidimKOrderDiffF f;
        int k;
        int[] indices;

        public InternalMultidimF(MultidimKOrderDiffF f, int k, int[] indices) {
            super(f.getNVariables());
            this.f = f;
            this.k = k;
            this.indices = indices;
        }

        public double getValueAt(double[] point) throws NotDefinedException {
            return f.getKOrderDerivative(k, indices, point);
        }
    }

    /**
     * Returns a view rather than a new expression: no symbolic derivative is formed, and every
     * evaluation calls back into getKOrderDerivative of this function with the stored order and
     * indices.
     */
    public MultidimF differentiate(int k, int[] indices) throws BondsException {
        return new InternalMultidimF(this, k, indices);
    }

    /**
     * Takes the larger of the operands' variable counts and passes the same point array to both.
     * Derivatives add term by term because differentiation is linear.
     */
    private class DiffSum extends MultidimKOrderDiffFImpl {

        private MultidimKOrderDiffF f1;
        private MultidimKOrderDiffF f2;

        public DiffSum(MultidimKOrderDiffF f1, MultidimKOrderDiffF f2) {
            super(Math.max(f1.getNVariables(), f2.getNVariables()));
            this.f1 = f1;
            this.f2 = f2;
        }

        public double getValueAt(double[] point) throws NotDefinedException {
            return f1.getValueAt(point)+f2.getValueAt(point);
        }

        public double getKOrderDerivative(int order, int[] indices, double[] point) throws NotDefinedException {
            return f1.getKOrderDerivative(order, indices, point)+f2.getKOrderDerivative(order, indices, point);
        }
    }

    public RingElement add(RingElement element) throws BondsException {
        // Non-differentiable operands go to the generic sum of the superclass, whose result does
        // not carry this derivative support.
        if (element instanceof MultidimKOrderDiffF) return new DiffSum(this, (MultidimKOrderDiffF) element);
        else return super.add(element);
    }

    /**
     * Negation applies to the value and to every derivative order alike.
     */
    private class DiffAddInv extends MultidimKOrderDiffFImpl {

        MultidimKOrderDiffF f;

        public DiffAddInv(MultidimKOrderDiffF f) {
            super(f.getNVariables());
            this.f = f;
        }

        public double getValueAt(double[] point) throws NotDefinedException {
            return -f.getValueAt(point);
        }

        public double getKOrderDerivative(int order, int[] indices, double[] point) throws NotDefinedException {
            return -f.getKOrderDerivative(order, indices, point);
        }
    }

    public RingElement add_inv() throws BondsException {
        return new DiffAddInv(this);
    }

    /**
     * Like DiffSum but subtracting, for the value and for every derivative.
     */
    private class DiffDifference extends MultidimKOrderDiffFImpl {

        MultidimKOrderDiffF f1;
        MultidimKOrderDiffF f2;

        public DiffDifference(MultidimKOrderDiffF f1, MultidimKOrderDiffF f2) {
            super(Math.max(f1.getNVariables(), f2.getNVariables()));
            this.f1 = f1;
            this.f2 = f2;
        }

        public double getValueAt(double[] point) throws NotDefinedException {
            return f1.getValueAt(point)-f2.getValueAt(point);
        }

        public double getKOrderDerivative(int order, int[] indices, double[] point) throws NotDefinedException {
            return f1.getKOrderDerivative(order, indices, point)-f2.getKOrderDerivative(order, indices, point);
        }
    }

    public RingElement sub(RingElement element) throws BondsException {
        if (element instanceof MultidimKOrderDiffF) return new DiffDifference(this, (MultidimKOrderDiffF) element);
        else return super.sub(element);
    }

    /**
     * Product whose derivatives combine derivatives of both factors, so neither operand needs to
     * know the other.
     */
    private class DiffProduct extends MultidimKOrderDiffFImpl {

        private MultidimKOrderDiffF f1;
        private MultidimKOrderDiffF f2;

        public DiffProduct(MultidimKOrderDiffF f1, MultidimKOrderDiffF f2) {
            super(Math.max(f1.getNVariables(), f2.getNVariables()));
            this.f1 = f1;
            this.f2 = f2;
        }

        public double getValueAt(double[] point) throws NotDefinedException {
            return f1.getValueAt(point)*f2.getValueAt(point);
        }

        // Leibniz rule: sums over every subset of the differentiation positions,
        // f2 takes the subset and f1 the remaining positions
        public double getKOrderDerivative(int order, int[] indices, double[] point) throws NotDefinedException {
            double sum = 0.;
            // For each subset size, the positions are enumerated as increasing combinations in
            // lexicographic order. Example with order 2: size 0 gives f1 by both indices times f2
            // at order 0, size 1 gives positions {0} and {1}, and size 2 gives {0,1}, which makes
            // four terms in all.
            for (int size=0;size<=order;size++) {
                int[] combo = new int[size];
                for (int j=0;j<=size-1;j++) combo[j]=j;
                // pos marks the slot to advance next. A slot holding -1000 was reset after a carry
                // and is refilled at the top of the loop.
                int pos = size-1;
                boolean exit = false;
                while (true) {
                    // Refills each reset slot with one more than its left neighbour, which
                    // restores an increasing combination. The slot at pos was just advanced and is
                    // never -1000, so j-1 is never negative for a slot that gets refilled.
                    if (size>0) for (int j=pos;j<=size-1;j++) if (combo[j]==-1000) combo[j] = combo[j-1]+1;
                    pos = size-1;
                    int[] subIndices = new int[size];
                    for (int j=0;j<=size-1;j++) subIndices[j] = indices[combo[j]];
                    // f2 is differentiated by the indices at the chosen positions; for size 0 this
                    // is an order-0 request with an empty array.
                    double derivative2 = f2.getKOrderDerivative(size, subIndices, point);
                    int[] otherIndices = new int[order-size];
                    int[] restPositions = new int[order-size];
                    int r = 0;
                    // Collects, in ascending order, the positions not in combo, so f1 receives the
                    // complementary order-size indices.
                    for (int j=0;j<=order-1;j++) {
                        boolean flag = false;
                        for (int p=0;p<=size-1;p++) if (combo[p]==j) {
                            flag = true;
                            break;
                        }
                        if (!flag) {
                            restPositions[r] = j;
                            r++;
                        }
                    }
                    for (int j=0;j<=order-size-1;j++) otherIndices[j] = indices[restPositions[j]];
                    sum+=f1.getKOrderDerivative(order-size,otherIndices,point)*derivative2;
                    // Advances the combination like an odometer: slot pos may hold at most
                    // order-size+pos so that the slots to its right still fit. Example with order
                    // 3 and size 2: {0,1}, then {0,2}; slot 1 then overflows to 3, slot 0 moves to
                    // 1 and slot 1 is refilled to 2, giving {1,2}. The next overflow drives pos
                    // below zero and ends this size. Size 0 has only the empty combination, so it
                    // runs once.
                    if (size>0) {
                        boolean flag;
                        do {
                            flag = false;
                            combo[pos]++;
                            if (combo[pos]>order-size+pos) {
                                combo[pos] = -1000;
                                pos--;
                                if (pos<0) {
                                    exit = true;
                                    break;
                                } else flag = true;
                            }
                        } while (flag);
                        if (exit) break;
                    } else break;
                }
            }
            return sum;
        }
    }

    public RingElement mul(RingElement element) throws BondsException {
        if (element instanceof MultidimKOrderDiffF) {
            MultidimKOrderDiffF f = (MultidimKOrderDiffF) element;
            return new DiffProduct(this, f);
        } else return super.mul(element);
    }

    private class DiffMulInv extends MultidimKOrderDiffFImpl {

        MultidimKOrderDiffF f;

        public DiffMulInv(MultidimKOrderDiffF f) {
            super(f.getNVariables());
            this.f = f;
        }

        /**
         * Copies a term one level deep: each factor list is cloned, so appending a position to a
         * factor of the copy leaves the source term unchanged. Any entry that is not a Vector
         * raises a RuntimeException.
         */
        private Vector cloneTheVector (Vector vector) {
            Vector vector1;
            vector1 = new Vector();
            for (int i=0;i<=vector.size()-1;i++) {
                if (vector.get(i) instanceof Vector) vector1.add(((Vector) vector.get(i)).clone());
                else throw new RuntimeException("Internal error: unexpected object found");
            }
            return vector1;
        }

        public double getValueAt(double[] point) throws NotDefinedException {
            // Only the value checks for a zero denominator; derivative evaluation divides by
            // powers of f without this test.
            if (f.getValueAt(point)==0.) throw new NotDefinedException("MultidimF.MulInv.getValueAt(): Division by zero when trying to invert function");
            return 1./f.getValueAt(point);
        }

        /**
         * Expands the derivative of f^-1 term by term. A term is a list of factors, each a list of
         * positions into indices that names one derivative of f, followed by a one-element list
         * holding the exponent of f. Each new position either joins one existing factor (product
         * rule on that derivative) or starts a new factor and lowers the exponent (derivative of
         * the power). The terms are thus the set partitions of the positions, for example five
         * terms for order 3.
         */
        public double getKOrderDerivative(int order, int[] indices, double[] point) throws NotDefinedException {
            Vector terms = new Vector();
            Vector first = new Vector();
            Vector head = new Vector();
            head.add(new Integer(-1));
            first.add(head);
            terms.add(first);
            // Example for order 2 with indices {a,b}: after position 0 the only term is {0} with
            // exponent -2; position 1 then yields {0,1} with exponent -2 and {0},{1} with exponent
            // -3. These evaluate to -f_ab/f^2 + 2 f_a f_b/f^3.
            for (int v=0;v<=order-1;v++) {
                Vector next = new Vector();
                for (int t=0;t<=terms.size()-1;t++) {
                    Vector term = (Vector) terms.get(t);
                    for (int p=0;p<=term.size()-2;p++) {
                        Vector copy = cloneTheVector(term);
                        ((Vector) copy.get(p)).add(new Integer(v));
                        next.add(copy);
                    }
                    Vector copy = cloneTheVector(term);
                    // The exponent list is removed first so that the new factor lands before it
                    // and the exponent stays the last element, which is where both loops read it.
                    copy.removeElementAt(copy.size()-1);
                    Vector added = new Vector();
                    added.add(new Integer(v));
                    copy.add(added);
                    int count = ((Integer) ( (Vector) term.lastElement()).get(0)).intValue();
                    count--;
                    Vector countVector = new Vector();
                    countVector.add(new Integer(count));
                    copy.add(countVector);
                    next.add(copy);
                }
                terms = next;
            }
            double sum = 0.;
            // Each term multiplies the derivatives of f named by its factors, with positions
            // mapped through indices, then scales by the coefficient and divides by f raised to
            // -count. With order 0 the single term {exponent -1} yields 1/f.
            for (int t=0;t<=terms.size()-1;t++) {
                Vector term = (Vector) terms.get(t);
                double prod = 1.;
                for (int p=0;p<=term.size()-2;p++) {
                    Vector factor = (Vector) term.get(p);
                    int[] sub = new int[factor.size()];
                    for (int q=0;q<=factor.size()-1;q++) sub[q] = indices[((Integer) factor.get(q)).intValue()];
                    prod = prod * f.getKOrderDerivative(factor.size(), sub, point);
                }
                int count = ((Integer) ((Vector) term.lastElement()).get(0)).intValue();
                // For exponent -n the coefficient is (-1)^(n-1)(n-1)!. For example, exponent -1
                // gives 1 and exponent -3 gives 2, so that term adds 2 times its factor product
                // divided by f^3.
                double coeff = 1.;
                for (int p=1;p<=-count-1;p++) coeff = coeff * (- ((double) p));
                double value = f.getValueAt(point);
                double power = 1.;
                for (int p=1;p<=-count;p++) power = power * value;
                sum = sum + prod * (coeff/power);
            }
            return sum;
        }
    }

    public FieldElement mul_inv() throws BondsException {
        return new DiffMulInv(this);
    }

    private class DiffDivision extends MultidimKOrderDiffFImpl {

        MultidimKOrderDiffF f1;
        MultidimKOrderDiffF f2;

        public DiffDivision(MultidimKOrderDiffF f1, MultidimKOrderDiffF f2) {
            super(Math.max(f1.getNVariables(), f2.getNVariables()));
            this.f1 = f1;
            this.f2 = f2;
        }

        public double getValueAt(double[] point) throws NotDefinedException {
            // Only the value checks the divisor for zero; derivatives go through the reciprocal of
            // f2.
            if (f2.getValueAt(point)==0) throw new NotDefinedException("MultidimF.Division.getValueAt(): Division by zero");
            return f1.getValueAt(point)/f2.getValueAt(point);
        }

        /**
         * Rewrites the quotient as f1 times the reciprocal of f2 on every call and delegates to
         * that product; for operands of this class that means the Leibniz expansion over the
         * partition expansion. A BondsException raised while building them is rethrown as
         * NotDefinedException.
         */
        public double getKOrderDerivative(int order, int[] indices, double[] point) throws NotDefinedException {
            try {
                MultidimKOrderDiffF f = (MultidimKOrderDiffF) f2.mul_inv();
                return ((MultidimKOrderDiffF) f1.mul(f)).getKOrderDerivative(order, indices, point);
            } catch (BondsException exception) {
                throw new NotDefinedException(exception);
            }
        }

        /**
         * Uses the same rewrite as a product with the reciprocal, so the derivative view is taken
         * of that product.
         */
        public MultidimF differentiate(int k, int[] indices) throws BondsException {
            MultidimKOrderDiffF f = (MultidimKOrderDiffF) f2.mul_inv();
            return ((MultidimKOrderDiffF) f1.mul(f)).differentiate(k, indices);
        }

    }

    public FieldElement div(FieldElement element) throws BondsException {
        if (element instanceof MultidimKOrderDiffF) return new DiffDivision(this,(MultidimKOrderDiffF) element);
        else return super.div(element);
    }

    /**
     * f1 is the outer function and f2 holds one inner function per argument of f1. The composed
     * function has nVarF2 variables and evaluates f1 at the point made of the inner values.
     */
    protected class DiffComposition extends MultidimKOrderDiffFImpl {

        private MultidimKOrderDiffF f1;
        private MultidimKOrderDiffF[] f2;
        private int nVarF1;
        private int nVarF2;

        public DiffComposition(MultidimKOrderDiffF f1, MultidimKOrderDiffF[] f2, int nVarF2) {
            super(nVarF2);
            this.f1 = f1;
            this.f2 = f2;
            this.nVarF1 = f1.getNVariables();
            this.nVarF2 = nVarF2;
        }

        public double getValueAt(double[] point) throws NotDefinedException {
            double[] innerPoints = new double[nVarF1];
            // f2 needs at least nVarF1 entries; compMulti guarantees exactly that many.
            for (int k=0;k<=nVarF1-1;k++) innerPoints[k] = f2[k].getValueAt(point);
            return f1.getValueAt(innerPoints);
        }

        /**
         * One inner factor of a chain-rule term: the derivative of f2[component] with respect to
         * the listed variable indices, whose count is the order of that derivative. The copy
         * constructor clones the index list, so extending a copy leaves the original factor
         * unchanged.
         */
        private class CommonFactor {

            public int component;
            private Vector indexes;

            public CommonFactor(int component, int index) {
                this.component = component;
                indexes = new Vector();
                indexes.add(new Integer(index));
            }

            private CommonFactor(CommonFactor factor) {
                this.component = factor.component;
                indexes = (Vector) factor.indexes.clone();
            }

            public int getN() {
                return indexes.size();
            }

            public void add(int index) {
                indexes.add(new Integer(index));
            }

            public int getIndex(int position) {
                return ((Integer) indexes.get(position)).intValue();
            }

            public Object clone() {
                return new CommonFactor(this);
            }
        }

        /**
         * Clones each inner factor and the outer argument list one level deep, so extending the
         * copy never alters the source term. Any other entry type raises a RuntimeException.
         */
        private Vector cloneTheVector (Vector source) {
            Vector copy = new Vector();
            for (int i=0;i<=source.size()-1;i++) {
                if (source.get(i) instanceof Vector) copy.add(((Vector) source.get(i)).clone());
                else if (source.get(i) instanceof CommonFactor) copy.add(((CommonFactor) source.get(i)).clone());
                else throw new RuntimeException("Internal error: unexpected object found");
            }
            return copy;
        }

        // Chain rule expanded term by term: each term holds the inner factors
        // followed by the list of components used to differentiate f1
        public double getKOrderDerivative(int order, int[] indices, double[] point) throws NotDefinedException {
            // Order 0 is plain evaluation, which also avoids reading indices[0] from an empty
            // array.
            if (order==0) return getValueAt(point);
            Vector terms = new Vector();
            // First differentiation: one term per outer argument k, the derivative of f2[k] by
            // indices[0] times the first derivative of f1 in argument k.
            for (int k=0;k<=nVarF1-1;k++) {
                Vector term = new Vector();
                term.add(new CommonFactor(k,indices[0]));
                Vector last = new Vector();
                last.add(new Integer(k));
                term.add(last);
                terms.add(term);
            }
            // Each further index either joins an existing inner factor, or, for each outer
            // argument p, starts a new inner factor on f2[p] while f1 gains a derivative in
            // argument p. Example with one outer argument and order 2: the terms are f1'(g)·g_ab
            // and f1''(g)·g_a·g_b.
            for (int v=1;v<=order-1;v++) {
                Vector next = new Vector();
                for (int t=0;t<=terms.size()-1;t++) {
                    Vector term = (Vector) terms.get(t);
                    for (int p=0;p<=term.size()-2;p++) {
                        Vector copy = cloneTheVector(term);
                        ((CommonFactor) copy.get(p)).add(indices[v]);
                        next.add(copy);
                    }
                    for (int p=0;p<=nVarF1-1;p++) {
                        Vector copy = cloneTheVector(term);
                        // The outer list is removed so that the new factor precedes it. It is then
                        // replaced by a clone of the original term's list extended with p, which
                        // keeps the outer list last.
                        copy.removeElementAt(copy.size()-1);
                        copy.add(new CommonFactor(p,indices[v]));
                        Vector last = (Vector) ((Vector) term.lastElement()).clone();
                        last.add(new Integer(p));
                        copy.add(last);
                        next.add(copy);
                    }
                }
                terms = next;
            }
            double sum = 0.;
            // Unlike DiffMulInv, factors here store variable indices themselves rather than
            // positions. Each term multiplies its inner derivatives and the derivative of f1 over
            // the arguments in its last list, taken at the inner values.
            for (int t=0;t<=terms.size()-1;t++) {
                Vector term = (Vector) terms.get(t);
                double prod = 1.;
                for (int p=0;p<=term.size()-2;p++) {
                    CommonFactor factor = (CommonFactor) term.get(p);
                    int[] sub = new int[factor.getN()];
                    for (int q=0;q<=factor.getN()-1;q++) sub[q] = factor.getIndex(q);
                    int component = factor.component;
                    prod = prod * f2[component].getKOrderDerivative(factor.getN(),sub,point);
                }
                Vector last = (Vector) term.lastElement();
                double[] innerPoints = new double[nVarF1];
                // The inner values are recomputed for every term and serve as the point for the
                // derivative of f1.
                for (int p=0;p<=nVarF1-1;p++) innerPoints[p] = f2[p].getValueAt(point);
                int[] sub = new int[last.size()];
                for (int p=0;p<=last.size()-1;p++) sub[p] = ((Integer) last.get(p)).intValue();
                double[] copyPoints = new double[nVarF1];
                for (int p=0;p<=nVarF1-1;p++) copyPoints[p] = innerPoints[p];
                sum = sum + prod * f1.getKOrderDerivative(last.size(), sub, copyPoints);
            }
            return sum;
        }
    }

    /**
     * Requires exactly one inner function per variable of this function. Null slots are replaced
     * in the caller's array by new Projection(i+1, i) objects. If every inner function supports
     * k-order derivatives, the result is a DiffComposition with as many variables as the widest
     * inner function; for example, inner functions of 2 and 3 variables give 3. Otherwise the
     * generic comp of the superclass is used.
     */
    public MultidimF compMulti(MultidimF[] fs) throws BondsException {
        if (fs.length!=getNVariables()) throw new BondsException("The vector of functions must have the length equal to the number of variables of this function; f.length = "+fs.length+"; getNVariables() = "+getNVariables());
        for (int i=0;i<=fs.length-1;i++) {
            if (fs[i]==null) fs[i] = new Projection(i+1,i);
        }
        int maxVars = -1;
        boolean allDiff = true;
        // The loop stops at the first inner function without derivative support; maxVars is only
        // needed when all of them have it.
        for (int k=0;k<=fs.length-1;k++)  {
            if (fs[k].getNVariables()>maxVars) maxVars = fs[k].getNVariables();
            if (!(fs[k] instanceof MultidimKOrderDiffF)) {
                allDiff = false;
                break;
            }
        }
        if (allDiff) {
            MultidimKOrderDiffF[] fs1 = new MultidimKOrderDiffF[fs.length];
            for (int k=0;k<=fs.length-1;k++) fs1[k] = (MultidimKOrderDiffF) fs[k];
            return new DiffComposition(this,fs1,maxVars);
        } else return super.comp(fs);
    }

    /**
     * Views f as a function of nVariables variables, where argument k of f reads variable
     * shuffle[k] of the wider point. Example: nVariables 4, shuffle {2,0} and point (a,b,c,d)
     * evaluate f(c,a).
     */
    private class DiffExtension extends MultidimKOrderDiffFImpl {

        private MultidimKOrderDiffF f;
        private int[] shuffle;
        private int[] constantIndices;

        public DiffExtension(MultidimKOrderDiffF f, int[] shuffle, int nVariables) {
            super(nVariables);
            this.f = f;
            this.shuffle = shuffle;
            Vector constants = new Vector();
            boolean found;
            // constantIndices lists, in ascending order, the variables that no argument of f
            // reads; with the example above it is {1,3}.
            for (int v=0;v<=nVariables-1;v++) {
                found = false;
                for (int s=0;s<=shuffle.length-1;s++) if (shuffle[s]==v) {
                    found = true;
                    break;
                }
                if (!found) constants.add(new Integer(v));
            }
            constantIndices = new int[constants.size()];
            for (int v=0;v<=constants.size()-1;v++) constantIndices[v] = ((Integer) constants.get(v)).intValue();
        }

        public double getValueAt(double[] point) throws NotDefinedException {
            double[] inner = new double[f.getNVariables()];
            for (int k=0;k<=f.getNVariables()-1;k++) {
                inner[k] = point[shuffle[k]];
            }
            return f.getValueAt(inner);
        }

        /**
         * Derivatives come from composing f with one Shuffle per argument, built anew on every
         * call. A BondsException from building the composition is rethrown as NotDefinedException.
         */
        public double getKOrderDerivative(int order, int[] indices, double[] point) throws NotDefinedException {
            try {
                Shuffle[] shuffles = new Shuffle[shuffle.length];
                for (int s=0;s<shuffle.length;s++) shuffles[s] = new Shuffle(shuffle,s);
                return ((MultidimKOrderDiffF) f.comp(shuffles)).getKOrderDerivative(order, indices, point);
            } catch (BondsException exception) {
                throw new NotDefinedException(exception);
            }
        }

        /**
         * Differentiates the same Shuffle composition that getKOrderDerivative builds.
         */
        public MultidimF differentiate(int k, int[] indices) throws BondsException {
            Shuffle[] shuffles = new Shuffle[shuffle.length];
            for (int s=0;s<shuffle.length;s++) shuffles[s] = new Shuffle(shuffle,s);
            return ((MultidimKOrderDiffF) f.comp(shuffles)).differentiate(k, indices);
        }

    }

    /**
     * Only the length of shuffle is validated here; its entries are used directly as indices into
     * points of nVariables values.
     */
    public MultidimF extension(int nVariables, int[] shuffle) throws BondsException {
        if (shuffle.length!=getNVariables()) throw new BondsException("MultidimFImpl.extension(): shuffle has an invalid length; length = "+shuffle.length+"; getNVaraibles() = "+getNVariables());
        return new DiffExtension(this,shuffle,nVariables);
    }

    /**
     * Integration goes through an InternalDiffFunction wrapper and only when isFunction() holds;
     * otherwise a BondsException is thrown.
     */
    public Surface integrate(int index) throws BondsException {
        if (isFunction()) return new InternalDiffFunction(this).integrate(index);
        else throw new BondsException("MultidimF.integrate(): Cannot integrate functions with more than one dimensions");
    }

    /**
     * Follows the same rule as integrate, passing the lower bound on to the wrapper.
     */
    public Function integrateFrom(double from, int index) throws BondsException {
        if (isFunction()) return new InternalDiffFunction(this).integrateFrom(from,index);
        else throw new BondsException("MultidimF.integrateFrom(): Cannot integrate functions with more than one dimensions");
    }

}
