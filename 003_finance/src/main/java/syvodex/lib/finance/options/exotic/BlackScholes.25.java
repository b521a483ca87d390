/*
 * Nested helper types for a stochastic simulation model: interfaces describe multi-variable
 * functions, algebraic elements and compound models, while the concrete classes generate random
 * draws and advance a Markov model by one time step. SemimartingaleMarkovModel.dV builds a state
 * vector of traded variables, the start time and external variables, draws one random number per
 * traded factor, and forms each increment as drift times dt plus Wiener coefficients times
 * sqrt(dt) times the draws, then adds any crossed jumps. Non-constant generators are wrapped in
 * CorrelatedNormalDistribution with the model's Cholesky matrix, while ConstGenerator values are
 * used as they are. Factor counts are cached in the model and must be cleared by resetOnDemand
 * when the model is reused, which comp does for every model it combines.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Declares no members of its own and only holds the private nested implementation below.
 */
public class BlackScholes implements Serializable{

    private static class BlackScholesImplementation implements Serializable{
        
        /**
         * Combines several submodels addressed by index or context name, and records context
         * dependencies and correlations between their processes.
         */
        private interface CompoundModel {
            void addDependency(String ctxName, String ctxContractedName);
            void addHardDependency(String ctxName, String ctxContractedName);
            void setCorrelation(int m1, int index1, int m2, int index2, double value)  throws EvaluationException;
            void setInterModelCorrelation(int m1, int process1, int index1, int m2, int process2, int index2, double value);
            void setInterModelCorrelationMatrix(int m1, int m2, double [][] corr) throws InvalidParametersException;
            int getNModels();
            StochasticDifferentialModel getSubmodel(int i);
            StochasticDifferentialModel getSubmodelForContext(String ctxName);
            int getSubmodelIndexForContext(String ctxName);
            Vector getDependencies();
        }

        /**
         * A function of a state vector whose expected length is getNVariables(); composition,
         * extension and conversion to single-variable forms are also declared here.
         */
        private interface MultidimF extends FieldElement{
            double getValueAt(double[] state) throws NotDefinedException;
            int getNVariables();
            MultidimF comp(MultidimF[] p) throws EvaluationException;
            MultidimF compMulti(MultidimF[] p) throws EvaluationException;
            MultidimF extension(int n, int[] varIdx) throws EvaluationException;
            boolean isFunction();
            Function toFunction() throws EvaluationException;
            boolean isSurface();
            Surface toSurface();
        }

        /**
         * A Pol with one coefficient and one Exponent per variable; coefficient and signature can
         * be compared separately.
         */
        private interface Mon extends Pol{
            FieldElement getCoef();
            Exponent getSignature(int varIdx);
            void setCoef(FieldElement coef)  throws EvaluationException;
            void setSignature(int varIdx, Exponent expon)  throws EvaluationException;
            boolean equalSignature(Mon monom);
            boolean equalCoef(Mon monom);
        }

        /**
         * Adds a multiplicative inverse and division to RingElement.
         */
        private interface FieldElement extends RingElement{
            FieldElement mul_inv() throws EvaluationException;
            FieldElement div(FieldElement g) throws EvaluationException;
            boolean isSubfield();
        }

        private interface Exponent extends RingElement,Comparable{
            RingElement raise(RingElement r) throws EvaluationException;
        }

        /**
         * Multi.getValueAt uses it to carry an EvaluationException out of a method that declares
         * only NotDefinedException.
         */
        private static class NotDefinedException extends EvaluationException{

            NotDefinedException(){
            }

            NotDefinedException(String message){
                super(message);
            }

            NotDefinedException(Throwable r){
                super(r);
            }

            NotDefinedException(String message,Throwable r){
                super(message,r);
            }
        }

        /**
         * Subclasses supply getNextNumber; the default batch method draws sequentially, so element
         * i is the i-th draw. A count of 0 gives an empty array, and a negative count makes the
         * array allocation throw NegativeArraySizeException.
         */
        private abstract static class RandomGenerator implements SequentialRandomGenerator{

            public abstract double getNextNumber();

            public double[] getRandomNumbers(int noOfNumbers){
                double[] result = new double[noOfNumbers];
                for (int i = 0; i <= noOfNumbers-1; i++) {
                    result[i] = getNextNumber();
                }
                return result;
            }
        }

