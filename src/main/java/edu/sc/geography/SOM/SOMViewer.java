/*
 * Keeps the help text of the SOM view as a single static string; getHelp builds it from joined
 * string literals and returns the same text on every call.
 */
package edu.sc.geography.SOM;

/**
 * The SOM view (SomVis); here only its help text.
 */
public class SOMViewer {

	public static String getHelp() {
		// Each line after the first starts with three spaces and ends in a newline, so the entries
		// sit indented under the heading line.
		return "SOM (self-organizing map):\n"
				+ "   Each square is one SOM cell. Its grey shade is the U-matrix: the darker, the more\n"
				+ "   the cell differs from its neighbours, so dark bands separate clusters.\n"
				+ "   A coloured circle shows the data items (e.g. counties) whose values are closest to\n"
				+ "   the cell; its size grows with their number. Similar colours mean similar cells.\n"
				+ "   Click a cell, or drag a rectangle over several cells, to select them: the PCP then\n"
				+ "   shows the selected cells that hold data, and the map shows their data items.\n"
				+ "   Click outside the cells to clear the selection (the PCP then shows all cells with data).\n"
				+ "   Data items selected in another view are circled in orange.\n";
	}
}
