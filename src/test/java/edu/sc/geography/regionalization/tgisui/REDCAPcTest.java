/*
 * Drives the REDCAPc frame through its Swing controls on the copied 3x3 grid and on a matching
 * point layer. Each test loads a shapefile, picks variables, normalizers and a smoother, sets the
 * method and constraints, presses Run, and checks the regionalization, files or map it yields. The
 * step helpers must be called in that order, because each acts on panels the step before fills.
 * Every step that can open a dialog or start work is posted with later and followed by idle or a
 * wait, while dd answers dialogs in the order their answers were queued. Both r and dd are rebuilt
 * for every test.
 */
package edu.sc.geography.regionalization.tgisui;

import static edu.sc.geography.regionalization.Swing.all;
import static edu.sc.geography.regionalization.Swing.button;
import static edu.sc.geography.regionalization.Swing.close;
import static edu.sc.geography.regionalization.Swing.edt;
import static edu.sc.geography.regionalization.Swing.find;
import static edu.sc.geography.regionalization.Swing.internal;
import static edu.sc.geography.regionalization.Swing.later;
import static edu.sc.geography.regionalization.Swing.show;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.geotools.data.shapefile.shp.ShapeType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.sc.geography.dimension.DataPreprocessing;
import edu.sc.geography.map.data.ShapefileDataReader;
import edu.sc.geography.regionalization.DialogDriver;
import edu.sc.geography.regionalization.MainInFolder;
import edu.sc.geography.regionalization.Swing;
import edu.sc.geography.util.SystemOutputNonstatic;

/**
 * The jobs of REDCAPc on the 3x3 grid of unit squares (units 0..8 by row, dbf fields ID, count, pop)
 * and on 9 points laid out the same way, through the frame as main builds it after its memory
 * question. Dialogs are answered by a DialogDriver. Combo index of a variable in the normalizer and
 * control population lists: 0 none, 1 ID, 2 count, 3 pop.
 */
class REDCAPcTest {

	/**
	 * These are combo positions: NONE, COUNT and POP in the normalizer and control population
	 * lists, WARD and ALK in the method list, and AND and OR in the operator list.
	 */
	private static final int NONE = 0, COUNT = 2, POP = 3, WARD = 0, ALK = 1, AND = 0, OR = 1;
	/**
	 * These are the per-unit values meets checks the grid results against. Populations sum to
	 * 9650, the upper bound the minimum checks report, and counts sum to 264. ONES with a minimum
	 * of 0 makes the second constraint always pass.
	 */
	private static final double[] COUNTS = { 10, 12, 54, 11, 10, 78, 9, 11, 69 }, POPS = { 1000, 1200, 900, 1100, 1000, 1300, 950, 1050, 1150 },
			ONES = { 1, 1, 1, 1, 1, 1, 1, 1, 1 };

	@TempDir
	Path dir;
	private REDCAPc r;
	private DialogDriver dd;

	@BeforeEach
	void build() throws Exception {
		MainInFolder.copyGrid(dir.resolve("grid"), "shp", "shx", "dbf");
		r = show(REDCAPc::new, REDCAPc::initGUI);
		dd = new DialogDriver();
	}

	@AfterEach
	void dispose() throws Exception {
		close(dd);
	}

	@Test
	void launcherStartsItselfAgainWithALargerHeap() throws Exception {
		// A child JVM with a 64 MB heap runs RECAPcRunner from this class path. Its output is then
		// expected to report a relaunch through ProcessBuilder.
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx64m", "-cp",
				Paths.get(RECAPcRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(), RECAPcRunner.class.getName());
		pb.environment().remove("DISPLAY"); // the relaunched program then ends at once, headless
		Process p = pb.redirectErrorStream(true).start();
		// All output, with stderr merged in, is read to the end of the stream before waitFor, so a
		// full pipe cannot stall the child while the test waits.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		assertTrue(out.contains("using ProcessBuilder to increase heap size"), out);
	}

