package syvodex.lib.finance.pricing.models.other;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contexts.ScalarContext;
import syvodex.lib.finance.pricing.contexts.TriggerContext;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.contexts.ContextNotFoundException;
import syvodex.lib.finance.pricing.core.contexts.GenericTriggerContext;
import syvodex.lib.finance.pricing.core.models.SemimartingaleMarkovModel;
import syvodex.lib.finance.pricing.core.util.RandomGenerator;
import syvodex.lib.finance.pricing.core.util.functions.ConstFImpl;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.util.functions.Function;

/**
* TriggerModel represents a trigger state variable that records whether the value of
* an external scalar context reached a prespecified barrier (simple or double, plain,
* Parisian or Parasian). The trigger context changes once when the trigger fires.
*/
public class TriggerModel extends SemimartingaleMarkovModel {

	/**
	 * Specifies that the trigger mechanism is a barrier.
	 */
	public static final int BARRIER = 0;
	/**
	 * Specifies that the trigger mechanism is a double barrier.
	 */
	private static final int DOUBLE_BARRIER = 1;
	/**
	 * Specifies that the trigger mechanism is a Parisian barrier.
	 */
	public static final int PARISIAN = 2;
	/**
	 * Specifies that the trigger mechanism is a Parasian barrier.
	 */
	public static final int PARASIAN = 3;

	/**
	 * Specifies that the trigger mechanism is of type "up". In case of an "UP" barrier
	 * trigger prices exceeding the barrier level, in case of a "DOWN" barrier prices
	 * below the barrier level trigger.
	 */
	public static final int UP = 4;
	/**
	 * Specifies that the trigger mechanism is of type "down". In case of a "DOWN" barrier
	 * prices below the barrier level trigger, in case of an "UP" barrier prices
	 * exceeding the barrier level trigger.
	 */
	public static final int DOWN = 5;

	/* The name of the context produced by this model. */
	private String contextName;

	/* The multiplicity of the trigger (simple/double). */
	private int multiplicity;
	
	/* The type of the trigger (barrier, parisian, parasian). */
	private int type;
	/* The check type of trigger (UP/DOWN). */
	private int upDown;
	/* Level of trigger. */
	private Function barrierLevel;
	
	/**
	 * Upper barrier of a double-barrier trigger; set only by the double-barrier constructors and
	 * null for a simple barrier.
	 */
	private Function upBarrier;
	
	/**
	 * Lower barrier of a double-barrier trigger; set only by the double-barrier constructors and
	 * null for a simple barrier.
	 */
	private Function downBarrier;
	/* Length of monitoring period for triggering. */
	private double timeToTrigger;
	/* The initial value of the underlier. */
	private double initialPrice;
	/* The initial date. */
	private double initialTime;

	/**
	 * Constructor for barrier of "plain vanilla" type (simple, barrier, up/down).
	 * @param contextName The name that should be attached to the context
	 * produced by this model
	 * @param type The type of trigger: BARRIER, PARISIAN or PARASIAN
	 * @param upDown UP or DOWN
	 * @param barrierValue The barrier value
	 * @param initialPrice The initial price of the spot rate
	 * @param timeToTrigger The time that is considered in case of a Parisian or a
	 * Parasian barrier for the barrier to be triggered.
	 * @exception BondsException
	 */
	public TriggerModel(
		String contextName,
		int type,
		int upDown,
		double barrierValue,
		double initialPrice,
		double timeToTrigger)
		throws BondsException {
		// Wraps the constant level as a function and starts at time 0, so the barrier is read at
		// time 0 for the initial context.
		this(
			contextName,
			type,
			upDown,
			new ConstFImpl(barrierValue, 1).toFunction(),
			initialPrice,
			0,
			timeToTrigger);
	}

