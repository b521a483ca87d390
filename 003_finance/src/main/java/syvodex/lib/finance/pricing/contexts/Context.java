/*
 * Models one node of a ContextGraph, which holds the variables and memory values of all its nodes
 * in shared arrays. Each node reaches its own slice by adding baseIndex or memoryBaseIndex to a
 * local index. Links to other nodes are stored as graph node indexes: dependencies are searched by
 * the findAppliable methods and dependents by the findDependent methods, each by position, type
 * code or name. Package-private setters and increment methods shift these offsets and indexes
 * without touching the graph itself. Copies share the graph but keep their own link lists.
 */
package syvodex.lib.finance.pricing.contexts;

import java.util.Objects;
import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.core.BondsRuntimeException;
import syvodex.lib.finance.pricing.core.contexts.ContextNotFoundException;

public class Context {

	/**
	 * Type codes reported by getTypes and matched by hasType and the find...OfType searches;
	 * getTypeName turns each one into its name.
	 */
	public static final int VOID = 0;
	public static final int SCALAR = 1;
	public static final int PRICE = 2;
	public static final int VOLATILITY = 3;
	public static final int SPOT_RATE = 4;
	public static final int LONG_RATE = 5;
	public static final int FORWARD_RATE = 6;
	public static final int FORWARD_RATE_VOLATILITY = 7;
	public static final int MULTIFACTOR_FORWARD_RATE_VOLATILITY = 8;
	public static final int MONEY_MARKET = 9;

	/**
	 * This is for contexts which describe the relative price of a "numeraire" security,
	 * used in change of numeraire.
	 */
	public static final int NUMERAIRE = 10;

	/**
	 * Private, so code outside the class cannot refer to it, yet getTypeName still gives it a
	 * name.
	 */
	private static final int AVERAGE = 11;

	public static final int ARITHMETIC_AVERAGE = 12;

	public static final int GEOMETRIC_AVERAGE = 13;

	private static final int EXPONENTIALLY_WHEIGHTED_AVERAGE = 14;

	public static final int MAX = 15;
	public static final int MIN = 16;

	/** Trigger context */
	public static final int TRIGGER = 17;


	/**
	 * Holds the variable arrays, the memory arrays and the node list; copies made by clone share
	 * this same graph, so a write through one copy is seen by every other copy.
	 */
	public ContextGraph contextGraph;


	/**
	 * Integer node indexes into contextGraph: dependsOn is searched by the findAppliable methods
	 * and appliesTo by the findDependent methods.
	 */
	private Vector appliesTo, dependsOn;
	/**
	 * Every entry added here is also added to the matching list above, since only the hard add
	 * methods write to these two lists.
	 */
	private Vector hardAppliesTo, hardDependsOn;

	private String name;
	/**
	 * The variables of this context occupy global slots baseIndex through baseIndex + ownVariables
	 * - 1 in the graph.
	 */
	private int ownVariables;
	private int baseIndex;

	/**
	 * Both constructors overwrite the -1 start value; memoryBaseIndex stays 0 unless it is set or
	 * incremented.
	 */
	private int memoryVariables = -1, memoryBaseIndex;

	/**
	 * Set only by memoryNotRecovered() and never cleared here; once it is set, getMemoryVariable
	 * throws.
	 */
	private boolean memoryNotRecovered = false;


	/**
	 * Builds a one-node graph holding this context as node 0, so both base indexes are 0 and all
	 * link lists start empty. A null variables or memory array throws BondsRuntimeException before
	 * any field is assigned.
	 */
	public Context(String name, double[] variables, double[] memory) {
		if(variables == null || memory == null) throw new BondsRuntimeException("Cannot initialize the new context with null variables; variables = " + variables + "; memory = " + memory);

		this.name = name;

		appliesTo = new Vector();
		dependsOn = new Vector();

		hardAppliesTo = new Vector();
		hardDependsOn = new Vector();

		ownVariables = variables.length;
		baseIndex = 0;

		memoryVariables = memory.length;

		contextGraph = new ContextGraph(new Context[] {this}, variables, memory);
	}

	/**
	 * Clones the four Vectors, so a later add or incrementDependencies call on the copy leaves the
	 * original's lists unchanged, while variable writes still reach the shared graph.
	 */
	public Context(Context context) {
		contextGraph = context.contextGraph;

		appliesTo = (Vector) context.appliesTo.clone();
		dependsOn = (Vector) context.dependsOn.clone();
		hardAppliesTo = (Vector) context.hardAppliesTo.clone();
		hardDependsOn = (Vector) context.hardDependsOn.clone();

		name = context.name;
		ownVariables = context.ownVariables;
		baseIndex = context.baseIndex;
		memoryVariables = context.memoryVariables;
		memoryBaseIndex = context.memoryBaseIndex;
		memoryNotRecovered = context.memoryNotRecovered;
	}


