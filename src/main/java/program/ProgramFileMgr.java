package program;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes and reads .kol files: the lines of all 9 programs, program 0 first. The same parsing
 * serves the lines downloaded from the unit.
 */
public class ProgramFileMgr {

	public void toFileForUSB(Program[] programs, String path) throws IOException {
		StringBuilder text = new StringBuilder();
		for (Program p : programs) {
			ProgramPrinter printer = new ProgramPrinter(p);
			while (printer.hasNext())
				text.append(printer.next());
		}
		writeFile(text.toString(), path);
	}

	public void writeFile(String text, String path) throws IOException {
		Files.write(Paths.get(path), text.getBytes(StandardCharsets.US_ASCII));
	}

	public Program[] programsFromFile(String path) throws IOException {
		return programsFromText(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII));
	}

	/**
	 * Returns null unless every line is "program,ID,value" in whole numbers and programs 0-8 hold
	 * exactly the IDs that the default programs hold.
	 */
	public Program[] programsFromText(String text) {
		Program[] defaults = ParametersLoader.loadDefaultPrograms();
		Program[] programs = new Program[defaults.length];
		for (int i = 0; i < programs.length; i++)
			programs[i] = new Program(i);
		for (String line : text.split("\r?\n")) {
			if (!line.matches("\\d{1,9},\\d{1,9},-?\\d{1,9}"))
				return null;
			String[] fields = line.split(",");
			int number = Integer.parseInt(fields[0]);
			int id = Integer.parseInt(fields[1]);
			if (number < 0 || number >= programs.length || defaults[number].getParameterValue(id) == null)
				return null;
			programs[number].setEntry(id, Integer.parseInt(fields[2]));
		}
		for (int i = 0; i < programs.length; i++)
			if (programs[i].size() != defaults[i].size())
				return null;
		return programs;
	}
}
