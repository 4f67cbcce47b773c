package edu.sc.geography.regionalization;

/**
 * Whether a lower or higher value is better depends on isToMinimizeForPartition. Compare values
 * through compareMeasureValues, not with plain numeric order.
 */
public interface Measure{
	
	
	/**
	 * Initialize the measure before partitioning.
	 * @param obj the caller
	 */
	public	void initializeBeforePartition(Object obj);
	
	/**
	 * Add new partition, (int[] regionA, int[] regionB)
	 * @param obj the caller
	 *    regionA and regionB are the sub-partitions, e.g., {0,1,4,5},{2,3}
	 * 
	 */
	public	void addPartition(Object obj,int[] regionA, int[] regionB);
	
	/**
	 * Measure values for cutting the objects into region A [startA, endAExclusive) and region B [startB, endBExclusive).
	 */
	public	double[] calculateMeasureDifferenceIfCut(int[] nodeIDs, int startA, int endAExclusive, int startB, int endBExclusive);
	
	/**
	 * 
	 * @param data node IDs of each region
	 * @param regions number of nodes used in each region
	 * @return a double measure
	 */
	public	double calculateTotalMeasure(int[][] data, int[] regions);
	
	/**
	 * 
	 * @return True: minimize the measure during partitioning, which is general case based on dissimilarity measure
	 */
	public	boolean isToMinimizeForPartition();
	
	public	boolean isDissimillarityForClustering();

	public	double[] getPopulation();
	
	/**
	 * 
	 * @param val1
	 * @param val2
	 * @return By default, it returns val1.compareTo(val2)
	 */
	public	int compareMeasureValues(double val1, double val2);
	
	public	double getWorstInfinityMeasure();
}
