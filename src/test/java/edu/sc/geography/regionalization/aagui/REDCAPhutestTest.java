/*
 * Drives REDCAPhutest through the frame that initGUI builds, its menu items and its controls on
 * the 3x3 grid test set, and checks the frame's fields, the files it writes and the messages
 * DialogDriver records. open gives each test a fresh copy of the grid and a fresh frame, and close
 * tears both down. The helpers follow a user's order: load opens the data, configure picks cases,
 * normalizer and smoother, and run regionalizes and reads back the p-values. Answers are queued
 * before the click that opens their dialog, and clicks that may open modal dialogs go through
 * invokeLater, so this thread stays free to wait.
 */
package edu.sc.geography.regionalization.aagui;

import static edu.sc.geography.regionalization.Swing.all;
import static edu.sc.geography.regionalization.Swing.clickLater;
import static edu.sc.geography.regionalization.Swing.field;
import static edu.sc.geography.regionalization.Swing.show;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.sc.geography.data.ReadCSVFile;
import edu.sc.geography.dimension.DataPreprocessing;
import edu.sc.geography.map.MapUtil;
import edu.sc.geography.map.data.ShapefileDataReader;
import edu.sc.geography.regionalization.DialogDriver;
import edu.sc.geography.regionalization.MainInFolder;
import edu.sc.geography.regionalization.Swing;
import edu.sc.geography.util.SystemOutputNonstatic;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * REDCAPhutest's jobs on the 3x3 grid (cases "count", population "pop"; the right
 * column, units 2, 5 and 8, has a high rate), through the frame as main builds it, its menu bar
 * and its controls; dialogs are answered by DialogDriver.
 */
class REDCAPhutestTest {

	@TempDir
	Path dir;
	private Path base;
	private REDCAPhutest frame;
	/**
	 * Made before the frame is shown, so it is already watching when the first chooser opens.
	 */
	private DialogDriver dd;

	@BeforeEach
	void open() throws Exception {
		base = dir.resolve("grid");
		MainInFolder.copyGrid(base, "shp", "shx", "dbf", "csv");
		// the program's shape IDs are the row indexes, so its contiguity names units 0..8
		List<String> ctg = Files.readAllLines(Paths.get(getClass().getResource("/grid/grid.ctg").toURI()));
		// The grid's contiguity names units "a0".."a8"; dropping the "a" makes it name 0..8, the
		// row-index IDs the program gives its shapes.
		Files.write(file("ctg").toPath(), ctg.stream().map(l -> l.replace("a", "")).collect(Collectors.toList()));
		dd = new DialogDriver();
		frame = show(REDCAPhutest::new, REDCAPhutest::initGUI);
	}

