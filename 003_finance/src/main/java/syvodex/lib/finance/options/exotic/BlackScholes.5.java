/*
 * Provides nested building blocks used inside BlackScholes: a constant-valued monomial for a ring
 * and field algebra of multivariable functions, a random-number generator base with a generator
 * that replays fixed values, and a graph of evaluation contexts. The graph holds one flat array of
 * variables and one of memory variables that all its nodes share. Each node reads its own slice
 * through base indexes, and it refers to other nodes by their position in the graph. Graphs are
 * combined by union, which concatenates the arrays and shifts every node's base indexes and
 * dependency indexes. Dependencies are then added by context name. Checked EvaluationExceptions
 * raised while a graph is built are rethrown wrapped in an unchecked exception, so the
 * constructors declare no checked exceptions.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.Vector;

/**
 * Serializable outer holder; every type below is nested privately inside
 * BlackScholesImplementation and cannot be reached from outside this class.
 */
public class BlackScholes implements Serializable {

    /**
     * Private static container for the algebra interfaces, exception types, generators and context
     * graph used by the enclosing class.
     */
    private static class BlackScholesImplementation implements Serializable {

        /**
         * Unchecked wrapper used by the ContextGraph constructors, which cannot declare
         * EvaluationException, to rethrow checked failures together with their cause.
         */
        private static class BondsRuntimeException extends RuntimeException {
            BondsRuntimeException() { super(); }
            BondsRuntimeException( String msg ) { super( msg ); }
            BondsRuntimeException( Throwable cause ) { super( cause ); }
            BondsRuntimeException( String msg, Throwable cause ) { super( msg, cause ); }
        }

        /**
         * Checked failure raised by every ContextGraph lookup when no node matches a name, type or
         * index; it is an EvaluationException, so callers can catch either type.
         */
        private static class ContextNotFoundException extends EvaluationException {
            ContextNotFoundException() { super(); }
            ContextNotFoundException( String msg ) { super( msg ); }
            ContextNotFoundException( Throwable cause ) { super( cause ); }
            ContextNotFoundException( String msg, Throwable cause ) { super( msg, cause ); }
        }

        /**
         * Plain record of one link between two contexts, named rather than indexed. The
         * ContextGraph constructor resolves the names only after union has built the merged node
         * array.
         */
        private static class Dependency {
            // The name of the first context
            public String name1;
            // The name of the second context
            public String name2;
            // Whether the dependency is a hard one
            public boolean hard;

            /**
             * Builds a soft link; hard defaults to false, so the graph constructor registers it
             * through addDependency.
             */
            public Dependency(String name1, String name2) {
                this.name1 = name1;
                this.name2 = name2;
                this.hard = false;
            }

            /**
             * Builds a link whose hard flag decides whether the graph constructor calls
             * addHardDependency or addDependency.
             */
            public Dependency(String name1, String name2, boolean hard) {
                this.name1 = name1;
                this.name2 = name2;
                this.hard = hard;
            }
        }

        /**
         * Checked error for bad arguments, such as null graphs, null arrays or a wrong array
         * length; it has no no-argument constructor, so a message or cause is always supplied.
         */
        private static class InvalidParametersException extends EvaluationException {
            InvalidParametersException( String msg ) { super( msg ); }
            InvalidParametersException( Throwable cause ) { super( cause ); }
            InvalidParametersException( String msg, Throwable cause ) { super( msg, cause ); }
        }

        /**
         * Adds division to the ring operations; any element here also supports every RingElement
         * method.
         */
        private interface FieldElement extends RingElement {
            /**
             * Multiplicative inverse; implementations may throw when the element has no inverse,
             * such as a zero constant.
             */
            public abstract FieldElement mul_inv() throws EvaluationException;
            public abstract FieldElement div(FieldElement f) throws EvaluationException;

            /** Tells if this field element belongs to a subfield. */
            public abstract boolean isSubfield();
        }

        /**
         * Commutative ring operations; each returns a new element instead of changing the
         * receiver, and each may fail with an EvaluationException.
         */
        private interface RingElement {
            /**
             * Combines this element with a; the result type depends on the implementation and on
             * a's runtime type.
             */
            public abstract RingElement add(RingElement a) throws EvaluationException;
            public abstract RingElement add_inv() throws EvaluationException;
            public abstract RingElement sub(RingElement a) throws EvaluationException;
            public abstract RingElement zero() throws EvaluationException;
            public abstract RingElement mul(RingElement a) throws EvaluationException;
            public abstract RingElement one() throws EvaluationException;
        }

        // A single monomial: a coefficient and a signature of exponents
        private interface Mon extends Pol
        {
            // returns coefficient
            public abstract FieldElement getCoef();
            // returns the exponent of the given variable
            public abstract Exponent getSignature(int x) ;
            public abstract void setCoef(FieldElement q) throws EvaluationException;
            public abstract void setSignature(int x, Exponent newexp) throws EvaluationException;

            public abstract  boolean equalCoef( Mon t );

            public abstract  boolean equalSignature(Mon t);
        }

        /**
         * Field element that is also a function of getNVariables() real variables, which can be
         * evaluated, composed and embedded into a space with more variables.
         */
        private interface MultidimF extends FieldElement
        {

