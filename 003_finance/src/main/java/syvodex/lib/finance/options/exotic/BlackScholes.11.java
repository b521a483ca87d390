/*
 * Simulates a forward-rate curve under a multi-factor no-arbitrage model, stepping it forward in
 * time with Gaussian shocks. The model is built either from a supplied curve alone or from an
 * initial curve plus volatility surfaces obtained by principal component analysis of historic bond
 * prices. getInitialContext supplies the starting state, dV produces the state at a later time,
 * and getUpdatedModel rebases the model on a new curve and start time. Drift and volatility are
 * read from volatility contexts or surfaces at each step, or interpolated from tensors precomputed
 * once in the constructor that takes internalMemorySteps. Normal samples come from a
 * sum-of-uniforms generator driven by Math.random.
 */
package syvodex.lib.finance.options.exotic;

public class BlackScholes implements java.io.Serializable {
    private static class BlackScholesImplementation implements java.io.Serializable {
        /**
         * dV catches this type when no multi-factor volatility context is found, and in the model
         * without surfaces falls back to a single-factor context wrapped in DummyContext.
         */
        private static class ContextNotFoundException extends EvaluationException {
            ContextNotFoundException() {}

            ContextNotFoundException(String message) {
                super(message);
            }

            ContextNotFoundException(Throwable cause) {
                super(cause);
            }

            ContextNotFoundException(String message, Throwable cause) {
                super(message, cause);
            }
        }

        private static class InvalidParametersException extends EvaluationException {
            InvalidParametersException(String message) {
                super(message);
            }

            InvalidParametersException(Throwable cause) {
                super(cause);
            }

            InvalidParametersException(String message, Throwable cause) {
                super(message, cause);
            }
        }

        /**
         * Uniform source for the normal generator; each value is in [0,1) because Math.random is.
         */
        private static class JavaUniformGenerator extends RandomGenerator {
            private JavaUniformGenerator() {
                super();
            }

            public double getNextNumber() {
                return Math.random();
            }
        }

        private static class NotDefinedException extends EvaluationException {
            NotDefinedException() {}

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
         * Base for the generators; getRandomNumbers fills an array by calling getNextNumber once
         * per slot, in index order.
         */
        private abstract static class RandomGenerator implements SequentialRandomGenerator {
            public abstract double getNextNumber();

            /**
             * n of zero gives an empty array, and a negative n makes the array allocation throw
             * NegativeArraySizeException.
             */
            public double[] getRandomNumbers(int n) {
                double[] numbers=new double[n];
                for (int idx=0;idx<=n-1;idx++) numbers[idx]=getNextNumber();
                return numbers;
            }
        }

        private static class SimpleUncorrelatedNormalDistribution extends RandomGenerator {
            RandomGenerator uniformGenerator;

            public SimpleUncorrelatedNormalDistribution(RandomGenerator uniformGenerator) {
                super();
                this.uniformGenerator=uniformGenerator;
            }

            // Approximates a standard normal sample as the sum of 12 uniform samples minus 6
            public double getNextNumber() {
                // Each uniform in [0,1) has mean 0.5 and variance 1/12, so twelve of them sum to
                // mean 6 and variance 1; starting at -6 centres the result, which always lies in
                // [-6,6).
                double sum=-6.0;
                for (int idx=0;idx<12;idx++) sum+=uniformGenerator.getNextNumber();
                return sum;
            }
        }

        private interface Surface extends MultidimF {
            /**
             * Callers pass the current time as t and a maturity as T, so each surface is a
             * volatility indexed by time and maturity.
             */
            double getValueAt(double t, double T) throws NotDefinedException;
        }

        private interface MultifactorForwardRateVolatilityContext {
            /**
             * fwRateID selects the factor; the shown implementations return 0.0 with a warning
             * when it is out of range instead of throwing.
             */
            double getVolatility(int fwRateID, double T) throws NotDefinedException;
            int getNFactors();
        }

        private interface ForwardRateVolatilityContext {
            double getVolatility(double T) throws NotDefinedException;
        }

        private interface ForwardRateContext extends SpotRateContext {
            double getInstantaneousForwardRate(double t) throws NotDefinedException;
            double getForwardRate(double t0, double T) throws NotDefinedException;
        }

