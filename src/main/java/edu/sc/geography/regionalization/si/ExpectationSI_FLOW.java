package edu.sc.geography.regionalization.si;

import edu.sc.geography.util.SystemOutput;

import java.awt.Shape;
import java.util.Arrays;

/** 
 * ExpectationSI_FLOW class: <br><br> 
 * 
 * -an implementation of interface ExpectationSI <br>
 * -handles the case of spatial interaction data <br>
 * -expected flow based on marginal flows: {@code fi*fj/F} <br> <br>
 * 
 */
public class ExpectationSI_FLOW implements ExpectationSI{
//====================================================================================
private float[][] actualFlows; //flow to neighbors
private double[] unitPopulation; //units' populations
private double[] marginalFlowsRow, marginalFlowsCol; //index 0-based
private double totalflow = 0;
private double[][] fullExpectationMatrix;

//variables for expectation calculation with a subset of units
double[] subMarginalFlowsRow, subMarginalFlowsCol;
/**
 * This is the denominator for subset expectations. It is set from the full total, by
 * processFlowMatrixSubset, or by setFlowAndExpectation.
 */
double subTotalflow = 0;

/**
 * Rows are indexed by global unit id. The second index is the region of the other end: 0 for the A
 * range and 1 for the B range given to setFlowAndExpectation.
 */
private double[][]
               flowRegion, //[gid][0,1]: in one region or be split into two. for flow to or from a region, please see below
               flowRegion_ToRegion, //[gid][0,1], flow leaving [gid] and coming to region 0/1
               flowRegion_FromRegion, //[gid][0,1], flow coming from region 0/1 to [gid]
               expectationRegion, //[gid][0,1]: in one region or be split into two
               expectationRegion_ToRegion, //[gid][0,1], expectation the flow leaving [gid] and coming to region 0/1
               expectationRegion_FromRegion; //[gid][0,1], expectation of flow coming from region 0/1 to [gid]
//====================================================================================

    public ExpectationSI_FLOW() {
        SystemOutput.println("Expectation Calculation:\n    ExpectationSI_FLOW {E=fa*fb/F}");
    }

    /**
     * Process flow matrix: 
     *  <br> 1. set diagonal values 0 
     *  <br> 2. create arrays for flow (row sum, col sum)
     */
    private void processFlowMatrix() { 
        int n = actualFlows.length;
        totalflow = 0;
        for (int i=0; i<n; i++) {
            // This writes into the array given to setFlowData, which is kept without copying, so
            // the caller's matrix loses its diagonal too. Self-flow never enters marginals or
            // totals.
            actualFlows[i][i] = 0; //set flow to self 0
            // Each unordered pair is visited once with both directions added, so the marginals
            // must start at zero. Example: a->b 3 and b->a 1 give row sums [3,1] and column sums
            // [1,3].
            for (int k=i+1; k<n; k++) { //accumulate marginal flows of both directions of the pair
                double flow1 = getActualFlow(i,k);
                double flow2 = getActualFlow(k,i);
                // Negative flows are reported but still summed.
                if (flow1 < 0) { System.err.println("flow ["+i+"]["+k+"] < 0:  "+flow1); }
                if (flow2 < 0) { System.err.println("flow ["+k+"]["+i+"] < 0:  "+flow2); }
                marginalFlowsRow[i] += flow1;
                marginalFlowsCol[k] += flow1;
                marginalFlowsRow[k] += flow2;
                marginalFlowsCol[i] += flow2;
            } 
        }
        // The total equals the sum of all off-diagonal flows, 4 in the example.
        for (int a=0; a<n; a++) { totalflow += marginalFlowsRow[a]; }
        // With a total of 0, every later division by totalflow gives NaN or infinity; the method
        // still returns normally.
        if (Double.compare(totalflow, 0)==0) {
        	System.err.println("Warning: the total flow is 0 "); 
        	return;
        }
    }
    
	@Override
	public double getBetweenUnitExpectation(int a, int b) {
		// E = out(a) * in(b) / F. Example: a->b 3*3/4 = 2.25, b->a 1*1/4 = 0.25, a->a 3*1/4 =
		// 0.75, so the diagonal expectation is not 0 although the diagonal flow is.
		return marginalFlowsRow[a] * marginalFlowsCol[b] / totalflow;
	}
	
