package program;

import java.util.TreeMap;

/**
 * One program of the control unit: its number (0-8) and its parameter ID -> value entries, kept in
 * ascending ID order.
 */
public class Program {

	private final int programNumber;
	final TreeMap<Integer, Integer> entries = new TreeMap<Integer, Integer>();

	public Program(int programNumber) {
		this.programNumber = programNumber;
	}

	public void setEntry(int parameterID, int value) {
		entries.put(parameterID, value);
	}

	/**
	 * Returns null for an ID this program doesn't hold.
	 */
	public Integer getParameterValue(int parameterID) {
		return entries.get(parameterID);
	}

	public int size() {
		return entries.size();
	}

	public int getProgramNumber() {
		return programNumber;
	}
}
