/*
 * Prices European options and implied interest rates through put-call parity, and prices binary
 * contracts. Every public method first spends one use from a counter shared by all instances, then
 * passes its arguments to a private nested calculator. Each calculation comes in two forms. One
 * takes the time to maturity dt directly in years. The other takes two dates and a business
 * calendar, turns them into a year fraction with
 * BusinessCalendarTimeConversions.yearsBetweenAsDouble, and then delegates. The nested calculator
 * keeps no state and only evaluates closed-form expressions. Once the shared counter reaches zero,
 * every public method throws PutCallParityDemoException instead of computing.
 */
package syvodex.lib.finance.options;

import java.io.Serializable;
import java.util.Date;

import syvodex.lib.calendar.BusinessCalendar;
import syvodex.lib.calendar.cities.BusinessCalendarTimeConversions;

/**
 * <b>Put-CallParity</b><br>
 */
public class PutCallParity implements Serializable {
    
    /**
     * Holds no data of its own; it is assigned once in the constructor, and every public method
     * forwards to it after charging a credit.
     */
    private PutCallParityImplementation reference = null;
    
    /**
     * PutCallParity()<br>
     */
    public PutCallParity() {
        reference = new PutCallParityImplementation();
    }
    
    /**
     * callBinary()<br>
     * European call price for a given payoff<br>
     * dt = fraction of year up to maturity
     *
     * @param double payoff
     * @param double rate
     * @param java.util.Date t0
     * @param java.util.Date t1
     * @param syvodex.lib.calendar.BusinessCalendar businessCalendar
     * @exception PutCallParityDemoException
     * @return double
     */
    public double callBinary(
            double payoff, 
            double rate, 
            Date t0, 
            Date t1, 
            BusinessCalendar businessCalendar)  throws PutCallParityDemoException {
        // The credit is charged before the dates are converted, so a call that throws afterwards
        // has still used up one of the shared uses.
        payUp();
        // The dates t0 and t1 become a year fraction under businessCalendar and are then handled
        // exactly as by the dt overload, so both forms agree whenever dt equals that fraction.
        return reference.callBinary(
                payoff, 
                rate, 
                BusinessCalendarTimeConversions.yearsBetweenAsDouble(t0, t1, businessCalendar));
    }
    
    /**
     * callBinary()<br>
     * European call price for a given payoff
     *
     * @param double payoff
     * @param double rate
     * @param double dt
     * @exception PutCallParityDemoException
     * @return double
     */
    public double callBinary(double payoff, double rate, double dt) throws PutCallParityDemoException {
        // dt is used as given, in years, with no check; for example payoff 0.5, rate 0.05 and dt 1
        // give -0.5 + e^-0.05, about 0.4512.
        payUp();
        return reference.callBinary(payoff, rate, dt);
    }
    
    /**
     * putBinary()<br>
     * European put price for a given payoff<br>
     * dt = fraction of year up to maturity
     *
     * @param double payoff
     * @param double rate
     * @param java.util.Date t0
     * @param java.util.Date t1
     * @param syvodex.lib.calendar.BusinessCalendar businessCalendar
     * @exception PutCallParityDemoException
     * @return double
     */
    public double putBinary(
            double payoff, 
            double rate, 
            Date t0, 
            Date t1, 
            BusinessCalendar businessCalendar) throws PutCallParityDemoException {
        // As in callBinary, the credit is taken first and the date pair becomes a year fraction
        // before delegating.
        payUp();
        return reference.putBinary(
                payoff, 
                rate, 
                BusinessCalendarTimeConversions.yearsBetweenAsDouble(t0, t1, businessCalendar));
    }
    
    /**
     * putBinary()<br>
     * European put price for a given payoff
     *
     * @param double payoff
     * @param double rate
     * @param double dt
     * @exception PutCallParityDemoException
     * @return double
     */
    public double putBinary(double payoff, double rate, double dt)  throws PutCallParityDemoException {
        // The nested calculator evaluates the same expression here as for callBinary, so equal
        // arguments give equal results, e.g. about 0.4512 for payoff 0.5, rate 0.05 and dt 1.
        payUp();
        return reference.putBinary(payoff, rate, dt);
    }
    
