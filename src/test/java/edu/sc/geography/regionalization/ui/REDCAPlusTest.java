package edu.sc.geography.regionalization.ui;

import static edu.sc.geography.regionalization.Swing.all;
import static edu.sc.geography.regionalization.Swing.button;
import static edu.sc.geography.regionalization.Swing.clickLater;
import static edu.sc.geography.regionalization.Swing.disposeAll;
import static edu.sc.geography.regionalization.Swing.edt;
import static edu.sc.geography.regionalization.Swing.field;
import static edu.sc.geography.regionalization.Swing.find;
import static edu.sc.geography.regionalization.Swing.internal;
import static edu.sc.geography.regionalization.Swing.show;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Shape;
import java.awt.event.WindowEvent;
import java.awt.geom.Path2D;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.geotools.data.shapefile.shp.ShapeType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.sc.geography.map.data.ShapefileDataReader;
import edu.sc.geography.regionalization.DialogDriver;
import edu.sc.geography.regionalization.MainInFolder;
import edu.sc.geography.regionalization.MeasureForFineTuning;
import edu.sc.geography.regionalization.Swing;
import edu.sc.geography.regionalization.art.TreePartitionNodeFTArt;
import edu.sc.geography.regionalization.si.IPFP;
import edu.sc.geography.regionalization.si.MeasureSI;
import edu.sc.geography.regionalization.si.MeasureSI_MODULARITY_Compactness;
import edu.sc.geography.regionalization.si.MeasureSI_MODULARITY_CompactnessBachi;
import edu.sc.geography.util.SystemOutputNonstatic;

/**
 * The jobs of REDCAP+ on the 3x3 grid (units a0..a8) with flows that tie a0,a1,a3,a4 / a2,a5,a8 /
 * a6,a7 together, through the frame as main builds it. The helpers are shared with
 * RegionalizationBlondelTest.
 */
class REDCAPlusTest {

	/** The flow group of each unit: within a group 40..59, between groups 1..6. */
	static final int[] GROUP = { 0, 0, 1, 0, 0, 1, 2, 2, 1 };

	@TempDir
	Path dir;
	DialogDriver dd;
	REDCAPlus f;

	@BeforeEach
	void setUp() throws Exception {
		writeData(dir);
		dd = new DialogDriver();
	}

	@AfterEach
	void tearDown() throws Exception {
		closeAll(dd);
	}

	/** The runner starts REDCAPlus in this JVM when the heap is large enough; main asks about memory first. */
	@Test
	void startsThroughTheRunner() throws Exception {
		Assumptions.assumeTrue(Runtime.getRuntime().maxMemory() / 1024 / 1024 >= 1024, "a smaller heap relaunches a new JVM");
		LookAndFeel laf = UIManager.getLookAndFeel();
		dd.press("Yes");
		new Thread(() -> REDCAPlusRunner.main(new String[0])).start();
		assertTrue(DialogDriver.waitFor(() -> shown() != null, 20), dd.seenText());
		f = shown();
		UIManager.setLookAndFeel(laf); // main set PlasticXP for this JVM
		assertTrue(dd.seenText().contains("java -jar -Xmx1024m graphrecap.jar"));
		assertEquals("GraphRECAP (Graph Regionalization with clustering And Partitioning)", f.getTitle());
		assertEquals(5, f.getJMenuBar().getMenuCount());
	}

	/** Shapes, flows and a population field make the variables, the flow matrix and the models. */
	@Test
	void loadsShapesFlowsAndPopulation() throws Exception {
		f = frame(new REDCAPlus());
		load(dd, f, dir, "grid.shp", "flows.csv", "pop");
		RegionalizationPlusUI ui = f.regui;
		List<String> names = Arrays.asList(ui.dataoriginal.getAttNames());
		assertEquals(Arrays.asList("count", "pop", "outFlowDegree", "inFlowDegree", "outFlow", "inFlow", "netFlow",
				"netFlowRatio", "outFlowRatio", "inFlowRatio", "population"), names);
		assertEquals(flow(0, 1), ui.flowmatrix[0][1]);
		assertEquals(8, ui.dataoriginal.getInstance(0).getOriginalElementValue(2)); // out degree of a0
		assertEquals(1000, ui.dataoriginal.getInstance(0).getOriginalElementValue(10));
		assertEquals(4, ui.exOptions.getItemCount()); // with ExpectationSI_POP
		assertEquals(9, f.map.getLayer(0).getShapes().length);
		assertTrue(internal(f, "Control").isVisible() && internal(f, "Map").isVisible());
	}

