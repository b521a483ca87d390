/*
 * Keeps a set of Context nodes together with two flat double arrays, variables and
 * memoryVariables, that the nodes share, and lets callers look nodes up by name, index or type.
 * Graphs are built by union, which concatenates the node lists and value arrays of several graphs
 * in order and shifts each moved node's base indexes and dependency indexes by the offsets of its
 * graph's block. The public constructors then add dependency links between named nodes. Nodes
 * reach their graph through their contextGraph field, which clone, copySchema, union and the
 * public constructors reset. Time stepping goes through getUpdatedMemoryVariables, which
 * gathers each node's new memory values in node order, and setMemoryVariables, which installs a
 * same-length array.
 */
package syvodex.lib.finance.pricing.contexts;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.core.BondsRuntimeException;
import syvodex.lib.finance.pricing.core.contexts.ContextNotFoundException;
import syvodex.lib.finance.pricing.core.util.Util;
import syvodex.lib.finance.pricing.models.Dependency;

/*
 * The class <i>ContextGraph</i> handles a graph of (point, memory) <i>Context</i>s.
 * <br>Each ContextGraph object also contains pointers to the values
 * of all the variables and memory variables that it handles.
 * <br>Some basic built-in methods for accessing the contents of a graph are included.
 */


public class ContextGraph{

	/**
	 * Nodes in graph order; their positions are the indexes used by dependency links and by
	 * findByIndex.
	 */
	private Context nodes[];
	/**
	 * Flat value array shared by all nodes; union places each merged graph's variables as one
	 * contiguous block and shifts that graph's nodes' base indexes by the block's start.
	 */
	private double variables[];
	/**
	 * Laid out like variables, in per-graph blocks; getUpdatedMemoryVariables relies on node order
	 * matching this layout.
	 */
	private double memoryVariables[];

	/**
	 * Merges the first graphNumber entries of graphs, then links the named pairs in dependencies,
	 * where name1 is the dependency and name2 the dependent; a null vector adds no links. Checked
	 * BondsExceptions from the merge or from an unknown name are rethrown wrapped in
	 * BondsRuntimeException, so callers need no throws clause.
	 */
	public ContextGraph(ContextGraph[] graphs, int graphNumber, Vector dependencies){

		try{

			ContextGraph temp = union(graphs,graphNumber);
			// take over the members of temp; temp itself is not
			// accessible from outside the constructor
			nodes = temp.nodes;
			variables = temp.variables;
			memoryVariables = temp.memoryVariables;
			for (int n = 0; n <= nodes.length - 1; n++)
				nodes[n].contextGraph = this;

			// in case there are dependencies, create
			// them, otherwise skip
			if (dependencies != null){

				int i;
				for (i = 0; i <= dependencies.size() - 1; i++)
					try{
						// temp shares the nodes array just taken over, so links added through it
						// reach this graph's nodes; hard entries go to the separate
						// hard-dependency lists.
						if (((Dependency) dependencies.get(i)).hard)
							temp.addHardDependency(((Dependency) dependencies.get(i)).name1, ((Dependency) dependencies.get(i)).name2);
						else
							temp.addDependency(((Dependency) dependencies.get(i)).name1, ((Dependency) dependencies.get(i)).name2);
					}
					catch(ClassCastException cce){
						// A non-Dependency element is reported with its index and value; the
						// elements before it have already been linked.
						throw new BondsRuntimeException("The dependencies vector contains objects which are not of Dependency type; i = " + i +
									 " dependencies[" + i + "] = " + dependencies.get(i).toString());
					}
			}

		}
		catch(BondsException be){
			throw new BondsRuntimeException("Exception caught in ContextGraph constructor;" , be);
		}
	}

