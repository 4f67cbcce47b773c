/*
 * Scores a two-way split of a node range with a modularity-style measure: observed flow minus
 * expected flow, both read from the inherited ex object. A cut is scored by the smaller of its two
 * directional between-part measures, negated, so a weaker direction with a smaller surplus gives a
 * larger score. findBestObjectToSwitch looks through candidate node groups for the one move that
 * most lowers that weaker direction. Partition calls are checked against the token that
 * initializeBeforePartition stores.
 */
package edu.sc.geography.regionalization.si;

import edu.sc.geography.regionalization.MeasureForFineTuning;
import edu.sc.geography.util.SystemOutput;

public class MeasureSI_MODULARITY_MIN extends MeasureSI implements MeasureForFineTuning {

	public MeasureSI_MODULARITY_MIN()
	{
		SystemOutput.println("MEASURE SI:\n   POSITIVE MODUALITY: MIN OF TWO DIRECTIONS");
	}
	@Override
	public String toString() {
		return "MODUALITY SI: MIN";
	}
	@Override
	public boolean isToMinimizeForPartition() {
		return false;
	}

	

	@Override
	public double[] calculateMeasureDifferenceIfCutFromSubset(int regs[], int a_start, int a_end, int b_start, int b_end) {

		// Flow is directional, so both orders are needed: AB passes range A as the first region
		// and BA passes range B. Unlike calculateMeasureDifferenceIfCut, the expectations here
		// come from ex's subset methods, while the flows do not.
		double AB = calculateBetweenRegionMeasureFromSubset(regs, a_start, a_end, regs, b_start, b_end);
		double BA = calculateBetweenRegionMeasureFromSubset(regs, b_start, b_end, regs, a_start, a_end);
		double A = calculateWithinRegionMeasureFromSubset(regs, a_start, a_end);
		double B = calculateWithinRegionMeasureFromSubset(regs, b_start, b_end);
		
		// Element 0 is the cut score, element 1 adds all four parts, and elements 2 and 3 are each
		// side's own measure; e.g. AB=4, BA=1, A=6, B=2 gives {-1, 13, 6, 2}.
		return new double[] { -Math.min(AB, BA),  A+B+AB+BA , A,B};
	}

	@Override
	public double[] calculateMeasureDifferenceIfCut(int regs[], int a_start, int a_end, int b_start, int b_end) {
		
		double AB = calculateBetweenRegionMeasure(regs, a_start, a_end, regs, b_start, b_end);
		double BA = calculateBetweenRegionMeasure(regs, b_start, b_end, regs, a_start, a_end);
		double mA = this.calculateWithinRegionMeasure(regs, a_start, a_end);
		double mB = this.calculateWithinRegionMeasure(regs, b_start, b_end);
		
		// Same layout as the subset version, but every expectation comes from ex's full-data
		// methods.
		return new double[] {-Math.min(AB, BA), mA+mB+AB+BA, mA,mB };
	}

	@Override
	public boolean isDissimillarityForClustering() {
		return false;
	}

	@Override
	public double calculateBetweenUnitMeasure(int idA, int idB) {
		// modularity
		double flow = ex.getActualFlow(idA, idB);
		double expectation = ex.getBetweenUnitExpectation(idA, idB);
		return flow - expectation;
	}

	

	@Override
	public double calculateTotalMeasure(int[][] nodeIDsInRegions, int regSizes[]) {
		// calculate total
		int numReg = nodeIDsInRegions.length;
		// Each region counts only its first regSizes[reg] entries, so rows may be longer than the
		// regions they hold; between-region terms are never added.
		double totalMeasure =0;
		for (int reg = 0; reg < numReg; reg++) {
			// sum for all regions
			totalMeasure+=  calculateWithinRegionMeasure(nodeIDsInRegions[reg], 0,regSizes[reg]);
		}
		return totalMeasure ;
	}

	@Override
	public double calculateWithinRegionMeasure(int[] nodeIDs, int start, int end) {
		double expectation = ex.getWithinRegionExpectation(nodeIDs, start, end);
		double flow =  ex.getWithinRegionFlow(nodeIDs, start, end);
		
		return flow- expectation ;
	}

	@Override
	public double calculateBetweenRegionMeasure(int[] regionA, int startIncA, int endExclA, int[] regionB,
			int startIncB, int endExclB) {
		double expectation = ex.getBetweenRegionExpectation(regionA, startIncA, endExclA, regionB, startIncB, endExclB);
		double flow =  ex.getBetweenRegionFlow(regionA, startIncA, endExclA, regionB, startIncB, endExclB);
		return flow- expectation;
	}

	
	/**
	 * Compared by reference; a mismatch in addPartition only prints a warning and changes no
	 * state, so the run goes on.
	 */
	private Object caller = new Object();
	@Override
	public void addPartition(Object caller, int[] regionA, int[] regionB) {
		if (caller != this.caller) {
			SystemOutput.print("wrong caller in " + this);
			
		}	
	}
	@Override
	public void initializeBeforePartition(Object caller) {
		this.caller =caller;
	}
	
