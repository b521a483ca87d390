/*
 * Simulates a jump-diffusion asset price step by step and keeps simulated states on a regular time
 * grid. PoissonPrice.dV computes each step's price increment from three inputs: a spot rate and a
 * volatility found through linked contexts, a Wiener draw, and a jump whose size is Gaussian. It
 * returns that increment wrapped in a GenericPriceContext. PathSupplier stores whole context
 * graphs at integer steps through setContextGraph and returns them either exactly or linearly
 * blended at real times, so a step must be written before it is read. Uniform numbers come from
 * Math.random or from a shuffled congruential generator whose shuffle table is static and shared
 * by every instance. The Poisson generator draws on any uniform source and likewise keeps a
 * class-wide cache.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.Random;

/**
 * Declares no state or behaviour of its own; it only encloses the implementation types.
 */
public class BlackScholes implements Serializable
{

    /**
     * All nested types are private, so they can only be used from inside BlackScholes.
     */
    private static class BlackScholesImplementation implements Serializable
    {

        /**
         * PoissonPrice.dV catches this exception from a context lookup and rethrows a new one that
         * carries a setup hint and keeps the original as its cause.
         */
        private static class ContextNotFoundException extends EvaluationException
        {
            ContextNotFoundException()
            {
            }


            ContextNotFoundException(String message)
            {
                super(message);
            }


            ContextNotFoundException(Throwable t)
            {
                super(t);
            }


            ContextNotFoundException(String message,
                                     Throwable throwable)
            {
                super(message, throwable);
            }
        }

        /**
         * A single-price context: the price is the scalar value of GenericScalarContext, created
         * with an empty array, and the price getter, setter and index methods all delegate to the
         * value methods.
         */
        private static class GenericPriceContext extends GenericScalarContext implements PriceContextRW
        {
            public GenericPriceContext(String name,
                                       double price)
            {
                super(name, price, new double[]{});
            }


            public GenericPriceContext(GenericPriceContext ctx)
            {
                super(ctx);
            }


            public double getPrice()
            {
                return getValue();
            }


            public void setPrice(double price)
            {
                setValue(price);
            }


            public int getPriceIndex()
            {
                return getValueIndex();
            }


            /**
             * Must stay in step with the method below: each type listed here is one for which that
             * method returns dependencies instead of throwing.
             */
            public int[] getTypes()
            {
                return new int[]{ 0, 1, 2 };
            }


            /**
             * Type 0 depends on no local variable, and types 1 and 2 depend on local index 0. Any
             * other type, such as 3, throws EvaluationException with the type name taken from
             * Context.getTypeName.
             */
            public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend ( int type )
                throws EvaluationException
            {
                if (type == 0)
                    return new int[]{ };
                if (( type == 1 ) || ( type == 2 ))
                    return new int[]{ 0 };

                throw new EvaluationException(new StringBuffer().append("This context does not support the type: ").append(Context.getTypeName(type)).toString());

            }

            /**
             * Copies through the copy constructor instead of Object.clone, so the result is always
             * a GenericPriceContext.
             */
            public Object clone()
            {
                return new GenericPriceContext(this);
            }
        }


        /**
         * Thrown by PathSupplier for a step outside the memory, a time before startTime, or a null
         * graph.
         */
        private static class InvalidParametersException extends EvaluationException
        {
            InvalidParametersException(String message)
            {
                super(message);
            }


            InvalidParametersException(Throwable t)
            {
                super(t);
            }


            InvalidParametersException(String message,
                                       Throwable throwable)
            {
                super(message, throwable);
            }
        }



        /**
         * Uniform numbers in [0, 1) from Math.random; it takes no seed.
         */
        private static class JavaUniformGenerator extends RandomGenerator
        {

            private JavaUniformGenerator()
            {
            }


            public double getNextNumber()
            {
                return Math.random();
            }
        }

        /**
         * Subclasses supply getNextNumber. getRandomNumbers calls it n times in index order, so
         * for a stateful generator the array holds the next n numbers of its sequence.
         */
        private abstract static class RandomGenerator implements SequentialRandomGenerator
        {
            public double[] getRandomNumbers(int n)
            {
                // n = 0 gives an empty array; a negative n throws NegativeArraySizeException here.
                double[] nums = new double[n];

                for (int i = 0; i <= n - 1; i++)
                    nums[i] = getNextNumber();

                return nums;
            }


