package syvodex.lib.finance.pricing.models.other;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.contexts.GenericNumeraireContext;
import syvodex.lib.finance.pricing.core.models.DeterministModel;
import syvodex.lib.finance.pricing.core.util.functions.KOrderDiffImpl;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.util.functions.KOrderDiff;

/**
* <b>Note:</b> similar to the deterministic model, but devoted to evaluating money market
*/


public class MoneyMarketDeterminist extends DeterministModel {

	private String contextName;
	private KOrderDiff deterministRate;
	private KOrderDiff moneyMarketProcess;
    private int timeSteps;

    /**
     * Constructor of the model
     * @param contextName name of the money market context
     * @param deterministSpotRate spot rate driving the money market process
     * @param startTime starting time
     * @param timeSteps time steps used (needed for numerical integration of the spot rate)
     * @throws BondsException if the spot rate cannot be integrated
     */
	public MoneyMarketDeterminist(String contextName, KOrderDiff deterministSpotRate, double startTime, int timeSteps) throws BondsException
	{
        this.contextName=contextName;
        this.timeSteps=timeSteps;
        deterministRate=deterministSpotRate;
        // The rate is integrated from startTime over timeSteps steps. The value is therefore
        // measured from startTime, and exponentiating it gives 1 at startTime, which matches the
        // initial context of 1.0.
        KOrderDiff integral=(KOrderDiff)deterministSpotRate.integrateFrom(startTime, timeSteps);
        // moneyMarketProcess(t) = exp(integral of r from startTime to t). For example, a constant
        // r of 0.05 over 2 years gives exp(0.1), about 1.105.
        moneyMarketProcess=new Exponentiation(integral);
	}

    /**
     * Returns 1 for this model
     * @return 1
     */
	public int getNVariables() {
		return 1;
	}

    /**
     * This model is numerare
     * @return 0
     */
	public int getNumeraire() {
		// Returns 0, the value that the other models here use to mark the numeraire model; they
		// return -1 when there is none.
		return 0;
	}

    /**
     * This model has no tradables
     * @return 0
     */
	public int getTraded() {
		return 0;
	}

    /**
     * The model is internal
     * @return 0
     */
	public int getExternal() {
		return 0;
	}

    /**
     * Returns an empty array (this model uses no external variables)
     * @return an empty array
     */
	public double[] getExternalVariables(Context ctxt) throws BondsException {
		return new double[0];
	}

    /**
     * Returns an empty array
     * @return an empty array
     */
	public String[] getExternalReferences(Context ctxt) {
		return new String[0];
	}

    /**
     * Returns the spot rate context category
     * @return [4]
     * @see syvodex.lib.finance.pricing.contexts.SpotRateContext
     */
	public int[] getCategoriesForExternalReferences() {
		// The category is reported as spot rate (4) even though getExternal is 0 and no references
		// are returned.
		return new int[] {Context.SPOT_RATE};
	}

    /**
     * Returns a new GenericNumeraireContext with the initial value 1
     * @return a new GenericNumeraireContext with 1.0
     * @see syvodex.lib.finance.pricing.core.contexts.GenericNumeraireContext
     */
	public Context getInitialContext() {
		return new GenericNumeraireContext(contextName,1.0);
	}

    /**
     * Returns the exponentiation (needed for the money market value) of the integrated
     * deterministic spot rate. The value of the parameter is ignored. Used internally only.
     * @param position not applicable
     * @return the exponentiation of the deterministic spot rate
     */
	public KOrderDiff getProcess(int position) {
		return moneyMarketProcess;
	}

    /**
     * Returns a updated MoneyMarketDeterminist model which is reinitialized for 'now'
     * @param currentCtxt old Context
     * @param currentTime 'now'
     * @return next model
     */
	public StochasticDifferentialModel getUpdatedModel(Context currentCtxt, double currentTime) throws BondsException {
        // The integral is rebuilt from currentTime, so the updated account equals 1 at 'now'.
        return new MoneyMarketDeterminist(contextName, deterministRate, currentTime, timeSteps);
	}


    private class Exponentiation extends KOrderDiffImpl
    {
        private KOrderDiff base;
        public Exponentiation(KOrderDiff in)
        {
            super();
            base=in;
        }

        public double getValueAt(double x) throws NotDefinedException
        {
            return Math.exp(base.getValueAt(x));
        }

        public double getKOrderDerivative(int k, double x) throws NotDefinedException
        {
            // For k=1 this is the chain rule: (e^f)' = e^f*f'. Otherwise g = e^f is order 0 and the
            // higher derivatives are built up with g^(n) = sum_{j<n} C(n-1,j)*g^(j)*f^(n-j).
            if (k==1)
                return Math.exp(base.getValueAt(x))*base.getKOrderDerivative(k,x);
            double[] f=new double[k+1];
            for (int i=1;i<=k;i++)
                f[i]=base.getKOrderDerivative(i,x);
            double[] g=new double[k+1];
            g[0]=Math.exp(base.getValueAt(x));
            for (int n=1;n<=k;n++)
            {
                double sum=0;
                double c=1;
                for (int j=0;j<n;j++)
                {
                    sum+=c*g[j]*f[n-j];
                    c=c*(n-1-j)/(j+1);
                }
                g[n]=sum;
            }
            return g[k];
        }
    }


}
