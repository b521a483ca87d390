/*
 * Prices single-asset options by stepping a finite-difference grid back from a payoff, using drift
 * r − q and a constant volatility. It also defines the interest-rate contracts, the short-rate
 * model and the path-statistic rules that feed that pricing. A FiniteDifference instance first
 * gets a PayoffFunction and a Boundaries object. Its public entry points then validate the grid
 * settings and pick the explicit, fully implicit or Crank-Nicholson solver by code 6, 7 or 8. They
 * either return the whole price vector or the node nearest the spot. The contract classes describe
 * settlement moments and payoffs, which a Pricer and a StochasticDifferentialModel evaluate
 * against a ContextGraph or a Path.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.Vector;

/**
 * Serializable container for the pricing types below; it declares no fields or methods of its own.
 */
public class BlackScholes implements Serializable {
    

    /**
     * Groups contract types, rate contexts, boundary and payoff interfaces and the
     * finite-difference engine. FiniteDifference and the SPD updaters are non-static, so they
     * exist only through an instance of this class and can reach its multiFiniteDifferencing.
     */
    private static class BlackScholesImplementation implements Serializable {
        
        /**
         * A real function fixed at one value, usable wherever a Function with derivatives of any
         * order is needed, such as the long-term rate that Vasicek hands to HullWhite.
         */
        private static class ConstantFunction extends ConstFImpl implements KOrderDiff {
            /**
             * The value is stored by ConstFImpl and read back through getConstantValue.
             */
            public ConstantFunction(double value) {
                super(value, 1);
            }
            
            /**
             * @param x			could be any real number
             * @return			the function constant value.
             */	
            public double getValueAt(double x) {
                // x is ignored, so every point yields the stored value.
                return getConstantValue();
            }
            
            /**
             * @param k		is the order of derivative
             * 
             * @return		zero (the k order derivative of a constant function)
             */
            public double getKOrderDerivative(int k, double x) {
                return 0.0;
            }
        
            /**
             * Order 0 yields a fresh constant with the same value; any other order, negative ones
             * included, yields the zero function, so differentiating one fixed at 0.05 with order
             * 1 gives one fixed at 0.0.
             */
            public Function differentiate(int order) {
                if (order == 0)
                    return new ConstantFunction(getConstantValue());
                else
                    return new ConstantFunction(0.0);
            }
        }
        
        
        
        
        
        /**
         * Context that also quotes forward rates; VanillaInterestRateSwapForward casts the context
         * it finds by name to this type, so any other type there raises ClassCastException.
         */
        private interface ForwardRateContext extends SpotRateContext {
            
            public abstract double getInstantaneousForwardRate(double time) throws NotDefinedException;
            
            /**
             * Rate agreed for the interval from t to T; the forward swap passes its previous and
             * current settlement moments.
             */
            public abstract double getForwardRate(double t, double T) throws NotDefinedException;
            
        }
        
        
        /**
         * Context exposing the current short rate, read by VanillaInterestRateSwapSpot and by
         * Vasicek when it rebuilds itself.
         */
        private interface SpotRateContext extends ScalarContext {
            
            public double getSpotRate() throws EvaluationException;
            
        }
        
        
        /**
         * Base for contracts whose payoff depends only on the settlement index, never on market
         * state.
         */
        private abstract static class DeterministContractCommon extends RegularPayoffContractCommon implements DeterministContract {
            private DeterministContractCommon() {
            }
            
            public abstract double getPayoff(int i) throws EvaluationException;
            
            /**
             * Ignores the graph and model and forwards to the one-argument form, so a subclass
             * supplies only getPayoff(int).
             */
            public double getPayoff(int i, ContextGraph n, StochasticDifferentialModel m) throws EvaluationException {
                return getPayoff(i);
            }
        
        }
        
        
        /**
         * Contract whose payoff at index i is known without any context or model.
         */
        private interface DeterministContract extends RegularPayoffContract {
            
            public abstract double getPayoff(int i) throws EvaluationException;
        
        
        }
        
        
        /**
         * Raised by constructors when an argument is null or out of range, passing a message, a
         * cause or both to EvaluationException.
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
         * Pays a fixed principal once, at its expiry, whatever the market does.
         */
        private static class ZeroCouponBond extends DeterministContractCommon implements DeterministContract {
            
            private double principal;
            private double expiry;
            
            public ZeroCouponBond(double principal, double expiry) {
                this.principal = principal;
                this.expiry = expiry;
            }
            
            /**
             * A new one-element array is built on each call, so a caller may alter it without
             * affecting the bond.
             */
            public double[] getMoments() {
                double[] moments = new double[1];
                moments[0] = expiry;
                return moments;
            }
            
            
            public int getNMoments() {
                return 1;
            }
        
            /**
             * Returns the principal for any index, since only one moment exists.
             */
            public double getPayoff(int moment) {
                return principal;
            }
            
