/*
 * Measures how one-sided the flows are between spatial units and between groups of them. The
 * measure is net flow divided by total two-way flow, scaled by adjustScale. setFlowData must run
 * first: it keeps the flow matrix, copies the population into doubles and fills the unit-to-unit
 * matrix that getBetweenUnitExpectation and getExpectationMatrix read. Region methods take an
 * array of unit IDs with a start-inclusive, end-exclusive range and recompute from the raw flows
 * on each call.
 */
package edu.sc.geography.regionalization.si;

import edu.sc.geography.util.SystemOutput;

import java.awt.Shape;

public class ExpectationSI_FE implements ExpectationSI{

	/**
	 * Unit-by-unit efficiency matrix, null until setFlowData succeeds; off-diagonal entries are
	 * antisymmetric and the diagonal stays 0.
	 */
	private double[][] expectedFlows;
	private float[][] actualFlows;
	private double[] population;

	/**
	 * Multiplies every net/total ratio, so between-region and unit results fall in [-1000, 1000]
	 * and within-region results in [0, 1000].
	 */
	private double adjustScale = 1000;
	public ExpectationSI_FE() {

		SystemOutput.println("Flow Efficiency Calculation:\n" +
				"    FE=(Fin-Fout)/(Fin+Fout}");
	}

	public String toString(){
		return "MFlow Efficiency:\n" +
		"    FE=(Fin-Fout)/(Fin+Fout)";
	}


	public double[][] getExpectationMatrix(){
		return expectedFlows;
	}

	/**
	 * Signed efficiency of the flow from region1 to region2: sums (out minus in) and (out plus in)
	 * over every cross pair and divides once at the end. For example, with u in region1, u→v 30,
	 * v→u 10, u→w 0 and w→u 20, fNet is 20-20=0 and fSum is 60, giving 0.
	 */
	public double getBetweenRegionExpectation(int[] region1, int start1, int end1
			,int[] region2, int start2, int end2){
		double fe=0;
		double fSum=0,fNet=0;
		double temp = 0;
		for (int a = start1; a < end1; a++) {
			for (int b = start2; b < end2; b++) {
				// A unit found in both slices aborts the whole sum and yields NaN.
				if (region1[a]==region2[b]) {
					SystemOutput.error("Regiona A and B share objects?!!");
					return Double.NaN;
				}
				temp=getActualFlow(region1[a],region2[b])
					-getActualFlow(region2[b],region1[a]);
				fNet+=temp;
				fSum+=getActualFlow(region1[a],region2[b]);
				fSum+=getActualFlow(region2[b],region1[a]);
			}
		}
		// With no flow in either direction the result is 0, not a division by zero.
		if(fSum==0)
			fe=0;
		else	fe=adjustScale*fNet/fSum;
		return fe;
	}

	/**
	 * Unlike the between-region version, each unordered pair inside the slice adds the absolute
	 * net flow, so opposing imbalances cannot cancel. A single pair with flows 30 and 10 gives
	 * 1000*20/40 = 500.
	 */
	public double getWithinRegionExpectation(int[] region, int startInc, int endExcl){
		double fe=0;
		double fSum=0,fNet=0;
		double temp =0;
		for (int a = startInc; a < endExcl; a++) {
			for (int b = a+1; b < endExcl; b++) {
				temp=getActualFlow(region[a],region[b])
					-getActualFlow(region[b],region[a]);
				if (temp<0) temp*=-1;
				fNet+=temp;
				fSum+=getActualFlow(region[a],region[b]);
				fSum+=getActualFlow(region[b],region[a]);
			}
		}
		if(fSum==0)
			fe=0;
		else	fe=adjustScale*fNet/fSum;
		return fe;
	}




	/** Returns the precomputed flow efficiency between two spatial units.*/
	public double getBetweenUnitExpectation(int a, int b){
		return expectedFlows[a][b];
	}

	/** Get the sum of flows between two regions.*/
	public double getBetweenRegionFlow(int[] regionA, int startA, int endA
			,int[] regionB, int startB, int endB){

		double flow = 0;
		for (int a = startA; a < endA; a++) {
			for (int b = startB; b < endB; b++) {
				if (regionA[a]==regionB[b]) {
					SystemOutput.error("Regiona A and B share objects?!!");
					return Double.NaN;
				}
				flow+=getActualFlow(regionA[a],regionB[b]);
			}
		}
		return flow;
	}

