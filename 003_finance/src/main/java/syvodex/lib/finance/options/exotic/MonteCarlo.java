/*
 * Prices options by Monte Carlo simulation of correlated lognormal asset paths, and estimates
 * sensitivities by re-pricing with one input bumped up and down. Each public method first spends
 * one credit from a static counter shared by all instances, then forwards to a private
 * implementation. Overloads taking two Dates first turn them into a year fraction through the
 * given BusinessCalendar. Single-asset calls are packed into one-element arrays and a 1x1
 * correlation matrix, so all pricing runs through one multi-asset loop that reads the payoff
 * function on every walk.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.Date;

import syvodex.lib.calendar.BusinessCalendar;
import syvodex.lib.calendar.cities.BusinessCalendarTimeConversions;

public class MonteCarlo implements Serializable
 {
   /**
    * Created in every constructor and never replaced, so a payoff set on it stays in force across
    * later calls.
    */
   private MonteCarloImplementation reference=null;
   public MonteCarlo()
    {
     reference=new MonteCarloImplementation();
    }
   /**
    * Constructing, with or without a payoff, costs no credit; only the public methods call payUp.
    */
   public MonteCarlo(PayoffFunction payoff)
    {
     reference=new MonteCarloImplementation(payoff);
    }
   /**
    * Spends a credit even though it only swaps the payoff; payUp runs first, so when credits are
    * gone the old payoff stays in place.
    */
   public void setPayoffFunction(PayoffFunction payoff) throws MonteCarloDemoException
    {
     payUp();
     reference.setPayoffFunction(payoff);
    }
   /**
    * The year fraction from yearsBetweenAsDouble goes where the numeric overload takes maturity,
    * so both overloads give the same price for the same year fraction.
    */
   public double singleMonteCarlo(int randomWalks,int pathDependencyType,Date startDate,Date maturityDate,double spot,double dividend,double interest,double volatility,int steps,BusinessCalendar Calendar) throws ExoticOptionsException,MonteCarloDemoException
    {
     payUp();
     return reference.singleMonteCarlo(randomWalks,pathDependencyType,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,maturityDate,Calendar),spot,dividend,interest,volatility,steps);
    }
   public double singleMonteCarlo(int randomWalks,int pathDependencyType,double maturity,double spot,double dividend,double interest,double volatility,int steps) throws ExoticOptionsException,MonteCarloDemoException
    {
     payUp();
     return reference.singleMonteCarlo(randomWalks,pathDependencyType,maturity,spot,dividend,interest,volatility,steps);
    }
   /**
    * One credit pays for both simulations the difference runs internally. Here bump follows spot,
    * while vega, rho and theta each place it elsewhere in the argument list, so check the order
    * when calling.
    */
   public double singleMonteCarloDelta(int randomWalks,int pathDependencyType,Date startDate,Date maturityDate,double spot,double bump,double dividend,double interest,double volatility,int steps,BusinessCalendar Calendar) throws ExoticOptionsException,MonteCarloDemoException
    {
     payUp();
     return reference.singleMonteCarloDelta(randomWalks,pathDependencyType,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,maturityDate,Calendar),spot,bump,dividend,interest,volatility,steps);
    }
   public double singleMonteCarloDelta(int randomWalks,int pathDependencyType,double maturity,double spot,double bump,double dividend,double interest,double volatility,int steps) throws ExoticOptionsException,MonteCarloDemoException
    {
     payUp();
     return reference.singleMonteCarloDelta(randomWalks,pathDependencyType,maturity,spot,bump,dividend,interest,volatility,steps);
    }
   public double singleMonteCarloVega(int randomWalks,int pathDependencyType,Date startDate,Date maturityDate,double spot,double dividend,double interest,double volatility,double bump,int steps,BusinessCalendar Calendar) throws ExoticOptionsException,MonteCarloDemoException
    {
     payUp();
     return reference.singleMonteCarloVega(randomWalks,pathDependencyType,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,maturityDate,Calendar),spot,dividend,interest,volatility,bump,steps);
    }
   public double singleMonteCarloVega(int randomWalks,int pathDependencyType,double maturity,double spot,double dividend,double interest,double volatility,double bump,int steps) throws ExoticOptionsException,MonteCarloDemoException
    {
     payUp();
     return reference.singleMonteCarloVega(randomWalks,pathDependencyType,maturity,spot,dividend,interest,volatility,bump,steps);
    }
   /**
    * In both rho overloads bump sits between interest and volatility, unlike vega where it comes
    * after volatility.
    */
   public double singleMonteCarloRho(int randomWalks,int pathDependencyType,Date startDate,Date maturityDate,double spot,double dividend,double interest,double bump,double volatility,int steps,BusinessCalendar Calendar) throws ExoticOptionsException,MonteCarloDemoException
    {
     payUp();
     return reference.singleMonteCarloRho(randomWalks,pathDependencyType,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,maturityDate,Calendar),spot,dividend,interest,bump,volatility,steps);
    }
   public double singleMonteCarloRho(int randomWalks,int pathDependencyType,double maturity,double spot,double dividend,double interest,double bump,double volatility,int steps) throws ExoticOptionsException,MonteCarloDemoException
    {
     payUp();
     return reference.singleMonteCarloRho(randomWalks,pathDependencyType,maturity,spot,dividend,interest,bump,volatility,steps);
    }
   /**
    * In both theta overloads bump comes before spot.
    */
   public double singleMonteCarloTheta(int randomWalks,int pathDependencyType,Date startDate,Date maturityDate,double bump,double spot,double dividend,double interest,double volatility,int steps,BusinessCalendar Calendar) throws ExoticOptionsException,MonteCarloDemoException
    {
     payUp();
     return reference.singleMonteCarloTheta(randomWalks,pathDependencyType,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,maturityDate,Calendar),bump,spot,dividend,interest,volatility,steps);
    }
   public double singleMonteCarloTheta(int randomWalks,int pathDependencyType,double maturity,double bump,double spot,double dividend,double interest,double volatility,int steps) throws ExoticOptionsException,MonteCarloDemoException
    {
     payUp();
     return reference.singleMonteCarloTheta(randomWalks,pathDependencyType,maturity,bump,spot,dividend,interest,volatility,steps);
    }
   /**
    * With error control, randomWalks acts as an upper bound: the walks stop early once the error
    * target is met, and the call throws if the bound is hit first.
    */
   public double singleMonteCarloWithErrorControl(int randomWalks,int pathDependencyType,Date startDate,Date maturityDate,double spot,double dividend,double interest,double volatility,int steps,double errorConfidence,double maximumError,BusinessCalendar Calendar) throws ExoticOptionsException,MonteCarloDemoException
    {
     payUp();
     return reference.singleMonteCarloWithErrorControl(randomWalks,pathDependencyType,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,maturityDate,Calendar),spot,dividend,interest,volatility,steps,errorConfidence,maximumError);
    }
   public double singleMonteCarloWithErrorControl(int randomWalks,int pathDependencyType,double maturity,double spot,double dividend,double interest,double volatility,int steps,double errorConfidence,double maximumError) throws ExoticOptionsException,MonteCarloDemoException
    {
     payUp();
     return reference.singleMonteCarloWithErrorControl(randomWalks,pathDependencyType,maturity,spot,dividend,interest,volatility,steps,errorConfidence,maximumError);
    }
   /**
    * spot, dividend and volatility need at least noOfAssets entries and correlationMatrix at least
    * noOfAssets by noOfAssets. The Cholesky step writes into the lower triangle of the matrix
    * passed here.
    */
   public double multiMonteCarlo(int randomWalks,int pathDependencyType,Date startDate,Date maturityDate,double [] spot,int noOfAssets,double [] dividend,double interest,double [] volatility,double [][] correlationMatrix,int steps,BusinessCalendar Calendar) throws ExoticOptionsException,MonteCarloDemoException
    {
     payUp();
     return reference.multiMonteCarlo(randomWalks,pathDependencyType,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,maturityDate,Calendar),spot,noOfAssets,dividend,interest,volatility,correlationMatrix,steps);
    }
   public double multiMonteCarlo(int randomWalks,int pathDependencyType,double maturity,double [] spot,int noOfAssets,double [] dividend,double interest,double [] volatility,double [][] correlationMatrix,int steps) throws ExoticOptionsException,MonteCarloDemoException
    {
     payUp();
     return reference.multiMonteCarlo(randomWalks,pathDependencyType,maturity,spot,noOfAssets,dividend,interest,volatility,correlationMatrix,steps);
    }
   public double multiMonteCarloWithErrorControl(int randomWalks,int pathDependencyType,Date startDate,Date maturityDate,double [] spot,int noOfAssets,double [] dividend,double interest,double [] volatility,double [][] correlationMatrix,int steps,double errorConfidence,double maximumError,BusinessCalendar Calendar) throws ExoticOptionsException,MonteCarloDemoException
    {
     payUp();
     return reference.multiMonteCarloWithErrorControl(randomWalks,pathDependencyType,BusinessCalendarTimeConversions.yearsBetweenAsDouble(startDate,maturityDate,Calendar),spot,noOfAssets,dividend,interest,volatility,correlationMatrix,steps,errorConfidence,maximumError);
    }
   public double multiMonteCarloWithErrorControl(int randomWalks,int pathDependencyType,double maturity,double [] spot,int noOfAssets,double [] dividend,double interest,double [] volatility,double [][] correlationMatrix,int steps,double errorConfidence,double maximumError) throws ExoticOptionsException,MonteCarloDemoException
    {
     payUp();
     return reference.multiMonteCarloWithErrorControl(randomWalks,pathDependencyType,maturity,spot,noOfAssets,dividend,interest,volatility,correlationMatrix,steps,errorConfidence,maximumError);
    }


   /**
    * Holds the payoff and does the numeric work; every pricing path, single or multi asset, ends
    * in monteCarloOriginal.
    */
   private static class MonteCarloImplementation implements Serializable
    {
     /**
        * The <i>valuation function</i> object containing the values modeling the
        * generic option payoff contract.
        */
     PayoffFunction payoff=null;
     /**
      * Leaves payoff null; pricing before a payoff is set fails on the first walk, with the null
      * dereference wrapped in an ExoticOptionsException.
      */
     public MonteCarloImplementation()
      {
       payoff=null;
      }
     public MonteCarloImplementation(Object payoff)
      {
       this.payoff=retrieveDeliveryAsPayoffFunction(payoff);
      }
     public void setPayoffFunction(Object payoff)
      {
       this.payoff=retrieveDeliveryAsPayoffFunction(payoff);
      }
     /**
      * The outer class only ever passes PayoffFunction values here, so the unchecked cast cannot
      * fail from that side.
      */
     private PayoffFunction retrieveDeliveryAsPayoffFunction(Object delivery)
      {
       return (PayoffFunction)delivery;
      }
/////////////////////////////////////////////////////////////////////////////////
////////// SINGLE ASSET METHODS /////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////
     public double singleMonteCarlo(int randomWalks,int pathDependencyType,double maturity,double spot,double dividend,double interest,double volatility,int steps) throws ExoticOptionsException
      {
       // The 0.5 and 1.0 only fill the error-control parameters; with errorControl false they
       // never stop the loop or raise.
       return singleMonteCarlo(randomWalks,pathDependencyType,maturity,spot,dividend,interest,volatility,steps,false,0.5,1.0);
      }
     public double singleMonteCarloDelta(int randomWalks,int pathDependencyType,double maturity,double spot,double bump,double dividend,double interest,double volatility,int steps) throws ExoticOptionsException
      {
       // Central difference: the price at spot plus bump, less the price at spot minus bump,
       // divided by 2*bump. Each side runs its own independent walks. Example: prices 10.0 at 99
       // and 12.0 at 101 with bump 1 give (12-10)/2 = 1.0.
       return (singleMonteCarlo(randomWalks,pathDependencyType,maturity,spot+bump,dividend,interest,volatility,steps)-singleMonteCarlo(randomWalks,pathDependencyType,maturity,spot-bump,dividend,interest,volatility,steps))/(2*bump);
      }
     public double singleMonteCarloVega(int randomWalks,int pathDependencyType,double maturity,double spot,double dividend,double interest,double volatility,double bump,int steps) throws ExoticOptionsException
      {
       return (singleMonteCarlo(randomWalks,pathDependencyType,maturity,spot,dividend,interest,volatility+bump,steps)-singleMonteCarlo(randomWalks,pathDependencyType,maturity,spot,dividend,interest,volatility-bump,steps))/(2*bump);
      }
     public double singleMonteCarloRho(int randomWalks,int pathDependencyType,double maturity,double spot,double dividend,double interest,double bump,double volatility,int steps) throws ExoticOptionsException
      {
       // Bumping interest moves both the per-step drift and the final discount factor
       // exp(-interest*maturity).
       return (singleMonteCarlo(randomWalks,pathDependencyType,maturity,spot,dividend,interest+bump,volatility,steps)-singleMonteCarlo(randomWalks,pathDependencyType,maturity,spot,dividend,interest-bump,volatility,steps))/(2*bump);
      }
     public double singleMonteCarloTheta(int randomWalks,int pathDependencyType,double maturity,double bump,double spot,double dividend,double interest,double volatility,int steps) throws ExoticOptionsException
      {
       // Bumping maturity changes deltaT for the fixed step count and also the discount. A bump
       // equal to maturity gives a zero-maturity run in which every step has zero drift and zero
       // variance, so the payoff is taken at spot.
       return (singleMonteCarlo(randomWalks,pathDependencyType,maturity-bump,spot,dividend,interest,volatility,steps)-singleMonteCarlo(randomWalks,pathDependencyType,maturity+bump,spot,dividend,interest,volatility,steps))/(2*bump);
      }
     public double singleMonteCarloWithErrorControl(int randomWalks,int pathDependencyType,double maturity,double spot,double dividend,double interest,double volatility,int steps,double errorConfidence,double maximumError) throws ExoticOptionsException
      {
       return singleMonteCarlo(randomWalks,pathDependencyType,maturity,spot,dividend,interest,volatility,steps,true,errorConfidence,maximumError);
      }
     /**
      * The 1x1 matrix holding 1.0 passes the Cholesky check with pivot 1, so the single normal
      * draw is used unchanged.
      */
     private double singleMonteCarlo(int randomWalks,int pathDependencyType,double maturity,double spot,double dividend,double interest,double volatility,int steps,boolean errorControl,double errorConfidence,double maximumError) throws ExoticOptionsException
      {
       double [] spot_vec=new double [1];spot_vec[0]=spot;
       double [] dividend_vec=new double [1];dividend_vec[0]=dividend;
       double [] volatility_vec=new double [1];volatility_vec[0]=volatility;
       double [][] correlation_mat=new double [1][1];correlation_mat[0][0]=1.0;
       int noOfAssets=1;
       return multiMonteCarlo(randomWalks,pathDependencyType,maturity,spot_vec,noOfAssets,dividend_vec,interest,volatility_vec,correlation_mat,steps,errorControl,errorConfidence,maximumError);
      }
//////////////////////////////////////////////////////////////////////////////////
//////////MULTI ASSET METHODS/////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////
     public double multiMonteCarlo(int randomWalks,int pathDependencyType,double maturity,double [] spot,int noOfAssets,double [] dividend,double interest,double [] volatility,double [][] correlationMatrix,int steps) throws ExoticOptionsException
      {
       return multiMonteCarlo(randomWalks,pathDependencyType,maturity,spot,noOfAssets,dividend,interest,volatility,correlationMatrix,steps,false,0.5,1.0);
      }
     public double multiMonteCarloWithErrorControl(int randomWalks,int pathDependencyType,double maturity,double [] spot,int noOfAssets,double [] dividend,double interest,double [] volatility,double [][] correlationMatrix,int steps,double errorConfidence,double maximumError) throws ExoticOptionsException
      {
       return multiMonteCarlo(randomWalks,pathDependencyType,maturity,spot,noOfAssets,dividend,interest,volatility,correlationMatrix,steps,true,errorConfidence,maximumError);
      }
     /**
      * Checks the asset count and picks the path-statistic updater before delegating. Any type not
      * listed, including 0 and 1, is rejected before any simulation runs.
      */
     private double multiMonteCarlo(int randomWalks,int pathDependencyType,double maturity,double [] spot,int noOfAssets,double [] dividend,double interest,double [] volatility,double [][] correlationMatrix,int steps,boolean errorControl,double errorConfidence,double maximumError) throws ExoticOptionsException
      {
       // Stays null for type -1, which tells the simulation loop to skip path-statistic tracking.
       SPDUpdating updatingObject=null;
       if (noOfAssets<=0)
        throw new ExoticOptionsException("Invalid number of variables");
       switch(pathDependencyType)
        {
         case ExoticOptionsConstants.ASIAN_ARITHMETIC  : updatingObject=new AsianArithmeticUpdating();break;  //arithmetic Asian
         case ExoticOptionsConstants.ASIAN_GEOMETRIC  : updatingObject=new AsianGeometricUpdating();break;   //geometric Asian
         case ExoticOptionsConstants.LOOKBACK_MAX  : updatingObject=new LookbackMaxUpdating();break;      //upper lookback
         case ExoticOptionsConstants.LOOKBACK_MIN  : updatingObject=new LookbackMinUpdating();break;      //lower lookback
         case ExoticOptionsConstants.NON_SPD : break;                                               //plain Brownian path
         default : throw new ExoticOptionsException("Invalid strong path dependency type");
        }
       return monteCarloOriginal(updatingObject,noOfAssets,spot,volatility,correlationMatrix,interest,steps,maturity,randomWalks,dividend,errorControl,errorConfidence,maximumError);
      }
/////////////////////////////////////////////////////////////////////////////////////
/////////////// ORIGINAL MONTE CARLO METHOD (MULTI ASSETS)//////////////////////////
/////////////////////////////////////////////////////////////////////////////////////
     private double monteCarloOriginal(SPDUpdating updatingObject,int noOfAssets,double [] spot,double [] volatility,double [][] cholCorrCoeff,double interest,double steps,double maturity,int randomWalks,double [] dividends,boolean errorControl,double errorConfidence,double maximumError) throws ExoticOptionsException
      {
       // Runs randomWalks walks of steps time steps each. Every step draws noOfAssets approximate
       // standard normals, correlates them through the Cholesky factor and multiplies each price
       // by exp(field + sqrtOfDeltaXVariance * draw). The payoff of each walk's final prices feeds
       // a running mean and sample variance, and the discounted mean is returned.
       int i,j;
       double value,sumSquare=0,mean=0,variance=0,errorTolerance,errorControl2=0;
       // steps arrives as a double; with steps 0 the inner loop never runs and each walk's payoff
       // is taken at the spot prices.
       final double deltaT=maturity/steps;
       // Computed even when errorControl is false; it only scales errorTolerance.
       double confidenceLevel=Util.inverseErff(errorConfidence);
       double [] pVal=new double [noOfAssets];
       double [] normalRandomVariables=new double [noOfAssets];
       double [] normalRandomVariablesP=new double [noOfAssets];
       double [][] normalRandomCorrVariables=new double [noOfAssets][noOfAssets];
       double [] field=new double [noOfAssets];
       double [] sqrtOfDeltaXVariance=new double [noOfAssets];
       // Per-asset path statistic. When updatingObject is null it is never written, so the payoff
       // receives all zeros.
       double [] spdVector=new double [noOfAssets];
       // Decomposed once before the walks and outside the try, so a failed decomposition reaches
       // the caller with its own message rather than the wrapped one.
       double [][] cholDecomp=cholesky(cholCorrCoeff,noOfAssets);
       for (j=0;j<noOfAssets;j++)
        {
         // Per-step constants for each asset. Example: interest 0.05, no dividends, volatility 0.2
         // and deltaT 0.25 give sqrtOfDeltaXVariance 0.2*0.5 = 0.1 and field (0.05-0.02)*0.25 =
         // 0.0075.
         sqrtOfDeltaXVariance[j]=volatility[j]*Math.sqrt(deltaT);
         // A null dividends array means a zero dividend yield for every asset.
         if (dividends==null)
          field[j]=(interest-volatility[j]*volatility[j]/2)*deltaT; 
         else
          field[j]=(interest-dividends[j]-volatility[j]*volatility[j]/2)*deltaT;
        }
       try                                         //catch errs
        {
         for (i=0;i<randomWalks;i++)               //outer loop: walks
          {
           for (j=0;j<noOfAssets;j++)              //initialize walks
            {
   	     // pVal and spdVector are reused across walks, so this reset to spot is what keeps each
   	     // walk independent of the last.
   	     pVal[j]=spot[j];
             if (updatingObject!=null)
              spdVector[j]=spot[j];
            }
           for (j=0;j<steps;j++)                   //inner loop: steps
            { 
   	     for (int k=0;k<noOfAssets;k++)          //sum of 12 uniforms minus 6 approximates a standard normal
              {
               normalRandomVariables[k]=-6.0;
               for (int l=0;l<12;l++)
                normalRandomVariables[k]=normalRandomVariables[k]+Math.random();
              }
             // Row k of the lower-triangular factor mixes the independent draws. Entries above the
             // diagonal are 0, so only draws 0 to k contribute to asset k.
             for (int k=0;k<noOfAssets;k++)          
              {
  	       normalRandomVariablesP[k]=0.0;
               for (int l=0;l<noOfAssets;l++)
                normalRandomVariablesP[k]=normalRandomVariablesP[k]+normalRandomVariables[l]*cholDecomp[k][l];//perturbed..
              }
             for (int k=0;k<noOfAssets;k++)          
              {
               pVal[k]=pVal[k]*Math.exp(field[k]+sqrtOfDeltaXVariance[k]*(normalRandomVariablesP[k]));
   	       if (updatingObject!=null)
                spdVector[k]=updatingObject.updatingFormula(j+1,spdVector[k],pVal[k]);
              }
            }
           // t is always passed as 0.0, and the payoff sees only the final prices and the path
           // statistics.
           value=payoff.getValueAt(0.0,pVal,spdVector);
	   // Running mean: after values 4 and 6 it goes to 4, then (4*1+6)/2 = 5.
	   mean=(mean*i+value)/(i+1); 
           sumSquare=sumSquare+value*value;
           // Sample variance with i, which is n-1, as the divisor: for 4 and 6, sumSquare is 52
           // and (52-2*25)/1 = 2. The first walk gets infinity, so error control can never stop
           // after a single walk.
           if (i!=0)
            variance=(sumSquare-((i+1)*mean*mean))/i;
           else
            variance=Double.POSITIVE_INFINITY;
//-------------> ERROR CONTROL BEGINS ------------------------
	   errorTolerance=Math.sqrt(variance)/Math.sqrt(i+1)*Math.sqrt(2.0)*confidenceLevel;
	   // errorTolerance is the standard error times sqrt(2) times the confidence factor.
	   // errorControl2 divides it by how far |mean| exceeds it, giving a relative error. When the
	   // tolerance reaches |mean|, including a mean of 0, the ratio is infinite and can never meet
	   // maximumError.
	   if ((Math.abs(mean)-errorTolerance)>0)
            errorControl2=errorTolerance/(Math.abs(mean)-errorTolerance);
	   else
            errorControl2=Double.POSITIVE_INFINITY;
	   // The early exit applies only under error control; otherwise all randomWalks walks always
	   // run.
	   if (errorControl)
	    if (errorControl2<=maximumError)
	     break;
//------------> ERROR CONTROL ENDS -------------------------- 
          }
        }
       catch(Exception e)
        {
         // Any exception from the payoff, the updater or array access is rethrown carrying only
         // its toString text.
         throw new ExoticOptionsException("Exception caught while computing results: "+e.toString());
        }
       // Also reached when the loop ends normally. With randomWalks 0 the loop never runs,
       // errorControl2 keeps its initial 0, and the method returns 0 without raising.
       if (errorControl)
        if (errorControl2>maximumError)
	 throw new ExoticOptionsException("Maximum number of simulations exceeded; randomWalks = "+randomWalks);
       // Discounts with continuous compounding: mean 10, interest 0.05 and maturity 1 give
       // 10*exp(-0.05) ≈ 9.512.
       return Math.exp(-interest*maturity)*mean;
      }
//-------------------------Matrix--------------------
     private double [][] cholesky(double [][] lowterm,int dim) throws ExoticOptionsException
      {
       // Builds the factor L with A = L·Lᵀ. It reads the diagonal and upper triangle of lowterm,
       // writes the off-diagonal factor entries into its lower triangle in place, and keeps the
       // diagonal in lambda. Both are then copied into a fresh matrix with zeros above the
       // diagonal. Example: [[1,0.5],[0.5,1]] gives lambda 1 and sqrt(0.75) ≈ 0.866 and L[1][0] =
       // 0.5, so the result is [[1,0],[0.5,0.866]].
       int i,j,k;
       double hld1;
       double [][] re=new double[dim][dim];
       double [] lambda=new double[dim];
       for (k=0;k<dim;k++)
        {
         for(j=k;j<dim;j++)
          {
           hld1=lowterm[k][j];
           for(i=k-1;i>=0;i--)
            hld1=hld1-lowterm[k][i]*lowterm[j][i];
           if(k==j)
            {
             // A non-positive pivot stops the square root. A correlation of exactly 1 or -1
             // between two assets gives pivot 1-1 = 0 and lands here.
             if(hld1<=0)
              throw new ExoticOptionsException("Error in Cholesky decomposition");
             lambda[k]=Math.sqrt(hld1);
            }
           else
            lowterm[j][k]=hld1/lambda[k];
          }
        }
       for (i=0;i<dim;i++)
        {
         for (j=0;j<dim;j++)
          {
           if(i==j)
            re[i][i]=lambda[i];
           else
            if(j<i)
             re[i][j]=lowterm[i][j];
            else
             re[i][j]=0.0;
          }
        }
       return re;
      }
//---------------------------------------------------
    }
     /**
      * Static, so the 900 credits are shared by every MonteCarlo instance in the JVM; each public
      * call spends exactly one.
      */
     private static int creditsLeft=900;
     private void payUp() throws MonteCarloDemoException
      {
        // At zero every later call throws before reaching the implementation, so no state changes.
        if(creditsLeft==0){
          throw new MonteCarloDemoException("The demo version of the `MonteCarlo' class became unavailable after 900 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
        }
        else creditsLeft--;
      }
 }
