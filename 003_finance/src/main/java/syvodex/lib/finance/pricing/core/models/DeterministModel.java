package syvodex.lib.finance.pricing.core.models;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;
import syvodex.lib.finance.pricing.util.functions.KOrderDiff;

/**
 * A model whose variables follow deterministic functions of time, one process per variable.
 * No process is driven by a random factor: the drift of each variable is the time derivative of
 * its process, and a step moves each variable along its process, so a simulated path is the
 * deterministic path itself.
 */
public abstract class DeterministModel extends SemimartingaleMarkovModel {

	/**
	 * Returns the process followed by the variable nVariable, as a function of time.
	 */
	public abstract KOrderDiff getProcess(int nVariable) throws BondsException;

	/**
	 * No variable depends on a random factor.
	 */
	public int[] getNFactors() {
		return new int[getNVariables()];
	}

	public double[][] getCorrelationMatrix() {
		return new double[0][0];
	}

	/**
	 * The time coefficient is the derivative of the process at the time held in the state, at
	 * index getNVariables(); there are no Wiener coefficients.
	 */
	public double evaluateCoef(int nProcess, int nCoef, double[] state) throws BondsException {
		return getProcess(nProcess).getKOrderDerivative(1, state[getNVariables()]);
	}

	/**
	 * Moves each variable by the change of its process from when to when + dT, so each process
	 * must be defined up to the end of the last step; no random number is drawn. For example, a
	 * process 100 + 10t gives an increment of 2.5 over a step of 0.25.
	 */
	public Context dV(Context c, double when, double dT, RandomGenerator r, Context pert) throws BondsException {
		double[] increments = new double[getNVariables()];
		for (int i = 0; i <= increments.length - 1; i++) {
			KOrderDiff process = getProcess(i);
			increments[i] = process.getValueAt(when + dT) - process.getValueAt(when);
		}
		return getContext(increments, null);
	}
}
