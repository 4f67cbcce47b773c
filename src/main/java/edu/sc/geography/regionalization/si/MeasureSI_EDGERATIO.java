/*
 * Scores regions by an edge ratio: the flow inside a region divided by the flow crossing between
 * two regions, using the flow and expectation values held by the inherited ex object. The cut test
 * and the switch search take two ranges, A and B, of one nodeIDs array and rate them by the
 * smaller of the two ratios, so a split is only as good as its weaker side. The unit,
 * within-region and between-region methods instead return actual flow minus expectation.
 * setInitialMeasure, updateMeasure and processFlowMatrixSubset pass straight through to ex.
 */
package edu.sc.geography.regionalization.si;

import edu.sc.geography.regionalization.MeasureForFineTuning;
import edu.sc.geography.util.SystemOutput;

public class MeasureSI_EDGERATIO extends MeasureSI implements MeasureForFineTuning{
	public MeasureSI_EDGERATIO(){
		SystemOutput.println("MEASURE SI:\n   EDGE RATIO: INTERNAL vs. EXTERNAL");	
	}//end of constructor
	public String toString(){
		return "MEASURE SI: EDGE RATIO";
	}
	public boolean isToMinimizeForPartition(){
		return false;
	}
	public boolean isDissimillarityForClustering(){
		return false;
	}
	

	public double calculateBetweenUnitMeasure(int idA, int idB) {
		double flow = ex.getActualFlow(idA,idB);
		double expectation = ex.getBetweenUnitExpectation(idA,idB);
		return flow-expectation;
	}

	/**
	 * Both ratios share one denominator: the flow from A to B plus the flow from B to A. Example:
	 * a within-flow of 12 for A and 8 for B, with between-flows of 3 and 1, gives 12/4 = 3 and 8/4
	 * = 2, so the result is {2}.
	 */
	public double[] calculateMeasureDifferenceIfCut(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB) {
		  double withinFlowA = ex.getWithinRegionFlow(nodeIDs,startIncA, endExclA);
		  double withinFlowB = ex.getWithinRegionFlow(nodeIDs,startIncB, endExclB);
		  double betweenFlow = ex.getBetweenRegionFlow(nodeIDs,startIncA, endExclA,nodeIDs,startIncB, endExclB);
		  betweenFlow += ex.getBetweenRegionFlow(nodeIDs,startIncB, endExclB,nodeIDs,startIncA, endExclA);
		  // When no flow crosses, the double division gives Infinity for a positive within-flow,
		  // or NaN when the within-flow is also zero.
		  double edgeRatioA = withinFlowA/betweenFlow;
		  double edgeRatioB = withinFlowB/betweenFlow;
		  return new double[] { Math.min(edgeRatioA,edgeRatioB) };
	}
	
	public double[] calculateMeasureDifferenceIfCutFromSubset(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB) {
		double[] results = calculateMeasureDifferenceIfCut(nodeIDs, startIncA, endExclA, startIncB, endExclB);
		return results;
	}


	/**
	 * Sums within-region flow minus expectation over all regions, reading only the first
	 * regSizes[reg] IDs of each row, so regSizes needs at least as many entries as there are rows.
	 */
	public double calculateTotalMeasure(int[][] nodeIDsInRegions, int[] regSizes){
		int numReg = nodeIDsInRegions.length;
		double totalMeasure = 0;
		for(int reg = 0; reg<numReg; reg++){
			totalMeasure += this.calculateWithinRegionMeasure(nodeIDsInRegions[reg], 0, regSizes[reg]);
		}
		return totalMeasure;
	}
	public double calculateWithinRegionMeasure(int[] nodeIDs, int startInc, int endExcl) {
		double expectation = ex.getWithinRegionExpectation(nodeIDs, startInc, endExcl);
		double flow = ex.getWithinRegionFlow(nodeIDs,startInc, endExcl);
		return flow-expectation;
	}
	
	public double calculateBetweenRegionMeasure(int[] regionA, int startIncA, int endExclA, 
			int[] regionB, int startIncB, int endExclB) {
		double expectation = ex.getBetweenRegionExpectation(regionA,startIncA, endExclA,regionB,startIncB, endExclB);
		double flow = ex.getBetweenRegionFlow(regionA,startIncA, endExclA,regionB,startIncB, endExclB);
		return flow-expectation;
	}
	//used to detect a mismatched caller between initialization and partition
	private Object caller = new Object();
	/**
	 * The check compares by reference only, and a mismatch just prints a message. Before
	 * initializeBeforePartition runs, the field holds a private new Object, so every caller prints
	 * it.
	 */
	public void addPartition(Object caller, int[] regionA, int[] regionB){
		if(caller!=this.caller) SystemOutput.print("wrong caller in "+this);
	}
	public void initializeBeforePartition(Object caller){
		this.caller = caller;
	}
	
	boolean[] flags = new boolean[10000];
	
