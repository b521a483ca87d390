package syvodex.lib.finance.options;

import java.io.Serializable;
import java.util.Date;

import syvodex.lib.calendar.BusinessCalendar;
import syvodex.lib.calendar.cities.BusinessCalendarTimeConversions;

/**
 * A suite of methods that calculate implied volatility of an option
 * of arbitrary strike and time-to-expiration, using classical
 * pricing models for options on stocks, stocks paying a continuous yield,
 * stock indexes, foreign currencies, commodities and futures.
 */
public class ImpliedVolatility implements Serializable {
    /**
     * Every public method forwards to this one instance after the invocation counter has been
     * charged, so the pricing code never sees the counter.
     */
    private ImpliedVolatilityImplementation reference = null;

    /**
     * Creates a suite of methods that calculate implied volatility of an option
     * of arbitrary strike and time-to-expiration, using classical
     * pricing models for options on stocks, stocks paying a continuous yield,
     * stock indexes, foreign currencies, commodities and futures.
     */
    public ImpliedVolatility() {
        // Created once per facade, and the facade holds no other per-instance state.
        reference = new ImpliedVolatilityImplementation();
    }

    /**
     * Calculates the implied volatility of a call option written on a non dividend paying stock.
     *
     * @param spot underlying stock price
     * @param strike strike price
     * @param rate interest rate
     * @param startDate start date
     * @param endDate end date
     * @param price call option price
     * @param cal the business calendar
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double callVolatility(double spot, double strike,
                                 double rate, Date startDate,
                                 Date endDate, double price,
                                 BusinessCalendar cal)
    throws OptionsException, ImpliedVolatilityDemoException {
        // The charge comes before the time conversion, so a call that later throws for bad dates
        // or an unbracketed price still uses up one of the 500 invocations.
        payUp();

        // Dates are turned into a year fraction through the given business calendar, so the same
        // dates can give different times under different calendars.
        return reference.callVolatility(spot, strike, rate,
                                        BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, cal),
                                        price);
    }

    /**
     * Calculates the implied volatility of a call option written on a non dividend paying stock.
     *
     * @param spot underlying stock price
     * @param strike strike price
     * @param rate interest rate
     * @param rateTime interest rate time
     * @param price call option price
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double callVolatility(double spot, double strike,
                                 double rate, double rateTime,
                                 double price)
    throws OptionsException, ImpliedVolatilityDemoException {
        // Charged before solving, even when the solver throws OptionsException.
        payUp();

        // The time is already a year fraction and is passed on unchanged.
        return reference.callVolatility(spot, strike, rate, rateTime, price);
    }

    /**
     * Calculates the implied volatility of a put option written on a non dividend paying stock.
     *
     * @param spot underlying stock price
     * @param strike strike price
     * @param rate interest rate
     * @param startDate start date
     * @param endDate end date
     * @param price put option price
     * @param cal the business calendar
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double putVolatility(double spot, double strike,
                                double rate, Date startDate,
                                Date endDate, double price,
                                BusinessCalendar cal)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.putVolatility(spot, strike, rate,
                                       BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate, endDate, cal),
                                       price);
    }

    /**
     * Calculates the implied volatility of a put option written on a non dividend paying stock.
     *
     * @param spot underlying stock price
     * @param strike strike price
     * @param rate interest rate
     * @param rateTime interest rate time
     * @param price put option price
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double putVolatility(double spot, double strike,
                                double rate, double rateTime,
                                double price)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.putVolatility(spot, strike, rate, rateTime, price);
    }

    /**
     * Calculates the implied volatility of a call option written on a stock
     * paying continuous dividend yield.
     *
     * @param dividendYield continuous dividend yield
     * @param spot underlying stock price
     * @param strike strike price
     * @param rate interest rate
     * @param startDate start date
     * @param endDate end date
     * @param price call option price
     * @param cal the business calendar
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double callWithYieldVolatility(double dividendYield,
                                          double spot, double strike,
                                          double rate, Date startDate,
                                          Date endDate, double price,
                                          BusinessCalendar cal)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.callWithYieldVolatility(dividendYield, spot, strike, rate,
                                                 BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,
                                                                                                                  endDate,
                                                                                                                  cal),
                                                 price);
    }

    /**
     * Calculates the implied volatility of a call option written on a stock
     * paying continuous dividend yield.
     *
     * @param dividendYield continuous dividend yield
     * @param spot underlying stock price
     * @param strike strike price
     * @param rate interest rate
     * @param rateTime interest rate time
     * @param price call option price
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double callWithYieldVolatility(double dividendYield,
                                          double spot, double strike,
                                          double rate, double rateTime,
                                          double price)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.callWithYieldVolatility(dividendYield, spot, strike, rate,
                                                 rateTime, price);
    }

    /**
     * Calculates the implied volatility of a put option written on a stock
     * paying continuous dividend yield.
     *
     * @param dividendYield continuous dividend yield
     * @param spot underlying stock price
     * @param strike strike price
     * @param rate interest rate
     * @param startDate start date
     * @param endDate end date
     * @param price put option price
     * @param cal the business calendar
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double putWithYieldVolatility(double dividendYield,
                                         double spot, double strike,
                                         double rate, Date startDate,
                                         Date endDate, double price,
                                         BusinessCalendar cal)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.putWithYieldVolatility(dividendYield, spot, strike, rate,
                                                BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,
                                                                                                                 endDate,
                                                                                                                 cal),
                                                price);
    }

    /**
     * Calculates the implied volatility of a put option written on a stock
     * paying continuous dividend yield.
     *
     * @param dividendYield continuous dividend yield
     * @param spot underlying stock price
     * @param strike strike price
     * @param rate interest rate
     * @param rateTime interest rate time
     * @param price put option price
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double putWithYieldVolatility(double dividendYield,
                                         double spot, double strike,
                                         double rate, double rateTime,
                                         double price)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.putWithYieldVolatility(dividendYield, spot, strike, rate,
                                                rateTime, price);
    }

    /**
     * Calculates the implied volatility of a call option written on an index
     * paying continuous dividend yield.
     *
     * @param dividendYield continuous dividend yield
     * @param spot underlying stock price
     * @param strike strike price
     * @param rate interest rate
     * @param startDate start date
     * @param endDate end date
     * @param price call option price
     * @param cal the business calendar
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double callOnIndexVolatility(double dividendYield,
                                        double spot, double strike,
                                        double rate,
                                        Date startDate, Date endDate,
                                        double price, BusinessCalendar cal)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.callOnIndexVolatility(dividendYield, spot, strike, rate,
                                               BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,
                                                                                                                endDate,
                                                                                                                cal),
                                               price);
    }

    /**
     * Calculates the implied volatility of a call option written on an index
     * paying continuous dividend yield.
     *
     * @param dividendYield continuous dividend yield
     * @param spot underlying stock price
     * @param strike strike price
     * @param rate interest rate
     * @param rateTime interest rate time
     * @param price call option price
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double callOnIndexVolatility(double dividendYield,
                                        double spot, double strike,
                                        double rate, double rateTime,
                                        double price)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.callOnIndexVolatility(dividendYield, spot, strike, rate,
                                               rateTime, price);
    }

    /**
     * Calculates the implied volatility of a put option written on an index
     * paying continuous dividend yield.
     *
     * @param dividendYield continuous dividend yield
     * @param spot underlying stock price
     * @param strike strike price
     * @param rate interest rate
     * @param startDate start date
     * @param endDate end date
     * @param price put option price
     * @param cal the business calendar
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double putOnIndexVolatility(double dividendYield,
                                       double spot, double strike,
                                       double rate,
                                       Date startDate, Date endDate,
                                       double price, BusinessCalendar cal)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.putOnIndexVolatility(dividendYield, spot, strike, rate,
                                              BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,
                                                                                                               endDate,
                                                                                                               cal),
                                              price);
    }

    /**
     * Calculates the implied volatility of a put option written on an index
     * paying continuous dividend yield.
     *
     * @param dividendYield continuous dividend yield
     * @param spot underlying stock price
     * @param strike strike price
     * @param rate interest rate
     * @param rateTime interest rate time
     * @param price put option price
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double putOnIndexVolatility(double dividendYield,
                                       double spot, double strike,
                                       double rate, double rateTime,
                                       double price)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.putOnIndexVolatility(dividendYield, spot, strike, rate,
                                              rateTime, price);
    }

    /**
     * Calculates the implied volatility of a call option written on a currency.
     *
     * @param foreignRate foreign rate
     * @param spot currency price
     * @param strike strike price
     * @param rate interest rate
     * @param startDate start date
     * @param endDate end date
     * @param price call option price
     * @param cal the business calendar
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double callOnCurrencyVolatility(double foreignRate,
                                           double spot, double strike,
                                           double rate,
                                           Date startDate, Date endDate,
                                           double price, BusinessCalendar cal)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.callOnCurrencyVolatility(foreignRate, spot, strike, rate,
                                                  BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,
                                                                                                                   endDate,
                                                                                                                   cal),
                                                  price);
    }

    /**
     * Calculates the implied volatility of a call option written on a currency.
     *
     * @param foreignRate foreign rate
     * @param spot currency price
     * @param strike strike price
     * @param rate interest rate
     * @param rateTime interest rate time
     * @param price call option price
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double callOnCurrencyVolatility(double foreignRate,
                                           double spot, double strike,
                                           double rate, double rateTime,
                                           double price)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.callOnCurrencyVolatility(foreignRate, spot, strike, rate,
                                                  rateTime, price);
    }

    /**
     * Calculates the implied volatility of a put option written on a currency.
     *
     * @param foreignRate foreign rate
     * @param spot currency price
     * @param strike strike price
     * @param rate interest rate
     * @param startDate start date
     * @param endDate end date
     * @param price put option price
     * @param cal the business calendar
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double putOnCurrencyVolatility(double foreignRate,
                                          double spot, double strike,
                                          double rate,
                                          Date startDate, Date endDate,
                                          double price, BusinessCalendar cal)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.putOnCurrencyVolatility(foreignRate, spot, strike, rate,
                                                 BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,
                                                                                                                  endDate,
                                                                                                                  cal),
                                                 price);
    }

    /**
     * Calculates the implied volatility of a put option written on a currency.
     *
     * @param foreignRate foreign rate
     * @param spot currency price
     * @param strike strike price
     * @param rate interest rate
     * @param rateTime interest rate time
     * @param price put option price
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double putOnCurrencyVolatility(double foreignRate,
                                          double spot, double strike,
                                          double rate, double rateTime,
                                          double price)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.putOnCurrencyVolatility(foreignRate, spot, strike, rate,
                                                 rateTime, price);
    }

    /**
     * Calculates the implied volatility of a call option written on a commodity or a futures.
     * For a commodity the rate is the expected growth rate on the commodity.
     *
     * @param spot commodity price or forward
     * @param strike strike price
     * @param rate interest rate or commodity's expected growth rate
     * @param startDate start date
     * @param endDate end date
     * @param price call option price
     * @param cal the business calendar
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double callOnFuturesVolatility(double spot, double strike,
                                          double rate, Date startDate,
                                          Date endDate, double price,
                                          BusinessCalendar cal)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.callOnFuturesVolatility(spot, strike, rate,
                                                 BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,
                                                                                                                  endDate,
                                                                                                                  cal),
                                                 price);
    }

    /**
     * Calculates the implied volatility of a call option written on a commodity or a futures.
     * For a commodity the rate is the expected growth rate on the commodity.
     *
     * @param spot commodity price or forward
     * @param strike strike price
     * @param rate interest rate or commodity's expected growth rate
     * @param rateTime interest rate time
     * @param price call option price
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double callOnFuturesVolatility(double spot, double strike,
                                          double rate, double rateTime,
                                          double price)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.callOnFuturesVolatility(spot, strike, rate,
                                                 rateTime, price);
    }

    /**
     * Calculates the implied volatility of a put option written on a commodity or a futures.
     * For a commodity the rate is the expected growth rate on the commodity.
     *
     * @param spot commodity price or forward
     * @param strike strike price
     * @param rate interest rate or commodity's expected growth rate
     * @param startDate start date
     * @param endDate end date
     * @param price put option price
     * @param cal the business calendar
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double putOnFuturesVolatility(double spot, double strike,
                                         double rate, Date startDate,
                                         Date endDate, double price,
                                         BusinessCalendar cal)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.putOnFuturesVolatility(spot, strike, rate,
                                                BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,
                                                                                                                 endDate,
                                                                                                                 cal),
                                                price);
    }

    /**
     * Calculates the implied volatility of a put option written on a commodity or a futures.
     * For a commodity the rate is the expected growth rate on the commodity.
     *
     * @param spot commodity price or forward
     * @param strike strike price
     * @param rate interest rate or commodity's expected growth rate
     * @param rateTime interest rate time
     * @param price put option price
     * @return implied volatility
     *
     * @exception OptionsException if the implied volatility is not within 0 to 500 percent
     * @exception ImpliedVolatilityDemoException if the demo invocation limit is reached
     */
    public double putOnFuturesVolatility(double spot, double strike,
                                         double rate,
                                         double rateTime, double price)
    throws OptionsException, ImpliedVolatilityDemoException {
        payUp();

        return reference.putOnFuturesVolatility(spot, strike, rate,
                                                rateTime, price);
    }

