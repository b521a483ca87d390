/*
 * Estimates a contract's fair value by simulating paths of a stochastic model and averaging, over
 * the paths, the contract's cashflows divided by a numeraire; sensitivities come from re-pricing
 * after a bump. getFairValue handles a zero time to expiry first. It then appends a money-market
 * model when the model has no numeraire, rejects early exercise, and answers a deterministic model
 * with a FixedExchangeMarkovContract in closed form. Otherwise each path steps the model from a
 * clone of the initial context graph and records every step's graph in one shared PathSupplier.
 * Cashflows are collected either at the contract's known exchange moments or in every step window.
 * A running mean and standard error give a confidence interval that can end the run early, and
 * each Greek method calls getFairValue two or three times and forms a finite difference.
 */
package syvodex.lib.finance.pricing;

import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contexts.NumeraireContext;
import syvodex.lib.finance.pricing.contexts.SpotRateContext;
import syvodex.lib.finance.pricing.contracts.CashExchange;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMarkovContract;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMomentsContract;
import syvodex.lib.finance.pricing.contracts.GeneralContract;
import syvodex.lib.finance.pricing.contracts.GeneralContractCommon;
import syvodex.lib.finance.pricing.core.contexts.ScalarContextRW;
import syvodex.lib.finance.pricing.core.contexts.SpotRateContextW;
import syvodex.lib.finance.pricing.core.contracts.PathSupplier;
import syvodex.lib.finance.pricing.core.models.DeterministModel;
import syvodex.lib.finance.pricing.core.models.SemimartingaleMarkovModel;
import syvodex.lib.finance.pricing.core.util.JavaUniformGenerator;
import syvodex.lib.finance.pricing.core.util.SimpleUncorrelatedNormalDistribution;
import syvodex.lib.finance.pricing.core.util.Util;
import syvodex.lib.finance.pricing.models.CompoundModel;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.models.other.MoneyMarketDeterminist;
import syvodex.lib.finance.pricing.models.other.MoneyMarketStochastic;
import syvodex.lib.finance.pricing.util.functions.KOrderDiff;

/** Prices general contracts using Monte Carlo simulations.
 */
public class MonteCarloPricer implements Pricer {
  /**
   * Number of steps per path; the step length is the time to expiry divided by this and stretched
   * by EXPAND_TIMESTEP, and the PathSupplier holds timeSteps+1 graphs.
   */
  private int timeSteps;
  /**
   * Paths to simulate; the second constructor sets it to maxRandomWalks, and getFairValue works on
   * a local copy it may lower to one.
   */
  private int randomWalks;
  /**
   * Coverage used for the lo and hi bounds and for the relative error; the first constructor sets
   * 0.99.
   */
  private double confidence;
  /**
   * Stop threshold in percent, compared against the estimated relative error after each valid
   * path.
   */
  private double maxRelativeError;
  /**
   * -1 marks the fixed-count mode of the first constructor, in which no early stop happens and all
   * randomWalks paths run.
   */
  private int maxRandomWalks;

  /** Creates the MonteCarloPricer with <code>timeSteps</code> time steps
   * and <code>randomWalks</code> iterations or simulation paths.
   */
  public MonteCarloPricer(int timeSteps, int randomWalks) {
    this.timeSteps = timeSteps;
    this.randomWalks = randomWalks;
    // With -1 the early-stop test is skipped, so maxRelativeError keeps its default of 0 and is
    // never compared.
    this.maxRandomWalks = -1;
    // Still used for the lo, hi and relative error figures in verbose output, though in this mode
    // it cannot end the run.
    this.confidence = 0.99;
  }

  /** Creates the MonteCarloPricer with <code>timeSteps</code> time
   * steps, a maximum of <code>maxRandomWalks</code> simulation paths and a
   * requested maximum relative error of <code>maxRelativeError%</code> at
   * the given <code>confidence</code> level.
   * <p>
   * The simulation stops before <code>maxRandomWalks</code> paths as soon
   * as the estimated relative error is at most <code>maxRelativeError%</code>.
   */
  public MonteCarloPricer(int timeSteps, double confidence,
                          double maxRelativeError, int maxRandomWalks)
  {
    this.timeSteps = timeSteps;
    // The path count is only an upper bound here; the loop breaks as soon as the relative error is
    // small enough.
    this.randomWalks = maxRandomWalks;
    this.confidence = confidence;
    this.maxRelativeError = maxRelativeError;
    this.maxRandomWalks = maxRandomWalks;
  }

