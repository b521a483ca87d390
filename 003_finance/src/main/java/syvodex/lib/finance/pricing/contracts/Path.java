/*
 * Describes one simulated path as n discrete steps of length Δ. A step index i links getTime(i) to
 * the ContextGraph or Context at that step, and time-based lookups round to the nearest step.
 * Contracts receive a Path together with the current ContextGraph so that their payoff can read
 * past values. AsianOptionPathDependent, for example, starts at getTime(0) and steps by at least
 * getTimeInterval() to average historical underlying values.
 */
package syvodex.lib.finance.pricing.contracts;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;

/**
 * In the process of discounting future cash flows by a set of arbitrary 
 * values of variables influencing their future cash flows, "Path" is 
 * a tool that provides information about those initial values.
 * The state or the current value of the discount factors over a certain time interval
 * <i>T</i>=<i>n</i>*∆ does not provide
 * sufficient information about further behaviour of discount factors
 * or any value depending on them. In order to operate a sufficiently general 
 * model, which allows the interest rates to be, for example, delayed or 
 * history-dependent, knowledge about the "path" of these rates 
 * within the time interval <i>T</i>=<i>n</i>*∆, becomes necessary. 
 * For this reason, the <code>Path</code> object is stored together with 
 * the <code>ContextGraph</code>, defining the
 * market state, and passed together as arguments to <code>getPayoff</code>
 * and <code>getAccumulatedCashflow</code>. 
 * Moreover, <code>Context</code>, which is 
 * an element of <code>ContextGraph</code>, provides history keeping
 * for rates and other state variables manipulated within a single node.
 */

public interface Path {
	/**
	* Returns the number of steps <i>I</i>, into which the time interval
	* <i>T</i> has been divided in the initial discretisation.
	* Zeroth time corresponds to today, and the last, <i>n<\i>, 
	* corresponds to <i>T</i>.
	* This method is provided for the normal operation of the outer stochastic
	* loop, e.g., in the Monte Carlo simulation.
	* The <code>Path</code> provides a number of useful functions for operation
	* over a series of nodes constituting a path.
	*/

	public int getNInitSteps();

	/**
	* Returns the <code>ContextGraph</code> at time <i>t</i>; 
	* the time interval is <i>i</i>=<i>t</i>*<i>n</i>/<i>This.getTimeInterval()</i>,
	* which is adjusted to the nearest integer value.
	*/

	public ContextGraph getContextGraphAt(double t) throws BondsException;

	/**
	* Returns the <code>ContextGraph</code> at time step <i>i</i> (0<= i <=I). Used in the outer loop in the
	* Monte Carlo simulation.
	*/

	public ContextGraph getContextGraphAtDiscreteTime(int i) throws BondsException;

	/**
	* Derived from the fact that this Path consists of exactly <i>n<\i> steps of
	* size ∆, this method makes it easier to synchronise the
	* stochastic time loop and the path.
	* It returns the path time that corresponds to <i>i</i> contexts
	* returned by <code>getContextGraphAtDiscreteTime(i)</code>.
	*/

	public double getTime(int i);

	/**
	* Return ∆, i.e., the length of one time interval.
	* Used for time steps in the integration procedures inside cash flows
	*/

	public double getTimeInterval();

	/**
	 * Takes a node name and returns another Path; this interface fixes nothing about how the name
	 * is resolved or how an unknown name is handled.
	 */
	public Path getPathViewedFromNode(String nodeName);

    /**
     * Time-based lookup that returns a single Context rather than a whole ContextGraph; like
     * getContextGraphAt, it may throw BondsException.
     */
    public Context getContextAt(double t) throws BondsException;

    /**
     * Takes the same step index i as getContextGraphAtDiscreteTime and returns a single Context at
     * that step.
     */
    public Context getContextAtDiscreteTime(int i) throws BondsException;

}
