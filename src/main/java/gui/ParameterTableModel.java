/*
 * A Swing table model that shows the parameters of several programs side by side. Column 0 holds
 * parameter names, and each column from 1 to 8 shows program[column-1]. Row order comes from
 * walking the first program with ProgramPrinter and dropping IDs that are stored but never shown.
 * getValueAtParameters turns stored integers (tenths, hundredths, units of 10 rpm, offset zero
 * points, combo-box indices) into display values, and setValueAt parses edited text back, enforces
 * cross-parameter rules, rewrites dependent parameters, then fires a cell or whole-table update.
 * Static resource bundles, loaded once by the no-arg constructor, supply names, text-to-number
 * maps and bounds, while AppManager's torque units and unit/percentage mode change how several
 * rows are shown, edited and bounded.
 */
package gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import program.Program;
import program.ProgramPrinter;

public class ParameterTableModel extends AbstractTableModel {
	private static Logger logger = LogManager.getLogger();
	
	/**
	 * COL_INDEX_NAMES is the name column. COL_INDEX_BOUNDS doubles as the column count, so the
	 * table exposes columns 0 to 8 and never index 9.
	 */
	final int COL_INDEX_NAMES = 0,
		COL_INDEX_BOUNDS = 9;
	
	// these ResourceBundle are shared by all table models
	protected static ResourceBundle parNames,
		parTextToNr,
		parIntBounds, 
		parDoubleBounds,
		parSpeedBounds,
		parDefaultTorqueNrAndSpeeds;
	
	/**
	 * Slot 0 stays null and slots 1 to 11 are loaded from bundles named after the Model constants.
	 * Each bundle maps a speed in rpm, as text, to "min,max" torque bounds.
	 */
	protected static ResourceBundle[] parUnitSpeedBounds; // one bundle per model, indexed by model ordinal
	
	/**
	 * Column c of the table reads and writes program[c-1], as mapped by getProgramsIndex.
	 */
	protected Program[] program; // one element for each program. 
	/**
	 * Element i is the parameter ID shown on row i; it is built once in the public constructor and
	 * shared by every column.
	 */
	protected ArrayList<Integer> parameterIDs; // used to override default iteration of parameterIDs in Program when displaying to table user
	/**
	 * Set only by createCellEditorMgr, which must run before getParameterCellEditor or
	 * resetModelComboBoxEditor are used.
	 */
	protected ParameterCellEditorMgr cellEditorMgr;
	
	/**
	 * this() runs first so the shared bundles exist before any row is built. The first program
	 * fixes the row order for all columns, so every program is read with the same ID list. A null
	 * array is only logged and leaves parameterIDs unset.
	 */
	public ParameterTableModel(Program[] p) {
		this();
		
		program = p;
		
		// the row order is taken from the first program
		if (p == null) {
			logger.error("PTable constructed with null program");
		} else 
			parameterIDs = getRowToIDCorrespondence(p[0]);
	}
	/**
	 * parUnitSpeedBounds doubles as the loaded flag, so only the first instance reads the bundles.
	 * A MissingResourceException is logged and not rethrown, and the array is assigned before the
	 * per-model loop runs.
	 */
	protected ParameterTableModel() {
		// load the parameter bundle files if they haven't been loaded yet
		try {
			if (ParameterTableModel.parUnitSpeedBounds == null) {
				ParameterTableModel.parNames = ResourceBundle.getBundle("ParNamesBundle");
				ParameterTableModel.parTextToNr = ResourceBundle.getBundle("ParTextToNrBundle");
				ParameterTableModel.parIntBounds = ResourceBundle.getBundle("ParIntBoundsBundle");
				ParameterTableModel.parDoubleBounds = ResourceBundle.getBundle("ParDoubleBoundsBundle");
				ParameterTableModel.parSpeedBounds = ResourceBundle.getBundle("ParModelSpeedBoundsBundle");
				// Twelve slots cover model ordinals 0 to 11; isModelCompatibleWithUnitMode rejects
				// ordinals from 12 up, which keeps unit-mode lookups inside this array.
				parUnitSpeedBounds = new ResourceBundle[12];
				parUnitSpeedBounds[0] = null; // model of NONE does not have torque unit speed bounds
				ParameterTableModel.parDefaultTorqueNrAndSpeeds = ResourceBundle.getBundle("ParDefaultTorqueNrAndSpeeds");
				
				for (int i = 1; i < 12; ++i) { // never created a NONE
					// The bundle name is built from the enum constant's text, so the order of
					// Model's values must match these slots.
					String resFileName = Model.values()[i].toString() + "parUnitSpeedBoundsBundle";
					parUnitSpeedBounds[i] = ResourceBundle.getBundle(resFileName);
					logger.info("Loaded resource file: " + resFileName);
				}
			}
		} catch (MissingResourceException e) {
			logger.error("Failed to load parameter properties bundle.",e);			
		}
	}
	protected Program[] getProgram() {
		return program;
	}
	/**
	 * Reports every cell as not edited.
	 */
	public boolean wasEdited(int row, int col){
		return false;
	}
	
	public void createCellEditorMgr(){
		cellEditorMgr = new ParameterCellEditorMgr(this);
	}
	
	/**
	 * Program columns are one-based: column 1 maps to program 0 and column 8 to program 7.
	 */
	protected int getProgramsIndex(int colIndex) {
		return colIndex - 1;
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		switch(columnIndex) {
		case COL_INDEX_NAMES: return "Parameter";
		// The header number equals the column index, which is the one-based program number.
		default: return "Program " + columnIndex;
		}
	}
	
	/**
	 * The returned editor is what actually locks a cell, because isCellEditable accepts every
	 * program column. Each case mirrors a placeholder that getValueAtParameters shows: 74/98 lock
	 * in mode 0 ("N/A in # Mode"), 130/134 lock in mode 1, 76 locks while brake time 78 is 0
	 * ("Off"), 124 locks while 126 is 0 ("-----"), and the T&A rows lock when their mode hides
	 * them.
	 */
	public TableCellEditor getParameterCellEditor(int rowIndex, int colIndex) {
		int index = getProgramsIndex(colIndex);
		int parID = getParameterIDAtRow(rowIndex);

		// returning null results in an uneditable cell
		switch (parID) {
		case 62:
			if (!AppManager.allProgramsHaveUnitCompatibleModelSelected()) {
				return null; // uneditable
			}
			break;
		case 74:
		case 98:
			if (AppManager.getUnitOrPercentageMode() == 0) {
				return null; // uneditable
			}
			break;
		case 76: // fast speed
			if (program[index].getParameterValue(78) == 0) {
				return null; // uneditable
			}
			break;
		case 124: // torque compensation
			if (program[index].getParameterValue(126) == 0) {
				return null; // uneditable
			}
			break;
		case 130:
		case 134:
			if (AppManager.getUnitOrPercentageMode() == 1) {
				return null; // uneditable
			}
			break;
		case 152:
		case 154:
		case 156:
		case 158:
			// Passing 0 as the value only asks whether the program's T&A mode hides this row. A
			// value of 0 never produces the six-dash "no value" placeholder, so only mode-driven
			// placeholders match here.
			if (getTorqueToAngle(parID, colIndex, 0).equals("-----") ||
					getTorqueToAngle(parID, colIndex, 0).equals("N/A in # Mode") ||
					getTorqueToAngle(parID, colIndex, 0).equals("N/A in % Mode")) {
				return null; // uneditable
			}
			break;
		default: // do nothing
		}
		
		// index is zero-based here, while callers pass the table column.
		return cellEditorMgr.getParameterCellEditor(parID, index);
	}
	
