/*
 * Downloads the unit's programs on a worker thread. doInBackground opens the port, does the start
 * handshake and then reads lines, reporting progress to the listening DownloaderProgress. done()
 * turns the flags and the result into one closing event and, with valid programs, rebuilds the
 * window. noResponse and userCancelled are set on the worker thread and read in done() afterwards.
 */
package gui;

import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import program.ParametersLoader;
import program.Program;
import program.ProgramFileMgr;
import program.SerialConnectionMgr;

/**
 * Background download. The result is the 9 programs the unit sent, or null.
 */
public class ProgramDownloader extends SwingWorker<Program[], Void> {

	private static final Logger logger = LogManager.getLogger();
	private static final String START = "start\r\n";
	private static final String READ = "read\r\n";
	private static final String END = "end\r\n";
	private final String serialPortName;
	private final DownloaderProgress progressMonitor;
	private boolean noResponse = true;
	private boolean userCancelled = false;
	private String modelName;

	public ProgramDownloader(String serialPortName, DownloaderProgress progressMonitor) {
		this.serialPortName = serialPortName;
		this.progressMonitor = progressMonitor;
		this.addPropertyChangeListener(progressMonitor);
	}

	/**
	 * Writes start and checks the reply, then writes read and collects the lines until the unit
	 * sends end or stops sending. The port is always closed.
	 */
	@Override
	protected Program[] doInBackground() throws Exception {
		// The line count of the default programs is the expected size of a full download and is
		// used only to scale progress.
		int totalLines = 0;
		for (Program p : ParametersLoader.loadDefaultPrograms())
			totalLines += p.size();
		try (SerialConnectionMgr mgr = new SerialConnectionMgr(serialPortName)) {
			setProgress(1);
			Thread.sleep(AppManager.msAfterOpenPort);
			mgr.writeString(START);
			Thread.sleep(AppManager.msAfterStart + 300);
			String alive = mgr.readString();
			if (!alive.startsWith("EDU")) {
				logger.error("No valid response from EDU, cancelling download.");
				return null;
			}
			noResponse = false;
			modelName = alive.split("\r\n")[0];
			mgr.writeString(READ);
			String received = "";
			do {
				Thread.sleep(AppManager.msBetweenReads);
				if (progressMonitor.isCanceled()) {
					userCancelled = true;
					return null;
				}
				String chunk = mgr.readString();
				if (chunk.isEmpty())
					break; // the unit stopped sending
				received += chunk;
				// For example, 300 lines received out of 600 expected gives 50; the cap keeps a
				// download longer than the defaults at 100.
				setProgress(Math.min(100, 100 * received.split("\n").length / totalLines));
			} while (!received.endsWith(END));
			logger.info("Downloaded from " + modelName + ": " + received);
			// An empty read before the end line leaves an incomplete download, which done()
			// reports as invalid data.
			if (!received.endsWith(END))
				return null;
			// The end line is cut off first because programsFromText returns null for any line not
			// in program,ID,value form.
			return new ProgramFileMgr().programsFromText(received.substring(0, received.length() - END.length()));
		}
	}

	/**
	 * Executed in event dispatching thread. The window is rebuilt only with valid programs.
	 */
	@Override
	protected void done() {
		Program[] programs = null;
		try {
			programs = get();
		} catch (Exception e) {
			logger.error("Exception in downloading programs. ", e);
		}
		// A cancel is reported before any other outcome. noResponse stays true if opening the port
		// or the handshake threw, so those failures show as no response.
		if (userCancelled)
			firePropertyChange("cancelled", false, true);
		else if (noResponse)
			firePropertyChange("no response", false, true);
		else if (programs == null)
			firePropertyChange("invalid data", false, true);
		else {
			firePropertyChange("done", false, true);
			AppManager.refreshWithNewPrograms(programs, modelName);
		}
	}
}
