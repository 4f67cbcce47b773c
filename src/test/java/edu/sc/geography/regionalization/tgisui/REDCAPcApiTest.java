package edu.sc.geography.regionalization.tgisui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.sc.geography.regionalization.MainInFolder;

/**
 * REDCAPc from a caller's program, on the 3x3 grid of unit squares (dbf fields ID, count, pop): no
 * window, the data loaded on the caller's thread, the result handed to a FinishListener.
 */
class REDCAPcApiTest {

	@TempDir
	Path dir;
	private REDCAPc redcap;

	@BeforeEach
	void load() throws Exception {
		MainInFolder.copyGrid(dir.resolve("grid"), "shp", "shx", "dbf");
		redcap = new REDCAPc();
		redcap.REDCAPsetData(dir.resolve("grid.shp").toString());
		redcap.REDCAPcAPI(false); // loads grid.shp/.dbf, makes grid.shp.ctg (rook) if it is missing
	}

	@AfterEach
	void dispose() {
		redcap.dispose();
	}

	@Test
	void callerRunsARegionalizationAndIsToldWhenItIsDone() throws Exception {
		int[][][] told = new int[1][][];
		redcap.addFinishListener(new FinishListener() {
			public void RedcapFinished(FinishEvent e) {
				told[0] = redcap.getResult();
			}
		});
		redcap.setPara(settings(2000f, 4));
		redcap.runRedcap();

		assertTrue(Files.readAllLines(dir.resolve("grid.shp.ctg")).contains("0,1"));
		assertSame(redcap.getResult(), told[0]);
		int[] fourRegions = new int[9];
		for (int i = 0; i < 9; i++)
			fourRegions[i] = told[0][i][3];
		assertArrayEquals(new int[] { 0, 0, 1, 2, 3, 1, 2, 3, 1 }, fourRegions); // each region has pop >= 2000
	}

	@Test
	void validateParaReportsAMinimumOutOfRangeAndTooFewRegions() {
		assertFalse(validate(settings(2000f, 4)).contains("Error:"));
		String out = validate(settings(9651f, 1));
		assertTrue(out.contains("Please set correct minimum population per region (between 1 and 9650.0) for CSTR #0."), out);
		assertTrue(out.contains("Please set correct maximum of regions (between 2 and 9)."), out);
		REDCAPsettings two = settings(2000f, 4);
		two.setControlPopIdx(new int[] { 2, 2 });
		two.setControlPop(new float[] { 2000f, 9651f }); // #2 over the sum 9650 too
		assertTrue(validate(two).contains("(between 1 and 9650.0) for CSTR #1."));
	}

	/** count divided by pop, no smoother; constraint #1 the population with this minimum, #2 unused; AND. */
	private static REDCAPsettings settings(float minPop, int maxRegions) {
		REDCAPsettings s = new REDCAPsettings();
		s.setSelectedVars(new int[] { 1 });
		s.setSelectedNors(new int[] { 2 });
		s.setWeights(new float[] { 1f });
		s.setSmoothBoolean(new boolean[] { false });
		s.setSmoother(s.new smoother(0, -1, 0));
		s.setControlPopIdx(new int[] { 2, -1 });
		s.setControlPop(new float[] { minPop, 0f });
		s.setMaxRegions(maxRegions);
		s.setCstrLogicIdx(0);
		return s;
	}

	private String validate(REDCAPsettings s) {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			redcap.validatePara(s);
		} finally {
			System.setOut(console);
		}
		return out.toString();
	}
}