        private static class HJM extends MarkovModel {
            /**
             * Curve the simulation starts from; its maturities also serve as the grid
             * T[1..forwardCurveSteps] used for drift integration.
             */
            private ForwardRate initialForwardRateCurve;
            /**
             * Never assigned by the shown constructors.
             */
            private DeterministModel[] volatilityModels;
            /**
             * One surface per principal component; null when the model was built from a curve
             * alone, and dV then looks for volatility in the current context instead.
             */
            private Surface[] volatilitySurfaces;
            private int forwardCurveSteps;
            private String rateName;
            private String volatilityName;
            /**
             * Precomputed volatility indexed [memory step][factor][grid point
             * 0..forwardCurveSteps]; null unless the memory constructor ran, and dV tests it to
             * choose between computing and interpolating.
             */
            private double[][][] vol=null;
            /**
             * Precomputed drift indexed [memory step][maturity index], filled alongside vol.
             */
            private double[][] drift=null;
            private int internalMemorySteps=-1;
            /**
             * Spacing of the memory steps in time; only meaningful when vol and drift are set.
             */
            private double delta_t=0.0;
            private double memoryStartTime = 0.0;

            public HJM(
                            String rateName, String volatilityName, double historicZeroCouponBondPrices[][], double rates[], double maturities[],
                            double decay, int forwardCurveSteps, int nObservations, int nComponents, double tolerance, double t0)
                            throws EvaluationException {
                super();

                // Both checks run before any curve or surface is built, so bad input fails without
                // partial state.
                if (historicZeroCouponBondPrices==null)
                    throw new InvalidParametersException("Parameter historicZeroCouponBondPrices cannot be null");
                if (historicZeroCouponBondPrices.length<nObservations) {
                    throw new InvalidParametersException(
                            "The historicZeroCouponBondPrices matrix contains less rows than nObservations; rows = "+
                            historicZeroCouponBondPrices.length+"; nObservations = "+nObservations);
                }

                this.initialForwardRateCurve= new ForwardRate(rates,maturities,forwardCurveSteps,1,t0);
                // The PCA produces nComponents surfaces, which later fixes the number of factors
                // used by dV.
                this.volatilitySurfaces=
                        (new PrincipalComponentAnalysis(
                                        historicZeroCouponBondPrices,maturities,decay,
                                        forwardCurveSteps,nObservations,nComponents,tolerance,t0)).getSurfaces();

                double Tn=maturities[maturities.length-1];
                this.forwardCurveSteps=forwardCurveSteps;
                this.rateName=rateName;
                this.volatilityName=volatilityName;
            }

