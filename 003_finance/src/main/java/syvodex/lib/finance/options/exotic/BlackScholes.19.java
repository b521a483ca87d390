/*
 * Prices a financial contract by Monte Carlo simulation of a stochastic differential model, and
 * gets sensitivities by finite differences of those prices. getFairValue first makes sure the
 * model has a numeraire, adding a money-market model built from the spot-rate context when it has
 * none. It then takes one of three routes: exact evaluation for a deterministic model with a
 * Markov fixed-moment contract, path simulation that samples payoffs at fixed exchange moments, or
 * a general path that collects cashflows step by step. Every cashflow is divided by the numeraire
 * and averaged over random walks, with a running confidence interval. The Greek methods reprice
 * after bumping one scalar context variable in the model's initial context graph.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;
import java.util.Vector;

/**
 * Only a container: all the pricing types are private nested classes and interfaces of the inner
 * implementation class.
 */
public class BlackScholes implements Serializable
  {
    private static class BlackScholesImplementation implements Serializable
    {
      /**
       * One cash payment: amount is the sum paid and moment is the model time at which it is
       * exchanged.
       */
      private static class CashExchange
      {
        public double moment, amount;

        /**
         * The parameter order is (amount, moment), the reverse of the field declaration, so
         * callers must pass the amount first.
         */
        public CashExchange(double amount, double moment)
        {
          this.amount = amount;
          this.moment = moment;
        }
      }

      /**
       * The contract as the pricer sees it: cashflows over a time window on one simulated path, an
       * expiry that sets the simulation horizon, and a flag saying whether payoffs need the model
       * re-anchored to the current state.
       */
      private interface GeneralContract extends Serializable
      {
        /**
         * The pricer asks for the half-open window (moment0, moment1], one time step at a time, so
         * each exchange must be reported in exactly one window for it to be counted once.
         */
        CashExchange[] getAccumulatedCashflow(double moment0, double moment1, ContextGraph context, Path path,
                                              StochasticDifferentialModel model) throws EvaluationException;
        double getExpiry();
        boolean needsUpdatedModel();
      }

      /**
       * getFairValue casts every contract to this class, so a contract that does not extend it
       * fails with a ClassCastException before any pricing starts.
       */
      private abstract static class GeneralContractCommon implements GeneralContract
      {
        protected final static int SELLER_INITIATED = -1;
        protected final static int NO_EARLY_EXERCISE = 0;
        protected final static int BUYER_INITIATED = +1;

        public abstract CashExchange[] getAccumulatedCashflow(double moment0,
                                   double moment1, ContextGraph context, Path path,
                                   StochasticDifferentialModel model)
                                   throws EvaluationException;

        public abstract double getExpiry();

        /**
         * The Monte Carlo pricer refuses any value other than NO_EARLY_EXERCISE, so a subclass
         * that overrides this cannot be priced here.
         */
        protected int getEarlyExercise()
        {
          return NO_EARLY_EXERCISE;
        }

        /**
         * With true, every payoff evaluation gets a model from getUpdatedModel at the payoff
         * moment; returning false reuses the original model and skips that cost.
         */
        public boolean needsUpdatedModel() { return true; }
      }

      private interface Result
      {
        double getPrice();
      }

      /**
       * Implemented by models returned from StochasticDifferentialModel.compoundModel; the pricer
       * uses it to add a money-market submodel and to link the spot-rate context to it by name.
       */
      private interface CompoundModel
      {
        void addDependency(String instrument, String numeraire);
        void addHardDependency(String instrument, String numeraire);
        void setCorrelation(int model1, int var1, int model2, int var2, double cor)
                                                        throws EvaluationException;
        void setInterModelCorrelation(int model1, int var1, int model2, int var2,
                                               int wi1, int wi2, double cor);
        void setInterModelCorrelationMatrix(int model1, int model2, double[][] correlation) throws InvalidParametersException;
        int getNModels();
        StochasticDifferentialModel getSubmodel(int i);
        StochasticDifferentialModel getSubmodelForContext(String name);
        int getSubmodelIndexForContext(String name);
        Vector getDependencies();

      }

      /**
       * A contract whose cash is exchanged only at a known, ordered list of moments; the pricer
       * fills one amount and one numeraire slot per moment index.
       */
      private interface FixedExchangeMomentsContract extends GeneralContract
      {
        double[] getMoments();
        int getNMoments();
        double getPayoff(int n, ContextGraph context, Path path, StochasticDifferentialModel model) throws EvaluationException;
        /**
         * Returns the index of the first exchange moment still to be priced at currentTime; the
         * simulation starts consuming moments from this index and sums values from it.
         */
        int getFirstMoment(double currentTime);
      }

      /**
       * The payoff overload takes no Path, so it can be computed from the state at a single
       * moment; the deterministic branch relies on this to skip simulation.
       */
      private interface FixedExchangeMarkovContract extends FixedExchangeMomentsContract
      {
        double getPayoff(int n, ContextGraph context, StochasticDifferentialModel model) throws EvaluationException;
      }

      /**
       * getSpotRateIndex names the model variable whose process drives a deterministic
       * money-market numeraire.
       */
      private interface SpotRateContextW extends ScalarContextW
      {
        void setSpotRate(double spotRate);
        int getSpotRateIndex();
      }

      private interface SpotRateContext extends ScalarContext
      {
        double getSpotRate() throws EvaluationException;
      }

      private interface ScalarContextRW extends ScalarContext, ScalarContextW {}

      /**
       * interpolate(moment, t, dt) is called with a moment inside the step [t, t + dt] and returns
       * the numeraire value used to discount a cash amount paid at that moment.
       */
      private interface NumeraireContext extends ScalarContext
      {
        double getNumeraire();
        double interpolate(double moment, double t, double dt) throws EvaluationException;
      }


      /**
       * Monte Carlo pricer. It runs either a fixed number of random walks or an adaptive number
       * that stops once the relative error of the confidence interval is small enough.
       */
      private static class MonteCarloPricer implements Pricer
      {
        /**
         * maxRandomWalks of -1 marks fixed-count mode; otherwise it is the walk cap and
         * randomWalks equals it. maxRelativeError is compared with a percentage, so 1.0 means one
         * percent.
         */
        int timeSteps, randomWalks, maxRandomWalks;
        double confidence, maxRelativeError;

        /**
         * Fixed-count mode: exactly nRWs walks are run, and maxRelativeError stays unset because
         * the -1 cap means it is never read.
         */
        public MonteCarloPricer(int nSteps, int nRWs)
          {
            timeSteps = nSteps;
            randomWalks = nRWs;
            maxRandomWalks = -1;

            confidence = 0.99;
          }

        /**
         * Adaptive mode: at most maxRWs walks are run, stopping early when the confidence-interval
         * error falls to error percent or below.
         */
        public MonteCarloPricer(int nSteps, double confidence, double error, int maxRWs)
          {
            timeSteps = nSteps;
            randomWalks = maxRWs;

            this.confidence = confidence;
            maxRelativeError = error;
            maxRandomWalks = maxRWs;
          }

        /**
         * Public entry point with logging off; all diagnostic printing in the private overload
         * needs logLevel 1 or higher.
         */
        public Result getFairValue(GeneralContract contract,
                                   StochasticDifferentialModel model,
                                   double currentTime) throws EvaluationException
          {
            return getFairValue(contract, model, currentTime, 0);
          }

        /**
         * Returns a MonteCarloResult whose price is the mean numeraire-discounted value over all
         * accepted walks, and whose stddev is the standard error of that mean.
         */
        private Result getFairValue(GeneralContract contract,
                                    StochasticDifferentialModel model,
                                    double currentTime, int logLevel) throws EvaluationException
          {
            int rWs=randomWalks, j;
            boolean updatedModel =
                      ((GeneralContractCommon)contract).needsUpdatedModel();
            // The 1.000001 factor makes the last step end slightly past expiry, so an exchange
            // exactly at expiry still passes the t + timeStepSize test despite rounding. Example:
            // current 0, expiry 1, 100 steps gives a step of 0.01000001 and a last step ending at
            // about 1.000001.
            double contractExpiry = contract.getExpiry(),
                   timeStepSize = 1.000001*(contractExpiry - currentTime)/timeSteps;
            // At expiry nothing is simulated: the contract is asked only for cash in a tiny window
            // ending at currentTime, on a path that holds just the initial context.
            if (contractExpiry == currentTime)
              {
                ContextGraph initialContext = model.getInitialContext().contextGraph;
                PathSupplier pathSupplier = new PathSupplier(initialContext, timeSteps+1, timeStepSize, currentTime);
                pathSupplier.setContextGraph(0, initialContext);

                CashExchange[] contractCashflow;
                contractCashflow = contract.getAccumulatedCashflow(currentTime - 0.000001, currentTime, initialContext, pathSupplier, model);

                double tcv = 0;

                for (j=0;j<=contractCashflow.length-1;j++)
                  tcv += contractCashflow[j].amount;
                // The amounts are summed without dividing by a numeraire, and the error is
                // reported as zero because there is no randomness.
                return new MonteCarloResult(tcv, 0);
              }

            int variables = model.getNVariables();

            // A numeraire index of -1 means the model has no numeraire. A money-market model named
            // __MoneyMarket is built from the first spot-rate context: deterministic from the
            // spot-rate process, stochastic from the current spot rate. It is then compounded with
            // the original model.
            if (model.getNumeraire()==-1)
              {
                try
                  {
                    ContextGraph initialContext = model.getInitialContext().contextGraph;
                    // context type 4 holds the spot rate
                    SpotRateContext rcToSRC = (SpotRateContext)(initialContext.findFirstByType(4));
                    String numeraireName = ((Context)rcToSRC).getName();
                    SemimartingaleMarkovModel numeraire = null;
                    // For a compound model the spot-rate process index is looked up in the
                    // submodel that owns the spot-rate context, not in the whole compound model.
                    if (model instanceof DeterministModel)
                      {
                        StochasticDifferentialModel handlingModel = model;
                        if (model instanceof CompoundModel)
                          handlingModel = ((CompoundModel)model).getSubmodelForContext(numeraireName);
                        KOrderDiff spotRate = ((DeterministModel)handlingModel).getProcess(((SpotRateContextW)rcToSRC).getSpotRateIndex());
                        numeraire = new MoneyMarketDeterminist("__MoneyMarket", spotRate, currentTime, timeSteps);
                      }
                    else
                      numeraire = new MoneyMarketStochastic("__MoneyMarket", rcToSRC.getSpotRate());
                    // An existing compound model is rebuilt with the money market appended as its
                    // last submodel, keeping its dependencies; a plain model is paired with the
                    // money market.
                    if (model instanceof CompoundModel)
                      {
                        CompoundModel origCModel = (CompoundModel)model;
                        StochasticDifferentialModel submodel[] = new StochasticDifferentialModel[origCModel.getNModels()+1];
                        for (int i=0; i<=origCModel.getNModels()-1; i++)
                          submodel[i] = origCModel.getSubmodel(i);
                        submodel[origCModel.getNModels()] = numeraire;
                        model = (StochasticDifferentialModel)StochasticDifferentialModel.compoundModel(submodel, origCModel.getDependencies());
                      }
                    else
                      model = (StochasticDifferentialModel)StochasticDifferentialModel.compoundModel(model, numeraire);
                    ((CompoundModel)model).addDependency(numeraireName, "__MoneyMarket");
                  }
                catch (Exception e)
                  {
                    throw new EvaluationException("MonteCarloPricer.getFairValue(): the provided model has no numeraire and an error occured when trying to generate a default numeraire. " +
                                                  "Check if you have included a model for the risk-free interest rate", e);
                  }
                // The added money-market model contributes one more state variable, and the
                // deterministic branch sizes its process array from this count.
                variables++;
              }

            // Checked after the numeraire step, so a model without a numeraire can fail there
            // first and report that error instead.
            if (((GeneralContractCommon)contract).getEarlyExercise() != GeneralContractCommon.NO_EARLY_EXERCISE)
              throw new EvaluationException("MonteCarloPricer.getFairValue(): cannot price contracts with early exercise using the Monte Carlo pricer");

            int i;
            ContextGraph initialContext = model.getInitialContext().contextGraph;
            // A deterministic model has only one possible path. With a Markov fixed-moment
            // contract it is evaluated exactly, with no stepping; any other contract on it is
            // simulated with a single walk.
            if (model instanceof DeterministModel)
              if (contract instanceof FixedExchangeMarkovContract)
                {
                  FixedExchangeMarkovContract fec = (FixedExchangeMarkovContract)contract;
                  DeterministModel dModel = (DeterministModel)model;
                  double amount[] = new double[fec.getNMoments()];
                  double exchangeMoments[] = fec.getMoments();

                  double numeraire[] = new double[fec.getNMoments()];
                  KOrderDiff process[] = new KOrderDiff[variables];
                  for (i=0; i<=variables-1; i++)
                    process[i] = dModel.getProcess(i);
                  double x[] = new double[variables];
                  // Each exchange moment is priced on its own: every process is evaluated at that
                  // moment, the state is turned into a context, and the payoff and numeraire are
                  // read from it.
                  for (i=0; i<=fec.getNMoments()-1; i++)
                    {
                      for (j=0;j<=variables-1;j++)
                        x[j] = process[j].getValueAt(exchangeMoments[i]);
                      Context context = dModel.getContext(x, null);
                      StochasticDifferentialModel mi;
                      if (updatedModel)
                        mi = dModel.getUpdatedModel(context, exchangeMoments[i]);
                      else
                        mi = dModel;
                      amount[i] = fec.getPayoff(i, context.contextGraph, mi);
                      // The numeraire is the value of the model's numeraire variable at the
                      // exchange moment.
                      numeraire[i] = x[dModel.getNumeraire()];
                    }
                  double value = 0;
                  for (i=0;i<=exchangeMoments.length-1;i++)
                    {
                      // Moments before currentTime are computed but left out of the sum. Example:
                      // moments 0.5 and 1.0 with currentTime 0.75 count only the cash at 1.0.
                      if (exchangeMoments[i] >= currentTime)
                        value += amount[i]/numeraire[i];
                      if (logLevel >= 2)
                        System.out.println("cash["+i+"].moment = "+Util.convertDouble(exchangeMoments[i], 3)+
                                                        "\tamount = "+amount[i]+
                                                        "\tnumeraire = "+Util.convertDouble(numeraire[i], 5)+
                                                        "\tvalue = "+Util.convertDouble(value, 5));
                    }
                  return new MonteCarloResult(value, 0);
                }
              else
                rWs = 1;

            double cv=0, average=0, stddev = 0;
            // The half-width of the interval is this quantile times sqrt(2) times the standard
            // error; confidence is the two-sided coverage, 0.99 by default.
            double quantile = Util.inverseErff(confidence);
            double lo=0, hi=0, maxError = 0;

            if (logLevel >= 4) System.out.println("initialContextGraph = "+initialContext.toString());

            // Holds the context graph after every step (slot 0 is the start) so path-dependent
            // payoffs and the model can read the history. Each walk overwrites the slots, so the
            // supplier only ever describes the current walk.
            PathSupplier pathSupplier = new PathSupplier(initialContext, timeSteps+1, timeStepSize, currentTime);
            pathSupplier.setContextGraph(0, initialContext);
            // Normal draws come from sums of Math.random values, so a run cannot be repeated with
            // a seed.
            SimpleUncorrelatedNormalDistribution nd =
                            new SimpleUncorrelatedNormalDistribution(
                              new JavaUniformGenerator());

            int ii, failed = 0;
            if (contract instanceof FixedExchangeMomentsContract)
              {
                if (logLevel >= 2) System.out.println("deterministic contract");
                FixedExchangeMomentsContract fec = (FixedExchangeMomentsContract)contract;
                int n = fec.getNMoments();
                // Every walk starts consuming exchange moments from this index, and later moments
                // are filled as the path passes them.
                int iTime = fec.getFirstMoment(currentTime);

                double amount[] = new double[n];
                double exchangeMoments[] = fec.getMoments();
                double numeraire[] = new double[n];
                for (i=0;i<=rWs-1;i++)
                  {
                    // A fresh copy of the initial graph for each walk, so one walk's in-place
                    // updates never leak into the next.
                    ContextGraph startContext = (ContextGraph)(initialContext.clone());
                    if (logLevel >= 3) System.out.println("randomWalk = "+i);
                    if (logLevel >= 4) System.out.println("startContext = "+startContext.toString());
                    double t = currentTime;
                    int nextExchange = iTime;
                    if (logLevel >= 3) System.out.println("nextExchange = "+nextExchange);
                    // Stepping stops early once every exchange moment has been consumed, because
                    // later states cannot change any stored amount.
                    for (j=0;j<timeSteps && nextExchange <= exchangeMoments.length-1;j++)
                      {
                        Context deltaContext =
                          model.dV_StochasticDifferentialModel(
                            startContext.getNode(0), t, timeStepSize,
                            pathSupplier, nd, null);
                        if (logLevel >= 4) System.out.println("count = "+j);
                        if (logLevel >= 4) System.out.println("delta = "+deltaContext.toString());
                        // The new memory variables are computed from the graph before the delta is
                        // applied and written back after it, so they reflect the step from t to t
                        // + timeStepSize rather than being overwritten by the delta.
                        double[] newMemoryVariables = startContext.getUpdatedMemoryVariables(t, timeStepSize);
                        startContext.applyDeltaContextGraph(deltaContext.contextGraph);
                        startContext.setMemoryVariables(newMemoryVariables);
                        if (logLevel >= 4) System.out.println("afterDelta = "+startContext.toString());
                        // Slot j+1 is written before any payoff in this step is evaluated, so a
                        // payoff at a moment inside this step can see the state at the step end.
                        pathSupplier.setContextGraph(j+1, startContext);
                        if (logLevel >= 3)
                          try
                            {
                              Thread.sleep(100);
                            }
                          catch (Exception e) {}
                        // Every exchange moment up to the end of the step is handled here, so
                        // several moments that fall in one coarse step are all priced against the
                        // same state.
                        while (exchangeMoments[nextExchange] <= t + timeStepSize)
                          {
                            // context type 10 holds the numeraire
                            NumeraireContext numerairecg =
                              (NumeraireContext)
                                startContext.findFirstByType(10);
                            numeraire[nextExchange] =
                              numerairecg.interpolate(exchangeMoments[nextExchange], t,
                                timeStepSize);
                            StochasticDifferentialModel mi;
                            if (updatedModel)
                              mi = model.getUpdatedModel(startContext.getNode(0),
                                exchangeMoments[nextExchange]);
                            else
                              mi = model;
                            amount[nextExchange] = fec.getPayoff(nextExchange, startContext, pathSupplier, mi);
                            if (logLevel >= 3)
                              System.out.println("moment = "+Util.convertDouble(exchangeMoments[nextExchange], 15)+
                                                    "\tnumeraire = "+Util.convertDouble(numeraire[nextExchange], 15)+
                                                    "\tamount = "+Util.convertDouble(amount[nextExchange], 15));
                            nextExchange++;
                            // Without this break the loop condition would read exchangeMoments
                            // past its last index once every moment is consumed.
                            if (nextExchange > exchangeMoments.length-1) break;
                          }
                        t += timeStepSize;
                      }
                    double value = 0;
                    // The walk's value is the sum of the discounted amounts from iTime onward;
                    // amounts before iTime are never filled or counted.
                    for (j=iTime;j<=exchangeMoments.length-1;j++)
                      {
                        value += amount[j]/numeraire[j];
                        if (logLevel >= 2)
                          System.out.println("value = "+Util.convertDouble(value, 5)+
                                                    "\tamount = "+Util.convertDouble(amount[j], 5)+
                                                    "\tnumeraire = "+Util.convertDouble(numeraire[j], 5));
                      }
                    // An invalid walk is retried under the same index. failed counts consecutive
                    // failures and is checked before it grows, so the fourth invalid walk in a row
                    // throws; any valid walk resets it to zero.
                    if (Double.isNaN(value) || Double.isInfinite(value))
                      {
                        i--;
                        if (failed > 2)
                          throw new EvaluationException("Simulation result was invalid more than two times in a row. This can be caused by a wrong model or contract.");
                        failed++;
                        continue;
                      }

                    failed = 0;
                    // Running mean: with i walks already averaged, the new walk gets weight
                    // 1/(i+1).
                    average = (average*(i) + value)/(i+1);
                    cv += value*value;
                    double var;
                    if (i != 0)
                      {
                        // Sample variance from the sum of squares, clamped at zero against
                        // rounding. Example: values 1 then 3 give average 2 and cv 10, so var =
                        // (10 - 2*4)/1 = 2.
                        var = (cv - (i+1)*average*average)/(i);
                        if (var < 0) var = 0;
                        stddev = Math.sqrt(var);
                      }
                    else
                      stddev = Double.POSITIVE_INFINITY;
                    // Turns the sample deviation into the standard error of the mean. For the
                    // values 1 and 3 this gives sqrt(2)/sqrt(2) = 1. After the first walk it stays
                    // infinite, so that walk can never stop the loop.
                    stddev /= Math.sqrt(i+1);
                    var = stddev*Math.sqrt(2) * quantile;      // half-width of the confidence interval
                    lo = average - var;
                    hi = average + var;
                    // Relative error in percent of the interval half-width against the smallest
                    // magnitude the interval allows. Example: average 10 and half-width 1 give
                    // 1/9*100, about 11.1. When the interval reaches zero the error is infinite.
                    if (Math.abs(average)-var > 0)
                      maxError = var/(Math.abs(average)-var) * 100;
                    else
                      maxError = Double.POSITIVE_INFINITY;
                    if (logLevel >= 2)
                            System.out.println("time = "+Util.convertDouble(t, 5)+
                                                    "\tvalue = "+Util.convertDouble(value, 5)+
                                                    "\tavg = "+Util.convertDouble(average, 5)+
                                                    "\tstddev = "+Util.convertDouble(stddev, 5)+
                                                    "\tlo = "+Util.convertDouble(lo, 5)+
                                                    "\thi = "+Util.convertDouble(hi, 5)+
                                                    "\tmaxError = "+Util.convertDouble(maxError, 3)+
                                                    "%");
                    // The early stop applies only in adaptive mode; fixed-count mode always runs
                    // every walk.
                    if (maxRandomWalks != -1)
                      if (maxError <= maxRelativeError) break;
                    if (logLevel >= 4) System.out.println("\n\n----------------------------------------------------------------------\n\n");
                  }
                if (logLevel >= 1)
                  System.out.println("average = "+Util.convertDouble(average, 15)+
                                            "\tstddev = "+Util.convertDouble(stddev, 15)+
                                            "\tlo = "+Util.convertDouble(lo, 15)+
                                            "\thi = "+Util.convertDouble(hi, 15)+
                                            "\tmaxError = "+Util.convertDouble(maxError, 10)+
                                            "%");
                return new MonteCarloResult(average, stddev);
              }

            if (logLevel >= 2) System.out.println("general contract");
            // A general contract reports its cashflows per step window, and each cash amount is
            // discounted at its own moment, so no exchange schedule is needed.
            for (ii=0;ii<rWs;ii++)
              {
                CashExchange[] contractCashflow;
                double cashflow = 0;
                if (logLevel >= 3) System.out.println("randomWalk = "+ii);
                // The graph is advanced in place during the walk, so each walk starts from its own
                // copy of the initial graph.
                ContextGraph cg = (ContextGraph)initialContext.clone();
                double t = currentTime;
                for (j=0;j<timeSteps;j++)
                  {
                    Context deltaContext =
                      model.dV_StochasticDifferentialModel(
                        cg.getNode(0), t, timeStepSize,
                        pathSupplier, nd, null);
                    double[] newMemoryVariables = cg.getUpdatedMemoryVariables(t, timeStepSize);
                    cg.applyDeltaContextGraph(deltaContext.contextGraph);
                    cg.setMemoryVariables(newMemoryVariables);
                    if (logLevel >= 4) System.out.println("afterDelta = "+cg.toString());
                    pathSupplier.setContextGraph(j+1, cg);
                    StochasticDifferentialModel mj;
                    if (updatedModel)
                      mj = model.getUpdatedModel(cg.getNode(0), t+timeStepSize);
                    else
                      mj = model;
                    // The first window starts a hundredth of a step before currentTime, so cash
                    // exchanged exactly at currentTime falls inside the half-open window and is
                    // counted.
                    if (j==0)
                      contractCashflow = contract.getAccumulatedCashflow(
                        t-timeStepSize/100, t+timeStepSize, cg, pathSupplier, mj);
                    else
                      contractCashflow = contract.getAccumulatedCashflow(
                        t, t+timeStepSize, cg, pathSupplier, mj);
                    // The numeraire is read from the graph after the step, and each cash amount is
                    // discounted at its moment by interpolation within [t, t + timeStepSize].
                    NumeraireContext nc = (NumeraireContext)cg.findFirstByType(10);
                    for (int k=0;k<=contractCashflow.length-1;k++)
                      {
                        double numeraire = nc.interpolate(contractCashflow[k].moment,
                          t, timeStepSize);
                        cashflow += contractCashflow[k].amount / numeraire;
                        if (logLevel >= 4)
                          System.out.println("cashExchange["+k+"].moment = "+contractCashflow[k].moment+"\tcashExchange["+k+"].amount = "+contractCashflow[k].amount);
                      }
                    t += timeStepSize;
                    if (logLevel >= 3)
                      {
                        System.out.println("time = "+Util.convertDouble(t, 5)+
                                                  "\tcashflow = "+Util.convertDouble(cashflow, 5));
                        try
                          {
                            Thread.sleep(100);
                          }
                        catch (Exception e) {}
                      }
                  }
                // The retry and running statistics work exactly as in the fixed-moment branch,
                // with ii as the walk index.
                if (Double.isNaN(cashflow) || Double.isInfinite(cashflow))
                  {
                    ii--;
                    if (failed > 2)
                      throw new EvaluationException("Simulation result was invalid more than two times in a row. This can be caused by a wrong model or contract.");
                    failed++;
                    continue;
                  }
                failed = 0;
                average = (average*(ii) + cashflow)/(ii+1);
                cv += cashflow*cashflow;
                double var;
                if (ii != 0)
                  {
                    var = (cv - (ii+1)*average*average)/(ii);
                    if (var < 0) var = 0;
                    stddev = Math.sqrt(var);
                  }
                else
                  stddev = Double.POSITIVE_INFINITY;
                stddev /= Math.sqrt(ii+1);
                var = stddev*Math.sqrt(2) * quantile;      // half-width of the confidence interval
                lo = average - var;
                hi = average + var;
                if (Math.abs(average)-var > 0)
                  maxError = var/(Math.abs(average)-var) * 100;
                else
                  maxError = Double.POSITIVE_INFINITY;

                if (logLevel >= 2)
                        System.out.println("time = "+Util.convertDouble(t, 5)+
                                                  "\tavg = "+Util.convertDouble(average, 5)+
                                                  "\tstddev = "+Util.convertDouble(stddev, 5)+
                                                  "\tlo = "+Util.convertDouble(lo, 5)+
                                                  "\thi = "+Util.convertDouble(hi, 5)+
                                                  "\tmaxError = "+Util.convertDouble(maxError, 3)+
                                                  "%");

                if (maxRandomWalks != -1)
                  if (maxError <= maxRelativeError) break;
              }
            if (logLevel >= 1)
              System.out.println("average = "+Util.convertDouble(average, 15)+
                                        "\tstddev = "+Util.convertDouble(stddev, 15)+
                                        "\tlo = "+Util.convertDouble(lo, 15)+
                                        "\thi = "+Util.convertDouble(hi, 10)+
                                        "\tmaxError = "+Util.convertDouble(maxError, 3)+
                                        "%");
            return new MonteCarloResult(average, stddev);
          }

        private class ContextSet
        {
          Context initialContext, variableContext;
          ScalarContextRW scalarContextRW;
        }

        /**
         * Delta and gamma both bump the first context of type 2, vega type 3 and rho type 4, each
         * by epsilon in a forward difference. Only a scalar, writable context can be bumped.
         */
        public double getDelta(GeneralContract contract, StochasticDifferentialModel model, double time, double epsilon) throws EvaluationException
          {
            return getFirstDerivative(2, contract, model, time, epsilon);
          }

        public double getGamma(GeneralContract contract, StochasticDifferentialModel model, double time, double epsilon) throws EvaluationException
          {
            return getSecondDerivative(2, contract, model, time, epsilon);
          }

        public double getVega(GeneralContract contract, StochasticDifferentialModel model, double time, double epsilon) throws EvaluationException
          {
            return getFirstDerivative(3, contract, model, time, epsilon);
          }

        public double getRho(GeneralContract contract, StochasticDifferentialModel model, double time, double epsilon) throws EvaluationException
          {
            return getFirstDerivative(4, contract, model, time, epsilon);
          }

        /**
         * Forward difference in time: the price at time + dt, from a model updated to the initial
         * context at time + dt, minus the price at time, divided by dt.
         */
        public double getTheta(GeneralContract contract, StochasticDifferentialModel model, double time, double dt) throws EvaluationException
          {
            Context baseContext = model.getInitialContext();
            double fv = getFairValue(contract, model, time).getPrice();
            return (getFairValue(contract, model.getUpdatedModel(baseContext, time + dt), time + dt).getPrice() - fv)/dt;
          }

        /**
         * Only a context of type 1 that also implements ScalarContextRW can be bumped. Read-only
         * contexts fail at the cast, and that is reported as an EvaluationException instead of a
         * ClassCastException.
         */
        private ScalarContextRW getScalarContextRW(Context variableContext) throws EvaluationException
        {
          // context type 1 marks a scalar context
          if (!variableContext.hasType(1))
            {
              String name = variableContext.getName();
              throw new EvaluationException("The specified name (" + name + ") points to a context which is not scalar " +
                                            "(i.e. provides a single real varaible, like a price, a volatility, a spot rate); " +
                                            "context = "+variableContext.toString());
            }

          ScalarContextRW scalarContextRW = null;
          try
            {
              scalarContextRW = (ScalarContextRW)variableContext;
            }
          catch (ClassCastException e)
            {
              String name = variableContext.getName();
              throw new EvaluationException("The specified name (" + name + ") points to a read-only context (usually this means that the value provided " +
                                            "by the context is not a model variable, but the result of an algorithm applied on several model variables; " +
                                            "context = "+variableContext.toString());
            }

          return scalarContextRW;
        }

        /**
         * Forward-difference first derivative. The base price uses the model as given; the
         * variable context belongs to baseContext's graph, so after the in-place bump
         * getUpdatedModel(baseContext, time) builds a model from the shifted value. Example: 10
         * then 10.05 with dt 0.01 gives 5.
         */
        private double getFirstDerivative(Context baseContext, Context variableContext, GeneralContract contract, StochasticDifferentialModel model, double time, double dt)  throws EvaluationException
        {
          ScalarContextRW scalarContextRW = getScalarContextRW(variableContext);

          double fv = getFairValue(contract, model, time).getPrice();
          scalarContextRW.setValue(scalarContextRW.getValue() + dt);
          double npv = getFairValue(contract, model.getUpdatedModel(baseContext, time), time).getPrice();
          return (npv-fv)/dt;
        }

        /**
         * Picks the variable by context type, taking the first match in the initial graph.
         */
        private double getFirstDerivative(int type, GeneralContract contract, StochasticDifferentialModel model, double time, double dt) throws EvaluationException
          {
            Context baseContext = model.getInitialContext();
            Context variableContext = baseContext.contextGraph.findFirstByType(type);
            return getFirstDerivative(baseContext, variableContext, contract, model, time, dt);
          }

        /**
         * Picks the variable by context name, for variables without a dedicated Greek method.
         */
        public double getFirstDerivative(String name, GeneralContract contract, StochasticDifferentialModel model, double time, double dt) throws EvaluationException
          {
            Context baseContext = model.getInitialContext();
            Context variableContext = baseContext.contextGraph.findByName(name);
            return getFirstDerivative(baseContext, variableContext, contract, model, time, dt);
          }

        /**
         * Forward second difference from prices at x, x + dt and x + 2dt. The bump is applied
         * twice in place, so each reprice sees a cumulative shift.
         */
        private double getSecondDerivative(Context baseContext, Context variableContext, GeneralContract contract, StochasticDifferentialModel model, double time, double dt)  throws EvaluationException
        {
          ScalarContextRW scalarContextRW = getScalarContextRW(variableContext);

          double fv = getFairValue(contract, model, time).getPrice();
          scalarContextRW.setValue(scalarContextRW.getValue() + dt);
          double fv_up = getFairValue(contract, model.getUpdatedModel(baseContext, time), time).getPrice();
          scalarContextRW.setValue(scalarContextRW.getValue() + dt);
          double npv = getFairValue(contract, model.getUpdatedModel(baseContext, time), time).getPrice();
          // Example with price x squared at x = 1 and dt = 0.1: (1.44 - 2*1.21 + 1)/0.01 = 2.
          return (npv-2*fv_up+fv)/(dt*dt);
        }

        private double getSecondDerivative(int type, GeneralContract contract, StochasticDifferentialModel model, double time, double dt) throws EvaluationException
          {
            Context baseContext = model.getInitialContext();
            Context variableContext = baseContext.contextGraph.findFirstByType(type);
            return getSecondDerivative(baseContext, variableContext, contract, model, time, dt);
          }

        public double getSecondDerivative(String name, GeneralContract contract, StochasticDifferentialModel model, double time, double dt) throws EvaluationException
          {
            Context baseContext = model.getInitialContext();
            Context variableContext = baseContext.contextGraph.findByName(name);
            return getSecondDerivative(baseContext, variableContext, contract, model, time, dt);
          }
      }

      /**
       * stddev here is already the standard error of the mean, so the bounds below need no further
       * division by the walk count.
       */
      private static class MonteCarloResult implements Result
      {
        private double average, stddev;

        MonteCarloResult(double average, double stddev)
          {
            this.average = average;
            this.stddev = stddev;
          }

        public double getPrice() { return average; }
        public double getStddev() { return stddev; }
        public double getAverage() { return average; }
        /**
         * Same interval as the pricing loop, but for a confidence chosen by the caller: average
         * minus sqrt(2) times the quantile times stddev, with getMaxPrice giving the matching
         * upper bound.
         */
        public double getMinPrice(double confidence)
          { double var = Util.inverseErff(confidence);
            var = stddev*Math.sqrt(2) * var;
            return average - var; }
        public double getMaxPrice(double confidence)
          { double var = Util.inverseErff(confidence);
            var = stddev*Math.sqrt(2) * var;
            return average + var; }
      }

      /**
       * Approximate standard normal draws. The sum of twelve uniforms on [0, 1) has mean 6 and
       * variance 12 * 1/12 = 1, so subtracting 6 centres it; the results always lie in [-6, 6).
       */
      private static class SimpleUncorrelatedNormalDistribution extends RandomGenerator
      {
        RandomGenerator uniformGenerator;

        public SimpleUncorrelatedNormalDistribution(RandomGenerator uniformGenerator)
        {
          this.uniformGenerator = uniformGenerator;
        }

        public double getNextNumber()
        {
          double number = -6;
          for (int i=0;i<12;i++)
            number += uniformGenerator.getNextNumber();
          return number;
        }
      }

      /**
       * Uniform draws on [0, 1) from Math.random, which shares one generator across the JVM and
       * takes no seed.
       */
      private static class JavaUniformGenerator extends RandomGenerator
      {
        public double getNextNumber()
        {
          return Math.random();
        }

      }

      /**
       * A function that can be evaluated and differentiated to any order k; a deterministic
       * model's spot-rate process of this type feeds the money-market numeraire.
       */
      private interface KOrderDiff extends Function, MultidimKOrderDiffF
      {
        double getKOrderDerivative(int k, double x) throws NotDefinedException ;
        Function differentiate(int k) throws EvaluationException;
      }
    }
}
