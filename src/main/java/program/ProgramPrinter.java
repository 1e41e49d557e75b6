package program;

import java.util.Iterator;
import java.util.Map.Entry;

/**
 * Walks a program's entries in ascending ID order, one "program,ID,value\r\n" line per entry: the
 * lines sent to the unit and written to .kol files.
 */
public class ProgramPrinter {

	private final Program program;
	private final Iterator<Entry<Integer, Integer>> entries;

	public ProgramPrinter(Program program) {
		this.program = program;
		this.entries = program.entries.entrySet().iterator();
	}

	public boolean hasNext() {
		return entries.hasNext();
	}

	public String next() {
		Entry<Integer, Integer> entry = entries.next();
		return program.getProgramNumber() + "," + entry.getKey() + "," + entry.getValue() + "\r\n";
	}

	public int nextCodeOnly() {
		return entries.next().getKey();
	}
}
