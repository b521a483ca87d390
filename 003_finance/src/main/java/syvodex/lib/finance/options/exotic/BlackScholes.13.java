/*
 * Nested helpers for a multidimensional Black-Scholes model. The compound models join several
 * submodels and advance them one step together. For a step, dV_dispatcher draws every random
 * factor in one block and correlates it through a matrix unless it arrived pre-sliced. It then
 * hands each submodel its own slice in a ConstGenerator and steps the submodels in shuffled order.
 * Hard-dependent submodels receive a graph of the contexts already updated, and the results are
 * reassembled in declaration order. The inherited dependency tables are prepared lazily by
 * processDependencies before any step or update reads them, and the rest of the file adapts
 * multivariable differentiable functions to one- and two-variable forms.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.Vector;

/**
 * Implements a multidimensional Black-Scholes model. The drift and the
 * volatility of each dimension can be aribtary, deterministic functions of
 * time and state within that dimension. It is assumed that the Wiener process
 * for one dimension may be correlated with the Wiener process of all other
 * dimensions, and that the correlation is constant.
 *
 */

public class BlackScholes implements Serializable {
  /**
   * Groups the private helper types; it declares no fields or methods of its own, so all state
   * lives in the nested classes.
   */
  private static class BlackScholesImplementation implements Serializable {

    /**
     * Replays a fixed vector of numbers, so a submodel can be given exactly the slice of factors
     * its compound parent drew for it.
     */
    private static class ConstGenerator extends RandomGenerator {
      double [] constVector;
      /**
       * Index of the element getNextNumber returns next; it wraps back to zero after the last
       * element.
       */
      int pos = 0;

      ConstGenerator( double [] vector ) {
        constVector = vector;
      }

      public double getNextNumber() {
        double next = constVector[pos];
        // Cycles through the vector, e.g. with length 3 successive calls return elements 0, 1, 2,
        // then 0 again; an empty vector fails on the index access before the modulo is reached.
        pos = (pos+1) % constVector.length;
        return next;
      }

      public double [] getRandomNumbers( int n ) {
        // Ignores n and returns the stored array itself; the dispatcher sizes each vector to the
        // submodel's getTotalFactors, so a call with that count gets a vector of matching length.
        return constVector;
      }
    }

    /**
     * Turns a block of numbers from the wrapped generator into correlated numbers by multiplying
     * the row vector by M; only block draws are supported.
     */
    private static class CorrelatedNormalDistribution extends RandomGenerator {
      double [][] M;
      RandomGenerator generator;
      int pos = 0;

      CorrelatedNormalDistribution( RandomGenerator generator, double [][] M ) throws EvaluationException {
        this.M = M;
        this.generator = generator;
      }

      public double getNextNumber() {
        // Sequential draws are meaningless here because each output mixes a whole block, so this
        // only prints a warning and yields 0.
        System.out.println("CorrelatedNormalDistribution: Warning! sequential method called for non-sequential generator");
        return 0;
      }

      public double [] getRandomNumbers( int n ) {
        // Needs M to be at least n by n and the wrapped generator to return at least n numbers.
        double [] vec = generator.getRandomNumbers(n);
        double [] corrvec = new double[n];
        for( int i = 0; i<n; i++ ) {
          corrvec[i] = 0;
          for( int j = 0; j<n; j++ ) {
            // Computes corrvec[i] as the sum over j of vec[j]*M[j][i]; e.g. with M =
            // {{1,0.5},{0,0.866}} and vec = {a,b}, corrvec = {a, 0.5a + 0.866b}.
            corrvec[i] += vec[j]*M[j][i];
          }
        }
        return corrvec;
      }
    }

    /**
     * A pair of node names to link in a compound model; the hard flag selects addHardDependency
     * instead of addDependency in the compound constructors.
     */
    private static class Dependency {
      public String name1;
      public String name2;
      public boolean hard;

      /**
       * The two-argument form always records a soft dependency.
       */
      public Dependency( String name1, String name2 ) {
        this.name1 = name1;
        this.name2 = name2;
        this.hard = false;
      }

      public Dependency( String name1, String name2, boolean hard ) {
        this.name1 = name1;
        this.name2 = name2;
        this.hard = hard;
      }
    }