            public abstract double getNextNumber();
        }

        /**
         * PoissonPrice.dV gets one of these through findAppliableContextOfType(3) and casts it to
         * this type.
         */
        private interface VolatilityContext extends ScalarContext
        {
            double getVolatility();
        }


        /**
         * Found the same way with type 4; reading the rate may throw EvaluationException.
         */
        private interface SpotRateContext extends ScalarContext
        {
            public double getSpotRate()
                    throws EvaluationException;
        }

        /**
         * PoissonPrice.dV casts its own variable context to this type to read the current price.
         */
        private interface PriceContext extends ScalarContext
        {
            public double getPrice();
        }

        /**
         * A store of context graphs on a regular grid, addressed either by integer step or by real
         * time; PathSupplier implements it.
         */
        private interface Path
        {
            public int getNInitSteps();


            public ContextGraph getContextGraphAt(double time)
                    throws EvaluationException;


            public ContextGraph getContextGraphAtDiscreteTime(int timeStep)
                    throws EvaluationException;


            public Context getContextAt(double time)
                    throws EvaluationException;


            public Context getContextAtDiscreteTime(int timeStep)
                    throws EvaluationException;


            public double getTime(int timeStep);


            public double getTimeInterval();


            public Path getPathViewedFromNode(String nodeName);
        }




        private static class NotDefinedException extends EvaluationException
        {
            NotDefinedException()
            {
            }


            NotDefinedException(String message)
            {
                super(message);
            }


            NotDefinedException(Throwable t)
            {
                super(t);
            }


            NotDefinedException(String message,
                                Throwable t)
            {
                super(message, t);
            }
        }



        /**
         * Shuffled multiplicative congruential generator. idum belongs to each instance, but the
         * shuffle table iv and the last output iy are static, so all instances share one table,
         * and a new instance with a positive seed skips setup while iy is nonzero.
         */
        private static class ParkMillerMinimalUniformGenerator extends RandomGenerator
        {
            // Parameters of the algorithm
            private final static int IA = 16807;
            /**
             * IM = IA*IQ + IR (16807*127773 + 2836). This lets the updates below compute IA*idum
             * mod IM as IA*(idum mod IQ) - IR*(idum/IQ), adding IM when the result is negative.
             */
            private final static int IM = 2147483647;
            private final static double AM = (1.0 / IM);
            private final static int IQ = 127773;
            private final static int IR = 2836;
            private final static int NTAB = 32;
            /**
             * In integer division (IM-1)/NTAB is 67108863, so NDIV is 67108864, and iy/NDIV for
             * any iy up to IM-1 falls in 0..31, a valid index into iv.
             */
            private final static int NDIV = (1 + (IM - 1) / NTAB);
            private final static double EPS = 1.2e-7;
            /**
             * The output cap, so getNextNumber never returns 1.0.
             */
            private final static double RNMX = (1.0 - EPS);

            // Internal variables
            private static long iy = 0;
            private static long iv[] = new long[NTAB];
            /**
             * Current state of the congruential sequence; a value of zero or below forces
             * re-initialization on the next call.
             */
            long idum; // Starting integer

            /**
             * Constructs an object of this class.
             *
             * @param idum Starting integer.
             */
            public ParkMillerMinimalUniformGenerator(long idum)
            {
                this.idum = idum;
            }


            /**
             * Generates the random number
             *
             * @return A random number
             */
            public double getNextNumber()
            {
                long j, k;
                double temp;

                // Setup runs on first use (iy still 0) or whenever idum is not positive. A seed
                // whose negation is below 1 (zero or any positive seed) restarts from 1, and a
                // negative seed restarts from its absolute value.
                if (( idum <= 0 ) || ( iy == 0 ))
                {
                    if (( -idum ) < 1)
                        idum = 1;
                    else
                        idum = -idum;

                    // Forty warm-up steps with j running from 39 down to 0: the first 8 values are
                    // discarded and the remaining 32 fill iv[31] down to iv[0].
                    for (j = NTAB + 8 - 1; j >= 0; j--)
                    {
                        k = idum / IQ;

                        // idum - k*IQ equals idum mod IQ. The result lies in (-IM, IM), and the
                        // correction below brings it back into 1..IM-1.
                        idum = IA * ( idum - k * IQ ) - IR * k;

                        if (idum < 0)
                            idum += IM;

                        if (j < NTAB)
                            iv[(int)j] = idum;
                    }

                    // Starts the shuffle pointer from the first table entry.
                    iy = iv[0];
                }

                k = idum / IQ;

                idum = IA * ( idum - k * IQ ) - IR * k;

                if (idum < 0)
                    idum += IM;

                // The previous output picks the slot. For example, iy = 100000000 gives j = 1, so
                // iv[1] becomes the output and is replaced by the new idum, which breaks up the
                // raw sequence order.
                j = (long)( iy / NDIV );

                iy = iv[(int)j];

                iv[(int)j] = idum;

                // AM*iy maps 1..IM-1 into (0, 1); the cap keeps the result at or below RNMX.
                if (( temp = AM * iy ) > RNMX)
                    return RNMX;
                else
                    return temp;
            }
        }




