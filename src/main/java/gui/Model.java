package gui;

/**
 * Screwdriver models; the ordinal is the value stored in parameter 72. Ordinals 1-11 can be used
 * in torque # mode, 12-16 only in % mode.
 */
public enum Model {
	NONE,
	MITO15, PLUTO3, PLUTO6, PLUTO10, PLUTO15, PLUTO20, PLUTO35, PLUTO50, PLUTO3A, PLUTO6A, PLUTO8A,
	PLUTO15A, PLUTO20A, PLUTO30A, PLUTO45A, PLUTO70A
}
