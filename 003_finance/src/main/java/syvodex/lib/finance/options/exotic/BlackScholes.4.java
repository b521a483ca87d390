/*
 * Holds a set of interest rate and price models, the contexts that carry their state variables,
 * and cap contracts that turn those states into payments, all nested privately inside one
 * serializable class. Each model reports its variable count and correlation matrix and supplies
 * either coefficient functions or polynomial coefficients for its processes. Its initial context
 * seeds the state. getUpdatedModel rebuilds the model from the values in a later context, keeping
 * the fixed parameters. The cap contracts build a schedule of moments from a start, a step and an
 * end. At each moment they read a rate from a context graph, a path or a helper, and pay the
 * excess over the cap rate times the principal.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.SortedSet;
import java.util.Vector;

/**
 * Public serializable shell; all working types are private static members of the nested
 * implementation class, so nothing here is usable from outside except through members of this
 * class itself.
 */
public class BlackScholes implements Serializable {

  /**
   * Groups the models, contexts, contracts and helper interfaces; being static, none of the nested
   * types holds a reference to an enclosing instance.
   */
  private static class BlackScholesImplementation implements Serializable {
    
    /**
     * Scalar price context with exactly one variable, the price, and no extra parameters (the
     * empty array passed to the superclass).
     */
    private static class GenericPriceContext extends GenericScalarContext implements PriceContextRW { 
      public GenericPriceContext(String name, double initialPrice) {
        super(name, initialPrice, new double[]{});
      }
      public GenericPriceContext(GenericPriceContext gc) {
        super(gc);
      }
      public double getPrice() {
        return getValue();
      }
      public void setPrice(double price) {
        setValue(price);
      }
      public int getPriceIndex() {
        return getValueIndex();
      }
      /**
       * The context answers for function types 0, 1 and 2 only;
       * getLocalIndexesForVariablesOnWhichContextFunctionsDepend must accept exactly these and
       * throw for any other.
       */
      public int[] getTypes() {
        return new int[] {0, 1, 2};
      }
      /**
       * Type 0 depends on no variable, types 1 and 2 on local variable 0 (the price); any other
       * type, for example 3, throws with the type's name in the message.
       */
      public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int type) throws EvaluationException {
        if (type == 0) {
          return new int[]{};
        } else if (type == 1 || type == 2) {
          return new int[]{0};
        } else {
          throw new EvaluationException("This context does not support the type: "+Context.getTypeName(type));
        }
      }
      /**
       * Cloning goes through the copy constructor, so the clone is again a GenericPriceContext
       * rather than a plain superclass instance.
       */
      public Object clone() {
        return new GenericPriceContext(this);
      } 
    }

    /**
     * Checked exception used when model inputs are rejected; being an EvaluationException, it
     * passes through every method that declares that type.
     */
    private static class InvalidParametersException extends EvaluationException {
      InvalidParametersException(String msg) {
        super(msg);         
      }
      InvalidParametersException(Throwable cause) {
        super(cause); 
      }
      InvalidParametersException(String msg, Throwable cause) {
        super(msg, cause); 
      }
    }
  
    private static abstract class RegularPayoffContractCommon extends FixedExchangeMarkovContractCommon implements RegularPayoffContract {      
      private RegularPayoffContractCommon() {
        super();
      }
      // variables of type 9 get order 0, all others order 1
      public ContextGraph getMaxDependencyOrder(ContextGraph contextGraph) throws EvaluationException {
        // The reads go to the original graph and the writes go to a clone, so the caller's graph
        // is never modified; every variable of the result ends up set to either 0.0 or 1.0.
        ContextGraph res = (ContextGraph)contextGraph.clone();
        for (int nVar = 0; nVar <= res.getNVariables() - 1; nVar++) {
          if (contextGraph.getNode(nVar).hasType(9)) {
            res.setVariable(nVar, 0.0);
          } else {
            res.setVariable(nVar, 1.0);
          }
        }
        return res;
      }
    }