	/**
	 * Constructor for a simple barrier with barrier level given as a function.
	 * @param contextName The name that should be attached to the context
	 * produced by this model
	 * @param type The type of trigger: BARRIER, PARISIAN or PARASIAN
	 * @param upDown UP or DOWN
	 * @param barrierLevel The barrier levels
	 * @param initialPrice The initial price of the spot rate
	 * @param initialTime The initial date
	 * @param timeToTrigger The time that is considered in case of a Parisian or a
	 * Parasian barrier for the barrier to be triggered.
	 * @exception InvalidParametersException
	 */
	public TriggerModel(
		String contextName,
		int type,
		int upDown,
		Function barrierLevel,
		double initialPrice,
		double initialTime,
		double timeToTrigger)
		throws InvalidParametersException {
		super();
		this.contextName = contextName;
		// Multiplicity reuses the BARRIER constant (0) to mean a simple barrier; it is compared
		// with DOUBLE_BARRIER (1) elsewhere.
		this.multiplicity = BARRIER;
		if (upDown != UP && upDown != DOWN)
			throw new InvalidParametersException(
				"Parameter upDown must be either UP ("
					+ UP
					+ ") or DOWN ("
					+ DOWN
					+ "); the actual value is "
					+ upDown);
		this.upDown = upDown;
		// This repeats the check above, which has already thrown for any value other than UP or
		// DOWN.
		if (upDown != UP && upDown != DOWN)
			throw new InvalidParametersException(
				"Parameter upDown must be either UP ("
					+ UP
					+ ") or DOWN ("
					+ DOWN
					+ "); the actual value is "
					+ upDown);
		this.barrierLevel = barrierLevel;
		// DOUBLE_BARRIER is private and is not accepted as a type; double barriers are chosen by
		// the constructor used, not by this parameter.
		if (type != BARRIER && type != PARISIAN && type != PARASIAN)
			throw new InvalidParametersException("Parameter type must be BARRIER, PARISIAN or PARASIAN");
		this.type = type;
		this.initialPrice = initialPrice;
		this.initialTime = initialTime;
		this.timeToTrigger = timeToTrigger;
	}
	
	
	/**
	 * Constructor for "double barrier" type of triggers with constant barrier levels.
	 * For double barriers the trigger checks both barriers, so the upDown flag is not
	 * used in the trigger evaluation.
	 * @param contextName The name that should be attached to the context
	 * produced by this model
	 * @param type The type of trigger: BARRIER, PARISIAN or PARASIAN
	 * @param upDown UP or DOWN
	 * @param upBarrierValue The upper barrier value
	 * @param downBarrierValue The lower barrier value
	 * @param initialPrice The initial price of the spot rate
	 * @param timeToTrigger The time that is considered in case of a Parisian or a
	 * Parasian barrier for the barrier to be triggered.
	 * @exception BondsException
	 */
	public TriggerModel(
		String contextName,
		int type,
		int upDown,
		double upBarrierValue,
		double downBarrierValue,
		double initialPrice,
		double timeToTrigger)
		throws BondsException 
	{
			// The arguments swap here: the lower level goes first, because the function
			// constructor takes (downBarrier, upBarrier).
			this(contextName,
			type,
			upDown,
			new ConstFImpl(downBarrierValue, 1).toFunction(),
			new ConstFImpl(upBarrierValue, 1).toFunction(),
			initialPrice,
			0,
			timeToTrigger);
	}
	/**
	 * Constructor for "double barrier" type of triggers with barrier levels given as functions.
	 * @param contextName The name that should be attached to the context
	 * produced by this model
	 * @param type The type of trigger: BARRIER, PARISIAN or PARASIAN
	 * @param upDown UP or DOWN
	 * @param downBarrier The lower barrier levels
	 * @param upBarrier The upper barrier levels
	 * @param initialPrice The initial price of the spot rate
	 * @param initialTime The initial date
	 * @param timeToTrigger The time that is considered in case of a Parisian or a
	 * Parasian barrier for the barrier to be triggered.
	 * @exception InvalidParametersException
	 */
	public TriggerModel(
		String contextName,
		int type,
		int upDown,
		Function downBarrier,
		Function upBarrier,
		double initialPrice,
		double initialTime,
		double timeToTrigger)
		throws InvalidParametersException
	{
		super();
		this.contextName = contextName;
		// The upDown flag is still checked and stored, but the double-barrier branches of getDelta
		// and getInitialContext never read it.
		this.multiplicity = DOUBLE_BARRIER;
		if (upDown != UP && upDown != DOWN)
			throw new InvalidParametersException(
				"Parameter upDown must be either UP ("
				+ UP
				+ ") or DOWN ("
				+ DOWN
				+ "); the actual value is "
				+ upDown);
		this.upDown = upDown;
		this.downBarrier = downBarrier;
		this.upBarrier = upBarrier;
		if (type != BARRIER && type != PARISIAN && type != PARASIAN)
			throw new InvalidParametersException("Parameter type must be BARRIER, PARISIAN or PARASIAN");
		this.type = type;
		this.initialPrice = initialPrice;
		this.initialTime = initialTime;
		this.timeToTrigger = timeToTrigger;
		}
	
	

