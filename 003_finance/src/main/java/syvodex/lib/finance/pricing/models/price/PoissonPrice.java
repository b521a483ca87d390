/*
 * Simulates a price with drift at the spot rate, diffusion scaled by a volatility, and occasional
 * normally sized jumps, as one step of a Markov model. dV reads the current price from its own
 * context. It finds the volatility and spot rate contexts through that same context, so it has to
 * run inside a compound model whose volatility and spot rate models feed this one. Each step
 * returns the increment as a new price context, not the new price. getUpdatedModel restarts the
 * model from a given context's price.
 */
package syvodex.lib.finance.pricing.models.price;

import java.util.Random;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.PriceContext;
import syvodex.lib.finance.pricing.contexts.SpotRateContext;
import syvodex.lib.finance.pricing.contexts.VolatilityContext;
import syvodex.lib.finance.pricing.core.contexts.ContextNotFoundException;
import syvodex.lib.finance.pricing.core.contexts.GenericPriceContext;
import syvodex.lib.finance.pricing.core.models.MarkovModel;
import syvodex.lib.finance.pricing.core.util.JavaUniformGenerator;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

public class PoissonPrice extends MarkovModel
{
     String contextName;
     /**
      * Starting price, used only for the initial context.
      */
     double initialPrice;
     /**
      * Jump rate per unit time; dV multiplies it by dt to get the jump threshold for one step.
      */
     double intensity; 
     /**
      * Scales a standard normal draw to give the relative jump size.
      */
     double jumpStddev;
     
     public PoissonPrice(String contextName, double initialPrice, double intensity, double jumpStddev)
     {
         this.initialPrice = initialPrice;
         this.contextName = contextName;
         this.intensity = intensity;
         this.jumpStddev = jumpStddev;
     }

     public int getNVariables(){
       return 1;
    }
  
    public int getNumeraire() {
       return -1;
    }
 
    public Context getInitialContext() {
       return new GenericPriceContext(contextName, initialPrice);
    }

    public int[] getNFactors()
    {
        // One variable driven by two factors, paired with the 2x2 identity from
        // getCorrelationMatrix, so the two factors are uncorrelated.
        int[] f = new int[1];
        f[0] = 2;
        return f;
    }

    public double[][] getCorrelationMatrix()
    {
        double[][] m = new double[2][2];
        m[0][0] = 1.0;
        m[0][1] = 0.0;
        m[1][0] = 0.0;
        m[1][1] = 1.0;
        return m;
    }
   
    public Context dV(Context ctx, double t, double dt, RandomGenerator rndGen, Context external) throws BondsException
    {
        // ctx must be a PriceContext; its price is the S in every term of the increment, and the
        // same ctx is searched for the volatility and rate contexts.
        PriceContext c=(PriceContext) ctx;
        VolatilityContext vc;
        SpotRateContext rc;
        try{
            vc=(VolatilityContext)ctx.findAppliableContextOfType(Context.VOLATILITY); // get some context matching the volatility context
        }
        catch(ContextNotFoundException e){
            // Rethrown with setup guidance, keeping the lookup failure as the cause.
            throw new ContextNotFoundException("This model needs a volatility context to be provided by an external volatility model. Be sure that you use a compound model and that you include a volatility model there. Also you should check that the appropiate context dependencies are set. In this case you should have a dependency of the type: addDependency(\"<name_of_the_context_produced_by_the_volatility_model>\", \"<name_of_the_context_produced_by_PoissonPrice>\");", e); 
        }
        try{
            rc=(SpotRateContext)ctx.findAppliableContextOfType(Context.SPOT_RATE); // get some context matching the spot rate context
        }
        catch(ContextNotFoundException e){
            throw new ContextNotFoundException("This model needs a spot rate context to be provided by an external spot rate model. Be sure that you use a compound model and that you include a spot rate model there. Also you should check that the appropiate context dependencies are set. In this case you should have a dependency of the type: addDependency(\"<name_of_the_context_produced_by_the_spot_rate_model>\", \"<name_of_the_context_produced_by_PoissonPrice>\");", e); 
        }
        
        
        RandomGenerator rndGen2 = new JavaUniformGenerator();

        // Jump flag: with intensity 2 and dt 0.01 the threshold is 0.02, and Y becomes 1 only when
        // the draw from rndGen2 falls below it.
        double poisson = intensity * dt;
        double Y = 0;
        if (rndGen2.getNextNumber() < poisson) {
            Y=1;
        }
        // Each call draws from a freshly seeded generator, so the jump sizes cannot be reproduced
        // from rndGen's seed.
        Random r = new Random();
        // Standard normal draw for the jump size; it only affects the result when Y is 1.
        double unitario = r.nextGaussian();
            
       
        // Increment = r*S*dt + sigma*S*sqrt(dt)*Z + jumpStddev*unitario*S*Y, where
        // (1+jumpStddev*unitario-1) is the relative jump. Example: S 100, r 0.05, dt 0.01, sigma
        // 0.2, Z 0.5 and no jump give 0.05 + 1.0 = 1.05. A jump with jumpStddev 0.1 and unitario
        // -1 adds -10, giving -8.95.
        return new GenericPriceContext(contextName, rc.getSpotRate()*c.getPrice()*dt + vc.getVolatility()*c.getPrice()*Math.sqrt(dt)*rndGen.getRandomNumbers(1)[0] + 
        (1+jumpStddev*unitario-1)*c.getPrice()*Y);
    } 
        
    public StochasticDifferentialModel getUpdatedModel(Context ctx, double t)
    {
        PriceContext c=(PriceContext) ctx;
        // Keeps name, intensity and jump size and restarts from the context's current price; t is
        // not used.
        return new PoissonPrice(this.contextName, c.getPrice(), this.intensity, this.jumpStddev);
    }   
}
