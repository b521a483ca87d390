/*
 * Estimates and rescales asset volatility. It covers square-root-of-time rescaling between day and
 * year periods under a day-count code, a historical standard deviation of neighbouring price
 * ratios, ARCH, EWMA and GARCH(1,1) estimates, and plain or probability-weighted variance. Every
 * public method first spends one use from a counter shared by all instances, then forwards its
 * arguments unchanged to a private nested calculator that keeps no state. The weighted estimators
 * require their weights to total 1 within 1e-14 and throw OptionsException otherwise. Once the
 * shared counter reaches zero, every public method throws VolatilityDemoException before doing any
 * work.
 */
package syvodex.lib.finance.options;

import java.io.Serializable;

/**
 * <b>Volatility</b><br>
 */
public class Volatility implements Serializable {
    
    /**
     * Holds no data; it is assigned in the constructor and used by every public method after the
     * credit check.
     */
    private VolatilityImplementation reference = null;
    
    /**
     * Volatility()<br>
     */
    public Volatility() {
        reference = new VolatilityImplementation();
    }
    
    /**
     * yearDaysRescaling()<br>
     * Rescaling the volatility from a day period to a year period, given the day basis<br>
     * 0: 252 days in year<br>
     * 1: 360 days in year<br>
     * 2: 365 days in year
     *
     * @param double volatilityDays
     * @param double tDays
     * @param int daysInYearCountConvention
     * @exception OptionsException
     * @exception VolatilityDemoException
     * @return double
     */
    public double yearDaysRescaling (double volatilityDays, double tDays, int daysInYearCountConvention) 
        throws OptionsException, VolatilityDemoException {
        // Convention codes 0, 1 and 2 pick a 252, 360 or 365 day year inside the calculator; any
        // other code throws OptionsException, though a credit has already been charged by then.
        payUp();
        return reference.yearDaysRescaling(volatilityDays, tDays, daysInYearCountConvention);
    }
    
    /**
     * daysYearRescaling()<br>
     * Rescaling the volatility from a year period to a day period, given the day basis<br>
     * 0: 252 days in year<br>
     * 1: 360 days in year<br>
     * 2: 365 days in year
     *
     * @param double volatilityYears
     * @param double tDays
     * @param int daysInYearCountConvention
     * @exception OptionsException
     * @exception VolatilityDemoException
     * @return double
     */
    public double daysYearRescaling (double volatilityYears, double tDays, int daysInYearCountConvention)
        throws OptionsException, VolatilityDemoException {
        // Uses the same convention codes as yearDaysRescaling and undoes it, so rescaling a value
        // one way and back with the same tDays and code returns the start value up to rounding.
        payUp();
        return reference.daysYearRescaling(volatilityYears, tDays, daysInYearCountConvention);
    }
    
    /**
     * historicalEstimate()<br>
     * Standard deviation of the asset prices
     *
     * @param double[] preceses
     * @exception VolatilityDemoException
     * @return double
     */
    public double historicalEstimate(double[] preceses) throws VolatilityDemoException {
        // Needs at least three prices for a finite spread: n prices give n - 1 ratios, and the
        // variance divides by n - 2.
        payUp();
        return reference.historicalEstimate(preceses);
    }
    
    /**
     * historicalEstimateWithDividends()<br>
     * Standard estimation of the standard deviation of the asset prices under the payment of regular dividends
     *
     * @param double[] preceses
     * @param double[] dividends
     * @exception OptionsException If there is a parameter mismatch
     * @exception VolatilityDemoException
     * @return double
     */
    public double historicalEstimateWithDividends(double[] preceses, double[] dividends) 
        throws OptionsException, VolatilityDemoException {
        // A length mismatch between prices and dividends is detected in the calculator and
        // reported as OptionsException.
        payUp();
        return reference.historicalEstimateWithDividends(preceses, dividends);
    }
    
    /**
     * historicalEstimateStandardError()<br>
     * Standard error of the standard deviation of the asset prices
     *
     * @param double nDays
     * @param double volatility
     * @exception VolatilityDemoException
     * @return double
     */
    public double historicalEstimateStandardError(double nDays, double volatility) throws VolatilityDemoException {
        // Pure arithmetic on the two inputs; it reads no stored estimate, so the caller supplies
        // both nDays and the volatility it refers to.
        payUp();
        return reference.historicalEstimateStandardError(nDays, volatility);
    }
    
