package syvodex.lib.finance.pricing.contracts.standard;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contexts.ForwardRateContext;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMomentsContract;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMomentsContractCommon;
import syvodex.lib.finance.pricing.contracts.GeneralContract;
import syvodex.lib.finance.pricing.contracts.Path;
import syvodex.lib.finance.pricing.core.contracts.Contracts;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * Swap of two principals, each valued either by a context name or by a contract and its pricer,
 * with coupons paid at the forward rates found on the path.
 *
 * The principals are exchanged at expiry; if expiry does not fall on a coupon moment,
 * it is added as a separate final moment.
 */
public class SwapForward
	   	extends FixedExchangeMomentsContractCommon
        implements FixedExchangeMomentsContract {
    /**
     * The type and size of one of the underlying principal amounts.
     */
    private double principal1;
    /**
     * The type and size of the other underlying principal amounts.
     */
    private double principal2;
    /**
     * The type of interest rate of one of the underlying principal amounts.
     */
    private String interestContext1;
    /**
     * The type of interest rate of the other underlying principal amount.
     */
    private String interestContext2;

    /**
     * One underlying value to use to calculate payoffs.
     */
    private String valueContext1;
    /**
     * The other underlying value to use to calculate payoffs.
     */
    private String valueContext2;

    /**
     * Transient, so this is null after deserialization. needsUpdatedModel then returns false when
     * both contracts are lost.
     */
    private transient GeneralContract valueContract1 = null;

    private transient GeneralContract valueContract2 = null;

    /**
     * The pricer for the underlying value of principal 1.
     * This can be null if the underlying is set entirely by its context name.
     */
    private Pricer pricer1;

    /**
     * The pricer for the underlying value of principal 2.
     * This can be null if the underlying is set entirely by its context name.
     */
    private Pricer pricer2;

    /**
     * The single expiry moment.
     */
    private double expiry;
    /**
     * The disburstment and redemption moments of the contract.
     */
    private double[] moments;

    /**
     * Whether the payment of principal and coupon coincide.
     */
    private boolean principalCouponCoincidence;

    /**
     * The <b>main</b> constructor of {@link SwapForward}.
     * Underlying values can be set by context names <em>or</em> via general contracts and pricers.
     *
     * @param principal1        the type and size of one of the underlying principal amounts
     * @param principal2        the type and size of the other underlying principal amount
     * @param interestContext1  the type of interest rate of one of the underlying principal amounts
     * @param interestContext2  the type of interest rate of the other underlying principal amount
     * @param valueContext1     the context name to find the value of one of the principal amounts
     * @param valueContext2     the context name to find the value of the other principal amount
     * @param valueContract1    the contract for valuing one principal amount
     * @param valueContract2    the contract for valuing the other principal amount
     * @param pricer1           the pricer to price the first underlying security
     * @param pricer2           the pricer to price the second underlying security
     * @param start             the start moment.
     * @param step              the payment interval
     * @param expiry            the expiry moment.
     */
    private SwapForward(double principal1,
						double principal2,
						String interestContext1,
						String interestContext2,
						String valueContext1,
						String valueContext2,
						GeneralContract valueContract1,
						GeneralContract valueContract2,
						Pricer pricer1,
						Pricer pricer2,
						double start,
						double step,
						double expiry) {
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

        // Same schedule as InterestRateSwapSpot: start 0, step 0.5, expiry 1.8 gives moments for 0
        // to 1.5 plus 1.8. A start after expiry leaves the vector empty, and lastElement throws
        // NoSuchElementException.
        Vector v = new Vector();
        for (double t = start; t <= expiry + 1e-9; t += step) {
            v.add(new Double((Math.abs(t - expiry) < 1e-9) ? expiry : t));
        }

        if (((Double) v.lastElement()).doubleValue() == expiry) {
            // Payment of principal and coupon coincide.
            moments = new double[v.size()];
            moments[v.size() - 1] = expiry;
            principalCouponCoincidence = true;
        } else {
            // Payment of principal and coupon do not coincide.
            moments = new double[v.size() + 1];
            moments[v.size()] = expiry;
            principalCouponCoincidence = false;
        }

        // Copying starts at index 0, so moments[0] holds the start moment.
        for (int i = 0; i <= v.size() - 1; i++) {
            moments[i] = ((Double) v.get(i)).doubleValue();
        }
    }

    /**
     * Constructor of {@link SwapForward} using underlying values from context names.
     *
     * @param principal1        the type and size of one of the underlying principal amounts
     * @param principal2        the type and size of the other underlying principal amount
     * @param interestContext1  the type of interest rate of one of the underlying principal amounts
     * @param interestContext2  the type of interest rate of the other underlying principal amount
     * @param valueContext1     the context name to find the value of one of the principal amounts
     * @param valueContext2     the context name to find the value of the other principal amount
     * @param start             the start moment.
     * @param step              the payment interval
     * @param expiry            the expiry moment.
     */
    public SwapForward(double principal1,
					   double principal2,
					   String interestContext1,
					   String interestContext2,
					   String valueContext1,
					   String valueContext2,
					   double start,
					   double step,
					   double expiry) {
    	this( principal1, principal2, interestContext1, interestContext2, 
    	valueContext1, valueContext2, null, null, null, null, 
    	start, step, expiry);
    }

    /**
     * Constructor of {@link SwapForward} using an underlying contract and pricer to value principal 1.
     *
     * @param principal1        the type and size of one of the underlying principal amounts
     * @param principal2        the type and size of the other underlying principal amount
     * @param interestContext1  the type of interest rate of one of the underlying principal amounts
     * @param interestContext2  the type of interest rate of the other underlying principal amount
     * @param valueContract1    the contract for valuing one principal amount
     * @param pricer1           the pricer to price the first underlying security
     * @param valueContext2     the context name to find the value of the other principal amount
     * @param start             the start moment.
     * @param step              the payment interval
     * @param expiry            the expiry moment.
     */
    public SwapForward(double principal1,
					   double principal2,
					   String interestContext1,
					   String interestContext2,
					   GeneralContract valueContract1,
					   Pricer pricer1,
                       String valueContext2,
					   double start,
					   double step,
					   double expiry) {
    	this( principal1, principal2, interestContext1, interestContext2, 
    	null, valueContext2, valueContract1, null, 
    	pricer1, null, start, step, expiry);
    }

    /**
     * Constructor of {@link SwapForward} using an underlying contract and pricer to value principal 2.
     *
     * @param principal1        the type and size of one of the underlying principal amounts
     * @param principal2        the type and size of the other underlying principal amount
     * @param interestContext1  the type of interest rate of one of the underlying principal amounts
     * @param interestContext2  the type of interest rate of the other underlying principal amount
     * @param valueContext1     the context name to find the value of one of the principal amounts
     * @param valueContract2    the contract for valuing the other principal amount
     * @param pricer2           the pricer to price the second underlying security
     * @param start             the start moment.
     * @param step              the payment interval
     * @param expiry            the expiry moment.
     */
    public SwapForward(double principal1,
					   double principal2,
					   String interestContext1,
					   String interestContext2,
					   String valueContext1,
					   GeneralContract valueContract2,
					   Pricer pricer2,
					   double start,
					   double step,
					   double expiry) {
    	this( principal1, principal2, interestContext1, interestContext2, 
    	valueContext1, null, null, valueContract2, 
    	null, pricer2, start, step, expiry);
    }

    /**
     * Constructor of {@link SwapForward} using underlying contracts and pricers to value both principals.
     *
     * @param principal1        the type and size of one of the underlying principal amounts
     * @param principal2        the type and size of the other underlying principal amount
     * @param interestContext1  the type of interest rate of one of the underlying principal amounts
     * @param interestContext2  the type of interest rate of the other underlying principal amount
     * @param valueContract1    the contract for valuing one principal amount
     * @param pricer1           the pricer to price the first underlying security
     * @param valueContract2    the contract for valuing the other principal amount
     * @param pricer2           the pricer to price the second underlying security
     * @param start             the start moment.
     * @param step              the payment interval
     * @param expiry            the expiry moment.
     */
    public SwapForward(double principal1,
					   double principal2,
					   String interestContext1,
					   String interestContext2,
					   GeneralContract valueContract1,
					   Pricer pricer1,
					   GeneralContract valueContract2,
					   Pricer pricer2,
					   double start,
					   double step,
					   double expiry) {
    	this( principal1, principal2, interestContext1, interestContext2, 
    	null, null, valueContract1, valueContract2, 
    	pricer1, pricer2, start, step, expiry);
    }

    // Implement the contract interface.

    public double[] getMoments() {
        return moments;
    }

    public int getNMoments() {
        return moments.length;
    }

    public double getPayoff(int i, ContextGraph contexts, Path path, StochasticDifferentialModel model)
            throws BondsException {
        double rf, rf2;

        // Moment 0 only opens the first period and pays nothing.
        if (i == 0)
            return 0;

        // The principals are revalued at every moment, unlike the spot swap. Each factor scales
        // both the coupon and the final exchange of that leg.
        rf = Contracts.getUnderlyingValue(moments[i],
        								  contexts,
        								  model,
        								  valueContext1,
        								  valueContract1,
        								  pricer1,
        								  -1);
        rf2 = Contracts.getUnderlyingValue(moments[i],
			contexts,
			model,
			valueContext2,
			valueContract2,
			pricer2,
			-1);

		// Every moment but the last carries a coupon. The last one also carries a coupon when it
		// lies on the coupon grid.
		if ((i < getNMoments() - 1) || principalCouponCoincidence) {
            // Interim cash flows, at the forward rates seen on the path at the previous moment.
			double t_previous = moments[i - 1];
			double t_next = moments[i];
			ContextGraph graph = path.getContextGraphAt(t_previous);
			Context forwardContext1 = graph.findByName(interestContext1);
			Context forwardContext2 = graph.findByName(interestContext2);
			double rate1 = ((ForwardRateContext) forwardContext1).getForwardRate(t_previous, t_next);
			double rate2 = ((ForwardRateContext) forwardContext2).getForwardRate(t_previous, t_next);

            // Leg 1 is paid and leg 2 is received, each scaled by its revaluation factor.
            double total = -rate1 * rf * principal1 + rate2 * rf2 * principal2;
            if (i == getNMoments() - 1) {
                // Final disbursement of principal.
                total += -rf * principal1 + rf2 * principal2;
            }
            return total;
        } else {
            // Final exchange of principals.
            return -rf * principal1 + rf2 * principal2;
        }
    }

    public double getExpiry() {
        return expiry;
    }

    public boolean needsUpdatedModel() {
        // An updated model is needed only when at least one leg is valued through a contract and
        // pricer. Context-only legs read the contexts directly.
        if ( this.valueContract1 == null && this.valueContract2 == null ) {
        	return false;
        }
        return true;
    }

}