            public double getExpiry(){
                return expiry;
            }
            
            
            /**
             * False because the payoff never consults a model.
             */
            public boolean needsUpdatedModel() {
                return false;
            }
        
        
        } 
        
        
        /**
         * Swap settled at each coupon date that exchanges a fixed rate for the forward rate set at
         * the previous date, both on the same principal. The payoff is positive when the forward
         * rate exceeds the fixed one.
         */
        private static class VanillaInterestRateSwapForward extends FixedExchangeMomentsContractCommon implements FixedExchangeMomentsContract {
            private double principal;
            private double fixedRate;
            /**
             * Name looked up in the path's context graph to find the ForwardRateContext.
             */
            private String interestContext;
            private double expiry;
            /**
             * Settlement times in increasing order, filled once by the constructor and handed out
             * as the same array by getMoments.
             */
            private double[] moments;
        
            /**
             * A null interestContext throws InvalidParametersException before any moment is built.
             */
            public VanillaInterestRateSwapForward(double principal, double fixedRate, String interestContext, double initMoment, double coupon, double expiry) throws InvalidParametersException {
                this.principal = principal;
                this.fixedRate = fixedRate;
                if (interestContext == null)
                    throw new InvalidParametersException("Parameter interestContext cannot be null");
                else
                    this.interestContext = interestContext;
                this.expiry = expiry;
                Vector morments = new Vector();
                // Moments run from initMoment in steps of coupon up to and including expiry;
                // initMoment 0.5, coupon 0.5 and expiry 2.0 give 0.5, 1.0, 1.5 and 2.0. Coupon
                // must be positive for the loop to end.
                for (double tk = initMoment; tk <= expiry; tk += coupon)
                    morments.add(new Double(tk));
                // fails when no moment lies within the expiry
                ((Double)morments.lastElement()).doubleValue();
                // now let's finally fill the moments array.
                moments = new double[morments.size()];
                // Unboxes the collected Doubles into the primitive array in the same order.
                for (int n = 0; n <= moments.length-1; ++n)
                    moments[n] = ((Double)morments.get(n)).doubleValue();
            }
            
            
            
            /**
             * The internal array itself is returned, so a caller that writes to it changes later
             * payoffs.
             */
            public double[] getMoments() {
                return moments;
            }
            
            public int getNMoments() {
                return moments.length;
            }
            
            // Forward rate over the period from the previous moment to this one
            public double getPayoff(int moment, ContextGraph node, Path path, StochasticDifferentialModel model) throws EvaluationException {
                // moment must be at least 1 because the previous moment opens the accrual period;
                // index 0 raises ArrayIndexOutOfBoundsException, so the first moment never pays.
                double tk_1 = moments[moment-1];
                double tk = moments[moment];
                // The context is read from the path at the start of the period, not at its end.
                ForwardRateContext ctx = (ForwardRateContext)path.getContextGraphAt(tk_1).findByName(interestContext);
                double forwardRate = ctx.getForwardRate(tk_1, tk);
                // Net amount principal × (forward − fixed): principal 100, fixed 0.05 and forward
                // 0.06 give 1.0, while a forward of 0.04 gives −1.0.
                return - fixedRate * principal + forwardRate * principal;
            }
            
            public double getExpiry(){
                return expiry;
            }
            
            /**
             * False; rates come from the path rather than from a re-evaluated model.
             */
            public boolean needsUpdatedModel() {
                return false;
            }
            
        }
        
        
        
        /**
         * Option whose underlying is a zero-coupon bond valued through the given pricer, with the
         * call or put payoff of VanillaOption applied to that value at the option expiry.
         */
        private static class ZeroCouponBondOption extends VanillaOption {
            
            public ZeroCouponBondOption(int type, double expiry, double strike, double amount, boolean isAmerican, Pricer pricer,
                    double bondPrincipal, double bondExpiry) throws InvalidParametersException {
                // The bond is built first and passed as the underlying contract, so a null pricer
                // is rejected by the VanillaOption constructor.
                super(new ZeroCouponBond(bondPrincipal, bondExpiry), pricer, type, expiry, strike, amount, isAmerican);
            }
            
        } 
        
        
        /**
         * Stand-alone call on a zero-coupon bond. At maturity the bond is priced with the model
         * supplied at that node, and the payoff is its excess over the strike.
         */
        private static class ZeroCouponBondOptionExample extends RegularPayoffContractCommon implements RegularPayoffContract {
            
            double maturity;
            double strike;
            boolean isAmerican;
            RegularPayoffContract bond;
            Pricer pricer;
            
            ZeroCouponBondOptionExample(double maturity, double strike, boolean isAmerican, double bondPrincipal, double bondExpiry, 
                    Pricer pricer) {
                this.maturity = maturity;
                this.strike = strike;
                this.isAmerican = isAmerican;
                this.bond = new ZeroCouponBond(bondPrincipal, bondExpiry);
                this.pricer = pricer;
            }
            
            
            public double getExpiry(){
                return maturity;
            }
            
            
            public double[] getMoments() {
                double[] out = new double[1];
                out[0] = maturity;
                return out;
            }
            
            public int getNMoments() {
                return 1;
            }
        
        
            public double getPayoff(int i, ContextGraph n, StochasticDifferentialModel m) throws EvaluationException {
                // The bond is priced with the model handed in at this node, valued at the option
                // maturity; this is why needsUpdatedModel returns true.
                double S = pricer.getFairValue(bond, m, maturity).getPrice();
                // A strike of 95 against a bond worth 97 yields 2; a bond worth 93 yields 0.
                return Math.max(S - strike, 0.0);
            }
            
           
            // 1 for American exercise, 0 for European
            public int getEarlyExercise() {
                if (isAmerican)
                    return 1;
                else
                    return 0;
            }
            
