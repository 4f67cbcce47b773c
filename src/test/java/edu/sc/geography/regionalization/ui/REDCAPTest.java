/*
 * Drives the REDCAP frame end to end with JUnit 5. Each test builds a fresh frame over a copy of
 * the grid files in a temporary folder. It then loads the shapefile, picks variables, loads a
 * contiguity, and runs or loads a regionalization through the frame's own buttons and menu items.
 * Dialog answers are queued on a DialogDriver before the click that opens the dialogs. Short GUI
 * actions go through edt, and loadData and the contiguity load are posted with invokeLater.
 * Outcomes are read from files in the folder, the regionalization array, the map layers and counts
 * of coloured pixels.
 */
package edu.sc.geography.regionalization.ui;

import static edu.sc.geography.regionalization.Swing.button;
import static edu.sc.geography.regionalization.Swing.close;
import static edu.sc.geography.regionalization.Swing.edt;
import static edu.sc.geography.regionalization.Swing.find;
import static edu.sc.geography.regionalization.Swing.internal;
import static edu.sc.geography.regionalization.Swing.pixels;
import static edu.sc.geography.regionalization.Swing.show;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vividsolutions.jts.geom.Geometry;

import edu.sc.geography.SOM.DataInstancesToDataEntries;
import edu.sc.geography.SOM.SomVis;
import edu.sc.geography.dimension.DataPreprocessing;
import edu.sc.geography.map.data.ShapefileDataReader;
import edu.sc.geography.regionalization.DialogDriver;
import edu.sc.geography.regionalization.MainInFolder;
import edu.sc.geography.regionalization.Regionalization;
import edu.sc.geography.regionalization.Swing;
import edu.sc.geography.regionalization.art.TreePartitionNodeFTArt;
import edu.sc.geography.util.SystemOutputNonstatic;
import edu.sc.geography.vis.hd.HDClusterViewer_New;

/**
 * The jobs of REDCAP on the 3x3 grid of unit squares a0..a8 (a(r*3+c) at column c, row r; columns
 * count and pop), through the frame as main builds it after its memory question. Dialogs are
 * answered by a DialogDriver.
 */
class REDCAPTest {

	/**
	 * Fresh folder per test, so every file written by a job (ward.csv, agg.shp, queen.ctg and so
	 * on) starts absent.
	 */
	@TempDir
	Path dir;
	/**
	 * Frame under test, rebuilt before each test.
	 */
	private REDCAP r;
	/**
	 * Holds the queued answers (files to choose, buttons to press) and the text of every dialog
	 * seen, which the refusal tests inspect.
	 */
	private DialogDriver dd;

	@BeforeEach
	void build() throws Exception {
		// Puts grid.shp, grid.shx, grid.dbf, grid.csv and grid.ctg into the folder; later steps
		// resolve them as grid.*.
		MainInFolder.copyGrid(dir.resolve("grid"), "shp", "shx", "dbf", "csv", "ctg");
		// Builds the frame with REDCAP::new and runs initGUI on it, the same steps main takes.
		r = show(REDCAP::new, REDCAP::initGUI);
		dd = new DialogDriver();
	}

	@AfterEach
	void dispose() throws Exception {
		close(dd);
	}

	@Test
	void loadShowsTheMapAndTheVariables() throws Exception {
		load("grid");

		assertTrue(frame("Map").isVisible() && frame("System Message").isVisible());
		assertFalse(algorithmPanel().isVisible());
		assertEquals(9, r.map.getLayer(0).getShapes().length);
		// The variable list is the JList inside the DataPreprocessing panel; its entries are the
		// dbf column names.
		JList<?> vars = find(find(r.getContentPane(), DataPreprocessing.class, p -> true), JList.class, l -> true);
		assertEquals(Arrays.asList("ID", "count", "pop"), names(vars));
		assertTrue(SystemOutputNonstatic.messageBoard.getText().contains("9 rows and 3 columns"));
	}

	@Test
	void oneVariableIsClassifiedIntoThePcp() throws Exception {
		load("grid");
		// Index 1 is count, since the list holds ID, count, pop in that order.
		chooseVariables(1);

		assertTrue(algorithmPanel().isVisible());
		assertTrue(DialogDriver.waitFor(() -> frame("PCP").isVisible(), 5));
		assertFalse(frame("SOM").isVisible());
		// The PCP draws something as soon as one variable is classified, with no SOM involved.
		assertTrue(pixels(find(r.getContentPane(), HDClusterViewer_New.class, p -> true), Swing::colourful) > 0);
	}