    /**
     * Signals that a value or derivative cannot be evaluated at a point; its constructors only
     * forward to EvaluationException.
     */
    private static class NotDefinedException extends EvaluationException {
      NotDefinedException() {
        super();
      }
      NotDefinedException( String msg ) {
        super(msg);
      }
      NotDefinedException( Throwable cause ) {
        super(cause);
      }
      NotDefinedException( String msg, Throwable cause ) {
        super( msg, cause );
      }
    }

    /**
     * Base for generators whose subclasses supply getNextNumber; the block draw defaults to
     * repeated sequential calls, and both generators above override it.
     */
    private abstract static class RandomGenerator implements SequentialRandomGenerator {
      /**
       * Return the next random number
       */
      public abstract double getNextNumber();

      /**
       * Return a series of random numbers
       *
       * @param ndim number of random numbers to send
       */
      public double [] getRandomNumbers( int ndim ) {
        double [] numbers = new double[ndim];
        // Fills positions 0 to ndim-1 in call order; ndim of 0 yields an empty array.
        for( int i = 0; i<=ndim-1; i ++ ) {
          numbers[i] = getNextNumber();
        }
        return numbers;
      }
    }

    /**
     * A one-variable function that exposes its derivatives both directly and through the
     * multivariable interface it extends.
     */
    private interface KOrderDiff extends Function, MultidimKOrderDiffF {
      /**
       * Returns the k-order derivative in the given point
       * @param order order of differentiation
       * @param point where to calculate
       */
      double getKOrderDerivative( int order, double point ) throws NotDefinedException;

      /**
       * Returns this KOrderDiff differentiated according to order.
       * @param order number of times to differentiate function.
       * @exception EvaluationException
       */
      Function differentiate( int order ) throws EvaluationException;
    }

    /**
     * A piecewise rational function: the limit points in each dimension split the domain into
     * intervals, addressed either by per-dimension coordinates or by one flat index.
     */
    private interface IntervalRat extends MultidimKOrderDiffF, Symbolic {
      /**
       * Returns the number of limit points in the given dimension.
       * @param dimension the dimension of the interval rational function.
       */
      int getNLimitPoints(int dimension);

      /**
       * Returns the number of intervals in the given dimension.
       * @param dimension the dimension of the interval rational function.
       */
      int getNIntervals(int dimension);

      /**
       * Returns the total number of intervals for all dimensions of the
       * interval rational function.
       */
      int getTotalIntervals();

      /**
       * Returns the limit points for all dimensions.
       */
      SortedSet [] getLimitPoints();

      /**
       * Returns the specified limit point in the specified dimension.
       * @param dim dimension of the specified limit point
       * @param p limit point number
       * @exception EvaluationException
       */
      double getLimitPoint( int dim, int p ) throws EvaluationException;

      /**
       * Returns an array containing the rational functions for every interval.
       * @returns an array of rational functions
       * @exception EvaluationException
       */
      Rat [] getFunctions() throws EvaluationException;

      /**
       * Returns the rational function valid in the interval with the given
       * flat index.
       * @param intervals the flat index of the interval
       * @returns the appropiate rational function
       */
      Rat getFunction( int intervals ) throws EvaluationException;

      /**
       * Returns the interval coordinates of the interval which the given point
       * is in.
       * @param point point to test
       * @exception EvaluationException
       */
      int [] getIntervalForPoint( double point[] ) throws EvaluationException;

      /**
       * Returns the Rational function for the interval with the given coordinates.
       * @param intervals the coordinates of the interval
       * @exception EvaluationException
       */
      Rat getFunctionForInterval( int [] intervals ) throws EvaluationException;

      /**
       * Returns the Rational function for the interval which this point is in.
       * @param point point to test
       * @exception EvaluationException
       */
      Rat getFunctionForPoint( double [] point ) throws EvaluationException;

      /**
       * Returns true if this function is identically a Rat function
       */
      boolean isRat();

      /**
       * Returns this function as a Rat, if it exists.
       * @exception EvaluationException thrown if there is not a rational function.
       */
      Rat toRat() throws EvaluationException;
    }

    /**
     * A simulated path whose state is read either at a continuous time or at a discrete step
     * index, as single contexts or as graphs of contexts.
     */
    private interface Path {
      /**
       * Returns the nubmer of initial simulation steps before recording
       * of the path starts.
       * @return number of initial discarded simulation steps.
       */
      int getNInitSteps();

     /**
      * Returns a graph of contexts describing the path of the model
      * at the given time.
      */
      ContextGraph getContextGraphAt( double time ) throws EvaluationException;

