/*
 * Gives the download's own closing messages for "done", "invalid data" and "cancelled", and hands
 * any other event, such as "no response", to the upload messages.
 */
package gui;

import java.awt.Component;

import javax.swing.SwingWorker;

/**
 * Progress bar of a download from the unit, with the download's closing messages.
 */
public class DownloaderProgress extends UploaderProgress {

	public DownloaderProgress(Component parentComponent, Object message, String note, int min, int max, String portName) {
		super(parentComponent, message, note, min, max, portName);
	}

	@Override
	protected String closingMessage(String event, SwingWorker<?, ?> worker) {
		switch (event) {
		case "done":
			return "Loaded all programs from the unit on port " + portName + ".";
		case "invalid data":
			return "The unit on port " + portName + " sent no valid programs.\nThe current programs are kept.";
		case "cancelled":
			return "Download from port " + portName + " cancelled.";
		// ProgramDownloader fires "done" only after valid programs arrived, so unlike the upload
		// case this message doesn't look at the worker's result.
		default:
			return super.closingMessage(event, worker);
		}
	}
}