	/** The checks: a flow ID the shapes lack, a run before a contiguity, a stability test without a population. */
	@Test
	void checksFlowIdsContiguityAndPopulation() throws Exception {
		f = frame(new REDCAPlus());
		load(dd, f, dir, "grid.shp", "flows_bad.csv", null); // the message is closed with its OK
		assertTrue(dd.seenText().contains("1 IDs can not be found in the shape file, including:  zz9"), dd.seenText());
		assertEquals(8, f.regui.dataoriginal.getDimSize()); // no population variables
		assertEquals(3, f.regui.exOptions.getItemCount());

		run(f);
		assertTrue(dd.seenText().endsWith("Please load a contiguity matrix first."), dd.seenText());
		assertFalse(f.regui.regFinished);

		contiguity(dd, f, dir.resolve("grid.ctg"));
		menu(f, "Resampling Stability Test");
		assertTrue(DialogDriver.waitFor(() -> dd.seenText().endsWith("Your data is not ready yet. Please check."), 10), dd.seenText());
	}

	/** One variable is classified into the PCP, several train the SOM. */
	@Test
	void exploresVariables() throws Exception {
		f = frame(new REDCAPlus());
		load(dd, f, dir, "grid.shp", "flows.csv", null);
		JList vars = find(f, JList.class, l -> true);
		edt(() -> vars.setSelectedIndex(0));
		edt(() -> button(f, "OK").doClick());
		assertTrue(DialogDriver.waitFor(() -> internal(f, "PCP").isVisible(), 10));
		assertFalse(internal(f, "SOM").isVisible());

		edt(() -> vars.setSelectedIndices(new int[] { 0, 1, 4 }));
		edt(() -> button(f, "OK").doClick());
		assertTrue(DialogDriver.waitFor(() -> internal(f, "SOM").isVisible(), 30));
		assertTrue(DialogDriver.waitFor(() -> Swing.pcpShowsTheSom(f.getContentPane()), 5));
	}

