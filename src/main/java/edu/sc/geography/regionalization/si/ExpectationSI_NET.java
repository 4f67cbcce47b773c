/*
 * Measures how unbalanced the flows between spatial units are: for each pair it subtracts the flow
 * one way from the flow the other way. setFlowData must run first. It keeps the flow matrix,
 * copies the populations into doubles and builds a pairwise net-flow matrix, which
 * getBetweenUnitExpectation then reads. The region-level methods do not use that matrix; they sum
 * the raw flows again over slices [start, end) of unit-ID arrays.
 */
package edu.sc.geography.regionalization.si;

import edu.sc.geography.util.SystemOutput;

import java.awt.Shape;

public class ExpectationSI_NET implements ExpectationSI {

    //summary data
    private double[][] expectedFlows;
    private float[][] actualFlows;
    /**
     * Holds the populations as doubles, copied from the float array passed to setFlowData.
     */
    private double[] population;

    public ExpectationSI_NET() {
	SystemOutput.println("Net Flow Calculation:\n    NETF=(Fin-Fout)");
    }
    
    @Override
    public String toString() {
	return "Net Flow:\n    FE=(Fin-Fout)";
    }
   
    public double[][] getExpectationMatrix() {
	return expectedFlows;
    }
    
    @Override
    public double getBetweenRegionExpectation(int region1[], int start1, int end1, int region2[], int start2, int end2) {
	// Adds up, for every unit pair across the two slices, the flow region1→region2 minus the
	// reverse flow. For example, flows of 147 one way and 87 the other add 60. A positive total
	// means region1 sends more to region2 than it receives.
	double fNet = 0;
	for (int a = start1; a < end1; a++) {
	    for (int b = start2; b < end2; b++) {

		/**
		 * ensure objectA and objectB do not share objects
		 */
		if (region1[a] == region2[b]) {
		    // Units are compared by ID, so a unit that appears in both slices stops the whole sum
		    // at the first match and returns NaN.
		    SystemOutput.error("Regiona A and B share objects?!!");
		    return Double.NaN;
		}
		double temp = getActualFlow(region1[a], region2[b]) - getActualFlow(region2[b], region1[a]);
		fNet += temp;
	    }
	}
	return fNet;
    }
	    
    @Override
    public double getWithinRegionExpectation(int region[], int startInc, int endExcl) {
	double fNet = 0;
	for (int a = startInc; a < endExcl; a++) {
	    // Starting b at a+1 counts each unordered pair once. The absolute value keeps opposite
	    // imbalances from cancelling, so nets of +60 and -10 give 70.
	    for (int b = a + 1; b < endExcl; b++) {
		double temp = getActualFlow(region[a], region[b]) - getActualFlow(region[b], region[a]);
		fNet += Math.abs(temp);
	    }
	}
	if (fNet < 0) {
	    fNet *= -1.0;
	}
	return fNet;
    }

    @Override
    public double getBetweenUnitExpectation(int a, int b) {
	// Reads the matrix built in calculateExpectationMatrix, so the values for (a,b) and (b,a)
	// differ only in sign.
	return expectedFlows[a][b];
    }
    
    @Override
    public double getBetweenRegionFlow(int[] regionA, int startA, int endA, int[] regionB, int startB, int endB) {
	double flow = 0;
	for (int a = startA; a < endA; a++) {
	    for (int b = startB; b < endB; b++) {
		/**
		 * ensure objectA and objectB do not share objects
		 */
		if (regionA[a] == regionB[b]) {
		    SystemOutput.error("Regiona A and B share objects?!!");
		    return Double.NaN;
		} else {
		    flow += getActualFlow(regionA[a], regionB[b]);
		}
	    }
	}
	return flow;
    }

    @Override
    public double getWithinRegionFlow(int[] region, int startInc, int endExcl) {
	double flow = 0;
	for(int a = startInc; a < endExcl;a++) {
	    // Sums every ordered pair, including a==b, so both directions and each unit's self-flow on
	    // the diagonal are counted.
	    for(int b = startInc; b < endExcl;b++)
	    {
		    flow += getActualFlow(region[a], region[b]);
	    }
	}
	return flow;
	
    }

    @Override
    public float[][] getActualFlows() {
	return actualFlows;
    }

    @Override
    public float getActualFlow(int unitA, int unitB) {
        return actualFlows[unitA][unitB];
    }

    @Override
    public double[] getPopulation() {
	return population;
    }

