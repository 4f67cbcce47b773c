package edu.sc.geography.regionalization.si;

import edu.sc.geography.regionalization.MeasureForFineTuning;
import edu.sc.geography.util.SystemOutput;

/**
 * Modularity measure: every value here is observed flow minus the expectation supplied by ex, so a
 * positive value means more interaction than expected. Partitioning maximizes it.
 */
public class MeasureSI_MODULARITY extends MeasureSI implements MeasureForFineTuning {

	public MeasureSI_MODULARITY() {
		super();
		SystemOutput.println("MEASURE SI:\n   POSITIVE MODUALITY: SUM OF TWO DIRECTIONS");
		this.thresholdType = 0;
	}

	/*
	 * OVERRIDING RESPECTIVE METHODS FOR SI.
	 */
	public String toString() {
		return "MEASURE SI: MODULARITY";
	}

	// we maximize it;
	public boolean isToMinimizeForPartition() {
		// false makes the partition search maximize this measure; the move search below also keeps
		// the largest gain.
		return false;
	}

	/*
	 * DIssimilarity is for clustering, which is opposite - The larger the dissimilarity, the more different they are.
	 */
	public boolean isDissimillarityForClustering() {
		return false;
	}

	/**
	 * For minimizing, beta = -1 * objective function;
	 * 
	 * For maximizing, beta = objective function;
	 */
	public double calculateBetweenUnitMeasure(int idA, int idB) {
		double flow = ex.getActualFlow(idA, idB);
		double expectation = ex.getBetweenUnitExpectation(idA, idB);
		// Example: flow 10 and expectation 7 give 3. The value is negative when the pair interacts
		// less than expected.
		return flow - expectation;
	}

	/**
	 * Returns {-between, within A + within B + between, within A, within B}. Between is summed
	 * over both directions because A-to-B and B-to-A flows are taken separately. Example: A 4, B
	 * 3, A-to-B 1.5 and B-to-A 0.5 give {-2, 9, 4, 3}.
	 */
	public double[] calculateMeasureDifferenceIfCut(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB) {
		// the is the potential reduction of FED SI_r if we cut region A out of the combined regions (A + B)
		double fed_between = calculateBetweenRegionMeasure(nodeIDs, startIncA, endExclA, nodeIDs, startIncB, endExclB)
				+ calculateBetweenRegionMeasure(nodeIDs, startIncB, endExclB, nodeIDs, startIncA, endExclA);

		// fed for A and B are the within region SI
		double fedA = calculateWithinRegionMeasure(nodeIDs, startIncA, endExclA);
		double fedB = calculateWithinRegionMeasure(nodeIDs, startIncB, endExclB);
		// measureChange when cut is negative fed_between
		return new double[] { -fed_between, fedA + fedB + fed_between, fedA, fedB };
	}

	/**
	 * Same layout as calculateMeasureDifferenceIfCut. Flows use the same calls; only the
	 * expectations come from the subset variants.
	 */
	public double[] calculateMeasureDifferenceIfCutFromSubset(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB) {
		// the is the potential reduction of FED SI_r if we cut region A out of the combined regions (A + B)
		// we have A - BA and B - AB
		double fedA =
				(ex.getWithinRegionFlow(nodeIDs, startIncA, endExclA) - ex.getWithinRegionExpectationFromSubset(nodeIDs,
						startIncA, endExclA));
		double fedB =
				(ex.getWithinRegionFlow(nodeIDs, startIncB, endExclB) - ex.getWithinRegionExpectationFromSubset(nodeIDs,
						startIncB, endExclB));
		double fed_betweenAB =
				ex.getBetweenRegionFlow(nodeIDs, startIncA, endExclA, nodeIDs, startIncB, endExclB)
						- ex.getBetweenRegionExpectationFromSubset(nodeIDs, startIncA, endExclA, nodeIDs, startIncB,
								endExclB);

		double fed_betweenBA =
				ex.getBetweenRegionFlow(nodeIDs, startIncB, endExclB, nodeIDs, startIncA, endExclA)
						- ex.getBetweenRegionExpectationFromSubset(nodeIDs, startIncB, endExclB, nodeIDs, startIncA,
								endExclA);

		double fed_between = fed_betweenAB + fed_betweenBA;

		// measureChange when cut is negative fed_between
		return new double[] { -fed_between, fedA + fedB + fed_between, fedA, fedB };
	}