    /**
     * Pricing and root search shared by every facade method; the variants differ only in which
     * carry rate goes into the yield slot and whether the call or the put price is used.
     */
    private static class ImpliedVolatilityImplementation implements Serializable {
        // default tolerance of the root search
        private static final double EPS = 0.00001;

        /**
         * Calculates the implied volatility of a call option written on a non dividend paying stock.
         *
         * @param spot underlying stock price
         * @param strike strike price
         * @param rate interest rate
         * @param time interest rate time
         * @param price call option price
         * @return implied volatility
         *
         * @exception OptionsException if the implied volatility is not within 0 to 500 percent
         */
        public double callVolatility(double spot, double strike,
                                     double rate, double time,
                                     double price)
        throws OptionsException {
            // A plain stock is the yield model with zero yield; the search stops after at most 100
            // Ridders steps.
            return riddersCall(EPS, 100L, 0, spot, strike,
                               rate, time, price);
        }

        /**
         * Calculates the implied volatility of a put option written on a non dividend paying stock.
         *
         * @param spot underlying stock price
         * @param strike strike price
         * @param rate interest rate
         * @param time interest rate time
         * @param price put option price
         * @return implied volatility
         *
         * @exception OptionsException if the implied volatility is not within 0 to 500 percent
         */
        public double putVolatility(double spot, double strike,
                                    double rate, double time,
                                    double price)
        throws OptionsException {
            // A put on a plain stock is the yield model with zero yield.
            return riddersPut(EPS, 100L, 0, spot, strike, rate,
                              time, price);
        }