        /**
         * A fixed MonImpl whose coefficient is 1 and whose signature has exponent 1 only at
         * variable shuffle[component] and 0 elsewhere; for shuffle {2,0,1} and component 0, the
         * exponent is 1 at variable 2 only. Both setters throw, so it cannot be changed after
         * construction.
         */
        private static class Shuffle extends MonImpl{
            int[] shuffle;
            int component;

            /**
             * The variable count is shuffle.length, passed to super first, so component is checked
             * against it afterwards and must be below it.
             */
            public Shuffle(int[] shuffle, int component) throws EvaluationException{
                super(shuffle.length);
                this.shuffle = shuffle;
                if (component >= this.getNVariables()){
                    throw new EvaluationException("Shuffle.Shuffle(): component is greater than the "+
                                                  "number of variables (or equal); component = "+component+
                                                  "; getNVariables() = "+getNVariables());
                }
                this.component = component;
            }

            /**
             * Builds a new IntegerRingElement on each call, so comparisons against it depend on
             * equals rather than identity.
             */
            public Exponent getSignature(int varIdx){
                if (varIdx == shuffle[component]){
                    return new IntegerRingElement(1);
                }
                else{
                    return new IntegerRingElement(0);
                }
            }

            public FieldElement getCoef(){
                return new IntegerRingElement(1);
            }

            public void setSignature(int varIdx, Exponent expon) throws EvaluationException{
                throw new EvaluationException("Shuffle.setSignature(): cannot modify the signature for "+
                                              "a shuffle function");
            }

            public void setCoef(FieldElement coef) throws EvaluationException{
                throw new EvaluationException("Shuffle.setSignature(): cannot modify the coef for "+
                                              "a shuffle function");
            }

            /**
             * Because this coefficient is always 1, comparing the other monomial's coefficient
             * with 1 is enough.
             */
            public boolean equalCoef(Mon mon) {
                return mon.getCoef().equals(new IntegerRingElement(1));
            }

            /**
             * Variable counts must match; exponents are then compared by equals, and the loop
             * stops at the first mismatch.
             */
            public boolean equalSignature(Mon mon){
                if (this.getNVariables() != mon.getNVariables()){
                    return false;
                }

                for (int i = 0; i <= this.getNVariables()-1; i++){
                    if (!mon.getSignature(i).equals(this.getSignature(i))){
                        return false;
                    }
                }
                return true;
            }
        }

        /**
         * Replays a fixed vector instead of drawing; dV recognises this type and skips the
         * correlation transform for it.
         */
        private static class ConstGenerator extends RandomGenerator {

            double[] constVector;
            /**
             * Index of the next value, kept in the range 0 to length-1 by the modulo. An empty
             * vector makes the first read throw ArrayIndexOutOfBoundsException before the modulo
             * runs.
             */
            int pos = 0;

            ConstGenerator(double[] constVector) {
                this.constVector=constVector;
            }

            /**
             * Cycles with wrap-around: for {0.5, -1.0}, successive calls give 0.5, -1.0, 0.5.
             */
            public double getNextNumber() {
                double z = constVector[pos];
                pos = (pos + 1) % (constVector.length);
                return z;
            }

            /**
             * Returns the stored array itself, so its length is the vector length and callers
             * share it; pos does not move.
             */
            public double[] getRandomNumbers(int n) {
                return constVector;
            }

        }

        // we assume all extern variables are independent of all traded
        private abstract static class SemimartingaleMarkovModel extends MarkovModel{

            /**
             * -1 means not yet counted; getTotalTradedFactors fills it on first use.
             */
            private int totalTradedFactors;
            /**
             * null means not yet counted; once filled from a Context, later calls return the
             * cached array whatever context they pass, until resetOnDemand clears it.
             */
            private int[] nExternalFactors;
            private int totalExternalFactors;

            /**
             * Starts with the same unset markers that resetOnDemand restores.
             */
            private SemimartingaleMarkovModel(){
                totalTradedFactors = -1;
                nExternalFactors = null;
                totalExternalFactors = -1;
            }

