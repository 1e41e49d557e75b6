package gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.MissingResourceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import program.Program;
import program.ProgramPrinter;

/**
 * Table of global options. Every column reads and writes program 0.
 */
public class OptionsTableModel extends ParameterTableModel {

	private static Logger logger = LogManager.getLogger();

	/**
	 * Parameter IDs shown in the options table, sorted for binary search
	 */
	private final int[] optionsTableParameters={2,12,14,18,36,62,68};
	
	/**
	 * With null programs, parameterIDs is left unset.
	 */
	public OptionsTableModel(Program[] programs) {
		this.program=programs;
		if(program==null) {
			logger.error("Table constructed with null program");
		}
		else parameterIDs=getRowToIDCorrespondence(program[0]);
	}
	
	/**
	 * row ---> IDparameter
	 * define here which IDs are included in the table
	 * The program passed is chosen only for its definitions, 
	 * since regardless of what is visible or not there is a common set of parameters
	 * @param program
	 * @return IDs that will be displayed
	 */
	private ArrayList<Integer> getRowToIDCorrespondence(Program program) {
		// Keeps the printer's order of IDs and drops any ID missing from optionsTableParameters.
		ArrayList<Integer> rtn= new ArrayList<Integer>(16);
		ProgramPrinter printer= new ProgramPrinter(program);
		while(printer.hasNext()) {										
			rtn.add(printer.nextCodeOnly());
			int id=rtn.get(rtn.size()-1);
			if(Arrays.binarySearch(optionsTableParameters,id)<0) {				
				rtn.remove(rtn.size()-1);
			}
		}
		return rtn;
	}
	
	/**
	 * Returns the field itself, so a caller that changes it also changes the row filter and must
	 * keep it sorted.
	 */
	public int[] getOptionsTableParameters(){
		return optionsTableParameters;
	}
	
	/**
	 * Programs of the parameter table don't take into account value coming from this table.
	 * Return 0 to avoid confusion
	 */
	@Override
	protected int getProgramsIndex(int i) {
		// Every column maps to program 0, whatever column is passed.
		return 0;
	}

	public int getColumnCount() {
		return 2; //column1: names, column2: values
	}

	/**
	 * Column 1 has a null header.
	 */
	public String getColumnName(int columnIndex) {
		switch(columnIndex){
		case COL_INDEX_NAMES:
			return "Options";
		default:
			return null;
		}
	}
	
	public void setValueAt(Object value,int row,int col){
		boolean updateWholeTable=false;
		int index=getProgramsIndex(col);
		int parameterID=getParameterIDAtRow(row);
		String textValue=value.toString();
		Integer i;
		
		// Text-coded parameters leave this labeled block early and skip the numeric parse below;
		// ID 12 and all others reach it.
		valueSet: {
		switch(parameterID){
		case 12:
			int length=textValue.length();
			// Pads the password with zeros on the right to 4 characters, e.g. "12" becomes "1200"
			// and is stored as 1200. Text already 4 or more characters long is not changed.
			for(int j=0;j<(4-length);j++)	textValue+="0";
			break;
		case 2:
		case 14:
		case 18:
		case 36:
		case 62:
		case 68:
			try {  
				// Display text is turned into its number through parTextToNr. A missing key or a
				// non-numeric value is logged, and the stored value stays unchanged.
				i=Integer.parseInt(parTextToNr.getString(textValue));
				logger.info("Setting value row,col,parID,parName,value.class,value.toString,actual_value: "+row+","+col+","+parameterID+","+getParameterNameAtRow(row)+","+value.getClass()+","+value+","+i);
				program[index].setEntry(parameterID, i);  
				// Switching 62 to 0 turns torque display on and resets default torque and speeds
				// in all programs. This happens before the model editor and table are refreshed,
				// so they show the reset values.
				if(parameterID==62) {	//percentage / torque unit mode
					if(i==0) {		//set to %
						AppManager.setShowTorqueOn_AllPrograms();
						AppManager.resetDefaultTorqueNrAndSpeeds_AllPrograms();
					}
					AppManager.resetModelComboBoxEditor();	//will take into account new setting
					AppManager.fireParameterTableDataChanged();
				} 
				// Torque values are refreshed only while parameter 62 is 0; the table is redrawn
				// either way.
				if(parameterID==18) {	//Units (NMcm,lbft,lbfin)
					if(AppManager.getUnitOrPercentageMode()==0)
						AppManager.refreshTorqueUnitProgramValues();	//program values will be refreshed according to the torque unit
					AppManager.fireParameterTableDataChanged();
				} 
			} 
			catch (MissingResourceException e) {
				logger.error("Failed to find numerical value for parID,text "+parameterID+","+textValue, e);
			}
			catch (NumberFormatException nfe) {
				logger.error("Couldn't parse value of parID "+parameterID+" for text "+textValue+" , check property file!",nfe);
			}
			break valueSet;	//text-coded parameters are fully handled here
		default:
			break;
		}
		
		try {   
			i=Integer.parseInt(textValue);	
			logger.info("Setting value row,col,parID,parName,value.class,value.toString,actual_value: "+row+","+col+","+parameterID+","+getParameterNameAtRow(row)+","+value.getClass()+","+value+","+i);
			program[index].setEntry(parameterID, i);
		} 
		catch (MissingResourceException e) {
			logger.error("Failed to find numerical value for parID,text "+parameterID+","+textValue, e);
		}
		catch (NumberFormatException nfe) {
			logger.error("Couldn't parse value of parID "+parameterID+" for text "+textValue+" , check property file!",nfe);
		}  
		}

		if(updateWholeTable)
			fireTableDataChanged();
		else
			fireTableCellUpdated(row, col);
	}

