/*
 * Compares OptimalLeafOrdering with the LinearOrderingMST ordering it is given, over ten seeded
 * sets of twelve random points. Each result must be a permutation of 0 to 11 whose path length is
 * no longer than that of the MST ordering. At least one seed must come out strictly shorter.
 */
package edu.sc.geography.ordering;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class OptimalLeafOrderingTest {

	/**
	 * Sum of matrix distances between consecutive entries; 0 for an order of fewer than two
	 * elements.
	 */
	static double pathLength(int[] order, float[][] m) {
		double sum = 0;
		for (int i = 1; i < order.length; i++)
			sum += m[order[i - 1]][order[i]];
		return sum;
	}

	@Test
	void neverLongerThanTheMSTOrderingAndSometimesShorter() {
		int shorter = 0;
		for (long seed = 1; seed <= 10; seed++) {
			// 12 random points in the unit square
			Random r = new Random(seed);
			int n = 12;
			double[][] p = new double[n][2];
			for (double[] q : p) {
				q[0] = r.nextDouble();
				q[1] = r.nextDouble();
			}
			// Full symmetric Euclidean matrix in float with a zero diagonal.
			float[][] m = new float[n][n];
			for (int i = 0; i < n; i++)
				for (int k = 0; k < n; k++)
					m[i][k] = (float) Math.hypot(p[i][0] - p[k][0], p[i][1] - p[k][1]);

			LinearOrderingMST mst = new LinearOrderingMST();
			mst.setDistanceMatrix(m);
			// The edges are computed before the MST ordering and encoding are read.
			mst.getOrderredEdges();
			OptimalLeafOrdering olo = new OptimalLeafOrdering();
			olo.setData(mst.getOrderingResult(), mst.getEncodingResult(), null, m, "MST");

			int[] before = mst.getOrderingResult();
			int[] after = olo.getOrderingResult();
			int[] sorted = after.clone();
			Arrays.sort(sorted);
			assertArrayEquals(sorted, sortedIds(n));

			double lb = pathLength(before, m), la = pathLength(after, m);
			// The 1e-6 tolerance absorbs float rounding in the path sums.
			assertTrue(la <= lb + 1e-6, "seed " + seed + ": " + la + " > " + lb);
			if (la < lb - 1e-6)
				shorter++;
		}
		assertTrue(shorter > 0);
	}

	static int[] sortedIds(int n) {
		int[] ids = new int[n];
		for (int i = 0; i < n; i++)
			ids[i] = i;
		return ids;
	}
}
