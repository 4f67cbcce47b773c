/*
 * Computes an expected flow from population for pairs of units or groups of units, next to the
 * actual flow summed from the same matrix. setFlowData stores the flows, copies the populations
 * and works out one shared denominator, totalpop squared divided by total flow. Each expectation
 * is therefore pop1 × pop2 × totalflow / totalpop². Every expectation method reads that
 * denominator and the population array, so setFlowData has to be called before them. A main method
 * runs the calculations on a fixed 15-unit example split into two regions and prints unit and
 * region matrices next to the measures from MeasureSI_MODULARITY.
 */
package edu.sc.geography.regionalization.si;

import edu.sc.geography.util.SystemOutput;

import java.awt.Shape;

public class ExpectationSI_POPii implements ExpectationSI {

     //summary data
    private float[][] actualFlows;
    private double[] population;
    private double totalflow = 0;
    private double totalpop = 0;
    /**
     * Holds totalpop²/totalflow, cached by setFlowData; it stays 0 until setFlowData succeeds.
     */
    private double denominator = 0;
   
    public ExpectationSI_POPii() {
	SystemOutput.println("Expectation Calculation:\n    ExpectationSI_POPii {E=[(po*pd)/(Pa*Pa)] * Fa}");
    }
   
    /**
     * No unit matrix is kept for this expectation; getBetweenUnitExpectation works out each pair
     * when asked.
     */
    public double[][] getExpectationMatrix() {
	return null;
    }

    @Override
    public double getBetweenRegionExpectation(int region1[], int start1, int end1, int region2[], int start2, int end2) {
	double pop1 = getRegionPopulation(region1, start1, end1);
	double pop2 = getRegionPopulation(region2, start2, end2);
	// Example: region populations 100 and 50, total population 1000 and total flow 2000 give a
	// denominator of 500, so the result is (100/500)*50 = 10.
	double expectation = (pop1 / denominator) * pop2;

	return expectation;
    }

    @Override
    public double getWithinRegionExpectation(int region[], int startInc, int endExcl) {
	// Passing the same slice twice gives the region's population squared over the denominator.
	// Unlike getBetweenRegionFlow, this path does not check for shared units.
	return getBetweenRegionExpectation(region, startInc, endExcl, region, startInc, endExcl);
    }
    
    @Override
    public double getBetweenUnitExpectation(int origin, int destination) {
	// Uses the same formula at unit level. Because the product does not depend on order, (a,b) and
	// (b,a) agree up to rounding.
	return (getPopulation(origin)/denominator)*getPopulation(destination);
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
		    // Units are compared by ID; if a unit appears in both slices, the first match ends the
		    // sum and returns NaN.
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
	    // Every ordered pair is summed, including a==b, so the diagonal self-flows add to the
	    // region's internal flow.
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
    //POPii(I)
    //((Pi/sigma_pi) dot pj) * Cij 
    public static void main(String[] args) {
	// A 15×15 sample flow matrix; the large values on the diagonal are each unit's self-flow.
	float[][] flows = new float[][]{
		{7927f, 147f, 1f, 25f, 0f, 14f, 0f, 18f, 6f, 0f, 275f, 0f, 27f, 0f, 0f},
		{87f, 28868f, 22f, 90f, 86f, 38f, 22f, 16f, 28f, 45f, 9f, 5f, 26f, 5f, 11f},
		{17f, 42f, 5724f, 74f, 15f, 115f, 0f, 19f, 8f, 0f, 14f, 0f, 0f, 0f, 0f},
		{7f, 50f, 0f, 2928f, 242f, 31f, 0f, 40f, 4f, 0f, 369f, 0f, 11f, 0f, 0f},
		{39f, 54f, 24f, 25f, 9257f, 11f, 0f, 62f, 0f, 22f, 11f, 0f, 0f, 12f, 0f},
		{0f, 0f, 122f, 166f, 0f, 1911f, 18f, 12f, 0f, 0f, 0f, 0f, 0f, 0f, 0f},
		{72f, 64f, 32f, 0f, 13f, 6f, 5458f, 43f, 42f, 0f, 13f, 0f, 0f, 0f, 0f},
		{56f, 157f, 28f, 70f, 91f, 91f, 4f, 28643f, 14f, 277f, 65f, 28f, 15f, 253f, 302f},
		{68f, 70f, 13f, 0f, 0f, 29f, 9f, 94f, 8281f, 137f, 15f, 18f, 0f, 11f, 0f},
		{9f, 14f, 0f, 0f, 0f, 0f, 0f, 431f, 5f, 3817f, 0f, 0f, 0f, 10f, 23f},
		{364f, 21f, 0f, 56f, 19f, 13f, 14f, 38f, 0f, 7f, 7631f, 72f, 0f, 0f, 5f},
		{0f, 71f, 13f, 0f, 0f, 11f, 0f, 16f, 0f, 0f, 0f, 3047f, 66f, 0f, 0f},
		{14f, 253f, 34f, 46f, 5f, 0f, 3f, 0f, 0f, 0f, 0f, 100f, 5191f, 113f, 0f},
		{9f, 0f, 1f, 0f, 0f, 0f, 0f, 112f, 5f, 1f, 2f, 4f, 0f, 2370f, 74f},
		{0f, 18f, 0f, 0f, 0f, 0f, 0f, 460f, 4f, 0f, 0f, 0f, 0f, 32f, 2344f}
	    };
	
	// Gives each unit a region label: units 0–8 are region 0 and units 9–14 are region 1, the same
	// split as the rows of regions.
	int[] regionLabels1 = new int[]{0, 0, 0,0, 0, 0,0, 0, 0,1,1,1,1,1,1};
	int[] regResults = regionLabels1;
	
	// Holds the same two regions as explicit lists of unit IDs, which the region-level calls slice
	// from 0 to their length.
	int[][] regions = new int[][] {{0,1,2,3,4,5,6,7,8},{9,10,11,12,13,14}};
	
	float[] population = new float[]{37842,115071,26633,18024,43615,10263,20402,109205,35047,21034,34128,15281,27219,13165,13153};
	ExpectationSI_POPii ex = new ExpectationSI_POPii();
	ex.setFlowData(flows, population);

	MeasureSI_MODULARITY measureSI = new MeasureSI_MODULARITY();
	// Hands the loaded expectation object to the measure, so setFlowData must already have run.
	measureSI.setData(ex);
	
	// Prints the full unit-by-unit expectation matrix, one row per line.
	for(int i = 0 ; i < population.length; i++) {
	    System.out.println();
	    for(int k = 0; k < population.length;k++) {
		System.out.print(ex.getBetweenUnitExpectation(i, k) +"\t");	
	    }
	}
	float expectation = 0;
	System.out.println("\n\nExpected Flows");
	for(int i = 0; i < regions.length;i++)
	{
	    System.out.println();
	    for(int k = 0; k < regions.length;k++) {
		// Diagonal cells use the within-region expectation and all other cells the between-region
		// one, which mirrors the actual-flow table below.
		if(i==k) {
		   expectation =  (float) ex.getWithinRegionExpectation(regions[i], 0, regions[i].length);
		}else {
		    expectation = (float)ex.getBetweenRegionExpectation(regions[i], 0, regions[i].length, regions[k], 0, regions[k].length);
		    
		}
		System.out.print(expectation+"\t");
	    }
	}
	
	float flow = 0;
	System.out.println("\n\nActual Flows:");
	for(int i = 0; i < regions.length;i++)
	{
	    System.out.println();
	    for(int k = 0; k < regions.length;k++) {
		if(i==k) {
		  flow =  (float) ex.getWithinRegionFlow(regions[i], 0, regions[i].length);
		}else {
		    flow = (float)ex.getBetweenRegionFlow(regions[i], 0, regions[i].length, regions[k], 0, regions[k].length);
		    
		}
		System.out.print(flow+"\t");
	    }
	}
	
	// Passes the per-unit labels rather than the lists of unit IDs. The loop below reads the
	// result as a square matrix of size regions.length.
	float[][] measures = measureSI.calculateMeasureMatrixForRegions(regResults);
	System.out.println("\n\nFlow-Expection Difference");
	for(int i = 0; i < regions.length;i++)
	{
	    System.out.println();
	    for(int k = 0; k < regions.length;k++) {
		System.out.print(measures[i][k]+"\t");							
	    }
	}
    }

    @Override
    public void setUnitShapes(Shape[] shps) {

	
    }

    @Override
    public double getExpectationWithRegion(int[] candidacy, int startInc, int endExcl,  int candidateRegID, int regionID, boolean useSub) {
	return 0;
    }

    @Override
    public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl, int candidateRegID, int regionID) {
	return 0;
    }
    
