/*
 * Estimates price sensitivities by re-pricing a contract with a bumped model input and taking
 * finite differences. The derivative methods pick a context by type or by name in the model's
 * initial context graph and check that it is a writable scalar. They then take a base price, add
 * the bump to that context's value and re-price through a model rebuilt from the context at the
 * same date. Theta instead rebuilds the model at date plus bump without changing any value. The
 * bumped value stays in the context after the call.
 */
package syvodex.lib.finance.pricing.core.util;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contracts.GeneralContract;
import syvodex.lib.finance.pricing.core.contexts.ScalarContextRW;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * Computes Greeks through small perturbations (bumps) in the respective variable and computing the respective finite-difference derivative of the price.
 */
class GreekFinder {
    private class ContextSet {
        Context initialContext, variableContext;
        ScalarContextRW scalarContextRW;
    }

    /** Delta stands for a first derivative of the bond's price with respect to the spot price. */
    public double getDelta(GeneralContract contract, StochasticDifferentialModel model, Pricer pricer, double date, double bump) throws BondsException {
        // Delta, vega and rho share the forward first difference; they differ only in the context
        // type searched for.
        return getFirstDerivative(Context.PRICE, contract, model, pricer, date, bump);
    }
	
    /** Gamma stands for 2nd derivative of the bond's price with respect to the spot price. */
    public double getGamma(GeneralContract contract, StochasticDifferentialModel model, Pricer pricer, double date, double bump) throws BondsException {
        // Gamma uses the forward second difference on the first price-type context.
        return getSecondDerivative(Context.PRICE, contract, model, pricer, date, bump);
    }
    
    /** Vega stands for a first derivative of the bond's price with respect to volatility. */
    public double getVega(GeneralContract contract, StochasticDifferentialModel model, Pricer pricer, double date, double bump) throws BondsException {
        return getFirstDerivative(Context.VOLATILITY, contract, model, pricer, date, bump);
    }

    /** Rho stands for a first derivative of the bond's price with respect to the risk-free rate. */
    public double getRho(GeneralContract contract, StochasticDifferentialModel model, Pricer pricer, double date, double bump) throws BondsException {
        return getFirstDerivative(Context.SPOT_RATE, contract, model, pricer, date, bump);
    }

    /** Theta stands for a first derivative of the bond's price with respect to time. */
    public double getTheta(GeneralContract contract, StochasticDifferentialModel model, Pricer pricer, double date, double bump) throws BondsException {
        // The model is rebuilt from the initial context at date+bump and priced at that date.
        // Prices 10 and 9.99 with bump 0.01 give a theta of -1.
        Context context = model.getInitialContext();
        double firstPrice = pricer.getFairValue(contract, model, date).getPrice();
        StochasticDifferentialModel bumpedModel = model.getUpdatedModel(context, date+bump);
        double secondPrice = pricer.getFairValue(contract, bumpedModel, date+bump).getPrice();
        return (secondPrice-firstPrice)/bump;
    }

    
    /**
     * Rejects a context in two steps. A non-scalar type gives one message, and a scalar context
     * that is not a ScalarContextRW makes the cast fail, which is reported as read-only. Either
     * way a BondsException is thrown before any price is computed.
     */
    private ScalarContextRW getScalarContextRW(Context context) throws BondsException {
        // type 1: scalar context
        if (!context.hasType(Context.SCALAR)) {
            String errorMsg = "The specified name ("+context.getName()+") points";
            errorMsg += " to a context which is not scalar (i.e. provides a single real varaible";
            errorMsg += ", like a price, a volatility, a spot rate); context = "+context.toString();
            throw new BondsException(errorMsg);
        }
        
        ScalarContextRW scalarContextRW = null;
        try {
            scalarContextRW = (ScalarContextRW)context;
        } catch (ClassCastException c) {
            String errorMsg = "The specified name ("+context.getName()+") points";
            errorMsg += " to a read-only context (usually this means that the value provided";
            errorMsg += " by the context is not a model variable, but the result of an algorithm applied on";
            errorMsg += " several model variables; context = "+context.toString();
            throw new BondsException(errorMsg);
        }
        return scalarContextRW;
    }


