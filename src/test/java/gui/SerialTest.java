package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SerialTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		Gui.start();
		Gui.newProgram();
	}

	private static Object connection(int row) throws Exception {
		JTable t = Gui.table(ConnectionTableModel.class);
		return Gui.onEdt(() -> t.getValueAt(row, 1));
	}

	@Test
	void scanFindsTheUnitAndANonTaUnitSwitchesTaModesOff() throws Exception {
		Process unit = Gui.unit("/dev/ttyUSB40", "EDU TOP 6.02", "SN 40");
		try {
			// ID 150 of program 2 is set before the scan, so a model line without "/TA" can be
			// seen to turn it Off.
			Gui.set(ParameterTableModel.class, 150, 2, "1");
			Gui.click("Scan ports");
			assertEquals("Detected EDU TOP 6.02\non port /dev/ttyUSB40", Gui.answer(JOptionPane.OK_OPTION));
			assertEquals("/dev/ttyUSB40", connection(0));
			assertEquals("EDU TOP 6.02", connection(1));
			assertEquals("SN 40", connection(2));
			assertNotNull(Gui.button("Open terminal"));
			assertEquals("Off", Gui.value(ParameterTableModel.class, 150, 2));
		} finally {
			Gui.stop(unit);
		}
	}

	@Test
	void oldFirmwareIsNotDetected() throws Exception {
		// The scan refuses a 5.10 model line, and its message asks for a v6 unit.
		Process unit = Gui.unit("/dev/ttyUSB40", "EDU TOP/TA 5.10", "SN 40");
		try {
			Gui.click("Scan ports");
			assertTrue(Gui.answer(JOptionPane.OK_OPTION).startsWith("Failed to detect EDU v6. unit"));
		} finally {
			Gui.stop(unit);
		}
	}

	@Test
	void terminalShowsWhatTheUnitPrintsAndSavesIt() throws Exception {
		Process unit = Gui.unit("/dev/ttyUSB40", "EDU TOP/TA 6.02", "SN 40");
		try {
			Gui.click("Scan ports");
			Gui.answer(JOptionPane.OK_OPTION);
			Gui.click("Open terminal");
			JTextArea console = Gui.inDialog(JTextArea.class);
			// The unit process passes each line from its standard input to the serial line, so the
			// console should show it ending in \r\n.
			unit.getOutputStream().write("torque 4.52 Nm OK\n".getBytes(StandardCharsets.US_ASCII));
			unit.getOutputStream().flush();
			Gui.waitFor(() -> console.getText().contains("torque 4.52 Nm OK\r\n"));

			JDialog terminal = (JDialog) SwingUtilities.getWindowAncestor(console);
			// The Save button is found by its text inside the terminal dialog, and the chosen name
			// "log" is written as log.txt.
			Gui.click(Gui.find(terminal, JButton.class).stream().filter(b -> "Save".equals(b.getText())).findFirst().get());
			Gui.choose(dir.resolve("log").toFile());
			Gui.waitFor(() -> Files.exists(dir.resolve("log.txt")));
			assertTrue(Files.readString(dir.resolve("log.txt")).contains("torque 4.52 Nm OK"));
			SwingUtilities.invokeLater(() -> terminal.dispatchEvent(new WindowEvent(terminal, WindowEvent.WINDOW_CLOSING)));
		} finally {
			Gui.stop(unit);
		}
	}

	@Test
	void secondOfTwoUnitsCanBeChosen() throws Exception {
		Process first = Gui.unit("/dev/ttyUSB40", "EDU TOP/TA 6.02", "SN 40");
		Process second = Gui.unit("/dev/ttyUSB41", "EDU TOP 6.03", "SN 41");
		try {
			Gui.click("Scan ports");
			assertTrue(Gui.answer(JOptionPane.OK_OPTION).startsWith("More than one unit is connected."));
			// Which of the two ports the scan picks is not fixed, so the test reads row 0 and
			// switches to the other port.
			boolean firstInUse = "/dev/ttyUSB40".equals(connection(0));
			String other = firstInUse ? "/dev/ttyUSB41" : "/dev/ttyUSB40";
			JTable t = Gui.table(ConnectionTableModel.class);
			Gui.onEdt(() -> {
				// Starting an edit on row 0 exposes the port combo box. Choosing the other port
				// updates AppManager and the model and serial rows.
				t.editCellAt(0, 1);
				((JComboBox<?>) t.getEditorComponent()).setSelectedItem(other);
				return null;
			});
			assertEquals(other, connection(0));
			assertEquals(other, AppManager.getPortName());
			assertEquals(firstInUse ? "EDU TOP 6.03" : "EDU TOP/TA 6.02", connection(1));
			assertEquals(firstInUse ? "SN 41" : "SN 40", connection(2));
		} finally {
			Gui.stop(first);
			Gui.stop(second);
		}
	}
}