	/**
	 * Returns the number of variables (i.e. the dimension of the system)
	 */
	public int getNVariables() {
		// One state variable: the packed trigger value held in a GenericTriggerContext.
		return 1;
	}

	/**
	 * Returns the number of factors in each equation.
	 */
	public int[] getNFactors() {
		// No random factors; the trigger only changes through getDelta, driven by the external
		// scalar value.
		return new int[] { 0 };
	}

	/**
	 * Returns -1 meaning no numeraire.
	 */
	public int getNumeraire() {
		return -1;
	}

	/**
	 * Builds the initial context. This is based on the analysis of the
	 * parameters in input to the constructor (initial time par specially).
	 */
	public Context getInitialContext() throws NotDefinedException {
		boolean otr;
		if (type == BARRIER) { // first try a barrier
			if (multiplicity == DOUBLE_BARRIER) { 
				// Strict inequalities: a start price exactly on either barrier counts as already
				// triggered, matching getDelta's <= and >= tests.
				if (downBarrier.getValueAt(initialTime) < initialPrice && initialPrice < upBarrier.getValueAt(initialTime))
					otr = false;
				else
					otr = true;
			}
			else {
				double barrier = barrierLevel.getValueAt(initialTime);
				if (upDown == UP) {
					// A start price equal to an UP barrier counts as triggered, just as rValue >=
					// barrier triggers in getDelta.
					if (barrier > initialPrice)
						otr = false;
					else
						otr = true; // already triggered
				}
				else {
					// A start price equal to a DOWN barrier counts as triggered, just as rValue <=
					// barrier triggers in getDelta.
					if (barrier < initialPrice)
						otr = false;
					else
						otr = true; // already triggered
				}
			}
		}
		else {
			// Parisian and Parasian triggers always start untriggered with zero accumulated time,
			// even if the start price is beyond the barrier; time has to accumulate first.
			otr = false;
		}
		// The context stores the trigger state and the accumulated time packed into one double;
		// only GenericTriggerContext packs and unpacks it.
		double packedValue = GenericTriggerContext.packValue(otr, 0);
		return new GenericTriggerContext(contextName, packedValue);
	}

	/**
	 * Returns an empty correlation matrix (the model has no factors).
	 */
	public double[][] getCorrelationMatrix() {
		return new double[0][0];
	}

	/**
	 * Returns 0 meaning that no process in this model is traded.
	 */
	public int getTraded() {
		return 0;
	}

	/**
	 * Returns 1.
	 */
	public int getExternal() {
		return 1;
	}