	/**
	 * With the contiguity loaded, Run finds the three flow groups and offers the result
	 * for saving; every method, expectation model and measure gives a result.
	 */
	@Test
	void runsEachMethodExpectationAndMeasure() throws Exception {
		f = frame(new REDCAPlus());
		load(dd, f, dir, "grid.shp", "flows.csv", "pop");
		RegionalizationPlusUI ui = f.regui;
		contiguity(dd, f, dir.resolve("grid.ctg"));
		assertEquals("grid.ctg", ui.ctgPath.getText());

		File saved = dir.resolve("run.csv").toFile();
		dd.press("Yes").choose(saved);
		run(f);
		assertTrue(dd.seenText().contains("Regionalization is about to begin"));
		assertDesignedRegions(ui.regionalizationResult);
		List<String> lines = Files.readAllLines(saved.toPath());
		assertEquals("ObjectID,regions1,regions2,regions3,regions4,regions5,regions6,regions7,regions8,regions9", lines.get(0));
		assertEquals(10, lines.size());

		// the worker method behind the trials of the stability test: no dialogs
		Method quiet = RegionalizationPlusUI.class.getDeclaredMethod("startRegionalization", boolean.class);
		quiet.setAccessible(true);
		JComboBox measures = find(ui, JComboBox.class, c -> c.getItemAt(0) instanceof MeasureSI);
		for (int i = 0; i < measures.getItemCount(); i++) {
			int k = i;
			edt(() -> {
				ui.regOptions.setSelectedIndex(k % 4);
				ui.exOptions.setSelectedIndex(k % 4);
				measures.setSelectedIndex(k);
			});
			ui.regionalizationResult = null;
			quiet.invoke(ui, false);
			String run = ui.regOptions.getSelectedItem() + " / " + ui.exOptions.getSelectedItem() + " / " + measures.getSelectedItem();
			assertEquals(9, ui.regionalizationResult.length, run);
			assertTrue(ui.regionalizationResult[0].length > 2, run);
		}

		// the compactness measures score a move as modularity does, less what it costs the shapes:
		// a1 leaving the square a0,a1,a3,a4 makes both regions less compact
		int[] ids = { 0, 1, 3, 4, 2, 5, 8, 6, 7 };
		int[][] candidacy = new int[9][];
		candidacy[1] = new int[] { 1 };
		double[] gain = new double[4];
		for (int m = 0; m < 4; m++) {
			int k = (m + 1) / 2; // modularity, compactness twice, Bachi
			edt(() -> measures.setSelectedIndex(k));
			quiet.invoke(ui, false);
			MeasureForFineTuning measure = (MeasureForFineTuning) measures.getSelectedItem();
			MeasureSI_MODULARITY_Compactness.weightShape = MeasureSI_MODULARITY_CompactnessBachi.weightShape = m == 1 ? 1 : 0;
			measure.setInitialMeasure(ids, 0, 4, 4, 9, false);
			gain[m] = measure.findBestObjectToSwitch(ids, 0, 4, 4, 9, candidacy, false, 0, 1)[2];
		}
		MeasureSI_MODULARITY_Compactness.weightShape = MeasureSI_MODULARITY_CompactnessBachi.weightShape = 1;
		assertTrue(gain[0] < 0, Arrays.toString(gain));
		assertTrue(gain[1] < gain[0] - 1, Arrays.toString(gain));
		assertEquals(gain[0], gain[2], 1e-9);
		assertEquals(gain[0], gain[3], 1e-9);
	}

	/** The menu saves the result as .csv, Load reads it back by ID; an unknown ID is refused. */
	@Test
	void savesAndLoadsRegionalization() throws Exception {
		RegionalizationPlusUI ui = loadedAndRun();
		int[][] result = ui.regionalizationResult;
		dd.choose(dir.resolve("saved.txt").toFile());
		menu(f, "Save Regionalization...");
		Path saved = dir.resolve("saved.csv");
		assertTrue(DialogDriver.waitFor(() -> saved.toFile().length() > 0, 10));

		List<String> lines = new ArrayList<>(Files.readAllLines(saved));
		Collections.reverse(lines.subList(1, lines.size()));
		Files.write(dir.resolve("reversed.csv"), lines);
		ui.regionalizationResult = null;
		loadResult(ui, dir.resolve("reversed.csv"));
		assertArrayEquals(result, ui.regionalizationResult);

		Files.writeString(dir.resolve("bad.csv"), lines.get(0) + "\nzz9,0,0,0,0,0,0,0,0,0\n");
		loadResult(ui, dir.resolve("bad.csv"));
		assertTrue(dd.seenText().endsWith("The region file does not match the shape file"), dd.seenText());
		assertArrayEquals(result, ui.regionalizationResult);
	}

	/**
	 * The explorer switches levels, hides the regions and recolours their boundaries, also
	 * after a second data set replaced the map's layers.
	 */
	@Test
	void exploresRegions() throws Exception {
		RegionalizationPlusUI ui = loadedAndRun();
		load(dd, f, dir, "grid.shp", "flows.csv", null);
		contiguity(dd, f, dir.resolve("grid.ctg"));
		dd.press("Yes").choose(null);
		run(f);
		RegionPlusExplorerMV re = ui.getExplorer();
		JComboBox levels = find(re, JComboBox.class, c -> true);
		assertEquals("9 regions", levels.getSelectedItem());
		edt(() -> levels.setSelectedIndex(2));
		assertEquals(3, f.map.getLayer(1).getShapes().length);

		edt(() -> button(re, "Region").doClick());
		assertEquals(false, field(f.map.getLayer(1), "visible"));
		SwingUtilities.invokeLater(() -> button(re, "Reg. Color").doClick());
		JDialog colours = (JDialog) field(re, "dialog");
		assertTrue(DialogDriver.waitFor(colours::isShowing, 5));
		edt(() -> find(colours, JColorChooser.class, c -> true).setColor(Color.red));
		assertEquals(Color.red, field(f.map.getLayer(1), "drawColor"));
	}