    /**
    * KOrderDiff = K-order differentiable function of one variable
    */
    private static interface KOrderDiff extends Function, MultidimKOrderDiffF {
      double getKOrderDerivative(int order, double variable) throws NotDefinedException;
      Function differentiate(int order) throws EvaluationException;
    }

    private static interface SpotRateContext extends ScalarContext {
      double getSpotRate() throws EvaluationException;
    }  

    private static interface RegularPayoffContract extends FixedExchangeMarkovContract {      
      ContextGraph getMaxDependencyOrder(ContextGraph contextGraph) throws EvaluationException;
    }
    
    /**
    * IntervalRat = function defined piecewise on intervals, rational on each of them.
    */    
    private static interface IntervalRat extends MultidimKOrderDiffF, Symbolic {    
      int getNLimitPoints(int dim);
      int getNIntervals(int dim);
      int getTotalIntervals();
      SortedSet[] getLimitPoints();
      double getLimitPoint(int dim, int nPoint) throws EvaluationException;
      Rat[] getFunctions() throws EvaluationException;
      Rat getFunction(int nFunc) throws EvaluationException;
      int[] getIntervalForPoint(double[] point) throws EvaluationException;
      Rat getFunctionForInterval(int[] interval) throws EvaluationException;      
      Rat getFunctionForPoint(double[] point) throws EvaluationException;      
      boolean isRat();
      Rat toRat() throws EvaluationException;
    }

    /**
    * Pol = sum of monomials
    */    
    private static interface Pol extends Rat {
      int getNMonoms();
      Mon getMonom(int nMonom);
      boolean isMon();
      Mon toMonR();
    }
    
    /**
     * Gives access to the state along one simulated trajectory, either at a continuous time or at
     * a discrete step index, as CapForward uses it to read the rate at a period start.
     */
    private static interface Path {
      int getNInitSteps();
      ContextGraph getContextGraphAt(double time) throws EvaluationException;
      ContextGraph getContextGraphAtDiscreteTime(int nTime) throws EvaluationException;
      Context getContextAt(double time) throws EvaluationException;
      Context getContextAtDiscreteTime(int nTime) throws EvaluationException;
      double getTime(int nTime);
      double getTimeInterval();
      Path getPathViewedFromNode(String nodeName);
    }
    
    private static interface Mon extends Pol {
      FieldElement getCoef();
      Exponent getSignature(int nArg);
      void setCoef(FieldElement coef) throws EvaluationException;
      void setSignature(int nArg, Exponent degree) throws EvaluationException;
      boolean equalSignature(Mon mon);
      boolean equalCoef(Mon mon);
    }
    
    private static interface SpotRateContextRW extends SpotRateContext, SpotRateContextW, ScalarContextRW {}

    private static interface Function extends MultidimF {
      double getValueAt(double arg) throws NotDefinedException;
      Surface integrate(int nVar) throws EvaluationException;
      Function integrateFrom(double constant, int nVar) throws EvaluationException;
    }
    
    private static interface ForwardRateContext extends SpotRateContext {
      double getInstantaneousForwardRate(double t) throws NotDefinedException; 
      double getForwardRate(double start, double finish) throws NotDefinedException;
    }
    
    private static interface LongRateContextRW extends LongRateContext, LongRateContextW, ScalarContextRW {}
    
    /**
     * Contract paying at a list of moments; getPayoff is called per moment index with the path
     * taken so far, so a payment can depend on states earlier than the payment moment.
     */
    private static interface FixedExchangeMomentsContract extends GeneralContract {
      double[] getMoments();
      int getNMoments();
      double getPayoff(int nMoment, ContextGraph cg, Path pathTaken, 
	                   StochasticDifferentialModel priceModel) throws EvaluationException;
      int getFirstMoment(double time);
    }
    
    /**
     * One-factor model of a rate with three time-dependent functions; the single state variable is
     * the rate, and it is stored in a spot rate context under the given name.
     */
    private static class BlackKarasinski extends SemimartingaleMarkovModel {
      
