/*
 * Tests the normative cycle of ExampleOrg.2opl, read from the working directory, both through OOPL
 * in Java and through DistributedOOPL in Prolog, plus the parser and main. Before each test a
 * fresh OOPL is loaded, with a listener that stores the last normative_state in normative. The
 * assertions expect franz to start at 1,1: a move to the left is regimented and undone. A second
 * move to the right gives a fine of 10 and makes franz late, while returning to column 1 fulfils
 * the obligation.
 */
package oopl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import aplprolog.Parsing.ParseException;
import aplprolog.datastructures.StringStorage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import oopl.parsing.IntOOPL;

import org.junit.Before;
import org.junit.Test;

/**
 * The normative cycle of ExampleOrg.2opl, in Java (OOPL) and in Prolog (DistributedOOPL).
 */
public class OOPLTest {
	private OOPL	oopl	= new OOPL();
	private Boolean	normative;

	@Before
	public void load() {
		oopl.loadfile("ExampleOrg.2opl");
		oopl.addOOPLEventListener((event, normative_state) -> normative = normative_state);
	}

	private boolean move(String direction) {
		// The event is parsed with the OOPL's own parser and string storage, so its ids match the
		// engine's.
		return oopl.handleEvent(oopl.parser.parseFact("move(franz," + direction + ")", oopl.getProlog().strStorage));
	}

	@Test
	public void eventHasItsEffect() {
		assertTrue(move("right"));
		assertTrue(oopl.doSingleQuery("position(franz,2,1), \\+ position(franz,1,1)"));
	}

	@Test
	public void regimentedEventIsUndone() throws Exception {
		// Loads the same file again through loadFromString, so that path also feeds the
		// regimentation check.
		oopl.loadFromString(new String(Files.readAllBytes(Paths.get("ExampleOrg.2opl"))));
		// Moving left from 1,1 must fail and be undone: the listener sees false, the position is
		// unchanged and viol_bot has not stayed asserted.
		assertFalse(move("left"));
		assertEquals(false, normative);
		assertTrue(oopl.doSingleQuery("position(franz,1,1), \\+ position(franz,0,1), \\+ viol_bot"));
	}

	@Test
	public void sanctionFiresOnceAndStops() {
		move("right");
		move("right");
		move("left");
		move("right");
		// After right, right, left, right exactly one fine of 10 exists, so re-entering the lawn
		// does not fine again.
		assertTrue(oopl.doSingleQuery("on_lawn(franz), findall(F, fine(franz,F), [10])"));
	}

	@Test
	public void normIsFulfilled() {
		move("right");
		// One step right creates the obligation to be back in column 1, with late(franz) as its
		// violation.
		assertTrue(oopl.doSingleQuery("obligation(position(franz,1,_), _, late(franz))"));
		move("left");
		assertFalse(oopl.doSingleQuery("obligation(_,_,_)"));
		assertFalse(oopl.doSingleQuery("late(franz)"));
	}

	@Test
	public void normIsViolated() {
		move("right");
		move("right");
		// A second step right instead of coming back violates the obligation and removes it.
		assertTrue(oopl.doSingleQuery("late(franz), \\+ obligation(_,_,_)"));
	}

	@Test
	public void distributedCycleAndReload() {
		DistributedOOPL distributed = new DistributedOOPL();
		distributed.load("ExampleOrg.2opl", true, "DOOPL");
		distributed.handleEvent("move(franz,right)", true);
		distributed.handleEvent("move(franz,right)", true);
		// Two moves right in the Prolog cycle give position 3,1, a fine of 10 and late(franz);
		// reload must restore the initial facts.
		assertTrue(distributed.prolog.query("position(franz,3,1), fine(franz,10), late(franz)"));
		distributed.reload();
		assertTrue(distributed.prolog.query("position(franz,1,1), fine(franz,0), \\+ late(franz)"));
		distributed.handleEvent("move(franz,left)", true);
		assertTrue(distributed.prolog.query("position(franz,1,1), \\+ viol_bot"));
	}

	@Test
	public void networkActionsAreAnswered() {
		// The network actions also answer in a plain OOPL, without any network traffic.
		assertTrue(oopl.doSingleQuery("atomtest(a), \\+ atomtest(f(a))"));
	}

	@Test
	public void badItemIsRefused() {
		try {
			// A Sanctions item without "=>" must be refused, with the item named in the message.
			new IntOOPL(new StringReader("Facts:\n\tfine(franz, 0).\nSanctions:\n\tfine(franz, 0) fine(franz, 10).\n")).parseOOPLConfiguration(new StringStorage(), "OOPL");
			fail();
		} catch (ParseException e) {
			assertTrue(e.getMessage().contains("fine(franz, 0) fine(franz, 10)"));
		}
	}

	@Test
	public void mainPrintsTheNewPosition() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		// System.out is restored in finally, so a failing main does not swallow the output of
		// later tests.
		try {
			OOPL.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("position(franz,2,1)", printed.toString().trim());
	}
}
