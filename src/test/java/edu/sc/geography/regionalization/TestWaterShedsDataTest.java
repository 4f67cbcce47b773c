package edu.sc.geography.regionalization;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * The experiment reads fixed files under /WORK/DATA/watershedS; this runs its regionalization
 * step on the same kind of input: z-scored columns and integer contiguity.
 */
class TestWaterShedsDataTest {

	@Test
	void wardTreeIsCutIntoRegionsOfAtLeast20Units() {
		// an 8x8 grid, rook contiguity; the right half has high values in both columns
		int n = 64;
		double[][] data = new double[n][2];
		Hashtable[] cc = new Hashtable[n];
		for (int i = 0; i < n; i++) {
			cc[i] = new Hashtable();
			data[i][0] = i % 8 < 4 ? -1 + 0.01 * i : 1 - 0.01 * i;
			data[i][1] = i % 8 < 4 ? -1 : 1;
		}
		for (int i = 0; i < n; i++) {
			if (i % 8 < 7) {
				cc[i].put(i + 1, 1f);
				cc[i + 1].put(i, 1f);
			}
			if (i + 8 < n) {
				cc[i].put(i + 8, 1f);
				cc[i + 8].put(i, 1f);
			}
		}
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			new TestWaterShedsData().testCLKDynamicRegionalizationNew(cc, data);
		} finally {
			System.setOut(old);
		}
		String out = bytes.toString();
		assertTrue(out.contains("Tree partitioning..."), out);
		assertTrue(out.contains("Cut (1)"), out);
		assertTrue(out.contains("Only 2 regions can be found with minimum size constraint = 20.0"), out);
	}
}