            public HJM(String rateName, String volatilityName,
                       double historicZeroCouponBondPrices[][], double rates[],
                       double maturities[], double decay, int forwardCurveSteps,
                       int nObservations, int nComponents, double tolerance,
                       double t0, int internalMemorySteps) throws
                EvaluationException {
              // Delegates curve and surface construction, then precomputes drift and volatility on
              // an even time grid so dV can interpolate instead of recomputing.
              this(rateName, volatilityName, historicZeroCouponBondPrices, rates,
                   maturities, decay, forwardCurveSteps, nObservations,
                   nComponents, tolerance, t0);

              // The extra grid point per step, index 0, holds volatility at the spot maturity t0.
              vol = new double[internalMemorySteps][nComponents][
                  forwardCurveSteps + 1];

              // Spacing spreads the steps from t0 to the maturity at index forwardCurveSteps-1;
              // for example a last maturity of 5, t0 of 0 and 10 steps gives 0.5.
              delta_t = (maturities[forwardCurveSteps - 1] - t0) /
                  internalMemorySteps;

              // Construct the volatility tensor locally...
              for (int i = 0; i <= internalMemorySteps - 1; i++) {
                  for (int k = 0; k <= nComponents - 1; k++) {
                      // Row i samples the surfaces at time t0+i*delta_t; column 0 uses maturity t0
                      // and column j uses maturity j-1, matching the T grid built below.
                      vol[i][k][0] = volatilitySurfaces[k].getValueAt(t0 + i * delta_t,t0);
                      for (int j = 1; j <= forwardCurveSteps; j++) {
                          vol[i][k][j] = volatilitySurfaces[k].getValueAt(t0 + i * delta_t, maturities[j - 1]);
                      }
                  }
              }

              // Construct the drift locally...
              double T[] = new double[forwardCurveSteps + 1];
              // T[0] is the curve start and T[j] the (j-1)th maturity, so T[j] and vol[i][k][j]
              // refer to the same point.
              T[0] = initialForwardRateCurve.t0;
              for (int j = 1; j <= forwardCurveSteps; j++) {
                T[j] = initialForwardRateCurve.getMaturity(j - 1);
              }

              // Only maturities after the interval holding the current time get a drift; earlier
              // entries keep Java's default of 0.
              drift = new double[internalMemorySteps][forwardCurveSteps];
              for (int i = 0; i <= internalMemorySteps - 1; i++) {
                for (int j = initialForwardRateCurve.getIntervalForPoint(t0+i*delta_t) + 1; j <= forwardCurveSteps; j++) {
                  // Compute the drift \mu(t,T_j)...
                  drift[i][j - 1] = 0;
                  // Drift is the sum over factors of sigma_k(t,T_j) times the integral of sigma_k
                  // from t to T_j, the no-arbitrage form for this model family.
                  for (int k = 0; k <= nComponents - 1; k++) {
                    double integral = 0.0;
                    // Both bounds derive from the interval index of the current time, so the
                    // partial interval runs from T[p] to T[p+1] when that index is p.
                    int rightInterval = initialForwardRateCurve.
                        getIntervalForPoint(t0+i*delta_t) +
                        1 - 1; //+1 to know the interval,-1 since T0 is not inside T
                    int leftInterval = initialForwardRateCurve.
                        getIntervalForPoint(t0+i*delta_t) + 1;
                    double Tl = T[rightInterval];
                    double Tr = T[leftInterval];
                    double Cl = vol[i][k][rightInterval];
                    double Cr = vol[i][k][leftInterval];
                    // Partial interval by the trapezoid rule: volatility at the current time is
                    // linearly interpolated between Cl and Cr, then averaged with Cr over Tr minus
                    // now; with Cl 0.01, Cr 0.02, Tl 0, Tr 1 and time 0.5 this adds
                    // 0.5*(0.015+0.02)*0.5 = 0.00875.
                    integral += 0.5 * (Cl +
                                       (Cr - Cl) * (t0+i*delta_t - Tl) /
                                       (Tr - Tl) + Cr) * (Tr - t0-i*delta_t);
                    // Whole intervals from the end of the partial one up to T_j, each added by the
                    // trapezoid rule.
                    for (int m = leftInterval; m <= j - 1; m++) {
                      integral +=
                          (T[m + 1] - T[m]) * (vol[i][k][m] + vol[i][k][m + 1]) /
                          2.0;
                    }
                    drift[i][j - 1] += vol[i][k][j] * integral;
                  }
                }
              }

              // dV subtracts this start time to locate a step in the precomputed tensors.
              this.memoryStartTime = t0;
          }

          /**
           * Curve-only model: no surfaces, so volatility must be found in the context passed to
           * dV.
           */
          public HJM(String rateName, ForwardRate rate, int forwardCurveSteps) throws InvalidParametersException {
                        super();
                if (rate==null) throw new InvalidParametersException("Parameter initialForwardRateCurve cannot be null");
                this.initialForwardRateCurve=rate;
                this.forwardCurveSteps=forwardCurveSteps;
                this.rateName=rateName;
            }

            /**
             * Reuses already built surfaces without redoing the PCA; getUpdatedModel uses it to
             * rebase on a translated curve.
             */
            private HJM(String rateName, String volatilityName, ForwardRate rate, Surface[] volatilitySurfaces, int forwardCurveSteps) {
                super();
                this.volatilitySurfaces=volatilitySurfaces;
                this.forwardCurveSteps=forwardCurveSteps;
                this.initialForwardRateCurve=rate;
                this.rateName=rateName;
                this.volatilityName=volatilityName;
            }

            /**
             * Every variable reports the same factor count, zero when there are no surfaces.
             */
            public int [] getNFactors(){
                int [] tmp=new int[this.getNVariables()];
                int nFactors;
                if (volatilitySurfaces==null) nFactors=0;
                else nFactors=volatilitySurfaces.length;

                for (int i=0;i<=tmp.length-1;i++) tmp[i]=nFactors;
                return tmp;
            }

            public int getNumeraire() { return -1; }