            public abstract int getTraded();
            /**
             * Coefficient index 0 is the time (drift) coefficient and 1+k the coefficient of
             * Wiener factor k; process indexes from getTraded() upward address the not-traded
             * processes, as the helper methods below show.
             */
            public abstract double evaluateCoef(int processIdx, int coefIdx, double[] vars) throws EvaluationException;
            public abstract int getExternal() throws EvaluationException;
            public abstract double[] getExternalVariables(Context ctx) throws EvaluationException;
            public abstract String[] getExternalReferences(Context ctx) throws EvaluationException;
            public abstract int[] getCategoriesForExternalReferences() throws EvaluationException;

            /**
             * Returns a zero matrix of total traded factors by total external factors; the
             * explicit zeroing repeats Java's default array values.
             */
            public double[][] getExternalCorrelationMatrix(Context ctx) throws EvaluationException{
                // not implementing it means no correlation set is needed
                int nTraded = getTotalFactors();
                int nExternal = getTotalExternalFactors(ctx);
                double result[][] = new double[nTraded][nExternal];
                for (int i = 0; i <= nTraded-1; i++){
                    for (int j = 0; j <= nExternal-1; j++){
                        result[i][j] = 0.0;
                    }
                }
                return result;
            }

            /**
             * With zero conditions dV never calls addInternalJumpConditions, so the null results
             * of the next two methods are reached only when a subclass overrides this count.
             */
            public int getNJumpConditions(int coefIdx){
                return 0;
            }

            public int[] getFixedVariablesForCondition(int coefIdx, int condIdx) throws EvaluationException{
                return null;
            }

            public double[] getJumpCondition(int coefIdx, int condIdx, double[] x) throws EvaluationException{
                return null;
            }

            public double getJumpValue(int coefIdx, int condIdx, double[] x) throws EvaluationException{
                return 0;
            }

            /**
             * Fixed-variable indexes follow dV's state layout: below nVars are traded variables,
             * nVars is time, and later ones map to external reference index-nVars-1, so with nVars
             * = 2 index 4 gives references[1]. The HashSet drops duplicate names, and the result
             * order follows set iteration.
             */
            public String[] getExternalReferencesInJumpConditions(int coefIdx, Context ctx) throws EvaluationException {
                int n = getNJumpConditions(coefIdx);
                int nVars = getNVariables();
                String[] references = getExternalReferences(ctx);

                Set references2 = new HashSet();

                for (int i = 0; i <= n-1; i++){
                    int[] fixedVars = getFixedVariablesForCondition(coefIdx, i);
                    for (int j = 0; j <= fixedVars.length-1; j++){
                        if (fixedVars[j] > nVars){
                            references2.add(references[fixedVars[j]-nVars-1]);
                        }
                    }
                }

                String[] result = new String[references2.size()];
                Iterator iter = references2.iterator();
                int i = 0;
                while (iter.hasNext()){
                    result[i] = (String)iter.next();
                    i++;
                }

                return result;
            }

            /**
             * When this is true, addInternalJumpConditions returns at once and applies none of
             * that coefficient's conditions.
             */
            public boolean hasExternalJumpConditions(int coefIdx, Context ctx) throws EvaluationException {
                return getExternalReferencesInJumpConditions(coefIdx, ctx).length > 0;
            }

            /**
             * Inner class bound to its model instance; it turns one fixed process and coefficient
             * pair into a MultidimF by calling evaluateCoef of the enclosing model.
             */
            private class Multi extends MultidimFImpl{
                int nProcess;
                int nCoef;

                public Multi(int nProcess, int nCoef, int nVars){
                    super(nVars);
                    this.nProcess = nProcess;
                    this.nCoef = nCoef;
                }

                public double getValueAt(double[] x) throws NotDefinedException{
                    try{
                        return SemimartingaleMarkovModel.this.evaluateCoef(nProcess, nCoef, x);
                    } catch(EvaluationException r) {
                        throw new NotDefinedException(r);
                    }
                }
            }

            public MultidimF getAbsoluteCoef(int i, int j){ // additional dimension for dV0
                return new Multi(i, j, getNVariables()+1);
            }

            /**
             * Time coefficients use index 0 and Wiener factor k uses k+1, the same numbering as
             * evaluateTimeCoef and evaluateWienerCoef.
             */
            public MultidimF getTimeCoef(int varIdx){
                return new Multi(varIdx, 0, getNVariables()+1);
            }