	/** The shown level is written as a shapefile with the sums and averages of the chosen attribute. */
	@Test
	void savesAggregation() throws Exception {
		RegionalizationPlusUI ui = loadedAndRun();
		edt(() -> find(ui.getExplorer(), JComboBox.class, c -> true).setSelectedIndex(2));
		dd.choose(dir.resolve("agg").toFile()).act(d -> {
			find(d, JList.class, l -> true).setSelectedValue("count", false);
			button(d, ">>").doClick();
			button(d, "OK").doClick();
		});
		menu(f, "Save Aggregation...");
		String base = dir.resolve("agg3").toString();
		assertTrue(DialogDriver.waitFor(() -> new File(base + ".dbf").exists(), 10));
		Thread.sleep(300);
		assertEquals(3, ShapefileDataReader.getGeoms(base).length);
		assertArrayEquals(new String[] { "regionID", "Sum_count", "Avg_count" }, ShapefileDataReader.getFieldNames(base));
		double sum = 0;
		for (Object[] r : ShapefileDataReader.getDbfRecords(base))
			sum += Double.parseDouble(r[1].toString().trim());
		assertEquals(264, sum, 1e-6);
	}

	/** Rook contiguity of the grid is its .ctg; queen adds the corner neighbours. */
	@Test
	void makesContiguity() throws Exception {
		f = frame(new REDCAPlus());
		dd.choose(dir.resolve("grid.shp").toFile()).choose(dir.resolve("rook").toFile());
		menu(f, "Make Rook Contiguity...");
		Path rook = dir.resolve("rook.ctg");
		assertTrue(DialogDriver.waitFor(() -> rook.toFile().length() > 0, 10));
		Thread.sleep(300);
		assertEquals(new HashSet<>(Files.readAllLines(dir.resolve("grid.ctg"))), new HashSet<>(Files.readAllLines(rook)));

		dd.choose(dir.resolve("grid.shp").toFile()).choose(dir.resolve("queen").toFile());
		menu(f, "Make Queen Contiguity...");
		Path queen = dir.resolve("queen.ctg");
		assertTrue(DialogDriver.waitFor(() -> queen.toFile().length() > 0, 10));
		Thread.sleep(300);
		List<String> pairs = Files.readAllLines(queen);
		assertTrue(pairs.contains("a0,a4") && pairs.containsAll(Files.readAllLines(rook)));
	}

	/** IPFP balances the loaded flows to totals of 1000 and zeroes self flows. */
	@Test
	void ipfpOnLoadedFlows() throws Exception {
		f = frame(new REDCAPlus());
		load(dd, f, dir, "grid.shp", "flows.csv", null);
		float[][] m = f.regui.flowmatrix;
		m[3][3] = 7;
		dd.press("OK").press("OK");
		menu(f, "IPFP Transform...");
		assertTrue(DialogDriver.waitFor(() -> f.ipfped, 10), dd.seenText());
		for (int i = 0; i < 9; i++) {
			float row = 0, col = 0;
			for (int j = 0; j < 9; j++) {
				row += m[i][j];
				col += m[j][i];
			}
			assertEquals(1000, row, 50);
			assertEquals(1000, col, 50);
		}
		assertEquals(0, m[3][3]);
	}

