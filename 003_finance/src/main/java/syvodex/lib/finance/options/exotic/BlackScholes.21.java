/*
 * Builds functions of several variables whose values and derivatives of any order can be computed
 * at a point, out of sums, differences, products, quotients, inverses, compositions and extensions
 * of other such functions. Each operation on MultidimKOrderDiffFImpl returns a nested node that
 * keeps references to its operands. Evaluating a node evaluates its operands recursively. A
 * derivative request (an order k, k variable numbers and the arguments) applies the matching rule:
 * linearity, Leibniz's sum over subsets, an expansion of the derivatives of 1/f, or the chain
 * rule. Operands that are not differentiable send the operation to the superclass.
 * InternalDiffFunction and InternalDiffSurface give one- and two-argument views of a node.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.Vector;

/**
 * Every nested type below is static and private, so none of them holds a reference to a
 * BlackScholes instance, and they are created only by code inside this class.
 */
public class BlackScholes implements Serializable{

    /*
     * Thic class is puplic, but nested objects are all private and
     * can be accessed only from within this class.
     */
    

    /* ! {Class} !
    Objective | Internal class that holds the implementation of this class.
    ========================================================================================
    Description | Thic class is not public and can be accessed only from within
                | this class.
    ----------------------------------------------------------------------------------------*/
    private static class BlackScholesImplementation implements Serializable{

        /**
         * One-dimensional view of a differentiable multi-dimensional function.
         */
        private static class InternalDiffFunction extends KOrderDiffImpl{

            /**
             * The wrapped function.
             */
            MultidimKOrderDiffF f;

            /**
             * Wraps the given function.
             * @param f the wrapped function
             */
            public InternalDiffFunction(MultidimKOrderDiffF f){

                // Keeps a reference to f, not a copy. No check is made that f has one variable,
                // and every call below hands f a one-element argument array.
                this.f=f;

            }

            /**
             * Computes the function value at x.
             * @param x the abscissa
             * @return f(x)
             * @throws NotDefinedException
             */
            public double getValueAt(double x) throws NotDefinedException{

                // The single abscissa becomes argument 0 of the wrapped function, which matches
                // the MultidimF convention that a function of one variable uses the first
                // variable.
                return f.getValueAt(new double[]{x});

            }

            /**
             * Computes the k-order derivative in the only variable.
             * @param k the order of the derivative
             * @param x the abscissa
             * @return f^[k](x)
             * @throws NotDefinedException
             */
            public double getKOrderDerivative(int k,double x) throws NotDefinedException{

                return f.getKOrderDerivative(k,new int[]{0},new double[]{x});

            }

        }

        /**
         * Two-dimensional view of a differentiable multi-dimensional function.
         */
        private static class InternalDiffSurface extends KOrderDiffSurfaceImpl{

            /**
             * The wrapped function.
             */
            MultidimKOrderDiffF f;

            /**
             * Wraps the given function.
             * @param f the wrapped function
             */
            public InternalDiffSurface(MultidimKOrderDiffF f){

                // Stores the reference only. The two coordinates are always passed on as the
                // two-element array {x,y}, so they are the first and second variables of f.
                this.f=f;

            }

            /**
             * Computes the function value at x and y.
             * @param x the first coordinate of the point
             * @param y the second coordinate of the point
             * @return f(x,y)
             * @throws NotDefinedException
             */
            public double getValueAt(double x,double y) throws NotDefinedException{

                return f.getValueAt(new double[]{x,y});

            }

            /**
             * Computes a derivative of the wrapped function of order kx+ky in the variables 0 and 1.
             * @param kx the first order
             * @param ky the second order
             * @param x the first coordinate of the point
             * @param y the second coordinate of the point
             * @return the derivative
             * @throws NotDefinedException
             */
            public double getKOrderDerivative(int kx,int ky,double x,double y) throws NotDefinedException{

                return f.getKOrderDerivative(kx+ky,new int[]{0,1},new double[]{x,y});

            }

        }

        /**
         * Thrown when a function cannot be evaluated.
         */
        private static class NotDefinedException extends EvaluationException{

            /**
             * Each constructor passes its arguments unchanged to the matching EvaluationException
             * constructor, so callers can catch this type either by its own name or as an
             * EvaluationException.
             */
            NotDefinedException(){}

            NotDefinedException(String message){

                super(message);

            }

            /**
             * Used below to wrap an EvaluationException raised while a derived function is built,
             * so that methods declared to throw only NotDefinedException can still pass that
             * failure on.
             */
            NotDefinedException(Throwable cause){

                super(cause);

            }

            NotDefinedException(String message,Throwable cause){

                super(message,cause);

            }

        }

        
/* -----------------------------------------------------------------------------------------
Algebraic interfaces and classes.
----------------------------------------------------------------------------------------- */
        
        /* ! {Interface} !
        Objective | Root interface for the algebraic hierarchy.
        ========================================================================================
        Description | Root interface for the algebraic hierarchy.
        ----------------------------------------------------------------------------------------*/
        private interface RingElement{
            
            /* -------------------------------------------------------------------------------------------
            Ring operations.
            ------------------------------------------------------------------------------------------- */
            
            /**
             * Returns the zero of the ring.
             * @return the zero of the ring.
             * @throws EvaluationException
             */
            public RingElement zero() throws EvaluationException;
            
            /**
             * Computes the additive inverse.
             * @return the additive inverse
             * @throws EvaluationException
             */
            public RingElement add_inv() throws EvaluationException;
            
            /**
             * Computes the difference.
             * @param r the RingElement to be subtracted
             * @return r1-r
             * @throws EvaluationException
             */
            public RingElement sub(RingElement r) throws EvaluationException;
            
            /**
             * Computes the sum.
             * @param r the RingElement to be added
             * @return r+r1
             * @throws EvaluationException
             */
            public RingElement add(RingElement r) throws EvaluationException;
            
            /**
             * Returns the unit of the ring.
             * @return the unit of the ring
             * @throws EvaluationException
             */
            public RingElement one() throws EvaluationException;
            
            /**
             * Computes the product of two ring elements
             * @param r a RingElement
             * @return r1*r
             * @throws EvaluationException
             */
            public RingElement mul(RingElement r) throws EvaluationException;

        }
        
        
        /* ! {Interface} !
        Objective | An interface of a field (for algebraic hierarchy).
        ========================================================================================
        Description | An interface of a field (for algebraic hierarchy)
        ----------------------------------------------------------------------------------------*/
        private interface FieldElement extends RingElement{
            
            /* -------------------------------------------------------------------------------------------
            Field operations.
            ------------------------------------------------------------------------------------------- */
            
            /**
             * Returns the multiplicative inverse of the element.
             * @return r^(-1)
             * @throws EvaluationException
             */
            public FieldElement mul_inv() throws EvaluationException;
            
            /**
             * Computes the quotient between implemented element and r1.
             * @param r the FieldElement by which implemented element is divided
             * @return r1/r
             * @throws EvaluationException
             */
            public FieldElement div(FieldElement r) throws EvaluationException;
            
            /* -------------------------------------------------------------------------------------------
            Other operations.
            ------------------------------------------------------------------------------------------- */
            
            /**
             * Tells if the implementing class is closed in the field operations (subfield).
             * @return  if the implementing class is closed in the field operations
             */
            public boolean isSubfield();
            
        }
        
        
        /* ! {Interface} !
        Objective | An interface of a multi-dimensional implementable function.
        ========================================================================================
        Description | An interface of a multi-dimensional implementable function.
                    | It is the common supertype of Function and Surface.
        ----------------------------------------------------------------------------------------*/
        private interface MultidimF extends FieldElement{
            
            /* -------------------------------------------------------------------------------------------
            Evaluation.
            ------------------------------------------------------------------------------------------- */
            
            /**
             * Computes the function for given values of arguments. If it is a function of one
             * single variable it is assumed to be the first variable.
             * @param args the array of arguments (numerical)
             * @return f(args)
             * @throws NotDefinedException if cannot be computed for given values of arguments
             */
            public double getValueAt(double args[]) throws NotDefinedException;
            
            /**
             * Returns the number of variables of this function.
             * @return the number of variables of the function
             */
            public int getNVariables();
            
            /* -------------------------------------------------------------------------------------------
            Algebraic operations.
            ------------------------------------------------------------------------------------------- */
            