  /** Returns the fair value of a general contract. */
  public Result getFairValue(GeneralContract contract,
                             StochasticDifferentialModel model,
                             double evaluationTime)
    throws BondsException
  {
    // Verbosity 0 keeps every diagnostic print and every Thread.sleep pause switched off.
    return getFairValue(contract, model, evaluationTime, 0);
  }

  /**
   * Verbosity gates output: 1 prints the final estimate, 2 per-path or per-cashflow summaries, 3
   * per-walk details with a 100 ms pause per step, 4 full context graphs.
   */
  private Result getFairValue(GeneralContract contract,
                              StochasticDifferentialModel model,
                              double evaluationTime,
                              int verbosity)
    throws BondsException
  {
    // Stretches the step so the timeSteps steps end just past expiry: with evaluationTime 0,
    // expiry 1 and 4 steps the step is 0.25000025 and the last step ends at 1.000001, so a moment
    // at exactly expiry still passes the <= tests despite rounding.
    final double EXPAND_TIMESTEP = 1.000001;

    // Local copy, so lowering it to 1 for a deterministic model leaves the field unchanged for
    // later calls.
    int randomWalks = this.randomWalks;

    // Decided once per call; when true, each payoff gets a model updated to the current path state
    // and time. The cast requires every contract to be a GeneralContractCommon.
    boolean needsUpdatedModel
      = ((GeneralContractCommon)contract).needsUpdatedModel();
    // Zero when expiry equals evaluationTime, which is why that case returns before any stepping.
    double timeStep = EXPAND_TIMESTEP*(contract.getExpiry()-evaluationTime)/(double)timeSteps;

    // At expiry nothing is simulated: the amounts of the cashflows in a 1e-6 window ending at
    // evaluationTime are summed as they are, without a numeraire, and the result carries zero
    // spread.
    if (contract.getExpiry() == evaluationTime) {
      ContextGraph initialContextGraph = model.getInitialContext().contextGraph;
      PathSupplier pathSupplier = new PathSupplier(initialContextGraph,
                                                   timeSteps+1,
                                                   timeStep,
                                                   evaluationTime);
      // Slot 0 is filled with the starting graph so the PathSupplier handed to the contract has
      // the current state recorded.
      pathSupplier.setContextGraph(0, initialContextGraph);
      CashExchange[] cashExchanges
        = contract.getAccumulatedCashflow(evaluationTime - 1e-6,
                                          evaluationTime,
                                          initialContextGraph,
                                          pathSupplier,
                                          model);
      double avg = 0;
      for (int q = 0; q <= cashExchanges.length - 1; q++)
        avg += cashExchanges[q].amount;
      return new MonteCarloResult(avg, 0);
    }

    // compound with spot rate model if no numeraire present
    int nVariables = model.getNVariables();
    // -1 means the model has no numeraire; a money-market model named __MoneyMarket, driven by the
    // spot rate context, is appended as a submodel and linked to that context, and nVariables
    // grows by one.
    if (model.getNumeraire() == -1) {
      // Any failure in this block, such as a failed lookup or cast, is rethrown as one
      // BondsException with the cause attached.
      try {
        // context type 4: spot rate
        SpotRateContext spotRateContext
          = (SpotRateContext) model.getInitialContext().contextGraph.findFirstByType(Context.SPOT_RATE);
        String spotRateContextName = ((Context) spotRateContext).getName();

        SemimartingaleMarkovModel moneyMarketModel = null;
        // A deterministic model gets a money market built from its spot rate process, taken from
        // the submodel owning the spot rate context when the model is compound; any other model
        // gets one built from the spot rate context itself.
        if (model instanceof DeterministModel) {
          StochasticDifferentialModel sModel = null;
          if (model instanceof CompoundModel)
            sModel = ((CompoundModel)model).getSubmodelForContext(spotRateContextName);
          else
            sModel = model;
          KOrderDiff spotRateProcess
            = ((DeterministModel)sModel).getProcess(((SpotRateContextW)spotRateContext).getSpotRateIndex());
          moneyMarketModel
            = new MoneyMarketDeterminist("__MoneyMarket", spotRateProcess, evaluationTime, timeSteps);
        }
        else
          moneyMarketModel
            = new MoneyMarketStochastic("__MoneyMarket", spotRateContext.getSpotRate());

        // An existing compound model is rebuilt with the money market as its last submodel and its
        // dependencies carried over; a plain model is compounded with it as a pair.
        if (model instanceof CompoundModel) {
          CompoundModel cModel = (CompoundModel) model;
          StochasticDifferentialModel[] submodels
            = new StochasticDifferentialModel[cModel.getNModels()+1];
          for (int i = 0; i <= cModel.getNModels()-1; ++i)
            submodels[i] = cModel.getSubmodel(i);
          submodels[cModel.getNModels()] = moneyMarketModel;
          model = (StochasticDifferentialModel) StochasticDifferentialModel.compoundModel(submodels,
                                                            cModel.getDependencies());
        }
        else
          model = (StochasticDifferentialModel) StochasticDifferentialModel.compoundModel(model,
                                                            moneyMarketModel);
        ((CompoundModel)model).addDependency(spotRateContextName, "__MoneyMarket");
        // The extra variable matters to the deterministic shortcut below, which reads one process
        // per variable.
        nVariables++;
      } catch (Exception e) {
        throw new BondsException("MonteCarloPricer.getFairValue(): the provided model has no numeraire"
                                 + " and an error occured when trying to generate a default numeraire."
                                 + " Check if you have included a model for the risk-free interest rate",
                                 e);
      }
    }

    // Checked after the numeraire setup, so a model without a usable spot rate fails with the
    // numeraire error first.
    if (((GeneralContractCommon)contract).getEarlyExercise() != GeneralContractCommon.NO_EARLY_EXERCISE)
      throw new BondsException("MonteCarloPricer.getFairValue(): cannot price contracts with early exercise using the Monte Carlo pricer");

    // Taken from the possibly compounded model, not necessarily the one passed in.
    ContextGraph initialContextGraph = model.getInitialContext().contextGraph;

    // A deterministic model yields the same path every time, so either a closed form is used or a
    // single walk is run.
    if (model instanceof DeterministModel) {
      // get a deterministic shortcut
      if (contract instanceof FixedExchangeMarkovContract) {
        FixedExchangeMarkovContract fixedContract = (FixedExchangeMarkovContract) contract;
        DeterministModel determinModel = (DeterministModel) model;

        double[] cashflow = new double[fixedContract.getNMoments()];
        double[] exchangeMoments = fixedContract.getMoments();
        double[] numeraires = new double[fixedContract.getNMoments()];
        KOrderDiff[] processes = new KOrderDiff[nVariables];
        for (int v = 0; v <= nVariables-1; ++v)
          processes[v] = determinModel.getProcess(v);
        double[] values = new double[nVariables];
        // calculate cashflows
        for (int q = 0; q <= fixedContract.getNMoments()-1; ++q) {
          for (int v = 0; v <= nVariables-1; ++v)
            values[v] = processes[v].getValueAt(exchangeMoments[q]);
          Context laterContext = determinModel.getContext(values, null);
          StochasticDifferentialModel updatedModel;
          if (needsUpdatedModel)
            updatedModel = determinModel.getUpdatedModel(laterContext, exchangeMoments[q]);
          else
            updatedModel = determinModel;
          cashflow[q] = fixedContract.getPayoff(q, laterContext.contextGraph, updatedModel);
          // The numeraire is the variable at the model's numeraire index, read at the same moment
          // as the payoff.
          numeraires[q] = values[determinModel.getNumeraire()];
        }
        // sum up discounted cashflows
        double value = 0;
        for (int q = 0; q <= exchangeMoments.length-1; q++) {
          // Moments before evaluationTime are still evaluated but left out of the sum.
          if (exchangeMoments[q] >= evaluationTime)
            value += cashflow[q] / numeraires[q];
          if (verbosity >= 2)
            System.out.println("cash["+q+"].moment = "+Util.convertDouble(exchangeMoments[q],3)
                               + "\tamount = "+cashflow[q]
                               + "\tnumeraire = "+Util.convertDouble(numeraires[q],5)
                               + "\tvalue = "+Util.convertDouble(value,5)
                               );
        }
        return new MonteCarloResult(value, 0);
      }
      else
        // do not allow multiple simulations for a deterministic model
        randomWalks = 1;
    }

    // Running statistics over valid paths, shared by both simulation branches; stddev ends as the
    // standard error of the mean, which is what the result carries.
    double stddev = 0, average = 0, sumSquares = 0;
    double lo = 0, hi = 0;
    double maxErrorPercentage = 0;
    // sqrt(2)·erfinv(p) is the two-sided normal quantile for coverage p, about 2.576 for 0.99, and
    // normalVar is multiplied by sqrt(2) below.
    double normalVar = Util.inverseErff(confidence);
    if (verbosity >= 4)
      System.out.println("initialContextGraph = "+initialContextGraph.toString());
    Context deltaContext = null;
    // One PathSupplier serves all walks; slot k holds the graph after k steps, each walk
    // overwrites the slots it reaches, and slot 0 keeps the initial graph.
    PathSupplier pathSupplier = new PathSupplier(initialContextGraph,
                                                 timeSteps+1,
                                                 timeStep,
                                                 evaluationTime);
    pathSupplier.setContextGraph(0, initialContextGraph);

    // One generator for the whole call, so successive paths draw successive random numbers.
    SimpleUncorrelatedNormalDistribution distributionGenerator = new SimpleUncorrelatedNormalDistribution
                                                  (new JavaUniformGenerator()
                                                    );
    // Contracts with fixed exchange moments are valued only at those moments; any other contract
    // is asked for cashflows in every step window.
    if (contract instanceof FixedExchangeMomentsContract) {
      if (verbosity >= 2)
        System.out.println("deterministic contract");
      // get a shortcut for a general but *deterministic* case
      FixedExchangeMomentsContract fixedContract = (FixedExchangeMomentsContract) contract;

      int nExchanges = fixedContract.getNMoments();
      // The per-path sum starts at firstExchange; amounts and numeraires are reused across walks
      // and refilled from there on.
      int firstExchange = fixedContract.getFirstMoment(evaluationTime);
      double[] amounts = new double[nExchanges];
      double[] exchangeMoments = fixedContract.getMoments();
      double[] numeraires = new double[nExchanges];

      // Counts consecutive invalid paths: three in a row are resimulated, and a fourth in a row
      // throws.
      int retryCount = 0; // to catch infinite loops
      for (int walk = 0; walk < randomWalks; walk++) {
        // Each walk starts from a fresh clone, so one path's updates never reach the next path or
        // initialContextGraph.
        ContextGraph startContext = (ContextGraph) initialContextGraph.clone();
        if (verbosity >= 3)
          System.out.println("randomWalk = "+walk);
        if (verbosity >= 4)
          System.out.println("startContext = "+startContext.toString());
        double currentTime = evaluationTime;
        int nextExchange = firstExchange;
        if (verbosity >= 3)
          System.out.println("nextExchange = "+nextExchange);

        for (int tQ = 0; tQ < timeSteps; tQ++) {
          // Once every exchange moment is collected, the remaining steps are skipped, since
          // nothing later changes this path's value.
          if (nextExchange > exchangeMoments.length-1) {
            break;
          }

          // The model returns the change over one step, computed from the state at currentTime and
          // the generator's draws; it is applied to the graph below.
          deltaContext = model.dV_StochasticDifferentialModel(startContext.getNode(0),
                                                              currentTime,
                                                              timeStep,
                                                              pathSupplier,
                                                              distributionGenerator,
                                                              null);
          if (verbosity >= 4) {
            System.out.println("count = "+tQ);
            System.out.println("delta = "+deltaContext.toString());
          }

          // update memory variables
          double[] memoryVariables = startContext.getUpdatedMemoryVariables(currentTime, timeStep);

          // take over the changes to the initial context graph
          startContext.applyDeltaContextGraph(deltaContext.contextGraph);
          // Memory variables are computed from the graph before the delta and set after it;
          // swapping these steps would compute them from the already moved state.
          startContext.setMemoryVariables(memoryVariables);

          if (verbosity >= 4)
            System.out.println("afterDelta = "+startContext.toString());

          // Recorded after the update, so slot tQ+1 holds the state at currentTime+timeStep and is
          // reachable through the PathSupplier by the payoff below.
          pathSupplier.setContextGraph(tQ+1, startContext);

          if (verbosity >= 3) {
            try { Thread.sleep(100); } catch (Exception e) { }
          }

          // Collects every exchange moment up to the end of this step, and several can fall in one
          // step; the numeraire at each one is interpolated within the step, and the inner break
          // stops the loop reading past the array's end after the last moment.
          while (exchangeMoments[nextExchange] <= currentTime + timeStep) {
            // get stuff required to add the cashflow from the contract
            // context type 10: numeraire
            numeraires[nextExchange] = ((NumeraireContext)startContext.findFirstByType(Context.NUMERAIRE)).interpolate(exchangeMoments[nextExchange], currentTime, timeStep);

            StochasticDifferentialModel updatedModel;
            if (needsUpdatedModel)
              updatedModel = model.getUpdatedModel(startContext.getNode(0), exchangeMoments[nextExchange]);
            else
              updatedModel = model;
            // The payoff sees the state at the end of the step, not exactly at the moment; only
            // the numeraire is interpolated.
            amounts[nextExchange] = fixedContract.getPayoff(nextExchange, startContext, pathSupplier, updatedModel);

            if (verbosity >= 3) {
              System.out.println("moment = "+Util.convertDouble(exchangeMoments[nextExchange], 15)
                                 + "\tnumeraire = "+Util.convertDouble(numeraires[nextExchange], 15)
                                 + "\tamount = "+Util.convertDouble(amounts[nextExchange], 15)
                                 );
            }

            ++nextExchange;
            if (nextExchange > exchangeMoments.length-1)
              break;
          }
          // Advanced only after the exchanges are collected, since the while test and the
          // interpolation use the step's start.
          currentTime += timeStep;
        }


        double optionValuation = 0;
        for (int q = firstExchange; q <= exchangeMoments.length-1; ++q) {
          optionValuation += amounts[q] / numeraires[q];
          if (verbosity >= 2)
            System.out.println("value = "+Util.convertDouble(optionValuation,5)
                               + "\tamount = "+Util.convertDouble(amounts[q], 5)
                               + "\tnumeraire = "+Util.convertDouble(numeraires[q],5)
                               );
        }


        // An invalid path is dropped by decrementing walk, so it neither counts toward randomWalks
        // nor enters the statistics.
        if ((Double.isNaN(optionValuation)) || (Double.isInfinite(optionValuation))) {
          --walk;
          if (retryCount > 2)
            throw new BondsException("Simulation result was invalid more than two times in a row. This can be caused by a wrong model or contract.");
          ++retryCount;
          continue;
        }
        else
          retryCount = 0;

        // Incremental mean over n = walk+1 valid paths: for path values 1 then 3 the average goes
        // 1, then (1·1+3)/2 = 2.
        average = (average*walk + optionValuation)/(double)(walk+1);
        sumSquares += optionValuation*optionValuation;
        // With one path the spread is unknown, so stddev and the relative error become infinite,
        // which rules out an early stop after a single path.
        if (walk != 0) {
          // Sample variance from the sums, (Σx² − n·mean²)/(n−1); for 1 and 3 it is (10 − 2·4)/1 =
          // 2. It is clamped at 0 because rounding can make it slightly negative.
          double var = (sumSquares - (double)(walk+1)*average*average)/(double)walk;
          if (var < 0)
            var = 0;
          stddev = Math.sqrt(var);
        }
        else
          stddev = Double.POSITIVE_INFINITY;
        // Turns the path spread into the standard error of the mean: sqrt(2)/sqrt(2) = 1 in the
        // example.
        stddev /= Math.sqrt((double)(walk+1));
        // Half-width of the confidence interval around average.
        double e = stddev*Math.sqrt(2.0)*normalVar;
        lo = average - e;
        hi = average + e;
        // Relative error against the worst case |average|−e: average 10 and e 0.5 give 0.5/9.5·100
        // ≈ 5.26%. If the interval reaches zero the error is infinite and the run continues.
        if (Math.abs(average)-e > 0)
          maxErrorPercentage = e/(Math.abs(average)-e)*100.0;
        else
          maxErrorPercentage = Double.POSITIVE_INFINITY;
        if (verbosity >= 2) {
          System.out.println("time = "+Util.convertDouble(currentTime, 5)
                             +  "\tvalue = "+Util.convertDouble(optionValuation, 5)
                             +  "\tavg = "+Util.convertDouble(average, 5)
                             +  "\tstddev = "+Util.convertDouble(stddev, 5)
                             +  "\tlo = "+Util.convertDouble(lo, 5)
                             +  "\thi = "+Util.convertDouble(hi, 5)
                             +  "\tmaxError = "+Util.convertDouble(maxErrorPercentage, 3)+"%"
                             );
        }

        // Early stop happens only in the second constructor's mode, after the first path whose
        // relative error meets the threshold.
        if (maxRandomWalks != -1)
          if (maxErrorPercentage <= maxRelativeError)
            break;
        if (verbosity >= 4)
          System.out.println("\n\n"+"----------------------------------------------------------------------"+"\n"+"\n");
      }
      if (verbosity >= 1)
        System.out.println("average = "+Util.convertDouble(average, 15)
                           +  "\tstddev = "+Util.convertDouble(stddev, 15)
                           +  "\tlo = "+Util.convertDouble(lo, 15)
                           +  "\thi = "+Util.convertDouble(hi, 15)
                           +  "\tmaxError = "+Util.convertDouble(maxErrorPercentage, 10)+"%"
                           );
      // Returns the mean and the standard error, not the per-path standard deviation.
      return new MonteCarloResult(average, stddev);
    }
    else {
      if (verbosity >= 2)
        System.out.println("general contract");
      int retryCount = 0; // to catch infinite loops
      for (int walk = 0; walk < randomWalks; walk++) {
        // Sum of discounted cashflows for this walk only; it is reset at each walk, including a
        // retried one.
        double optionValuation = 0; // price accumulated for one specific walk
        if (verbosity >= 3)
          System.out.println("randomWalk = "+walk);
        ContextGraph startContext = (ContextGraph) initialContextGraph.clone();
        double currentTime = evaluationTime;
        // Every step up to expiry is simulated, because cashflows may fall in any window.
        for (int tQ = 0; tQ < timeSteps; tQ++) {
          deltaContext = model.dV_StochasticDifferentialModel(startContext.getNode(0),
                                                              currentTime,
                                                              timeStep,
                                                              pathSupplier,
                                                              distributionGenerator,
                                                              null);
          double[] memoryVariables = startContext.getUpdatedMemoryVariables(currentTime, timeStep);
          startContext.applyDeltaContextGraph(deltaContext.contextGraph);
          // As in the fixed-moment branch, memory variables come from the state before the delta
          // and are set after it.
          startContext.setMemoryVariables(memoryVariables);

          if (verbosity >= 4)
            System.out.println("afterDelta = "+startContext.toString());
          // Written before the cashflow query, so the contract can reach the state at the end of
          // this step through the PathSupplier.
          pathSupplier.setContextGraph(tQ+1, startContext);

          // The model is updated at the step's end time, matching the end of the window queried
          // below.
          StochasticDifferentialModel updatedModel;
          if (needsUpdatedModel)
            updatedModel = model.getUpdatedModel(startContext.getNode(0), currentTime+timeStep);
          else
            updatedModel = model;
          CashExchange[] cashExchanges;
          // The first window starts timeStep/100 before evaluationTime, so a cashflow at exactly
          // evaluationTime can be included; later windows begin where the previous one ended.
          if (tQ == 0)
            cashExchanges
              = contract.getAccumulatedCashflow(currentTime-timeStep/100,
                                                currentTime+timeStep,
                                                startContext,
                                                pathSupplier,
                                                updatedModel);
          else
            cashExchanges
              = contract.getAccumulatedCashflow(currentTime,
                                                currentTime+timeStep,
                                                startContext,
                                                pathSupplier,
                                                updatedModel);

          // context type 10: numeraire
          NumeraireContext numeraireContext = (NumeraireContext) startContext.findFirstByType(Context.NUMERAIRE);
          // Each cashflow is divided by the numeraire interpolated at its own moment within the
          // step and added to this path's value.
          for (int q = 0; q <= cashExchanges.length-1; ++q) {
            // get stuff required to add the cashflow from the contract
            double numeraire = numeraireContext.interpolate(cashExchanges[q].moment, currentTime, timeStep);
            optionValuation += cashExchanges[q].amount / numeraire;
            if (verbosity >= 4) {
              System.out.println("cashExchange["+q+"].moment = "+cashExchanges[q].moment
                                 + "\tcashExchange["+q+"].amount = "+cashExchanges[q].amount);
            }
          }

          currentTime += timeStep;
          if (verbosity >= 3) {
            System.out.println("time = "+Util.convertDouble(currentTime, 5)
                               + "\tcashflow = "+Util.convertDouble(optionValuation, 5));
            try {
              Thread.sleep(100);
            } catch (Exception e) {}
          }
        }
        // Same retry rule as the fixed-moment branch: a dropped path is resimulated, and a fourth
        // invalid path in a row throws.
        if ((Double.isNaN(optionValuation)) || (Double.isInfinite(optionValuation))) {
          --walk;
          if (retryCount > 2)
            throw new BondsException("Simulation result was invalid more than two times in a row. This can be caused by a wrong model or contract.");
          ++retryCount;
          continue;
        }
        else
          retryCount = 0;

        // Same running mean, variance, standard error and relative error as in the fixed-moment
        // branch.
        average = (average*walk + optionValuation)/(double)(walk+1);
        sumSquares += optionValuation*optionValuation;
        if (walk != 0) {
          double var = (sumSquares - (double)(walk+1)*average*average)/(double)walk;
          if (var < 0)
            var = 0;
          stddev = Math.sqrt(var);
        }
        else
          stddev = Double.POSITIVE_INFINITY;
        stddev /= Math.sqrt((double)(walk+1));
        double error = stddev*Math.sqrt(2.0)*normalVar;
        lo = average - error;
        hi = average + error;
        if (Math.abs(average)-error > 0)
          maxErrorPercentage = error/(Math.abs(average)-error)*100.0;
        else
          maxErrorPercentage = Double.POSITIVE_INFINITY;
        if (verbosity >= 2) {
          System.out.println("time = "+Util.convertDouble(currentTime, 5)
                             +  "\tavg = "+Util.convertDouble(average, 5)
                             +  "\tstddev = "+Util.convertDouble(stddev, 5)
                             +  "\tlo = "+Util.convertDouble(lo, 5)
                             +  "\thi = "+Util.convertDouble(hi, 5)
                             +  "\tmaxError = "+Util.convertDouble(maxErrorPercentage, 3)+"%"
                             );
        }

        // Same early-stop rule as the fixed-moment branch.
        if (maxRandomWalks != -1)
          if (maxErrorPercentage <= maxRelativeError)
            break;
      }
      if (verbosity >= 1)
        System.out.println("average = "+Util.convertDouble(average, 15)
                           +  "\tstddev = "+Util.convertDouble(stddev, 15)
                           +  "\tlo = "+Util.convertDouble(lo, 15)
                           +  "\thi = "+Util.convertDouble(hi, 10)
                           +  "\tmaxError = "+Util.convertDouble(maxErrorPercentage, 3)+"%"
                           );
    }

    // Reached only by the general branch; the other cases return earlier.
    return new MonteCarloResult(average, stddev);
  }