            /**
             * Context state is the forward curve: its variables are the curve's interpolation
             * points and memory variable 0 is the spot date.
             */
            private static class HJMContext extends Context implements ForwardRateContext {
                ForwardRate forwardRate;
                int nIntervals;

                public HJMContext(String name, double rates [], double maturities [], int type, double spotDate, double t0) throws EvaluationException {
                    // The curve is built with interpolation type 0 and the spot date as its start,
                    // while t0 becomes the context's time.
                    this(name,new ForwardRate(rates,maturities,type,0,spotDate), t0);
                }

                private HJMContext(HJMContext context) throws EvaluationException {
                    super(context);
                    // The copy takes its own ForwardRate, so changing a clone's points leaves the
                    // original's curve untouched.
                    nIntervals=context.getNVariables();
                    this.forwardRate=new ForwardRate(context.forwardRate);
                }

                public HJMContext(String name, ForwardRate forwardRate, double t0) throws InvalidParametersException {
                    // Allocates one variable per interpolation point and one memory variable
                    // holding t0.
                    super(name, new double[forwardRate.getNInterpolationPoints()],new double[]{t0});
                    this.nIntervals=this.getNVariables();
                    this.forwardRate=forwardRate;
                    // Type 0 is set before the points are copied, so every curve held by this
                    // context uses it.
                    this.forwardRate.setInterpolationType(0);
                    for (int idx=0;idx<=nIntervals-1;idx++) {
                        // Goes through the overridden setVariable, which writes the value into the
                        // curve as well.
                        this.setVariable(idx,forwardRate.getInterpolationPoint(idx));
                    }
                    this.setName(name);
                }

                ForwardRate getForwardRate() {
                    return forwardRate;
                }

                public double getValue() throws EvaluationException {
                    try {
                        // The spot rate is the instantaneous forward rate at the spot date; when
                        // undefined it prints a warning and returns 0.0 rather than failing.
                        return getInstantaneousForwardRate(this.getSpotDate());
                    } catch (NotDefinedException e) {
                        System.out.println("Warning: spot rate is not defined in HJMContext");
                        e.printStackTrace();
                        return 0.0;
                    }
                }

                public double getSpotRate() throws EvaluationException { return this.getValue(); }

                public double getInstantaneousForwardRate(double T) throws NotDefinedException {
                    return forwardRate.getValueAt(T);
                }

                public double getForwardRate(double t,double T) throws NotDefinedException  {
                    // Average rate as the integral of the curve over [t,T] divided by its length;
                    // with T equal to t the division is by zero.
                    return forwardRate.getIntegral(t,T)/(T-t);
                }

                public int[] getTypes() {
                    return(new int[]{0,4,6});
                }

                /**
                 * Type 0 depends on no variable, types 4 and 6 on all interpolation points; other
                 * types throw.
                 */
                public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int type) throws EvaluationException {
                    switch (type) {
                        case 0:
                            return(new int[0]);
                        case 4:
                        case 6:
                        {
                            int [] variablesIdxs=new int[this.getNVariables()];
                            for (int idx=0;idx<=this.getNVariables()-1;idx++) variablesIdxs[idx]=idx;
                            return(variablesIdxs);
                        }
                        default: throw new EvaluationException(
                                "This context does not support the type: "+Context.getTypeName(type));
                    }
                }

                public void setVariable(int index, double value) {
                    // Keeps the context variable and the curve point in step; updating only one
                    // would let getValue disagree with the variables.
                    super.setVariable(index,value);
                    forwardRate.setInterpolationPoint(index,value);
                }

                public double getSpotDate() throws EvaluationException {
                    return this.getMemoryVariable(0);
                }

                /**
                 * Advances the stored time by the step length.
                 */
                public double [] getUpdatedMemoryVariables(double dT, double delta_T) {
                    return(new double[]{dT+delta_T});
                }

                public Object clone() {
                    try {
                        return new HJMContext(this);
                    } catch (EvaluationException e) {
                        // clone cannot declare EvaluationException, so a failed copy is rethrown
                        // unchecked.
                        throw new RuntimeException("Exception caught in rat.getFunctions(); probably it's an interpolation error", e);
                    }
                }
            }

            /**
             * Holds no variables and one memory variable, the current time, at which the surfaces
             * are sampled.
             */
            private static class HJMFwRateVolatilityContext extends Context implements MultifactorForwardRateVolatilityContext {
                private Surface[] volatilitySurfaces;
                int nIntervals;