    /**
     * interestBinary()<br>
     * Interest rate given a binary contract
     *
     * @param double callPrice
     * @param double payoff
     * @param java.util.Date t0
     * @param java.util.Date t1
     * @param syvodex.lib.calendar.BusinessCalendar businessCalendar
     * @exception PutCallParityDemoException
     * @return double
     */
    public double interestBinary(
            double callPrice, 
            double payoff, 
            Date t0, 
            Date t1, 
            BusinessCalendar businessCalendar) throws PutCallParityDemoException {
        // Converts the date pair to a year fraction first; that fraction becomes the divisor, so
        // two dates giving a zero fraction do not yield a finite rate.
        payUp();
        return reference.interestBinary(
                callPrice, 
                payoff, 
                BusinessCalendarTimeConversions.yearsBetweenAsDouble(t0, t1, businessCalendar));
    }
    
    /**
     * interestBinary()<br>
     * Interest rate given a binary contract
     *
     * @param double callPrice
     * @param double payoff
     * @param double dt
     * @exception PutCallParityDemoException
     * @return double
     */
    public double interestBinary(double callPrice, double payoff, double dt) throws PutCallParityDemoException {
        // Inverts the binary formula: callPrice 0.4512, payoff 0.5 and dt 1 give -ln(0.9512),
        // about 0.05. A non-positive callPrice + payoff makes Math.log return NaN or negative
        // infinity.
        payUp();
        return reference.interestBinary(callPrice, payoff, dt);
    }
    
    /**
     * callEuropean()<br>
     * European call given a European put
     *
     * @param double putPrice
     * @param double priceSpot
     * @param double strike
     * @param double rate
     * @param java.util.Date t0
     * @param java.util.Date t1
     * @param syvodex.lib.calendar.BusinessCalendar businessCalendar
     * @exception PutCallParityDemoException
     * @return double
     */
    public double callEuropean(
            double putPrice, 
            double priceSpot, 
            double strike, 
            double rate, 
            Date t0, 
            Date t1, 
            BusinessCalendar businessCalendar) throws PutCallParityDemoException {
        // Spot and strike arrive here as priceSpot and strike and are passed in the same order as
        // spotPrice and strikePrice of the dt overload.
        payUp();
        return reference.callEuropean(
                putPrice, 
                priceSpot, 
                strike, 
                rate, 
                BusinessCalendarTimeConversions.yearsBetweenAsDouble(t0, t1, businessCalendar));
    }
    
    /**
     * callEuropean()<br>
     * European call given a European put
     *
     * @param double putPrice
     * @param double spotPrice
     * @param double strikePrice
     * @param double rate
     * @param double dt
     * @exception PutCallParityDemoException
     * @return double
     */
    public double callEuropean(double putPrice, double spotPrice, double strikePrice, double rate, double dt) throws PutCallParityDemoException {
        // Uses the rearranged parity C = P + S - K e^(-r dt): put 5, spot 100, strike 100, rate
        // 0.05 and dt 1 give 5 + 100 - 95.1229, about 9.8771.
        payUp();
        return reference.callEuropean(putPrice, spotPrice, strikePrice, rate, dt);
    }
    
    /**
     * putEuropean()<br>
     * European put given a European call
     *
     * @param double callPrice
     * @param double priceSpot
     * @param double strike
     * @param double rate
     * @param java.util.Date t0
     * @param java.util.Date t1
     * @param syvodex.lib.calendar.BusinessCalendar businessCalendar
     * @exception PutCallParityDemoException
     * @return double
     */
    public double putEuropean(
            double callPrice, 
            double priceSpot, 
            double strike, 
            double rate, 
            Date t0, 
            Date t1, 
            BusinessCalendar businessCalendar) throws PutCallParityDemoException {
        // Converts the date pair exactly as callEuropean does, so the two can be chained on the
        // same dates to move between call and put prices.
        payUp();
        return reference.putEuropean(
                callPrice, 
                priceSpot, 
                strike, 
                rate, 
                BusinessCalendarTimeConversions.yearsBetweenAsDouble(t0, t1, businessCalendar));
    }
    