  private class ContextSet {
    Context initialContext, variableContext;
    ScalarContextRW scalarContextRW;
  }

  /** Returns the sensitivity of the fair value of the derivative security to
   * the market price of the underlying security, by a forward finite difference.
   */
  public double getDelta(GeneralContract contract,
                         StochasticDifferentialModel model,
                         double evaluationTime,
                         double epsilon)
    throws BondsException
  {
    // context type 2: market price
    return getFirstDerivative(Context.PRICE,
                              contract,
                              model,
                              evaluationTime,
                              epsilon);
  }

  /** Returns the second derivative of the fair value of the derivative security
   * with respect to the market price of the underlying security, by finite differences.
   */
  public double getGamma(GeneralContract contract,
                         StochasticDifferentialModel model,
                         double evaluationTime,
                         double epsilon)
    throws BondsException
  {
    // context type 2: market price
    return getSecondDerivative(Context.PRICE,
                               contract,
                               model,
                               evaluationTime,
                               epsilon);
  }

  /** Returns the sensitivity of the fair value of the derivative security to
   * the volatility of the underlying security, by a forward finite difference.
   */
  public double getVega(GeneralContract contract,
                        StochasticDifferentialModel model,
                        double evaluationTime,
                        double epsilon)
    throws BondsException
  {
    // context type 3: volatility
    return getFirstDerivative(Context.VOLATILITY,
                              contract,
                              model,
                              evaluationTime,
                              epsilon);
  }