        /**
         * historic holds one row per variable and one column per step. initialized marks the steps
         * that have been written, and initSteps counts each distinct written step once.
         */
        private static class PathSupplier implements Path
        {
            /*
             * This class has two types of constructors. The first one is a constructor
             * used to generate the initial reference object. Here we initialize
             * some of the related memory variables which cannot be inferred otherwise.
             * In this case we provide alongside the memorySteps parameter the dt
             * for the time evolution of the Path. Also we provide a start time (i.e. the time
             * of the first step).
             * The other type of constructor is used to pass all
             * the relative parameters (since this object has a master-slave
             * relation).
             */




            private double[][] historic;
            /**
             * Memory variables of the graph, stored in the same row-per-variable, column-per-step
             * layout as historic.
             */
            private double[][] extraHistoric;
            private double memoryLength;
            private double dt;
            private double startTime;
            private ContextGraph contextGraph;
            private String nodeName;
            private int memorySteps;
            private boolean[] initialized;
            private int initSteps = 0;
            private int[] variableCorrespondece;


            /**
             * View constructor: the two history arrays are shared by reference, contextGraph is
             * not set, the initialized flags all start false and initSteps starts at 0.
             */
            private PathSupplier(double[][] historic,
                                 double[][] extraHistoric,
                                 double memoryLength,
                                 double dt,
                                 String nodeName,
                                 int memorySteps,
                                 double startTime)
            {
                this.historic = historic;
                this.extraHistoric = extraHistoric;
                this.memoryLength = memoryLength;
                this.dt = dt;
                this.nodeName = nodeName;
                this.memorySteps = memorySteps;

                initialized = new boolean[memorySteps];
                for (int i = 0; i <= memorySteps - 1; i++)
                    initialized[i] = false;

                this.startTime = startTime;
            }




            /**
             * Sizes the history from the graph's variable counts. For example, memorySteps = 100
             * and dt = 0.01 give memoryLength 1.0 and grid times startTime, startTime+0.01, …,
             * startTime+0.99; nodeName stays null here.
             */
            public PathSupplier(ContextGraph contextGraph,
                                int memorySteps,
                                double dt,
                                double startTime)
            {
                this.contextGraph = contextGraph;
                this.memorySteps = memorySteps;
                this.dt = dt;
                this.memoryLength = memorySteps * this.dt;

                historic = new double[contextGraph.getNVariables()][memorySteps];
                extraHistoric = new double[contextGraph.getNMemoryVariables()][memorySteps];

                initialized = new boolean[this.memorySteps];
                for (int i = 0; i <= this.memorySteps - 1; i++)
                    initialized[i] = false;

                this.startTime = startTime;
            }




            /**
             * Overwriting a step that was already written does not raise this count.
             */
            public int getNInitSteps()
            {
                return initSteps;
            }

