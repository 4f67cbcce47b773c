package edu.sc.geography.regionalization.mv;

import edu.sc.geography.regionalization.MeasureForFineTuning;

/**
 * This class implements the interface Measure, to calculate the 
 * total heterogeneity for a partition of multi-valued objects.
 * The heterogeneity is measured based on the squared distances.
 * This should be used for comparisons only when the data were
 * standardized before.
 */
public class MeasureMV_SSD extends MeasureMV implements MeasureForFineTuning {

	/**
	 * Pre-process data before calculating total heterogeneity.
	 */
	public void preprocessData() {
		System.out.println("\nUsing Sum of Squared Distances (SSD). ");
	}

	/**
	 * Calculate heterogeneity difference by cutting.
	 *
	 * @param nodeIDs the node i ds
	 * @param startIncA the start inc a
	 * @param endExclA the end exclusive a
	 * @param startIncB the start inc b
	 * @param endExclB the end exclusive b
	 * @return an array of [0] difference of heterogeneity caused by cutting, [1] total heterogeneity in A merged B, [2] total heterogeneity in A, [3] total heterogeneity in B
	 * 
	 */
	public double[] calculateMeasureDifferenceIfCut(int[] nodeIDs,
			int startIncA, int endExclA, int startIncB, int endExclB) {
		double ssdA = this.calculateSingleRegionSSD(nodeIDs, startIncA, endExclA);
		double ssdB = this.calculateSingleRegionSSD(nodeIDs, startIncB, endExclB);
		
		int n = endExclA - startIncA + endExclB - startIncB;
		// The buffer is reused across calls and grows to twice the needed size, so it is seldom
		// reallocated.
		if (tempids.length < n) tempids = new int[n*2];
		// A's ids go first and B's follow, so tempids[0..n) holds the merged region.
		System.arraycopy(nodeIDs, startIncA, tempids, 0, endExclA-startIncA);
		System.arraycopy(nodeIDs, startIncB, tempids, endExclA-startIncA, endExclB-startIncB);
		
		double ssd = this.calculateSingleRegionSSD(tempids, 0, n);
		
		// Result layout is [A + B - merged, merged, A, B], as the javadoc lists.
		double temp = ssdA + ssdB - ssd; //totalssdA + totalssdB - ssdAB;
		
		return new double[]{temp, ssd, ssdA, ssdB};
	}
	
	private int[] tempids = new int[10000];
	
	/**
	 * Calculate total heterogeneity, in this case sum of squared distances.
	 *
	 * @param nodeIDs the node i ds
	 * @param regSizes the region sizes
	 * @return the total heterogeneity
	 */
	public double calculateTotalMeasure(int[][] nodeIDs, int[] regSizes) {
		double totalMeasure = 0;		
		for (int reg = 0; reg < nodeIDs.length; reg++) {
			// Only the first regSizes[reg] ids of each row count; regSizes must have at least
			// nodeIDs.length entries.
			int len = regSizes[reg];
			double ssd = this.calculateSingleRegionSSD(nodeIDs[reg], 0, len);
			totalMeasure += ssd;
		}
		
		return totalMeasure;
	}

	/**
	 * Calculates the sum of squared distances for the region, averaged over the dimensions.
	 * For unweighted dimensions it uses sum(x^2) - n * mean^2, which is faster than the normal one.
	 *
	 * @param nodeIDs the node i ds
	 * @param startInc the start index (inclusive)
	 * @param endExcl the end index (exclusive)
	 * @return the sum of squared differences (SSD)
	 */
	private double calculateSingleRegionSSD(int[] nodeIDs, int startInc, int endExcl) {
		// The dimension is read from row 0, so every row must have the same length and the matrix
		// must not be empty.
		int dim = this.originalMvData[0].length; // dimension
		int n = endExcl-startInc;
		double ssd = 0;
		for (int d = 0; d < dim; d++) {
			
			if (this.hasWeightedData && this.weightsColRow[d] != null) {
				double x;
				double sumW = 0;
				double sumXW = 0;
				double weight;
				for (int r = startInc; r < endExcl; r++) {
					x = this.originalMvData[nodeIDs[r]][d];
					weight = this.weightsColRow[d][nodeIDs[r]];
					sumW += weight;
					sumXW += x * weight;
				}
				
				// A region whose weights sum to 0 gives a NaN mean.
				double mean = sumXW / sumW;
				
				for (int r = startInc; r < endExcl; r++) {
					x = this.originalMvData[nodeIDs[r]][d];
					ssd += (x - mean) * (x - mean);
				}
			} else {
				double sum2 = 0; //SS
				double sum = 0;
				for (int r = startInc; r < endExcl; r++) {
					double x = this.originalMvData[nodeIDs[r]][d];
					sum += x;
					sum2 += x * x;
				}
				// An empty range gives 0/0 = NaN. Example: values 1, 2, 3 give sum 6, sum2 14,
				// mean 2, and 14 - 3*4 = 2.
				double mean = sum / n;
				ssd += sum2 - n * mean * mean;
			}
		}
		
		// Averaged over dimensions: per-dimension SSDs 2 and 4 give 3.
		return ssd / dim;
	}