	/**
	 * Sums every ordered pair in the slice, including each unit's flow to itself.
	 */
	public double getWithinRegionFlow(int[] region, int startInc, int endExcl){
		double flow = 0;
		for (int a = startInc; a < endExcl; a++) {
			for (int b = startInc; b < endExcl; b++) {
				flow+=getActualFlow(region[a],region[b]);
			}
		}
		return flow;
	}

	public float[][] getActualFlows(){
		return actualFlows;
	}
	public float getActualFlow(int unitA, int unitB){
		return actualFlows[unitA][unitB];
	}


	public double[] getPopulation(){
		return population;
	}
	public double getPopulation(int unitID){
		return population[unitID];
	}
	public double getRegionPopulation(int[] region, int start, int end){
		double pop=0;
		for (int a = start; a < end; a++) {
			pop+=getPopulation(region[a]);
		}
		return pop;
	}

	public void setUnitShapes(Shape[] shps){
		return ;
	}
	/**
	 * For each pair i<k, stores 1000*(Fik-Fki)/(Fik+Fki) at [i][k] and its negation at [k][i]. For
	 * example, Fik=30 and Fki=10 give 500 and -500.
	 */
	private void calculateExpectationMatrix(){

		int n = actualFlows.length;
		expectedFlows=new double[n][n];


		double diff=0,sum=0;
		for (int i = 0; i < n; i++) {
			for (int k = i+1; k < n; k++) {

				diff=getActualFlow(i,k)-getActualFlow(k,i);
				sum=getActualFlow(i,k)+getActualFlow(k,i);
				if (sum==0) {
					expectedFlows[i][k]= 0;
					expectedFlows[k][k]=0;
				}
				else{
				expectedFlows[i][k]= adjustScale*diff/sum;
				expectedFlows[k][i]=-expectedFlows[i][k];
				}
			}
		}
	}
	/**
	 * On a size mismatch it returns before touching any field. Otherwise it keeps the caller's
	 * flow array itself, copies the population, and rebuilds the matrix.
	 */
	public void setFlowData(float[][] flows, float[] population){

		if (flows.length!=population.length) {
			SystemOutput.error("The flow matrix and population array do not match!");
			return;
		}
		int n = flows.length;

		this.actualFlows = flows;

		this.population = new double[n];
		for (int i = 0; i < population.length; i++) {
			this.population[i] = population[i];
		}
		calculateExpectationMatrix();
	}

	public double getExpectationWithRegion(int[] candidacy, int startInc,
			int endExcl, int candidateRegID, int regionID, boolean useSubset) {
		return 0.0;
	}

	public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl,
			int candidateRegID, int regionID) {
		return 0.0;
	}

	public void setFlowAndExpectation(int[] nodeIDs, int startIncA,
			int endExclA, int startIncB, int endExclB, boolean useSubset) {

	}

	public void updateFlowAndExpectation(int[] nodeIDs,
			boolean fromAtoB, int[] lastmoveGlobalID, boolean useSubset) {

	}

	public void processFlowMatrixSubset(int[] subsetGlobalIDs) {

	}

	public double getWithinRegionExpectationFromSubset(int[] region,
			int startInc, int endExcl) {
		return 0;
	}

	public double getBetweenRegionExpectationFromSubset(int[] region1,
			int start1, int end1, int[] region2, int start2, int end2) {
		return 0;
	}

	public double getExpectationWithRegionDirectional(int[] candidacy,
			int startInc, int endExcl, int candidateRegID, int regionID,
			boolean use_subset, boolean fromNodeToRegion) {

		return 0;
	}

	public double getFlowWithRegionDirectional(int[] candidacy,
			int startInc, int endExcl, int candidateRegID, int regionID, boolean fromNodeToRegion) {

		return 0;
	}

	public double getFlowWithRegion(int[] is, int i, int length, int j) {

		return 0;
	}

	public double getBetweenUnitExpectationFromSubset(int a, int b) {

		return 0;
	}

	public double[][] getBetweenUnitExpectationMatrix(int[] nodeIDs,boolean useSub) {
		return null;
	}


	public double[][] getBetweenUnitFlowMatrix(int[] nodeIDs) {
		return null;
	}

	/**
	 * Half the magnitude of the signed region1-to-region2 efficiency, so swapping the regions
	 * gives the same value.
	 */
	public double getBetweenRegionExpectationSymmetric(int[] region1, int start1, int end1, int[] region2, int start2, int end2){

		double ex1 = getBetweenRegionExpectation(region1, start1, end1, region2, start2, end2);
		return Math.abs(ex1)/2;
	}


}