    private double getFirstDerivative(Context modelContext, Context variableContext, GeneralContract contract, StochasticDifferentialModel model, Pricer pricer, double date, double bump) throws BondsException {
        ScalarContextRW orig = getScalarContextRW(variableContext);
        // The base price is taken before setValue writes the bump.
        double firstPrice = pricer.getFairValue(contract, model, date).getPrice();
        orig.setValue(orig.getValue()+bump);
        // Forward difference: base price 10 and bumped price 10.5 with bump 0.01 give
        // (10.5-10)/0.01 = 50. A zero bump divides by zero.
        return (pricer.getFairValue(contract, model.getUpdatedModel(modelContext, date), date).getPrice()-firstPrice)/bump;
    }
    
    private double getFirstDerivative(int contextType, GeneralContract contract, StochasticDifferentialModel model, Pricer pricer, double date, double bump) throws BondsException {
        Context modelContext = model.getInitialContext();
        // findFirstByType returns one context of the given type, and only that context is bumped
        // even when several match.
        Context variableContext = modelContext.contextGraph.findFirstByType(contextType);
        return getFirstDerivative(modelContext, variableContext, contract, model, pricer, date, bump);
    }
    
    /**
     * Public entry point for any named variable; the named context must be a writable scalar.
     */
    public double getFirstDerivative(String contextName, GeneralContract contract, StochasticDifferentialModel model, Pricer pricer, double date, double bump) throws BondsException {
        Context modelContext = model.getInitialContext();
        Context variableContext = modelContext.contextGraph.findByName(contextName);
        return getFirstDerivative(modelContext, variableContext, contract, model, pricer, date, bump);
    }


    private double getSecondDerivative(Context modelContext, Context variableContext, GeneralContract contract, StochasticDifferentialModel model, Pricer pricer, double date, double bump) throws BondsException {
        ScalarContextRW orig = getScalarContextRW(variableContext);
        double firstPrice = pricer.getFairValue(contract, model, date).getPrice();
        // Each setValue adds to the current value, so after the second call the variable sits two
        // bumps above where it started.
        orig.setValue(orig.getValue()+bump);
        double secondPrice = pricer.getFairValue(contract, model.getUpdatedModel(modelContext, date), date).getPrice();
        // bump once more
        orig.setValue(orig.getValue()+bump);

        // Forward second difference (P(x+2h) - 2P(x+h) + P(x))/h^2. Prices 10, 10.5 and 11.2 with
        // bump 0.1 give 0.2/0.01 = 20.
        double thirdPrice = pricer.getFairValue(contract, model.getUpdatedModel(modelContext, date), date).getPrice();

        // Second derivative
        return (thirdPrice-2*secondPrice+firstPrice)/(bump*bump);
    }

    private double getSecondDerivative(int contextType, GeneralContract contract, StochasticDifferentialModel model, Pricer pricer, double date, double bump) throws BondsException {
        Context modelContext = model.getInitialContext();
        Context variableContext = modelContext.contextGraph.findFirstByType(contextType);
        return getSecondDerivative(modelContext, variableContext, contract, model, pricer, date, bump);
    }

    /**
     * Public second derivative for a named scalar variable; it leaves that variable two bumps
     * above its start.
     */
    public  double getSecondDerivative(String contextName, GeneralContract contract, StochasticDifferentialModel model, Pricer pricer, double date, double bump) throws BondsException {
        Context modelContext = model.getInitialContext();
        Context variableContext = modelContext.contextGraph.findByName(contextName);
        return getSecondDerivative(modelContext, variableContext, contract, model, pricer, date, bump);
    }
}
