package edu.sc.geography.vis.hd;

/**
 * The parallel coordinate plot (PCP) of HDClusterViewer_New; here only its help text.
 */
public class PCPCanvas {

	/**
	 * How to read the PCP, for the help frame.
	 */
	public static String getHelp() {
		return "PCP (parallel coordinate plot):\n"
				+ "  - Each vertical axis is a chosen variable, from its lowest (bottom) to its highest (top) value shown.\n"
				+ "  - Each line is a cell: a class of the variable, or a SOM node; it passes through the cell's mean "
				+ "value on each axis and is wider the more data items the cell holds.\n"
				+ "  - Class lines go from blue (low) to red (high); SOM node lines keep their colour on the SOM.\n"
				+ "  - Units selected on the map are shown here: the cells holding them are drawn with a yellow halo, "
				+ "the others faded.\n";
	}
}