	@Test
	void loadMakesRookContiguityForPolygonsAndDelaunayForPoints() throws Exception {
		load("grid");
		List<String> rook = Files.readAllLines(dir.resolve("grid.shp.ctg"));
		// Squares 0 and 1, and 1 and 4, share an edge, while 0 and 4 meet only at a corner, so the
		// rook file lacks 0,4.
		assertEquals(34, rook.size());
		assertTrue(rook.contains("0,1") && rook.contains("1,4") && !rook.contains("0,4"));
		assertEquals(9, r.map.getLayer(0).getShapes().length);
		assertTrue(SystemOutputNonstatic.messageBoard.getText().contains("9 rows and 3 columns"));

		points();
		load("pts");
		List<String> delaunay = Files.readAllLines(dir.resolve("pts.shp.ctg"));
		// The triangulation of the points links diagonal neighbours 0 and 4 but not the opposite
		// corners 0 and 8.
		assertTrue(delaunay.contains("0,1") && delaunay.contains("0,4") && !delaunay.contains("0,8"), delaunay.toString());
	}

	@Test
	void loadingAgainAfterARunStillRuns() throws Exception {
		gridRun();
		points();
		load("pts");
		choose(1);
		ok(new int[] { POP }, "1.0", 0, NONE, "0");
		// On the points only population constrains: up to 3 regions, each with at least 2000 of
		// the 9650.
		algorithm(ALK, "3", POP, "2000", NONE, "0", AND);
		int[][] result = run();

		assertTrue(meets(result, POPS, 2000, ONES, 0, AND));
		// Run must be enabled again after the second load and run.
		assertTrue(button(r.regui, "Run...").isEnabled());
	}

	@Test
	void configuresVariablesNormalizersWeightsAndSmoothers() throws Exception {
		load("grid");
		choose(1);
		// Normalizer pop with weight 2 and no smoother gives the single variable count/pop with
		// weight 2.
		ok(new int[] { POP }, "2", 0, NONE, "0");
		assertArrayEquals(new String[] { "count/pop" }, r.instancesToEntries.getAttNames());
		assertEquals(2f, r.instancesToEntries.getWeights()[0]);
		assertTrue(algorithmShown());
		assertFalse(soCombo().isEnabled());
		// no copy of the smoothed rates is written to the fixed path C:/WORK/.../actually.csv
		assertFalse(SystemOutputNonstatic.messageBoard.getText().contains("Cannot write C:/WORK/examplelab"));

		// The No is queued for the question raised by the next OK, whose Empirical Bayes minimum
		// of 0 is reported. The smoothed/original selector stays disabled.
		dd.press("No");
		ok(new int[] { POP }, "2", 1, POP, "0");
		assertTrue(dd.seenText().contains("Minimum population constraint used for smoothing data is 0."));
		assertFalse(soCombo().isEnabled());

		// With a minimum of 1000, Empirical Bayes rates differ from the raw rates, and the
		// selector offers the smoothed choice first.
		ok(new int[] { POP }, "2", 1, POP, "1000");
		assertEquals("Empirical Bayes + Original", soCombo().getItemAt(0));
		assertNotEquals(r.instancesToEntries.getDataCells()[0].getElement(0), r.instancesToEntries.getSmoothedDataCells()[0].getElement(0));

		// Tab 2 is the kernel smoother, which the panel reports as smoother type 2.
		ok(new int[] { POP }, "2", 2, POP, "2000");
		assertEquals("Kernel + Kernel", soCombo().getItemAt(1));
		assertEquals(2, r.instancesToEntries.getSmootherType());
	}

	@Test
	void configureRejectsBadNormalizersAndNegativeValuesForEmpiricalBayes() throws Exception {
		Object[][] rows = new Object[9][];
		for (int i = 0; i < 9; i++)
			rows[i] = new Object[] { i - 4.0, 5.0 }; // "diff" -4..4, "same" constant
		// The grid's attributes are replaced before loading. diff runs from -4 to 4 and same is 5
		// for every unit, so the normalizer combo reads none, diff, same.
		ShapefileDataReader.writeDbfData(new String[] { "diff", "same" }, rows, dir.resolve("grid").toString());
		load("grid");
		choose(0);
		// Normalizing by diff (index 1) is refused for its non-positive values.
		ok(new int[] { 1 }, "1.0", 0, NONE, "0");
		// diff with no normalizer under Empirical Bayes is refused for its negative values.
		ok(new int[] { 0 }, "1.0", 1, NONE, "1");
		choose(1);
		// same alone gives nine equal values, which causes the third refusal. None of the three
		// refusals shows the algorithm panel.
		ok(new int[] { 0 }, "1.0", 0, NONE, "0");

		assertEquals(3, dd.seen.size(), dd.seenText());
		assertTrue(dd.seen.get(0).contains("The numbers of normalizer diff you selected contain non-positive numbers."));
		assertTrue(dd.seen.get(1).contains("The numbers of variable diff you selected contain negative numbers.\nPlease select again OR choose Kernel Smoother."));
		assertTrue(dd.seen.get(2).contains("One of more set of normalized values should not be all equal."));
		assertFalse(algorithmShown());
	}

