package gui;

/**
 * The choices of "Time fast speed" (ID 78): "Off", then 0.3 to 10.0 seconds in steps of 0.1.
 */
public class BreakTime {

	public static String[] breakTimeList;

	public static void initializeBreakTimeList() {
		breakTimeList = new String[99];
		breakTimeList[0] = "Off";
		for (int tenths = 3; tenths <= 100; tenths++)
			breakTimeList[tenths - 2] = (tenths / 10) + "." + (tenths % 10);
	}
}