	/** With no data loaded, IPFP converts a flow list file into a balanced one. */
	@Test
	void ipfpOnAFlowFile() throws Exception {
		f = frame(new REDCAPlus());
		Path out = dir.resolve("ipfp.csv");
		dd.choose(dir.resolve("flows.csv").toFile()).choose(out.toFile()).press("OK");
		menu(f, "IPFP Transform...");
		assertTrue(DialogDriver.waitFor(() -> dd.seenText().endsWith("The IPFP transformed flow matrix has been saved."), 10), dd.seenText());
		List<String> lines = Files.readAllLines(out);
		assertEquals("From ID,To ID,Flow", lines.get(0));
		assertEquals(73, lines.size());
		double a0 = 0;
		for (String l : lines)
			if (l.startsWith("a0,"))
				a0 += Double.parseDouble(l.split(",")[2]);
		assertEquals(1000, a0, 200);

		// a sparse list, each rook pair of the grid once: a8 is no origin, so its row is all zero
		Path rook = dir.resolve("rook.csv"), rookOut = dir.resolve("rook_ipfp.csv");
		StringBuilder pairs = new StringBuilder("From,To,Flow\n");
		for (String l : Files.readAllLines(dir.resolve("grid.ctg")))
			if (l.charAt(0) == 'a' && l.charAt(1) < l.charAt(4))
				pairs.append(l + ",10\n");
		Files.writeString(rook, pairs);
		dd.choose(rook.toFile()).choose(rookOut.toFile()).press("OK");
		menu(f, "IPFP Transform...");
		// IPFP cannot balance this triangular list (it does not converge), so nothing is saved
		assertFalse(DialogDriver.waitForFile(rookOut.toFile(), 5), dd.seenText());
	}

	/**
	 * Random noise changes a tenth of the flows, Gaussian noise all; IPFP on noised flows
	 * offers the original flows, which "No" recovers and balances.
	 */
	@Test
	void addsNoiseAndRecoversFlows() throws Exception {
		f = frame(new REDCAPlus());
		dd.press("OK");
		menu(f, "Recover Original Flows");
		assertTrue(DialogDriver.waitFor(() -> dd.seenText().contains("The flow data has not been set yet."), 10));

		load(dd, f, dir, "grid.shp", "flows.csv", null);
		RegionalizationPlusUI ui = f.regui;
		menu(f, "Add Noise...");
		assertTrue(DialogDriver.waitFor(() -> ui.noiseDialog != null && ui.noiseDialog.isShowing(), 10));
		edt(() -> button(ui.noiseDialog, "  OK  ").doClick());
		assertEquals(7, changedFlows(ui.flowmatrix));

		dd.press("No").press("OK").press("OK");
		menu(f, "IPFP Transform...");
		assertTrue(DialogDriver.waitFor(() -> dd.seenText().contains("Choose 'Yes' to apply IPFP to the noised flow data."), 10));
		assertTrue(DialogDriver.waitFor(() -> dd.seenText().endsWith("Finished transforming. Now the transformed data is to be used as the flow data in your analysis."), 10), dd.seenText());
		assertTrue(dd.seenText().contains("The original flow data has been successfully retrieved."));
		// the file's flows, balanced as IPFP Transform > OK balances freshly loaded ones
		float[][] fresh = new float[9][9];
		float[] rows = new float[9], cols = new float[9];
		for (int i = 0; i < 9; i++) {
			rows[i] = cols[i] = 1000;
			for (int j = 0; j < 9; j++)
				fresh[i][j] = i == j ? 0 : flow(i, j);
		}
		IPFP.standardizeMatrix(null, fresh, rows, cols, 0.05f);
		assertArrayEquals(fresh, ui.flowmatrix);

		menu(f, "Add Noise...");
		assertTrue(DialogDriver.waitFor(() -> ui.noiseDialog.isShowing(), 10));
		dd.press("OK");
		edt(() -> find(ui.noiseDialog, JTabbedPane.class, t -> true).setSelectedIndex(1));
		SwingUtilities.invokeLater(() -> button(ui.noiseDialog, "   OK   ").doClick());
		assertTrue(DialogDriver.waitFor(() -> dd.seenText().endsWith("Gaussian noise has been added to the flow data."), 10));
		assertTrue(changedFlows(ui.flowmatrix) > 20);
		assertEquals(Math.round(ui.flowmatrix[0][1]), ui.flowmatrix[0][1]);
	}

