package gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Drives the program's own window in tests, as a user would: buttons, dialogs, file choosers,
 * cell editors, and the stand-in unit of stubs/.
 */
class Gui {

	static <T> T onEdt(Callable<T> task) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			return task.call();
		FutureTask<T> future = new FutureTask<T>(task);
		SwingUtilities.invokeAndWait(future);
		return future.get();
	}

	/** Waits up to 60 s for the probe to give something other than null or false. */
	static <T> T waitFor(Callable<T> probe) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			T found = onEdt(probe);
			if (found != null && !Boolean.FALSE.equals(found))
				return found;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(100);
		}
	}

	static void start() throws Exception {
		// MouseEvent's first use takes the toolkit's lock: on the event thread that can deadlock
		Class.forName(MouseEvent.class.getName());
		AppManager.main(new String[0]);
		frame();
	}

	static JFrame frame() throws Exception {
		return waitFor(Gui::showingFrame);
	}

	static JFrame showingFrame() {
		return (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof JFrame && f.isShowing()).findFirst().orElse(null);
	}

	static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	static JButton button(String text) throws Exception {
		return onEdt(() -> find(showingFrame().getContentPane(), JButton.class).stream()
				.filter(b -> b.getText().equals(text) && b.isShowing()).findFirst().orElse(null));
	}

	/** Clicks a button whether it listens for actions or for mouse clicks. */
	static void click(String text) throws Exception {
		click(waitFor(() -> button(text)));
	}

	static void click(JButton b) {
		SwingUtilities.invokeLater(() -> {
			if (b.getActionListeners().length > 0)
				b.doClick();
			else
				b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
		});
	}

	static <T extends Component> T inDialog(Class<T> type) throws Exception {
		return waitFor(() -> inDialogs(type).findFirst().orElse(null));
	}

	static <T extends Component> Stream<T> inDialogs(Class<T> type) {
		return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
				.flatMap(w -> find((JDialog) w, type).stream());
	}

	/**
	 * Answers the next message or question with option (OK and Yes are 0) and gives its text; a
	 * progress bar's pane is passed over.
	 */
	static String answer(int option) throws Exception {
		JOptionPane pane = waitFor(() -> inDialogs(JOptionPane.class).filter(p -> p.getMessage() instanceof String)
				.findFirst().orElse(null));
		return onEdt(() -> {
			pane.setValue(option);
			return pane.getMessage().toString();
		});
	}

	/** Picks file in the open file chooser, or cancels it for null. */
	static void choose(File file) throws Exception {
		JFileChooser chooser = inDialog(JFileChooser.class);
		onEdt(() -> {
			if (file == null)
				chooser.cancelSelection();
			else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
			return null;
		});
	}

	/**
	 * New program, with its confirmation after the first run; waits for the rebuilt window. The
	 * first run is read before the click: the queued click may have ended it by the time it returns.
	 */
	static void newProgram() throws Exception {
		JFrame old = frame();
		boolean firstRun = onEdt(AppManager::isFirstRun);
		click("New program");
		if (!firstRun)
			answer(JOptionPane.YES_OPTION);
		waitFor(() -> showingFrame() != old);
	}

	static JTable table(Class<?> modelClass) throws Exception {
		return onEdt(() -> find(showingFrame().getContentPane(), JTable.class).stream()
				.filter(t -> t.getModel().getClass() == modelClass).findFirst().get());
	}

	static ParameterTableModel model(Class<?> modelClass) throws Exception {
		return (ParameterTableModel) table(modelClass).getModel();
	}

	/** Sets a value as a finished cell edit does. */
	static void set(Class<?> modelClass, int parID, int column, Object value) throws Exception {
		ParameterTableModel m = model(modelClass);
		onEdt(() -> {
			m.setValueAt(value, m.parameterIDs.indexOf(parID), column);
			return null;
		});
	}

	static Object value(Class<?> modelClass, int parID, int column) throws Exception {
		ParameterTableModel m = model(modelClass);
		return onEdt(() -> m.getValueAt(m.parameterIDs.indexOf(parID), column));
	}

	/** Types text into the cell's editor and presses Enter; false if the editor refused it. */
	static boolean edit(Class<?> modelClass, int parID, int column, String text) throws Exception {
		JTable t = table(modelClass);
		return onEdt(() -> {
			int row = ((ParameterTableModel) t.getModel()).parameterIDs.indexOf(parID);
			t.editCellAt(row, column);
			((javax.swing.JTextField) t.getEditorComponent()).setText(text);
			boolean stored = t.getCellEditor().stopCellEditing();
			t.removeEditor();
			return stored;
		});
	}

	/** Starts the stand-in unit on link and waits until it listens. */
	static Process unit(String link, String... replyAndMemory) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("bash", "stubs/unit.sh", link));
		command.addAll(Arrays.asList(replyAndMemory));
		Process unit = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(unit.getInputStream()));
		for (String line = out.readLine(); !line.startsWith("unit ready"); line = out.readLine())
			;
		return unit;
	}

	/**
	 * A unit that answers start with reply and a serial nr line and echoes nothing: socat links the
	 * pseudo-terminal to this test's own reader. Every line it gets is added to heard.
	 */
	static Process muteUnit(String link, String reply, List<String> heard) throws Exception {
		Process unit = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "STDIO").start();
		Thread answer = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(unit.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = unit.getOutputStream();
			try {
				for (String line; (line = in.readLine()) != null; heard.add(line))
					if (line.equals("start")) {
						out.write((reply + "\r\nSN 1\r\n").getBytes(StandardCharsets.US_ASCII));
						out.flush();
					}
			} catch (IOException e) {
				// the unit was stopped
			}
		});
		answer.setDaemon(true);
		answer.start();
		waitFor(() -> new File(link).exists());
		return unit;
	}

	/** How many files this process has open on the serial link. */
	static long openOn(String link) throws Exception {
		Path end = Path.of(link).toRealPath();
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(end);
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	static void stop(Process unit) throws Exception {
		unit.descendants().forEach(ProcessHandle::destroy);
		unit.destroy();
		unit.waitFor();
	}
}
