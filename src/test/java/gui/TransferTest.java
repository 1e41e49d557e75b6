package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import program.ParametersLoader;
import program.Program;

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
		// No scan has run yet, so Upload only asks the user to connect the unit and scan.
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
			// The loaded programs open in a new frame, so the test waits until the showing frame
			// is no longer the old one.
			Gui.answer(JOptionPane.YES_OPTION);
			assertEquals("Loaded all programs from the unit on port " + PORT + ".", Gui.answer(JOptionPane.OK_OPTION));
			Gui.waitFor(() -> Gui.showingFrame() != old);
			// The new title ends with the unit's model line, and the values uploaded above come
			// back from the unit.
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
			// On a unit whose model line lacks "/TA", setting ID 150 of program 1 to 2 gets the
			// upload refused.
			Gui.set(ParameterTableModel.class, 150, 1, "2");
			assertTrue(upload().startsWith("The unit on port " + PORT + " has no T&A modes."));

			JFrame frame = Gui.frame();
			Gui.click("Load from unit");
			Gui.answer(JOptionPane.YES_OPTION);
			assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("sent no valid programs"));
			// A load that brings no valid programs keeps the same frame and its values.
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
		// Stopping the unit after the scan leaves its port chosen but silent, so no finally is
		// needed.
		Gui.stop(unit);
		assertTrue(upload().startsWith("No response from the unit on port " + PORT));
	}

	@Test
	void aSingleProgramUploads() throws Exception {
		Process unit = Gui.unit(PORT, "EDU TOP/TA 6.02", "SN 53");
		try {
			// UploaderProgress is built on the event thread, and a ProgramUploader holding only
			// default program 1 is then run without the button.
			UploaderProgress progress = Gui.onEdt(() -> new UploaderProgress(Gui.frame(), "Uploading...", "", 0, 100, PORT));
			new ProgramUploader(PORT, new Program[] { ParametersLoader.loadDefaultPrograms()[1] }, AppManager.msBetweenWrites, true, progress).execute();
			assertEquals("Upload to port " + PORT + " done.", Gui.answer(JOptionPane.OK_OPTION));
		} finally {
			Gui.stop(unit);
		}
	}

	@Test
	void aRefusedUploadSendsNoProgramAndAFailedOneClosesThePort() throws Exception {
		String port = "/dev/ttyUSB51";
		// heard is filled with the lines the mute unit receives while the test polls it.
		List<String> heard = new CopyOnWriteArrayList<String>();
		Process unit = Gui.muteUnit(port, "EDU TOP 6.02", heard);
		try {
			Gui.newProgram();
			scan();
			Gui.set(ParameterTableModel.class, 150, 1, "2");
			assertTrue(upload().startsWith("The unit on port " + port + " has no T&A modes."));
			// A refused upload still sends "end" but never "progr", so no program reaches the
			// unit.
			Gui.waitFor(() -> heard.contains("end"));
			assertFalse(heard.contains("progr"));

			Gui.set(ParameterTableModel.class, 150, 1, "Off");
			// The mute unit echoes nothing, so the upload gives up after 50 tries. openOn must
			// then report the port as closed, with a count of 0.
			assertEquals("Upload to port " + port + " failed: the unit did not echo a line after 50 tries.", upload());
			Gui.waitFor(() -> Gui.openOn(port) == 0);
		} finally {
			Gui.stop(unit);
		}
	}
}