            /**
             * Evaluates the function at point m; throws NotDefinedException where the function has
             * no value.
             */
            public abstract  double getValueAt(double[] m ) throws NotDefinedException;

            public abstract  int getNVariables();

            public abstract MultidimF comp( MultidimF[] matquery) throws EvaluationException;

            public abstract MultidimF compMulti( MultidimF[] matquery) throws EvaluationException;

            /**
             * Re-expresses the function over newvars variables; fitting is passed along for
             * implementations to place the old variables among the new ones.
             */
            public abstract  MultidimF extension( int newvars, int[] fitting) throws EvaluationException;

            public abstract  boolean isFunction();

            public abstract  Function toFunction() throws EvaluationException;


            public abstract  boolean  isSurface();

            public abstract  Surface toSurface();
        }

        /**
         * Base generator: subclasses supply only getNextNumber, and batch requests are served by
         * calling it repeatedly.
         */
        private abstract static class RandomGenerator
                implements SequentialRandomGenerator
        {
            /** getRandomNumbers implemented as a loop around getNextNumber. */
            public abstract double getNextNumber();
            /**
             * Calls getNextNumber n times in order and returns the values in call order; n = 0
             * gives an empty array, and a negative n makes the array allocation throw
             * NegativeArraySizeException.
             */
            public double[] getRandomNumbers(int n)
            {
                double[] result = new double[n];
                for (int i = 0; i <= n-1; i++)
                {
                    result[i] = getNextNumber();
                }
                return result;
            }
        }

        /**
         * Checked signal that a function has no value at the requested point, thrown by getValueAt
         * and by the derivative lookups.
         */
        private static class NotDefinedException extends EvaluationException
        {
            NotDefinedException()
            {
                super();
            }

            NotDefinedException(String s)
            {
                super(s);
            }

            NotDefinedException(Throwable throwable)
            {
                super(throwable);
            }

            NotDefinedException(String s, Throwable throwable)
            {
                super(s, throwable);
            }
        }

        // A monomial that holds a single constant value
        private interface ConstF extends Mon {
            public abstract double getConstantValue();

            public abstract void setConstantValue(double value);
        }