	/**
	 * Check if is to minimize for partition.
	 *
	 * @return true, if is to minimize for partition
	 */
	@Override public boolean isToMinimizeForPartition() {
		return true;
	}
	
	/**
	 * Check if dissimilarity is used.
	 *
	 * @return true, if is dissimilarity is used for  clustering
	 */
	@Override public boolean isDissimillarityForClustering() {
		return true;
	}

	/**
	 * Adds the partition.
	 *
	 * @param caller the caller
	 * @param regionA the region a
	 * @param regionB the region b
	 */
	@Override public void addPartition(Object caller, int[] regionA, int[] regionB) {
		
	}

	/**
	 * Gets the info for printing results.
	 *
	 * @return the description of the measure
	 */
	public String toString() {
		return "SSD (Sum of Squared Distances)";
	}

	/**
	 * Initialize before partition.
	 *
	 * @param caller the caller
	 */
	public void initializeBeforePartition(Object caller) {
		
	}

	/**
	 * Sets the initial heterogeneity.
	 *
	 * @param nodeIDs the node i ds
	 * @param startIncA the start inc a
	 * @param endExclA the end exclusive a
	 * @param startIncB the start inc b
	 * @param endExclB the end exclusive b
	 * @param useSub 
	 */
	public void setInitialMeasure(int[] nodeIDs, int startIncA, int endExclA,
			int startIncB, int endExclB, boolean useSub) {

	}

	/**
	 * Update heterogeneity after switching objects.
	 *
	 * @param nodeIDs the node i ds
	 * @param fromAtoB the from a to b
	 * @param lastmoveGlobalID the node i ds
	 * @param useSub 
	 */
	public void updateMeasure(int[] nodeIDs, boolean fromAtoB, int[] lastmoveGlobalID, boolean useSub) {
	
	}

	/**
	 * We do not use this.
	 *
	 * @param nodeIDs the node i ds
	 * @param startIncA the start inc a
	 * @param endExclA the end exclusive a
	 * @param startIncB the start inc b
	 * @param endExclB the end exclusive b
	 * @param candidacy the candidacy
	 * @param regionFlags the region flags
	 * @param neighbors the neighbors
	 * @param regIdA the region id a
	 * @param regIdB the region id b
	 * @return always null
	 */
	public double[] findBestPossiblePairToSwitch(int[] nodeIDs, int startIncA, int endExclA, int startIncB,
			int endExclB, int[][] candidacy, int[] regionFlags,
			int[][] neighbors, int regIdA, int regIdB) {
		return null;
	}

