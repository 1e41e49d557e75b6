// Stand-in for the screwdriver control unit, a device that can't be had here. It is not the
// unit's firmware: it only keeps the serial protocol that the program uses.
// Run by unit.sh on its end of a pseudo-terminal pair:
//   java StandInUnit.java PTY "MODEL LINE" "SERIAL LINE" [MEMORY.kol]
// start -> the two reply lines; progr -> each line until end is stored and echoed back;
// read -> every stored line, then end. Each line typed on standard input goes to the serial line.
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInUnit {

	private static final Map<String, String> memory = new LinkedHashMap<>();
	private static OutputStream serial;

	public static void main(String[] args) throws IOException {
		if (args.length > 3)
			for (String line : Files.readAllLines(Paths.get(args[3])))
				store(line);
		serial = new FileOutputStream(args[0]);
		System.out.println("unit ready on " + args[0]);
		Thread typed = new Thread(() -> {
			BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
			try {
				for (String line; (line = console.readLine()) != null;)
					send(line + "\r\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		typed.setDaemon(true);
		typed.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.US_ASCII));
		boolean programming = false;
		for (String line; (line = in.readLine()) != null;) {
			line = line.replace("\r", "");
			if (line.equals("start")) {
				send(args[1] + "\r\n" + args[2] + "\r\n");
			} else if (line.equals("progr")) {
				programming = true;
				memory.clear();
			} else if (line.equals("end")) {
				programming = false;
				System.out.println("stored " + memory.size() + " lines");
			} else if (line.equals("read")) {
				StringBuilder all = new StringBuilder();
				for (String stored : memory.values())
					all.append(stored).append("\r\n");
				send(all + "end\r\n");
			} else if (programming) {
				store(line);
				send(line + "\r\n");
			}
		}
	}

	/** Keeps one line per program and ID, the last one received. */
	private static void store(String line) {
		String[] fields = line.split(",");
		if (fields.length == 3)
			memory.put(fields[0] + "," + fields[1], line);
	}

	private static synchronized void send(String text) throws IOException {
		serial.write(text.getBytes(StandardCharsets.US_ASCII));
		serial.flush();
	}
}