	/**
	 * nextCodeOnly yields one parameter ID per step. IDs 64 to 66, 116 to 122, 132, 136 to 138,
	 * 142 to 148 and 160 to 162 are removed right after being added. 142 to 148 are the barcode
	 * parts and length, which row 140 edits, and 136/138/160/162 hold the torque bounds that
	 * refreshTorqueUnitProgramValues_SingleProgram writes. The capacity of 40 is only a sizing
	 * hint.
	 */
	private ArrayList<Integer> getRowToIDCorrespondence(Program firstProgram) {
		ArrayList<Integer> rtn = new ArrayList<Integer>(40);
		ProgramPrinter iterator = new ProgramPrinter(firstProgram);
		
		while(iterator.hasNext()) {
			rtn.add(iterator.nextCodeOnly());
			int id = rtn.get(rtn.size()-1);
			if((id >= 64 && id <= 66) ||
					id == 132 ||
					(id >= 142 && id <= 148) ||
					(id >= 116 && id <= 122) ||
					(id >= 136 && id <= 138) ||
					(id >= 160 && id <= 162)) {
				// parameters that are not shown as rows
				rtn.remove(rtn.size()-1);
			}
		}
		
		return rtn;
	}
	/**
	 * Parameter 72 stores the Model ordinal, so stored 0 maps to the first enum constant.
	 */
	Model getModel(int programIndex) {
		return Model.values()[program[programIndex].getParameterValue(72)];
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (isProgramColumn(columnIndex)) 
			return isCellEditable(rowIndex);
		
		return false;
	}
	private boolean isCellEditable(int rowIndex) {
		return true;
	}
	
	@Override
	public int getRowCount() {
		return parameterIDs.size();
	}
	@Override
	public int getColumnCount() {
		return COL_INDEX_BOUNDS; // count the programs and the alphanumeric names, but not the integer bounds column
	}
	
	
	public boolean isProgramColumn(int columnIndex) {
		if (columnIndex >= 1 && columnIndex <= 8)
			return true;
		return false;
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The name column and columns 1 to 8 are handled; the -1 fallback is reached only for
		// indices outside getColumnCount.
		switch(columnIndex) {
		case COL_INDEX_NAMES:
			return getValueAtNames(rowIndex);
		default:
			if (isProgramColumn(columnIndex))
				return getValueAtParameters(rowIndex, columnIndex);
		}
		// should never get here
		logger.error("Requested value for unhandled column. Row,Col: " + rowIndex + "," + columnIndex);
		return -1;
	}
	
