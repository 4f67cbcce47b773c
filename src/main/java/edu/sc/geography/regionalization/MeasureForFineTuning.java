package edu.sc.geography.regionalization;

/**
 * Every method takes regions A and B as half-open ranges [start, endEX) of positions within one
 * shared nodeIDs array.
 */
public interface MeasureForFineTuning{
	
	/**
	 * 
	 * @param nodeIDs: node IDs of region A [startInA, endInAEX) and region B [startInB, endInBEX)
	 * @param candidates: objects that may be moved, indexed by position in nodeIDs; null for non-candidates
	 * @param isolate: whether sub-regions are used
	 * @param fromRegionID
	 * @param toRegionID
	 * @return: return the double arrary as {bestID, result, tempvalue}, where result is original plus tempvalue
	 */
	public	double[] findBestObjectToSwitch(int[] nodeIDs, int startInA, int endInAEX, int startInB, int endInBEX,
			int[][] candidates, boolean isolate, int fromRegionID, int toRegionID);
	
	public	double[] findBestPossiblePairToSwitch(int[] nodeIDs, int startInA, int endInAEX, int startInB, int endInBEX, 
			int[][] candidacyList, int[] leftRightRegionFlags, int[][] neighbors, int fromRegionID, int toRegionID);
	
	/**
	 * 
	 * @param nodeIDs
	 * @param startInA
	 * @param endInAEX
	 * @param startInB
	 * @param endInBEX
	 * @param candidacyList
	 * @return {ithObj, jthObj, delta}
	 */
	public	double[] findObjectInBestPairToSwitch(int[] nodeIDs, int startInA, int endInAEX, int startInB, int endInBEX, int[][] candidacyList);
	
	/**
	 * Uses the same half-open range layout as the find methods.
	 */
	public	void setInitialMeasure(int[] nodeIDs, int startInA, int endInAEX, int startInB, int endInBEX, boolean isolate);
	
	public	void updateMeasure(int[] nodeIDs, boolean fromAtoB, int[] newmoveOriginalID, boolean updateOnly);
}
