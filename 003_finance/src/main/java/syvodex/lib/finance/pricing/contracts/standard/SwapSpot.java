/*
 * Values a two-leg swap as a regular-payoff contract: the constructor builds the payment moments
 * from a first moment, a step and the expiry, and getPayoff is then called per moment index with a
 * context graph and a model. Each leg's unit value comes from a named value context or from a
 * subordinate contract with its pricer, through Contracts.getUnderlyingValue. Each leg's coupon is
 * spot rate times value times principal, with leg 1 paid and leg 2 received. Principals are
 * exchanged at expiry, either with the last coupon or on an appended moment.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contexts.SpotRateContext;
import syvodex.lib.finance.pricing.contracts.GeneralContract;
import syvodex.lib.finance.pricing.core.contracts.Contracts;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContract;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContractCommon;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

public class SwapSpot extends RegularPayoffContractCommon implements
        RegularPayoffContract {

    private double principal1;

    private double principal2;

    private String interestContext1;

    private String interestContext2;
    
    private String valueContext1;

    private String valueContext2;
    
    /**
     * Transient, so it is left out of default Java serialization; when set, it and pricer1 value
     * leg 1 in place of valueContext1.
     */
    private transient GeneralContract valueContract1 = null;

    private transient GeneralContract valueContract2 = null;
    
    private Pricer pricer1;
    
    private Pricer pricer2;
    
    private double expiry;
    
    private double[] moments;
    
    /**
     * True when the last moment pays both a coupon and the principal exchange, false when the last
     * moment is an appended moment that pays only the principal exchange.
     */
    private boolean principalCouponCoincidence;
    
    private SwapSpot(double principal1, double principal2,
            String interestContext1, String interestContext2,String valueContext1, String valueContext2, GeneralContract valueContract1, GeneralContract valueContract2,
            Pricer pricer1, Pricer pricer2, double interestRateMoment0, double interestRateMoment1, double expiry)
    {
        this.principal1 = principal1;
        this.principal2 = principal2;
        this.interestContext1 = interestContext1;
        this.interestContext2 = interestContext2;
        this.valueContext1 = valueContext1;
        this.valueContext2 = valueContext2;
        this.valueContract1 = valueContract1;
        this.valueContract2 = valueContract2;
        this.pricer1 = pricer1;
        this.pricer2 = pricer2;
        this.expiry = expiry;
    
        Vector dates = new Vector();
        // A date within 1e-9 of expiry is snapped to exactly expiry so the equality test below
        // holds despite rounding; e.g. start 0.5, step 0.5, expiry 2.0 gives 0.5, 1.0, 1.5, 2.0.
        // The step must be positive for the loop to end, and a start after expiry leaves the list
        // empty, making lastElement throw NoSuchElementException.
        for (double date = interestRateMoment0; date <= expiry + 1e-9; date += interestRateMoment1)
            dates.add(new Double((Math.abs(date - expiry) < 1e-9) ? expiry : date));
    
        // when expiry is not on the coupon grid, it is appended as an extra moment
        if (((Double) dates.lastElement()).doubleValue() == expiry) {
            this.moments = new double[dates.size()];
            this.moments[dates.size() - 1] = expiry;
            principalCouponCoincidence = true;
        }
        else {
            // With the same start and step, expiry 1.8 gives moments 0.5, 1.0, 1.5, 1.8.
            this.moments = new double[dates.size() + 1];
            this.moments[dates.size()] = expiry;
            principalCouponCoincidence = false;
        }
    
        for (int i = 0; i <= dates.size() - 1; i++)
            moments[i] = ((Double) dates.get(i)).doubleValue();
    }
    
    public SwapSpot(double principal1, double principal2,
            String interestContext1, String interestContext2, String valueContext1, String valueContext2, double interestRateMoment0, double interestRateMoment1, double expiry) {
        this(principal1, principal2, interestContext1, interestContext2, valueContext1, valueContext2, null, null, null, null,
                interestRateMoment0, interestRateMoment1, expiry);
    }

    public SwapSpot(double principal1, double principal2,
            String interestContext1, String interestContext2, GeneralContract valueContract1, Pricer pricer1, String valueContext2,
            double interestRateMoment0, double interestRateMoment1, double expiry) {
        this(principal1, principal2, interestContext1, interestContext2, null, valueContext2, valueContract1, null, pricer1, null,
                interestRateMoment0, interestRateMoment1, expiry);
    }

    public SwapSpot(double principal1, double principal2,
            String interestContext1, String interestContext2,String valueContext1, GeneralContract valueContract2, Pricer pricer2, double interestRateMoment0, double interestRateMoment1, double expiry)
    {
        this(principal1, principal2, interestContext1, interestContext2, valueContext1, null, null, valueContract2, null, pricer2,
                interestRateMoment0, interestRateMoment1, expiry);
    
    }
    
    public SwapSpot(double principal1, double principal2,
            String interestContext1, String interestContext2,GeneralContract valueContract1, Pricer pricer1, GeneralContract valueContract2, Pricer pricer2, double interestRateMoment0, double interestRateMoment1, double expiry)
    {
        this(principal1, principal2, interestContext1, interestContext2, null, null, valueContract1, valueContract2, pricer1, pricer2,
                interestRateMoment0, interestRateMoment1, expiry);
    
    }
    
    public double[] getMoments() {
        return moments;
    }

    public int getNMoments() {
        return moments.length;
    }

    public double getPayoff(int momentIndex, ContextGraph graph, StochasticDifferentialModel model) throws BondsException {
        double value1 = Contracts.getUnderlyingValue(moments[momentIndex], graph, model, valueContext1, valueContract1, pricer1, -1);
        double value2 = Contracts.getUnderlyingValue(moments[momentIndex], graph, model, valueContext2, valueContract2, pricer2, -1);
        // The appended moment pays only the principal exchange: leg 1 value times principal1 is
        // paid and leg 2 value times principal2 is received.
        if (momentIndex >= getNMoments() - 1 && !principalCouponCoincidence)
            return -value1 * principal1 + value2 * principal2;
    
        // The named contexts must be SpotRateContext instances, or the cast throws
        // ClassCastException.
        double spotRate1 = ((SpotRateContext) graph.findByName(interestContext1)).getSpotRate();
        double spotRate2 = ((SpotRateContext) graph.findByName(interestContext2)).getSpotRate();
        double p1 = -spotRate1 * value1 * principal1;
        double p2 = spotRate2 * value2 * principal2;
        // e.g. principal1 100, value1 1 and spotRate1 0.05 give p1 = -5; principal2 80, value2 1.3
        // and spotRate2 0.04 give p2 = 4.16; res is -0.84.
        double res = p1 + p2;
        
        // Reached only when expiry is on the grid; with the numbers above it adds -100 + 104, so
        // the last payment is 3.16.
        if (momentIndex == getNMoments() - 1)
            res += -value1 * principal1 + value2 * principal2;
        
        return res;
    }

    public double getExpiry() {
        return expiry;
    }

    public boolean needsUpdatedModel() {
        // True when either leg is valued through a subordinate contract instead of a value
        // context.
        if (valueContract1 == null && valueContract2 == null)
            return false;
        else
            return true;
    }
}
