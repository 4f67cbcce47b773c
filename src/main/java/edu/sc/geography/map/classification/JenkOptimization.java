package edu.sc.geography.map.classification;

import java.util.Arrays;

/**
 * Jenks natural breaks: the classes of sorted values that have the least sum of squared
 * deviations from their class means.
 */
public class JenkOptimization {

	/**
	 * Natural breaks of the values into k classes, or into as many classes as there are values if
	 * they are fewer.
	 * 
	 * @return the upper bound of each class, ascending; the last is the largest value. Class i
	 *         holds the values above break i-1 up to break i.
	 */
	public static double[] getBreaks(double[] v, int k) {
		double[] x = v.clone();
		Arrays.sort(x);
		int n = x.length;
		if (k > n) {
			k = n;
		}
		// Prefix sums give the squared deviation of any run x[a..b] at once.
		double[] sum = new double[n + 1];
		double[] sumSq = new double[n + 1];
		for (int i = 0; i < n; i++) {
			sum[i + 1] = sum[i] + x[i];
			sumSq[i + 1] = sumSq[i] + x[i] * x[i];
		}

		// cost[j][i]: least squared deviation of x[0..i] in j+1 classes; first[j][i]: where the
		// last of those classes starts.
		double[][] cost = new double[k][n];
		int[][] first = new int[k][n];
		for (int i = 0; i < n; i++) {
			cost[0][i] = deviation(sum, sumSq, 0, i);
		}
		for (int j = 1; j < k; j++) {
			fill(cost, first, sum, sumSq, j, j, n - 1, j, n - 1);
		}

		double[] breaks = new double[k];
		int end = n - 1;
		for (int j = k - 1; j >= 0; j--) {
			breaks[j] = x[end];
			end = first[j][end] - 1;
		}
		return breaks;
	}

	/**
	 * Fills cost[j][i] for i in lo..hi, given that the best start of the last class lies in
	 * from..to. The best start does not decrease with i, so the middle i splits the search.
	 */
	private static void fill(double[][] cost, int[][] first, double[] sum, double[] sumSq, int j, int lo, int hi,
			int from, int to) {
		if (lo > hi) {
			return;
		}
		int mid = (lo + hi) / 2;
		double best = Double.POSITIVE_INFINITY;
		int bestStart = from;
		for (int m = Math.max(from, j); m <= Math.min(to, mid); m++) {
			double c = cost[j - 1][m - 1] + deviation(sum, sumSq, m, mid);
			if (c < best) {
				best = c;
				bestStart = m;
			}
		}
		cost[j][mid] = best;
		first[j][mid] = bestStart;
		fill(cost, first, sum, sumSq, j, lo, mid - 1, from, bestStart);
		fill(cost, first, sum, sumSq, j, mid + 1, hi, bestStart, to);
	}

	/**
	 * Sum of squared deviations of x[a..b] from their mean.
	 */
	private static double deviation(double[] sum, double[] sumSq, int a, int b) {
		double s = sum[b + 1] - sum[a];
		return sumSq[b + 1] - sumSq[a] - s * s / (b - a + 1);
	}
}