        /**
         * Monomial whose value is one double, constant over nVars variables. Operations with
         * another ConstF are computed directly on the doubles, and all other operands are handed
         * to MonImpl.
         */
        private static class ConstFImpl extends MonImpl
                implements ConstF {

            /**
             * The constant itself; it is mutable through setConstantValue and setCoef, so a shared
             * instance changes for every holder.
             */
            private double value;

            /**
             * nVars goes to MonImpl and sets how many variables the constant is defined over; it
             * does not change the value.
             */
            public ConstFImpl( double value, int nVars ) {
                super( nVars );
                this.value = value;
            }

            public double getConstantValue() { return this.value; }

            public void setConstantValue( double value ) { this.value = value; }

            public String toString()
            {
                return ""+this.getConstantValue();

            }

            /**
             * Two constants are equal only when both the variable count and the double value
             * match. Because == is used on doubles, NaN never equals itself, and 0.0 equals -0.0.
             */
            public boolean equals( Object obj )
            {
                if( obj instanceof ConstF )
                {
                    ConstF pobj = (ConstF) obj;
                    return       this.getNVariables() == pobj.getNVariables()
                            && this.getConstantValue() == pobj.getConstantValue();

                }
                // Objects that are not ConstF are compared by MonImpl's rules.
                return super.equals( obj );
            }


            // GENERAL COMMUTATIVE RING OVERLOADED METHODS
            public RingElement add( RingElement a ) throws EvaluationException {
                // When both operands are constants the sum is computed directly. The result spans
                // the larger variable count, so 2.0 over 1 variable plus 3.0 over 3 variables
                // gives 5.0 over 3 variables.
                if( a instanceof ConstF )  {
                    ConstF pa = (ConstF) a;
                    return new ConstFImpl(
                            this.getConstantValue() +  pa.getConstantValue(),
                            Math.max( this.getNVariables(), pa.getNVariables() )
                    );
                } else {
                    return super.add( a );
                }
            }
            /**
             * Negation keeps the same variable count and returns a new instance, leaving the
             * receiver unchanged.
             */
            public RingElement add_inv() throws EvaluationException {
                return new ConstFImpl(
                        -this.getConstantValue(),
                        this.getNVariables()
                );
            }

            /**
             * Same rule as add: for two constants the result is the difference, over the larger of
             * the two variable counts.
             */
            public RingElement sub( RingElement a ) throws EvaluationException {
                if( a instanceof ConstF ) {
                    ConstF pa = (ConstF) a;
                    return new ConstFImpl(
                            this.getConstantValue() -  pa.getConstantValue(),
                            Math.max( this.getNVariables(), pa.getNVariables() )
                    );
                } else {
                    return super.sub( a );
                }
            }

            /**
             * The product of two constants is computed directly, for example 2.0 times 4.0 gives
             * 8.0 over the larger variable count; any other operand goes to MonImpl.mul.
             */
            public RingElement mul( RingElement a ) throws EvaluationException {
                if( a instanceof ConstF )  {

                    ConstF pa = (ConstF) a;

                    return new ConstFImpl(
                            this.getConstantValue() * pa.getConstantValue(),
                            Math.max( this.getNVariables(), pa.getNVariables() )
                    );
                } else {
                    return super.mul( a );
                }
            }

            // COMMUTATIVE FIELD OVERLOADED METHODS
            public boolean isSubfield() { return true; };

            /**
             * Divides two constants directly and rejects a zero divisor with an
             * EvaluationException rather than returning an infinity or NaN. Any other divisor type
             * is delegated to MonImpl.
             */
            public FieldElement div( FieldElement a ) throws EvaluationException {
                if( a instanceof ConstF )   {
                    ConstF pa = (ConstF) a;
                    // The test is an exact comparison with 0.0, so a tiny nonzero divisor still
                    // passes and can yield a very large or infinite quotient.
                    if( pa.getConstantValue() == 0.0 ) {
                        throw new EvaluationException( "ConstFImpl.div(): Cannot divide by zero");
                    }
                    return new ConstFImpl(
                            this.getConstantValue() / pa.getConstantValue(),
                            Math.max( this.getNVariables(), pa.getNVariables() )
                    );
                } else {
                    return super.div( a );
                }
            }

            /**
             * Reciprocal of the constant; a value of exactly 0.0 is rejected, and 4.0 gives 0.25
             * over the same variable count.
             */
            public FieldElement div_inv() throws EvaluationException {
                if( this.getConstantValue() == 0.0 ) {
                    throw new EvaluationException( "ConstFImpl.div_inv(): The constant value is zero "
                            + "so the function can't be inverted"
                    );
                } else {
                    return new ConstFImpl(
                            1.0/this.getConstantValue(),
                            this.getNVariables()
                    );
                }
            }

            // GENERAL FUNCTION OVERLOADED METHODS

            public double getValueAt( double[] m ) throws NotDefinedException {
                // The point is ignored entirely, so m may have any length; a constant is defined
                // everywhere and never throws NotDefinedException here.
                return this.getConstantValue();
            }

            /**
             * Composing a constant with any function leaves it unchanged, so a fresh copy is
             * returned and fixedvars and matquery are not read.
             */
            public MultidimF comp( boolean[] fixedvars, MultidimF matquery ) throws EvaluationException {
                return new ConstFImpl(
                        this.getConstantValue(),
                        this.getNVariables()
                );
            }
            /**
             * Embedding into a larger space only changes the variable count; fitting is ignored
             * because no variable affects the value.
             */
            public MultidimF extension( int newvars, int[] fitting ) throws EvaluationException {
                return new ConstFImpl( this.getConstantValue(), newvars );
            }
            /**
             * Every derivative of a constant is 0.0, whatever the variable, order array or point.
             */
            public double getKOrderDerivative( int var, int[] mat, double[] min) throws NotDefinedException {
                return 0.0;
            }
            /**
             * Returns the ring zero produced by zero(), cast to MultidimF; the cast assumes the
             * inherited zero() yields a MultidimF.
             */
            public MultidimF differentiate( int var, int[] max ) throws EvaluationException {
                return (MultidimF)this.zero();
            }

            // PUBLIC POLYNOMIAL METHODS

            public Exponent getSignature( int v ) {
                // Every variable has exponent 0 in a constant, so any index v gets a new
                // IntegerRingElement(0) with no range check.
                return new IntegerRingElement( 0 );
            }

            // MON IMPLEMENTATIONS

            public FieldElement getCoef() {
                // The coefficient is the constant wrapped in a new DoubleFieldElement, so changing
                // the returned object does not change this constant.
                return new DoubleFieldElement( this.getConstantValue() );
            }
            /**
             * The signature of a constant is fixed at all-zero exponents, so any attempt to set an
             * exponent always throws.
             */
            public void setSignature( int v, Exponent exp ) throws EvaluationException {
                throw new EvaluationException( "ConstFImpl.setSignature(): cannot modify the signature for a constant function");
            }

            /**
             * Expects c to be a DoubleFieldElement; any other FieldElement makes the cast throw
             * ClassCastException.
             */
            public void setCoef( FieldElement c ) {
                this.setConstantValue( ((DoubleFieldElement)c).getValue() );
            }
            public boolean equalCoef( Mon t ) {
                return this.getConstantValue() == ((DoubleFieldElement)t.getCoef()).getValue();
            }
            /**
             * True only when t has the same variable count and every one of its exponents is zero,
             * meaning t is also a constant term.
             */
            public boolean equalSignature( Mon t ) {
                if( this.getNVariables() != t.getNVariables() ) {
                    return false;
                }

                // Each of t's exponents is read as a DoubleFieldElement and compared with 0; the
                // first nonzero exponent ends the check with false.
                for( int i = 0; i <= this.getNVariables()-1; ++i ) {
                    if(((DoubleFieldElement)t.getSignature( i )).getValue() != 0 ) {
                        return false;
                    }
                }

                return true;
            }

        }
        /**
         * Generator that replays a fixed array cyclically instead of producing random values; it
         * is useful where reproducible input is needed.
         */
        private static class ConstGenerator extends RandomGenerator
        {
            /**
             * Held by reference, so later changes by the caller to the array change the values
             * replayed.
             */
            double[] constVector;
            /**
             * Next index to return; it always stays in [0, length) because of the modulo in
             * getNextNumber.
             */
            int pos = 0;
            ConstGenerator(double[] constVector) { this.constVector = constVector; }
            /**
             * With {a, b, c} successive calls return a, b, c, a, and so on. An empty array throws
             * ArrayIndexOutOfBoundsException on the first call, before the modulo runs.
             */
            public double getNextNumber()
            {
                double d = constVector[pos];
                // The modulo wraps pos back to 0 after the last element, which gives the cycle.
                pos = (pos + 1) % constVector.length;
                return d;
            }
            /**
             * Returns the stored array itself whatever n is, without advancing pos; callers
             * therefore share and can modify the generator's data.
             */
            public double[] getRandomNumbers(int n)
            {
                return constVector;
            }
        }