	boolean flags[] = new boolean[10000]; 
	@Override
	public double[] findBestObjectToSwitch(int regs[], int a_start, int a_end, int b_start, int b_end,
			int[][] candidacy, boolean use_Sub, int regIdA, int regIdB) {
		// Baseline directional measures of range A toward region 1: AB uses flow from A's nodes
		// into it, BA uses flow coming back.
		double AB = getMeasureWithRegionDirectional(regs, a_start, a_end, 0,1,use_Sub,true);
		double BA = getMeasureWithRegionDirectional(regs, a_start, a_end, 0,1,use_Sub,false);
		// The search minimises the post-move value of either direction; strict comparisons keep
		// the earliest candidate on ties.
		double bestMeasure=Double.POSITIVE_INFINITY;
		int bestDataID = -1;

		for (int c = a_start; c < a_end; c++) {
			if (candidacy[c]!=null){
				// For a group in A, ABdelta adds the measure of flow from region 0 into the group
				// and subtracts the group's measure of flow into region 1; BAdelta mirrors the
				// directions.
				double ABdelta = getMeasureWithRegionDirectional(candidacy[c], 0, candidacy[c].length, 0, 0,use_Sub,false) -  getMeasureWithRegionDirectional(candidacy[c], 0, candidacy[c].length, 0, 1,use_Sub,true);
				double BAdelta = getMeasureWithRegionDirectional(candidacy[c], 0, candidacy[c].length, 0, 0,use_Sub,true) -  getMeasureWithRegionDirectional(candidacy[c], 0, candidacy[c].length, 0, 1,use_Sub,false); 
				if (AB+ABdelta< bestMeasure){
					bestMeasure = AB+ABdelta;
					bestDataID =  c;
				} 
				if (BA+BAdelta< bestMeasure){
					bestMeasure = BA+BAdelta;
					bestDataID =  c;
				}
			}
		}
		
		for (int c = b_start; c < b_end; c++) {
			if (candidacy[c]!=null){
				// For a group in B the roles swap: ABdelta adds the group's flow into region 1 and
				// subtracts the flow from region 0 into the group.
				double ABdelta = getMeasureWithRegionDirectional(candidacy[c], 0, candidacy[c].length, 1, 1,use_Sub,true) -  getMeasureWithRegionDirectional(candidacy[c], 0, candidacy[c].length, 1, 0,use_Sub,false);
				double BAdelta = getMeasureWithRegionDirectional(candidacy[c], 0, candidacy[c].length, 1, 1,use_Sub,false) - getMeasureWithRegionDirectional(candidacy[c], 0, candidacy[c].length, 1, 0,use_Sub,true); 
				if (AB+ABdelta< bestMeasure){
					bestMeasure = AB+ABdelta;
					bestDataID =  c;
				}
				if (BA+BAdelta< bestMeasure){
					bestMeasure = BA+BAdelta;
					bestDataID =  c;
				}
			}
		}
		// Result holds the position c of the chosen group, the negated best value, and its gain
		// over the current weaker direction; e.g. AB=5, BA=3 and a best of 2 give {c, -2, 1}. Null
		// means every candidacy entry in both ranges was null.
		if (bestDataID != -1)
			return new double[] { bestDataID,   -bestMeasure ,  -bestMeasure + Math.min(AB,BA)};
		else
			return null;
	}


	/**
	 * use_subset affects only the expectation lookup; the flow lookup has no such flag.
	 */
	private   double getMeasureWithRegionDirectional(int[] candidacy, int startInc, int endExcl, int candidateRegID, int regionID,boolean use_subset,boolean fromCandidateNodeToRegion) {
		// measure for putting this candidate to regionID
		// fromCandidateNodeToRegion: true uses the flow from the candidate nodes to the region
		double flow = ex.getFlowWithRegionDirectional(candidacy, startInc, endExcl, candidateRegID, regionID,fromCandidateNodeToRegion);
		double expectation = ex.getExpectationWithRegionDirectional(candidacy, startInc, endExcl, candidateRegID, regionID, use_subset, fromCandidateNodeToRegion);
		return flow-expectation;
	}

	
	
	
	/**
	 * Mixes ex's full-data flow with its subset expectation; the between version below does the
	 * same.
	 */
	public double calculateWithinRegionMeasureFromSubset(int[] regionA, int a_start, int a_end) {
		return ex.getWithinRegionFlow(regionA, a_start, a_end) - ex.getWithinRegionExpectationFromSubset(regionA, a_start, a_end);
	}

	public double calculateBetweenRegionMeasureFromSubset(int[] regionA, int a_start, int a_end, int[] regionB,int b_start, int b_end) {
		return ex.getBetweenRegionFlow(regionA, a_start, a_end, regionB, b_start, b_end) - ex.getBetweenRegionExpectationFromSubset(regionA, a_start, a_end, regionB, b_start, b_end);
	}
	@Override
	public void setInitialMeasure(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB,boolean use_subset) {
		// Forwards to ex; the region ids 0 and 1 used by the switch search are passed to ex and
		// resolved there.
		ex.setFlowAndExpectation(nodeIDs, startIncA, endExclA, startIncB, endExclB,use_subset);
	}
	@Override
	public void updateMeasure(int[] nodeIDs,  boolean fromAtoB, int[] lastmoveGlobalID,boolean use_subset) {
		ex.updateFlowAndExpectation(nodeIDs, fromAtoB,lastmoveGlobalID,use_subset);
	}
	
	@Override
	public void processFlowMatrixSubset(int[] subsetGlobalIDs) {
		ex.processFlowMatrixSubset( subsetGlobalIDs);
	}
	@Override
	public double calculateBetweenUnitMeasureFromSubset(int k, int i) {
		// modularity
		double flow = ex.getActualFlow(k, i);
		// Uses the same lookups as calculateBetweenUnitMeasure; no subset-specific expectation is
		// asked for.
		double expectation = ex.getBetweenUnitExpectation(k, i);
		return flow - expectation;
	}
	@Override
	public double[] findBestPossiblePairToSwitch(int regs[], int aStart, int aEnd, int bStart,
			int bEnd, int[][] candidacy, int[] regionFlags, int[][] neighbors,int regIdA , int regIdB) {
		
		// Both pair searches return null for every input, so callers must check for null.
		return null;
	}
	@Override
	public double[] findObjectInBestPairToSwitch(int regs[], int a_start, int a_end, int b_start, int b_end,
			int[][] candidates) {
		return null;
	}
	
}