        /**
         * Calculates the implied volatility of a call option written on a stock
         * paying continuous dividend yield.
         *
         * @param dividendYield continuous dividend yield
         * @param spot underlying stock price
         * @param strike strike price
         * @param rate interest rate
         * @param time interest rate time
         * @param price call option price
         * @return implied volatility
         *
         * @exception OptionsException if the implied volatility is not within 0 to 500 percent
         */
        public double callWithYieldVolatility(double dividendYield,
                                              double spot, double strike,
                                              double rate, double time,
                                              double price)
        throws OptionsException {
            // The stock with yield and the index variants go through identical code.
            return riddersCall(EPS, 100L, dividendYield, spot,
                               strike, rate, time, price);
        }

        /**
         * Calculates the implied volatility of a put option written on a stock
         * paying continuous dividend yield.
         *
         * @param dividendYield continuous dividend yield
         * @param spot underlying stock price
         * @param strike strike price
         * @param rate interest rate
         * @param time interest rate time
         * @param price put option price
         * @return implied volatility
         *
         * @exception OptionsException if the implied volatility is not within 0 to 500 percent
         */
        public double putWithYieldVolatility(double dividendYield,
                                             double spot, double strike,
                                             double rate, double time,
                                             double price)
        throws OptionsException {
            return riddersPut(EPS, 100L, dividendYield, spot, strike, rate,
                              time, price);
        }