	/**
	 * Joins the graphs of c0 and c1, with c0's graph first, and makes c0 depend on c1. Both
	 * contexts must already belong to a graph, since union rejects a null element.
	 */
	public ContextGraph(Context c0, Context c1){

		this(new ContextGraph[]{c0.contextGraph, c1.contextGraph}, 2, null);

		// Both contexts are repointed at this object, as the constructor above already did for all
		// merged nodes.
		c1.contextGraph = this;
		c0.contextGraph = this;

		try{
			int index0, index1;
			// Indexes are looked up after the merge because union shifted them; a repeated name
			// resolves to its first occurrence.
			index0 = findIndexByName(c0.getName());
			index1 = findIndexByName(c1.getName());
			c1.addDependent(index0);
			c0.addDependency(index1);
		}
		catch(BondsException be){
			throw new BondsRuntimeException("Exception caught in ContextGraph constructor" , be);
		}
	}

	/**
	 * Stores the three arrays as given, without copying them or checking their lengths against the
	 * nodes; only nulls are rejected.
	 */
	ContextGraph(Context nodes[], double variables[], double memoryVariables[]){

		if (nodes == null || variables == null || memoryVariables == null)
			throw new BondsRuntimeException("Warning: Null values not accepted for ContextGraph initialization; " +
												"nodes = " + nodes + " variables = " + variables + " memoryVariables = " + memoryVariables);
		this.nodes = nodes;
		this.variables = variables;
		this.memoryVariables = memoryVariables;
	}

	/**
	 * Copy constructor. In addition to the creation of a copy of <i>toClone</i> all sub-objects are as well
	 * cloned, and no links to existing objects are created (e.g. the clone of a Context does not
	 * reference the same ContextGraph object of the Context being cloned).
	 */

	private ContextGraph(ContextGraph toClone) throws InvalidParametersException{

		if (toClone == null)
			throw new InvalidParametersException("Cannot copy a null ContextGraph");

		int i;
		nodes = new Context[toClone.nodes.length];
		for (i = 0; i <= nodes.length - 1; i++){
			nodes[i] = (Context) toClone.nodes[i].clone();
			// Repointing makes lookups made from the cloned node run against the copy.
			nodes[i].contextGraph = this;
		}

		// Values are copied element by element, so writes to the copy's arrays do not reach
		// toClone.
		variables = new double[toClone.variables.length];
		for (i = 0; i <= variables.length - 1; i++)
			variables[i] = toClone.variables[i];

		memoryVariables = new double[toClone.memoryVariables.length];
		for (i = 0; i <= memoryVariables.length - 1; i++)
			memoryVariables[i] = toClone.memoryVariables[i];
	}

	/**
	 * Installs the caller's arrays by reference and without a length check, so the caller's later
	 * writes are seen by this graph. It returns this so the call can be chained.
	 */
	public ContextGraph applyContextGraphToVariables(double[] variables, double[] memoryVariables){
		this.variables = variables;
		this.memoryVariables = memoryVariables;
		return this;
	}

	public void applyDeltaContextGraph(ContextGraph deltaContextGraph) throws BondsException{

		// 0) verification of parameters: the delta context graph needs to have the same number of variables and nodes

		if (deltaContextGraph.variables.length != variables.length)
			throw new BondsException("ContextGraph.applyDeltaContextGraph(): the delta context graph has a different number of variables than the one to which it is applied;\n" +
								"this = " + toString() + "\ndeltaContextGraph = " + deltaContextGraph.toString());
		if (deltaContextGraph.getNNodes() != getNNodes())
			throw new BondsException("ContextGraph.applyDeltaContextGraph(): the delta context graph has a different number of nodes than the one to which it is applied;\n" +
								"this = " + toString() + "\ndeltaContextGraph = " + deltaContextGraph.toString());

		// 1) apply delta context

		int i;
		// Only the variable and node counts are compared. Node i receives delta node i, so both
		// graphs must list their nodes in the same order.
		for (i = 0; i <= getNNodes() - 1; i ++)
			nodes[i].applyDeltaContext(deltaContextGraph.getNode(i));
	}

	/**
	 * The first node records the second's index as a dependent, and the second records the first's
	 * index as a dependency. Both names are resolved before any link is made, so a missing name
	 * leaves both nodes unchanged.
	 */
	public void addDependency(String name1, String name2) throws ContextNotFoundException{
		int indexDependency = findIndexByName(name1);
		int index = findIndexByName(name2);
		Context dependency = nodes[indexDependency];
		Context dependent = nodes[index];
		dependency.addDependent(index);
		dependent.addDependency(indexDependency);
	}

