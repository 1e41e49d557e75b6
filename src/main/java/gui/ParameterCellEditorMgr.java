package gui;

import java.awt.Color;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellEditor;

import program.Program;

/**
 * Gives the editor of a parameter cell: a list for the text-coded parameters, a text field that
 * refuses values outside the parameter's range for the numbers. A refused value keeps the editor
 * open when Enter is pressed.
 */
public class ParameterCellEditorMgr {

	private final ParameterTableModel tableModel;
	private TableCellEditor modelComboBoxEditor;

	public ParameterCellEditorMgr(ParameterTableModel tableModel) {
		this.tableModel = tableModel;
	}

	/**
	 * The model list is built again on its next use, for the torque mode then selected.
	 */
	public void resetModelComboBoxEditor() {
		modelComboBoxEditor = null;
	}

	/**
	 * Returns null for a parameter that can't be edited here.
	 */
	public TableCellEditor getParameterCellEditor(int parID, int programIndex) {
		Program p = tableModel.program[programIndex];
		// stored torques are hundredths of Nm, tenths of lbf.in or kgf.cm
		double scale = AppManager.getTorqueUnits() == 2 ? 100.0 : 10.0;
		double nmFactor = scale == 100.0 ? 1 : 10;
		switch (parID) {
		case 2:
			return comboBoxEditor(ComboBoxLists.languages);
		case 4:
		case 14:
		case 102:
		case 104:
		case 108:
		case 110:
		case 126:
			return comboBoxEditor(ComboBoxLists.onOff);
		case 6: // "On program" needs a barcode in at least one program
			if (AppManager.isAtLeastOneProgramBarcodeEntered())
				return comboBoxEditor(ComboBoxLists.barcodeMode);
			return comboBoxEditor(Arrays.copyOf(ComboBoxLists.barcodeMode, 1));
		case 12:
			return checkedEditor(text -> text.matches("[0-9]{1,4}"));
		case 18:
			return comboBoxEditor(ComboBoxLists.units);
		case 36:
			return comboBoxEditor(ComboBoxLists.escOk);
		case 62:
			return comboBoxEditor(ComboBoxLists.unitOrPercentage);
		case 68:
			return comboBoxEditor(ComboBoxLists.ModelDetect);
		case 72: // in # mode only the models with torque unit bounds
			if (modelComboBoxEditor == null) {
				int end = AppManager.getUnitOrPercentageMode() == 0 ? 12 : Model.values().length;
				modelComboBoxEditor = comboBoxEditor(Arrays.copyOfRange(Model.values(), 1, end));
			}
			return modelComboBoxEditor;
		case 76: // speeds are typed in rpm
		case 82:
		case 90:
			if (tableModel.getModel(programIndex) == Model.NONE)
				return null;
			double[] speeds = bounds(ParameterTableModel.parSpeedBounds, tableModel.getModel(programIndex).toString());
			if (parID == 76) // fast speed is not below the final speed
				speeds[0] = p.getParameterValue(82) * 10;
			return rangeEditor(speeds[0], speeds[1], true, false);
		case 78:
			return comboBoxEditor(BreakTime.breakTimeList);
		case 80:
		case 84:
		case 92:
		case 94:
		case 100:
			double[] time = doubleBounds(parID);
			return rangeEditor(time[0], time[1], false, parID != 80);
		case 86: // below the max working time, unless that is off
			time = doubleBounds(parID);
			if (p.getParameterValue(88) != 0)
				time[1] = (p.getParameterValue(88) - 1) / 10.0;
			return rangeEditor(time[0], time[1], false, false);
		case 88: // off, or above the min working time
			time = doubleBounds(parID);
			return rangeEditor((p.getParameterValue(86) + 1) / 10.0, time[1], false, true);
		case 96:
			return comboBoxEditor(ComboBoxLists.sensoRotazione);
		case 106:
			return comboBoxEditor(ComboBoxLists.tipoReset);
		case 112: // torque min and max each stay on their side of the other
			return rangeEditor(doubleBounds(parID)[0] * nmFactor, (p.getParameterValue(114) - 1) / scale, false, false);
		case 114:
			return rangeEditor((p.getParameterValue(112) + 1) / scale, doubleBounds(parID)[1] * nmFactor, false, false);
		case 124: // compensation: +-55 Nm in % mode, the torque bounds less the torque # in # mode
			if (AppManager.getUnitOrPercentageMode() == 1)
				return rangeEditor(-55 * nmFactor, 55 * nmFactor, false, false);
			return rangeEditor((p.getParameterValue(136) - p.getParameterValue(130)) / scale,
					(p.getParameterValue(138) - p.getParameterValue(130)) / scale, false, false);
		case 128:
			return comboBoxEditor(ComboBoxLists.serialPrint);
		case 130: // within the bounds stored for the final speed
			return rangeEditor(p.getParameterValue(136) / scale, p.getParameterValue(138) / scale, false, false);
		case 134: // within the bounds stored for the reverse speed
			return rangeEditor(p.getParameterValue(160) / scale, p.getParameterValue(162) / scale, false, false);
		case 140:
			return checkedEditor(text -> text.matches("[0-9]{0,16}"));
		case 150:
			return comboBoxEditor(ComboBoxLists.taMode);
		case 154: // below the max angle, unless that has no value
			double[] angle = intBounds(parID);
			if (p.getParameterValue(156) != 61111)
				angle[1] = Math.min(angle[1], p.getParameterValue(156) - 1);
			return rangeEditor(angle[0], angle[1], true, false);
		case 156: // above the min angle, unless that has no value
			angle = intBounds(parID);
			if (p.getParameterValue(154) != 61111)
				angle[0] = p.getParameterValue(154) + 1;
			return rangeEditor(angle[0], angle[1], true, false);
		case 158: // from the min torque bound up to below the torque #
			return rangeEditor(p.getParameterValue(136) / scale, (p.getParameterValue(130) - 1) / scale, false, false);
		default: // 74, 98, 152 and the sequence steps
			double[] range = intBounds(parID);
			return rangeEditor(range[0], range[1], true, false);
		}
	}