            public ContextGraph getContextGraphAt(double time)
                    throws EvaluationException
            {
                // Despite its name, this holds the elapsed time since startTime; the division by
                // dt below turns it into steps.
                double timeInSteps = ( time - startTime );
                if (timeInSteps < 0)
                    throw new InvalidParametersException(new StringBuffer().append("Negative time in PathSupplier.getValueAt(double); time = ").append(timeInSteps).toString());

                // take step1 and step2 to be the closest times for which we have
                // results and interpolate linearly between them


                int step1 = (int)Math.round(Math.floor(timeInSteps / dt));
                int step2 = (step1 + 1);
                double lambda = ( timeInSteps / dt - step1 );


                double[] variablesForCtx = new double[contextGraph.getNVariables()];

                for (int i = 0; i <= contextGraph.getNVariables() - 1; i++)
                {
                    // A time at or past the last step ends up with step1 = memorySteps-1 and step2
                    // beyond the end, so the last stored values are returned without blending.
                    if (step1 >= memorySteps)
                        step1 = memorySteps - 1;
                    // Both neighbouring steps must be written unless step2 is past the end;
                    // otherwise the read throws EvaluationException instead of blending in the
                    // zeros left in unwritten columns.
                    if (initialized[step1] && (( step2 >= memorySteps ) || initialized[step2]))
                    {
                        if (step2 < memorySteps)
                            variablesForCtx[i] = lambda * historic[i][step2] + ( 1 - lambda ) * historic[i][step1];
                        else
                            variablesForCtx[i] = historic[i][step1];
                    }
                    else
                        throw new EvaluationException(new StringBuffer().append("Memory not initialized; step1 = ").append(step1).append(" (init = ").append(initialized[step1]).append("); step2 = ").append(step2).append(" (init = ").append(( step2 < memorySteps ) && initialized[step2]).toString());
                }


                double[] memoryForCtx = new double[contextGraph.getNMemoryVariables()];

                // Memory variables are blended the same way but without checking the initialized
                // flags.
                for (int i = 0; i <= contextGraph.getNMemoryVariables() - 1; i++)
                {
                    if (step1 >= memorySteps)
                        step1 = memorySteps - 1;
                    if (step2 < memorySteps)
                        memoryForCtx[i] = lambda * extraHistoric[i][step2] + ( 1 - lambda ) * extraHistoric[i][step1];
                    else
                        memoryForCtx[i] = extraHistoric[i][step1];
                }

                // Puts the blended values into copySchema() of the stored graph, leaving the
                // stored arrays unchanged.
                return contextGraph.copySchema().applyContextGraphToVariables(variablesForCtx, memoryForCtx);
            }




            public ContextGraph getContextGraphAtDiscreteTime(int timeStep)
                    throws EvaluationException
            {
                // The step must lie in 0..memorySteps-1 and must already have been written by
                // setContextGraph.
                if (( timeStep < 0 ) || ( timeStep > ( memorySteps - 1 ) ))
                    throw new InvalidParametersException(new StringBuffer().append("Invalid timeStep (either negative or greater than the total number of memory steps (memorySteps = ").append(memorySteps).append("); timeStep = ").append(timeStep).toString());
                if (!initialized[timeStep])
                    throw new EvaluationException(new StringBuffer().append("Memory not initialized; timeStep = ").append(timeStep).toString());




                double[] variablesForCtx = new double[contextGraph.getNVariables()];

                for (int i = 0; i <= variablesForCtx.length - 1; i++)
                    variablesForCtx[i] = historic[i][timeStep];




                double[] memoryForCtx = new double[contextGraph.getNMemoryVariables()];

                for (int i = 0; i <= memoryForCtx.length - 1; i++)
                    memoryForCtx[i] = extraHistoric[i][timeStep];

                return contextGraph.copySchema().applyContextGraphToVariables(variablesForCtx, memoryForCtx);
            }




            /**
             * Looks up the node named at construction in the blended graph.
             */
            public Context getContextAt(double time)
                    throws EvaluationException
            {
                return getContextGraphAt(time).findByName(nodeName);
            }

            public Context getContextAtDiscreteTime(int timeStep)
                    throws EvaluationException
            {
                return getContextGraphAtDiscreteTime(timeStep).findByName(nodeName);
            }




            /**
             * No range check, so steps beyond the memory still map to grid times.
             */
            public double getTime(int timeStep)
            {
                return startTime + timeStep * dt;
            }

            public double getTimeInterval()
            {
                return dt;
            }




            /**
             * The step must be in range and the graph non-null. The step is flagged and counted
             * once, then column timeStep is overwritten. A graph with more variables than the
             * arrays were sized for throws ArrayIndexOutOfBoundsException partway through.
             */
            public void setContextGraph(int timeStep,
                                        ContextGraph contextGraph)
                    throws EvaluationException
            {
                if (( timeStep < 0 ) || ( timeStep > ( memorySteps - 1 ) ))
                    throw new InvalidParametersException(new StringBuffer().append("Invalid timeStep (either negative or greater than the total number of memory steps (memorySteps = ").append(memorySteps).append("); timeStep = ").append(timeStep).toString());
                if (contextGraph == null)
                    throw new InvalidParametersException("Parameter contextGraph cannot be null");

                if (!initialized[timeStep])
                {
                    initialized[timeStep] = true;
                    initSteps++;
                }

                for (int i = 0; i <= contextGraph.getNVariables() - 1; i++)
                    historic[i][timeStep] = contextGraph.getVariable(i);
                for (int i = 0; i <= contextGraph.getNMemoryVariables() - 1; i++)
                    extraHistoric[i][timeStep] = contextGraph.getMemoryVariable(i);
            }