  /** Returns the sensitivity of the fair value of the derivative security to
   * the risk-free interest rate, by a forward finite difference.
   */
  public double getRho(GeneralContract contract,
                       StochasticDifferentialModel model,
                       double evaluationTime,
                       double epsilon)
    throws BondsException
  {
    // context type 4: spot rate
    return getFirstDerivative(Context.SPOT_RATE,
                              contract,
                              model,
                              evaluationTime,
                              epsilon);
  }

  /** Returns the sensitivity of the fair value of the derivative security to
   * the passage of time, by a forward finite difference.
   */
  public double getTheta(GeneralContract contract,
                         StochasticDifferentialModel model,
                         double evaluationTime,
                         double epsilon)
    throws BondsException
  {
    // Re-prices at evaluationTime+epsilon with a model updated from the unchanged initial context
    // at that time; the forward difference gives a rate per unit of time.
    Context initialContext = model.getInitialContext();
    double price = getFairValue(contract, model, evaluationTime).getPrice();
    StochasticDifferentialModel updatedModel = model.getUpdatedModel(initialContext, evaluationTime+epsilon);
    double priceAfter = getFairValue(contract, updatedModel, evaluationTime+epsilon).getPrice();
    return (priceAfter-price)/epsilon;
  }

  /**
   * Checks the SCALAR type first and only then the cast, so a scalar context that is not writable
   * raises the read-only error.
   */
  private ScalarContextRW getScalarContextRW(Context context)
    throws BondsException
  {
    // context type 1: scalar
    if (! context.hasType(Context.SCALAR))
      throw new BondsException("The specified name ("+context.getName()+") points"
                               + " to a context which is not scalar (i.e. provides a single real varaible"
                               + ", like a price, a volatility, a spot rate); context = "+context.toString());
    // The cast's failure is the only way a read-only context is detected here.
    try {
      return (ScalarContextRW) context;
    } catch (ClassCastException cce) {
      throw new BondsException("The specified name ("+context.getName()+") points"
                               + " to a read-only context (usually this means that the value provided"
                               + " by the context is not a model variable, but the result of an algorithm applied on"
                               + " several model variables; context = "+context.toString());
    }
  }

