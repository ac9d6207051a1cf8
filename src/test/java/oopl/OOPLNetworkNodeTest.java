/*
 * Tests OOPLNetworkNode over loopback with two DistributedOOPL environments loaded from the same
 * program text, the receiver listening at 6791. Remote effects are asynchronous, because received
 * events are queued on the receiver's executor, so the tests poll with await. The environments are
 * static, so all tests in the class share their state.
 */
package oopl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import networkConnection.NetworkListener;
import networkConnection.Server;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two nodes on loopback: the sender's program knows the receiver, which listens at port 6791.
 */
public class OOPLNetworkNodeTest {
	private static final String		PROGRAM	= "Facts: position(franz, 1, 1). node('localhost:6791').\n"
			+ "Effects: {position(franz, X, Y), X1 is X + 1} move(franz, right) {not position(franz, X, Y), position(franz, X1, Y)}.";
	private static DistributedOOPL	sender	= new DistributedOOPL(), receiver = new DistributedOOPL();

	@BeforeClass
	public static void start() {
		// Both environments get the program as text with false, whereas GUI passes a file path
		// with true.
		sender.load(PROGRAM, false, "DOOPL");
		receiver.load(PROGRAM, false, "DOOPL");
		receiver.getNetworkNode().setPort(6791, true);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		boolean done = false;
		// Polls up to 100 times with 50 ms between tries, about five seconds in all, and asserts
		// the last result.
		for (int i = 0; i < 100 && !(done = condition.getAsBoolean()); i++)
			Thread.sleep(50);
		assertTrue(done);
	}

	private static boolean receiverHolds(String query) {
		// Takes the lock the node holds while handling events, so the query does not run at the
		// same time as a queued event.
		synchronized (receiver.prolog) {
			return receiver.prolog.query(query);
		}
	}

	@Test
	public void messagesBetweenTwoNodes() throws Exception {
		// The send itself is retried until it succeeds.
		await(() -> sender.prolog.query("send('localhost:6791', move(franz,right))"));
		await(() -> receiverHolds("position(franz,2,1)"));
		// The receiver's answer decides the result: only the moved position is entailed.
		assertTrue(sender.prolog.query("entailed('localhost:6791', position(franz,2,1))"));
		assertFalse(sender.prolog.query("entailed('localhost:6791', position(franz,1,1))"));
		// Checks that substitutions binds X and Y to the receiver's values.
		assertTrue(sender.prolog.query("substitutions('localhost:6791', position(franz,X,Y)), X == 2, Y == 1"));
		assertTrue(sender.prolog.query("broadcast(move(franz,right))"));
		await(() -> receiverHolds("position(franz,3,1)"));
		assertTrue(sender.prolog.query("atomtest(a), numtest(1.5), listtest([a]), \\+ atomtest(f(a)), \\+ numtest(a), \\+ listtest(a)"));
	}

	@Test
	public void sendToClosedPortFails() {
		// Nothing listens at 6799, so send fails and the sender's own facts are unchanged.
		assertFalse(sender.prolog.query("send('localhost:6799', hello)"));
		assertTrue(sender.prolog.query("position(franz,1,1)"));
		// A bare Server returns null for a message it could not deliver.
		assertNull(new Server(0, null).sendMessage("hello", "localhost", 6799, false, true));
	}

	@Test
	public void failedConnectionSendsNothingToThePreviousHost() {
		ArrayList<Object> sent = new ArrayList<Object>();
		Server server = new Server(0, null);
		server.addListener(new NetworkListener() {
			public void notifyMessageTransfer(String date, String ip_sender, String ip_receiver, Object message, boolean isReceived) {
				sent.add(message);
			}

			public void notifyOverheadEvent(String date, String message) {
			}
		});
		// The first send is expected to reach the receiver; the second goes to the closed port,
		// and the listener must see only "first", so the failed connection reports no transfer.
		server.sendMessage("first", "localhost", 6791, false, false);
		server.sendMessage("second", "localhost", 6799, false, true);
		assertEquals(Arrays.asList("first"), sent);
	}
}