	@Test
	void classifiesOneVariableAndTrainsTheSomForTwo() throws Exception {
		load("grid");
		choose(1);
		ok(new int[] { POP }, "1.0", 0, NONE, "0");
		// With one variable only the PCP shows; with two, SOM training starts and is given up to
		// 20 seconds to show.
		assertTrue(frame("PCP").isVisible());
		assertFalse(frame("SOM").isVisible());

		choose(1, 2);
		ok(new int[] { POP, NONE }, "1.0", 0, NONE, "0");
		assertTrue(DialogDriver.waitFor(() -> frame("SOM").isVisible(), 20));
		assertTrue(DialogDriver.waitFor(() -> Swing.pcpShowsTheSom(r.getContentPane()), 5));
	}

	@Test
	void runsEachMethodWithOneAndTwoConstraintsJoinedByAndOr() throws Exception {
		load("grid");
		choose(1);
		ok(new int[] { POP }, "1.0", 0, NONE, "0");
		// Every method 0 to 4 runs three times. Pop >= 2000 alone gives 4 levels, since 9650 /
		// 2000 allows at most 4. Adding count >= 100 with AND caps the result at 2 levels, since
		// counts total 264. Pop >= 2500 OR count >= 100 gives 3 levels.
		for (int method = 0; method < 5; method++) {
			algorithm(method, "4", POP, "2000", NONE, "0", AND);
			int[][] one = run();
			algorithm(method, "4", POP, "2000", COUNT, "100", AND);
			int[][] and = run();
			algorithm(method, "4", POP, "2500", COUNT, "100", OR);
			int[][] or = run();

			assertEquals(4, one[0].length);
			assertTrue(meets(one, POPS, 2000, ONES, 0, AND));
			assertEquals(2, and[0].length);
			assertTrue(meets(and, POPS, 2000, COUNTS, 100, AND));
			assertEquals(3, or[0].length);
			assertTrue(meets(or, POPS, 2500, COUNTS, 100, OR));
		}
	}

	@Test
	void runChecksTheMinimumsAndTheMaximumOfRegions() throws Exception {
		load("grid");
		choose(1);
		ok(new int[] { POP }, "1.0", 0, NONE, "0");
		// Minimums -1 and 9651 fall outside 1..9650, and maximums 1, 10 and x fall outside 2..9
		// for nine units. Each attempt must leave the result unchanged.
		for (String[] wrong : new String[][] { { "-1", "4" }, { "9651", "4" }, { "2000", "1" }, { "2000", "10" }, { "2000", "x" } }) {
			algorithm(ALK, wrong[1], POP, wrong[0], NONE, "0", AND);
			assertNull(run());
		}
		assertEquals(5, dd.seen.size());
		assertTrue(dd.seen.get(0).contains("Please set correct minimum population per region (between 1 and 9650.0)."));
		// Both minimum errors show the same message.
		assertEquals(dd.seen.get(0), dd.seen.get(1));
		for (int i = 2; i < 5; i++)
			assertTrue(dd.seen.get(i).contains("Please set correct maximum of regions (between 2 and 9)."));
	}