	/**
	 * Parses value.toString() according to the parameter's group. A break inside any case leaves
	 * the whole switch, which is how an edit is discarded. Control still reaches the fire call at
	 * the end, so a rejected edit repaints the cell with its old value. updateWholeTable is set
	 * when other rows' values or editability depend on the edited one.
	 */
	@Override
	public void setValueAt(Object value, int row, int col) {
		int index = getProgramsIndex(col);
		boolean updateWholeTable = false;

		int parameterID = getParameterIDAtRow(row);
		String textValue = value.toString();
		
		switch(parameterID) {
		case 72: // model
			if (textValue == "NONE") return;
			try { // go from model text to parameter nr to Java enum
				// Model text maps to its stored number through parTextToNr. In unit mode (0),
				// ordinals from 12 up are rejected by isModelCompatibleWithUnitMode.
				Integer i = Integer.parseInt(parTextToNr.getString(textValue));
				
				if (AppManager.getUnitOrPercentageMode() == 0 && !isModelCompatibleWithUnitMode(i)) {
					logger.info("Rejected attempt to set incompatible model with Unit mode selected. row,col,parID,parName,value.class,value.toString,actual_value: " +
							row + "," + col + "," + parameterID + "," + getParameterNameAtRow(row) + "," + value.getClass() + "," + value + "," + i);
					// This break leaves the switch before updateWholeTable is set, so only this
					// cell is refreshed.
					break;
				} else {
					logger.info("Setting model. row,col,parID,parName,value.class,value.toString,actual_value: " +
							row + "," + col + "," + parameterID + "," + getParameterNameAtRow(row) + "," + value.getClass() + "," + value + "," + i);
					program[index].setEntry(parameterID, i);
					
					// also set speed; find the max speed bounds
					// The bundle value is "min,max" in rpm. The max divided by 10 becomes the
					// stored speed, so 1500 rpm is stored as 150 in 76, 82 and 90.
					String[] speedBounds = parSpeedBounds.getString(textValue).split(",");
					
					int upperBound = Integer.parseInt(speedBounds[1])/10;
					
					// Final (82) and reverse (90) speed also start at the model's maximum, in the
					// same units of 10 rpm as 76.
					program[index].setEntry(76, upperBound);
					program[index].setEntry(82, upperBound);
					program[index].setEntry(90, upperBound);					
					
					if (AppManager.getUnitOrPercentageMode() == 0) {
						// In unit mode the model's default speeds and torques then replace the
						// maximum speeds just written.
						resetDefaultTorqueNrAndSpeeds(program[index], Model.values()[i]);
					}
				}
			}
			catch (MissingResourceException e) {
				logger.error("Failed to find numerical value for model (or speeds, check exception): parID,text " +
						parameterID + "," + textValue, e);
			}
			catch (NumberFormatException e) {
				logger.error("Couldn't parse value of model (or problem parsing speed): parID " + parameterID +
						" for text " + textValue + " , check property file!", e);
			}
			catch (NullPointerException e) {
				logger.error("NullPtExc: parID " + parameterID +
						" for text " + textValue + " , check property file!", e);					
			}
			// The whole table is refreshed even when a lookup failed and nothing was stored.
			updateWholeTable = true;
			break;
		// Brake time is edited in seconds and stored in tenths, truncated by intValue. "1.57"
		// gives 15.7 and then 15; "0.25" gives 2 and becomes 0 (Off), matching the tooltip's "off,
		// or 0.3 to 10.0". The whole table refreshes because fast speed 76 shows "Off" and locks
		// while 78 is 0.
		case 78: // brake time
			updateWholeTable = true;
			try {
				Double dValue = Double.parseDouble(textValue);
				dValue *= 10;
				Integer iValue = dValue.intValue();
				if (iValue < 3)
					iValue = 0;
				logger.info("Setting value row,col,parID,parName,value.class,value.toString,actual_value: " +
						row + "," + col + "," + parameterID + "," + getParameterNameAtRow(row) + "," + value.getClass() + "," + value + "," + iValue);
				program[index].setEntry(parameterID, iValue);
			}
			catch (NumberFormatException e) {
				logger.error("Couldn't parse value of brake time, setting to zero. for text " + textValue);
				// Text that is not a number, such as "Off" typed back, turns the brake time off.
				program[index].setEntry(78, 0);
			}
			break;
		case 80:
		case 84:
		case 86:
		case 88:
		case 92:
		case 94:
		case 100:
		case 112:
		case 114:
		case 124:
		case 130:
		case 134:
		case 158:
			// Decimal parameters. Most are stored in tenths. The torque IDs 112, 114, 124, 130,
			// 134 and 158 are stored in hundredths, or in tenths when torque units are 3 or 4. For
			// 124 with units 2, "-1.5" gives -150 and then 5350 after the offset, which
			// getValueAtParameters shows again as -1.5.
			try {
				Double dValue = Double.parseDouble(textValue);
				
				if (parameterID != 112 && parameterID != 114 && parameterID != 124 && parameterID != 130 &&
						parameterID != 134 && parameterID != 158) {
					dValue *= 10; // parameter uses up to 1 decimal place
				} else {
					switch (AppManager.getTorqueUnits()) {
					case 3: case 4:
						dValue *= 10;
						break;
					default:
						dValue *= 100;
						break;
					}
					if (parameterID == 124) {
						dValue += 5500; // compensation is stored with 5500 as its zero point
					}
					// refreshStartingTAtorque reads only the model and final speed, so running it
					// before 130 is stored still gives the right bound.
					if (parameterID == 130 && (getTaMode(col) == 1 || getTaMode(col) == 4)) {
						// changing torque # resets the T&A starting torque # to its min bound
						refreshStartingTAtorque(program[index]);
						updateWholeTable = true;
					}
				}
				
				Integer iValue = (int) Math.round(dValue); // 1.14 * 100 is 113.99999999999999
				
				logger.info("Setting value row,col,parID,parName,value.class,value.toString,actual_value: " +
						row + "," + col + "," + parameterID + "," + getParameterNameAtRow(row) + "," + value.getClass() + "," + value + "," + iValue);
				
				// Both values are compared in stored tenths. Minimum time must stay below maximum
				// unless the maximum is 0 (off), and a maximum of 0 is always accepted.
				if (parameterID == 86) {
					if (iValue >= program[index].getParameterValue(88) &&
							program[index].getParameterValue(88) != 0 ) { // max time of 0 means off
						logger.info("min time >= max time, discarding change");
						break;
					}
				} else if (parameterID == 88) {
					if (iValue == 0) { // setting max working time to 0 means no maximum time
						logger.info("setting max time to zero (off)");
					} else if (iValue <= program[index].getParameterValue(86)) {
						logger.info("max time <= min time, discarding change");
						break;
					}
				}
				
				// Minimum and maximum torque keep a strict order against each other's stored
				// value.
				if (parameterID == 112) {
					if (iValue >= program[index].getParameterValue(114)) {
						logger.info("min torque >= max torque, discarding change");
						break;
					}
				} else if (parameterID == 114) {
					if (iValue <= program[index].getParameterValue(112)) {
						logger.info("max torque <= min torque, discarding change");
						break;
					}
				}
				
				program[index].setEntry(parameterID, iValue);
			}
			catch (NumberFormatException e) {
				// For these IDs the display shows "Off" for 0, so any non-numeric text stores 0.
				// Other IDs keep their old value and only log.
				switch(parameterID) {
				case 84:
				case 88:
				case 92:
				case 94:
				case 100:
					logger.debug("Couldn't parse value of " + parameterID + " for text " + textValue + " setting to 0");
					program[index].setEntry(parameterID, 0);
					break;
				default:
					logger.error("Couldn't parse value of parID " + parameterID +
							" for text " + textValue + " to double or integer", e);
				}
			}
			break;
		// Combo-box parameters: the shown text maps back to its stored number through parTextToNr.
		case 96: // go from text to actual integer
		case 102:
		case 104:
		case 106:
		case 108:
		case 110:
		case 126:
		case 128:
		case 150:
			try {
				Integer i = Integer.parseInt(parTextToNr.getString(textValue));
				logger.info("Setting value row,col,parID,parName,value.class,value.toString,actual_value: " +
						row + "," + col + "," + parameterID + "," + getParameterNameAtRow(row) + "," + value.getClass() + "," + value + "," + i);
				program[index].setEntry(parameterID, i);
				
				if (parameterID == 126) {
					// Turning "show torque" on or off also resets compensation 124 to its zero
					// point. The break skips the T&A handling below, which does not apply to 126.
					updateWholeTable = true;
					// reset torque compensation to its zero point
					program[index].setEntry(124, 5500);
					break;
				}
				// In this case group only 150 falls in the 150 to 158 range; its change rewrites
				// the T&A rows, so the whole table refreshes.
				if (parameterID >= 150 && parameterID <= 158) {
					updateWholeTable = true;
				}
				
				// Each T&A mode writes preset values to 152 to 158. 61111 in 154/156, and 101 in
				// 152 under mode 1, are the values getTorqueToAngle shows as "------". Modes 1 and
				// 4 keep 158 and, in unit mode, reset it to the minimum torque bound at the
				// current final speed.
				if (parameterID == 150) {
					switch (i) {
						case 0:
							// when setting to off, reset the T&A values to their defaults
							logger.info("Resetting 152, 154, 156, 158 because TA mode OFF");
							program[index].setEntry(152, 101);
							program[index].setEntry(154, 61111);
							program[index].setEntry(156, 61111);
							program[index].setEntry(158, 120);
							break;
						case 1:
							program[index].setEntry(152, 0);
							program[index].setEntry(154, 0);
							program[index].setEntry(156, 9720);
							if (AppManager.getUnitOrPercentageMode() == 0) {
								refreshStartingTAtorque(program[index]);
							}
							break;
						case 2:
						case 3:
							program[index].setEntry(152, 101);
							program[index].setEntry(154, 0);
							program[index].setEntry(156, 9720);
							program[index].setEntry(158, 120);
							break;
						case 4:
							program[index].setEntry(152, 0);
							program[index].setEntry(154, 61111);
							program[index].setEntry(156, 180);
							if (AppManager.getUnitOrPercentageMode() == 0) {
								refreshStartingTAtorque(program[index]);
							}
							break;
						case 5:
						case 6:
							program[index].setEntry(152, 101);
							program[index].setEntry(154, 61111);
							program[index].setEntry(156, 180);
							program[index].setEntry(158, 120);
							break;
						default:
							break;
					}
				}
			}
			catch (MissingResourceException e) {
				logger.error("Failed to find numerical value for parID,text " +
						parameterID + "," + textValue, e);
			}
			catch (NumberFormatException e) {
				logger.error("Couldn't parse value of parID " + parameterID +
						" for text " + textValue + " , check property file!", e);
			}
			break;
		// If any other program among indices 0 to 7 already shows the same barcode text, the parts
		// and length are zeroed, clearing this program's barcode. The parts go to 140, 142, 144
		// and 146 and the length to 148. "123456" stores 1234, 5600, 0, 0 and 6.
		case 140: // barcode
			Integer[] barcodeNrs = parseBarcode(textValue);

			for (int i = 0; i < 8; ++i) { // disallow duplicate barcodes by programs
				if (i != index && textValue.equals(getBarcodeText(i))) {
					Arrays.fill(barcodeNrs, 0);
				}
			}
			// the barcode parts and the barcode length follow each other every second parameter ID
			for (int i = 0; i < 5; ++i)
				program[index].setEntry(140 + (i*2), barcodeNrs[i]);
			break;
		// Plain integers. Angles 154 and 156 keep min below max unless the other side holds 61111.
		// Speeds are typed in rpm and divided with integer division, so 1234 is stored as 123 and
		// shown as 1230.
		default:
			try {
				Integer i = Integer.parseInt(textValue);
				if (parameterID == 154) {
					int maxAngle = program[index].getParameterValue(156);
					if (maxAngle != 61111 && i >= maxAngle) {
						logger.info("min angle >= max angle, discard change");
						break;
					}
				} else if (parameterID == 156) {
					int minAngle = program[index].getParameterValue(154);
					if (minAngle != 61111 && i <= minAngle) {
						logger.info("max angle <= min angle, discard change");
						break;
					}
				}
				// speeds are stored in units of 10 rpm
				if (parameterID == 82 || 
						parameterID == 90 ||
						parameterID == 76) {
					i /= 10;
				}
				
				// Fast speed is forced to 0 while brake time is off, and otherwise must be at
				// least the final speed 82 in the same stored units.
				if (parameterID == 76) {
					if (program[index].getParameterValue(78) == 0) {
						logger.info("Discarding RPM fast speed because time fast speed is 0.");
						program[index].setEntry(76, 0); // reset fast speed
						break;
					}
					else if (i < program[index].getParameterValue(82)) {
						// fast speed needs to be greater than or equal to final speed
						logger.info("fast speed < final speed, discarding change");
						break;
					}
				}
				
				logger.info("Setting value row,col,parID,parName,value.class,value.toString,actual_value: " +
						row + "," + col + "," + parameterID + "," + getParameterNameAtRow(row) + "," + value.getClass() + "," + value + "," + i);
				program[index].setEntry(parameterID, i);
				// In unit mode a new final or reverse speed can move the torque bounds, so 130,
				// 134 and 158 are clamped again and compensation 124 is reset; the whole table
				// refreshes to show it.
				if ((parameterID == 82 || 
						parameterID == 90) &&
						AppManager.getUnitOrPercentageMode() == 0) {
					updateWholeTable = true;
					
					refreshTorqueUnitProgramValues_SingleProgram(program[index]);
				}
			}
			catch (MissingResourceException e) {
				logger.error("Failed to find numerical value for parID,text " +
						parameterID + "," + textValue, e);
			}
			catch (NumberFormatException e) {
				logger.error("Couldn't parse value of parID " + parameterID +
						" for text " + textValue + " , check property file!", e);
			}
		}
		
		// Whole-table refresh repaints rows whose values or editability changed as a side effect;
		// otherwise only the edited cell is repainted.
		if (updateWholeTable) {
			fireTableDataChanged();
		} else
			fireTableCellUpdated(row, col);
	}

