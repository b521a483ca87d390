package syvodex.lib.finance.options;

import java.io.Serializable;

/**
 * A suite of methods that calculate payoffs of specialized option combinations,
 * such as spreads, butterfly spreads, straddles and strangles.
 */
public class OptionStrategies implements Serializable {
    /**
     * All payoff logic is in this instance; the facade adds only the invocation charge.
     */
    private OptionStrategiesImplementation reference = null;

    /**
     * Creates a suite of methods that calculate payoffs of specialized option combinations,
     * such as spreads, butterfly spreads, straddles and strangles.
     */
    public OptionStrategies() {
        reference = new OptionStrategiesImplementation();
    }

    /**
     * Calculates the option's payoff of a <I>Bull Spread</I> strategy.
     * A Bull Spread is a combination of two call options,
     * a bought lower-strike option
     * and a sold higher-strike option.
     * In a Bull Spread both options expire on the same date.
     *
     * @param underlyingPrice  underlying price at expiration
     * @param lowerStrike  strike price of the bought call option
     * @param upperStrike  strike price of the sold call option
     * @return payoff
     *
     * @exception OptionsException if the strikes do not form a bull spread
     * @exception OptionStrategiesDemoException if the demo invocation limit is reached
     */
    public double payOffBullSpread(double underlyingPrice,
                                   double lowerStrike, double upperStrike)
    throws OptionsException, OptionStrategiesDemoException {
        // Charged before validation, so rejected strikes still use up an invocation.
        payUp();

        return reference.payOffBullSpread(underlyingPrice, lowerStrike, upperStrike);
    }

    /**
     * Calculates the option's payoff of a <I>Bear Spread</I> strategy.
     * A Bear Spread is opposite of a Bull Spread.
     * It is a combination of two call options,
     * a bought higher-strike option
     * and a sold lower-strike option.
     * In a Bear Spread both options expire on the same date.
     *
     * @param underlyingPrice  underlying price at expiration
     * @param upperStrike  strike price of the bought call option
     * @param lowerStrike  strike price of the sold call option
     * @return  payoff
     *
     * @exception OptionsException if the strikes do not form a bear spread
     * @exception OptionStrategiesDemoException if the demo invocation limit is reached
     */
    public double payOffBearSpread(double underlyingPrice,
                                   double upperStrike, double lowerStrike)
    throws OptionsException, OptionStrategiesDemoException {
        payUp();

        return reference.payOffBearSpread(underlyingPrice, upperStrike, lowerStrike);
    }

    /**
     * Calculates the option's payoff of a call option <I>Spread</I> strategy.
     * A spread is a combination of two call options,
     * a bought option with the first strike
     * and a sold option with the second strike.
     * In a spread both options expire on the same date.
     *
     * @param underlyingPrice  underlying price at expiration
     * @param firstStrike  strike price of the bought call option
     * @param secondStrike  strike price of the sold call option
     * @return  payoff
     *
     * @exception OptionsException if the strikes do not form a spread
     * @exception OptionStrategiesDemoException if the demo invocation limit is reached
     */
    public double payOffSpread(double underlyingPrice,
                               double firstStrike, double secondStrike)
    throws OptionsException, OptionStrategiesDemoException {
        // Equal strikes give a payoff of 0 without an exception.
        payUp();

        return reference.payOffSpread(underlyingPrice, firstStrike, secondStrike);
    }

    /**
     * Calculates the option's payoff of a <I>Butterfly Spread</I> strategy.
     * A Butterfly Spread is a combination of call options:
     * a bought lower-strike option, a bought higher-strike option
     * and sold middle-strike options.
     * All options expire on the same date.
     *
     * @param underlyingPrice  underlying price at expiration
     * @param highStrike  strike price of the bought, higher-strike call option
     * @param lowStrike  strike price of the bought, lower-strike call option
     * @param middleStrike  strike price of the sold call option
     * @return  payoff
     *
     * @exception OptionsException if the strikes do not form a butterfly spread
     * @exception OptionStrategiesDemoException if the demo invocation limit is reached
     */
    public double payOffButterflySpread(double underlyingPrice,
                                        double highStrike, double lowStrike,
                                        double middleStrike)
    throws OptionsException, OptionStrategiesDemoException {
        payUp();

        return reference.payOffButterflySpread(underlyingPrice, highStrike, lowStrike,
                                               middleStrike);
    }

    /**
     * Calculates the option's payoff of a <I>Straddle Combination</I> strategy.
     * A Straddle Combination is considered to be suitable
     * when the underlying is very volatile.
     * It is a combination of options that allows profit
     * regardless of whether the underlying price
     * increases or decreases.
     * Straddle Combination offers unlimited profit potential
     * and limited downward exposure.
     * This strategy consists of two options with the same strike price
     * and expiration date:
     * one call and one put.
     *
     * @param underlyingPrice  underlying price at expiration
     * @param strike  common strike price of the call and put options
     * @return  payoff
     *
     * @exception OptionStrategiesDemoException if the demo invocation limit is reached
     */
    public double payOffStraddleCombination(double underlyingPrice,
                                            double strike)
    throws OptionStrategiesDemoException {
        // This is the only facade method that cannot throw OptionsException.
        payUp();

        return reference.payOffStraddleCombination(underlyingPrice, strike);
    }