	@Test
	void savesTheRegionalizationAsCsvAndLoadsItBack() throws Exception {
		int[][] result = gridRun();
		String[] suggested = new String[1];
		// The queued answer records the suggested name and saves as saved.txt; the file is then
		// read back as saved.csv.
		dd.act(saveAs("saved.txt", suggested));
		edt(() -> button(r.regui, "Save CSV ...").doClick());
		assertEquals("regionalization_Full-Order-ALK_OO_pop_min_2000_4reg.csv", suggested[0]);
		List<String> lines = Files.readAllLines(dir.resolve("saved.csv"));
		assertEquals("ObjectID,regions1,regions2,regions3,regions4", lines.get(0));
		assertEquals("2,0,1,1,1", lines.get(3));

		// A two-region Ward run without constraints replaces the result, so loading the file must
		// restore the four-level one.
		algorithm(WARD, "2", NONE, "0", NONE, "0", AND);
		run();
		dd.choose(dir.resolve("saved.csv").toFile());
		later(() -> button(r.regui, "Load...").doClick());
		assertTrue(DialogDriver.waitFor(() -> r.regui.regionalizationResult[0].length == 4, 10));
		idle();
		assertTrue(Arrays.deepEquals(result, r.regui.regionalizationResult));

		// Units missing from a loaded file get 0 at every level: unit 0 reads 0,0 while unit 8
		// reads 0,1.
		Files.write(dir.resolve("part.csv"), Arrays.asList("ObjectID,regions1,regions2", "8,0,1")); // a file of only some units
		dd.choose(dir.resolve("part.csv").toFile());
		later(() -> button(r.regui, "Load...").doClick());
		assertTrue(DialogDriver.waitFor(() -> r.regui.regionalizationResult[0].length == 2, 10));
		idle();
		assertArrayEquals(new int[] { 0, 1 }, r.regui.regionalizationResult[8]);
		assertArrayEquals(new int[] { 0, 0 }, r.regui.regionalizationResult[0]);

		// The ID a0 matches no unit, so the load is refused with a message.
		Files.write(dir.resolve("other.csv"), Arrays.asList("ObjectID,regions1", "a0,0"));
		dd.choose(dir.resolve("other.csv").toFile());
		later(() -> button(r.regui, "Load...").doClick());
		assertTrue(DialogDriver.waitFor(() -> dd.seenText().contains("The region file does not match the shape file"), 10));
	}

	@Test
	void savesTheRegionShapesWithSumsAndAveragesFromTheMenu() throws Exception {
		gridRun();
		String[] suggested = new String[1];
		// Two answers are queued in order: one for the save chooser, then one for the field
		// dialog, where every field but ID is moved to the chosen side.
		dd.act(saveAs("regions", suggested)).act(d -> {
			JList<?> available = find(d, JList.class);
			for (int i = 0; i < available.getModel().getSize(); i++)
				if (!available.getModel().getElementAt(i).equals("ID"))
					available.addSelectionInterval(i, i);
			button(d, ">>").doClick();
			button(d, "OK").doClick();
		});
		later(() -> menuItem("Save Aggregation...").doClick());
		assertTrue(DialogDriver.waitForFile(dir.resolve("regions.dbf").toFile(), 10));
		idle();

		assertEquals("region_reg4", suggested[0]);
		assertEquals(4, ShapefileDataReader.getGeoms(dir.resolve("regions").toString()).length);
		assertArrayEquals(new String[] { "regionID", "Sum_count", "Avg_count", "Sum_pop", "Avg_pop" },
				ShapefileDataReader.getFieldNames(dir.resolve("regions").toString()));
		// Record 1 is region 1, units 2, 5 and 8: counts 54 + 78 + 69 = 201 and populations 900 +
		// 1300 + 1150 = 3350.
		Object[] region1 = ShapefileDataReader.getDbfRecords(dir.resolve("regions").toString())[1]; // units 2, 5, 8
		assertEquals(201, ((Number) region1[1]).doubleValue(), 1e-6);
		assertEquals(3350, ((Number) region1[3]).doubleValue(), 1e-6);
	}