     /**
      * Returns a graph of contexts describing the path of the model
      * at the given discrete time point.
      */
      ContextGraph getContextGraphAtDiscreteTime( int index ) throws EvaluationException;

      /**
       * Returns a context describing the state of the path at the
       * given time.
       */
      Context getContextAt( double time ) throws EvaluationException;

      /**
       * Returns a context describing the state of the path at the
       * given discrete time point.
       */
      Context getContextAtDiscreteTime( int index ) throws EvaluationException;

      /**
       * Returns the time for the given index.
       */
      double getTime( int index );

      /**
       * Returns the time step used in the simulation.
       */
      double getTimeInterval();

      /**
       * Returns a path with the given node of the underlying graph
       * as base.
       */
      Path getPathViewedFromNode( String nodeName );
    }

    /**
     * Adds combined derivatives to a multivariable function; the adapters below build the dim
     * argument in different ways for one and two variables.
     */
    private interface MultidimKOrderDiffF extends MultidimF {
      /**
       * Returns the given combined derivative of this function at the point
       * given as an array.
       * @param order order of this derivative
       * @param dim number of dimensions of the differentiation
       * @param point an array describeing the poitn at which the derivative
       * shall be calculated.
       */
      double getKOrderDerivative( int order, int dim[], double [] point ) throws NotDefinedException;

      /**
       * Returns this KOrderDiff differentiated according to order.
       * @param order number of times to differentiate function.
       * @exception EvaluationException
       */
      MultidimF differentiate( int order, int dim[] ) throws EvaluationException;
    }

    /**
     * Compound model whose submodels must all be DeterministModel instances, so their processes
     * can be exposed as one-variable functions.
     */
    private static class InternalDeterministCompoundModel extends InternalSemimartingaleMarkovCompoundModel {
      private DeterministModel [] models;
      /**
       * processOffset[k] is the running total of variables in submodels before k.
       */
      private int [] processOffset;

      /**
       * Constructor.
       * @param disjointModels the submodels, all of which must be instances of DeterministModel.
       * @param nModels number of submodels.
       */
      public InternalDeterministCompoundModel( StochasticDifferentialModel [] disjointModels, int nModels ) throws EvaluationException {
        // The base constructor runs before the cast check, so a wrong submodel type is reported
        // only after the superclass has been set up.
        super( disjointModels, nModels );
        // Initialize subclassed Models
        int i = 0;
        int max = 0;
        models = new DeterministModel[nModels];
        processOffset = new int[nModels];

        try {
          for( i = 0, max = 0; i<=nModels-1; i++ ) {
            models[i] = (DeterministModel)disjointModels[i];
            // Prefix sum of variable counts, e.g. submodels with 2, 3 and 1 variables get offsets
            // 0, 2 and 5.
            processOffset[i] = max;
            max += models[i].getNVariables();
          }
        } catch( ClassCastException ce ) {
          // A ClassCastException is converted into an EvaluationException that keeps the original
          // as its cause.
          throw new EvaluationException("InternalDeterministCompoundModel.InternalDeterministCompoundModel(): Not all models are instances of DeterministModel.", ce );
        }
      }

      /**
       * Every element of dependencies must be a Dependency, or the cast throws; getUpdatedModel
       * passes internalDependencies here so the rebuilt model keeps the same links.
       */
      public InternalDeterministCompoundModel( StochasticDifferentialModel [] disjointModels, int nModels, Vector dependencies ) throws EvaluationException {
        this( disjointModels, nModels );
        // Set up additional dependencies
        for( int i = 0; i<=dependencies.size()-1; i ++ ) {
          Dependency current = (Dependency)dependencies.get(i);
          if( current.hard ) {
            this.addHardDependency( current.name1, current.name2 );
          } else {
            this.addDependency( current.name1, current.name2 );
          }
        }
      }

      public InternalDeterministCompoundModel( DeterministModel m1, DeterministModel m2 ) throws EvaluationException {
        // Convenience form that packs two submodels into an array of length 2.
        this( new StochasticDifferentialModel[]{m1,m2}, 2 );
      }

      public InternalDeterministCompoundModel( DeterministModel m1, DeterministModel m2, DeterministModel m3 ) throws EvaluationException {
        this( new StochasticDifferentialModel[]{m1,m2,m3}, 3 );
      }