	/**
	 * A NONE model is first replaced by a fixed default model, whose ordinal is stored in 72. The
	 * model's bundle value is "speed,torque,revSpeed,revTorque". Speeds are divided by 10 and
	 * stored in 76, 82 and 90, while torques go to 130 and 134 unchanged. Any exception is logged,
	 * and entries already written stay.
	 */
	public void resetDefaultTorqueNrAndSpeeds(Program p, Model m) {
		if (m.toString() == "NONE") {
			logger.info("Model was NONE for program " + p.getProgramNumber() + ", resetting to default model PLUTO10");
			p.setEntry(72, Model.PLUTO10.ordinal());
			m = Model.PLUTO10;
		}
		
		String [] Speed_Torque_RevSpeed_RevTorque;
		try {
			Speed_Torque_RevSpeed_RevTorque = parDefaultTorqueNrAndSpeeds.getString(m.toString()).split(",");
			p.setEntry(76, Integer.parseInt(Speed_Torque_RevSpeed_RevTorque[0])/10);
			p.setEntry(82, Integer.parseInt(Speed_Torque_RevSpeed_RevTorque[0])/10);
			p.setEntry(130, Integer.parseInt(Speed_Torque_RevSpeed_RevTorque[1]));
			p.setEntry(90, Integer.parseInt(Speed_Torque_RevSpeed_RevTorque[2])/10);
			p.setEntry(134, Integer.parseInt(Speed_Torque_RevSpeed_RevTorque[3]));

			// Clamps the new torques and T&A torque to the bounds for the new speeds and records
			// those bounds.
			refreshTorqueUnitProgramValues_SingleProgram(p);
		} catch(Exception e) {
			logger.error("Error setting default torque # and speeds: ", e);
		}
	}

	public void resetDefaultTorqueNrAndSpeeds_AllPrograms() {
		for (Program p : program) {
			// Each program keeps its own stored model.
			resetDefaultTorqueNrAndSpeeds(p, Model.values()[p.getParameterValue(72)]);
		}
	}
	
	/**
	 * Returns parts 0 to 3 as four-digit chunks of the first 16 digits and element 4 as the text's
	 * own length. The whole text must be one or more digits; anything else, including an empty
	 * string, returns all zeros.
	 */
	public static Integer[] parseBarcode(String textValue) {
		Integer[] rtn = new Integer[5];
		// initialize all elements to zero
		Arrays.fill(rtn, 0);
		Pattern barcodePattern = Pattern.compile("([0-9]+)");
		Matcher m = barcodePattern.matcher(textValue);
		
		if (!m.matches()) {
			logger.error("Barcode didn't match pattern, returning all zeros."+"    "+textValue);
			return rtn;
		}
		// The length is taken before padding, so it counts only the digits entered.
		rtn[4] = textValue.length();
		
		// pad the string with zeros beyond the maximum of 16 digits
		while(textValue.length() <= 16)
			textValue += "0";
		
		String[] splitBarcode = new String[4];
		for (int i = 0; i < 4; ++i) {
			// will only parse 16 digits maximum, as intended.
			splitBarcode[i] = textValue.substring(i*4, (i*4)+4);
			rtn[i] = Integer.parseInt(splitBarcode[i]);
		}
		
		return rtn;
	}

	public int getParameterIDAtRow(int rowIndex) {
		return parameterIDs.get(rowIndex);
	}
	public String getParameterNameAtRow(int rowIndex) {
		return (String) getValueAtNames(rowIndex);
	}
	/**
	 * The space char plus a String is string concatenation, so names are shown with a leading
	 * space. A missing name returns the ID text instead. A null row list leaves "not found" as the
	 * result.
	 */
	protected Object getValueAtNames(int rowIndex) {
		String parId = "not found";
		try {
			parId = Integer.toString(getParameterIDAtRow(rowIndex));
			return ' ' + parNames.getString(parId);
		} catch (NullPointerException e) {
			logger.error("Could not find parameter id for row " + rowIndex,e);
		} catch (MissingResourceException e) {
			logger.info("Could not find name for parameter id " + parId + ". OK if it's a hidden parameter.");
		}
		
		// return the value we should display if no name is available for this parameter
		return parId;
	}
	
