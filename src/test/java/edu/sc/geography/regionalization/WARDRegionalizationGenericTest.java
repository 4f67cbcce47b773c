package edu.sc.geography.regionalization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.regionalization.mv.MeasureMV_SSD;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * Regionalization as the programs run it: cells with one instance each, contiguity, WARD
 * clustering into a spanning tree, then the tree partitioned into regions.
 */
class WARDRegionalizationGenericTest
{
	/**
	 * A 2 x 3 grid (ids 0 1 2 over 3 4 5, rook neighbours) with low values in 0, 1, 3 and high
	 * values in 2, 4, 5: two regions must split exactly there.
	 */
	@Test
	void gridSplitsIntoTheTwoContiguousGroups()
	{
		double[][] values = {{0.0}, {0.2}, {5.0}, {0.1}, {5.2}, {4.9}};
		int[][] pairs = {{0, 1}, {1, 2}, {3, 4}, {4, 5}, {0, 3}, {1, 4}, {2, 5}};
		int n = values.length;

		Hashtable<Integer, Double>[] contiguity = new Hashtable[n];
		for (int i = 0; i < n; i++)
			contiguity[i] = new Hashtable<Integer, Double>();
		for (int[] p : pairs)
		{
			contiguity[p[0]].put(p[1], 1.0);
			contiguity[p[1]].put(p[0], 1.0);
		}
		BasicCell[] cells = new BasicCell[n];
		for (int i = 0; i < n; i++)
		{
			cells[i] = new BasicCell(i, new int[]{0}, null, true);
			cells[i].addInstance(new BasicInstance(n - 1, i, values[i], values[i]), false);
		}

		MeasureMV_SSD measure = new MeasureMV_SSD();
		measure.setData(values, null, null);
		WARDRegionalizationGeneric reg = new WARDRegionalizationGeneric(measure);
		reg.setDataByInstances(cells, contiguity, null);

		double[] pop = new double[n];
		Arrays.fill(pop, 1);
		TreePartition tp = new TreePartition(reg.getOrderingResult(), reg.getTreeEdges(), 2, false,
				reg.toString(), pop, 0, measure);
		int[][] result = tp.getResult();

		int[] twoRegions = new int[n];
		for (int i = 0; i < n; i++)
			twoRegions[i] = result[i][1];
		int low = twoRegions[0];
		int high = low == 1 ? 2 : 1;
		assertArrayEquals(new int[]{low, low, high, low, high, high}, twoRegions);
		assertEquals(n - 1, reg.getTreeEdges().length);
	}
}
