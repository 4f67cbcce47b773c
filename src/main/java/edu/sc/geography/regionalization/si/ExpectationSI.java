package edu.sc.geography.regionalization.si;

import java.awt.Shape;

/**
 * A region is passed as an ID array plus the half-open slice [startInc, endExcl).
 * ExpectationSI_Animal sums over exactly that slice, so an empty slice gives 0.
 */
public interface ExpectationSI 
{
	/**
	 * flowMatrix is indexed [origin][destination] and needs one row per population entry.
	 * ExpectationSI_Animal reports a mismatch and keeps its earlier data.
	 */
	public void setFlowData(float[][] flowMatrix, float[] population);
	
	/**
	 * In ExpectationSI_Animal this builds the distance matrix, and it must run before the
	 * two-argument setFlowData, which reads that matrix.
	 */
	public void setUnitShapes(Shape[] unitShapes);
	
	//expected flow between origin i and destination j
	//have to be local index
	public double getBetweenUnitExpectation(int i, int j);
	
	//expected flow between regionA and B
	//have to global index
	public double getBetweenRegionExpectation(int[] agentsA, int startIncA, int endExclA,
											  int[] agentsB, int startIncB, int endExclB);
	
	/**
	 * ExpectationSI_Animal returns the mean of the A-to-B and B-to-A sums, so swapping the two
	 * regions gives the same result.
	 */
	public double getBetweenRegionExpectationSymmetric(int[] agentsA, int startIncA, int endExclA,
			  int[] agentsB, int startIncB, int endExclB);
	
	

	//expected flow within region R
	//have to global index
	public double getWithinRegionExpectation(int[] agentsR, int startIncA, int endExclA);
	
	//get actual flow matrix, matrix[origin][dest]
	public float[][] getActualFlows();
	
	//get actual flow from region A to B
	//have to use global ID
	public double getBetweenRegionFlow(int[] agentsA, int startIncA, int endExclA,
									   int[] agentsB, int startIncB, int endExclB);
	
	//get actual flow within region R
	public double getWithinRegionFlow(int[] agentsR, int startIncA, int endExclA);
	
	//get actual flow from i to j
	public float getActualFlow(int i, int j);
	
	//get population
	public double[] getPopulation();
	
	public double getPopulation(int i);
	
	//get region population
	//have to use global ID
	public double getRegionPopulation(int[] agentsR, int startInc, int endExcl);
	
	
	public void processFlowMatrixSubset(int[] subsetGlobalIDs);
	
	public double getBetweenRegionExpectationFromSubset(int[] agentsA, int startIncA, int endExclA,
														int[] agentsB, int startIncB, int endExclB);
	
	public double getWithinRegionExpectationFromSubset(int[] agentsR, int startIncA, int endExclA);
	
	public double getBetweenUnitExpectationFromSubset(int i, int j);
	
	public void setFlowAndExpectation(int[] regionA,  int indStartIncA,  int indEndExclA,
									  int indStartIncB, int indEndExclB, 
									  boolean bSubset);
	public void updateFlowAndExpectation(int[] regionA,
										 boolean AtoB,
										 int[] members, 
										 boolean bSubset);
	
	public double getExpectationWithRegion(int[] members, int indStartInc, int indEndExcl, 
										   int currentRegID, int toRegID, boolean bCurrent);
	
	public double getFlowWithRegion(int[] members, int indStartInc, int indEndExcl,
									int currentRegID, int toRegID);
	
	//directional variants for asymmetric flows
	public double getExpectationWithRegionDirectional(int[] members, int indStartInc, int indEndExcl,
													  int currentRegID, int toRegID, boolean bCurrent , 
													  boolean bFromNodeToRegion);
	public double getFlowWithRegionDirectional(int[] members, int indStartInc, int indEndExcl,
											   int currentRegID, int toRegID, boolean bFromNodeToRegion);
	
	public double getFlowWithRegion(int[] members, int indStartInc, int indEndExcl,
										   int currentRegID);
	
	public double[][] getBetweenUnitExpectationMatrix(int[] unitGlobalIDs, boolean bFlow);
	
	public double[][] getBetweenUnitFlowMatrix(int[] unitGlobalIDs);
}