	/**
	 * Same two-sided linking as addDependency, but recorded in the hard lists of both nodes.
	 */
	public void addHardDependency(String name1, String name2) throws ContextNotFoundException{
		int indexDependency = findIndexByName(name1);
		int index = findIndexByName(name2);
		Context dependency = nodes[indexDependency];
		Context dependent = nodes[index];
		dependency.addHardDependent(index);
		dependent.addHardDependency(indexDependency);
	}

	/**
	 * @see ContextGraph#ContextGraph(ContextGraph)
	 */

	public Object clone(){

		// On failure this prints a warning and a stack trace and returns null instead of throwing,
		// so callers must check the result.
		try{
			return new ContextGraph(this);
		}
		catch(InvalidParametersException ie){
			System.out.println("Warning: cannot clone ContextGraph; this = " + toString() + "\n" +
									"Exception stack is:");
			ie.printStackTrace();
			return null;
		}
	}

	public ContextGraph copySchema() throws InvalidParametersException{

		// The nodes are cloned and repointed at the new graph, but it gets zero-filled arrays of
		// the same lengths, so it has the structure without the values.
		ContextGraph temp = new ContextGraph(new Context[nodes.length], new double[variables.length], new double[memoryVariables.length]);
		int i;

		for (i = 0; i <= nodes.length - 1; i ++){
			temp.nodes[i] = (Context) nodes[i].clone();
			temp.nodes[i].contextGraph = temp;
		}

		return temp;
	}

	public Context findByName(String name) throws ContextNotFoundException{

		return nodes[findIndexByName(name)];
	}

	/**
	 * Linear scan in which the first match wins, so names are expected to be unique; an unknown
	 * name throws with the whole graph in the message.
	 */
	public int findIndexByName(String name) throws ContextNotFoundException{

		int index;
		for (index = 0; index <= nodes.length - 1; index++)
			if (nodes[index].getName().equals(name)) return index;

		throw new ContextNotFoundException("No context with the specified name found; name = " + name + "\n" +
														"global context = " + toString());
	}

	public Context findByIndex(int index) throws ContextNotFoundException{

		return getNode(index);
	}

	/**
	 * index counts matches from 1: with node types A, B, A, findByType(A, 2) returns nodes[2],
	 * while an index of 0 or below never matches and throws.
	 */
	public Context findByType(int typeId, int index) throws ContextNotFoundException{

		int count = 0;
		int i;
		for (i = 0; i <= nodes.length - 1; i++)
			if (nodes[i].hasType(typeId)){
				count++;
				if (count == index)
					return nodes[i];
			}

		throw new ContextNotFoundException("No context with the specified type and index found; type = " + Context.getTypeName(typeId) + "\tindex = " + index + "\n" +
														"global context = " + toString());
	}

	/**
	 * Counts matches first to size the array, then fills it in node order; no match throws rather
	 * than returning an empty array.
	 */
	public Context[] findAllByType(int typeId) throws ContextNotFoundException{

		Context result[] = null;
		int count = 0;
		int i;
		for (i = 0; i <= nodes.length - 1; i++)
			if (nodes[i].hasType(typeId))
				count++;

		// the result array is only created when at least one context matches
		if (count > 0){
			result = new Context[count];
			count = 0;
			for (i = 0; i <= nodes.length - 1; i++)
				if (nodes[i].hasType(typeId)){
					result[count] = nodes[i];
					count++;
				}
		}

		if (result != null)
			return result;
		else
			throw new ContextNotFoundException("No contexts with the specified type found; type = " + Context.getTypeName(typeId) + "\n" +
															"global context = " + toString());
	}

	public Context findFirstByType(int typeId) throws ContextNotFoundException{

		int i;
		for (i = 0; i <= nodes.length - 1; i++)
			if (nodes[i].hasType(typeId)) return nodes[i];

		throw new ContextNotFoundException("No contexts with the specified type found; type = " + Context.getTypeName(typeId) + "\n" +
														"global context = " + toString());
	}