	/**
	 * Returns the value of the scalar context.
	 */
	public double[] getExternalVariables(Context context) throws BondsException {
		double[] res;
		ScalarContext sc;
		res = new double[1];
		try {
			// Category 1 is the scalar context type; the same category is reported by
			// getCategoriesForExternalReferences.
			sc = (ScalarContext) context.findAppliableContextOfType(Context.SCALAR);
		} catch (ContextNotFoundException e) {
			throw new ContextNotFoundException(
				"This model needs a scalar context to be provided by an"
					+ " external model. A scalar context is a generic type of context produced by many models. "
					+ "Its defining characteristic is that it provides a unique real value. Examples of scalar contexts "
					+ "are: price contexts (the scalar value is the price); volatility contexts (the scalar value is the "
					+ "volatility); spot rate models (the scalar value is the spot rate). There are even models which produce"
					+ " more than one value, but still have scalar contexts (for example forward rate models for which the "
					+ "scalar value is considered to be the spot rate). "
					+ "Be sure that you use a compound model and that you include a model with scalar context there. Also you should"
					+ " check that the appropiate context dependencies are set. In this case you should have a dependency of the type: "
					+ "addHardDependency(<usedContextName>, \""
					+ contextName
					+ "\");",
				e);
		}
		res[0] = sc.getValue();
		return res;
	}

	/**
	 * Returns the name (String) attached to the scalar context.
	 */
	public String[] getExternalReferences(Context context) throws BondsException {
		String[] res;
		res = new String[1];
		try {
			res[0] = context.findAppliableContextOfType(Context.SCALAR).getName();
		} catch (ContextNotFoundException e) {
			throw new ContextNotFoundException(
				"This model needs a scalar context to be provided by an"
					+ " external model. A scalar context is a generic type of context produced by many models. "
					+ "Its defining characteristic is that it provides a unique real value. Examples of scalar contexts "
					+ "are: price contexts (the scalar value is the price); volatility contexts (the scalar value is the "
					+ "volatility); spot rate models (the scalar value is the spot rate). There are even models which produce"
					+ " more than one value, but still have scalar contexts (for example forward rate models for which the "
					+ "scalar value is considered to be the spot rate). "
					+ "Be sure that you use a compound model and that you include a model with scalar context there. Also you should"
					+ " check that the appropiate context dependencies are set. In this case you should have a dependency of the type: "
					+ "addHardDependency(<usedContextName>, \""
					+ contextName
					+ "\");",
				e);
		}
		return res;
	}

	/**
	 * Returns the category of the scalar context.
	 */
	public int[] getCategoriesForExternalReferences() {
		return new int[] { Context.SCALAR };
	}

