package edu.sc.geography.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class NoiseGeneratorTest
{
	/** A 5x5 flow matrix: 10 off the diagonal, 100 on it. */
	private static float[][] flows()
	{
		float[][] f = new float[5][5];
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 5; j++)
				f[i][j] = i == j ? 100 : 10;
		return f;
	}

	/**
	 * Random noise: coverage x 20 off-diagonal flows change, by at most the noise level, never a
	 * self flow; with coverage 1 every flow between units with a weight is noised and no other;
	 * the bounds cut the noised values.
	 */
	@Test
	void randomNoiseOnAWeightedShareOfTheFlows()
	{
		float[][] f = flows();
		NoiseGenerator.getRandomNoise(new Random(1), f, new float[] { 1, 2, 3, 4, 5 }, 2, 0.25f, null, Float.NaN, false);
		int changed = 0;
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 5; j++)
				if (f[i][j] != flows()[i][j])
				{
					changed++;
					assertTrue(i != j && Math.abs(f[i][j] - 10) <= 2, i + "," + j + ": " + f[i][j]);
				}
		assertEquals(5, changed);

		// unit 0 has no weight: its flows are never picked, all 12 others are
		f = flows();
		NoiseGenerator.getRandomNoise(new Random(2), f, new float[] { 0, 1, 1, 1, 1 }, 50, 1, 0f, 15f, true);
		changed = 0;
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 5; j++)
			{
				if (i == 0 || j == 0)
					assertEquals(flows()[i][j], f[i][j]);
				else if (i != j)
				{
					changed += f[i][j] != 10 ? 1 : 0;
					assertTrue(f[i][j] >= 0 && f[i][j] <= 15 && f[i][j] == Math.round(f[i][j]), "" + f[i][j]);
				}
			}
		assertTrue(changed >= 11, "changed " + changed);
	}

	/** Gaussian noise changes every off-diagonal flow by a proportion of itself, within the bounds. */
	@Test
	void gaussianNoiseByProportion()
	{
		float[][] f = flows();
		f[1][2] = 0;
		NoiseGenerator.getGaussianNoise(new Random(3), f, 0.5f, 0, null, 14f, false);
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 5; j++)
				assertEquals(i == j ? 100 : i == 1 && j == 2 ? 0 : 14, f[i][j], 1e-5);

		f = flows();
		NoiseGenerator.getGaussianNoise(new Random(4), f, 0, 0.1f, 0f, Float.NaN, false);
		float sum = 0;
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 5; j++)
				if (i != j)
				{
					sum += f[i][j];
					assertTrue(f[i][j] > 5 && f[i][j] < 15 && f[i][j] != 10, "" + f[i][j]);
				}
		assertEquals(200, sum, 15);
	}
}