            public boolean needsUpdatedModel() {
                // True, as the payoff calls the pricer with the current node's model.
                return true;
            }
        
        
        }
        
        
        /**
         * Swap settled at each coupon date that exchanges a fixed rate for the spot rate current
         * at that node, on one principal.
         */
        private static class VanillaInterestRateSwapSpot extends RegularPayoffContractCommon implements RegularPayoffContract {
            
            private double principal;
            private double fixedRate;
            /**
             * Name of the SpotRateContext in the node's graph.
             */
            private String interestContext;
            private double expiry;
            private double[] moments;
        
            /**
             * Builds moments by the same rule as the forward swap, after rejecting a null
             * interestContext.
             */
            public VanillaInterestRateSwapSpot(double principal, double fixedRate, String interestContext, double initMoment, double coupon, double expiry) throws InvalidParametersException {
                this.principal = principal;
                this.fixedRate = fixedRate;
                if (interestContext == null)
                    throw new InvalidParametersException("Parameter interestContext cannot be null");
                else
                    this.interestContext = interestContext;
                this.expiry = expiry;
                Vector morments = new Vector();
                for (double tk = initMoment; tk <= expiry; tk += coupon)
                    morments.add(new Double(tk));
                // fails when no moment lies within the expiry
                ((Double)morments.lastElement()).doubleValue();
                // now let's finally fill the moment array
                moments = new double[morments.size()];
                for (int moment = 0; moment <= moments.length-1; ++moment)
                    moments[moment] = ((Double)morments.get(moment)).doubleValue();
            }
            
            
            
            public double[] getMoments() {
                return moments;
            }
            
            public int getNMoments() {
                return moments.length;
            }
            
            
            /**
             * Unlike the forward swap, every moment pays, the first included, and the index is not
             * used; the rate comes from the node passed in.
             */
            public double getPayoff(int moment, ContextGraph node, StochasticDifferentialModel model) throws EvaluationException {		
                SpotRateContext ctx = (SpotRateContext)node.findByName(interestContext);
                double spotRate = ctx.getSpotRate();
                // Principal 100, fixed 0.05 and spot 0.07 give 2.0.
                return	 (- fixedRate * principal +  spotRate * principal);
            }
            
            public double getExpiry(){
                return expiry;		
            }
            
            public boolean needsUpdatedModel() {
                return false;
            }
            
        }
        
        /**
         * Call or put on an underlying given in one of three ways: with neither a context name nor
         * a contract, by a named context, or by another contract priced with its own pricer. All
         * three resolve the value through Contracts.getUnderlyingValue.
         */
        private static class VanillaOption extends RegularPayoffContractCommon implements RegularPayoffContract {
            
            /**
             * Only CALL and PUT pass the constructor check; any other type code throws.
             */
            static public final int CALL = 0;
            static public final int PUT = 1;
            
            private double expiry;
            private double strike;
            private double amount;
            private int type;
            private boolean isAmerican;
        	private String underlyingContextName = null;
        	/**
        	 * Transient, so it is not serialized; after deserialization it is null and
        	 * needsUpdatedModel reports false.
        	 */
        	private transient GeneralContract underlyingContract = null;
        	private Pricer underlyingPricer = null;
        	
            /**
             * Base constructor that the other two call first; a type code other than CALL or PUT
             * aborts construction.
             */
            public VanillaOption(int type, double expiry, double strike, double amount, boolean isAmerican) throws InvalidParametersException {
                this.expiry = expiry;
                this.strike = strike;
                if (type == VanillaOption.CALL || type == VanillaOption.PUT)
                    this.type = type;
                else
                    throw new InvalidParametersException("Parameter type must be either CALL or PUT");
                this.amount = amount;
                this.isAmerican = isAmerican;
            }
        	
        	/**
        	 * Runs the base checks first, then rejects a null context name.
        	 */
        	public VanillaOption(String underlyingContextName, int type, double expiry, double strike, double amount, boolean isAmerican) throws InvalidParametersException {
                this(type, expiry, strike, amount, isAmerican);
        		if (underlyingContextName == null)
        		    throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
        		else
        			this.underlyingContextName = underlyingContextName;
            }
        	
        	/**
        	 * Runs the base checks, then rejects a null contract and after that a null pricer, in
        	 * that order.
        	 */
        	public VanillaOption(GeneralContract underlyingContract, Pricer underlyingPricer,
        			int type, double expiry, double strike, double amount, boolean isAmerican) throws InvalidParametersException {
                this (type, expiry, strike, amount, isAmerican);
        		if (underlyingContract == null)
        		    throw new InvalidParametersException("Parameter underlyingContract cannot be null");
        		else 
        			this.underlyingContract = underlyingContract;
        		if (underlyingPricer == null)
        		    throw new InvalidParametersException("Parameter underlyingPricer cannot be null");
        		else
        			this.underlyingPricer = underlyingPricer;
        	}
        	
            public double getExpiry(){
                return expiry;
            }
            