	/**
	 * Both stability tests write 20 trials, their average and deviation, MS and FM. The
	 * wheel stays rook-connected whatever 2 of its 9 units a resample drops.
	 */
	@Test
	void runsBothStabilityTests() throws Exception {
		f = frame(new REDCAPlus());
		stabilityTests(dd, f, dir);
	}

	/** A cancelled noise setting stops the noising test, which leaves Run usable. */
	@Test
	void cancelledNoiseStopsTheStabilityTest() throws Exception {
		f = frame(new REDCAPlus());
		load(dd, f, dir, "grid.shp", "flows.csv", "pop");
		contiguity(dd, f, dir.resolve("grid.ctg"));
		menu(f, "Add Noise...");
		assertTrue(DialogDriver.waitFor(() -> f.regui.noiseDialog != null && f.regui.noiseDialog.isShowing(), 10));
		edt(() -> button(f.regui.noiseDialog, "Cancel").doClick());
		menu(f, "Noising Stability Test");
		edt(() -> {
		}); // the test runs on the event thread
		assertTrue(f.regui.okButton.isEnabled() && f.regui.loadButton.isEnabled());
	}

	/** Pure clustering locks Tabu and the hierarchy option and runs the clustering partition. */
	@Test
	void clustersWithoutSpace() throws Exception {
		f = frame(new REDCAPlus());
		load(dd, f, dir, "grid.shp", "flows.csv", null);
		contiguity(dd, f, dir.resolve("grid.ctg"));
		menu(f, "Pure Clustering");
		assertFalse(f.regui.tabuBox.isEnabled() || f.regui.trueHierarchyBox.isEnabled());
		dd.press("Yes").choose(null);
		run(f);
		assertTrue(f.regui.regFinished);
		String board = SystemOutputNonstatic.messageBoard.getText();
		assertTrue(board.contains("Tree Partitioning ...") && !board.contains("Fine Tuning"), board);
	}

	/** The window items show the frames; help, about and the close question. */
	@Test
	void showsFramesHelpAboutAndAsksBeforeClosing() throws Exception {
		f = frame(new REDCAPlus());
		for (String w : new String[] { "Control", "SOM", "Map", "PCP", "System Message" })
			menu(f, w);
		menu(f, "Help Contents");
		for (String w : new String[] { "Control", "SOM", "Map", "PCP", "System Message", "A Guide To REDCAP+" })
			assertTrue(DialogDriver.waitFor(() -> internal(f, w).isVisible(), 5), w);

		dd.press("OK").press("No").press("No");
		menu(f, "About");
		assertTrue(DialogDriver.waitFor(() -> dd.seenText().contains("(Version 1.0.0)"), 10));
		menu(f, "Exit");
		assertTrue(DialogDriver.waitFor(() -> dd.seen.size() == 2, 10), dd.seenText());
		SwingUtilities.invokeLater(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
		assertTrue(DialogDriver.waitFor(() -> dd.seen.size() == 3, 10), dd.seenText());
		assertTrue(dd.seen.get(2).endsWith("Want to close GraphRECAP?"));
		assertTrue(f.isShowing());
	}

	// ------------------------------------------------------------ shared with RegionalizationBlondelTest

	static float flow(int i, int j) {
		return GROUP[i] == GROUP[j] ? 40 + (i * 7 + j * 3) % 20 : 1 + (i + j) % 6;
	}

	/** The grid set (shapes, attributes and rook .ctg), its flows and the same flows with an unknown origin. */
	static void writeData(Path dir) throws Exception {
		MainInFolder.copyGrid(dir.resolve("grid"), "shp", "shx", "dbf", "csv", "ctg");
		StringBuilder s = new StringBuilder("origin,destination,flow\n");
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 9; j++)
				if (i != j)
					s.append("a" + i + ",a" + j + "," + (int) flow(i, j) + "\n");
		Files.writeString(dir.resolve("flows.csv"), s);
		Files.writeString(dir.resolve("flows_bad.csv"), s + "zz9,a0,5\n");
	}

