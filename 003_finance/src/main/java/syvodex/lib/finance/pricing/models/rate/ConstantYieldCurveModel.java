package syvodex.lib.finance.pricing.models.rate;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.SpotRateContext;
import syvodex.lib.finance.pricing.core.contexts.GenericSpotRateContext;
import syvodex.lib.finance.pricing.core.models.DeterministModel;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.util.ForwardRate;
import syvodex.lib.finance.pricing.util.functions.KOrderDiff;

/**
 * A deterministic spot rate model following an interpolated yield curve.
 */
public class ConstantYieldCurveModel extends DeterministModel{
    
    private String name;
    private ForwardRate forwardRate;
    private double t0;
    
    
    /**
     * @param nameIn The model name.
     * @param interpolationPoints The points to be use for rate interpolations.
     * @param maturities Value of each maturity of the interpolations points.
     * @param n_points Number of interpolation points.
     * @param mode Method for interpolation
     * @param t0In Initial time
     * @throws BondsException
     */
    public ConstantYieldCurveModel(String nameIn,double[] interpolationPoints, double[] maturities, 
    int n_points, int mode, double t0In) throws BondsException{
        this.t0=t0In;
        // t0 must be assigned before this line, since ForwardRate receives it here.
        this.forwardRate=new ForwardRate(interpolationPoints, maturities, n_points, mode, t0);
        name=nameIn;
    }
    
	/** Returns the number of variables.
     * @return the number of variables
     */
    public int getNVariables(){
        return 1;
    }


    public int getNumeraire(){
		return -1;
    }
 
    public int getTraded(){
        return 0;
    }

    public int getExternal(){
        return 0;
    }
    
    public double[] getExternalVariables(Context c){
        double[] values = new double[0];
	    return values;
    }
    
    public String[] getExternalReferences(Context c){
        return new String[0];
    }
    
    public int[] getCategoriesForExternalReferences(){
       return new int[0];
    }
    
    public KOrderDiff getProcess(int nVariable){
        return this.forwardRate;
    }
    
    /**
     * The initial spot rate is the interpolated curve evaluated at t0.
     */
    public Context getInitialContext() throws BondsException{
    	return new GenericSpotRateContext(name, this.forwardRate.getValueAt(this.t0));
    }
	   
    /**
     * The same curve data is reused and only the start time moves to t, so the initial rate
     * becomes the curve's value at t. The context itself does not affect the result.
     */
    public StochasticDifferentialModel getUpdatedModel(Context ctx, double t) throws BondsException{
        SpotRateContext c=(SpotRateContext) ctx;
        return new ConstantYieldCurveModel(name, this.forwardRate.getInterpolationPoints(), this.forwardRate.getMaturities(), this.forwardRate.getNInterpolationPoints(), 
	    this.forwardRate.getInterpolationType(), t);
    }
}