        /**
         * Exponent of a variable in a monomial: ring arithmetic plus an ordering, which lets
         * signatures be compared.
         */
        private interface Exponent extends RingElement, Comparable {

            public abstract RingElement raise( RingElement q ) throws EvaluationException;

        }


        /** Context graph class.
         * <p>
         * Keeps references to the context nodes (Context class instances) and the vectors
         * containing the values of the variables and of the memory variables.
         */
        private static class ContextGraph
        {
            // The context nodes
            private Context[] nodes;
            // The variables
            private double[] variables;
            // The memory variables
            private double[] memoryVariables;

            /**
             * Merges the first n graphs of cgArr through union, adopts the merged arrays, and then
             * resolves each Dependency by name. Names are looked up only after the merge because
             * each node's index is known only at that point.
             */
            ContextGraph( ContextGraph[] cgArr, int n, Vector dependencies ) {

                try {
                    // union reuses and modifies the same Context objects; their base indexes are
                    // shifted and their contextGraph field is pointed at the union object.
                    ContextGraph union = this.union( cgArr, n );
                    this.nodes            = union.nodes;
                    this.variables        = union.variables;
                    this.memoryVariables  = union.memoryVariables;

                    // A null vector means no extra links; the two-context constructor below relies
                    // on this and links its nodes itself.
                    if( dependencies != null ) {
                        for( int i = 0; i <= dependencies.size()-1; ++i ) {
                            try {
                                Dependency dep = (Dependency) dependencies.get( i );
                                // The hard flag picks which pair of Context methods records the
                                // link; the name order is kept, so name2 becomes the dependent of
                                // name1.
                                if( dep.hard ) {
                                    union.addHardDependency( dep.name1, dep.name2 );
                                } else {
                                    union.addDependency( dep.name1, dep.name2 );
                                }
                            } catch( ClassCastException e ) {
                                // A Vector element that is not a Dependency is reported with its
                                // index and text; a ContextNotFoundException from an unknown name
                                // is caught by the outer handler instead.
                                throw new BondsRuntimeException( "The dependencies vector contains "
                                        + "objects which are not of Dependency type; "
                                        + "i = "  + i + " dependencies[" + i + "] = "
                                        + dependencies.get( i ).toString() );
                            }
                        }
                    }
                } catch( EvaluationException e ) {
                    // Checked failures from union or from a name lookup are rethrown unchecked,
                    // with the cause attached.
                    throw new BondsRuntimeException( "Exception caught in ContextGraph constructor;", e );
                }
            }

            /**
             * Joins the graphs of two contexts into one and then makes c1 depend on c2, which is
             * the reverse of addDependency(c1, c2), where c2 becomes the dependent.
             */
            ContextGraph( Context c1, Context c2 ){

                // The graphs are read from c1 and c2 before the next lines change those fields;
                // this call must come first, as Java requires.
                this( new ContextGraph[] { c1.contextGraph, c2.contextGraph }, 2, null );
                // Points both contexts at this graph, replacing the union object that union had
                // stored in them.
                c2.contextGraph = this;
                c1.contextGraph = this;

                try {
                    // Indexes are looked up by name in the merged node array, so each one already
                    // includes the shift union applied to the second graph's nodes.
                    int index1 = this.findIndexByName( c1.getName() );
                    int index2 = this.findIndexByName( c2.getName() );
                    // c2 records c1's index as a dependent, and c1 records c2's index as a
                    // dependency, which keeps both ends of the link consistent.
                    c2.addDependent( index1 );
                    c1.addDependency( index2 );
                } catch( EvaluationException e ) {
                    throw new BondsRuntimeException( "Exception caught in ContextGraph constructor", e );
                }
            }

            /**
             * Adopts the three arrays by reference; it does not copy them or check that their
             * lengths match what the nodes expect. The nodes' contextGraph fields are left for the
             * caller to set.
             */
            ContextGraph( Context[] nodes, double[] variables, double[] memoryVariables ) {
                // Any null argument is rejected at once with an unchecked exception that names all
                // three values.
                if( nodes == null || variables == null || memoryVariables == null ) {
                    throw new BondsRuntimeException( "Warning: Null values not accepted for ContextGraph initialization; "
                            + "nodes = " + nodes + " "
                            + "variables = " + variables + " "
                            + "memoryVariables = " + memoryVariables );
                } else {
                    this.nodes           = nodes;
                    this.variables       = variables;
                    this.memoryVariables = memoryVariables;
                }
            }