            /**
             * Computes the composition of this function with n MultidimF functions (one for each
             * of the n variables).
             * @param f the array of n MultidimF
             * @return this(f[0],f[1],...,f[n-1])
             * @throws EvaluationException
             */
            public MultidimF comp(MultidimF f[]) throws EvaluationException;
            
            /**
             * Computes the composition of this function with n MultidimF functions (one for each
             * of the n variables).
             * @param f the array of n MultidimF
             * @return this(f[0],f[1],...,f[n-1])
             * @throws EvaluationException
             */
            public MultidimF compMulti(MultidimF f[]) throws EvaluationException;
            
            /**
             * Considers another function with nVariables2 variables that is equivalent to this one and translates each
             *  (real) argument of this function in the given (real) argument for the second function determined
             *  by the argument shuffle, which is an array that contains the ith element in the element n
             *  if x_i in this function must be equivalent to x_n for the extended function.
             *  For example, the translation of f(x1,x2) considering another dimension will be x1 => y1; x2 => y3, therefore
             *  nVariables2 will be 3 and shuffle will be {0,2}. The translation of g(x) to the first dimension will be
             *  x => y1, and the first of shuffle (shuffle has always the length of the number of variables of the
             *  original function) will be {0}.
             * @param nVariables2 the number of variables of the second function to which the translation is made
             * @param shuffle the array of integers explained above
             * @return this||x_i(j)=> x_shuffle[j] (the function in nVariables2 dimensions)
             * @throws EvaluationException
             */
            public MultidimF extension(int nVariables2, int shuffle[]) throws EvaluationException;
            
            /* -------------------------------------------------------------------------------------------
            Other operations.
            ------------------------------------------------------------------------------------------- */
            
            /**
             * Tells if this object can be converted to Function type by toFunction().
             * Allows testing before doing toFunction().
             * @return if this object can be converted to Function
             */
            public boolean isFunction();
            
            /**
             * Returns this function as a Function, i.e. a one-dimensional function.
             * @return this function cast as Function
             * @throws EvaluationException if this function cannot be cast to Function
             */
            public Function toFunction() throws EvaluationException;
            
            /**
             * Tells if this object can be converted to Surface type by toSurface().
             * Allows testing before doing toSurface().
             * @return if this object can be converted to Surface
             */
            public boolean isSurface();
            
            /**
             * Returns this function as a Surface, i.e. a 2-dimensional function.
             * @return this function cast as Surface
             */
            public Surface toSurface();
            
        }
        
        
        /* ! {Interface} !
        Objective | An interface of an implementable (multi-dimensional) function with k-order derivatives.
        ========================================================================================
        Description | An interface of an implementable (multi-dimensional) function with
                    | k-order derivatives.
        ----------------------------------------------------------------------------------------*/
        private interface MultidimKOrderDiffF extends MultidimF{
            
            /* -------------------------------------------------------------------------------------------
            Evaluation.
            ------------------------------------------------------------------------------------------- */

            /**
             * Calculates the k-order derivative with respect to the variables with ordinal numbers given by
             * an array of integers. The length of the array of integers is k.
             * @param k the order of the derivative
             * @param indices the array of ordinal numbers of the variables in the correct order
             * @param args the array of arguments (values) of the function
             * Normally args should be of length = nVariables; be aware that if args length smaller, exception may be thrown.
             * @return the derivative
             * @throws NotDefinedException
             */
            public double getKOrderDerivative(int k, int indices[], double args[]) throws NotDefinedException;

            /* -------------------------------------------------------------------------------------------
            Algebraic operations.
            ------------------------------------------------------------------------------------------- */

            /** 
             * Like in getKOrderDerivative(), but returns the derivative as a function.
             * @param k the order of the derivative
             * @param indices the array of ordinal numbers of the variables in the correct order
             * @return the derivative (as a MultidimF)
             * @throws EvaluationException
             */
            public MultidimF differentiate(int k, int indices[]) throws EvaluationException;

        }
        
        
        /* ! {Interface} !
        Objective | An interface of an implementable one dimensional function.
        ========================================================================================
        Description | An interface of an implementable one dimensional function.
        ----------------------------------------------------------------------------------------*/
        private interface Function extends MultidimF{
            
            /* -------------------------------------------------------------------------------------------
            Evaluation.
            ------------------------------------------------------------------------------------------- */

            /**
             * Computes the function value at x.
             * @param x the abscissa
             * @return f(x)
             * @throws NotDefinedException
             */
            public double getValueAt(double x) throws NotDefinedException;
            
            /* -------------------------------------------------------------------------------------------
            Other operations.
            ------------------------------------------------------------------------------------------- */

            /** 
             * Computes the k-order primitive function.
             * @param k the order of integration
             * @return the integral function (k-order primitive function)
             * @throws EvaluationException
             */
            public Surface integrate(int k) throws EvaluationException;

            /** 
             * Like in integrate(int k), but now the kth primitive function is taken from x = x0.
             * @param x0 the point from which the kth order primitive function is taken
             * @param k the order of integration
             * @return the integral function (k-order primitive function)
             * @throws EvaluationException
             */
            public Function integrateFrom(double x0, int k) throws EvaluationException;
            
        }
        
        
        /* ! {Interface} !
        Objective | An interface of an implementable (2-dimensional) surface.
        ========================================================================================
        Description | An interface of an implementable (2-dimensional) surface.
        ----------------------------------------------------------------------------------------*/
        private interface Surface extends MultidimF{
            
            /* -------------------------------------------------------------------------------------------
            Evaluation.
            ------------------------------------------------------------------------------------------- */

            /**
             * Computes the function value at x and y.
             * @param x the first coordinate of the point
             * @param y the second coordinate of the point
             * @return f(x,y)
             * @throws NotDefinedException
             */
            public double getValueAt(double x ,double y) throws NotDefinedException;

        }
        
        
        /* ! {Abstract Class} !
        Objective | Implementation of an abstract multi-dimensional function with k-order derivatives.
        ========================================================================================
        Description | Implementation of an abstract multi-dimensional function with
                    | k-order derivatives. The algebraic operations return differentiable
                    | functions when the other operand is differentiable too.
        ----------------------------------------------------------------------------------------*/
        private abstract static class MultidimKOrderDiffFImpl extends MultidimFImpl implements MultidimKOrderDiffF{

            /* -------------------------------------------------------------------------------------------
            Constructor.
            ------------------------------------------------------------------------------------------- */
            
            /**
             * Initializes the number of variables of the implemented function.
             * @param nVariables the number of variables
             */
            public MultidimKOrderDiffFImpl(int nVariables){

                // The count is handed to the MultidimFImpl constructor, and getNVariables() is not
                // overridden in this class. The nodes below pass either the larger of their two
                // operands' counts or a count given explicitly.
                super(nVariables);

            }


            /* -------------------------------------------------------------------------------------------
            Conversions.
            ------------------------------------------------------------------------------------------- */

            /**
             * Returns this function as a one-dimensional differentiable function.
             * @return this function as Function
             * @throws EvaluationException
             */
            public Function toFunction() throws EvaluationException{

                // Wraps this object itself, so the returned Function follows every later
                // evaluation of this function. The number of variables is not checked here, so
                // callers can test isFunction() first.
                return new InternalDiffFunction(this);

            }

            /**
             * Returns this function as a two-dimensional differentiable function.
             * @return this function as Surface
             */
            public Surface toSurface(){

                // Same as toFunction() but for two variables. Unlike toFunction() it declares no
                // checked exception, and it also does no check of getNVariables().
                return new InternalDiffSurface(this);

            }


            /* -------------------------------------------------------------------------------------------
            Algebraic operations.
            ------------------------------------------------------------------------------------------- */

            /**
             * MultidimF whose values are a fixed k-order derivative of a differentiable function.
             */
            private static class InternalMultidimF extends MultidimFImpl{

                /* -------------------------------------------------------------------------------------------
                Private fields.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * The function, which has to be differentiated.
                 */
                MultidimKOrderDiffF f;
                /**
                 * The order of derivation.
                 */
                int k;
                /**
                 * The array of the variables in which the derivative is taken.
                 */
                int indices[];