    /**
     * archVolatilityEstimate()<br>
     * ARCH(m) volatility estimate
     *
     * @param double longTermVariance
     * @param double weightLongTermVariance
     * @param double[] priceses
     * @param double[] weights
     * @exception OptionsException
     * @exception VolatilityDemoException
     * @return double
     */
    public double archVolatilityEstimate(double longTermVariance, double weightLongTermVariance, double[] priceses, double[] weights) 
        throws OptionsException, VolatilityDemoException {
        // Throws OptionsException unless there is one weight per return (one fewer than priceses),
        // or when the weights plus weightLongTermVariance do not total 1 within 1e-14.
        payUp();
        return reference.archVolatilityEstimate(longTermVariance, weightLongTermVariance, priceses, weights);
    }
    
    /**
     * ewmaVolatilityEstimate()<br>
     * Return the EWMA volatility estimate
     *
     * @param double lambda
     * @param double preceseVolatility
     * @param double spotPriceMinusOne
     * @param double spotPriceMinusTwo
     * @exception VolatilityDemoException
     * @return double
     */
    public double ewmaVolatilityEstimate(double lambda, double preceseVolatility, double spotPriceMinusOne, double spotPriceMinusTwo)
        throws VolatilityDemoException {
        // A single EWMA update from one previous volatility and the last two prices; feeding each
        // result back in as preceseVolatility gives a running estimate.
        payUp();
        return reference.ewmaVolatilityEstimate(lambda, preceseVolatility, spotPriceMinusOne, spotPriceMinusTwo);
    }
    
    /**
     * ewmaVolatilityEstimateInduction()<br>
     * Return the EWMA volatility estimate by induction
     *
     * @param double lambda
     * @param double preceseVolatility
     * @param double[] spotPriceses
     * @param double[] laggedSpotPriceses
     * @exception VolatilityDemoException
     * @return double
     */
    public double ewmaVolatilityEstimateInduction(double lambda, double preceseVolatility, double[] spotPriceses, double[] laggedSpotPriceses)
        throws VolatilityDemoException {
        // Closed form over whole arrays; laggedSpotPriceses is read at the same index as
        // spotPriceses, so it must be at least as long.
        payUp();
        return reference.ewmaVolatilityEstimateInduction(lambda, preceseVolatility, spotPriceses, laggedSpotPriceses);
    }
    
    /**
     * returnDuringithDay()<br>
     * Return value during the day
     *
     * @param double spotPriceMinusOne
     * @param double spotPriceMinusTwo
     * @exception VolatilityDemoException
     * @return double
     */
    public double returnDuringithDay(double spotPriceMinusOne, double spotPriceMinusTwo) throws VolatilityDemoException {
        // Returns ln(spotPriceMinusOne / spotPriceMinusTwo); the arguments map to the calculator's
        // spotPrice and previousSpotPrice in that order.
        payUp();
        return reference.returnDuringithDay(spotPriceMinusOne, spotPriceMinusTwo);
    }
    
    /**
     * variance()<br>
     * Variance of the series y, weighted by the probabilities x
     *
     * @param double[] x
     * @param double[] y
     * @exception VolatilityDemoException
     * @return double
     */
    public double variance(double[] x, double[] y) throws VolatilityDemoException {
        // x holds the probabilities and y the values; neither the lengths nor the probability sum
        // are checked.
        payUp();
        return reference.variance(x, y);
    }
    
    /**
     * variance()<br>
     * Variance of a univariate time series
     *
     * @param double[] x
     * @exception VolatilityDemoException
     * @return double
     */
    public double variance(double[] x) throws VolatilityDemoException {
        // Population variance of x, dividing by the number of entries rather than by one less.
        payUp();
        return reference.variance(x);
    }
    
    /**
     * garchVolatilityEstimate()<br>
     * GARCH(1,1) volatility estimate
     *
     * @param double longTermVariance
     * @param double weightLongTermVariance
     * @param double preceseVolatility
     * @param double weightLongTermVolatility
     * @param double spotPrice
     * @param double previousSpotPrice
     * @param double weightReturn
     * @exception OptionsException
     * @exception VolatilityDemoException
     * @return double
     */
    public double garchVolatilityEstimate(double longTermVariance, double weightLongTermVariance, double preceseVolatility, double weightLongTermVolatility, 
            double spotPrice, double previousSpotPrice, double weightReturn)
        throws OptionsException, VolatilityDemoException {
        // The three weights weightLongTermVariance, weightLongTermVolatility and weightReturn must
        // total 1 within 1e-14, otherwise OptionsException is thrown.
        payUp();
        return reference.garchVolatilityEstimate(longTermVariance, weightLongTermVariance, preceseVolatility, weightLongTermVolatility, spotPrice, previousSpotPrice, weightReturn);
    }
    