            /**
             * One settlement at expiry, with a fresh array on each call.
             */
            public double[] getMoments() {
                double[] moments = new double[1];
                moments[0] = expiry;
                return moments;
            }
            
            public int getNMoments() {
                return 1;
            }
            
            public double getPayoff(int moment, ContextGraph node, StochasticDifferentialModel model) throws EvaluationException {
            	// The underlying value is requested at the option expiry for this node and model,
            	// with whichever of context name, contract and pricer the option holds; the unset
            	// ones go in as null.
            	double underlyingValue = Contracts.getUnderlyingValue(expiry, node, model, underlyingContextName, underlyingContract, underlyingPricer, 2);
            	// Amount 2, strike 100 and underlying 110 give a call payoff of 20 and a put
            	// payoff of 0; an underlying of 90 gives 0 and 20.
            	if (type == VanillaOption.CALL)
            		return amount * Math.max(underlyingValue - strike, 0.0);
            	else
            		return amount * Math.max(strike - underlyingValue, 0.0);
            }
            
        
            // 1 for American exercise, 0 for European
            public int getEarlyExercise() {
                if (isAmerican)
                    return 1;
                else 
                    return 0;
            }
            
            /**
             * True only when a contract must be priced, since that pricing uses the current model.
             */
            public boolean needsUpdatedModel() {
        		if (underlyingContract == null)
        			return false;
        		return true;
        	}
        
        
        }
        
        
        /**
         * Option on a spot-settled interest-rate swap built from the swap parameters and priced
         * through the supplied pricer.
         */
        private static class VanillaSwaptionSpot extends VanillaOption {    
        
            VanillaSwaptionSpot(int type, double expiry, double strike, double amount, boolean isAmerican,
                    Pricer pricer, double swapPrincipal, double swapFixedRate, String swapInterestContext,
                    double swapInitMoment, double swapCoupon, double swapExpiry) throws InvalidParametersException {
                // Swap parameter errors are raised by the swap constructor before any option check
                // runs.
                super(new VanillaInterestRateSwapSpot(swapPrincipal, swapFixedRate, swapInterestContext, swapInitMoment, swapCoupon, swapExpiry),
                        pricer, type, expiry, strike, amount, isAmerican);
            }
            
        } 
        
        
        /**
         * Shared base for contracts whose payoff reads only the present node; it supplies the
         * dependency order of each context variable.
         */
        private abstract static class RegularPayoffContractCommon extends FixedExchangeMarkovContractCommon implements RegularPayoffContract {
        
        	private RegularPayoffContractCommon() {}
        	
            /**
             * Returns a clone of n in which every variable is set to dependency order 1.0; all
             * writes go to the clone.
             */
            public ContextGraph getMaxDependencyOrder(ContextGraph n) throws EvaluationException {
                int i;
                ContextGraph returnValue = (ContextGraph)n.clone();
                for (i = 0; i <= returnValue.getNVariables()-1; ++i) {
                    if (n.getNode(i).hasType(9)) {
                        returnValue.setVariable(i, 0.0);
                    }
                    returnValue.setVariable(i, 1.0); // dep order 1
                }
                return returnValue;           
            }
        
        }
        
        
        
        /**
         * Contract interface extended with the per-variable dependency order.
         */
        private interface RegularPayoffContract extends FixedExchangeMarkovContract {
    		 
        	public ContextGraph getMaxDependencyOrder(ContextGraph n) throws EvaluationException;
    	}
        
        /**
         * Interface to describe financial contracts whose moments are known in advance.
         */
        private interface FixedExchangeMomentsContract extends GeneralContract {
            
            /**
             * Returns array of times at which contract can be settled.
             */
            public double[] getMoments();
            
            /**
             * Getter method for the number of moments.
             * 
             * @return the number of moments.
             */
            public int getNMoments();
            
            /**
             * Returns the payoff at the given moment.
             * 
             * @param moment int             index into moment array
             * @param node ContextGraph      graph used to compute the payoff
             * @param path Path
             * @param model StochasticDifferentialModel
             * @return double                the value of the payoff.
             */
            public double getPayoff(int moment, ContextGraph node, Path path, StochasticDifferentialModel model) throws EvaluationException; 
            
            public int getFirstMoment(double t);
            
        }
        
        /**
         * Checked exception of the finite-difference code, raised for invalid algorithm or
         * path-dependency codes and for failures while stepping the grid; it keeps the
         * implementation instance that raised it.
         */
        private static class ExoticOptionsException extends Exception {
        	private final BlackScholesImplementation implement;

        	public ExoticOptionsException(BlackScholesImplementation bsi) {
        		super();
        		implement = bsi;
        	}

        	public ExoticOptionsException(BlackScholesImplementation bsi, String err) {
        		super(err);
        		implement = bsi;
        	}
        }
        
        /**
         * Root type of every contract here; because it extends Serializable, the non-transient
         * fields of each contract must be serializable too.
         */
        private interface GeneralContract extends Serializable {
            
