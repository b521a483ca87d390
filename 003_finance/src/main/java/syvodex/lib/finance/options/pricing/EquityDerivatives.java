/*
 * Prices equity and interest rate contracts by Monte Carlo simulation. The caller picks one
 * interest rate model, one volatility model and one asset price model, sets a contract and
 * optionally a barrier on it, runs a simulation, and then reads the price and its statistics. The
 * public facade forwards every call to a private nested implementation that holds all of this
 * state. Before forwarding, each facade call charges one unit from a static call budget that all
 * instances share. The models are linked by the names RiskFreeRate, Price.Volatility and Price,
 * which the compound model, the barrier and the swap contracts depend on, and results can be read
 * only after runSimulation succeeds.
 */
package syvodex.lib.finance.options.pricing;

import java.io.Serializable;

import syvodex.lib.finance.pricing.EvaluationException;
import syvodex.lib.finance.pricing.MonteCarloPricer;
import syvodex.lib.finance.pricing.MonteCarloResult;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMomentsContract;
import syvodex.lib.finance.pricing.contracts.standard.AsianOptionPathDependent;
import syvodex.lib.finance.pricing.contracts.standard.BarrierContractPathDependent;
import syvodex.lib.finance.pricing.contracts.standard.BinaryOption;
import syvodex.lib.finance.pricing.contracts.standard.CapForward;
import syvodex.lib.finance.pricing.contracts.standard.CapSpot;
import syvodex.lib.finance.pricing.contracts.standard.CouponBond;
import syvodex.lib.finance.pricing.contracts.standard.FloorForward;
import syvodex.lib.finance.pricing.contracts.standard.FloorSpot;
import syvodex.lib.finance.pricing.contracts.standard.Forward;
import syvodex.lib.finance.pricing.contracts.standard.ForwardStartAtTheMoneyOption;
import syvodex.lib.finance.pricing.contracts.standard.Future;
import syvodex.lib.finance.pricing.contracts.standard.LookbackOptionPathDependent;
import syvodex.lib.finance.pricing.contracts.standard.VanillaInterestRateSwapForward;
import syvodex.lib.finance.pricing.contracts.standard.VanillaInterestRateSwapSpot;
import syvodex.lib.finance.pricing.contracts.standard.VanillaOption;
import syvodex.lib.finance.pricing.contracts.standard.VanillaSwaptionSpot;
import syvodex.lib.finance.pricing.contracts.standard.ZeroCouponBond;
import syvodex.lib.finance.pricing.models.CompoundModel;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.models.price.ConstantPriceModel;
import syvodex.lib.finance.pricing.models.price.DeterministPriceModel;
import syvodex.lib.finance.pricing.models.price.LognormalPrice;
import syvodex.lib.finance.pricing.models.price.PoissonPrice;
import syvodex.lib.finance.pricing.models.rate.BlackDermanToy;
import syvodex.lib.finance.pricing.models.rate.BlackKarasinski;
import syvodex.lib.finance.pricing.models.rate.BrennanSchwartz;
import syvodex.lib.finance.pricing.models.rate.ConstantRateModel;
import syvodex.lib.finance.pricing.models.rate.ConstantYieldCurveModel;
import syvodex.lib.finance.pricing.models.rate.CoxIngersollRoss;
import syvodex.lib.finance.pricing.models.rate.FittedHoLee;
import syvodex.lib.finance.pricing.models.rate.FittedHullWhite;
import syvodex.lib.finance.pricing.models.rate.FongVasicek;
import syvodex.lib.finance.pricing.models.rate.HJM;
import syvodex.lib.finance.pricing.models.rate.HoLee;
import syvodex.lib.finance.pricing.models.rate.HullWhite;
import syvodex.lib.finance.pricing.models.rate.LongstaffSchwartz;
import syvodex.lib.finance.pricing.models.rate.SimplifiedBGM;
import syvodex.lib.finance.pricing.models.rate.Vasicek;
import syvodex.lib.finance.pricing.models.volatility.ConstantVolatilityModel;
import syvodex.lib.finance.pricing.models.volatility.DeterministVolatilityModel;
import syvodex.lib.finance.pricing.models.volatility.HostonVolatilityModel;
import syvodex.lib.finance.pricing.models.volatility.HullWhiteVolatilityModel;
import syvodex.lib.finance.pricing.util.ForwardRate;
import syvodex.lib.finance.pricing.util.functions.Function;
import syvodex.lib.finance.pricing.util.functions.KOrderDiff;

/**
 * Each method spends one call credit through payUp and then passes its arguments unchanged to the
 * implementation object. Validation, model construction and pricing all happen there, not in this
 * class.
 */
public class EquityDerivatives implements Serializable {

    /**
     * Created in the constructor and never replaced, so each facade instance keeps its own models,
     * contract and result. The call budget in creditsLeft, by contrast, is static and shared by
     * all instances.
     */
    private EquityDerivativesImplementation reference = null;

