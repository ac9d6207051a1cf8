package oopl;

/**
 * An interface that must be implemented from all classes that listen to events that occur in an OOPL or DistributedOOPL environment.
 */
public interface OOPLEventListener {

	/**
	 * This method is called whenever an external event occurs. It may takes place, if the event
	 * has been handled successfully or if the event has been discarded.
	 * @param event The event needed to be added into the Environment
	 * @param normative_state A boolean value indicating wether the OOPL-System reached a normative state.
	 */
	public void handleEvent(int[] event, boolean normative_state);
}