      private Function phi;
      private Function a; 
      private Function sigma;
      private double initialRate;
      private String name;
      
      public BlackKarasinski(
        String name,
        Function phi, 
        Function a, 
        Function sigma, 
	    double initialRate
      ) throws InvalidParametersException {
        super();
        // The functions are checked at construction so that evaluateCoef can call them without
        // null checks; initialRate and name are not checked.
        if (phi == null || a == null || sigma == null)
          throw new InvalidParametersException("One of the supplied functions is not initialized (value == null)");
        this.phi = phi;
        this.a = a;
        this.sigma = sigma;
        this.initialRate = initialRate;
	    this.name = name;
      }
            
      public int[] getNFactors() {
        return new int[]{1};
      }
      public int getNVariables() {
        return 1;
      }        
      public int getNumeraire() {
        return -1;
      }        
      public int getTraded() {
        return 0;
      }        
      public int getExternal() {
        return 0;
      }
      public double[] getExternalVariables(Context cg) {
        return new double[]{};
      }
      public String[] getExternalReferences(Context context) {
        return new String[]{};
      }   
      public int[] getCategoriesForExternalReferences() {
        return new int[]{};
      }        
      public Context getInitialContext() { 
        return new GenericSpotRateContext(name, initialRate);
      }
      /**
       * A single process, so the correlation matrix is the 1x1 identity.
       */
      public double[][] getCorrelationMatrix() {
        double[][] matrix = new double[1][1];
        matrix[0][0] = 1.0;
        return matrix;
      }          
            
      /**
       * args[0] is the rate and args[1] is the argument passed to phi, a and sigma; nCoef 0 gives
       * the drift r*(phi - a*ln r + sigma^2/2), nCoef 1 gives the diffusion r*sigma.
       */
      public double evaluateCoef(int nStochProcess, int nCoef, double[] args) throws EvaluationException {
        if (nStochProcess != 0)  
          throw new EvaluationException("BlackKarasinski contains only 1 process; nProcess = "+nStochProcess+"; nCoef = "+nCoef);
        if (nCoef < 0 || nCoef > 1)
          throw new EvaluationException("BlackKarasinski contains only 2 coefficients; nProcess = "+nStochProcess+"; nCoef = "+nCoef);
        // Example with r=0.05, phi=0.1, a=0.2, sigma=0.3: ln r is about -2.9957, so the bracket is
        // 0.1+0.599+0.045=0.744 and the drift is about 0.0372; the diffusion is 0.015. A rate of
        // zero or below makes Math.log give -Infinity or NaN, so the drift is NaN.
        if (nCoef == 0) {
          double tmp = sigma.getValueAt(args[1]);
          return args[0]*(phi.getValueAt(args[1]) - a.getValueAt(args[1])*Math.log(args[0]) + 0.5*tmp*tmp); 
        } else {
		  return args[0]*sigma.getValueAt(args[1]);
        } 
      }
            
      /**
       * The context must be a SpotRateContext or the cast throws; the new model keeps phi, a,
       * sigma and name and only restarts from the context's spot rate, and the time argument is
       * not used.
       */
      public StochasticDifferentialModel getUpdatedModel(Context context, double time) throws EvaluationException { 
        SpotRateContext src = (SpotRateContext)context;
        return new BlackKarasinski(name, phi, a, sigma, src.getSpotRate());
      }
      
    }
    
    /**
     * Unchecked exception, so it can leave methods that declare no checked exceptions.
     */
    private static class BondsRuntimeException extends RuntimeException {
      BondsRuntimeException() {
        super();
      }
      BondsRuntimeException(String msg) {
        super(msg);         
      }
      BondsRuntimeException(Throwable cause) {
        super(cause); 
      }
      BondsRuntimeException(String msg, Throwable cause) {
        super(msg, cause); 
      }
    }
    
