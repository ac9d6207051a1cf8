package networkConnection;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * This message handler is used by every method that receives a message
 */
public interface ClientMessageHandler {
	
	/**
	 * Is called whenever a message was received
	 * @param clientsocket the socket that was used to send the message
	 * @param ois the opened ois for tracing
	 * @param oos the opened oos for communication
	 * @param message the received message
	 */
	public void handle(Socket clientsocket, ObjectInputStream ois, ObjectOutputStream oos, Object message);
}