	private static double[] intBounds(int parID) {
		return bounds(ParameterTableModel.parIntBounds, Integer.toString(parID));
	}

	private static double[] doubleBounds(int parID) {
		return bounds(ParameterTableModel.parDoubleBounds, Integer.toString(parID));
	}

	private static double[] bounds(ResourceBundle bundle, String key) {
		String[] minMax = bundle.getString(key).split(",");
		return new double[] { Double.parseDouble(minMax[0]), Double.parseDouble(minMax[1]) };
	}

	private static <T> TableCellEditor comboBoxEditor(T[] items) {
		return new DefaultCellEditor(new JComboBox<T>(items));
	}

	/**
	 * Off-able parameters also take "Off" or 0.
	 */
	private static TableCellEditor rangeEditor(double min, double max, boolean wholeNumber, boolean offAllowed) {
		return checkedEditor(text -> {
			try {
				double value = wholeNumber ? Integer.parseInt(text) : Double.parseDouble(text);
				return (offAllowed && value == 0) || (value >= min && value <= max);
			} catch (NumberFormatException e) {
				return offAllowed && text.equals("Off");
			}
		});
	}

	/**
	 * A text field editor that won't stop editing while its text is refused.
	 */
	private static TableCellEditor checkedEditor(Predicate<String> accepted) {
		return new DefaultCellEditor(new JTextField()) {
			@Override
			public boolean stopCellEditing() {
				JTextField field = (JTextField) getComponent();
				if (!accepted.test(field.getText())) {
					field.setBorder(new LineBorder(Color.RED));
					return false;
				}
				return super.stopCellEditing();
			}
		};
	}
}