      /**
       * Return the i-th component of V as a function.
       * @param i The number of the component of V to retrieve.
       */
      public KOrderDiff getProcess( int i ) throws EvaluationException {
        // Translates the compound process index into a submodel and an index within it, then
        // delegates to that submodel.
        int submodel = getSubmodelForProcess( i );
        int subi     = getSubmodelProcessIndex( submodel, i );
        return models[submodel].getProcess( subi );
      }

      public StochasticDifferentialModel getUpdatedModel( Context start, double dt ) throws EvaluationException {
        // Runs processDependencies first if the hard-dependency flags are still unset, as every
        // stepping and update method here does.
        if( hasHardDependency == null ) {
          processDependencies();
        }

        int nModels = getNModels();
        String [] startNodes = getStartNodes();
        StochasticDifferentialModel [] updatedModels = new StochasticDifferentialModel[nModels];

        // Start contexts of the models
        for( int i=0; i<=nModels-1; i++ ) {
          // Submodel i is located in the start graph by its start node name, so startNodes and
          // models must share the same order.
          Context startContext = start.contextGraph.findByName( startNodes[i] );
          updatedModels[i] = models[i].getUpdatedModel( startContext, dt );
        }

        // Builds a new compound model instead of changing this one, passing the updated submodels
        // and the same internal dependencies.
        return new InternalDeterministCompoundModel( updatedModels, nModels, internalDependencies );
      }

      public Context dV_StochasticDifferentialModel( Context start, double dt, double r, Path walk, RandomGenerator gen, Context extStart ) throws EvaluationException {
        // Stepping is forwarded unchanged to the superclass dV.
        return super.dV( start, dt, r, walk, gen, extStart );
      }
    }

    /**
     * Views a multivariable function as a function of one variable by wrapping the point in a
     * one-element array.
     */
    private static class InternalDiffFunction extends KOrderDiffImpl {
      MultidimKOrderDiffF f;

      public InternalDiffFunction( MultidimKOrderDiffF f ) {
        this.f = f;
      }

      public double getValueAt( double point ) throws NotDefinedException {
        return f.getValueAt( new double[]{point} );
      }

      public double getKOrderDerivative( int order, double point ) throws NotDefinedException {
        // Passes a single-element dim of {0} whatever the order.
        return f.getKOrderDerivative( order, new int[]{0}, new double[]{point} );
      }
    }

    /**
     * Views a multivariable function as a surface in two variables p1 and p2.
     */
    private static class InternalDiffSurface extends KOrderDiffSurfaceImpl {
      MultidimKOrderDiffF f;

      public InternalDiffSurface( MultidimKOrderDiffF f ) {
        this.f = f;
      }

      public double getValueAt( double p1, double p2 ) throws NotDefinedException {
        return f.getValueAt( new double[]{p1,p2} );
      }

      public double getKOrderDerivative( int order1, int order2, double p1, double p2 )  throws NotDefinedException {
        // The two orders are summed and dim is always {0,1}, e.g. order1 = 2 and order2 = 1
        // request order 3 with dim {0,1}.
        return f.getKOrderDerivative( order1+order2, new int[]{0,1}, new double[]{p1,p2} );
      }
    }

    /**
     * Like InternalDiffFunction, but the derivative request names variable 0 once for each
     * differentiation.
     */
    private static class InternalFunction extends KOrderDiffImpl {
      MultidimKOrderDiffFImpl f;

      public InternalFunction( MultidimKOrderDiffFImpl f ) {
        this.f = f;
      }

      public double getValueAt( double point ) throws NotDefinedException {
        return f.getValueAt( new double[]{point} );
      }

      public double getKOrderDerivative( int order, double point ) throws NotDefinedException {
        // Builds one zero per order, e.g. order 3 gives dim {0,0,0}; order 0 gives an empty dim.
        int [] dim = new int[order];
        for(int i=0; i<=order-1; i++) {
          dim[i] = 0;
        }
        return f.getKOrderDerivative( order, dim, new double[]{point} );
      }
    }

    /**
     * Rebuilds the first dimension of an interval rational function as a one-variable interval
     * function.
     */
    private static class InternalIntervalFunction extends IntervalRatFunctionImpl {
       IntervalRat f;