    /**
     * Two-factor model whose state is a short rate (variable 0) and a long rate (variable 1). The
     * drift and diffusion of each are built once in the constructor as polynomials and returned
     * unchanged by getCoef.
     */
    private static class BrennanSchwartz extends RationalSemimartingaleMarkovModel {
          
      private double a1;
      private double b1;
      private double sigma1;
      private double a2;
      private double b2;
      private double c2;
      private double sigma2;
      private double initialShortRate;
      private double initialLongRate;
      private String name;
      
      /**
       * Polynomial coefficients are built over three arguments, with each int array giving one
       * exponent per argument; the third argument never gets a non-zero exponent.
       */
      private Pol dt0;
      private Mon dW0;
      private Pol dt1;
      private Mon dW1;
      
      /**
       * Stores the short rate at index 0 and the long rate at index 1, so it can serve both as a
       * spot rate and as a long rate context.
       */
      private static class BrennanSchwartzContext extends Context implements SpotRateContextRW, LongRateContextRW {
        BrennanSchwartzContext(String name, double initialShortRate, double initialLongRate) throws InvalidParametersException {
          super(name, new double[]{initialShortRate, initialLongRate}, new double[]{});
        }
        private BrennanSchwartzContext(BrennanSchwartzContext context) {
          super(context);
        }        
        public double getValue() {
          return getVariable(0);
        }
        public double getSpotRate() {
          return getValue();
        }
        public double getLongRate() {
          return getVariable(1);
        }
        public void setValue(double value) {
          setVariable(0, value);
        }
        public int getValueIndex() {
          return 0;
        }
        public void setSpotRate(double spotRate) {
          setValue(spotRate);
        }
        public int getSpotRateIndex() {
          return getValueIndex();
        }
        public void setLongRate(double longRate) {
          setVariable(1, longRate);
        }
        public int getLongRateIndex() {
          return 1;
        }
        public int[] getTypes() {
          return new int[] {0, 1, 4, 5};
        }
        /**
         * Types 1 and 4 depend on the short rate (index 0), type 5 on the long rate (index 1),
         * type 0 on nothing; every other type throws.
         */
        public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int type) throws EvaluationException {
          if (type == 0) {
            return new int[]{};
          } else if (type == 1 || type == 4) {
            return new int[]{0};  
          } else if (type == 5) {
            return new int[]{1}; 
          } else {
            throw new EvaluationException("This context does not support the type: "+Context.getTypeName(type));
          }
        }        
        public Object clone() {
          return new BrennanSchwartzContext(this);
        } 
      }
      
      public BrennanSchwartz(String name, double a1, double b1, double sigma1, double a2, double b2, double c2, double sigma2, double initialShortRate, double initialLongRate) throws EvaluationException {      
        super();
        this.a1 = a1;
        this.b1 = b1;
        this.sigma1 = sigma1;
        this.a2 = a2;
        this.b2 = b2;
        this.c2 = c2;
        this.sigma2 = sigma2;
        this.initialShortRate = initialShortRate;
        this.initialLongRate = initialLongRate;
        this.name = name;
        
        // Constant a1 over the same three arguments, so it can be added to the monomials below.
        ConstFImpl liquidPayoff = new ConstFImpl(a1, 3);    	  

	// y = -b1*x0 + b1*x1, so with the constant the short rate drift dt0 is a1 + b1*(long - short);
	// for a1=0.01, b1=0.5, short 0.03, long 0.05 it gives 0.01+0.5*0.02 = 0.02.
	Pol y = (Pol)(    	  		
          new MonImpl(-b1, new int[]{1, 0, 0})    		
        ).add( 
          new MonImpl(b1, new int[]{0, 1, 0})
        );

	dt0 = (Pol)y.add(liquidPayoff);
	// The short rate diffusion is proportional to the short rate itself: sigma1*x0.
	dW0 = new MonImpl(sigma1, new int[]{1, 0, 0});

    	  // Long rate drift dt1 = a2*l - b2*r*l + c2*l^2, built by adding the three monomials one
    	  // at a time; the casts to Pol hold as long as add returns a polynomial.
    	  Mon p = new MonImpl(a2, new int[]{0, 1, 0});
	MonImpl l = new MonImpl(-b2, new int[]{1, 1, 0});
	MonImpl y2 = new MonImpl(c2, new int[]{0, 2, 0});

        dt1 = (Pol)p.add(l);
        dt1 = (Pol)dt1.add(y2);
	// The long rate diffusion is sigma2*l, using only the long rate.
	dW1 = new MonImpl(sigma2, new int[]{0, 1, 0});
      }

