package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TransferTest {

	private static final String PORT = "/dev/ttyUSB50";

	@BeforeAll
	static void start() throws Exception {
		Gui.start();
	}

	private static void scan() throws Exception {
		Gui.click("Scan ports");
		Gui.answer(JOptionPane.OK_OPTION);
	}

	private static String upload() throws Exception {
		Gui.click("Upload to unit");
		Gui.answer(JOptionPane.OK_OPTION);
		return Gui.answer(JOptionPane.OK_OPTION);
	}

	@Test
	@Order(1)
	void uploadedValuesComeBackFromTheUnit() throws Exception {
		Gui.newProgram();
		Gui.click("Upload to unit");
		assertEquals("Connect the unit and click 'scan ports'.", Gui.answer(JOptionPane.OK_OPTION));
		Process unit = Gui.unit(PORT, "EDU TOP/TA 6.02", "SN 50");
		try {
			scan();
			Gui.set(ParameterTableModel.class, 74, 3, "80");
			Gui.set(OptionsTableModel.class, 2, 1, "Italiano");
			assertEquals("Upload to port " + PORT + " done.", upload());

			Gui.newProgram();
			assertEquals(50, Gui.value(ParameterTableModel.class, 74, 3));
			JFrame old = Gui.frame();
			Gui.click("Load from unit");
			Gui.answer(JOptionPane.YES_OPTION);
			assertEquals("Loaded all programs from the unit on port " + PORT + ".", Gui.answer(JOptionPane.OK_OPTION));
			Gui.waitFor(() -> Gui.showingFrame() != old);
			assertTrue(Gui.frame().getTitle().endsWith("- EDU TOP/TA 6.02"));
			assertEquals(80, Gui.value(ParameterTableModel.class, 74, 3));
			assertEquals("Italiano", Gui.value(OptionsTableModel.class, 2, 1));
		} finally {
			Gui.stop(unit);
		}
	}

	@Test
	void taModesAreRefusedByANonTaUnitThatThenHasNoPrograms() throws Exception {
		Process unit = Gui.unit(PORT, "EDU TOP 6.02", "SN 51");
		try {
			Gui.newProgram();
			scan();
			Gui.set(ParameterTableModel.class, 150, 1, "2");
			assertTrue(upload().startsWith("The unit on port " + PORT + " has no T&A modes."));

			JFrame frame = Gui.frame();
			Gui.click("Load from unit");
			Gui.answer(JOptionPane.YES_OPTION);
			assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("sent no valid programs"));
			assertSame(frame, Gui.frame());
			assertEquals("2", Gui.value(ParameterTableModel.class, 150, 1));
		} finally {
			Gui.stop(unit);
		}
	}

	@Test
	void uploadToAUnitThatStoppedGetsNoResponse() throws Exception {
		Process unit = Gui.unit(PORT, "EDU TOP/TA 6.02", "SN 52");
		Gui.newProgram();
		scan();
		Gui.stop(unit);
		assertTrue(upload().startsWith("No response from the unit on port " + PORT));
	}
}
