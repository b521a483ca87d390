/*
 * Simulates a forward-rate curve in which each rate between successive reset dates carries one
 * random factor, with a drift that sums over the still-live rates. A SimplifiedBGM is built from a
 * forward curve and either per-rate loadings or volatilities; getInitialContext gives a BGMContext
 * at the curve's start date, dV turns one time step and a set of random draws into a context of
 * rate increments, and getUpdatedModel rebuilds the model once the spot date has moved, dropping
 * rates whose reset has passed. The reset schedule M is shared by the model and all its contexts.
 * Each context keeps its variables and its ForwardRate interpolation points equal.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;

public class BlackScholes implements Serializable {

    private static class BlackScholesImplementation implements Serializable {
        /**
         * Raised for null or unusable constructor arguments, so callers can tell bad input apart
         * from other EvaluationException failures.
         */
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
         * Raised when a date falls outside the range the reset schedule or curve covers.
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
         * Subclasses supply only getNextNumber; batches are built from repeated single draws.
         */
        private static abstract class RandomGenerator implements SequentialRandomGenerator {
            public abstract double getNextNumber();

            /**
             * Draws count numbers in order into a new array; a count of zero gives an empty array,
             * and a negative count throws NegativeArraySizeException.
             */
            public double[] getRandomNumbers(int count) {
                double[] numbers = new double[count];
                for (int index = 0; index <= count - 1; index++) {
                    numbers[index] = this.getNextNumber();
                }
                return numbers;
            }
        }

        /**
         * A spot-rate context that also exposes the forward curve, both as an instantaneous rate
         * at one date and as an average over an interval.
         */
        private interface ForwardRateContext extends SpotRateContext {
            public double getInstantaneousForwardRate(double t) throws BlackScholesImplementation.NotDefinedException;

            public double getForwardRate(double t0, double t1) throws BlackScholesImplementation.NotDefinedException;

        }

        /**
         * The variables are the forward rates, one per reset date, and each rate is driven by its
         * own factor with loading lambda.
         */
        private static class SimplifiedBGM extends MarkovModel {
            ForwardRate initialForwardRate;
            /**
             * The maturities of initialForwardRate; they are both the reset schedule and the grid
             * of simulated rates.
             */
            double[] resetDates;
            int nVolatilities = 0;
            /**
             * Set by dV to the index of the first rate whose reset date is not before the step's
             * time.
             */
            int spotRateIndex = 0;
            /**
             * Loadings are indexed relative to the first live rate, not by absolute reset index;
             * dV subtracts m.getValueAt(t), and getUpdatedModel packs the survivors to the front.
             */
            private double[] lambda;
            private M m;
            String name;

            // Maps a date to the index of the first reset date not before it.
            private static class M {
                double[] resetDates;

                M(double[] resetDates) {
                   this.resetDates = resetDates;

                }

                /**
                 * Linear scan, so the index is the earliest reset at or after t: with reset dates
                 * {1, 2, 3}, t = 1 gives 0, t = 1.5 gives 1, and t = 3.5 throws.
                 */
                int getValueAt(double t) throws NotDefinedException {
                    for (int index = 0; index <= resetDates.length - 1; index++) {
                        if (resetDates[index] >= t) return index;
                    }
                    throw new NotDefinedException(new StringBuffer().append(
                                                          "SimplifiedBGM.M.getValueAt(): " +
                                                          "not defined for t > ").
                                                  append(resetDates[resetDates.length - 1]).
                                                  append("; t = ").append(t).toString());
                }

            }


            /**
             * Holds the forward-rate points as variables and two memory variables: the spot date
             * and, stored as a double, the spot index.
             */
            private static class BGMContext extends Context implements ForwardRateContext {
                private ForwardRate forwardRate;
                private M m;

                BGMContext(String name, double[] values, double[] maturities, int order, double t0, double spotDate, M m) throws EvaluationException {
                    this(name, new ForwardRate(values, maturities, order, 0, t0), spotDate, m);
                }

                /**
                 * The copy gets its own ForwardRate built from the original's, so later
                 * setVariable calls on the copy go to that object; the schedule m stays shared.
                 */
                private BGMContext(BGMContext context) throws EvaluationException {
                    super(context);
                    forwardRate = new ForwardRate(context.forwardRate);
                    m = context.m;
                }

                /**
                 * The spot index is taken from the schedule at t, so a t after the last reset date
                 * throws NotDefinedException here.
                 */
                BGMContext(String s, ForwardRate forward, double t, M resetSchedule) throws InvalidParametersException, NotDefinedException {
                    super(s,new double[forward.getNInterpolationPoints()],new double[] {t, resetSchedule.getValueAt(t)});
                    forwardRate = forward;
                    // The superclass starts with zeros; copying through setVariable fills the
                    // context and writes the same values back into forward.
                    for (int index = 0; index <= forward.getNInterpolationPoints() - 1; index++) {
                        setVariable(index, forward.getInterpolationPoint(index));
                    }
                    m = resetSchedule;
                }

                public double getSpotDate() throws EvaluationException {
                    return getMemoryVariable(0);
                }

                public int getSpotIndex() throws EvaluationException {
                    // The index is held as a double memory variable and rounded back, so it
                    // survives any small floating error.
                    return (int) Math.round(getMemoryVariable(1));
                }


                /**
                 * Advances the spot date by the increment, but the spot index is taken from the
                 * schedule at the date before the step.
                 */
                public double[] getUpdatedMemoryVariables(double spotDate, double timeIncrement) throws EvaluationException {
                    double[] memory = new double[2];
                    memory[0] = spotDate + timeIncrement;
                    memory[1] = m.getValueAt(spotDate);
                    return memory;
                }

                /**
                 * The rate at the spot index is the interpolation point of the first reset not
                 * before the spot date.
                 */
                public double getValue() throws EvaluationException {
                    return getInstantaneousForwardRate(getSpotIndex());
                }

                public double getSpotRate() throws EvaluationException {
                    return getValue();
                }

                public double getInstantaneousForwardRate(int index) {
                    return forwardRate.getInterpolationPoint(index);
                }

                public double getInstantaneousForwardRate(double t) throws NotDefinedException {
                    return forwardRate.getValueAt(t);
                }

                /**
                 * Averages the instantaneous curve over the interval by dividing its integral by
                 * the interval length.
                 */
                public double getForwardRate(double t0, double t1) throws NotDefinedException {
                    return forwardRate.getIntegral(t0,t1) / (t1 - t0);
                }

                public ForwardRate getForwardRate() {
                    return forwardRate;
                }

                public int[] getTypes() {
                    return new int[] {0, 4, 6};
                }
                /**
                 * Type 0 depends on no variable, types 4 and 6 on every forward rate, and any
                 * other type is rejected.
                 */
                public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int type) throws EvaluationException {
                    if (type == 0) {
                        return new int[0];
                    }
                    else if (type == 4 || type == 6) {
                        int[] indexes = new int[getNVariables()];
                        for (int index = 0; index <= getNVariables() - 1; index++) {
                            indexes[index] = index;
                        }
                        return indexes;
                    }
                    else {
                        throw new EvaluationException("This context does not support the type: " +
                                                      Context.getTypeName(type));
                    }
                }
                /**
                 * Keeps the ForwardRate curve equal to the context variables, so curve queries see
                 * each updated value at once.
                 */
                public void setVariable(int index, double value) {
                    super.setVariable(index,value);
                    forwardRate.setInterpolationPoint(index,value);
                }
                /**
                 * clone cannot throw the checked EvaluationException, so it is wrapped in a
                 * RuntimeException.
                 */
                public Object clone() {
                    try {
                        return new BGMContext(this);
                    }
                    catch (EvaluationException e) {
                        throw new RuntimeException(
                                "Exception caught in rat.getFunctions(); " +
                                "probably it's an interpolation error", e);
                    }
                }
            }

            /**
             * Converts volatilities to loadings so that the squared loadings up to rate k add up
             * to (maturity k minus spotDate) times its squared volatility. With maturities {1, 2},
             * spotDate 0 and volatilities {0.2, 0.3}: lambda0 = 0.2, lambda1 = sqrt(2 * 0.09 -
             * 0.04) = sqrt(0.14), about 0.374. If the earlier loadings exceed the target,
             * Math.sqrt yields NaN.
             */
            public SimplifiedBGM(String s, double[] forward, double[] volatilities, double[] maturities, int i, double spotDate) throws EvaluationException {
                this(s,new ForwardRate(forward,maturities,i,0,spotDate),new double[volatilities.length]);
                lambda[0] = volatilities[0];
                for (int current = 1; current <= volatilities.length - 1; current++) {
                    lambda[current] = (maturities[current] - spotDate) * volatilities[current] * volatilities[current];
                    for (int previous = 0; previous <= current - 1; previous++) {
                        lambda[current] -= lambda[previous] * lambda[previous];
                    }
                    lambda[current] = Math.sqrt(lambda[current]);
                }
            }

            public SimplifiedBGM(String name, ForwardRate initialForwardRate, double[] lambda) throws InvalidParametersException {
                if (initialForwardRate == null) {
                    throw new InvalidParametersException("Parameter initialForwardRate" +
                                                         " cannot be null");
                }
                if (lambda == null) {
                    throw new InvalidParametersException("Parameter lambda" +
                                                         " cannot be null");
                }

                this.initialForwardRate = initialForwardRate;
                this.name = name;
                this.resetDates = initialForwardRate.getMaturities();
                // An empty maturities array throws ArrayIndexOutOfBoundsException here.
                double lastMaturity = resetDates[resetDates.length - 1];
                this.lambda = lambda;
                m = new M(resetDates);
            }

            public int getNVariables() {
                return resetDates.length;
            }

            /**
             * One factor per forward rate.
             */
            public int[] getNFactors() {
                int[] factors = new int[getNVariables()];
                for (int index = 0; index <= factors.length - 1; index++) {
                    factors[index] = 1;
                }
                return factors;
            }

            public int getNumeraire() {
                return -1;
            }


            /**
             * On failure the stack trace is printed and null is returned, so callers must check
             * for null.
             */
            public Context getInitialContext() {
                try {
                    return new BGMContext(name,initialForwardRate,initialForwardRate.t0, m);
                }
                catch(EvaluationException e) {
                    System.out.println("Warning: exception caught; stack is:");
                    e.printStackTrace();
                    return null;
                }
            }

            /**
             * Identity of size getTotalFactors(), so the factors are uncorrelated.
             */
            public double[][] getCorrelationMatrix() {
                double[][] matrix = new double[getTotalFactors()][getTotalFactors()];
                for (int row = 0; row <= getTotalFactors() - 1; row++) {
                    for (int column = 0; column <= getTotalFactors() - 1; column++) {
                        if (row == column) matrix[row][column] = 1.0D;
                        else matrix[row][column] = 0.0D;
                    }
                }
                return matrix;
            }

            /**
             * Returns a context whose variables are the increments of every rate over one step,
             * not the new rate levels; the spot memory of that context is set from timeInterval. A
             * timeInterval after the last reset date makes m.getValueAt throw.
             */
            public Context dV(Context cx, double timeInterval, double timeIncrement, RandomGenerator random, Context context) throws EvaluationException {
                double[] increments = new double[resetDates.length];
                double[] randomNumbers = random.getRandomNumbers(resetDates.length);
                double sqrtIncrement = Math.sqrt(timeIncrement);
                // Rates whose reset date is before timeInterval are fixed and get no increment.
                for (int index = 0; index <= m.getValueAt(timeInterval) - 1; index++) {
                    increments[index] = 0;
                }
                BGMContext bgmContext = (BGMContext) cx;
                for (int index = m.getValueAt(timeInterval); index <= resetDates.length - 1; index++) {
                    double drift = 0.0D;
                    double term;
                    // The drift of rate i sums, over the live rates j up to i, tau_j * f_j *
                    // lambda_j * lambda_i / (1 + tau_j * f_j), where tau_j is the accrual period
                    // ending at reset j.
                    for (int inner = m.getValueAt(timeInterval); inner <= index; inner++) {
                        term = bgmContext.getInstantaneousForwardRate(inner);
                        if (inner > 0) {
                            drift +=
                                    (resetDates[inner] - resetDates[inner - 1]) * term *
                                    lambda[inner - m.getValueAt(timeInterval)] *
                                    lambda[index - m.getValueAt(timeInterval)] /
                                    (1 + (resetDates[inner] - resetDates[inner - 1]) * term);
                        }
                        else {
                            // The first rate accrues from the curve's start date t0 instead of a
                            // previous reset. With reset date 1, t0 = 0, f0 = 0.05 and lambda0 =
                            // 0.2, its drift is 0.05 * 0.04 / 1.05, about 0.0019.
                            drift +=
                                    (resetDates[inner] - initialForwardRate.t0) * term *
                                    lambda[inner - m.getValueAt(timeInterval)] *
                                    lambda[index - m.getValueAt(timeInterval)] /
                                    (1 + (resetDates[inner] - initialForwardRate.t0) * term);
                        }
                    }
                    term = lambda[index - m.getValueAt(timeInterval)];
                    // Each increment is proportional to its own rate: drift times rate times dt,
                    // plus loading times rate times sqrt(dt) times that rate's normal draw.
                    increments[index] = drift * bgmContext.getInstantaneousForwardRate(index) * timeIncrement +
                           term * bgmContext.getInstantaneousForwardRate(index) * sqrtIncrement * randomNumbers[index];
                }
                spotRateIndex = m.getValueAt(timeInterval);
                return new BGMContext(name, increments, resetDates, resetDates.length,
                                      initialForwardRate.t0, timeInterval, m);
            }

            /**
             * Builds a model for the later spot date from the curve that translateRate returns for
             * that date, keeping only loadings of rates not yet reset.
             */
            public StochasticDifferentialModel getUpdatedModel(Context context, double time) throws EvaluationException {
                BGMContext bgmContext = (BGMContext) context;
                double[] newLambda = new double[resetDates.length];
                ForwardRate rate = bgmContext.getForwardRate().translateRate(bgmContext.getSpotDate());
                int next = 0;
                // Surviving loadings are packed to the front and the tail stays zero: with reset
                // dates {1, 2, 3} and spot date 1.5, newLambda is {lambda1, lambda2, 0}.
                for (int index = 0; index <= resetDates.length - 1; index++) {
                    if (bgmContext.getSpotDate() <= resetDates[index]) {
                        newLambda[next++] = lambda[index];
                    }
                }
                return new SimplifiedBGM(name, rate, newLambda);
            }
        }
    }
}
