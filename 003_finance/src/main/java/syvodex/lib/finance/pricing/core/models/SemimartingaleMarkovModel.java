package syvodex.lib.finance.pricing.core.models;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.util.ConstGenerator;
import syvodex.lib.finance.pricing.core.util.CorrelatedNormalDistribution;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;
import syvodex.lib.finance.pricing.core.util.functions.MultidimF;
import syvodex.lib.finance.pricing.core.util.functions.MultidimFImpl;
import syvodex.lib.finance.pricing.models.CompoundModel;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
  Implements the class of semimartingales represented through Markov coefficients.
  Every process is described by coefficients evaluated through evaluateCoef:
  <ul>
  <li> evaluateTimeCoef - the coefficient multiplied by dt
  <li> evaluateWienerCoef - the coefficient multiplied by sqrt(dt), one per factor
  <li> getTimeCoef (getWienerCoef) - the same as above but returns directly a MultidimF rather than a value
  <li> evaluateNotTradedTimeCoef (evaluateNotTradedWienerCoef) - the same coefficients for the non-traded
  processes, which are indexed after the traded ones.
  <li> getNotTradedTimeCoef (getNotTradedWienerCoef) - the MultidimF form of the non-traded coefficients.
  </ul>
 */

public abstract class SemimartingaleMarkovModel extends MarkovModel {

  /**
   * MultidimF wrapper that evaluates one coefficient of one process
   * through evaluateCoef.
   */
  class Multi extends MultidimFImpl {
    int nProcess, nCoef;
    public Multi (int nProcess, int nCoef, int dimension) {
      super(dimension);
      this.nProcess = nProcess;
      this.nCoef = nCoef;
    }
    public double getValueAt(double[] values) throws NotDefinedException {
      try {
        // Coefficient failures are rethrown as NotDefinedException, the only checked exception
        // getValueAt declares.
        return evaluateCoef(nProcess, nCoef, values);
      } catch (BondsException e) {
        throw new NotDefinedException(e);
      }
    }
  }


  // Coeffs related methods
  /**
    Evaluates a coefficient of the given process, as a function of type
    <code>R<sup>NVariables+1+NExternal</sup>  -> R</code>.
    The time coefficient is multiplied by dt and the Wiener coefficients by sqrt(dt).
    <br>  

    @param nProcess the index of the process; traded processes come first, then the not traded ones.

    @param nCoef identifies the coefficient: 0 for the time coefficient and i=1,..Nfactors for the Wiener increment
    through factor i.

    @param state the array containing the variables: the getNVariables() model variables, then the time
    at index getNVariables(), then the external variables.

    @return the value of the requested coefficient
  */
  public abstract double evaluateCoef (int nProcess, int nCoef, double[] state) throws BondsException;

  /**
  * Counts how many processes are traded in this model. 
  *@return the number of traded processes
   */
  public abstract int getTraded();

  /**
  * Returns the number of external variables which are taken into consideration.
   */
  public abstract int getExternal() throws BondsException;

  /**
  * Returns the values of the external variables which are taken into consideration currently,
  * grouped according to their position in the array of external references.
   */
  public abstract double[] getExternalVariables(Context c) throws BondsException;
 
  /**
  * Returns the series of references to context variables on which 
  * this model depends through its associated context function.
  *@see #getCategoriesForExternalReferences() 
   */
  public abstract String[] getExternalReferences(Context c) throws BondsException;

  /**
  * Returns the categories which should be used for the references to 
  * context variables on which this model depends through its associated context function,
  * one for each reference.
  * @see #getExternalReferences(Context)
  */
  public abstract int[] getCategoriesForExternalReferences() throws BondsException;

