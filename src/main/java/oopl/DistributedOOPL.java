/*
 * Wraps one Prolog engine as an OOPL environment that takes part in a network. The constructor
 * loads the standard libraries and creates an OOPLNetworkNode that registers its actions with the
 * engine. load parses a configuration, clears and reloads the libraries and adds the parsed rules.
 * handleEvent runs each event through one execution-cycle query and reports the result to the
 * OOPLEventListeners. The settings of the last successful load are kept so reload can repeat it.
 */
package oopl;

import aplprolog.prolog.Prolog;

import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;

import oopl.parsing.IntOOPL;

/**
 * This class provides an OOPL-environment from a networking perspective. It provides all information needed in order to use this environment in a
 * network.
 */
public class DistributedOOPL {
	public Prolog					prolog					= new Prolog();
	
	/**
	 * Values for the type field; load maps its type string to one of them and handleEvent picks
	 * its cycle predicate from it.
	 */
	public static int DOOPL = 0;
	public static int OOPL = 1;
	public static int COMBI = 2;
	
	ArrayList<OOPLEventListener>	listeners				= new ArrayList<OOPLEventListener>();
	
	private OOPLNetworkNode networkNode;
	
	private boolean				possibly_regimented		= false;
	private int					type					= DOOPL;
	
	private String				source;
	private String				strType;
	private boolean				isFile					= false;
	
	
	
	
	/**
	 * Creates a new DistributedOOPL-environment.
	 */
	public DistributedOOPL() 
	{
		//prepare the library
		loadLibraries();
		networkNode = new OOPLNetworkNode(6661,false, this);
		networkNode.registerActions(prolog);
	}
	
	
	
	/**
	 * Handles an incoming event
	 * 
	 * @param event the incoming event
	 * @param give_feedback a boolean-value in order to specify whether the event should have a
	 *            feedback
	 * @return whether the event has been handled
	 */
	public boolean handleEvent(String event, boolean give_feedback) {
		return handleEvent(prolog.mp.parseFact(event, prolog.strStorage, false), give_feedback);
	}
	
	/**
	 * Handles an incoming event.
	 * 
	 * @param event an incoming event
	 * @param give_feedback a boolean-value in order to specify whether the event should have a
	 *            feedback
	 * @return whether the event has been handled
	 */
	public boolean handleEvent(int[] event, boolean give_feedback) {
		
		// The array holds -2, the cycle predicate's id, 1, the event's cells, then 0, event.length
		// + 3, 0, 2. For a 5-cell event it has 12 cells: the event fills indices 3 to 7 and
		// indices 8 to 11 hold 0, 8, 0, 2.
		int[] query = new int[event.length + 7];

		query[0] = -2;
		// Only a DOOPL environment uses @execution_cycle; OOPL and COMBI both use
		// @execution_cycle_oopl.
		query[1] = prolog.mp.strID(type == DOOPL ? "@execution_cycle" : "@execution_cycle_oopl");
		query[2] = 1;
		for (int i = 0; i < event.length; i++) {
			query[i + 3] = event[i];
		}
		query[event.length + 3] = 0;
		query[event.length + 4] = event.length + 3;
		query[event.length + 5] = 0;
		query[event.length + 6] = 2;
		
	
		boolean handled = prolog.query(query);
		
		for (OOPLEventListener listener : listeners) {
			listener.handleEvent(event, handled);
		}
		return handled;
	}

	/**
	 * Loads the source code for the OOPL configuration.
	 *
	 * @param string - the string containing the source code to use or a FilePath if the isFile variable is set to true
	 * @param isFile - used to determine whether the String is a file path instead of actual source code
	 * @param type - determines the type of the system to load. The given String must be either exactly DOOPL,OOPL or COMBI
	 */
	public void load(String string, boolean isFile, String type) {
		try {
			IntOOPL parser;
			if(isFile)
				try (FileInputStream in = new FileInputStream(string)) {
					parser = new IntOOPL(in);
				}
			else
				parser = new IntOOPL(new StringReader(string));
			// Parsing runs before anything is cleared, so a parse error leaves the rule base, type
			// and saved source unchanged and is only printed.
			parser.parseOOPLConfiguration(prolog.strStorage,type);
			// Any string other than DOOPL or OOPL selects COMBI.
			this.type = type.equals("DOOPL") ? DOOPL : type.equals("OOPL") ? OOPL : COMBI;
			// loadLibraries clears the whole rule base, so the parsed rules have to be taken over
			// after it.
			loadLibraries();
			prolog.takeOverRules(parser.pti.rules,false);
			possibly_regimented=parser.oti.possiblyRegimented;
			prolog.builtin.rulemods.logModifications=possibly_regimented;
			source=string;
			strType=type;
			this.isFile=isFile;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reloads the configuration that was loaded last.
	 */
	public void reload()
	{
		// Before any successful load the saved values are null, so this load fails and only prints
		// its exception.
		load(source,isFile,strType);
	}
	
	/**
	 * (re)loads all the necessary libraries to build a DistributedOOPL-instance
	 * The entire knowledge base gets cleared first.
	 */
	public void loadLibraries()
	{
		prolog.rulebase.clear();
		prolog.loadfile("lib/StdLibrary.pl", true);
		prolog.loadfile("lib/DistributedNormLibrary.pl", true);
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