            /**
             * The view differs from this path only in nodeName, which its getContextAt and
             * getContextAtDiscreteTime use for lookup.
             */
            public Path getPathViewedFromNode(String nodeName)
            {
                // the new view shares the stored history of this path; this is
                // where we apply the master-slave relationship

                return new BlackScholesImplementation.PathSupplier(historic, extraHistoric, memoryLength, dt,
                                                                   nodeName, memorySteps, startTime);
            }
        }



        /**
         * Poisson numbers with mean xm built from any uniform generator; the count is returned as
         * a double.
         */
        private static class PoissonDistributionGenerator extends RandomGenerator
        {

            private RandomGenerator uniformGenerator;

            PoissonDistributionGenerator( RandomGenerator uniformGenerator ,
                                          double xm)
            {
                this.uniformGenerator = uniformGenerator;
                this.xm = xm;
            }

            public double getNextNumber()
            {
                double em, t, y;
                double PI = 3.141592653589793;
                // A mean of 12 or more uses rejection; a smaller mean multiplies uniform numbers.
                if (!( xm < 12.0 ))
                { // Use rejection method.
                    // sq, alxm, g and oldm are static, so the cache is shared by all instances and
                    // is recomputed whenever xm differs from the last mean used by any instance;
                    // oldm starts at -1, so the first call always computes it.
                    if (xm != oldm)
                    {
                        oldm = xm;
                        sq = Math.sqrt(2.0 * xm);
                        alxm = Math.log(xm);
                        g = xm * alxm - Util.gammln(xm + 1.0);
                    }
                    while (true)
                    {
                        y = Math.tan(PI * uniformGenerator.getNextNumber()); // y is a deviate
                        // from a
                        // Lorentzian
                        // comparison
                        // function.
                        double test1 = sq * y + xm;
                        // A negative candidate cannot be a count, so another y is drawn.
                        if (test1 < 0.0)
                            continue;
                        em = Math.floor(test1); // Trick for integer-valued
                        // distribution.
                        t = 0.9 * ( 1.0 + y * y ) * Math.exp(em * alxm - Util.gammln(em + 1.0) - g);
                        // Accepts em with probability t, the scaled ratio of the target
                        // probability at em to the comparison curve at y.
                        if (uniformGenerator.getNextNumber() > t)
                            continue; // Reject.
                        return em; // Accept.
                    }
                }
                else
                { // Use the direct method for
                    // approximation.
                    double p;
                    if (xm != oldm)
                    {
                        oldm = xm;
                        g = Math.exp(-xm); // If xm is new, compute the exponential
                    }
                    // Example with xm = 1, so g ≈ 0.368: the uniforms 0.9, 0.5 and 0.7 make p 0.9,
                    // 0.45 and then 0.315, and the loop stops with em1 = 2.
                    int em1 = -1;
                    p = 1.0;
                    do
                    {
                        // em1 is an int; the compound assignment converts the result back to int,
                        // adding exactly 1.
                        em1 += 1.0; // Instead of adding exponential deviates it is
                        // equivalent to multiply uniform deviates. We never
                        // actually have to take the log,
                        p *= uniformGenerator.getNextNumber(); // merely compare
                        // to the precomputed exponential.
                    } while (p > g);
                    return em1;
                }
            }

            private static double sq, alxm, g;
            private static double oldm = ( -1 );
            private double xm;

        }

        /**
         * A single-variable price model that combines diffusion driven by external rate and
         * volatility contexts with random jumps.
         */
        private static class PoissonPrice extends MarkovModel
        {
            double initialPrice;
            String contextName;
            double intensity;
            double jumpStddev;

            public PoissonPrice( String contextName,
                                 double s0,
                                 double intensity,
                                 double jumpStddev)
            {
                this.initialPrice = s0;
                this.contextName = contextName;
                this.intensity = intensity;
                this.jumpStddev = jumpStddev;
            }