            /**
             * Returns the cash exchanges accumulated between start and end.
             *
             *@param start double            start time
             *@param end double              end time
             *@param node ContextGraph       graph used to compute cash exchanges
             *@param path Path   
             *@param model StochasticDifferentialModel
             *@return CashExchange
             */
        	public CashExchange[] getAccumulatedCashflow(double start, double end, ContextGraph node, Path path,  StochasticDifferentialModel model) throws EvaluationException;

            
            /**
             * Returns date of maturity.
             * 
             * @return time to expiry in years.
             */
            public abstract double getExpiry();
            
            /**
             * Says whether the contract needs an updated model to be computed.
             */
            public abstract boolean needsUpdatedModel();
            
        }
        
        
        /**
         * Trajectory of context graphs that can be read by continuous time or by step index; the
         * forward swap reads rates from it at past moments.
         */
        private interface Path {
            
            public int getNInitSteps();
            
            public ContextGraph getContextGraphAt(double time) throws EvaluationException;
            
            public ContextGraph getContextGraphAtDiscreteTime(int step) throws EvaluationException;
            
            public Context getContextAt(double time) throws EvaluationException;
            
            public Context getContextAtDiscreteTime(int step) throws EvaluationException;
            
            public double getTime(int step);
            
            public double getTimeInterval();
            
            public Path getPathViewedFromNode(String nodeName);
            
        }
        
        
        /**
         * Boundary condition for a finite-difference grid, with its kind reported by type().
         */
        private interface Boundaries extends Serializable {
            
            // 0 for Dirichlet boundaries, 1 for Neumann boundaries
            public int type() throws Exception;
            
        }
        
        
        /**
         * Boundary whose value is stated explicitly; the explicit solver asks it for the lower and
         * upper price edge, with upper false and then true.
         */
        private interface DirichletBoundaries extends Boundaries {
            
            public double getValueAt(double time, int dimension, boolean upper, double[] spot, int dims) throws Exception;
            
        }
        
        
        /**
         * Supplies grid values. The explicit solver calls it at time 0 for every price node and,
         * for American exercise, again at each later step, always with a null path.
         */
        private interface PayoffFunction extends Serializable {
            
            public double getValueAt(double time, double[] spot, double[] path, int dims) throws Exception;
            
        }
        
        
        /**
         * Folds the spot at a given step into a running path statistic for strongly path-dependent
         * options, chosen by spdType.
         */
        private interface SPDUpdating {
            
            public double updatingFormula(int step, double pathValue, double spot);
            
        }
        
        
        private class AsianArithmeticUpdating implements SPDUpdating {
            
            public double updatingFormula(int step, double pathValue, double spot) {
                // Running arithmetic mean: step 3, a mean of 10 so far and spot 13 give (2·10 +
                // 13)/3 = 11. Step must be at least 1; at step 1 the result is the spot.
                return ((step - 1.0) * pathValue + spot) / step;
            }
            
        }
        
        
        private class AsianGeometricUpdating implements SPDUpdating {
            
            public double updatingFormula(int step, double pathValue, double spot) {
                // Running geometric mean via logs: step 3, a previous mean of 4 and spot 32 give
                // exp((2·ln 4 + ln 32)/3) = 8. Both values must be positive even at step 1, since
                // zero times the log of zero is NaN.
                return Math.exp(((step - 1.0) * Math.log(pathValue) + Math.log(spot)) / step);
            }
            
        }
        
        
        private class LookbackMaxUpdating implements SPDUpdating {
            
            public double updatingFormula(int step, double pathValue, double spot) {
                // Running maximum; step is not used.
                return Math.max(spot, pathValue);
            }
            
        }
        
        
        private class LookbackMinUpdating implements SPDUpdating {
            
            public double updatingFormula(int step, double pathValue, double spot) {
                // Running minimum; step is not used.
                return Math.min(spot, pathValue);
            }
            
        }
        
        
        /**
         * Vasicek short-rate model expressed as a Hull-White model whose long-term rate is a
         * constant function.
         */
        private static class Vasicek extends HullWhite {
            
            Vasicek(String name, double longTermRate, double meanReversion, double volatility, double spotRate) throws EvaluationException {
                super(name, new ConstantFunction(longTermRate), meanReversion, volatility, spotRate);
            }
            
            
            /**
             * Builds a fresh model with the same name and parameters but the spot rate read from
             * ctx, which must be a SpotRateContext; the long-term level is recovered by evaluating
             * the constant at 0.
             */
            public StochasticDifferentialModel getUpdatedModel(Context ctx, double t) throws EvaluationException {
                SpotRateContext c = (SpotRateContext)ctx;
                return new Vasicek(name, averageLongTermRate.getValueAt(0.0), gamma, sigma, c.getSpotRate());
            }
        
        }
            
        
    
        /**
         * Finite-difference engine for one underlying, plus an adapter for several; the payoff and
         * the boundaries must be set through a constructor or the setters before pricing.
         */
        private class FiniteDifference {
            
            PayoffFunction payoff;
            Boundaries boundaries;
            
            boolean debug_flag = false;
            
            public FiniteDifference() {
                payoff = null;
                boundaries = null;
            }
            
            /**
             * Arguments are cast on entry, so an object of the wrong type raises
             * ClassCastException here rather than during pricing; null passes through.
             */
            public FiniteDifference(Object payoff, Object boundaries) {
                this.payoff = retrieveDeliveryAsPayoffFunction(payoff);
                this.boundaries = retrieveDeliveryAsBoundaries(boundaries);
            }
            