            /** Copy constructor. Clones the contexts and copies the values of the
             * variables and memory variables.
             */
            private ContextGraph( ContextGraph schema )
                    throws InvalidParametersException
            {
                // A null source is the only case that raises the declared checked exception.
                if( schema == null ) {
                    throw new InvalidParametersException( "Cannot copy a null ContextGraph" );
                }
                // Deep copy: each node is cloned and rebound, and both value arrays are copied
                // element by element, so changes to the copy never reach the source.
                this.nodes = new Context[ schema.nodes.length ];
                for( int i = 0; i <= nodes.length-1; ++i ) {
                    this.nodes[ i ] = (Context)( schema.nodes[ i ].clone() );
                    // The clone is pointed at the new graph; otherwise it would still look up
                    // values in the source graph.
                    this.nodes[ i ].contextGraph = this;
                }
                this.variables = new double[ schema.variables.length ];
                for( int i = 0; i <= this.variables.length-1; ++i ) {
                    this.variables[ i ] = schema.variables[ i ];
                }
                this.memoryVariables = new double[ schema.memoryVariables.length ];
                for( int i = 0; i <= this.memoryVariables.length-1; ++i ) {
                    this.memoryVariables[ i ] = schema.memoryVariables[ i ];
                }
            }

            /**
             * Swaps in new value arrays by reference, with no copy, and returns this so the call
             * can be chained. The caller's later writes to the arrays are therefore seen by the
             * graph.
             */
            ContextGraph applyContextGraphToVariables( double[] newValues, double[] newMemoryValues )
            {

                this.variables = newValues;
                this.memoryVariables = newMemoryValues;
                return this;
            }


            /** Updates the context graph with the changes in the corresponding delta context graph.
             */
            public void applyDeltaContextGraph( ContextGraph deltaContextGraph )
                    throws EvaluationException
            {
                // sanity checks
                if( deltaContextGraph.variables.length != this.variables.length ) {
                    // The variable counts must be equal, because each delta node is applied to the
                    // node at the same index and both assume the same layout.
                    throw new EvaluationException( "ContextGraph.applyDeltaContextGraph(): "
                            + "the delta context graph has a different number of variables than "
                            + "the one to which it is applied;\n"
                            + "this = " + this.toString() + "\n" + "deltaContextGraph = "
                            + deltaContextGraph.toString() );
                }
                // The node counts must also match, because node i is paired with delta node i in
                // the loop below.
                if( deltaContextGraph.getNNodes() != this.getNNodes() ) {
                    throw new EvaluationException( "ContextGraph.applyDeltaContextGraph(): "
                            + "the delta context graph has a different number of nodes than "
                            + "the one to which it is applied;\n"
                            + "this = " + this.toString() + "\n" + "deltaContextGraph = "
                            + deltaContextGraph.toString() );
                }

                // applying the deltas
                for( int i = 0; i <= this.getNNodes()-1; ++i ) {
                    // Each node applies the changes held by the delta node at the same index.
                    this.nodes[ i ].applyDeltaContext( deltaContextGraph.getNode( i ) );
                }
            }

            /** Registers the second context as a dependent of the first one.
             */
            public void addDependency( String name1, String name2 )
                    throws ContextNotFoundException
            {
                // Both names must exist; a missing one throws ContextNotFoundException before
                // either node is changed, so no half-made link is left.
                int ind1 = findIndexByName( name1 );
                int ind2 = findIndexByName( name2 );
                Context c1 = nodes[ ind1 ];
                Context c2 = nodes[ ind2 ];
                // adding the dependent to c1
                c1.addDependent( ind2 );
                // adding the dependency to c2
                c2.addDependency( ind1 );
            }

            /**
             * Same lookup and ordering as addDependency, but records the link through the hard
             * variants of the Context methods.
             */
            public void addHardDependency( String name1, String name2 )
                    throws ContextNotFoundException
            {
                int ind1 = findIndexByName( name1 );
                int ind2 = findIndexByName( name2 );
                Context c1 = nodes[ ind1 ];
                Context c2 = nodes[ ind2 ];
                // adding the dependent to c1
                c1.addHardDependent( ind2 );
                // adding the dependency to c2
                c2.addHardDependency( ind1 );
            }


            /** Clones the context graph; returns null if it cannot be copied.
             */
            public Object clone()
            {
                // The catch is needed because the copy constructor declares a checked exception;
                // its null check cannot fire here, since this is never null.
                try
                {
                    return new ContextGraph( this );
                } catch( InvalidParametersException e ) {
                    System.out.println( "Warning: cannot clone ContextGraph;"
                            + " this = " + this.toString()
                            + "\nException stack is:" );
                    e.printStackTrace();
                }
                // Reached only after the warning has been printed; callers must check for null.
                return null;
            }

