/*
 * Saves and loads a set of programs as a .kol text file, both through the buttons and file chooser
 * and directly through ProgramFileMgr. Each file line holds the program, the ID and the value:
 * setting ID 74 of program 3 to 80 gives "3,74,80". Options and sequence entries go to program 0.
 * The frame is started once, and every test in the class shares one temp folder.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import program.ParametersLoader;
import program.Program;
import program.ProgramFileMgr;

class ProgramFileTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		Gui.start();
	}

	@Test
	void newProgramShowsTheDefaults() throws Exception {
		Gui.newProgram();
		assertTrue(Gui.frame().getTitle().endsWith("- new program"));
		assertTrue(Gui.onEdt(() -> Gui.table(ParameterTableModel.class).isShowing()));
		assertEquals(500, Gui.value(ParameterTableModel.class, 82, 1));
		assertEquals("Nm", Gui.value(OptionsTableModel.class, 18, 1));
		assertEquals("Off", Gui.value(SequenceTableModel.class, 4, 1));

		// Program 0 has 17 entries and no ID 72, and programs 1 to 8 have 46 each, which is why a
		// saved file has 17 + 8 × 46 = 385 lines.
		Program[] defaults = ParametersLoader.loadDefaultPrograms();
		assertEquals(9, defaults.length);
		assertEquals(17, defaults[0].size());
		assertNull(defaults[0].getParameterValue(72));
		assertEquals(46, defaults[8].size());
		assertEquals(8, defaults[8].getProgramNumber());
		assertEquals(61111, defaults[8].getParameterValue(154));
	}

	@Test
	void savedFileLoadsBack() throws Exception {
		Gui.newProgram();
		Gui.set(OptionsTableModel.class, 2, 1, "Italiano");
		Gui.set(ParameterTableModel.class, 74, 3, "80");
		Gui.click("Save to file");
		// The name is given without an extension, and the file written is SET01.kol. The title
		// shows SET01 after saving and SET01.kol after loading.
		Gui.choose(dir.resolve("SET01").toFile());
		// The test waits for the title before reading the file, so the save has finished by then.
		Gui.waitFor(() -> Gui.showingFrame().getTitle().endsWith("- SET01"));
		List<String> lines = Files.readAllLines(dir.resolve("SET01.kol"));
		// The Italiano language option is stored as value 1 in program 0, and it is the first
		// line.
		assertEquals("0,2,1", lines.get(0));
		assertEquals(17 + 8 * 46, lines.size());
		assertTrue(lines.contains("3,74,80"));

		Gui.newProgram();
		assertEquals(50, Gui.value(ParameterTableModel.class, 74, 3));
		File saved = dir.resolve("SET01.kol").toFile();
		Gui.click("Load from file");
		Gui.choose(saved);
		Gui.waitFor(() -> Gui.showingFrame().getTitle().endsWith("- SET01.kol"));
		assertEquals(80, Gui.value(ParameterTableModel.class, 74, 3));
		assertEquals("Italiano", Gui.value(OptionsTableModel.class, 2, 1));
	}

	@Test
	void invalidFileIsRefusedAndTheChooserOpensAgain() throws Exception {
		Path bad = dir.resolve("bad.kol");
		// The second line is not three comma-separated numbers, so the whole file is refused.
		Files.writeString(bad, "0,2,1\r\nnot a line\r\n");
		Gui.click("Load from file");
		Gui.choose(bad.toFile());
		assertEquals("Invalid file.", Gui.answer(JOptionPane.OK_OPTION));
		assertNotNull(Gui.inDialog(JFileChooser.class));
		// Choosing nothing closes the reopened chooser, so it is not left open for the next test.
		Gui.choose(null);
	}

	@Test
	void fileRulesNeedEveryProgramWithExactlyItsIds() throws Exception {
		ProgramFileMgr mgr = new ProgramFileMgr();
		Path file = dir.resolve("rules.kol");
		mgr.toFileForUSB(ParametersLoader.loadDefaultPrograms(), file.toString());
		String text = Files.readString(file);
		assertEquals(9, mgr.programsFromText(text).length);
		// The saved text ends each line with \r\n, which the regex and replacements rely on.
		// programsFromText returns null unless programs 0 to 8 are all present, each with exactly
		// its own IDs and numeric values.
		assertNull(mgr.programsFromText(text.replaceAll("(?m)^8,.*\r\n", "")), "program 8 missing");
		assertNull(mgr.programsFromText(text + "1,71,0\r\n"), "an ID program 1 doesn't hold");
		assertNull(mgr.programsFromText(text + "9,72,0\r\n"), "program 9");
		assertNull(mgr.programsFromText(text.replace("1,74,50", "1,74,5x")), "not a number");
		assertNull(mgr.programsFromText(text.replace("1,74,50\r\n", "")), "one ID missing");
	}
}
