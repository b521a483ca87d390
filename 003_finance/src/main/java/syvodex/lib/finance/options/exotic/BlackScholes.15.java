/*
 * Represents piecewise rational functions of n variables. Each variable's axis is cut by a sorted
 * set of limit points, and the resulting grid of hyperintervals is numbered with the last variable
 * varying fastest, with one rational piece stored per cell in a flat array. A point is mapped to
 * per-variable interval indices by getIntervalForPoint, and those indices are mapped to the flat
 * position by getFunctionForInterval. Arithmetic between two such functions merges both sets of
 * limit points, walks every cell of the merged grid, picks a sample point inside it and combines
 * the pieces found there; unary operations keep the grid and transform each piece. Evaluation and
 * derivatives delegate to the piece of the cell that holds the point.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Declares no members of its own; all behaviour sits in the private nested implementation class.
 */
public class BlackScholes implements Serializable {

  /**
   * Groups the interfaces, the exception and the classes that implement piecewise rational
   * functions; it holds no state itself.
   */
  private static class BlackScholesImplementation implements Serializable {

    // --------------- nested classes -----------------------------------------------------------

    private static class InternalIntervalFunction extends IntervalRatFunctionImpl {
      /**
       * The piecewise function this view was built from; the superclass receives its limit points
       * and pieces separately in the constructor.
       */
      IntervalRat f;

      /**
       * Exposes a piecewise rational function through the interval-function superclass using only
       * the limit points of the first variable, so the view is one-dimensional, while all of f's
       * pieces are passed on.
       */
      public InternalIntervalFunction(IntervalRat f) throws EvaluationException {
        // The superclass starts empty and is filled through setLimitPoints and setFunctions below,
        // so both setters must run before the object is used.
        super(null, null);
        this.f=f;
        // uses the limit points of the first variable
        SortedSet limitPointsSet=f.getLimitPoints()[0];
        // Sized from getNLimitPoints(0), which in IntervalRatImpl is the size of that same set, so
        // the iterator below yields exactly one value per slot.
        double[] limitPoints=new double[f.getNLimitPoints(0)];
        Iterator iter=limitPointsSet.iterator();
        // Each element is unboxed from Double, the type every limit-point set holds; for limit
        // points {1.0, 3.0} the array becomes [1.0, 3.0].
        for (int i=0; i<=limitPoints.length-1; i++) limitPoints[i]=((Double)iter.next()).doubleValue();
        // let's init the super class
        // Note: limitPoints come from a sorted set, so they are in ascending order

        this.setLimitPoints(limitPoints);
        // f's flat array of pieces is handed over as it is, in f's cell order.
        this.setFunctions(f.getFunctions());
      }
    }

    /**
     * Signals that a value or derivative cannot be computed at a point; getValueAt and
     * getKOrderDerivative wrap any EvaluationException into it.
     */
    private static class NotDefinedException extends EvaluationException {
      NotDefinedException() { }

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
     * Ring operations used by the piecewise functions; in IntervalRatImpl each of them builds and
     * returns a new object rather than changing the receiver.
     */
    private interface RingElement {
      RingElement add(RingElement element) throws EvaluationException;

      RingElement add_inv() throws EvaluationException;

      RingElement sub(RingElement element) throws EvaluationException;

      RingElement zero() throws EvaluationException;

      RingElement mul(RingElement element) throws EvaluationException;

      RingElement one() throws EvaluationException;
    }

    /**
     * A single rational piece; the piecewise code stores Rat pieces and combines them with the
     * ring and field operations.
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
     * Piecewise rational function over a grid of hyperintervals, giving access to each variable's
     * limit points, the flat array of pieces and the mappings from a point or from interval
     * indices to its piece.
     */
    private interface IntervalRat extends MultidimKOrderDiffF, Symbolic {
      int getNLimitPoints(int dim);

      int getNIntervals(int dim);

      int getTotalIntervals();

      SortedSet[] getLimitPoints();

      double getLimitPoint(int dim, int index) throws EvaluationException;

      Rat[] getFunctions() throws EvaluationException;

      Rat getFunction(int index) throws EvaluationException;

      int[] getIntervalForPoint(double[] x) throws EvaluationException;

      Rat getFunctionForInterval(int[] interval) throws EvaluationException;

      Rat getFunctionForPoint(double[] x) throws EvaluationException;

      boolean isRat();

      Rat toRat() throws EvaluationException;
    }

    /**
     * Function of getNVariables() real variables; getValueAt throws NotDefinedException where no
     * value exists.
     */
    private interface MultidimF extends FieldElement {
      double getValueAt(double[] x) throws NotDefinedException;

      int getNVariables();

