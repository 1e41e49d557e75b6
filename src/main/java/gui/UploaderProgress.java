package gui;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

/**
 * Progress bar of an upload. It listens to the upload worker: "progress" moves the bar, and the
 * worker's closing event closes it with one message that names the port.
 */
public class UploaderProgress extends ProgressMonitor implements PropertyChangeListener {

	private final Component parentComponent;
	protected final String portName;
	private boolean finished = false;

	public UploaderProgress(Component parentComponent, Object message, String note, int min, int max, String portName) {
		super(parentComponent, message, note, min, max);
		this.parentComponent = parentComponent;
		this.portName = portName;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String event = evt.getPropertyName();
		SwingWorker<?, ?> worker = (SwingWorker<?, ?>) evt.getSource();
		if (event.equals("progress")) {
			setProgress((Integer) evt.getNewValue());
			return;
		}
		// A worker that cancelled itself tells why in its next event; only the first closing
		// event gives a message.
		if (finished || (event.equals("cancelled") && worker.isCancelled()))
			return;
		String message = closingMessage(event, worker);
		if (message == null)
			return;
		finished = true;
		close();
		JOptionPane.showMessageDialog(parentComponent, message, event.equals("done") ? "Message" : "Error",
				event.equals("done") ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Null for an event that doesn't close the progress bar.
	 */
	protected String closingMessage(String event, SwingWorker<?, ?> worker) {
		switch (event) {
		case "done":
			Object result;
			try {
				result = worker.get();
			} catch (Exception e) {
				result = e;
			}
			if (result instanceof Exception)
				return "Upload to port " + portName + " failed:\n" + ((Exception) result).getMessage();
			return "Upload to port " + portName + " done.";
		case "no response":
			return "No response from the unit on port " + portName + ".\n"
					+ "Make sure EDU control unit is connected, switched on and displaying 'ready' on the main menu.";
		case "illegal TA upload":
			return "The unit on port " + portName + " has no T&A modes.\nSet the T&A mode of every program to Off, then upload again.";
		case "illegal version upload":
			return "The unit on port " + portName + " has firmware below 6.0: upload refused.";
		case "other error":
			return "Upload to port " + portName + " failed: the unit did not echo a line after 50 tries.";
		case "cancelled":
			return "Upload to port " + portName + " cancelled.";
		default:
			return null;
		}
	}
}