	/**
	 * Any out-of-range index, negative ones included, becomes a ContextNotFoundException.
	 */
	public Context getNode(int i) throws ContextNotFoundException{

		try{
			return nodes[i];
		}
		catch(ArrayIndexOutOfBoundsException iaae){
			throw new ContextNotFoundException("No appliable context with the specified index found; index = " + i + "\n" +
														"global context = " + toString());
		}
	}

	public int getNNodes(){
		return nodes.length;
	}

	/**
	 * Returns the number of variables of the contexts in this ContextGraph object
	 */

	public int getNVariables(){
		return variables.length;
	}

	public int getNMemoryVariables(){
		return memoryVariables.length;
	}

	/**
	 * An out-of-range index prints a warning to standard output and rethrows the same unchecked
	 * exception; the other accessors below behave the same way.
	 */
	public double getVariable(int i){
		try{
			return variables[i];
		}
		catch(ArrayIndexOutOfBoundsException iaobe){
			System.out.println("Warning (Context.getVariable()): No variable with the specified index was found; index = " + i + "\n" +
									 "variables.length = " + variables.length);
			throw iaobe;
		}
	}

	public double getMemoryVariable(int i){
		try{
			return memoryVariables[i];
		}
		catch(ArrayIndexOutOfBoundsException iaobe){
			System.out.println("Warning (Context.getMemoryVariable()): No memory variable with the specified index was found; index = " + i + "\n" +
									 "memoryVariables.length = " + memoryVariables.length);
			throw iaobe;
		}
	}

	/**
	 * Writes go straight into the shared array, so every node reading this index sees the new
	 * value.
	 */
	public void setVariable(int i, double value){
		try{
			variables[i] = value;
		}
		catch(ArrayIndexOutOfBoundsException iaobe){
			System.out.println("Warning (Context.setVariable(): No variable with the specified index was found; index = " + i + "\n" +
									 "variables.length = " + variables.length);
			throw iaobe;
		}
	}

	public void setMemoryVariable(int i, double value){
		try{
			memoryVariables[i] = value;
		}
		catch(ArrayIndexOutOfBoundsException iaobe){
			System.out.println("Warning (Context.setVariable(): No memory variable with the specified index was found; index = " + i + "\n" +
									 "memoryVariables.length = " + memoryVariables.length);
			throw iaobe;
		}
	}

	/**
	 * After the null and length checks, the given array is installed by reference.
	 */
	public void setMemoryVariables(double[] values) throws InvalidParametersException{
		if(values==null)
			throw new InvalidParametersException("Parameter values cannot be null");

		if (values.length != getNMemoryVariables())
			throw new InvalidParametersException("ContextGraph.setMemoryVariables(): incorrect length of values vector; given: " +
							values.length + "; expected: " + getNMemoryVariables());

		memoryVariables = values;
	}

	/**
	 * Concatenates each node's new memory values in node order: nodes returning {a} and {b, c}
	 * give {a, b, c}. Their total must equal getNMemoryVariables. The result is a new array, and
	 * memoryVariables stays unchanged until setMemoryVariables is called.
	 */
	public double[] getUpdatedMemoryVariables(double t, double deltaT) throws BondsException{

		double values[] = new double[getNMemoryVariables()];

		int count = 0;
		int i,j;
		for (i = 0; i <= getNNodes() - 1; i++){
			double newMemoryVariables[] = getNode(i).getUpdatedMemoryVariables(t, deltaT);
			for (j = 0; j <= newMemoryVariables.length - 1; j++){
				values[count] = newMemoryVariables[j];
				count++;
			}
		}

		return values;
	}

