/*
 * Starts the desktop application: main sets logging to ALL levels, applies the system look and
 * feel, then loads the default programs and builds the interfaccia window on the Swing event
 * thread. All state is static and shared across the GUI: the current programs, the window, the
 * chosen port, model and serial number, and the list of ports where an EDU replied. Most accessors
 * pass straight through to the window, so they can only be called after the event-thread task has
 * created it. refreshWithNewPrograms swaps in a new program set by rebuilding the window.
 */
package gui;

import java.awt.EventQueue;
import java.util.ArrayList;

import javax.swing.UIManager;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;

import program.ParametersLoader;
import program.Program;

public class AppManager {
	
	private static Logger logger = LogManager.getLogger();
	
	public static final String version = "1.2.0";
	public static final String EDU_version = "6.";
	private static Program[] programs;
	private static interfaccia window;
	/**
	 * Stays true until refreshWithNewPrograms has run once, which is the only place it is cleared.
	 */
	private static boolean firstRun=true;
	private static String portName=null;
	private static String modelName=null;
	private static String sernr=null;
	/**
	 * Each entry is {port, model, serial number}; getNamesOfPortsWithEdu and getModelSerNr both
	 * read it in that layout.
	 */
	public static ArrayList<String[]> portsWithEdu;

	public static boolean isDebug = false;
	public static int msAfterOpenPort=50; //time between opening the port and writing the first string
	public static int msBeforeStart = 150;
	public static int msAfterStart=300;	 //time between writing start and read response from EDU
	public static int msBetweenReads=500;
	public static int msAfterProgr=400;	 //time between writing progr and writing first program line
	public static int msBetweenWrites=30;
	
	public static int msForScanPortReply=1500;
	
	
	
	public static void main(String[] args) {
		LoggerContext ctx  = (LoggerContext) LogManager.getContext(false);
		Configuration conf = ctx.getConfiguration();
		// Raises the logger to ALL levels; updateLoggers is needed so loggers that already exist
		// pick up the changed configuration.
		conf.getLoggerConfig("").setLevel(Level.ALL);
		ctx.updateLoggers(conf);
		
		try {
            // A failure here is only printed, and the window is still built with the default look
            // and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

		// Runs later on the event dispatch thread, so window stays null until this task finishes.
		EventQueue.invokeLater(new Runnable() {			
			public void run() {
				try {
					programs= ParametersLoader.loadDefaultPrograms();
					window=new interfaccia(programs);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	
	
	/**
	 * Returns null, not an empty array, when no EDU was found; for entries {"COM3",…} and
	 * {"COM5",…} it returns ["COM3","COM5"] in list order.
	 */
	public static String[] getNamesOfPortsWithEdu() {
		if(portsWithEdu==null || portsWithEdu.size()==0)
			return null;
		String[] portNames=new String[portsWithEdu.size()];
		for(int i=0;i<portNames.length;i++)
			portNames[i]=portsWithEdu.get(i)[0];
		return portNames;
	}
	
	protected static void refreshWithNewPrograms(final Program[] newPrograms, final String newProgramName) {
		EventQueue.invokeLater(new Runnable() {			
			public void run() {
				try {
					// The old window is killed before the replacement is built, and the title is
					// set only afterwards because setProgramName writes to the current window.
					firstRun=false;
					programs=newPrograms;
					window.kill();
					window=new interfaccia(programs);
					setProgramName(newProgramName);
					logger.info("Re-initialized with new programs");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static boolean isFirstRun() {
		return firstRun;
	}

	public static String getPortName() {
		return portName;
	}

	public static void setPortName(String portName) {
		AppManager.portName = portName;
	}

	public static String getModelName() {
		return modelName;
	}

	public static void setModelName(String modelName) {
		AppManager.modelName = modelName;
	}

	public static boolean isAllTAModesOFF() {
		return window.isAllTAModesOFF();
	}

	public static String getSernr() {
		return sernr;
	}
	
	public static String getSernr(String port) {
		return getModelSerNr(port)[1];
	}
	
	public static String getModelName(String port) {
		return getModelSerNr(port)[0];
	}
	
	/**
	 * Scans entries in order and returns {model, serial} of the first whose port matches; returns
	 * null when the list is null or empty, or when no entry matches.
	 */
	public static String[] getModelSerNr(String port){
		if(portsWithEdu==null || portsWithEdu.size()==0)
			return null;
		for(String[] portData:portsWithEdu)
			if(portData[0].equals(port))			//entries are {port, model, serial number}
				return new String[] {portData[1],portData[2]};
			
		return null;
	}

	public static void setSernr(String sernr) {
		AppManager.sernr = sernr;
	}

	public static void setProgramName(String programName) {
		window.setTitleWithProgramName(programName);
	}

	public static boolean isAtLeastOneProgramBarcodeEntered() {
		return window.isAtLeastOneProgramBarcodeEntered();
	}
	
	public static int getUnitOrPercentageMode() {
		return window.getUnitOrPercentageMode();
	}
	
	public static boolean allProgramsHaveUnitCompatibleModelSelected(){
		return window.allProgramsHaveUnitCompatibleModelSelected();
	}

	public static int getTorqueUnits() {
		return window.getTorqueUnits();
	}

	public static void refreshTorqueUnitProgramValues() {
		window.refreshTorqueUnitProgramValues();
	}

	public static void setShowTorqueOn_AllPrograms() {
		window.setShowTorqueOn_AllPrograms();
	}

	public static void resetDefaultTorqueNrAndSpeeds_AllPrograms() {
		window.resetDefaultTorqueNrAndSpeeds_AllPrograms();
	}


	public static void resetModelComboBoxEditor() {
		window.resetModelComboBoxEditor();
	}
	

	public static void fireParameterTableDataChanged() {
		window.fireParameterTableDataChanged();
	}

	/**
	 * True once setPortName has stored a non-null name; setting null makes it false again.
	 */
	public static boolean portFound() {
		if(portName!=null)
			return true;
		return false;
	}

	public static void setPortsWithEdu(ArrayList<String[]> portsWithEdu) {
		AppManager.portsWithEdu = portsWithEdu;
	}
}