       public InternalIntervalFunction( IntervalRat f ) throws EvaluationException {
         // The superclass starts with null limits and functions, which are filled in by the two
         // setters below.
         super(null,null);
         this.f = f;
         SortedSet limits = f.getLimitPoints()[0];
         double [] dlimits = new double[f.getNLimitPoints(0)];
         Iterator dit = limits.iterator();
         for( int i=0; i<=f.getNLimitPoints(0)-1; i ++) {
           // Copies getNLimitPoints(0) elements in the set's iteration order, e.g. {0.0, 1.0, 2.0}
           // becomes [0.0, 1.0, 2.0]; elements must be Double, and the set must hold at least that
           // many.
           dlimits[i] = ((Double)dit.next()).doubleValue();
         }
         setLimitPoints( dlimits );
         // The functions are taken as a whole from f, one per interval, matching the limit points
         // just set.
         setFunctions( f.getFunctions() );
       }
    }

    /**
     * Compound model whose submodels must all be MarkovModel instances, so each step can be split
     * between submodels that share one block of random factors.
     */
    private static class InternalMarkovCompoundModel extends StochasticDifferentialCompoundModel {
      private MarkovModel [] models;

      /**
       * Constructor.
       * @param disjointModels the submodels, all of which must be instances of MarkovModel.
       * @param nModels number of submodels.
       */
      public InternalMarkovCompoundModel( StochasticDifferentialModel [] disjointModels, int nModels ) throws EvaluationException {
        super( disjointModels, nModels );
        // Initialize subclassed Models
        int i = 0;
        models = new MarkovModel[nModels];
        try {
          for( i = 0; i<=nModels-1; i++ ) {
            // Any submodel that is not a MarkovModel makes the cast fail, which is reported as an
            // EvaluationException below.
            models[i] = (MarkovModel)disjointModels[i];
          }
        } catch( ClassCastException ce ) {
          throw new EvaluationException("InternalMarkovCompoundModel.InternalMarkovCompoundModel(): Not all models are instances of MarkovModel.", ce );
        }
      }

      /**
       * Adds each Dependency after the base setup, hard or soft according to its flag.
       */
      public InternalMarkovCompoundModel( StochasticDifferentialModel [] disjointModels, int nModels, Vector dependencies ) throws EvaluationException {
        this( disjointModels, nModels );
        // Set up additional dependencies
        for( int i = 0; i<=dependencies.size()-1; i ++ ) {
          Dependency current = (Dependency)dependencies.get(i);
          if( current.hard ) {
            this.addHardDependency( current.name1, current.name2 );
          } else {
            this.addDependency( current.name1, current.name2 );
          }
        }
      }

      public InternalMarkovCompoundModel( MarkovModel m1, MarkovModel m2 ) throws EvaluationException {
        this( new StochasticDifferentialModel[]{m1,m2}, 2 );
      }

      public InternalMarkovCompoundModel( MarkovModel m1, MarkovModel m2, MarkovModel m3 ) throws EvaluationException {
        this( new StochasticDifferentialModel[]{m1,m2,m3}, 3 );
      }

      /**
       * Plain stepping goes through the dispatcher with markov false, so each submodel is stepped
       * with its dV.
       */
      public Context dV( Context start, double t0, double dt, RandomGenerator gen, Context extStart ) throws EvaluationException {
        return dV_dispatcher( start, t0, dt, gen, extStart, false );
      }

      /**
       * The walk argument is not passed on; stepping goes through the Markov branch of the
       * dispatcher.
       */
      public Context dV_StochasticDifferentialModel( Context start, double t0, double dt, Path walk, RandomGenerator gen, Context extStart ) throws EvaluationException {
        return dV_dispatcher( start, t0, dt, gen, extStart, true );
      }

      public Context dV_MarkovModel( Context start, double t0, double dt, RandomGenerator gen, Context extStart ) throws EvaluationException {
        return dV_dispatcher( start, t0, dt, gen, extStart, true );
      }