            public void setPayoffFunction(Object payoff) {
                this.payoff = retrieveDeliveryAsPayoffFunction(payoff);
            }
            
            public void setBoundaries(Object boundaries) {
                this.boundaries = retrieveDeliveryAsBoundaries(boundaries);
            }
            
            private PayoffFunction retrieveDeliveryAsPayoffFunction(Object payoff) {
                return (PayoffFunction)payoff;
            }
            
            private Boundaries retrieveDeliveryAsBoundaries(Object bands) {
                return (Boundaries)bands;
            }
        
        
             /**
              * Prices one spot by solving the whole grid and returning the node whose price level
              * n·max/priceNodes lies nearest the spot.
              */
             public double finiteDifferencing (
                     int algorithmType, int earlyExercise, double timeInYears, double spot, double dividendRate, double riskFreeRate,
                     double volatility, double max, int timeNodes, int priceNodes, double thetaFDAlgorithm
                     ) throws ExoticOptionsException {
                 
                 int finalIndex;
                 double[] results1;
                 
                 // Spot 100, max 200 and 100 nodes give a spacing of 2 and index 50.
                 finalIndex = (int) Math.round(spot/(max/priceNodes));
                 // A spot at the top edge, such as 200 above, would give index 100, so it is
                 // clamped to the last node, 99.
                 if (finalIndex >= priceNodes)
                     finalIndex = priceNodes -1;
                 // The entire price vector is solved even though only one entry is used.
                 results1 = finiteDifferencingVector(algorithmType, earlyExercise, timeInYears, dividendRate, riskFreeRate, volatility, max, timeNodes, priceNodes, thetaFDAlgorithm);
                 return results1[finalIndex];
             }
        
        
             
             // algorithmType: 6 explicit, 7 fully implicit, 8 Crank-Nicholson; earlyExercise 1 means American
             public double[] finiteDifferencingVector(
                     int algorithmType, int earlyExercise, double timeInYears, double dividendRate, double riskFreeRate, double volatility, double max,
                     int timeNodes, int priceNodes, double thetaFDAlgorithm
                     ) throws ExoticOptionsException {
                 
                 boolean isAmerican;
                 
                 // The payoff, boundaries, node counts, exercise code, horizon and volatility go
                 // through validate before any solver runs.
                 validate(payoff, boundaries, timeNodes, priceNodes, 1, earlyExercise, timeInYears, volatility, 1.0);
                 // Only code 1 means American; every other value prices a European contract.
                 if (earlyExercise == 1)
                     isAmerican = true;
                 else
                     isAmerican = false;
                 switch (algorithmType) {
                 case 6:
                     // Each solver receives the net drift r − q instead of two rates, so a rate of
                     // 0.05 with dividends of 0.02 gives 0.03.
                     return explicitFD(timeInYears, riskFreeRate - dividendRate, volatility, max, timeNodes, priceNodes, isAmerican);
                 case 7:
                     return implicitFD(timeInYears, riskFreeRate - dividendRate, volatility, max, timeNodes, priceNodes, thetaFDAlgorithm, isAmerican);
                 case 8:
                     return cranckNicholsonFD(timeInYears, riskFreeRate - dividendRate, volatility, max, timeNodes, priceNodes, thetaFDAlgorithm, isAmerican);
                 default:
                     // Any code other than 6, 7 or 8 is rejected.
                     throw new ExoticOptionsException(BlackScholesImplementation.this, "Invalid algorithm type. Valid algorithm types are: EXPLICIT, FULLY_IMPLICIT and CRANK_NICHOLSON.");
                 }
             }
        
        
        
