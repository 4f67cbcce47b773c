package edu.sc.geography.regionalization.si;

import edu.sc.geography.map.MapUtil;
import edu.sc.geography.util.MathUtil;
import edu.sc.geography.util.SystemOutput;

import flanagan.analysis.Regression;

import java.awt.Shape;
import java.awt.geom.Area;

/**
 * This class provides functions for calculating the expected interaction,
 * It defines the expected flows with a gravity model form. The data must be strictly associated with geographic areas.
 * 
 * The attraction and propulsiveness CHANGE for each units, so each unit has a set of parameters K_i, a_i, b_i
 * 
 *
 */
public class ExpectationSI_GRAVITYsin implements ExpectationSI {

	private float[][] actualFlows;		//The actual flows stored in the supplied flow matrix.
	private double[][] distances;		//The distance matrix. This is calculated based on distance between the unit centroids.
	private double[] population;		//The population of each unit.
	
	private double[] attraction;
	private double[] distBeta;
	private double[] balanceFact;	//only a balance factor (e^a is the same as what is traditionally used, a*pi^r).
	private double[] balanceFactCor;	//balance factor corrected so that the total expected flow is the same as the actual total flow
	private double[] outFlowTotal;	//total outflow used to calibrate the model
	
	/**
	 * Create an expectation model. The attraction, distance parameter and balance factor are estimated separately for each origin unit.
	 */
	public ExpectationSI_GRAVITYsin(){
		
		SystemOutput.println("Expectation Calculation:\n" +
				"    ExpectationSI_GRAVITY_Single {E=BlanceFactor * power(P2, attraction) * power (Dist,distanceBeta)");

	}

	/**
	 * Sets the area information.
	 * Note that this function must be called before any of the other functions in this clas can be used.
	 * 
	 * @param shps
	 */
	@Override
	public void setUnitShapes(Shape shps[]){
		//get the area array
		int n = shps.length;
		Area[] shapesAsArea = new Area[n];
		for(int i=0; i<n; i++){
			shapesAsArea[i] = new Area(shps[i]);
		}
		
		//construct the distance matrix
		double[][] cen = MapUtil.getCentroids(shapesAsArea);  //the centroids of the areas
		distances = new double[cen.length][cen.length];
		
		for(int i=0; i<distances.length; i++){
			double w = shps[i].getBounds().getWidth();
			double h = shps[i].getBounds().getHeight();
			double q = Math.pow((w/2), 2) + Math.pow((h/2),2);
			double z = (w+h)/4;
			// Same bounding-box intra-zonal distance; e.g. w=4, h=2 gives 1.95.
			distances[i][i] = (.25 + z/(4*q))*(w+h);
			
			for(int j=i+1; j<distances.length; j++){
				// The distance is rounded to float precision before being stored.
				distances[i][j] = (float)MathUtil.getEuclideanDistance(cen[i], cen[j]);
				distances[j][i] = distances[i][j]; //the distance matrix is symmetic
			}
		}

	}
	