	@Override
	public double[][] getBetweenUnitExpectationMatrix(int[] nodeIDs, boolean useSub) {
		int num = nodeIDs.length;
		double[][] exMatrix = new double[num][num];
		// Full mode reads the matrix built in setFlowData; subset mode uses the marginals from the
		// last processFlowMatrixSubset.
		if (!useSub) {
			for (int i=0; i<num; i++) {
				for (int j=0; j<num; j++) {
					exMatrix[i][j] = this.fullExpectationMatrix[nodeIDs[i]][nodeIDs[j]];
				}
			}
			return exMatrix;
		}
		for (int i=0; i<num; i++) {
			for (int j=0; j<num; j++) {
				exMatrix[i][j] =this.getBetweenUnitExpectationFromSubset(nodeIDs[i], nodeIDs[j]);
			}
		}
		return exMatrix;
	}

	@Override
	public double[][] getBetweenUnitFlowMatrix(int[] nodeIDs) {
		int num = nodeIDs.length;
		double[][] flowMatrix = new double[num][num];
		for (int i=0; i<num; i++) {
			for (int j=0; j<num; j++) {
				flowMatrix[i][j] = this.getActualFlow(nodeIDs[i], nodeIDs[j]);
			}
		}
		return flowMatrix;
	}
	
	@Override
	public double getBetweenRegionExpectation(int[] regionA, int startIncA, int endExclA, int[] regionB, int startIncB, int endExclB) {
		double ex = 0.0, flowA = 0, flowB = 0;
		for (int a=startIncA; a<endExclA; a++) {  flowA += marginalFlowsRow[regionA[a]];  }
		for (int b=startIncB; b<endExclB; b++) {  flowB += marginalFlowsCol[regionB[b]];  }
		// Direction matters: the row marginals of A are multiplied by the column marginals of B.
		ex = flowA * flowB / totalflow;
		return ex;
	}
	
	@Override
	public double getWithinRegionExpectation(int[] region, final int startInc, final int endExcl) {
		double ex = 0.0, flowRow = 0, flowCol = 0;
		for (int a=startInc; a<endExcl; a++) {  
			flowRow += marginalFlowsRow[region[a]]; 
			flowCol += marginalFlowsCol[region[a]];
		}
		// This includes each unit's expectation with itself, while the matching diagonal flows are
		// 0.
		ex = flowRow * flowCol / totalflow;
		return ex;
    }

	@Override
	public double getBetweenRegionFlow(int[] regionA, final int startIncA, final int endExclA, 
									    int[] regionB, final int startIncB, final int endExclB) {
		double flow = 0.0;
		for (int a=startIncA; a<endExclA; a++) {
			int unitA = regionA[a];
			for (int b=startIncB; b<endExclB; b++) {
				int unitB = regionB[b];
				flow += getActualFlow(unitA, unitB);
			}
		}
		return flow;
	}	
	
	@Override
	public double getWithinRegionFlow(int[] region, final int startInc, final int endExcl) {
		double flow = 0.0;
		for (int a=startInc; a<endExcl; a++) { 
			int unitA = region[a];
			for (int b=startInc; b<endExcl; b++) {
				int unitB = region[b];
				flow += getActualFlow(unitA, unitB);
			}
		}
		return flow;
	}
	
	@Override
	public float[][] getActualFlows() { return actualFlows; }
	
	@Override
	public float getActualFlow(int unitA, int unitB) { return actualFlows[unitA][unitB]; }
	
	@Override
	public double[] getPopulation() { return unitPopulation; }
	
	@Override
	public double getPopulation(int unitID) { return unitPopulation[unitID]; }
	
	@Override
	public double getRegionPopulation(int[] region, int start, int end) {
		double pop = 0.0;
		for (int a=start; a<end; a++) { pop += getPopulation(region[a]); }
		return pop;
	}
	
	/**
	 * Shapes are ignored; this expectation depends only on flows.
	 */
	@Override
	public void setUnitShapes(Shape[] shps) { }
	
	@Override
	public String toString() { return "ExpectationSI_FLOW"; }

