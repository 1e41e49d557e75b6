/*
 * Edits the sequence table of a new program, which has 10 rows, then checks that the values show
 * in the table and reach the saved .kol file.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SequenceTest {

	@TempDir
	Path dir;

	@Test
	void sequenceEditsAreShownAndSaved() throws Exception {
		Gui.start();
		Gui.newProgram();
		assertEquals(10, Gui.model(SequenceTableModel.class).getRowCount());
		Gui.set(SequenceTableModel.class, 4, 1, "On");
		// Gui.edit reports whether the table accepted the value: it refuses 9 for ID 20 and takes
		// 3.
		assertFalse(Gui.edit(SequenceTableModel.class, 20, 1, "9"));
		assertTrue(Gui.edit(SequenceTableModel.class, 20, 1, "3"));
		assertTrue(Gui.edit(ParameterTableModel.class, 140, 3, "42"));
		Gui.set(SequenceTableModel.class, 6, 1, "On program");
		assertEquals("On", Gui.value(SequenceTableModel.class, 4, 1));
		assertEquals(3, Gui.value(SequenceTableModel.class, 20, 1));
		assertEquals("On program", Gui.value(SequenceTableModel.class, 6, 1));

		Gui.click("Save to file");
		Gui.choose(dir.resolve("SEQ").toFile());
		Gui.waitFor(() -> Files.exists(dir.resolve("SEQ.kol")));
		List<String> lines = Files.readAllLines(dir.resolve("SEQ.kol"));
		// "On" and "On program" are both saved as 1, and 42 for ID 140 is saved as 4200. The file
		// also holds 3,148,2, a line this test never sets.
		assertTrue(lines.containsAll(List.of("0,4,1", "0,6,1", "0,20,3", "3,140,4200", "3,148,2")), lines.toString());
	}
}
