/*
 * Declares a model built from several StochasticDifferentialModel submodels. It records
 * dependencies between named contexts, either plain or hard, and sets correlations between factors
 * of different submodels one entry or one whole matrix at a time. It also finds submodels by index
 * or by context name.
 */
package syvodex.lib.finance.pricing.models;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;

public interface CompoundModel{

    public abstract void addDependency(String context1, String context2);
    public abstract void addHardDependency(String context1, String context2);
    public abstract void setCorrelation(int submodel1, int submodel1factor, int submodel2, int submodel2factor, double corr) throws BondsException;
    public abstract void setInterModelCorrelation(int model1, int rowNFactor, int model2, int colNFactor, int model1Index, int model2Index, double corr);
    public abstract void setInterModelCorrelationMatrix(int submodel1, int submodel2, double corr[][]) throws InvalidParametersException;
    public abstract int getNModels();
    public abstract StochasticDifferentialModel getSubmodel(int i);
    public abstract StochasticDifferentialModel getSubmodelForContext (String context);
    public abstract int getSubmodelIndexForContext (String context);
    public abstract Vector getDependencies();
}
