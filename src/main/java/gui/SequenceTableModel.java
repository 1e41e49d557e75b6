/*
 * Shows program 0's sequence and barcode settings in a two-column table. The rows are the IDs in
 * sequenceTableParameters that program 0 holds, in the printer's ascending ID order, and each edit
 * writes to program 0 through setEntry. On/off and barcode mode are shown as list text and turned
 * back into numbers through parTextToNr when edited.
 */
package gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.MissingResourceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import program.Program;
import program.ProgramPrinter;

/**
 * Table of the sequence settings. Every column reads and writes program 0.
 */
public class SequenceTableModel extends ParameterTableModel {

	private static Logger logger = LogManager.getLogger();

	/**
	 * Parameter IDs shown in the sequence table, sorted for binary search
	 */
	private final int[] sequenceTableParameters={4,6,20,22,24,26,28,30,32,34};

	public SequenceTableModel(Program[] programs) {
		this.program=programs;
		// With null programs this constructor doesn't assign parameterIDs; it only logs an error.
		if(program==null) {
			logger.error("Table constructed with null program");
		}
		else parameterIDs=getRowToIDCorrespondence(program[0]);
	}

	/**
	 * row ---> IDparameter, in the printer's order of IDs
	 */
	private ArrayList<Integer> getRowToIDCorrespondence(Program program) {
		ArrayList<Integer> rtn= new ArrayList<Integer>(16);
		ProgramPrinter printer= new ProgramPrinter(program);
		while(printer.hasNext()) {
			int id=printer.nextCodeOnly();
			// binarySearch relies on sequenceTableParameters staying sorted; an ID added out of
			// order may not be found, and its row would then be left out.
			if(Arrays.binarySearch(sequenceTableParameters,id)>=0) {
				rtn.add(id);
			}
		}
		return rtn;
	}

	@Override
	protected int getProgramsIndex(int i) {
		return 0;
	}

	public int getColumnCount() {
		return 2; //column1: names, column2: values
	}

	public String getColumnName(int columnIndex) {
		switch(columnIndex){
		case COL_INDEX_NAMES:
			return "Sequence";
		default:
			return null;
		}
	}

	public void setValueAt(Object value,int row,int col){
		int parameterID=getParameterIDAtRow(row);
		String textValue=value.toString();
		try {
			// Sequence and barcode mode are shown as text; the steps are plain numbers.
			if(parameterID==4 || parameterID==6)
				textValue=parTextToNr.getString(textValue);
			// Text from a list has already been mapped through parTextToNr; a step such as "3" is
			// parsed as it is.
			Integer i=Integer.parseInt(textValue);
			logger.info("Setting value row,col,parID,parName,value.class,value.toString,actual_value: "+row+","+col+","+parameterID+","+getParameterNameAtRow(row)+","+value.getClass()+","+value+","+i);
			program[0].setEntry(parameterID, i);
		}
		catch (MissingResourceException e) {
			logger.error("Failed to find numerical value for parID,text "+parameterID+","+textValue, e);
		}
		catch (NumberFormatException nfe) {
			logger.error("Couldn't parse value of parID "+parameterID+" for text "+textValue, nfe);
		}
		// After either failure program 0 is unchanged, but the cell is still refreshed so it shows
		// the stored value again.
		fireTableCellUpdated(row, col);
	}

	public Object getValueAt(int rowIndex, int columnIndex){
		if(columnIndex==0)
			return getValueAtNames(rowIndex);
		return getValueAtParameters(rowIndex,columnIndex);
	}

	@Override
	protected Object getValueAtParameters(int rowIndex, int columnIndex) {
		int parameterID=getParameterIDAtRow(rowIndex);
		// The stored value is used directly as an index, so ID 4 stored as 1 shows "On" and ID 6
		// stored as 1 shows "On program".
		Integer value=program[0].getParameterValue(parameterID);
		switch(parameterID) {
		case 4:	//sequence on/off
			return ComboBoxLists.onOff[value];
		case 6:	//barcode mode
			return ComboBoxLists.barcodeMode[value];
		default:
			return value;
		}
	}

	@Override
	public String getToolTipText(int rowIndex, int colIndex) {
		switch (getParameterIDAtRow(rowIndex)){
		case 4:
			return "On: the unit runs the programs of the sequence steps in order";
		case 6:
			return "<html>'On program': the program is chosen by the barcode read.<br>"
					+ "Only available if a barcode is entered in at least one program</html>";
		default:
			return "<html>program 1-8 run at this step<br>0 = step unused</html>";
		}
	}
}