	/**
	 * Computes the variation of the context based on the value of the
	 * scalar context and of the "time counter" (based on the old value of
	 * the trigger context).
	 */
	private double getDelta(double oldValue, double t, double rValue, double dt) 
		throws NotDefinedException	{
		boolean newStatus;
		double newValue;
		// Once triggered, the state never changes again: the delta is 0 from then on.
		newStatus = GenericTriggerContext.extractTriggerState(oldValue); // current status of the trigger
		if (newStatus)	{
			newValue = oldValue; // already triggered - nothing else to do
		}
		else { // not yet triggered
			double accumulatedTime; // variable used for Parisian and Parasian
			double barrier; // the level of the barrier
			if (multiplicity == BARRIER) {
				barrier = barrierLevel.getValueAt(t);
				if (type == BARRIER) {
					if (upDown == UP) {
						if (rValue >= barrier) { // triggering
							newStatus = true;
							newValue = GenericTriggerContext.packValue(newStatus, 0);
						}
						else {
							newValue = oldValue; // not triggered - nothing else to do
						}
					}
					else {
						if (rValue <= barrier) { //triggering
							newStatus = true; 
							newValue = GenericTriggerContext.packValue(newStatus, 0);
						}
						else {
							newValue = oldValue; // not triggered - nothing else to do
						}
					}
				}
				else { // Parisian or Parasian
					accumulatedTime = GenericTriggerContext.extractAdditionalInfo(oldValue);
					if (upDown == UP) {
						if (rValue >= barrier) {
							// The step counts toward the window before the test, so the trigger
							// fires on the step where the total time spent beyond the barrier
							// reaches timeToTrigger. For example, with timeToTrigger 0.01 and dt
							// 0.001, it fires on the tenth step in a row beyond the barrier.
							if (accumulatedTime + dt >= timeToTrigger) {
								newStatus = true;
								// Accumulated time goes back to 0 when the trigger fires; after
								// that only the true state matters.
								newValue = GenericTriggerContext.packValue(newStatus, 0);
							}
							else {
								newValue = GenericTriggerContext.packValue(newStatus, accumulatedTime + dt);								
							}
						}
						else { // apply reset if Parisian; only loose of time if Parasian
							// Parisian needs one unbroken stay beyond the barrier, so leaving
							// resets the counter. Parasian keeps the time already accumulated, so
							// separate stays add up.
							if (type == PARISIAN) newValue = GenericTriggerContext.packValue(newStatus, 0);
							else newValue = oldValue;
						}
					} else {
						if (rValue <= barrier) {
							if (accumulatedTime + dt >= timeToTrigger) {
								newStatus = true;
								newValue = GenericTriggerContext.packValue(newStatus, 0);
							}
							else {
								newValue = GenericTriggerContext.packValue(newStatus, accumulatedTime + dt);								
							}
						}
						else { // apply reset if Parisian; only loose of time if Parasian
							if (type == PARISIAN) newValue = GenericTriggerContext.packValue(newStatus, 0);
							else newValue = oldValue;
						}
					}
				}
			}
			else { // multiplicity = DOUBLE_BARRIER
				double downBar = downBarrier.getValueAt(t);
				double upBar = upBarrier.getValueAt(t);
				
				if (type == BARRIER) { // simple double barrier
					if (rValue <= downBar || rValue >= upBar) { // trigger on either side
						newStatus = true;
						newValue = GenericTriggerContext.packValue(newStatus, 0);
					}
					else {
						newValue = oldValue; // not triggered - nothing else to do
					}
				}
				else { // Parisian or Parasian
					accumulatedTime = GenericTriggerContext.extractAdditionalInfo(oldValue);
					// For a double barrier, time spent beyond either barrier adds to the same
					// counter.
					if (rValue <= downBar || rValue >= upBar) {//trigger on either side
						if (accumulatedTime + dt >= timeToTrigger) {
							newStatus = true;
							newValue = GenericTriggerContext.packValue(newStatus, 0);
						}
						else {
							newValue = GenericTriggerContext.packValue(newStatus, accumulatedTime + dt);								
						}
					}
					else { // apply reset if Parisian; only loose of time if Parasian
						if (type == PARISIAN) newValue = GenericTriggerContext.packValue(newStatus, 0);
						else newValue = oldValue;
					}

				}
				
			}
		}
		// The difference of packed values is returned so dV can express the update as an
		// increment; it is 0 exactly when the state does not change.
		return newValue - oldValue;
	}

	/**
	 * Returns 1 if the trigger context changes over a step of 0.001, and 0 otherwise.
	 */
	public double evaluateCoef(int nProcess, int nCoef, double[] extValues)
		throws BondsException {
		double delta;
		if (nProcess != 0)
			throw new BondsException(
				"Trigger contains only 1 process; nProcess = "
					+ nProcess
					+ "; nCoef = "
					+ nCoef);
		if (nCoef != 0)
			throw new BondsException(
				"Trigger contains only 1 coefficient; nProcess = "
					+ nProcess
					+ "; nCoef = "
					+ nCoef);
		// extValues is read as (old packed value, time, scalar value); the fixed step of 1.0e-3
		// only tells whether any change would happen, not its size.
		delta = getDelta(extValues[0], extValues[1],extValues[2], 1.0e-3); // call to the delta computation
		// The result is only an indicator (0 or 1), not the size of the change.
		if (delta == 0.0)
			return 0.0;
		else
			return 1.0;
	}