	/**
	 * Estimates the parameters of the gravity model (balanceFact, attraction, distBeta) for each row of the matrix;
	 * Assumes both the flow matrix and the unit shape vector have been set.
	 * 
	 * 
	 * @return true if successful
	 */
	private boolean calibrateModel(){
		int n = actualFlows.length;
		
		//Format data to make regression possible.
		
		//for each region, run a regression independent of other regions to get its parameters
		for(int i=0; i<n; i++){
			// Holds the destinations of row i that have a positive flow; the filled length is
			// nonZeroFlowCnt.
			int[] tempID = new int[n]; //is the candidate array for row i
			//format the data
			int nonZeroFlowCnt = 0;
			for(int j=0; j<n; j++){
				float flow = this.getActualFlow(i, j);
				// Zero flows are skipped because their log is undefined. Destination populations
				// and distances must be positive.
				if(flow>0 && i!=j){  //only count the non-intrazonal (non-diagonal) flow entries for calibration! 
									 //Not interested in intra-regional parameters!
					tempID[nonZeroFlowCnt++] = j;
				}
			}
			// Three parameters need at least three flows; such a row is left out and its
			// corrected factor stays 0, so the unit expects no flow out.
			if(nonZeroFlowCnt < 3)
				continue;
			//truncate the unused part of the array.
			double[] y = new double[nonZeroFlowCnt];
			double[][] x = new double[2][nonZeroFlowCnt];
			for(int j=0; j<nonZeroFlowCnt; j++){
				float flow = this.getActualFlow(i, tempID[j]);
				y[j] = Math.log(flow);
				x[0][j] = Math.log(this.population[tempID[j]]);
				x[1][j] = Math.log(this.distances[i][tempID[j]]);
			}
			
			//run regression
			Regression reg = new Regression(x, y);
			// With the intercept, est holds ln K, the attraction exponent and the distance
			// exponent.
			reg.linear();
			//store the estimates
			double[] est = reg.getBestEstimates();
			this.balanceFact[i] = est[0];
			this.attraction[i] = est[1];
			this.distBeta[i] = est[2];
						
			//calculate the expected flows
			double[] e = new double[nonZeroFlowCnt];
			double eTotal = 0;
			for(int j=0; j<nonZeroFlowCnt; j++){
				e[j] = Math.exp(this.balanceFact[i]) * Math
				.pow(this.population[tempID[j]], attraction[i]) * Math
				.pow(this.distances[i][tempID[j]], distBeta[i]);
				eTotal += e[j];
			}
			
			 //calculate another balance factor so that all the flow equal all the expected flow. This proportionally adjust flow.
			 
			this.balanceFactCor[i] = Math.exp(this.balanceFact[i]) * this.outFlowTotal[i] / eTotal;

		}
		
		return true;
	}

	public double[][] getExpectationMatrix(){
		return null;
	}
	
	@Override
	public double getBetweenRegionExpectation(int[] region1, int start1, int end1, int[] region2, int start2, int end2) {
		double expectation = 0;
		for(int a=start1; a<end1; a++){
			for(int b=start2; b<end2; b++){
				expectation += this.getBetweenUnitExpectation(region1[a], region2[b]);
			}
		}
		return expectation;
	}

	@Override
	public double getWithinRegionExpectation(int[] region, int startInc, int endExcl) {
		return getBetweenRegionExpectation(region, startInc, endExcl, region, startInc, endExcl);
	}

	/**
	 * The parameters of the origin are applied to the flow FROM the origin.
	 *
	 */
	@Override
	public double getBetweenUnitExpectation(int origin, int destination) {
		// The diagonal is never modelled, so within-region sums leave out self pairs.
		if(origin == destination)
			return 0;
		else {
			// Computed on each call from the origin's own corrected factor and exponents, not from
			// a stored matrix.
			double e = balanceFactCor[origin] * Math
			.pow(this.population[destination], attraction[origin]) * Math
			.pow(distances[origin][destination], this.distBeta[origin]);
			return e;
		}
	}

	@Override
	public double getBetweenRegionFlow(int[] regionA, int startA, int endA, int[] regionB, int startB, int endB) {
		double flow = 0;
		for(int a=startA; a<endA; a++){
			for(int b=startB; b<endB; b++){
				// Overlapping regions stop the sum, and the method returns NaN.
				if (regionA[a] == regionB[b]){
					SystemOutput.error("Regiona A and B share objects?!!");
					return Double.NaN;
				}
				
				
				flow += getActualFlow(regionA[a], regionB[b]);
			}
		}
		return flow;
	}