            public int getNVariables()
            {
                return 1;
            }

            public int getNumeraire()
            {
                return -1;
            }

            public Context getInitialContext()
            {
                return new GenericPriceContext(contextName, initialPrice);
            }

            /**
             * Declares two factors with an identity correlation matrix.
             */
            public int[] getNFactors()
            {
                return new int[]{ 2 }; 
            }

            public double[][] getCorrelationMatrix()
            {
                return new double[][]{ { 1.0, 0.0 },
                                       { 0.0, 1.0 } };
            }


            /**
             * Returns the increment over dt, not the updated price: r*S*dt + sigma*S*sqrt(dt)*W +
             * jumpStddev*Z*S*dN. Example: S = 100, r = 0.05, sigma = 0.2, dt = 0.01, W = 0.5 and
             * no jump give 0.05 + 1.0 = 1.05.
             */
            public Context dV( Context variableContext,
                                double t,
                                double dt,
                                RandomGenerator Wiener,
                                Context numeraire)
                    throws EvaluationException
            {

                // variableContext must implement PriceContext, or the cast throws
                // ClassCastException.
                PriceContext sCtx = (PriceContext)variableContext;
                VolatilityContext volCtx;
                try
                {
                    // Only ContextNotFoundException is wrapped; any other EvaluationException from
                    // the lookup passes through unchanged.
                    volCtx = ( (VolatilityContext)variableContext.findAppliableContextOfType(3) );
                }
                catch (ContextNotFoundException e)
                {
                    throw new ContextNotFoundException("This model needs a volatility context to be provided " +
                                                       "by an external volatility model. Be sure that " +
                                                       "you use a compound model and that you include " +
                                                       "a volatility model there. Also you should check that " +
                                                       "the appropiate context dependencies are set. In this " +
                                                       "case you should have a dependency of the type: " +
                                                       "addDependency(\"<name_of_the_context_produced_by_the_volatility_model>\", " +
                                                       "\"<name_of_the_context_produced_by_PoissonPrice>\");", e);
                }

                SpotRateContext rCtx;
                try
                {
                    rCtx = ( (SpotRateContext)variableContext.findAppliableContextOfType(4) );
                }
                catch (ContextNotFoundException e)
                {
                    throw new ContextNotFoundException("This model needs a spot rate context to be provided " +
                                                       "by an external spot rate model. Be sure that " +
                                                       "you use a compound model and that you include " +
                                                       "a spot rate model there. Also you should check that " +
                                                       "the appropiate context dependencies are set. In this " +
                                                       "case you should have a dependency of the type: " +
                                                       "addDependency(\"<name_of_the_context_produced_by_the_spot_rate_model>\", " +
                                                       "\"<name_of_the_context_produced_by_PoissonPrice>\");", e);
                }

                // The jump decision uses its own Math.random source, not the Wiener argument.
                RandomGenerator uGenerator = new JavaUniformGenerator();

                double iDt = intensity*dt;
                // With intensity 2 and dt 0.01, iDt is 0.02, so about one step in fifty jumps; if
                // intensity*dt is 1 or more, every step jumps because the uniforms are below 1.
                double dN = 0.0;

                // a jump occurs in this step with probability intensity * dt
                if(uGenerator.getNextNumber()<iDt) dN = 1.0;

                // lght - 1 equals jumpStddev*Z with Z a standard normal, so a jump moves the price
                // by jumpStddev*Z*S. A new Random seeded from the clock is created on every call.
                double lght = 1+jumpStddev*( (new Random(java.lang.System.currentTimeMillis())).nextGaussian() );

                double s = rCtx.getSpotRate()*sCtx.getPrice()*dt + volCtx.getVolatility()*sCtx.getPrice()*Math.sqrt(dt)*Wiener.getRandomNumbers(1)[0] + (lght-1)*sCtx.getPrice()*dN;

                return new GenericPriceContext(contextName, s);
            }

            /**
             * Returns a new model starting from the current price in variableContext, with the
             * same context name, intensity and jumpStddev; time is not used.
             */
            public StochasticDifferentialModel getUpdatedModel( Context variableContext, double time)
            {
                PriceContext sCtx = (PriceContext)variableContext;
                return new PoissonPrice(contextName, sCtx.getPrice(), this.intensity, this.jumpStddev );
            }

        }

    }

}