  private double getFirstDerivative(Context variableContext,
                                    Context contextToDiff,
                                    GeneralContract contract,
                                    StochasticDifferentialModel model,
                                    double evaluationTime,
                                    double epsilon)
    throws BondsException
  {
    // contextToDiff lies in the initial graph, so setValue changes it in place and the model
    // rebuilt from variableContext prices with the bumped value.
    ScalarContextRW scalarContextRW = getScalarContextRW(contextToDiff);

    // The base price must be taken before the bump.
    double price = getFairValue(contract, model, evaluationTime).getPrice();
    scalarContextRW.setValue(scalarContextRW.getValue()+epsilon);
    StochasticDifferentialModel updatedModel = model.getUpdatedModel(variableContext, evaluationTime);
    double priceAfter = getFairValue(contract, updatedModel, evaluationTime).getPrice();
    // Forward difference: for f(x) = x² at x = 1 and epsilon 0.1 it gives (1.21 − 1)/0.1 = 2.1,
    // off the exact 2 by about epsilon, on top of the noise of two separate runs.
    return (priceAfter-price)/epsilon;
  }

  private double getFirstDerivative(int contextType,
                                    GeneralContract contract,
                                    StochasticDifferentialModel model,
                                    double evaluationTime,
                                    double epsilon)
    throws BondsException
  {
    Context initialContext = model.getInitialContext();
    // Differentiates with respect to the first context of the given type in the initial graph.
    return getFirstDerivative(initialContext,
                              initialContext.contextGraph.findFirstByType(contextType),
                              contract,
                              model,
                              evaluationTime,
                              epsilon);
  }