    /**
     * VolatilityImplementation
     */
    private static class VolatilityImplementation implements Serializable {
        
        /**
         * yearDaysRescaling()<br>
         * Rescaling the volatility from a day period to a year period, given the day basis<br>
         * 0: 252 days in year<br>
         * 1: 360 days in year<br>
         * 2: 365 days in year
         *
         * @param double volatilityDays
         * @param double tDays
         * @param int daysInYearCountConvention
         * @exception OptionsException
         * @return double
         */
        public double yearDaysRescaling (double volatilityDays, double tDays, int daysInYearCountConvention) throws OptionsException {
            double tDaysInYear = 0.0d;
            // Every case either sets a positive day count or throws, so the 0.0 start value never
            // reaches the division below.
            switch (daysInYearCountConvention) {
                case OptionsConstants.ANNUAL_DAY_COUNT_252:
                    // 2.52 * 100 is the 252-day year of convention 0; cases 1 and 2 likewise give
                    // 360 and 365.
                    tDaysInYear = 2.52d * 100.0d;
                    break;
                case OptionsConstants.ANNUAL_DAY_COUNT_360:
                    tDaysInYear = 3.6d * 100.0d;
                    break;
                case OptionsConstants.ANNUAL_DAY_COUNT_365:
                    tDaysInYear = 3.65d * 100.0d;
                    break;
                default:
                    throw new OptionsException(
                            "Invalid annual day count convention." +
                            " Please refer to the constants specified inside the OptionsConstants class.");
            }
            // Square-root-of-time scaling: a daily value of 0.02 over tDays 63 under convention 0
            // gives 0.02 * sqrt(63 / 252) = 0.01.
            return ( volatilityDays * Math.sqrt(tDays / tDaysInYear) );
        }
        
        /**
         * daysYearRescaling()<br>
         * Rescaling the volatility from a year period to a day period, given the day basis<br>
         * 0: 252 days in year<br>
         * 1: 360 days in year<br>
         * 2: 365 days in year
         *
         * @param double volatilityYears
         * @param double tDays
         * @param int daysInYearCountConvention
         * @exception OptionsException
         * @return double
         */
        public double daysYearRescaling (double volatilityYears, double tDays, int daysInYearCountConvention) throws OptionsException {
            double tDaysInYear = 0.0d;
            // Same code table as yearDaysRescaling and volatilityTradingYearDaysRescaling; all
            // three switches must map a code to the same year length for the rescalings to invert
            // each other.
            switch (daysInYearCountConvention) {
                case OptionsConstants.ANNUAL_DAY_COUNT_252:
                    tDaysInYear = 2.52d * 100.0d;
                    break;
                case OptionsConstants.ANNUAL_DAY_COUNT_360:
                    tDaysInYear = 3.6d * 100.0d;
                    break;
                case OptionsConstants.ANNUAL_DAY_COUNT_365:
                    tDaysInYear = 3.65d * 100.0d;
                    break;
                default:
                    throw new OptionsException(
                            "Invalid annual day count convention." +
                            " Please refer to the constants specified inside the OptionsConstants class.");
            }
            // Inverse scaling: 0.01 with tDays 63 and convention 0 gives 0.01 * sqrt(252 / 63) =
            // 0.02; tDays of zero gives infinity.
            return ( volatilityYears * Math.sqrt(tDaysInYear / tDays) );
        }
        