      public int[] getNFactors() {
        return new int[]{1, 1};
      }
    
      public int getNVariables() {
        return 2;
      }        
      
      public int getNumeraire() {
        return -1;
      }        

      public int getTraded() {
        return 0;
      }        
      
      public int getExternal() {     
        return 0;
      }

      public double[] getExternalVariables(Context cg) {
        return new double[]{};
      }
      public String[] getExternalReferences(Context context) {
        return new String[]{};
      }   
      public int[] getCategoriesForExternalReferences() {
        return new int[]{};
      }       

      /**
       * On failure the exception is printed and null is returned instead of rethrown, so a caller
       * of getInitialContext must handle a null context.
       */
      public Context getInitialContext() {        
        try {
          return new BrennanSchwartzContext(name, initialShortRate, initialLongRate);  
        } catch (InvalidParametersException e) {
          System.out.println("Warning: exception caught in BrennanSchwartzContext "+
                             "constructor; stack is:");
          e.printStackTrace();
          return null;
        }
      }           
      
      /**
       * The two processes are uncorrelated: identity matrix with explicit zeros off the diagonal.
       */
      public double[][] getCorrelationMatrix() {
        double[][] matrix = new double[2][2];
        matrix[0][0] = matrix[1][1] = 1.0;
        matrix[0][1] = matrix[1][0] = 0.0;
        return matrix;
      }          
            
      /**
       * Index 0 selects the short rate process and 1 the long rate; nCoef 0 is the dt term and 1
       * the dW term. Indices outside 0..1 throw before any lookup.
       */
      public IntervalRat getCoef(int nStochProcess, int nCoef) throws EvaluationException {
        if (nStochProcess < 0 || nStochProcess > 1)
          throw new EvaluationException("BrennanSchwartz contains only 2 processes; nProcess = "+nStochProcess+"; nCoef = "+nCoef);
        if (nCoef < 0 || nCoef > 1)
          throw new EvaluationException("BrennanSchwartz contains only 2 coefficients; nProcess = "+nStochProcess+"; nCoef = "+nCoef);
        if (nStochProcess == 0) {
          if (nCoef == 0) { 
            return dt0; 
          } else { 
            return dW0;
          } 
        } else {
          if (nCoef == 0) {
            return dt1;
          } else {
            return dW1;
          }
        }
      }
            