            /** Copies only the structure; all variable values are zero.
             */
            public ContextGraph copySchema()
                    throws InvalidParametersException
            {
                // The new arrays are filled with 0.0 by Java, so only the node structure is
                // carried over from this graph.
                ContextGraph result = new ContextGraph(
                        new Context[ this.nodes.length ], new double[ this.variables.length ], new double[ this.memoryVariables.length ]
                );
                for( int i=0;i<=this.nodes.length-1;++i )
                {
                    // Nodes are cloned, not shared, so changing the schema's contexts leaves this
                    // graph's nodes unchanged.
                    result.nodes[ i ] = (Context)( this.nodes[ i ].clone() );
                    // Rebinds each clone to the new graph so it reads the zeroed arrays rather
                    // than this graph's values.
                    result.nodes[ i ].contextGraph = result;
                }
                return result;
            }

            /** Locates the context by the given name */
            public Context findByName( String name )
                    throws ContextNotFoundException
            {
                // Delegates to findIndexByName, so a missing name throws instead of returning
                // null.
                return nodes[findIndexByName(name)];
            }


            /** Locates the index of the context with the given name */
            public int findIndexByName( String name )
                    throws ContextNotFoundException
            {
                // Linear scan in node order; if two nodes share a name, the one with the lower
                // index wins.
                for( int i = 0; i <= nodes.length-1; ++i )
                {
                    if( nodes[i].getName().equals( name ) ) {
                        return i;
                    }
                }
                // The message includes the whole graph's toString, which can be long for large
                // graphs.
                throw new ContextNotFoundException( "No context with the specified name found; "
                        + "name = " + name + "\n"
                        + "global context = " + this.toString() );
            }

            /** Returns the context having the index given as parameter.
             */
            public Context findByIndex( int index )
                    throws ContextNotFoundException
            {
                // Alias of getNode, including its translation of a bad index into
                // ContextNotFoundException.
                return this.getNode( index );
            }

            /** Returns the context having the type given as parameter and the specified
             * index - i.e., the index-th context of the given type in the graph
             */
            public Context findByType( int type, int index )
                    throws ContextNotFoundException
            {
                // Counts matches before comparing, so index is 1-based: index 1 returns the first
                // node of that type, and 0 or a negative value never matches and throws.
                int sum = 0;
                for( int i = 0; i <= nodes.length-1; ++i ) {
                    if( nodes[ i ].hasType( type ) ) {
                        ++sum;
                        // With matches at nodes 1, 4 and 6 and index 2, sum reaches 2 at node 4,
                        // which is returned.
                        if( sum == index ) {
                            return nodes[ i ];
                        }
                    }
                }
                // Thrown when index is below 1 or larger than the number of nodes of that type.
                throw new ContextNotFoundException(
                        "No context with the specified type and index found; "
                                + "type = " + Context.getTypeName( type ) + "\t"
                                + "index = " + index + "\n"
                                + "global context = " + this.toString()
                );

            }

            /** Returns an array of the contexts having the type given as
             * parameter
             */
            public Context[] findAllByType( int type )
                    throws ContextNotFoundException {
                // Two passes: the first counts matches to size the array, and the second fills it
                // in node order.
                int count = 0;
                for( int j = 0; j <= nodes.length - 1; ++j ) {
                    if( nodes[ j ].hasType( type ) ) {
                        count++;
                    }
                }
                // No array is allocated when nothing matches; the fill loop then writes nothing,
                // and the method throws below.
                Context[] result = count > 0 ? new Context[ count ] : null;
                int i = 0;
                for( int j = 0; j <= nodes.length - 1; ++j ) {
                    if( nodes[ j ].hasType( type ) ) {
                        result[ i ] = nodes[ j ];
                        i++;
                    }
                }
                // The result therefore always has at least one element; an empty search throws
                // instead of returning null or an empty array.
                if( result != null )
                    return result;
                else
                    throw new ContextNotFoundException(
                            "No contexts with the specified type found; "
                                    + "type = " + Context.getTypeName( type ) + "\n"
                                    + "global context = " + this.toString()
                    );
            }

            /** Returns the first-appearing context having the type given as parameter
             */
            public Context findFirstByType( int type )
                    throws ContextNotFoundException
            {
                // Returns the lowest-index match; it behaves like findByType(type, 1).
                for( int i = 0; i <= nodes.length-1; ++i ) {
                    if( nodes[ i ].hasType( type ) ) {
                        return nodes[ i ];
                    }
                }
                throw new ContextNotFoundException(
                        "No contexts with the specified type found; "
                                + "type = " + Context.getTypeName( type ) + "\n"
                                + "global context = " + this.toString()
                );

            }

            // Get/Set

            /** Returns the node with the given index.
             */
            public Context getNode( int i )
                    throws ContextNotFoundException
            {
                // Negative and too-large indexes both become ContextNotFoundException, so callers
                // handle one checked type.
                try {
                    return nodes[ i ];
                } catch( ArrayIndexOutOfBoundsException e ) {
                    throw new ContextNotFoundException(
                            "No appliable context with the specified index found; "
                                    + "index = " + i + "\n"
                                    + "global context = " + this.toString()
                    );
                }
            }

            /**
             * Sizes come from the array lengths, so a graph built with empty arrays reports 0 and
             * the loops over it do nothing.
             */
            public int getNNodes() {
                return this.nodes.length;
            }
            public int getNVariables() { return this.variables.length; }
            public int getNMemoryVariables() { return this.memoryVariables.length; }