        /**
         * Calculates the implied volatility of a call option written on an index
         * paying continuous dividend yield.
         *
         * @param dividendYield continuous dividend yield
         * @param spot underlying stock price
         * @param strike strike price
         * @param rate interest rate
         * @param time interest rate time
         * @param price call option price
         * @return implied volatility
         *
         * @exception OptionsException if the implied volatility is not within 0 to 500 percent
         */
        public double callOnIndexVolatility(double dividendYield,
                                            double spot, double strike,
                                            double rate, double time,
                                            double price)
        throws OptionsException {
            // The same as callWithYieldVolatility; an index is priced as a stock with a continuous
            // yield.
            return riddersCall(EPS, 100L, dividendYield, spot,
                               strike, rate, time, price);
        }

        /**
         * Calculates the implied volatility of a put option written on an index
         * paying continuous dividend yield.
         *
         * @param dividendYield continuous dividend yield
         * @param spot underlying stock price
         * @param strike strike price
         * @param rate interest rate
         * @param time interest rate time
         * @param price put option price
         * @return implied volatility
         *
         * @exception OptionsException if the implied volatility is not within 0 to 500 percent
         */
        public double putOnIndexVolatility(double dividendYield,
                                           double spot, double strike,
                                           double rate, double time,
                                           double price)
        throws OptionsException {
            return riddersPut(EPS, 100L, dividendYield, spot, strike, rate,
                              time, price);
        }

