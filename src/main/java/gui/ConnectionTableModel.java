package gui;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Table of the serial connection: port, model and serial nr of the unit in use. The port cell
 * lists the ports where a unit answered the last scan; choosing one makes it the unit in use.
 */
public class ConnectionTableModel extends AbstractTableModel {

	private final String[] labels = { "Port", "Model", "Serial nr" };
	private String modelText = "";
	private String serNoText = "";
	private final JComboBox<String> portsBox = new JComboBox<String>();
	private final DefaultCellEditor portsEditor = new DefaultCellEditor(portsBox);

	/**
	 * A rebuilt window lists the ports of the last scan again.
	 */
	public ConnectionTableModel() {
		setPortList();
	}

	/**
	 * Fills the port list from the last scan. The cell shows AppManager's port, which the scan sets
	 * to the first of them.
	 */
	public void setPortList() {
		String[] ports = AppManager.getNamesOfPortsWithEdu();
		if (ports == null)
			return;
		portsBox.setModel(new DefaultComboBoxModel<String>(ports));
		fireTableDataChanged();
	}

	public TableCellEditor getPortsEditor() {
		return portsEditor;
	}

	/**
	 * The port in use, or null before a scan found a unit.
	 */
	public String getPortName() {
		return AppManager.portFound() ? AppManager.getPortName() : null;
	}

	public void setModelText(String text) {
		modelText = text;
		fireTableCellUpdated(1, 1);
	}

	public void setSerNoText(String text) {
		serNoText = text;
		fireTableCellUpdated(2, 1);
	}

	@Override
	public int getRowCount() {
		return labels.length;
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return rowIndex == 0 && columnIndex == 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex == 0)
			return labels[rowIndex];
		switch (rowIndex) {
		case 0:
			return getPortName();
		case 1:
			return modelText;
		default:
			return serNoText;
		}
	}

	/**
	 * Choosing a port makes that port's unit the one in use.
	 */
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		String port = value.toString();
		AppManager.setPortName(port);
		AppManager.setModelName(AppManager.getModelName(port));
		AppManager.setSernr(AppManager.getSernr(port));
		modelText = AppManager.getModelName();
		serNoText = AppManager.getSernr();
		fireTableDataChanged();
	}
}
