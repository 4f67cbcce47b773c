/*
 * Static arithmetic over primitive arrays: extremes, sums, the mean, the population standard
 * deviation, in-place standardization and in-place shuffling. getMean builds on getSum, getStdDev
 * on getMean, and normalizingMeanStdDev on both.
 */
package edu.sc.geography.util;

import java.util.Random;

/**
 * Static numeric helpers over arrays. The standard deviation is the population one (divided
 * by n).
 */
public class MathUtil
{
	/**
	 * Loops over a's length, so b must be at least as long, and extra entries of b are ignored.
	 * Example: (0,0) and (3,4) give sqrt(9+16) = 5.
	 */
	public static double getEuclideanDistance(double[] a, double[] b)
	{
		double sum = 0;
		for (int i = 0; i < a.length; i++)
		{
			sum += (a[i] - b[i]) * (a[i] - b[i]);
		}
		return Math.sqrt(sum);
	}

	/**
	 * An empty array throws ArrayIndexOutOfBoundsException. A NaN in the first slot stays the
	 * result, while later NaNs are skipped because comparisons with NaN are false.
	 */
	public static double getMax(double[] a)
	{
		double max = a[0];
		for (int i = 1; i < a.length; i++)
			if (a[i] > max) max = a[i];
		return max;
	}

	public static float getMax(float[] a)
	{
		float max = a[0];
		for (int i = 1; i < a.length; i++)
			if (a[i] > max) max = a[i];
		return max;
	}

	public static int getMax(int[] a)
	{
		int max = a[0];
		for (int i = 1; i < a.length; i++)
			if (a[i] > max) max = a[i];
		return max;
	}

	public static double getMin(double[] a)
	{
		double min = a[0];
		for (int i = 1; i < a.length; i++)
			if (a[i] < min) min = a[i];
		return min;
	}

	public static double getSum(double[] a)
	{
		double sum = 0;
		for (int i = 0; i < a.length; i++)
			sum += a[i];
		return sum;
	}

	/**
	 * Accumulates in float, so long arrays lose more precision than the double version.
	 */
	public static float getSum(float[] a)
	{
		float sum = 0;
		for (int i = 0; i < a.length; i++)
			sum += a[i];
		return sum;
	}

	public static double getMean(double[] a)
	{
		return getSum(a) / a.length;
	}

	/**
	 * Example: {2,4,4,4,5,5,7,9} has mean 5 and squared deviations summing to 32; 32/8 = 4, so the
	 * result is 2. An empty array gives NaN.
	 */
	public static double getStdDev(double[] a)
	{
		double mean = getMean(a);
		double sum = 0;
		for (int i = 0; i < a.length; i++)
			sum += (a[i] - mean) * (a[i] - mean);
		return Math.sqrt(sum / a.length);
	}

	public static float getStdDev(float[] a)
	{
		double[] d = new double[a.length];
		for (int i = 0; i < a.length; i++)
			d[i] = a[i];
		return (float) getStdDev(d);
	}

	/**
	 * Standardizes the array in place: (value - mean) / standard deviation.
	 * 
	 * @param a the values
	 * @param verbose print the mean and the standard deviation
	 */
	public static void normalizingMeanStdDev(double[] a, boolean verbose)
	{
		// Both values are taken before the loop overwrites a. If every value is equal, dev is 0
		// and each entry becomes NaN.
		double mean = getMean(a);
		double dev = getStdDev(a);
		for (int i = 0; i < a.length; i++)
			a[i] = (a[i] - mean) / dev;
		if (verbose)
			System.out.println("Mean-StdDev Normalization: mean=" + (float)mean + ", stddev=" + (float)dev);
	}

	/**
	 * Shuffles a[from..to) in place.
	 */
	public static void randomize(int[] a, int from, int to, Random r)
	{
		// Fisher–Yates from the end: position i swaps with a random k in [from, i]. For example,
		// with from = 2 and to = 5, index 4 swaps with 2..4, then index 3 with 2..3. A range of
		// fewer than two entries is left unchanged.
		for (int i = to - 1; i > from; i--)
		{
			int k = from + r.nextInt(i - from + 1);
			int t = a[i];
			a[i] = a[k];
			a[k] = t;
		}
	}
}
