package edu.sc.geography.regionalization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PartitionSimilarityTest
{
	/**
	 * Two 3-level partitions of 6 units that agree on level 2 only. Fowlkes-Mallows of level 3:
	 * A = {0,1}{2}{3,4,5} and B = {0}{1,2}{3,4,5} share 3 of their 4 + 4 same-region pairs,
	 * 3 / sqrt(4 * 4) = 0.75.
	 */
	@Test
	void scoresPerLevel()
	{
		int[][] a = {{0, 0, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}};
		int[][] b = {{0, 0, 0}, {0, 0, 1}, {0, 0, 1}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}};

		float[] fm = PartitionSimilarity.calculateScores(PartitionSimilarity.FOWLKES, a, b);
		assertEquals(1, fm[1], 1e-6);
		assertEquals(0.75, fm[2], 1e-6);

		float[] ms = PartitionSimilarity.calculateScores(PartitionSimilarity.MATCHSCORE, a, a);
		assertEquals(1, ms[2], 1e-6);
	}
}