	/**
	 * Returns <code>dr_context</code>: the variation of the trigger context
	 * over the step dt. Calls getDelta() to compute the difference between
	 * the new and the old value of the trigger context.
	 */
	public Context dV(
		Context contextAtTime,
		double t,
		double dt,
		RandomGenerator generator,
		Context nextValue)
		throws BondsException {
		ScalarContext sc;
		ScalarContext nsc;
		String ncName;
		double delta;
		try {
			sc = (ScalarContext) contextAtTime.findAppliableContextOfType(Context.SCALAR);
		} catch (ContextNotFoundException e) {
			throw new ContextNotFoundException(
				"This model needs a scalar context to be provided by an"
					+ " external model. A scalar context is a generic type of context produced by many models. "
					+ "Its defining characteristic is that it provides a unique real value. Examples of scalar contexts "
					+ "are: price contexts (the scalar value is the price); volatility contexts (the scalar value is the "
					+ "volatility); spot rate models (the scalar value is the spot rate). There are even models which produce"
					+ " more than one value, but still have scalar contexts (for example forward rate models for which the "
					+ "scalar value is considered to be the spot rate). "
					+ "Be sure that you use a compound model and that you include a model with scalar context there. Also you should"
					+ " check that the appropiate context dependencies are set. In this case you should have a dependency of the type: "
					+ "addHardDependency(<usedContextName>, \""
					+ contextName
					+ "\");",
				e);
		}
		// The scalar context is looked up in nextValue by name, so the producing model has to have
		// been stepped first. That is why the dependency must be hard.
		ncName = ((Context) sc).getName();
		try {
			nsc = (ScalarContext) nextValue.findAppliableContextNamed(ncName);
		} catch (Exception e) {
			throw new BondsException(
				"The dependency of the trigger context on the scalar context used"
					+ " is hard; be sure to set it that way when you declare model dependencies;"
					+ " e.g.: addHardDependency(<usedContextName>, \""
					+ contextName
					+ "\");",
				e);
		}
		// The value tested against the barrier is sc + nsc, that is, the current scalar plus the
		// value taken from nextValue.
		delta =
			getDelta(
				((TriggerContext) contextAtTime).getPackedValue(),
				t,
				(sc.getValue() + nsc.getValue()),
				dt);
		// The returned context carries the increment, not the new packed value.
		return new GenericTriggerContext(contextName, delta);
	}

	/**
	 * Looks up the context produced by this model; always returns false.
	 */
	public boolean checkLastValue(ContextGraph context, double t)
		throws BondsException {
		// This is called only for its lookup, which can throw if the context is missing; the
		// result is not used.
		context.findByName(contextName);
		return false;
	}

	/**
	 * Returns an updated instance of this model. This method has been defined
	 * because of the fact that this model depends on a scalar types of context
	 * that usually may be some dependent of some complex model. As a result when
	 * fetching the external variable from this context the context produced will
	 * be of a certain type and will have to be transposed to be read by the second
	 * model in the context set up process.
	 */
	public StochasticDifferentialModel getUpdatedModel(
		Context contextAtTime,
		double t)
		throws BondsException {
		// Builds a new model whose start price is the current scalar value and whose start time is
		// t; the accumulated Parisian time and the trigger state are not carried over.
		ScalarContext sc = 
			(ScalarContext) contextAtTime.findAppliableContextOfType(Context.SCALAR);
		double v = sc.getValue();
		if (multiplicity == BARRIER) {
			return new TriggerModel(
				contextName,
				type,
				upDown,
				barrierLevel,
				v,
				t,
				timeToTrigger);
		}
		else { //multiplicity = DOUBLE_BARRIER
			return new TriggerModel(
					contextName,
					type,
					upDown,
					downBarrier,
					upBarrier,
					v,
					t,
					timeToTrigger);
		}
	}
}