             /**
              * Single-spot form of the path-dependent solver, reading the path node nearest the
              * spot.
              */
             public double finiteDifferencingStronglyPathDependent(
                     int algorithmType, int earlyExercise, int spdType, double timeInYears, double spot, double dividendRate,
                     double riskFreeRate, double volatility, double max, double lower, int maxLogNodes, int maxPathNodes, int maxTimeNodes,
                     double thetaFDAlgorithm, int pathSteps
                     ) throws ExoticOptionsException {
                 int finalIndex;
                 double[] results1;
                 
                 // The spacing is max/maxPathNodes: spot 50, max 100 and 20 nodes give index 10,
                 // clamped below maxPathNodes as in the plain case.
                 finalIndex = (int)Math.round(spot/(max/maxPathNodes));
                 if (finalIndex >= maxPathNodes)
                     finalIndex = maxPathNodes-1;
                 results1 = finiteDifferencingVectorStronglyPathDependent(algorithmType, earlyExercise, spdType, timeInYears, dividendRate, riskFreeRate, volatility, max, lower, maxLogNodes, maxPathNodes, maxTimeNodes, thetaFDAlgorithm, pathSteps);
                 return results1[finalIndex];
             }
              
             
             public double[] finiteDifferencingVectorStronglyPathDependent(
                     int algorithmType, int earlyExercise, int spdType, double timeInYears, double dividendRate, double riskFreeRate,
                     double volatility, double max, double lower, int maxLogNodes, int maxPathNodes, int maxTimeNodes,
                     double thetaFDAlgorithm, int pathSteps
                     ) throws ExoticOptionsException {
                 // Stays null for spdType −1, so the solver gets no updating rule.
                 SPDUpdating spdUpdatingFormula = null;
                 boolean isAmerican;
                 double[][] explicitFDResult;
                 double[] results;
                 
                 // pathSteps is passed to validate as a double, in the slot where the plain solver
                 // passes 1.0.
                 validate(payoff, boundaries, maxLogNodes, maxPathNodes, maxTimeNodes, earlyExercise, timeInYears, volatility, (double) pathSteps);
                 switch (spdType) {
                 case -1:
                     // no updating formula
                     break;
                 case 2:
                     spdUpdatingFormula = new AsianArithmeticUpdating();
                     break;
                 case 3:
                     spdUpdatingFormula = new AsianGeometricUpdating();
                     break;
                 case 4:
                     spdUpdatingFormula = new LookbackMaxUpdating();
                     break;
                 case 5:
                     spdUpdatingFormula = new LookbackMinUpdating();
                     break;
                 default:
                     throw new ExoticOptionsException(BlackScholesImplementation.this, "Invalid strong path dependency type");
                 }
                 if (earlyExercise == 1)
                     isAmerican = true;
                 else
                     isAmerican = false;
                 // Each solver returns an array indexed by path node and then by time node, and
                 // all three receive false as their last argument.
                 switch (algorithmType) {
                 case 6:
                     explicitFDResult = explicitFD_SPD(spdUpdatingFormula, timeInYears, riskFreeRate - dividendRate, volatility, max, lower, maxLogNodes, maxPathNodes, maxTimeNodes, isAmerican, pathSteps, false);
                     break;
                 case 7:
                     explicitFDResult = implicitFD_SPD(spdUpdatingFormula, timeInYears, riskFreeRate - dividendRate, volatility, max, lower, maxLogNodes, maxPathNodes, maxTimeNodes, thetaFDAlgorithm, isAmerican, pathSteps, false);
                     break;
                 case 8:
                     explicitFDResult = cranckNicholsonFD_SPD(spdUpdatingFormula, timeInYears, riskFreeRate - dividendRate, volatility, max, lower, maxLogNodes, maxPathNodes, maxTimeNodes, thetaFDAlgorithm, isAmerican, pathSteps, false);
                     break;
                 default:
                     throw new ExoticOptionsException(BlackScholesImplementation.this, "Invalid algorithm type. Valid algorithm types are: EXPLICIT, FULLY_IMPLICIT and CRANK_NICHOLSON.");
                 }
                 // Samples one value per path node, taking the time column in proportion to the
                 // node index.
                 results = new double[maxPathNodes];
                 for (int n = 0; n <= maxPathNodes-1; ++n) {
                     // integer division
                     int time = Math.round(n * maxTimeNodes / maxPathNodes);
                     // With maxTimeNodes 10 and maxPathNodes 4, nodes 0 to 3 read columns 0, 2, 5
                     // and 7, because the int product is divided before Math.round sees it.
                     results[n] = explicitFDResult[n][time];
                 }
                 return results;
             }
        
        
        
                 /**
                  * Adapter for the enclosing class's multi-asset solver: it fills in missing lower
                  * bounds and turns the exercise code into a boolean.
                  */
                 public double multiFiniteDifferencing(
                         int earlyExercise, double timeInYears, double[] upperB, int dims, double[] lowerB, double initialCondition,
                         double [] volatilities, double[][] correlations, double risklessInterestRate, int timeNodes, int diagonalNodes
                         ) throws ExoticOptionsException {
                     double[] lowerEdges;
                     int i;
                     double result;
                     
                     lowerEdges = new double[dims];
                     // A given lowerB must hold at least dims values; null puts every lower edge
                     // at 0.
                     for (i = 0; i <= dims-1; ++i) {
                         if (lowerB != null)
                             lowerEdges[i] = lowerB[i];
                         else
                             lowerEdges[i] = 0.0;
                     }
                     // Code 1 requests American exercise and anything else European; all other
                     // arguments pass through unchanged.
                     if (earlyExercise == 1)
                         result = BlackScholesImplementation.this.multiFiniteDifferencing(timeInYears, upperB, dims, initialCondition, lowerEdges, volatilities, correlations, risklessInterestRate, timeNodes, diagonalNodes, true);
                     else
                         result = BlackScholesImplementation.this.multiFiniteDifferencing(timeInYears, upperB, dims, initialCondition, lowerEdges, volatilities, correlations, risklessInterestRate, timeNodes, diagonalNodes, false);
                     return result;
                 }
                 
                     
                 /**
                  * Keeps first when second is zero; otherwise it returns the larger value for a
                  * positive second and the smaller one for a negative second, so (3, 5) gives 5,
                  * (3, 1) gives 3 and (−3, −5) gives −5.
                  */
                 double asymmetricMax(double first, double second) {
                     if (second > 0.0)
                         return Math.max(first, second);
                     else if (second == 0.0)
                         return first;
                     else
                         return Math.min(first, second);
                 }
                 