	/**
	 * A wheel of the grid's units: a4 is a hub that touches the 8 others, which ring it. Its rook
	 * graph stays connected without any 2 units, as the 80% resamples of the stability test need.
	 */
	static void writeWheel(Path dir) throws Exception {
		double[][][] p = { { { 1, 2 }, { 1.5, 2 }, { 1.5, 3 }, { 0, 3 } }, { { 1.5, 2 }, { 2, 2 }, { 3, 3 }, { 1.5, 3 } },
				{ { 2, 2 }, { 2, 1.5 }, { 3, 1.5 }, { 3, 3 } }, { { 1, 1.5 }, { 1, 2 }, { 0, 3 }, { 0, 1.5 } },
				{ { 1, 1 }, { 1.5, 1 }, { 2, 1 }, { 2, 1.5 }, { 2, 2 }, { 1.5, 2 }, { 1, 2 }, { 1, 1.5 } },
				{ { 2, 1.5 }, { 2, 1 }, { 3, 0 }, { 3, 1.5 } }, { { 1, 1 }, { 1, 1.5 }, { 0, 1.5 }, { 0, 0 } },
				{ { 1.5, 1 }, { 1, 1 }, { 0, 0 }, { 1.5, 0 } }, { { 2, 1 }, { 1.5, 1 }, { 1.5, 0 }, { 3, 0 } } };
		int[] ring = { 0, 1, 2, 5, 8, 7, 6, 3 };
		Shape[] shapes = new Shape[9];
		Object[][] records = new Object[9][];
		StringBuilder ctg = new StringBuilder("id1,id2\n");
		for (int i = 0; i < 9; i++) {
			Path2D.Double s = new Path2D.Double();
			s.moveTo(p[i][0][0], p[i][0][1]);
			for (int k = 1; k < p[i].length; k++)
				s.lineTo(p[i][k][0], p[i][k][1]);
			s.closePath();
			shapes[i] = s;
			records[i] = new Object[] { i };
		}
		for (int k = 0; k < 8; k++)
			ctg.append("a4,a" + ring[k] + "\na" + ring[k] + ",a" + ring[(k + 1) % 8] + "\n");
		String base = dir.resolve("wheel").toString();
		ShapefileDataReader.writeShapes(shapes, base, ShapeType.POLYGON);
		ShapefileDataReader.writeDbfData(new String[] { "N" }, records, base);
		Files.copy(dir.resolve("grid.csv"), dir.resolve("wheel.csv"));
		Files.writeString(dir.resolve("wheel.ctg"), ctg);
	}