	/**
	 * Process the expectation matrix for a subset of spatial units - which requires to update expectation matrix.
	 * Remember: the subsetIndices only contain part of gids
	 * STORED in subMarginalFlowsRow, subMarginalFlowsCol, subTotalflow
	 */
	@Override
	public void processFlowMatrixSubset(int[] subsetGlobalIDs) {
		// A full-size subset sets the sub arrays back to the full marginals, as setFlowData starts
		// them.
		if (subsetGlobalIDs.length == actualFlows.length) {
			System.arraycopy(marginalFlowsRow, 0, subMarginalFlowsRow, 0, actualFlows.length);
			System.arraycopy(marginalFlowsCol, 0, subMarginalFlowsCol, 0, actualFlows.length);
			if (totalflow > 0) { this.subTotalflow = totalflow; }
			return;
		}
		// first update the subMarginal flows-rows/cols, and the subTotalflow
		for (int i=0; i<subsetGlobalIDs.length; i++) {
			// Only subset entries are reset. Units outside the subset keep their earlier values.
			subMarginalFlowsRow[subsetGlobalIDs[i]] = 0;
			subMarginalFlowsCol[subsetGlobalIDs[i]] = 0;
		}
		// This local float shadows the field. The field is written only when the sum is positive;
		// otherwise it keeps its previous value.
		float subTotalflow = 0;
		for (int i=0; i<subsetGlobalIDs.length; i++) {
			for (int j=0; j<subsetGlobalIDs.length; j++) {
				// Diagonal flows are already 0 after processFlowMatrix, so skipping i == j only
				// saves work.
				if (i != j) {
					double flow = getActualFlow(subsetGlobalIDs[i], subsetGlobalIDs[j]);
					subMarginalFlowsRow[subsetGlobalIDs[i]] += flow;
					subMarginalFlowsCol[subsetGlobalIDs[j]] += flow;
					subTotalflow += flow;
				}
			}
		}
		if (subTotalflow <= 0) { System.err.println("subTotalflow <= 0"); return; }
		this.subTotalflow = subTotalflow;
	}

	/**
	 * Calculate expectation between two regions with a subset of spatial units
	 * @note the subsetIndices should contain all the gids as in the given sub-partitions
	 * @note the subset calculation are STORED in subMarginalFlowsRow, subMarginalFlowsCol, subTotalflow
	 */
	@Override
	public double getBetweenRegionExpectationFromSubset(int[] region1, int start1, int end1, int[] region2,
			int start2, int end2) {
		double flowA = 0, flowB = 0;
		for (int i=start1; i<end1; i++) { flowA += subMarginalFlowsRow[region1[i]]; }
		for (int j=start2; j<end2; j++) { flowB += subMarginalFlowsCol[region2[j]]; }
		return flowA * flowB / subTotalflow;		
	}

	@Override
	public double getWithinRegionExpectationFromSubset(int[] region, int startInc, int endExcl) {
		double flowRow = 0, flowCol = 0;
		for (int a=startInc; a<endExcl; a++) {  
			flowRow += subMarginalFlowsRow[region[a]]; 
			flowCol += subMarginalFlowsCol[region[a]];
		}
		return flowRow * flowCol / subTotalflow;		
	}

