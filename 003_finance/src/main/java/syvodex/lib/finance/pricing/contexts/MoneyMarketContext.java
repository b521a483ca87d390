/*
 * The value holds the logarithm of a money-market account. The two memory slots hold the spot rate
 * of the previous step and a flag that stays 0 until the first update. The current rate comes from
 * findAppliableContextOfType(4), which must implement SpotRateContext.
 */
package syvodex.lib.finance.pricing.contexts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.contexts.GenericScalarContext;
import syvodex.lib.finance.pricing.core.contexts.NumeraireContextRW;

/**
 * Implementation of a money market process, usable as a numeraire.
 */

public class MoneyMarketContext extends GenericScalarContext implements NumeraireContextRW{


	/**
	 * Constructor with full parameterization.
	 *
	 * @param name The name of the context, which should be unique inside the <i>ContextGraph</i>.
	 * @param value The starting value of the logarithm of the money market numeraire.
	 * @param memory The starting value of the memory variable holding the spot rate of the
	 * previous time step.
	 *
	 */

	public MoneyMarketContext(String name, double value, double memory){
		// Memory starts as {memory, 0}, so isFirstStep holds until updated memory is installed.
		super(name,value,new double[]{memory,0});
	}

	public MoneyMarketContext(MoneyMarketContext toClone){
		super(toClone);
	}

	public double getNumeraire(){
		return Math.exp(getValue());
	}

	public double interpolate(double t, double tStart, double dt) throws BondsException{

		double oldTimeStepR = getMemoryVariable(0);
		double newTimeStepR = getR();
		double r;

		// A dt of zero takes the current rate and avoids a division by zero. Otherwise the rate is
		// interpolated linearly and integrated by the trapezoid rule: value 0, old rate 0.02, new
		// rate 0.04, dt 1 and t - tStart 0.5 give r = 0.03 and exp(0.5*0.05*0.5) = exp(0.0125).
		if(dt==0)
			r = newTimeStepR;
		else
			r = oldTimeStepR + (newTimeStepR-oldTimeStepR)*(t-tStart)/dt;

		return Math.exp(getValue() + 0.5*(oldTimeStepR + r)*(t - tStart));
	}

	public double[] getUpdatedMemoryVariables(double t, double dt) throws BondsException{
		// The 1 marks that a step has happened; isFirstStep tests this slot against 0.
		return new double[]{getR(),1d};
	}

	public double getR() throws BondsException{
		return ((SpotRateContext)findAppliableContextOfType(Context.SPOT_RATE)).getSpotRate();
	}

	public boolean isFirstStep() throws BondsException{
		if(getMemoryVariable(1)==0)
			return true;
		else
			return false;
	}

	public void setNumeraire(double numeraire){
		setValue(Math.log(numeraire));
	}

	public int getNumeraireIndex() {
		return -1;
	}

	public int[] getTypes(){
		return new int[]{Context.VOID,Context.SCALAR,Context.NUMERAIRE,Context.MONEY_MARKET};
	}

	public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int type) throws BondsException{

		switch(type){

			case Context.VOID:
				return new int[]{};
				
			case Context.SCALAR:
			case Context.NUMERAIRE:
			case Context.MONEY_MARKET:
				return new int[]{0};

			default:
				throw new BondsException("This context does not support the type: " + Context.getTypeName(type));
		}
	}

	public Object clone(){
		return new MoneyMarketContext(this);
	}
}
