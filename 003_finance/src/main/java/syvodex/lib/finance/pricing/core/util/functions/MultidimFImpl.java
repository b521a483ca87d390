/*
 * Provides function arithmetic by building small wrapper objects instead of computing results:
 * add, sub, mul, div and their inverses return nodes that keep references to their operands and
 * evaluate them at the same point only when getValueAt is called. Composition and Extension work
 * the same way: one feeds the results of inner functions to an outer function, and the other picks
 * and reorders coordinates. Subclasses supply getValueAt and the variable count passed to the
 * constructor; zero and one are constant functions of that count.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.util.functions.Function;
import syvodex.lib.finance.pricing.util.functions.Surface;

public abstract class MultidimFImpl implements MultidimF {

    private int nVars;

    public MultidimFImpl(int nVar){
        super();
        this.nVars=nVar;
    }

    public int getNVariables() {
        return nVars;
    }

    public boolean isFunction() {
        return this.getNVariables() == 1;
    }

    public boolean isSurface() {
        return this.getNVariables() == 2;
    }

    /**
     * Feeds the single argument to f as a one-element array; toFunction, integrate and
     * integrateFrom rely on it.
     */
    private class InternalFunction extends FunctionImpl {
        MultidimF f;

        public InternalFunction(MultidimFImpl f){
            this.f=f;
        }

        public double getValueAt(double x)
                throws NotDefinedException {
            double[] dbl = new double[1];
            dbl[0] = x;
            return f.getValueAt(dbl);
        }
    }

    public Function toFunction() throws BondsException {
        return new InternalFunction(this);
    }

    private class InternalSurface extends SurfaceImpl {
        MultidimF f;

        public InternalSurface(MultidimF f){
            this.f=f;
        }

        public double getValueAt(double x,double y)
        throws NotDefinedException {
            double[] xy = new double[2];
            xy[0] = x;
            xy[1] = y;
            return f.getValueAt(xy);
        }
    }

    /**
     * No check on the variable count: f always receives exactly two coordinates, whatever
     * getNVariables reports.
     */
    public Surface toSurface() {
        return new InternalSurface(this);
    }
    private class Sum extends MultidimFImpl {

        MultidimF f1,f2;

        /**
         * Takes the larger operand variable count, so operands with 2 and 3 variables give 3; both
         * operands then receive the same full point array.
         */
        public Sum(MultidimF f1, MultidimF f2){
            super(((f1.getNVariables()>f2.getNVariables()))?
                            f1.getNVariables():
                                f2.getNVariables());
            this.f1=f1;
            this.f2=f2;
        }

        public double getValueAt(double[] x)
        throws NotDefinedException {
            return f1.getValueAt(x)+f2.getValueAt(x);
        }

    }

    /**
     * The argument is cast to MultidimF, so any other ring element throws ClassCastException; this
     * and the other operators keep references to their operands rather than copies.
     */
    public RingElement add(RingElement f)
    throws BondsException {
        return new Sum(this,(MultidimF) f);
    }

    private class AddInv extends MultidimFImpl {
        MultidimF f;

        public AddInv(MultidimF f){
            super(f.getNVariables());
            this.f=f;
        }

        public double getValueAt(double[] x)
        throws NotDefinedException {
            return -f.getValueAt(x);
        }
    }

    public RingElement add_inv() throws BondsException {
        return new AddInv(this);
    }

    private class Difference extends MultidimFImpl {

        MultidimF f1,f2;

        public Difference(MultidimF f1, MultidimF f2){
            super(((f1.getNVariables()>f2.getNVariables()))?
                            f1.getNVariables():
                                f2.getNVariables());
            this.f1=f1;
            this.f2=f2;
        }

        public double getValueAt(double[] x)
        throws NotDefinedException {
            return f1.getValueAt(x)-f2.getValueAt(x);
        }

    }

    public RingElement sub(RingElement f)
    throws BondsException {
        return new Difference(this,(MultidimF) f);
    }

    /**
     * Constant functions with this object's variable count, so combining them with it in Sum or
     * Product leaves the count unchanged.
     */
    public RingElement zero() {
        return new ConstFImpl(0,this.getNVariables());
    }

    private class Product extends MultidimFImpl {

        MultidimF f1,f2;

        public Product(MultidimF f1, MultidimF f2){
            super(((f1.getNVariables()>f2.getNVariables()))?
                            f1.getNVariables():
                                f2.getNVariables());
            this.f1=f1;
            this.f2=f2;
        }

        public double getValueAt(double[] x)
        throws NotDefinedException {
            return f1.getValueAt(x)*f2.getValueAt(x);
        }

    }

    public RingElement mul(RingElement f)
    throws BondsException {
        return new Product(this,(MultidimF) f);
    }

    private class Division extends MultidimFImpl {

        MultidimF f1,f2;

        public Division(MultidimF f1, MultidimF f2){
            super(((f1.getNVariables()>f2.getNVariables()))?
                            f1.getNVariables():
                                f2.getNVariables());
            this.f1=f1;
            this.f2=f2;
        }

        /**
         * Evaluates the denominator twice, once for the zero test and once for the quotient; an
         * exact zero throws NotDefinedException.
         */
        public double getValueAt(double[] x)
        throws NotDefinedException {
            if (f2.getValueAt(x)==0)
                throw new NotDefinedException("MultidimF.Division."+
                "getValueAt(): Division by zero");
            return f1.getValueAt(x)/f2.getValueAt(x);
        }

    }

    public boolean isSubfield() {
        return true;
    }

    public FieldElement div(FieldElement f)
    throws BondsException {
        return new Division(this,(MultidimF) f);
    }

    private class MulInv extends MultidimFImpl {
        MultidimF f;

        public MulInv(MultidimF f){
            super(f.getNVariables());
            this.f=f;
        }

        public double getValueAt(double[] x)
        throws NotDefinedException {
            if (f.getValueAt(x)==0)
                throw new NotDefinedException("MultidimF.MulInv."+
                "getValueAt(): Division by zero when trying to invert "+
                "function");
            return 1/f.getValueAt(x);
        }
    }

    /**
     * The returned node throws NotDefinedException at points where this function is exactly zero
     * and returns 1/f elsewhere.
     */
    public FieldElement mul_inv() throws BondsException {
        return new MulInv(this);
    }

    public RingElement one() {
        return new ConstFImpl(1,this.getNVariables());
    }

    /**
     * f2[i] supplies the i-th input of f1, so f2 needs at least nVarF1 entries; the point x is
     * passed unchanged to every inner function.
     */
    protected class Composition extends MultidimFImpl {

        private MultidimF f1;
        private MultidimF[] f2;
        private int nVarF1, nVarF2;

        public Composition(MultidimF f1, MultidimF[] f2,
                int nVarF2) {
            super(nVarF2);
            this.f1=f1;
            this.f2=f2;
            this.nVarF1=f1.getNVariables();
            this.nVarF2=nVarF2;
        }

        public double getValueAt(double[] x)
        throws NotDefinedException {
            double[] mX = new double[nVarF1];
            for(int i=0; i<=nVarF1-1; i++)
                mX[i]=f2[i].getValueAt(x);
            return f1.getValueAt(mX);
        }
    }

    /**
     * Checks the count of inner functions, fills null slots in place with Projection objects, and
     * sizes the result by the largest inner variable count; an empty f, possible only for a
     * zero-variable function, leaves that count at -1.
     */
    public MultidimF compMulti(MultidimF[] f)
    throws BondsException {

        if (f.length!=this.getNVariables())
            throw new BondsException("The vector of "+
                    "functions must have the length equal to the "+
                    "number of variables of this function; "+
                    "f.length = "+f.length+"; "+
                    "getNVariables() = "+this.getNVariables());

        for(int i = 0; i <= f.length-1; i++)
            if(f[i] == null) f[i] = new Projection(i+1, i);

        int res=-1;

        for(int i=0; i<=f.length-1; i++)
            if(f[i].getNVariables()>res)
                res=f[i].getNVariables();

        return new Composition(this,f,res);

    }

    /**
     * Subclasses such as MonImpl override this to build a closed form; here it is plain lazy
     * composition.
     */
    public MultidimF comp(MultidimF[] f)
    throws BondsException {

        return compMulti(f);

    }

    private class Extension extends MultidimFImpl {

        private MultidimF f;
        private int[] shuffle;

        public Extension(MultidimF f, int[] shuffle, int newNVars) {
            super(newNVars);
            this.f=f;
            this.shuffle=shuffle;
        }

        /**
         * Coordinate i of f comes from x[shuffle[i]], so shuffle {2,0} at x = (a,b,c) evaluates
         * f(c,a).
         */
        public double getValueAt(double[] x)
        throws NotDefinedException {
            double[] mX = new double[f.getNVariables()];
            for(int i=0; i<=f.getNVariables()-1; i++)
                mX[i]=x[this.shuffle[i]];
            return f.getValueAt(mX);
        }

    }

    public MultidimF extension(int newNVars, int[] shuffle) 
    throws BondsException{

        if (shuffle.length!=this.getNVariables())
            throw new BondsException("MultidimFImpl.extension():"+
                    " shuffle has an invalid length;"+
                    " length = "+shuffle.length+
                    "; getNVaraibles() = "+this.getNVariables());

        return new Extension(this,shuffle,newNVars);

    }

    /**
     * Only a one-variable function can be integrated; it is wrapped as a Function, and that
     * Function's integrate result is returned.
     */
    public Surface integrate(int variable)
    throws BondsException {
	if (isFunction())
	    return (new InternalFunction(this)).integrate(variable);
	else 
	    throw new BondsException("MultidimF.integrate(): Cannot "+
	    			     "integrate functions with more "+
	    			     "than one dimensions");
    }

    /**
     * Same one-variable restriction as integrate, delegating to integrateFrom with the lower bound
     * a.
     */
    public Function integrateFrom(double a, int variable)
    throws BondsException {
	if (isFunction())
	    return (new InternalFunction(this)).integrateFrom(a,variable);
	else 
	    throw new BondsException("MultidimF.integrateFrom(): Cannot "+
	    			     "integrate functions with more "+
	    			     "than one dimensions");
    }
    
}
