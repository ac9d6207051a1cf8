/*
 * Drives the window that TorviNor builds on ExampleOrg.2opl through its own field and buttons.
 * find searches the component tree depth-first by class and, for buttons, by label. enter sets the
 * field and clicks on the Swing thread and waits for it, so actionPerformed has finished before
 * the next assertion. The log is checked for the exact lines that GUI writes.
 */
package torviNor;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import oopl.GUI.GUI;

import org.junit.Test;

/**
 * The window on ExampleOrg.2opl, driven through its own field and buttons (needs a display).
 */
public class TorviNorTest {

	private static Component find(Container container, Class<?> type, String text) {
		for (Component component : container.getComponents()) {
			// The cast to AbstractButton happens only when a label is given, and callers give one
			// only for JButton.
			if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText())))
				return component;
			Component found = component instanceof Container ? find((Container) component, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static void enter(GUI gui, String text, String button) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) find(gui, JTextField.class, null)).setText(text);
			((JButton) find(gui, JButton.class, button)).doClick();
		});
	}

	@Test
	public void windowHandlesEventsQueriesMessagesAndReload() throws Exception {
		GUI gui = new TorviNor().g;
		JTextArea log = (JTextArea) find(gui, JTextArea.class, null);
		enter(gui, "move(franz,right)", "Event");
		enter(gui, "position(franz,X,Y)", "Query");
		assertTrue(log.getText().contains("Event move(franz,right) handled\n?- position(franz,X,Y)  position(franz,2,1)\n"));
		enter(gui, "move(franz,right)", "Event");
		// The fined(franz) event arrives later than the click that caused it, so it is polled for
		// up to about five seconds.
		for (int i = 0; i < 100 && !log.getText().contains("Event fined(franz) handled"); i++)
			Thread.sleep(50);
		assertTrue(log.getText().contains("Event fined(franz) handled"));
		enter(gui, "", "Event");
		enter(gui, "move(", "Query");
		// An empty Event and an unparsable Query are each logged and change nothing.
		assertTrue(log.getText().endsWith("Event: the field is empty\nQuery: not a term: move(\n"));
		enter(gui, "", "Reload");
		enter(gui, "position(franz,X,Y)", "Query");
		// Reload puts franz back at 1,1, after the two moves right.
		assertTrue(log.getText().endsWith("Reloaded\n?- position(franz,X,Y)  position(franz,1,1)\n"));
	}
}