  /**
  * Returns the matrix that contains the correlation among the factors of this model and
  * the factors of the external variables on which the context depends.
  * By default all the correlations are 0.
   */
  public double[][] getExternalCorrelationMatrix (Context c) throws BondsException {
    int N,M;
    N = getTotalFactors();
    M = getTotalExternalFactors(c);
    // N rows for this model's factors and M columns for the external factors; all entries are 0,
    // meaning no correlation.
    double[][] temp = new double[N][M];
    //this is only a preparation for the correlation matrix
    for (int m = 0; m <= N - 1; m++)
      for (int n = 0; n <= M - 1; n++) {
        temp[m][n] = 0;
      }
    return temp;
  }

  /**
    Returns the number of jump conditions that exist for the process nProcess.
    
 	@return 0 for models without jump condition
   **/
  public int getNJumpConditions(int nProcess) {
    // With zero conditions, the default jump methods below are never reached by dV.
    return 0;
  }
      
  /**
   * Returns the indexes of the variables fixed by the given jump condition
   * of the process nProcess.
   */
  public int[] getFixedVariablesForCondition(int nProcess, int nJumpCondition) throws BondsException {
		return null;
  }

  public double[] getJumpCondition(int nProcess, int nJumpCondition, double[] state) throws BondsException {
    return null;
  }

  public double getJumpValue(int nProcess, int nJumpCondition, double[] state) throws BondsException {
    return 0.0;
  }

    /**
     * Returns the series of external references on which 
     * the jump conditions of the process nProcess depend.
     *
     * @return an array of Strings with the names of all external refs
     the conditions depend on, empty if there are none
   */
  public String[] getExternalReferencesInJumpConditions(int nProcess, Context c) throws BondsException {
    int nConditions, N, i, k;
    nConditions = getNJumpConditions(nProcess);
    N = getNVariables();
    int[] ind;
    String[] lc = getExternalReferences(c);
    Set s = new HashSet();
    // Relies on getFixedVariablesForCondition returning an array for every condition counted by
    // getNJumpConditions; the default returns null with zero conditions, so the loop never runs.
    for (i = 0; i <= nConditions - 1; i++) {
      ind = getFixedVariablesForCondition(nProcess, i);
      for (k = 0; k <= ind.length - 1; k++) {
        // Indexes above N are external: N is the time slot, so external k sits at N + 1 + k and
        // maps back to lc[ind[k] - N - 1]. For example, with N = 3, index 5 reads lc[1]. A HashSet
        // keeps each reference once, in no fixed order.
        if ((ind[k] > N))
          s.add(lc[ind[k] - N - 1]);
      }
    }
    String[] ref = new String[s.size()];
    Iterator it = s.iterator();
    k = 0;
    while (it.hasNext()) {
      ref[k] = (String) it.next();
      k++;
    }
    return ref;
  }

  /** 
   * There are two possibilities to consider JumpConditions:
   * the ones depending on internal variables (including the time)
   * and the others which depend on external variables on which this model depends.
   *@return true if some jump condition of nProcess depends on external variables
   */
  public boolean hasExternalJumpConditions(int nProcess, Context c) throws BondsException{
    return (getExternalReferencesInJumpConditions(nProcess,c).length > 0);
  }


  // Auxiliary representation of coeficients of the models embedding first traded and then non-traded
  public MultidimF getAbsoluteCoef(int nProcess, int nCoef) {
    // The dimension covers the model variables plus time, but no external variables.
    return new Multi(nProcess,nCoef,getNVariables() + 1);
  }

  public MultidimF getTimeCoef(int nProcess) {
    return new Multi(nProcess,0,getNVariables() + 1);
  }

  public MultidimF getWienerCoef(int nProcess, int nFactor) {
    // Coefficient 0 is the time coefficient, so factor k is coefficient k + 1.
    return new Multi(nProcess,nFactor + 1,getNVariables() + 1);
  }
  
  public MultidimF getNotTradedAbsoluteCoef(int nProcess, int nCoef) {
    // Not traded processes are numbered after the traded ones, so local index nProcess maps to
    // getTraded() + nProcess.
    return new Multi(getTraded() + nProcess,nCoef,getNVariables() + 1);
  }

  public MultidimF getNotTradedTimeCoef(int nProcess) {
    return new Multi(getTraded() + nProcess,0,getNVariables() + 1);
  }