      private Context dV_dispatcher( Context start, double t0, double dt, RandomGenerator gen, Context extStart, boolean markov ) throws EvaluationException {
        // The hard-dependency flags, shuffle order and dependency lists read below must be
        // prepared first.
        if( hasHardDependency == null ) {
          processDependencies();
        }
        double [] r;
        // A ConstGenerator carries numbers already sliced out by an enclosing compound's
        // dispatcher, so they are used as they are instead of being correlated a second time.
        if( !(gen instanceof ConstGenerator) ) {
          // With an identity correlation the raw draws are used directly, which skips the matrix
          // product.
          if( identityMatrix ) {
            r = gen.getRandomNumbers(getTotalFactors());
          } else {
            // Otherwise the draws are correlated through the Cholesky matrix, one block of
            // getTotalFactors numbers per step.
            CorrelatedNormalDistribution genCor = new CorrelatedNormalDistribution( gen, getCholeskyMatrix() );
            r = genCor.getRandomNumbers( getTotalFactors() );
          }
        } else {
          r = gen.getRandomNumbers( getTotalFactors() );
        }

        // pos walks through r as consecutive slices are handed out to the submodels.
        int pos = 0;
        int nModels = getNModels();
        String [] startNodes = getStartNodes();

        // Create constant random generators for all models which distribute the random numbers
        ConstGenerator [] cG = new ConstGenerator[nModels];
        // Slices r in declaration order, e.g. submodels with 2 and 1 factors get r[0..1] and r[2];
        // r must hold at least the sum of the submodel factors.
        for( int i = 0; i<=nModels-1; i ++ ) {
          double [] mgen = new double[models[i].getTotalFactors()];
          for(int j=0; j<=mgen.length-1; j++) {
            mgen[j] = r[pos];
            pos++;
          }
          // cG is indexed by model, not by evaluation position, so each model keeps its own slice
          // whatever order it is stepped in.
          cG[i] = new ConstGenerator( mgen );
        }

        ContextGraph [] updated = new ContextGraph[nModels];
        for(int i=0; i<=nModels-1; i++ ) {
          // Models are stepped in the order given by shuffleModels, and updated[i] holds the
          // result for evaluation position i.
          Context startContext = start.contextGraph.findByName( startNodes[shuffleModels[i]] );
          Context extC = null;
          // A hard-dependent model sees the graphs already updated in this step, joined into one
          // graph through its hard dependency list.
          if( hasHardDependency[shuffleModels[i]] ) {
            ContextGraph [] tmpList = new ContextGraph[i+1];
            // The model's initial context graph stands in at its own position until its step is
            // computed, then gets overwritten below.
            updated[i] = models[shuffleModels[i]].getInitialContext().contextGraph;
            for( int j = 0; j<=i; j ++ ) {
              // Clones are joined, so building extG works on copies rather than on the graphs kept
              // in updated.
              tmpList[j] = (ContextGraph)updated[j].clone();
            }
            ContextGraph extG = new ContextGraph( tmpList, i+1, hardDependencies[shuffleModels[i]] );
            if( extStart != null ) {
              // When an external start context is given, its graph is placed first and linked to
              // extG through the external hard dependencies.
              ContextGraph [] tlist = new ContextGraph[]{(ContextGraph)extStart.contextGraph.clone(),extG};
              extG = new ContextGraph( tlist, 2, hardExtDependencies[shuffleModels[i]] );
            }
            // The external context for this model is its own start node found in the joined graph;
            // it stays null without a hard dependency.
            extC = extG.findByName( startNodes[shuffleModels[i]] );
          }
          // The flag chooses between the Markov step and the plain dV step of the submodel.
          if( markov ) {
            updated[i] = models[shuffleModels[i]].dV_MarkovModel( startContext, t0, dt, cG[shuffleModels[i]], extC ).contextGraph;
          } else {
            updated[i] = models[shuffleModels[i]].dV( startContext, t0, dt, cG[shuffleModels[i]], extC ).contextGraph;
          }
        }
        ContextGraph [] reorderedGraphs = new ContextGraph[nModels];
        for(int k=0; k<=nModels-1; k++ ) {
          // Restores declaration order; e.g. with shuffleModels {2,0,1} and invShuffle {1,2,0},
          // slot 0 takes updated[1], the graph of model 0.
          reorderedGraphs[k] = updated[invShuffle[k]];
        }
        // The reordered graphs are joined with the soft internal dependencies, and node 0 of that
        // graph is returned as the step result.
        return new ContextGraph( reorderedGraphs, nModels, internalDependencies ).getNode(0);
      }

      /**
       * Updates each submodel from its own start context and time step, then rebuilds the compound
       * with the same dependencies.
       */
      public StochasticDifferentialModel getUpdatedModel( Context start, double dt ) throws EvaluationException {
        if( hasHardDependency == null ) {
          processDependencies();
        }

        int nModels = getNModels();
        String [] startNodes = getStartNodes();
        StochasticDifferentialModel [] updatedModels = new StochasticDifferentialModel[nModels];

        // Start contexts of the models
        for( int i=0; i<=nModels-1; i++ ) {
          Context startContext = start.contextGraph.findByName( startNodes[i] );
          updatedModels[i] = models[i].getUpdatedModel( startContext, dt );
        }

        return new InternalMarkovCompoundModel( updatedModels, nModels, internalDependencies );
      }
    }