    /**
     * Calculates the option's payoff of a <I>Strangle Combination</I> strategy.
     * A Strangle Combination is considered to be suitable
     * when the underlying is very volatile.
     * It is a combination of options that allows profit
     * regardless of whether the underlying price
     * increases or decreases.
     * This strategy consists of two options with the same expiration date,
     * but different strike prices:
     * one call and one put.
     *
     * @param underlyingPrice  underlying price at expiration
     * @param callStrike  strike price of the bought, higher-strike call option
     * @param putStrike  strike price of the bought, lower-strike put option
     * @return  payoff
     *
     * @exception OptionsException if the strikes do not form a strangle combination
     * @exception OptionStrategiesDemoException if the demo invocation limit is reached
     */
    public double payOffStrangleCombination(double underlyingPrice,
                                            double callStrike, double putStrike)
    throws OptionsException, OptionStrategiesDemoException {
        payUp();

        return reference.payOffStrangleCombination(underlyingPrice, callStrike, putStrike);
    }

    /**
     * Payoffs at expiry only; premiums are not included.
     */
    private static class OptionStrategiesImplementation implements Serializable {
        /**
         * Calculates the option's payoff of a <I>Bull Spread</I> strategy.
         * A Bull Spread is a combination of two call options,
         * a bought lower-strike option
         * and a sold higher-strike option.
         * In a Bull Spread both options expire on the same date.
         *
         * @param underlyingPrice  underlying price at expiration
         * @param lowerStrike  strike price of the bought call option
         * @param upperStrike  strike price of the sold call option
         * @return payoff
         *
         * @exception OptionsException if the strikes do not form a bull spread
         */
        public double payOffBullSpread(double underlyingPrice,
                                       double lowerStrike,
                                       double upperStrike)
            throws OptionsException {
            // Equal strikes pass this check, and then the payoff is always 0.
            if (lowerStrike > upperStrike) {
                throw new OptionsException(
                        "The brought call strike must be greater than the sold call strike");
            }

            double result;

            // Capped at the strike width. For example, strikes 100 and 110 with the underlying at
            // 120 give 10.
            if (underlyingPrice >= upperStrike) {
                result = upperStrike - lowerStrike;
            } else if ((lowerStrike < underlyingPrice) &
                    (underlyingPrice < upperStrike)) {
                result = underlyingPrice - lowerStrike;
            } else if (underlyingPrice <= lowerStrike) {
                result = 0;
            } else {
                throw new OptionsException("This is not a bull spread.");
            }

            return result;
        }

        /**
         * Calculates the option's payoff of a <I>Bear Spread</I> strategy.
         * A Bear Spread is opposite of a Bull Spread.
         * It is a combination of two call options,
         * a bought higher-strike option
         * and a sold lower-strike option.
         * In a Bear Spread both options expire on the same date.
         *
         * @param underlyingPrice  underlying price at expiration
         * @param upperStrike  strike price of the bought call option
         * @param lowerStrike  strike price of the sold call option
         * @return  payoff
         *
         * @exception OptionsException if the strikes do not form a bear spread
         */
        public double payOffBearSpread(double underlyingPrice,
                                       double upperStrike,
                                       double lowerStrike)
            throws OptionsException {
            double result;

            // Equal strikes are accepted and give 0.
            if (lowerStrike > upperStrike) {
                throw new OptionsException("This is not a bear spread");
            } else if (underlyingPrice <= lowerStrike) {
                result = 0;
            } else if ((upperStrike > underlyingPrice) &
                    (underlyingPrice > lowerStrike)) {
                // Negative of the bull payoff: the sold lower-strike call loses as the price
                // rises. For example, strikes 100 and 110 with the underlying at 105 give -5.
                result = -(underlyingPrice - lowerStrike);
            } else if (underlyingPrice >= upperStrike) {
                // The loss is capped at minus the strike width.
                result = -(upperStrike - lowerStrike);
            } else {
                throw new OptionsException("This is not a bear spread");
            }

            return result;
        }