                /* -------------------------------------------------------------------------------------------
                Constructors.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * Builds InternalMultidimF given the derivative (parameters can be obtained from getKOrderDerivative()).
                 * @param f the function, which has to be differentiated
                 * @param k the order of derivation
                 * @param indices the array of the variables in which the derivative is taken
                 */
                public InternalMultidimF(MultidimKOrderDiffF f,int k,int indices[]){

                    // Takes the variable count of f, so the derivative function accepts the same
                    // argument arrays that f accepts.
                    super(f.getNVariables());

                    this.f=f;
                    this.k=k;
                    // The indices array is stored by reference, so changing it afterwards changes
                    // which derivative this object returns.
                    this.indices=indices;

                }


                /* -------------------------------------------------------------------------------------------
                Evaluation.
                ------------------------------------------------------------------------------------------- */

                /**
                 * Computes the derivative for given values of arguments.
                 * @param args the array of arguments (numerical)
                 * @return f^[k](args)
                 * @throws NotDefinedException if cannot be computed for given values of arguments
                 */
                public double getValueAt(double args[]) throws NotDefinedException{

                    // Nothing is precomputed. Every evaluation calls getKOrderDerivative on f
                    // again with the stored k and indices, so one value costs as much as that
                    // derivative, and a NotDefinedException from f passes straight through.
                    return f.getKOrderDerivative(k,indices,args);

                }

            }

            /** 
             * Like in getKOrderDerivative(), but returns the derivative as a function.
             * @param k the order of the derivative
             * @param indexes the array of ordinal numbers of the variables in the correct order
             * @return the derivative (as a MultidimF)
             * @throws EvaluationException
             */
            public MultidimF differentiate(int k,int indexes[]) throws EvaluationException{

                // The result stores only this function, k and indexes, and no derivative is
                // computed until getValueAt is called on it. For example, differentiate(2,new
                // int[]{0,1}) gives a function whose value at args is
                // getKOrderDerivative(2,{0,1},args) of this function.
                MultidimF ret=new InternalMultidimF(this,k,indexes);
                return ret;

            }


            /* -------------------------------------------------------------------------------------------
            Ring operations.
            ------------------------------------------------------------------------------------------- */

            /**
             * Sum of two differentiable multidim. functions.
             */
            private static class DiffSum extends MultidimKOrderDiffFImpl{

                /* -------------------------------------------------------------------------------------------
                Private fields.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * The first function.
                 */
                private MultidimKOrderDiffF f1;
                /**
                 * The second function.
                 */
                private MultidimKOrderDiffF f2;


                /* -------------------------------------------------------------------------------------------
                Constructors.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * Builds the sum of two differentiable MultidimKOrderDiffF.
                 * @param f1 the first function
                 * @param f2 the second function
                 */
                public DiffSum(MultidimKOrderDiffF f1,MultidimKOrderDiffF f2){

                    // The sum takes the larger variable count: f1 with two variables plus f2 with
                    // one gives 2. Both operands then receive the same, longer argument array,
                    // which follows the MultidimF convention that a function of one variable uses
                    // the first variable.
                    super(f1.getNVariables()>f2.getNVariables()? f1.getNVariables(): f2.getNVariables());

                    this.f1=f1;
                    // Operands are held by reference, so the sum is a live node over f1 and f2 and
                    // not a snapshot of their values.
                    this.f2=f2;

                }


                /* -------------------------------------------------------------------------------------------
                Evaluation.
                ------------------------------------------------------------------------------------------- */

                /**
                 * Calculates the sum of the two functions at given values of arguments.
                 * @param args the value of the argument (numeric) at which the sum should be taken
                 * @return the numeric value which is the sum of the values of the two functions taken at args
                 * @throws NotDefinedException
                 */
               public double getValueAt(double args[]) throws NotDefinedException{

                   // Both operands are evaluated at the same args, f1 first. A NotDefinedException
                   // from either one ends the sum without a value.
                   return f1.getValueAt(args)+f2.getValueAt(args);

               }

               /**
                * Calculates the sum of the functions' k-derivatives.
                * @param k the order of the derivative
                * @param indices the ordinal numbers of variables in which the derivative must be taken
                * @param args the coordinates at which the derivative must be taken
                * @return f1^[k] (indices)+f2^[k] (indices)
                * @throws NotDefinedException
                */
               public double getKOrderDerivative(int k,int indices[],double args[]) throws NotDefinedException{

                   // Differentiation is linear, so the k-order derivative of the sum in the given
                   // indices is the sum of the operands' derivatives in the same indices, and no
                   // combinatorial work is needed.
                   return f1.getKOrderDerivative(k,indices,args)+f2.getKOrderDerivative(k,indices,args);

               }

            }
            
            /**
             * Computes the sum.
             * @param r the RingElement to be added
             * @return r+r1
             * @throws EvaluationException
             */
            public RingElement add(RingElement r) throws EvaluationException{

                // Only a differentiable operand gives a DiffSum, which keeps derivatives available
                // on the result. Any other RingElement goes to the superclass add, whose result is
                // not built here.
                if(r instanceof MultidimKOrderDiffF)
                    return new DiffSum(this,(MultidimKOrderDiffF) r);

                else
                    return super.add(r);

            }

            /**
             * Additive inverse of a differentiable multi-dimensional function with k-order derivatives.
             */
            private static class DiffAddInv extends MultidimKOrderDiffFImpl{

                /* -------------------------------------------------------------------------------------------
                Private field.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * The function to be inverted.
                 */
                MultidimKOrderDiffF f;


                /* -------------------------------------------------------------------------------------------
                Constructor.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * Builds the additive inverse of a differentiable MultidimKOrderDiffF.
                 * @param f the function to be inverted
                 */
                public DiffAddInv(MultidimKOrderDiffF f){

                    // The additive inverse has exactly the variables of f.
                    super(f.getNVariables());

                    this.f=f;

                }


                /* -------------------------------------------------------------------------------------------
                Evaluation.
                ------------------------------------------------------------------------------------------- */

                /**
                 * Calculates the additive inverse of the function.
                 * @param args the value of the argument (numeric) at which the additive inverse should be taken
                 * @return -f(args)
                 * @throws NotDefinedException
                 */
               public double getValueAt(double args[]) throws NotDefinedException{

                   return -f.getValueAt(args);

               }

               /**
                * Calculates the additive inverse of the function's k-order derivatives.
                * @param k the order of the derivative
                * @param indices the ordinal numbers of variables in which the derivative must be taken
                * @param args the coordinates at which the derivative must be taken
                * @return -f^[k] (indices)
                * @throws NotDefinedException
                */
               public double getKOrderDerivative(int k,int indices[],double args[]) throws NotDefinedException{

                   // Negation commutes with differentiation, so every order is the negated
                   // derivative of f in the same indices and at the same args.
                   return -f.getKOrderDerivative(k,indices,args);

               }

            }

            /**
             * Computes the additive inverse.
             * @return the additive inverse
             * @throws EvaluationException
             */
            public RingElement add_inv() throws EvaluationException{

                // Always returns a differentiable node, because the only operand is this object
                // itself. No type test is needed here, unlike in add().
                return new DiffAddInv(this);

            }

            /**
             * Difference between two differentiable multi-dimensional functions.
             */
            private static class DiffDifference extends MultidimKOrderDiffFImpl{

                /* -------------------------------------------------------------------------------------------
                Private fields.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * The original function.
                 */
                MultidimKOrderDiffF f1;
                /**
                 * The to be subtracted function.
                 */
                MultidimKOrderDiffF f2;


                /* -------------------------------------------------------------------------------------------
                Constructors.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * Builds the difference between two differentiable MultidimKOrderDiffF.
                 * @param f1 the original function
                 * @param f2 the to be subtracted function
                 */
                public DiffDifference(MultidimKOrderDiffF f1,MultidimKOrderDiffF f2){

                    // The variable count follows the same rule as in DiffSum: the larger of the
                    // two operands' counts.
                    super(f1.getNVariables()>f2.getNVariables()? f1.getNVariables(): f2.getNVariables());

                    this.f1=f1;
                    this.f2=f2;

                }


                /* -------------------------------------------------------------------------------------------
                Evaluation.
                ------------------------------------------------------------------------------------------- */

                /**
                 * Calculates the difference between two functions at given values of arguments.
                 * @param args the value of the argument (numeric) at which the difference should be taken
                 * @return the numeric value which is the difference between the values of the two functions taken at args
                 * @throws NotDefinedException
                 */
               public double getValueAt(double args[]) throws NotDefinedException{

                   return f1.getValueAt(args)-f2.getValueAt(args);

               }