            /**
             * A bad index is printed as a warning and the same unchecked exception is rethrown;
             * unlike getNode, it is not converted.
             */
            public double getVariable( int i ) {
                try {
                    return this.variables[ i ];
                } catch( ArrayIndexOutOfBoundsException e  ) {
                    System.out.println( "Warning (Context.getVariable()): "
                            + "No variable with the specified index was found; "
                            + "index = " + i + "\n" + "variables.length = " + this.variables.length );
                    // Rethrowing keeps the original stack trace, so the warning is only extra
                    // output.
                    throw e;
                }
            }

            public double getMemoryVariable( int i ) {
                try {
                    return this.memoryVariables[ i ];
                } catch( ArrayIndexOutOfBoundsException e  ) {
                    System.out.println( "Warning (Context.getMemoryVariable()): "
                            + "No memory variable with the specified index was found; "
                            + "index = " + i + "\n" + "memoryVariables.length = " + this.memoryVariables.length );
                    throw e;
                }
            }

            /**
             * Writes into the shared array, so every node that reads this slot sees the new value
             * at once.
             */
            public void setVariable( int i, double v ) {
                try {
                    this.variables[ i ] = v;
                } catch( ArrayIndexOutOfBoundsException e  ) {
                    System.out.println( "Warning (Context.setVariable(): "
                            + "No variable with the specified index was found; "
                            + "index = " + i + "\n" + "variables.length = " + this.variables.length );
                    throw e;
                }

            }

            /**
             * Same print-then-rethrow handling as setVariable, for the memory array.
             */
            public void setMemoryVariable( int i, double v ) {
                try {
                    this.memoryVariables[ i ] = v;
                } catch( ArrayIndexOutOfBoundsException e  ) {
                    System.out.println( "Warning (Context.setVariable(): "
                            + "No memory variable with the specified index was found; "
                            + "index = " + i + "\n" + "memoryVariables.length = " + this.memoryVariables.length );
                    throw e;
                }
            }

            /**
             * Replaces the memory array by reference after checking that it is not null and has
             * the same length as the current one.
             */
            public void setMemoryVariables(double[] memVarVals) throws InvalidParametersException{
                // Null and wrong-length arrays are rejected before assignment, so a failed call
                // leaves the current values in place.
                if(memVarVals == null) {
                    throw new InvalidParametersException("Parameter values cannot be null");
                } else if (memVarVals.length!=this.getNMemoryVariables()) {
                    throw new InvalidParametersException("ContextGraph.setMemoryVariables(): incorrect length of values vector; " +
                            "given: " + memVarVals.length + "; " +
                            "expected: " + this.getNMemoryVariables() );
                }
                // The caller's array is adopted, not copied, so later writes to it change this
                // graph's memory values.
                this.memoryVariables = memVarVals;
            }

            /**
             * Builds the full memory vector by asking each node for its updated values and
             * concatenating them in node order; k1 and k4 are passed to every node unchanged.
             */
            public double[] getUpdatedMemoryVariables( double k1, double k4 )
                    throws EvaluationException
            {
                // The node results must add up to exactly getNMemoryVariables() values: more would
                // overrun this array and fewer would leave trailing zeros.
                double[] result = new double[ this.getNMemoryVariables() ];
                int i = 0;
                for( int j = 0; j <= this.getNNodes()-1; ++j ) {
                    // A node failure propagates as EvaluationException and no partial result is
                    // returned.
                    double[] nodeResult = (this.getNode( j )).getUpdatedMemoryVariables(k1, k4);
                    // i carries on across nodes: a node returning 2 values followed by one
                    // returning 3 fills positions 0–1 and then 2–4.
                    for( int jj = 0; jj <= nodeResult.length-1; ++jj, ++i ) {
                        result[ i ] = nodeResult[ jj ];
                    }
                }
                return result;
            }

            /** Returns a formatted string containing the variables, memory variables and nodes.
             */
            public String toString()
            {
                // Formats the three parts in order; a null array is printed as <null> rather than
                // causing an exception.
                String result = "[ ";
                result += "variables = (";
                // Entries are separated by commas, with none after the last one, and each value is
                // passed through Util.convertDouble with argument 5.
                if( variables != null ) {
                    for( int i = 0; i <= variables.length-1; ++i ) {
                        result += Util.convertDouble( variables[ i ], 5 );
                        if( i < variables.length-1 ) {
                            result+=", ";
                        }
                    }
                } else {
                    result += "<null>";
                }
                // The label text is part of the output, so any code that parses this string must
                // match it exactly.
                result += "); momoryVariables = (";
                if( memoryVariables != null ) {
                    for( int i = 0; i <= memoryVariables.length-1; ++i ) {
                        result += Util.convertDouble( memoryVariables[ i ], 5 );
                        if( i < memoryVariables.length-1 ) {
                            result += ", ";
                        }
                    }
                } else {
                    result += "<null>";
                }
                result += "); nodes = (";
                if( nodes != null ) {
                    for( int i = 0; i <= nodes.length-1; ++i ) {
                        result += nodes[ i ].toString();
                        if( i < nodes.length-1 ) {
                            result += ", ";
                        }
                    }
                } else  {
                    result += "<null>";
                }
                result += ")";
                result += " ]";
                return result;
            }

