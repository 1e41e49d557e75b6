/*
 * Fixed option texts for the list-type parameters: ParameterCellEditorMgr builds its list editors
 * from these arrays, and SequenceTableModel turns a stored value back into text by using it as an
 * index.
 */
package gui;

/**
 * Texts of the list parameters; the index is the stored value (units start at stored value 2).
 */
public class ComboBoxLists {
	public static final String[] languages = {"English", "Italiano", "Espanol", "Deutsch", "Francais", "Portugues"};
	public static final String[] onOff = {"Off", "On"};
	public static final String[] units = {"Nm", "lbf.in", "kgf.cm"};
	public static final String[] escOk = {"ESC", "OK"};
	public static final String[] unitOrPercentage = {"#", "%"};
	public static final String[] ModelDetect = {"Manual", "Auto"};
	public static final String[] sensoRotazione = {"CW", "CCW"};
	public static final String[] tipoReset = {"Manual", "Auto"};
	public static final String[] serialPrint = {"Off", "Short", "Full"};
	public static final String[] taMode = {"Off", "1", "2", "3", "4", "5", "6"};
	/**
	 * Parameter 6's editor offers only the first entry, "Off", until some program holds a barcode.
	 */
	public static final String[] barcodeMode = {"Off", "On program"};
}