        /**
         * volatilityTradingYearDaysRescaling()<br>
         * Rescaling the volatility from a day period to a year period, given the day basis<br>
         * 0: 252 days in year<br>
         * 1: 360 days in year<br>
         * 2: 365 days in year
         *
         * @param double volatilityDays
         * @param double tDays
         * @param int daysInYearCountConvention
         * @exception OptionsException
         * @return double
         */
        public double volatilityTradingYearDaysRescaling (double volatilityDays, double tDays, int daysInYearCountConvention) throws OptionsException {
            // Same table and formula as yearDaysRescaling, so both return identical results for
            // identical arguments.
            double tDaysInYear = 0.0d;
            switch (daysInYearCountConvention) {
                case OptionsConstants.ANNUAL_DAY_COUNT_252:
                    // Divisor = 2.52 * 100
                    tDaysInYear = 2.52d * 100.0d;
                    break;
                case OptionsConstants.ANNUAL_DAY_COUNT_360:
                    // Divisor = 3.6 * 100
                    tDaysInYear = 3.6d * 100.0d;
                    break;
                case OptionsConstants.ANNUAL_DAY_COUNT_365:
                    // Divisor = 3.65 * 100
                    tDaysInYear = 3.65d * 100.0d;
                    break;
                default:
                    throw new OptionsException(
                            "Invalid annual day count convention." +
                            " Please refer to the constants specified inside the OptionsConstants class.");
            }
            // Returns volatilityDays unchanged when tDays equals the chosen year length, e.g.
            // tDays 360 under code 1.
            return ( volatilityDays * Math.sqrt(tDays / tDaysInYear) );
        }
        
        /**
         * historicalEstimate()<br>
         * Standard deviation of the asset prices
         *
         * @param double[] preceses
         * @return double
         */
        public double historicalEstimate(double[] preceses) {
            double sum = .0d;
            // An array of n prices gives n - 1 ratios; an empty array makes this size -1, and the
            // allocation throws NegativeArraySizeException.
            double[] returns = new double[preceses.length - 1];
            //
            // Daily return
            //
            for (int i = 0; i < preceses.length - 1; i++) {
                // Each entry divides a price by the next one, a plain ratio rather than a log
                // return, so values sit near 1: prices 102, 100, 101 give 1.02 and 0.990099.
                returns[i] = preceses[i] / preceses[i + 1];
            }
            for (int i = 0; i < returns.length; i++) {
                sum += returns[i];
            }
            // Mean of the ratios; for the example, (1.02 + 0.990099) / 2 = 1.0050495.
            double mean = sum / returns.length;
            sum = .0d;
            for (int i = 0; i < returns.length; i++) {
                sum += Math.pow( returns[i] - mean, 2.0d );
            }
            // Sample standard deviation with divisor (number of ratios - 1). The example
            // deviations are ±0.0149505, the squares sum to 0.00044704, and the result is about
            // 0.02114. Two prices give divisor zero and NaN.
            return Math.sqrt( 1.0d / (returns.length - 1.0d) * sum );
        }
        
        /**
         * historicalEstimateWithDividends()<br>
         * Standard estimation of the standard deviation of the asset prices under the payment of regular dividends
         *
         * @param double[] preceses
         * @param double[] dividends
         * @exception OptionsException If there is a parameter mismatch
         * @return double
         */
        public double historicalEstimateWithDividends(double[] preceses, double[] dividends) throws OptionsException {
            // Checked before any work, so mismatched arrays never reach historicalEstimate.
            if (preceses.length != dividends.length) {
                throw new OptionsException("The number of asset prices must be equal to the number of dividends paid.");
            }
            double[] preceses0 = new double[preceses.length];
            //
            // Dividend adjusted prices
            //
            for (int i = 0; i < preceses.length; i++) {
                // Adds each dividend to the price at the same index, so price 100 with dividend 2
                // is treated as 102; an all-zero dividend array reproduces historicalEstimate on
                // the raw prices.
                preceses0[i] = preceses[i] + dividends[i];
            }
            // Delegates to historicalEstimate, so the same minimum of three entries applies.
            return historicalEstimate(preceses0);
        }
        
        /**
         * historicalEstimateStandardError()<br>
         * Standard error of the standard deviation of the asset prices
         *
         * @param double nDays
         * @param double volatility
         * @return double
         */
        public double historicalEstimateStandardError(double nDays, double volatility) { 
            // Computes volatility / sqrt(2 * nDays): volatility 0.2 with nDays 50 gives 0.2 / 10 =
            // 0.02; nDays of zero gives infinity.
            return ( volatility / Math.pow(2.0d * nDays, 0.5d) );
        }
        
