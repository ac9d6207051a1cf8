/*
 * Puts a Swing window over one DistributedOOPL. The constructor loads the program, subscribes the
 * window to the environment's event notices and to its network node's transfer notices, and only
 * then starts the node at the given port. All buttons share one ActionListener that reads the
 * button's command and the trimmed field. Every load, reload, event or query runs while holding
 * the lock on oopl.prolog; the network node locks the engine it got from getProlog the same way
 * when answering remote messages. All output goes through write, which appends one line to the
 * read-only log.
 */
package oopl.GUI;

import aplprolog.Parsing.ParseException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import oopl.DistributedOOPL;
import oopl.OOPLEventListener;
import oopl.OOPLNetworkListener;

/**
 * The window of an OOPL-environment: a field for events and queries, buttons to handle, ask, load
 * and reload, and a log of what the environment and its network node do.
 */
public class GUI extends JFrame implements ActionListener, OOPLEventListener, OOPLNetworkListener {

	private final DistributedOOPL	oopl;
	private final String			type;
	/**
	 * The single input line: an event term for Event, a query for Query; Load... and Reload ignore
	 * it.
	 */
	private final JTextField		input	= new JTextField(30);
	private final JTextArea			log		= new JTextArea(20, 60);

	/**
	 * Opens the window.
	 * @param oopl the environment
	 * @param file the organisation program to load
	 * @param type the type to load it as: DOOPL, OOPL or COMBI
	 * @param scrollPane the pane that shows the log
	 * @param port the port that the environment's network node listens at
	 */
	public GUI(DistributedOOPL oopl, String file, String type, JScrollPane scrollPane, int port) {
		super("OOPL: " + file);
		this.oopl = oopl;
		this.type = type;
		// The program is loaded before any listener is attached, and the type kept in the type
		// field is reused for every later Load....
		oopl.load(file, true, type);
		oopl.addOOPLEventListener(this);
		// The window listens before setPort creates and starts the new server, so the node's
		// notices from starting up also reach the log.
		oopl.getNetworkNode().addListener(this);
		oopl.getNetworkNode().setPort(port, true);
		JPanel controls = new JPanel();
		controls.add(input);
		// Each label is also the button's action command, and actionPerformed compares against
		// these strings, so renaming a button changes which branch it takes.
		for (String command : new String[] { "Event", "Query", "Load...", "Reload" }) {
			JButton button = new JButton(command);
			button.addActionListener(this);
			controls.add(button);
		}
		log.setEditable(false);
		scrollPane.setViewportView(log);
		add(controls, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
		// Closing the window ends the whole JVM, including the network node's threads.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
		setVisible(true);
		write("Loaded " + file + " as " + type);
	}

	/**
	 * Carries out a button's command.
	 */
	public void actionPerformed(ActionEvent e) {
		// file stays null unless Load... picks a file, and that is how the locked block below
		// tells a load from the other commands.
		String command = e.getActionCommand(), text = input.getText().trim(), file = null;
		if (command.equals("Load...")) {
			JFileChooser chooser = new JFileChooser(".");
			// Cancelling the chooser returns before the lock is taken, so nothing is changed or
			// logged.
			if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
				return;
			file = chooser.getSelectedFile().getPath();
		}
		synchronized (oopl.prolog) {
			try {
				// The order matters: a chosen file wins, Reload ignores the field, an empty field
				// stops Event and Query, and anything else is a Query, logged as the query and the
				// harvester text, or "no", e.g. "?- position(franz,X,Y)  position(franz,2,1)".
				if (file != null) {
					oopl.load(file, true, type);
					write("Loaded " + file + " as " + type);
				} else if (command.equals("Reload")) {
					oopl.reload();
					write("Reloaded");
				} else if (text.isEmpty())
					write(command + ": the field is empty");
				else if (command.equals("Event"))
					oopl.handleEvent(text, true);
				else
					write("?- " + text + "  " + (oopl.prolog.query(text) ? oopl.prolog.harvester.text : "no"));
			} catch (ParseException ex) {
				// A text the parser refuses is logged with the command, e.g. "Query: not a term:
				// move("; other exceptions are not caught here.
				write(command + ": not a term: " + text);
			}
		}
	}

	/**
	 * Logs a handled event.
	 */
	public void handleEvent(int[] event, boolean normative_state) {
		// A false normative_state is logged as "undone", meaning the environment took the event
		// back; the event is shown as text decoded from its cells at position 0.
		write("Event " + oopl.prolog.mp.toText(event, 0) + (normative_state ? " handled" : " undone"));
	}

	/**
	 * Logs a message.
	 */
	public void notifyMessageTransfer(String date, String ip_sender, String ip_receiver, String message, boolean isReceived) {
		// Received messages show who sent them, and sent messages show where they went.
		write(date + (isReceived ? " received from " + ip_sender : " sent to " + ip_receiver) + ": " + message);
	}

	/**
	 * Logs a network event.
	 */
	public void notifyOverheadEvent(String date, String message) {
		write(date + " " + message);
	}

	private void write(String line) {
		log.append(line + "\n");
	}
}
