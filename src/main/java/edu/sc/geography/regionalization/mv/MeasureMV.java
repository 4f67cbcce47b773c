package edu.sc.geography.regionalization.mv;

import edu.sc.geography.regionalization.Measure;

/**
 * This class implements the interface Measure, to calculate the total measure for
 *  a partition of single-valued or multi-valued objects.
 */
public abstract class MeasureMV implements Measure {
	
	/** The original multi-valued data matrix. */
	protected double[][] originalMvData;
	
	/** For weighted data. */
	protected double[][] weightsColRow;
	/**
	 * True only when at least one row of weightsColRow is non-null; setData recomputes it on every
	 * call.
	 */
	protected boolean hasWeightedData = false;

	/** The population. */
	protected double[] population;
	
	/**
	 * Holds only 0 or 1; setHighLowLLR prints a message and keeps the previous value for anything
	 * else.
	 */
	protected int flag = 0;
	/**
	 * Stays within 1..100; setMaxSize prints a message and keeps the previous value for anything
	 * outside that range.
	 */
	protected int maxSize = 100;

	/**
	 * Instantiates a new measure multi-valued.
	 */
	public MeasureMV() {
		
	}
	
	/**
	 * Sets the data.
	 *
	 * @param mvdata the mvdata
	 * @param population the population
	 * @param weightsColRow the weights, one row per dimension (a null row means unweighted)
	 */
	public void setData(double[][] mvdata, double[] population, double[][] weightsColRow) {
		this.originalMvData = mvdata;
		this.population = population;
		this.weightsColRow = weightsColRow;
		// Reset before scanning so weights from an earlier setData call do not carry over to
		// unweighted data.
		hasWeightedData = false;
		if (this.weightsColRow != null) {
			for (int i = 0; i < this.weightsColRow.length; i++) {
				if (this.weightsColRow[i] != null) {
					hasWeightedData = true;
				}
			}
		}
		// Runs last, so subclasses can read the data, population, weights and weight flag in
		// preprocessData.
		preprocessData();
	}
	
	public void setHighLowLLR(int highLow) { 
		if (highLow == 0 || highLow == 1) {
			flag = highLow;
		} else {
			System.out.println("\nError in likelihood ratio calculation. Please set the correct high/low value.");
		}	
	}
	
	public void setMaxSize(int maxSize) {
		if (maxSize > 0 && maxSize < 101) {
			this.maxSize = maxSize;
		} else {
			System.out.println("\nError in likelihood ratio calculation. Please set the correct maximum size of significant region.");
		}
	}
	
	public int getHighLowFlag() {
		return flag;
	}

	/**
	 * Gets the original data matrix.
	 *
	 * @return the original data matrix
	 */
	public double[][] getOriginalDataMatrix() {
		return originalMvData;
	}

	/**
	 * Gets the population.
	 *
	 * @return the population
	 */
	public double[] getPopulation() {
		return population;
	}

	/**
	 * Pre-process data before calculating total heterogeneity.
	 */
	protected abstract void preprocessData();
	
	/**
	 * Calculate measure difference if cut.
	 *
	 * @param nodeIDs the node i ds
	 * @param startIncA the start inc a
	 * @param endExclA the end exclusive a
	 * @param startIncB the start inc b
	 * @param endExclB the end exclusive b
	 * @return the measure difference and related values
	 */
	public abstract double[] calculateMeasureDifferenceIfCut(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB);

	/**
	 * Sums {x, x^2, w, x*w} of dimension d over nodeIDs[startInc..endExcl), for the weighted SSD.
	 */
	protected double[] weightedSums(int[] nodeIDs, int startInc, int endExcl, int d) {
		double[] s = new double[4];
		for (int r = startInc; r < endExcl; r++) {
			double x = this.originalMvData[nodeIDs[r]][d];
			double w = this.weightsColRow[d][nodeIDs[r]];
			s[0] += x; s[1] += x * x; s[2] += w; s[3] += x * w;
		}
		return s;
	}

	private static double weightedSSD(double n, double[] s) {
		if (n == 0) return 0;
		double mean = s[3] / s[2];
		return s[1] - 2 * mean * s[0] + n * mean * mean;
	}

	/**
	 * Change in the weighted SSD of dimension d when the moved objects go from one region to the
	 * other, given both regions' sums and sizes.
	 */
	protected double weightedMoveDelta(double[] from, double[] to, double sizeFrom, double sizeTo, int[] moved, int d) {
		double[] f = from.clone();
		double[] t = to.clone();
		for (int id : moved) {
			double x = this.originalMvData[id][d];
			double w = this.weightsColRow[d][id];
			f[0] -= x; f[1] -= x * x; f[2] -= w; f[3] -= x * w;
			t[0] += x; t[1] += x * x; t[2] += w; t[3] += x * w;
		}
		int k = moved.length;
		return weightedSSD(sizeFrom - k, f) - weightedSSD(sizeFrom, from)
				+ weightedSSD(sizeTo + k, t) - weightedSSD(sizeTo, to);
	}
	

	/**
	 * Calculate measure.
	 *
	 * @param nodeIDs the node i ds
	 * @param regSizes the reg sizes
	 * @return the double
	 */
	public abstract double calculateTotalMeasure(int[][] nodeIDs, int[] regSizes);
	
	/**
	 * is the measure used in partition to be minimized.
	 */
	public abstract boolean isToMinimizeForPartition();

	/**
	 * Check if dissimilarity is used.
	 *
	 * @return true, if it is dissimilarity to be used for  clustering
	 */
	public abstract boolean isDissimillarityForClustering();

	/**
	 * Adds the partition.
	 *
	 * @param caller the caller to be added
	 * @param regionA the region a
	 * @param regionB the region b to be added
	 */
	public abstract void addPartition(Object caller, int[] regionA, int[] regionB);

	/**
	 * Initialize before partition.
	 *
	 * @param caller the caller
	 */
	public abstract void initializeBeforePartition(Object caller);
	
	/**
	 * Never returns 0; equal values give -1.
	 */
	public int compareMeasureValues(double m1, double m2) {
		if (this.isToMinimizeForPartition()) { // smaller, better
			if (m1 < m2) return 1;
			else return -1;
		}
		else { // larger, better
			if (m1 > m2) return 1;
			else return -1;
		}
	}

	/**
	 * A value every finite measure beats, usable as the starting best: +infinity when minimizing,
	 * -infinity when maximizing.
	 */
	public double getWorstInfinityMeasure() {
		if (this.isToMinimizeForPartition()) { // smaller, better
			return Double.POSITIVE_INFINITY;
		}
		else { // larger, better
			return Double.NEGATIVE_INFINITY;
		}
	}

}