      MultidimF comp(MultidimF[] fct) throws EvaluationException;

      MultidimF compMulti(MultidimF[] fct) throws EvaluationException;

      MultidimF extension(int finalDimension, int[] shuffle) throws EvaluationException;

      boolean isFunction();

      Function toFunction() throws EvaluationException;

      boolean isSurface();

      Surface toSurface();
    }

    /**
     * One-variable function, reached from a MultidimF through toFunction.
     */
    private interface Function extends MultidimF {
      double getValueAt(double x) throws NotDefinedException;

      Surface integrate(int variable) throws EvaluationException;

      Function integrateFrom(double start, int variable) throws EvaluationException;
    }

    /**
     * Adds division and the multiplicative inverse to the ring operations; IntervalRatImpl answers
     * true to isSubfield.
     */
    private interface FieldElement extends RingElement {
      FieldElement mul_inv() throws EvaluationException;

      FieldElement div(FieldElement element) throws EvaluationException;

      boolean isSubfield();
    }

    // IntervalRatImpl implements a n-variables interval-wise rational function,
    // i.e. a function that is defined in a partition of R^n into hyperintervals by
    // n-variate rational functions in each hyperbox.
    // For each variable the set of the limit points is the same
    // for all the functions that belong to an IntervalRatImpl
    private static class IntervalRatImpl
            extends MultidimKOrderDiffFImpl
            implements IntervalRat {

      // limit points in each dimension, it has length = number of variables
      // the sorted set for the dimension i is in limitPoints[i]
      // They are SortedSet<Double>
      protected SortedSet limitPoints[];

      // the function in each hyperinterval, all in one 1-dim array;
      // the last dimension varies fastest (see getFunctionForInterval())
      private Rat functions[];

      // Creates an empty IntervalRat object
      protected IntervalRatImpl(int nVariables) {
        // Creates one empty TreeSet per variable and leaves functions null; binary fills functions
        // after merging limit points, so the object is not usable until then.
        super(nVariables);
        this.limitPoints = new SortedSet[nVariables];
        for (int i=0; i<=nVariables-1; i++)
          this.limitPoints[i]=new TreeSet();
      }

      // Defines a one piece IntervalRat from a ordinary rational
      public IntervalRatImpl(Rat p) {
        // With no limit points every variable has a single interval, so getTotalIntervals() is 1
        // and the single piece p covers all of R^n.
        this(p.getNVariables());
        Rat[] f =new Rat[1];
        f[0]=p;
        this.functions=f;
      }

      // Defines an IntervalRat from a uni-dimensional array of limitPoints and functions.
      // Note that functions must have one element more than limitPoints.
      // functions[0] is the function in the interval (-inf, limitPoints[0]),
      // functions[1] the function in the interval [limitPoints[0], limitPoints[1])
      // and so on.
      public IntervalRatImpl(double limitPoints[], Rat functions[]) throws EvaluationException {
        // The number of variables is taken from the first piece; the helper rebuilds limitPoints
        // so that the count check uses the final grid.
        super(functions[0].getNVariables());
        initOneVariable(limitPoints, functions);
      }

      /**
       * functions[i][j] is the piece for interval i of the first variable and interval j of the
       * second, so it needs (len1+1) by (len2+1) pieces once duplicate limit points are removed.
       */
      public IntervalRatImpl(double limitPointsDim1[], double limitPointsDim2[], Rat functions[][]) throws EvaluationException {
        super(functions[0][0].getNVariables());
        initTwoVariables(limitPointsDim1, limitPointsDim2, functions);
      }

      /**
       * Same as the two-variable form with a third index; functions[0][0][0] fixes the variable
       * count.
       */
      public IntervalRatImpl(double limitPointsDim1[], double limitPointsDim2[], double limitPointsDim3[], Rat functions[][][]) throws EvaluationException {
        super(functions[0][0][0].getNVariables());
        initThreeVariables(limitPointsDim1, limitPointsDim2, limitPointsDim3, functions);
      }

      /**
       * Takes the per-variable sets and the flat piece array as they are, in last-variable-fastest
       * order.
       */
      public IntervalRatImpl(SortedSet[] limitPoints, Rat[] functions) throws EvaluationException {
        super(limitPoints.length);
        initGeneral(limitPoints, functions);
      }
      /////////////
      // Initializers
      ////////////

      // non public initializers helper methods
      protected void initOneVariable(double limitPoints[], Rat functions[]) throws EvaluationException {
        // get the number of dimensions
        this.limitPoints=new SortedSet[functions[0].getNVariables()];
        // Every variable after the first gets an empty set, so it has a single interval.
        for (int i=0; i<=getNVariables()-1; i++)
          this.limitPoints[i]=new TreeSet();
        // Values go through a TreeSet, so unsorted input is sorted and duplicates collapse; the
        // piece count must then match, for example two distinct limit points need exactly three
        // pieces.
        for (int i=0; i<=limitPoints.length-1; i++)
          this.limitPoints[0].add(new Double(limitPoints[i]));
        // Checked after the sets are built because getTotalIntervals() reads them; a mismatch
        // throws before any piece is stored.
        if (functions.length != getTotalIntervals())  {
          throw new EvaluationException("IntervalRatImpl.IntervalRatImpl() the number of functions given is different from the deduced number of intervals"+
                  ";functions.length = "+functions.length+"; getTotalIntervals() = "+getTotalIntervals());
        }
        this.functions=new Rat[getTotalIntervals()];
        // The array is copied slot by slot, so later changes to the caller's array do not reach
        // this object, though the Rat pieces themselves are shared.
        for (int i=0; i<=functions.length-1; i++) this.functions[i]=functions[i];
      }

      protected void initTwoVariables(double limitPointsDim1[], double limitPointsDim2[], Rat functions[][]) throws EvaluationException {
        // get the number of dimensions
        this.limitPoints=new SortedSet[functions[0][0].getNVariables()];
        for (int i=0; i<=getNVariables()-1; i++)
          this.limitPoints[i]=new TreeSet();
        for (int i=0; i<=limitPointsDim1.length-1; i++) this.limitPoints[0].add(new Double(limitPointsDim1[i]));
        for (int i=0; i<=limitPointsDim2.length-1; i++) this.limitPoints[1].add(new Double(limitPointsDim2[i]));
        // The product uses functions[0].length for every row, so all rows are expected to have
        // that length.
        if (functions.length*functions[0].length != getTotalIntervals())  {
          throw new EvaluationException("IntervalRatImpl.IntervalRatImpl() the number of functions given is different from the deduced number of intervals"+
                  ";functions.length = "+functions.length+"functions[0].length = "+functions[0].length+
                  "; getTotalIntervals() = "+getTotalIntervals());
        }
        this.functions=new Rat[getTotalIntervals()];
        // Row-major flattening puts piece (i, j) at i*rowLength + j, the order
        // getFunctionForInterval reads; with rows of 3, piece (1, 2) lands at 5.
        for (int i=0; i<=functions.length-1; i++)
          for (int j=0; j<=functions[0].length-1; j++)
            this.functions[i*functions[0].length+j]=functions[i][j];
      }

      protected void initThreeVariables(double limitPointsDim1[], double limitPointsDim2[], double limitPointsDim3[],
              Rat functions[][][]) throws EvaluationException {
        // get the number of dimensions
        this.limitPoints=new SortedSet[functions[0][0][0].getNVariables()];
        for (int i=0; i<=getNVariables()-1; i++)
          this.limitPoints[i]=new TreeSet();

        for (int i=0; i<=limitPointsDim1.length-1; i++) this.limitPoints[0].add(new Double(limitPointsDim1[i]));
        for (int i=0; i<=limitPointsDim2.length-1; i++) this.limitPoints[1].add(new Double(limitPointsDim2[i]));
        for (int i=0; i<=limitPointsDim3.length-1; i++) this.limitPoints[2].add(new Double(limitPointsDim3[i]));
        // Same count check as above, with the extra third dimension in the product.
        if (functions.length*functions[0].length*functions[0][0].length != getTotalIntervals())  {
          throw new EvaluationException("IntervalRatImpl.IntervalRatImpl() the number of functions given is different from the deduced number of intervals"+
                  ";functions.length = "+functions.length+"functions[0].length = "+functions[0].length+
                  "functions[0][0].length = "+functions[0][0].length+
                  "; getTotalIntervals() = "+getTotalIntervals());
        }
        this.functions=new Rat[getTotalIntervals()];
        // Flattened with k fastest; with inner sizes 2 and 3, piece (1, 0, 2) goes to 1*6 + 0*3 +
        // 2 = 8.
        for (int i=0; i<=functions.length-1; i++)
          for (int j=0; j<=functions[0].length-1; j++)
            for (int k=0; k<=functions[0][0].length-1; k++)
              this.functions[i*functions[0].length*functions[0][0].length+j*functions[0][0].length+k]=functions[i][j][k];
      }

      protected void initGeneral(SortedSet[] limitPoints, Rat[] functions) throws EvaluationException {
        // Both arrays are kept by reference, not copied, so callers must not change the sets or
        // the array afterwards; unary, binary and differentiate pass freshly built ones.
        this.limitPoints=limitPoints;    
        this.functions=functions;
        // The total is the product over variables of (limit points + 1); for example 2 and 1 limit
        // points need 3*2 = 6 pieces.
        if (functions.length != getTotalIntervals())  {
          throw new EvaluationException("IntervalRatImpl.IntervalRatImpl() the number of functions given is different from the deduced number of intervals"+
                  ";functions.length = "+functions.length+"; getTotalIntervals() = "+getTotalIntervals());
        }
      }

      // get an element of a set
      private static double getElement(SortedSet s, int index) {
        // Walks the sorted set from its start, so the cost grows with index; an index past the end
        // makes the final next() throw NoSuchElementException, which getLimitPoint wraps.
        Iterator iter=s.iterator();
        for (int i=1; i<=index; i++) iter.next();
        return ((Double)iter.next()).doubleValue();
      }

      private void addToLimitPoints(IntervalRat fct) {
        // Merges fct's limit points into this object's sets variable by variable, and the union
        // keeps them sorted and unique; fct is read for each of this object's variables.
        for (int i=0; i<=getNVariables()-1; i++) {
          limitPoints[i].addAll(fct.getLimitPoints()[i]);
        }
      }

      // -------------- recursive functions -------------------------------------------
      private static final int ADD_INV=0;
      /**
       * Operation codes shared by actions, unary and binary; each of those methods accepts only
       * its own subset and throws on any other code.
       */
      private static final int MUL_INV=1;
      private static final int SIMPLIFY=2;
      private static final int CANONICAL=3;

      private static final int ADD=4;
      private static final int SUB=5;
      private static final int MUL=6;
      private static final int DIV=7;

      private static final int COMP=8;

      private static final int EXTENSION=9;

      /**
       * Runs simplify or canonicalForm on every piece in place, so the receiver itself changes and
       * nothing new is returned.
       */
      private static final void actions(int type, IntervalRat fct) throws EvaluationException {
        for (int i=0; i<=fct.getTotalIntervals()-1; i++) {
          if (type == SIMPLIFY) fct.getFunctions()[i].simplify();
          else if (type == CANONICAL) fct.getFunctions()[i].canonicalForm();
          else throw new EvaluationException("IntervalRat.action(): internal error; incompatible type; type = "+type);
        }
      }

      /**
       * Builds a new piecewise function with the same cell count as fct by applying add_inv,
       * mul_inv or extension to each piece; limit points are copied into new sets, so the result
       * shares none with fct; extension and newDim are read only for EXTENSION.
       */
      private static final IntervalRat unary(int type, IntervalRat fct, int[] extension, int newDim) throws EvaluationException {
        // unary operations
        SortedSet newLimitPoints[];
        if (type==EXTENSION) {
          // compute the newLimitPoints
          int limitPointPosition[]=new int[newDim];
          // For each target variable i, finds the source variable j with extension[j] == i; if
          // several match, the last j wins, and targets that no source maps to keep -1.
          for (int i=0; i<=newDim-1; i++) {
            limitPointPosition[i]=-1;
            // search the i in extension
            for (int j=0; j<=extension.length-1; j++) {
              if (extension[j] == i) {
                // the limit points of dimension i come from dimension j
                limitPointPosition[i]=j;
              }
            }
          }
          newLimitPoints=new SortedSet[newDim];
          for (int i=0; i<=newDim-1; i++) {
            newLimitPoints[i]=new TreeSet();
            // A target without a source gets an empty set and so spans one interval; for example,
            // extension {2, 0} with newDim 3 gives target 0 the points of source 1, target 1 none
            // and target 2 the points of source 0.
            if (limitPointPosition[i] != -1) {
              for (Iterator iter=fct.getLimitPoints()[limitPointPosition[i]].iterator(); iter.hasNext(); ) {
                Double d=(Double)iter.next();
                newLimitPoints[i].add(new Double(d.doubleValue()));
              }
            }
          }  
        } else {
          // copy the limit points of fct
          newLimitPoints=new SortedSet[fct.getNVariables()];
          for (int i=0; i<=fct.getNVariables()-1; i++) {
            newLimitPoints[i]=new TreeSet();
            for (Iterator iter=fct.getLimitPoints()[i].iterator(); iter.hasNext(); ) {
              Double d=(Double)iter.next();
              newLimitPoints[i].add(new Double(d.doubleValue()));
            }
          }  
        }
        // The pieces keep fct's flat order; only the pieces themselves are transformed.
        Rat functions[]=new Rat[fct.getTotalIntervals()];
        for (int i=0; i<=fct.getTotalIntervals()-1; i++) {
          if (type == ADD_INV) functions[i]=(Rat) fct.getFunctions()[i].add_inv();
          else if (type==MUL_INV) functions[i]=(Rat) fct.getFunctions()[i].mul_inv();
          else if (type==EXTENSION) {
            functions[i]=(Rat) fct.getFunctions()[i].extension(newDim, extension);
          } else throw new EvaluationException("IntervalRat.unary(): internal error; incompatible type; type = "+type);
        }
        // The constructor checks that the piece count equals the product of interval counts of the
        // new sets.
        return new IntervalRatImpl(newLimitPoints, functions);
      }

      /**
       * Combines two piecewise functions cell by cell on the grid formed by the union of their
       * limit points; for COMP, fct1 is the outer function and composition supplies the inner
       * ones. Cells are visited in the same last-variable-fastest order as the flat array, so
       * index matches getFunctionForInterval.
       */
      private static final IntervalRat binary(
              int type,
              IntervalRat fct1,
              IntervalRat fct2,
              IntervalRat[] composition)
              throws EvaluationException
      {
        // binary operations
        // create temporary IntervalRat
        IntervalRatImpl tempIRat=new IntervalRatImpl(fct1.getNVariables());
        // the limit points are the union of those of both operands
        tempIRat.addToLimitPoints(fct1);
        tempIRat.addToLimitPoints(fct2);
        // one function for every interval of the union
        tempIRat.functions=new Rat[tempIRat.getTotalIntervals()];
        // Sample point inside the current cell; each operand's piece can be looked up here because
        // every operand boundary is also a boundary of the merged grid, so no cell straddles two
        // pieces of one operand.
        double tempX[]=new double[tempIRat.getNVariables()];
        int index=0;
        // currentIntervals[i] is -1 for the first interval of variable i and k for the interval
        // that opens at limit point k, which is interval k+1; this offset lets a limit point
        // itself serve as the sample.
        int currentIntervals[]=new int[tempIRat.getNVariables()];
        // index of the dimension being advanced
        int indexDim;
        // All counters start at -1, the first cell.
        for (int i=0; i<=tempIRat.getNVariables()-1; i++) currentIntervals[i]=-1;
        boolean finish=false;
        do {
          // compute a point of the hyperinterval
          indexDim=tempIRat.getNVariables()-1;
          // A sample equal to a limit point falls in the interval that point opens, since
          // getIntervalForPoint tests x < limit; with merged points {1, 3} for one variable, the
          // samples -99, 1 and 3 hit intervals 0, 1 and 2.
          for (int i=0; i<=tempIRat.getNVariables()-1; i++) {
            // first interval: a point below the first limit point (0 if there are none),
            // otherwise the limit point that opens the interval
            if (currentIntervals[i] == -1 &&
                    tempIRat.getNIntervals(i)==1) tempX[i]=0.0;
              else if (currentIntervals[i] == -1) tempX[i]=IntervalRatImpl.getElement(tempIRat.limitPoints[i], 0)-100;
              else tempX[i]=IntervalRatImpl.getElement(tempIRat.limitPoints[i], currentIntervals[i]);
          }
          // combine the functions of both operands on this interval
          if (type==ADD) tempIRat.functions[index]=(Rat) fct1.getFunctionForPoint(tempX).add(fct2.getFunctionForPoint(tempX));
          else if (type==SUB) tempIRat.functions[index]=(Rat) fct1.getFunctionForPoint(tempX).sub(fct2.getFunctionForPoint(tempX));
          else if (type==MUL) tempIRat.functions[index]=(Rat) fct1.getFunctionForPoint(tempX).mul(fct2.getFunctionForPoint(tempX));
          else if (type==DIV) tempIRat.functions[index]=(Rat) fct1.getFunctionForPoint(tempX).div(fct2.getFunctionForPoint(tempX));
          else if (type == COMP) {
            // Each inner function contributes its own piece at the same sample point, and the
            // outer piece is composed with them.
            Rat[] comp=new Rat[composition.length];
            for (int i=0; i<=comp.length-1; i++) {
              comp[i]=composition[i].getFunctionForPoint(tempX);
            }
            tempIRat.functions[index] =(Rat) fct1.getFunctionForPoint(tempX).comp(comp);
          }
          else throw new EvaluationException("IntervalRat.binary(): internal error; incompatible type; type = "+type);
          // Odometer step: increments the last variable's counter, and when it passes the last
          // limit point resets it to -1 and carries into the previous variable; a carry out of
          // variable 0 ends the walk.
          do {
            finish=false;
            // if we are at the maximum index, finish
            if (indexDim<0) {
              // Reached only after the carry has left every variable, so the cell just filled was
              // the last one.
              finish=true;
              break;
            }
            currentIntervals[indexDim]++;
            // Counters run from -1 to nLimitPoints-1, which gives nIntervals values per variable;
            // two limit points give -1, 0 and 1.
            if (currentIntervals[indexDim] >= tempIRat.getNLimitPoints(indexDim)) {
              // when an index reach max, it turn to -1 (not to 0!!!)
              currentIntervals[indexDim]=-1;
              indexDim--;
            } else break;
          } while (true);
          // the index of the functions, goes ahead 1-by-1 when the for goes ahead
          index++;
        } while (!finish);
        // After the walk, index equals getTotalIntervals(), for example 3 in the one-variable
        // case, so every slot has been filled.
        return tempIRat;
      }

      // --------------- public methods

      // returns the limit points of each variable
      public SortedSet[] getLimitPoints() {
        // Returns the internal array and its sets directly, so changing them changes this
        // function's grid.
        return this.limitPoints;
      }

      // search the element in position index
      // index staring with 0 (i.e. the first element has index 0)
      // raise an exception if there is no such an index
      public double getLimitPoint(int dim, int index) throws EvaluationException {
        // index counts from 0 in ascending order; any failure, such as an index past the last
        // point or a bad dimension, is rethrown as an EvaluationException carrying the cause.
        try {
          return getElement(getLimitPoints()[dim], index);
        } catch (Exception e) {
          throw new EvaluationException("IntervalRatImpl.getLimitPoint(): invalid parameters or internal error"+
                  "; dimension = "+dim+"; index = "+index, e);
        }
      }

      public Rat[] getFunctions() throws EvaluationException {
        return this.functions;
      }

      /**
       * No bounds check here; an out-of-range index throws ArrayIndexOutOfBoundsException.
       */
      public Rat getFunction(int index) throws EvaluationException {
        return functions[index];
      }
      
      public int getNLimitPoints(int dim) {
        return limitPoints[dim].size();
      }

      /**
       * k limit points cut an axis into k+1 intervals, the two outer ones unbounded.
       */
      public int getNIntervals(int dim) {
        return limitPoints[dim].size()+1;
      }

      /**
       * Product of the per-variable interval counts; with no variables it is 1.
       */
      public int getTotalIntervals() {
        int product=1;
        for (int i=0; i<=getNVariables()-1; i++)
          product = product * this.getNIntervals(i);
        return product;
      }

      // Returns, for each variable, the index of the interval that holds the
      // corresponding component of x.
      // x can have a bigger size then the number of variables.
      public int[] getIntervalForPoint(double x[]) throws EvaluationException {
        // Components of x beyond the variable count are ignored; fewer components throw.
        if (x.length < this.getNVariables()) throw new EvaluationException("Length of parameter x is less than the number of variables in IntervalRat.getIntervalForPoint");
        int ret[]=new int[getNVariables()];
        for (int i=0; i<=getNVariables()-1; i++) {
          int j;
          // Counts the limit points not greater than x[i], which is the interval index; with
          // points {1, 3}, x = 0.5 gives 0, x = 2 gives 1 and x = 3 gives 2.
          for (j=0; j<=getNLimitPoints(i)-1; j++) {
            if (x[i] < getElement(this.getLimitPoints()[i], j)) break;
          }
          ret[i]=j;
        }
        return ret;
      }

      // integer must have at least this.getNVariables() elements
      public Rat getFunctionForInterval(int integer[]) throws EvaluationException {
        // Extra entries are ignored; each entry must lie in 0..getNIntervals(i)-1, or the position
        // can land on another cell or outside the array.
        if (integer.length < this.getNVariables()) throw new EvaluationException("Index length is less than the number of variables in IntervalRat.getFunctionForInterval");
        // to get the position:
        // get the last element: let's call it e^1.
        // get the second last element: let's call it e^2 and so on.
        // the position is given by
        // e^1 + size of dimension 1 * e^2 + size of dimension 1 * size of dimension 2 * e^3 +...
        int position=integer[this.getNVariables()-1];
        // Accumulates with the last index fastest; with 3 intervals in variable 0 and 2 in
        // variable 1, indices [2, 1] give 1 + 2*2 = 5, the last slot of 6.
        int coefficient=this.getNIntervals(this.getNVariables()-1);
        for (int i=this.getNVariables()-2; i>=0; i--) {
          position+=integer[i]*coefficient;
          coefficient *=this.getNIntervals(i);
        }
        return this.getFunctions()[position];
      }

      // returns the function of the interval that holds the point x
      public Rat getFunctionForPoint(double x[]) throws EvaluationException {
        // Chains the two lookups, so x needs at least getNVariables() components.
        return this.getFunctionForInterval(this.getIntervalForPoint(x));
      }

      public boolean isRat() {
        // True only for a single cell, that is, when no axis has a limit point.
        if (this.getTotalIntervals() == 1) return true;
        else return false;
      }

      public Rat toRat() throws EvaluationException {
        // Returns the first piece, which is the whole function only when isRat() holds.
        return this.getFunctions()[0];
      }

      public boolean equals(Object obj) {
        try {
          // Two piecewise functions count as equal here when they have the same number of cells
          // and equal pieces slot by slot; the limit points are not compared.
          if (obj instanceof IntervalRat) {
            IntervalRat fct=(IntervalRat)obj;
            Rat[] functions=fct.getFunctions();
            if (this.getTotalIntervals() != fct.getTotalIntervals()) return false;
            for (int i=0; i<=this.getTotalIntervals()-1; i++) if (!this.getFunctions()[i].equals(functions[i])) return false;
            return true;
          } else return super.equals(obj);
        } catch (EvaluationException evalX) {
          // getFunctions is declared to throw EvaluationException, which equals cannot, so the
          // exception is rethrown unchecked.
          throw new RuntimeException("Exception caught in rat.getFunctions(); probably it's an interpolation error", evalX);
        }
      }

      /**
       * Lists every cell in flat-array order, printing each variable's bounds and then the piece,
       * using the same odometer as binary but with counters from 0 to nIntervals-1.
       */
      public String toString() {
        String ret="";
        int i=getNVariables()-1;
        int impossible=0;
        int index[] =new int[getNVariables()];
        for (int c=0; c<=getNVariables()-1; c++) index[c]=0;
        do {
          for (int coor=0; coor<=getNVariables()-1; coor++) {
            // The text for a variable depends on whether it has one interval or is in its first,
            // last or a middle interval; interval k spans from limit k-1 to limit k.
            if (index[coor]==0 &&
                    getNIntervals(coor)==1) ret += "-inf < x"+coor+" < inf;";
            else if (index[coor]==0) {
              try {
                ret += "-inf < x"+coor+" < "+getLimitPoint(coor,0);
              } catch (Exception e) {
                ret += "-inf < x"+coor+" < <Exception>";
              }
            } else if (index[coor]==getNIntervals(coor)-1) {
               try {
                ret += getLimitPoint(coor,index[coor]-1)+" <= x"+coor+" < inf";
              } catch (Exception e) {
                ret += "<Exception> <= x"+coor+" < inf";
              }
            } else {
              try {
               ret += getLimitPoint(coor,index[coor]-1)+" <= x"+coor+" < "+getLimitPoint(coor,index[coor]);
              } catch (Exception e) {
                ret += "<may_be_exception> <= x"+coor+" < <may_be_exception>";
              }
            }
            ret +="; ";
          }
          ret += "\nfunction = ";
          try {
            ret += getFunctionForInterval(index).toString();
          } catch (EvaluationException e) {
            ret += "<Exception>";
          }
          ret += "\n";
          // Advances the cell indices with the last variable fastest; a carry past variable 0 sets
          // impossible and ends the listing.
          do {
          if (i<0) {
            impossible=1;
            break;
          }
          if (++index[i]>=getNIntervals(i)) {
            index[i]=0;
             i--;
            continue;
          } else break;
          } while (true);
          if (impossible==1) break;
          // Starts again from the last variable for the next step.
          i=getNVariables()-1;
        } while (true);
        return ret;
      }

      //////////////
      // IntervalRat-IntervalRat functions
      /////////////
      public RingElement add(RingElement f1) throws EvaluationException {
        // Piecewise operands go through binary on the merged grid; anything else is left to the
        // superclass.
        if (f1 instanceof IntervalRat) return binary(ADD, this, (IntervalRat)f1, null);
        else return super.add(f1);
      }

      public RingElement add_inv() throws EvaluationException {
        // Negates each piece on the unchanged grid.
        return unary(ADD_INV, this, null, -1);
      }

      public RingElement sub(RingElement f1) throws EvaluationException {
        if (f1 instanceof IntervalRat) return binary(SUB, this, (IntervalRat)f1, null);
        else return super.sub(f1);
      }

      public RingElement zero() {
        // Returns a ConstFImpl built from 0.0 and this function's variable count, not a piecewise
        // object.
        return new ConstFImpl(0.0, this.getNVariables());
      }

      public boolean isSubfield() {
        return true;
      }

      public RingElement mul(RingElement f1) throws EvaluationException {
        if (f1 instanceof IntervalRat) return binary(MUL, this, (IntervalRat)f1, null);
        else return super.mul(f1);
      }

      /**
       * Divides piece by piece on the merged grid through binary; other operands go to the
       * superclass.
       */
      public FieldElement div(FieldElement f1) throws EvaluationException {
        if (f1 instanceof IntervalRat) return binary(DIV, this, (IntervalRat)f1, null);
        else return super.div(f1);
      }

      public FieldElement mul_inv() throws EvaluationException {
        // Replaces each piece with its mul_inv on the same grid.
        return unary(MUL_INV, this, null, -1);
      }

      public RingElement one() {
        // Returns a ConstFImpl built from 1.0 and this function's variable count.
        return new ConstFImpl(1.0, this.getNVariables());
      }

      // --------------- MultidimF interface ----------------

      public int getNVariables() {
        // The variable count is the length of limitPoints, set by the constructors and the init
        // helpers, not a separate field.
        return this.limitPoints.length;
      }

      /**
       * Evaluates the piece of the cell that holds x at the whole of x; lookup errors, such as an
       * x shorter than the variable count, become NotDefinedException.
       */
      public double getValueAt(double x[]) throws NotDefinedException {
        try {
          return this.getFunctionForInterval(this.getIntervalForPoint(x)
                  ).getValueAt(x);
        } catch (EvaluationException ex) {
          throw new NotDefinedException(ex);
        }
      }

      public MultidimF comp(MultidimF fct[]) throws EvaluationException {
        // let's check the null value for every parameter
        for (int i=0; i<=fct.length-1; i++) {
          // Null entries are replaced in the caller's own array with a Projection built from i+1
          // and i.
          if (fct[i] == null) fct[i]=new Projection(i+1, i);
        }
        // if they are all of them IntervalRat, let's do binary operation for every sub-interval
        // and build the new function
        boolean rats=true;
        // Every entry must be piecewise for the cell-by-cell path; any other kind sends the whole
        // composition to the superclass.
        for (int i=0; i<=fct.length-1; i++) {
          // use instanceof since we need a run-time check
          if (!(fct[i] instanceof IntervalRat)) {
            rats=false;
            break;
          }
        }
        if (rats) {
          IntervalRat[] iRats=new IntervalRat[fct.length];
          for (int i=0; i<=iRats.length-1; i++) {
            iRats[i]=(IntervalRat)fct[i];
          }
          return binary(COMP, this, null, iRats);
        } else {
          return super.comp(fct);
        }
      }

      public MultidimF extension(int finalDimension, int shuffle[]) throws EvaluationException {
        // shuffle needs one entry per current variable; entry j names the target variable that
        // source variable j becomes in the result with finalDimension variables.
        if (shuffle.length != getNVariables()) throw new EvaluationException("IntervalRat.extension(): shuffle has an invalid length"+
                "; length = "+shuffle.length+
                "; getNVaraibles() = "+getNVariables());
        return unary(EXTENSION, this, shuffle, finalDimension);
      }

      // -------------- MultidimKOrderDiffF interface -------

      public double getKOrderDerivative(int order, int[] indexes, double[] point) throws NotDefinedException {
        // Uses the same cell lookup as getValueAt and takes the derivative from that cell's piece.
        try {
          return this.getFunctionForInterval(this.getIntervalForPoint(point)
                  ).getKOrderDerivative(order, indexes, point);
        } catch (EvaluationException ex) {
          throw new NotDefinedException(ex);
        }
      }

      /**
       * Differentiates every piece and copies the limit points into new sets, so the result has
       * the same grid but shares no sets with this object.
       */
      public MultidimF differentiate(int dimension, int step[]) throws EvaluationException {
        Rat[] diff=new Rat[this.getTotalIntervals()];
        for (int i=0; i<=this.getTotalIntervals()-1; i++) {
          diff[i]=(Rat) this.getFunction(i).differentiate(dimension, step);
        }
        SortedSet limits[]=new SortedSet[this.getNVariables()];
        for (int i=0; i<=this.getNVariables()-1; i++) {
          limits[i]=new TreeSet();
          for (Iterator iter=this.getLimitPoints()[i].iterator(); iter.hasNext(); ) {
            Double d=(Double)iter.next();
            limits[i].add(new Double(d.doubleValue()));
          }
        }
        return new IntervalRatImpl(limits, diff);
      }

      // ------------- Symbolic interface -----------------

      public void simplify() throws EvaluationException {
        // Acts in place on the pieces.
        actions(SIMPLIFY, this);
      }

      public void canonicalForm() throws EvaluationException {
        actions(CANONICAL, this);
      }

      // ------------- MultidimF conversion -----------

      public Function toFunction() throws EvaluationException {
        // The view keeps only the first variable's limit points, as InternalIntervalFunction's
        // constructor does.
        return new InternalIntervalFunction(this);
      }
    }
  }
}
