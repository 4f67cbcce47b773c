/*
 * Scores partitions by raw flow counts taken from the inherited ex object, with no expected-flow
 * term. Within-region and between-region values are plain flow sums, and a cut is scored by the
 * negated two-way flow between its parts, so weakly linked parts score higher. The matrix methods
 * decode a flat region result into per-region node lists and tabulate flows for every pair of
 * regions. findBestObjectToSwitch picks the candidate group whose move most raises the score, and
 * partition calls are checked against a stored caller token.
 */
package edu.sc.geography.regionalization.si;

import edu.sc.geography.regionalization.MeasureForFineTuning;
import edu.sc.geography.regionalization.RegUtil;
import edu.sc.geography.util.SystemOutput;

import java.util.Arrays;

public class MeasureSI_RAW extends MeasureSI implements
		MeasureForFineTuning {
	public MeasureSI_RAW() {
		// Sets inherited fields only; apart from printing a label, the constructor does no flow
		// work.
		undirected = false;
		SystemOutput.println("MEASURE SI:\n   GROSS FLOW (RAW)");
		super.thresholdType = 111;

	}
	@Override
	public boolean isToMinimizeForPartition() {
		return false;
	}

	@Override
	public boolean isDissimillarityForClustering() {
		return false;
	}
	@Override
	public double[]calculateMeasureDifferenceIfCut(int regs[], int a_start, int a_end, int b_start, int b_end) {
		// minimizing raw origin-destination sum
		double raw=calculateBetweenRegionMeasure(regs, a_start, a_end, regs, b_start, b_end)+  calculateBetweenRegionMeasure( regs, b_start, b_end, regs, a_start, a_end);
		// One-element result, unlike the four-element modularity version; e.g. flows of 7 one way
		// and 3 back give {-10}.
		return new double[]{-raw};
	}

	@Override
	public double calculateTotalMeasure(int[][] nodeIDsInRegions, int[] regSizes) {
		// calculate total
		int numReg = nodeIDsInRegions.length;
		// The total counts flow inside regions only; flow that crosses regions is left out.
		double totalMeasure = 0;
		for (int reg = 0; reg < numReg; reg++) {
			// sum for all regions
			double regionMeasure = calculateWithinRegionMeasure(
					nodeIDsInRegions[reg], 0, regSizes[reg]);
			totalMeasure += regionMeasure;
		}
		return totalMeasure;
	}

	@Override
	public double calculateWithinRegionMeasure(int[] nodeIDs, int start, int end) {
		return ex.getWithinRegionFlow(  nodeIDs,  start,  end);

	}

	@Override
	public double calculateBetweenRegionMeasure(int[] regionA, int startIncA,
			int endExclA, int[] regionB, int startIncB, int endExclB) {

		double flow =  ex.getBetweenRegionFlow( regionA,  startIncA,  endExclA,  regionB,  startIncB,  endExclB);
		return flow;

	}

	@Override
	public float[][] calculateMeasureMatrixForRegions(int[] regResults) {
		int[] regionDataIDs = new int[regResults.length];
		// As the loop below reads them, regIdx holds start offsets into regionDataIDs, one more
		// than the region count; e.g. offsets {0,3,5} mean two regions of 3 and 2 nodes.
		int[] regIdx = RegUtil.parseRegionResult(regResults, regionDataIDs);
		int numRegions = regIdx.length - 1;
		int[][] regions = new int[numRegions][];

		for (int i = 0; i < numRegions; i++) {
			regions[i] = new int[regIdx[i + 1] - regIdx[i]];
			System.arraycopy(regionDataIDs, regIdx[i], regions[i], 0,
					regions[i].length);
		}

		float[][] regionMeausures = new float[numRegions][numRegions];
		for (int a = 0; a < numRegions; a++) {
			for (int b = 0; b < numRegions; b++) {
				// The diagonal holds within-region flow. Cell [a][b] passes region a as the first
				// argument, so the matrix can be asymmetric. Values are narrowed to float.
				if (a == b) {
					regionMeausures[a][a] = (float) calculateWithinRegionMeasure(
							regions[a], 0, regions[a].length);
				} else {
					regionMeausures[a][b] = (float) calculateBetweenRegionMeasure(
							regions[a], 0, regions[a].length, regions[b], 0,
							regions[b].length);
				}

			}
		}

		return regionMeausures;

	}

	@Override
	public float[][] calculateMeasureMatrixForRegionsSymmetric(int[] regResults) {
		int[] regionDataIDs = new int[regResults.length];
		int[] regIdx = RegUtil.parseRegionResult(regResults, regionDataIDs);
		int numRegions = regIdx.length - 1;
		int[][] regions = new int[numRegions][];

		for (int i = 0; i < numRegions; i++) {
			regions[i] = new int[regIdx[i + 1] - regIdx[i]];
			System.arraycopy(regionDataIDs, regIdx[i], regions[i], 0,
					regions[i].length);
		}

		float[][] regionMeausures = new float[numRegions][numRegions];
		for (int a = 0; a < numRegions; a++) {
			for (int b = 0; b < numRegions; b++) {
				if (a == b) {
					regionMeausures[a][a] = (float) calculateWithinRegionMeasure(
							regions[a], 0, regions[a].length);
				} else {
					// Off-diagonal cells average both directions, so [a][b] equals [b][a].
					regionMeausures[a][b] = calculateBetweenRegionMeasureSymmetric(regions[a], 0, regions[a].length, regions[b], 0,
							regions[b].length);
				}

			}
		}

		return regionMeausures;

	}

	private float calculateBetweenRegionMeasureSymmetric(int[] region1,
			int start1, int end1, int[] region2, int start2, int end2) {
		double flow1 =  ex.getBetweenRegionFlow( region1,  start1,  end1,  region2,  start2,  end2);
		double flow2 =  ex.getBetweenRegionFlow(  region2,  start2,  end2,region1,  start1,  end1);
		// E.g. 10 from region1 to region2 and 4 back give 7.
		return (float) ((flow1+flow2)/2);
		
	}

	@Override
	public double calculateBetweenUnitMeasure(int idA, int idB) {
		// raw flow

		return ex.getActualFlow( idA,  idB);

	}

	@Override
	public String toString() {
		return "MEASURE SI: Raw Flow";
	}


	/**
	 * Compared by reference; addPartition only prints a warning on mismatch and changes no state.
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
		this.caller = caller;

	}
	@Override
	public double[] calculateMeasureDifferenceIfCutFromSubset(int regs[], int start1, int end1, int start2, int end2) {
		// There is no expectation term, so the subset variant reuses the full computation
		// unchanged.
		return this.calculateMeasureDifferenceIfCut(regs, start1, end1, start2, end2);
	}
	@Override
	public void processFlowMatrixSubset(int[] subsetGlobalIDs) {
		ex.processFlowMatrixSubset( subsetGlobalIDs);
	}
	
	@Override
	public double calculateBetweenUnitMeasureFromSubset(int k, int i) {
		// Raw flow has no subset-specific expectation, so this matches
		// calculateBetweenUnitMeasure.
		return this.calculateBetweenUnitMeasure(k, i);
	}

	@Override
	public double[] findBestObjectToSwitch(int[] nodeIDs, int startIncA,
			int endExclA, int startIncB, int endExclB, int[][] candidacy,
			boolean use_subset, int regIdA, int regIdB) {
		// The baseline is the negated current flow of range A with region 1. Unlike the modularity
		// version, this search maximises gain, and strict comparison keeps the earliest candidate
		// on ties.
		double originalMeasureDiff = -1* getMeasureWithRegion(nodeIDs, startIncA,endExclA , 0, 1, use_subset);
		 
		double bestGain = Double.NEGATIVE_INFINITY;
		int bestDataID = -1;

		for (int c = startIncA; c < endExclA; c++) {
			if (candidacy[c]!=null){
			double ssdAdelta = getMeasureWithRegion(candidacy[c], 0, candidacy[c].length, 0,0,use_subset);
			double ssdBdelta = getMeasureWithRegion(candidacy[c], 0, candidacy[c].length, 0,1,use_subset);

			// For a group in A, the gain is its flow with region 1 minus its flow with region 0.
			double delta = ssdBdelta - ssdAdelta;
			if (delta > bestGain) {
				bestGain = delta;
				bestDataID = c;
			}
			}
		}
		for (int c = startIncB; c < endExclB; c++) {
			if (candidacy[c]!=null){
				double ssdAdelta = getMeasureWithRegion(candidacy[c], 0, candidacy[c].length, 1, 0,use_subset);
				double ssdBdelta = getMeasureWithRegion(candidacy[c], 0, candidacy[c].length, 1,1,use_subset);

				// For a group in B the sign flips: flow with region 0 minus flow with region 1.
				double delta = ssdAdelta - ssdBdelta;
			if (delta > bestGain) {
				bestGain = delta;
				bestDataID = c;
			}
			}
		}
		// E.g. a current cross flow of 10 and a best gain of 4 give {c, -6, 4}. The result is null
		// when every candidacy entry in both ranges is null.
		if (bestDataID != -1)
			return new double[] { bestDataID, bestGain+ originalMeasureDiff, bestGain};
		else
			return null;
		 
		
	}
	/**
	 * use_subset is accepted but not passed on, and ex.getFlowWithRegion takes no direction flag.
	 */
	private double getMeasureWithRegion(int[] candidacy, int startInc,
			int endExcl, int candidateRegID, int regionID, boolean use_subset) {
		 
		double flow = ex.getFlowWithRegion(candidacy, startInc,  endExcl,  candidateRegID,regionID);
		return flow;
	}

	@Override
	public void setInitialMeasure(int[] nodeIDs, int startIncA, int endExclA,
			int startIncB, int endExclB, boolean use_subset) {
		// Forwards to ex, which receives both ranges and the subset flag.
		ex.setFlowAndExpectation(nodeIDs,  startIncA,  endExclA,
				 startIncB,  endExclB,   use_subset);
	}
	@Override
	public void updateMeasure(int[] nodeIDs,  boolean fromAtoB,
			int[] lastmoveGlobalID, boolean use_subset) {
		ex.updateFlowAndExpectation(nodeIDs, fromAtoB, lastmoveGlobalID, use_subset);
	}

	@Override
	public double[][] getBetweenUnitExpectationMatrix(int[] nodeIDs,
			boolean use_subset) {
		// raw flow has no expectation, so the matrix is all zeros
		double[][] exMatrix = new double[nodeIDs.length][nodeIDs.length];
		// The matrix is square in nodeIDs.length, and use_subset does not change the result.
		for(int i = 0; i <nodeIDs.length; i++) {
			Arrays.fill(exMatrix[i],0);
		}
		return exMatrix;
	}

	@Override
	public double[] findBestPossiblePairToSwitch(int[] nodeIDs, int startIncA,
			int endExclA, int startIncB, int endExclB, int[][] candidacy,
			int[] regionFlags, int[][] neighbors, int regIdA, int regIdB) {
		// Both pair searches return null for every input, so callers must check for null.
		return null;
	}


	@Override
	public double[] findObjectInBestPairToSwitch(int[] nodeIDs, int startIncA,
			int endExclA, int startIncB, int endExclB, int[][] candidacy) {
		return null;
	}

}