	@Override
	public void setFlowAndExpectation(final int[] nodeIDs,
									  final int startIncA, final int endExclA,
									  final int startIncB, final int endExclB, 
									  final boolean use_subset) {
		//ASSUMING the subset is already processed but NOT set up for "flowRegion"
		// 1. initialize the value of flow and expectation
		for (int i=0; i<flowRegion.length; i++) {
			Arrays.fill(flowRegion[i], 0);
			Arrays.fill(flowRegion_ToRegion[i], 0);
			Arrays.fill(flowRegion_FromRegion[i], 0);
		}
		for (int i=0; i<expectationRegion.length; i++) {
			Arrays.fill(expectationRegion[i], 0);
			Arrays.fill(expectationRegion_ToRegion[i], 0);
			Arrays.fill(expectationRegion_FromRegion[i], 0);
		}
		// 2. from region A to A/B
		for (int i=startIncA; i<endExclA; i++) {
			for (int j=startIncA; j<endExclA; j++) {
				double flow = getActualFlow(nodeIDs[i], nodeIDs[j]);
				flowRegion_ToRegion[nodeIDs[i]][0] += flow;
				flowRegion_FromRegion[nodeIDs[j]][0] += flow;
				flowRegion[nodeIDs[i]][0] += flow;
				flowRegion[nodeIDs[j]][0] += flow;
			}
			for (int j=startIncB; j<endExclB; j++) {
				double flow = getActualFlow(nodeIDs[i], nodeIDs[j]);
				flowRegion_ToRegion[nodeIDs[i]][1] += flow;
				flowRegion_FromRegion[nodeIDs[j]][0] += flow;
				flowRegion[nodeIDs[i]][1] += flow;
				flowRegion[nodeIDs[j]][0] += flow;
			}
		}
		// 3. from region B to A/B
		for (int i=startIncB; i<endExclB; i++) {
			for (int j=startIncA; j<endExclA; j++) {
				double flow = getActualFlow(nodeIDs[i], nodeIDs[j]);
				flowRegion_ToRegion[nodeIDs[i]][0] += flow;
				flowRegion_FromRegion[nodeIDs[j]][1] += flow;
				flowRegion[nodeIDs[i]][0] += flow;
				flowRegion[nodeIDs[j]][1] += flow;
			}
			for (int j=startIncB; j<endExclB; j++) {
				double flow = getActualFlow(nodeIDs[i], nodeIDs[j]);
				flowRegion_ToRegion[nodeIDs[i]][1] += flow;
				flowRegion_FromRegion[nodeIDs[j]][1] += flow;
				flowRegion[nodeIDs[i]][1] += flow;
				flowRegion[nodeIDs[j]][1] += flow;
			}
		}
		// 3. [necessary] update the subset-Flow for the newly formed neighbor pair A and B
		if (use_subset) {
			double subtotalflow_temp = 0;
			for (int i=startIncA; i<endExclA; i++) {
				subtotalflow_temp += (flowRegion_ToRegion[nodeIDs[i]][0] + flowRegion_ToRegion[nodeIDs[i]][1]);
			}
			for (int i=startIncB; i<endExclB; i++) {
				subtotalflow_temp += (flowRegion_ToRegion[nodeIDs[i]][0] + flowRegion_ToRegion[nodeIDs[i]][1]);
			}
			// As in processFlowMatrixSubset, a non-positive sum keeps the earlier value (0/0 gives NaN).
			if (subtotalflow_temp > 0) { this.subTotalflow = subtotalflow_temp; }
		}
		// 4: set up expectation: 1) the last index is region ID on which this unit is expected to flow; 2) value is expectation
		double expectation = 0.0;
		for (int i=startIncA; i<endExclA; i++) {
			for (int j=startIncA; j<endExclA; j++) {
				expectation = this.getBetweenUnitExpectation(nodeIDs[i], nodeIDs[j], use_subset);
				expectationRegion[nodeIDs[i]][0] += expectation;
				expectationRegion[nodeIDs[j]][0] += expectation;
				expectationRegion_ToRegion[nodeIDs[i]][0] += expectation;
				expectationRegion_FromRegion[nodeIDs[j]][0] += expectation;
			}
			for (int j=startIncB; j<endExclB; j++) {
				expectation = this.getBetweenUnitExpectation(nodeIDs[i], nodeIDs[j], use_subset);	
				expectationRegion[nodeIDs[i]][1] += expectation;
				expectationRegion[nodeIDs[j]][0] += expectation;
				expectationRegion_ToRegion[nodeIDs[i]][1] += expectation;
				expectationRegion_FromRegion[nodeIDs[j]][0] += expectation;
			}
		}
		for (int i=startIncB; i<endExclB; i++) {
			for (int j=startIncA; j<endExclA; j++) {
				expectation = this.getBetweenUnitExpectation(nodeIDs[i], nodeIDs[j], use_subset);
				expectationRegion[nodeIDs[i]][0] += expectation;
				expectationRegion[nodeIDs[j]][1] += expectation;
				expectationRegion_ToRegion[nodeIDs[i]][0] += expectation;
				expectationRegion_FromRegion[nodeIDs[j]][1] += expectation;
			}
			for (int j=startIncB; j<endExclB; j++) {
				expectation = this.getBetweenUnitExpectation(nodeIDs[i], nodeIDs[j], use_subset);
				expectationRegion[nodeIDs[i]][1] += expectation;
				expectationRegion[nodeIDs[j]][1] += expectation;
				expectationRegion_ToRegion[nodeIDs[i]][1] += expectation;
				expectationRegion_FromRegion[nodeIDs[j]][1] += expectation;
			}
		}
	}


