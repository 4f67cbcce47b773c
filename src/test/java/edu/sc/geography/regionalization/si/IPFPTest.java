package edu.sc.geography.regionalization.si;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IPFPTest
{
	/**
	 * Balancing a flow matrix, as the flow list tool does: every row and column total ends
	 * within the tolerance (0.1 of the mean target) of 1000, and zero flows stay zero.
	 */
	@Test
	void balancesRowAndColumnTotals()
	{
		float[][] flows = {{0, 2, 2, 1}, {12, 0, 7, 1}, {13, 66, 0, 20}, {21, 100, 4, 0}};
		float[] rowTarget = {1000, 1000, 1000, 1000};
		float[] colTarget = {1000, 1000, 1000, 1000};

		assertTrue(IPFP.standardizeMatrix(null, flows, rowTarget, colTarget, 0.1f));

		for (int i = 0; i < 4; i++)
		{
			float row = 0, col = 0;
			for (int j = 0; j < 4; j++)
			{
				row += flows[i][j];
				col += flows[j][i];
			}
			assertEquals(1000, row, 100);
			assertEquals(1000, col, 100);
			assertEquals(0, flows[i][i]);
		}

		// units 1 and 3 send nothing, 0 and 2 receive nothing: rows 0 and 2 must still be
		// within the tolerance (0.1 * 2000 / 4) of 1000 when convergence is reported
		float[][] sparse = {{0, 10, 0, 49}, {0, 0, 0, 0}, {0, 0, 0, 33}, {0, 0, 0, 0}};
		assertTrue(IPFP.standardizeMatrix(null, sparse, new float[] {1000, 1000, 1000, 1000},
				new float[] {1000, 1000, 1000, 1000}, 0.1f));
		assertEquals(1000, sparse[0][1] + sparse[0][3], 50);
		assertEquals(1000, sparse[2][3], 50);
	}
}