    public EquityDerivatives() {
        reference = new EquityDerivativesImplementation();
    }

    public void setAsianOptionContract(PricingConstants averaging, PricingConstants strikeType,
                                       PricingConstants observation, double spot, double strike, double maturity,
                                       double rate, double volatility, double steps) throws EvaluationException, EquityDerivativesDemoException {
        // payUp runs before delegation, so a credit is spent even when the implementation then
        // throws, for example on a missing contract. Every method below follows the same order.
        payUp();
        reference.setAsianOptionContract(averaging, strikeType, observation, spot, strike, maturity, rate, volatility, steps);
    }

    public void setBinaryOptionContract(PricingConstants type, double spot, double strike, double maturity) throws EquityDerivativesDemoException {
        payUp();
        reference.setBinaryOptionContract(type, spot, strike, maturity);
    }

    public void setCapForwardContract(double strike, double maturity, double rate,
                                      double volatility, double notional) throws EquityDerivativesDemoException {
        payUp();
        reference.setCapForwardContract(strike, maturity, rate, volatility, notional);
    }

    public void setCapSpotContract(double strike, double maturity, double rate, double volatility,
                                   double notional) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setCapSpotContract(strike, maturity, rate, volatility, notional);
    }

    public void setCouponBondContract(double faceValue, double coupon, double maturity,
                                      double rate, double frequency) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setCouponBondContract(faceValue, coupon, maturity, rate, frequency);
    }

    public void setFloorForwardContract(double strike, double maturity, double rate,
                                        double volatility, double notional) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setFloorForwardContract(strike, maturity, rate, volatility, notional);
    }

    public void setFloorSpotContract(double strike, double maturity, double rate, double volatility,
                                     double notional) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setFloorSpotContract(strike, maturity, rate, volatility, notional);
    }

    public void setForwardContract(double spot, double deliveryPrice, double maturity) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setForwardContract(spot, deliveryPrice, maturity);
    }

    public void setForwardStartAtTheMoneyOptionContract(PricingConstants type, double spot, double startTime,
                                                        double maturity) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setForwardStartAtTheMoneyOptionContract(type, spot, startTime, maturity);
    }

    public void setFutureContract(double spot, double deliveryPrice, double maturity, double rate,
                                  double notional) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setFutureContract(spot, deliveryPrice, maturity, rate, notional);
    }

    public void setLookbackOption(PricingConstants type, PricingConstants strikeType, PricingConstants observation,
                                  double spot, double strike, double maturity, double rate, double volatility,
                                  double steps) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setLookbackOption(type, strikeType, observation, spot, strike, maturity, rate, volatility, steps);
    }

    /**
     * Although the method is named for a ladder option, the implementation builds a
     * LookbackOptionPathDependent through the constructor overload that also takes ladderLevels.
     */
    public void setLadderOption(PricingConstants type, PricingConstants strikeType, PricingConstants observation,
                                double spot, double strike, double[] ladderLevels, double maturity, double rate,
                                double volatility, double steps) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setLadderOption(type, strikeType, observation, spot, strike, ladderLevels, maturity, rate, volatility, steps);
    }

    public void setVanillaInterestRateSwapForward(double notional, double fixedRate, double floatingSpread,
                                                  double maturity, double frequency) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setVanillaInterestRateSwapForward(notional, fixedRate, floatingSpread, maturity, frequency);
    }

    public void setVanillaInterestRateSwapSpot(double notional, double fixedRate, double floatingSpread,
                                               double maturity, double frequency) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setVanillaInterestRateSwapSpot(notional, fixedRate, floatingSpread, maturity, frequency);
    }

    public void setVanillaOptionContract(PricingConstants type, double spot, double strike,
                                         double maturity) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setVanillaOptionContract(type, spot, strike, maturity);
    }

    /**
     * paths and steps here configure a pricer that the swaption contract keeps for itself. They
     * are separate from the paths and steps given later to runSimulation.
     */
    public void setVanillaSwaptionSpotContract(PricingConstants type, double spot, double strike,
                                               double maturity, double swapStart, double swapEnd,
                                               int paths, int steps, double rate, double volatility, double notional)
            throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setVanillaSwaptionSpotContract(type, spot, strike, maturity, swapStart, swapEnd, paths, steps, rate, volatility, notional);
    }

    public void setZeroCouponBondContract(double faceValue, double maturity) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setZeroCouponBondContract(faceValue, maturity);
    }

    /**
     * Call this after the contract it should wrap. Setting a contract again afterwards, even with
     * identical arguments, creates a new object, and the next run then prices it without the
     * barrier.
     */
    public void setBarrier(PricingConstants triggeredBy, PricingConstants barrierType,
                           PricingConstants observation, PricingConstants barrierSide, double barrier, double rebate,
                           double lowerBound, double upperBound) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setBarrier(triggeredBy, barrierType, observation, barrierSide, barrier, rebate, lowerBound, upperBound);
    }

    /**
     * Each rate model setter overwrites the same single interest rate slot, so only the last one
     * called before runSimulation is used.
     */
    public void setConstantRateModel(double rate) throws EquityDerivativesDemoException {
        payUp();
        reference.setConstantRateModel(rate);
    }

    public void setConstantYieldCurveModel(double[] times, double[] rates, PricingConstants interpolation,
                                           double volatility) throws EquityDerivativesDemoException {
        payUp();
        reference.setConstantYieldCurveModel(times, rates, interpolation, volatility);
    }

    public void setVasicekRateModel(double kappa, double theta, double sigma, double r0) throws EquityDerivativesDemoException {
        payUp();
        reference.setVasicekRateModel(kappa, theta, sigma, r0);
    }

    public void setBlackDermanToyRateModel(Function function, KOrderDiff diff, double sigma) throws EquityDerivativesDemoException {
        payUp();
        reference.setBlackDermanToyRateModel(function, diff, sigma);
    }

    public void setBlackKarasinskiRateModel(Function function, Function function1, Function function2,
                                            double sigma) throws EquityDerivativesDemoException {
        payUp();
        reference.setBlackKarasinskiRateModel(function, function1, function2, sigma);
    }

    public void setBrennanSchwartzRateModel(double r0, double a, double b, double c, double d,
                                            double e, double f, double g, double h) throws EquityDerivativesDemoException {
        payUp();
        reference.setBrennanSchwartzRateModel(r0, a, b, c, d, e, f, g, h);
    }

    public void setCoxIngersollRossRateModel(double kappa, double theta, double sigma, double r0) throws EquityDerivativesDemoException {
        payUp();
        reference.setCoxIngersollRossRateModel(kappa, theta, sigma, r0);
    }

    /**
     * steps goes into the ForwardRate curve built in the implementation, not into the simulation
     * pricer.
     */
    public void setFittedHoLeeRateModel(double[] times, double[] rates, int steps, PricingConstants interpolation,
                                        double sigma, double lambda) throws EquityDerivativesDemoException {
        payUp();
        reference.setFittedHoLeeRateModel(times, rates, steps, interpolation, sigma, lambda);
    }

    public void setFittedHullWhiteRateModel(double[] times, double[] rates, int steps, PricingConstants interpolation,
                                            double sigma, double lambda, double theta) throws EquityDerivativesDemoException {
        payUp();
        reference.setFittedHullWhiteRateModel(times, rates, steps, interpolation, sigma, lambda, theta);
    }

    public void setFongVasicekRateModel(double a, double b, double c, double d, double e,
                                        double f, double g) throws EquityDerivativesDemoException {
        payUp();
        reference.setFongVasicekRateModel(a, b, c, d, e, f, g);
    }

    /**
     * The parameter order here is factors then tau, while the implementation passes tau before
     * factors to the HJM constructor. Keep this in mind when editing either side.
     */
    public void setHJMRateModel(double[][] forwardRates, double[] times, double[] volatilities,
                                int factors, double tau, int steps, int paths, double drift, double rate, int seed) throws EquityDerivativesDemoException {
        payUp();
        reference.setHJMRateModel(forwardRates, times, volatilities, factors, tau, steps, paths, drift, rate, seed);
    }

    public void setHoLeeRateModel(Function function, double sigma, double r0) throws EquityDerivativesDemoException {
        payUp();
        reference.setHoLeeRateModel(function, sigma, r0);
    }

    public void setHullWhiteRateModel(Function function, double a, double sigma, double r0) throws EquityDerivativesDemoException {
        payUp();
        reference.setHullWhiteRateModel(function, a, sigma, r0);
    }

    public void setLongstaffSchwartzRateModel(double a, double b, double c, double d, double e,
                                              double f, double g, double h) throws EquityDerivativesDemoException {
        payUp();
        reference.setLongstaffSchwartzRateModel(a, b, c, d, e, f, g, h);
    }

    public void setSimplifiedBGMRateModel(double[] times, double[] rates, double[] volatilities, int factors, double drift) throws EquityDerivativesDemoException {
        payUp();
        reference.setSimplifiedBGMRateModel(times, rates, volatilities, factors, drift);
    }

    /**
     * Like the rate setters, each price model setter replaces the one asset price slot, and only
     * the latest one counts.
     */
    public void setConstantPriceModel(double price) throws EquityDerivativesDemoException {
        payUp();
        reference.setConstantPriceModel(price);
    }

    /**
     * Unlike setDeterministVolatilityModel, this passes diff straight through, with no fallback
     * when it is null.
     */
    public void setDeterministPriceModel(KOrderDiff diff, double price) throws EquityDerivativesDemoException {
        payUp();
        reference.setDeterministPriceModel(diff, price);
    }

    public void setLognormalPriceModel(double drift) throws EquityDerivativesDemoException {
        payUp();
        reference.setLognormalPriceModel(drift);
    }

    public void setPoissonPriceModel(double intensity, double jumpMean, double jumpVolatility) throws EquityDerivativesDemoException {
        payUp();
        reference.setPoissonPriceModel(intensity, jumpMean, jumpVolatility);
    }

    /**
     * The volatility setters all fill one slot, so a later call of any of them discards the
     * earlier model.
     */
    public void setConstantVolatilityModel(double volatility) throws EquityDerivativesDemoException {
        payUp();
        reference.setConstantVolatilityModel(volatility);
    }

    public void setDeterministVolatilityModel(KOrderDiff diff, double volatility, double parameter) throws EquityDerivativesDemoException {
        payUp();
        reference.setDeterministVolatilityModel(diff, volatility, parameter);
    }

    /**
     * Among the model setters, only this one and setHostonVolatilityModel declare
     * EvaluationException, because their model constructors can throw it when the model is
     * configured.
     */
    public void setHullWhiteVolatilityModel(double a, double b, double c, double d) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setHullWhiteVolatilityModel(a, b, c, d);
    }

    public void setHostonVolatilityModel(double kappa, double theta, double sigma) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.setHostonVolatilityModel(kappa, theta, sigma);
    }

    /**
     * Needs a contract and all three models already set. Missing pieces raise RuntimeException,
     * which is unchecked and therefore not listed in the throws clause.
     */
    public void runSimulation(int paths, int steps, double maturity) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.runSimulation(paths, steps, maturity);
    }

    public void runSimulation(int paths, double lowerBound, double upperBound, int steps,
                              double maturity) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        reference.runSimulation(paths, lowerBound, upperBound, steps, maturity);
    }

    /**
     * Spends a credit like every other call, so repeated reads of one result also draw down the
     * budget.
     */
    public double getPrice() throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        return reference.getPrice();
    }

    public double getStddev() throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        return reference.getStddev();
    }

    /**
     * confidence is passed straight to the stored MonteCarloResult, which decides what range it
     * accepts.
     */
    public double getMinPrice(double confidence) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        return reference.getMinPrice(confidence);
    }

    public double getMaxPrice(double confidence) throws EvaluationException, EquityDerivativesDemoException {
        payUp();
        return reference.getMaxPrice(confidence);
    }

    /**
     * Holds all pricing state for one facade: three model slots that can each be replaced
     * independently, the current contract, an optional barrier wrapper and the last simulation
     * result. Nothing in this class checks the call budget.
     */
    private static class EquityDerivativesImplementation implements Serializable {

        /**
         * Filled by whichever rate model setter ran last. Every model placed here is built under
         * the name RiskFreeRate.
         */
        StochasticDifferentialModel interestRateModel = null;
        StochasticDifferentialModel volatilityModel = null;
        StochasticDifferentialModel assetPriceModel = null;
        /**
         * Rebuilt from the three slots at the start of every run, so a model changed between runs
         * takes effect on the next run.
         */
        StochasticDifferentialModel compoundModel = null;
        /**
         * Each contract setter puts a new object here. That matters for the reference comparison
         * with barrierContract in runSimulation.
         */
        FixedExchangeMomentsContract contract = null;
        /**
         * Once set, this takes precedence over contract in runSimulation, as long as contract is
         * still barrierContract, the one it wraps.
         */
        FixedExchangeMomentsContract contractWithBarrier = null;
        /**
         * The exact contract object that contractWithBarrier wraps. runSimulation compares it by
         * reference with contract.
         */
        FixedExchangeMomentsContract barrierContract = null;
        /**
         * Null until the first successful run. A run that throws during pricing leaves the
         * previous result in place, because the assignment never happens.
         */
        MonteCarloResult simulationResult = null;

        /**
         * Every rate model is registered as RiskFreeRate. The swaps, the swaption, the compound
         * model dependency and a RISK_FREE_RATE barrier all refer to that exact string, so it has
         * to match everywhere.
         */
        public void setConstantRateModel(double rate) {
            this.interestRateModel = new ConstantRateModel("RiskFreeRate", rate);
        }

        public void setConstantYieldCurveModel(double[] times, double[] rates, PricingConstants interpolation, double volatility) {
            int lengthOfTimeVectors = 0;
            // The length handed to the model is taken from rates, not from times, and times is
            // passed on as is. A null rates array throws NullPointerException on this line.
            lengthOfTimeVectors = rates.length;
            this.interestRateModel = new ConstantYieldCurveModel("RiskFreeRate", times, rates, lengthOfTimeVectors, interpolation.value(), volatility);
        }

        public void setVasicekRateModel(double kappa, double theta, double sigma, double r0) {
            this.interestRateModel = new Vasicek("RiskFreeRate", kappa, theta, sigma, r0);
        }

        public void setBlackDermanToyRateModel(Function function, KOrderDiff diff, double sigma) {
            this.interestRateModel = new BlackDermanToy("RiskFreeRate", function, diff, sigma);
        }

        public void setBlackKarasinskiRateModel(Function function, Function function1, Function function2, double sigma) {
            this.interestRateModel = new BlackKarasinski("RiskFreeRate", function, function1, function2, sigma);
        }

        public void setBrennanSchwartzRateModel(double r0, double a, double b, double c, double d, double e, double f, double g, double h) {
            this.interestRateModel = new BrennanSchwartz("RiskFreeRate", r0, a, b, c, d, e, f, g, h);
        }

        public void setCoxIngersollRossRateModel(double kappa, double theta, double sigma, double r0){
            this.interestRateModel = new CoxIngersollRoss("RiskFreeRate", kappa, theta, sigma, r0);
        }

        public void setFittedHoLeeRateModel(double[] times, double[] rates, int steps, PricingConstants interpolation, double sigma, double lambda) {
            // sigma goes into the ForwardRate built from the curve rather than into FittedHoLee,
            // which receives only that curve object and lambda.
            ForwardRate forwardRate = new ForwardRate(times, rates, steps, interpolation.value(), sigma);
            this.interestRateModel = new FittedHoLee("RiskFreeRate", forwardRate, lambda);
        }

        public void setFittedHullWhiteRateModel(double[] times, double[] rates, int steps, PricingConstants interpolation,double sigma, double lambda, double theta) {
            // As with FittedHoLee, sigma feeds the ForwardRate curve, while lambda and theta go to
            // FittedHullWhite.
            ForwardRate forwardRate = new ForwardRate(times, rates, steps, interpolation.value(), sigma);
            this.interestRateModel = new FittedHullWhite("RiskFreeRate", forwardRate, lambda, theta);
        }

        public void setFongVasicekRateModel(double a, double b, double c, double d, double e, double f, double g) {
            this.interestRateModel = new FongVasicek("RiskFreeRate", a, b, c, d, e, f, g);
        }

        public void setHJMRateModel(double[][] forwardRates, double[] times, double[] volatilities, int factors, double tau, int steps, int paths, double drift, double rate, int seed){
            // FwRateVolatility is a second name that only this model receives. tau is passed
            // before factors here, the reverse of this method's own parameter order.
            this.interestRateModel = new HJM("RiskFreeRate", "FwRateVolatility", forwardRates, times, volatilities, tau, factors, steps, paths, drift, rate, seed);
        }

        public void setHoLeeRateModel(Function function, double sigma, double r0) {
            this.interestRateModel = new HoLee("RiskFreeRate", function, sigma, r0);
        }

        public void setHullWhiteRateModel(Function function, double a, double sigma, double r0) {
            this.interestRateModel = new HullWhite("RiskFreeRate", function, a, sigma, r0);
        }

        public void setLongstaffSchwartzRateModel(double a, double b, double c, double d, double e, double f, double g, double h) {
            this.interestRateModel = new LongstaffSchwartz("RiskFreeRate", a, b, c, d, e, f, g, h);
        }

        public void setSimplifiedBGMRateModel(double[] times, double[] rates, double[] volatilities, int factors, double drift) {
            this.interestRateModel = new SimplifiedBGM("RiskFreeRate", times, rates, volatilities, factors, drift);
        }

        public void setConstantVolatilityModel(double volatility) {
            // Price.Volatility is the name that the compound model dependency and a
            // PRICE_VOLATILITY barrier refer to.
            this.volatilityModel = new ConstantVolatilityModel("Price.Volatility", volatility);
        }

        public void setDeterministVolatilityModel(KOrderDiff diff, double volatility, double parameter) {
            // A null diff falls back to a constant model built from volatility; otherwise
            // parameter is used and volatility is ignored. For example, a null diff with
            // volatility 0.2 gives ConstantVolatilityModel at 0.2, while a non-null diff with
            // parameter 0.3 never reads the 0.2.
            if (diff == null) {
                this.volatilityModel = new ConstantVolatilityModel("Price.Volatility", volatility);
            } else {
                this.volatilityModel = new DeterministVolatilityModel("Price.Volatility", diff, parameter);
            }
        }

        public void setHullWhiteVolatilityModel(double a, double b, double c, double d) throws EvaluationException {
            this.volatilityModel = new HullWhiteVolatilityModel("Price.Volatility", a, b, c, d);
        }

        public void setHostonVolatilityModel(double kappa, double theta, double sigma) throws EvaluationException {
            this.volatilityModel = new HostonVolatilityModel("Price.Volatility", kappa, theta, sigma);
        }

        public void setConstantPriceModel(double price) {
            // Every price model is named Price, the target of both dependencies added in
            // initCompoundModel.
            this.assetPriceModel = new ConstantPriceModel("Price", price);
        }

        public void setDeterministPriceModel(KOrderDiff diff, double price) {
            this.assetPriceModel = new DeterministPriceModel("Price", diff, price);
        }

        public void setLognormalPriceModel(double drift) {
            this.assetPriceModel = new LognormalPrice("Price", drift);
        }

        public void setPoissonPriceModel(double intensity, double jumpMean, double jumpVolatility) {
            this.assetPriceModel = new PoissonPrice("Price", intensity, jumpMean, jumpVolatility);
        }

        /**
         * Wraps whatever contract is current at the time of the call, so a contract must be set
         * first. A different contract set afterwards is priced without the barrier.
         * triggeredBy picks the model variable that is watched for the barrier. PRICE uses the
         * constructor without a name, and the other two pass their model names explicitly.
         */
        public void setBarrier(PricingConstants triggeredBy, PricingConstants barrierType,
                PricingConstants observation, PricingConstants barrierSide, double barrier, double rebate,
                double lowerBound, double upperBound) throws EvaluationException {

            // The constants are compared by their value() results. A null triggeredBy throws
            // NullPointerException here, before any field changes.
            if (triggeredBy.value()==PricingConstants.PRICE.value()){
                this.contractWithBarrier = new BarrierContractPathDependent(barrierType.value(),
                        observation.value(),
                        barrierSide.value(),
                        barrier,
                        rebate,
                        this.contract,
                        lowerBound,
                        upperBound);
            } else if (triggeredBy.value()==PricingConstants.RISK_FREE_RATE.value()){
                // Watches the interest rate model through the RiskFreeRate name it was registered
                // under.
                this.contractWithBarrier = new BarrierContractPathDependent("RiskFreeRate",
                        barrierType.value(),
                        observation.value(),
                        barrierSide.value(),
                        barrier,
                        rebate,
                        this.contract,
                        lowerBound,
                        upperBound);
            } else if (triggeredBy.value()==PricingConstants.PRICE_VOLATILITY.value()){
                // Watches the volatility model registered as Price.Volatility.
                this.contractWithBarrier = new BarrierContractPathDependent("Price.Volatility",
                        barrierType.value(),
                        observation.value(),
                        barrierSide.value(),
                        barrier,
                        rebate,
                        this.contract,
                        lowerBound,
                        upperBound);
            } else {
                // The throw comes before either barrier field is assigned, so an earlier barrier
                // and the contract it wraps stay in effect.
                throw new RuntimeException("Parameter triggeredBy is invalid; it must be one of the following: PRICE, RISK_FREE_RATE, PRICE_VOLATILITY");
            }
            // Set together with contractWithBarrier, after the wrapper is built, so runSimulation
            // can detect whether contract has been replaced since then.
            this.barrierContract = this.contract;
        }

        public void setAsianOptionContract(PricingConstants averaging, PricingConstants strikeType,
                PricingConstants observation, double spot, double strike, double maturity,
                double rate, double volatility, double steps) throws EvaluationException {
            // steps arrives as a double and is passed on unchanged. The boolean argument is fixed
            // at false here, as in every option, forward and future contract in this class, and
            // callers cannot set it.
            this.contract = new AsianOptionPathDependent(averaging.value(),
                    strikeType.value(),
                    observation.value(),
                    spot,
                    strike,
                    false,
                    maturity,
                    rate,
                    volatility,
                    steps);
        }

        public void setBinaryOptionContract(PricingConstants type, double spot,
                double strike, double maturity) throws EvaluationException {
            this.contract = new BinaryOption(type.value(),
                    spot,
                    strike,
                    maturity,
                    false);
        }

        public void setCapForwardContract(double strike, double maturity,
                double rate, double volatility, double notional) throws EvaluationException {
            // Caps and floors take no spot and no boolean flag. Their rate and volatility are
            // passed to the contract itself, separately from the rate and volatility models set on
            // this object.
            this.contract = new CapForward(strike,
                    maturity,
                    rate,
                    volatility,
                    notional);
        }

        public void setCapSpotContract(double strike, double maturity, double rate,
                double volatility, double notional) throws EvaluationException {
            this.contract = new CapSpot(strike,
                    maturity,
                    rate,
                    volatility,
                    notional);
        }

        public void setCouponBondContract(double faceValue, double coupon, double maturity,
                double rate, double frequency) throws EvaluationException {
            this.contract = new CouponBond(faceValue,
                    coupon,
                    maturity,
                    rate,
                    frequency);
        }

        public void setFloorForwardContract(double strike, double maturity,
                double rate, double volatility, double notional) throws EvaluationException {
            this.contract = new FloorForward(strike,
                    maturity,
                    rate,
                    volatility,
                    notional);
        }

        public void setFloorSpotContract(double strike, double maturity, double rate,
                double volatility, double notional) throws EvaluationException {
            this.contract = new FloorSpot(strike,
                    maturity,
                    rate,
                    volatility,
                    notional);
        }

        public void setForwardContract(double spot, double deliveryPrice, double maturity) throws EvaluationException {
            this.contract = new Forward(spot,
                    deliveryPrice,
                    maturity,
                    false);
        }

        public void setForwardStartAtTheMoneyOptionContract(PricingConstants type,
                double spot, double startTime, double maturity) throws EvaluationException {
            this.contract = new ForwardStartAtTheMoneyOption(type.value(),
                    spot,
                    startTime,
                    maturity,
                    false);
        }

        public void setFutureContract(double spot, double deliveryPrice, double maturity,
                double rate, double notional) throws EvaluationException {
            this.contract = new Future(spot,
                    deliveryPrice,
                    maturity,
                    rate,
                    notional,
                    false);
        }

        public void setLookbackOption(PricingConstants type, PricingConstants strikeType,
                PricingConstants observation, double spot, double strike, double maturity,
                double rate, double volatility, double steps) throws EvaluationException {
            this.contract = new LookbackOptionPathDependent(type.value(),
                    strikeType.value(),
                    observation.value(),
                    spot,
                    strike,
                    false,
                    maturity,
                    rate,
                    volatility,
                    steps);
        }

        public void setLadderOption(PricingConstants type, PricingConstants strikeType,
                PricingConstants observation, double spot, double strike, double[] ladderLevels,
                double maturity, double rate, double volatility, double steps) throws EvaluationException {
            // Uses the same contract class as setLookbackOption, but the overload with
            // ladderLevels placed after the boolean flag.
            this.contract = new LookbackOptionPathDependent(type.value(),
                    strikeType.value(),
                    observation.value(),
                    spot,
                    strike,
                    false,
                    ladderLevels,
                    maturity,
                    rate,
                    volatility,
                    steps);
        }

        public void setVanillaInterestRateSwapForward(double notional, double fixedRate,
                double floatingSpread, double maturity, double frequency) throws EvaluationException {
            // The swap names its floating rate source as RiskFreeRate instead of taking a rate
            // number. The spot variant below does the same.
            this.contract = new VanillaInterestRateSwapForward(notional,
                    fixedRate,
                    "RiskFreeRate",
                    floatingSpread,
                    maturity,
                    frequency);
        }

        public void setVanillaInterestRateSwapSpot(double notional, double fixedRate,
                double floatingSpread, double maturity, double frequency) throws EvaluationException {
            this.contract = new VanillaInterestRateSwapSpot(notional,
                    fixedRate,
                    "RiskFreeRate",
                    floatingSpread,
                    maturity,
                    frequency);
        }

        public void setVanillaOptionContract(PricingConstants type, double spot, double strike,
                double maturity) throws EvaluationException {
            this.contract = new VanillaOption(type.value(),
                    spot,
                    strike,
                    maturity,
                    false);
        }

        public void setVanillaSwaptionSpotContract(PricingConstants type, double spot,
                double strike, double maturity,
                double swapStart, double swapEnd, int paths, int steps,
                double rate, double volatility, double notional) throws EvaluationException {
            // Created on each call and handed to the swaption contract, separate from the pricer
            // that runSimulation builds for the run itself.
            MonteCarloPricer bankPricer = new MonteCarloPricer(paths, steps);
            // The swaption gets both a rate value and the RiskFreeRate name, plus its own
            // volatility and notional.
            this.contract = new VanillaSwaptionSpot(type.value(),
                    spot,
                    strike,
                    maturity,
                    false,
                    bankPricer,
                    swapStart,
                    swapEnd,
                    "RiskFreeRate",
                    rate,
                    volatility,
                    notional);
        }

        public void setZeroCouponBondContract(double faceValue, double maturity) throws EvaluationException {
            // Takes only face value and maturity, with no rate or flag argument.
            this.contract = new ZeroCouponBond(faceValue,
                    maturity);
        }

        /**
         * Called at the start of each runSimulation. It checks the three model slots and rebuilds
         * compoundModel from them, so compoundModel is replaced even when pricing later fails.
         */
        private void initCompoundModel() throws EvaluationException {
            // The checks run in the order rate, volatility, price. With several slots empty, the
            // error therefore names the interest rate model first.
            if (this.interestRateModel == null) {
                throw new RuntimeException("The interest rate model must be set before running the simulation");
            }
            if (this.volatilityModel == null) {
                throw new RuntimeException("The volatility model must be set before running the simulation");
            }
            if (this.assetPriceModel == null) {
                throw new RuntimeException("The asset price model must be set before running the simulation");
            }
            // The factory result is cast to StochasticDifferentialModel and then to CompoundModel
            // for the two addDependency calls, which link Price.Volatility and RiskFreeRate to
            // Price. Renaming a model in any setter breaks these links.
            this.compoundModel = (StochasticDifferentialModel) StochasticDifferentialModel.compoundModel(this.interestRateModel,
                    this.volatilityModel,
                    this.assetPriceModel);
            ((CompoundModel) this.compoundModel).addDependency("Price.Volatility", "Price");
            ((CompoundModel) this.compoundModel).addDependency("RiskFreeRate", "Price");
        }

        /**
         * Prices the barrier contract if one is set on the current contract, otherwise the plain
         * contract. The compound model is built on each run from the models set at that time.
         * Each run replaces the previous result.
         */
        public void runSimulation(int paths, int steps, double maturity) throws EvaluationException {
            // Checked before the models, so when neither a contract nor any model is set, this is
            // the message raised.
            if (this.contract == null) {
                throw new RuntimeException("You must set the contract before running the simulation.");
            }
            initCompoundModel();
            // A fresh pricer is built for each run, sized by paths and steps. maturity goes to
            // getFairValue, not to the pricer.
            Pricer pricer = new MonteCarloPricer(paths, steps);
            // The barrier wrapper is used only when it exists and was built around the very object
            // now in contract. Example: set a vanilla option, set a barrier and run, and the
            // barrier contract is priced. Set the vanilla option again with the same numbers, and
            // the next run prices the plain option, because the new object fails the reference
            // check.
            if (this.contractWithBarrier == null || this.barrierContract != this.contract) {
                // The cast expects getFairValue to return a MonteCarloResult, which the getters
                // below read from.
                this.simulationResult = (MonteCarloResult) pricer.getFairValue(this.contract,
                        this.compoundModel,
                        maturity);
            } else {
                this.simulationResult = (MonteCarloResult) pricer.getFairValue(this.contractWithBarrier,
                        this.compoundModel,
                        maturity);
            }
        }

        /**
         * Same flow as the other overload, except that the pricer is also given lowerBound and
         * upperBound.
         */
        public void runSimulation(int paths, double lowerBound, double upperBound, int steps,
                double maturity) throws EvaluationException {
            if (this.contract == null) {
                throw new RuntimeException("You must set the contract before running the simulation.");
            }
            initCompoundModel();
            // The bound arguments sit between paths and steps, matching this method's parameter
            // order.
            Pricer pricer = new MonteCarloPricer(paths, lowerBound, upperBound, steps);
            if (this.contractWithBarrier == null || this.barrierContract != this.contract) {
                this.simulationResult = (MonteCarloResult) pricer.getFairValue(this.contract,
                        this.compoundModel,
                        maturity);
            } else {
                this.simulationResult = (MonteCarloResult) pricer.getFairValue(this.contractWithBarrier,
                        this.compoundModel,
                        maturity);
            }
        }

        /**
         * Reads only the most recent run. Models or contracts changed after that run have no
         * effect on the value until runSimulation is called again.
         */
        public double getPrice() throws EvaluationException {
            if (this.simulationResult == null) {
                throw new RuntimeException("The simulation must be run in order to get the price of the contract.");
            }
            return this.simulationResult.getPrice();
        }

        public double getStddev() throws EvaluationException {
            if (this.simulationResult == null) {
                throw new RuntimeException("The simulation must be run in order to get the standard deviation.");
            }
            return this.simulationResult.getStddev();
        }

        public double getMinPrice(double confidence) throws EvaluationException {
            // confidence is not checked here; the lower bound comes from the stored result.
            if (this.simulationResult == null) {
                throw new RuntimeException("The simulation must be run in order to get the confidence interval");
            }
            return this.simulationResult.getMinPrice(confidence);
        }

        public double getMaxPrice(double confidence) throws EvaluationException {
            // Mirrors getMinPrice; the same confidence value gives the upper end of that interval.
            if (this.simulationResult == null) {
                throw new RuntimeException("The simulation must be run in order to get the confidence interval");
            }
            return this.simulationResult.getMaxPrice(confidence);
        }

        /**
         * Leaves every field null, so the matching setter calls are needed before any run.
         */
        public EquityDerivativesImplementation() {
        }

        public static void main(String[] args) throws Exception {
            System.out.println("Starting tests...");
            System.in.read();
            System.in.read();
            System.in.read();
        }

    }

    // Remaining method invocations allowed in the demo version
    private static int creditsLeft = 4700;

    /**
     * The budget is shared by all instances because creditsLeft is static. The first 4700 calls in
     * total succeed, taking the counter from 4700 down to 0, and every call after that throws.
     * Nothing in the class resets it.
     */
    private void payUp() throws EquityDerivativesDemoException{

        // Tested before the decrement, so the counter stops at 0 and never goes negative. Only
        // this method changes creditsLeft.
        if(creditsLeft == 0){

            throw new EquityDerivativesDemoException("The demo version of the `EquityDerivatives' class became unavailable after 4700 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
        }
        // With one credit left, this call succeeds and leaves 0, and the next call takes the throw
        // above.
        creditsLeft--;
    }
}