	@Test
	void exploresColoursSmoothedRatesAndTheTree() throws Exception {
		load("grid");
		choose(1);
		// With Empirical Bayes at pop minimum 1000, rates and smoothed rates classify into
		// different breaks.
		ok(new int[] { POP }, "1.0", 1, POP, "1000");
		algorithm(ALK, "4", POP, "2000", NONE, "0", AND);
		run();
		RegionhutestExplorerMVc explorer = r.regui.getExplorer();
		assertTrue(pixels(Swing::colourful) > 0);

		// Region Color toggles the region fill: the first click leaves no colourful pixel, and the
		// second restores the fill.
		edt(() -> button(explorer, "Region Color").doClick());
		assertEquals(0, pixels(Swing::colourful));
		edt(() -> button(explorer, "Region Color").doClick());

		assertEquals(0, pixels(Swing::green));
		edt(() -> button(explorer, "Tree").doClick());
		assertTrue(pixels(Swing::green) > 100);

		// The breaks taken before pressing Smoothed Rate must differ from those after it.
		double[] smoothedBreaks = r.uvclassification.getBreaks();
		edt(() -> button(explorer, "Smoothed Rate").doClick());
		assertFalse(Arrays.equals(smoothedBreaks, r.uvclassification.getBreaks()));

		JComboBox<?> levels = find(explorer, JComboBox.class);
		// Choosing the 2-region level redraws the region layer with two shapes.
		edt(() -> levels.setSelectedItem("2 regions"));
		assertEquals(2, r.map.getLayer(1).getShapes().length);

		edt(() -> button(explorer, "Boundary Color").doClick());
		edt(() -> find(explorer.dialog, javax.swing.JColorChooser.class).setColor(Color.red));
		assertTrue(pixels(Swing::red) > 100);
	}

	@Test
	void makesQueenRookAndDelaunayContiguity() throws Exception {
		points();
		// Queen links the corner-sharing squares 0 and 4; rook does not.
		makeContiguity("Make Queen Contiguity...", "grid", "queen");
		makeContiguity("Make Rook Contiguity...", "grid", "rook");
		makeContiguity("Make Delaunay Contiguity (Points)...", "pts", "delaunay");
		assertTrue(Files.readAllLines(dir.resolve("queen.ctg")).contains("0,4"));
		assertFalse(Files.readAllLines(dir.resolve("rook.ctg")).contains("0,4"));
		// The Delaunay file lists a link in both directions, as 0,4 and 4,0.
		assertTrue(Files.readAllLines(dir.resolve("delaunay.ctg")).containsAll(Arrays.asList("0,1", "0,4", "4,0")));

		// A polygon file given to the points-only item is refused with a message.
		dd.choose(dir.resolve("grid.shp").toFile());
		later(() -> menuItem("Make Delaunay Contiguity (Points)...").doClick());
		assertTrue(DialogDriver.waitFor(() -> dd.seenText().contains("Cannot create contiguity for non-points data by this method!"), 10));
		idle();
		// the refused request leaves the worker ready for the next job
		assertTrue(gridRun() != null);
	}

	@Test
	void singleTreeSimplifyAndUnitBoundaryToggles() throws Exception {
		// The first click on Single Tree turns it off. The runs before and after it must both keep
		// pop >= 2000 per region.
		int[][] single = gridRun();
		later(() -> menuItem("Single Tree").doClick());
		idle();
		assertFalse(r.singletree);
		int[][] rebuilt = run();
		assertTrue(meets(single, POPS, 2000, ONES, 0, AND) && meets(rebuilt, POPS, 2000, ONES, 0, AND));

		// Turning off unit boundaries lowers the count of dark map pixels.
		int boundaries = pixels(Swing::dark);
		edt(() -> menuItem("Unit Boundary").doClick());
		assertTrue(pixels(Swing::dark) < boundaries);

		// With Simplify Shapes on, a new load still yields nine shapes.
		edt(() -> menuItem("Simplify Shapes").doClick());
		assertTrue(r.simplifyShapes);
		load("grid");
		assertEquals(9, r.map.getLayer(0).getShapes().length);
	}

	@Test
	void windowsHelpAboutAndClose() throws Exception {
		load("grid");
		for (String window : new String[] { "Control", "SOM", "Map", "PCP", "System Message" }) {
			edt(() -> menuItem(window).doClick());
			assertTrue(frame(window).isVisible(), window);
		}
		edt(() -> menuItem("Help Contents").doClick());
		assertTrue(frame("A Guide To REDCAP").isVisible());

		// OK answers About and No answers the exit question, so the frame must still be showing.
		dd.press("OK").press("No");
		later(() -> menuItem("About").doClick());
		assertTrue(DialogDriver.waitFor(() -> dd.seen.size() == 1, 10));
		later(() -> menuItem("Exit").doClick());
		assertTrue(DialogDriver.waitFor(() -> dd.seen.size() == 2, 10));
		assertTrue(dd.seen.get(0).contains("(Version 2.0.1)\n\u00A9 2007-2011."));
		assertTrue(dd.seen.get(1).contains("Want to close REDCAP?"));
		assertTrue(r.isShowing());
	}