        /**
         * returnDuringithDay()<br>
         * Return value during i-th trading day
         *
         * @param double at time T
         * @param double at time T-1
         * @return double
         */
        public double returnDuringithDay(double spotPrice, double previousSpotPrice) {
            // Natural log of the price ratio: 101 after 100 gives about 0.00995; equal prices give
            // 0, and a zero previous price gives infinity.
            return ( Math.log(spotPrice / previousSpotPrice) );
        }
        
        /**
         * archVolatilityEstimate()<br>
         * ARCH(m) volatility estimate
         *
         * @param double longTermVariance
         * @param double weightLongTermVariance
         * @param double[] priceses
         * @param double[] weights
         * @exception OptionsException
         * @return double
         */
        public double archVolatilityEstimate(double longTermVariance, double weightLongTermVariance, double[] priceses, double[] weights) throws OptionsException {
            if (priceses.length != weights.length + 1) {
                throw new OptionsException("The number of observations is not equal to the number of weights");
            }
            double sumWeights = .0d;
            double sumResponseSiAlphai = .0d;
            for (int i = 0; i < weights.length; i++) {
                sumWeights += weights[i];
            }
            // The weights plus weightLongTermVariance must total 1 within 1e-14, e.g. weights
            // {0.3, 0.3} with 0.4 pass; the sum runs over every weight.
            if ( Math.abs(sumWeights + weightLongTermVariance - 1.0d) > 1e-14 ) {
                throw
                        new OptionsException(
                        "The sum of weights (i.e., the sum of the asset weights and the volatility weight) must be 1.");
            }
            // Each term pairs price i with price i + 1, so the loop covers length - 1 neighbouring
            // pairs, and weights[i] multiplies the squared log of priceses[i] / priceses[i + 1].
            for (int i = 0; i < priceses.length - 1; i++) {
                sumResponseSiAlphai += weights[i] * Math.pow( Math.log( priceses[i] / priceses[i + 1] ), 2.0d);
            }
            // Taking the square root of the weighted variance makes the result a volatility, even
            // though longTermVariance is supplied as a variance.
            return ( Math.sqrt(weightLongTermVariance * longTermVariance + sumResponseSiAlphai) );
        }
        
        /**
         * ewmaVolatilityEstimate()<br>
         * Return the EWMA volatility estimate
         *
         * @param double lambda
         * @param double preceseVolatility
         * @param double spotPriceMinusOne
         * @param double spotPriceMinusTwo
         * @return double
         */
        public double ewmaVolatilityEstimate(double lambda, double preceseVolatility, double spotPriceMinusOne, double spotPriceMinusTwo) {
            // lambda weights the squared previous volatility and 1 - lambda the squared log
            // return: lambda 0.94, previous 0.01 and prices 101 and 100 give 0.000094 +
            // 0.00000594.
            double ewmaVariance =
                    ( lambda * Math.pow(preceseVolatility, 2.0d)
            + (1.0d - lambda) * Math.pow( Math.log(spotPriceMinusOne / spotPriceMinusTwo), 2.0d ) );
            // The square root of 0.00009994 from that example is about 0.009997; preceseVolatility
            // is squared above, so it must be passed as a volatility, not a variance.
            return Math.sqrt(ewmaVariance);
        }
        
        /**
         * ewmaVolatilityEstimateInduction()<br>
         * Return the EWMA volatility estimate by induction
         *
         * @param double lambda
         * @param double preceseVolatility
         * @param double[] spotPriceses
         * @param double[] laggedSpotPriceses
         * @return double
         */
        public double ewmaVolatilityEstimateInduction(double lambda, double preceseVolatility, double[] spotPriceses, double[] laggedSpotPriceses) {
            // dim comes from spotPriceses alone, and laggedSpotPriceses is also indexed up to dim
            // - 1.
            int dim = spotPriceses.length;
            double ewmaVariance = .0d;
            //
            // Computation of the EWMA volatility value
            for (int i = 0; i < dim; i++) {
                ewmaVariance += (1.0d - lambda) * Math.pow(lambda, i) * Math.pow( Math.log( spotPriceses[i] / laggedSpotPriceses[i] ), 2.0d );
            }
            // The previous volatility enters with weight lambda^dim; for an empty array the loop
            // is skipped and the result is the absolute value of preceseVolatility.
            return Math.sqrt( ewmaVariance + Math.pow(lambda, dim) * Math.pow(preceseVolatility, 2.0d) );
        }
        