            /** Merges ContextGraphs into a single new one, with the nodes, the variables
             * and the memory variables concatenated and the node indexes shifted accordingly.
             */
            public ContextGraph union( ContextGraph cgPrim ) throws EvaluationException {
                // Two-graph shortcut: this graph's nodes and values come first and cgPrim's
                // follow.
                return union( new ContextGraph[] { this, cgPrim }, 2 );
            }

            /**
             * Concatenates the first n graphs, so entries past n are ignored and a shorter array
             * throws ArrayIndexOutOfBoundsException. The Context objects are moved, not copied,
             * and are changed in place.
             */
            public static ContextGraph union( ContextGraph[] cgArr, int n ) throws EvaluationException {
                // Only a null array is checked here; null entries are checked one at a time in the
                // loop below.
                if( cgArr == null ) {
                    throw new InvalidParametersException( "Cannot compute the union of a "
                            + "null array of context graphs" );
                }
                // First pass: record each graph's sizes and add them up, so the merged arrays can
                // be sized before anything is copied.
                int noG = n;
                // Array of number of nodes in each of the ContextGraphs
                int[] nNodes;
                // Array of number of variables in each of the ContextGraphs
                int[] nVariables;
                // Array of number of memory variables
                int[] nMemoryVariables;
                // Summing up the number of nodes and variables...
                int totNoNodes = 0;
                int totNoVariables = 0;
                int totNoMemoryVariables = 0;
                // Initializing the variables above
                nNodes = new int[ noG ];
                nVariables = new int[ noG ];
                nMemoryVariables = new int[ noG ];
                // A null entry throws before any node has been changed, because nodes are shifted
                // only in the second pass.
                for( int i = 0; i <= noG-1; ++i) {
                    if( cgArr[ i ] == null ) {
                        throw new InvalidParametersException( "The array of context graphs "
                                + "contains at least one null element; "
                                + "i = " + i );
                    }
                    // Example: graphs with 2 and 3 nodes, 4 and 1 variables and 0 and 2 memory
                    // variables give 5 nodes, 5 variables and 2 memory variables in total.
                    nNodes[ i ] = cgArr[ i ].getNNodes();
                    nVariables[ i ] = cgArr[ i ].getNVariables();
                    nMemoryVariables[ i ] = cgArr[ i ].getNMemoryVariables();
                    totNoNodes += nNodes[ i ];
                    totNoVariables += nVariables[ i ];
                    totNoMemoryVariables += nMemoryVariables[ i ];
                }

                // Creating the new constituents for the merged context graph
                // Nodes
                Context[] mergedNodes = new Context[ totNoNodes ];
                // Values
                double[] mergedVariables = new double[ totNoVariables ];
                // Memory Values
                double[] mergedMemoryVariables = new double[ totNoMemoryVariables ];

                // The variables used to point to the current position in the aggregate constituents
                // for each 'partial' ContextGraph
                int offNodes = 0;
                int offVariables = 0;
                int offMemoryVariables = 0;
                // The general loop
                for( int i = 0; i <= noG-1; ++i ) {
                    // Copying the nodes
                    for( int j = 0; j <= (nNodes[ i ])-1; ++j ) {
                        // The node object itself is placed in the merged array, so the shifts
                        // below also change the source graph's node.
                        mergedNodes[ offNodes+j ] = cgArr[ i ].getNode( j );
                        // Updating the general base indexes
                        mergedNodes[ offNodes+j ].incrementBaseIndex( offVariables );
                        mergedNodes[ offNodes+j ].incrementMemoryBaseIndex( offMemoryVariables );
                        // Stored node positions are shifted by the number of nodes already merged,
                        // +2 in the example, so that links still point at the same contexts.
                        mergedNodes[ offNodes+j ].incrementDependencies( offNodes );
                    }
                    // Copying the variable values
                    for( int j = 0; j <= nVariables[ i ]-1; ++j ) {
                        // Values are copied element by element, so the merged arrays are new and
                        // independent of the source graphs' arrays.
                        mergedVariables[ offVariables+j ] = cgArr[ i ].getVariable( j );
                    }
                    // Copying the memory variables' values
                    for( int j = 0; j <= nMemoryVariables[ i ]-1; ++j ) {
                        mergedMemoryVariables[ offMemoryVariables+j ] = cgArr[ i ].getMemoryVariable( j );
                    }
                    // Offsets are advanced only after the whole graph has been copied, so every
                    // node of graph i gets the same shift.
                    offNodes += nNodes[ i ];
                    offVariables += nVariables[ i ];
                    offMemoryVariables += nMemoryVariables[ i ];
                }

                // The merged arrays are non-null, so this constructor cannot reject them.
                ContextGraph result = new ContextGraph( mergedNodes, mergedVariables, mergedMemoryVariables );
                // Setting the reference to the context graph in each of the nodes
                for( int i = 0; i <= totNoNodes-1; ++i ) {
                    mergedNodes[ i ].contextGraph = result;
                }
                return result;
            }

        }
    }
}