               /**
                * Calculates the difference between the functions' k-derivatives.
                * @param k the order of the derivative
                * @param indices the ordinal numbers of variables in which the derivative must be taken
                * @param args the coordinates at which the derivative must be taken
                * @return f1^[k] (indices)-f2^[k] (indices)
                * @throws NotDefinedException
                */
               public double getKOrderDerivative(int k,int indices[],double args[]) throws NotDefinedException{

                   // As with DiffSum, linearity makes each order of the difference equal to the
                   // difference of the operands' derivatives, taken in the same indices and at the
                   // same args.
                   return f1.getKOrderDerivative(k,indices,args)-f2.getKOrderDerivative(k,indices,args);

               }

            }

            /**
             * Computes the difference.
             * @param r the RingElement to be subtracted
             * @return r1-r
             * @throws EvaluationException
             */
            public RingElement sub(RingElement r) throws EvaluationException{

                // Builds this minus r, with this as f1 and r as f2. A non-differentiable r goes to
                // the superclass sub instead.
                if(r instanceof MultidimKOrderDiffF)
                    return new DiffDifference(this,(MultidimKOrderDiffF) r);

                else
                    return super.sub(r);

            }

            /**
             * Product of two differentiable multi-dimensional functions with k-order derivatives.
             */
            private static class DiffProduct extends MultidimKOrderDiffFImpl{

                /* -------------------------------------------------------------------------------------------
                Private fields.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * The first function.
                 */
                private MultidimKOrderDiffF f1;
                /**
                 * The second function.
                 */
                private MultidimKOrderDiffF f2;


                /* -------------------------------------------------------------------------------------------
                Constructors.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * Builds the product of two differentiable MultidimKOrderDiffF.
                 * @param f1 the first function
                 * @param f2 the second function
                 */
                public DiffProduct(MultidimKOrderDiffF f1,MultidimKOrderDiffF f2){

                    // The variable count follows the same rule as for the other two-operand nodes.
                    super(f1.getNVariables()>f2.getNVariables()? f1.getNVariables(): f2.getNVariables());

                    this.f1=f1;
                    this.f2=f2;

                }


                /* -------------------------------------------------------------------------------------------
                Evaluation.
                ------------------------------------------------------------------------------------------- */

                /**
                 * Calculates the product of two functions at given values of arguments.
                 * @param args the value of the argument (numeric) at which the product should be taken
                 * @return the numeric value which is the product of the values of the two functions taken at args
                 * @throws NotDefinedException
                 */
               public double getValueAt(double args[]) throws NotDefinedException{

                   return f1.getValueAt(args)*f2.getValueAt(args);

               }

               /**
                * Calculates the product derivative of k-th order given the derivative indexes and values.
                * @param k the order of the derivative
                * @param indices the ordinal numbers of variables in which the derivative must be taken
                * @param args the coordinates at which the derivative must be taken
                * @return (f1*f2)^[k](indices)
                * @throws NotDefinedException
                */
               public double getKOrderDerivative(int k,int indices[],double args[]) throws NotDefinedException{

                    /* Leibniz rule: the derivative of the product is the sum, over every subset of the k
                    derivation variables, of the derivative of f2 in the variables of the subset times the
                    derivative of f1 in the remaining variables. */

                    double sum=0.0;

                    /* m is the size of the subset in which f2 is derived (from 0 to k) */
                    for(int m=0;m<=k;m++){

                        /* varDec holds the positions (in indices) of the current subset in increasing order;
                        the first subset is 0,...,m-1 */
                        int varDec[]=new int[m];

                        // Example for k=2 and indices {a,b}. m=0 gives f1 derived in {a,b} times
                        // f2 underived. m=1 visits the subsets {0} and {1}, giving f1_b*f2_a and
                        // f1_a*f2_b. m=2 gives f1 underived times f2 derived in {a,b}. In total
                        // 2^k pairs of derivative calls are made, and for m=0 this fill loop does
                        // nothing.
                        for(int j=0;j<=m-1;j++)
                            varDec[j]=j;

                        /* The last position of varDec that has been changed */
                        int disturb=m-1;

                        // The do-while runs once for each subset of size m. For m>0 it ends only
                        // through break loop1, when the subsets run out.
                        loop1:do{

                            /* Positions reset to -1000 take the smallest values after the previous position */
                            if(m>0)
                                for(int p=disturb;p<=m-1;p++)
                                    if(varDec[p]==-1000) varDec[p]=varDec[p-1]+1;

                            // Reset after refilling so that the next advance starts again at the
                            // last position, like the lowest digit of a counter.
                            disturb=m-1;

                            /* The variables in which f2 is derived */
                            int firstDec[]=new int[m];
                            // Positions in varDec are mapped to variable numbers here. A variable
                            // that appears twice in indices therefore fills two distinct slots,
                            // and the matching terms are counted separately, as the Leibniz sum
                            // requires.
                            for(int p=0;p<=m-1;p++)
                                firstDec[p]=indices[varDec[p]];

                            /* Calculating the derivative of the second function f2 for given m */
                            double derivative2=f2.getKOrderDerivative(m,firstDec,args);

                            /* The positions that are not in the subset; f1 is derived in their variables */
                            int pos[]=new int[k-m];
                            // Both arrays get k-m entries, exactly the number of positions left
                            // out of the subset.
                            int recenIndex[]=new int[k-m];
                            int index=0;
                            // Walks positions 0..k-1 in increasing order and keeps those not found
                            // in varDec, so recenIndex lists the remaining variables in their
                            // order within indices. The membership test is a linear scan of
                            // varDec, so each subset costs O(k*m).
                            for(int r=0;r<=(k-1);r++){

                                boolean check=false;
                                for(int u=0;u<=(m-1);u++){

                                    if(varDec[u]==r){

                                        check=true;
                                        break;

                                    }

                                }

                                if(check==false){

                                    pos[index]=r;
                                    index++;

                                }

                            }

                            for(int r=0;r<=(k-m-1);r++)
                                recenIndex[r]=indices[pos[r]];                            

                            /* Calculating the derivative of the first function f1 for given m */
                            double derivative1=f1.getKOrderDerivative(k-m,recenIndex,args);

                            // Every term has coefficient one. The binomial coefficients of the
                            // usual Leibniz formula come from the several subsets that pick out
                            // the same variables.
                            sum=sum+derivative1*derivative2;

                            // For m=0 the only subset is the empty one, so no advance is attempted
                            // and the while(m>0) test ends the loop after one pass.
                            if(m>0){

                                boolean skip=false;

                                /* Next subset: increment the last position that does not overflow;
                                when all positions overflow, all subsets of size m have been used. */
                                loop2:while(true){

                                    skip=false;

                                    // Position p can hold at most k-m+p, because the m-1-p
                                    // positions after it still need distinct larger values below
                                    // k. For example, with k=3 and m=2 the subsets run {0,1},
                                    // {0,2}, {1,2}, and position 0 stops at 1.
                                    varDec[disturb]++;

                                    if(varDec[disturb]>(k-m+disturb)){

                                        // The -1000 marker flags a position that must be refilled
                                        // from its predecessor at the top of the next pass, once
                                        // an earlier position has advanced.
                                        varDec[disturb]=-1000;

                                        disturb--;

                                        // Running past position 0 means every subset of size m has
                                        // been visited. The do-while for this m then ends and the
                                        // next size begins.
                                        if(disturb<0)
                                            break loop1;

                                        /* The previous position is incremented in turn */
                                        skip=true;

                                    }

                                    // skip is set only after an overflow, so the loop repeats to
                                    // carry the increment into the previous position. A successful
                                    // increment leaves loop2 at once.
                                    if(skip==true) continue loop2;

                                    else break loop2;

                                }

                            }

                        }
                        while(m>0);

                    }

                    // With k=0 the single term is f1 derived to order 0 times f2 derived to order
                    // 0, and both come from getKOrderDerivative rather than getValueAt.
                    return sum;

               }

            }

            /**
             * Computes the product of two ring elements.
             * @param r a RingElement
             * @return r1*r
             * @throws EvaluationException
             */
            public RingElement mul(RingElement r) throws EvaluationException{

                // The Leibniz-based DiffProduct is built only when r is differentiable, and this
                // test is what guards the cast on the next line.
                if(r instanceof MultidimKOrderDiffF){

                    MultidimKOrderDiffF f=(MultidimKOrderDiffF) r;

                    return new DiffProduct(this,f);

                }
                else
                    return super.mul(r);

            }

