package networkConnection;

/**
 * A network listener is able to listen to networks.
 * It is notified as soon as a message transfer has occured
 * within the network or as soon as an overhead event occurs.
 */
public interface NetworkListener {
	
	/**
	 * This method is called whenever a message is sent over
	 * the system
	 * @param date the date the message was received or sent (dependent upon the value of <code>isReceived</code>)
	 * @param ip_sender the ip address of the sender
	 * @param ip_receiver the ip address of the receiver
	 * @param message the message itself
	 * @param isReceived a boolean value to indicate whether the message was received or sent
	 */
	public void notifyMessageTransfer(String date, String ip_sender, String ip_receiver, Object message, boolean isReceived);
	
	/**
	 * This method is called whenever an overhead event occurs.
	 * An overhead event is a message that is outputted
	 * for the user but is not intended for transition within the network
	 * @param date the date the overhead event occured
	 * @param message the contents of the event itself
	 */
	public void notifyOverheadEvent(String date, String message);
}