	@Test
	void severalVariablesTrainTheSomWhoseCellsFillThePcp() throws Exception {
		load("grid");
		chooseVariables(1, 2);
		assertTrue(DialogDriver.waitFor(() -> frame("SOM").isVisible(), 20));
		SomVis som = find(r.getContentPane(), SomVis.class, s -> true);
		assertTrue(pixels(som, Swing::colourful) > 0);
		// the trained SOM's dense cells, without a click
		assertTrue(DialogDriver.waitFor(() -> frame("PCP").isVisible() && Swing.pcpShowsTheSom(r.getContentPane()), 5));
		HDClusterViewer_New pcp = find(r.getContentPane(), HDClusterViewer_New.class, p -> true);

		// drag over the whole SOM
		edt(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
				// Press at (1,1) and release at (w-1,w-1), using the width for both axes, so the
				// drag runs corner to corner across the square SOM view.
				int at = id == MouseEvent.MOUSE_PRESSED ? 1 : som.getWidth() - 1;
				som.dispatchEvent(new MouseEvent(som, id, 0, InputEvent.BUTTON1_DOWN_MASK, at, at, 1, false, MouseEvent.BUTTON1));
			}
		});
		assertTrue(frame("PCP").isVisible());
		assertTrue(pixels(pcp, Swing::colourful) > 0);
	}

	@Test
	void loadContiguityFillsTheNeighbours() throws Exception {
		load("grid");
		chooseVariables(1);
		loadContiguity(dir.resolve("grid.ctg").toFile());

		assertEquals("grid.ctg", find(r.getContentPane(), JTextField.class, f -> !f.isEditable()).getText());
		// Unit 4 is the centre (row 4/3 = 1, column 4%3 = 1), so its rook neighbours are 1 above,
		// 3 left, 5 right and 7 below.
		assertEquals(new HashSet<>(Arrays.asList(1, 3, 5, 7)), r.regui.contiguity[4].keySet());
	}

	@Test
	void runWardSavesTheResultAndDrawsTheRegions() throws Exception {
		load("grid");
		chooseVariables(1);
		loadContiguity(dir.resolve("grid.ctg").toFile());
		run(dir.resolve("ward.txt").toFile());

		// ward.txt was chosen, but the result lands in ward.csv, so saving swaps the extension for
		// .csv.
		List<String> saved = Files.readAllLines(dir.resolve("ward.csv"));
		assertEquals("ObjectID,regions1,regions2,regions3,regions4,regions5,regions6,regions7,regions8,regions9", saved.get(0));
		// One header line plus one line per unit a0..a8.
		assertEquals(10, saved.size());
		assertTrue(saved.get(1).startsWith("a0,0,"));
		assertEquals(9, r.map.getLayer(1).getShapes().length);
		// After a run the map shows the finest level, one region per unit.
		assertEquals("9 regions", levelCombo().getSelectedItem());
		assertTrue(SystemOutputNonstatic.messageBoard.getText().contains("Done!"));

		// after a run controlled by pop, the feature count again: at least 4 units per region
		JComboBox<?> pop = (JComboBox<?>) Swing.field(r.regui, "popOptions");
		JTextField min = (JTextField) Swing.field(r.regui, "minpopfield");
		edt(() -> {
			pop.setSelectedItem("pop");
			min.setText("4");
		});
		run(null);
		edt(() -> pop.setSelectedIndex(0));
		run(null);
		// With 9 units and at least 4 per region, 3 regions would need 12 units, so only levels 1
		// and 2 exist and each unit's row has 2 entries.
		assertEquals(2, r.regui.getRegionalizationResult()[0].length);
	}

	/**
	 * Each method once, and each of fine tuning, tabu and compact on in some run: every level k of
	 * the result has regions 0..k-1, each one connected through the rook contiguity of the grid.
	 */
	@Test
	void eachMethodWithAndWithoutFineTuningTabuAndCompact() throws Exception {
		load("grid");
		chooseVariables(1, 2);
		loadContiguity(dir.resolve("grid.ctg").toFile());
		String[][] options = { {}, { "Fine tuning" }, { "Fine tuning", "Tabu" }, { "Fine tuning", "Compact:" },
				{ "Fine tuning", "Tabu", "Compact:" } };
		for (int m = 0; m < 5; m++) {
			int method = m;
			List<String> on = Arrays.asList(options[m]);
			edt(() -> {
				// The method combo is the one whose first item is a Regionalization; index m picks
				// the m-th of the five methods in turn.
				find(r.getContentPane(), JComboBox.class, c -> c.getItemAt(0) instanceof Regionalization).setSelectedIndex(method);
				// A box is clicked only when its state differs from the wanted one, so each run
				// has exactly the options of options[m] on, whatever the previous run left.
				for (String box : new String[] { "Fine tuning", "Tabu", "Compact:" })
					if (button(r.getContentPane(), box).isSelected() != on.contains(box))
						button(r.getContentPane(), box).doClick();
			});
			run(null);

			int[][] result = r.regui.getRegionalizationResult();
			assertEquals(9, result[0].length, on.toString());
			for (int k = 1; k <= 9; k++)
				assertConnectedRegions(result, k);
			// The stopping rule is a static field left by the last run: 1 when Tabu was on, 2
			// otherwise.
			assertEquals(on.contains("Tabu") ? 1 : 2, TreePartitionNodeFTArt.stoppingRule);
		}
	}

	/**
	 * A result file with rows in any order is placed by ID, and the menu saves it back by unit. Its
	 * levels are not nested (bottom row, then columns), so the region shapes are extracted level by
	 * level.
	 */
	@Test
	void loadARegionalizationAndSaveItBack() throws Exception {
		loadHandResult();

		// a8 is the first row of hand.csv, yet it ends up in result[8], so rows are placed by
		// their ID and not by file order.
		assertArrayEquals(new int[] { 0, 1, 2 }, r.regui.getRegionalizationResult()[8]);
		// The level shown after loading is the last one, 3 regions, one shape each.
		assertEquals(3, r.map.getLayer(1).getShapes().length);

		dd.choose(dir.resolve("back.txt").toFile());
		edt(() -> menuItem("Save Regionalization...").doClick());
		// Rows come back in unit order a0..a8 whatever the order in hand.csv, and .txt again
		// becomes .csv.
		assertEquals(Arrays.asList("ObjectID,regions1,regions2,regions3", "a0,0,0,0", "a1,0,0,1", "a2,0,0,1", "a3,0,1,0",
				"a4,0,1,1", "a5,0,1,2", "a6,0,1,0", "a7,0,1,2", "a8,0,1,2"), Files.readAllLines(dir.resolve("back.csv")));

		// units missing from the file keep region 0
		Files.write(dir.resolve("part.csv"), Arrays.asList("ObjectID,regions1,regions2", "a8,0,1"));
		dd.choose(dir.resolve("part.csv").toFile());
		Thread before = r.regui.t;
		edt(() -> button(r.getContentPane(), "Load...").doClick());
		assertTrue(DialogDriver.waitFor(() -> r.regui.t != before, 10));
		// a0 is absent from part.csv, and the file has two levels, so a0's row is {0, 0}.
		assertArrayEquals(new int[] { 0, 0 }, r.regui.getRegionalizationResult()[0]);
	}

	@Test
	void exploreLevelsBoundariesAndColours() throws Exception {
		loadHandResult();
		Component map = r.map;

		edt(() -> levelCombo().setSelectedIndex(1));
		// Index 1 selects level 2, where a0..a2 form one region and the other six units the
		// second.
		assertEquals(2, r.map.getLayer(1).getShapes().length);

		edt(() -> button(r.getContentPane(), "Boundary Color").doClick());
		// The colour chooser opens in its own window, found as the first showing window that
		// contains a JColorChooser.
		JColorChooser chooser = find(Arrays.stream(Window.getWindows()).filter(Window::isShowing)
				.filter(w -> find(w, JColorChooser.class, c -> true) != null).findFirst().get(), JColorChooser.class, c -> true);
		edt(() -> chooser.setColor(Color.red));
		// Red now appears on the map, so the chosen colour is applied to the boundaries at once.
		assertTrue(pixels(map, Swing::red) > 0);

		edt(() -> button(r.getContentPane(), "Region Boundary").doClick());
		// Turning region boundaries off removes every red pixel, while dark pixels from the unit
		// boundaries stay.
		assertEquals(0, pixels(map, Swing::red));
		assertTrue(pixels(map, Swing::dark) > 0);
		edt(() -> button(r.getContentPane(), "Unit Boundary").doClick());
		assertEquals(0, pixels(map, Swing::dark));
	}

	/**
	 * The 3 regions of the level shown, with the sum and average of count; a name whose .shp exists
	 * is refused.
	 */
	@Test
	void saveAggregationWritesAShapefileThatReadsBack() throws Exception {
		loadHandResult();
		File agg = dir.resolve("agg.shp").toFile();
		dd.choose(agg).act(d -> {
			// Index 1 is count; moving it with >> and pressing OK asks for its sum and average per
			// region.
			find(d, JList.class, l -> true).setSelectedIndex(1);
			button(d, ">>").doClick();
			button(d, "OK").doClick();
		});
		edt(() -> menuItem("Save Aggregation...").doClick());

		String base = dir.resolve("agg").toString();
		assertArrayEquals(new String[] { "regionID", "Sum_count", "Avg_count" }, ShapefileDataReader.getFieldNames(base));
		Object[][] records = ShapefileDataReader.getDbfRecords(base);
		assertEquals(3, records.length);
		// The first region at level 3 is a0, a3 and a6.
		assertEquals(30.0, Double.parseDouble(records[0][1].toString()), 1e-6); // a0 a3 a6: 10 + 11 + 9
		assertEquals(76 / 3.0, Double.parseDouble(records[1][2].toString()), 1e-6); // a1 a2 a4: 12 + 54 + 10
		Geometry[] geoms = ShapefileDataReader.getGeoms(base);
		assertEquals(3, geoms.length);
		// Region 2 at level 3 is a5, a7 and a8, three unit squares, so its merged shape has area
		// 3.
		assertEquals(3, geoms[2].getArea(), 1e-9);

		// Same name again: OK dismisses the refusal message, and the null choice closes the
		// chooser that follows.
		dd.choose(agg).press("OK").choose(null);
		edt(() -> menuItem("Save Aggregation...").doClick());
		assertTrue(dd.seenText().contains("File: agg.shp already exist!"), dd.seenText());
	}

	/**
	 * Queen also joins the corners: on the 3x3 grid 20 neighbour pairs against Rook's 12, each
	 * written both ways, plus every unit with itself. Rook runs on simplified shapes here.
	 */
	@Test
	void makeAndSaveQueenAndRookContiguity() throws Exception {
		File shp = dir.resolve("grid.shp").toFile();
		// The first chooser takes the shapefile and the second the output name; the pairs are
		// written to queen.ctg.
		dd.choose(shp).choose(dir.resolve("queen").toFile());
		Thread before = r.regui.t;
		edt(() -> menuItem("Make Queen Contiguity...").doClick());
		assertTrue(DialogDriver.waitFor(() -> r.regui.t != before, 10));

		// Simplify Shapes is switched on before the rook run, so the rook pairs are computed on
		// the simplified shapes.
		edt(() -> menuItem("Simplify Shapes").doClick());
		dd.choose(shp).choose(dir.resolve("rook").toFile());
		Thread queenThread = r.regui.t;
		edt(() -> menuItem("Make Rook Contiguity...").doClick());
		assertTrue(DialogDriver.waitFor(() -> r.regui.t != queenThread, 10));

		List<String> queen = Files.readAllLines(dir.resolve("queen.ctg"));
		List<String> rook = Files.readAllLines(dir.resolve("rook.ctg"));
		assertEquals("id1,id2", queen.get(0));
		assertEquals(1 + 40 + 9, queen.size());
		assertEquals(1 + 24 + 9, rook.size());
		// a0 and a4 meet only at a corner, which queen counts as neighbours and rook does not.
		assertTrue(queen.contains("a0,a4") && !rook.contains("a0,a4"));
		assertTrue(rook.contains("a4,a1") && rook.contains("a4,a4"));
	}

	@Test
	void menuTogglesFramesHelpAboutAndClose() throws Exception {
		load("grid");
		// Unit boundaries are drawn in dark right after loading.
		assertTrue(pixels(r.map, Swing::dark) > 0);
		edt(() -> menuItem("Unit Boundary").doClick());
		assertEquals(0, pixels(r.map, Swing::dark));

		edt(() -> {
			menuItem("SOM").doClick();
			menuItem("PCP").doClick();
			menuItem("Help Contents").doClick();
		});
		assertTrue(frame("SOM").isVisible() && frame("PCP").isVisible() && frame("A Guide To REDCAP").isVisible());

		// OK closes the About box, and No answers the exit question so the frame stays open.
		dd.press("OK").press("No");
		edt(() -> menuItem("About").doClick());
		edt(() -> menuItem("Exit").doClick());
		assertTrue(dd.seenText().contains("(Version 1.2.2)"), dd.seenText());
		assertTrue(dd.seenText().contains("Want to close REDCAP?"), dd.seenText());
		assertTrue(r.isDisplayable());
	}

	@Test
	void loadRefusesADuplicateShapeIdAndAFileThatIsNoShapefile() throws Exception {
		MainInFolder.copyGrid(dir.resolve("dup"), "shp", "shx", "dbf");
		// Turning "a4," into "a3," gives two rows the ID a3, which loading must refuse.
		Files.write(dir.resolve("dup.csv"), Files.readString(dir.resolve("grid.csv")).replace("a4,", "a3,").getBytes());
		Files.write(dir.resolve("text.shp"), "no shapes here".getBytes());

		dd.choose(dir.resolve("text.shp").toFile()).press("OK");
		// Posted with invokeLater rather than edt, so the test thread stays free while loadData
		// waits on its dialogs.
		SwingUtilities.invokeLater(r::loadData);
		assertTrue(DialogDriver.waitFor(() -> dd.seenText().contains("Cannot open the shape file: " + dir.resolve("text.shp")), 10),
				dd.seenText());

		dd.choose(dir.resolve("dup.shp").toFile()).press("OK");
		SwingUtilities.invokeLater(r::loadData);
		assertTrue(DialogDriver.waitFor(() -> dd.seenText().contains("The shape ID a3is not unique."), 10), dd.seenText());
		// Neither refused file opens the map.
		assertFalse(frame("Map").isVisible());
	}

	@Test
	void runAndSaveWantAContiguityAndAResult() throws Exception {
		load("grid");
		chooseVariables(1);
		// Each message box is given its OK before the click that raises it.
		dd.press("OK");
		edt(() -> menuItem("Save Regionalization...").doClick());
		assertTrue(dd.seenText().contains("Nothing to save--you have not run the regionalization yet :-)"), dd.seenText());
		dd.press("OK");
		edt(() -> button(r.getContentPane(), "Save...").doClick());
		assertTrue(dd.seenText().contains("No regionalization results to be saved."), dd.seenText());

		dd.press("OK");
		Thread before = r.regui.t;
		edt(() -> button(r.getContentPane(), "Run...").doClick());
		assertTrue(DialogDriver.waitFor(() -> r.regui.t != before, 10));
		assertTrue(dd.seenText().contains("Please load a contiguity matrix first."), dd.seenText());
		// The run stopped at the missing contiguity, so no result was produced.
		assertFalse(r.regui.regFinished);
	}

	// ---------------------------------------------------------------------------------------------

	private void load(String base) throws Exception {
		// The shapefile picked in loadData's chooser.
		dd.choose(dir.resolve(base + ".shp").toFile());
		SwingUtilities.invokeLater(r::loadData);
		// The Control frame appears only once loading is done; on failure the dialog text is shown
		// in the assertion message.
		assertTrue(DialogDriver.waitFor(() -> frame("Control").isVisible(), 20), dd.seenText());
		// An empty edt task lets the events already queued on the event thread run before the
		// caller checks anything.
		edt(() -> {});
	}

	/** Picks variables in the list and presses OK under the weights. */
	private void chooseVariables(int... idx) throws Exception {
		edt(() -> {
			find(find(r.getContentPane(), DataPreprocessing.class, p -> true), JList.class, l -> true).setSelectedIndices(idx);
			button(find(r.getContentPane(), DataInstancesToDataEntries.class, p -> true), "OK").doClick();
		});
	}

	private void loadContiguity(File ctg) throws Exception {
		dd.choose(ctg);
		// Posted with invokeLater so the file chooser it opens does not hold the test thread.
		SwingUtilities.invokeLater(() -> find(r.getContentPane(), AbstractButton.class, b -> b.getText().contains("Load Congtiguity File")).doClick());
		// The read-only field begins with "Need" until a file is loaded; afterwards it shows the
		// file's name.
		assertTrue(DialogDriver.waitFor(() -> !find(r.getContentPane(), JTextField.class, f -> !f.isEditable()).getText().startsWith("Need"), 10));
	}

	/** Run..., Yes to go on, then the result saved to file or (null) not saved. */
	private void run(File save) throws Exception {
		// Yes answers the go-on question, then the save chooser gets the file, or null so nothing
		// is written.
		dd.press("Yes").choose(save);
		Thread before = r.regui.t;
		edt(() -> button(r.getContentPane(), "Run...").doClick());
		// The run is taken as started once regui.t refers to a different thread than before the
		// click.
		assertTrue(DialogDriver.waitFor(() -> r.regui.t != before, 30), dd.seenText());
		edt(() -> {});
	}

	/** Loads the grid, one variable, and the 3-level result hand.csv through Load... */
	private void loadHandResult() throws Exception {
		// Rows are deliberately out of order. Level 2 splits off row 0 (a0..a2), and level 3
		// regroups by column into {a0,a3,a6}, {a1,a2,a4} and {a5,a7,a8}, so no level nests in the
		// one before.
		Files.write(dir.resolve("hand.csv"), Arrays.asList("ObjectID,regions1,regions2,regions3", "a8,0,1,2", "a0,0,0,0",
				"a3,0,1,0", "a6,0,1,0", "a1,0,0,1", "a4,0,1,1", "a7,0,1,2", "a2,0,0,1", "a5,0,1,2"));
		load("grid");
		chooseVariables(1);
		dd.choose(dir.resolve("hand.csv").toFile());
		Thread before = r.regui.t;
		edt(() -> button(r.getContentPane(), "Load...").doClick());
		assertTrue(DialogDriver.waitFor(() -> r.regui.t != before, 10));
		edt(() -> {});
	}

	/** Level k (column k-1) has regions 0..k-1, each connected in the rook grid. */
	private static void assertConnectedRegions(int[][] result, int k) {
		// Collects the region IDs used at level k; there must be exactly k of them.
		Set<Integer> ids = new HashSet<>();
		for (int[] unit : result)
			ids.add(unit[k - 1]);
		assertEquals(k, ids.size(), "level " + k);
		for (int region : ids) {
			List<Integer> members = new ArrayList<>();
			for (int i = 0; i < 9; i++)
				if (result[i][k - 1] == region)
					members.add(i);
			// Flood fill from the first member: each pass adds any member at grid distance 1 from
			// one already reached, and passes repeat until nothing is added.
			Set<Integer> reached = new HashSet<>(members.subList(0, 1));
			for (boolean grew = true; grew;) {
				grew = false;
				for (int i : members)
					for (int j : reached.toArray(new Integer[0]))
						if (!reached.contains(i) && Math.abs(i / 3 - j / 3) + Math.abs(i % 3 - j % 3) == 1)
							grew = reached.add(i);
			}
			// If any member was never reached, the region is split into parts.
			assertEquals(members.size(), reached.size(), "level " + k + " region " + region);
		}
	}

	private JScrollPane algorithmPanel() {
		// The panel titled "Algorithm" stays hidden until variables have been chosen.
		return find(r.getContentPane(), JScrollPane.class,
				s -> s.getBorder() instanceof TitledBorder && "Algorithm".equals(((TitledBorder) s.getBorder()).getTitle()));
	}

	private JComboBox<?> levelCombo() {
		// The level combo is recognised by items ending in " regions", such as "9 regions".
		return find(r.getContentPane(), JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0).toString().endsWith(" regions"));
	}

	private JInternalFrame frame(String title) {
		return internal(r.getContentPane(), title);
	}

	private JMenuItem menuItem(String text) {
		return Swing.menuItem(r, text);
	}

	private static List<String> names(JList<?> list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getModel().getSize(); i++)
			names.add(list.getModel().getElementAt(i).toString());
		return names;
	}
}