            public MultidimF getWienerCoef(int varIdx, int factorIdx){
                return new Multi(varIdx, factorIdx+1, getNVariables()+1);
            }

            /**
             * The not-traded variants shift the process index by getTraded(); with 3 traded
             * processes, varIdx 1 becomes process 4.
             */
            public MultidimF getNotTradedAbsoluteCoef(int i, int j){
                return new Multi(getTraded() + i, j, getNVariables()+1);
            }

            public MultidimF getNotTradedTimeCoef(int varIdx){
                return new Multi(getTraded() + varIdx, 0, getNVariables()+1);
            }

            public MultidimF getNotTradedWienerCoef(int varIdx, int factorIdx){
                return new Multi(getTraded() + varIdx, factorIdx+1, getNVariables()+1);
            }

            public double evaluateTimeCoef(int variable, double[] x)throws EvaluationException{
                return evaluateCoef(variable, 0, x);
            }

            public double evaluateWienerCoef(int variable, int factor, double[] x) throws EvaluationException{
                return evaluateCoef(variable, 1+factor, x);
            }

            public double evaluateNotTradedAbsoluteCoef(int variable, int coef,    double[] x)throws EvaluationException{
                return evaluateCoef(getTraded()+variable, coef, x);
            }

            public double evaluateNotTradedTimeCoef(int variable, double[] x)throws EvaluationException{

                return evaluateCoef(getTraded()+variable, 0, x);
            }

            public double evaluateNotTradedWienerCoef(int variable, int factor, double[] x)throws EvaluationException{
                return evaluateCoef(getTraded()+variable, 1+factor, x);
            }

            /**
             * The assignment inside the return stores the count and returns it, so it is computed
             * once until resetOnDemand.
             */
            public int getTotalTradedFactors(){
                if(totalTradedFactors == -1)
                    return totalTradedFactors = countTotalTradedFactors();
                else
                    return totalTradedFactors;
            }

            /**
             * Builds a SemimartingaleMarkovCompoundModel only if every given model is a
             * SemimartingaleMarkovModel, with this model at index 0 and the others shifted by one;
             * otherwise it defers to the parent comp. Each model's caches are cleared first so
             * factor counts are recomputed inside the compound.
             */
            public CompoundModel comp(StochasticDifferentialModel[] models, Vector varsProj) throws EvaluationException {
                boolean compoundValid=true;

                for(int i = 0; i <= models.length-1; i++){
                    if(!(models[i] instanceof SemimartingaleMarkovModel)){
                        compoundValid = false;
                        break;
                    }
                }

                if(compoundValid){
                    SemimartingaleMarkovModel [] svms = new SemimartingaleMarkovModel[models.length+1];
                    svms[0] = this;
                    svms[0].resetOnDemand();
                    for(int i = 0; i<=models.length-1; i++){
                        svms[i+1] = (SemimartingaleMarkovModel)models[i];
                        svms[i+1].resetOnDemand();
                    }
                    // A null projection selects the constructor without projection.
                    if(varsProj == null)
                        return new SemimartingaleMarkovCompoundModel(svms, svms.length);
                    else
                        return new SemimartingaleMarkovCompoundModel(svms, svms.length, varsProj);
                }
                else
                    return super.comp(models, varsProj);
            }

            /**
             * A condition fires only if every fixed variable crosses its level during the step;
             * the increment of coefficient coefIdx is changed in place.
             */
            protected void addInternalJumpConditions(int coefIdx, double[] dx, double[] x, double t, double dt, int nTraded, int nConditions, Context ctx) throws EvaluationException {
                if (hasExternalJumpConditions(coefIdx, ctx)){
                    return;
                }

                for (int i = 0; i <= nConditions - 1; i++){
                    int[] fixedVars = getFixedVariablesForCondition(coefIdx, i);
                    double[] cond = getJumpCondition(coefIdx, i, x);

                    boolean crossed = true;
                    for (int j = 0; j <= fixedVars.length-1; j++){
                        if (fixedVars[j] <= nTraded-1){
                            // A traded level counts as crossed if it lies in (x, x+dx] moving up
                            // or [x+dx, x) moving down; with x = 1.0, dx = 0.3 and level 1.2, 1.0
                            // < 1.2 <= 1.3 holds.
                            if (!((x[fixedVars[j]] < cond[fixedVars[j]] && cond[fixedVars[j]] <= x[fixedVars[j]]+dx[fixedVars[j]]) | (x[fixedVars[j]]+dx[fixedVars[j]] <= cond[fixedVars[j]] && cond[fixedVars[j]] < x[fixedVars[j]]))){
                                crossed = false;
                                break;
                            }
                        }
                        else if(fixedVars[j] == nTraded){
                            // the time variable only moves forward
                            if (!(t < cond[fixedVars[j]] && cond[fixedVars[j]] <= t+dt)){
                                crossed = false;
                                break;
                            }
                        }
                        else{
                            // Indexes above nTraded refer to external variables, which the early
                            // return via hasExternalJumpConditions is meant to exclude.
                            throw new EvaluationException("Internal error; probably the method hasExternalJumpConditions() has an inconsistent implementation");
                        }
                    }

                    // When several conditions fire in one step, their jump values are added
                    // together.
                    if (crossed){
                        dx[coefIdx] += getJumpValue(coefIdx, i, x);
                    }
                }
            }