        /**
         * Calculates the option's payoff of a call option <I>Spread</I> strategy.
         * A spread is a combination of two call options,
         * a bought option with the first strike
         * and a sold option with the second strike.
         * In a spread both options expire on the same date.
         *
         * @param underlyingPrice  underlying price at expiration
         * @param firstStrike  strike price of the bought call option
         * @param secondStrike  strike price of the sold call option
         * @return  payoff
         *
         * @exception OptionsException if the strikes do not form a spread
         */
        public double payOffSpread(double underlyingPrice,
                                   double firstStrike, double secondStrike)
            throws OptionsException {
            double result;

            // Equal strikes cancel out, giving 0 for any price.
            if (secondStrike == firstStrike) {
                result = 0;
            } else if (secondStrike > firstStrike) {
                result = payOffBullSpread(underlyingPrice, firstStrike, secondStrike);
            } else if (secondStrike < firstStrike) {
                // The first strike is higher here, so it goes in the upper-strike slot of the bear
                // spread.
                result = payOffBearSpread(underlyingPrice, firstStrike, secondStrike);
            } else {
                throw new OptionsException("This is not a spread");
            }

            return result;
        }

        /**
         * Calculates the option's payoff of a <I>Butterfly Spread</I> strategy.
         * A Butterfly Spread is a combination of call options:
         * a bought lower-strike option, a bought higher-strike option
         * and sold middle-strike options.
         * All options expire on the same date.
         *
         * @param underlyingPrice  underlying price at expiration
         * @param highStrike  strike price of the bought, higher-strike call option
         * @param lowStrike  strike price of the bought, lower-strike call option
         * @param middleStrike  strike price of the sold call option
         * @return  payoff
         *
         * @exception OptionsException if the strikes do not form a butterfly spread
         */
        public double payOffButterflySpread(double underlyingPrice,
                                            double highStrike,
                                            double lowStrike,
                                            double middleStrike)
            throws OptionsException {
            double result;

            // Outside [lowStrike, highStrike] the payoff is 0.
            if (lowStrike >= underlyingPrice) {
                result = 0;
            } else if (highStrike <= underlyingPrice) {
                result = 0;
            } else if ((lowStrike < underlyingPrice) &
                    (underlyingPrice <= middleStrike)) {
                result = underlyingPrice - lowStrike;
            } else if ((highStrike > underlyingPrice) &
                    (middleStrike < underlyingPrice)) {
                result = highStrike - underlyingPrice;
            } else {
                throw new OptionsException("This is not a butterfly spread");
            }

            return result;
        }

        /**
         * Calculates the option's payoff of a <I>Straddle Combination</I> strategy.
         * A Straddle Combination is considered to be suitable
         * when the underlying is very volatile.
         * It is a combination of options that allows profit
         * regardless of whether the underlying price
         * increases or decreases.
         * Straddle Combination offers unlimited profit potential
         * and limited downward exposure.
         * This strategy consists of two options with the same strike price
         * and expiration date:
         * one call and one put.
         *
         * @param underlyingPrice  underlying price at expiration
         * @param strike  common strike price of the call and put options
         * @return  payoff
         */
        public double payOffStraddleCombination(double underlyingPrice,
                                                double strike) {
            double result;

            // Equals |underlyingPrice - strike|; it is 0 when the price is at the strike.
            if (strike <= underlyingPrice) {
                result = underlyingPrice - strike;
            } else {
                result = strike - underlyingPrice;
            }

            return result;
        }

        /**
         * Calculates the option's payoff of a <I>Strangle Combination</I> strategy.
         * A Strangle Combination is considered to be suitable
         * when the underlying is very volatile.
         * It is a combination of options that allows profit
         * regardless of whether the underlying price
         * increases or decreases.
         * This strategy consists of two options with the same expiration date,
         * but different strike prices:
         * one call and one put.
         *
         * @param underlyingPrice  underlying price at expiration
         * @param callStrike  strike price of the bought, higher-strike call option
         * @param putStrike  strike price of the bought, lower-strike put option
         * @return  payoff
         *
         * @exception OptionsException if the strikes do not form a strangle combination
         */
        public double payOffStrangleCombination(double underlyingPrice,
                                                double callStrike, double putStrike)
            throws OptionsException {
            double result;

            // The call strike must be strictly above the put strike; equal strikes are rejected.
            if (callStrike <= putStrike) {
                throw new OptionsException("This is not a strangle combination");
            } else if (underlyingPrice <= putStrike) {
                // Put leg in the money, for example put strike 90 with the underlying at 80 gives
                // 10.
                result = putStrike - underlyingPrice;
            } else if ((putStrike < underlyingPrice) &
                    (underlyingPrice < callStrike)) {
                result = 0;
            } else if (underlyingPrice >= callStrike) {
                result = underlyingPrice - callStrike;
            } else {
                throw new OptionsException("This is not a strangle combination");
            }

            return result;
        }
    }

    /**
     * Static, so the 300-invocation limit is shared across all instances in the JVM. It is not
     * synchronized.
     */
    private static int creditsLeft = 300;

    /**
     * Throws once the counter is zero, and never decrements below zero.
     */
    private void payUp() throws OptionStrategiesDemoException {
        if (creditsLeft == 0) {
            throw new OptionStrategiesDemoException("The demo version of the `OptionStrategies' class became unavailable after 300 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
        }

        creditsLeft--;
    }
}