        /**
         * Calculates the implied volatility of a call option written on a currency.
         *
         * @param foreignRate foreign rate
         * @param spot currency price
         * @param strike strike price
         * @param rate interest rate
         * @param time interest rate time
         * @param price call option price
         * @return implied volatility
         *
         * @exception OptionsException if the implied volatility is not within 0 to 500 percent
         */
        public double callOnCurrencyVolatility(double foreignRate,
                                               double spot, double strike,
                                               double rate, double time,
                                               double price)
        throws OptionsException {
            // The foreign rate takes the place of the dividend yield, as in Garman-Kohlhagen.
            return riddersCall(EPS, 100L, foreignRate, spot,
                               strike, rate, time, price);
        }

        /**
         * Calculates the implied volatility of a put option written on a currency.
         *
         * @param foreignRate foreign rate
         * @param spot currency price
         * @param strike strike price
         * @param rate interest rate
         * @param time interest rate time
         * @param price put option price
         * @return implied volatility
         *
         * @exception OptionsException if the implied volatility is not within 0 to 500 percent
         */
        public double putOnCurrencyVolatility(double foreignRate,
                                              double spot, double strike,
                                              double rate, double time,
                                              double price)
        throws OptionsException {
            // The foreign rate takes the place of the dividend yield in the put formula.
            return riddersPut(EPS, 100L, foreignRate, spot,
                              strike, rate, time, price);
        }

        /**
         * Calculates the implied volatility of a call option written on a commodity or a futures.
         * For a commodity the rate is the expected growth rate on the commodity.
         *
         * @param spot commodity price or forward
         * @param strike strike price
         * @param rate interest rate or commodity's expected growth rate
         * @param time interest rate time
         * @param price call option price
         * @return implied volatility
         *
         * @exception OptionsException if the implied volatility is not within 0 to 500 percent
         */
        public double callOnFuturesVolatility(double spot, double strike,
                                              double rate, double time,
                                              double price)
        throws OptionsException {
            // A yield equal to the rate turns the yield model into Black's model on the forward, as
            // in the forward formulas df_1 and df_2.
            return riddersCall(EPS, 100L, rate, spot, strike,
                               rate, time, price);
        }

        /**
         * Calculates the implied volatility of a put option written on a commodity or a futures.
         * For a commodity the rate is the expected growth rate on the commodity.
         *
         * @param spot commodity price or forward
         * @param strike strike price
         * @param rate interest rate or commodity's expected growth rate
         * @param time interest rate time
         * @param price put option price
         * @return implied volatility
         *
         * @exception OptionsException if the implied volatility is not within 0 to 500 percent
         */
        public double putOnFuturesVolatility(double spot, double strike,
                                             double rate, double time,
                                             double price)
        throws OptionsException {
            // A yield equal to the rate, as for the call.
            return riddersPut(EPS, 100L, rate, spot, strike, rate, time,
                              price);
        }

