/*
 * Uses the real window to check that parameter cell editors refuse out-of-range text and keep the
 * old value, that ranges follow partner parameters and the chosen model, and that list editors
 * follow the torque mode and the entered barcodes. Each test starts from New program, so edits
 * don't carry over from one test to the next.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EditorTest {

	/**
	 * Starts the application once for the whole run, then resets to the default programs before
	 * each test.
	 */
	@BeforeEach
	void newProgram() throws Exception {
		if (Gui.showingFrame() == null)
			Gui.start();
		Gui.newProgram();
	}

	/** The items of the list editor the table opens on that cell. */
	private static List<Object> listItems(Class<?> modelClass, int parID, int column) throws Exception {
		JTable t = Gui.table(modelClass);
		return Gui.onEdt(() -> {
			t.editCellAt(((ParameterTableModel) t.getModel()).parameterIDs.indexOf(parID), column);
			JComboBox<?> box = (JComboBox<?>) t.getEditorComponent();
			List<Object> items = new ArrayList<Object>();
			for (int i = 0; i < box.getItemCount(); i++)
				items.add(box.getItemAt(i));
			// removeEditor drops the open edit without stopping it, so nothing is written.
			t.removeEditor();
			return items;
		});
	}

	@Test
	void outOfRangeValueIsRefusedAndInRangeStored() throws Exception {
		assertFalse(Gui.edit(ParameterTableModel.class, 74, 1, "150"));
		assertEquals(50, Gui.value(ParameterTableModel.class, 74, 1));
		assertTrue(Gui.edit(ParameterTableModel.class, 74, 1, "80"));
		assertEquals(80, Gui.value(ParameterTableModel.class, 74, 1));
	}

	@Test
	void boundsFollowThePartnerValueAndTheModel() throws Exception {
		assertTrue(Gui.edit(ParameterTableModel.class, 88, 1, "2.5"));
		assertEquals(2.5, Gui.value(ParameterTableModel.class, 88, 1));
		// With the max working time stored in tenths as 25, the min's upper bound is (25 - 1) / 10
		// = 2.4, so 3.0 is refused.
		assertFalse(Gui.edit(ParameterTableModel.class, 86, 1, "3.0"), "min working time above the max");
		assertTrue(Gui.edit(ParameterTableModel.class, 86, 1, "1.0"));
		assertTrue(Gui.edit(ParameterTableModel.class, 88, 1, "Off"));
		assertEquals("Off", Gui.value(ParameterTableModel.class, 88, 1));

		JTable programs = Gui.table(ParameterTableModel.class);
		// Without a model the speed editors are null, so the cell has no editor.
		assertNull(Gui.onEdt(() -> programs.getCellEditor(((ParameterTableModel) programs.getModel()).parameterIDs.indexOf(82), 1)),
				"no speed without a model");
		Gui.set(ParameterTableModel.class, 72, 1, Model.PLUTO10);
		assertFalse(Gui.edit(ParameterTableModel.class, 82, 1, "1000"), "above the model's max speed");
		assertTrue(Gui.edit(ParameterTableModel.class, 82, 1, "600"));
		assertEquals(600, Gui.value(ParameterTableModel.class, 82, 1));

		assertFalse(Gui.edit(OptionsTableModel.class, 12, 1, "12345"));
		assertTrue(Gui.edit(OptionsTableModel.class, 12, 1, "12"));
		// The value reads back as four digits: "12" becomes "1200", and a typed "0012" keeps its
		// leading zeros.
		assertEquals("1200", Gui.value(OptionsTableModel.class, 12, 1));
		assertTrue(Gui.edit(OptionsTableModel.class, 12, 1, "0012"));
		assertEquals("0012", Gui.value(OptionsTableModel.class, 12, 1));
		assertTrue(Gui.edit(ParameterTableModel.class, 112, 1, "1.14"));
		assertEquals(1.14, Gui.value(ParameterTableModel.class, 112, 1));
	}

	@Test
	void listsFollowTheTorqueModeAndTheBarcodes() throws Exception {
		// The default % mode lists all 16 models; after switching to #, the list stops before
		// ordinal 12 and leaves 11 models.
		assertEquals(16, listItems(ParameterTableModel.class, 72, 1).size());
		Gui.set(OptionsTableModel.class, 62, 1, "#");
		List<Object> numberModels = listItems(ParameterTableModel.class, 72, 1);
		assertEquals(11, numberModels.size());
		assertFalse(numberModels.contains(Model.PLUTO15A));

		// Typing a barcode into parameter 140 of column 5 adds "On program" to the barcode mode
		// list.
		assertEquals(List.of("Off"), listItems(SequenceTableModel.class, 6, 1));
		assertTrue(Gui.edit(ParameterTableModel.class, 140, 5, "123456"));
		assertEquals(List.of("Off", "On program"), listItems(SequenceTableModel.class, 6, 1));
	}
}