            /**
             * One Euler step: y holds traded variables, then t0, then external variables, so with
             * 2 traded and 1 external y = {x0, x1, t0, e0}. The returned context holds increments,
             * not new values.
             */
            public Context dV(Context x0, double t0, double dt, RandomGenerator r, Context r1) throws EvaluationException{
                double[] x = getVariables(x0);
                int nTraded = getNVariables();
                int nExtern = getExternal();

                double[] externalVars = getExternalVariables(x0);

                double[] y = new double[nTraded+1+nExtern];
                System.arraycopy(x, 0, y, 0, nTraded);
                y[y.length-1-nExtern] = t0;
                for (int i = 0; i <= nExtern-1; i++){
                    y[y.length-nExtern+i] = externalVars[i];
                }

                // One draw per traded factor; the draws are used in order across all traded
                // variables through the running counter n.
                int nFactorsTraded = getTotalFactors();

                RandomGenerator r2;
                if(!(r instanceof ConstGenerator)){
                    System.out.print("!");
                    r2 = new CorrelatedNormalDistribution(r, getCholeskyMatrix());
                }
                else
                    r2 = r;
                // With drift 0.05, dt 0.01, one factor with coefficient 0.2 and draw 1.5, the loop
                // below gives 0.0005 + 0.2*0.1*1.5 = 0.0305.
                double[] randomVect = r2.getRandomNumbers(nFactorsTraded);
                double[] dx = new double[nTraded];

                int[] nFactors = getNFactors();
                double rt = 0.0;
                int n=0;
                // Wiener terms scale with the square root of the step, the drift term with the
                // step itself.
                double sqrt_t = Math.sqrt(dt);

                for(int i = 0; i<=nTraded-1; i++){
                    dx[i] = evaluateTimeCoef(i, y);
                    dx[i] *= dt;
                    for(int j = 0; j <= nFactors[i]-1; j++){
                        rt = evaluateWienerCoef(i,j,y);
                        dx[i] += rt * sqrt_t * randomVect[n];
                        n++;
                    }

                    // Jumps are checked after the full continuous increment of variable i is
                    // known, so the crossing test sees the step's end point.
                    int nConditions = getNJumpConditions(i);
                    if (nConditions > 0){
                        addInternalJumpConditions(i, dx, y, t0, dt, nTraded, nConditions, x0);
                    }
                }

                return getContext(dx, null);
            }

            /**
             * Lazily computed and cached like the traded count; resetOnDemand clears it.
             */
            public int[] getNExternalFactors(Context context) throws EvaluationException{
                if(nExternalFactors == null)
                    nExternalFactors = countNExternalFactors(context);
                return nExternalFactors;
            }

            public int getTotalExternalFactors(Context context) throws EvaluationException {
                if(totalExternalFactors == -1)
                    return totalExternalFactors = countTotalExternalFactors(context);
                else
                    return totalExternalFactors;
            }