    @Override
    public double getPopulation(int unitID) {
        return population[unitID];
    }	 

    @Override
    public double getRegionPopulation(int[] region, int start, int end) {
	double pop = 0;
	for(int a = start; a < end; a++) {
	    pop += getPopulation(region[a]);
	}

	return pop;
	
    }

    private void calculateExpectationMatrix() {
	// n comes from the flow matrix; setFlowData has already checked that the population array has
	// the same length.
	int n = actualFlows.length;
	expectedFlows = new double[n][n];

	for (int i = 0; i < n; i++) {
	    // Only k>i is visited, and each step fills both mirrored cells. Diagonal cells keep the
	    // zero that Java puts in a new array.
	    for (int k = i+1; k < n; k++) {
		double diff = getActualFlow(i, k) - getActualFlow(k, i);
		
		if (diff == 0) {
		    expectedFlows[i][k] = 0;
		    expectedFlows[k][k] = 0;
		} else if (diff > 0) {
		    // With 147 from i to k and 87 back, [i][k] becomes 60 and [k][i] becomes -60.
		    expectedFlows[i][k] = diff;
		    expectedFlows[k][i] = -diff;
		} else if (diff < 0) {
		    expectedFlows[i][k] = diff;
		    expectedFlows[k][i] = -diff;
		}
	    }
	}
    }

    @Override
    public void setUnitShapes(Shape[] shps) {
	//NOT USED FOR THIS EXPECTATION
    }

    
    @Override
    public double getExpectationWithRegion(int[] candidacy, int startInc, int endExcl,  int candidateRegID, int regionID, boolean useSubset) {
	return 0;
    }

    @Override
    public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl, int candidateRegID, int regionID) {
	return 0;
    }
    
    @Override
    public void setFlowAndExpectation(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, boolean useSubset) {
	
    }

    @Override
    public void updateFlowAndExpectation(int[] nodeIDs, boolean fromAtoB, int[] lastmoveGlobalID, boolean useSubset) {
	
    }
   
    
    @Override
    public void processFlowMatrixSubset(int[] subsetGlobalIDs) {

    }

    @Override
    public double getWithinRegionExpectationFromSubset(int[] region, int startInc, int endExcl) {
	return 0;
    }

    @Override
    public double getBetweenRegionExpectationFromSubset(int region1[], int start1, int end1, int region2[], int start2, int end2) {
	return 0;
    }

    @Override
    public double getExpectationWithRegionDirectional(int[] candidacy, int startInc, int endExcl, int candidateRegID, int regionID, boolean use_subset, boolean fromNodeToRegion) {
	return 0;
    }

    @Override
    public double getFlowWithRegionDirectional(int[] candidacy, int startInc, int endExcl, int candidateRegID, int regionID, boolean fromNodeToRegion){
	return 0;
    }

    @Override
    public double getFlowWithRegion(int[] region, int start, int end, int regionID) {
	return 0;
    }

    @Override
    public double getBetweenUnitExpectationFromSubset(int a, int b) {
	return 0;
    }

    @Override
    public double[][] getBetweenUnitExpectationMatrix(int[] region, boolean useSubset) {
	return null;
    }

    @Override
    public double[][] getBetweenUnitFlowMatrix(int[] region) {
	return null;
    }

    @Override
    public double getBetweenRegionExpectationSymmetric(int region1[], int start1, int end1, int region2[], int start2, int end2) {
	// The net sum carries the direction as its sign. Taking the absolute value and halving gives
	// the same result whichever region is passed first, so -120 becomes 60.
	double ex = getBetweenRegionExpectation(region1, start1, end1, region2, start2, end2);
	ex = Math.abs(ex);
	return ex/2.0;
    }

    @Override
    public void setFlowData(float[][] flows, float[] population) {
	// If the lengths differ, only an error is logged and any data already stored stay in place.
	if (flows.length != population.length) {
	    SystemOutput.error("The flow matrix and population array do not match!");
	} else {
	    int n = flows.length;
	    // Keeps the caller's array itself, so later changes by the caller show through
	    // getActualFlow.
	    actualFlows = flows;
	    this.population = new double[n];

	    for (int i = 0; i < population.length; i++) {
		this.population[i] = population[i];
	    }

	    // Has to come after actualFlows is assigned, because the net matrix is built through
	    // getActualFlow.
	    calculateExpectationMatrix();
	}
    }
}
