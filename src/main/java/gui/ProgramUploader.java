package gui;

import java.nio.charset.StandardCharsets;

import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import program.Program;
import program.ProgramPrinter;
import program.SerialConnectionMgr;

/**
 * Background upload. The result is the exception caught during the upload, or null.
 */
public class ProgramUploader extends SwingWorker<Exception,Void>{

	private static final Logger logger=LogManager.getLogger();
	private Program[] programs;
	private int waitTimeIntervalMs;
	private int totalLength;
	private SerialConnectionMgr connection;
	private final boolean verifyTransmission;
	private final UploaderProgress progressMonitor;
	private boolean noResponse=false;
	private boolean failed50times=false;
	private boolean illegalTAupload=false;	//to define different error messages
	private boolean illegalVersionUpload=false;	//to define different error messages also for versions < 6.0
	private static final String START="start\r\n";
	private static final String PROGR="progr\r\n";
	private static final String END="end\r\n";
	private Exception failedToOpen=null;
	
	/**
	 * A port that fails to open is kept in failedToOpen and reported when the upload starts, not
	 * thrown here.
	 */
	public ProgramUploader(String serialPortName,Program[] programs, int waitTimeIntervalMs, boolean verifyTransmission,UploaderProgress progressMonitor){
		this.programs=programs;
		try {
			connection=new SerialConnectionMgr(serialPortName);
		} catch (Exception e) {
			failedToOpen=e;
		}
		this.waitTimeIntervalMs=waitTimeIntervalMs;
		this.verifyTransmission=verifyTransmission;
		this.progressMonitor=progressMonitor;
		// Total is the lines of all programs, so the progress never divides by 0.
		for(Program p:programs)
			this.totalLength+=p.size();
		this.addPropertyChangeListener(progressMonitor);
	}
	
	
	/**
	 * Writes start, checks the controller's reply (EDU, TA support, firmware version),
	 * then writes progr followed by every program line.
	 */
	@Override
	protected Exception doInBackground() throws Exception {
        try {
        	setProgress(0); 
			setProgress(1);
			Thread.sleep(AppManager.msAfterOpenPort);	
			// Sets noResponse so done() reports "no response". Since connection is null, the finally
			// block sends nothing.
			if(failedToOpen!=null) {
				logger.error("Could not open port.");
				noResponse=true;
				cancel(true);
				return null;
			}
			connection.writeString(START);
			// Waits an extra 300 ms beyond msAfterStart before reading the reply.
			Thread.sleep(AppManager.msAfterStart+300);
		    
		    String alive = new String(connection.readAllBytes(), StandardCharsets.US_ASCII);
			// Each refusal cancels and returns at once, so the unit gets nothing but end. The flags
			// decide which message done() sends.
			if(alive==null || !alive.startsWith("EDU")){
				logger.error("No valid response from EDU, cancelling upload.");
				noResponse=true;
				cancel(true);
				return null;
			}
			
			if(!AppManager.isAllTAModesOFF() && !alive.contains("TOP/TA")){
				logger.error("Trying to upload TA modes to non TA model");
				illegalTAupload=true;
				cancel(true);
				return null;
			}
			
			//firmware versions below 6.0 are rejected
			String versionSubstring;
			int i=-1,j=-1;
			float f=0;	
			// The version is the 4 characters just before the first CR, e.g. "...6.05\r\n" gives
			// "6.05", which passes. Text that is not a number throws NumberFormatException, which
			// is returned through the catch.
			i = alive.indexOf('\r');							//get CR character
			if (i>0) {
				j = i-4;												//start of the version number before CR
				if (j >= 0) {
					versionSubstring = alive.substring(j,i);	//end index is exclusive
					f = Float.parseFloat(versionSubstring);
					if (f < 6.0f) {
						illegalVersionUpload=true;
						logger.info("Trying to upload to version < 6.X . EDU controller found was: " + alive);
						cancel(true);
						return null;
					}
				}else {
					illegalVersionUpload=true;
					logger.info("Invalid Model String-2 . Model found: " + alive);
					cancel(true);
					return null;
				}
			}else {
				illegalVersionUpload=true;
				logger.info("Invalid Model String-1 . Model found: " + alive);
				cancel(true);
				return null;
			}
			logger.info("Uploading to "+alive);
			
			connection.writeString(PROGR);
			Thread.sleep(AppManager.msAfterProgr);
			int progress=0;
			for(Program p:programs){
				ProgramPrinter printer=new ProgramPrinter(p);
				while(printer.hasNext()){
					String toWrite=printer.next();
					boolean badTransmission=true;	//will leave infinite loop if I succeed or if user wants to cancel or not verifying transmission
					int nrTries=0;
					do{
						nrTries++;
						// Reading first discards stale input, so the response holds only the echo
						// of this line.
						connection.readString();	//empty characters from serial input buffer
						connection.writeString(toWrite);
						Thread.sleep(waitTimeIntervalMs);
						String response=connection.readString();
						
						// A line counts as sent only when the controller echoes it back exactly.
						if (toWrite.equals(response)) {
							progress++;
							// E.g. 10 of 200 lines gives 5 + 2 = 7%, capped at 100.
							int progressPercentage=Math.min(100, ((100*progress)/totalLength)+2);	//+2 to see progress bar incrementing
							setProgress(progressPercentage);
							badTransmission=false;
							logger.info("Successfully uploaded string,response,number of tries,progress%: "+toWrite+","+response+","+nrTries+","+progressPercentage);
						}
						else {
							logger.info("Failed to upload string,response,current try: "+toWrite+","+response+","+nrTries+","+" trying again.");
							// On the 51st failed try the upload is cancelled; the check below then
							// returns.
							if(nrTries>50) {
								logger.error("Failed 50 times, cancelling upload.");
								failed50times=true;
								cancel(true);
							}
						}
						
						// Thread.interrupted also clears the interrupt flag.
						if(isCancelled() || Thread.interrupted() || progressMonitor.isCanceled()) {
							logger.info("User cancelled upload (or thread was interrupted).");
							firePropertyChange("cancelled", false, true);
							return null;
						}
						
					}while( verifyTransmission && badTransmission);
					
				}
			}
			setProgress(100);
            return null;

        } catch (Exception e) {
            logger.error("Exception in uploading programs. ",e);
            return e;
        }finally {
        	// Whenever the port was opened, end is sent and the port is closed, even after a
        	// failure or cancel. The 100 ms pause comes before the close; a cancel's interrupt is
        	// cleared first, or the pause would throw and skip the close.
        	if(connection!=null) {
        		connection.writeString(END);
        		Thread.interrupted();
        		Thread.sleep(100);
        		connection.close();
        	}
		}
    }


	/**
     * Executed in event dispatching
     * thread
     */
    @Override
    protected void done() {
        // When several flags are set, the first in this order decides the message.
        if (isCancelled()){
        	if(noResponse)
        		firePropertyChange("no response", false, true);
        	else if(illegalTAupload)
        		firePropertyChange("illegal TA upload", false, true);
        	else if(illegalVersionUpload) 	
        		firePropertyChange("illegal version upload",false,true);
        	else if(failed50times)
        		firePropertyChange("other error", false, true);
        	else
        		firePropertyChange("cancelled", false, true);
        }else{
        	firePropertyChange("done", false, true);
        }
    }
}