            /**
             * Multiplicative inverse of a differentiable multi-dimensional function with n-order derivatives.
             */
            private static class DiffMulInv extends MultidimKOrderDiffFImpl{

                /* -------------------------------------------------------------------------------------------
                Private field.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * The function to be inverted.
                 */
                MultidimKOrderDiffF f;


                /* -------------------------------------------------------------------------------------------
                Constructor.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * Builds the multiplicative inverse of a differentiable MultidimKOrderDiffF.
                 * @param f the function to be inverted
                 */
                public DiffMulInv(MultidimKOrderDiffF f){

                    // The multiplicative inverse has exactly the variables of f.
                    super(f.getNVariables());

                    this.f=f;

                }


                /* -------------------------------------------------------------------------------------------
                Evaluation.
                ------------------------------------------------------------------------------------------- */

                /**
                 * Clones a vector of vectors, cloning each of its elements.
                 * @param v the vector to be cloned
                 * @return the clone of v
                 */
                private Vector cloneTheVector(Vector v){

                    // Each summand is copied one level deep. The outer Vector and every inner
                    // Vector are new, while the Integer elements are shared, which is enough
                    // because Integer objects never change. Without the inner copies, adding a
                    // position to a factor of one new summand would also change the summand it was
                    // copied from and every sibling copy.
                    Vector w=new Vector();

                    for(int u=0;u<=v.size()-1;u++){

                        // A summand holds only Vectors, so any other element ends the copy with an
                        // unchecked RuntimeException.
                        if(v.get(u) instanceof Vector){

                            Vector vec=(Vector) v.get(u);

                            Vector vec2=(Vector) vec.clone();

                            w.add(vec2);

                        }
                        else throw new RuntimeException("Internal error: unexpected object found");

                    }

                    return w;

                }

                /**
                 * Calculates the multiplicative inverse of the function.
                 * @param args the value of the argument (numeric) at which the multiplicative inverse should be taken
                 * @return 1/f(args)
                 * @throws NotDefinedException
                 */
               public double getValueAt(double args[]) throws NotDefinedException{

                   // Only an exact zero is rejected, so a nonzero f of tiny magnitude passes. f is
                   // evaluated a second time below instead of reusing this value.
                   if(f.getValueAt(args)==0)
                        throw new NotDefinedException("MultidimF.MulInv.getValueAt(): Division by zero when trying " +
                                                      "to invert function");

                   return 1/f.getValueAt(args);

               }


               /**
                * Calculates the k-order derivative of the multiplicative inverse of the function.
                * @param k the order of the derivative
                * @param indexes the ordinal numbers of variables in which the derivative must be taken
                * @param args the coordinates at which the derivative must be taken
                * @return (1/f)^[k] (indexes)
                * @throws NotDefinedException
                */
               public double getKOrderDerivative(int k,int indexes[],double args[]) throws NotDefinedException{

                    /* Each summand is a Vector whose elements but the last are Vectors with the positions
                    (in indexes) of the variables of one derivative of f, and whose last element holds the
                    power of f. Deriving in the variable n either adds n to one of the derivatives of f, or
                    lowers the power of f by one and adds a new derivative of f in n.
                    The start is 1/f, i.e. the power -1. */

                    Vector derivativesVec=new Vector();
                    // Example for k=2. The start summand {[-1]} becomes {[0],[-2]} after position
                    // 0, meaning f_0*f^-2. Position 1 then yields {[0,1],[-2]} and {[0],[1],[-3]},
                    // and the final sum gives -f_01/f^2 + 2*f_0*f_1/f^3, where f_i is the
                    // derivative in indexes[i].
                    Vector firstBlock1=new Vector();
                    Vector factor1=new Vector();
                    // The power is wrapped in a one-element Vector so that every element of a
                    // summand is a Vector, which is the only kind of element cloneTheVector can
                    // copy.
                    factor1.add(new Integer(-1));
                    firstBlock1.add(factor1);
                    derivativesVec.add(firstBlock1);

                    // One pass is made for each derivation order, and after pass n the summands
                    // represent the derivative in positions 0..n. A summand with d factors of f
                    // produces d+1 new summands, so the counts for k=1..4 are 1, 2, 5 and 15.
                    for(int n=0;n<=k-1;n++){

                        // container1 collects the next generation, so derivativesVec is only read
                        // during a pass and is never changed.
                        Vector container1=new Vector();

                        for(int i1=0;i1<=derivativesVec.size()-1;i1++){

                            Vector obj1=(Vector) derivativesVec.get(i1);

                            /* Derive one of the derivatives of f in the variable n */
                            for(int i2=0;i2<=obj1.size()-2;i2++){

                                // A fresh copy is made for each factor, since each new summand
                                // derives a different factor of f in position n.
                                Vector copy=cloneTheVector(obj1);

                                Vector subcopy1=(Vector) copy.get(i2);
                                // The position n is stored, not the variable number. It is mapped
                                // through indexes only when the sum is evaluated.
                                subcopy1.add(new Integer(n));

                                container1.add(copy);

                            }

                            /* Derive the power of f: the power element is replaced by a new derivative of f
                            in the variable n and by the power lowered by one */
                            Vector copy1=cloneTheVector(obj1);

                            // The power entry is the last element. Dropping it, then appending the
                            // new factor and then the new power, keeps the power last, which is
                            // where the evaluation loop reads it.
                            copy1.removeElementAt(copy1.size()-1);

                            Vector identification1=new Vector();
                            identification1.add(new Integer(n));
                            copy1.add(identification1);

                            // Read from obj1, which is never modified, so this is the power before
                            // this derivation. For example, -2 becomes -3.
                            int numPow1=((Integer) ((Vector) obj1.lastElement()).get(0)).intValue();
                            numPow1--;
                            Vector powOne1=new Vector();
                            powOne1.add(new Integer(numPow1));
                            copy1.add(powOne1);

                            container1.add(copy1);

                        }

                        derivativesVec=container1;

                    }

                    /* Sum of the summands built above */
                    double sum=0.0;

                    // Summands are evaluated one after another, and each one calls f for every
                    // factor it holds, so a factor shared by several summands is computed again
                    // each time.
                    for(int v1=0;v1<=derivativesVec.size()-1;v1++){

                        Vector derivativeVec1=(Vector) derivativesVec.get(v1);

                        double derivativesProd=1.0;

                        /* Product of the derivatives of f in the summand */
                        for(int v2=0;v2<=derivativeVec1.size()-2;v2++){

                            Vector derivativeVec2=(Vector) derivativeVec1.get(v2);  //the identifiers of all variables to take derivatives

                            // dx has one entry per position in the factor, so the factor is
                            // requested from f as a derivative whose order equals its length.
                            int[] dx=new int[derivativeVec2.size()];

                            for(int v3=0;v3<=derivativeVec2.size()-1;v3++){

                                Integer anInt3=(Integer) derivativeVec2.get(v3);
                                // Positions are turned into variable numbers through indexes here,
                                // so a variable repeated in indexes gives separate factors, one
                                // for each position.
                                dx[v3]=indexes[anInt3.intValue()];

                            }

                            double derivative1=f.getKOrderDerivative(derivativeVec2.size(),dx,args);

                            derivativesProd*=derivative1;

                        }

                        // The power is always -1 or lower, because the expansion only ever lowers
                        // it.
                        int power=((Integer) ((Vector) derivativeVec1.lastElement()).get(0)).intValue();

                        /* The coefficient is the product of the powers met while deriving: -1*-2*...*(power+1) */
                        double nominator=-1.0;

                        // For example, power -3 gives -1 times -2, which is 2. Power -2 keeps the
                        // start value -1, since the loop does not run.
                        for(int u1=2;u1<=-power-1;u1++)
                            nominator*=-u1;

                        // f is evaluated once per summand. A zero value is not rejected here, so
                        // the division below yields an infinite or NaN double rather than a
                        // NotDefinedException.
                        double fValue=f.getValueAt(args);

                        double denominator=1.0;

                        // The denominator is f raised to -power, for example f*f*f for power -3.
                        for(int u2=1;u2<=-power;u2++)
                            denominator*=fValue;

                        sum+=derivativesProd*(nominator/denominator);

                    }

                    return sum;

               }

            }