	/**
	 * Moves units between the two columns without rebuilding the sums. For every unit in nodeIDs,
	 * the flow and expectation it shares with each moved unit leave column 0 and enter column 1,
	 * or the reverse. A row's total [0]+[1] does not change, so subset expectations read inside
	 * the loop see the same outflow and inflow before and after each step, and subTotalflow stays
	 * as it is. Rows of units not in nodeIDs are not updated.
	 */
	@Override
	public void updateFlowAndExpectation(int[] nodeIDs, boolean fromAtoB, int[] lastmoveGlobalID, boolean use_sub) {
		//update flowRegion: Remember a[0] and a[1]
		if (fromAtoB) {
			for (int i=0; i<lastmoveGlobalID.length; i++) { // unit to move
				for (int j=0; j<nodeIDs.length; j++) {
					double flow1 = getActualFlow(lastmoveGlobalID[i], nodeIDs[j]);
					double flow2 = getActualFlow(nodeIDs[j], lastmoveGlobalID[i]);
					double flowBetween = flow1 + flow2;
					//update flow-related matrix
					flowRegion[nodeIDs[j]][0] -= flowBetween;
					flowRegion[nodeIDs[j]][1] += flowBetween;
					flowRegion_ToRegion[nodeIDs[j]][0] -= flow2;
					flowRegion_ToRegion[nodeIDs[j]][1] += flow2;
					flowRegion_FromRegion[nodeIDs[j]][0] -= flow1;
					flowRegion_FromRegion[nodeIDs[j]][1] += flow1;
					//update expectation-related matrix
					double expectationBetween = 
							this.getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub) + 
							this.getBetweenUnitExpectation(lastmoveGlobalID[i], nodeIDs[j], use_sub);
					expectationRegion[nodeIDs[j]][0] -= expectationBetween;
					expectationRegion[nodeIDs[j]][1] += expectationBetween;
					expectationRegion_ToRegion[nodeIDs[j]][0] -= this.getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub);
					expectationRegion_ToRegion[nodeIDs[j]][1] += this.getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub);
					expectationRegion_FromRegion[nodeIDs[j]][0] -= this.getBetweenUnitExpectation(lastmoveGlobalID[i], nodeIDs[j], use_sub);
					expectationRegion_FromRegion[nodeIDs[j]][1] += this.getBetweenUnitExpectation(lastmoveGlobalID[i], nodeIDs[j], use_sub);
				}
			}
		} else {
			for (int i=0; i<lastmoveGlobalID.length; i++) { //unit to move 
				for (int j=0; j<nodeIDs.length; j++) {
					double flow1 = getActualFlow(lastmoveGlobalID[i], nodeIDs[j]);
					double flow2 = getActualFlow(nodeIDs[j], lastmoveGlobalID[i]);
					double flowBetween = flow1 + flow2;
					//update flow-related matrix
					flowRegion[nodeIDs[j]][0] += flowBetween;
					flowRegion[nodeIDs[j]][1] -= flowBetween;
					flowRegion_ToRegion[nodeIDs[j]][0] += flow2;
					flowRegion_ToRegion[nodeIDs[j]][1] -= flow2;
					flowRegion_FromRegion[nodeIDs[j]][0] += flow1;
					flowRegion_FromRegion[nodeIDs[j]][1] -= flow1;
					//update expectation-related matrix
					double expectationBetween = 
							this.getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub) + 
							this.getBetweenUnitExpectation(lastmoveGlobalID[i], nodeIDs[j], use_sub);
					expectationRegion[nodeIDs[j]][0] += expectationBetween;
					expectationRegion[nodeIDs[j]][1] -= expectationBetween;
					expectationRegion_ToRegion[nodeIDs[j]][0] += this.getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub);
					expectationRegion_ToRegion[nodeIDs[j]][1] -= this.getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub);
					expectationRegion_FromRegion[nodeIDs[j]][0] += this.getBetweenUnitExpectation(lastmoveGlobalID[i], nodeIDs[j], use_sub);
					expectationRegion_FromRegion[nodeIDs[j]][1] -= this.getBetweenUnitExpectation(lastmoveGlobalID[i], nodeIDs[j], use_sub);
				}
			}
		}
	}//updateFlowAndExpectation
	
	
	@Override
	public double getExpectationWithRegion(final int[] candidacy, 
							  final int startInc, final int endExcl, 
							  final int candidateRegID, final int regionID, 
							  final boolean use_sub) {
		double expectation = 0;
		for (int i=startInc; i<endExcl; i++) {  
			expectation += this.expectationRegion[candidacy[i]][regionID];  
		}
		// Each pair inside the candidate was added to expectationRegion of both its units, so the
		// within-candidate expectation is counted twice. Subtracting it twice leaves only the
		// expectation between the candidate and the rest of the region.
		if (candidateRegID == regionID) { //is c's current and remaining patterns.
			expectation -= getWithinRegionExpectation(candidacy, startInc, endExcl, use_sub) * 2;  
		}
		return expectation;
	}
	
	@Override
	public double getExpectationWithRegionDirectional(final int[] candidacy, final int startInc, final int endExcl,
			final int candidateRegID, final int regionID, final boolean use_sub, boolean candidateToRegion) {
		double expectation = 0;
		if (candidateToRegion) { //the candidate expects their flow to region
			for (int i=startInc; i<endExcl; i++) {  expectation += expectationRegion_ToRegion[candidacy[i]][regionID]; }
		} else { //the candidate expects their flow from region
			for (int i=startInc; i<endExcl; i++) { expectation += expectationRegion_FromRegion[candidacy[i]][regionID]; } 
		}
		//to remove wrong calculation expectation
		if (candidateRegID == regionID) { //is c's current and remaining patterns.
			expectation -= getWithinRegionExpectation(candidacy, startInc, endExcl, use_sub);
		}	
		return expectation;
	}
	
	@Override
	public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl, int candidateRegID, int regionID) {
		double flow = 0;
		for (int i=startInc; i<endExcl; i++) {  flow += flowRegion[candidacy[i]][regionID];  }
		// Flow between two candidate units sits in flowRegion of both ends, so it is removed
		// twice, leaving only flow between the candidate and the rest of the region.
		if (candidateRegID == regionID) { //is c's current and remaining patterns.
			flow -= getWithinRegionFlow(candidacy, startInc, endExcl) * 2;  
		}
		return flow;
	}	
	
	@Override
	public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl, int candidateRegID) {
		double flow = 0;
		for (int i=startInc; i<endExcl; i++) {  flow += flowRegion[candidacy[i]][candidateRegID];  }
		return flow;
	}
	
	@Override
	public double getFlowWithRegionDirectional(int[] candidacy, int startInc, int endExcl, int candidateRegID, 
			int regionID, boolean candidateToRegion) {
		double flow = 0;
		if (candidateToRegion) { // the candidate expects their flow to region
			for (int i=startInc; i<endExcl; i++) {  
				// sum up the flow from the candidate to the region (helpful to update candidate flow output)
				flow += flowRegion_ToRegion[candidacy[i]][regionID];  
			}
		} else { // the candidate expects their flow from region
			for (int i=startInc; i<endExcl; i++) { 
				// sum up the flow from the region to the candidate (helpful to update candidate flow output)
				flow += flowRegion_FromRegion[candidacy[i]][regionID]; 
			} 
		}
		//to remove wrong calculation expectation
		if (candidateRegID == regionID) {
			flow -= getWithinRegionFlow(candidacy, startInc, endExcl);
		}	
		return flow;
	}

	
	private double getWithinRegionExpectation(int[] region, final int startInc, final int endExcl, final boolean use_sub) {
		if (use_sub) {
			// Uses only the flow inside the current A and B. The sum over i,j of out_i*in_j/S
			// equals (sum out)*(sum in)/S, so this matches summing the pairwise subset
			// expectations of the candidate.
			double flowRow = 0, flowCol = 0;
			for (int a=startInc; a<endExcl; a++) {  
				flowRow += flowRegion_ToRegion[region[a]][0] + flowRegion_ToRegion[region[a]][1]; 
				flowCol += flowRegion_FromRegion[region[a]][0] + flowRegion_FromRegion[region[a]][1];
			}
			return flowRow * flowCol / subTotalflow;
		}
		return getWithinRegionExpectation(region, startInc, endExcl);
    }	

	private double getBetweenUnitExpectation(int a, int b, boolean useSub) {
		if (useSub) {
			double flowOut = 0, flowIn = 0;
			flowOut = flowRegion_ToRegion[a][0] + flowRegion_ToRegion[a][1];
			flowIn = flowRegion_FromRegion[b][0] + flowRegion_FromRegion[b][1];
			return flowOut / subTotalflow * flowIn;
		}
		return getBetweenUnitExpectation(a, b);
	}
	@Override
	public double getBetweenUnitExpectationFromSubset(int a, int b) {
		return  subMarginalFlowsRow[a] / subTotalflow * subMarginalFlowsCol[b];
	}
	

	
	public static void main(String[] args) {
		float[][] flows = new float[][]  //flows from row to col
			{{0,147,1,25,0,14,0,18,6,0,275,0,27,0,0},
			 {0,0,22,90,86,38,22,16,28,45,9,5,26,5,11},
			 {17,42,0,74,15,115,0,19,8,0,14,0,0,0,0},
			 {7,50,0,0,242,31,0,40,4,0,369,0,11,0,0},
			 {39,54,24,25,0,11,0,62,0,22,11,0,0,12,0},
			 {0,0,122,166,0,0,18,12,0,0,0,0,0,0,0},
			 {72,64,32,0,13,6,0,43,42,0,13,0,0,0,0},
			 {56,157,28,70,91,91,4,0,14,277,65,28,15,253,302},
			 {68,70,13,0,0,29,9,94,0,137,15,18,0,11,0},
			 {9,14,0,0,0,0,0,431,5,0,0,0,0,10,23},
			 {364,21,0,56,19,13,14,38,0,7,0,72,0,0,5},
			 {0,71,13,0,0,11,0,16,0,0,0,0,66,0,0},
			 {14,253,34,46,5,0,3,0,0,0,0,100,0,113,0},
			 {9,0,1,0,0,0,0,112,5,1,2,4,0,0,74},
			 {0,18,0,0,0,0,0,460,4,0,0,0,0,32,0}
		}; //end of flows
		// regResults aliases regionAssign. Units 0 to 8 are in region 0 and 9 to 14 in region 1,
		// matching regions.
		int [] regionAssign = new int[]{0,0,0,0,0,0,0,0,0,1,1,1,1,1,1};
		int [] regResults = regionAssign;
		final int[][]regions = new int[][]  {
			{0,1,2,3,4,5,6,7,8},
			{9,10,11,12,13,14}
		};
		
		 float[] population = new float[]
		{43671,140415,29038,20826,51024,11714,21399,112249,36583, 
		23988,39593,15922,27867,14254,14123};
		
		ExpectationSI_FLOW ex = new ExpectationSI_FLOW();
		// This zeroes the diagonal of flows in place.
		ex.setFlowData(flows, population);
		
		MeasureSI_MODULARITY m = new MeasureSI_MODULARITY();
		m.setData(ex);
		
		//calculate expectation
		for (int i=0; i<flows.length; i++) {
			System.out.println();
		    for (int k=0; k<flows.length; k++) {
		    	System.out.print(ex.getBetweenUnitExpectation(i, k)+"\t");
		    }
		}
		float expectation = 0;
		System.out.println("\n\nEXPECTATION:");
		for (int i=0; i<regions.length; i++) {
			System.out.println();
		    for (int k=0; k<regions.length; k++) {
		    	if (i==k) {
		    		expectation = (float) (ex.getWithinRegionExpectation(regions[i], 0, regions[i].length));
		    	} else {
		    		expectation = (float) (ex.getBetweenRegionExpectation(regions[i], 0, regions[i].length, regions[k], 0, regions[k].length));
		    	}
		    	System.out.print(expectation+"\t");	
		    }
		}
		//actual flows
		System.out.println("\n\nActual Flows:");
		for (int i=0; i<regions.length; i++) {
			System.out.println();
		    for (int k=0; k<regions.length; k++) {
		    	if (i==k) {
		    		expectation = (float) (ex.getWithinRegionFlow(regions[i], 0, regions[i].length));
		    	} else {
		    		expectation = (float) (ex.getBetweenRegionFlow(regions[i], 0, regions[i].length, regions[k], 0, regions[k].length));
		    	}
		    	System.out.print(expectation+"\t");	
		    }
		}
		
		float[][] measures = m.calculateMeasureMatrixForRegions(regResults);
		System.out.println("\n\nMeasure Matrix for Regions:");
		for (int i=0; i<regions.length; i++) {
			System.out.println();
		    for (int k=0; k<regions.length; k++) {
		    	System.out.print(measures[i][k]+"\t");
		    }
		}
	}//main()
	

	/**
	 * Calculate the expectation between two regions by summing up the directional expectation
	 * @note the formulation of expectation is commutative ({@code f_ab / f_aa * f_ba = f_ba / f_bb * f_ab}),
	 *     however, the calculation is NOT COMMUTATIVE such that {@code ex(regionA, regionB) != ex(regionB, regionA)} 
	 *     (e.g., the starting point ex[a] and ending point ex[b] could be ill-positioned) 
	 * @assumption a single unit is not split 
	 */
	@Override
	public double getBetweenRegionExpectationSymmetric(int[] region1, int start1, int end1, int[] region2, int start2,
			int end2) {
		// With A={a} and B={b} from the example, this gives (2.25+0.25)/2 = 1.25.
		double ex1 = this.getBetweenRegionExpectation(region1, start1, end1, region2, start2, end2);
		double ex2 = this.getBetweenRegionExpectation(region2, start2, end2, region1, start1, end1);
		return (ex1 + ex2) / 2.0;
	}

	@Override
	public void setFlowData(float[][] flows, float[] population) {
        // On a mismatch nothing is set, so the object keeps its earlier state, and a new object
        // keeps null arrays.
        if ((population!=null)&&(flows.length!=population.length)) {
            SystemOutput.error("The flow matrix and population array do not match!");
            return;
        }
        int n = flows.length;
        actualFlows = flows;
        marginalFlowsRow = new double[n];
        marginalFlowsCol = new double[n];
        if (population!=null) {
	        unitPopulation = new double[n];
	        for (int i=0; i<population.length; i++) { unitPopulation[i] = population[i]; }
        } else {
	        // With no population, getPopulation returns null and per-unit population lookups
	        // cannot be used.
	        unitPopulation = null;
        }
        // This must run after the marginal arrays are allocated and before the sub arrays and the
        // full matrix are derived from them.
        processFlowMatrix();
        // init arrays
        flowRegion = new double[n][2];
        expectationRegion = new double[n][2];
        expectationRegion_ToRegion = new double[n][2];
        expectationRegion_FromRegion = new double[n][2];
        flowRegion_ToRegion = new double[n][2];
        flowRegion_FromRegion = new double[n][2];
    	subMarginalFlowsRow = new double[n];
    	subMarginalFlowsCol = new double[n];
    	// These copies let the subset methods work before any processFlowMatrixSubset call, and
    	// keep subset updates away from the full marginals.
    	System.arraycopy(marginalFlowsRow, 0, subMarginalFlowsRow, 0, n);
    	System.arraycopy(marginalFlowsCol, 0, subMarginalFlowsCol, 0, n);
		// For a non-positive total, subTotalflow keeps its earlier value.
		if (totalflow <= 0) { System.out.println("the total flow is not a positive number."); } 
		else { subTotalflow = totalflow; }
		//generate full expectation matrix
		fullExpectationMatrix = new double[n][n];
		for (int i=0; i<n; i++) {
			for (int j=0; j<n; j++) {
				fullExpectationMatrix[i][j] = this.getBetweenUnitExpectation(i, j);
			}
		}
	}
	
	
}//end of ExpectationSI_FLOW class