      /**
       * The context must be a BrennanSchwartzContext or the cast throws; all nine parameters are
       * carried over and only the two rates come from the context, and the time is not used.
       */
      public StochasticDifferentialModel getUpdatedModel(Context context, double time) throws EvaluationException { 
        BrennanSchwartzContext bsc = (BrennanSchwartzContext)context;
        return new BrennanSchwartz(name, a1, b1, sigma1, a2, b2, c2, sigma2, bsc.getSpotRate(), bsc.getLongRate());
      }

    }
    
    /**
     * Cap paid per accrual period, reading the forward rate for each period from the path at that
     * period's start.
     */
    private static class CapForward extends FixedExchangeMomentsContractCommon implements FixedExchangeMomentsContract { 
      private double principal;
      private double capRate;
      private String interestRateContextName = null;
      private double[] moments;
      
      /**
       * The schedule is t0, t0+dt, ... while the sum stays at or below T; dt must be positive for
       * the loop to end. With t0=0, dt=0.25, T=1 the moments are 0, 0.25, 0.5, 0.75 and 1.0. With
       * t0=0, dt=0.1, T=0.3 the third sum is 0.30000000000000004, so only 0, 0.1 and 0.2 are kept.
       */
      public CapForward(double principal, double t0, double capRate, double dt, double T) {
        super();
        this.principal = principal;
        this.capRate = capRate;
                
        Vector v = new Vector();
        for (double t = t0; t <= T; t += dt) {
          v.add(new Double(t));
        }
        // Copied from the Vector into a primitive array. If t0 > T the array is empty, and
        // getExpiry then throws ArrayIndexOutOfBoundsException.
        moments = new double[v.size()];
        for (int i = 0; i <= moments.length - 1; i++) {
          moments[i] = ((Double)v.get(i)).doubleValue();
        } 
      }

      
      public CapForward(String interestRateContextName, double principal, double t0, double capRate, double dt, double T) throws InvalidParametersException {
	  // Delegates the schedule building; a null name leaves the lookup by type in getPayoff in
	  // force.
	  this(principal, t0, capRate, dt, T); 
          this.interestRateContextName = interestRateContextName;
      }


      
      public double[] getMoments() { 
        return moments;
      }
      public int getNMoments() {
        return moments.length;
      }
      /**
       * Moment k > 0 pays for the period from moments[k-1] to moments[k]; moment 0 ends no period
       * and pays 0. Example: forward rate 0.06, cap 0.05, principal 1000 gives (0.06-0.05)*1000 =
       * 10, and a forward rate below the cap gives 0.
       */
      public double getPayoff(int nMoment, ContextGraph cg, Path pathTaken, StochasticDifferentialModel model) throws EvaluationException {
        if (nMoment > 0) {
          double t0 = moments[nMoment - 1];
          double t1 = moments[nMoment];                
	      ContextGraph underlyingContextGraph = pathTaken.getContextGraphAt(t0);
          Context context = null;
          // Without a name the first context of type 6 in the graph is used; either context must
          // be a ForwardRateContext or the cast throws.
          if (interestRateContextName == null) {
            context = underlyingContextGraph.findFirstByType(6);  
          } else {
            context = underlyingContextGraph.findByName(interestRateContextName);      
          }
          return Math.max(((ForwardRateContext)context).getForwardRate(t0, t1) - capRate, 0.0)*principal;
	    } else {
          return 0.0;
        }
      }
      public double getExpiry() {
        return moments[moments.length - 1];
      }
      public boolean needsUpdatedModel() {
	    return false;
	  }
    }

    /**
     * Cap on a spot rate; unlike CapForward it pays at every moment including the first and reads
     * the rate through Contracts rather than a path.
     */
    private static class CapSpot extends RegularPayoffContractCommon implements RegularPayoffContract { 
      private double principal;
      private double capRate;
      private String interestRateContextName = null;
      private double[] moments;
      
      /**
       * Same schedule rule as CapForward: moments from t0 in steps of dt while not above T, with
       * dt required to be positive.
       */
      public CapSpot(double principal, double t0, double capRate, double dt, double T) {
        super();
        this.principal = principal;
        this.capRate = capRate;
        
        Vector v = new Vector();
        for (double t = t0; t <= T; t += dt) {
          v.add(new Double(t));
        }
        moments = new double[v.size()];
        for (int i = 0; i <= moments.length - 1; i++) {
          moments[i] = ((Double)v.get(i)).doubleValue();
        } 
      }
      
      public CapSpot(String interestRateContextName, double principal, double t0, double capRate, double dt, double T) throws InvalidParametersException {
	    this(principal, t0, capRate, dt, T); 
        this.interestRateContextName = interestRateContextName;
      }
      
      
      public double[] getMoments() { 
        return moments;
      }
      public int getNMoments() {
        return moments.length;
      }
      
      /**
       * Payoff is max(rate - capRate, 0)*principal, where the rate comes from
       * Contracts.getUnderlyingValue at moments[nMoment] for the named context, or for a null name
       * as handled there; nMoment must be a valid schedule index.
       */
      public double getPayoff(int nMoment, ContextGraph cg, StochasticDifferentialModel model) throws EvaluationException {
        return 
          Math.max(
              Contracts.getUnderlyingValue(
                  moments[nMoment], 
                  cg,                     
                  model, 
                  interestRateContextName, 
                  null, 
                  null, 
                  4
              ) - capRate, 
             0.0
          )*principal;
      }
      public double getExpiry() {
        return moments[moments.length - 1];
      }
      public boolean needsUpdatedModel() {
	    return false;
	  }
    }

    
    /**
     * Plain holder of a payment amount and its time; the fields are public and mutable.
     */
    private static class CashExchange {
      public double amount;
      public double moment;
      public CashExchange(double amount, double moment) {
        this.amount = amount;
        this.moment = moment;
      }
    }

    /**
     * Constant function of one argument; every value is the stored constant.
     */
    private static class ConstantFunction extends ConstFImpl implements KOrderDiff {
      public ConstantFunction(double constant) {
        super(constant, 1);
      }
      public double getValueAt(double point) {
        return getConstantValue();
      }
      public double getKOrderDerivative(int order, double point) {
        return 0.0;
      }
      /**
       * Order 0 returns a new copy of the function, and any other order, including negative ones,
       * returns the zero function.
       */
      public Function differentiate(int order) {
        if (order == 0) {
          return new ConstantFunction(getConstantValue());
        } else {
          return new ConstantFunction(0.0);
        }
      }
    }

    /**
    * Simple constant price model.
    */
    private static class ConstantPriceModel extends DeterministModel {
      /**
       * Fields are package-private, unlike the other constant models.
       */
      String name;
      double value;

      ConstantPriceModel(String name, double initialPrice) {
        super(); 
        this.name = name;
        value = initialPrice;
      }
      public int getNVariables() {
        return 1;
      }
      public int getNumeraire() {
        return -1;
      }
      public int getTraded() {
        return 0;
      }
      public int getExternal() {
        return 2;
      }
      public double[] getExternalVariables(Context cg) throws EvaluationException {
        return new double[]{};
      }
      public String[] getExternalReferences(Context context) {
        return new String[]{};
      }   
      public int[] getCategoriesForExternalReferences() {
        return new int[]{};
      }                       
      /**
       * The process is the same constant function whatever nProcess is passed.
       */
      public KOrderDiff getProcess(int nProcess) throws EvaluationException {
        return new ConstantFunction(value);
      }
      public Context getInitialContext() {
        return new GenericPriceContext(name, value); 
      }
      /**
       * Context and time are ignored; the updated model is an identical copy, so the price never
       * changes.
       */
      public StochasticDifferentialModel getUpdatedModel(Context context, double time) throws NotDefinedException {
        return new ConstantPriceModel(name, value);
      }
    }

    /**
    * Simple constant short rate model.
    */
    private static class ConstantRateModel extends DeterministModel {
      private String name;
      private double value;

      public ConstantRateModel(String name, double initialRate) {
        super(); 
        this.name = name;
        value = initialRate;
      }
      public int getNVariables() {
        return 1;
      }
      public int getNumeraire() {
        return -1;
      }
      public int getTraded() {
        return 0;
      }
      public int getExternal() {
        return 0;
      }
      public double[] getExternalVariables(Context cg) {
        return new double[]{};
      }
      public String[] getExternalReferences(Context context) {
        return new String[]{};
      }   
      public int[] getCategoriesForExternalReferences() {
        return new int[]{};
      }                       
      /**
       * Every process index yields the constant rate, so the rate is flat in time.
       */
      public KOrderDiff getProcess(int nProcess) throws EvaluationException {
        return new ConstantFunction(value);
      }
      public Context getInitialContext() {
        return new GenericSpotRateContext(name, value); 
      }
      /**
       * Returns an identical copy; the state in the context does not alter a constant model.
       */
      public StochasticDifferentialModel getUpdatedModel(Context context, double time) throws NotDefinedException {
        return new ConstantRateModel(name, value);
      }
    }

    /**
     * Constant function of two arguments.
     */
    private static class ConstantSurface extends ConstFImpl implements KOrderDiffSurface {
      public ConstantSurface(double constant) {
        super(constant, 2);
      }
      public double getValueAt(double x, double y) {
        return getConstantValue();
      }
      /**
       * Only the (0,0) order returns the constant; any mixed or higher order is 0.0.
       */
      public double getKOrderDerivative(int orderX, int orderY, double x, double y) {
        if (orderX == 0 && orderY == 0) {
          return getConstantValue();
        } else {
          return 0.0;
        }
      }
    }

    /**
    * Simple constant volatility model.
    */
    private static class ConstantVolatilityModel extends DeterministModel {
      private String name;
      private double value;

      public ConstantVolatilityModel(String name, double volatility) {
        super(); 
        this.name = name;
        value = volatility;
      }
      public int getNVariables() {
        return 1;
      }
      public int getNumeraire() {
        return -1;
      }
      public int getTraded() {
        return 0;
      }
      public int getExternal() {
        return 0;
      }
      public double[] getExternalVariables(Context cg) {
        return new double[]{};
      }
      public String[] getExternalReferences(Context context) {
        return new String[]{};
      }   
      public int[] getCategoriesForExternalReferences() {
        return new int[]{};
      }                       
      /**
       * The volatility is the same constant for every process index.
       */
      public KOrderDiff getProcess(int nProcess) throws EvaluationException {
        return new ConstantFunction(value);
      }
      public Context getInitialContext() {
        return new GenericVolatilityContext(name, value); 
      }
      public StochasticDifferentialModel getUpdatedModel(Context context, double time) throws NotDefinedException {
        return new ConstantVolatilityModel(name, value);
      }
    }

    /**
    * Deterministic short rate model following an interpolated forward rate curve.
    */
    private static class ConstantYieldCurveModel extends DeterministModel {
      private String name;
      private ForwardRate forwardRate;
      private double t0;

      /**
       * The forward rate curve is built once from the interpolation inputs with origin t0; errors
       * from ForwardRate propagate as EvaluationException.
       */
      public ConstantYieldCurveModel(String name, double[] interpolationPoints, double[] maturities, int nInterpolationPoints, int interpolationType, double t0) throws EvaluationException {
        super(); 
        forwardRate = new ForwardRate(interpolationPoints, maturities, nInterpolationPoints, interpolationType, t0);
        this.name = name;
        this.t0 = t0;
      }
      public int getNVariables() {
        return 1;
      }
      public int getNumeraire() {
        return -1;
      }
      public int getTraded() {
        return 0;
      }
      public int getExternal() {
        return 0;
      }
      public double[] getExternalVariables(Context cg) {
        return new double[]{};
      }
      public String[] getExternalReferences(Context context) {
        return new String[]{};
      }   
      public int[] getCategoriesForExternalReferences() {
        return new int[]{};
      }                       
      /**
       * The process is the interpolated forward rate curve itself, shared rather than copied.
       */
      public KOrderDiff getProcess(int nProcess) {
        return forwardRate;
      }
      /**
       * The initial short rate is the curve's value at t0.
       */
      public Context getInitialContext() throws EvaluationException {
        return new GenericSpotRateContext(name, forwardRate.getValueAt(t0)); 
      }
      /**
       * Rebuilds the curve from the same interpolation data with its origin moved to the given
       * time; the context is cast to SpotRateContext, which throws if it is of another type.
       */
      public StochasticDifferentialModel getUpdatedModel(Context context, double time) throws EvaluationException {
        SpotRateContext src = (SpotRateContext)context;
        return new ConstantYieldCurveModel(name, forwardRate.getInterpolationPoints(),
                                           forwardRate.getMaturities(), forwardRate.getNInterpolationPoints(),
                                           forwardRate.getInterpolationType(), time);
      }
    }

  } 

}