  public MultidimF getNotTradedWienerCoef(int nProcess, int nFactor) {
    return new Multi(getTraded() + nProcess,nFactor + 1,getNVariables() + 1);
  }


  // Auxiliary evaluation of coeficients of the models embedding first traded and then non-traded
  public double evaluateTimeCoef(int nProcess, double[] state) throws BondsException {
    return evaluateCoef(nProcess, 0, state);
  }

  public double evaluateWienerCoef(int nProcess, int nFactor, double[] state) throws BondsException {
    return evaluateCoef(nProcess, nFactor + 1, state);
  }

  public double evaluateNotTradedAbsoluteCoef (int nProcess, int nCoef, double[] state) throws BondsException {
    return evaluateCoef(getTraded() + nProcess, nCoef, state);
  }
  
  public double evaluateNotTradedTimeCoef (int nProcess, double[] state) throws BondsException {
    return evaluateCoef(getTraded() + nProcess, 0, state);
  }

  public double evaluateNotTradedWienerCoef (int nProcess, int nFactor, double[] state) throws BondsException {
    return evaluateCoef(getTraded() + nProcess, nFactor + 1, state);
  }

  // Traded - non traded information

  private int totalTradedFactors = -1;

  /**
   * A value of -1 marks the cache as empty; it is refilled on the next call after resetOnDemand().
   */
  public int getTotalTradedFactors() {
    if (totalTradedFactors == -1)
      totalTradedFactors = countTotalTradedFactors();

    return totalTradedFactors;
  }

  /**
  * Creates a joint model of the actual model (considered traded) embedding as not traded
  * the pbm models. If some of them is not a SemimartingaleMarkovModel the
  * composition of the superclass is used.
   */
  public CompoundModel comp (StochasticDifferentialModel[] pbm, Vector correlatedFactors) throws BondsException {
    boolean markovSemi = true;
    for (int i = 0; i <= pbm.length - 1; i++) {
      if (! (pbm[i] instanceof SemimartingaleMarkovModel)) {
        markovSemi = false;
        break;
      }
    }

    // Only when all embedded models are SemimartingaleMarkovModel can they be combined as
    // coefficient-based processes. This model goes first and is the traded one; the others follow
    // as not traded.
    if (markovSemi) {
      // Generate a compound model where the different models are embedded as not traded
      SemimartingaleMarkovModel[] semi = new SemimartingaleMarkovModel[pbm.length + 1];
      semi[0] = this;
      // Cached counts are cleared because embedding can change the external context the counts
      // depend on.
      semi[0].resetOnDemand();

      for (int i = 0; i <= pbm.length - 1; i++) {
        semi[i + 1] = (SemimartingaleMarkovModel) pbm[i];
        semi[i + 1].resetOnDemand();
      }

      if (correlatedFactors == null)
        return new SemimartingaleMarkovCompoundModel(semi,semi.length);
      else
        return new SemimartingaleMarkovCompoundModel(semi,semi.length,correlatedFactors);
    } else {
      return super.comp(pbm,correlatedFactors);
    }
  }

