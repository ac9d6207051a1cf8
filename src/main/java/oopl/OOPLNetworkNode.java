/*
 * Connects an OOPL environment's Prolog engine to other nodes through a networkConnection Server.
 * Outgoing: registerActions makes the engine hand send, broadcast, entailed, substitutions and
 * three type tests to execute. execute reads the address atom and the message from the encoded
 * call and passes them to transmit. transmit clears the shared failed flag, sends, then reads the
 * flag, which notifyOverheadEvent sets when the server reports an exception in between. Incoming:
 * handle answers queries straight away on the caller's stream and queues events on a single-thread
 * executor; both run while holding the lock on the engine. Server notices go unchanged to the
 * registered OOPLNetworkListeners.
 */
package oopl;

import aplprolog.prolog.Builtins.ExternalAction;
import aplprolog.prolog.Prolog;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import networkConnection.ClientMessageHandler;
import networkConnection.NetworkListener;
import networkConnection.Server;

/**
 * The network node of an OOPL-environment. It answers the network actions of the environment's
 * Prolog engine and handles what other nodes send: a text starting with <code>?-</code> is a query,
 * answered with the solved query or <code>no</code>; any other text is an event.
 */
public class OOPLNetworkNode implements ClientMessageHandler, NetworkListener, ExternalAction {

	private final DistributedOOPL						oopl;
	private final Prolog								prolog;
	private final ArrayList<OOPLNetworkListener>	listeners	= new ArrayList<OOPLNetworkListener>();
	/**
	 * With one thread, received events are handled one at a time and in the order they arrived.
	 */
	private final ExecutorService						events		= Executors.newSingleThreadExecutor();
	private Server										server;
	/**
	 * Reset by transmit before each send and read right after it; any notice starting with
	 * "Exception" in between counts as that send failing.
	 */
	private boolean										failed		= false;

	/**
	 * Creates a new node.
	 * @param port the port to listen at
	 * @param start whether to start listening at once
	 * @param oopl the environment that handles the received events and queries
	 */
	public OOPLNetworkNode(int port, boolean start, DistributedOOPL oopl) {
		this.oopl = oopl;
		this.prolog = oopl.getProlog();
		setPort(port, start);
	}

	/**
	 * Creates a node for the network actions of an OOPL-environment; it handles no received events.
	 */
	public OOPLNetworkNode(int port, boolean start, OOPL oopl) {
		// Only the engine is kept and oopl stays null, so this node serves outgoing actions and
		// queries only.
		this.oopl = null;
		this.prolog = oopl.getProlog();
		setPort(port, start);
	}

	/**
	 * Gives the node a server at a port, listening at once when start is true.
	 */
	public void setPort(int port, boolean start) {
		// Replaces any earlier server with one at the new port; the node's own listeners stay,
		// because they live in this object rather than in the server.
		server = new Server(port, this);
		server.addListener(this);
		if (start)
			server.start();
	}

	/**
	 * Lets this node answer the network actions of a Prolog engine.
	 */
	public void registerActions(Prolog prolog) {
		// Every name is answered by this one object, so execute tells them apart by the functor
		// name at call[1].
		for (String name : new String[] { "send", "atomtest", "numtest", "listtest", "broadcast", "substitutions", "entailed" })
			prolog.builtin.external.registerAction(name, this, 0, 0);
	}