	// ------------------------------------------------------------------ steps

	/** The grid loaded, count/pop chosen and regionalized by ALK into up to 4 regions of pop >= 2000. */
	private int[][] gridRun() throws Exception {
		load("grid");
		choose(1);
		ok(new int[] { POP }, "1.0", 0, NONE, "0");
		algorithm(ALK, "4", POP, "2000", NONE, "0", AND);
		return run();
	}

	private void load(String name) throws Exception {
		// The load counts as done once datainstances refers to another object than before.
		Object before = r.instancesToEntries.datainstances;
		dd.choose(dir.resolve(name + ".shp").toFile());
		// loadData is posted with later so its file chooser can open while dd answers it with the
		// queued file.
		later(r::loadData);
		assertTrue(DialogDriver.waitFor(() -> r.instancesToEntries.datainstances != before, 20), dd.seenText());
		idle();
		// Dialogs seen during the load are dropped so each test counts only its own.
		dd.seen.clear();
	}

	private void choose(int... variables) throws Exception {
		DataPreprocessing chooser = find(r.getContentPane(), DataPreprocessing.class);
		// These are positions in the variable list; for the grid they are 0 ID, 1 count and 2 pop.
		edt(() -> find(chooser, JList.class).setSelectedIndices(variables));
	}

	/** Normalizer per chosen variable, one weight for all, smoother tab with its control population and minimum, then OK. */
	private void ok(int[] normalizers, String weight, int smoother, int control, String min) throws Exception {
		DataInstancesToDataEntriesC panel = r.instancesToEntries;
		edt(() -> {
			// Combos and fields are in panel order; the first ones hold each chosen variable's
			// normalizer and weight.
			List<JComboBox> combos = all(panel, JComboBox.class);
			List<JTextField> fields = all(panel, JTextField.class);
			for (int d = 0; d < normalizers.length; d++) {
				combos.get(d).setSelectedIndex(normalizers[d]);
				fields.get(d).setText(weight);
			}
			find(panel, JTabbedPane.class).setSelectedIndex(smoother);
			if (smoother > 0) { // the Empirical Bayes then the kernel panel come last
				// size - 3 + smoother picks the second-to-last combo and field for Empirical Bayes
				// (1) and the last ones for kernel (2).
				combos.get(combos.size() - 3 + smoother).setSelectedIndex(control);
				fields.get(fields.size() - 3 + smoother).setText(min);
			}
		});
		// OK is posted with later because it can open a message dialog for dd to answer; idle then
		// waits for that dialog and any work OK starts.
		later(() -> button(panel, "OK").doClick());
		idle();
	}

	/** Method, maximum of regions, control population and minimum of constraints #1 and #2, AND/OR. */
	private void algorithm(int method, String max, int control1, String min1, int control2, String min2, int logic) throws Exception {
		edt(() -> {
			List<JComboBox> combos = all(r.regui, JComboBox.class); // smoothed/original, method, #1, #2, operator
			List<JTextField> fields = all(r.regui, JTextField.class); // maximum, minimum #1, minimum #2
			// Combo 0, the smoothed/original selector, is left as it is.
			combos.get(1).setSelectedIndex(method);
			combos.get(2).setSelectedIndex(control1);
			combos.get(3).setSelectedIndex(control2);
			combos.get(4).setSelectedIndex(logic);
			fields.get(0).setText(max);
			fields.get(1).setText(min1);
			fields.get(2).setText(min2);
		});
	}

	/** Presses Run; the new result, or null if there is none. */
	private int[][] run() throws Exception {
		// A rejected run keeps the same array, so a reference comparison tells a new result from
		// none.
		int[][] before = r.regui.regionalizationResult;
		later(() -> button(r.regui, "Run...").doClick());
		idle();
		return r.regui.regionalizationResult == before ? null : r.regui.regionalizationResult;
	}