            /**
             * Computes the multiplicative inverse.
             * @return the multiplicative inverse
             * @throws EvaluationException
             */
            public FieldElement mul_inv() throws EvaluationException{

                // Every function of this class can be inverted this way. A zero of f only shows up
                // when the DiffMulInv is evaluated there.
                return new DiffMulInv(this);

            }

            /**
             * Division of the two differentiable multi-dimensional functions.
             */
            private static class DiffDivision extends MultidimKOrderDiffFImpl{

                /* -------------------------------------------------------------------------------------------
                Private fields.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * The nominator.
                 */
                MultidimKOrderDiffF f1;
                /**
                 * The denominator.
                 */
                MultidimKOrderDiffF f2;


                /* -------------------------------------------------------------------------------------------
                Constructors.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * Builds the quotient of two differentiable MultidimKOrderDiffF.
                 * @param f1 the nominator
                 * @param f2 the denominator
                 */
                public DiffDivision(MultidimKOrderDiffF f1,MultidimKOrderDiffF f2){

                    // The variable count follows the same rule as for the other two-operand nodes.
                    super(f1.getNVariables()>f2.getNVariables()? f1.getNVariables(): f2.getNVariables());

                    this.f1=f1;
                    this.f2=f2;

                }


                /* -------------------------------------------------------------------------------------------
                Evaluation.
                ------------------------------------------------------------------------------------------- */

                /**
                 * Calculates the quotient of two functions at given values of arguments.
                 * @param args the value of the argument (numeric) at which the quotient should be taken
                 * @return the numeric value which is the quotient of the values of the two functions taken at args
                 * @throws NotDefinedException
                 */
               public double getValueAt(double args[]) throws NotDefinedException{

                   // Only an exact zero of the denominator is rejected. f2 is then evaluated a
                   // second time for the division, and f1 is evaluated only after the test.
                   if(f2.getValueAt(args)==0)
                        throw new NotDefinedException("MultidimF.Division.getValueAt(): Division by zero");

                   return f1.getValueAt(args)/f2.getValueAt(args);

               }

               /**
                * Calculates the k-order derivative of the quotient as the derivative of f1*(1/f2).
                * @param k the order of the derivative
                * @param indices the ordinal numbers of variables in which the derivative must be taken
                * @param args the coordinates at which the derivative must be taken
                * @return (f1/f2)^[k] (indices)
                * @throws NotDefinedException
                */
               public double getKOrderDerivative(int k,int indices[],double args[]) throws NotDefinedException{

                    // The quotient rule is not coded directly. On every call the quotient is
                    // rebuilt as f1 times the inverse of f2, so when f1 and f2 extend this class
                    // its derivatives come from the Leibniz sum of DiffProduct and the power
                    // expansion of DiffMulInv.
                    try{

                        // The cast assumes that the mul_inv of f2 returns a differentiable
                        // function. This holds when f2 extends this class, whose mul_inv returns a
                        // DiffMulInv.
                        MultidimKOrderDiffF f2Inv=(MultidimKOrderDiffF) (f2.mul_inv());

                        RingElement anMF=f1.mul(f2Inv);

                        MultidimKOrderDiffF f1f2Inv=(MultidimKOrderDiffF) anMF;

                        MultidimF anotherMF=f1f2Inv.differentiate(k,indices);

                        MultidimKOrderDiffF f1Divf2=(MultidimKOrderDiffF) anotherMF;

                        return f1Divf2.getValueAt(args);

                    }

                    catch(EvaluationException e){

                        // Any EvaluationException raised while the derived function is built or
                        // evaluated is wrapped, so callers see a NotDefinedException with the
                        // caught exception as cause. A NotDefinedException from inside is an
                        // EvaluationException too, so it is wrapped once more.
                        throw new NotDefinedException(e);

                    }

               }

                /**
                * Calculates the k-order derivative of the quotient as a function, as the derivative of f1*(1/f2).
                * @param k the order of the derivative
                * @param indices the ordinal numbers of variables in which the derivative must be taken
                * @return (f1/f2)^[k] (indices) as a MultidimF
                * @throws EvaluationException
                */
               public MultidimF differentiate(int k,int indices[]) throws EvaluationException{

                    // Same construction as in getKOrderDerivative, but the product's derivative is
                    // returned as a function instead of being evaluated, and failures stay
                    // EvaluationExceptions.
                    MultidimKOrderDiffF f2Inv=(MultidimKOrderDiffF) (f2.mul_inv());

                    RingElement anMF=f1.mul(f2Inv);

                    MultidimKOrderDiffF f1f2Inv=(MultidimKOrderDiffF) anMF;

                    return (MultidimKOrderDiffF) f1f2Inv.differentiate(k,indices);

               }

            }

            /**
             * Computes the quotient between implemented element and r1.
             * @param r the FieldElement by which implemented element is divided
             * @return r1/r
             * @throws EvaluationException
             */
            public FieldElement div(FieldElement r) throws EvaluationException{

                // Only a differentiable divisor gives a DiffDivision. Any other FieldElement goes
                // to the superclass div.
                if(r instanceof MultidimKOrderDiffF){

                    return new DiffDivision(this,(MultidimKOrderDiffF) r);

                }
                else
                    return super.div(r);

            }

            /**
             * Composition of a differentiable multi-dimensional function with a set of differentiable
             * multi-dimensional functions with k-order derivatives, derived by the chain rule.
             */
            protected static class DiffComposition extends MultidimKOrderDiffFImpl{

                /* -------------------------------------------------------------------------------------------
                Private fields.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * The original function.
                 */
                private MultidimKOrderDiffF f1;
                /**
                 * The functions to be composed with.
                 */
                private MultidimKOrderDiffF f2[];
                /**
                 * The number of variables of the original function.
                 */
                private int nVarF1;
                /**
                 * The global number of variables.
                 */
                private int nVarF2;


                /* -------------------------------------------------------------------------------------------
                Constructors.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * Builds the composition of a differentiable multi-dimensional function with a set of
                 * differentiable functions.
                 * @param f1 the original function
                 * @param f2 the functions to be composed with
                 * @param nVarF2 the global number of variables
                 */
                public DiffComposition(MultidimKOrderDiffF f1,MultidimKOrderDiffF f2[],int nVarF2){

                    // The composition's variable count is the given global count, not that of f1,
                    // because its arguments are the ones passed to the inner functions.
                    super(nVarF2);

                    this.f1=f1;
                    this.f2=f2;

                    // nVarF1 fixes how many inner functions are used. f2 must have at least nVarF1
                    // entries, and entries beyond index nVarF1-1 are never read.
                    nVarF1=f1.getNVariables();

                    this.nVarF2=nVarF2;

                }


                /* -------------------------------------------------------------------------------------------
                Evaluation.
                ------------------------------------------------------------------------------------------- */

                /**
                 * Evaluates the inner functions and then the original function at their values.
                 * @param args the value of the argument (numeric) at which the composition should be taken
                 * @return f1(f2[0](args),...,f2[nVarF1-1](args))
                 * @throws NotDefinedException
                 */
               public double getValueAt(double args[]) throws NotDefinedException{

                    /* The values of the inner functions are the arguments of f1 */
                    double args1[]=new double[nVarF1];

                    // Every inner function receives the full outer args array, and their results
                    // fill f1's argument list in order.
                    for(int j=0;j<=nVarF1-1;j++)
                        args1[j]=f2[j].getValueAt(args);

                    double value=f1.getValueAt(args1);

                    return value;

               }

             /**
              * A derivative of one of the inner functions: the index of the inner function and the
              * variables in which it is derived.
              */
             private static class CommonFactor{

                    //Index of the inner function
                    public int component;

                    /* The variables in which the inner function is derived */
                    private Vector indexes;

                    /* Builds the factor derived once in the variable firstIndex */
                    public CommonFactor(int component,int firstIndex){

                           // component selects the inner function f2[component] that this factor
                           // derives.
                           this.component=component;

                           indexes=new Vector();

                           // The list starts with a variable number, not a position, so a new
                           // factor is a first derivative.
                           indexes.add(new Integer(firstIndex));

                    }