  /**
    Adds to the increment of the process nProcess the jump value of every jump condition
    whose fixed values are crossed during the step, either by the variables moving from
    state to state + increments or by the time moving from when to when + dT.
    Nothing is added if the process has jump conditions on external variables.
    @see #getJumpCondition
    @see #getJumpValue
    @see #getFixedVariablesForCondition
    @see #getExternalReferencesInJumpConditions
    */
  protected void addInternalJumpConditions(int nProcess, double[] increments, double[] state, double when, double dT, 
    int nVariables, int nJumpConditions, Context c) throws BondsException {

    // Any index above nVariables would refer to an external variable, which the loop below rejects
    // with an exception, so processes with external conditions are skipped entirely.
    if (hasExternalJumpConditions(nProcess,c))
      return;

    int i,k;
    int[] jCond;
    double[] jVars;
    boolean applyJump;

    for (i = 0; i <= nJumpConditions - 1; i++) {
      // Each fixed variable of the condition must be crossed for the jump to apply; a single miss
      // stops checking that condition.
      jCond = getFixedVariablesForCondition(nProcess,i);
      jVars = getJumpCondition(nProcess,i,state);

      applyJump = true;
      for (k = 0; k <= jCond.length - 1; k++) {
        if (jCond[k] <= nVariables - 1) {          
          // A variable condition fires only when its fixed value lies inside the step in either
          // direction: strictly past the start and up to the end. For example, state 1.0,
          // increment 0.5 and fixed value 1.5 jumps, while fixed value 1.0 does not, so a value
          // sitting exactly on the start is not counted twice across consecutive steps.
          if (!( (state[jCond[k]] < jVars[jCond[k]] && jVars[jCond[k]] <= state[jCond[k]] + increments[jCond[k]]))
           && !(state[jCond[k]] + increments[jCond[k]] <= jVars[jCond[k]] && jVars[jCond[k]] < state[jCond[k]])) {
            applyJump = false;
            break;
          }
        } else if (jCond[k] == nVariables) {
          // Index nVariables is the time slot of the state, so a time condition fires when its
          // fixed time lies in (when, when + dT]. For example, when = 1, dT = 0.25 and fixed time
          // 1.25 jumps, but fixed time 1 does not.
          if (!(when < jVars[jCond[k]] && jVars[jCond[k]] <= when + dT)) {
            applyJump = false;
            break;
          }
        } else
          throw new BondsException("Internal error; probably the method hasExternalJumpConditions() has an inconsistent implementation");
      }

      // The jump is added to the increment of nProcess itself, after its drift and Wiener terms,
      // so the same array also serves as the variable movements tested above.
      if (applyJump)
        increments[nProcess] += getJumpValue(nProcess,i,state);
    }
  }

	/* Computes the increments of the variables of this model over the step from when to when + dT
   using the values in the given Context c, the correlated random numbers and the internal jump conditions.
   <br>
   Returns a context of this model with the increments and a null context for the external.
 	 */
  public Context dV (Context c, double when, double dT, RandomGenerator r, Context pert) throws BondsException {
    double[] state,dZ,variables;
    int N,M,i,k;

    N = getNVariables(); 
    M = getTotalFactors(); 
    variables = getVariables(c); 

    // Builds an array with the variables, the time and the external variables
    int exti = getExternal();
    double[] ext = getExternalVariables(c);
    // State layout matches evaluateCoef: N model variables, the time at index N, then the external
    // variables. For example, N = 2 and exti = 1 gives length 4 with time at index 2.
    state = new double[N + 1 + exti]; 
    System.arraycopy(variables,0,state,0,N); 
    state[N] = when; 
    for (k = 0; k <= exti - 1; k++)
      state[N + 1 + k] = ext[k]; 

    // Creates the correlated random number generator
    RandomGenerator gaussian;
    // A ConstGenerator is used as is, without the Cholesky correlation step.
    if (! (r instanceof ConstGenerator)) {
			System.out.print("!");
      gaussian = new CorrelatedNormalDistribution(r,getCholeskyMatrix());
    } else
      gaussian = r;
      
    // One random number is drawn per factor; M must be at least the sum of getNFactors() over the
    // N variables, since jDZ walks dZ across all of them in order.
    dZ = gaussian.getRandomNumbers(M);

    // Computes the increments of the variables
    
    double[] sum = new double[N]; 
    int[] nFactors = getNFactors();
    int jDZ = 0;
    
    double sqrtdT = Math.sqrt(dT); 
      
    // Euler scheme
    for (i = 0; i <= N - 1; i++) {
      //get TimeCoef
      sum[i] = evaluateTimeCoef(i, state);
      // Euler step: increment = timeCoef * dT + sum over factors of wienerCoef * sqrt(dT) * dZ.
      // For example, timeCoef 0.1, dT 0.25, one factor with wienerCoef 0.2 and dZ 1 gives 0.025 +
      // 0.2 * 0.5 * 1 = 0.125.
      sum[i] *= dT;
      for (k = 0; k <= nFactors[i] - 1; k++) {
        // get WienerCoef
        double dW; 
        dW = evaluateWienerCoef(i, k, state); 
        // jDZ is shared across processes, so process i consumes the dZ entries right after those
        // of process i - 1.
        sum[i] += dW*sqrtdT*dZ[jDZ];          
        jDZ = jDZ + 1; 
      }
      if (getNJumpConditions(i) > 0) {
        // Jumps are checked against the increment just built for process i; only earlier processes
        // are complete in sum at this point, so a condition fixing a later variable sees an
        // increment of 0 there.
        addInternalJumpConditions(i, sum, state, when, dT, N, getNJumpConditions(i), c);
      }
    }
    // Only this model's increments are returned; the external context is null.
    return getContext(sum, null); 
  }
 
