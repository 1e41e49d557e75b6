package program;

import java.util.ResourceBundle;

/**
 * Builds the default programs from ParDefaultValuesBundle (ID=default value): program 0 holds the
 * sequence and option IDs below 72, programs 1-8 every ID from 72.
 */
public class ParametersLoader {

	public static Program[] loadDefaultPrograms() {
		ResourceBundle defaults = ResourceBundle.getBundle("ParDefaultValuesBundle");
		Program[] programs = new Program[9];
		for (int i = 0; i < programs.length; i++)
			programs[i] = new Program(i);
		for (String key : defaults.keySet()) {
			int id = Integer.parseInt(key);
			int value = Integer.parseInt(defaults.getString(key));
			if (id < 72)
				programs[0].setEntry(id, value);
			else
				for (int i = 1; i < programs.length; i++)
					programs[i].setEntry(id, value);
		}
		return programs;
	}
}