	/**
	 * Writes only this context's appliesTo list; nothing here records the reverse link on the
	 * other node.
	 */
	void addDependent(int dependent) {
		appliesTo.add(new Integer(dependent));
	}


	void addDependency(int dependency) {
		dependsOn.add(new Integer(dependency));
	}


	// like addDependent but also records the hard dependency
	void addHardDependent(int dependent) {
		appliesTo.add(new Integer(dependent));
		hardAppliesTo.add(new Integer(dependent));
	}


	// like addDependency but also records the hard dependency
	void addHardDependency(int dependency) {
		dependsOn.add(new Integer(dependency));
		hardDependsOn.add(new Integer(dependency));
	}


	/**
	 * Adds the delta context's variables to this context's variables.
	 */
	public void applyDeltaContext(Context deltaContext)
		throws BondsException {
		// The variable counts must match, for example 3 and 3; otherwise nothing is changed and
		// InvalidParametersException is thrown.
		if(deltaContext.getNVariables() != ownVariables) throw new InvalidParametersException("Context.applyDeltaContext(): the delta context has a different number of variables than the one to which it is applied;\nthis = " + toString() + "\ndeltaContext = " + deltaContext.toString());

		// Adds element by element through setVariable, so the sums land in the shared graph;
		// values (1, 2) plus delta (0.5, -1) become (1.5, 1).
		for(int j = 0; j <= ownVariables - 1; j++) {
			setVariable(j, getVariable(j) + deltaContext.getVariable(j));
		}
	}


	/**
	 * Returns a copy sharing the same context graph
	 */
	public Object clone() {
		// Goes through the copy constructor, so the copy shares the graph and gets its own link
		// lists.
		return new Context(this);
	}


	public Context findAppliableContextOfIndex(int index)
		throws ContextNotFoundException {
		try {
			// index is a position in dependsOn, not a node index; position 1 returns the node
			// whose index was added second.
			return contextGraph.getNode(((Integer) dependsOn.get(index)).intValue());
		}
		catch(ArrayIndexOutOfBoundsException e) {
		}
		// Reached only after the caught ArrayIndexOutOfBoundsException, which Vector.get throws
		// for a position below 0 or at or past the list size.
		throw new ContextNotFoundException("No appliable context with the specified index found; index = " + index + "\nglobal context = " + contextGraph.toString());
	}


	public Context findAppliableContextOfType(int type)
		throws ContextNotFoundException {
		// Scans in insertion order and returns the first dependency whose getTypes contains the
		// code, so a later node of the same type is never found.
		for(int j = 0; j <= dependsOn.size() - 1; j++) {
			if(contextGraph.getNode(((Integer) dependsOn.get(j)).intValue()).hasType(type)) return contextGraph.getNode(((Integer) dependsOn.get(j)).intValue());
		}

		throw new ContextNotFoundException("No appliable context supporting the specified type found; type = " + getTypeName(type) + "\nglobal context = " + contextGraph.toString());
	}


	public Context findAppliableContextNamed(String name)
		throws ContextNotFoundException {
		for(int j = 0; j <= dependsOn.size() - 1; j++) {
			// Objects.equals lets a null name match a node whose name is null instead of throwing.
			if(Objects.equals(contextGraph.getNode(((Integer) dependsOn.get(j)).intValue()).getName(), name)) return contextGraph.getNode(((Integer) dependsOn.get(j)).intValue());
		}

		throw new ContextNotFoundException("No appliable context with the specified name found; name = " + name + "\nglobal context = " + contextGraph.toString());
	}


	/**
	 * Mirrors findAppliableContextOfIndex, but reads positions in appliesTo.
	 */
	public Context findDependentContextOfIndex(int index)
		throws ContextNotFoundException {
		try {
			return contextGraph.getNode(((Integer) appliesTo.get(index)).intValue());
		}
		catch(ArrayIndexOutOfBoundsException e) {
		}
		throw new ContextNotFoundException("No dependent context with the specified index found; index = " + index + "\nglobal context = " + contextGraph.toString());
	}