                    // Copy constructor
                    private CommonFactor(CommonFactor c){

                        this.component=c.component;

                        // The variable list is cloned so that add() on the copy leaves the source
                        // factor unchanged. The Integer elements can be shared.
                        indexes=(Vector) c.indexes.clone();

                    }

                   /**
                    * Tells the order of the derivative of the factor.
                    * @return the number of variables in which the factor is derived
                    */
                    public int getN(){

                        return indexes.size();

                    }

                   /**
                    * Derives the factor once more in the given variable.
                    * @param index the ordinal number of the variable
                    */
                    public void add(int index){

                        indexes.add(new Integer(index));

                    }

                   /**
                    * Returns one of the variables in which the factor is derived.
                    * @param pos the position of the variable in the list
                    * @return the ordinal number of the variable
                    */
                    public int getIndex(int pos){

                      return ((Integer) indexes.get(pos)).intValue();

                    }

                    /**
                     * Overrides Object.clone without calling super.clone(), so no Cloneable marker
                     * is needed and no CloneNotSupportedException can arise.
                     */
                    public Object clone(){

                        return new CommonFactor(this);

                    }

             }

                /**
                 * Clones a summand, cloning each of its elements (Vectors and CommonFactors).
                 * @param v the vector to be cloned
                 * @return the clone of v
                 */
                private Vector cloneTheVector(Vector v){

                    // A summand mixes two element types. The f1 variable list is a Vector and is
                    // cloned shallowly, while each CommonFactor is copied through its own clone so
                    // that later add() calls stay local to the copy.
                    Vector w=new Vector();

                    for(int u=0;u<=v.size()-1;u++){

                        if(v.get(u) instanceof Vector){

                            w.add(((Vector) v.get(u)).clone());

                        }
                        else{

                            // Any element that is neither a Vector nor a CommonFactor ends the
                            // copy with an unchecked RuntimeException.
                            if(!(v.get(u) instanceof CommonFactor))
                                throw new RuntimeException("Internal error: unexpected object found");

                            w.add(((CommonFactor) v.get(u)).clone());

                        }

                    }

                    return w;

                }

                /**
                * Calculates the k-order derivative of the composition.
                * @param k the order of the derivative
                * @param indices the ordinal numbers of variables in which the derivative must be taken
                * @param args the coordinates at which the derivative must be taken
                * @return the derivative of the composition
                * @throws NotDefinedException
                */
               public double getKOrderDerivative(int k,int indices[],double args[]) throws NotDefinedException{

                   // Order zero is the value itself. This check also keeps indices[0] below from
                   // being read when indices is empty.
                   if(k==0) return getValueAt(args);

                   /* Each summand of the chain rule is a Vector whose elements but the last are CommonFactor
                   objects (derivatives of the inner functions), and whose last element is the Vector of the
                   variables of f1 in which f1 is derived. The first derivative gives one summand for each
                   variable of f1. */
                   Vector derivativesVec=new Vector();

                   for(int c=0;c<=nVarF1-1;c++){

                       Vector firstBlock1=new Vector();

                       // The factor holds the variable number indices[0] itself, not its position
                       // in indices. DiffMulInv, by contrast, stores positions.
                       firstBlock1.add(new CommonFactor(c,indices[0]));

                       // Here we put the variable of f1
                       Vector first1=new Vector();
                       first1.add(new Integer(c));
                       firstBlock1.add(first1);

                       derivativesVec.add(firstBlock1);

                   }

                   // Pass m adds a derivation in indices[m] by applying the product rule to each
                   // summand: one new summand for each inner factor, plus nVarF1 more from
                   // deriving f1. With nVarF1=1 and k=2, {f2_a,[0]} becomes {f2_ab,[0]} and
                   // {f2_a,f2_b,[0,0]}, which sum to f2_ab*f1'(g)+f2_a*f2_b*f1''(g).
                   for(int m=1;m<=k-1;m++){

                       Vector container1=new Vector();

                       for(int i1=0;i1<=derivativesVec.size()-1;i1++){

                           Vector obj1=(Vector) derivativesVec.get(i1);

                           /* Derive one of the inner factors in the variable indices[m] */
                           for(int i2=0;i2<=obj1.size()-2;i2++){

                               // The copy is deep enough that add() on the copied CommonFactor
                               // leaves obj1 and the other summands unchanged.
                               Vector copy=cloneTheVector(obj1);

                               ((CommonFactor) copy.get(i2)).add(indices[m]);

                               container1.add(copy);

                           }

                           /* Derive f1 once more: the inner function f2[i2] appears as a new factor and
                           f1 is derived in its variable i2 */
                           for(int i2=0;i2<=nVarF1-1;i2++){

                               Vector copy=cloneTheVector(obj1);

                               // The f1 variable list is dropped first so that it is still the
                               // last element once the new factor has been appended and the list
                               // is added back.
                               copy.removeElementAt(copy.size()-1);

                               copy.add(new CommonFactor(i2,indices[m]));

                               // The list is cloned from obj1 rather than taken from copy, because
                               // copy's last element was just removed. The clone then grows by i2,
                               // which raises f1's order by one.
                               Vector orders1=(Vector) ((Vector) obj1.lastElement()).clone();

                               orders1.add(new Integer(i2));

                               copy.add(orders1);

                               container1.add(copy);

                           }

                       }

                       derivativesVec=container1;

                   }

                   /* Sum of the summands built above */
                   double sum=0.0;

                   for(int v1=0;v1<=derivativesVec.size()-1;v1++){

                       Vector derivativeVec1=(Vector) derivativesVec.get(v1);

                       double derivativesProd=1.0;

                       /* Product of the derivatives of the inner functions in the summand */
                       for(int v2=0;v2<=derivativeVec1.size()-2;v2++){

                           CommonFactor derivativeVec2=(CommonFactor) derivativeVec1.get(v2);

                           int dx[]=new int[derivativeVec2.getN()];

                           for(int v3=0;v3<=derivativeVec2.getN()-1;v3++)
                                dx[v3]=derivativeVec2.getIndex(v3);

                           int j=derivativeVec2.component;

                           // The order requested from the inner function is the number of
                           // variables collected in its factor. dx already holds variable numbers,
                           // so no mapping through indices is needed.
                           double derivative1=f2[j].getKOrderDerivative(derivativeVec2.getN(),dx,args);

                           derivativesProd*=derivative1;

                       }

                       /* The variables of f1 in which f1 is derived */
                       Vector position=(Vector) derivativeVec1.get(derivativeVec1.size()-1);

                       /* f1 is derived at the values of the inner functions */
                       double g[]=new double[nVarF1];

                       // g is the point at which f1 is derived: the values of the inner functions
                       // at args. It is computed again for each summand.
                       for(int ii=0;ii<=nVarF1-1;ii++)
                            g[ii]=f2[ii].getValueAt(args);

                       int[] positionv=new int[position.size()];

                       for(int iii=0;iii<=position.size()-1;iii++)
                           positionv[iii]=((Integer) position.get(iii)).intValue();

                       double correctCopyg[]=new double[nVarF1];

                       int copyNVarF2=nVarF2;

                       for(int h=0;h<=nVarF1-1;h++)
                            correctCopyg[h]=g[h];

                       // f1 is derived in its own variables, listed in position, at the point g,
                       // and the result is multiplied by the product of this summand's inner
                       // derivatives.
                       sum+=derivativesProd*f1.getKOrderDerivative(position.size(),positionv,correctCopyg);

                   }

                   return sum;

               }

            }


            /* -------------------------------------------------------------------------------------------
            Algebraic operations.
            ------------------------------------------------------------------------------------------- */