    /**
     * putEuropean()<br>
     * European put given a European call
     *
     * @param double callPrice
     * @param double spotPrice
     * @param double strikePrice
     * @param double rate
     * @param double dt
     * @exception PutCallParityDemoException
     * @return double
     */
    public double putEuropean(double callPrice, double spotPrice, double strikePrice, double rate, double dt) throws PutCallParityDemoException {
        // Reverse of callEuropean: call 9.8771, spot 100, strike 100, rate 0.05 and dt 1 give
        // 9.8771 - 100 + 95.1229, which returns the put of 5.
        payUp();
        return reference.putEuropean(callPrice, spotPrice, strikePrice, rate, dt);
    }
    
    /**
     * interestEuropean()<br>
     * Interest rate given both a European call and put
     *
     * @param double callPrice
     * @param double putPrice
     * @param double spotPrice
     * @param double strikePrice
     * @param java.util.Date t0
     * @param java.util.Date t1
     * @param syvodex.lib.calendar.BusinessCalendar businessCalendar
     * @exception PutCallParityDemoException
     * @return double
     */
    public double interestEuropean(
            double callPrice, 
            double putPrice, 
            double spotPrice, 
            double strikePrice, 
            Date t0,
            Date t1,
            BusinessCalendar businessCalendar) throws PutCallParityDemoException {
        // The year fraction from the two dates becomes dt; the implied rate is undefined if that
        // fraction is zero.
        payUp();
        return reference.interestEuropean(
                callPrice,
                putPrice,
                spotPrice,
                strikePrice,
                BusinessCalendarTimeConversions.yearsBetweenAsDouble(t0, t1, businessCalendar));
    }
    
    /**
     * interestEuropean()<br>
     * Interest rate given both a European call and put
     *
     * @param double callPrice
     * @param double putPrice
     * @param double spotPrice
     * @param double strikePrice
     * @param double dt
     * @exception PutCallParityDemoException
     * @return double
     */
    public double interestEuropean(double callPrice, double putPrice, double spotPrice, double strikePrice, double dt) throws PutCallParityDemoException {
        // Solves the parity for the rate. With call 9.8771, put 5, spot 100, strike 100 and dt 1,
        // the ratio (100 + 5 - 9.8771) / 100 is 0.951229 and the result is about 0.05. The ratio
        // must be positive for a real logarithm.
        payUp();
        return reference.interestEuropean(callPrice, putPrice, spotPrice, strikePrice, dt);
    }
    
    /**
     * callEuropeanWithDividends()<br>
     * European call given a European put under dividends
     *
     * @param double putPrice
     * @param double dividend
     * @param double spotPrice
     * @param double strikePrice
     * @param double rate
     * @param java.util.Date t0
     * @param java.util.Date t1
     * @param syvodex.lib.calendar.BusinessCalendar businessCalendar
     * @exception PutCallParityDemoException
     * @return double
     */
    public double callEuropeanWithDividends(
            double putPrice, 
            double dividend, 
            double spotPrice, 
            double strikePrice, 
            double rate,
            Date t0,
            Date t1,
            BusinessCalendar businessCalendar) throws PutCallParityDemoException {
        // The value named dividend is forwarded as dividendYield and used as a continuous yield in
        // an exponent, not as a cash amount.
        payUp();
        return reference.callEuropeanWithDividends(
                putPrice, 
                dividend, 
                spotPrice, 
                strikePrice, 
                rate,
                BusinessCalendarTimeConversions.yearsBetweenAsDouble(t0, t1, businessCalendar));
    }
    
