/*
 * Uses the expectations held by the inherited ex object directly as the measure: between units,
 * within a region and between regions, with a pair of identical unit IDs scored 0. The two matrix
 * methods split a region result into per-region ID arrays. They fill a square table with
 * within-region values on the diagonal and between-region values elsewhere, one using the directed
 * between-region call and one the symmetric call. The constructor sets the inherited undirected
 * flag to false. The cut-difference, partition and subset hooks do nothing or return null.
 */
package edu.sc.geography.regionalization.si;

import edu.sc.geography.regionalization.RegUtil;
import edu.sc.geography.util.SystemOutput;

public class MeasureSI_FE extends MeasureSI{
	public boolean isToMinimizeForPartition(){
		return false;
	}
	public boolean isDissimillarityForClustering(){
		return false;
	}
	public void preprocessData(){}
	
	public double[] calculateMeasureDifferenceIfCut(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB){
		return null;
	}
	public double calculateTotalMeasure(int[][] nodeIDsInRegions, int[] regSizes){
		int numReg = nodeIDsInRegions.length;
		double totalMeasure = 0;
		// Each region contributes only its first regSizes[reg] IDs, so regSizes needs at least as
		// many entries as nodeIDsInRegions has rows.
		for(int reg = 0; reg<numReg; reg++){
			totalMeasure += this.calculateWithinRegionMeasure(nodeIDsInRegions[reg], 0, regSizes[reg]);
		}
		return totalMeasure;
	}
	public double calculateWithinRegionMeasure(int[] nodeIDs, int startInc, int endExcl){
		return ex.getWithinRegionExpectation(nodeIDs, startInc, endExcl);
	}
	public double calculateBetweenRegionMeasure(int[] regionA, int startIncA, int endExclA, 
												int[] regionB, int startIncB, int endExclB){	
		return ex.getBetweenRegionExpectation(regionA,startIncA, endExclA,regionB,startIncB, endExclB);
	}
	public double calculateBetweenUnitMeasure(int idA, int idB){
		// A unit paired with itself scores 0 without consulting ex;
		// calculateBetweenUnitMeasureFromSubset keeps the same rule.
		if(idA==idB) return 0;
		return ex.getBetweenUnitExpectation(idA,idB);
	}
	public float[][] calculateMeasureMatrixForRegions(int[] regResults){
		int[] regionDataIDs = new int[regResults.length];
		int[] regIdx = RegUtil.parseRegionResult(regResults, regionDataIDs);
		// regIdx holds region boundaries into regionDataIDs: region i spans regIdx[i] up to
		// regIdx[i+1], so there is one region fewer than there are boundaries. Example: regIdx
		// {0,3,5} gives two regions of 3 and 2 IDs.
		int numRegions = regIdx.length-1;
		int[][] regions = new int[numRegions][];
		for(int i=0; i<numRegions; i++){
			regions[i] = new int[regIdx[i+1]-regIdx[i]];
			System.arraycopy(regionDataIDs, regIdx[i], regions[i], 0, regions[i].length);
		}
		float[][] regionMeausures = new float[numRegions][numRegions];
		// Entry [a][b] passes region a as the first argument, so [a][b] and [b][a] come from
		// separate calls; every value is narrowed to float.
		for(int a=0; a<numRegions; a++)
			for(int b=0; b<numRegions; b++)
			if(a==b) regionMeausures[a][a] = (float)calculateWithinRegionMeasure(regions[a], 0, regions[a].length);
			else regionMeausures[a][b] 		= (float)calculateBetweenRegionMeasure(regions[a], 0, regions[a].length, regions[b], 0, regions[b].length);	
		return regionMeausures;
	}
	public float[][] calculateMeasureMatrixForRegionsSymmetric(int[] regResults){
		int[] regionDataIDs = new int[regResults.length];
		int[] regIdx = RegUtil.parseRegionResult(regResults, regionDataIDs);
		int numRegions = regIdx.length-1;
		int[][] regions = new int[numRegions][];
		for(int i=0; i<numRegions; i++){
			regions[i] = new int[regIdx[i+1]-regIdx[i]];
			System.arraycopy(regionDataIDs, regIdx[i], regions[i], 0, regions[i].length);
		}
		float[][] regionMeausures = new float[numRegions][numRegions];
		// Differs from calculateMeasureMatrixForRegions only off the diagonal, where each entry
		// comes from ex.getBetweenRegionExpectationSymmetric.
		for(int a=0; a<numRegions; a++)
			for(int b=0; b<numRegions; b++)
			if(a==b) regionMeausures[a][a] = (float)calculateWithinRegionMeasure(regions[a], 0, regions[a].length);
			else regionMeausures[a][b] 		= calculateBetweenRegionMeasureSymmetric(regions[a], 0, regions[a].length, regions[b], 0, regions[b].length);	
		return regionMeausures;
	}
	private float calculateBetweenRegionMeasureSymmetric(int[] region1, int start1, int end1, int[] region2, int start2, int end2){
		return (float)ex.getBetweenRegionExpectationSymmetric(region1,start1, end1,region2,start2, end2);
	}
	public MeasureSI_FE(){
		undirected=false;
		SystemOutput.println("MEASURE SI:\n   FLOW EFFICIENCY(Ratio)/NET FLOW/IPFP");
	}//end of constructor
	public String toString(){
		return "MEASURE SI: FLOW EFFICIENCY*1000/NET FLOW/IPFP";
	}
	public void addPartition(Object caller, int[] regionA, int[] regionB){}
	public void initializeBeforePartition(Object caller){}
	
	@Override
	public double[] calculateMeasureDifferenceIfCutFromSubset(int[] nodeIDs,
			int startIncA, int endExclA, int startIncB, int endExclB) {
		return null;
	}
	public void processFlowMatrixSubset(int[] nodeIDs){}
	@Override
	public double calculateBetweenUnitMeasureFromSubset(int k, int i) {
		if(k==i) return 0;
		return ex.getBetweenUnitExpectationFromSubset(k,i);

	}

}