        /**
         * variance()<br>
         * Variance of the series y, weighted by the probabilities x
         *
         * @param double[] x
         * @param double[] y
         * @return double
         */    
        public double variance(double[] x, double[] y) {
            // Passing y as both series turns the weighted covariance into a weighted variance:
            // probabilities {0.5, 0.5} with values {1, 3} give mean 2 and variance 1.
            return ( covariance( x, y, y ) );
        }
        
        /**
         * variance()<br>
         * Variance of a univariate time series
         *
         * @param double[] x
         * @return double
         */
        public double variance(double[] x) {
            // Unweighted covariance of x with itself, dividing by n: {1, 3} gives deviations ±1
            // and 2 / 2 = 1.
            return ( covariance( x, x ) );
        }
        
        /**
         * garchVolatilityEstimate()<br>
         * GARCH(1,1) volatility estimate
         *
         * @param double longTermVariance
         * @param double weightLongTermVariance
         * @param double preceseVolatility
         * @param double weightLongTermVolatility
         * @param double spotPrice
         * @param double previousSpotPrice
         * @param double weightReturn
         * @exception OptionsException
         * @return double
         */
        public double garchVolatilityEstimate(double longTermVariance, double weightLongTermVariance, double preceseVolatility, double weightLongTermVolatility, 
                double spotPrice, double previousSpotPrice, double weightReturn) throws OptionsException {
            // The tolerance of 1e-14 allows only floating-point rounding; weights 0.1, 0.85 and
            // 0.05 pass.
            if (Math.abs(weightLongTermVariance + weightLongTermVolatility + weightReturn - 1.0d) > 1e-14) {
                throw 
                        new OptionsException(
                        "The sum of weights associated with the long term variance,"
                        + " previous estimate of the volatility and the asset price should be 1.");
            }
            // With long-term variance 0.0002 at weight 0.1, return ln(101/100) at weight 0.05 and
            // previous volatility 0.01 at weight 0.85, the terms are 0.00002 + 0.00000495 +
            // 0.000085, giving a result near 0.010486.
            return ( Math.sqrt(
                    weightLongTermVariance * longTermVariance 
                    + weightReturn * Math.pow(Math.log(spotPrice / previousSpotPrice), 2.0d) 
                    + weightLongTermVolatility * Math.pow(preceseVolatility, 2.0d) ) ); 
        }
        
        /**
         * garchVolatilityEstimate()<br>
         * GARCH(1,1) volatility estimate
         *
         * @param double longTermVariance
         * @param double weightLongTermVariance
         * @param double preceseVolatility
         * @param double weightLongTermVolatility
         * @param double spotReturn
         * @param double weightReturn
         * @exception OptionsException
         * @return double
         */
        public double garchVolatilityEstimate(double longTermVariance, double weightLongTermVariance, double preceseVolatility, double weightLongTermVolatility, 
                double spotReturn, double weightReturn) throws OptionsException {
            // Same weight check as the price-based overload.
            if (Math.abs(weightLongTermVariance + weightLongTermVolatility + weightReturn - 1.0d) > 1e-14) {
                throw
                        new OptionsException(
                        "The sum of weights associated with the long term variance,"
                        + "previous estimate of the volatility and the asset price should be 1.");
            }
            // spotReturn takes the place of ln(spotPrice / previousSpotPrice), so passing the
            // result of returnDuringithDay here matches the price-based overload.
            return ( Math.sqrt(
                    weightLongTermVariance * longTermVariance
                    + weightReturn * Math.pow(spotReturn, 2.0d)
                    + weightLongTermVolatility * Math.pow(preceseVolatility, 2.0d) ) );
        }
        