    /**
     * Compound model whose submodels must all be RationalSemimartingaleMarkovModel instances, so
     * their coefficients can be looked up by compound process index.
     */
    private static class InternalRationalSemimartingaleMarkovCompoundModel extends InternalSemimartingaleMarkovCompoundModel {
      private RationalSemimartingaleMarkovModel [] models;
      private int [] processOffset;

      /**
       * Constructor.
       * @param disjointModels the submodels, all of which must be instances of RationalSemimartingaleMarkovModel.
       * @param nModels number of submodels.
       */
      public InternalRationalSemimartingaleMarkovCompoundModel( StochasticDifferentialModel [] disjointModels, int nModels ) throws EvaluationException {
        super( disjointModels, nModels );
        // Initialize subclassed Models
        int i = 0;
        int max = 0;
        models = new RationalSemimartingaleMarkovModel[nModels];
        processOffset = new int[nModels];

        try {
          // Same prefix-sum offsets as in the deterministic compound, e.g. variable counts 2 and 3
          // give offsets 0 and 2.
          for( i = 0, max = 0; i<=nModels-1; i++ ) {
            models[i] = (RationalSemimartingaleMarkovModel)disjointModels[i];
            processOffset[i] = max;
            max += models[i].getNVariables();
          }
        } catch( ClassCastException ce ) {
          throw new EvaluationException("InternalRationalSemimartingaleMarkovCompoundModel.InternalRationalSemimartingaleMarkovCompoundModel(): Not all models are instances of RationalSemimartingaleMarkovModel.", ce );
        }
      }

      public InternalRationalSemimartingaleMarkovCompoundModel( StochasticDifferentialModel [] disjointModels, int nModels, Vector dependencies ) throws EvaluationException {
        this( disjointModels, nModels );
        // Set up additional dependencies
        for( int i = 0; i<=dependencies.size()-1; i ++ ) {
          Dependency current = (Dependency)dependencies.get(i);
          if( current.hard ) {
            this.addHardDependency( current.name1, current.name2 );
          } else {
            this.addDependency( current.name1, current.name2 );
          }
        }
      }

      public InternalRationalSemimartingaleMarkovCompoundModel( RationalSemimartingaleMarkovModel m1, RationalSemimartingaleMarkovModel m2 ) throws EvaluationException {
        this( new StochasticDifferentialModel[]{m1,m2}, 2 );
      }

      public InternalRationalSemimartingaleMarkovCompoundModel( RationalSemimartingaleMarkovModel m1, RationalSemimartingaleMarkovModel m2, RationalSemimartingaleMarkovModel m3 ) throws EvaluationException {
        this( new StochasticDifferentialModel[]{m1,m2,m3}, 3 );
      }

      /**
       * Return the common coefficient k as a function.
       * @param i The number of the component of V to retrieve.
       */
      public IntervalRat getCoef( int i, int k ) throws EvaluationException {
        // Maps the compound process index to a submodel and a local index; k is passed through
        // unchanged as the coefficient number.
        int submodel = getSubmodelForProcess( i );
        int subi     = getSubmodelProcessIndex( submodel, i );
        return models[submodel].getCoef( subi, k );
      }

      public StochasticDifferentialModel getUpdatedModel( Context start, double dt ) throws EvaluationException {
        if( hasHardDependency == null ) {
          processDependencies();
        }

        int nModels = getNModels();
        String [] startNodes = getStartNodes();
        StochasticDifferentialModel [] updatedModels = new StochasticDifferentialModel[nModels];

        // Start contexts of the models
        for( int i=0; i<=nModels-1; i++ ) {
          Context startContext = start.contextGraph.findByName( startNodes[i] );
          updatedModels[i] = models[i].getUpdatedModel( startContext, dt );
        }

        // Returns a fresh compound of the same kind, so the rational coefficient lookups stay
        // available after an update.
        return new InternalRationalSemimartingaleMarkovCompoundModel( updatedModels, nModels, internalDependencies );
      }

      public Context dV_StochasticDifferentialModel( Context start, double dt, double r, Path walk, RandomGenerator gen, Context extStart ) throws EvaluationException {
        // Stepping is forwarded unchanged to the superclass dV.
        return super.dV( start, dt, r, walk, gen, extStart );
      }
    }
  }
}