    /**
     * callEuropeanWithDividends()<br>
     * European call given a European put under dividends
     *
     * @param double putPrice
     * @param double dividendYield
     * @param double spotPrice
     * @param double strikePrice
     * @param double rate
     * @param double dt
     * @exception PutCallParityDemoException
     * @return double
     */
    public double callEuropeanWithDividends(double putPrice, double dividendYield, double spotPrice, double strikePrice, double rate, double dt) throws PutCallParityDemoException {
        // Discounts spot by e^(-q dt) and strike by e^(-r dt): put 5, yield 0.02, spot 100, strike
        // 100, rate 0.05 and dt 1 give 5 + 98.0199 - 95.1229, about 7.8970. A zero yield reduces
        // this to callEuropean.
        payUp();
        return reference.callEuropeanWithDividends(putPrice, dividendYield, spotPrice, strikePrice, rate, dt);
    }
    
    /**
     * putEuropeanWithDividends()<br>
     * European put given a European call under dividends
     *
     * @param double callPrice
     * @param double dividend
     * @param double spotPrice
     * @param double strikePrice
     * @param double rate
     * @param java.util.Date t0
     * @param java.util.Date t1
     * @param syvodex.lib.calendar.BusinessCalendar businessCalendar
     * @exception PutCallParityDemoException
     * @return double
     */
    public double putEuropeanWithDividends(
            double callPrice, 
            double dividend, 
            double spotPrice, 
            double strikePrice, 
            double rate,
            Date t0,
            Date t1,
            BusinessCalendar businessCalendar) throws PutCallParityDemoException {
        // As with the call, dividend is treated as a continuous yield once it reaches the
        // calculator.
        payUp();
        return reference.putEuropeanWithDividends(
                callPrice, 
                dividend, 
                spotPrice, 
                strikePrice, 
                rate, 
                BusinessCalendarTimeConversions.yearsBetweenAsDouble(t0, t1, businessCalendar));
    }
    
    /**
     * putEuropeanWithDividends()<br>
     * European put given a European call under dividends
     *
     * @param double callPrice
     * @param double dividendYield
     * @param double spotPrice
     * @param double strikePrice
     * @param double rate
     * @param double dt
     * @exception PutCallParityDemoException
     * @return double
     */
    public double putEuropeanWithDividends(double callPrice, double dividendYield, double spotPrice, double strikePrice, double rate, double dt)  throws PutCallParityDemoException {
        // Inverse of callEuropeanWithDividends: call 7.8970 with the same yield, spot, strike,
        // rate and dt gives 7.8970 - 98.0199 + 95.1229, back to 5.
        payUp();
        return reference.putEuropeanWithDividends(callPrice, dividendYield, spotPrice, strikePrice, rate, dt);
    }
    
    /**
     * PutCallParityImplementation
     */
    private static class PutCallParityImplementation implements Serializable {
        
        /**
         * callBinary()<br>
         * European call price for a given payoff
         *
         * @param double payoff
         * @param double rate
         * @param double dt
         * @return double
         */
        public double callBinary(double payoff, double rate, double dt) {
            // e^(-rate * dt) equals 1 when either rate or dt is zero, so the result is then 1 -
            // payoff; a negative dt is not rejected.
            return ( -payoff + Math.exp(-rate * dt) );
        }
        
        /**
         * putBinary()<br>
         * European put price for a given payoff
         *
         * @param double payoff
         * @param double rate
         * @param double dt
         * @return double
         */
        public double putBinary(double payoff, double rate, double dt) {
            // Same expression as callBinary; the arguments are not validated, so any double,
            // including NaN, passes through into the result.
            return ( -payoff + Math.exp(-rate * dt) );
        }
        