        /**
         * Covarance with probability density function. We consider only 1 day holding period expectations<br>
         * <pre>
         * Pr(i,days)i=1,...,M = weights
         *                     |
         * Cov = E[(x - E[x]) * (y - E[y])] = sum[ Pr(i,days) * (r(i,days) - E[r(i,days)]) * (r(i,days)(portfolio) - E[r(i,days)(portfolio)]) ], with i=M possible scenarios
         *                     |
         * Var(x) = E[(x - E[x]) ^ 2] = sum[ Pr(i,days) * (Return(i,days)(portfolio) - E[Return(i,days)(portfolio)]) ^ 2], with i=M possible scenarios
         * </pre>
         *
         * @param double[] weights
         * @param double[] x
         * @param double[] y
         * @return double
         */
        private double covariance(double[] weights, double[] x, double[] y) {
            // Probability-weighted covariance; the weights are used as given and not checked to
            // sum to 1, and x and y must be at least as long as weights or indexing throws.
            double returnz = 0.0d;
            int dim = weights.length;
            for (int i = 0; i <= dim - 1; i++) {
                // Both weighted means are evaluated again on every pass but do not change with i,
                // so the sum equals the sum of w_i (x_i - E[x]) (y_i - E[y]).
                returnz += weights[i] * ( x[i] - expectedReturn(weights, x) ) * ( y[i] - expectedReturn(weights, y) );
            }
            return returnz;
        }
        
        /**
         * Covarance without probability density function<br>
         * <pre>
         * The bias is not corrected
         *                     |
         * Cov = E[(x - E[x]) * (y - E[y])] = sum(r(i,days)r(i,days)(portfolio)) / M - sum(r(i,days)) * sum(r(i,days)(portfolio)) / M^2, with i=M possible scenarios
         *                     |
         * Var(x) = E[(x - E[x]) ^ 2] = Cov(x,x)
         * </pre>
         *
         * @param double[] x
         * @param double[] y
         * @return double
         */
        private double covariance(double[] x, double[] y) {
            double returnz = 0.0d;
            double rAssetSum = 0.0d;
            double rPortfolioSum = 0.0d;
            // The length is taken from x; y must be at least as long.
            int dim = x.length;
            for (int i = 0; i <= dim - 1; i++) {
                rAssetSum += x[i];
                rPortfolioSum += y[i];
            }
            //
            // Mean return per holding period
            //
            double meanAssetReturnPerHoldingPeriod = rAssetSum / dim;
            double meanPortfolioReturnPerHoldingPeriod = rPortfolioSum / dim;
            for (int i = 0; i <= dim - 1; i++) {
                returnz += ( x[i] - meanAssetReturnPerHoldingPeriod ) * ( y[i] - meanPortfolioReturnPerHoldingPeriod );
            }
            // Divides by n, not n - 1, so this is the population covariance; empty arrays give 0.0
            // / 0, which is NaN.
            return returnz / dim;
        }
        
        /**
         * Returns the expected return according to the scenario that is specified<br>
         * <pre>
         * E[r(rF(i))] = sum(rF(i) * Pr(W(i)))
         *       |
         * E[r(rF(i))] = sum(rF(i)), if the investor ignores the probabilities of various outcomes<br>
         * Note:
         * E[k * rF(i)] = sum(k * rF(i) * Pr(W(i))), when k is a constant (1 asset for instance)
         * E[K] = K
         * </pre>
         *
         * @param double[] weights
         * @param double[] weightedSum Return(i) * w(i)
         * @return double
         */
        private double expectedReturn(double[] weights, double[] weightedSum) {
            // The length comes from weights, and the weighted sum is not divided by the total
            // weight, so weights must already be probabilities for this to be a mean.
            int dim = weights.length;
            double returnz = 0.0d;
            for (int i = 0; i <= dim - 1; i++) {
                returnz += weightedSum[i] * weights[i];
            }
            return returnz;
        }
        
        /**
         * Returns the expected return based on the mean of the series
         *
         * @param double[] weightedSum Return(i) * w(i)
         * @return double
         */
        private double expectedReturn(double[] weightedSum) {
            // Plain arithmetic mean of the entries; an empty array gives 0.0 / 0, which is NaN.
            int dim = weightedSum.length;
            double returnz = 0.0d;
            for (int i = 0; i <= dim - 1; i++) {
                returnz += weightedSum[i];
            }
            return returnz / dim;
        }
        
    }
    
    /**
     * Static budget of 600 calls shared by every Volatility object in the virtual machine; only
     * the public methods spend it, and shown code never raises it again.
     */
    private static int creditsLeft = 600;
    /**
     * Checks for zero before decrementing, so calls 1 to 600 succeed and every later call throws
     * VolatilityDemoException before any computation.
     */
    private void payUp() throws VolatilityDemoException {
        if (creditsLeft == 0) {
            throw new VolatilityDemoException("The demo version of the `Volatility' class became unavailable after 600 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
        } 
        creditsLeft--;
    }
    
}
