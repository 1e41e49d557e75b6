/*
 * Checks the rules that tie parameter values together. Every row of the three tables must have a
 * name, a value and a tooltip. Picking a model in one program changes linked values in that
 * program only. Switching option 62 to "#" resets program 4, and later edits there are clamped and
 * rescaled. Each test starts from a new program, so none depends on what another changed.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ParameterRulesTest {

	@BeforeEach
	void newProgram() throws Exception {
		// The frame is started once and reused, and newProgram then puts the defaults back before
		// each test.
		if (Gui.showingFrame() == null)
			Gui.start();
		Gui.newProgram();
	}

	@Test
	void everyRowHasANameAValueAndATooltip() throws Exception {
		for (Class<?> table : new Class<?>[] { ParameterTableModel.class, SequenceTableModel.class, OptionsTableModel.class }) {
			ParameterTableModel model = Gui.model(table);
			Gui.onEdt(() -> {
				for (int row = 0; row < model.getRowCount(); row++) {
					assertTrue(model.getValueAt(row, 0).toString().startsWith(" "), "name of " + model.getParameterIDAtRow(row));
					assertNotNull(model.getValueAt(row, 1));
					// The tooltip result is ignored, so the loop only checks that building it
					// works for every row.
					model.getToolTipText(row, 1);
				}
				return null;
			});
		}
		ParameterTableModel programs = Gui.model(ParameterTableModel.class);
		// parameterIDs maps an ID to its row, so the tooltip for ID 98 is found wherever that row
		// sits.
		assertEquals("<html>range: 0 to 100</html>", Gui.onEdt(() -> programs.getToolTipText(programs.parameterIDs.indexOf(98), 1)));
	}

	@Test
	void modelSetsItsMaxSpeedInPercentMode() throws Exception {
		Gui.set(ParameterTableModel.class, 72, 2, Model.PLUTO10);
		assertEquals(Model.PLUTO10, Gui.value(ParameterTableModel.class, 72, 2));
		// Only program 2 follows the chosen model to 900, while program 1 keeps its default of
		// 500.
		assertEquals(900, Gui.value(ParameterTableModel.class, 82, 2));
		assertEquals(900, Gui.value(ParameterTableModel.class, 90, 2));
		assertEquals(500, Gui.value(ParameterTableModel.class, 82, 1));
	}

	@Test
	void numberModeResetsTorquesAndSpeedsThenSpeedAndUnitsKeepThemInBounds() throws Exception {
		Gui.set(OptionsTableModel.class, 62, 1, "#");
		assertEquals(Model.PLUTO10, Gui.value(ParameterTableModel.class, 72, 4));
		assertEquals(520, Gui.value(ParameterTableModel.class, 82, 4));
		assertEquals(4.52, Gui.value(ParameterTableModel.class, 130, 4));
		assertEquals(900, Gui.value(ParameterTableModel.class, 90, 4));
		assertEquals(5.0, Gui.value(ParameterTableModel.class, 134, 4));
		assertEquals("On", Gui.value(ParameterTableModel.class, 126, 4));

		Gui.set(ParameterTableModel.class, 130, 4, "7.00");
		assertEquals(7.0, Gui.value(ParameterTableModel.class, 130, 4));
		// Raising ID 82 from 520 to 900 lowers the top allowed for ID 130, so the 7.0 set above
		// falls back to 5.0.
		Gui.set(ParameterTableModel.class, 82, 4, "900");
		assertEquals(5.0, Gui.value(ParameterTableModel.class, 130, 4), "clamped to the max torque at 900 rpm");

		// Only the unit option changes here, yet the stored 5.0 becomes 44.2.
		Gui.set(OptionsTableModel.class, 18, 1, "lbf.in");
		assertEquals(44.2, Gui.value(ParameterTableModel.class, 130, 4), "rescaled into the lbf.in bounds");
	}
}