            /**
             * Returns the composition of this function with the given array of functions, i.e.
             * (this)(f[0],f[1],...,f[n-1]). Null entries are replaced by the projections on their variable.
             * @param f = the array of functions for size(f) = nVariables
             * @return the composition of the function with the given functions
             * @throws EvaluationException
             */
            public MultidimF compMulti(MultidimF f[]) throws EvaluationException{

                // f must hold exactly one function per variable of this function. Any other length
                // throws before anything is built.
                if(f.length!=getNVariables())
                   throw new EvaluationException("The vector of functions must have the length equal to the number " +
                                                 "of variables of this function; f.length = "+
                                                 f.length+"; getNVariables() = "+getNVariables());

                for(int n=0;n<=f.length-1;n++){

                    // Null entries are replaced in the caller's own array, not in a copy, so the
                    // caller sees the Projection objects afterwards.
                    if(f[n]==null) f[n]=new Projection(n+1,n);

                }

                // nVarF2 becomes the largest variable count among the inner functions. For inner
                // counts 2 and 3, the composition takes 3 variables.
                int nVarF2=-1;

                boolean diff=true;

                for(int n=0;n<=f.length-1;n++){

                    if(f[n].getNVariables()>nVarF2)
                        nVarF2=f[n].getNVariables();

                    // A single non-differentiable inner function stops the scan and sends the
                    // whole composition to the superclass comp. nVarF2 is therefore complete only
                    // when diff stays true.
                    if(!(f[n] instanceof MultidimKOrderDiffF)){

                        diff=false;
                        break;

                    }

                }

                if(diff==true){

                    // The functions are copied into an array of the differentiable type because
                    // the DiffComposition constructor takes MultidimKOrderDiffF[]. The scan above
                    // guards the casts.
                    MultidimKOrderDiffF g[]=new MultidimKOrderDiffF[f.length];

                    for(int n=0;n<=f.length-1;n++){

                        MultidimKOrderDiffF h=(MultidimKOrderDiffF) f[n];
                        g[n]=h;

                    }

                    return new DiffComposition(this,g,nVarF2);

                }
                else
                    return super.comp(f);

            }

            /**
             * Extension of a multi-dimensional differentiable function with k-order derivatives
             * to a larger number of variables.
             */
            private static class DiffExtension extends MultidimKOrderDiffFImpl{

                /* -------------------------------------------------------------------------------------------
                Private fields.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * The original multi-dimensional function.
                 */
                private MultidimKOrderDiffF f;
                /**
                 * The original coordinates.
                 */
                private int shuffle[];
                /**
                 * The indices of the new field's constants.
                 */
                private int constantIndices[];


                /* -------------------------------------------------------------------------------------------
                Constructor.
                ------------------------------------------------------------------------------------------- */
                
                /**
                 * Builds the extension of a differentiable MurtidimKOrderDiffF respect to a given set of coordinates.
                 * @param f the original multi-dimensional function
                 * @param shuffle the original coordinates
                 * @param nVariables2 the number of new variables
                 */
                public DiffExtension(MultidimKOrderDiffF f,int shuffle[],int nVariables2){

                    super(nVariables2);

                    this.f=f;
                    // shuffle is kept by reference, and its entry j is the new position of
                    // variable j of f.
                    this.shuffle=shuffle;

                    /* Loop over all coordinates, labeling as 'constants' those coordinates in
                    which shuffle is not involved. */
                    Vector cst=new Vector();

                    // Example: shuffle {0,2} with nVariables2=3 leaves new variable 1 unmatched,
                    // so constantIndices becomes {1}. The test is a linear search, costing
                    // O(nVariables2*shuffle.length).
                    for (int i=0;i<=nVariables2-1;i++){            //loop over all coordinates

                        //loop over all elements in which the shuffle must be
                        //applied in order to obtain i
                        boolean found=false;
                        for (int j=0;j<=shuffle.length-1;j++){

                            if(shuffle[j]==i){ found=true;break;}

                        }

                        if(found==false) cst.add(new Integer(i));

                    }

                    constantIndices=new int[cst.size()];

                    for (int q=0;q<=cst.size()-1;q++){

                        Integer a=(Integer) cst.get(q);

                        constantIndices[q]=a.intValue();

                    }

                }
                

                /* -------------------------------------------------------------------------------------------
                Evaluation.
                ------------------------------------------------------------------------------------------- */

                /**
                 * Calculates the extension of the function at given values of arguments.
                 * @param args the value of the argument (numeric) at which the extension should be taken
                 * @return the value of the original function at the shuffled arguments
                 * @throws NotDefinedException
                 */
               public double getValueAt(double args[]) throws NotDefinedException{

                            // Gathers the arguments of f out of the larger args array. With
                            // shuffle {0,2}, args {y0,y1,y2} gives f(y0,y2), and y1 is ignored. An
                            // entry of shuffle that is not below args.length throws
                            // ArrayIndexOutOfBoundsException.
                            double number2[]=new double[f.getNVariables()];

                            //Performs the shuffle on the arguments
                            for(int j=0;j<=f.getNVariables()-1;j++)
                                number2[j]=args[shuffle[j]];

                            return f.getValueAt(number2);

               }

               /**
                * Calculates the k-order derivative of the extension.
                * @param k the order of the derivative
                * @param indices the ordinal numbers of variables in which the derivative must be taken
                * @param args the coordinates at which the derivative must be taken
                * @return the derivative of the extension
                * @throws NotDefinedException
                */
               public double getKOrderDerivative(int k,int indices[],double args[]) throws NotDefinedException{

                    /* The derivative is taken on the composition of f with the shuffles */

                    try{

                        // The Shuffle array is rebuilt on each call, with one entry per variable
                        // of f, and f composed with it stands for the extension. Derivatives are
                        // then taken from that composition.
                        Shuffle shuffles[]=new Shuffle[shuffle.length];

                        for(int i=0;i<shuffle.length;i++)
                            shuffles[i]=new Shuffle(shuffle,i);

                        // The cast requires f.comp to return a MultidimKOrderDiffF. Any
                        // EvaluationException raised while the composition is built is wrapped
                        // below as a NotDefinedException.
                        return ((MultidimKOrderDiffF) f.comp(shuffles)).getKOrderDerivative(k,indices,args);

                    }

                    catch(EvaluationException e){

                        throw new NotDefinedException(e);

                    }

                }

                /**
                * Calculates the k-order derivative of the extension as a function.
                * @param k the order of the derivative
                * @param indices the ordinal numbers of variables in which the derivative must be taken
                * @return the derivative of the extension as a MultidimF
                * @throws EvaluationException
                */
               public MultidimF differentiate(int k,int indices[]) throws EvaluationException{

                    // Same construction as in getKOrderDerivative, returning the derivative as a
                    // function instead of a value, with failures left as EvaluationExceptions.
                    Shuffle shuffles[]=new Shuffle[shuffle.length];

                    for(int i=0;i<shuffle.length;i++)
                        shuffles[i]=new Shuffle(shuffle,i);

                    return ((MultidimKOrderDiffF) f.comp(shuffles)).differentiate(k,indices);

               }

            }

            /**
             * Extends a function to a larger number of variables according to a given shuffle array.
             * @param nVariables2 the number of new variables
             * @param backTranslation the backtranslation array as defined in the method extension() in MultidimF
             * @return this||(backTranslation)( x_i)=x_j by means of f(x1,x2,..,x_k1):f=>f(y1,y2,...,y_k2)
             * @throws EvaluationException
             */
            public MultidimF extension(int nVariables2,int backTranslation[]) throws EvaluationException{

                // Only the length of backTranslation is checked, one entry per variable of this
                // function. Its values go to DiffExtension as they are.
                if(backTranslation.length!=getNVariables()) throw new EvaluationException("MultidimFImpl.extension(): " +
                                                              "shuffle has an invalid length; length = "+backTranslation.length+
                                                              "; getNVaraibles() = "+getNVariables());

                return new DiffExtension(this,backTranslation,nVariables2);

            }

            /**
             * Computes the k-order primitive function, if this function has one variable.
             * @param k the order of integration
             * @return the integral function
             * @throws EvaluationException if the function has more than one variable
             */
            public Surface integrate(int k) throws EvaluationException{

                // Integration is handed to the one-variable view, so the primitive comes from the
                // integrate method that InternalDiffFunction inherits, not from code in this
                // class.
                if(isFunction())
                    return new InternalDiffFunction(this).integrate(k);

                throw new EvaluationException("MultidimF.integrate(): Cannot integrate functions with more than one dimensions");

            }

            /**
             * Computes the k-order primitive function taken from x0, if this function has one variable.
             * @param x0 the point from which the primitive function is taken
             * @param k the order of integration
             * @return the integral function
             * @throws EvaluationException if the function has more than one variable
             */
            public Function integrateFrom(double x0,int k) throws EvaluationException{

                // Same test and delegation as integrate, with the primitive taken from x0.
                if(isFunction())
                    return new InternalDiffFunction(this).integrateFrom(x0,k);

                throw new EvaluationException("MultidimF.integrateFrom(): Cannot integrate functions with more than one dimensions");

            }

        }

    }

}