                public HJMFwRateVolatilityContext(String name, Surface[] volatilitySurfaces, int nIntervals, double t0) throws InvalidParametersException {
                    super(name,new double[] {}, new double[] {t0});
                    this.volatilitySurfaces=volatilitySurfaces;
                    this.nIntervals=nIntervals;
                    this.setName(name);
                }

                private HJMFwRateVolatilityContext(HJMFwRateVolatilityContext context) {
                    super(context);
                    // The surface array is shared with the source context, not copied.
                    this.volatilitySurfaces=context.volatilitySurfaces;
                    this.nIntervals=context.nIntervals;
                }

                public double getVolatility(double T) throws NotDefinedException {
                    return this.getVolatility(0,T);
                }

                public double[] getUpdatedMemoryVariables(double dT, double delta_T) {
                    return new double[] {dT+delta_T};
                }

                /**
                 * Samples surface fwRateID at the context's current time and maturity T;
                 * EvaluationException from that lookup is rewrapped as NotDefinedException
                 * carrying the factor and maturity.
                 */
                public double getVolatility(int fwRateID, double T) throws NotDefinedException {
                    try {
                        if ((fwRateID<0) || (fwRateID>=this.volatilitySurfaces.length)) {
                            System.out.println("HJM.HJMContext: Warning more components requested than available");
                            return 0.0;
                        }
                        return volatilitySurfaces[fwRateID].getValueAt(getMemoryVariable(0),T);
                    } catch (EvaluationException e) {
                         throw new NotDefinedException("HJMFwRateVolatilityContext: volatility no defined for component = "+fwRateID+" T = "+T, e);
                    }
                }

                public int getNFactors(){return volatilitySurfaces.length;}

                public int[] getTypes() {
                            return(new int[]{0,7,8});
                }

                /**
                 * Types 7 and 8 resolve to all variables, which for this context is an empty array
                 * because it has none.
                 */
                public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int type) throws EvaluationException {
                    switch (type) {
                        case 0:
                            return(new int[0]);
                        case 7:
                        case 8:
                        {
                            int [] variablesIdxs=new int[this.getNVariables()];
                            for (int idx=0;idx<=this.getNVariables()-1;idx++) variablesIdxs[idx]=idx;
                            return(variablesIdxs);
                        }
                        default: throw new EvaluationException(
                                "This context does not support the type: "+Context.getTypeName(type));
                    }
                }

                public Object clone() {
                    return new HJMFwRateVolatilityContext(this);
                }
            }

            /**
             * Presents a single-factor volatility context as a multi-factor one with exactly one
             * factor, so dV can treat both the same.
             */
            private static class DummyContext implements MultifactorForwardRateVolatilityContext {
                ForwardRateVolatilityContext context;

                public DummyContext(ForwardRateVolatilityContext context) {
                    this.context=context;
                }

                public double getVolatility(double T) throws NotDefinedException {
                    return this.getVolatility(0,T);
                }

                public double getVolatility(int fwRateID, double T) throws NotDefinedException {
                    if (fwRateID!=0){
                        System.out.println("HJM.DummyContext: Warning more components requested than available");
                        return 0.0;
                    }
                    return context.getVolatility(T);
                }

                 public int getNFactors(){return 1;}
           }

            /**
             * Each interpolation point of the curve is one state variable.
             */
            public int getNVariables() {
                return forwardCurveSteps;
            }