	private void makeContiguity(String item, String shp, String saveAs) throws Exception {
		dd.choose(dir.resolve(shp + ".shp").toFile()).choose(dir.resolve(saveAs).toFile());
		later(() -> menuItem(item).doClick());
		assertTrue(DialogDriver.waitForFile(dir.resolve(saveAs + ".ctg").toFile(), 10), dd.seenText());
		idle();
	}

	/** An answer to a save chooser: keeps the name it suggests, then saves as this file of the test folder. */
	private Consumer<JDialog> saveAs(String name, String[] suggested) {
		return d -> {
			JFileChooser c = find(d, JFileChooser.class);
			suggested[0] = c.getSelectedFile().getName();
			c.setSelectedFile(dir.resolve(name).toFile());
			c.approveSelection();
		};
	}

	/** Waits until no dialog shows and the worker of the panel has ended. */
	private void idle() throws Exception {
		// The sleep gives a just-posted click time to open its dialog or start work before the
		// wait starts checking.
		Thread.sleep(200);
		// Idle means no JDialog is showing and r.regui.t is no longer alive, checked for up to 30
		// seconds.
		assertTrue(DialogDriver.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					return false;
			return !r.regui.t.isAlive();
		}, 30), dd.seenText());
		// An empty task on the event thread, so the test goes on only after the events queued
		// before it.
		edt(() -> {});
	}

	/** Nine points laid out as the grid's centres, a little jittered, with the grid's dbf: pts.shp/.shx/.dbf. */
	private void points() throws Exception {
		// These are grid centres moved by up to 0.1. With exact centres, each cell's four points
		// would lie on one circle and its Delaunay diagonal would not be fixed.
		double[][] xy = { { 0.5, 0.5 }, { 1.6, 0.4 }, { 2.5, 0.6 }, { 0.4, 1.5 }, { 1.5, 1.6 }, { 2.6, 1.4 }, { 0.5, 2.6 }, { 1.4, 2.5 }, { 2.5, 2.4 } };
		Shape[] points = new Shape[9];
		for (int i = 0; i < 9; i++)
			points[i] = new Rectangle2D.Double(xy[i][0] - 0.01, xy[i][1] - 0.01, 0.02, 0.02);
		ShapefileDataReader.writeShapes(points, dir.resolve("pts").toString(), ShapeType.POINT);
		// The grid's dbf gives the points the same ID, count and pop per unit.
		Files.copy(dir.resolve("grid.dbf"), dir.resolve("pts.dbf"));
	}

	/** Every region of every level reaches the minimum of constraint 1 and/or of constraint 2. */
	private static boolean meets(int[][] result, double[] c1, double min1, double[] c2, double min2, int logic) {
		// result[i][level] is unit i's region at a level with level + 1 regions numbered 0..level.
		// Both sums are checked per region: with AND a region fails if either sum is short, and
		// with OR only if both are. For example, units 2 and 5 (pop 2200, count 132) pass pop >=
		// 2500 OR count >= 100.
		for (int level = 0; level < result[0].length; level++) {
			double[] s1 = new double[level + 1], s2 = new double[level + 1];
			for (int i = 0; i < result.length; i++) {
				s1[result[i][level]] += c1[i];
				s2[result[i][level]] += c2[i];
			}
			for (int g = 0; g <= level; g++)
				if (logic == AND ? s1[g] < min1 || s2[g] < min2 : s1[g] < min1 && s2[g] < min2)
					return false;
		}
		return true;
	}

	// ------------------------------------------------------------------ Swing

	private boolean algorithmShown() throws Exception {
		// A one-element array holds the answer, because the lambda run on the event thread cannot
		// assign a local.
		boolean[] shown = { false };
		edt(() -> shown[0] = r.regui.isShowing());
		return shown[0];
	}

	private JComboBox<?> soCombo() {
		// This is the first combo of the algorithm panel, the smoothed/original selector.
		return all(r.regui, JComboBox.class).get(0);
	}

	private JInternalFrame frame(String title) {
		return internal(r.getContentPane(), title);
	}

	private JMenuItem menuItem(String text) {
		return Swing.menuItem(r, text);
	}

	/** How many pixels of the map, painted as it is now, pass the test (on packed RGB). */
	private int pixels(IntPredicate test) throws Exception {
		return Swing.pixels(r.map, test);
	}
}
