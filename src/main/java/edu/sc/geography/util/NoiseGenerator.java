package edu.sc.geography.util;

import java.util.Random;

/**
 * Adds noise to a flow matrix in place. Self flows (the diagonal) are left alone.
 * A bound that is null or NaN does not apply.
 */
public class NoiseGenerator {

	/**
	 * Noises a share of the flows: coverage x (number of off-diagonal cells) of them, each picked
	 * at most once, with a chance proportional to the weights of its two ends (e.g. population or
	 * marginal flows). A picked flow gets a uniform noise in [-noise, noise].
	 * 
	 * @param rounding round each noised flow to a whole number
	 */
	public static void getRandomNoise(Random rand, float[][] flows, float[] weights,
			float noise, float coverage, Float min, Float max, boolean rounding) {
		int n = flows.length;
		double[] chance = new double[n * n];
		double total = 0;
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				if (i != j) {
					chance[i * n + j] = Math.max(0, weights[i]) * Math.max(0, weights[j]);
					total += chance[i * n + j];
				}
			}
		}
		int count = Math.round(coverage * n * (n - 1));
		for (int k = 0; k < count && total > 0; k++) {
			// Roulette-wheel pick; a picked cell's chance is then taken out. If rounding leaves r
			// past the last chance, the last cell that still has one is taken.
			double r = rand.nextDouble() * total;
			int cell = -1;
			for (int c = 0; c < chance.length; c++) {
				if (chance[c] > 0) {
					cell = c;
					if (r < chance[c])
						break;
					r -= chance[c];
				}
			}
			if (cell < 0)
				break; // every flow with a chance has been noised
			total -= chance[cell];
			chance[cell] = 0;
			int i = cell / n, j = cell % n;
			flows[i][j] = bound(flows[i][j] + (float) ((rand.nextDouble() * 2 - 1) * noise), min, max, rounding);
		}
	}

	/**
	 * Changes every off-diagonal flow by a Gaussian proportion of itself:
	 * flow x (1 + N(mean, dev)).
	 * 
	 * @param rounding round each noised flow to a whole number
	 */
	public static void getGaussianNoise(Random rand, float[][] flows, float mean, float dev,
			Float min, Float max, boolean rounding) {
		for (int i = 0; i < flows.length; i++) {
			for (int j = 0; j < flows[i].length; j++) {
				if (i != j) {
					double proportion = mean + dev * rand.nextGaussian();
					flows[i][j] = bound((float) (flows[i][j] * (1 + proportion)), min, max, rounding);
				}
			}
		}
	}

	private static float bound(float v, Float min, Float max, boolean rounding) {
		if (rounding)
			v = Math.round(v);
		if (min != null && !min.isNaN() && v < min)
			v = min;
		if (max != null && !max.isNaN() && v > max)
			v = max;
		return v;
	}
}
