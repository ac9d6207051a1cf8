/*
 * Runs a single-threaded object-stream server on a port and also acts as a client of other
 * servers. run() serves one connection at a time: it reads exactly one object, hands it with the
 * socket and both streams to the ClientMessageHandler, then closes that connection. The client
 * side keeps one outgoing connection in shared fields, which connectToServer opens, sendMessage
 * uses and disconnectFromServer closes. Failures are never thrown to callers; they reach the
 * NetworkListeners as timestamped overhead events, and sent or received objects reach them as
 * message events.
 */
package networkConnection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A server is needed for all kind of operations involving network connections.
 * It is able to connect to other servers as well as to receive connection requests.
 */
public class Server extends Thread{

	/**
	 * These three fields hold the one outgoing connection shared by connectToServer, sendMessage
	 * and disconnectFromServer; a failed connect leaves them null.
	 */
	private Socket clientsocket;
	private ServerSocket serversocket;
	private ObjectOutputStream clientOOS;
	private ObjectInputStream clientOIS;
	private int serverPort = 0;
	
	private ClientMessageHandler cmh;
	private ArrayList<NetworkListener> listeners = new ArrayList<NetworkListener>();
	Calendar cal = Calendar.getInstance();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Creating a new server is done by giving it a port as well as a ClientMessageHandler
	 * which is used to handle received messages
	 * @param serverPort The port to open this server at
	 * @param cmh The client message handler that handles messages received by this server.
	 */
	public Server(int serverPort, ClientMessageHandler cmh)
	{
		this.serverPort = serverPort;
		this.cmh = cmh;
	}
	
	/**
	 * Adds a listener to this server
	 * @param nl The listener that needs to be added.
	 */
	public void addListener(NetworkListener nl)
	{
		this.listeners.add(nl);
	}
	
	/**
	 * Removes a listener.
	 * @param nl The listener that needs to be removed.
	 */
	public void removeListener(NetworkListener nl)
	{
		this.listeners.remove(nl);
	}
	
	
	/**
	 * This method connects this server to another one
	 * @param host the host to connect to
	 * @param port the port to connect to
	 */
	public void connectToServer(String host, int port)
	{
		// Cleared first so a failed connect never leaves an earlier connection's streams in place
		// for the next sendMessage.
		clientsocket = null;
		clientOOS = null;
		clientOIS = null;
		try
		{
			clientsocket = new Socket(host, port);
			// The ObjectInputStream constructor waits for the peer's stream header, which the
			// server side sends only after creating and flushing its own output stream.
			clientOOS = new ObjectOutputStream(clientsocket.getOutputStream());
			clientOIS = new ObjectInputStream(clientsocket.getInputStream());
		}catch(UnknownHostException ue)
		{
			outputEvent("Exception:\r\n"+ue.getMessage());
		}catch(IOException ie)
		{
			outputEvent("Exception:\r\n"+ie.getMessage());
		}
	}
	
	/**
	 * Closes the connection to another server
	 */
	public void disconnectFromServer()
	{
		try
		{
			if (clientsocket != null)
				clientsocket.close();
			if (clientOOS != null)
				clientOOS.close();
		}catch(IOException ie)
		{
			outputEvent("Exception:\r\n"+ie.getMessage());
		}
	}
	
	/**
	 * Sends the given message to a specific host and waits for an answer if specified.
	 * @param msg The message to be sent
	 * @param host The host to send the message to
	 * @param port The port of the host system
	 * @param waitForAnswer set to true if an answer is waited for, in this case a blocking wait occures until the answer
	 * was received.
	 * @param disconnectAfterwards boolean value whether or not to disconnect from the host as soon
	 * as method has sent its message, no matter if waitForAnswer is set to true or false.
	 * @return the answer from the host if waitForAnswer is set to true or null if no answer was waited for.
	 */
	public Object sendMessage(Object msg, String host, int port, boolean waitForAnswer, boolean disconnectAfterwards)
	{	
		connectToServer(host,port);
		return sendMessage(msg,waitForAnswer,disconnectAfterwards);
	}
	
