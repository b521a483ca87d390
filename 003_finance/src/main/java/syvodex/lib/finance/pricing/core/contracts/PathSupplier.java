package syvodex.lib.finance.pricing.core.contracts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contracts.Path;

/**
 * The path of one simulation: historic holds one row per variable of the graph and one column per
 * step, extraHistoric the same for the memory variables. initialized marks the steps that have
 * been written; getNInitSteps counts them.
 */
public class PathSupplier implements Path {
	private double[][] historic;
	private double[][] extraHistoric;
	private double dt;
	private double startTime;
	private ContextGraph contextGraph;
	private String nodeName;
	private int memorySteps;
	private boolean[] initialized;

	/**
	 * View constructor: the history arrays and their initialized flags are shared by reference
	 * with the path the view is taken from.
	 */
	private PathSupplier(PathSupplier path, String nodeName) {
		contextGraph = path.contextGraph;
		historic = path.historic;
		extraHistoric = path.extraHistoric;
		initialized = path.initialized;
		dt = path.dt;
		memorySteps = path.memorySteps;
		startTime = path.startTime;
		this.nodeName = nodeName;
	}

	/**
	 * Sizes the history from the graph's variable counts; step i is at time startTime + i*dt.
	 */
	public PathSupplier(ContextGraph contextGraph, int memorySteps, double dt, double startTime) {
		this.contextGraph = contextGraph;
		this.memorySteps = memorySteps;
		this.dt = dt;

		historic = new double[contextGraph.getNVariables()][memorySteps];
		extraHistoric = new double[contextGraph.getNMemoryVariables()][memorySteps];

		initialized = new boolean[memorySteps];
		this.startTime = startTime;
	}

	public int getNInitSteps() {
		int count = 0;
		for (boolean stepInitialized : initialized)
			if (stepInitialized)
				count++;
		return count;
	}

	/**
	 * Interpolates linearly between the two steps around time; a time past the last step gives
	 * the last step's values.
	 */
	public ContextGraph getContextGraphAt(double time) throws BondsException {
		double elapsed = time - startTime;
		if (elapsed < 0)
			throw new InvalidParametersException("Negative time in PathSupplier.getContextGraphAt(double); time = " + elapsed);

		int step1 = (int) Math.round(Math.floor(elapsed / dt));
		int step2 = step1 + 1;
		double lambda = elapsed / dt - step1;
		if (step1 >= memorySteps)
			step1 = memorySteps - 1;

		double[] variablesForCtx = new double[contextGraph.getNVariables()];
		for (int i = 0; i <= variablesForCtx.length - 1; i++) {
			// Both neighbouring steps must have been written, unless step2 is past the end.
			if (initialized[step1] && ((step2 >= memorySteps) || initialized[step2])) {
				if (step2 < memorySteps)
					variablesForCtx[i] = lambda * historic[i][step2] + (1 - lambda) * historic[i][step1];
				else
					variablesForCtx[i] = historic[i][step1];
			} else
				throw new BondsException("Memory not initialized; step1 = " + step1 + "; step2 = " + step2);
		}

		double[] memoryForCtx = new double[contextGraph.getNMemoryVariables()];
		for (int i = 0; i <= memoryForCtx.length - 1; i++) {
			if (step2 < memorySteps)
				memoryForCtx[i] = lambda * extraHistoric[i][step2] + (1 - lambda) * extraHistoric[i][step1];
			else
				memoryForCtx[i] = extraHistoric[i][step1];
		}

		return contextGraph.copySchema().applyContextGraphToVariables(variablesForCtx, memoryForCtx);
	}

	public ContextGraph getContextGraphAtDiscreteTime(int timeStep) throws BondsException {
		if ((timeStep < 0) || (timeStep > memorySteps - 1))
			throw new InvalidParametersException("Invalid timeStep (either negative or greater than the total number of memory steps (memorySteps = " + memorySteps + "); timeStep = " + timeStep);
		if (!initialized[timeStep])
			throw new BondsException("Memory not initialized; timeStep = " + timeStep);

		double[] variablesForCtx = new double[contextGraph.getNVariables()];
		for (int i = 0; i <= variablesForCtx.length - 1; i++)
			variablesForCtx[i] = historic[i][timeStep];

		double[] memoryForCtx = new double[contextGraph.getNMemoryVariables()];
		for (int i = 0; i <= memoryForCtx.length - 1; i++)
			memoryForCtx[i] = extraHistoric[i][timeStep];

		return contextGraph.copySchema().applyContextGraphToVariables(variablesForCtx, memoryForCtx);
	}

	/**
	 * Looks up the node this path is viewed from in the interpolated graph.
	 */
	public Context getContextAt(double time) throws BondsException {
		return getContextGraphAt(time).findByName(nodeName);
	}

	public Context getContextAtDiscreteTime(int timeStep) throws BondsException {
		return getContextGraphAtDiscreteTime(timeStep).findByName(nodeName);
	}

	public double getTime(int timeStep) {
		return startTime + timeStep * dt;
	}

	public double getTimeInterval() {
		return dt;
	}

	/**
	 * Stores the variables and memory variables of the graph as step timeStep.
	 */
	public void setContextGraph(int timeStep, ContextGraph contextGraph) throws BondsException {
		if ((timeStep < 0) || (timeStep > memorySteps - 1))
			throw new InvalidParametersException("Invalid timeStep (either negative or greater than the total number of memory steps (memorySteps = " + memorySteps + "); timeStep = " + timeStep);
		if (contextGraph == null)
			throw new InvalidParametersException("Parameter contextGraph cannot be null");

		initialized[timeStep] = true;

		for (int i = 0; i <= contextGraph.getNVariables() - 1; i++)
			historic[i][timeStep] = contextGraph.getVariable(i);
		for (int i = 0; i <= contextGraph.getNMemoryVariables() - 1; i++)
			extraHistoric[i][timeStep] = contextGraph.getMemoryVariable(i);
	}

	/**
	 * The view shares the stored history of this path and differs only in the node that
	 * getContextAt and getContextAtDiscreteTime look up.
	 */
	public Path getPathViewedFromNode(String nodeName) {
		return new PathSupplier(this, nodeName);
	}
}