	public Object getValueAt(int rowIndex, int columnIndex){

		switch(columnIndex){
		case COL_INDEX_NAMES:{
			return getValueAtNames(rowIndex);
			}
		case 1:{
			return getValueAtParameters(rowIndex,columnIndex);
			}
		default:
			logger.error("Requested value for unhandled column. Row,Col: "+rowIndex+","+columnIndex );
			// An unhandled column returns -1 instead of throwing.
			return -1;
		}
	}


	@Override
	protected Object getValueAtParameters(int rowIndex, int columnIndex) {
		int index=getProgramsIndex(columnIndex);
		int parameterID=getParameterIDAtRow(rowIndex);
		// The stored value is used directly as an index into the combo lists, so it must lie
		// within each list's range.
		Integer value=program[index].getParameterValue(parameterID);
		
		switch(parameterID) {
		case 2:	//language
			return ComboBoxLists.languages[value.intValue()].toString();
		case 12: //password
			return getPasswordText(index);
		case 14:	//view part nr
			return ComboBoxLists.onOff[value].toString();	
		case 18:	//Units (NMcm,lbft,lbfin)
			// Stored unit codes start at 2, e.g. stored 3 gives units[1].
			int unitIndex=value.intValue()-2; //the first two elements of the list are not here (Nm cm) -> shift by 2 index
			return ComboBoxLists.units[unitIndex].toString();	
		case 36:	//manual esc
			return ComboBoxLists.escOk[value].toString();
		case 62:	//Units (%,NMcm,lbft,lbfin)
			return ComboBoxLists.unitOrPercentage[value].toString();
		case 68:	//Model Detect
			return ComboBoxLists.ModelDetect[value].toString();
		default:
			break;
		}
		
		return value;
	}
	
	/**
	 * Pads with zeros on the left, where the stored number lost them, e.g. stored 12 (typed "0012")
	 * is shown as "0012".
	 */
	private String getPasswordText(int programIndex) {
		String password=program[programIndex].getParameterValue(12).toString();
		int length=password.length();
		for(int j=0;j<(4-length);j++)	password="0"+password;		
		return password;
	}
	
	
	
	@Override
	public String getToolTipText(int rowIndex, int colIndex) {
		
		int parID = getParameterIDAtRow(rowIndex);
		switch (parID){
		case 2: 	//language
			return "language in unit's menu";
		case 12: 	//passwd
			return "<html>4 digits, 0-9<br>default is 0000</html>";	
		case 14: 	//view part nr
			break;
		case 18: 	//measurement units 
			return "<html><b>Warning:</b> changing measurement units resets torque value parameters for all programs.<br>"
					+ "It does <b>not</b> convert the current values to the new measurement unit.</html>";			
		case 36: 	//manual esc-ok
			break;
		case 62: 	//percentage or torque unit
			return "<html>Choose # to set torque value directly<br>in torque units instead of in %.<br>"
					+ "Only available with the following models:<br>MITO15 PLUTO3 PLUTO6 PLUTO10<br>"
					+ "PLUTO15 PLUTO20 PLUTO35 PLUTO50<br>"
					+ "PLUTO3A PLUTO6A PLUTO8A<br>"
					+ "# mode is only selectable if all<br>"
					+ "programs have compatible model selected</html>";
		case 68: 	//Model Detect 
			return "<html>'Auto': the control unit will automatically detect the screwdriver model upon cable connection.<br>"
					+ "   Only available with PLUTO scrwdrivers models year 2021 and newer.<br>"
					+ "'Manual': manually assign the screwdriver model to each program.<br>"
					+ "   Required for pre-2021 PLUTO screwdrivers</html>";
		default:
			break;			
		}
		return null;
	}
	
	public int getUnitOrPercentageMode() {
		return program[0].getParameterValue(62);
	}
	
	public int getTorqueUnits() {
		return program[0].getParameterValue(18);
	}
}