	@AfterEach
	void close() throws Exception {
		// Stops the watcher first, so it takes no more dialogs; the frame is disposed on the event
		// thread.
		dd.close();
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	void loadDataShowsTheUnitsUnderRowIndexIDs() throws Exception {
		load();
		assertTrue(internal("Map").isVisible());
		assertEquals(9, frame.map.getLayer(0).getShapes().length);
		assertArrayEquals(new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8" }, frame.shapeIDs);
		// Unit 0 is at row 0, column 0 (unit r*3+c), so its rook neighbours are 1 to the right and
		// 3 below.
		assertEquals(Set.of(1, 3), frame.contiguity[0].keySet());
	}

	@Test
	void loadStopsWithoutContiguityOrData() throws Exception {
		// First try: the shapefile is chosen, but the contiguity chooser gets an empty File array,
		// which DialogDriver turns into a cancel; two dialogs are recorded.
		dd.choose(file("shp")).choose(null);
		menu("Load Data...");
		assertTrue(DialogDriver.waitFor(() -> dd.seen.size() == 2, 10));
		Thread.sleep(300);
		assertFalse(internal("Control").isVisible(), "a cancelled contiguity chooser aborts the load");

		Path other = dir.resolve("other");
		// Second try: a copy whose contiguity keeps the "a" IDs. Its two choosers are seen 2 and
		// 3, and the message, answered OK, is seen 4.
		MainInFolder.copyGrid(other, "shp", "shx", "dbf", "csv", "ctg");
		dd.choose(new File(other + ".shp")).choose(new File(other + ".ctg")).press("OK");
		menu("Load Data...");
		assertTrue(DialogDriver.waitFor(() -> dd.seen.size() == 5, 10));
		assertTrue(dd.seen.get(4).contains("Cannot open the contiguity file: "), dd.seenText());
		Thread.sleep(300); // the load thread is made anew after the message

		// Third try: without the csv, the message follows the shapefile chooser, so only two more
		// dialogs appear (seen 5 and 6).
		Files.delete(Paths.get(other + ".csv"));
		dd.choose(new File(other + ".shp")).press("OK");
		menu("Load Data...");
		assertTrue(DialogDriver.waitFor(() -> dd.seen.size() == 7, 10));
		assertTrue(dd.seen.get(6).contains("Cannot open: " + other + ".csv"), dd.seenText());
		assertFalse(internal("Control").isVisible());
	}

	// the rates of the case variable are classified into the PCP
	@Test
	void caseVariableAndNormalizerWithEachSmoother() throws Exception {
		load();
		// Tab indexes 0, 1 and 2 of the smoother pane; each pass runs configure again, which
		// replaces the data cells.
		for (int smoother = 0; smoother < 3; smoother++) {
			configure(smoother);
			assertEquals("pop", combos().get(1).getSelectedItem(), "the normalizer is the control population");
			double raw = frame.instancesToEntries.getDataCells()[5].getOriginalElementValue(0);
			double smoothed = frame.instancesToEntries.getSmoothedDataCells()[5].getOriginalElementValue(0);
			// Unit 5's raw rate is its count over its population, 78 / 1300 = 0.06; tab 0 leaves
			// it as it is, and the other two tabs move it.
			assertEquals(78.0 / 1300, raw, 1e-6);
			if (smoother == 0)
				assertEquals(raw, smoothed, 1e-9);
			else
				assertNotEquals(raw, smoothed, 1e-6);
			assertTrue(internal("PCP").isVisible());
		}
	}

	@Test
	void caseVariableChecks() throws Exception {
		load();
		int seen = dd.seen.size();
		JList list = find(frame.getContentPane(), JList.class, null);
		// Two variables while "Choose one variable twice" is off draw a warning; with no answer
		// queued, the driver closes it with its first button.
		SwingUtilities.invokeLater(() -> list.setSelectionInterval(1, 2));
		assertTrue(DialogDriver.waitFor(() -> dd.seen.size() == seen + 1, 5));
		assertEquals("Warning: Please select one variable for cancer data.", dd.seen.get(seen));

		SwingUtilities.invokeAndWait(() -> {
			// With the box on and one variable chosen but no normalizer set, OK warns and the
			// regionalization panel stays hidden.
			find(frame.getContentPane(), JCheckBox.class, "Choose one variable twice").doClick();
			list.setSelectedIndex(1);
		});
		SwingUtilities.invokeLater(find(frame.instancesToEntries, JButton.class, "OK")::doClick);
		assertTrue(DialogDriver.waitFor(() -> dd.seen.size() == seen + 2, 5));
		assertEquals("Warning: Please set the normalizer.", dd.seen.get(seen + 1));
		assertFalse(frame.regui.isShowing());

		// a refused selection of three variables leaves the accepted one for OK
		configure(0);
		// After configure, a selection of three variables is refused with the same warning; OK
		// then works on the single variable accepted before.
		SwingUtilities.invokeLater(() -> list.setSelectionInterval(0, 2));
		assertTrue(DialogDriver.waitFor(() -> dd.seen.size() == seen + 3, 5));
		assertEquals("Warning: Please select one variable for cancer data.", dd.seen.get(seen + 2));
		Object before = frame.instancesToEntries.getDataCells();
		SwingUtilities.invokeLater(find(frame.instancesToEntries, JButton.class, "OK")::doClick);
		// OK replaces the data-cell array, so a changed identity shows that its handler ran.
		assertTrue(DialogDriver.waitFor(() -> frame.instancesToEntries.getDataCells() != before, 10), dd.seenText());
		assertEquals(78.0 / 1300, frame.instancesToEntries.getDataCells()[5].getOriginalElementValue(0), 1e-6);
	}

	@Test
	void aUnitWithAMissingCaseCountIsLeftOut() throws Exception {
		List<String> rows = Files.readAllLines(file("csv").toPath());
		// Row 4 of the file is a3, as row 0 is the header; its count is blanked and its population
		// kept.
		rows.set(4, "a3,,1100");
		Files.write(file("csv").toPath(), rows);
		load();
		configure(0);
		// a3 is dropped from all three arrays, so a0..a2 keep rows 0..2 and a4 takes row 3.
		assertEquals(8, frame.instancesToEntries.getDataCells().length);
		assertEquals(8, frame.instancesToEntries.getSmoothedDataCells().length);
		assertEquals(8, frame.instancesToEntries.getOriginalValues().length);
		// a5 moves up to row 4, in every array
		assertEquals(78.0 / 1300, frame.instancesToEntries.getOriginalValues()[4][0], 1e-6);
		assertEquals(frame.instancesToEntries.getDataCells()[4].getId(), frame.instancesToEntries.getSmoothedDataCells()[4].getId());
	}

	@Test
	void runEachMethodForHighAndLowRisk() throws Exception {
		load();
		configure(0);
		// Each of the six method indexes runs twice with reps = 2.
		for (int method = 0; method < 6; method++) {
			// high risk, whole hierarchies, LLR measure; then low risk, bottom hierarchy, SSD
			double[][] high = run(method, 0, 1, 1, "high" + method);
			double[][] low = run(method, 1, 0, 0, "low" + method);
			// With 2 replications a p-value is a count over 3, so 1 / 3 is the least value the Min
			// column can hold.
			assertEquals(1.0 / 3, high[5][high[5].length - 1], 1e-9, "the high-rate unit is significant");
			assertTrue(low[5][low[5].length - 1] > 1.0 / 3, "the high-rate unit is no low-risk cluster");
		}
		assertTrue(SystemOutputNonstatic.messageBoard.getText().contains("Repeat #2"));
	}

	@Test
	void runChecksReplicationsAndStartsNothing() throws Exception {
		load();
		configure(0);
		for (String reps : new String[] { "0", "1000" }) {
			int seen = dd.seen.size();
			// Field 2 holds the replications; 0 and 1000 both lie outside 1..999 and draw the same
			// warning.
			SwingUtilities.invokeAndWait(() -> fields().get(2).setText(reps));
			SwingUtilities.invokeLater(find(frame.regui, JButton.class, "Run...")::doClick);
			assertTrue(DialogDriver.waitFor(() -> dd.seen.size() > seen, 5));
			assertEquals("Warning: Please set correct # of replications (between 1 and 999).", dd.seen.get(seen));
		}
		Thread.sleep(300);
		// After the pause there is no finished flag and no live worker, so the refused input
		// started nothing.
		assertFalse(frame.regui.regFinished);
		assertFalse(frame.regui.t.isAlive());
	}

	@Test
	void saveResultsAndPValuesThenLoadThemBack() throws Exception {
		load();
		configure(0);
		int seen = dd.seen.size();
		menu("Save Regionalization...");
		assertTrue(DialogDriver.waitFor(() -> dd.seen.size() == seen + 1, 5));
		assertEquals("Warning: Nothing to save--you have not run the regionalization yet :-)", dd.seen.get(seen));

		double[][] p = run(1, 0, 1, 1, "run");
		int[][] result = frame.regui.getRegionalizationResult();
		// One chooser answer makes the save write saved.csv and saved_pvalue.csv beside it, and
		// both must equal the files that run wrote.
		dd.choose(new File(dir.toFile(), "saved.csv"));
		menu("Save Regionalization...");
		// waitForFile waits until the size holds between polls, so the file is read only once it
		// is fully written.
		assertTrue(DialogDriver.waitForFile(new File(dir.toFile(), "saved.csv"), 5));
		assertEquals(Files.readAllLines(dir.resolve("run.csv")), Files.readAllLines(dir.resolve("saved.csv")));
		assertEquals(Files.readAllLines(dir.resolve("run_pvalue.csv")), Files.readAllLines(dir.resolve("saved_pvalue.csv")));

		// The result is cleared on the event thread, so a non-null value afterwards shows that
		// Load... filled it again.
		SwingUtilities.invokeAndWait(() -> frame.regui.regionalizationResult = null);
		// Load... opens two choosers, first the regions file and then the p-value file, answered
		// in that order.
		dd.choose(new File(dir.toFile(), "saved.csv")).choose(new File(dir.toFile(), "saved_pvalue.csv"));
		SwingUtilities.invokeLater(find(frame.regui, JButton.class, "Load...")::doClick);
		assertTrue(DialogDriver.waitFor(() -> frame.regui.regionalizationResult != null && !frame.regui.t.isAlive(), 10));
		assertArrayEquals(result, frame.regui.getRegionalizationResult());
		assertArrayEquals(p, frame.regui.unit_p_value);

		// files without unit 0 load: rows are placed by ID
		for (String f : new String[] { "", "_pvalue" }) {
			List<String> rows = Files.readAllLines(dir.resolve("saved" + f + ".csv"));
			rows.remove(1);
			Files.write(dir.resolve("part" + f + ".csv"), rows);
		}
		SwingUtilities.invokeAndWait(() -> frame.regui.regionalizationResult = null);
		dd.choose(new File(dir.toFile(), "part.csv")).choose(new File(dir.toFile(), "part_pvalue.csv"));
		SwingUtilities.invokeLater(find(frame.regui, JButton.class, "Load...")::doClick);
		assertTrue(DialogDriver.waitFor(() -> frame.regui.regionalizationResult != null && !frame.regui.t.isAlive(), 10));
		assertArrayEquals(result[8], frame.regui.getRegionalizationResult()[8]);
	}

	@Test
	void exploreWithPValueColoursAndTheMinPValueLevel() throws Exception {
		load();
		configure(0);
		// The least p is 1 / 101, about 0.0099, under the 0.01 red band; the default of 2
		// replications gives at least 1 / 3.
		reps = 100; // the least p, 1 / 101, is below 0.01
		double[][] p = run(1, 0, 1, 1, "run");
		int[][] result = frame.regui.getRegionalizationResult();
		RegionhutestExplorerMV re = frame.regui.getExplorer();
		int regionLayer = (Integer) field(re, "reglayerId");
		JComboBox levels = find(re, JComboBox.class, null);
		assertEquals("min pvalue", levels.getSelectedItem());
		assertEquals(9, frame.map.getLayer(regionLayer).getShapes().length);
		// At "min pvalue" the last level has 9 regions, one per unit, so unit 5's region index
		// result[5][8] picks its colour.
		assertEquals(Color.red, frame.map.getLayerColors(regionLayer)[result[5][8]], "min p of unit 5 is 1 / 101");

		// Index 1 is the two-region level, so the region layer shrinks to 2 shapes.
		SwingUtilities.invokeAndWait(() -> levels.setSelectedIndex(1));
		assertEquals(2, frame.map.getLayer(regionLayer).getShapes().length);
		Color[] colours = frame.map.getLayerColors(regionLayer);
		for (int unit = 0; unit < 9; unit++) {
			double pUnit = p[unit][1];
			// p column 1 and result column 1 both belong to the two-region level; the bands are
			// red, pink, orange, then pale yellow.
			Color expected = pUnit < 0.01 ? Color.red : pUnit < 0.05 ? Color.pink : pUnit < 0.1 ? Color.orange : new Color(255, 255, 221);
			assertEquals(expected, colours[result[unit][1]]);
		}

		for (String box : new String[] { "Region Color", "Region Boundary", "Unit Boundary", "Tree" })
			SwingUtilities.invokeAndWait(find(re, JCheckBox.class, box)::doClick);
		assertEquals(false, field(frame.map.getLayer(regionLayer), "fill"));
		assertEquals(false, field(frame.map.getLayer(regionLayer), "drawBoundary"));
		assertEquals(false, field(frame.map.getLayer(0), "drawBoundary"));
		assertEquals(true, field(frame.map.getLayer((Integer) field(re, "linelayerId")), "visible"));
		assertFalse(find(re, JCheckBox.class, "Smoothed Rate").isEnabled(), "no smoother, no smoothed rate");
	}

	@Test
	void saveAggregation() throws Exception {
		load();
		configure(0);
		run(1, 0, 1, 1, "run");
		// at the start the explorer shows "min pvalue" on the regions of the last level, 9
		dd.choose(new File(dir.toFile(), "agg.shp")).act(d -> {
			// Runs on the event thread inside the field dialog: it moves the first three available
			// fields across with ">>" and confirms, and act does not wait for the dialog to close.
			JList available = find(d.getContentPane(), JList.class, null);
			available.setSelectionInterval(0, 2);
			find(d.getContentPane(), JButton.class, ">>").doClick();
			find(d.getContentPane(), JButton.class, "OK").doClick();
		});
		// Queue order: the shapefile chooser takes agg.shp first, then the field dialog takes the
		// action.
		menu("Save Aggregation...");
		String agg = dir.resolve("agg").toString();
		assertTrue(DialogDriver.waitForFile(new File(agg + ".dbf"), 10));
		// After regionID, each of the three chosen fields gives a sum column and an average
		// column.
		assertArrayEquals(new String[] { "regionID", "Sum_ID", "Avg_ID", "Sum_count", "Avg_count", "Sum_pop", "Avg_pop" },
				ShapefileDataReader.getFieldNames(agg));
		Object[][] records = ShapefileDataReader.getDbfRecords(agg);
		// One record and one polygon for each region of the 9-region level.
		assertEquals(9, records.length);
		assertEquals(9, MapUtil.createPolygons(agg).length);
		double cases = 0;
		for (Object[] r : records) {
			assertEquals(null, r[1], "the IDs are no numbers: their sum is empty");
			cases += ((Number) r[3]).doubleValue();
		}
		// Summed over all regions, the counts must give the grid's total of 264 cases.
		assertEquals(264, cases, 1e-6);
	}

	@Test
	void makeQueenAndRookContiguity() throws Exception {
		load();
		configure(0);
		// Two choosers: the source shapefile, then the output name without its extension; ".ctg"
		// is added to it.
		dd.choose(file("shp")).choose(new File(dir.toFile(), "rook"));
		menu("Make Rook Contiguity...");
		assertTrue(DialogDriver.waitFor(() -> new File(dir.toFile(), "rook.ctg").exists() && !frame.regui.t.isAlive(), 10));
		// Compared as sets, so line order does not matter; rook contiguity must reproduce the
		// rewritten input file.
		assertEquals(new HashSet<>(Files.readAllLines(file("ctg").toPath())), new HashSet<>(Files.readAllLines(dir.resolve("rook.ctg"))));
		run(1, 0, 1, 1, "run");
		assertEquals("0", Files.readAllLines(dir.resolve("run.csv")).get(1).split(",")[0], "the saved rows keep their shape IDs");

		dd.choose(file("shp")).choose(new File(dir.toFile(), "queen"));
		menu("Make Queen Contiguity...");
		assertTrue(DialogDriver.waitForFile(new File(dir.toFile(), "queen.ctg"), 10));
		List<String> queen = Files.readAllLines(dir.resolve("queen.ctg"));
		// Units 0 and 2 touch the centre unit 4 only at a corner, so only queen contiguity pairs
		// them.
		assertTrue(queen.contains("0,4") && queen.contains("2,4"), "corner neighbours");
		// The grid has 20 queen pairs, 12 across edges and 8 across corners, each listed in both
		// directions.
		assertEquals(1 + 9 + 2 * 20, queen.size());
	}

	@Test
	void compactnessThresholdMustLieBetweenZeroAndOne() throws Exception {
		// "0.4" is accepted first; "1" and "0" are both refused, so the bounds are excluded, and
		// 0.4 stays in place.
		for (String value : new String[] { "0.4", "1", "0" }) {
			int seen = dd.seen.size();
			dd.act(d -> {
				find(d.getContentPane(), JTextField.class, null).setText(value);
				find(d.getContentPane(), JButton.class, "OK").doClick();
			});
			menu("Compactness Threshold...");
			// An accepted value gives one dialog; a refused one adds its warning, making two.
			assertTrue(DialogDriver.waitFor(() -> dd.seen.size() == seen + (value.equals("0.4") ? 1 : 2), 5));
			Thread.sleep(200);
			assertEquals(0.4, frame.compactnessThreshold);
		}
		// Dialog 0 took 0.4, and dialogs 1 and 3 took "1" and "0", so 2 and 4 are their warnings.
		assertEquals("Warning: Please set correct compactness threshold (between 0 and 1", dd.seen.get(2));
		assertEquals("Warning: Please set correct compactness threshold (between 0 and 1", dd.seen.get(4));
	}

	// with each unit a unit circle, a centre unit and one edge neighbour are 0.89 compact
	@Test
	void compactnessThresholdKeepsEveryRegionOfARunAboveIt() throws Exception {
		load();
		configure(0);
		run(1, 0, 1, 1, "unset");
		assertTrue(leastCompactRegion() < 0.9, "the unset threshold cuts freely");

		dd.act(d -> {
			find(d.getContentPane(), JTextField.class, null).setText("0.9");
			find(d.getContentPane(), JButton.class, "OK").doClick();
		});
		menu("Compactness Threshold...");
		// An exact compare works because the frame's double comes from the text "0.9", which
		// parses to the same double as the literal.
		assertTrue(DialogDriver.waitFor(() -> frame.compactnessThreshold == 0.9, 5));
		run(1, 0, 1, 1, "set");
		assertTrue(leastCompactRegion() >= 0.9);
	}

	/** The least compactness, by the run's measure, of the regions of every level. */
	private double leastCompactRegion() throws Exception {
		// The run's measure and its compactness method are private, so both are reached by
		// reflection; the method takes a unit array with a start and an end index.
		Object measure = field(frame.regui, "measure");
		java.lang.reflect.Method compactness = measure.getClass().getDeclaredMethod("calculateRegionCompactness", int[].class, int.class, int.class);
		compactness.setAccessible(true);
		int[][] result = frame.regui.getRegionalizationResult();
		double least = Double.MAX_VALUE;
		for (int level = 0; level < result[0].length; level++)
			for (int region = 0; region < 9; region++) {
				int[] units = new int[9];
				int n = 0;
				for (int unit = 0; unit < 9; unit++)
					if (result[unit][level] == region)
						units[n++] = unit;
				if (n > 0)
					least = Math.min(least, (Double) compactness.invoke(measure, units, 0, n));
			}
		return least;
	}

	@Test
	void togglesFramesHelpAboutAndClose() throws Exception {
		SwingUtilities.invokeAndWait(menuItem("Simplify Shapes")::doClick);
		// The flag is set before the load, and the load must still give 9 shapes.
		assertTrue(frame.simplifyShapes);
		load();
		assertEquals(9, frame.map.getLayer(0).getShapes().length);
		SwingUtilities.invokeAndWait(menuItem("Unit Boundary")::doClick);
		assertEquals(false, field(frame.map.getLayer(0), "drawBoundary"));

		for (String window : new String[] { "Control", "SOM", "Map", "PCP", "System Message" }) {
			SwingUtilities.invokeAndWait(() -> {
				try {
					// Each internal frame is iconified first, so its menu item must both restore
					// it and show it.
					internal(window).setIcon(true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			SwingUtilities.invokeAndWait(menuItem(window)::doClick);
			assertTrue(internal(window).isVisible() && !internal(window).isIcon(), window);
		}
		SwingUtilities.invokeAndWait(menuItem("Help Contents")::doClick);
		assertTrue(internal("A Guide To REDCAP").isVisible());

		// Load has already used its two chooser answers, so About takes "OK" (seen 2), the Exit
		// confirmation "No" (seen 3), and the window-closing confirmation "No" (seen 4).
		dd.press("OK").press("No").press("No");
		menu("About");
		assertTrue(DialogDriver.waitFor(() -> dd.seen.size() == 3, 5));
		assertTrue(dd.seen.get(2).startsWith("About REDCAP: REDCAP") && dd.seen.get(2).contains("(Version 1.2.2)"));
		menu("Exit");
		assertTrue(DialogDriver.waitFor(() -> dd.seen.size() == 4, 5));
		// The close request is sent later because its confirmation is modal; answering No keeps
		// the frame showing.
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertTrue(DialogDriver.waitFor(() -> dd.seen.size() == 5, 5));
		assertEquals("Confirmation: Want to close REDCAP?", dd.seen.get(3));
		assertEquals("Confirmation: Want to close REDCAP?", dd.seen.get(4));
		assertTrue(frame.isShowing());
	}

	// ---- the steps of a user

	private File file(String ext) {
		return new File(base + "." + ext);
	}

	/**
	 * Queues the shapefile and the rewritten contiguity, then waits for the Control window; on a
	 * timeout the message lists the dialogs seen.
	 */
	private void load() throws Exception {
		dd.choose(file("shp")).choose(file("ctg"));
		menu("Load Data...");
		assertTrue(DialogDriver.waitFor(() -> internal("Control").isVisible(), 10), dd.seenText());
	}

	/** Chooses "count" twice, normalized by "pop", with a smoother (tab index). */
	private void configure(int smoother) throws Exception {
		// The box is clicked only when it is off, since configure may run several times in one
		// test.
		JCheckBox twice = find(frame.getContentPane(), JCheckBox.class, "Choose one variable twice");
		JList list = find(frame.getContentPane(), JList.class, null);
		SwingUtilities.invokeAndWait(() -> {
			if (!twice.isSelected())
				twice.doClick();
			list.setSelectedIndex(1);
			// The first combo box of instancesToEntries is the normalizer; the tab index picks the
			// smoother.
			find(frame.instancesToEntries, JComboBox.class, null).setSelectedItem("pop");
			find(frame.instancesToEntries, JTabbedPane.class, null).setSelectedIndex(smoother);
		});
		// The array's identity before OK lets the wait below tell when OK has replaced it.
		Object before = frame.instancesToEntries.getDataCells();
		if (smoother == 1)
			dd.press("Yes"); // the minimum population for smoothing is 0
		SwingUtilities.invokeLater(find(frame.instancesToEntries, JButton.class, "OK")::doClick);
		assertTrue(DialogDriver.waitFor(() -> frame.instancesToEntries.getDataCells() != before, 10), dd.seenText());
		// The empty task queues behind the OK handler on the event thread, so regui's visibility
		// is read only after the handler is done.
		SwingUtilities.invokeAndWait(() -> {
		}); // the OK handler has finished
		assertTrue(frame.regui.isShowing());
	}

	/**
	 * Replications used by run; a test may raise this before calling it.
	 */
	private int reps = 2;

	/**
	 * Runs with reps replications up to 9 regions (one unit each at the last level), saves the result
	 * as name.csv and returns the p-values read back from name_pvalue.csv.
	 */
	private double[][] run(int method, int highLow, int source, int measure, String name) throws Exception {
		File out = new File(dir.toFile(), name + ".csv");
		SwingUtilities.invokeAndWait(() -> {
			// regui's combo boxes in build order: 0 method, 1 normalizer, 2 high or low risk, 3
			// hierarchy source, 4 measure.
			List<JComboBox> c = combos();
			c.get(0).setSelectedIndex(method);
			c.get(2).setSelectedIndex(highLow);
			c.get(3).setSelectedIndex(source);
			c.get(4).setSelectedIndex(measure);
			fields().get(1).setText("9");
			fields().get(2).setText("" + reps);
		});
		dd.choose(out);
		SwingUtilities.invokeLater(find(frame.regui, JButton.class, "Run...")::doClick);
		assertTrue(DialogDriver.waitFor(() -> out.exists(), 30), dd.seenText());
		assertTrue(DialogDriver.waitFor(() -> !frame.regui.t.isAlive(), 30));
		// An ID column plus one region column for each of the 9 levels.
		assertEquals(10, new ReadCSVFile(out, true).colCount);
		ReadCSVFile csv = new ReadCSVFile(new File(dir.toFile(), name + "_pvalue.csv"), true);
		assertEquals("RegionID,Reg_1,Reg_2,Reg_3,Reg_4,Reg_5,Reg_6,Reg_7,Reg_8,Reg_9,Min", String.join(",", csv.colName));
		double[][] p = new double[csv.rowCount][csv.colCount - 1];
		for (int i = 0; i < p.length; i++) {
			for (int j = 0; j < p[i].length; j++) {
				p[i][j] = Double.parseDouble(csv.values[i][j + 1]);
				// With reps = 2, p times 3 must be a whole number, e.g. p = 1 / 3 gives exactly 1.
				assertEquals(0, p[i][j] * (reps + 1) - Math.round(p[i][j] * (reps + 1)), 1e-9, "p is a count over reps + 1");
			}
			// Min must equal the least of the 9 level columns.
			assertEquals(Arrays.stream(p[i], 0, 9).min().getAsDouble(), p[i][9], "Min");
		}
		return p;
	}

	private List<JComboBox> combos() {
		return all(frame.regui, JComboBox.class);
	}

	/** Minimum population, maximum of regions, replications, maximum percentage. */
	private List<JTextField> fields() {
		return all(frame.regui, JTextField.class);
	}

	private void menu(String text) {
		// Goes through invokeLater, as a menu job may open a modal dialog that would block this
		// thread.
		clickLater(frame, text);
	}

	private JMenuItem menuItem(String text) {
		return Swing.menuItem(frame, text);
	}

	private JInternalFrame internal(String title) {
		// Matches the desktop's internal frames by exact title; a missing title fails the test.
		for (JInternalFrame f : find(frame.getContentPane(), JDesktopPane.class, null).getAllFrames())
			if (f.getTitle().equals(title))
				return f;
		throw new AssertionError("no frame " + title);
	}

	/** The first component of a type inside c, or the first button of a type with this text. */
	private static <T> T find(Container c, Class<T> type, String text) {
		// A null text takes the first component of the type; a given text is matched only on
		// buttons, since the component is cast to AbstractButton.
		return Swing.find(c, type, t -> text == null || text.equals(((AbstractButton) t).getText()));
	}
}
