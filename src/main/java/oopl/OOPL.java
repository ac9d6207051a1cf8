/*
 * Runs a normative organisation on one Prolog engine by turning each external event into a fixed
 * sequence of queries. The constructor parses the fixed queries once, loads the standard library
 * and registers the network actions; loadfile or loadFromString then replace the rule base with a
 * parsed configuration. handleEvent applies the event's effect, instantiates and checks norms, and
 * repeats counts-as until nothing changes. On a regimented violation the logged rule changes are
 * undone newest first; otherwise sanction rules run and queued external calls execute. Every
 * outcome is passed to the OOPLEventListeners.
 */
package oopl;

import aplprolog.Parsing.ParseException;
import aplprolog.datastructures.PrimIntArrayList;
import aplprolog.prolog.Prolog;

import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;

import oopl.parsing.IntOOPL;

/**
 * The OOPL class implements a complete OOPL-Environment.
 */
public class OOPL {

	private Prolog					prolog					= new Prolog();
	
	int[]							countsasquery			= null;			//The countsAs-rule
	int[]							sanctionquery			= null;			//The sanction rule
	int[]							violbotquery			= null;			//The violation bot, that succeeds if a regimented violation has taken place.
	int[]							effect_base				= null;			//The basic structure of the a norm_effect-rule.
	/**
	 * A one-cell placeholder; buildEffectQuery always replaces it on the first event, because the
	 * length it needs is at least four.
	 */
	int[]							effect_query			= new int[] { 10 };
	int[]							inst_norms_query		= null;			//The instantiation rule for regulative rules.
	int[]							check_norms_query		= null;			//The rule to check whether certain norms on count-as level are violated or fulfilled.

	boolean							possibly_regimented		= false;										//Whether the rules might be regimented. Otherwise regimentation is not required.

	ArrayList<OOPLEventListener>	listeners				= new ArrayList<OOPLEventListener>();
	
	public IntOOPL	parser					= new IntOOPL(new StringReader(""));

	private OOPLNetworkNode networkNode = null;
	