	public Context findDependentContextOfType(int type)
		throws ContextNotFoundException {
		for(int j = 0; j <= appliesTo.size() - 1; j++) {
			if(contextGraph.getNode(((Integer) appliesTo.get(j)).intValue()).hasType(type)) return contextGraph.getNode(((Integer) appliesTo.get(j)).intValue());
		}

		throw new ContextNotFoundException("No dependent context supporting the specified type found; type = " + getTypeName(type) + "\nglobal context = " + contextGraph.toString());
	}


	public Context findDependentContextNamed(String name)
		throws ContextNotFoundException {
		for(int j = 0; j <= appliesTo.size() - 1; j++) {
			if(Objects.equals(contextGraph.getNode(((Integer) appliesTo.get(j)).intValue()).getName(), name)) return contextGraph.getNode(((Integer) appliesTo.get(j)).intValue());
		}

		throw new ContextNotFoundException("No dependent context with the specified name found; name = " + name + "\nglobal context = " + contextGraph.toString());
	}


	public int getBaseIndex() {
		return baseIndex;
	}


	int getMemoryBaseIndex() {
		return memoryBaseIndex;
	}


	public String getName() {
		return name;
	}


	public int getNVariables() {
		return ownVariables;
	}


	public int getNMemoryVariables() {
		return memoryVariables;
	}


	/**
	 * Any code not listed, such as -1 or 99, yields "<unknown_type>".
	 */
	public static String getTypeName(int type) {
		switch(type) {
			case VOID: return "VOID";
			case SCALAR: return "SCALAR";
			case PRICE: return "PRICE";
			case VOLATILITY: return "VOLATILITY";
			case SPOT_RATE: return "SPOT_RATE";
			case LONG_RATE: return "LONG_RATE";
			case FORWARD_RATE: return "FORWARD_RATE";
			case FORWARD_RATE_VOLATILITY: return "FORWARD_RATE_VOLATILITY";
			case MULTIFACTOR_FORWARD_RATE_VOLATILITY: return "MULTIFACTOR_FORWARD_RATE_VOLATILITY";
			case MONEY_MARKET: return "MONEY_MARKET";
			case NUMERAIRE: return "NUMERAIRE";
			case AVERAGE: return "AVERAGE";
			case ARITHMETIC_AVERAGE: return "ARITHMETIC_AVERAGE";
			case GEOMETRIC_AVERAGE: return "GEOMETRIC_AVERAGE";
			case EXPONENTIALLY_WHEIGHTED_AVERAGE: return "EXPONENTIALLY_WHEIGHTED_AVERAGE";
			case MAX: return "MAX";
			case MIN: return "MIN";
			case TRIGGER: return "TRIGGER";

		}
		return "<unknown_type>";
	}


	public String getTypeNameOfIndex(int index) {
		// index is a position in getTypes(), not a type code.
		return getTypeName(getTypes()[index]);
	}


	public String getTypeNames() {
		// With the default types the result is "{VOID}"; types {PRICE, VOLATILITY} would give
		// "{PRICE, VOLATILITY}".
		String typeNames = "{";
		for(int j = 0; j <= getTypes().length - 1; j++) {
			if(j != 0) typeNames = typeNames + ", ";
			typeNames = typeNames + getTypeNameOfIndex(j);
		}
		typeNames = typeNames + "}";

		return typeNames;
	}


	/**
	 * Returns the list of types implemented in this Context
	 */
	public int[] getTypes() {
		// Returns a new array on each call holding only VOID. hasType, getTypeNames and the
		// find...OfType searches all go through this method, so an override changes what they see.
		return new int[] {VOID};
	}


	/**
	 * Returns the local indexes of the variables on which the context functions depend; none by default
	 */
	public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(int type)
		throws BondsException {
		return new int[0];
	}


	public int[] getGlobalIndexesForVariablesOnWhichContextFunctionsDepend(int type)
		throws BondsException {
		// Converts local indexes to global slots; with baseIndex 4 and local {0, 2} the result is
		// {4, 6}.
		int[] localVariables = getLocalIndexesForVariablesOnWhichContextFunctionsDepend(type);
		int[] globalVariables = new int[localVariables.length];
		for(int j = 0; j <= localVariables.length - 1; j++) globalVariables[j] = baseIndex + localVariables[j];

		return globalVariables;
	}


	/**
	 * Returns the updated values of the memory context variables; all zero by default
	 */
	public double[] getUpdatedMemoryVariables(double time, double dt)
		throws BondsException {
		// The array length follows getNMemoryVariables; time and dt are not read here.
		return new double[getNMemoryVariables()];
	}


