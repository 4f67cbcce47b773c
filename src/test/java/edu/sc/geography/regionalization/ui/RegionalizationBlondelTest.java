package edu.sc.geography.regionalization.ui;

import static edu.sc.geography.regionalization.Swing.edt;
import static edu.sc.geography.regionalization.Swing.find;
import static edu.sc.geography.regionalization.ui.REDCAPlusTest.assertDesignedRegions;
import static edu.sc.geography.regionalization.ui.REDCAPlusTest.contiguity;
import static edu.sc.geography.regionalization.ui.REDCAPlusTest.frame;
import static edu.sc.geography.regionalization.ui.REDCAPlusTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.sc.geography.regionalization.DialogDriver;
import edu.sc.geography.regionalization.Swing;
import edu.sc.geography.regionalization.art.TreePartitionNodeFTArt;
import edu.sc.geography.regionalization.si.MeasureSI;

/**
 * RegionalizationBlondel: the REDCAP+ frame with the Blondel engine. Its other jobs are those of
 * REDCAPlusTest.
 */
class RegionalizationBlondelTest {

	@TempDir
	Path dir;
	DialogDriver dd;

	@BeforeEach
	void setUp() throws Exception {
		REDCAPlusTest.writeData(dir);
		dd = new DialogDriver();
	}

	@AfterEach
	void tearDown() throws Exception {
		REDCAPlusTest.closeAll(dd);
	}

	/** Main shows the frame at once; closing it asks once. */
	@Test
	void startsWithoutAMemoryQuestion() throws Exception {
		SwingUtilities.invokeLater(() -> RegionalizationBlondel.main(new String[0]));
		assertTrue(DialogDriver.waitFor(() -> shown() != null, 20));
		RegionalizationBlondel f = shown();
		assertEquals(0, dd.seen.size());
		assertTrue(f.regui instanceof RegionalizationUIBlondel);

		dd.press("No");
		SwingUtilities.invokeLater(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
		assertTrue(DialogDriver.waitFor(() -> dd.seen.size() == 1, 10), dd.seenText());
		Thread.sleep(1000);
		assertEquals(1, dd.seen.size(), dd.seenText());
		assertTrue(dd.seenText().endsWith("Want to close GraphRECAP?") && f.isShowing());
	}

	/**
	 * Blondel runs without a contiguity (no spatial constraint) and with it, where level 3
	 * holds the flow groups; every measure and expectation model gives a result.
	 */
	@Test
	void runsBlondelWithEachMeasureAndModel() throws Exception {
		RegionalizationBlondel f = frame(new RegionalizationBlondel());
		load(dd, f, dir, "grid.shp", "flows.csv", "pop");
		RegionalizationUIBlondel ui = (RegionalizationUIBlondel) f.regui;
		assertEquals(3, ui.exOptions.getItemCount());

		dd.press("Yes").choose(dir.resolve("free.csv").toFile());
		REDCAPlusTest.run(f);
		assertTrue(ui.regFinished && dir.resolve("free.csv").toFile().exists(), dd.seenText());

		contiguity(dd, f, dir.resolve("grid.ctg"));
		dd.press("Yes").choose(null);
		REDCAPlusTest.run(f);
		assertDesignedRegions(ui.regionalizationResult);

		// pop as the control, 2500 at least: the flow groups (4300, 3350, 2000) can be cut in two
		double[] ones = ui.controlpopulation;
		ui.controlpopulation = new double[] { 1000, 1200, 900, 1100, 1000, 1300, 950, 1050, 1150 };
		ui.minpop = 2500;
		dd.choose(null);
		ui.startRegionalization(ui.regMethods[0]);
		assertTrue(Double.isFinite(ui.modularities[1]), "" + ui.modularities[1]);
		ui.controlpopulation = ones;
		ui.minpop = 0;

		JComboBox measures = find(ui, JComboBox.class, c -> c.getItemAt(0) instanceof MeasureSI);
		for (int i = 0; i < measures.getItemCount(); i++) {
			int k = i;
			edt(() -> {
				measures.setSelectedIndex(k);
				ui.exOptions.setSelectedIndex(k % 3);
			});
			ui.regionalizationResult = null;
			dd.choose(null);
			ui.startRegionalization(ui.regMethods[k]);
			String run = ui.regMethods[k] + " / " + ui.exOptions.getSelectedItem() + " / " + measures.getSelectedItem();
			assertEquals(9, ui.regionalizationResult.length, run);
			assertTrue(ui.regionalizationResult[0].length > 2, run);
		}
	}

	/** The inherited stability tests run in this program too. */
	@Test
	void runsTheStabilityTests() throws Exception {
		TreePartitionNodeFTArt.stoppingRule = 0; // as at the start of the program: only REDCAP+'s panel sets it
		REDCAPlusTest.stabilityTests(dd, frame(new RegionalizationBlondel()), dir);
	}

	private static RegionalizationBlondel shown() {
		return Swing.shown(RegionalizationBlondel.class);
	}
}