  /** Returns the sensitivity of the derivative security with respect to changes in
   * the context called <code>contextName</code>. */
  public double getFirstDerivative(String contextName,
                                   GeneralContract contract,
                                   StochasticDifferentialModel model,
                                   double evaluationTime,
                                   double epsilon)
    throws BondsException
  {
    Context initialContext = model.getInitialContext();
    // Looks the context up by name instead of by type.
    return getFirstDerivative(initialContext,
                              initialContext.contextGraph.findByName(contextName),
                              contract,
                              model,
                              evaluationTime,
                              epsilon);
  }

  private double getSecondDerivative(Context variableContext,
                                     Context contextToDiff,
                                     GeneralContract contract,
                                     StochasticDifferentialModel model,
                                     double evaluationTime,
                                     double epsilon)
    throws BondsException
  {
    // Same scalar and writable checks as for the first derivative.
    ScalarContextRW scalarContextRW = getScalarContextRW(contextToDiff);

    double price = getFairValue(contract, model, evaluationTime).getPrice();
    scalarContextRW.setValue(scalarContextRW.getValue()+epsilon);
    double priceAfter = getFairValue(contract,
                                     model.getUpdatedModel(variableContext, evaluationTime),
                                     evaluationTime).getPrice();
    // The second bump adds epsilon to the already bumped value, so the third price is taken at
    // x+2·epsilon.
    scalarContextRW.setValue(scalarContextRW.getValue()+epsilon);
    double priceAfterAfter
      = getFairValue(contract,
                     model.getUpdatedModel(variableContext, evaluationTime),
                     evaluationTime).getPrice();
    // Forward second difference (f(x+2e) − 2f(x+e) + f(x))/e²: for f = x², x = 1 and e = 0.1 it
    // gives (1.44 − 2.42 + 1)/0.01 = 2.
    return (priceAfterAfter-2.0*priceAfter+price)/(epsilon*epsilon);
  }

  private double getSecondDerivative(int contextType,
                                     GeneralContract contract,
                                     StochasticDifferentialModel model,
                                     double evaluationTime,
                                     double epsilon)
    throws BondsException
  {
    Context initialContext = model.getInitialContext();
    // Bumps the first context of the given type, as getGamma does for the market price.
    return getSecondDerivative(initialContext,
                               initialContext.contextGraph.findFirstByType(contextType),
                               contract,
                               model,
                               evaluationTime,
                               epsilon);
  }

  /** Returns the sensitivity of the first derivative of the derivative security
   * with respect to changes in the context called <code>contextName</code>. */
  public double getSecondDerivative(String contextName,
                                    GeneralContract contract,
                                    StochasticDifferentialModel model,
                                    double evaluationTime,
                                    double epsilon)
    throws BondsException
  {
    Context initialContext = model.getInitialContext();
    // Name-based lookup, like the public getFirstDerivative.
    return getSecondDerivative(initialContext,
                               initialContext.contextGraph.findByName(contextName),
                               contract,
                               model,
                               evaluationTime,
                               epsilon);
  }
}