	// converts the stored parameter values into the values displayed in the table
	protected Object getValueAtParameters(int rowIndex, int column) {
		int index = getProgramsIndex(column);
		int parameterID = getParameterIDAtRow(rowIndex);
		// Each case converts this stored integer into the shown value; cases without a return fall
		// through to the next group or to the raw value.
		Integer value = program[index].getParameterValue(parameterID);
		
		switch(parameterID) {
		case 72:
			return getModel(index);
		case 74:
		case 98:
			if (AppManager.getUnitOrPercentageMode() == 0) {
				return "N/A in # Mode";
			}
			if (value == 0)
				return "MIN";
			if (value == 100)
				return "MAX";
			break;
		// Fast speed shows "Off" while brake time 78 is 0 and otherwise falls into the speed case
		// below.
		case 76:
			if (program[index].getParameterValue(78) == 0) {
				return "Off"; // fast speed is unused if time fast speed = 0
			}
		case 82:
		case 90:
			// For example, stored 150 shows as 1500.
			return value*10; // stored in units of 10 rpm
		case 78:
		case 88:
			if (value == 0) {
				return "Off";
			}
			else return value/10.0;
		case 84:
		case 92:
		case 94:
		case 100:
			// A value of 0 shows "Off"; other values fall through to the tenths display below.
			if (value == 0)
				return "Off";
		case 80:
		case 86:
			return value/10.0;
		case 96:
			// The stored value is used directly as an index into the combo-box list.
			return ComboBoxLists.sensoRotazione[value].toString();
		case 102:
		case 104:
		case 108:
		case 110:
		case 126:
			return ComboBoxLists.onOff[value].toString();
		case 106:
			return ComboBoxLists.tipoReset[value].toString();
		case 112: // torque unit min
		case 114: // torque unit max
			// Stored 1234 shows 12.34 in the default units. For units 3 or 4, the expression
			// equals value/10 and shows 123.4, matching setValueAt's scale of 100 or 10.
			Double torqueMinMax = value/100.0;
			switch (AppManager.getTorqueUnits()) {
			case 3: case 4:
				return Math.round(torqueMinMax*10*10)/10.0; // round to 1 decimal place
			default:
				return Math.round(torqueMinMax*100)/100.0; // round to 2 decimal places
			}
		case 116:
		case 118:
		case 120:
		case 122:
			if (program[index].getParameterValue(126) == 0) {
				return "-----";
			}
			break;
		case 124:
			if (program[index].getParameterValue(126) == 0) {
				return "-----";
			}
			// Stored 5350 gives -1.5. With units 3 or 4 the same value shows -15.0, which
			// setValueAt turns back into 5350.
			Double compensation = (value-5500.0)/100.0; // stored with 5500 as its zero point
			int units = AppManager.getTorqueUnits();
			switch (units) {
			case 3: case 4:
				compensation = Math.round(((compensation*10)*10))/10.0;
				break;
			default:
				compensation = Math.round(compensation*10)/10.0; // round to nearest 0.1
			}
			return compensation;
		case 128:
			return ComboBoxLists.serialPrint[value].toString();
		case 130:
		case 134:
			if (AppManager.getUnitOrPercentageMode() == 1) {
				return "N/A in % Mode";
			}
			Double torqueUnit = value/100.0;
			switch (AppManager.getTorqueUnits()) {
			case 3: case 4:
				return Math.round(torqueUnit*10*10)/10.0; // round to 1 decimal place
			default:
				return Math.round(torqueUnit*100)/100.0; // round to 2 decimal places
			}
		case 140:
			// Barcode parts and length live in hidden rows; this row shows them joined.
			return getBarcodeText(index);
		case 150: // T&A modes
			return ComboBoxLists.taMode[value].toString();
		case 152:
		case 154:
		case 156:
		case 158:
			// The display depends on the program's T&A mode; see getTorqueToAngle.
			return getTorqueToAngle(parameterID, column, value);
		default:
			// display the number as it is
		}
		
		return value;
	}
	
	/**
	 * Writes the same preset as choosing mode 0 in setValueAt, for every program, and fires no
	 * table event.
	 */
	public void setTAmodesOFF() {
		for (Program p : program) {
			p.setEntry(150, 0);
			p.setEntry(152, 101);
			p.setEntry(154, 61111);
			p.setEntry(156, 61111);
			p.setEntry(158, 120);
		}
	}
	/**
	 * Chooses the display of T&A rows 152 to 158 from the column's T&A mode. Five dashes mean the
	 * row does not apply in this mode, and getParameterCellEditor and getToolTipText test for that
	 * exact text. Six dashes mark a stored "no value" sentinel. Several cases fall through on
	 * purpose: in mode 1, 152 continues into the angle checks, and in mode 4, 152 continues into
	 * the 156 check, before the raw value is returned.
	 */
	private Object getTorqueToAngle(int parameterID, int column, int value) {
		switch (getTaMode(column)) {
			case 0: // off
				return "-----";
			case 1:
				switch (parameterID) {
				case 152:
					if (value == 101)
						return "------";
					if (AppManager.getUnitOrPercentageMode() == 0) {
						return "N/A in # Mode";
					}
					if (value == 0)
						return "MIN";
					if (value == 100)
						return "MAX";
				case 154:
					// for special case where angle is set to "no value"
					if (value == 61111)
						return "------";
				case 156:
					if (value == 61111)
						return "------";
					break;
				case 158:
					if (AppManager.getUnitOrPercentageMode() == 1) {
						return "N/A in % Mode";
					}
					Double torqueUnit = value/100.0;
					switch (AppManager.getTorqueUnits()) {
					case 3: case 4:
						return Math.round(torqueUnit*10*10)/10.0; // round to 1 decimal place
					default:
						return Math.round(torqueUnit*100)/100.0; // round to 2 decimal places
					}
				default:
					break;
				}
				return value;
			case 2: case 3:
				switch (parameterID) {
				case 152:
				case 158:
					return "-----";
				case 154:
					if (value == 61111)
						return "------";
				case 156:
					if (value == 61111)
						return "------";
					break;
				default:
					break;
				}
				return value; // display the actual angle
			case 4:
				switch (parameterID) {
				case 152:
					if (AppManager.getUnitOrPercentageMode() == 0) {
						return "N/A in # Mode";
					}
					if (value == 0)
						return "MIN";
					if (value == 100)
						return "MAX";
				case 156:
					if (value == 61111)
						return "------";
					break;
				case 154:
					return "-----"; // don't display angle
				case 158:
					if (AppManager.getUnitOrPercentageMode() == 1) {
						return "N/A in % Mode";
					}
					Double torqueUnit = value/100.0;
					switch (AppManager.getTorqueUnits()) {
					case 3: case 4:
						return Math.round(torqueUnit*10*10)/10.0; // round to 1 decimal place
					default:
						return Math.round(torqueUnit*100)/100.0; // round to 2 decimal places
					}
				default:
					break;
				}
				return value;
			case 5: case 6:
				switch (parameterID) {
				case 152:
				case 158:
					return "-----";
				case 154:
					return "-----";
				case 156:
					if (value == 61111)
						return "------";
					break;
				default:
					break;
				}
				return value;
			default:
				return value;
		}
	}
	/**
	 * Reads T&A mode 150 of the program that owns the given table column.
	 */
	private int getTaMode(int column) {
		return program[getProgramsIndex(column)].getParameterValue(150);
	}

	/**
	 * Each stored part from 140, 142, 144 and 146 is zero-padded to four digits, joined into 16
	 * characters, then cut to the length in 148. Parts 1234, 5600, 0, 0 with length 6 give
	 * "1234560000000000" and then "123456". A length of 0 yields the empty string.
	 */
	private String getBarcodeText(int programIndex) {		
		Integer[] barcodeNr = new Integer[4];
		// initialize all elements to zero
		Arrays.fill(barcodeNr, 0);
		String[] barcodes = new String[4];
		Arrays.fill(barcodes, "");
		for (int i = 0; i < 4; ++i) {
			barcodeNr[i] = program[programIndex].getParameterValue(140+2*i);
			barcodes[i] = barcodeNr[i].toString();
			// now pad each barcode part with leading zeros (e.g. "0006")
			while (barcodes[i].length() < 4) {
				barcodes[i] = "0"+barcodes[i];
			}
		}
		// join the barcode parts in order
		String barcode = "";
		for (String code : barcodes) {
			barcode = barcode.concat(code);
		}
		int barcodeLength = program[programIndex].getParameterValue(148);
		// trim the barcode to be the number of digits, no more and no less
		barcode = barcode.substring(0, barcodeLength);
		
		return barcode;
	}
	