            /**
             * For each external reference the owning model is found by seekUpwards, and its factor
             * counts are summed over the variables that the referenced context's functions depend
             * on for that category; with variables {0,2} and factor counts {1,3,2} the count is
             * 1+2 = 3. The array has getExternal() slots, so there must be no more references than
             * that.
             */
            private int[] countNExternalFactors(Context context) throws EvaluationException {
                int nExtern = getExternal();
                int[] noOfFactors = new int[nExtern];

                String[] ctxNames = getExternalReferences(context);
                int[] modelTypes = getCategoriesForExternalReferences();
                for (int q = 0; q <= ctxNames.length-1; q++){
                    noOfFactors[q] = 0;
                    StochasticDifferentialModel f = seekUpwards(ctxNames[q]);
                    if (f != null){

                        int[] variables = f.getInitialContext().contextGraph.findByName(ctxNames[q]).getGlobalIndexesForVariablesOnWhichContextFunctionsDepend(modelTypes[q]);
                        int[] lambdas = f.getNFactors();
                        for(int i = 0 ; i<= variables.length-1; i++){
                            noOfFactors[q] += lambdas[variables[i]];
                        }
                    }
                    else{
                        // A reference that no enclosing model resolves stops the count with an
                        // exception instead of counting zero factors.
                        throw new EvaluationException("External context could not be solved in supermodels while trying to count the number of external variables; referenced context = "+ctxNames[q]);
                    }
                }
                return noOfFactors;
            }

            private int countTotalExternalFactors(Context context) throws EvaluationException {
                int[] noOfFactors = getNExternalFactors(context);
                int st = 0;
                for (int i = 0; i <= noOfFactors.length-1; i++){
                    st += noOfFactors[i];
                }
                return st;
            }

            /**
             * Only the first getTraded() variables are summed, so factors of not-traded processes
             * are left out.
             */
            private int countTotalTradedFactors() {
                int[] lambdas = getNFactors();
                int st = 0;
                for(int i = 0; i <= getTraded()-1; i++){
                    st += lambdas[i];
                }
                return st;
            }


            /**
             * Clears all three caches so the next getters recount; call it whenever the model's
             * structure or external context changes.
             */
            public void resetOnDemand(){
                totalTradedFactors = -1;
                totalExternalFactors = -1;
                nExternalFactors = null;
            }
        }

        /**
         * Transforms a whole batch of independent draws by a matrix; sequential draws are not
         * supported, and getNextNumber returns 0.0 after printing a warning.
         */
        private static class CorrelatedNormalDistribution extends RandomGenerator{
            double[][] matrix;
            RandomGenerator r;
            int pos = 0;


            CorrelatedNormalDistribution(RandomGenerator r, double[][] matrix) throws EvaluationException{
                this.matrix = matrix;
                this.r = r;
            }

            public double getNextNumber(){
                System.out.println("CorrelatedNormalDistribution: Warning! sequential method called for non-sequential generator");
                return 0.0;
            }

            /**
             * Computes the row vector of draws times the matrix, d[i] = sum of t[j]*matrix[j][i],
             * so the matrix must be at least n by n; with t = {1, 2} and matrix {{1, 0}, {0.5,
             * 0.8}}, d = {2.0, 1.6}.
             */
            public double[] getRandomNumbers(int n){

                double[] t = r.getRandomNumbers(n);
                double[] d = new double[n];
                for(int i = 0; i<=n-1; i++){
                    d[i] = 0.0;
                    for(int j = 0; j<=n-1; j++){
                        d[i] += t[j] * matrix[j][i];
                    }
                }
                return d;
            }
        }

        // approximates a standard normal as the sum of twelve uniform numbers minus six
        private static class SimpleUncorrelatedNormalDistribution extends RandomGenerator {

            /**
             * Supplies the uniform draws; each normal value consumes twelve of them.
             */
            RandomGenerator weaklyUncorrelatedUniformDistributionRandomGenerator;

            public SimpleUncorrelatedNormalDistribution(RandomGenerator weaklyUncorrelatedUniformDistributionRandomGenerator){
                this.weaklyUncorrelatedUniformDistributionRandomGenerator= weaklyUncorrelatedUniformDistributionRandomGenerator;
            }

            /**
             * Twelve uniforms on [0,1) sum to mean 6 and variance 1, so starting from -6 gives
             * mean 0 and variance 1, with values always inside [-6, 6].
             */
            public double getNextNumber() {
                double st = -6.0;
                for(int i=0;i<12;i++)
                    st+=weaklyUncorrelatedUniformDistributionRandomGenerator.getNextNumber();
                return st;
            }

        }

    }

}
