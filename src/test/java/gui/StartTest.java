/*
 * Checks the first window: its title, which buttons exist before any program is open, and that
 * only the connection table shows. It also checks that closing asks "Exit?" and that answering No
 * keeps the frame.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void startShowsTheFirstButtonsAndClosingAsksExit() throws Exception {
		Gui.start();
		JFrame frame = Gui.frame();
		assertEquals("EDU EXPAND v1.2.0 for control unit v6.00-6.03", frame.getTitle());
		for (String shown : new String[] { "New program", "Load from file", "Load from unit", "Scan ports", "Help" })
			assertNotNull(Gui.button(shown), shown);
		for (String hidden : new String[] { "Upload to unit", "Save to file", "Open terminal" })
			assertNull(Gui.button(hidden), hidden);
		assertTrue(Gui.onEdt(() -> Gui.table(ConnectionTableModel.class).isShowing()));
		assertTrue(Gui.onEdt(() -> !Gui.table(ParameterTableModel.class).isShowing()));

		// The close event is posted with invokeLater, so the test thread stays free to answer the
		// "Exit?" dialog while it is up.
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertEquals("Exit?", Gui.answer(JOptionPane.NO_OPTION));
		assertTrue(Gui.onEdt(frame::isShowing));
	}
}