        /**
         * Finds the volatility in [0, 5], that is 0 to 500 percent, at which the model call price
         * minus the given price is zero, using Ridders' method. It returns the last accepted
         * estimate when the iteration cap is reached or the denominator vanishes, so a result is
         * not always within the tolerance.
         */
        private double riddersCall(double tolerance, long maxIterations,
                                   double dividendYield,
                                   double spot, double strike,
                                   double rate, double time,
                                   double price)
        throws OptionsException {
            // Just above zero volatility dc_1 and dc_2 are near plus or minus infinity, so f_1 is
            // the intrinsic-value limit; at zero they would be 0/0, NaN, at the money forward.
            double zeroPercent = 1e-8;
            double fivehundredPercent = 5;

            // initial boundary conditions
            double f_1 = callWithYield(dividendYield, spot, strike, rate, zeroPercent, time, price);
            // At volatility 5, that is 500 percent, the model price is near the spot discounted by
            // the yield, which gives the upper end of the bracket.
            double f_2 = callWithYield(dividendYield, spot, strike, rate, fivehundredPercent, time, price);
            // The start value is the lower end, so if an exit happens before any step the result is
            // the lower end.
            double x = zeroPercent;
            long i = 0;

            // Equal signs at both ends mean no root inside [0, 5]. If either end is NaN, neither
            // this check nor the next one matches, and the lower end is returned.
            if ((f_1 > 0 && f_2 > 0) || (f_1 < 0 && f_2 < 0)) {
                // the root is not bracketed by 0 and 500 percent
                throw new OptionsException("The implied volatility of the option must lie in the range from 0 to 500 percent. If you require a range outside these values then please contact us and we will be happy to provide a custom build with your required range of possible implied volatilities.");
            }

            // Only a strict sign change starts the iteration; an exact zero at an end is handled
            // after the loop.
            if ((f_1 > 0 && f_2 < 0) || (f_1 < 0 && f_2 > 0)) {
                // Ridders' method on the bracket [x_1, x_2]
                double x_1 = zeroPercent;
                double x_2 = fivehundredPercent;
                double x_3, f_3, fnew, xnew, denom;

                // Each pass evaluates the price twice: once at the midpoint and once at the new
                // estimate.
                do {
                    // Without this cap a bracket that never shrinks would loop forever; x is the
                    // best estimate so far.
                    if (i++ >= maxIterations) {
                        return x;
                    }

                    // Ridders' midpoint, for example [0, 5] gives 2.5.
                    x_3 = (x_1 + x_2) * .5;
                    f_3 = callWithYield(dividendYield, spot, strike, rate, x_3, time, price);

                    // With f_1 and f_2 of opposite sign, f_1*f_2 is negative, so the square root
                    // is real and at least |f_3|.
                    denom = Math.sqrt(f_3 * f_3 - f_1 * f_2);

                    // Zero only when f_3 is zero and one end is zero, so x_3 is a root; x is
                    // returned here, not x_3.
                    if (denom == 0) {
                        return x;
                    }

                    // Ridders' update: the sign factor makes the step move toward the end whose
                    // value has the opposite sign to f_3.
                    xnew = x_3 + (x_3 - x_1) * ((f_1 >= f_2 ? 1.0 : -1.0) * f_3 / denom);

                    // When successive estimates agree within the tolerance, the earlier one is
                    // returned.
                    if (Math.abs(xnew - x) <= tolerance) {
                        return x;
                    }

                    x = xnew;

                    // The bracket is rebuilt from this value, so it must be computed at the new x.
                    fnew = callWithYield(dividendYield, spot, strike, rate, x, time, price);

                    if (fnew == 0) {
                        // we found the root
                        return x;
                    }

                    // updating x_1, x_2 to bracket the root
                    if (f_3 * fnew <= 0 /* root lies between x_3 and x */) {
                        x_1 = x_3;
                        f_1 = f_3;
                        x_2 = x;
                        f_2 = fnew;
                    } else if (f_1 * fnew <= 0 /* root lies between x_1 and x */) {
                        x_2 = x;
                        f_2 = fnew;
                    } else if (f_2 * fnew <= 0 /* root lies between x and x_2 */) {
                        x_1 = x;
                        f_1 = fnew;
                    }
                } while (!(Math.abs(x_2 - x_1) <= tolerance));

                return x;
            }

            // one of the boundaries is already a solution
            if (f_1 == 0) {
                x = zeroPercent;
            } else if (f_2 == 0) {
                x = fivehundredPercent;
            }

            return x;
        }