	/**
	 * Creates a new OOPL-Environment.
	 */
	public OOPL() {
		try {
			prolog.loadfile("lib/StdLibrary.pl", true);
			countsasquery = prolog.mp.parseQuery("counts_as_rule.", prolog.strStorage);
			sanctionquery = prolog.mp.parseQuery("sanction_rule.", prolog.strStorage);
			violbotquery = prolog.mp.parseQuery("viol_bot.", prolog.strStorage);
			inst_norms_query = prolog.mp.parseQuery("instantiate_norms.", prolog.strStorage);
			check_norms_query = prolog.mp.parseQuery("check_norms.", prolog.strStorage);
			prolog.builtin.rulemods.logModifications = possibly_regimented;
			int[] base_query = prolog.mp.parseQuery("norm_effect_rule.", prolog.strStorage);
			// Keeps the first two cells of the parsed norm_effect_rule query plus a 1: the three
			// leading cells that buildEffectQuery copies in front of each event.
			effect_base = new int[] { base_query[0], base_query[1], 1 };
			
			//Registers the external actions for this OOPLEnvironment
			networkNode = new OOPLNetworkNode(6661, false, this);
			prolog.builtin.external.registerAction("send", networkNode,0,0);
			prolog.builtin.external.registerAction("atomtest", networkNode,0,0);
			prolog.builtin.external.registerAction("numtest", networkNode,0,0);
			prolog.builtin.external.registerAction("listtest", networkNode,0,0);
			prolog.builtin.external.registerAction("broadcast", networkNode,0,0);
			prolog.builtin.external.registerAction("substitutions", networkNode,0,0);
			prolog.builtin.external.registerAction("entailed", networkNode,0,0);
		
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String args[]) throws ParseException {
		OOPL o = new OOPL();
		o.loadfile("ExampleOrg.2opl");
		o.doSingleQuery("position(franz,X,Y).");
		o.handleEvent(new IntOOPL(new StringReader("")).parseFact("move(franz,right).", o.prolog.strStorage));
		o.prolog.traceSol = true;
		o.doSingleQuery("position(franz,X,Y).");
	}

	/**
	 * Handles an incoming event
	 * @param event the incoming event
	 * @return whether the event has been handled
	 */
	public boolean handleEvent(int[] event) {
		prolog.builtin.externalCallQueue.clear(); //this call queue has to be cleared in order to ensure that no old query remains.
		// The change log is cleared too, so undoModifications reverts only changes made while
		// handling this event.
		prolog.builtin.rulemods.changeLog.clear();
		buildEffectQuery(event);						  

		// Norms are instantiated only if the event's effect query succeeds; the norm check always
		// runs.
		if (doSingleQuery(effect_query))
			doSingleQuery(inst_norms_query);
		doSingleQuery(check_norms_query);

		// False means viol_bot found a regimented violation; sanctions and queued external calls
		// are then skipped.
		if (applyCountsAs()) {
			applySanctionRules();
			executeActionQueue();
			for (OOPLEventListener listener : listeners)
				listener.handleEvent(event, true);
			return true;
		} else {
			undoModifications();
			for (OOPLEventListener listener : listeners)
				listener.handleEvent(event, false);
			return false;
		}
	}

	/**
	 * Builds the norm_effect query for a given event. The previously created query-array is re-used if it has the
	 * required length, otherwise a new array is constructed and the old array is replaced.
	 * 
	 * @param event the event to build the query for.
	 */
	private void buildEffectQuery(int[] event) {
		// Trace for a 5-cell event: length is 9, cells 0 to 2 come from effect_base, event cells 0
		// to 4 go to 3 to 7, then cell 8 becomes the event's last cell plus one and cell 7 becomes
		// -3.
		int length = event.length + 4;
		if (effect_query.length != length)
			effect_query = new int[length];
		for (int i = 0; i < 3; i++)
			effect_query[i] = effect_base[i];
		for (int i = 3; i < length - 1; i++)
			effect_query[i] = event[i - 3];
		effect_query[length - 1] = effect_query[length - 2] + 1;
		effect_query[length - 2] = -3;
		// Because the three leading cells move every event cell 3 places right, position entries
		// read from the end get 3 added; the -3 cell is the first one shifted and ends as 0.
		int nrSplits = effect_query[length - 1];

		//shift the split positions by the three leading cells
		for (int i = 0; i < nrSplits; i++)
			effect_query[length - 2 - i] += 3;

		int varC = length - 2 - nrSplits;
		// From varC downward the loop reads a count cell, steps below it and adds 3 to that many
		// cells, repeating this nrVars times.
		int nrVars = effect_query[varC];

		//shift the variable positions by the three leading cells
		for (int v = 0; v < nrVars; v++) {
			int amount = effect_query[varC];
			varC--;
			for (int index = 0; index < amount; index++) {
				effect_query[varC] += 3;
				varC--;
			}
		}

	}

	/**
	 * Executes a single query given as a string and switches tracing off afterwards.
	 */
	public boolean doSingleQuery(String query) {
		boolean r = prolog.query(query);
		prolog.traceSol = false;
		prolog.trace = false;
		return r;
	}

	/**
	 * Executes a query which is passed forward as an integer array.
	 * 
	 * @param query the query to execute (as an int-array)
	 * @return whether the query was successful
	 */
	public boolean doSingleQuery(int[] query) {
		return prolog.query(query);
	}

	/**
	 * Loads the file with the source code for the OOPL configuration.
	 */
	public void loadfile(String file) {
		try {
			IntOOPL parser;
			try (FileInputStream in = new FileInputStream(file)) {
				parser = new IntOOPL(in);
			}
			parser.parseOOPLConfiguration(prolog.strStorage, "OOPL");
			// The file is parsed before the rule base is cleared, so a parse error leaves the
			// current rules in place.
			prolog.rulebase.clear();
			prolog.loadfile("lib/StdLibrary.pl", false);
			prolog.loadfile("lib/DistributedNormLibrary.pl", false);
			prolog.takeOverRules(parser.pti.rules, false);
			possibly_regimented = parser.oti.possiblyRegimented;
			prolog.builtin.rulemods.logModifications = possibly_regimented;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadFromString(String text) {
		try {
			IntOOPL parser = new IntOOPL(new StringReader(text));
			parser.parseOOPLConfiguration(prolog.strStorage, "OOPL");
			prolog.rulebase.clear();
			prolog.loadfile("lib/2oplLibrary.pl", false);
			prolog.takeOverRules(parser.pti.rules, false);
			possibly_regimented = parser.oti.possiblyRegimented;
			prolog.builtin.rulemods.logModifications = possibly_regimented;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Applies the counts as rule as many times as possible.
	 * 
	 * @return whether no violation took place.
	 */
	public boolean applyCountsAs() {
		// The flag is set first so the loop runs at least once; it repeats until a counts-as pass
		// leaves rulesModified false.
		prolog.rulesModified = true;
		while (prolog.rulesModified) {
			doSingleQuery(countsasquery);
			// When regimentation is possible, viol_bot is checked after every pass and its success
			// stops the loop at once with false.
			if (possibly_regimented)
				if (doSingleQuery(violbotquery))
					return false;
		}
		return true;
	}

	public void applySanctionRules() {
		prolog.rulesModified = true;
		while (prolog.rulesModified) {
			doSingleQuery(sanctionquery);
		}
	}

	public void executeActionQueue() {
		PrimIntArrayList queue = prolog.builtin.externalCallQueue;
		for (int i = 0; i < queue.pointer; i++) {
			doSingleQuery(queue.arraydata[i]);
		}
	}

	public void undoModifications() {
		PrimIntArrayList stack = prolog.builtin.rulemods.changeLog;
		// Logging is off while logged changes are replayed newest first, so the undo queries are
		// not recorded themselves; it is switched back on afterwards.
		prolog.builtin.rulemods.logModifications = false;

		for (int i = stack.pointer - 1; i >= 0; i--) {
			doSingleQuery(stack.arraydata[i]);
		}
		prolog.builtin.rulemods.logModifications = true;
	}
	
	

	/**
	 * Adds an OOPLEventListener to this OOPL-Environment
	 * 
	 * @param e the listener to be added
	 */
	public void addOOPLEventListener(OOPLEventListener e) {
		listeners.add(e);
	}
	
	/**
	 * Removes a listener from this environment
	 * @param e
	 */
	public void removeOOPLEventListener(OOPLEventListener e){
		listeners.remove(e);
	}

	/**
	 * Returns the prolog-environment that is used to run this OOPL-environment.
	 * 
	 * @return the prolog-instance
	 */
	public Prolog getProlog() {
		return prolog;
	}

	/**
	 * Returns the NetworkNode used to send/receive messages within the Network
	 * @return the networkNode
	 */
	public OOPLNetworkNode getNetworkNode(){
		return this.networkNode;
	}
}