	/**
	 * regSizes[reg] is the number of used entries at the front of nodeIDs[reg], and later entries
	 * are ignored. Only within-region terms are summed, so zero regions give 0.
	 */
	public double calculateTotalMeasure(int[][] nodeIDs, int[] regSizes) {
		int numReg = nodeIDs.length;
		double totalMeasure = 0;
		for (int reg = 0; reg < numReg; reg++) {
			totalMeasure += calculateWithinRegionMeasure(nodeIDs[reg], 0, regSizes[reg]);
		}
		return totalMeasure;
	}

	public double calculateWithinRegionMeasure(int[] nodeIDs, int startInc, int endExcl) {
		// #########Within Region expectation
		double expectation = ex.getWithinRegionExpectation(nodeIDs, startInc, endExcl);
		// #########Within Region flow

		double flow = ex.getWithinRegionFlow(nodeIDs, startInc, endExcl);
		return flow - expectation;
	}

	public double calculateBetweenRegionMeasure(int[] nodeIDs_1, int startInc_1, int endExcl_1, int[] nodeIDs_2,
			int startInc_2, int endExcl_2) {
		double expectation =
				ex.getBetweenRegionExpectation(nodeIDs_1, startInc_1, endExcl_1, nodeIDs_2, startInc_2, endExcl_2);
		double flow =
				ex.getBetweenRegionFlow(nodeIDs_1, startInc_1, endExcl_1, nodeIDs_2, startInc_2, endExcl_2);
		return flow - expectation;
	}

	/*
	 * NOT IMPLEMENT NOW
	 *  
	 */
	public void addPartition(Object caller, int[] nodeIDs_1, int[] nodeIDs_2) {
		// fit into a communication protocol
		if (caller != this.caller) {
			// A mismatched caller is only printed; nothing else changes either way.
			SystemOutput.print("wrong caller in " + this);
		}
	}

	/*
	 * NOT IMPLEMENT NOW
	 *  
	 */
	private Object caller = new Object();

	public void initializeBeforePartition(Object caller) {
		// addPartition compares against this by reference, not with equals.
		this.caller = caller;
	}

	/*
	 * Methods for Tabu Search
	 */
	// the flag shows whether current selected item has been done for transforming
	boolean flags[] = new boolean[10000];