        /**
         * The same Ridders search as riddersCall, but on the put price error; all the exit and
         * edge rules are the same.
         */
        private double riddersPut(double tolerance, long maxIterations,
                                  double dividendYield,
                                  double spot, double strike,
                                  double rate, double time,
                                  double price)
        throws OptionsException {
            // Just above zero volatility the d-terms are near infinite, so f_1 is the put's
            // intrinsic-value limit.
            double zeroPercent = 1e-8;
            double fivehundredPercent = 5;

            // initial boundary conditions
            double f_1 = putWithYield(dividendYield, spot, strike, rate, zeroPercent, time, price);
            double f_2 = putWithYield(dividendYield, spot, strike, rate, fivehundredPercent, time, price);
            double x = zeroPercent;
            long i = 0;

            // Equal signs at both ends reject the price; a NaN at an end matches neither branch
            // and returns the lower end.
            if ((f_1 > 0 && f_2 > 0) || (f_1 < 0 && f_2 < 0)) {
                // the root is not bracketed by 0 and 500 percent
                throw new OptionsException("The implied volatility of the option must lie in the range from 0 to 500 percent. If you require a range outside these values then please contact us and we will be happy to provide a custom build with your required range of possible implied volatilities.");
            }

            if ((f_1 > 0 && f_2 < 0) || (f_1 < 0 && f_2 > 0)) {
                // Ridders' method on the bracket [x_1, x_2]
                double x_1 = zeroPercent;
                double x_2 = fivehundredPercent;
                double x_3, f_3, fnew, xnew, denom;

                do {
                    // The iteration cap returns the latest estimate, which may not be converged.
                    if (i++ >= maxIterations) {
                        return x;
                    }

                    x_3 = (x_1 + x_2) * .5;
                    f_3 = putWithYield(dividendYield, spot, strike, rate, x_3, time, price);

                    // Real because f_1 and f_2 keep opposite signs through the bracket updates.
                    denom = Math.sqrt(f_3 * f_3 - f_1 * f_2);

                    if (denom == 0) {
                        return x;
                    }

                    // Same step rule as the call: the sign of f_1 - f_2 sets the direction.
                    xnew = x_3 + (x_3 - x_1) * ((f_1 >= f_2 ? 1.0 : -1.0) * f_3 / denom);

                    if (Math.abs(xnew - x) <= tolerance) {
                        return x;
                    }

                    x = xnew;

                    fnew = putWithYield(dividendYield, spot, strike, rate, x, time, price);

                    if (fnew == 0) {
                        // we found the root
                        return x;
                    }

                    // updating x_1, x_2 to bracket the root
                    if (f_3 * fnew <= 0 /* root lies between x_3 and x */) {
                        x_1 = x_3;
                        f_1 = f_3;
                        x_2 = x;
                        f_2 = fnew;
                    } else if (f_1 * fnew <= 0 /* root lies between x_1 and x */) {
                        x_2 = x;
                        f_2 = fnew;
                    } else if (f_2 * fnew <= 0 /* root lies between x and x_2 */) {
                        x_1 = x;
                        f_1 = fnew;
                    }
                } while (!(Math.abs(x_2 - x_1) <= tolerance));

                return x;
            }

            // one of the boundaries is already a solution
            if (f_1 == 0) {
                x = zeroPercent;
            } else if (f_2 == 0) {
                x = fivehundredPercent;
            }

            return x;
        }

        /**
         * Generalised Black-Scholes call price minus the given market price; a root of this is the
         * implied volatility. The dividendYield argument carries the yield or the foreign rate.
         */
        private double callWithYield(double dividendYield,
                                     double spot, double strike,
                                     double rate, double volatility,
                                     double time, double price) {
            return spot * Math.exp(-dividendYield * time) *
                   PrivateMethods.cumulativeNormalDistribution(PrivateMethods.dc_1(dividendYield, spot, strike, rate, volatility, time)) -
                   strike * Math.exp(-rate * time) *
                   PrivateMethods.cumulativeNormalDistribution(PrivateMethods.dc_2(dividendYield, spot, strike, rate, volatility, time)) -
                   price;
        }

        /**
         * Generalised Black-Scholes put price minus the given market price, using N(-d) terms.
         */
        private double putWithYield(double dividendYield,
                                    double spot, double strike,
                                    double rate, double volatility,
                                    double time, double price) {
            return -(spot * Math.exp(-dividendYield * time) *
                     PrivateMethods.cumulativeNormalDistribution(-PrivateMethods.dc_1(dividendYield, spot, strike, rate, volatility, time))) +
                   strike * Math.exp(-rate * time) *
                   PrivateMethods.cumulativeNormalDistribution(-PrivateMethods.dc_2(dividendYield, spot, strike, rate, volatility, time)) -
                   price;
        }
    }

    /**
     * Static, so the limit is shared by every ImpliedVolatility instance in the JVM and is reset
     * only by a restart. It is not synchronized, so concurrent callers can race on it.
     */
    private static int creditsLeft = 500;

    /**
     * Charges one invocation, and throws once all 500 are used. The counter stops at zero because
     * the throw comes before the decrement.
     */
    private void payUp() throws ImpliedVolatilityDemoException {
        if (creditsLeft == 0) {
            throw new ImpliedVolatilityDemoException("The demo version of the `ImpliedVolatility' class became unavailable after 500 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
        }

        creditsLeft--;
    }
}