    @Override
    public void setFlowAndExpectation(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, boolean useSub) {
	
    }

    @Override
    public void updateFlowAndExpectation(int[] nodeIDs, boolean fromAtoB, int[] lastmoveGlobalID, boolean useSub) {
	
    }

    
    @Override
    public void processFlowMatrixSubset(int[] subsetGlobalIDs) {

    }

    @Override
    public double getBetweenRegionExpectationFromSubset(int region1[], int start1, int end1, int region2[], int start2, int end2) {
	return 0;
    }

    @Override
    public double getWithinRegionExpectationFromSubset(int[] region, int startInc, int endExcl) {
	return 0;
    }

    @Override
    public double getExpectationWithRegionDirectional(int[] candidacy, int startInc, int endExcl, int candidateRegID, int regionID, boolean use_subset, boolean fromNodeToRegion) {
	return 0;
    }

    @Override
    public double getFlowWithRegionDirectional(int[] candidacy, int startInc, int endExcl, int candidateRegID, int regionID, boolean fromNodeToRegion) {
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
	double ex1 = getBetweenRegionExpectation(region1, start1, end1, region2, start2, end2);
	// Works out both directions and averages them. As the formula does not depend on order, the
	// two values agree up to rounding.
	double ex2 = getBetweenRegionExpectation(region2, start2, end2, region1, start1, end1);

	return (ex1+ex2)/2.0;
    }

    @Override
    public void setFlowData(float[][] flows, float[] population) {
	// If the lengths differ, only an error is logged, and the flows, populations and denominator
	// from an earlier call remain.
	if (flows.length != population.length) {
	    SystemOutput.error("The flow matrix and population array do not match!");
	} else {
	    int n = flows.length;
	    actualFlows = flows;
	    this.population = new double[n];

	    for (int i = 0; i < population.length; i++) {
		this.population[i] = population[i];
	    }
	    
	    // Resets the totals so that calling setFlowData again does not add to the earlier sums.
	    totalflow = 0;		
	    totalpop = 0;
	    for (int i = 0; i < n; i++)	{
		totalpop+=population[i];
		for (int k = 0; k < n; k++) {
		    float flow = getActualFlow(i, k);
		    // The total flow includes every cell, the diagonal self-flows too.
		    totalflow += flow;
		}
	    }
	    
	    // Example: total population 1000 and total flow 2000 give (1000/2000)*1000 = 500. With
	    // positive population and zero total flow the denominator becomes infinite, so every
	    // expectation then comes out as 0.
	    this.denominator = (totalpop/totalflow)*totalpop;
	 
	}

    }

}