	/*
	 * this is a modified version of finding the best candidate
	 * the candidacy[i] is a BG that is in one region and can be move to the other region
	 * this is the candidate set. for each candidate, we find its best target region among its neighbors' region
	 */
	public double[] findBestObjectToSwitch(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB,
			int[][] candidacy, boolean use_Sub, int regIdA, int regIdB) {

		// if A and B is region 0 and 1, getMeasureWithRegion functio will choose the right measure to return
		double originalMeasureDiff = -1 * getMeasureWithRegion(nodeIDs, startIncA, endExclA, 0, 1, use_Sub);

		// we need to find the candidate that has the largest improvement in SI -- that can be negative.
		double bestGain = Double.NEGATIVE_INFINITY;
		// bestDataID is a position in nodeIDs and an index into candidacy, not a node ID; -1 means
		// nothing was chosen. candidacy must be indexable up to endExclB. A and B are passed to ex
		// as regions 0 and 1.
		int bestDataID = -1;// best data is the best to move AWAY from its region
		// look around each data in category A
		for (int c = startIncA; c < endExclA; c++) {
			// when an item in A CANNOT transfer to B, the item in candidacy[c] will be null
			if (candidacy[c] != null) {
				// candidacy[c] is the block that would move with position c. It is measured
				// against its own region (A, 0) and against the other (B, 1).
				double ssdAdelta = getMeasureWithRegion(candidacy[c], 0, candidacy[c].length, 0, 0, use_Sub);
				double ssdBdelta = getMeasureWithRegion(candidacy[c], 0, candidacy[c].length, 0, 1, use_Sub);
				// Gain of the move is the link to the other region minus the link to its own.
				// Example: 5 with B and 2 with A give 3.
				double delta = ssdBdelta - ssdAdelta;
				// test if it is the best so far (largest ssd change)
				if (delta > bestGain) {
					// Strict > keeps the earliest of tied candidates, scanning A before B; a NaN
					// delta is never chosen.
					bestGain = delta;
					// simply record that the candidate is currently at it's target region
					// when we perform the pair-wise switch we need to swap everything back to the right place.
					bestDataID = c;
				}
			}
		}
		// look around each data in category B
		for (int c = startIncB; c < endExclB; c++) {
			// when an item in B CANNOT transfer to A, the item in candidacy[c] will be null
			if (candidacy[c] != null) {
				double ssdAdelta = getMeasureWithRegion(candidacy[c], 0, candidacy[c].length, 1, 0, use_Sub);
				double ssdBdelta = getMeasureWithRegion(candidacy[c], 0, candidacy[c].length, 1, 1, use_Sub);
				// Mirror of the A loop: a B block's gain is its link to A minus its link to B.
				double delta = ssdAdelta - ssdBdelta;
				// test if it is the best so far (largest ssd change)
				if (delta > bestGain) {
					bestGain = delta;
					// simply record that the candidate is currently at its target region
					// when we perform the pair-wise switch we need to swap everything back to the right place.
					bestDataID = c;
				}
			}
		}

		// -1 remains when every candidacy entry in both ranges is null or every delta is NaN; the
		// caller then gets null.
		if (bestDataID != -1)// otherwise there is something wrong with candidacy formation
		{
			// Returns {position, gain + originalMeasureDiff, gain}, where originalMeasureDiff is
			// minus the A-to-B measure. Example: gain 5 and A-to-B measure 2 give {c, 3, 5}. The
			// position is stored as a double, which is exact for any int.
			return new double[] { bestDataID, bestGain + originalMeasureDiff, bestGain };
		} else
			return null;
	}

	/*
	 * For tabu search block move
	 * calculate SI of all the nodes of candidacy as being in the "candidateRegID" reg
	 * while the other nodes are in regionID
	 */
	private double getMeasureWithRegion(int[] candidacy, int startInc, int endExcl, int candidateRegID,
			int regionID, boolean use_subset) {
		// use_subset only switches the expectation; the flow is the same either way.
		double flow = ex.getFlowWithRegion(candidacy, startInc, endExcl, candidateRegID, regionID);
		double expectation = ex.getExpectationWithRegion(candidacy, startInc, endExcl, candidateRegID, regionID, use_subset);
		return flow - expectation;
	}

	/*
	 * For tabu search
	 */
	public void setInitialMeasure(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB,
			boolean use_subset) {
		ex.setFlowAndExpectation(nodeIDs, startIncA, endExclA, startIncB, endExclB, use_subset);
	}

	/*
	 * For tabu search
	 */
	public void updateMeasure(int[] nodeIDs, boolean fromAtoB, int[] record, boolean use_subset) {
		ex.updateFlowAndExpectation(nodeIDs, fromAtoB, record, use_subset);
	}

	/*
	 * NOT IMPLEMENT PAIR-WISE NOW
	 */
	public double[] findBestPossiblePairToSwitch(int[] nodeIDs, int startIncA, int endExclA, int startIncB,
			int endExclB, int[][] candidacy, int[] regionFlags, int[][] neighbors, int regIdA,
			int regIdB) {

		return null;
	}

	@Override
	public double[] findObjectInBestPairToSwitch(int[] nodeIDs, int startIncA, int endExclA,
			int startIncB, int endExclB, int[][] candidacy) {
		return null;
	}

	public void processFlowMatrixSubset(int[] subsetIDs) {
		ex.processFlowMatrixSubset(subsetIDs);
	}

	@Override
	public double calculateBetweenUnitMeasureFromSubset(int p, int q) {
		double expectation = ex.getBetweenUnitExpectationFromSubset(p, q);
		// The flow is not subset-specific; only the expectation is.
		double actual = ex.getActualFlow(p, q);
		return actual - expectation;
	}
}