	/** The stability tests on the wheel: resampling (population weighted), then noising with IPFP. */
	static void stabilityTests(DialogDriver dd, REDCAPlus f, Path dir) throws Exception {
		writeWheel(dir);
		load(dd, f, dir, "wheel.shp", "flows.csv", "pop");
		contiguity(dd, f, dir.resolve("wheel.ctg"));
		edt(() -> f.regui.maxkfield.setText("5")); // a resample of 7 units has at most 7 levels
		Files.createDirectories(dir.resolve("data")); // the save dialogs start in the data folder
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.toString());
		try {
			menu(f, "Population-Weighted Resampling");
			dd.choose(dir.resolve("res_ms").toFile()).choose(dir.resolve("res_fm.csv").toFile());
			menu(f, "Resampling Stability Test");
			assertTrue(DialogDriver.waitFor(() -> dir.resolve("res_fm.csv").toFile().length() > 0, 60), dd.seenText());
			menu(f, "IPFP in Stability Tests");
			dd.choose(dir.resolve("noi_ms.csv").toFile()).choose(dir.resolve("noi_fm.csv").toFile());
			menu(f, "Noising Stability Test");
			assertTrue(DialogDriver.waitFor(() -> dir.resolve("noi_fm.csv").toFile().length() > 0, 60), dd.seenText());
			Thread.sleep(300);
		} finally {
			System.setProperty("user.dir", userDir);
		}
		for (String file : new String[] { "res_ms.csv", "res_fm.csv", "noi_ms.csv", "noi_fm.csv" }) {
			List<String> lines = Files.readAllLines(dir.resolve(file));
			assertEquals(23, lines.size(), file);
			assertEquals("Region 0,Region 1,Region 2,Region 3,Region 4,Region 5", lines.get(0));
			assertTrue(lines.get(21).startsWith("Average,1.0,") && lines.get(22).startsWith("Std. Deviation,0.0,"), file);
		}
	}

	/**
	 * Stops the dialog driver and disposes the frames and dialogs of a test. The engine's static
	 * options the panel set go back to their start values, as the other programs tested in this
	 * JVM expect.
	 */
	static void closeAll(DialogDriver dd) throws Exception {
		dd.close();
		TreePartitionNodeFTArt.trueHierarchy = false;
		TreePartitionNodeFTArt.stoppingRule = 0;
		disposeAll();
	}

	static <T extends REDCAPlus> T frame(T f) throws Exception {
		return show(() -> f, g -> {
			if (!(g instanceof RegionalizationBlondel))
				g.initGUI();
		});
	}

	/** Fills the "Choose files" dialog and picks the population field (null for none). */
	static void load(DialogDriver dd, REDCAPlus f, Path dir, String shp, String flows, String pop) throws Exception {
		dd.act(d -> {
			List<JTextField> fields = all(d, JTextField.class);
			fields.get(0).setText(dir.resolve(shp).toString());
			fields.get(1).setText(dir.resolve(flows).toString());
			button(d, "OK").doClick();
		}).act(d -> {
			find(d, JComboBox.class, c -> true).setSelectedItem(pop == null ? "No Population" : pop);
			button(d, " OK  ").doClick();
		});
		AtomicBoolean done = new AtomicBoolean();
		SwingUtilities.invokeLater(() -> {
			f.loadData();
			done.set(true);
		});
		assertTrue(DialogDriver.waitFor(done::get, 30), dd.seenText());
	}

	static void contiguity(DialogDriver dd, REDCAPlus f, Path ctg) throws Exception {
		dd.choose(ctg.toFile());
		edt(() -> button(f.regui, "<html><font color=red>Load Congtiguity File</font></html>").doClick());
	}

	/** Presses Run... and waits for its worker. */
	static void run(REDCAPlus f) throws Exception {
		Thread worker = f.regui.t;
		edt(() -> f.regui.okButton.doClick());
		assertTrue(DialogDriver.waitFor(() -> f.regui.t != worker, 30));
	}

	/** Level 3 groups the units as the flows do. */
	static void assertDesignedRegions(int[][] result) {
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 9; j++)
				assertEquals(GROUP[i] == GROUP[j], result[i][2] == result[j][2], "a" + i + ", a" + j);
	}

	/** Clicks a menu item (later, as its job may open modal dialogs). */
	static void menu(REDCAPlus f, String text) throws Exception {
		clickLater(f, text);
		Thread.sleep(200);
	}

	// ------------------------------------------------------------ own helpers

	private RegionalizationPlusUI loadedAndRun() throws Exception {
		f = frame(new REDCAPlus());
		load(dd, f, dir, "grid.shp", "flows.csv", null);
		contiguity(dd, f, dir.resolve("grid.ctg"));
		dd.press("Yes").choose(null);
		run(f);
		assertTrue(f.regui.regFinished);
		return f.regui;
	}

	private void loadResult(RegionalizationPlusUI ui, Path file) throws Exception {
		Thread worker = ui.t;
		dd.choose(file.toFile());
		edt(() -> ui.loadButton.doClick());
		assertTrue(DialogDriver.waitFor(() -> ui.t != worker, 10));
	}

	/** The number of flows that differ from the file's. */
	private static int changedFlows(float[][] m) {
		int changed = 0;
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 9; j++)
				if (m[i][j] != (i == j ? 0 : flow(i, j)))
					changed++;
		return changed;
	}

	private static REDCAPlus shown() {
		return Swing.shown(REDCAPlus.class);
	}
}