            public Context getInitialContext() {
                // Without surfaces the start state is only the rate context; any volatility must
                // come from elsewhere.
                if (volatilitySurfaces==null) {
                    try {
                        return new HJMContext(rateName,initialForwardRateCurve, initialForwardRateCurve.t0);
                    } catch (EvaluationException e) {
                        System.out.println("Warning: exception caught; stack is:");
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    try {
                        // With surfaces, rate and volatility contexts are linked in a ContextGraph
                        // and node 0 is returned as the start state; construction errors print a
                        // trace and give null.
                        return (new ContextGraph(
                                    new HJMContext(rateName,initialForwardRateCurve, initialForwardRateCurve.t0),
                                    new HJMFwRateVolatilityContext(volatilityName,volatilitySurfaces, initialForwardRateCurve.getNInterpolationPoints(), initialForwardRateCurve.t0)
                        )).getNode(0);
                    } catch (EvaluationException e) {
                        System.out.println("Warning: exception caught; stack is:");
                        e.printStackTrace();
                        return null;
                    }
                }
            }

            /**
             * Identity matrix: factors are treated as uncorrelated, which matches dV drawing
             * independent normals for each factor.
             */
            public double[][] getCorrelationMatrix() {
                double [][] correlationMatrix=new double[this.getTotalFactors()][this.getTotalFactors()];

                for (int i=0;i<=this.getTotalFactors()-1;i++) {
                    for (int j=0;j<=this.getTotalFactors()-1;j++) {
                        if (i==j) correlationMatrix[i][j]=1.0;
                        else correlationMatrix[i][j]=0.0;
                    }
                }
                return correlationMatrix;
            }

            public Context dV(
                    Context currentPoint,
                    double newT,
                    double dT,
                    RandomGenerator generator,
                    Context ditheredValues) throws EvaluationException {
                MultifactorForwardRateVolatilityContext context;
                // Without surfaces it asks for type 8 first and, if missing, wraps a type 7
                // context; with surfaces the internal volatility context is required and its
                // absence returns null.
                if (volatilitySurfaces==null) {
                    HJMContext rat1 = (HJMContext) currentPoint;

                    try {
                        context = ((MultifactorForwardRateVolatilityContext) (currentPoint.findAppliableContextOfType(8)));
                    } catch (ContextNotFoundException e) {
                        ForwardRateVolatilityContext vc_1 = ((ForwardRateVolatilityContext) (currentPoint.findAppliableContextOfType(7)));
                        context = new DummyContext(vc_1);
                    }
                } else {
                    HJMContext rat1 = (HJMContext) currentPoint;

                    try {
                        context = ((MultifactorForwardRateVolatilityContext) (currentPoint.findAppliableContextOfType(7)));
                    } catch (ContextNotFoundException e) {
                        System.out.println("Warning: internal volatility should have been initialized; stack is:");
                        e.printStackTrace();
                        return null;
                    }
                }

                double[] rates=new double[this.getNVariables()];
                // A fresh generator is built on each call and the generator argument is not
                // consulted, so draws always come from Math.random.
                RandomGenerator normalRandomGenerator = new SimpleUncorrelatedNormalDistribution(new JavaUniformGenerator());
                // One normal per factor per maturity, stored factor by factor; with 2 factors and
                // 3 steps, factor 1 uses indices 3 to 5.
                double[] gaussianRandom = normalRandomGenerator.getRandomNumbers(context.getNFactors()*forwardCurveSteps);
                double sqrt_dT=Math.sqrt(dT);

                double drift[]=new double[forwardCurveSteps];
                double vol[][]=new double[context.getNFactors()][forwardCurveSteps+1];

                // Get the term-structure and volatility...
                if (this.vol==null){
                    double T[]=new double[forwardCurveSteps+1];
                    T[0] = initialForwardRateCurve.t0;
                    for (int j=1;j<=forwardCurveSteps;j++) T[j]=initialForwardRateCurve.getMaturity(j-1);

    // Get new drift and volatility

                    for (int k=0;k<=context.getNFactors()-1;k++) {
                            // Column 0 is volatility at the curve start and columns
                            // 1..forwardCurveSteps at each maturity, matching the T grid.
                            vol[k][0]=context.getVolatility(k,initialForwardRateCurve.t0);
                        for (int i=1;i<=forwardCurveSteps;i++) {
                            vol[k][i]=context.getVolatility(k,initialForwardRateCurve.getMaturity(i-1));
                        }
                    }

                    // Compute the drift in a numeraire independant way...
                for (int j=initialForwardRateCurve.getIntervalForPoint(newT)+1;j<=forwardCurveSteps;j++) {
                    // Compute the drift \mu(t,T_j)...
                            drift[j-1]=0;
                    // Same drift rule as the memory constructor, but evaluated at newT with
                    // volatility read from the context for this step.
                    for (int k=0;k<=context.getNFactors()-1;k++) {
                        double integral=0.0;

                        int rightInterval=initialForwardRateCurve.getIntervalForPoint(newT)-1+1; //+1 to get inti left interval, -1 since T0 is not inside T
                        int leftInterval=initialForwardRateCurve.getIntervalForPoint(newT)+1;
                            double Tl=T[rightInterval];
                            double Tr=T[leftInterval];
                        double Cl=vol[k][rightInterval];
                        double Cr=vol[k][leftInterval];

                    // Integration for the left interval...
                            integral+=0.5*(Cl+(Cr-Cl)*(newT-Tl)/(Tr-Tl)+Cr)*(Tr-newT);

                            // Whole intervals up to T_j by the trapezoid rule, after the partial
                            // interval from newT has been added.
                            for (int m=leftInterval;m<=j-1;m++) integral+=(T[m+1]-T[m])*(vol[k][m]+vol[k][m+1])/2.0;

                            // Maturities before the interval containing newT keep drift 0.
                            drift[j-1]+=vol[k][j]*integral;
                    }
                }
                } else {
                    // Interpolate linearly between the precomputed memory steps
                    double T0 = this.memoryStartTime;
                    // Locates the memory step just before newT; with start 0, delta_t 0.25 and
                    // newT 0.6 this gives i=2, ti=0.5 and a weight of (0.6-0.5)/0.25 = 0.4 toward
                    // step 3. Both i and i+1 must be inside the tensors or the lookup throws
                    // ArrayIndexOutOfBoundsException.
                    int i = (int)Math.round(Math.floor((newT - T0)/delta_t));
                    int ip1 = i+1;
                    double ti = T0 + i*delta_t;
                    for (int j=0;j<=forwardCurveSteps-1;j++) {
                        double mui = this.drift[i][j];
                        double mui_p1 = this.drift[ip1][j];
                        // Linear interpolation in time of the precomputed drift for maturity j.
                        drift[j] = mui+(mui_p1-mui)*(newT - ti)/(delta_t);
                        for (int k=0;k<=context.getNFactors()-1;k++) {
                            double sigmaij = this.vol[i][k][j];
                            double sigmaij_p1 = this.vol[ip1][k][j];
                            // Volatility is interpolated for columns 0..forwardCurveSteps-1 only.
                            vol[k][j] = sigmaij+(sigmaij_p1-sigmaij)*(newT - ti)/(delta_t);
                        }
                    }
                }

                // Euler step per maturity: drift times dT plus, for each factor, volatility times
                // sqrt(dT) times that factor's normal; for example drift 0.01, dT 0.04, volatility
                // 0.02 and normal 1 give 0.0004+0.02*0.2*1 = 0.0044.
                for (int i=0;i<=forwardCurveSteps-1;i++) {
                    rates[i]=drift[i]*dT;
                    for (int k=0;k<=context.getNFactors()-1;k++) {
                        rates[i]+=vol[k][i+1]*sqrt_dT*gaussianRandom[i+forwardCurveSteps*k];
                    }
                }

                // The result is a new context at newT whose curve is built from these values on
                // the original maturities; with surfaces it is again linked to a volatility
                // context that reads them at newT.
                if (volatilitySurfaces==null)
                    return new HJMContext(rateName,new ForwardRate(rates,initialForwardRateCurve.getMaturities(),forwardCurveSteps,initialForwardRateCurve.getInterpolationType(),initialForwardRateCurve.t0),newT);
                else
                    return (new ContextGraph(
                                    new HJMContext(rateName,new ForwardRate(rates,initialForwardRateCurve.getMaturities(),forwardCurveSteps,initialForwardRateCurve.getInterpolationType(), initialForwardRateCurve.t0),newT),
                                    new HJMFwRateVolatilityContext(volatilityName,volatilitySurfaces,forwardCurveSteps,newT)
                    )).getNode(0);
            }

            public StochasticDifferentialModel getUpdatedModel(Context newInitialPoint, double newInitialT) throws EvaluationException {
                if (volatilitySurfaces==null) {
                    // The translated curve sets the new variable count; the new model has no
                    // precomputed tensors, so its dV always computes drift and volatility
                    // directly.
                    ForwardRate newForwardRate=((HJMContext) newInitialPoint).getForwardRate().translateRate(newInitialT);
                    return new HJM(rateName, newForwardRate, newForwardRate.getNInterpolationPoints());
                } else {
                    ForwardRate newForwardRate=((HJMContext) newInitialPoint).getForwardRate().translateRate(newInitialT);
                    return new HJM(rateName,volatilityName,newForwardRate, volatilitySurfaces, newForwardRate.getNInterpolationPoints());
                }
            }
        }
    }
}