	/**
	 * Answers a call of a network action: returns the call with its answer, or null when it fails.
	 */
	public int[] execute(int[] call) {
		String name = prolog.strStorage.getString(call[1]);
		try {
			// skip from 3, where the first argument starts, gives where the second argument
			// starts; later code reads the message there and splices answers in from there.
			int second = prolog.mp.skip(call, 3);
			// atomtest passes when the first argument has tag -2 and a 0 in its arity cell; the
			// test expects a to pass and f(a) to fail.
			if (name.equals("atomtest"))
				return call[3] == -2 && call[5] == 0 ? call : null;
			// numtest passes for tags -1 and -4 only; the test expects 1.5 to pass and a to fail.
			if (name.equals("numtest"))
				return call[3] == -1 || call[3] == -4 ? call : null;
			// listtest passes for a '.' cell of arity 2 or for the atom '[]', so [a] passes and a
			// fails.
			if (name.equals("listtest"))
				return call[3] == -2 && (call[4] == prolog.mp.strID(".") && call[5] == 2 || call[4] == prolog.mp.strID("[]")) ? call : null;
			// The message is the second argument as text, e.g. send('localhost:6791',
			// move(franz,right)) sends "move(franz,right)".
			String message = prolog.mp.toText(call, second);
			if (name.equals("send"))
				return transmit(call, 3, message) != null ? call : null;
			if (name.equals("broadcast")) {
				boolean sent = true;
				// Walks the first argument as a list: while the cell at node+2 holds 2, the head
				// at node+3 is an address to send to, and skip past the head lands on the tail. A
				// send that fails does not stop the loop, but it makes the call fail; an empty
				// list sends nothing and succeeds.
				for (int node = 3; call[node + 2] == 2; node = prolog.mp.skip(call, node + 3))
					sent &= transmit(call, node + 3, message) != null;
				return sent ? call : null;
			}
			// entailed and substitutions send the second argument as a query; a failed send (null)
			// or the answer "no" fails the call.
			Object answer = transmit(call, 3, "?- " + message);
			if (answer == null || answer.equals("no"))
				return null;
			if (name.equals("entailed"))
				return call;
			// substitutions parses the solved query that came back, e.g. "position(franz,2,1)" for
			// position(franz,X,Y).
			int[] solved = prolog.mp.parseFact(answer.toString(), prolog.strStorage, false);
			// Keeps the cells before the second argument and puts the solved term in its place, so
			// the engine's unification binds X=2 and Y=1.
			int[] result = Arrays.copyOf(call, second + solved.length);
			System.arraycopy(solved, 0, result, second, solved.length);
			return result;
		} catch (RuntimeException e) {
			// Any runtime error, such as an address with no colon or an answer that cannot be
			// parsed, makes the action fail instead of propagating into the engine.
			return null;
		}
	}

	/**
	 * Sends a message to the 'host:port' atom at a position of a call. Returns the answer to a
	 * question, else the message, or null when sending failed.
	 */
	private Object transmit(int[] call, int address, String message) {
		// The address is the name stored at the id in the cell after the atom's tag.
		String to = prolog.strStorage.getString(call[address + 1]);
		// Splits at the last colon, so 'localhost:6791' gives host localhost and port 6791; with
		// no colon, substring(0, -1) throws and execute fails the call.
		int colon = to.lastIndexOf(':');
		boolean question = message.startsWith("?-");
		failed = false;
		Object answer = server.sendMessage(message, to.substring(0, colon), Integer.parseInt(to.substring(colon + 1)), question, true);
		// A question returns the server's reply; a plain message returns itself, as a non-null
		// sign that it went out.
		return failed ? null : question ? answer : message;
	}

	/**
	 * Handles a received message: a query is answered at once, an event is handled after the events
	 * before it, while the server goes on receiving (also what the event sends to this node itself).
	 */
	public void handle(Socket clientsocket, ObjectInputStream ois, ObjectOutputStream oos, Object message) {
		String text = message.toString();
		// Every received text is first logged through the server with the sender's and the local
		// address.
		server.outputMessageEvent(clientsocket.getInetAddress().getHostAddress(), clientsocket.getLocalAddress().getHostAddress(), text, true);
		// Only a query gets its reply on oos, and the "?-" is stripped by substring(2) before the
		// query runs.
		if (text.startsWith("?-"))
			answer(text, oos);
		else
			events.execute(() -> answer(text, null));
	}

	/**
	 * Answers a query on oos, or handles an event when oos is null, while no one else uses the engine.
	 */
	private void answer(String text, ObjectOutputStream oos) {
		// Holds the same lock that GUI and the tests take, so a queued event never runs in the
		// middle of a local query.
		synchronized (prolog) {
			try {
				if (oos == null)
					oopl.handleEvent(text, false);
				else {
					oos.writeObject(prolog.query(text.substring(2)) ? prolog.harvester.text : "no");
					oos.flush();
				}
			} catch (Exception e) {
				// Failures are reported as overhead events; this text does not start with
				// "Exception", so it does not set failed.
				server.outputEvent("Could not handle " + text + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Hands a message transfer on to the listeners.
	 */
	public void notifyMessageTransfer(String date, String ip_sender, String ip_receiver, Object message, boolean isReceived) {
		for (OOPLNetworkListener listener : listeners)
			listener.notifyMessageTransfer(date, ip_sender, ip_receiver, String.valueOf(message), isReceived);
	}

	/**
	 * Hands an overhead event on to the listeners; an exception marks the message being sent as failed.
	 */
	public void notifyOverheadEvent(String date, String message) {
		// The |= keeps a failure already seen during the same send, even if later notices are not
		// exceptions.
		failed |= message.startsWith("Exception");
		for (OOPLNetworkListener listener : listeners)
			listener.notifyOverheadEvent(date, message);
	}

	/**
	 * Adds a listener to this node.
	 */
	public void addListener(OOPLNetworkListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a listener from this node.
	 */
	public void removeListener(OOPLNetworkListener listener) {
		listeners.remove(listener);
	}
}