	public double getVariable(int index) {
		// The index is local: with baseIndex 4, index 1 reads global slot 5.
		return contextGraph.getVariable(baseIndex + index);
	}


	public double getMemoryVariable(int index)
		throws BondsException {
		// Reads memoryBaseIndex + index only while the memory has not been marked as not
		// recovered.
		if(hasMemory()) return contextGraph.getMemoryVariable(memoryBaseIndex + index);

		throw new BondsException("Context.getMemoryVariable(): this context was generated from moedel variables only; the memory was not recovered; context = " + toString() + "; index = " + index);
	}


	public boolean hasType(int type) {
		int[] types = getTypes();
		for(int j = 0; j <= types.length - 1; j++) {
			if(types[j] == type) return true;
		}

		return false;
	}


	/**
	 * Checks whether the context's memory is available
	 */
	public boolean hasMemory() {
		return !memoryNotRecovered;
	}


	/**
	 * Marks the context's memory as not recovered
	 */
	public void memoryNotRecovered() {
		memoryNotRecovered = true;
	}


	/**
	 * Increments the contexts's base index
	 */
	int incrementBaseIndex(int delta) {
		// Returns the new value; a base of 3 incremented by 5 returns 8.
		return baseIndex += delta;
	}


	/**
	 * Increments the contexts's memory base index
	 */
	int incrementMemoryBaseIndex(int delta) {
		return memoryBaseIndex += delta;
	}


	/**
	 * Shifts all dependency indexes by delta
	 */
	void incrementDependencies(int delta) {
		// Adds delta to every stored node index in all four lists, so links follow nodes whose
		// graph positions moved by the same amount; indexes 0 and 2 with delta 3 become 3 and 5.
		for(int j = 0; j <= appliesTo.size() - 1; j++) appliesTo.set(j, new Integer(((Integer) appliesTo.get(j)).intValue() + delta));
		for(int j = 0; j <= dependsOn.size() - 1; j++) dependsOn.set(j, new Integer(((Integer) dependsOn.get(j)).intValue() + delta));

		for(int j = 0; j <= hardAppliesTo.size() - 1; j++) hardAppliesTo.set(j, new Integer(((Integer) hardAppliesTo.get(j)).intValue() + delta));
		for(int j = 0; j <= hardDependsOn.size() - 1; j++) hardDependsOn.set(j, new Integer(((Integer) hardDependsOn.get(j)).intValue() + delta));
	}


	void setBaseIndex(int baseIndex) {
		this.baseIndex = baseIndex;
	}


	void setMemoryBaseIndex(int baseIndex) {
		this.memoryBaseIndex = baseIndex;
	}


	public void setName(String name) {
		this.name = name;
	}


	public void setVariable(int index, double value) {
		// Writes global slot baseIndex + index in the shared graph.
		contextGraph.setVariable(baseIndex + index, value);
	}


	public void setMemoryVariable(int index, double value) {
		contextGraph.setMemoryVariable(memoryBaseIndex + index, value);
	}


	public void setMemoryVariables(double[] memoryVariables) {
		// Writes consecutive slots starting at memoryBaseIndex, one for each array element, so the
		// array length sets how many slots are written.
		for(int j = 0; j <= memoryVariables.length - 1; j++) contextGraph.setMemoryVariable(memoryBaseIndex + j, memoryVariables[j]);
	}


	public String toString() {
		String outputString;

		// Indexes are printed comma-separated, for example "dependsOn = (1, 3); appliesTo = ()",
		// followed by the type names from getTypeNames.
		outputString = "[ name = \"" + name + "\"" + "; ownVariables = " + ownVariables + "; baseIndex = " + baseIndex + "; memoryVariables = " + memoryVariables + "; memoryBaseIndex = " + memoryBaseIndex + "; dependsOn = (";
		for(int j = 0; j <= dependsOn.size() - 1; j++) {
			outputString = outputString + ((Integer) dependsOn.get(j)).intValue();
			if(j < dependsOn.size() - 1) outputString = outputString + ", ";
		}

		outputString = outputString + "); appliesTo = (";
		for(int j = 0; j <= appliesTo.size() - 1; j++) {
			outputString = outputString + ((Integer) appliesTo.get(j)).intValue();
			if(j < appliesTo.size() - 1) outputString = outputString + ", ";
		}

		outputString = outputString + "); types = " + getTypeNames() + "]";
		return outputString;
	}
}