        /**
         * interestBinary()<br>
         * Interest rate given a binary contract
         *
         * @param double callPrice
         * @param double payoff
         * @param double dt
         * @return double
         */
        public double interestBinary(double callPrice, double payoff, double dt) {
            // Dividing by -dt turns the negative log of a discount factor into a positive rate; dt
            // of zero gives an infinite or NaN result.
            return ( Math.log(callPrice + payoff) / -dt );
        }
        
        /**
         * callEuropean()<br>
         * European call given a European put
         *
         * @param double putPrice
         * @param double spotPrice
         * @param double strikePrice
         * @param double rate
         * @param double dt
         * @return double
         */
        public double callEuropean(double putPrice, double spotPrice, double strikePrice, double rate, double dt) {
            // Put-call parity without dividends; every input enters linearly except rate and dt,
            // which appear only through the discount factor.
            return ( putPrice + spotPrice - strikePrice * Math.exp(-rate * dt) );
        }
        
        /**
         * putEuropean()<br>
         * European put given a European call
         *
         * @param double callPrice
         * @param double spotPrice
         * @param double strikePrice
         * @param double rate
         * @param double dt
         * @return double
         */
        public double putEuropean(double callPrice, double spotPrice, double strikePrice, double rate, double dt) {
            // The same parity solved for the put; feeding in the output of callEuropean with
            // identical spot, strike, rate and dt reproduces the original put up to rounding.
            return ( callPrice - spotPrice + strikePrice * Math.exp(-rate * dt) );
        }
        
        /**
         * interestEuropean()<br>
         * Interest rate given both a European call and put
         *
         * @param double callPrice
         * @param double putPrice
         * @param double spotPrice
         * @param double strikePrice
         * @param double dt
         * @return double
         */
        public double interestEuropean(double callPrice, double putPrice, double spotPrice, double strikePrice, double dt) {
            // -1/dt is evaluated before the multiplication, so dt of zero yields an infinite
            // factor times the log rather than an exception.
            return (
                    -1.0 / dt * Math.log( (spotPrice + putPrice - callPrice) / strikePrice ) );
        }
        
        /**
         * callEuropeanWithDividends()<br>
         * European call given a European put under dividends
         *
         * @param double putPrice
         * @param double dividendYield
         * @param double spotPrice
         * @param double strikePrice
         * @param double rate
         * @param double dt
         * @return double
         */
        public double callEuropeanWithDividends(double putPrice, double dividendYield, double spotPrice, double strikePrice, double rate, double dt) {
            // With dividendYield 0 the first exponential is 1, and the result matches callEuropean
            // exactly.
            return ( putPrice + spotPrice * Math.exp(-dividendYield * dt) - strikePrice * Math.exp(-rate * dt) );
        }
        
        /**
         * putEuropeanWithDividends()<br>
         * European put given a European call under dividends
         *
         * @param double callPrice
         * @param double dividendYield
         * @param double spotPrice
         * @param double strikePrice
         * @param double rate
         * @param double dt
         * @return double
         */
        public double putEuropeanWithDividends(double callPrice, double dividendYield, double spotPrice, double strikePrice, double rate, double dt) {
            // Mirror of the call version; both exponentials use the same dt, so rate and yield
            // must be per year in the same unit as dt.
            return (callPrice - spotPrice * Math.exp(-dividendYield * dt) + strikePrice * Math.exp(-rate * dt) );
        }
        
    }
    
    /**
     * Static, so all PutCallParity objects in one virtual machine draw on a single budget of 400
     * calls; shown code never raises it again, and it starts fresh only in a new virtual machine,
     * as the exception message says.
     */
    private static int creditsLeft = 400;
    /**
     * Tests for zero before decrementing, so calls 1 to 400 succeed and call 401 and every later
     * one throw before any computation.
     */
    private void payUp() throws PutCallParityDemoException {
        if (creditsLeft == 0) {
            throw new PutCallParityDemoException("The demo version of the `PutCallParity' class became unavailable after 400 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
        } 
        creditsLeft--;
    }
    
}