                 /**
                  * Explicit scheme on evenly spaced price levels 0, edges/priceNodes, and so on.
                  * It starts from the payoff at time 0 and advances timeNodes steps of
                  * timeInYears/timeNodes, each interior value built from three neighbours on the
                  * previous layer.
                  */
                 double[] explicitFD(
                         double timeInYears, double drift, double volatility, double edges, int timeNodes, int priceNodes, boolean isAmerican
                         ) throws ExoticOptionsException {
                     
                     double dt = timeInYears/timeNodes;
                     // Price spacing; node n stands for price n·deltaSlash, so the top node lies
                     // one spacing below edges.
                     double deltaSlash = edges/priceNodes;
                     // NB eg -0.5*drift*n*dt + 0.5*volatility*volatility*n*n*dt is the so called "jump probability"
                     double[] prevJ = new double[priceNodes];
                     double[] newJ = new double[priceNodes];
                     // mizArray, deltaArray and pluArray weight the lower, same and upper
                     // neighbour; they sum to 1/(1 + drift·dt), so each step discounts by the net
                     // drift.
                     double[] mizArray = new double[priceNodes];
                     double[] deltaArray = new double[priceNodes];
                     double[] pluArray = new double[priceNodes];
                     double[] mapArray = new double[1];
                     
                     try {
                         // One pass fills the initial layer and the per-node weights, reusing
                         // mapArray as the one-dimensional spot argument.
                         for (int n=0; n<=priceNodes-1; ++n) {
                             mapArray[0] = n * deltaSlash;
                             // The path argument is null here and below, so a payoff used with
                             // this solver must not read it.
                             prevJ[n] = payoff.getValueAt(0.0, mapArray, null, 1);
                             mizArray[n] = (-0.5*drift*n*dt + 0.5*volatility*volatility*n*n*dt)
                             /(1.0 + drift*dt);
                             // This weight stays non-negative only while volatility²·n²·dt ≤ 1;
                             // volatility 0.2 at node 50 needs dt ≤ 0.01.
                             deltaArray[n] = (1.0 - volatility*volatility*n*n*dt)/
                             (1.0 + drift*dt);
                             pluArray[n] = (0.5*drift*n*dt + 0.5*volatility*volatility*n*n*dt)
                             /(1.0 + drift*dt);
                         }
                     } catch (Exception e) {
                         // Any payoff failure is rewrapped with its own text.
                         throw new ExoticOptionsException(BlackScholesImplementation.this, new String("Exception caught while computing results: " + e.toString()));
                     }
                     
                     try {
                         for (int t=1; t<=timeNodes; ++t) {
                             // Only nodes 1 to priceNodes − 2 use the stencil; the two edge nodes
                             // are set by the boundary rule after this loop.
                             for (int n=1; n<=priceNodes-2; ++n) {
                                 newJ[n] = pluArray[n]*prevJ[n+1] + deltaArray[n]*prevJ[n] + mizArray[n]*prevJ[n-1];
                                 if (isAmerican) {
                                     mapArray[0] = n * deltaSlash;
                                     // American exercise compares the continuation value with the
                                     // payoff at the current time through asymmetricMax, which
                                     // takes the larger of the two only when the payoff is
                                     // positive.
                                     newJ[n] = asymmetricMax(newJ[n], payoff.getValueAt(t*dt, mapArray, null, 1));
                                 }
                             }
                             
                             // 0: Dirichlet boundaries, 1: Neumann boundaries
                             if (boundaries.type() == 0) {
                                 try {
                                     // Dirichlet edges come from the boundary object at the
                                     // current step's time, lower edge first.
                                     newJ[0] = ((DirichletBoundaries)boundaries).getValueAt(t*dt, 0, false, mapArray, 1);
                                     newJ[priceNodes-1] = ((DirichletBoundaries)boundaries).getValueAt(t*dt, 0, true, mapArray, 1);
                                 }
                                 catch (ClassCastException e) {
                                     // A Boundaries object that reports type 0 must also implement
                                     // DirichletBoundaries.
                                     throw new ExoticOptionsException(BlackScholesImplementation.this, "Boundary type is BT_DIRICHLET but class does not extend DirichletBoundaries");
                                 }
                             }
                             else if (boundaries.type() == 1) {
                                 // Neumann lower edge: the price-zero node only changes by the
                                 // drift factor, and prices below it are never used.
                                 newJ[0] = (1.0 - drift*dt)*prevJ[0];
                                 // The upper edge is extrapolated linearly from the two nodes
                                 // below it, so priceNodes must be at least 3.
                                 newJ[priceNodes-1] = 2*newJ[priceNodes-2] - newJ[priceNodes-3];
                             }
                             
                             // prevJ gets a copy of the new layer, as the next step overwrites
                             // newJ while still reading prevJ. A boundary type other than 0 or 1
                             // leaves the edges as they were, zero on the first step.
                             for (int n=0; n<=priceNodes-1; ++n)
                                 prevJ[n] = newJ[n];
                         }
                     } catch (Exception e) {
                         throw new ExoticOptionsException(BlackScholesImplementation.this, new String("Exception caught while computing results: " + e.toString()));
                     }
                     // After any step both arrays hold the same values, so the choice matters only
                     // when no step ran, where prevJ still holds the payoff layer.
                     if (timeInYears != 0.0)
                         return newJ;
                     else
                         return prevJ;
                 }
             
        }
    
    }

}