	/**
	 * Returns null outside program columns. Some rows get fixed texts. Torque rows 124, 130, 134
	 * and 158 build ranges from the model's speed-dependent bounds. Every other row falls through
	 * to the generic range built from the int or double bounds bundles and adjusted by dependent
	 * parameter values.
	 */
	public String getToolTipText(int rowIndex, int colIndex) {
		if (!isProgramColumn(colIndex))
			return null;
		
		int parID = getParameterIDAtRow(rowIndex);
		String toAdd = "";
		
		switch (parID) {
		case 72:
			return "<html>Note: in order to get the correct speed and torque bounds for each program in EDU EXPAND,"
					+ "<br>you must select the correct screwdriver model, even with 'Automatic Detect' option set to 'Auto'"
					+ "<br><br>"
					+ "The following models can only be selected if 'Torque mode: %' is selected:"
					+ "<br>PLUTO15A"
					+ "<br>PLUTO20A"
					+ "<br>PLUTO30A"
					+ "<br>PLUTO45A"
					+ "<br>PLUTO70A"
					+ "</html>";
		case 74:
			return "range: 0(MIN) to 100(MAX)";
		case 78:
			return "<html>off, or 0.3 to 10.0</html>";
		case 116:
		case 118:
		case 120:
		case 122:
			return null;
		case 124:
		case 130:
		case 134: {
			if (AppManager.getUnitOrPercentageMode() == 1) {
				if (parID == 124) {
					String range = "";
					switch (AppManager.getTorqueUnits()) {
					case 2:
						range = "-55.00 to 55.00 Nm";
						break;
					case 3:
						range = "-550.0 to 550.0 lbf.in";
						break;
					case 4:
						range = "-550.0 to 550.0 kgf.cm";
						break;
					default:
						break;
					}
					return "<html>range: " + range +
						"<br>Editable if 'Show Torque' setting is ON<br><u><b>warning</u></b><br>modifying these settings can cause the torque displayed to be incorrect.<br>Note: using 'load from unit' will copy the calibration and compensation<br>settings currently found on the connected unit.<br>This is useful for making exact copies of all control unit settings.<br>Otherwise, factory default values will be used.</html>";
				}
				return "<html>To set numerical value for target torque, select<br>'#' mode for 'Torque mode' in options table</html>";
			}
			// Model 0 has no slot in parUnitSpeedBounds, so no torque range can be given.
			int temp_model = program[getProgramsIndex(colIndex)].getParameterValue(72);
			if (temp_model == 0)
				return "Select a screwdriver model first"; // model NONE selected
			double current_torque = program[getProgramsIndex(colIndex)].getParameterValue(130);
			int temp_speed = -1;
			if (parID == 130 || parID == 124) {
				// Stored speed times 10 is the rpm key used by the bounds bundle, so stored 150
				// looks up "1500".
				temp_speed = program[getProgramsIndex(colIndex)].getParameterValue(82)*10;
			} else if (parID == 134) {
				temp_speed = program[getProgramsIndex(colIndex)].getParameterValue(90)*10;
			}
			try {
				String[] speedTorqueBounds = parUnitSpeedBounds[temp_model].getString(String.valueOf(temp_speed)).split(",");
				
				double minT = Integer.parseInt(speedTorqueBounds[0]);
				double maxT = Integer.parseInt(speedTorqueBounds[1]);
				
				String extra_zero_Nm = "";
				
				// Bounds and the current torque are in stored hundredths. Nm shows two decimals
				// with a "0" appended to the text. For units 3 and 4, bounds are scaled by that
				// unit's constant and the minimum gets an extra 0.1 before rounding, while the
				// current torque is shown as value/10.
				switch (AppManager.getTorqueUnits()) {
				case 2: // Nm
					extra_zero_Nm = "0";
					minT = Math.round(minT/100.0 * 100) / 100.0;
					maxT = Math.round(maxT/100.0 * 100) / 100.0;
					current_torque = Math.round(current_torque/100.0 * 100) / 100.0;
					break;
				case 3: // lbf.in
					minT = Math.round(1 + (minT * 0.0885075 * 10))/10.0;
					maxT = Math.round(maxT * 0.0885075 * 10)/10.0;
					current_torque = Math.round(current_torque/10.0 * 10)/10.0;
					break;
				case 4: // kgf.cm
					minT = Math.round(1 + (minT * 0.101972 * 10))/10.0;
					maxT = Math.round(maxT * 0.101972 * 10)/10.0;
					current_torque = Math.round(current_torque/10.0 * 10)/10.0;
					break;
				default:
					break;
				}
				
				// Unit codes start at 2, so code 2 reads the first entry of ComboBoxLists.units.
				String units = " "+ComboBoxLists.units[AppManager.getTorqueUnits()-2].toString();
				
				if (parID == 130 && (getTaMode(colIndex) == 1 || getTaMode(colIndex) == 4)) {
					return "<html>With a final speed of " + temp_speed + "rpm:<br>" + 
						"Min torque is " + minT + extra_zero_Nm + units +
						"<br>Max torque is " + maxT + extra_zero_Nm + units +
						"<br>Increase/decrease speed to change torque bounds" +
						"<br>Note: changing 'Torque #' resets 'T&A Starting Torque #'"+
						"</html>";						
				}
				
				if (parID == 130) {
					return "<html>With a final speed of " + temp_speed + "rpm:<br>" +
						"Min torque is " + minT + extra_zero_Nm + units +
						"<br>Max torque is " + maxT + extra_zero_Nm + units +
						"<br>Increase/decrease speed to change torque bounds" + 
						"</html>";
				}
				if (parID == 134) {
					return "<html>With a reverse speed of " + temp_speed + "rpm:<br>" +
						"Min rev torque is " + minT + extra_zero_Nm + units +
						"<br>Max rev torque is " + maxT + extra_zero_Nm + units +
						"<br>Increase/decrease speed to change torque bounds" + 
						"</html>";
				}
				
				// compensation range relative to the current torque #
				if (parID == 124) {
					// The range is the bounds minus the current torque. For example, bounds 2.0
					// and 12.0 with torque 10.0 give -8.0 to 2.0.
					String compensation_range = Math.round((minT - current_torque)*10)/10.0 + extra_zero_Nm + units;
					compensation_range += " to " + Math.round((maxT - current_torque)*10)/10.0 + extra_zero_Nm + units;
					return "<html>Range: " + compensation_range +
						"<br>Editable if 'Show Torque' setting is ON" + 
						"<br><u><b>warning</u></b><br>" +
						"this offset is added to the 'torque #' parameter and affects<br>" +
						"the actual target torque applied, not just the display value" +
						"</html>";
				}
				
				logger.error("Error generating tooltip text for parameter ID: " + parID);
				return null;
			} catch (Exception e) {
				logger.error("Could not find torque bounds for speed: speed, model, resfile: "
					+ temp_speed + "," + temp_model + "," + parUnitSpeedBounds[temp_model].toString(), e);
				return null;
			}
		}
		case 126:
			return "On/off to display the calculated torque result on the main screen";
		case 140:
			return "<html>up to 16 digits"
					+ "<br>0-9 digits only"
					+ "<br>enables use with Barcode Mode 'On program'"
					+ "<br>barcode must be different for each program"
					+ "</html>";
		case 150:
			return "<html>refer to manual for T&A modes<br>EDU TOP/<b>TA</b> models only</html>";
		// Unless unit mode hides 152, it falls through to the same "not applicable" test as the
		// angle rows.
		case 152:
			if (getTorqueToAngle(parID, colIndex, 0).equals("N/A in # Mode")) {
				return null;
			}
		case 154:
		case 156:
			if (getTorqueToAngle(parID, colIndex, 0).equals("-----")) {
				return "not applicable to this T&A mode";
			}
			break;
		case 158: {
			if (getTorqueToAngle(parID, colIndex, 0).equals("-----")) {
				return "not applicable to this T&A mode";
			}
			if (AppManager.getUnitOrPercentageMode() == 1) {
				return "<html>To set numerical value for T&A torque, select<br>'#' mode from 'Torque mode' in options table</html>";
			}
			int temp_speed = program[getProgramsIndex(colIndex)].getParameterValue(82)*10;
			int temp_model = program[getProgramsIndex(colIndex)].getParameterValue(72);
			if (temp_model == 0)
				return "Select a screwdriver model first"; // model NONE selected
			try {
				String[] speedTorqueBounds = parUnitSpeedBounds[temp_model].getString(String.valueOf(temp_speed)).split(",");
				
				double minT = Integer.parseInt(speedTorqueBounds[0]);
				// The T&A torque is bounded above by the current target torque 130 rather than by
				// the bundle maximum.
				double maxT = program[getProgramsIndex(colIndex)].getParameterValue(130);
				String extra_zero_Nm = "";
				
				switch (AppManager.getTorqueUnits()) {
				case 2: // Nm
					extra_zero_Nm = "0";
					minT = Math.round(minT/100.0 * 100) / 100.0;
					maxT = Math.round(maxT/100.0 * 100) / 100.0;
					break;
				case 3: // lbf.in
					minT = Math.round(1 + (minT * 0.0885075 * 10))/10.0;
					maxT = Math.round(maxT/10.0 * 10)/10.0;
					break;
				case 4: // kgf.cm
					minT = Math.round(1 + (minT * 0.101972 * 10))/10.0;
					maxT = Math.round(maxT/10.0 * 10)/10.0;
					break;
				default:
					break;
				} 
				
				String units = " "+ComboBoxLists.units[AppManager.getTorqueUnits()-2].toString();
				
				return "<html>With a final speed of " + temp_speed + "rpm:<br>" + 
					"Min T/A torque is " + minT + extra_zero_Nm + units +
					"<br>Max T/A torque is current target torque (" + maxT + extra_zero_Nm + units + ")" + 
					"<br>Increase/decrease speed and target torque to change T/A torque bounds" + 
					"</html>";	
			} catch (Exception e) {
				logger.error("Could not find torque bounds for speed: speed, model, resfile: "
						+ temp_speed + "," + temp_model + "," + parUnitSpeedBounds[temp_model].toString(), e);
				return null;
			}
		}
		default:
		}
		
		// if we've reached this point, then we've got some numerical values to display
		int index = getProgramsIndex(colIndex);
		
		String rtn = "";
		
		String[] bounds = null;
		
		// The model-based speed bounds survive only when neither parIntBounds nor parDoubleBounds
		// has an entry for the ID, because a successful lookup below replaces them.
		if (parID == 82 || parID == 90 || parID == 76) {
			int modelRowIndex = parameterIDs.indexOf(72); // 72 is parameter ID for model
			String modelName = "not found";
			try {
				modelName = getValueAt(modelRowIndex, colIndex).toString();
				if (modelName == "NONE") {
					return "Select a screwdriver model first";
				}
				bounds = parSpeedBounds.getString(modelName).split(",");
				if (parID == 76) { // fast speed is bounded below by the final speed
					// Fast speed is bounded below by the current final speed, converted to rpm.
					bounds[0] = (program[index].getParameterValue(82)*10) + " (final speed)";
					bounds[1] += " (max speed)";
				}		
			}
			catch (MissingResourceException e) {
				logger.error("Couldn't load speed bounds. modelRowIndex,parID,modelName " +
						modelRowIndex + "," + parID + "," + modelName, e);
			}
		}
		
		try {
			bounds = parIntBounds.getString(Integer.toString(parID)).split(",");
			
			switch(parID) {
			case 154: // min angle
				// The minimum angle's upper bound is the current maximum angle, capped at 29999,
				// which also covers the 61111 sentinel.
				int value = program[index].getParameterValue(156);
				if (value > 29999)
					value = 29999;
				bounds[1] = Integer.toString(value);
				toAdd = " \u00b0";
				break;
			case 156: // max angle
				// The maximum angle's lower bound is the current minimum angle, and a "no value"
				// minimum counts as 1.
				value = program[index].getParameterValue(154);
				if (value == 61111)
					value = 1; // min angle set to 'no value'
				if (value > 29998)
					return "set angle min first";
				bounds[0] = Integer.toString(value);
				toAdd = " \u00b0";
				break;
			default:
				break;
			}
			
		}
		catch (MissingResourceException e) {
			// IDs missing from the int bundle are looked up in the double bundle. A miss there
			// leaves bounds as it was, which may be null or the speed bounds.
			try {
				bounds = parDoubleBounds.getString(Integer.toString(parID)).split(",");
				switch(parID) {
				case 86: // min working time
					// Each working time is bounded by the other one, converted from stored tenths.
					double value = program[index].getParameterValue(88).doubleValue();
					bounds[1] = Double.valueOf(value/10.0).toString();
					break;
				case 88: // max working time
					value = program[index].getParameterValue(86).doubleValue();
					bounds[0] = Double.valueOf(value/10.0).toString();
					break;
				case 112: // torque unit min
					// Upper bound is the current maximum torque. For units 3 and 4 the bundle's
					// lower bound is multiplied by 10 and stored values are divided by 10,
					// matching the display scale.
					value = program[index].getParameterValue(114).doubleValue();
					switch (AppManager.getTorqueUnits()) {
					case 2:
						bounds[1] = Double.valueOf(value/100.0).toString();
						toAdd = " Nm";
						break;
					case 3:
						bounds[0] = Double.valueOf(Double.parseDouble(bounds[0]) * 10).toString();
						bounds[1] = Double.valueOf(value/10.0).toString();
						toAdd = " lbf.in";
						break;
					case 4:
						bounds[0] = Double.valueOf(Double.parseDouble(bounds[0]) * 10).toString();
						bounds[1] = Double.valueOf(value/10.0).toString();
						toAdd = " kgf.cm";
						break;
					default:
						break;
					}
					break;
				case 114: // torque unit max
					// Lower bound is the current minimum torque, with the same unit scaling as for
					// 112.
					value = program[index].getParameterValue(112).doubleValue();
					switch (AppManager.getTorqueUnits()) {
					case 2:
						toAdd = " Nm";
						bounds[0] = Double.valueOf(value/100.0).toString();
						break;
					case 3:
						toAdd = " lbf.in";
						bounds[0] = Double.valueOf(value/10.0).toString();
						bounds[1] = Double.valueOf(Double.parseDouble(bounds[1]) * 10).toString();
						break;
					case 4:
						toAdd = " kgf.cm";
						bounds[0] = Double.valueOf(value/10.0).toString();
						bounds[1] = Double.valueOf(Double.parseDouble(bounds[1]) * 10).toString();
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
			catch (MissingResourceException e1) {
				// do nothing. nothing special needs to be done
			}
		}
		
		if (bounds == null) { // still didn't find anything (bounds[0] below would throw NPE)
			return rtn;
		}
		rtn = "<html>range: " + bounds[0]
				+ " to " + bounds[1]
				+ toAdd;
		// In unit mode, a speed change can clamp the torque value, as setValueAt does through
		// refreshTorqueUnitProgramValues_SingleProgram.
		if (AppManager.getUnitOrPercentageMode() == 0 && 
				(parID == 82 || parID == 90) ) {
			rtn += "<br>changing speed in 'Torque #' mode will change<br>'Torque #' parameter value if new speed is<br>out of range for current 'Torque #' value"; 
			rtn += "</html>";
		}
		else {
			rtn += "</html>";
		}
		
		return rtn;
	}
	
	public boolean showTooltipOnEdit(int editingRow) {
		int parID = getParameterIDAtRow(editingRow);
		
		// Both branches return true, so every row shows a tooltip while editing.
		switch (parID) {
		case 72:
			return true; // bring out a tooltip when editing these cells
		default:
			return true;
		}
	}
	
	/**
	 * True when no program has a T&A mode other than 0, and also for an empty program array.
	 */
	public boolean isAllTAModesOFF() {
		for (Program p : program) {
			if (p.getParameterValue(150) != 0) {
				return false; // at least one TA mode is ON
			}
		}
		
		return true;
	}
	
	/**
	 * Turns "show torque" on for every program without firing a table event.
	 */
	public void setShowTorqueOn_AllPrograms() {
		if (program == null)
			return;
		
		for (Program p : program) {
			p.setEntry(126, 1);
		}
	}
	
	/* keeps the torque # values of every program within the torque bounds of their current speeds */
	public void refreshTorqueUnitProgramValues() {
		if (program == null)
			return;
		
		for (Program p : program) {
			refreshTorqueUnitProgramValues_SingleProgram(p);
		}
	}
	/**
	 * Compensation 124 is reset first. Forward bounds come from final speed 82 and reverse bounds
	 * from 90, both looked up in the model's bundle. 130 and 134 are clamped into their ranges
	 * with (int) truncation. 158 is reset to the minimum if it falls below it or is not below the
	 * possibly updated 130. The bounds are stored in hidden 136, 138, 160 and 162. With bounds
	 * "200,1000" in units 2, 130 = 1200 becomes 1000, and 158 = 1000 then becomes 200. Failures,
	 * such as model 0's null slot or a speed with no key, are only logged, and earlier writes
	 * stay.
	 */
	protected void refreshTorqueUnitProgramValues_SingleProgram(Program p) {
		try {
			// reset torque compensation to its zero point
			p.setEntry(124, 5500);
			int temp_model = p.getParameterValue(72);
			int current_speed = p.getParameterValue(82)*10;
			int current_rev_speed = p.getParameterValue(90)*10;
			int current_torque = p.getParameterValue(130);
			int current_rev_torque = p.getParameterValue(134);
			int current_ta_torque = p.getParameterValue(158);
			String[] speedTorqueBounds = parUnitSpeedBounds[temp_model].getString(String.valueOf(current_speed)).split(",");
			double minT = Integer.parseInt(speedTorqueBounds[0]);
			double maxT = Integer.parseInt(speedTorqueBounds[1]);
			String[] speedRevTorqueBounds = parUnitSpeedBounds[temp_model].getString(String.valueOf(current_rev_speed)).split(",");
			double rev_minT = Integer.parseInt(speedRevTorqueBounds[0]);
			double rev_maxT = Integer.parseInt(speedRevTorqueBounds[1]);
			
			switch(AppManager.getTorqueUnits()) {
			case 3: // lbf.in
				// For units 3 and 4 the scale is ten times the tooltip's, keeping these bounds in
				// the stored tenths that setValueAt uses for those units.
				minT = Math.round(10 + (minT * 0.885075 * 10))/10.0;
				maxT = Math.round((maxT * 0.885075 * 10))/10.0;
				rev_minT = Math.round(10 + (rev_minT * 0.885075 * 10))/10.0;
				rev_maxT = Math.round((rev_maxT * 0.885075 * 10))/10.0;
				break;
			case 4: // kgf.cm
				minT = Math.round(10 + (minT * 1.01972 * 10))/10.0;
				maxT = Math.round((maxT * 1.01972 * 10))/10.0;
				rev_minT = Math.round(10 + (rev_minT * 1.01972 * 10))/10.0;
				rev_maxT = Math.round((rev_maxT * 1.01972 * 10))/10.0;
				break;
			default:
			}
			
			if (current_torque < minT) {
				p.setEntry(130, (int)minT);
			}
			else if (current_torque > maxT) {
				p.setEntry(130, (int)maxT);
			}
			if (current_rev_torque < rev_minT) {
				p.setEntry(134, (int)rev_minT);
			}
			else if (current_rev_torque > rev_maxT) {
				p.setEntry(134, (int)rev_maxT);
			}
			
			int new_current_torque = p.getParameterValue(130);
			
			// the TA starting torque is reset to the min bound if it is below that bound
			// or not below the (possibly updated) torque #
			if (current_ta_torque < minT) {
				p.setEntry(158, (int)minT);
			}
			else if (current_ta_torque >= new_current_torque) {
				p.setEntry(158, (int)minT);
			}
			
			p.setEntry(136, (int)minT);
			p.setEntry(138, (int)maxT);
			p.setEntry(160, (int)rev_minT);
			p.setEntry(162, (int)rev_maxT);
			
			logger.info("Checked/refreshed torque unit (" + ComboBoxLists.units[AppManager.getTorqueUnits()-2].toString() + ") and reverse torque unit values to within speed bounds." +
				"Torque unit,min,max,rev torque unit,min,max,TA_start were:" + current_torque + "," + minT + "," + maxT + "," + current_rev_torque + "," + rev_minT + "," + rev_maxT + ", " + current_ta_torque);
			
		} catch (Exception e) {
			logger.error("Failed to set torque unit and rev within bounds for speed:", e);
		}
	}
	/**
	 * Sets T&A starting torque 158 to the minimum bound at the current final speed, using the same
	 * unit scaling as refreshTorqueUnitProgramValues_SingleProgram. Lookup failures are only
	 * logged.
	 */
	protected void refreshStartingTAtorque(Program p) {
		try {
			int temp_model = p.getParameterValue(72);
			int current_speed = p.getParameterValue(82)*10;
			String[] speedTorqueBounds = parUnitSpeedBounds[temp_model].getString(String.valueOf(current_speed)).split(",");
			double minT = Integer.parseInt(speedTorqueBounds[0]);
			
			switch(AppManager.getTorqueUnits()) {
			case 3: // lbf.in
				minT = Math.round(10 + (minT * 0.885075 * 10))/10.0;
				break;
			case 4: // kgf.cm
				minT = Math.round(10 + (minT * 1.01972 * 10))/10.0;
				break;
			default:
				break;
			}
			
			p.setEntry(158, (int)minT);
			logger.info("Reset TA starting torque # to min: " + (int)minT);
		} catch (Exception e) {
			logger.error("Failed to reset starting TA torque # to min bound:", e);
		}
	}
	
	/**
	 * Checks each program's stored model ordinal; false as soon as one is 12 or higher.
	 */
	public boolean allProgramsHaveUnitCompatibleModelSelected() {
		for (Program p : program) {
			if (!isModelCompatibleWithUnitMode(p.getParameterValue(72))) {
				return false;
			}
		}
		return true;
	}
	
	private boolean isModelCompatibleWithUnitMode(int model_value) {
		if (model_value >= 12)
			// models from ordinal 12 on have no torque unit bounds
			return false;
		return true;
	}

	/**
	 * Scans program indices 0 to 7. getBarcodeText returns an empty string when length 148 is 0,
	 * so only a stored length counts as entered.
	 */
	public boolean isAtLeastOneProgramBarcodeEntered() {
		for (int i = 0; i < 8; ++i) {
			String barcode = getBarcodeText(i);
			if (barcode != null && barcode.length() != 0) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Delegates to the editor manager, so createCellEditorMgr must have run first.
	 */
	public void resetModelComboBoxEditor() {
		cellEditorMgr.resetModelComboBoxEditor();
	}
}