  ///////////////////////////////////////////////////////////////
  //Methods for counting the traded models and also variables  //
  ///////////////////////////////////////////////////////////////

  private int[] nExternalFactors = null;

  /**
   * getNExternalFactors(c)[i] is the number of factors of the external variables on which
   * this model depends through the external reference getExternalReferences(c)[i].
   * The result is cached until resetOnDemand() is called.
   *@see #countNExternalFactors
   */
  public int[] getNExternalFactors(Context c) throws BondsException {
    if (nExternalFactors == null)
      nExternalFactors = countNExternalFactors(c);

    return nExternalFactors;
  }

  private int totalExternalFactors = -1;

  /**
    Total number of external factors, that is the number of columns of the
    external correlation matrix. The result is cached until resetOnDemand() is called.
   */
  public int getTotalExternalFactors(Context c) throws BondsException {
    if (totalExternalFactors == -1)
      totalExternalFactors = countTotalExternalFactors(c);
    return totalExternalFactors;
  }

  //internal private funcions

  /**
   *@see #getNExternalFactors
   */
  private int[] countNExternalFactors(Context c) throws BondsException {
    // Sized by getExternal() but filled by the reference names, so the two counts must agree.
    int[] res = new int[getExternal()];

    String[] names = getExternalReferences(c);
    int[] types = getCategoriesForExternalReferences();

    StochasticDifferentialModel pbm;
    int[] ind, nFactors;

    for (int i = 0; i <= names.length - 1; i++) {
      res[i] = 0;
      pbm = seekUpwards(names[i]);
      // The reference must resolve in some enclosing model, otherwise counting cannot proceed.
      if (pbm == null)
        throw new BondsException("External context could not be solved in supermodels while trying to count the number of external variables; referenced context = " + names[i]);
      // Each external reference adds the factors of every variable its context function depends on
      // in the owning supermodel. For example, two such variables with 1 and 2 factors give 3.
      ind = pbm.getInitialContext().contextGraph.findByName(names[i])
          .getGlobalIndexesForVariablesOnWhichContextFunctionsDepend(types[i]);

      nFactors = pbm.getNFactors();
      for (int k = 0; k <= ind.length - 1; k++)
        res[i] += nFactors[ind[k]];
    }
    return res;
  }

  private int countTotalExternalFactors(Context c) throws BondsException {
    int[] temp = getNExternalFactors(c);
    int nb = 0;
    for (int i = 0; i <= temp.length - 1; i++)
      nb += temp[i];
    return nb;
  }

  private int countTotalTradedFactors() {
    int[] temp = getNFactors();
    int nb = 0;
    // Only the first getTraded() processes count, since traded processes are indexed before the
    // not traded ones.
    for (int i = 0; i <= getTraded() - 1; i++)
      nb += temp[i];
    return nb;
  }

  /**
   * Clears all cached factor counts so they are recomputed from the current structure and context;
   * comp calls this on every model it embeds.
   */
  public void resetOnDemand() {
    totalTradedFactors = -1;
    totalExternalFactors = -1;
    nExternalFactors = null;
  }

}