	public double[] findBestObjectToSwitch(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, int[][] candidacy, boolean use_sub, int regIdA, int regIdB) {
		// AA and BB are the halved flows of A with region 0 and of B with region 1, and AB is the
		// flow from A to region 1. Both loops keep this pairing of 0 with A and 1 with B.
		double AA = ex.getFlowWithRegion(nodeIDs,startIncA, endExclA, 0)/2d;
		double BB = ex.getFlowWithRegion(nodeIDs,startIncB, endExclB, 1)/2d;
		double AB = ex.getFlowWithRegion(nodeIDs,startIncA, endExclA, 0, 1);
		// Because the start is 0, a move is kept only if its smaller ratio is strictly positive;
		// on a tie the earlier position wins.
		double bestMeasure = 0;
		int bestDataID = -1;
		
		for(int c = startIncA; c < endExclA; c++){
			// candidacy is indexed by the same positions as nodeIDs. A null entry means there is
			// nothing to move at that position; otherwise the entry lists the IDs that move
			// together.
			if(candidacy[c]!=null){
						double cc = ex.getWithinRegionFlow(candidacy[c],0, candidacy[c].length);

						// When the group leaves A, A loses the group's flow with region 0 except
						// its internal flow cc, and B gains cc plus the group's flow toward region
						// 1. AB takes the negative sum of these, so AA+BB+AB stays fixed. Example:
						// AA 10, BB 6, AB 4, cc 1, a flow with region 0 of 3 and a flow toward
						// region 1 of 1 give deltas -2, +2 and 0, and ratios 8/4 and 8/4, so 2.
						double AAdelta = -1*(ex.getFlowWithRegion(candidacy[c],0, candidacy[c].length, 0)-cc);
						double BBdelta = cc + ex.getFlowWithRegion(candidacy[c],0, candidacy[c].length, 0, 1);
						double ABdelta = -(AAdelta+BBdelta);
						
						double ratioA = (AA+AAdelta)/(AB+ABdelta);
						double ratioB = (BB+BBdelta)/(AB+ABdelta);
						double ratio = Math.min(ratioA,ratioB);
						if(ratio > bestMeasure){
							
							bestMeasure = ratio;
							bestDataID = c;
						}
			}
					
		}
		for(int c = startIncB; c < endExclB; c++) {
			if(candidacy[c]!=null) {
						
						double cc = ex.getWithinRegionFlow(candidacy[c],0, candidacy[c].length);
				        // This is the mirror case for a group leaving B: B loses the group's flow
				        // with region 1 less cc, and A gains cc plus the group's flow from region
				        // 1 to region 0.
				        double AAdelta = cc + ex.getFlowWithRegion(candidacy[c],0, candidacy[c].length, 1, 0);
						double BBdelta = -1*(ex.getFlowWithRegion(candidacy[c],0, candidacy[c].length, 1)-cc);
						double ABdelta = -(AAdelta+BBdelta);
						
						double ratioA = (AA+AAdelta)/(AB+ABdelta);
						double ratioB = (BB+BBdelta)/(AB+ABdelta);
						double ratio = Math.min(ratioA,ratioB);
						if(ratio > bestMeasure){
							bestMeasure = ratio;
							bestDataID = c;
						}

			}
					
		}
		// The result is {position in nodeIDs, best ratio after the move, that ratio plus the
		// current smaller ratio}. null means no candidate gave a positive ratio.
		if(bestDataID != -1)
			return new double[] { bestDataID, bestMeasure,
				bestMeasure+Math.min(AA/AB,BB/AB) //in case of Edge Ratio, we can not simply use a difference here.

			};
		else
			return null;
	}
	
	public void setInitialMeasure(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, boolean use_subset) {
		ex.setFlowAndExpectation(nodeIDs,startIncA, endExclA, startIncB, endExclB, use_subset);
	}
	
	public void updateMeasure(int[] nodeIDs, boolean fromAtoB, int[] lastmoveGlobalID, boolean use_subset) {
		ex.updateFlowAndExpectation(nodeIDs,fromAtoB, lastmoveGlobalID, use_subset);
	}
	public void processFlowMatrixSubset(int[] subsetGlobalIDs){
		ex.processFlowMatrixSubset(subsetGlobalIDs);
	}
	
	@Override
	public double calculateBetweenUnitMeasureFromSubset(int k, int i) {
		double flow = ex.getActualFlow(k,i);
		double expectation = ex.getBetweenUnitExpectationFromSubset(k,i);
		return flow-expectation;
	}
	@Override
	public double[] findBestPossiblePairToSwitch(int[] nodeIDs,
			int startIncA, int endExclA, int startIncB, int endExclB,
			int[][] candidacy, int[] regionFlags, int[][] neighbors, int regIdA, int regIdB) {
		return null;
	}
	@Override
	public double[] findObjectInBestPairToSwitch(int[] nodeIDs, int startIncA,
			int endExclA, int startIncB, int endExclB, int[][] candidacy) {
		return null;
	}
}