	@Override
	public double[] findBestObjectToSwitch(int[] nodeIDs, int startIncA,
			int endExclA, int startIncB, int endExclB, int[][] candidacy, boolean useSub, int regIdA, int regIdB) {
		double[] meanA = new double[this.originalMvData[0].length];
		double[] meanB = new double[this.originalMvData[0].length];
		// Sums {x, x^2, w, x*w} of A and B for weighted dimensions.
		double[][] wsA = new double[meanA.length][];
		double[][] wsB = new double[meanA.length][];
		// Sizes are doubles so the n/(n-1) ratios below use floating-point division.
		double sizeA = endExclA-startIncA;
		double sizeB = endExclB-startIncB;
		double[] returnmeasure;
		double originalMeasureDiff; 
		
		// The current cut difference, which is added to the best delta to report the difference
		// after the move.
		returnmeasure = calculateMeasureDifferenceIfCut(nodeIDs, startIncA, endExclA, startIncB, endExclB);
		originalMeasureDiff = returnmeasure[0];
		
		for (int d = 0; d < meanA.length; d++) {
			double sum1 = 0;
			double sum2 = 0;
			for (int r = startIncA; r < endExclA; r++) 
				sum1 += this.originalMvData[nodeIDs[r]][d];
			meanA[d] = sum1/sizeA;
			
			for (int r = startIncB; r < endExclB; r++) 
				sum2 += this.originalMvData[nodeIDs[r]][d];
			meanB[d] = sum2/sizeB;
			if (this.hasWeightedData && this.weightsColRow[d] != null) {
				wsA[d] = weightedSums(nodeIDs, startIncA, endExclA, d);
				wsB[d] = weightedSums(nodeIDs, startIncB, endExclB, d);
			}
		}
		
		double ssdBdelta = 0;
		double ssdAdelta = 0;
		
		// Lowest delta found so far; a more negative delta means a larger drop in SSD.
		double bestreduction = Double.POSITIVE_INFINITY;
		int bestDataID = -1;
		// candidates in A: move their objects from A to B
		for (int c = startIncA; c < endExclA; c++) {
			// A null entry means position c is not a candidate; otherwise it lists the object ids
			// that move together.
			if (candidacy[c] != null) {
				ssdBdelta = 0;
				ssdAdelta = 0;
				
				// update the SSD of A and B incrementally, moving the candidate's objects one at a time
				for (int d = 0; d < meanA.length; d++) {
					if (wsA[d] != null) {
						ssdAdelta += weightedMoveDelta(wsA[d], wsB[d], sizeA, sizeB, candidacy[c], d);
						continue;
					}
					 double mean_a = meanA[d];
					 double mean_b = meanB[d];
					 // Each dimension replays the moves from the original means and sizes.
					 double newsizeA = sizeA;
					 double newsizeB = sizeB;
					
					for (int m = 0; m < candidacy[c].length; m++) { 
						double value = this.originalMvData[candidacy[c][m]][d];
						
						double vA = value - mean_a;
						double vB = value - mean_b;
						
						// Removing x from a group of size n with mean m lowers SSD by
						// (x-m)^2*n/(n-1), and the mean becomes m-(x-m)/(n-1). Example: removing 3
						// from {1,2,3} lowers SSD from 2 to 0.5, and the mean becomes 1.5. If the
						// move would empty A, newsizeA-1 reaches 0.
						ssdAdelta += -(vA * vA) * (newsizeA / (newsizeA - 1));
						// Adding x to size n raises SSD by (x-m)^2*n/(n+1). Example: adding 3 to
						// {1,2} raises SSD from 0.5 to 2, since 2.25*2/3 = 1.5.
						ssdBdelta += (vB * vB) * (newsizeB / (newsizeB + 1));
						mean_a = mean_a - (vA / (newsizeA - 1));
						mean_b = mean_b + (vB / (newsizeB + 1));
						newsizeA--; // new size 
						newsizeB++;
					}
				}
			
				// Divided by the dimension count to match calculateSingleRegionSSD.
				double delta = (ssdAdelta + ssdBdelta) / meanA.length;
				if (delta < bestreduction) {
					bestreduction = delta;
					bestDataID = c;
				}
			} 
		}
		
		// candidates in B: move their objects from B to A
		for (int c = startIncB; c < endExclB; c++) {
			// Same scheme with roles swapped: objects leave B and join A.
			if (candidacy[c] != null) {
				ssdBdelta = 0;
				ssdAdelta = 0;
				
				for (int d = 0; d < meanA.length; d++) {
					if (wsA[d] != null) {
						ssdBdelta += weightedMoveDelta(wsB[d], wsA[d], sizeB, sizeA, candidacy[c], d);
						continue;
					}
					 double mean_a = meanA[d];
					 double mean_b = meanB[d];
					 double newsizeA = sizeA;
					 double newsizeB = sizeB;
					
					for (int m = 0; m < candidacy[c].length; m++) { 
						double value = this.originalMvData[candidacy[c][m]][d];
						
						double vA = value - mean_a;
						double vB = value - mean_b;
						
						ssdBdelta += -(vB * vB) * (newsizeB / (newsizeB - 1));
						ssdAdelta += (vA * vA) * (newsizeA / (newsizeA + 1));
						mean_b = mean_b - (vB / (newsizeB - 1));
						mean_a = mean_a + (vA / (newsizeA + 1));
						newsizeA++; // new size 
						newsizeB--;
					}
				}
			
				double delta = (ssdAdelta + ssdBdelta) / meanA.length;
				if (delta < bestreduction) {
					bestreduction = delta;
					bestDataID = c;
				}
			} 
		}
		
		// Returns [position in nodeIDs of the best candidate, new cut difference, its delta], or
		// null when every candidacy entry in both ranges is null.
		if (bestDataID != -1) {
		 return new double[]{bestDataID, bestreduction + originalMeasureDiff, bestreduction}; }
		else return null;
	}
	
	public static void main(String[] args) {
		double[][] data = {
						  {0.1f}, {0.1f}, {0.1f}, {0.59f}, {0.59f}, {1}, {1}, {1}
		};
		
		double[][] dataDenominator = {
				 {100f, 100f, 100f, 60, 60, 600, 600, 600}
		};
		
		int[] ids = new int[8];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = i+0;
		}
		double ssd1, ssd2;
		
		MeasureMV_SSD ssd = new MeasureMV_SSD();
		// One weight row with one weight per object; population is not used by this measure.
		ssd.setData(data, null, dataDenominator);
		
		// Compares a cut after the first 3 objects with a cut after the first 5.
		ssd1 = ssd.calculateMeasureDifferenceIfCut(ids, 0, 3, 3, 8)[0];
		ssd2 = ssd.calculateMeasureDifferenceIfCut(ids, 0, 5, 5, 8)[0];
		System.out.println("ssd diff (cut=3) = "+ssd1);
		System.out.println("ssd diff (cut=5) = "+ssd2);
	}

	@Override
	public double[] findObjectInBestPairToSwitch(int[] nodeIDs, int startIncA,
			int endExclA, int startIncB, int endExclB, int[][] candidacy) {
		return null;
	}

}