	/**
	 * Sends the given message to a specific host and waits for an answer if specified.
	 * @param msg The message to be sent
	 * @param waitForAnswer set to true if an answer is waited for, in this case a blocking wait occures until the answer
	 * was received.
	 * @param disconnectAfterwards boolean value whether or not to disconnect from the host as soon
	 * as method has sent its message, no matter if waitForAnswer is set to true or false.
	 * @return the answer from the host if waitForAnswer is set to true or null if no answer was waited for.
	 */
	public Object sendMessage(Object msg, boolean waitForAnswer, boolean disconnectAfterwards)
	{	
		Object answer = null;
		try
		{
			// If no connection is open, clientOOS is null and this write throws; the catch reports
			// it as an overhead event and answer stays null.
			clientOOS.writeObject(msg);
			clientOOS.flush();
			outputMessageEvent(InetAddress.getLocalHost().getHostAddress(), clientsocket.getInetAddress().getHostAddress(), msg, false);
			if(waitForAnswer)
			{
				// Blocks until the peer writes one object back; a failed read also leaves answer
				// null, so a null return can mean failure.
				answer = clientOIS.readObject();
				outputMessageEvent(clientsocket.getInetAddress().getHostAddress(), InetAddress.getLocalHost().getHostAddress(), answer, true);
			}
		}catch(Exception ie)
		{
			outputEvent("Exception:\r\n"+ie.getMessage());
		}
		
		// Runs after the catch, so the connection is also closed after a failure.
		if (disconnectAfterwards)
			disconnectFromServer();
		return answer;
	}

	/**
	 * Runs the server.
	 */
	public void run()
	{
		Socket connectionsocket = null;
		ObjectOutputStream oos;
		ObjectInputStream ois;
		
		try
		{
			serversocket = new ServerSocket(serverPort);
			outputEvent("Server established connection at port "+serverPort);
			
			// disconnectServer closes the socket from another thread; the blocked accept then
			// throws, the inner catch swallows it, and this check ends the loop.
			while(!serversocket.isClosed())
			{
				try
				{
					connectionsocket = serversocket.accept();
					oos = new ObjectOutputStream(connectionsocket.getOutputStream());
					// Sending the header before creating the input stream lets the client's
					// ObjectInputStream constructor return instead of both sides waiting on each
					// other.
					oos.flush();
					ois = new ObjectInputStream(connectionsocket.getInputStream());
					// One object is read per connection; any reply must be written to oos inside
					// handle, since the streams and socket are closed as soon as it returns.
					cmh.handle(connectionsocket,ois,oos,ois.readObject());
					oos.close();
					ois.close();
					connectionsocket.close();
				}catch(Exception e)
				{
					try
					{
						// connectionsocket may be null or already closed here; exceptions from
						// closing it are ignored so the loop keeps serving.
						connectionsocket.close();
					}catch(Exception ce)
					{
					}
				}
			}
		}catch(BindException ex)
		{
			outputEvent("Failed to connect the server to port "+serverPort+".");
		}catch(Exception ex)
		{
			outputEvent("Exception:\r\n"+ex.getMessage());
		}
		
	}
	
	/**
	 * Disconnects the server from the port.
	 */
	public void disconnectServer()
	{
		try {
			// If run() has not created the socket yet, serversocket is null and the last catch
			// reports the exception.
			serversocket.close();
			outputEvent("Server connection at port "+serverPort+" is closed.");
		} catch (IOException ex) {
			outputEvent("Connection at port "+serverPort+" could not be closed:\r\n"+ex.getMessage());
		} catch(Exception ex)
		{
			outputEvent("Exception:\r\n"+ex.getMessage());
		}
	}
	
	/**
	 * outputs a String Event to the listeners
	 * @param s
	 */
	public void outputEvent(String s)
	{
		// Listeners are called synchronously on the calling thread, which is the server thread for
		// events raised inside run().
		String date = sdf.format(Calendar.getInstance().getTime());
		for(NetworkListener nl:listeners)
		{
			nl.notifyOverheadEvent(date,s);
		}
	}
	
	/**
	 * Outputs a Message Event to the listeners
	 * @param from
	 * @param to
	 * @param message
	 * @param received
	 */
	public void outputMessageEvent(String from, String to, Object message, boolean received)
	{
		String date = sdf.format(Calendar.getInstance().getTime());
		for(NetworkListener nl:listeners)
		{
			nl.notifyMessageTransfer(date, from, to, message, received);
		}
	}
}