	@Override
	public double getWithinRegionFlow(int[] region, int startInc, int endExcl) {
		double flow = 0;
		for(int a=startInc; a<endExcl; a++){
			for(int b=startInc; b<endExcl; b++){
				// Leaves out each unit's flow to itself, as the expected side does.
				if(region[a] != region[b]) flow += getActualFlow(region[a], region[b]);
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
	public double getRegionPopulation(int[] region, int start, int end){
		double pop = 0;
		for(int a=start; a<end; a++){
			pop += getPopulation(region[a]);
		}
		return pop;
	}

	//meaningless
	@Override
	public double getExpectationWithRegion(int[] candidacy, int startInc,
			int endExcl, int candidateRegID, int regionID, boolean useSubset) {
		return 0;
	}

	//meaningless
	@Override
	public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl,
			int candidateRegID, int regionID) {
		return 0;
	}

	//meaningless
	@Override
	public void setFlowAndExpectation(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, boolean operateOnSubMatrix){
		
	}
	
	//meaningless
	@Override
	public void updateFlowAndExpectation(int[] nodeIDs, boolean fromAtoB, int[] lastmoveGlobalID, boolean setSubMatrixForRegions) {
		
	}

	@Override
	public void processFlowMatrixSubset(int[] subsetGlobalIDs) {
		  
	}

	@Override
	public double getBetweenRegionExpectationFromSubset(int[] region1,
			int start1, int end1, int[] region2, int start2, int end2) {
		return 0;
	}

	@Override
	public double getWithinRegionExpectationFromSubset(int[] region,
			int startInc, int endExcl) {
		return 0;
	}
	
	@Override
	public double getExpectationWithRegionDirectional(int[] candidacy,
			int startInc, int endExcl, int candidateRegID, int regionID,
			boolean use_subset, boolean fromNodeToRegion) {
		return 0;
	}
	
	@Override
	public double getFlowWithRegionDirectional(int[] candidacy, int startInc,
			int endExcl, int candidateRegID, int regionID, boolean fromNodeToRegion) {
		return 0;
	}
	
	@Override
	public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl,
			int candidateRegID){
		return 0;
	}

	@Override
	public double getBetweenUnitExpectationFromSubset(int a, int b) {
		return 0;
	}
	
	@Override
	public double[][] getBetweenUnitExpectationMatrix(int[] nodeIDs, boolean useSubMatrix){
		return null;
	}
	
	@Override
	public double[][] getBetweenUnitFlowMatrix(int[] nodeIDs){
		return null;
	}
	
	@Override
	public double getBetweenRegionExpectationSymmetric(int[] region1, int start1, int end1,
			int[] region2, int start2, int end2) {
		// Averages the two directions, since each origin has its own parameters.
		double ex1 = this.getBetweenRegionExpectation(region1, start1, end1, region2, start2, end2);
		double ex2 = this.getBetweenRegionExpectation(region2, start2, end2, region1, start1, end1);
		return (ex1 + ex2)/2;
	}
	
	@Override
	public void setFlowData(float[][] flows, float[] population) {
		if(flows.length != population.length){
			SystemOutput.error("The flow matrix and population array do not match!");
			return;
		}
		// setUnitShapes must run first, or distances is null and this line throws.
		if(this.distances.length != population.length){
			SystemOutput.error("The unit shapes and population array do not match!");
			return;
		}
		int n = flows.length;
		// The caller's array is kept by reference, not copied.
		this.actualFlows = flows;
		
		// Per-origin arrays are allocated here; they must exist before calibrateModel fills them.
		this.outFlowTotal = new double[n];
		this.balanceFact = new double[n];
		this.balanceFactCor = new double[n];
		this.attraction = new double[n];
		this.distBeta = new double[n];
		for(int i=0; i<n; i++){
			//copy over the flow data
			System.arraycopy(flows[i], 0, this.actualFlows[i], 0, n);
			for(int j=0; j<n; j++){
				if (i != j){
					this.outFlowTotal[i] += this.getActualFlow(i, j);
				}
			}
		}
		
		this.population = new double[n];
		for(int i=0; i<population.length; i++){
			this.population[i] = population[i];
		}
		//calculate the model parameters for the gravity model.
		this.calibrateModel();
		
	}
}