	/**
	 * Builds a bracketed dump of variables, memory variables and nodes, showing <null> for a
	 * missing array; the lookup exceptions embed this text in their messages.
	 */
	public String toString(){

		String result = "[ variables = (";

		int i;

		if (variables != null)
			for (i = 0; i <= variables.length - 1; i++){
				result += Util.convertDouble(variables[i], 5);
				if (i < variables.length - 1)
					result += ", ";
			}
		else
			result += "<null>";

		result += "); momoryVariables = (";

		if (memoryVariables != null)
			for (i = 0; i <= memoryVariables.length - 1; i++){
				result += Util.convertDouble(memoryVariables[i], 5);
				if (i < memoryVariables.length - 1)
					result += ", ";
			}
		else
			result += "<null>";

		result += "); nodes = (";

		if (nodes != null)
			for (i = 0; i <= nodes.length - 1; i++){
				result += nodes[i].toString();
				if (i < nodes.length - 1)
					result += ", ";
			}
		else
			result += "<null>";

		result += ") ]";

		return result;
	}

	public ContextGraph union(ContextGraph cng) throws BondsException{

		// this comes first, so its nodes keep their indexes and cng's nodes are shifted past them.
		return union(new ContextGraph[]{this, cng}, 2);
	}

	/**
	 * Only the first nGraphs entries are read; a null array or a null element is rejected.
	 */
	public static ContextGraph union(ContextGraph[] cngs, int nGraphs) throws BondsException{

		if (cngs == null)
			throw new InvalidParametersException("Cannot compute the union of a null array of context graphs");

		int g;

		int[] dimensionNodes = new int[nGraphs];
		int[] dimensionVariables = new int[nGraphs];
		int[] dimensionMemoryVariables = new int[nGraphs];

		int totalNodes = 0;
		int totalVariables = 0;
		int totalMemoryVariables = 0;

		// calculate dimensions
		for (g = 0; g <= nGraphs - 1; g ++){

			if (cngs[g] == null)
				throw new InvalidParametersException("The array of context graphs contains at least one null element; i = " + g);

			// The first pass totals the sizes so that each merged array is allocated once.
			dimensionNodes[g] = cngs[g].getNNodes();
			dimensionVariables[g] = cngs[g].getNVariables();
			dimensionMemoryVariables[g] = cngs[g].getNMemoryVariables();
			totalNodes += dimensionNodes[g];
			totalVariables += dimensionVariables[g];
			totalMemoryVariables += dimensionMemoryVariables[g];

		}

		Context[] nodes = new Context[totalNodes];
		double[] variables = new double[totalVariables];
		double[] memoryVariables = new double[totalMemoryVariables];

		int i;
		int indexN = 0;
		int indexV = 0;
		int indexMemory = 0;
		// The second pass copies each graph into its block. If graph 0 holds 2 nodes and 3
		// variables and graph 1 holds 1 node and 2 variables, graph 1's node lands at index 2, its
		// variables start at 3, and that node's base index and dependency indexes are shifted by 3
		// and 2.
		for (g = 0; g <= nGraphs - 1; g ++){

			for (i = 0; i <= dimensionNodes[g] - 1; i ++){
				// Nodes are moved, not cloned: the input graphs' Context objects are shifted in
				// place and end up shared with the union.
				nodes[indexN + i] = cngs[g].getNode(i);
				nodes[indexN + i].incrementBaseIndex(indexV);
				nodes[indexN + i].incrementMemoryBaseIndex(indexMemory);
				nodes[indexN + i].incrementDependencies(indexN);
			}

			for (i = 0; i <= dimensionVariables[g] - 1; i ++)
				variables[indexV + i] = cngs[g].getVariable(i);

			for (i = 0; i <= dimensionMemoryVariables[g] - 1; i ++)
				memoryVariables[indexMemory + i] = cngs[g].getMemoryVariable(i);

			// Offsets advance only after a graph's block is copied, so each graph's increments use
			// the start of its own block.
			indexN += dimensionNodes[g];
			indexV += dimensionVariables[g];
			indexMemory += dimensionMemoryVariables[g];

		}

		ContextGraph union = new ContextGraph(nodes, variables, memoryVariables);

		// Every merged node now reports the union as its graph.
		for (i = 0; i <= totalNodes - 1; i ++)
			nodes[i].contextGraph = union;

		return union;
	}
}
