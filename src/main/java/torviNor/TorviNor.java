/*
 * Starts the application by setting the system look and feel, then opening a GUI over a new
 * DistributedOOPL with ExampleOrg.2opl, type DOOPL, a scroll pane and port 6788.
 */
package torviNor;

import javax.swing.JScrollPane;
import javax.swing.UIManager;

import oopl.DistributedOOPL;
import oopl.GUI.GUI;

/**
 * A starter class.
 */
public class TorviNor {
	DistributedOOPL oopl = new DistributedOOPL();
	GUI g;
	
	
	
	/**
	 * Creates everything
	 */
	public TorviNor()
	{
		try {
			// A failure is only printed and the default look stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		g = new GUI(oopl,"ExampleOrg.2opl", "DOOPL",new JScrollPane(),6788);
	}
	
	/**
	 * The main-method which starts an instance of the class.
	 * @param args argument-string-array
	 */
	public static void main(String[] args) {
		new TorviNor();
	} 
}
